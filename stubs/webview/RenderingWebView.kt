/*
 * Part of the WebView stand-in (see WebViewStandIn): Robolectric's WebView, whose loadUrl has the
 * stand-in's renderer load the page.
 */
package dev.sytavex.player.stubs.webview

import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

/**
 * Runs Robolectric's loadUrl first, then WebViewStandIn's load.
 */
@Implements(WebView::class)
class RenderingWebView : ShadowWebView() {
    @RealObject
    private lateinit var view: WebView

    @Implementation
    override fun loadUrl(url: String) {
        super.loadUrl(url)
        WebViewStandIn.load(view, url)
    }
}
