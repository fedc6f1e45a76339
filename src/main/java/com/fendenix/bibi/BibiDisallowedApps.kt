package com.fendenix.bibi

/**
 * Validation of the list of applications excluded from the tunnel.
 *
 * Pure function, so it can be unit-tested on its own.
 */
object BibiDisallowedApps {
  /** Cap on excluded applications. */
  const val MAX = 20

  private val PACKAGE = Regex("""^[a-zA-Z][a-zA-Z0-9_]*(\.[a-zA-Z][a-zA-Z0-9_]*)+$""")

  /**
   * Drops malformed ids, the own package and its sub-packages; dedupes, caps at [MAX].
   * Invalid entries are dropped rather than rejecting the whole list.
   */
  fun filter(packages: List<String>, ownPackage: String): List<String> {
    val out = ArrayList<String>()
    for (pkg in packages) {
      // Needs at least two dot-separated segments, each starting with a letter, so a bare "com" is
      // dropped.
      if (pkg.length > 255 || !PACKAGE.matches(pkg)) continue
      // The trailing dot excludes "com.app.x" but keeps "com.apple" when the own package is
      // "com.app".
      if (pkg == ownPackage || pkg.startsWith("$ownPackage.")) continue
      if (pkg in out) continue
      // The cap is checked after validation and deduplication, so rejected entries use no slots.
      if (out.size >= MAX) break
      out.add(pkg)
    }
    return out
  }
}
