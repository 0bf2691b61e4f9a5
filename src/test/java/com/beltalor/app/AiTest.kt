package com.beltalor.app

import android.webkit.WebView
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AiTest {
    @Test
    fun setupScreenOpensWithTheSpecs() {
        val setup = Robolectric.buildActivity(AiSetupActivity::class.java).setup().get()
        assertEquals("AI on this phone", setup.findViewById<TextView>(R.id.title).text.toString())
        assertTrue(setup.findViewById<TextView>(R.id.specsText).text.isNotEmpty())
    }

    @Test
    fun withoutAModelStatusIsNotReadyAndGenerateAnswersNotOk() {
        Prefs(RuntimeEnvironment.getApplication()).mode = "online"
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = main.findViewById<WebView>(R.id.web)
        val page = shadowOf(web).getJavascriptInterface("BeltalorNative") as MainActivity.Bridge
        assertFalse(JSONObject(page.aiStatus()).getBoolean("ready"))
        page.generate("r1", "Describe", "{}", 200, "[]")
        until { shadowOf(web).lastEvaluatedJavascript?.contains("BeltalorNativeCallback") == true }
        val js = shadowOf(web).lastEvaluatedJavascript
        assertTrue(js, js.startsWith("window.BeltalorNativeCallback && window.BeltalorNativeCallback(\"r1\""))
        assertTrue(js, js.contains("\\\"ok\\\":false"))
    }
}
