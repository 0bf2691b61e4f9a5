/*
 * Tests the eBay connection and job flows that the page starts through the BeltalorNative bridge,
 * run on Robolectric against the local stub servers. Before each test an account is signed in by
 * cookie, MainActivity opens online and the WebView is pointed at the app page. ask runs an op and
 * reads the answer from the script the app evaluates back into the page. approve and arrive
 * imitate the browser and Android: approve presses Connect and follows the stub's approval up to
 * its redirect, and arrive feeds that address to EbayLinkActivity. A connection therefore needs
 * approve first, then arrive.
 */
package com.beltalor.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebView
import com.beltalor.stubs.Stubs
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EbayTest {
    private lateinit var main: MainActivity
    private lateinit var web: WebView
    /**
     * The JavaScript interface the activity registered on web as BeltalorNative; its ebay(op) runs
     * an op as the page would.
     */
    private lateinit var page: MainActivity.Bridge

    @Before
    fun openTheAppPageSignedIn() {
        // Only the first call in a run starts the servers; later calls return at once, so stub
        // state such as listed items is shared by all tests.
        Stubs.start()
        // Each test gets a fresh account. The cookie must be set before the activity's requests,
        // since the stub answers 401 to /api/ebay/ without a known session.
        CookieManager.getInstance().setCookie("https://hangtagapp.example", Stubs.signIn())
        main = online()
        web = main.findViewById(R.id.web)
        page = bridge(main)
        // eBay ops get an answer only while the WebView is on the app origin (ListerTest checks
        // that a look-alike host gets none), so ask works only after this load.
        web.loadUrl("https://hangtagapp.example/app")
    }

    /** Runs op from the app's page; returns the last answer the page gets. */
    private fun ask(op: String): JSONObject {
        // Replaces the recorded script with one that can't match start, so until below waits for
        // this op's answer and not one left by the previous ask.
        web.evaluateJavascript("", null)
        page.ebay(op)
        // For op "status" the app calls window.BeltalorNativeEbay("status", {...}), and the second
        // argument is the answer.
        val start = "window.BeltalorNativeEbay && window.BeltalorNativeEbay(" + JSONObject.quote(op) + ", "
        // Answers marked busy are interim and skipped. until gives up after 30 seconds without
        // failing, so a missing answer shows up as a parse or assert failure below.
        until { shadowOf(web).lastEvaluatedJavascript.let { it.startsWith(start) && !it.contains("\"busy\":true") } }
        return JSONObject(shadowOf(web).lastEvaluatedJavascript.removePrefix(start).removeSuffix(")"))
    }

    /** Connects, and lets eBay's approval page approve; returns the address it sends the browser back to. */
    private fun approve(): Uri {
        shadowOf(main).clearNextStartedActivities()
        assertTrue(ask("connect").getBoolean("ok"))
        // Connect opens the approval in another activity; its data is the stub's authorize URL
        // carrying the state the app chose.
        val approval = shadowOf(main).nextStartedActivity.data!!
        assertEquals("auth.sandbox.ebay.com", approval.host)
        val c = URL(approval.toString()).openConnection() as HttpURLConnection
        // The redirect must not be followed: its Location, the stub's BACK address with the state
        // and a one-time code, is the App Link under test.
        c.instanceFollowRedirects = false
        assertEquals(302, c.responseCode)
        return Uri.parse(c.getHeaderField("Location"))
    }

    /** Opens the App Link as Android does; returns what the next status says. */
    private fun arrive(link: Uri): String {
        web.evaluateJavascript("", null)
        // Only create is run, which is enough for EbayLinkActivity to take the link from its
        // intent.
        Robolectric.buildActivity(EbayLinkActivity::class.java, Intent(Intent.ACTION_VIEW, link)).create()
        // Waits until the handling of the link reaches the page as a 'changed' call, then asks for
        // the status text it left.
        until { shadowOf(web).lastEvaluatedJavascript.contains("'changed'") }
        return ask("status").getString("said")
    }

    @Test
    fun theAppLinkFinishesTheConnectionAndDisconnectForgetsIt() {
        // Signed in but not yet connected: the stub's status reports eBay on for this account, and
        // the app holds no keys yet.
        val before = ask("status")
        assertTrue(before.getBoolean("on"))
        assertFalse(before.getBoolean("connected"))
        assertEquals("eBay is connected.", arrive(approve()))
        assertTrue(ask("status").getBoolean("connected"))
        // Disconnect forgets the phone's keys, so check afterwards answers code connect instead of
        // calling eBay.
        assertEquals("eBay is disconnected on this phone.", ask("disconnect").getString("words"))
        assertFalse(ask("status").getBoolean("connected"))
        assertEquals("connect", ask("check").getString("code"))
    }

    @Test
    fun checkTrialAndJobsRunThroughTradingCallsAndPhotoUploads() {
        arrive(approve())
        assertEquals("It works. This phone can use your eBay account.", ask("check").getString("words"))
        // The stub runs a trial in three steps: photo upload, AddFixedPriceItem, then
        // EndFixedPriceItem. Each step adds one report line, so the report has 3 and nothing is
        // left listed.
        val trial = ask("trial")
        assertEquals("The test is finished, and nothing is left up.", trial.getString("words"))
        assertTrue(trial.getBoolean("ok"))
        assertEquals(3, trial.getJSONArray("report").length())
        // A job named by id is a listing, not a trial, so the stub finishes it after step 2 and
        // the answer carries the item's sandbox link.
        val job = ask("job:listing-0123456789abcdef")
        assertTrue(job.getBoolean("done"))
        assertTrue(job.getString("link").startsWith("https://www.sandbox.ebay.com/itm/"))
    }

    @Test
    fun approvalsThatDoNotMatchAreRefused() {
        val link = approve()
        val state = link.getQueryParameter("state")
        fun back(query: String) = Uri.parse("https://hangtagweb.example/ebay/connected$query")
        // A real code paired with a state this phone didn't start is turned down before any keys
        // are asked for.
        assertEquals("That approval wasn't started by Connect eBay on this phone, so nothing was connected.",
            arrive(back("?state=other&code=" + Uri.encode(link.getQueryParameter("code")))))
        // The right state without a code connects nothing.
        assertEquals("eBay wasn't connected.", arrive(back("?state=" + Uri.encode(state))))
        val late = approve()
        val ebay = RuntimeEnvironment.getApplication().getSharedPreferences("ebay", Context.MODE_PRIVATE)
        // Moves the saved start of this approval 16 minutes back, past the app's limit, so the
        // link that comes back is turned down as stale.
        ebay.edit().putLong("state_at", System.currentTimeMillis() - 16 * 60_000).commit()
        assertEquals("That took too long. Tap Connect eBay again.", arrive(late))
        assertFalse(ask("status").getBoolean("connected"))
        // Without the session cookie the stub answers 401, which the app reports as code signin.
        CookieManager.getInstance().removeAllCookies(null)
        assertEquals("signin", ask("status").getString("code"))
    }
}
