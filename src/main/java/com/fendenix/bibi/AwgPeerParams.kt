package com.fendenix.bibi

/**
 * Per-activation peer-side parameters.
 *
 * `toString` hides the keys and emits only the keepalive value.
 */
data class AwgPeerParams(
    /** Peer's public key, base64. */
    val serverPublicKeyB64: String,
    /** Pre-shared key, base64, or null when absent. */
    val presharedKeyB64: String?,
    /** PersistentKeepalive in seconds. */
    val persistentKeepalive: Int,
    /** AmneziaWG obfuscation parameters. */
    val obfuscation: AwgObfuscation,
    /** Private key, base64, or null when not set. */
    val privateKeyB64: String? = null,
) {
    // Only the keepalive is shown; the keys stay out of logs.
    override fun toString(): String = "AwgPeerParams(keepalive=$persistentKeepalive)"
}
