/*
 * Holds the active, previous and staged packages; non-null ones and their manifest hashes are
 * listed.
 */
package dev.sytavex.player.shell.pkg

data class Slots(
  val active: InstalledPackage?,
  val previous: InstalledPackage?,
  val staged: InstalledPackage?,
) {
  fun all(): List<InstalledPackage> = listOfNotNull(active, previous, staged)
  /**
   * Equal hashes collapse, so the set may be smaller than all().
   */
  fun names(): Set<String> = all().mapTo(HashSet()) { it.manifestSha256 }
}
