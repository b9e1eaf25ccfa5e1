/*
 * Shows the test layout and gives its button a shared listener that ignores clicks; setupListeners
 * adds nothing.
 */
package com.alvato.applock.ui.test

import android.os.Bundle
import android.view.View
import android.widget.Button
import com.alvato.applock.R
import app.ui.base.BaseActivity
import app.ui.base.Marker

class TestActivity : BaseActivity(), Marker {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test)

        findViewById<Button>(R.id.button).setOnClickListener(NoOpClickListener)
        setupListeners()
    }

    private fun setupListeners() {

    }

    /**
     * One singleton instance serves every button it is set on, since it holds no state.
     */
    object NoOpClickListener : View.OnClickListener {
        override fun onClick(view: View?) {
            // ничего не делаем
        }
    }
}
