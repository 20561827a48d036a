/*
 * Declares the contract for a runtime that hosts an installed package's web page: it exposes the
 * page's View and engine details, loads paths with optional queries, pushes events and scripts
 * into the page, and reports bridge, picture, media-integrity and renderer readings. Listener
 * carries the callbacks a runtime raises for loads, floods, renderer loss or stalls, script errors
 * and storage over quota.
 */
package dev.sytavex.player.shell.runtime

import android.view.View
import dev.sytavex.player.shell.bridge.Bridge
import dev.sytavex.player.shell.bridge.PageIntake
import dev.sytavex.player.shell.display.Picture
import dev.sytavex.player.shell.pkg.InstalledPackage
import kotlinx.serialization.json.JsonObject

interface WebRuntime {
    data class EngineInfo(
        val name: String,
        val packageName: String?,
        val version: String?,
    )

    data class AuditItem(
        val name: String,
        val safe: Boolean,
        val value: String,
    )

    val pkg: InstalledPackage
    val view: View
    val engine: EngineInfo

    /**
     * Both arguments default to null, so load() can be called with none.
     */
    fun load(
        path: String? = null,
        query: String? = null,
    )

    fun emit(
        event: String,
        data: JsonObject,
    ): Boolean

    fun intake(): PageIntake

    fun currentUrl(): String?

    fun bridgeCounters(): Bridge.Counters

    fun mediaIntegritySetting(): MediaIntegrityRule.Setting

    fun picture(): Picture.Reading?

    fun pictureRefusals(): Long

    /**
     * The result arrives through the callback instead of being returned.
     */
    fun lookForMediaIntegrity(done: (MediaIntegrityRule.Seen) -> Unit)

    fun rendererSilentMs(): Long

    fun evaluate(
        script: String,
        callback: (String?) -> Unit,
    )

    fun audit(): List<AuditItem>

    /**
     * The body is empty by default, so implementations may ignore this configuration.
     */
    fun analyticsConfig(config: String) {}

    fun terminateRenderer(): Boolean

    fun destroy()

    fun cut()

    interface Listener {
        fun onPageLoaded(url: String)

        fun onDocumentStarted(url: String)

        fun onBridgeFlood(refused: Int)

        fun onMessageFlood(flood: PageIntake.Report)

        fun onRendererGone(didCrash: Boolean)

        fun onRendererUnresponsive(seconds: Int)

        fun onLoadFailed(
            url: String,
            description: String,
        )

        fun onLeftPackageOrigin(url: String)

        fun onScriptError(
            message: String,
            source: String?,
            line: Int,
        )

        fun onStorageOverQuota(
            bytes: Long,
            quota: Long,
        )
    }
}
