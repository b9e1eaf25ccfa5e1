/*
 * Base touch view for a 3x3 pattern grid. It measures itself square and splits its padded area
 * into three rows and three columns, and touches count as a cell only in the central 60% of each
 * square. Subclasses handle the raw touch phases and call selectCellAt, which appends the touched
 * cell and any skipped middle cell to pattern while patternDrawLookup marks them visited. Every
 * append notifies the PatternListener, and detection or cancellation also drops any pending clear.
 * A delayed clear is a single MSG_CLEAR on bizHandler that ends in onClearTimeout.
 */
package com.alvato.applock.modules.lock.core

import android.content.Context
import android.os.Handler
import android.os.Message
import android.os.Vibrator
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.annotation.IntRange
import com.alvato.applock.R
import com.alvato.support.core.exts.getPixelSize
import com.alvato.support.core.exts.vibrate

abstract class PatternView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet
) : View(context, attrs) {

    /**
     * Stays at its initial 0, which is ASPECT_SQUARE, so onMeasure takes the square branch.
     */
    private var sizeMode: Int = 0
    /**
     * Size of one grid square, set in onSizeChanged; until the first layout it is zero and every
     * hit zone collapses to zero width.
     */
    protected var squareWidth: Float = 0.toFloat()
    protected var squareHeight: Float = 0.toFloat()
    /**
     * These lazies defer the service and resource lookups and the grid arrays to first use. cells
     * holds one shared PatternCell per position, so getCell returns the same instance for the same
     * row and column.
     */
    private val vibratorLazy: Lazy<Vibrator?> = lazy {
        context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    }
    private val itemMinimumWidthLazy: Lazy<Int> = lazy {
        context.getPixelSize(R.dimen.pattern_item_minimum_width)
    }
    private val cellsLazy: Lazy<Array<Array<PatternCell>>> = lazy {
        Array(3) { i -> Array(3) { j -> PatternCell(i, j) } }
    }
    /**
     * True for each cell already in pattern; addToPattern keeps it in step with pattern, and
     * selectCellAt reads it to skip cells already taken.
     */
    private val patternDrawLookupLazy: Lazy<Array<Array<Boolean>>> = lazy {
        Array(3) { Array(3) { false } }
    }
    private val patternLazy: Lazy<ArrayList<PatternCell>> = lazy {
        ArrayList()
    }

    private val itemMinimumWidth: Int get() = itemMinimumWidthLazy.value
    private val vibrator: Vibrator? get() = vibratorLazy.value
    protected val cells: Array<Array<PatternCell>> get() = cellsLazy.value
    protected val pattern: ArrayList<PatternCell> get() = patternLazy.value
    protected val patternDrawLookup: Array<Array<Boolean>> get() = patternDrawLookupLazy.value

    /**
     * Setting the mode redraws the view through refreshDisplay; the annotation limits it to 0..2.
     */
    @IntRange(from = 0, to = 2)
    var displayMode: Int = DISPLAY_MODE_CORRECT
        set(value) {
            field = value
            refreshDisplay()
        }
    private var tactileFeedback: Boolean = false
    private var inputEnabled: Boolean = true
    private var stealthMode: Boolean = false
    private var patternProgress: Boolean = false
    private var longPressed: Boolean = false

    /**
     * Bound to the constructing thread's looper; only MSG_CLEAR triggers onClearTimeout, and every
     * message is reported as handled.
     */
    protected val bizHandler = Handler(
        Handler.Callback { msg: Message ->
            if (msg.what == MSG_CLEAR) {
                onClearTimeout()
            }
            true
        }
    )

    open var listener: PatternListener? = null

    init {
        init(context)
    }

    private fun init(ctx: Context) {

    }

    /**
     * UNSPECIFIED takes the desired size, EXACTLY takes the spec size, and AT_MOST takes the
     * smaller of the two, so desired 400 under AT_MOST 300 gives 300.
     */
    private fun resolveMeasured(measureSpec: Int, desired: Int): Int {
        var result: Int
        val specSize = View.MeasureSpec.getSize(measureSpec)
        result = when (View.MeasureSpec.getMode(measureSpec)) {
            View.MeasureSpec.UNSPECIFIED -> desired
            View.MeasureSpec.EXACTLY -> specSize
            else -> if (specSize < desired) specSize else desired
        }
        return result
    }

    protected open fun removeClearMessage() {
        bizHandler.removeMessages(MSG_CLEAR)
    }


    /**
     * Vibrates only when tactile feedback is on, unless isForce is set; without a vibrator service
     * nothing happens.
     */
    protected open fun vibrate(isForce: Boolean = false) {
        if (isForce || tactileFeedback) {
            vibrator?.apply {
                vibrate(TACTILE_PATTERN)
            }
        }
    }

    /**
     * Marks the cell visited and then appends it, and after that reports the whole pattern through
     * onPatternChanged; it does not check for repeats itself.
     */
    protected open fun addToPattern(newCell: PatternCell) {
        patternDrawLookup[newCell.row][newCell.column] = true
        pattern.add(newCell)
        notifyPatternChanged()
    }

    protected open fun findCellAt(x: Float, y: Float): PatternCell? {
        var row = rowAt(y)
        if (row < 0) return null

        var column = columnAt(x)
        if (column < 0) return null

        return getCell(row, column)
    }

    /**
     * Like findCellAt, but it returns null for a cell already in the pattern.
     */
    protected open fun findUnvisitedCellAt(x: Float, y: Float): PatternCell? {
        val row = rowAt(y)
        if (row < 0) return null

        val column = columnAt(x)
        if (column < 0) return null

        return if (!patternDrawLookup[row][column]) getCell(row, column) else null
    }

    /**
     * Resets only the visited marks and leaves pattern as it is, so a full reset must clear both.
     */
    protected open fun clearDrawLookup() {
        for (i in 0..2) {
            for (j in 0..2) {
                patternDrawLookup[i][j] = false
            }
        }
    }

    /**
     * Returns the newly selected cell, or null when the point misses every hit zone or lands on a
     * visited cell.
     */
    protected open fun selectCellAt(x: Float, y: Float): PatternCell? {
        val cell = findUnvisitedCellAt(x, y)
        if (cell != null) {
            var fillInGapCell: PatternCell? = null
            if (!pattern.isEmpty()) {
                val lastCell = pattern[pattern.size - 1]
                val dRow = cell.row - lastCell.row
                val dColumn = cell.column - lastCell.column

                var fillInRow = lastCell.row
                var fillInColumn = lastCell.column

                // A jump of two on one axis without a one-step offset on the other skips a middle
                // cell. (0,0) to (0,2) sets fillInColumn 1 and adds (0,1) first, and (0,0) to
                // (2,2) adds (1,1), while a knight move such as (0,0) to (1,2) fills nothing.
                if (Math.abs(dRow) == 2 && Math.abs(dColumn) != 1) {
                    fillInRow = lastCell.row + if (dRow > 0) 1 else -1
                }

                if (Math.abs(dColumn) == 2 && Math.abs(dRow) != 1) {
                    fillInColumn = lastCell.column + if (dColumn > 0) 1 else -1
                }

                // With no gap, fillIn stays at lastCell, which is already visited, so the check
                // below skips it.
                fillInGapCell = getCell(fillInRow, fillInColumn)
            }

            if (fillInGapCell != null && !patternDrawLookup[fillInGapCell.row][fillInGapCell.column]) {
                addToPattern(fillInGapCell)
            }

            addToPattern(cell)
            vibrate()
            return cell
        }
        return null
    }

    protected open fun columnCenter(column: Int): Float {
        return paddingLeft + column * squareWidth + squareWidth / 2f
    }

    protected open fun rowCenter(row: Int): Float {
        return paddingTop + row * squareHeight + squareHeight / 2f
    }

    /**
     * Each column's hit zone is the central 60% of its square. With squareWidth 100 and no
     * padding, column 0 spans x 20..80 and column 1 spans 120..180, so x 90 returns -1.
     */
    protected open fun columnAt(x: Float): Int {
        val padding = 0.6f * squareWidth
        val start = paddingLeft + (squareWidth - padding) / 2
        for (i in 0..2) {
            val left = start + i * squareWidth
            if (x >= left && x <= left + padding) {
                return i
            }
        }
        return -1
    }

    /**
     * Same central-60% rule as columnAt, applied vertically with squareHeight and paddingTop.
     */
    protected open fun rowAt(y: Float): Int {
        val padding = 0.6f * squareHeight
        val start = paddingTop + (squareHeight - padding) / 2
        for (i in 0..2) {
            val top = start + i * squareHeight
            if (y >= top && y <= top + padding) {
                return i
            }
        }
        return -1
    }

    /**
     * Resolves each axis against the suggested minimum, and ASPECT_SQUARE then shrinks both to the
     * smaller side, so 900 by 1200 becomes 900 by 900; the lock modes would clamp only one axis.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = suggestedMinimumWidth
        val height = suggestedMinimumHeight
        var finalWidth = resolveMeasured(widthMeasureSpec, width)
        var finalHeight = resolveMeasured(heightMeasureSpec, height)

        when (sizeMode) {
            ASPECT_SQUARE -> {
                finalWidth = Math.min(finalWidth, finalHeight)
                finalHeight = finalWidth
            }
            ASPECT_LOCK_WIDTH -> {
                finalWidth = Math.min(finalWidth, finalHeight)
            }
            ASPECT_LOCK_HEIGHT -> {
                finalHeight = Math.min(finalWidth, finalHeight)
            }
        }

        setMeasuredDimension(finalWidth, finalHeight)
    }

    /**
     * The minimum is four item widths on each axis, used as the desired size in onMeasure.
     */
    override fun getSuggestedMinimumHeight(): Int {
        return itemMinimumWidth * 4
    }

    override fun getSuggestedMinimumWidth(): Int {
        return itemMinimumWidth * 4
    }

    /**
     * Splits the area inside the padding into three equal parts per axis; hit tests and centres
     * depend on these values.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        val width = w - paddingLeft - paddingRight
        squareWidth = width / 3.0f
        val height = h - paddingTop - paddingBottom
        squareHeight = height / 3.0f
    }

    protected abstract fun onDownTouch(event: MotionEvent): Boolean

    protected abstract fun onMoveTouch(event: MotionEvent): Boolean

    protected abstract fun onUpTouch(event: MotionEvent): Boolean

    protected abstract fun onCancelTouch(event: MotionEvent): Boolean

    protected open fun onClearTimeout() {

    }

    /**
     * Touches are not consumed while input or the view is disabled. Each phase goes to its
     * subclass handler, and any other action is left unconsumed.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!inputEnabled || !isEnabled) {
            return false
        }

        when (event.action) {
            MotionEvent.ACTION_DOWN -> return onDownTouch(event)
            MotionEvent.ACTION_MOVE -> return onMoveTouch(event)
            MotionEvent.ACTION_UP -> return onUpTouch(event)
            MotionEvent.ACTION_CANCEL -> return onCancelTouch(event)
        }
        return false
    }

    protected fun isLongPressed(): Boolean {
        return longPressed
    }

    fun isPatternProgress(): Boolean {
        return patternProgress
    }

    fun isStealthMode(): Boolean {
        return stealthMode
    }

    protected open fun notifyPatternChanged() {
        listener?.onPatternChanged(pattern)
    }

    fun setInputEnabled(enabled: Boolean) {
        this.inputEnabled = enabled
    }

    fun setPatternProgress(progress: Boolean) {
        this.patternProgress = progress
    }

    protected fun setLongPressed(pressed: Boolean) {
        this.longPressed = pressed
    }

    fun setStealthMode(stealth: Boolean) {
        this.stealthMode = stealth
    }

    fun setTactileFeedback(enabled: Boolean) {
        this.tactileFeedback = enabled
    }

    /**
     * Detection and cancellation both cancel any pending delayed clear after telling the listener.
     */
    protected open fun notifyPatternDetected() {
        listener?.onPatternDetected()
        removeClearMessage()
    }


    protected open fun notifyPatternUpdated() {
        listener?.onPatternUpdated(pattern)
    }

    protected open fun notifyPatternCancelled() {
        listener?.onPatternCancelled()
        removeClearMessage()
    }

    /**
     * Indices outside 0..2 are rejected with IllegalArgumentException before the array is read;
     * the method synchronizes on the view.
     */
    @Synchronized
    protected open fun getCell(
        @IntRange(from = 0, to = 2) row: Int,
        @IntRange(from = 0, to = 2) column: Int
    ): PatternCell {
        if (row < 0 || row > 2) {
            throw IllegalArgumentException("row must be in range 0-2")
        }

        if (column < 0 || column > 2) {
            throw IllegalArgumentException("column must be in range 0-2")
        }

        return cells[row][column];
    }

    protected open fun refreshDisplay() {
        invalidate()
    }

    /**
     * Replaces any pending clear, so only the latest request fires; the default delay is 2000 ms.
     */
    open fun postClearPattern(delayedMills: Long = 2 * 1000L) {
        bizHandler.removeMessages(MSG_CLEAR)
        bizHandler.sendEmptyMessageDelayed(MSG_CLEAR, delayedMills)
    }


    companion object {
        val DISPLAY_MODE_CORRECT = 0

        const val ASPECT_SQUARE = 0
        const val ASPECT_LOCK_WIDTH = 2
        const val ASPECT_LOCK_HEIGHT = 1

        private val TACTILE_PATTERN: LongArray = LongArray(4) { i ->
            when (i) {
                0 -> 0L
                1 -> 1L
                2 -> 26L
                3 -> 30L
                else -> 0L
            }
        }

        /**
         * Message code shared by postClearPattern, removeClearMessage and the bizHandler callback.
         */
        const val MSG_CLEAR = 10
    }

    /**
     * Receives pattern events. The list passed to onPatternChanged and onPatternUpdated is the
     * view's own pattern, so it keeps changing as drawing continues.
     */
    interface PatternListener {


        fun onPatternChanged(patterns: List<PatternCell>)

        fun onPatternUpdated(patterns: List<PatternCell>)

        fun onPatternDetected()

        fun onPatternCancelled()
    }
}
