package dev.sytavex.player.shell.bridge

import dev.sytavex.player.shell.pkg.InstalledPackage

/**
 * The explicit method table, keyed by method name.
 */
object BridgeTable {
    /**
     * Builds a fresh map and handler on each call; keys must match the gate's method pattern to
     * ever be reached.
     */
    fun core(onReady: (InstalledPackage) -> Unit): Map<String, BridgeMethod> = mapOf(
        LifecycleReady.NAME to LifecycleReady(onReady),
    )
}
