/*
 * Holds one panel as plain data, which PanelView.show draws in a fixed order. Every field except
 * title may be left empty or null to hide its part.
 */
package dev.sytavex.player.shared.ui

/** The data of one panel: what the Shell shows in place of a Package. */
data class Panel(
    val title: String,
    val severity: Mark? = null,
    val lines: List<String> = emptyList(),
    val problem: Problem? = null,
    val action: Action? = null,
    val addedLines: List<String> = emptyList(),
    val code: Code? = null,
    val hint: List<String> = emptyList(),
) {
    /**
     * PanelView picks the mark's symbol and colour from this value and draws it above the title.
     */
    enum class Mark { WAITING, ATTENTION }

    /** A fault's lines, with its code ("" for none). */
    class Problem(val lines: List<String>, val code: String)

    /** The panel's one button. */
    class Action(val label: String, val onTap: () -> Unit)

    /** A Pairing Code as it is shown and as it is spoken. */
    class Code(val shown: String, val spoken: String)
}
