package com.beltalor.app

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebView
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import com.beltalor.stubs.Stubs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ConnectionTest {
    private val prefs = Prefs(RuntimeEnvironment.getApplication())

    private fun mainFrameError(web: WebView) = shadowOf(web).webViewClient.onReceivedError(web,
        request(web.url!!),
        object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_CONNECT
            override fun getDescription() = "net::ERR_CONNECTION_REFUSED"
        })

    @Test
    fun firstLaunchChoosesOnlineThenOpensTheSite() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val next = shadowOf(main).nextStartedActivity
        assertEquals(ConnectActivity::class.java.name, next.component!!.className)
        val connect = Robolectric.buildActivity(ConnectActivity::class.java, next).setup().get()
        connect.findViewById<View>(R.id.connect).performClick()
        assertEquals("Choose Beltalor online or your computer.", connect.findViewById<TextView>(R.id.status).text.toString())
        connect.findViewById<RadioButton>(R.id.optOnline).isChecked = true
        connect.findViewById<View>(R.id.connect).performClick()
        assertEquals("online", prefs.mode)
        assertEquals(MainActivity::class.java.name, shadowOf(connect).nextStartedActivity.component!!.className)
    }

    @Test
    fun computerAddressesAreReadAndUnusableOnesRefused() {
        val connect = Robolectric.buildActivity(ConnectActivity::class.java).setup().get()
        connect.findViewById<RadioButton>(R.id.optComputer).isChecked = true
        assertEquals(View.VISIBLE, connect.findViewById<View>(R.id.computerPanel).visibility)
        val address = connect.findViewById<EditText>(R.id.address)
        connect.findViewById<View>(R.id.connect).performClick()
        assertEquals("Type the address Beltalor shows on your computer.", connect.findViewById<TextView>(R.id.status).text.toString())
        address.setText("ftp://x")
        connect.findViewById<View>(R.id.connect).performClick()
        assertTrue(connect.findViewById<TextView>(R.id.status).text.contains("isn't an address"))
        assertEquals(null, prefs.mode)
        address.setText("192.168.1.20:8471/\nhttps://away.example")
        connect.findViewById<View>(R.id.connect).performClick()
        assertEquals("computer", prefs.mode)
        assertEquals("http://192.168.1.20:8471", prefs.homeUrl)
        assertEquals("https://away.example", prefs.awayUrl)
        assertEquals(prefs.homeUrl, prefs.serverUrl)
    }

    @Test
    fun computerModeSwitchesOnceThenShowsTheErrorRetryAndChange() {
        prefs.mode = "computer"
        prefs.homeUrl = "http://192.168.1.20:8471"
        prefs.awayUrl = "https://away.example"
        prefs.serverUrl = prefs.homeUrl
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = main.findViewById<WebView>(R.id.web)
        assertEquals("http://192.168.1.20:8471", shadowOf(web).lastLoadedUrl)
        mainFrameError(web)
        assertEquals("https://away.example", shadowOf(web).lastLoadedUrl)
        assertEquals("https://away.example", prefs.serverUrl)
        mainFrameError(web)
        val panel = main.findViewById<View>(R.id.errorPanel)
        assertEquals(View.VISIBLE, panel.visibility)
        assertTrue(main.findViewById<TextView>(R.id.errorText).text.startsWith("Make sure Beltalor is open on your computer, with away-from-home"))
        main.findViewById<View>(R.id.retry).performClick()
        assertEquals(View.GONE, panel.visibility)
        assertEquals("https://away.example", shadowOf(web).lastLoadedUrl)
        main.findViewById<View>(R.id.change).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(null, prefs.mode)
        assertEquals(ConnectActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun openingAwayUsesTheHomeAddressWhenItAnswers() {
        Stubs.start()
        prefs.mode = "computer"
        prefs.homeUrl = Stubs.COMPUTER
        prefs.awayUrl = "https://away.example"
        prefs.serverUrl = prefs.awayUrl
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = main.findViewById<WebView>(R.id.web)
        until { shadowOf(web).lastLoadedUrl != null }
        assertEquals(Stubs.COMPUTER, shadowOf(web).lastLoadedUrl)
        assertEquals(Stubs.COMPUTER, prefs.serverUrl)
    }
}
