package dev.sytavex.player.shell.runtime

import dev.sytavex.player.shell.runtime.SocketFilterProgram.AF_INET
import dev.sytavex.player.shell.runtime.SocketFilterProgram.AF_INET6
import dev.sytavex.player.shell.runtime.SocketFilterProgram.EPERM
import dev.sytavex.player.shell.runtime.SocketFilterProgram.IPPROTO_IP
import dev.sytavex.player.shell.runtime.SocketFilterProgram.IPPROTO_TCP
import dev.sytavex.player.shell.runtime.SocketFilterProgram.SOCK_STREAM

/**
 * Decides whether the socket filter is up, from what was seen while putting
 * it up and from what the kernel reports about each thread afterwards.
 */
object SocketFilterRule {

    /**
     * The answers of the C library's call and of the bare system call to one
     * asking: [MADE] when a socket was made, otherwise the errno that came back.
     */
    data class Answer(val libc: Int, val bare: Int) {

        /** Either call made a socket. */
        val made: Boolean get() = libc == MADE || bare == MADE

        /** Both calls were refused with `EPERM`. */
        val refused: Boolean get() = libc == EPERM && bare == EPERM

        /**
         * The order matters: an answer that was never asked is reported first, and a made socket
         * outranks a refusal.
         */
        override fun toString(): String = when {
            libc == NOT_ASKED && bare == NOT_ASKED ->
                "the thread to ask on could not be started"
            made -> "a socket was made (${listOfNotNull(
                "by the C library's call".takeIf { libc == MADE },
                "by the bare system call".takeIf { bare == MADE },
            ).joinToString(" and ")})"
            refused -> "refused"
            else -> "the C library's call answered ${word(libc)}, " +
                "the bare system call ${word(bare)}"
        }

        private fun word(n: Int): String = if (n == EPERM) "EPERM" else "errno $n"

        companion object {
            /** The socket was made. */
            const val MADE = 0

            /** The thread to ask on could not be started. */
            const val NOT_ASKED = -1

            /**
             * Unpacks one asking: the C library's answer is the high 32 bits,
             * the bare call's the low 32 bits, and -1 means nothing was asked.
             */
            fun of(packed: Long): Answer =
                if (packed == -1L) Answer(NOT_ASKED, NOT_ASKED)
                else Answer((packed ushr 32).toInt(), (packed and 0xFFFF_FFFFL).toInt())
        }
    }

    /**
     * Asks with [once] until a socket is made or refused, at most
     * [MAX_ASKINGS] times, calling [pause] with the number of askings so far
     * before each one after the first.
     */
    fun ask(pause: (Int) -> Unit = {}, once: () -> Answer): List<Answer> {
        // Most askings end at the first answer, so room for one is enough.
        val answers = ArrayList<Answer>(1)
        // There is always at least one answer. The loop stops early only on a made or refused
        // answer, so any other errno is asked again, up to four answers in all.
        while (answers.size < MAX_ASKINGS) {
            // The pause gets 1, 2 and then 3, the number of answers so far.
            if (answers.isNotEmpty()) pause(answers.size)
            val answer = once()
            answers += answer
            if (answer.made || answer.refused) break
        }
        return answers
    }

    /**
     * The checks before the self-test each stop at the first failure, in this order. The self-test
     * gathers every problem before it gives its verdict.
     */
    fun judge(attempt: Attempt): Verdict {
        if (attempt.leftOff) return Verdict(
            Stage.OFF,
            listOf("this debug build was told to leave the filter off (test.leaveSocketFilterOff)"),
        )
        if (attempt.loadError != null) return Verdict(Stage.LOAD, listOf("the filter library did not load: ${attempt.loadError}"))
        if (!attempt.architectureKnown) return Verdict(
            Stage.ARCHITECTURE,
            listOf("there is no filter program for this architecture (${attempt.architecture ?: "unknown"})"),
        )
        // A null list stops here, before the install is looked at, because forbidden sockets that
        // were already open cannot be ruled out.
        val openBefore = attempt.openBefore
            ?: return Verdict(Stage.OPEN_SOCKETS, listOf("the sockets this process already holds could not be listed"))
        if (!attempt.installed) return Verdict(Stage.INSTALL, listOf(describeInstall(attempt.installResult)))

        // A socket the program forbids, opened before the filter went on,
        // survives it.
        val forbidden = openBefore.filter { it.wouldBeRefused }
        if (forbidden.isNotEmpty()) return Verdict(
            Stage.OPEN_SOCKETS,
            forbidden.map {
                "an inet socket that is not a TCP stream was open before the filter went on (" +
                    "fd ${it.fd}, family ${it.family}, type ${it.type}, protocol ${it.protocol})"
            },
        )

        // Any one of these problems turns the verdict into SELF_TEST.
        val problems = mutableListOf<String>()
        for (refusal in attempt.refusals) {
            if (refusal.made) problems += "a socket was made: $refusal"
        }
        for (javaAttempt in attempt.javaAttempts) {
            if (javaAttempt.made) problems += "a socket was made: $javaAttempt"
        }
        // A request that failed for a reason the filter did not give is held
        // up too.
        for (refusal in attempt.refusals) {
            if (!refusal.made && !refusal.refused) problems += "not refused: $refusal"
        }
        for (thread in REQUIRED_THREADS) {
            if (!attempt.refusals.any { it.thread == thread }) problems += "the kernel was not asked on the $thread thread"
        }
        for (thread in REQUIRED_JAVA_THREADS) {
            if (!attempt.javaAttempts.any { it.thread == thread }) problems += "nothing was tried from Java code on the $thread thread"
        }
        for (probe in attempt.stillWorks) {
            if (probe.problem != null) problems += "no longer works: ${probe.what}: ${probe.problem}"
        }
        // An empty list of checks is itself a problem, so that running no check cannot pass.
        if (attempt.stillWorks.isEmpty()) problems += "nothing was checked to still work"

        // The kernel's own statement, per thread.
        if (attempt.threads.isEmpty()) problems += "the threads of this process could not be read"
        for (thread in attempt.threads) {
            // Seccomp mode 2 is the filter mode.
            if (thread.seccompMode != 2) problems += "thread ${thread.tid} is not under a filter (mode ${thread.seccompMode})"
            // A null value was not read and is let through. Only a value read as something other
            // than 1 is a problem.
            thread.noNewPrivs?.let { noNewPrivs ->
                if (noNewPrivs != 1) problems += "thread ${thread.tid} may still gain privileges"
            }
            val filters = thread.filters
            val filtersBefore = attempt.filtersBefore
            // Older kernels will not say how many filters there are, which is allowed.
            if (filtersBefore != null && filters != null && filters <= filtersBefore) problems += "thread ${thread.tid} has $filters filters, no more than before the install ($filtersBefore)"
        }
        return if (problems.isEmpty()) Verdict(Stage.UP, emptyList()) else Verdict(Stage.SELF_TEST, problems)
    }

    /** What became of the install, in this process's own words. */
    private fun describeInstall(result: Int?): String = when {
        result == null -> "the filter was not handed to the kernel"
        // For example, 5 means thread 5, -1013 means errno 13 while giving up privileges, and -22
        // means the kernel refused with errno 22.
        result > 0 -> "thread $result could not be put under the filter, so no thread was"
        result <= -1000 -> "the process could not give up gaining privileges (errno ${-result - 1000})"
        else -> "the kernel refused the filter (errno ${-result})"
    }

    /** Whether a check passes: it only has to be up where it must be. */
    fun presents(mustHave: Boolean, up: Boolean): Boolean = up || !mustHave

    /** A socket tried by Java code on one thread. */
    data class JavaAttempt(
        val thread: String,
        val by: String,
        /** What Java was asking of the kernel. */
        val what: String,
        /** Whether a socket was made. */
        val made: Boolean,
        /** What came back instead, if anything. */
        val note: String? = null,
    ) {
        /** No socket was made, yet the answer was not the filter's `EPERM`. */
        val saidSomethingElse: Boolean get() =
            !made && (note == null ||
                (!note.contains("EPERM") && !note.contains("Operation not permitted")))

        override fun toString(): String =
            "$what by $by on $thread: ${if (made) "a socket was made" else "no socket" + (note?.let { " ($it)" } ?: "")}"
    }

    /** A socket that was open before the program was told to forbid it. */
    data class OpenSocket(
        val fd: Int,
        val family: Int,
        val type: Int,
        val protocol: Int,
    ) {
        /** AF_INET or AF_INET6. */
        val inet: Boolean get() = family == AF_INET || family == AF_INET6

        /**
         * Forbidden, were it to be asked for now: the program only lets
         * through inet sockets that are a stream with protocol 0 or TCP.
         */
        val wouldBeRefused: Boolean
            get() = inet && (type != SOCK_STREAM || protocol != IPPROTO_IP && protocol != IPPROTO_TCP)
    }

    /** One socket asked for on one thread, with every answer that came back. */
    data class Refusal(
        val thread: String,
        val by: String,
        val what: String,
        val answers: List<Answer>,
    ) {
        /**
         * Both calls get the same errno, so 1 reads as refused and 0 as made.
         */
        constructor(thread: String, by: String, what: String, errno: Int) :
            this(thread, by, what, listOf(Answer(errno, errno)))

        /** Some asking made a socket. */
        val made: Boolean get() = answers.any { it.made }

        /**
         * Only the last answer counts, because earlier answers other than EPERM were retried. No
         * answers means not refused.
         */
        val refused: Boolean get() = !made && answers.lastOrNull()?.refused == true

        /** How many times it was asked after the first. */
        val askedAgain: Int get() = (answers.size - 1).coerceAtLeast(0)

        override fun toString(): String = "$what by $by on $thread: " + when {
            answers.isEmpty() -> "not asked"
            answers.size == 1 -> answers[0].toString()
            else -> answers.mapIndexed { i, answer -> "asking ${i + 1}: $answer" }
                .joinToString("; ")
        }
    }

    /** Something that has to keep working under the filter, and what went wrong with it, if anything. */
    data class StillWorks(val what: String, val problem: String?)

    /**
     * A null field was not read from the kernel.
     */
    data class ThreadState(
        val tid: Int,
        val seccompMode: Int?,
        val filters: Int?,
        val noNewPrivs: Int?,
    )

    /** The stage a verdict stops at, with the word it is reported by. */
    enum class Stage(val word: String) {
        LOAD("load"),
        ARCHITECTURE("architecture"),
        OPEN_SOCKETS("open-sockets"),
        INSTALL("install"),
        SELF_TEST("self-test"),
        OFF("off"),
        UP("up"), ;
    }

    /**
     * Only UP is up. OFF, where the filter was left off on purpose, is not.
     */
    class Verdict(val stage: Stage, val problems: List<String>) {
        val up: Boolean get() = stage == Stage.UP
    }

    /** What was seen while putting the filter up. */
    class Attempt(
        val leftOff: Boolean = false,
        val loadError: String? = null,
        val architecture: String? = null,
        val architectureKnown: Boolean = false,
        /** Null: the sockets already open could not be listed. */
        val openBefore: List<OpenSocket>? = null,
        val installed: Boolean = false,
        /** The install's own word: a thread it could not put under it, negative for why no thread could. */
        val installResult: Int? = null,
        /** Filters in force before the install, or null if not read. */
        val filtersBefore: Int? = null,
        val refusals: List<Refusal> = emptyList(),
        val javaAttempts: List<JavaAttempt> = emptyList(),
        val stillWorks: List<StillWorks> = emptyList(),
        val threads: List<ThreadState> = emptyList(),
    )

    /** The threads the kernel has to be asked on. */
    val REQUIRED_THREADS: List<String> = listOf("installing", "earlier", "later", "native")

    /** The threads Java code has to try a socket on. */
    val REQUIRED_JAVA_THREADS: List<String> = listOf("installing", "earlier", "later")

    /** How many times one socket is asked for at most. */
    const val MAX_ASKINGS = 4
}
