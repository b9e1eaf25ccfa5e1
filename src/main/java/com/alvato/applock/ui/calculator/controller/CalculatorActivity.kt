/*
 * Runs a calculator screen on top of SecdoorBaseActivity. onCreate inflates the layout, then wires
 * every key to a lazily built Calculator. Key handlers only call the model, and the model's change
 * listener redraws the input and result text views. When the SecdoorLogoView reports completion,
 * the inherited applyLock is called, and each onCreate logs one page view.
 */
package com.alvato.applock.ui.calculator.controller

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView
import analytics.AnalyticsLogger
import app.calc.engine.Calculator
import app.ui.base.FadeThemed
import com.alvato.applock.R
import com.alvato.applock.modules.secdoor.view.SecdoorLogoView
import com.alvato.applock.ui.secdoor.controller.SecdoorBaseActivity
import com.alvato.support.core.exts.getColorOfAttr
import com.alvato.support.core.exts.setNavBarColor

class CalculatorActivity : SecdoorBaseActivity(), FadeThemed {

    companion object Launcher {
        fun start(ctx: Context) {
            ctx.startActivity(Intent(ctx, CalculatorActivity::class.java))
        }
    }

    /**
     * Created on first access, which happens in bindButtons when the change listener is
     * registered; calculator just returns this same instance.
     */
    private val model by lazy { Calculator() }
    private val calculator get() = model

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The navigation bar is painted with the theme's colorBackground only when
        // hasCustomNavBar() returns false.
        if (!hasCustomNavBar()) { setNavBarColor(getColorOfAttr(android.R.attr.colorBackground)) }

        // The layout must be set before bindButtons, because every findViewById there looks up
        // views in it.
        setContentView(R.layout.activity_calculator)
        initState()
        bindButtons()
        trackPageView()
    }

    private fun initState() {
    }

    @SuppressLint("SetTextI18n")
    private fun bindButtons() {
        findViewById<TextView>(R.id.btnDigit0).setOnClickListener { calculator.inputDigit("0") }
        findViewById<TextView>(R.id.btnDigit1).setOnClickListener { calculator.inputDigit("1") }
        findViewById<TextView>(R.id.btnDigit2).setOnClickListener { calculator.inputDigit("2") }
        findViewById<TextView>(R.id.btnDigit3).setOnClickListener { calculator.inputDigit("3") }
        findViewById<TextView>(R.id.btnDigit4).setOnClickListener { calculator.inputDigit("4") }
        findViewById<TextView>(R.id.btnDigit5).setOnClickListener { calculator.inputDigit("5") }
        findViewById<TextView>(R.id.btnDigit6).setOnClickListener { calculator.inputDigit("6") }
        findViewById<TextView>(R.id.btnDigit7).setOnClickListener { calculator.inputDigit("7") }
        findViewById<TextView>(R.id.btnDigit8).setOnClickListener { calculator.inputDigit("8") }
        findViewById<TextView>(R.id.btnDigit9).setOnClickListener { calculator.inputDigit("9") }

        findViewById<TextView>(R.id.btnDot).setOnClickListener { calculator.inputDecimal() }
        findViewById<TextView>(R.id.btnEq).setOnClickListener { calculator.collapseToResult() }

        // A tap calls backspace; a long press calls clear2 and returns true to consume the event,
        // so the tap handler does not also fire.
        findViewById<ImageButton>(R.id.btnBack).setOnClickListener { calculator.backspace() }
        findViewById<ImageButton>(R.id.btnBack).setOnLongClickListener {
            calculator.clear2(); true
        }

        // Operators are sent as display symbols, including ÷ and ×, so the engine receives these
        // exact characters.
        findViewById<TextView>(R.id.btnOpDiv).setOnClickListener { calculator.inputOperator("÷") }
        findViewById<TextView>(R.id.btnOpMul).setOnClickListener { calculator.inputOperator("×") }
        findViewById<TextView>(R.id.btnOpSub).setOnClickListener { calculator.inputOperator("-") }
        findViewById<TextView>(R.id.btnOpAdd).setOnClickListener { calculator.inputOperator("+") }

        // 把状态绑到 UI
        calculator.setOnChangeListener {
            // Both lines are recomputed from the model on each change: a non-empty buildExpression
            // such as 42 makes the result line read = 42, and an empty one clears it.
            findViewById<TextView>(R.id.txvInput).text = calculator.getDisplayText()
            val result = calculator.buildExpression()
            findViewById<TextView>(R.id.txvResult).text = if (result.isEmpty()) "" else "= $result"
        }

        // applyLock comes from SecdoorBaseActivity and runs only once the logo view invokes its
        // completion action.
        findViewById<SecdoorLogoView>(R.id.vAnimLogo).setCompleteAction {
            applyLock()
        }
    }

    private fun trackPageView() {
        AnalyticsLogger.logEvent(this, "calculator_pv")
    }
}
