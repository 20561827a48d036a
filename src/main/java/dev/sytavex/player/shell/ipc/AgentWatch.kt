package dev.sytavex.player.shell.ipc

/**
 * Whether the Agent has been away long enough to say so. Keeps nothing but the beginning of the
 * current silence.
 */
internal class AgentWatch(private val afterMs: Long) {

    private var since: Long? = null

    /**
     * True once [afterMs] of silence has passed; the silence then starts anew, so it is said again
     * only after another [afterMs]. A bound Agent clears it.
     */
    fun look(bound: Boolean, now: Long): Boolean {
        if (bound) {
            since = null
            return false
        }
        // The first unbound look starts the silence. With afterMs 15000 and looks every 5000,
        // unbound from t=0 answers true at 15000, then at 30000.
        val awayAt = since ?: now.also { since = it }
        if (now - awayAt < afterMs) return false
        since = now
        return true
    }
}
