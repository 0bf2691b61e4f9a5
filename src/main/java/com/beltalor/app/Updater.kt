/*
 * App updates. check asks Beltalor's server for the newest Android version and offers a newer one
 * in a dialog that opens its download. Automatic checks (on start and on resume) run only while
 * auto is on, and at most every six hours unless it is a fresh start; a manual check always runs
 * and also says when the app is up to date or the server can't be reached.
 */
package com.beltalor.app

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

object Updater {
    private const val LATEST = "https://hangtagapp.example/api/app/latest?platform=android"
    private const val EVERY = 6 * 3600_000L

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("beltalor", Context.MODE_PRIVATE)

    fun isAuto(ctx: Context): Boolean = prefs(ctx).getBoolean("auto_update", true)

    fun setAuto(ctx: Context, on: Boolean) { prefs(ctx).edit().putBoolean("auto_update", on).apply() }

    fun check(act: Activity, first: Boolean = false, manual: Boolean = false) {
        val p = prefs(act)
        if (!manual) {
            if (!isAuto(act)) return
            if (!first && System.currentTimeMillis() - p.getLong("update_checked", 0) < EVERY) return
        }
        p.edit().putLong("update_checked", System.currentTimeMillis()).apply()
        thread {
            // null when the server can't be reached or answers something else.
            val latest = try {
                val c = URL(LATEST).openConnection() as HttpURLConnection
                c.connectTimeout = 10_000
                c.readTimeout = 15_000
                try {
                    JSONObject(c.inputStream.use { String(it.readBytes()) })
                        .takeIf { c.responseCode == 200 && it.optBoolean("success") }
                } finally { c.disconnect() }
            } catch (e: Exception) { null }
            act.runOnUiThread {
                if (act.isFinishing || act.isDestroyed) return@runOnUiThread
                val version = latest?.optString("version").orEmpty()
                when {
                    latest == null || version.isEmpty() -> if (manual)
                        Toast.makeText(act, "Couldn't reach Beltalor to check for updates.", Toast.LENGTH_LONG).show()
                    newer(version, BuildConfig.VERSION_NAME) -> AlertDialog.Builder(act)
                        .setTitle("Beltalor $version is out")
                        .setMessage("You have ${BuildConfig.VERSION_NAME}. Download the new version now?")
                        .setPositiveButton("Download") { _, _ ->
                            try { act.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(latest.getString("url")))) }
                            catch (e: ActivityNotFoundException) { }
                        }
                        .setNegativeButton("Later", null)
                        .show()
                    manual -> Toast.makeText(act, "Beltalor is up to date (${BuildConfig.VERSION_NAME}).", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /** True when version a is later than b, comparing dot-separated numbers ("0.20.1" > "0.20.0"). */
    private fun newer(a: String, b: String): Boolean {
        val x = a.split(".").map { it.toIntOrNull() ?: 0 }
        val y = b.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
            if (d != 0) return d > 0
        }
        return false
    }
}
