package dev.sytavex.player.shell.display

import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import dev.sytavex.player.shell.config.ShellConfig

/**
 * Forces a wide layout viewport, its width set in CSS px by the profile.
 */
class WideViewport(private val profile: DisplayProfile) : ViewportMechanism {

    /** The key that ViewportMechanism.of maps to this class. */
    override val name = ShellConfig.MECHANISM_WIDE_VIEWPORT

    // The viewport declaration every injected tag carries.
    val declaration: String =
        "width=${profile.viewportWidth}, user-scalable=no"

    override fun configure(webView: WebView, held: Boolean) {
        // Makes WebView honour the width from the viewport tag instead of the view width. Overview
        // mode then zooms out so that layout width fits the view.
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        // 0 leaves the initial scale to WebView's default, letting overview mode pick the fit.
        webView.setInitialScale(0)

        // Without document-start script support, the tag is put only by onPageFinished and
        // reassert, so the page's own tag governs until load finishes.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            // "*" runs the script for every origin. Inside it, put() drains pending records with
            // takeRecords, so its own edits do not wake the observer again. Any error while
            // reading a record counts as a hit and re-puts the tag.
            WebViewCompat.addDocumentStartJavaScript(webView, startScript(held), setOf("*"))
        }
    }

    /**
     * This runs even when the start script already ran, and it is the only placement on WebViews
     * without document-start support.
     */
    override fun onPageFinished(webView: WebView) {
        // Replace the page's own viewport tag with ours.
        webView.evaluateJavascript(putScript, null)
    }

    /**
     * For example, a 1080 px wide view with viewportWidth 1920 gives 0.5625 device px per CSS px.
     * A view not yet laid out (width 0) gives null.
     */
    override fun scaleIn(viewWidthPx: Int): Float? =
        if (viewWidthPx > 0) viewWidthPx.toFloat() / profile.viewportWidth else null

    // Re-writing the declaration is enough to put the forcing back.
    override fun reassert(webView: WebView) {
        webView.evaluateJavascript(putScript, null)
    }

    // Removes every viewport tag on the page and appends one carrying our declaration.
    val putScript: String =
        "(function(){" +
            "var d=document,r=d.head||d.documentElement;if(!r)return;" +
            "var m=d.querySelectorAll('$VIEWPORT_METAS');" +
            "for(var i=m.length-1;i>=0;i--)m[i].remove();" +
            "var n=d.createElement('meta');n.name='viewport';n.content='$declaration';" +
            "r.appendChild(n);})()"

    /**
     * Runs before the document parses, in the top frame only. It puts our viewport tag in
     * place at once and again on DOMContentLoaded; when [held], a MutationObserver puts it
     * back whenever the page touches a meta tag.
     */
    fun startScript(held: Boolean): String =
        "(function(){'use strict';\n" +
            "var W=window;if(W.top!==W)return;\n" +
            "var D=W.document,C='$declaration',Q='$VIEWPORT_METAS',HELD=$held;\n" +
            // DOM methods and getters are captured from the prototypes up front, so a page
            // that later replaces them cannot interfere with the calls below.
            "var apply=Reflect.apply,own=Object.getOwnPropertyDescriptor;\n" +
            "function got(o,n){var d=o&&own(o,n);return d&&d.get}\n" +
            "function proto(n){return W[n]&&W[n].prototype}\n" +
            "var DP=proto('Document'),EP=proto('Element'),NP=proto('Node'),MO=W.MutationObserver,MP=proto('MutationObserver'),RP=proto('MutationRecord'),\n" +
            "all=DP&&DP.querySelectorAll,make=DP&&DP.createElement,head=got(DP,'head'),root=got(DP,'documentElement'),\n" +
            "set=EP&&EP.setAttribute,is=EP&&EP.matches,has=EP&&EP.querySelector,out=EP&&EP.remove,into=NP&&NP.appendChild,type=got(NP,'nodeType'),\n" +
            "count=got(proto('NodeList'),'length'),kind=got(RP,'type'),target=got(RP,'target'),added=got(RP,'addedNodes'),removed=got(RP,'removedNodes'),\n" +
            "watch=MP&&MP.observe,take=MP&&MP.takeRecords,listen=W.addEventListener;\n" +
            "var o=null,mine=false;\n" +
            "function put(){mine=false;\n" +
            "try{var r=apply(head,D,[])||apply(root,D,[]);if(r){\n" +
            "var m=apply(all,D,[Q]);for(var i=apply(count,m,[])-1;i>=0;i--)apply(out,m[i],[]);\n" +
            "var n=apply(make,D,['meta']);apply(set,n,['name','viewport']);apply(set,n,['content',C]);apply(into,r,[n]);mine=true}}catch(e){}\n" +
            "if(o)try{apply(take,o,[])}catch(e){}}\n" +
            "function meta(n){try{return apply(type,n,[])===1&&(apply(is,n,['meta'])||apply(has,n,['meta'])!==null)}catch(e){return true}}\n" +
            "function among(l){for(var i=apply(count,l,[])-1;i>=0;i--)if(meta(l[i]))return true;return false}\n" +
            "function seen(rs){var hit=!mine;\n" +
            "try{for(var i=0;i<rs.length&&!hit;i++){var r=rs[i];hit=apply(kind,r,[])==='attributes'?meta(apply(target,r,[])):among(apply(added,r,[]))||among(apply(removed,r,[]))}}catch(e){hit=true}\n" +
            "if(hit)put()}\n" +
            "put();\n" +
            "if(HELD&&MO)try{o=new MO(seen);apply(watch,o,[D,{childList:true,subtree:true,attributes:true,attributeFilter:['name','content','http-equiv','media']}])}catch(e){o=null}\n" +
            "try{apply(listen,D,['DOMContentLoaded',put,true])}catch(e){}\n" +
            "})()"

    /**
     * This value is spliced into single-quoted JS strings in putScript and startScript, so it must
     * not contain a single quote.
     */
    companion object {
        // Selector for every viewport meta tag, case-insensitive on the name.
        const val VIEWPORT_METAS = "meta[name=viewport i]"
    }
}
