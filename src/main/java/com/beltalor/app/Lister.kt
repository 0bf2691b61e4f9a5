/*
 * The native listing pane: a second WebView in the market pane of activity_main, hidden until a
 * marketplace's sign-in page opens in it through signIn. marketAddress shows the pane's address,
 * marketStatus its loading state, and marketButton closes it. Its file inputs go through the
 * chooser MainActivity hands in.
 */
package com.beltalor.app

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView

class Lister(
    private val act: Activity,
    private val page: WebView,
    private val chooser: (ValueCallback<Array<Uri>>, WebChromeClient.FileChooserParams) -> Boolean,
) {
    /** True while the pane is showing. */
    var open = false
        private set

    private val pane: View = act.findViewById(R.id.market)
    private val address: TextView = act.findViewById(R.id.marketAddress)
    private val status: TextView = act.findViewById(R.id.marketStatus)
    private lateinit var web: WebView

    @SuppressLint("SetJavaScriptEnabled")
    fun start() {
        web = WebView(act)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                address.text = url
                status.text = "Loading…"
            }
            override fun onPageFinished(view: WebView, url: String) {
                address.text = url
                status.text = ""
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                view: WebView, cb: ValueCallback<Array<Uri>>, params: FileChooserParams,
            ): Boolean = chooser(cb, params)
        }
        act.findViewById<FrameLayout>(R.id.marketFrame).addView(web, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        act.findViewById<View>(R.id.marketButton).setOnClickListener { close() }
    }

    /** A page finished in the main WebView; the pane stays only over the app's own site. */
    fun attach(url: String) {
        if (open && originOf(Uri.parse(url)) !in SITE) close()
    }

    /** Opens the given marketplace's sign-in page in the pane; unknown sites are ignored. */
    fun signIn(site: String) {
        val url = SIGN_IN[site] ?: return
        pane.visibility = View.VISIBLE
        open = true
        address.text = url
        web.loadUrl(url)
    }

    /** Steps back in the pane, closing it at its start. */
    fun back() {
        if (web.canGoBack()) web.goBack() else close()
    }

    fun destroy() {
        if (::web.isInitialized) web.destroy()
        open = false
    }

    private fun close() {
        open = false
        pane.visibility = View.GONE
        page.requestFocus()
    }

    companion object {
        private val SITE = setOf("https://hangtagweb.example", "https://hangtagapp.example", "https://beltalor.example")
        // Sign-in pages of the marketplaces the app knows, in the eBay environment the app uses.
        private val SIGN_IN = mapOf("ebay" to "https://signin.sandbox.ebay.com/signin/")

        /** The pane needs the WebView of Android 8 or later. */
        fun supported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

        /** "scheme://host", plus ":port" only when the address gives one; null without a host. */
        fun originOf(u: Uri): String? {
            val host = u.host ?: return null
            return "${u.scheme}://$host" + if (u.port != -1) ":${u.port}" else ""
        }
    }
}
