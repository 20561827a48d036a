/*
 * Holds the constants that the Shell and the Agent must agree on: the Agent's package name, the
 * bind action and the integer message codes for each direction. AgentToShell.ALLOWLIST names every
 * AgentToShell code, so passing it to IpcGuard.isAllowed admits exactly these calls. A code added
 * here but left out of ALLOWLIST is refused by that check.
 */
package dev.sytavex.player.shared

/** The message codes and names that the Shell and the Agent share. */
object PlayerIpc {
    const val AGENT_PACKAGE = "dev.sytavex.player.agent"
    const val ACTION_BIND_AGENT = "dev.sytavex.player.action.BIND_AGENT"

    /** Calls the Agent makes to the Shell's ShellIpcService. */
    object AgentToShell {
        const val STATE = 10
        const val RELOAD = 11
        const val SHOW_PAIRING = 12
        const val HIDE_PAIRING = 13
        const val CONTENT_STATE = 14
        const val ANALYTICS = 15
        const val FAULT_RAISED = 16
        const val UPDATE_PENDING = 17
        const val APPLY_PRESET = 18
        const val SOFT_RESTORE = 19
        const val COLLECT_LOGS = 20
        const val SCREENSHOT = 21
        const val LIVE_FRAME = 22
        const val EXPORT_CAPTURE = 23
        /**
         * The staging codes start at 30, and 24 to 29 are not declared, so they are outside the
         * allowlist.
         */
        const val STAGE_BEGIN = 30
        const val STAGE_FILE = 31
        const val STAGE_COMMIT = 32
        const val STAGE_ABORT = 33
        const val ACTIVATE = 34
        const val REMOVE = 35

        val ALLOWLIST: Set<Int> = setOf(
            STATE, RELOAD, SHOW_PAIRING, HIDE_PAIRING, CONTENT_STATE, ANALYTICS, FAULT_RAISED,
            UPDATE_PENDING, APPLY_PRESET, SOFT_RESTORE, COLLECT_LOGS, SCREENSHOT, LIVE_FRAME,
            EXPORT_CAPTURE, STAGE_BEGIN, STAGE_FILE, STAGE_COMMIT, STAGE_ABORT, ACTIVATE, REMOVE,
        )
    }

    /** Reports the Shell sends to the Agent. */
    object ShellToAgent {
        const val FAULT = 1
        const val STATE = 2
        const val READY = 4
    }
}
