package dev.sytavex.player.shell.display

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * Holds a single [stage] and draws it turned by whole quarter-turns so that,
 * turned, it fills this view.
 */
class TurnedLayout(
    context: Context,

    /** The turn in quarter-turns; any value is reduced to `0..3`. */
    quarters: Int
) : ViewGroup(context) {

    /**
     * Quarter-turns the stage is drawn through, always in `0..3`.  Setting a
     * different value lays the view out again.
     */
    var quarters: Int = ((quarters % 4) + 4) % 4
        set(value) {
            // Kotlin's % keeps the sign of the dividend, so adding 4 before the second % brings
            // negatives into range: -1 becomes (-1 + 4) % 4 = 3, and 6 becomes 2.
            val reduced = ((value % 4) + 4) % 4
            // Only a real change costs a layout pass; 5 after 1 reduces to the same turn.
            if (reduced != field) {
                field = reduced
                requestLayout()
            }
        }

    /** The only child, laid out at the stage size and then turned into the screen. */
    val stage: FrameLayout = FrameLayout(context).apply {
        setBackgroundColor(Color.BLACK)
    }

    /**
     * Reused by locationInStage so that it does not allocate on each call.
     */
    private val own = IntArray(2)

    init {
        setBackgroundColor(Color.BLACK)
        // This calls super because this class's own addView always throws; the other addView
        // overloads route to that one.
        super.addView(stage, -1, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * This view never scrolls, so a child's pressed state need not wait to tell a tap from a
     * scroll.
     */
    override fun shouldDelayChildPressedState(): Boolean = false

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val available = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(available, height)

        // The stage is measured at the size it has before being turned, so that,
        // turned, it comes out exactly this view's size.
        val (stageWidth, stageHeight) = Turned.stageSize(available, height, quarters)
        stage.measure(
            MeasureSpec.makeMeasureSpec(stageWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(stageHeight, MeasureSpec.EXACTLY)
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val available = right - left
        val height = bottom - top
        val (stageWidth, stageHeight) = Turned.stageSize(available, height, quarters)

        stage.layout(0, 0, stageWidth, stageHeight)
        // Pivoting at the top-left corner makes the turn a plain rotation about the origin, which
        // the translation below relies on.
        stage.pivotX = 0f
        stage.pivotY = 0f
        stage.rotation = quarters * 90f

        // A turn about the origin carries the stage's box off to one side;
        // translate it back so the turned stage sits squarely on this view.
        stage.translationX = if (quarters == 1 || quarters == 2) available.toFloat() else 0f
        stage.translationY = if (quarters == 2 || quarters == 3) height.toFloat() else 0f
    }

    override fun addView(child: View, index: Int, params: LayoutParams) {
        throw UnsupportedOperationException("the stage is the only child; add to it")
    }

    /**
     * Converts a location in window coordinates, in place, into the turned
     * [stage]'s own coordinates.  Left untouched when there is no turn or the
     * array holds fewer than two values.
     */
    fun locationInStage(location: IntArray) {
        if (quarters == 0 || location.size < 2) return
        // This view's window origin, subtracted so Turned.fromWindow gets coordinates relative to
        // this view.
        super.getLocationInWindow(own)
        val (x, y) = Turned.fromWindow(
            location[0] - own[0],
            location[1] - own[1],
            width,
            height,
            quarters
        )
        location[0] = x
        location[1] = y
    }
}
