package com.fendenix.bibi

/**
 * AmneziaWG obfuscation parameters (Jc/Jmin/Jmax, S1/S2, H1-H4), plus
 * further keys in [special].
 *
 * The values are NOT safe to log as-is - `toString` redacts.
 */
data class AwgObfuscation(
    val jc: Int,
    val jmin: Int,
    val jmax: Int,
    val s1: Int,
    val s2: Int,
    val h1: Long,
    val h2: Long,
    val h3: Long,
    val h4: Long,
    /** Further key/value parameters. Default empty. */
    val special: Map<String, String> = emptyMap(),
) {
    /**
     * Fixed text with no field values; the generated data-class toString would print every
     * parameter.
     */
    override fun toString(): String = "AwgObfuscation(<скрыто>)"
}
