/*
 * Checks MainActivity's marketplace pane and Lister's origin handling. openMarket shows the pane
 * with a second WebView on eBay's sandbox sign-in, and back hides it. originOf cuts an address
 * down to scheme, host and explicit port. Bridge eBay ops get an answer only when the main WebView
 * is on the app's own origin.
 */
package com.beltalor.app

import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import com.beltalor.stubs.Stubs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ListerTest {
    @Test
    fun openMarketOpensThePaneAndBackClosesIt() {
        val main = online()
        val page = bridge(main)
        assertTrue(page.canList())
        val pane = main.findViewById<View>(R.id.market)
        assertEquals(View.GONE, pane.visibility)
        page.openMarket("ebay")
        // openMarket's work runs as a main-looper task, so the pane shows only after idling.
        ShadowLooper.idleMainLooper()
        assertEquals(View.VISIBLE, pane.visibility)
        val market = main.findViewById<FrameLayout>(R.id.marketFrame).getChildAt(0) as WebView
        assertEquals("https://signin.sandbox.ebay.com/signin/", shadowOf(market).lastLoadedUrl)
        main.onBackPressed()
        assertEquals(View.GONE, pane.visibility)
    }

    @Test
    fun originGivesThePortOnlyWhenExplicit() {
        assertEquals("https://hangtagapp.example", Lister.originOf(Uri.parse("https://hangtagapp.example/x?y=1")))
        assertEquals("https://hangtagapp.example:8443", Lister.originOf(Uri.parse("https://hangtagapp.example:8443/")))
        // An address with no host gives null.
        assertNull(Lister.originOf(Uri.parse("about:blank")))
    }

    @Test
    fun ebayOpsGoThroughOnlyFromTheAppOrigin() {
        Stubs.start()
        val main = online()
        val page = bridge(main)
        val web = main.findViewById<WebView>(R.id.web)
        // A host that only starts with the app's host is a different origin.
        web.loadUrl("https://hangtagapp.example.evil.example/")
        page.ebay("status")
        ShadowLooper.idleMainLooper()
        // Gives any answer a second to come back from its thread before checking that none was
        // sent.
        Thread.sleep(1000); ShadowLooper.idleMainLooper()
        assertNull(shadowOf(web).lastEvaluatedJavascript)
        web.loadUrl("https://hangtagapp.example/app")
        page.ebay("status")
        until { shadowOf(web).lastEvaluatedJavascript != null }
        assertTrue(shadowOf(web).lastEvaluatedJavascript.startsWith("window.BeltalorNativeEbay && window.BeltalorNativeEbay(\"status\""))
        assertFalse(main.isFinishing)
    }
}
