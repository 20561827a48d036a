package dev.sytavex.player.shell.bridge

import dev.sytavex.player.shell.pkg.InstalledPackage
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/**
 * `lifecycle.ready` — takes no parameters and needs no capability. It hands the caller to the
 * injected sink and answers with a `null` result.
 */
class LifecycleReady(private val onReady: (InstalledPackage) -> Unit) : BridgeMethod {
    override fun call(pkg: InstalledPackage, params: JsonObject): BridgeAnswer {
        // Any parameter refuses the call before onReady runs, so the sink fires only for an empty
        // params object.
        if (params.isNotEmpty()) {
            return BridgeAnswer.Error(BridgeError.INVALID_PARAMS, "lifecycle.ready takes no parameters")
        }
        onReady(pkg)
        return BridgeAnswer.Result(JsonNull)
    }

    companion object {
        /**
         * Used as the table key; must satisfy the gate's method pattern.
         */
        const val NAME = "lifecycle.ready"
    }
}
