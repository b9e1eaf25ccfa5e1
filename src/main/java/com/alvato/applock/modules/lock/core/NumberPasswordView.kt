/*
 * Holds up to six entered digits and shows progress as a row of dot images, filled for entered
 * digits and outlined for the rest. Each change to pwdDigits is followed by updateDots, so the
 * dots track the list. pwdText turns the digits into a string for the caller.
 */
package com.alvato.applock.modules.lock.core

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import app.ui.deferredview.BaseFrameLayout
import com.alvato.applock.R
import com.alvato.support.core.exts.isIndexIn
import com.alvato.applock.R.id as ViewIds

class NumberPasswordView : BaseFrameLayout {

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setupSubviews(context)
    }

    private var viewCache: HashMap<Int, View?>? = null
    private val dotViews = mutableListOf<ImageView>()
    private val pwdDigits = mutableListOf<Int>()
    private fun updateDots() {
        for (i in dotViews.indices) {
            val view = dotViews[i]
            // Dot i gets the filled drawable when isIndexIn holds for i against pwdDigits, and the
            // stroke drawable otherwise.
            if (pwdDigits.isIndexIn(i)) {
                view.setImageResource(R.drawable.bg_pwd_fill)
            } else {
                view.setImageResource(R.drawable.bg_pwd_stroke)
            }
        }
    }

    private fun setupSubviews(ctx: Context) {
        LayoutInflater.from(ctx).inflate(R.layout.view_number_password, this, true)
        val childCount = (findCachedView(ViewIds.bodyView) as LinearLayout).childCount
        for (i in 0 until childCount) {
            // Collection stops at the first child that is not an ImageView, so only the leading
            // run of ImageViews become dots.
            val view = (findCachedView(ViewIds.bodyView) as LinearLayout).getChildAt(i) as? ImageView ?: break
            dotViews.add(view)
        }
    }

    val pwdLen: Int
        get() = pwdDigits.size

    fun addDigit(number: Int) {
        // A seventh digit is dropped silently; six is also the length NumberWidgetView waits for
        // before it enables done.
        if (pwdDigits.size >= 6) {
            return
        }
        pwdDigits.add(number)

        updateDots()
    }

    fun removeLastDigit() {
        if (pwdDigits.isEmpty()) return
        val lastIndex = pwdDigits.size - 1
        pwdDigits.removeAt(lastIndex)

        updateDots()
    }

    val pwdText: String
        get() {
            // Board digits are 0 to 9, so each adds one character: [1, 0, 5] gives "105", and the
            // length equals pwdLen.
            var rt = ""
            for (digits in pwdDigits) {
                rt += digits
            }

            return rt
        }

    fun clearDigits() {
        pwdDigits.clear()
        updateDots()
    }

    fun setTintColor(color: Int) {
        dotViews.forEach {
            if (color == Color.WHITE) {
                it.clearColorFilter()
            } else {
                it.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
            }
        }
    }

    /** Looks up a child view by id and caches the result. */
    fun findCachedView(id: Int): View? {
        val cache = viewCache ?: HashMap<Int, View?>().also { viewCache = it }
        var view = cache[id]
        if (view == null) {
            view = findViewById(id)
            cache[id] = view
        }
        return view
    }
}
