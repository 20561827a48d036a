/*
 * Builds a panel's views in code inside one vertical, centred column placed in the middle of a
 * FrameLayout. Each call to show clears the column and re-adds the parts in order: mark, title,
 * pairing code, lines, problem box, added lines, hints and button. Showing a new Panel therefore
 * replaces the old one completely. Text sizes are in sp, and spacing goes through dp and the
 * display density.
 */
package dev.sytavex.player.shared.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/** Shows a [Panel] on the black screen, its views built in code. */
class PanelView(context: Context) : FrameLayout(context) {
    private val column = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
    }

    init {
        addView(column, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    fun show(panel: Panel) {
        column.removeAllViews()
        panel.severity?.let { mark ->
            text(if (mark == Panel.Mark.WAITING) "…" else "!", 40f,
                if (mark == Panel.Mark.WAITING) WAITING else ATTENTION, bold = true)
        }
        text(panel.title, 32f, Color.WHITE, bold = true)
        // The code is drawn large, but its contentDescription is the spoken form, so accessibility
        // services read that text instead.
        panel.code?.let { text(it.shown, 72f, Color.WHITE, bold = true).contentDescription = it.spoken }
        panel.lines.forEach { text(it, 20f, TEXT) }
        panel.problem?.let { problem ->
            val box = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(16), dp(12), dp(16), dp(12))
                background = GradientDrawable().apply { setColor(PROBLEM_BACK); setStroke(dp(2), ATTENTION) }
            }
            (problem.lines + listOfNotNull(problem.code.ifEmpty { null })).forEach { box.addView(line(it, 20f, TEXT)) }
            column.addView(box, spaced())
        }
        panel.addedLines.forEach { text(it, 16f, MUTED) }
        panel.hint.forEach { text(it, 14f, MUTED) }
        panel.action?.let { action ->
            val button = Button(context).apply {
                text = action.label
                isFocusable = true
                setTextColor(Color.BLACK)
                setBackgroundColor(Color.WHITE)
                setOnClickListener { action.onTap() }
            }
            column.addView(button, spaced())
            // Focus is requested after the button is added, so key input reaches the button
            // without a first move.
            button.requestFocus()
        }
    }

    /**
     * text adds its TextView to the column, while line only builds one. That is how the problem
     * rows end up in their box and not in the column.
     */
    private fun text(value: String, size: Float, color: Int, bold: Boolean = false): TextView =
        line(value, size, color, bold).also { column.addView(it, spaced()) }

    private fun line(value: String, size: Float, color: Int, bold: Boolean = false) = TextView(context).apply {
        text = value
        gravity = Gravity.CENTER
        setTextColor(color)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    private fun spaced() = LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
        gravity = Gravity.CENTER_HORIZONTAL
        topMargin = dp(12)
    }

    /**
     * Converts dp to pixels and truncates the result. For example, 12 gives 24 at density 2.0 and
     * 18 at density 1.5.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private companion object {
        val TEXT = Color.rgb(0xE8, 0xEA, 0xED)
        val MUTED = Color.rgb(0x9A, 0xA0, 0xA6)
        val WAITING = Color.rgb(0x8A, 0xB4, 0xF8)
        val ATTENTION = Color.rgb(0xFD, 0xB0, 0x3C)
        val PROBLEM_BACK = Color.rgb(0x2A, 0x1F, 0x10)
    }
}
