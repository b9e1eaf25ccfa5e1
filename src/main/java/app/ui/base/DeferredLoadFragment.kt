package app.ui.base

import android.os.Bundle
import android.view.View

/**
 * A tab page: its content is loaded the first time the page is shown (markVisible), not when it is
 * created hidden. Each time it is shown it sets up its toolbar again, since the tabs share the
 * activity's action bar.
 */
abstract class DeferredLoadFragment : BaseFragment() {
    private var markedVisible = false
    private var loaded = false

    fun markVisible() {
        markedVisible = true
        if (view != null) dispatchVisible()
    }

    fun markHidden() {
        markedVisible = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        if (markedVisible) dispatchVisible()
    }

    override fun onResume() {
        super.onResume()
        if (markedVisible && loaded) onPageResume()
    }

    private fun dispatchVisible() {
        initToolbar()
        setupToolbar()
        if (!loaded) {
            loaded = true
            initData()
            loadContent()
            onFirstVisible()
        }
        onVisible()
        onPageResume()
    }

    protected open fun initViews() {}

    protected open fun initToolbar() {}

    protected open fun setupToolbar() {}

    protected open fun initData() {}

    protected open fun loadContent() {}

    protected open fun onFirstVisible() {}

    protected open fun onVisible() {}

    protected open fun onPageResume() {}
}
