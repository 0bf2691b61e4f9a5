/*
 * Checks MainActivity in online mode on Robolectric through its WebView clients, the
 * BeltalorNative bridge, the back menu, and permission and activity results. The cases are which
 * links stay in the WebView, dark colours, menu items, update checks against the stub API, camera
 * capture for file inputs and downloads handed to DownloadManager. Work the activity posts, or
 * receives from other threads, arrives as main-looper tasks, so tests idle the looper or wait with
 * until before asserting.
 */
package com.beltalor.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.WebChromeClient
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Reads the same stored settings as the activity, so the test can see what setDark saved.
     */
    private val prefs = Prefs(RuntimeEnvironment.getApplication())

    /**
     * True means the client took the link over; false lets the WebView load it itself.
     */
    private fun link(web: WebView, url: String) = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request(url))

    @Test
    fun onlineModeLoadsTheSiteAndKeepsOnlyOurLinks() {
        val main = online()
        assertNotNull(main.findViewById(R.id.root))
        val web = main.findViewById<WebView>(R.id.web)
        assertEquals("https://hangtagweb.example/account/open-app", shadowOf(web).lastLoadedUrl)
        // The app's host, matched regardless of case, stays in the WebView and starts no activity.
        assertFalse(link(web, "https://HANGTAGAPP.example/items"))
        assertNull(shadowOf(main).nextStartedActivity)
        // Any other host goes to an outside viewer activity with the same address.
        assertTrue(link(web, "https://elsewhere.example/"))
        assertEquals("https://elsewhere.example/", shadowOf(main).nextStartedActivity.dataString)
        // Non-web schemes are taken over too.
        assertTrue(link(web, "mailto:a@b.example"))
    }

    @Test
    fun setDarkRecoloursTheRootAndBars() {
        val main = online()
        bridge(main).setDark(true)
        // The recolouring runs as a posted task, hence the idle before checking the root, status
        // bar and navigation bar.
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
        // The menu has 4 items: item 1 opens AI setup marked as coming from the app, and item 0
        // closes the app.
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
        // The stub announces this version. With 0.21.0 the app offers a newer release, and with
        // 0.20.0 it says it is up to date.
        Stubs.latestVersion = "0.21.0"
        page.checkForUpdates()
        // The check answers from another thread, so the dialog appears only after its task runs.
        until { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val offer = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Beltalor 0.21.0 is out", shadowOf(offer).title.toString())
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // The offer's positive button opens the APK address the stub gave.
        assertEquals("https://beltalor.example/download/beltalor-0.21.0.apk", shadowOf(main).nextStartedActivity.dataString)
        Stubs.latestVersion = "0.20.0"
        page.checkForUpdates()
        until { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Beltalor is up to date (0.20.0).", ShadowToast.getTextOfLatestToast())
        // Turning auto updates off shows both in updateInfo's JSON and in Updater.isAuto.
        page.setAutoUpdate(false)
        assertFalse(JSONObject(page.updateInfo()).getBoolean("auto"))
        assertFalse(Updater.isAuto(main))
    }

    @Test
    fun fileInputsAskForTheCameraAndSendThePhotoTakenToThePage() {
        val main = online()
        val web = main.findViewById<WebView>(R.id.web)
        var chosen: Array<Uri>? = null
        // An image input without capture still asks for the camera permission before any chooser
        // is shown.
        shadowOf(web).webChromeClient.onShowFileChooser(web, { chosen = it }, object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        })
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).lastRequestedPermission.requestedPermissions[0])
        shadowOf(main.application).grantPermissions(Manifest.permission.CAMERA)
        // Delivering the grant makes the app start a chooser for a result, with a camera intent as
        // its first extra choice.
        main.onRequestPermissionsResult(MainActivity.CAMERA_PERMISSION, arrayOf(Manifest.permission.CAMERA),
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        val chooser = shadowOf(main).nextStartedActivityForResult.intent
        @Suppress("DEPRECATION")
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent
        @Suppress("DEPRECATION")
        val photo = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The camera is told to write to a content address of the app's own provider.
        assertEquals("com.beltalor.app.files", photo.authority)
        // Writes a small photo to that address before the result comes back, as the camera would.
        main.contentResolver.openOutputStream(photo)!!.use { it.write(byteArrayOf(0xFF.toByte(), 0xD8.toByte())) }
        // The result has no data, as a camera given EXTRA_OUTPUT may return; the app still hands
        // the page the address it chose.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, null)
        assertEquals(listOf(photo), chosen?.toList())
    }

    @Test
    fun downloadsGoToTheDownloadManagerWithThePageCookies() {
        val main = online()
        // The cookie is set after launch but before the download starts, and the request still
        // carries it.
        CookieManager.getInstance().setCookie("https://hangtagweb.example", "session=abc")
        shadowOf(main.findViewById<WebView>(R.id.web)).downloadListener.onDownloadStart(
            "https://hangtagweb.example/files/1", "Beltalor", "attachment; filename=\"report.pdf\"", "application/pdf", 10)
        val downloads = shadowOf(main.getSystemService(DownloadManager::class.java))
        assertEquals("Downloading report.pdf", ShadowToast.getTextOfLatestToast())
        val request = shadowOf(downloads.getRequest(0))
        assertEquals("report.pdf", request.title.toString())
        assertTrue(request.requestHeaders.any { it.first == "Cookie" && it.second == "session=abc" })
    }
}
