/*
 * Robolectric tests for HtmlPresentation, which shows a WebView on a secondary display and reports
 * page loads through PresentationCallbacks. Each test starts with the presentation shown on an
 * added display, then drives the WebView's own client by hand, calling its error and page-finished
 * hooks directly. The tests check that a failed main-frame load swaps in about:blank and reloads
 * the URL after a delay that doubles from 2 s up to a 30 s cap. They also check that this delay
 * restarts after a success or a new loadUrl, and that dismiss, inline HTML or a later load stops
 * the retry.
 */
package com.cyleto.capacitor.customerdisplay

import android.hardware.display.DisplayManager
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class HtmlPresentationTest {
    private val page = "https://shop.example/screen"
    /**
     * Callback records: pages reported as finished, and (error code, description) pairs reported
     * as load errors.
     */
    private val finished = mutableListOf<String>()
    private val errors = mutableListOf<Pair<Int, String?>>()
    private var displayId = 0
    private lateinit var presentation: HtmlPresentation
    private lateinit var webView: WebView

    @Before
    fun showOnSecondDisplay() {
        val context = RuntimeEnvironment.getApplication()
        // Adds a second simulated display from a resource qualifier string; the returned id is
        // later compared with the presentation's display.
        displayId = ShadowDisplayManager.addDisplay("w1024dp-h600dp")
        val display = context.getSystemService(DisplayManager::class.java)!!.getDisplay(displayId)
        presentation = HtmlPresentation(context, display, object : HtmlPresentation.PresentationCallbacks {
            override fun onLoadFinished(url: String) { finished += url }
            override fun onLoadError(errorCode: Int, description: String?) { errors += errorCode to description }
        })
        presentation.show()
        // Fetched after show() so that the tests use the WebView held by the shown presentation.
        webView = presentation.findViewById<WebView>(R.id.presentation_webview)!!
    }

    /**
     * Read fresh from the shadow on each use, so every simulated event goes through the client the
     * presentation installed.
     */
    private val client get() = shadowOf(webView).webViewClient
    private val lastUrl get() = shadowOf(webView).lastLoadedUrl

    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun transportError(url: String = page, mainFrame: Boolean = true) =
        client.onReceivedError(webView, request(url, mainFrame), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "host lookup"
        })

    /**
     * With response = false the client receives a null WebResourceResponse instead of one carrying
     * the status.
     */
    private fun httpError(status: Int, response: Boolean = true, mainFrame: Boolean = true) = client.onReceivedHttpError(
        webView, request(page, mainFrame),
        if (response) WebResourceResponse("text/html", "UTF-8", status, "Status $status", null, null) else null
    )

    /** A failed load as a WebView reports it: the error, then the failed page's own onPageFinished. */
    private fun failLoad(fail: () -> Unit = { httpError(503) }) {
        fail()
        client.onPageFinished(webView, page)
        // The presentation has replaced the failed page with the blank placeholder, and no retry
        // has run yet.
        assertEquals("about:blank", lastUrl)
    }

    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    /**
     * Pins the retry to exactly ms: one millisecond early the placeholder is still shown, and at
     * ms the page is loaded again.
     */
    private fun assertReloadAfter(ms: Long) {
        idle(ms - 1)
        assertEquals("about:blank", lastUrl)
        idle(1)
        assertEquals(page, lastUrl)
    }

    @Test
    fun showsConfiguredWebViewOnSecondDisplay() {
        assertTrue(presentation.isShowing)
        assertEquals(displayId, presentation.display.displayId)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertTrue(CookieManager.getInstance().acceptCookie())
    }

    @Test
    fun loadUrlReportsFinishedPage() {
        presentation.loadUrl(page)
        assertEquals(page, lastUrl)
        client.onPageFinished(webView, page)
        assertEquals(listOf(page), finished)
    }

    @Test
    fun loadHtmlReportsFinishedPage() {
        presentation.loadHtml("<h1>Total 4.20</h1>", "https://shop.example/")
        val data = shadowOf(webView).lastLoadDataWithBaseURL
        assertEquals("https://shop.example/", data.baseUrl)
        assertEquals("<h1>Total 4.20</h1>", data.data)
        assertEquals("text/html", data.mimeType)
        client.onPageFinished(webView, "https://shop.example/")
        assertEquals(listOf("https://shop.example/"), finished)
    }

    @Test
    fun failedLoadIsRetriedWithGrowingDelay() {
        presentation.loadUrl(page)
        val failures = listOf({ transportError() }, { httpError(404) }, { httpError(500) })
        // Six failures in a row, each a different kind in turn: 2 s doubles to 4, 8 and 16 s, and
        // then 32 s is capped to 30 s twice.
        for ((i, delay) in listOf(2_000L, 4_000, 8_000, 16_000, 30_000, 30_000).withIndex()) {
            failLoad(failures[i % 3])
            assertReloadAfter(delay)
        }
        val first = listOf(WebViewClient.ERROR_HOST_LOOKUP to "host lookup", 404 to "Status 404", 500 to "Status 500")
        // Every failure is reported once, so the three kinds appear twice in order.
        assertEquals(first + first, errors)
        assertEquals(emptyList<String>(), finished)
    }

    @Test
    fun dismissCancelsRetryAndDestroysWebView() {
        presentation.loadUrl(page)
        failLoad()
        presentation.dismiss()
        assertTrue(shadowOf(webView).wasDestroyCalled())
        // Even a full minute later no retry fires, and loadUrl after dismiss no longer reaches the
        // destroyed WebView.
        idle(60_000)
        presentation.loadUrl("https://shop.example/other")
        assertEquals("about:blank", lastUrl)
    }

    @Test
    fun otherFourHundredsSubFramesAndBlankPageAreNoFailure() {
        presentation.loadUrl(page)
        httpError(403)
        // A 403, a missing response, sub-frame errors and an error on the placeholder page itself
        // must neither report an error nor replace the page.
        httpError(0, response = false)
        transportError(mainFrame = false)
        httpError(500, mainFrame = false)
        transportError(url = "about:blank")
        assertEquals(emptyList<Pair<Int, String?>>(), errors)
        assertEquals(page, lastUrl)
    }

    @Test
    fun successAndNewLoadUrlStartDelaysAgain() {
        presentation.loadUrl(page)
        failLoad()
        assertReloadAfter(2_000)
        // A successful finish resets the backoff, so the next failure waits 2 s again.
        client.onPageFinished(webView, page)
        assertEquals(listOf(page), finished)
        failLoad()
        assertReloadAfter(2_000)
        failLoad()
        // A fresh loadUrl while a retry is pending also restarts the delay at 2 s.
        presentation.loadUrl(page)
        failLoad()
        assertReloadAfter(2_000)
        // A failed page whose own finish never comes: the blank placeholder's finish ends it.
        httpError(404)
        client.onPageFinished(webView, "about:blank")
        // This is the second failure since the last reset, so the wait doubles to 4 s.
        assertReloadAfter(4_000)
        client.onPageFinished(webView, page)
        assertEquals(listOf(page, page), finished)
        failLoad()
        assertReloadAfter(2_000)
    }

    @Test
    fun inlineHtmlAndLaterLoadsDropRetry() {
        // Content loaded with loadHtml is not retried after it fails.
        presentation.loadHtml("<p>Welcome</p>", page)
        failLoad()
        idle(60_000)
        assertEquals("about:blank", lastUrl)

        presentation.loadUrl(page)
        failLoad()
        // Loading inline HTML cancels the retry still pending for the earlier URL.
        presentation.loadHtml("<p>Welcome</p>", null)
        idle(60_000)
        assertEquals("about:blank", lastUrl)

        presentation.loadUrl(page)
        failLoad()
        // A new URL replaces the pending retry, so the old page never comes back over it.
        presentation.loadUrl("https://shop.example/other")
        idle(60_000)
        assertEquals("https://shop.example/other", lastUrl)
    }
}
