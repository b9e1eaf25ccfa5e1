// Stand-in for BubbleSeekBar, which no registry here serves: a plain SeekBar on a 0-100 float
// scale with the progress callbacks the app listens to.
package com.xw.repo

import android.content.Context
import android.util.AttributeSet
import android.widget.SeekBar

class BubbleSeekBar(context: Context, attrs: AttributeSet?) : SeekBar(context, attrs) {

    interface OnProgressChangedListener {
        fun onProgressChanged(bubbleSeekBar: BubbleSeekBar?, progress: Int, progressFloat: Float, fromUser: Boolean)
        fun getProgressOnActionUp(bubbleSeekBar: BubbleSeekBar?, progress: Int, progressFloat: Float)
        fun getProgressOnFinally(bubbleSeekBar: BubbleSeekBar?, progress: Int, progressFloat: Float, fromUser: Boolean)
    }

    init {
        max = SCALE
    }

    fun setProgress(progress: Float) {
        setProgress((progress * SCALE / 100f).toInt())
    }

    private fun progressFloat() = progress * 100f / SCALE

    fun setOnProgressChangedListener(listener: OnProgressChangedListener?) {
        setOnSeekBarChangeListener(listener?.let {
            object : OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, value: Int, fromUser: Boolean) {
                    it.onProgressChanged(this@BubbleSeekBar, progressFloat().toInt(), progressFloat(), fromUser)
                    it.getProgressOnFinally(this@BubbleSeekBar, progressFloat().toInt(), progressFloat(), fromUser)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    it.getProgressOnActionUp(this@BubbleSeekBar, progressFloat().toInt(), progressFloat())
                }
            }
        })
    }

    private companion object {
        /** Steps of the underlying SeekBar, so a float percent keeps its fraction. */
        const val SCALE = 1000
    }
}
