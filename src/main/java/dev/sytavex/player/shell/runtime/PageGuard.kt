package dev.sytavex.player.shell.runtime

/**
 * Rate-limits what a page can post on the guarded message channels.
 *
 * The limit degrades rather than fails: once the budget is spent, the
 * message is dropped, not refused loudly.
 */
object PageGuard {

    // Messages admitted at once, and refilled per second
    const val BURST = 300
    /**
     * The script writes this rate as R=0.15 per millisecond instead of reading it, so a change
     * here needs the same change there. A spent burst refills in 300 / 0.15 = 2000 ms.
     */
    const val PER_SECOND = 150

    // The same allowance, weighted by the characters a message carries (a binary buffer's bytes)
    const val CHAR_BURST = 12_582_912L
    /**
     * The script writes this as CR=3145.728 per millisecond, so keep the two in step.
     */
    const val CHARS_PER_SECOND = 3_145_728L

    // A fraction of the character allowance that main-thread channels also draw from
    const val MAIN_CHAR_BURST = CHAR_BURST / 16
    /**
     * These come to 786_432 characters and 196_608 per second. The script writes the rate as
     * MR=196.608 per millisecond.
     */
    const val MAIN_CHARS_PER_SECOND = CHARS_PER_SECOND / 16

    /**
     * The injected script. Throws if a channel name is not a plain
     * identifier, since names are embedded in the script as they are.
     */
    fun script(channels: List<Channel>): String {
        for (channel in channels) {
            // The name lands inside a single-quoted script literal and becomes a window property.
            // The pattern admits no quote or backslash, so the literal cannot be closed early.
            require(NAME.matches(channel.name)) { "a channel name is not a plain identifier" }
        }
        // Each channel becomes ['name',1] or ['name',0], and the script reads the flag back as
        // main.
        val wirings = channels.joinToString(",") { "['${it.name}',${if (it.readOnMainThread) 1 else 0}]"}
        // A channel that is missing, is not an object or has no postMessage is skipped, and one
        // failing guard does not stop the others.
        return "(function(){'use strict';" +
            "\nvar W=window,apply=Reflect.apply,define=Object.defineProperty,create=Object.create,freeze=Object.freeze," +
            "perf=W.performance,pnow=perf.now,report=typeof W.reportError==='function'?W.reportError:function(){}," +
            "bytes=Object.getOwnPropertyDescriptor(W.ArrayBuffer.prototype,'byteLength').get;" +

            // one budget shared by every guarded channel, so several cannot add up to more than one allows;
            // the rates are per millisecond, matching performance.now()
            "\nvar B=$BURST,R=0.15,CB=$CHAR_BURST,CR=3145.728,MB=$MAIN_CHAR_BURST,MR=196.608;" +
                "\nvar tokens=B,chars=CB,mainChars=MB,last=apply(pnow,perf,[]);" +
                "\nfunction admit(n,main){var t=apply(pnow,perf,[]),d=t-last;" +
                "\nif(d>0){last=t;tokens+=d*R;if(tokens>B)tokens=B;chars+=d*CR;if(chars>CB)chars=CB;mainChars+=d*MR;if(mainChars>MB)mainChars=MB}" +

                // a message over the remaining budget is dropped rather than queued
                "\nif(tokens<1||chars<n||(main&&mainChars<n))return false;" +
                "\ntokens-=1;chars-=n;if(main)mainChars-=n;return true}" +

                "\nfunction guard(name,main){var raw=W[name];if(raw===null||typeof raw!=='object')return;" +
                "\nvar post=raw.postMessage;if(typeof post!=='function')return;" +

                "\nvar on=null,ls=create(null),count=0,g={};" +

                // a throwing handler cannot take the rest down with it
                "\nfunction give(f,e){try{apply(f,g,[e])}catch(x){try{apply(report,W,[x])}catch(y){}}}" +

                "\nraw.onmessage=function(e){for(var i=0;i<count;i++){var f=ls[i];if(typeof f==='function')give(f,e)}var h=on;if(typeof h==='function')give(h,e)};" +
                // a binary buffer weighs its bytes; anything else weighs nothing
                "\ndefine(g,'postMessage',{enumerable:true,value:function(m){var n=0;if(typeof m==='string')n=m.length;else try{n=apply(bytes,m,[])}catch(x){}" +
                "if(admit(n,main))apply(post,raw,[m])}});" +
                "\ndefine(g,'addEventListener',{enumerable:true,value:function(type,f){if(type!=='message'||typeof f!=='function')return;" +

                // a listener is held once: WHATWG dedupes by reference, and without this adding the same handler
                // N times would run it N times per message
                "for(var i=0;i<count;i++)if(ls[i]===f)return;" +
                "ls[count++]=f}});" +
                "\ndefine(g,'removeEventListener',{enumerable:true,value:function(type,f){if(type!=='message')return;" +
                "for(var i=0;i<count;i++)if(ls[i]===f)ls[i]=null}});" +
                "\ndefine(g,'onmessage',{enumerable:true,get:function(){return on},set:function(f){on=f}});" +
                "\nfreeze(g);define(W,name,{value:g,writable:false,configurable:false,enumerable:true})}" +
                "\nvar names=[$wirings];" +
                "for(var i=0;i<names.length;i++){try{guard(names[i][0],names[i][1]===1)}catch(e){}}" +
                "\n})();"
    }

    /**
     * A name to guard.
     *
     * Messages on a channel read on the main thread also draw from the
     * smaller main-thread character budget.
     */
    data class Channel(val name: String, val readOnMainThread: Boolean)

    /**
     * A letter or underscore, then up to 40 more word characters, so 1 to 41 in all.
     */
    private val NAME = Regex("""[A-Za-z_][A-Za-z0-9_]{0,40}""")
}
