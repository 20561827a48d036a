package dev.sytavex.player.shell.bridge

/**
 * A token bucket per method, plus one bucket over all calls together.
 */
class RateLimiter(
    private val burst: Int = 40,
    private val perSecond: Double = 20.0,
    private val maxMethods: Int = 64,
    // Method names come from the page, so past maxMethods every new name shares one overflow bucket.
    private val totalBurst: Int = 200,
    private val totalPerSecond: Double = 100.0,
) {
    /**
     * Tokens are fractional so refill at perSecond accrues between whole calls.
     */
    private class Bucket(var tokens: Double, var at: Long)

    private val buckets = LinkedHashMap<String, Bucket>()
    private val total = Bucket(totalBurst.toDouble(), Long.MIN_VALUE)
    private var refused = 0

    /** Calls refused since the last time it was asked. */
    @Synchronized
    fun takeRefusedCount(): Int = refused.also { refused = 0 }

    @Synchronized
    fun tryAcquire(method: String, nowMillis: Long): Boolean {
        // Once the cap is reached, OVERFLOW is itself added. That allows at most maxMethods + 1
        // buckets.
        val key = if (method in buckets || buckets.size < maxMethods) method else OVERFLOW
        // A new bucket starts full, so a new method can make burst calls at once.
        val bucket = buckets.getOrPut(key) { Bucket(burst.toDouble(), nowMillis) }
        // Clamped so a clock that steps backwards never removes tokens.
        val elapsed = (nowMillis - bucket.at).coerceAtLeast(0)
        // With 20 per second, an empty bucket gains 5 tokens after 250 ms and is full again after
        // 2 s.
        bucket.tokens = (bucket.tokens + elapsed / 1000.0 * perSecond).coerceAtMost(burst.toDouble())
        bucket.at = nowMillis

        // The first call only sets the time, because subtracting Long.MIN_VALUE would overflow.
        if (total.at == Long.MIN_VALUE) total.at = nowMillis
        val spent = (nowMillis - total.at).coerceAtLeast(0)
        total.tokens = (total.tokens + spent / 1000.0 * totalPerSecond).coerceAtMost(totalBurst.toDouble())
        total.at = nowMillis

        // Both buckets are checked before either is spent, so a refused call takes nothing from
        // either.
        if (bucket.tokens < 1.0 || total.tokens < 1.0) { refused++; return false }
        bucket.tokens -= 1.0
        total.tokens -= 1.0
        return true
    }

    private companion object {
        // The bucket shared by every method name past the cap.
        const val OVERFLOW = "\u0000overflow"
    }
}
