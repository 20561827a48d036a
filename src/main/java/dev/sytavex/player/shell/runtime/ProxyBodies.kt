package dev.sytavex.player.shell.runtime

import dev.sytavex.player.shell.json.SafeJson
import java.util.Base64
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Request bodies the page posts ahead of the proxied request they belong to.
 *
 * Each body is keyed by a ticket that the request carries in [HEADER]. A body
 * is taken once, only by the request with the same method and path, and
 * expires after [TTL_MS] if nothing takes it.
 */
class ProxyBodies(private val clock: () -> Long = System::currentTimeMillis) {

    class Body(
        val method: String,
        val path: String,
        val contentType: String?,
        val bytes: ByteArray,
        val at: Long,
    )

    private val lock = Any()
    private val waiting = LinkedHashMap<String, Body>()

    /**
     * Admits one message. Null when admitted, otherwise the reason.
     */
    fun offer(message: String?): String? {
        /**
         * A page message that is not a string arrives here as null from pageText.
         */
        if (message == null) return "not-a-string"
        /**
         * This is checked on the raw string before parsing, so an oversized message costs no
         * parsing or decoding.
         */
        if (message.length > MAX_MESSAGE_CHARS) return "too-large"

        // Refused before parsing when nothing more can be held
        synchronized(lock) {
            expire()
            if (waiting.size >= MAX_WAITING) return "too-many-waiting"
        }

        val root = (SafeJson.parse(message, 3) as? SafeJson.Result.Ok)?.element
            as? JsonObject ?: return "not-an-object"

        if (root.keys.any { it !in KEYS }) return "unknown-property"
        val ticket = root.text("ticket")?.takeIf(TICKET::matches) ?: return "bad-ticket"
        val method = root.text("method")?.takeIf { it in METHODS } ?: return "bad-method"
        /**
         * Only a path starting with "/" and up to 2048 characters passes, and take compares it
         * exactly.
         */
        val path = root.text("path")?.takeIf { it.startsWith("/") && it.length <= 2048 }
            ?: return "bad-path"
        /**
         * An absent content type is null. One that is present but is not a matching string refuses
         * the whole message.
         */
        val contentType = root["contentType"]?.let { e ->
            (e as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)
                ?.content?.takeIf(CONTENT_TYPE::matches) ?: return "bad-content-type"
        }

        // Counted after decoding, because the limit is on the body's bytes
        // and base64 inflates them by 4:3.
        val bytes = try {
            // A missing body returns from inside the try. The basic decoder rejects malformed
            // base64 with IllegalArgumentException.
            Base64.getDecoder().decode(root.text("body") ?: return "no-body")
        } catch (e: IllegalArgumentException) {
            return "bad-body"
        }
        /**
         * The limit is 1_048_576 bytes, and a body of exactly that size is accepted.
         */
        if (bytes.size > MAX_BODY_BYTES) return "too-large"

        synchronized(lock) {
            expire()
            // A repeated ticket leaves the first body in place.
            if (ticket in waiting) return "ticket-reused"
            if (waiting.size >= MAX_WAITING) return "too-many-waiting"
            // The body is stamped with clock() for expiry, and the notify below wakes any take
            // waiting for its ticket.
            waiting[ticket] = Body(method, path, contentType, bytes, clock())
            (lock as Object).notifyAll()
        }
        return null
    }

    /**
     * The body for this request, waiting up to [waitMs] for it to arrive.
     */
    fun take(ticket: String?, method: String, path: String, waitMs: Long = WAIT_MS): Body? {
        // A malformed ticket cannot match a stored one, so it returns at once without waiting.
        if (ticket == null || !TICKET.matches(ticket)) return null
        // nanoTime is monotonic, so wall-clock changes neither stretch nor cut the wait. 2_000 ms
        // is 2_000_000_000 ns.
        val deadline = System.nanoTime() + waitMs * 1_000_000
        synchronized(lock) {
            while (true) {
                expire()
                // The body is removed before method and path are compared, so a mismatched request
                // consumes it and the matching one later finds nothing.
                waiting.remove(ticket)?.let { body ->
                    // A ticket is minted for one exact request, so one that
                    // answers for another was not meant for this either
                    return if (body.method == method && body.path == path) body else null
                }
                // Only whole milliseconds count. Under 1 ms rounds to 0 and ends here, which also
                // keeps wait(0), an unbounded wait, from being called.
                val left = (deadline - System.nanoTime()) / 1_000_000
                if (left <= 0) return null
                // wait releases the lock while sleeping, and the loop rechecks after every wakeup,
                // spurious or from notifyAll in offer.
                try {
                    (lock as Object).wait(left)
                } catch (e: InterruptedException) {
                    // Keep the interrupt for the caller and give up
                    Thread.currentThread().interrupt()
                    return null
                }
            }
        }
    }

    fun clear() = synchronized(lock) { waiting.clear() }

    /**
     * expire is not run here, so the count can include bodies past TTL_MS until the next offer or
     * take.
     */
    val size: Int get() = synchronized(lock) { waiting.size }

    // Drops bodies older than TTL_MS; callers hold the lock
    private fun expire() {
        // A body stamped exactly at the cutoff is kept. At clock 100_000 the cutoff is 70_000.
        val cutoff = clock() - TTL_MS
        waiting.values.removeAll { it.at < cutoff }
    }

    private fun JsonObject.text(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content

    companion object {
        /** The largest decoded body accepted. */
        const val MAX_BODY_BYTES = 1024 * 1024

        /** base64(1 MiB) is 1_398_104 characters; the rest is the envelope. */
        const val MAX_MESSAGE_CHARS = 1_398_104 + 8_189

        /** How long [take] waits for a body by default. */
        const val WAIT_MS = 2_000L

        /**
         * How long a body nothing takes is kept, and how many bodies may
         * wait at once.
         */
        const val TTL_MS = 30_000L
        /**
         * At most 8 bodies of MAX_BODY_BYTES each, so up to 8 MiB held at once.
         */
        const val MAX_WAITING = 8

        /**
         * The script embeds this as window.${CHANNEL}, so it must stay a plain identifier.
         */
        const val CHANNEL = "__usherProxyBody"
        /** The request header that carries the ticket of the body posted for the request. */
        const val HEADER = "X-Usher-Body"

        /**
         * This set stays in step with the M table in the script, which decides which requests post
         * a body.
         */
        val METHODS = setOf("POST", "PUT", "PATCH", "DELETE")

        /**
         * These are the keys the script's leave() builds, and any other key refuses the message.
         */
        private val KEYS = setOf("ticket", "method", "path", "contentType", "body")
        /**
         * The script's tickets are 18 random bytes written as 36 hex characters, inside this 16 to
         * 64 range.
         */
        private val TICKET = Regex("""^[A-Za-z0-9_-]{16,64}$""")

        // A content type is only held to printable ASCII
        private val CONTENT_TYPE = Regex("""^[\x20-\x7E]{1,255}$""")

        /**
         * Wraps `fetch` and `XMLHttpRequest` in the top frame, so that the
         * bodies of POST, PUT, PATCH and DELETE requests to the proxy paths
         * on this origin are posted to [CHANNEL] before the request leaves.
         */
        fun script(proxyPaths: List<String>): String =
            "(function(){\n" +
            "if(window.top!==window)return;\n" +
            "var P=[${proxyPaths.joinToString(",") { JsonPrimitive(it.trimEnd('/')).toString() }}],M={POST:1,PUT:1,PATCH:1,DELETE:1};\n" +
            "function under(u){try{var a=new URL(u,location.href);if(a.origin!==location.origin)return null;" +
            "for(var i=0;i<P.length;i++){if(a.pathname===P[i]||a.pathname.indexOf(P[i]+'/')===0)return a.pathname}" +
            "}catch(e){}return null}\n" +
            "function ticket(){var b=new Uint8Array(18);crypto.getRandomValues(b);var s='';" +
            "for(var i=0;i<b.length;i++)s+=('0'+b[i].toString(16)).slice(-2);return s}\n" +
            "function b64(buf){var b=new Uint8Array(buf),s='';for(var i=0;i<b.length;i+=0x8000)" +
            "s+=String.fromCharCode.apply(null,b.subarray(i,i+0x8000));return btoa(s)}\n" +
            // the body crosses as one JSON string, base64-encoded
            "function leave(t,m,p,ct,buf){var ch=window.${CHANNEL},o={ticket:t,method:m,path:p,body:b64(buf)};" +
            "if(ct)o.contentType=String(ct).slice(0,255);ch.postMessage(JSON.stringify(o))}\n" +
            "var f=window.fetch;\n" +
            // anything that throws here falls back to the original fetch
            "window.fetch=function(input,init){\n" +
            "try{var r=new Request(input,init),m=r.method.toUpperCase(),p=M[m]?under(r.url):null;\n" +
            // everything else is untouched: other methods and other origins pass through
            "if(!p)return f.call(this,input,init);\n" +
            "var t=ticket();\n" +
            "return r.clone().arrayBuffer().then(function(buf){leave(t,m,p,r.headers.get('content-type'),buf);" +
            "var h=new Headers(r.headers);h.set('$HEADER',t);" +
            "return f.call(window,new Request(r,{headers:h,body:buf.byteLength?buf:undefined}))" +
            "})}\ncatch(e){return f.call(this,input,init)}};\n" +
            "var X=XMLHttpRequest.prototype,open=X.open,send=X.send,set=X.setRequestHeader;\n" +
            "X.open=function(m,u){this.__um=String(m).toUpperCase();" +
            "this.__up=(M[this.__um]&&(arguments.length<3||arguments[2]))?under(u):null;this.__uc=null;" +
            "return open.apply(this,arguments)};\n" +
            "X.setRequestHeader=function(n,v){if(String(n).toLowerCase()==='content-type')this.__uc=v;" +
            "return set.apply(this,arguments)};\n" +
            "X.send=function(body){var x=this,p=x.__up;if(!p)return send.apply(x,arguments);\n" +
            // the body is read through a Response to get its bytes and content type
            "var t=ticket(),r,ct;try{r=new Response(body==null?'':body);" +
            "ct=x.__uc||(body==null?null:r.headers.get('content-type'))}" +
            "catch(e){return send.apply(x,arguments)}\n" +
            "r.arrayBuffer().then(function(buf){leave(t,x.__um,p,ct,buf);" +
            // the header is set only after the body was posted to the channel
            "set.call(x,'$HEADER',t);send.call(x,body)},function(){send.call(x,body)})};\n" +
            "})();"
    }
}
