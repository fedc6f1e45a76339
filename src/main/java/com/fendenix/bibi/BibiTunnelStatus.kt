package com.fendenix.bibi

/**
 * Tunnel link status; [wire] is its string form.
 *
 * - [DOWN]: no tunnel / torn down
 * - [ESTABLISHING]: bring-up not yet confirmed
 * - [HANDSHAKE_OK]: peer seen, but tunnel traffic not confirmed yet
 * - [UP]: tunnel confirmed
 * - [FAILED]: error
 */
enum class BibiTunnelStatus(val wire: String) {
    /**
     * Only UP and DOWN clear the stored error in BibiTunnelState.setStatus.
     */
    DOWN("down"),
    ESTABLISHING("establishing"),
    HANDSHAKE_OK("handshake-ok"),
    UP("up"),
    FAILED("failed"),
}
