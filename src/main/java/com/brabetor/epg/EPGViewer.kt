/*
 * Draws a scrollable TV guide on a Canvas and tracks one selected cell. setChannels loads each
 * channel's stored programmes once, and recalculateAndRedraw places the two-hour window and picks
 * the first selection. After that every key or touch goes through select(), which scrolls to the
 * selection, tells the selection listener and redraws. firstRow and windowStart hold the scroll
 * position. selRow and selProg hold the selection, with selProg -1 for the channel cell and selRow
 * -1 when nothing is selected.
 */
package com.brabetor.epg

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import com.brabetor.core.api.Core
import com.brabetor.core.common.formatToPattern
import com.brabetor.core.common.now
import com.brabetor.core.data.Epg
import com.brabetor.core.data.Stream

/**
 * Half an hour in ms (1,800,000); the visible window below spans four of them, two hours.
 */
private const val HALF_HOUR = 30 * 60 * 1000L
private const val SPAN = 4 * HALF_HOUR
private const val BACKGROUND = 0xFF101418.toInt()
private const val CHANNEL = 0xFF263238.toInt()
private const val PROGRAMME = 0xFF37474F.toInt()
private const val CURRENT = 0xFF1565C0.toInt()
private const val SELECTED = 0xFFEF6C00.toInt()
private const val TEXT = 0xFFFFFFFF.toInt()
private const val NOW_LINE = 0xFFE53935.toInt()

/**
 * TV guide: one row per channel (number and name on the left), its programmes as boxes on a
 * timeline under a header of half-hour ticks. The selection is moved by the key methods, which the
 * activity forwards to, and by touch.
 */
class EPGViewer(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    // The sizes below are in pixels, scaled from dp by the display density.
    private val dp = resources.displayMetrics.density
    private val channelWidth = 180 * dp
    private val rowHeight = 56 * dp
    private val headerHeight = 36 * dp
    private val gap = 2 * dp
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 15 * dp }
    private val rect = RectF()

    private var listener: EPGClickListener? = null
    private var selectedListener: ((Stream?, Epg?) -> Unit)? = null
    private var timeFormat = "HH:mm"
    private var channels: List<Stream> = emptyList()
    private var programmes: List<List<Epg>> = emptyList()
    private var selRow = -1
    private var selProg = -1 // -1: the channel cell
    private var firstRow = 0
    // Time at the timeline's left edge, in ms.
    private var windowStart = 0L
    // Set by an enter long press, so the key up that follows does not also click.
    private var longPressed = false

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Claiming the down event makes the detector report the tap or long press that follows.
        override fun onDown(e: MotionEvent) = true

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            val hit = hitTest(e.x, e.y) ?: return false
            select(hit.first, hit.second)
            click()
            return true
        }

        // A long press on a channel cell or on empty space does nothing.
        override fun onLongPress(e: MotionEvent) {
            val hit = hitTest(e.x, e.y) ?: return
            if (hit.second < 0) return
            select(hit.first, hit.second)
            longClick()
        }
    })

    init {
        // Not focusable: keys arrive through the activity's forwarding, not through focus.
        isFocusable = false
    }

    fun setEPGClickListener(listener: EPGClickListener?) {
        this.listener = listener
    }

    fun setEventSelectedListener(listener: (Stream?, Epg?) -> Unit) {
        selectedListener = listener
    }

    fun setTimeFormat(pattern: String) {
        timeFormat = pattern
        invalidate()
    }

    // Copies the list and runs one programme query per channel right away; it does not redraw, so
    // recalculateAndRedraw must follow.
    fun setChannels(data: List<Stream>) {
        channels = data.toList()
        programmes = channels.map { Core.getProgrammes(it).toList() }
    }

    /** Resets the window to start 30 minutes ago and selects [selected], else the first channel's current programme. */
    fun recalculateAndRedraw(selected: Epg?, @Suppress("UNUSED_PARAMETER") animate: Boolean) {
        // The window opens half an hour before now, so the current programme shows together with
        // its recent past.
        windowStart = now() - HALF_HOUR
        firstRow = 0
        val id = selected?.id
        // The row holding the previous selection by id, so the selection survives a reload of the
        // data.
        val row = programmes.indexOfFirst { p -> p.any { it.id == id } }
        when {
            row >= 0 -> select(row, programmes[row].indexOfFirst { it.id == id })
            channels.isEmpty() -> select(-1, -1)
            // Checked after the empty-channels case, so programmes[0] exists; when no programme is
            // current, maxOf turns -1 into 0.
            programmes[0].isEmpty() -> select(0, -1)
            else -> select(0, maxOf(0, programmes[0].indexOfFirst { it.isCurrent() }))
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                // A fresh press clears the long-press mark, while repeats keep it.
                if (event.repeatCount == 0) longPressed = false
                // Tracking is needed for onKeyLongPress to be called.
                event.startTracking()
            }
            // From programme 0 this steps to -1, the channel cell; from the channel cell it stays
            // put.
            KeyEvent.KEYCODE_DPAD_LEFT -> if (selRow >= 0 && selProg >= 0) select(selRow, selProg - 1)
            KeyEvent.KEYCODE_DPAD_RIGHT -> if (selRow >= 0) {
                // From the channel cell, Right goes to the programme running at the window's left
                // edge.
                val next = if (selProg < 0) near(selRow, windowStart) else selProg + 1
                if (next in programmes[selRow].indices) select(selRow, next)
            }
            // moveRow ignores moves past the first or last channel.
            KeyEvent.KEYCODE_DPAD_UP -> moveRow(selRow - 1)
            KeyEvent.KEYCODE_DPAD_DOWN -> moveRow(selRow + 1)
            else -> return false
        }
        return true
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean {
        if (!isEnter(keyCode)) return false
        longPressed = true
        longClick()
        return true
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (!isEnter(keyCode)) return false
        // Canceled presses and presses that already fired a long click do not click.
        if (!longPressed && !event.isCanceled) click()
        longPressed = false
        return true
    }

    // Touch goes to the gesture detector first.
    override fun onTouchEvent(event: MotionEvent) = gestures.onTouchEvent(event) || super.onTouchEvent(event)

    // A new size changes the visible rows and the time scale, so the selection is brought back
    // into view.
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        scrollToSelection()
    }

    private fun isEnter(keyCode: Int) = keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER

    /** Up/down: the programme in [row] at the selected programme's start, or the channel cell. */
    private fun moveRow(row: Int) {
        // Nothing happens without a selection or beyond either end of the list.
        if (selRow < 0 || row !in channels.indices) return
        val t = programmes[selRow].getOrNull(selProg)?.startTimestamp
        // From the channel cell the new row also gets its channel cell; otherwise near picks the
        // programme at the old start, so a start 45 min in, with programmes [0,30) and [30,60)
        // min, gives index 1, and an empty row gives -1.
        select(row, if (t == null) -1 else near(row, t))
    }

    /** Index of the programme in [row] running at [t], else the next one, else the last (-1 if none). */
    private fun near(row: Int, t: Long) =
        programmes[row].indexOfFirst { it.stopTimestamp > t }.let { if (it < 0) programmes[row].lastIndex else it }

    // Every selection change passes here and scrolls before notifying, so the listener sees the
    // new state.
    private fun select(row: Int, prog: Int) {
        selRow = row
        selProg = prog
        scrollToSelection()
        // The listener gets null as the programme when the channel cell is selected.
        selectedListener?.invoke(channels.getOrNull(row), selectedEpg())
        invalidate()
    }

    /** The selected programme, carrying its row's stream in `channel` as the listeners expect. */
    @Suppress("DEPRECATION")
    private fun selectedEpg(): Epg? =
        programmes.getOrNull(selRow)?.getOrNull(selProg)?.also { it.channel = channels[selRow] }

    // The channel cell reports its channel; a programme reports itself with its stream attached.
    private fun click() {
        if (selRow < 0) return
        if (selProg < 0) listener?.onChannelClicked(selRow, channels[selRow])
        else listener?.onEventClicked(selRow, selProg, selectedEpg())
    }

    // Long clicks apply only to programmes.
    private fun longClick() {
        if (selRow >= 0 && selProg >= 0) listener?.onEventLongClicked(selRow, selProg, selectedEpg())
    }

    /** Scrolls rows and the time window so that the selection is shown. */
    private fun scrollToSelection() {
        // Rows scroll only as far as needed to keep the selected row visible.
        if (selRow < 0) return
        val rows = visibleRows()
        if (selRow < firstRow) firstRow = selRow
        if (selRow >= firstRow + rows) firstRow = selRow - rows + 1
        // The channel cell needs no horizontal scroll.
        val e = programmes[selRow].getOrNull(selProg) ?: return
        // A programme right of the window becomes its left edge, so a window of 0–2 h and a
        // programme at 2.5–3 h give windowStart 2.5 h; a programme left of the window is placed so
        // its last two hours show, or from its start if it is shorter.
        if (e.startTimestamp >= windowStart + SPAN) windowStart = floorHalfHour(e.startTimestamp)
        else if (e.stopTimestamp <= windowStart) windowStart = floorHalfHour(maxOf(e.startTimestamp, e.stopTimestamp - SPAN))
    }

    // floorMod rounds negative values down as well; 2 h 40 min becomes 2 h 30 min.
    private fun floorHalfHour(t: Long) = t - Math.floorMod(t, HALF_HOUR)

    // At least one row, even before layout when height is 0.
    private fun visibleRows() = maxOf(1, ((height - headerHeight) / rowHeight).toInt())

    // Timeline width is floored at 1 px so the division never hits zero; 720 px gives 10,000 ms
    // per px.
    private fun msPerPx() = SPAN / maxOf(1f, width - channelWidth)

    // windowStart maps to the right edge of the channel column.
    private fun xAt(t: Long) = channelWidth + (t - windowStart) / msPerPx()

    /** Row and programme index (-1: the channel cell) at a point, or null. */
    private fun hitTest(x: Float, y: Float): Pair<Int, Int>? {
        // The row is computed first, and taps on the header are rejected just below.
        val row = firstRow + ((y - headerHeight) / rowHeight).toInt()
        if (y < headerHeight || row >= channels.size) return null
        if (x < channelWidth) return row to -1
        val t = windowStart + ((x - channelWidth) * msPerPx()).toLong()
        // Gaps between programmes give no hit, so the tap is ignored.
        val prog = programmes[row].indexOfFirst { it.startTimestamp <= t && t < it.stopTimestamp }
        return if (prog < 0) null else row to prog
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(BACKGROUND)
        val now = now()
        val end = windowStart + SPAN
        paint.color = TEXT
        // The first tick is the first half hour not before windowStart.
        var t = floorHalfHour(windowStart)
        if (t < windowStart) t += HALF_HOUR
        while (t < end) {
            val x = xAt(t)
            canvas.drawRect(x, headerHeight - 8 * dp, x + dp, headerHeight, paint)
            canvas.drawText(t.formatToPattern(timeFormat), x + 4 * dp, baseline(0f, headerHeight), paint)
            t += HALF_HOUR
        }
        // One extra row, so a partly visible bottom row is still drawn.
        for (r in firstRow until minOf(channels.size, firstRow + visibleRows() + 1)) {
            val top = headerHeight + (r - firstRow) * rowHeight
            val s = channels[r]
            box(canvas, 0f, top, channelWidth - gap, if (r == selRow && selProg < 0) SELECTED else CHANNEL, "${s.num}  ${s.name}")
            programmes[r].forEachIndexed { i, e ->
                if (e.stopTimestamp > windowStart && e.startTimestamp < end) {
                    val color = when {
                        r == selRow && i == selProg -> SELECTED
                        e.isCurrent() -> CURRENT
                        else -> PROGRAMME
                    }
                    // Boxes are cut to the timeline area, so they neither cover the channel column
                    // nor run past the right edge.
                    box(canvas, maxOf(xAt(e.startTimestamp), channelWidth), top, minOf(xAt(e.stopTimestamp), width.toFloat()) - gap, color, e.title.orEmpty())
                }
            }
        }
        // The now line appears only while now is inside the window.
        if (now in windowStart until end) {
            paint.color = NOW_LINE
            val x = xAt(now)
            canvas.drawRect(x - dp, headerHeight, x + dp, height.toFloat(), paint)
        }
    }

    private fun box(canvas: Canvas, left: Float, top: Float, right: Float, color: Int, text: String) {
        // Skips boxes squeezed to no width, such as a programme ending right at the channel
        // column.
        if (right <= left) return
        rect.set(left, top, right, top + rowHeight - gap)
        paint.color = color
        canvas.drawRect(rect, paint)
        paint.color = TEXT
        canvas.save()
        // Clipping keeps long titles inside their box.
        canvas.clipRect(rect)
        canvas.drawText(text, left + 8 * dp, baseline(top, rowHeight - gap), paint)
        canvas.restore()
    }

    // ascent is negative, so this puts the middle of the text at the middle of the box.
    private fun baseline(top: Float, h: Float) = top + (h - paint.ascent() - paint.descent()) / 2
}
