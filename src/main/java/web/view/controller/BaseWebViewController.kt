/*
 * Owns one WebView for an activity and wires its clients to hooks a subclass overrides. The view
 * is built lazily from createWebView, given its clients, then passed to onWebViewCreated.
 * contentView wraps it in a frame that can also hold full-screen video. The owning activity has to
 * forward back presses to handleBackPressed and results to handleActivityResult, which completes a
 * pending file request.
 */
package web.view.controller

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import app.ui.base.BaseActivity

/**
 * Runs one web view for a screen: page progress, URL checks, page-finished hooks, back navigation,
 * full-screen video and file choosing. Subclasses make the web view and react to its pages.
 */
abstract class BaseWebViewController(private val activity: BaseActivity) {

    companion object {
        /**
         * The request code the file chooser is started with; its result is matched against it.
         */
        private const val REQUEST_FILE_CHOOSER = 0x5101
    }

    private var progressListener: ((Int) -> Unit)? = null
    private var urlInterceptor: ((WebView, String) -> Unit)? = null
    /**
     * The page's pending file request; it is answered at most once and then cleared.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null

    /** Made on first use; null when createWebView gives none. */
    private val webView: WebView? by lazy { createWebView()?.also { setupWebView(it) } }

    /** What the screen puts in its layout: the web view, in a frame that can also hold a video. */
    val contentView: FrameLayout by lazy {
        FrameLayout(activity).apply {
            webView?.let { addView(it, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) }
        }
    }

    fun getActivity(): BaseActivity = activity

    /**
     * Called once, from the lazy webView on first use, after construction has finished, so an
     * override can use its subclass's fields.
     */
    open fun createWebView(): WebView? = null

    /** True when the controller handles url itself, so the web view does not load it. */
    open fun interceptUrl(view: WebView, url: String): Boolean = false

    /** True when a page may show its video full screen. */
    open fun isCustomViewEnabled(): Boolean = false

    /**
     * Runs after the clients are set; an override that skips super leaves JavaScript and DOM
     * storage at the WebView defaults.
     */
    @SuppressLint("SetJavaScriptEnabled")
    open fun onWebViewCreated(view: WebView) {
        view.settings.javaScriptEnabled = true
        view.settings.domStorageEnabled = true
    }

    /**
     * Called from the client's onPageFinished with the finished URL.
     */
    open fun notifyPageFinished(view: WebView, url: String) {
    }

    /** Told the loading progress, 0 to 100. */
    fun setProgressListener(listener: ((Int) -> Unit)?) {
        progressListener = listener
    }

    /** Told each URL a page starts to load. */
    fun setUrlInterceptor(interceptor: ((WebView, String) -> Unit)?) {
        urlInterceptor = interceptor
    }

    fun loadUrl(url: String) {
        // This does nothing when createWebView returned null, and the same holds for load and back
        // navigation.
        webView?.loadUrl(url)
    }

    /** Loads the current page again. */
    fun load() {
        webView?.reload()
    }

    /** True when back was used here: closing a full-screen video or going back a page. */
    fun handleBackPressed(): Boolean {
        // A full-screen video is closed before page history is used, so back first leaves the
        // video.
        if (customView != null) {
            hideCustomView()
            return true
        }
        val view = webView ?: return false
        if (view.canGoBack()) {
            view.goBack()
            return true
        }
        return false
    }

    /** Hands the result of the file chooser a page opened back to the page. */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_FILE_CHOOSER) return
        // parseResult exists only from Lollipop on, so older versions hand the page null, the same
        // as a cancelled choice.
        val uris = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebChromeClient.FileChooserParams.parseResult(resultCode, data)
        } else {
            null
        }
        // Null also counts as a reply, and clearing afterwards keeps the callback from being
        // answered twice.
        fileCallback?.onReceiveValue(uris)
        fileCallback = null
    }

    private fun hideCustomView() {
        customView?.let { contentView.removeView(it) }
        customView = null
        customViewCallback?.onCustomViewHidden()
        customViewCallback = null
        webView?.visibility = View.VISIBLE
    }

    private fun setupWebView(view: WebView) {
        view.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Both overloads route to interceptUrl. True keeps the web view from loading the
                // URL, and false lets it load.
                return interceptUrl(view, request.url.toString())
            }

            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return interceptUrl(view, url)
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // urlInterceptor only observes: it runs once the load has begun and cannot stop
                // it.
                urlInterceptor?.invoke(view, url)
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                notifyPageFinished(view, url)
            }
        }
        view.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                progressListener?.invoke(newProgress)
            }

            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                // When video is not allowed, or one is already showing, the page is told at once
                // that full screen has ended.
                if (!isCustomViewEnabled() || customView != null) {
                    callback.onCustomViewHidden()
                    return
                }
                customView = view
                customViewCallback = callback
                // The web view is hidden, not removed, while the video covers the frame.
                webView?.visibility = View.GONE
                contentView.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }

            override fun onHideCustomView() {
                hideCustomView()
            }

            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // An older request that is still waiting is answered with null first, so that page
                // is not left waiting.
                fileCallback?.onReceiveValue(null)
                fileCallback = filePathCallback
                // If no activity can take the chooser intent, the callback is dropped and false
                // tells the web view the request was not handled.
                return try {
                    activity.startActivityForResult(fileChooserParams.createIntent(), REQUEST_FILE_CHOOSER)
                    true
                } catch (e: Throwable) {
                    e.printStackTrace()
                    fileCallback = null
                    false
                }
            }
        }
        // This runs last, so overrides find the clients already in place.
        onWebViewCreated(view)
    }
}
