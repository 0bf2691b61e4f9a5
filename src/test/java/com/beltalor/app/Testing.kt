package com.beltalor.app

import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Runs the main looper a task at a time until cond holds (answers from other threads arrive as tasks). */
fun until(cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!cond() && System.currentTimeMillis() < end) {
        if (shadowOf(Looper.getMainLooper()).isIdle) Thread.sleep(20) else ShadowLooper.runMainLooperOneTask()
    }
}

/** MainActivity started in online mode, as after choosing Beltalor online. */
fun online(): MainActivity {
    Prefs(RuntimeEnvironment.getApplication()).mode = "online"
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** The page's window.BeltalorNative in this activity's WebView. */
fun bridge(main: MainActivity) =
    shadowOf(main.findViewById<WebView>(R.id.web)).getJavascriptInterface("BeltalorNative") as MainActivity.Bridge

/** A main-frame request for url, as a WebView hands it to its client. */
fun request(url: String) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
