/*
 * The connection choice and the dark flag, kept in the "beltalor" shared preferences so they
 * survive a restart. mode is "online", "computer" or null (not chosen yet); serverUrl is the
 * computer address in use, homeUrl and awayUrl the saved at-home and away-from-home addresses.
 */
package com.beltalor.app

import android.content.Context

/** The saved connection and look. Every write is stored at once. */
class Prefs(ctx: Context) {
    private val p = ctx.getSharedPreferences("beltalor", Context.MODE_PRIVATE)

    var mode: String?
        get() = p.getString("mode", null)
        set(v) { p.edit().putString("mode", v).commit() }
    var serverUrl: String?
        get() = p.getString("server_url", null)
        set(v) { p.edit().putString("server_url", v).commit() }
    var homeUrl: String?
        get() = p.getString("home_url", null)
        set(v) { p.edit().putString("home_url", v).commit() }
    var awayUrl: String?
        get() = p.getString("away_url", null)
        set(v) { p.edit().putString("away_url", v).commit() }
    var dark: Boolean
        get() = p.getBoolean("dark", false)
        set(v) { p.edit().putBoolean("dark", v).commit() }
}
