package com.beltalor.app

import android.net.Uri
import android.webkit.WebResourceRequest
import org.robolectric.shadows.ShadowLooper

/** Runs the main looper until cond holds (answers from the stand-in servers arrive on other threads). */
fun until(cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!cond() && System.currentTimeMillis() < end) { Thread.sleep(20); ShadowLooper.idleMainLooper() }
}

/** A main-frame request for url, as a WebView hands it to its client. */
fun request(url: String) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
