package dev.sytavex.player.shell.capture

import kotlin.math.abs

/**
 * Collects timed answers naming the [CaptureControl.Rect]s a capture must keep clear, and decides
 * per grab what to cover.
 *
 * Answers are kept in the order they were asked; a verdict unions every answer that may still have
 * been on screen when the frame was requested, sweeping a view that moved between two answers into
 * its bounding box.
 *
 * Coverage is one of two verdicts: a bounded rectangle list, or "all" when that list would hold
 * too many rectangles.
 */
class Covering {

    /** One reply: when it was asked, when it arrived, and the rectangles it named. */
    private class Answer(val askedAt: Long, val answeredAt: Long, val rects: List<CaptureControl.Rect>)

    sealed class Verdict {
        /** [rects] to blank unless [all]; [all] means blank the whole frame. */
        class Cover(val rects: List<CaptureControl.Rect>, val all: Boolean) : Verdict()
        object Wait : Verdict()
    }

    private val answers = ArrayDeque<Answer>()
    /**
     * Half of Long.MIN_VALUE keeps requestedAt - documentAt from overflowing. It still lies before
     * any request, so the settle branch never applies until a document starts.
     */
    private var documentAt: Long = Long.MIN_VALUE / 2

    /**
     * Files an answer asked at [askedAt] and received at [answeredAt] (never earlier than asked),
     * keeping only the newest [MAX_ANSWERS].
     */
    @Synchronized
    fun answered(askedAt: Long, answeredAt: Long, rects: List<CaptureControl.Rect>) {
        // File by when the answer was asked, never by when the reply happened to land.
        var index = answers.size
        // This scans back from the end, so an answer asked in order costs one comparison. Equal
        // askedAt values keep their arrival order.
        while (index > 0 && answers[index - 1].askedAt > askedAt) index--
        answers.add(index, Answer(askedAt, answeredAt.coerceAtLeast(askedAt), rects.toList()))
        // This drops the earliest-asked answers, not the earliest-arriving ones.
        while (answers.size > MAX_ANSWERS) answers.removeFirst()
    }

    /** Records an empty answer, asked and received at [at]. */
    fun nothingToAsk(at: Long) = answered(at, at, emptyList())

    /** Marks when the current document started; see [verdict]. */
    @Synchronized
    fun documentStarted(at: Long) {
        documentAt = at
    }

    /**
     * What a grab requested at [requestedAt] and copied at [copiedAt] must stay clear of: the union
     * of every answer that may have been on screen, or [Verdict.Wait] when no answer was asked
     * after the copy yet.
     */
    @Synchronized
    fun verdict(requestedAt: Long, copiedAt: Long): Verdict {
        // The first answer asked after the copy closes the window; without one the grab waits.
        var atCopy = -1
        // Answers are sorted by askedAt, so the first match is the earliest answer asked after the
        // copy.
        for (index in answers.indices) if (answers[index].askedAt > copiedAt) { atCopy = index; break }
        if (atCopy < 0) return Verdict.Wait

        // Answers count from [DRAWN_MS] before the request; shortly after a document start
        // ([SETTLE_MS]) they count from the start on.
        val epoch = if (requestedAt >= documentAt && requestedAt - documentAt <= SETTLE_MS) {
            // With documentAt 1000 and a request at 1500, the epoch is 1000 rather than 1400.
            // Every answer since the start then counts.
            documentAt.coerceAtMost(requestedAt - DRAWN_MS)
        } else requestedAt - DRAWN_MS

        // The window opens at the newest answer that arrived before the epoch.
        val earliest = answers.indexOfLast { it.answeredAt < epoch }.coerceAtLeast(0)

        // Past MAX_MASKS rectangles the verdict becomes "all".
        val seen = LinkedHashSet<CaptureControl.Rect>()
        // Counting distinct rectangles first skips the pairwise sweep when the raw set already
        // exceeds the limit.
        for (index in earliest..atCopy) seen.addAll(answers[index].rects)
        if (seen.size > CaptureControl.MAX_MASKS) return Verdict.Cover(emptyList(), all = true)

        val union = swept(answers.subList(earliest, atCopy + 1).map { it.rects })
        // Sweeping can add bounding boxes that no answer named, so the limit is checked again.
        return if (union.size > CaptureControl.MAX_MASKS) Verdict.Cover(emptyList(), all = true)
        else Verdict.Cover(union.toList(), all = false)
    }

    /**
     * Unions the answers, merging two consecutive answers that show the same views ([sameMoved])
     * into their bounding boxes, then drops every box that another box contains.
     */
    private fun swept(asked: List<List<CaptureControl.Rect>>): Set<CaptureControl.Rect> {
        val hulls = mutableSetOf<CaptureControl.Rect>()
        // The pair loop below runs no iterations for a single answer.
        if (asked.size == 1) {
            hulls.addAll(asked[0])
        }
        for (index in 0 until asked.size - 1) {
            val a = asked[index]
            val b = asked[index + 1]
            if (sameMoved(a, b)) {
                // Rectangles are paired by their position in each list, not by the view they came
                // from.
                for (index in a.indices) {
                    hulls.add(
                        CaptureControl.Rect(
                            left = minOf(a[index].left, b[index].left), top = minOf(a[index].top, b[index].top),
                            right = maxOf(a[index].right, b[index].right), bottom = maxOf(a[index].bottom, b[index].bottom),
                        )
                    )
                }
            } else {
                hulls.addAll(a)
                hulls.addAll(b)
            }
        }
        val kept = hulls.toList()
        return buildSet {
            kept.forEachIndexed { index, hull ->
                val covered = kept.withIndex().any { (otherIndex, other) ->
                    otherIndex != index && other != hull &&
                        other.left <= hull.left && other.top <= hull.top &&
                        other.right >= hull.right && other.bottom >= hull.bottom
                }
                // A box such as (0,0,10,10) is dropped while (0,0,20,20) is kept. The list has no
                // duplicates because it comes from a set.
                if (!covered) add(hull)
            }
        }
    }

    /** Same number of views, each pair the same size within [SAME_SIZE_PX]: one set of views in motion. */
    private fun sameMoved(a: List<CaptureControl.Rect>, b: List<CaptureControl.Rect>): Boolean {
        if (a.size != b.size) return false
        for (index in a.indices) {
            // Only width and height are compared, so position may change freely. A width of 100
            // matches 102 but not 103.
            if (abs((a[index].right - a[index].left) - (b[index].right - b[index].left)) > SAME_SIZE_PX) return false
            if (abs((a[index].bottom - a[index].top) - (b[index].bottom - b[index].top)) > SAME_SIZE_PX) return false
        }
        return true
    }

    companion object {
        /** How long before a request an answer still counts. */
        const val DRAWN_MS = 100L
        /** Size tolerance for two rectangles to be the same view. */
        const val SAME_SIZE_PX = 2
        /** Bounds the ring of answers. */
        const val MAX_ANSWERS = 16
        /** How long after a document start the window reaches back to that start. */
        const val SETTLE_MS = 2000L
    }
}
