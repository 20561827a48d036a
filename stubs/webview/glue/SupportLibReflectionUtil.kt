/*
 * Part of the WebView stand-in (see WebViewStandIn): the entry point that androidx.webkit looks
 * for in the WebView's class loader, answering the stand-in's glue factory.
 */
package org.chromium.support_lib_glue

import dev.sytavex.player.stubs.webview.WebViewStandIn
import java.lang.reflect.InvocationHandler

/**
 * Every call returns the same shared WebViewStandIn.factory handler.
 */
object SupportLibReflectionUtil {
    @JvmStatic
    fun createWebViewProviderFactory(): InvocationHandler = WebViewStandIn.factory
}
