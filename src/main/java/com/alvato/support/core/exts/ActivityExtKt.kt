/*
 * Extension functions on Activity that set up the status bar, navigation bar, display cutout and
 * window flags, each step guarded by an SDK level check. They also read the activity's meta-data,
 * report whether it is destroyed, resolve dimensions and apply a fade transition. Every assignment
 * to decorView.systemUiVisibility replaces the whole flag set instead of adding to it, so when
 * several of these functions run, the last one decides those flags. The aliases at the end
 * delegate to the functions above them.
 */
package com.alvato.support.core.exts

import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.annotation.ColorInt
import androidx.annotation.DimenRes
import com.blankj.utilcode.util.BarUtils
import com.alvato.applock.R.anim as AnimResIds

/**
 * 状态栏透明化
 */
fun Activity.translucentStatusBar() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        val decorView = window.decorView
        decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
    }
    // Only API 19–20 get FLAG_TRANSLUCENT_STATUS, set through setWindowFlags. On 21 and later that
    // flag is cleared below and the status bar colour is made transparent instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        window.setWindowFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true)
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        val decorView = window.decorView
        // LAYOUT_FULLSCREEN lets content draw behind the status bar. LAYOUT_STABLE keeps the
        // reported insets the same when bars show or hide.
        decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        window.setWindowFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false)
        window.statusBarColor = Color.TRANSPARENT
    }
}

/**
 * 状态栏沉浸
 */
fun Activity.immersiveStatusBar() {
    // On 21 and later this uses a transparent colour plus layout flags. On 19–20 it uses the
    // translucent flag, set with a mask equal to the value. Below 19 nothing changes.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {   //4.4以上才支持
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.TRANSPARENT
            val decorView = window.decorView
            decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
        } else {
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }
}

/**
 * 光状态栏
 */
fun Activity.lightStatusBar(color: Int = Color.TRANSPARENT) {
    // Does nothing below M. Otherwise it replaces the visibility flags with the light status bar
    // flag and applies the colour, which defaults to transparent.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        val decorView = window.decorView
        decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
        window.statusBarColor = color
    }
}

fun Activity.hideStatusBar() {
    BarUtils.setStatusBarVisibility(this, false)
}

fun Activity.showStatusBar() {
    BarUtils.setStatusBarVisibility(this, true)
}

/**
 * 是否允许全面屏显示
 */
fun Activity.displayCutoutEdgeMode() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        window.apply {
            val layoutParams = attributes
            // SHORT_EDGES lets the window draw into the cutout area along the short screen edges.
            layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            // Reassigning attributes is what makes the window apply the edited params.
            attributes = layoutParams
        }
    }
}

/**
 * 设置导航栏颜色
 */
fun Activity.setNavBarColor(@ColorInt color: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        BarUtils.setNavBarColor(this, color)
    }
}

/**
 * 在导航栏之下布局
 */
fun Activity.layoutInNavigationBar(enable: Boolean = true) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        if (enable) {
            // FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen decorations. Passing
            // false clears it again.
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }
}

/**
 * 隐藏导航栏
 */
fun Activity.hideNavBar() {
    BarUtils.setNavBarVisibility(this, false)
}

/**
 * 显示导航栏
 */
fun Activity.showNavBar() {
    BarUtils.setNavBarVisibility(this, true)
}

/**
 * @return 获取窗口
 */
fun Activity.getWindowView(): ViewGroup? {
    // Returns null when the decor view is not a ViewGroup.
    return window.decorView as? ViewGroup
}

/**
 * 获取mate-data
 */
fun Activity.getActMetaData(): Bundle? {
    // Returns null both when no meta-data is declared and when the lookup throws. Any throwable is
    // printed rather than passed to the caller.
    return try {
        packageManager
                .getActivityInfo(componentName, PackageManager.GET_META_DATA)
                .metaData
    } catch (e: Throwable) {
        e.printStackTrace()
        null
    }
}

fun Activity.isFinished(): Boolean {
    // API 17 and later report isDestroyed. Older versions can only report isFinishing.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        isDestroyed
    } else {
        isFinishing
    }
}

fun Activity.getPixelSize(@DimenRes resId: Int): Int {
    return resources.getDimensionPixelSize(resId)
}

/**
 * Uses alpha_in/alpha_out, the same pair as exitAlpha. Call it right after startActivity or finish
 * so the transition applies.
 */
fun Activity.enterAlpha() {
    overridePendingTransition(AnimResIds.alpha_in, AnimResIds.alpha_out)
}

fun Activity.exitAlpha() {
    overridePendingTransition(AnimResIds.alpha_in, AnimResIds.alpha_out)
}

fun Activity.allowDisplayCutout() = displayCutoutEdgeMode()

/**
 * Takes no colour, so both this and setupStatusBar use lightStatusBar's transparent default.
 */
fun Activity.setStatusBarColor() = lightStatusBar()

fun Activity.setupStatusBar() = lightStatusBar()
