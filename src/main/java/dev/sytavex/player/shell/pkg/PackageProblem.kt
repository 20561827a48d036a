package dev.sytavex.player.shell.pkg

/** One problem found in a Package: where it is (a JSON path or a file path) and what it is. */
data class PackageProblem(val path: String, val message: String)
