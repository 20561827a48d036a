package dev.sytavex.player.shell.pkg

/** The outcome of a commit. */
sealed class CommitResult {
    /**
     * activated is separate, so an install can succeed without activation.
     */
    data class Installed(val pkg: InstalledPackage, val activated: Boolean) : CommitResult()
    data class Invalid(val problems: List<PackageProblem>) : CommitResult()
}
