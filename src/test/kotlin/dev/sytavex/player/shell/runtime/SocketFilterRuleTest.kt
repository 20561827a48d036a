/*
 * Checks SocketFilterRule.judge against hand-built Attempt values. One fully passing attempt,
 * installed, is judged UP. Each other case either starts from defaults or breaks a single field of
 * installed, then checks at which Stage the verdict stops. copyWith rebuilds an Attempt with a few
 * fields replaced, so each failing case differs from installed in one place only.
 */
package dev.sytavex.player.shell.runtime

import dev.sytavex.player.shell.runtime.SocketFilterRule.Attempt
import dev.sytavex.player.shell.runtime.SocketFilterRule.JavaAttempt
import dev.sytavex.player.shell.runtime.SocketFilterRule.OpenSocket
import dev.sytavex.player.shell.runtime.SocketFilterRule.Refusal
import dev.sytavex.player.shell.runtime.SocketFilterRule.Stage
import dev.sytavex.player.shell.runtime.SocketFilterRule.StillWorks
import dev.sytavex.player.shell.runtime.SocketFilterRule.ThreadState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SocketFilterRuleTest {
    private val tcp = OpenSocket(7, 2, 1, 6)
    /**
     * One refusal per required thread, each with 1 in its last field; the self-test cases below
     * show that other values there are failures.
     */
    private val refusals = SocketFilterRule.REQUIRED_THREADS.map { Refusal(it, "native", "udp", 1) }
    private val java = SocketFilterRule.REQUIRED_JAVA_THREADS.map { JavaAttempt(it, "java", "udp", false, "EPERM") }
    private val installed = Attempt(architecture = "x86_64", architectureKnown = true, openBefore = listOf(tcp),
        installed = true, installResult = 0, filtersBefore = 0, refusals = refusals, javaAttempts = java,
        stillWorks = listOf(StillWorks("loopback TCP", null)), threads = listOf(ThreadState(1, 2, 1, 1)))

    private fun stage(attempt: Attempt) = SocketFilterRule.judge(attempt).stage

    @Test
    fun eachStageHasItsVerdict() {
        assertEquals(Stage.UP, stage(installed))
        assertEquals(Stage.OFF, stage(Attempt(leftOff = true)))
        assertEquals(Stage.LOAD, stage(Attempt(loadError = "UnsatisfiedLinkError")))
        assertEquals(Stage.ARCHITECTURE, stage(Attempt(architecture = "0x40000003")))
        // An attempt whose architecture is known but whose other fields keep their defaults stops
        // at OPEN_SOCKETS, ahead of install.
        assertEquals(Stage.OPEN_SOCKETS, stage(Attempt(architectureKnown = true)))
        assertEquals(Stage.OPEN_SOCKETS, stage(installed.copyWith(openBefore = listOf(OpenSocket(9, 10, 2, 17)))))
        // The expected message shows an install result of -1013 reported as errno 13.
        val refused = SocketFilterRule.judge(Attempt(architectureKnown = true, openBefore = emptyList(), installResult = -1013))
        assertEquals(Stage.INSTALL, refused.stage)
        assertEquals(listOf("the process could not give up gaining privileges (errno 13)"), refused.problems)
    }

    @Test
    fun selfTestFailsOnAMadeSocketAMissingThreadOrAnUnfilteredThread() {
        // Any one of these is enough for SELF_TEST: a refusal with 0 in its last field, a required
        // thread without a refusal, a thread state with zeros, or an empty stillWorks list.
        val made = installed.copyWith(refusals = refusals + Refusal("later", "native", "udp", 0))
        assertEquals(Stage.SELF_TEST, stage(made))
        assertEquals(Stage.SELF_TEST, stage(installed.copyWith(refusals = refusals.drop(1))))
        assertEquals(Stage.SELF_TEST, stage(installed.copyWith(threads = listOf(ThreadState(1, 0, 0, 1)))))
        assertEquals(Stage.SELF_TEST, stage(installed.copyWith(stillWorks = emptyList())))
        // A refusal carrying 13 where the others carry 1 becomes the only problem, named by its
        // kind.
        val otherErrno = SocketFilterRule.judge(installed.copyWith(refusals = refusals + Refusal("native", "native", "raw", 13)))
        assertTrue(otherErrno.problems.single().startsWith("not refused: raw"))
    }

    /**
     * Passes every field positionally, so the order here must follow Attempt's constructor; fields
     * not named keep the receiver's values.
     */
    private fun Attempt.copyWith(
        openBefore: List<OpenSocket>? = this.openBefore, refusals: List<Refusal> = this.refusals,
        threads: List<ThreadState> = this.threads, stillWorks: List<StillWorks> = this.stillWorks,
    ) = Attempt(leftOff, loadError, architecture, architectureKnown, openBefore, installed, installResult,
        filtersBefore, refusals, javaAttempts, stillWorks, threads)
}
