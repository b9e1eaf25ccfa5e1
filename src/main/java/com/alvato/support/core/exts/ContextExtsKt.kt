/*
 * Extension helpers give dialogs, bottom-sheet dialogs and FragmentNavigator fragments a non-null
 * Context, preferring the host activity from getHostActivity() and otherwise using
 * BaseApp.getAppContext(). The attach variants return the activity whenever one exists, while the
 * keep variants also fall back when isFinished() is true. Most public attachContext and
 * keepContext functions and properties only delegate to the obtain functions, so a change there
 * reaches every alias. The Fragment helpers go through the fragment's activity and do nothing, or
 * return empty or zero, when it is null or not an AppCompatActivity.
 */
package com.alvato.support.core.exts

import android.content.Context
import androidx.annotation.DimenRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import app.base.BaseApp
import app.dialog2.BaseBottomSheetDialog
import app.dialog2.BaseDialogFragment
import app.ui.base.BaseFragment as FragmentNavigator

fun BaseDialogFragment.attachContext(): Context {
    return obtainAttachContext()
}

fun BaseBottomSheetDialog.attachContext(): Context {
    return obtainAttachContext()
}

fun FragmentNavigator.attachContext(): Context {
    return obtainAttachContext()
}

fun BaseBottomSheetDialog.keepContext(): Context {
    return obtainKeepContext()
}

fun FragmentNavigator.keepContext(): Context {
    return obtainKeepContext()
}

/**
 * Returns the host activity even when it is finishing; callers that must avoid that use
 * keepContext instead.
 */
fun BaseDialogFragment.obtainAttachContext(): Context {
    return getHostActivity() ?: BaseApp.getAppContext()
}

fun BaseBottomSheetDialog.obtainAttachContext(): Context {
    return getHostActivity() ?: BaseApp.getAppContext()
}

fun FragmentNavigator.obtainAttachContext(): Context {
    return getHostActivity() ?: BaseApp.getAppContext()
}

// Falls back to the application context when the host activity is missing or no longer usable.
fun BaseBottomSheetDialog.obtainKeepContext(): Context {
    val activity = getHostActivity() ?: return BaseApp.getAppContext()
    return if (activity.isFinished()) BaseApp.getAppContext() else activity
}

// Falls back to the application context when the host activity is missing or no longer usable.
fun FragmentNavigator.obtainKeepContext(): Context {
    val activity = getHostActivity() ?: return BaseApp.getAppContext()
    return if (activity.isFinished()) BaseApp.getAppContext() else activity
}

/**
 * isAttach and isDetach are not exact opposites: with an activity present but the fragment neither
 * added nor detached, both return false.
 */
fun Fragment.isAttach(): Boolean {
    return activity != null && this.isAdded
}

fun Fragment.isDetach(): Boolean {
    return activity == null || this.isDetached
}

fun Fragment.invalidateOptionsMenu() {
    (activity as? AppCompatActivity)?.invalidateOptionsMenu()
}

fun Fragment.setSupportActionBar(toolbar: Toolbar) {
    (activity as? AppCompatActivity)?.setSupportActionBar(toolbar)
}

/**
 * With no activity this returns an empty string rather than throwing, so callers cannot tell that
 * case from an empty resource.
 */
fun Fragment.obtainString(@StringRes id: Int): String {
    return activity?.getString(id) ?: ""
}

fun Fragment.getPixelSize(@DimenRes id: Int): Int {
    // Returns 0 when the fragment has no activity.
    return activity?.getPixelSize(id) ?: 0
}

/**
 * The attachContext2 function and the attachContext and attachContext2 properties all resolve to
 * the attachContext() function.
 */
fun FragmentNavigator.attachContext2(): Context = attachContext()

val FragmentNavigator.attachContext: Context get() = attachContext()

val BaseDialogFragment.attachContext: Context get() = attachContext()

/** Like BaseBottomSheetDialog.keepContext: never a finishing or destroyed activity. */
fun BaseDialogFragment.keepContext(): Context =
    getHostActivity()?.takeIf { !it.isFinished() } ?: BaseApp.getAppContext()

val FragmentNavigator.attachContext2: Context get() = attachContext()

fun BaseDialogFragment.hostContext(): Context = attachContext()
