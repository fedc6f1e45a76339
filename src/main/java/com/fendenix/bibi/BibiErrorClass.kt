package com.fendenix.bibi

/**
 * Class of a connection error; [wire] is its string form.
 */
enum class BibiErrorClass(val wire: String) {
  /**
   * Each wire value is the constant name in lower case, for example HANDSHAKE_FAILED becomes
   * "handshake_failed".
   */
  NONE("none"),
  HANDSHAKE_FAILED("handshake_failed"),
  TIMEOUT("timeout"),
  DNS("dns"),
  NETWORK_CHANGED("network_changed"),
  BLOCKED("blocked"),
  UNKNOWN("unknown"),
}
