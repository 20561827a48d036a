package dev.sytavex.player.shell.analytics

import java.security.SecureRandom

/**
 * Random identities for analytics, as data rather than randomness.
 *
 * The randomness arrives as a function, so the rule can be tested without it:
 * give it bytes and you get back the identity they produce.
 */
object AnalyticsIdentity {
    private val secure = SecureRandom()

    /** Where the randomness comes from by default: 16 bytes from a shared SecureRandom. */
    val systemRandom: () -> ByteArray = { ByteArray(16).also { secure.nextBytes(it) } }

    /** The shape of a UUIDv7 string as this object produces it. */
    val UUID_V7: Regex =
        Regex("^[0-9a-f]{8}-[0-9a-f]{4}-7[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$")

    /**
     * A UUIDv7: the first 48 bits are the moment in milliseconds, the rest is
     * chance apart from the version and variant bits.
     */
    fun uuidv7(
        atMillis: Long,
        random: () -> ByteArray = systemRandom,
    ): String {
        // The array the source returns is written over in place and becomes the id, so each call
        // needs a fresh array.
        val bytes = random()
        require(bytes.size == 16) { "the random source did not give 16 bytes" }

        // A negative clock is clamped to zero. Values of 2^48 ms or more lose their high bits.
        val millis = atMillis.coerceAtLeast(0L) // a clock before 1970 cannot fit
        for (i in 0 until 6) {
            // Big-endian across bytes 0 to 5. For example, 1 ms gives 00 00 00 00 00 01.
            bytes[i] = ((millis ushr (8 * (5 - i))) and 0xFF).toByte()
        }
        // The high nibble becomes 7, the digit UUID_V7 expects to start the third group.
        bytes[6] = ((bytes[6].toInt() and 0x0F) or 0x70).toByte() // version
        // The top two bits become 10, so the fourth group starts with 8, 9, a or b.
        bytes[8] = ((bytes[8].toInt() and 0x3F) or 0x80).toByte() // variant

        val out = StringBuilder(36)
        for (i in 0 until 16) {
            val v = bytes[i].toInt() and 0xFF
            out.append(HEX[v ushr 4]).append(HEX[v and 0x0F])
            // Dashes after bytes 4, 6, 8 and 10 give the 8-4-4-4-12 layout, 36 characters in all.
            if (i == 3 || i == 5 || i == 7 || i == 9) out.append('-')
        }
        return out.toString()
    }

    /** The three ids a visitor carries, each from its own draw. */
    fun newVisitor(
        atMillis: Long,
        random: () -> ByteArray = systemRandom,
    ): Visitor =
        Visitor(
            distinctId = uuidv7(atMillis, random),
            sessionId = uuidv7(atMillis, random),
            windowId = uuidv7(atMillis, random),
        )

    private const val HEX = "0123456789abcdef"
}
