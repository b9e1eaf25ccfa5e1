/*
 * Draws and drives a 3×3 pattern grid on top of PatternView's cell selection. Touch callbacks
 * select cells, track the latest finger position and report progress through PatternView's notify
 * methods. onDraw strokes a path through the selected cells to the finger and then draws every
 * dot. displayMode 1 paints the path in the error colour, and stealth mode hides the path and
 * enlarged dots unless an error is shown or a long press is active. Holding the first cell for
 * more than 600 ms sets the long-press state with a vibration.
 */
package com.alvato.applock.modules.lock.core

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.annotation.ColorInt

class PatternBoardView(context: Context, attrs: AttributeSet) : PatternView(context, attrs) {
    /**
     * Sizes come from the providers on first use, once the view exists, and stay fixed afterwards.
     */
    private val dotSizeNormalLazy = lazy { NormalDotSizeProvider(this).getNormalDotSize() }
    private val dotSizeNormal: Int
        get() = dotSizeNormalLazy.value
    private val dotSizeActiveLazy = lazy { ActiveDotSizeProvider(this).getActiveDotSize() }
    private val dotSizeActive: Int
        get() = dotSizeActiveLazy.value

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val linePath = Path()

    private var normalColor = Color.WHITE
    private var errorColor = Color.parseColor("#E33010")
    private var strokeAlpha = 128
    /**
     * Last finger position; onDraw runs the path on to it while a pattern is in progress or
     * displayMode is 2.
     */
    private var lastTouchX = -1.0f
    private var lastTouchY = -1.0f

    /**
     * The cell first touched, kept only while the finger stays on it; it is cleared once the long
     * press fires or the finger reaches a different cell.
     */
    private var activeCell: PatternCell? = null

    init {
        strokePaint.isAntiAlias = true
        strokePaint.isDither = true
        strokePaint.color = normalColor
        strokePaint.alpha = strokeAlpha
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeJoin = Paint.Join.ROUND
        strokePaint.strokeCap = Paint.Cap.ROUND

        init(context)
    }

    private fun init(ctx: Context) {
    }

    /**
     * Selected dots use the active size unless stealth mode is on without a long press; isWrong
     * paints selected dots in the error colour.
     */
    private fun drawDot(canvas: Canvas, leftX: Int, topY: Int, partOfPattern: Boolean, isWrong: Boolean) {
        // Centre of the cell: its left and top edges plus half the cell size.
        val cx = leftX + squareWidth * 0.5f
        val cy = topY + squareHeight * 0.5f
        if (isWrong && partOfPattern) {
            fillPaint.color = errorColor
        } else {
            fillPaint.color = normalColor
            canvas.drawCircle(cx, cy, dotSizeNormal / 2f, fillPaint)
        }

        canvas.drawCircle(cx, cy, ((if (partOfPattern && (!isStealthMode() || isLongPressed())) dotSizeActive else dotSizeNormal)) / 2f, fillPaint)
    }

    fun resetPattern(delayMillis: Long) = postClearPattern(delayMillis)

    /**
     * Returns the board to an empty, input-enabled state and sets displayMode back to 0 so the
     * error colour goes away.
     */
    protected fun resetPattern() {
        setInputEnabled(true)
        pattern.clear()
        clearDrawLookup()
        displayMode = 0
        invalidate()
    }

    /**
     * Exceptions from the reset are printed instead of being thrown out of the timed callback.
     */
    override fun onClearTimeout() {
        kotlin.runCatching { 
            resetPattern()
        }.apply {
            exceptionOrNull()?.printStackTrace()
        }
    }

    /**
     * An in-progress pattern is dropped and notifyPatternDetected is sent; otherwise only
     * activeCell is cleared.
     */
    override fun onCancelTouch(event: MotionEvent): Boolean {
        activeCell = null
        if (isPatternProgress()) {
            setPatternProgress(false)
            resetPattern()
            notifyPatternDetected()
        }

        return true
    }

    /**
     * Every down clears the previous pattern first. A hit starts progress and becomes activeCell
     * for long-press timing, and a miss ends any progress still flagged.
     */
    override fun onDownTouch(event: MotionEvent): Boolean {
        setLongPressed(false)
        resetPattern()

        val x = event.x
        val y = event.y
        val hitCell = selectCellAt(x, y)
        when {
            hitCell != null -> {
                activeCell = hitCell
                setPatternProgress(true)
                displayMode = 0
                notifyPatternCancelled()
            }
            isPatternProgress() -> {
                setPatternProgress(false)
                notifyPatternDetected()
            }
        }

        if (hitCell != null) {
            invalidate()
        }

        lastTouchX = x
        lastTouchY = y

        return true

    }

    override fun onMoveTouch(event: MotionEvent): Boolean {
        val newCell = findCellAt(event.x, event.y)
        val activeCell = this.activeCell
        // Long press means more than 600 ms since the down event with the finger still on
        // activeCell, e.g. eventTime 1700 and downTime 1000 gives 700. It fires once because
        // activeCell is then cleared.
        if (event.eventTime - event.downTime > 600 && activeCell != null && newCell == activeCell) {
            setLongPressed(true)
            vibrate(true)
            this.activeCell = null
            invalidate()

        } else if (activeCell != null && newCell != activeCell) {
            this.activeCell = null
        }

        var touchX: Float
        var touchY: Float
        // Visits the batched historical points and then the current one (historySize + 1 steps),
        // so a fast swipe still passes every cell it crossed.
        for (i in 0 until event.historySize + 1) {
            touchX = if (i < event.historySize)  event.getHistoricalX(i) else  event.x
            touchY = if (i < event.historySize) event.getHistoricalY(i) else event.y

            lastTouchX = touchX
            lastTouchY = touchY

            val hitCell = selectCellAt(touchX, touchY)
            invalidate()

            // A hit that leaves exactly one cell selected starts progress, which covers a gesture
            // that began between cells.
            if (hitCell != null && pattern.size == 1) {
                setPatternProgress(true)
                notifyPatternCancelled()
            }
        }

        return true

    }

    override fun onUpTouch(event: MotionEvent): Boolean {
        activeCell = null

        // A lift with no cells selected reports nothing.
        if (pattern.isNotEmpty()) {
            setPatternProgress(false)
            notifyPatternUpdated()
            invalidate()
        }

        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val patternSize = pattern.size
        val drawLookup = patternDrawLookup
        
        // The stroke is 5% of a cell's width, e.g. 200 px cells give 0.1 × 200 × 0.5 = 10 px.
        val strokeWidth = 0.1f * squareWidth * 0.5f
        strokePaint.strokeWidth = strokeWidth
        linePath.rewind()

        val sequence = if (displayMode == 1) {
            true
        } else {
            false
        }

        // When true no path is drawn: stealth mode is on, no error is shown and there is no long
        // press.
        val clipCanvas = isStealthMode() && !sequence && !isLongPressed()
        strokePaint.color = if (sequence) errorColor else normalColor
        if (!clipCanvas) {
            var i = 0
            while (i < patternSize - 1) {
                i++
                val cell = pattern[i]
                if (!drawLookup[cell.row][cell.column]) {
                    break
                }
            }
        }

        // The path follows the selected cells in order and stops at the first one whose draw flag
        // is not set.
        if (!clipCanvas) {
            var first = true
            for (i in 0 until patternSize) {
                val cell = pattern.get(i)
                if (!drawLookup[cell.row][cell.column]) {
                    break
                }
                val centerX = columnCenter(cell.column)
                val centerY = rowCenter(cell.row)
                if (first) {
                    linePath.moveTo(centerX, centerY)
                } else {
                    linePath.lineTo(centerX, centerY)
                }
                first = false
            }

            // The path runs on to the finger only when at least one cell was added.
            if ((isPatternProgress() || displayMode == 2) && !first) {
                linePath.lineTo(lastTouchX, lastTouchY)
            }

            canvas.drawPath(linePath, strokePaint)
        }

        // Dots start at the padding edges, one cell size apart, and drawLookup tells which are
        // selected.
        for (i in 0..2) {
            val rowY = paddingTop + i * squareHeight
            for (j in 0..2) {
                val cellX = paddingLeft + j * squareWidth
                drawDot(canvas, cellX.toInt(), rowY.toInt(), drawLookup[i][j], sequence)
            }
        }
    }

    /**
     * Sets the colour for the path and unselected dots, seen on the next draw.
     */
    fun setTintColor(@ColorInt color: Int) {
        normalColor = if (color == Color.WHITE) Color.WHITE else color
        invalidate()
    }

}
