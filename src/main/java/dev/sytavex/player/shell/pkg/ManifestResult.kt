package dev.sytavex.player.shell.pkg

/** Outcome of parsing a manifest: a manifest, or the problems found. */
sealed class ManifestResult {
    data class Ok(val manifest: Manifest) : ManifestResult()
    /**
     * Carries no manifest, so callers never get a partially parsed one.
     */
    data class Invalid(val problems: List<PackageProblem>) : ManifestResult()
}
