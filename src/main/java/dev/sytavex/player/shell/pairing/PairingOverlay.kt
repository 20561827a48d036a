/*
 * Covers the screen with an opaque layer that holds one full-size PanelView; show fills that panel
 * from a Pairing, using fixed title and instruction strings.
 */
package dev.sytavex.player.shell.pairing

import android.content.Context
import android.widget.FrameLayout
import dev.sytavex.player.shared.ui.Panel
import dev.sytavex.player.shared.ui.PanelView
import dev.sytavex.player.shell.R

/**
 * Shows the Pairing Code full screen, over everything else.
 */
class PairingOverlay(context: Context) : FrameLayout(context) {
    private val panel = PanelView(context)

    init {
        setBackgroundColor(0xFF101418.toInt())
        // Being clickable, the overlay takes touches itself, so views beneath it do not receive
        // them.
        isClickable = true
        isFocusable = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        addView(panel, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun show(pairing: Pairing) {
        // For code ABC234 the panel gets ABC 234 and A B C 2 3 4; an empty label adds no hint.
        panel.show(
            Panel(
                title = context.getString(R.string.code_title),
                code = Panel.Code(pairing.grouped, pairing.code.toCharArray().joinToString(" ")),
                lines = listOf(
                    context.getString(R.string.code_give),
                    context.getString(R.string.code_then),
                ),
                hint = listOfNotNull(pairing.label.takeIf { it.isNotEmpty() }),
            ),
        )
    }
}
