package dev.sytavex.player.shell.runtime

import androidx.webkit.WebMessageCompat

/**
 * The text of a message a page posted, or null when it is not a string message.
 */
fun pageText(message: WebMessageCompat): String? =
    if (message.type == WebMessageCompat.TYPE_STRING) message.data else null
