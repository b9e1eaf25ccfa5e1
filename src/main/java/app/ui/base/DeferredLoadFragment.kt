package app.ui.base

abstract class DeferredLoadFragment : BaseFragment()
