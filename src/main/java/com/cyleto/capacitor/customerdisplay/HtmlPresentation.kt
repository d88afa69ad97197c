/*
 * Shows a remote page or an HTML string in a WebView on a secondary display and reports each
 * main-frame load result through PresentationCallbacks. The WebViewClient sends main-frame
 * transport errors and HTTP 404 or 5xx responses to handleMainFrameFailure. That method reports
 * the error, swaps in a blank page and schedules a delayed reload of currentUrl on the main
 * looper. lastMainFrameFailed tells onPageFinished to drop its next call. retryAttempt lengthens
 * each delay until a successful finish or a new loadUrl resets it. onStop cancels any pending
 * retry before destroying the WebView.
 */
package com.cyleto.capacitor.customerdisplay

import android.app.Presentation
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Display
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

private const val TAG = "CustomerDisplay"
/**
 * Upper bound on the retry delay, reached from attempt 4 on: 2000 shl 4 is 32000, which is cut to
 * 30000.
 */
private const val MAX_RETRY_DELAY_MS = 30_000L

/**
 * WebView presentation for a secondary display.
 *
 * A main-frame HTTP error (404 or 5xx) or transport failure is treated as a
 * failed page load and retried natively with a bounded exponential backoff.
 */
class HtmlPresentation(
    outerContext: Context, display: Display,
    private val callbacks: PresentationCallbacks
) : Presentation(outerContext, display) {
    private var webView: WebView? = null
    private var currentUrl: String? = null
    /**
     * Set by handleMainFrameFailure and cleared either by the blank placeholder finishing or by
     * the one onPageFinished call it drops.
     */
    private var lastMainFrameFailed = false

    // Native retry timer state.
    private val retryHandler = Handler(Looper.getMainLooper())
    private var retryRunnable: Runnable? = null
    /**
     * Counts failures since the last reported success and selects the delay in retryDelayMs.
     */
    private var retryAttempt = 0

    interface PresentationCallbacks {
        fun onLoadFinished(url: String)
        fun onLoadError(errorCode: Int, description: String?)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.presentation_webview)
        webView = findViewById(R.id.presentation_webview)
        configureWebView()
    }

    private fun configureWebView() {
        val wv = webView ?: return
        wv.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            useWideViewPort = true
            loadWithOverviewMode = true
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            allowContentAccess = true
            allowFileAccess = true
            setMediaPlaybackRequiresUserGesture(false)
            // Remove the WebView marker from the user agent.
            userAgentString = userAgentString?.replace("; wv", "")
        }

        val cm = CookieManager.getInstance()
        cm.setAcceptCookie(true)
        cm.setAcceptThirdPartyCookies(wv, true)

        wv.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                // The blank placeholder replaces a failed page, whose own finish may never come.
                if (url == "about:blank") lastMainFrameFailed = false
                if (url.isNullOrEmpty() || url == "about:blank") return
                // A failed main-frame load may still end in onPageFinished; this swallows that one
                // call so a failure is neither reported as success nor resets the backoff.
                if (lastMainFrameFailed) {
                    lastMainFrameFailed = false
                    return
                }
                retryAttempt = 0
                callbacks.onLoadFinished(url)
            }

            override fun onReceivedError(
                view: WebView?, request: WebResourceRequest?, error: WebResourceError?
            ) {
                // Failed subresources such as images or scripts are ignored. A failure of the
                // blank placeholder is also ignored, so it cannot start a retry loop of its own.
                if (request?.isForMainFrame != true) return
                if (request.url?.toString() == "about:blank") return
                handleMainFrameFailure(
                    view = view,
                    errorCode = error?.errorCode ?: WebViewClient.ERROR_UNKNOWN,
                    description = error?.description?.toString()
                )
            }

            override fun onReceivedHttpError(
                view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?
            ) {
                if (request?.isForMainFrame != true) return
                val statusCode = errorResponse?.statusCode ?: 0
                // Only 404 and status codes of 500 or above count as failures, so a 403 loads as a
                // normal page. A missing response yields 0 and is ignored.
                if (statusCode < 500 && statusCode != 404) return
                handleMainFrameFailure(
                    view = view,
                    errorCode = statusCode,
                    description = errorResponse?.reasonPhrase,
                )
            }
        }
    }

    private fun handleMainFrameFailure(
        view: WebView?,
        errorCode: Int,
        description: String?,
    ) {
        lastMainFrameFailed = true
        callbacks.onLoadError(errorCode, description)
        // Replace the failed page, then retry from native code on a bounded
        // exponential backoff.
        view?.loadUrl("about:blank")
        scheduleRetry()
    }

    private fun scheduleRetry() {
        // With no URL, for example after loadHtml, the error is still reported but no reload is
        // scheduled.
        val url = currentUrl ?: return
        // Removing the earlier runnable keeps at most one reload pending.
        retryRunnable?.let { retryHandler.removeCallbacks(it) }
        val delayMs = retryDelayMs(retryAttempt)
        // The delay is computed before the increment, so the first retry waits 2000 ms and the log
        // shows attempt 1.
        retryAttempt += 1

        Log.i(TAG, "Customer screen failed; reloading in ${delayMs}ms (attempt $retryAttempt)")

        retryRunnable = Runnable {
            // The URL captured here is compared when the runnable fires, so a reload never
            // replaces a page chosen later by loadUrl or loadHtml.
            if (currentUrl == url) {
                webView?.loadUrl(url)
            }
        }.also { retryHandler.postDelayed(it, delayMs) }
    }

    private fun retryDelayMs(attempt: Int): Long {
        // Clamping the exponent keeps the shift small, giving delays of 2, 4, 8, 16 and then 30
        // seconds for attempt 4 and every later one.
        val exponent = attempt.coerceIn(0, 4)
        return (2_000L shl exponent).coerceAtMost(MAX_RETRY_DELAY_MS)
    }

    fun loadHtml(html: String, baseUrl: String?) {
        cancelRetry()
        // Clearing the URL means failures while showing inline HTML are reported but never
        // retried.
        currentUrl = null
        webView?.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null)
    }

    fun loadUrl(url: String) {
        cancelRetry()
        currentUrl = url
        // A new URL starts again from the shortest delay.
        retryAttempt = 0
        webView?.loadUrl(url)
    }

    private fun cancelRetry() {
        retryRunnable?.let { retryHandler.removeCallbacks(it) }
        retryRunnable = null
    }

    /**
     * The retry is cancelled before destroy so no pending reload reaches a destroyed view, and the
     * null reference turns later load calls into no-ops.
     */
    override fun onStop() {
        cancelRetry()
        webView?.destroy()
        webView = null
        super.onStop()
    }
}
