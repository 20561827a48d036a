package dev.sytavex.player.shell.bridge

import dev.sytavex.player.shell.pkg.InstalledPackage
import kotlinx.serialization.json.JsonObject

/**
 * One bridge method: takes a call from its raw params to an answer, given the calling package.
 */
fun interface BridgeMethod {
    /**
     * The capability this method requires, or `null` for methods any caller may run.
     */
    val capability: String? get() = null

    /**
     * @param pkg the calling package.
     * @param params the call's `params` object.
     */
    fun call(pkg: InstalledPackage, params: JsonObject): BridgeAnswer
}
