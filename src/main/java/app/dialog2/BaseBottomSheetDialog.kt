/*
 * Bottom sheet dialog fragment base that applies a theme, is cancelable and swallows exceptions
 * from show and dismiss. onCreate sets the style, marks the next resume as the first and calls the
 * create listener. onResume then sends the first resume to onFirstResume() and later ones to
 * onResumed(). onDismiss calls the dismiss listener and onDestroyView calls clearViews(). The
 * listener fields are private and have no setters here, so subclasses supply listeners by
 * overriding the getter methods.
 */
package app.dialog2

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.annotation.StyleRes
import androidx.fragment.app.FragmentManager
import com.alvato.applock.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Base bottom sheet dialog that keeps its host activity, notifies optional create and dismiss
 * listeners and tells the first resume apart from later ones.
 */
open class BaseBottomSheetDialog: BottomSheetDialogFragment() {

    /**
     * Set in onAttach by a safe cast, so it is null when the context is not an Activity.
     */
    private var activity: Activity? = null
    private var firstResume = false
    private var views: HashMap<Int, View>? = null

    fun getHostActivity(): Activity? {
        return activity
    }

    // Abstract or open

    @StyleRes protected open fun getThemeRes(): Int {
        // Applied in onCreate through setStyle; subclasses override it to change the look.
        return R.style.BottomSheetDialogTheme
    }

    fun dismissSilently() {
        // Allows state loss, so it can run after the state is saved; any Throwable is ignored.
        try { dismissAllowingStateLoss() } catch (e: Throwable) {}
    }

    // Overrides

    override fun dismiss() {
        try { super.dismiss() } catch (e: Exception) {}
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity = context as? Activity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run in onCreate, before the dialog is built, for the theme to apply.
        setStyle(STYLE_NORMAL, getThemeRes())
        setCancelable(true)
        // Set again on every create, so a recreated fragment also gets onFirstResume().
        firstResume = true
        getOnCreateListener()?.invoke(this)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        getOnDismissListener()?.invoke(this)
    }

    override fun onResume() {
        super.onResume()

        // Example: create, resume, pause, resume calls onFirstResume() and then onResumed().
        if (firstResume) {
            firstResume = false
            onFirstResume()
        } else {
            onResumed()
        }
    }

    override fun show(manager: FragmentManager, tag: String?) {
        try {
            super.show(manager, tag)
        } catch (e: Exception) {}
    }

    // Open

    protected open fun onFirstResume() {}

    protected open fun onResumed() {}

    /**
     * Clears the cached view references. Called from onDestroyView(); override to release
     * further references.
     */
    open fun clearViews() {
        views?.clear()
    }

    // Overridden

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    // Listeners

    private var dismissListener: ((BaseBottomSheetDialog) -> Unit)? = null
    private var createListener: ((BaseBottomSheetDialog) -> Unit)? = null

    /**
     * The create and dismiss listeners are both called with this dialog as the argument.
     */
    protected open fun getOnCreateListener(): ((BaseBottomSheetDialog) -> Unit)? = createListener

    protected open fun getOnDismissListener(): ((BaseBottomSheetDialog) -> Unit)? = dismissListener

}
