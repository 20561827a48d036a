package dev.sytavex.player.shell.runtime

import android.net.Uri
import android.webkit.WebView

import androidx.webkit.WebViewCompat
import androidx.webkit.internal.WebMessageListenerAdapter
import androidx.webkit.internal.WebViewGlueCommunicator

import dev.sytavex.player.shell.bridge.PageIntake

import java.lang.reflect.InvocationHandler

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil

/**
 * Installs the web message listener a Package reaches the shell through, and gates it.
 *
 * The listener is first installed directly through the support-library boundary, wrapped in a
 * [Gate]. Where that is not available, it falls back to [WebViewCompat.addWebMessageListener]
 * with the same gate in a lambda.
 *
 * What is installed carries no authority: [PageIntake] decides whether a message is delivered at
 * all.
 */
object PageChannel {
    /** True when the last listener was installed directly through the support-library boundary. */
    @Volatile var direct = false
        private set

    fun add(
        webView: WebView,
        name: String,
        origins: Set<String>,
        intake: PageIntake,
        listener: WebViewCompat.WebMessageListener,
    ) {
        val installed = try {
            val proxy = BoundaryInterfaceReflectionUtil.createInvocationHandlerFor(Gate(intake, listener))
            if (proxy != null) {
                WebViewGlueCommunicator.getFactory().createWebView(webView)
                    .addWebMessageListener(name, origins.toTypedArray(), proxy)
                true
            } else {
                false
            }
        } catch (e: LinkageError) {
            false
        } catch (e: ReflectiveOperationException) {
            false
        } catch (e: UnsupportedOperationException) {
            false
        }

        if (!installed) {
            WebViewCompat.addWebMessageListener(webView, name, origins) { view, message, source, fromMainFrame, reply ->
                if (intake.admit()) {
                    listener.onPostMessage(view, message, source, fromMainFrame, reply)
                }
            }
        }
        direct = installed
    }

    private class Gate(
        private val intake: PageIntake,
        listener: WebViewCompat.WebMessageListener,
    ) : WebMessageListenerBoundaryInterface {
        private val inner = WebMessageListenerAdapter(listener)

        override fun getSupportedFeatures(): Array<String> = inner.getSupportedFeatures()

        override fun onPostMessage(
            view: WebView,
            message: InvocationHandler,
            sourceOrigin: Uri,
            isMainFrame: Boolean,
            replyProxy: InvocationHandler,
        ) {
            // Messages the intake does not admit are dropped before they are decoded.
            if (!intake.admit()) return
            inner.onPostMessage(view, message, sourceOrigin, isMainFrame, replyProxy)
        }
    }
}
