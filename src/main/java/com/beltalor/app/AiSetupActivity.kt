/*
 * Sets up the AI on this phone: shows the phone's specs from DeviceAi.check, the models that fit
 * (the suggested one first, the others on request), downloads the chosen model's files with
 * progress and checks them against their pinned size and sha256, then tries the model out with
 * VisionEngine.selfTest before keeping it. An installed model can be tried again or removed.
 */
package com.beltalor.app

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlin.concurrent.thread

class AiSetupActivity : Activity() {
    private lateinit var check: DeviceAi.Check
    private var chosen: DeviceAi.Model? = null
    private var showAll = false
    private var busy = false

    private lateinit var models: RadioGroup
    private lateinit var status: TextView
    private lateinit var primary: Button
    private lateinit var secondary: Button
    private lateinit var others: Button
    private lateinit var progress: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ai_setup)
        DeviceAi.setupAsked = true
        DeviceAi.setOffered(this)
        models = findViewById(R.id.models)
        status = findViewById(R.id.status)
        primary = findViewById(R.id.primary)
        secondary = findViewById(R.id.secondary)
        others = findViewById(R.id.others)
        progress = findViewById(R.id.progress)

        findViewById<TextView>(R.id.title).text = "AI on this phone"
        findViewById<TextView>(R.id.body).text = "Beltalor can read your photos and draft listings on this phone, " +
            "without sending them anywhere. It needs one model download first."
        check = DeviceAi.check(this)
        findViewById<TextView>(R.id.specsText).text = if (check.models.isEmpty()) check.reason
            else "Memory: %.1f GB · Free storage: %.1f GB · Cores: %d".format(check.ramGb, check.freeGb, check.cores)
        DeviceAi.closedWhileWorking(this)?.let {
            status.text = "Beltalor closed while ${it.label} was working last time. If that happens again, choose a smaller model."
        }
        chosen = DeviceAi.installedModel(this) ?: check.model
        others.setOnClickListener { showAll = true; show() }
        primary.setOnClickListener { chosen?.let { if (DeviceAi.isDownloaded(this, it)) tryOut(it) else download(it) } }
        secondary.setOnClickListener {
            val m = chosen
            if (m != null && DeviceAi.isDownloaded(this, m)) {
                DeviceAi.remove(this, m)
                status.text = "${m.label} was removed from this phone."
                show()
            } else finish()
        }
        show()
    }

    /** Lists the models (the chosen one alone until Other models is tapped) and sets the buttons. */
    private fun show() {
        models.removeAllViews()
        val installed = DeviceAi.installedModel(this)
        for (m in if (showAll) check.models else listOfNotNull(chosen)) {
            val short = DeviceAi.storageShort(m, check.freeGb)
            models.addView(RadioButton(this).apply {
                text = "${m.label} (${m.maker}), %.1f GB\n${m.about}".format(m.totalBytes / 1e9) +
                    (if (m == installed) "\nInstalled" else if (DeviceAi.isDownloaded(context, m)) "\nDownloaded" else "") +
                    (if (short > 0 && !DeviceAi.isDownloaded(context, m)) "\nNeeds %.1f GB more free storage.".format(short) else "")
                isChecked = m == chosen
                isEnabled = !busy
                setOnClickListener { chosen = m; show() }
            })
        }
        others.visibility = if (!showAll && check.models.size > 1) View.VISIBLE else View.GONE
        val m = chosen
        primary.visibility = if (m == null) View.GONE else View.VISIBLE
        if (m == null) { secondary.text = "Close"; return }
        val have = DeviceAi.isDownloaded(this, m)
        primary.text = if (have) "Try it out" else "Download (%.1f GB)".format(m.totalBytes / 1e9)
        primary.isEnabled = !busy && (have || DeviceAi.storageShort(m, check.freeGb) == 0.0)
        secondary.text = if (have) "Remove" else "Not now"
        secondary.isEnabled = !busy
    }

    private fun onWifi(): Boolean {
        val cm = getSystemService(ConnectivityManager::class.java)
        return cm.getNetworkCapabilities(cm.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    }

    private fun download(m: DeviceAi.Model) {
        if (findViewById<CheckBox>(R.id.wifiOnly).isChecked && !onWifi()) {
            status.text = "Connect to Wi-Fi first, or untick Download only on Wi-Fi."
            return
        }
        busy = true
        progress.visibility = View.VISIBLE
        progress.progress = 0
        show()
        thread {
            val error = try {
                var before = 0L
                for (p in m.files) { fetch(m, p, before); before += p.size }
                ""
            } catch (e: Exception) { e.message ?: "The download stopped. Try again." }
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                busy = false
                progress.visibility = View.GONE
                if (error.isEmpty()) tryOut(m) else { status.text = error; show() }
            }
        }
    }

    /** Downloads one file into file.part, checks its size and sha256, then gives it its name. */
    private fun fetch(m: DeviceAi.Model, p: DeviceAi.Part, before: Long) {
        val out = File(DeviceAi.modelDir(this), p.file)
        if (out.length() == p.size) return
        val part = File(DeviceAi.modelDir(this), p.file + ".part")
        val sha = MessageDigest.getInstance("SHA-256")
        val c = URL(m.url(p)).openConnection() as HttpURLConnection
        try {
            if (c.responseCode != 200) throw IOException("The download failed (code ${c.responseCode}). Try again later.")
            c.inputStream.use { inp ->
                part.outputStream().use { o ->
                    val b = ByteArray(1 shl 16)
                    var got = 0L
                    var shown = 0L
                    while (true) {
                        val n = inp.read(b)
                        if (n < 0) break
                        o.write(b, 0, n)
                        sha.update(b, 0, n)
                        got += n
                        if (got - shown >= 4_000_000 || got == p.size) {
                            shown = got
                            val done = before + got
                            runOnUiThread {
                                progress.progress = (done * 1000 / m.totalBytes).toInt()
                                status.text = "Downloading ${m.label}: %.2f of %.2f GB".format(done / 1e9, m.totalBytes / 1e9)
                            }
                        }
                    }
                }
            }
        } finally { c.disconnect() }
        val hex = sha.digest().joinToString("") { "%02x".format(it) }
        if (part.length() != p.size || hex != p.sha) {
            part.delete()
            throw IOException("The download of ${p.file} didn't check out, so it was deleted. Try again.")
        }
        if (!part.renameTo(out)) throw IOException("${p.file} couldn't be saved on this phone.")
    }

    /** Makes the model active and starts it once; keeps it only if it came up. */
    private fun tryOut(m: DeviceAi.Model) {
        val before = DeviceAi.installedModel(this)
        DeviceAi.tryOut(this, m, before)
        busy = true
        status.text = "Starting ${m.label} on this phone…"
        show()
        VisionEngine.selfTest(this) { error ->
            busy = false
            if (error.isEmpty()) {
                DeviceAi.tried(this, m)
                status.text = "${m.label} is ready. Beltalor uses it for your photos from now on."
            } else {
                DeviceAi.tried(this, before?.takeIf { it != m })
                status.text = "${m.label} didn't start on this phone ($error)."
            }
            if (!isDestroyed) show()
        }
    }
}
