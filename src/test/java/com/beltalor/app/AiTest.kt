package com.beltalor.app

import android.app.ActivityManager
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.RadioGroup
import android.widget.TextView
import com.beltalor.stubs.Stubs
import java.io.File
import java.io.RandomAccessFile
import java.util.Base64
import org.json.JSONArray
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
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class AiTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Makes Robolectric's phone a 64-bit one with this much memory and 4 GB of free storage. */
    private fun phone(gb: Double) {
        ShadowBuild.setSupported64BitAbis(arrayOf("arm64-v8a"))
        shadowOf(app.getSystemService(ActivityManager::class.java))
            .setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = (gb * 1e9).toLong() })
        ShadowStatFs.registerStats(DeviceAi.modelDir(app), 1_000_000, 1_000_000, 1_000_000)
    }

    private fun setup() = Robolectric.buildActivity(AiSetupActivity::class.java).setup().get()

    private fun text(setup: AiSetupActivity, id: Int) = setup.findViewById<TextView>(id).text.toString()

    /** A file of the part's pinned size, all zeros, so its sha256 is not the pinned one. */
    private fun zeros(dir: File, p: DeviceAi.Part) = File(dir, p.file).apply { RandomAccessFile(this, "rw").use { it.setLength(p.size) } }

    @Test
    fun setupScreenListsTheModelsThatFitOrSaysWhyNone() {
        val none = setup()
        assertEquals("This phone's processor isn't supported by the on-phone AI.", text(none, R.id.specsText))
        assertEquals(View.GONE, none.findViewById<View>(R.id.primary).visibility)
        phone(8.0)
        val setup = setup()
        assertTrue(text(setup, R.id.specsText).startsWith("Memory: 8.0 GB · Free storage: 4.1 GB"))
        val models = setup.findViewById<RadioGroup>(R.id.models)
        assertEquals(1, models.childCount)
        assertTrue((models.getChildAt(0) as TextView).text.startsWith("Qwen3-VL 2B (Alibaba), 1.6 GB"))
        setup.findViewById<View>(R.id.others).performClick()
        assertEquals(3, models.childCount)
        assertEquals("Download (1.6 GB)", text(setup, R.id.primary))
    }

    @Test
    fun downloadShowsProgressAndRefusesAFileThatDoesNotCheckOut() {
        phone(6.0)
        Stubs.start()
        val small = DeviceAi.byId("minicpm-v-4.6")!!
        val main = small.files[0]
        Stubs.files[small.url(main).removePrefix("https://huggingface.co")] = zeros(File(app.cacheDir, "served").apply { mkdirs() }, main)
        val setup = setup()
        setup.findViewById<View>(R.id.primary).performClick()
        assertEquals("Connect to Wi-Fi first, or untick Download only on Wi-Fi.", text(setup, R.id.status))
        setup.findViewById<CheckBox>(R.id.wifiOnly).isChecked = false
        setup.findViewById<View>(R.id.primary).performClick()
        val seen = ArrayList<String>()
        until { seen.add(text(setup, R.id.status)); seen.last().contains("didn't check out") }
        assertTrue(seen.any { it.startsWith("Downloading MiniCPM-V 4.6: 0.00 of 1.26 GB") })
        assertEquals("The download of MiniCPM-V-4.6-Q4_K_M.gguf didn't check out, so it was deleted. Try again.", seen.last())
        assertFalse(File(DeviceAi.modelDir(app), main.file + ".part").exists())
        assertFalse(File(DeviceAi.modelDir(app), main.file).exists())
    }

    @Test
    fun withTheFilesInPlaceTryOutMakesTheModelReadyAndGenerateRunsIt() {
        phone(6.0)
        val small = DeviceAi.byId("minicpm-v-4.6")!!
        small.files.forEach { zeros(DeviceAi.modelDir(app), it) }
        // Android sets this on install; the stand-in library is built there.
        app.applicationInfo.nativeLibraryDir = File("target/native").absolutePath
        val setup = setup()
        val primary = setup.findViewById<Button>(R.id.primary)
        assertEquals("Try it out", primary.text.toString())
        primary.performClick()
        until { !text(setup, R.id.status).startsWith("Starting") }
        assertEquals("MiniCPM-V 4.6 is ready. Beltalor uses it for your photos from now on.", text(setup, R.id.status))
        val main = online()
        val web = main.findViewById<WebView>(R.id.web)
        val page = bridge(main)
        assertEquals("MiniCPM-V 4.6", JSONObject(page.aiStatus()).getString("label"))
        val jpeg = Base64.getEncoder().encodeToString(byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1, 2))
        page.generate("r2", "Describe this coat", "{}", 200, JSONArray().put(jpeg).toString())
        val seen = ArrayList<String>()
        until { seen.add(shadowOf(web).lastEvaluatedJavascript.orEmpty()); seen.last().contains("BeltalorNativeCallback") }
        assertTrue(seen.contains("window.BeltalorNativeStep && window.BeltalorNativeStep(\"r2\", \"photos\", 1, 1, \"\")"))
        val envelope = JSONObject(JSONArray("[" + seen.last().substringAfter("BeltalorNativeCallback(").removeSuffix(")") + "]").getString(1))
        assertTrue(envelope.getBoolean("ok"))
        assertEquals("MiniCPM-V 4.6 (phone)", envelope.getString("model"))
        assertEquals(1, JSONObject(envelope.getString("content")).getInt("photos"))
    }

    @Test
    fun withoutAModelStatusIsNotReadyAndGenerateAnswersNotOk() {
        val main = online()
        val web = main.findViewById<WebView>(R.id.web)
        val page = bridge(main)
        assertFalse(JSONObject(page.aiStatus()).getBoolean("ready"))
        page.generate("r1", "Describe", "{}", 200, "[]")
        until { shadowOf(web).lastEvaluatedJavascript?.contains("BeltalorNativeCallback") == true }
        val js = shadowOf(web).lastEvaluatedJavascript
        assertTrue(js, js.startsWith("window.BeltalorNativeCallback && window.BeltalorNativeCallback(\"r1\""))
        assertTrue(js, js.contains("\\\"ok\\\":false"))
    }
}
