package com.beltalor.app

import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsWithItsLayoutInOnlineMode() {
        Prefs(RuntimeEnvironment.getApplication()).mode = "online"
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNotNull(activity.findViewById(R.id.root))
        val web = activity.findViewById<WebView>(R.id.web)
        assertEquals("https://hangtagweb.example/account/open-app", shadowOf(web).lastLoadedUrl)
    }
}
