package dev.sytavex.player.shell

import android.content.Context
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebView
import dev.sytavex.player.shell.config.ShellConfig
import javax.net.ssl.HttpsURLConnection

// The variant's seams. In this build each hook keeps the default behaviour.
object VariantHooks {

    const val DEV_BUILD: Boolean = false

    const val WEB_RUNTIME_DEBUGGING: Boolean = false

    fun onApplicationCreate(app: ShellApplication) {
        // Runs at every application start, so the debugging flag is set before any WebView is
        // used.
        configureWebRuntimeDebugging()
    }

    /** The identifier hint shown on the idle screen: empty in this build. */
    fun idleHint(context: Context): String {
        return ""
    }

    /** WebView-level TLS errors are never accepted here. */
    fun acceptTlsError(handler: SslErrorHandler, error: SslError, trustedSha256: String): Boolean {
        // Returns false for every error, whatever trustedSha256 holds.
        return false
    }

    /** No extra preparation of proxy connections in this build. */
    fun prepareProxyConnection(connection: HttpsURLConnection, trustedSha256: String) {
    }

    fun leavePictureHoldOff(config: ShellConfig): Boolean {
        return false
    }

    fun leaveSocketFilterOff(context: Context): Boolean {
        return false
    }

    fun configureWebRuntimeDebugging() {
        // This switch is static and applies to every WebView in the process; this build passes
        // false.
        WebView.setWebContentsDebuggingEnabled(WEB_RUNTIME_DEBUGGING)
    }

    fun leaveStageWindowOff(config: ShellConfig): Boolean {
        return false
    }
}
