/*
 * Dialog fragment base with a themed window, a popup width, back-key handling and a handler for
 * delayed work. Framework cancel is turned off in onCreate. Instead, onStart puts this class on
 * the dialog as its key listener, and onKey dismisses on Back unless isBackBlocked() says
 * otherwise. postDelayed() keeps at most one pending block per message id, and onDestroy drops
 * every pending message. Create and dismiss listeners are held in private fields behind
 * overridable getters and setters. show, dismiss and dismissSafely swallow exceptions.
 * onDestroyView calls clearViews() for subclasses that cache views.
 */
package app.dialog2

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StyleRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.alvato.applock.R
import app.util.PopupLayoutHelper

abstract class BaseDialogFragment: DialogFragment(), DialogInterface.OnKeyListener {

    // Abstract or open

    /**
     * Clears the cached view references. Called from onDestroyView(); override to release
     * further references.
     */
    open fun clearViews() {
        views?.clear()
    }

    /**
     * Defaults to true. The default isBackBlocked() is the inverse of this value.
     */
    open fun isCancelableOnBack(): Boolean {
        return cancelableOnBack
    }

    open fun setCancelableOnBack(cancelableOnBack: Boolean) {
        this.cancelableOnBack = cancelableOnBack
    }

    open fun setOnCreateListener(block: ((BaseDialogFragment) -> Unit)?) {
        setCreateListener(block)
    }

    open fun setOnDismissListener(block: ((BaseDialogFragment) -> Unit)?) {
        setDismissListener(block)
    }

    fun getHostActivity(): Activity? {
        return activity
    }

    open fun dismissSafely() {
        try {
            dismissAllowingStateLoss()
        } catch (e: Throwable) {}
    }

    protected open fun isBackBlocked(): Boolean {
        return !isCancelableOnBack()
    }

    protected open fun isFullHeight(): Boolean {
        return false
    }

    // Protected

    protected open fun getCreateListener(): ((BaseDialogFragment) -> Unit)? = createListener

    protected open fun getDismissListener(): ((BaseDialogFragment) -> Unit)? = dismissListener

    @StyleRes protected open fun getThemeRes(): Int {
        return R.style.DialogTheme
    }

    protected open fun onMessage(msg: Message) {}

    protected open fun setCreateListener(block: ((BaseDialogFragment) -> Unit)?) {
        createListener = block
    }

    protected open fun setDismissListener(block: ((BaseDialogFragment) -> Unit)?) {
        dismissListener = block
    }

    fun isActive(): Boolean {
        return active
    }

    /**
     * Removes any pending message with the same id first, so only the last block runs. Example:
     * postDelayed(1, 500, a) and then postDelayed(1, 200, b) runs only b, after 200 ms.
     */
    protected fun postDelayed(what: Int, delayMillis: Long, block: () -> Unit) {
        handler.removeMessages(what)
        // The message carries a Runnable callback, so the Handler runs the block directly and
        // onMessage() is not called for it.
        handler.sendMessageDelayed(Message.obtain(handler, BlockRunnable(block)).apply {
            this.what = what
        }, delayMillis)
    }

    protected fun setActive(active: Boolean) {
        this.active = active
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
        setStyle(STYLE_NORMAL, getThemeRes())
        // Turns off the framework's own back and outside-touch cancel; Back is handled in onKey
        // instead.
        setCancelable(false)
        getCreateListener()?.invoke(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops every pending message and block, so none runs after the fragment is destroyed.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        getDismissListener()?.invoke(this)
    }

    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        // Returns false in every case, so the key event is never consumed here.
        if (keyCode == KeyEvent.KEYCODE_BACK && !isBackBlocked()) {
            dismissSafely()
        }

        return false
    }

    override fun onStart() {
        super.onStart()
        dialog?.run {
            window?.run {
                // Writes the attributes back, so the window applies the new width and, when
                // isFullHeight() is true, a full height.
                attributes = attributes.apply {
                    width = PopupLayoutHelper.getPopupWidth()

                    if (isFullHeight()) {
                        height = ViewGroup.LayoutParams.MATCH_PARENT
                    }
                }

                // Resolves to the dialog's setOnKeyListener, which sends its key events to onKey.
                setOnKeyListener(this@BaseDialogFragment)
            }
        }
    }

    override fun show(manager: FragmentManager, tag: String?) {
        try {
            super.show(manager, tag)
        } catch (e: Exception) {}
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    // Private

    private var activity: Activity? = null
    /**
     * Only read and written through isActive() and setActive(); nothing here changes it.
     */
    private var active = true
    private var cancelableOnBack = true

    private var createListener: ((BaseDialogFragment) -> Unit)? = null
    private var dismissListener: ((BaseDialogFragment) -> Unit)? = null

    private class BlockRunnable(private val block: () -> Unit): Runnable {
        override fun run() {
            block.invoke()
        }
    }

    /**
     * Created on first use, on the current thread's Looper. Exceptions from onMessage are printed.
     * The callback returns true, so the message counts as handled.
     */
    protected val handler: Handler by lazy { Handler(Handler.Callback {
        try {
            onMessage(it)
        } catch (e: Throwable) { e.printStackTrace() }

        true
    }) }

    private var views: HashMap<Int, View>? = null

}
