package com.beltalor.app

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.webkit.WebView
import com.beltalor.stubs.Stubs
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val prefs = Prefs(RuntimeEnvironment.getApplication())

    private fun online(): MainActivity {
        prefs.mode = "online"
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun bridge(main: MainActivity) =
        shadowOf(main.findViewById<WebView>(R.id.web)).getJavascriptInterface("BeltalorNative") as MainActivity.Bridge

    private fun link(web: WebView, url: String) = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request(url))

    @Test
    fun onlineModeLoadsTheSiteAndKeepsOnlyOurLinks() {
        val main = online()
        assertNotNull(main.findViewById(R.id.root))
        val web = main.findViewById<WebView>(R.id.web)
        assertEquals("https://hangtagweb.example/account/open-app", shadowOf(web).lastLoadedUrl)
        assertFalse(link(web, "https://HANGTAGAPP.example/items"))
        assertNull(shadowOf(main).nextStartedActivity)
        assertTrue(link(web, "https://elsewhere.example/"))
        assertEquals("https://elsewhere.example/", shadowOf(main).nextStartedActivity.dataString)
        assertTrue(link(web, "mailto:a@b.example"))
    }

    @Test
    fun setDarkRecoloursTheRootAndBars() {
        val main = online()
        bridge(main).setDark(true)
        ShadowLooper.idleMainLooper()
        val dark = main.getColor(R.color.ink_dark)
        assertTrue(prefs.dark)
        assertEquals(dark, (main.findViewById<android.view.View>(R.id.root).background as ColorDrawable).color)
        assertEquals(dark, main.window.statusBarColor)
        assertEquals(dark, main.window.navigationBarColor)
    }

    @Test
    fun backOpensTheMenuWhoseItemsRunTheirJobs() {
        val main = online()
        main.onBackPressed()
        val menu = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(4, menu.listView.adapter.count)
        shadowOf(menu.listView).performItemClick(1)
        ShadowLooper.idleMainLooper()
        val ai = shadowOf(main).nextStartedActivity
        assertEquals(AiSetupActivity::class.java.name, ai.component!!.className)
        assertTrue(ai.getBooleanExtra("from_app", false))
        main.onBackPressed()
        shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(0)
        ShadowLooper.idleMainLooper()
        assertTrue(main.isFinishing)
    }

    @Test
    fun updatesOfferANewerVersionSayUpToDateAndFollowAuto() {
        Stubs.start()
        val main = online()
        val page = bridge(main)
        Stubs.latestVersion = "0.21.0"
        page.checkForUpdates()
        until { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val offer = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Beltalor 0.21.0 is out", shadowOf(offer).title.toString())
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("https://beltalor.example/download/beltalor-0.21.0.apk", shadowOf(main).nextStartedActivity.dataString)
        Stubs.latestVersion = "0.20.0"
        page.checkForUpdates()
        until { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Beltalor is up to date (0.20.0).", ShadowToast.getTextOfLatestToast())
        page.setAutoUpdate(false)
        assertFalse(JSONObject(page.updateInfo()).getBoolean("auto"))
        assertFalse(Updater.isAuto(main))
    }
}
