/*
 * Links a signed-in Beltalor web session to the user's eBay account and runs eBay work from the
 * phone. Both entry points, ask and arrived, queue their work on one single-thread executor, so
 * the operations they start run one after another in queued order. Connecting saves a random OAuth
 * state in SharedPreferences. finish, or status through pickUp, turns the approval into a locked
 * key stored under the Beltalor account id, and register then reports the eBay EIAS token. Later
 * calls get a short-lived key through shortKey, and work loops over server-issued job steps,
 * sending Trading XML or photos to eBay and posting each answer back. User-facing failures travel
 * as Refused, whose code and message become the JSON answer.
 */
package com.beltalor.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.util.Base64
import android.webkit.CookieManager
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject

/** Connects this phone to the user's eBay account and runs Beltalor's eBay jobs:
 *  Trading calls and photo uploads go from this phone to eBay. */
object Ebay {
    /**
     * An error that carries text for the user plus a code telling callers how to react. ask turns
     * it into ok=false with both. The codes "reconnect" and "gone" also make status, register and
     * shortKey clear stored connection data.
     */
    private class Refused(msg: String, val code: String) : Exception(msg)

    // Approval comes back through these https:// addresses.
    private const val BACK = "https://hangtagweb.example/ebay/connected"
    /**
     * Returned in every status answer. connect keeps a short code only when the server's "finish"
     * value equals this exact string.
     */
    private const val FINISH = "https://hangtagweb.example/ebay/finish"
    // Short code for finishing an approval elsewhere.
    private val SHORT = Regex("[A-HJ-NP-Z2-9]{8}")
    /**
     * The only Trading call names send will issue. A name outside this set, or XML without the
     * matching request element, is refused before any key is fetched.
     */
    private val CALLS = setOf(
        "GetMyeBaySelling", "GeteBayDetails", "GetItem", "GetUser",
        "GetUserPreferences", "VerifyAddFixedPriceItem", "AddFixedPriceItem",
        "ReviseFixedPriceItem", "EndFixedPriceItem",
    )
    // Only eBay image addresses are accepted.
    private val EPS = Regex("""https://([a-z0-9-]+\.)+ebayimg\.com/[^\s"<>]{1,400}""")

    // A job operation: "job:" followed by the job id.
    val JOB = Regex("""job:[A-Za-z0-9_-]{20,40}""")
    /**
     * Byte cap for response bodies in read. A larger body throws IOException partway through
     * instead of being returned.
     */
    private const val MAX = 6_000_000
    /**
     * A larger cap used only when photo downloads a JPEG from the server.
     */
    private const val MAX_PHOTO = 12_000_000

    /**
     * One worker thread, shared by ask and arrived, so operations and the in-memory fields below
     * are handled one operation at a time, in the order they were queued.
     */
    private val turn: ExecutorService = Executors.newSingleThreadExecutor()

    // The short-lived eBay key in memory, and whom and until when it is valid for.
    private var key = ""
    /**
     * The Beltalor account id the cached key was issued for. shortKey reuses the key only when this
     * equals the current account id.
     */
    private var keyFor = ""
    /**
     * Wall-clock milliseconds after which the cached key must be fetched again. 0 means nothing is
     * cached.
     */
    private var keyUntil = 0L
    /**
     * A one-shot message for the screen. connect, finish, arrived and register set it, and status
     * returns it once and then clears it.
     */
    private var said = ""
    /**
     * Time of the last register attempt. status uses it to space retries at least ten minutes
     * apart. It is kept only in memory, so it starts at 0 again in a new process.
     */
    private var lastRegister = 0L

    /**
     * All stored state is in one private "ebay" file. Per-account entries are key_<id>, acct_<id>
     * and env_<id>. There is only one pending approval at a time: state, state_for, state_at and
     * short.
     */
    private fun prefs(c: Context) = c.applicationContext.getSharedPreferences("ebay", Context.MODE_PRIVATE)

    /** Runs one operation on a worker, never the main thread. Answers through [done]. */
    fun ask(act: Activity, op: String, done: (JSONObject) -> Unit) {
        // The whole operation, network calls included, runs on the worker. done is called there
        // too: once with the final JSON and, for trial and job steps, also with each progress
        // update before that.
        turn.execute {
            done(try {
                when {
                    op == "status" -> status(act)
                    op == "connect" -> connect(act)
                    op == "disconnect" -> disconnect(act)
                    op == "check" -> check(act)
                    op == "trial" -> trial(act, done)
                    // JOB allows only 20 to 40 letters, digits, "_" or "-" after "job:".
                    // removePrefix then passes just that id on.
                    op.matches(JOB) -> job(act, op.removePrefix("job:"), done)
                    else -> throw Refused("That isn't something Beltalor can do.", "bad")
                }
            } catch (e: Refused) {
                // A Refused keeps its own code and user message in the answer.
                JSONObject().put("ok", false).put("code", e.code).put("words", e.message)
            } catch (e: Exception) {
                // Any other exception, such as a network IOException or a missing JSON field,
                // becomes a generic "later" answer. The exception's details are not shown.
                JSONObject().put("ok", false).put("code", "later")
                    .put("words", "Beltalor couldn't be reached. Try again in a minute.")
            })
        }
    }

    /** Reads a response body, refusing more than [cap] bytes. */
    private fun read(c: HttpURLConnection, cap: Int = MAX): Pair<Int, ByteArray> {
        // For status 400 and above, the body comes from errorStream. Either stream can be null,
        // which gives an empty body.
        val code = c.responseCode
        val out = ByteArrayOutputStream()
        (if (code >= 400) c.errorStream else c.inputStream)?.use { inp ->
            val b = ByteArray(16384)
            while (true) {
                val n = inp.read(b)
                if (n < 0) break
                out.write(b, 0, n)
                // The size is checked after each chunk is written. At most cap plus one 16384-byte
                // chunk is held before the read is abandoned.
                if (out.size() > cap) throw IOException("too big")
            }
        }
        return code to out.toByteArray()
    }

    /** Calls Beltalor's API with the signed-in session's cookie. */
    private fun beltalor(path: String, body: JSONObject? = null, csrf: String = ""): JSONObject {
        // Callers in this object pass only fixed paths here.
        val c = URL("https://hangtagapp.example$path").openConnection() as HttpURLConnection
        try {
            c.apply {
                // Redirects are not followed, so a 302 or 303 to a sign-in page arrives as a
                // status code below rather than as a page body.
                instanceFollowRedirects = false
                useCaches = false
                connectTimeout = 15_000
                readTimeout = 60_000
                // Reuses the WebView cookie store for the server's host, so the call acts as
                // whoever is signed in there. Without a cookie, an empty header is sent.
                setRequestProperty("Cookie", CookieManager.getInstance().getCookie("https://hangtagapp.example") ?: "")
                setRequestProperty("Accept", "application/json")
                if (body != null) {
                    requestMethod = "POST"
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    // The token comes from Who.csrf, read from the status answer. GET requests
                    // send no token.
                    setRequestProperty("X-CSRF-Token", csrf)
                    outputStream.use { it.write(body.toString().toByteArray()) }
                }
            }
            val (code, raw) = read(c)
            // This is checked before parsing, because these answers need not have a JSON body.
            if (code == 302 || code == 303 || code == 401) throw Refused("Sign in to Beltalor first.", "signin")
            // A non-JSON body with any other status is reported as the server being unreachable.
            val data = try { JSONObject(String(raw)) } catch (_: JSONException) {
                throw Refused("Beltalor couldn't be reached. Try again in a minute.", "later")
            }
            // Success needs both HTTP 200 and "success": true. Otherwise the server's own error
            // text and code are passed on, with the code defaulting to "later".
            if (code != 200 || !data.optBoolean("success"))
                throw Refused(data.optString("error", "That didn't work."), data.optString("code", "later"))
            return data
        } finally { c.disconnect() }
    }

    /**
     * One status answer: the account id, its CSRF token, whether eBay is enabled for it, and the
     * eBay environment name.
     */
    private class Who(val id: String, val csrf: String, val on: Boolean, val env: String)
    /**
     * The hosts for one eBay environment: the OAuth approval host, the Trading API base and the
     * media API base.
     */
    private class Env(val auth: String, val api: String, val media: String)

    // eBay hosts for each environment.
    private val ENVS = mapOf(
        "sandbox" to Env("auth.sandbox.ebay.com", BuildConfig.EBAY_API, BuildConfig.EBAY_MEDIA),
        "production" to Env("auth.ebay.com", BuildConfig.EBAY_API_PROD, BuildConfig.EBAY_MEDIA_PROD),
    )
    /**
     * An unknown environment name stops the operation. It never falls back to either known
     * environment.
     */
    private fun envOf(name: String) = ENVS[name] ?: throw Refused("This app doesn't know that eBay. Update Beltalor.", "later")

    /**
     * An id that is not exactly 32 lowercase hex characters yields an empty, disabled Who. status
     * then reports on=false, and nothing is stored under that id.
     */
    private fun who(): Who = beltalor("/api/ebay/status").let {
        val id = it.optString("who")
        if (!Regex("[0-9a-f]{32}").matches(id)) Who("", "", false, "")
        else Who(id, it.optString("csrf"), it.optBoolean("on"), it.optString("env", "sandbox"))
    }

    /**
     * Answers the screen's status request and does housekeeping along the way. It drops a key
     * saved for another environment, tries to resume a pending approval, and retries registration.
     */
    private fun status(c: Context): JSONObject {
        val w = who()
        val p = prefs(c)
        // A key saved without env_ counts as sandbox. Example: a key saved under sandbox while the
        // server now says production is removed, and the user is told to connect again.
        if (w.on && p.contains("key_${w.id}") && p.getString("env_${w.id}", "sandbox") != w.env) {
            p.edit().remove("key_${w.id}").remove("acct_${w.id}").remove("env_${w.id}").commit(); forget()
            said = if (w.env == "production") "Beltalor now uses real eBay. Connect your eBay account again."
                   else "Beltalor now uses eBay's sandbox. Connect eBay again."
        }
        var mine = w.on && p.contains("key_${w.id}")
        // Opening and returning to the app can be the first chance to resume a pending approval.
        var short = if (w.on && !mine) pending(p, w) else ""
        if (short.isNotEmpty()) {
            try {
                // false means the server has not yet seen this approval finished, so it stays
                // pending and the code is shown again.
                if (pickUp(c, w, p.getString("state", "") ?: "")) {
                    mine = true; short = ""; said = "eBay is connected."
                }
            } catch (e: Refused) {
                // Do not retry an approval that can no longer succeed.
                if (e.code == "gone" || e.code == "reconnect") {
                    clearPending(prefs(c)); short = ""; said = e.message ?: ""
                }
            }
            // pickUp clears the pending entry once the server says ready, even if a later step
            // throws "later". Without this recheck, the screen would still show a code that can no
            // longer be used.
            if (pending(prefs(c), w).isEmpty()) short = ""
        }
        // Register the eBay account at most every ten minutes, so not every status check calls eBay.
        if (mine && prefs(c).getString("acct_${w.id}", "") != "1" && System.currentTimeMillis() - lastRegister > 10 * 60_000)
            { register(c, w); mine = prefs(c).contains("key_${w.id}") }
        // waiting shows the 8-character code split in the middle, e.g. ABCD2345 becomes ABCD-2345.
        // said is cleared once it is in the answer, so each message appears only once.
        return JSONObject().put("ok", true)
            .put("on", w.on)
            .put("connected", mine)
            .put("said", said)
            .put("waiting", if (short.isEmpty()) "" else short.take(4) + "-" + short.drop(4))
            .put("finish", FINISH).also { said = "" }
    }

    /** A recent approval that has not been resumed. */
    private fun pending(p: SharedPreferences, w: Who): String {
        val code = p.getString("short", "") ?: ""
        val age = System.currentTimeMillis() - p.getLong("state_at", 0)
        // Pending needs the same account, a non-empty state, a code matching SHORT, and an age
        // from 0 to 900000 ms (15 minutes). A connect that stored an empty code is never pending,
        // and a negative age also fails.
        return if (p.getString("state_for", "") == w.id && !p.getString("state", "").isNullOrEmpty()
            && code.matches(SHORT) && age in 0..900_000) code else ""
    }

    /**
     * commit writes synchronously. Its success flag is not used here.
     */
    private fun clearPending(p: SharedPreferences) =
        p.edit().remove("state").remove("state_for").remove("state_at").remove("short").commit()

    /** Asks Beltalor whether the pending approval was finished, and saves the key if so. */
    private fun pickUp(c: Context, w: Who, state: String): Boolean {
        // state is the random value saved by connect. The server answers ready once that approval
        // was finished with the short code.
        val r = beltalor("/api/ebay/pickup", JSONObject().put("state", state), w.csrf)
        if (!r.optBoolean("ready")) return false
        // The pending entry is cleared as soon as the server says ready, before the key is
        // checked. A failure below therefore cannot reuse the same state.
        val p = prefs(c); clearPending(p)
        // A locked key must be 100 to 12000 characters long. Any other length counts as "gone",
        // which makes status drop the pending code.
        val locked = r.optString("locked"); if (locked.length !in 100..12_000)
            throw Refused("eBay couldn't be connected. Tap Connect eBay to try again.", "gone")
        // Caches the short-lived key and sets keyEnv, which is then stored next to the locked key.
        remember(w, r)
        if (!prefs(c).edit().putString("key_${w.id}", locked).putString("env_${w.id}", keyEnv).commit())
            throw Refused("The connection couldn't be saved on this phone. Tap Connect eBay to try again.", "gone")
        register(c, w)
        // This is false if register removed the key after a "reconnect".
        return prefs(c).contains("key_${w.id}")
    }

    /** Sends this eBay account's EIAS token to Beltalor, once per Beltalor account. */
    private fun register(c: Context, w: Who) {
        val p = prefs(c)
        // acct_<id> set to "1" marks registration done for this account. Nothing is sent again
        // after that.
        if (p.getString("acct_${w.id}", "") == "1") return
        // Recorded before any call, so a failed attempt also counts toward status's ten-minute
        // spacing.
        lastRegister = System.currentTimeMillis()
        try {
            // Only a token of 8 to 200 characters from this set is accepted. Anything else counts
            // as missing.
            fun eiasFrom(x: String) = Regex("<EIASToken>([A-Za-z0-9+/=_-]{8,200})</EIASToken>").find(x)?.groupValues?.get(1)
            val first = send(c, "GetUser",
                """<?xml version="1.0" encoding="utf-8"?><GetUserRequest xmlns="urn:ebay:apis:eBLBaseComponents"><OutputSelector>User.EIASToken</OutputSelector></GetUserRequest>""")
            // If the selected field is missing, ask again for the whole user record.
            val eias = eiasFrom(first) ?: if (Regex("<Ack>(Success|Warning)</Ack>").containsMatchIn(first))
                eiasFrom(send(c, "GetUser",
                    """<?xml version="1.0" encoding="utf-8"?><GetUserRequest xmlns="urn:ebay:apis:eBLBaseComponents"></GetUserRequest>""")) else null
            if (eias == null) return             // Try again on a later status check.
            // Tells Beltalor which eBay account this connection belongs to.
            beltalor("/api/ebay/account", JSONObject().put("locked", savedKey(c, w)).put("eias", eias), w.csrf)
            // The flag is set only after the server accepted the account, because a Refused from
            // beltalor skips this line.
            p.edit().putString("acct_${w.id}", "1").commit()
        } catch (e: Refused) {
            // "reconnect", whether from shortKey or from the account endpoint, removes the stored
            // connection. Other codes keep everything for a later attempt.
            if (e.code == "reconnect") {
                // Beltalor no longer accepts this connection; drop it.
                p.edit().remove("key_${w.id}").remove("acct_${w.id}").remove("env_${w.id}").commit()
                forget(); said = e.message ?: ""
            }
        } catch (_: Exception) { /* eBay unavailable right now; try again later. */ }
    }

    /**
     * Like who, but it throws "off" when eBay isn't enabled. It is used wherever keys or jobs are
     * needed. status and disconnect call who directly so they still answer in that case.
     */
    private fun account(): Who = who().also { if (!it.on) throw Refused("eBay isn't available for this account yet.", "off") }

    /** The locked eBay key saved on this phone for this Beltalor account. */
    private fun savedKey(c: Context, w: Who): String {
        // Throws "connect" when no locked key is stored for this account.
        return prefs(c).getString("key_${w.id}", null) ?: throw Refused("Connect eBay first.", "connect")
    }

    /** A fingerprint of the saved eBay connection. Jobs bind to it so a step
     *  can't run under another connection. */
    private fun conn(c: Context, w: Who): String {
        // A fixed prefix is joined to the locked key and hashed with SHA-256. Saving a new key
        // changes the fingerprint, so a job started under the old key fails in shortKey with
        // "signin".
        val d = MessageDigest.getInstance("SHA-256").digest(("beltalor-connection:" + savedKey(c, w)).toByteArray())
        // The first 16 bytes as two-digit lowercase hex each give 32 characters. Java's %x formats
        // a negative Byte as its unsigned value, e.g. -1 becomes "ff".
        return d.take(16).joinToString("") { "%02x".format(it) }
    }

    private fun connect(act: Activity): JSONObject {
        val w = account()
        // A random state ties eBay's answer to this request.
        val state = ByteArray(32).also { SecureRandom().nextBytes(it) }.let { "app-" + Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) }
        val r = beltalor("/api/ebay/start", JSONObject().put("state", state), w.csrf)
        // getString throws if "url" is missing, and ask reports that as "later".
        val u = Uri.parse(r.getString("url"))
        // The environment came from Beltalor. Its approval host is chosen locally.
        val env = envOf(r.optString("env", "sandbox"))
        // The environment in this answer must equal the one from status. The approval host and the
        // stored env_ then agree.
        if (env != envOf(w.env)) throw Refused("Beltalor changed which eBay it uses. Try again.", "later")
        // The address opens only if it uses https, has no user info and no explicit port, has
        // exactly the env's auth host and path /oauth2/authorize, carries the state just made, and
        // the server's "back" equals BACK.
        if (u.scheme != "https" || u.userInfo != null || u.port != -1
            || u.host != env.auth || u.path != "/oauth2/authorize"
            || u.getQueryParameter("state") != state || r.optString("back") != BACK)
            throw Refused("Beltalor gave an unexpected address, so nothing was opened.", "later")
        // The short code is kept only if it matches SHORT and "finish" equals FINISH. Otherwise ""
        // is stored, and pending never offers it.
        val code = r.optString("short").let {
            if (!it.matches(SHORT) || r.optString("finish") != FINISH) "" else it
        }
        // Saved before the browser opens so finish and pickUp can match the returning state. A new
        // connect overwrites any earlier pending approval.
        prefs(act).edit().putString("state", state).putString("state_for", w.id).putLong("state_at", System.currentTimeMillis())
            .putString("short", code).commit()
        // Prefer a browser app, then anything that can view the address.
        act.runOnUiThread {
            try {
                // The selector intent targets an app in the browser category. It throws
                // ActivityNotFoundException when none is installed.
                act.startActivity(Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER).setData(u))
            } catch (_: ActivityNotFoundException) {
                try { act.startActivity(Intent(Intent.ACTION_VIEW, u)) }
                // said is set on the worker, as everywhere else, so the next status sees it and clears it in turn.
                catch (_: ActivityNotFoundException) { turn.execute { said = "This phone needs a web browser to connect eBay." } }
            }
        }
        return JSONObject().put("ok", true)
    }

    /** eBay's approval came back through the App Link. It must be checked again. */
    fun arrived(c: Context, u: Uri?, done: () -> Unit) {
        // Shares the executor with ask, so finish never overlaps another operation. Its result
        // goes to said for the next status, and done gets no value.
        turn.execute {
            said = try { finish(c, u) }
                   catch (e: Refused) { e.message ?: "" }
                   catch (_: Exception) { "eBay couldn't be connected. Try again." }
            done()
        }
    }

    private fun finish(c: Context, u: Uri?): String {
        // Null or opaque URIs are ignored without any message.
        if (u == null || !u.isHierarchical) return ""
        // Compare the address without its query and fragment. For example, BACK?state=a&code=b#x
        // reduces to BACK. Any other host or path returns "", leaving said empty.
        val base = u.buildUpon().clearQuery().fragment(null).build().toString()
        if (base != BACK) return ""              // Ignore other HTTPS pages.
        val p = prefs(c)
        val saved = p.getString("state", "") ?: ""
        // singleOrNull makes a repeated parameter count as missing, the same as an absent one.
        val state = u.getQueryParameters("state").singleOrNull().orEmpty()
        val code = u.getQueryParameters("code").singleOrNull().orEmpty()
        // No state and no code: eBay didn't send the approval back.
        if (state.isEmpty() && code.isEmpty()) {
            val w = try { who() } catch (_: Exception) { null }
            // The text depends on whether a short code is still pending for the current account.
            return if (w != null && pending(p, w).isNotEmpty()) "eBay didn't send your approval back to this phone. You can finish on a computer instead: see Settings > eBay."
                   else "eBay didn't send your approval back, so nothing was connected. Tap Connect eBay to try again."
        }
        // MessageDigest.isEqual compares the two byte arrays in time that does not depend on where
        // they first differ.
        if (saved.isEmpty() || !MessageDigest.isEqual(state.toByteArray(), saved.toByteArray()))
            return "That approval wasn't started by Connect eBay on this phone, so nothing was connected."
        val age = System.currentTimeMillis() - p.getLong("state_at", 0)
        val startedBy = p.getString("state_for", "")
        clearPending(p)                          // This approval can never be reused.
        // The 15-minute window runs from connect. A negative age, as when the clock moved back, is
        // also refused.
        if (age !in 0..900_000) throw Refused("That took too long. Tap Connect eBay again.", "old")
        // A matching state without a code counts as declined, and so does a code longer than 4000
        // characters.
        if (code.isEmpty() || code.length > 4000) throw Refused("eBay wasn't connected.", "declined")
        // This can still throw "off" or "signin" here, after the pending approval was already
        // cleared.
        val w = account()
        // The approval must come back to the Beltalor account that started it.
        if (w.id != startedBy) throw Refused("You've changed Beltalor accounts, so eBay wasn't connected. Tap Connect eBay again.", "other")
        // The server exchanges the one-time code for the locked key plus a short-lived key.
        val r = beltalor("/api/ebay/keys", JSONObject().put("code", code), w.csrf)
        val locked = r.optString("locked"); if (locked.length !in 100..12_000)
            throw Refused("eBay couldn't be connected. Try again.", "later")
        remember(w, r)
        if (!p.edit().putString("key_${w.id}", locked).putString("env_${w.id}", keyEnv).commit())
            throw Refused("The connection couldn't be saved on this phone. Try again.", "later")
        register(c, w)
        // If register removed the key, its said text is returned instead, or a generic line when
        // that is empty, and said is then cleared.
        return if (prefs(c).contains("key_${w.id}")) "eBay is connected."
               else said.ifEmpty { "That eBay account can't be used." }.also { said = "" }
    }

    private fun disconnect(c: Context): JSONObject {
        // Uses who rather than account, so disconnecting also works while eBay is off for the
        // account.
        val w = who()
        // Removing the key stops this phone from sending eBay calls.
        prefs(c).edit().remove("key_${w.id}").remove("acct_${w.id}").remove("env_${w.id}").commit()
        clearPending(prefs(c))
        forget()
        return JSONObject().put("ok", true).put("words", "eBay is disconnected on this phone.")
    }

    /**
     * Clears only the in-memory cache. Stored preferences are untouched.
     */
    private fun forget() { key = ""; keyFor = ""; keyUntil = 0; keyEnv = "" }

    /**
     * The environment of the cached key. send and photo choose their hosts from it, so each call
     * goes to the environment the key came from.
     */
    private var keyEnv = ""
    private fun remember(w: Who, d: JSONObject): String {
        val env = d.optString("env", "sandbox")
        // Called only for its check: an unknown name throws.
        envOf(env)
        if (env != w.env) throw Refused("Beltalor changed which eBay it uses. Try again.", "later")
        keyEnv = env
        key = d.getString("key")
        keyFor = w.id
        // Conservatively treat the key as expired 2 minutes early.
        val s = (d.optLong("seconds") - 120).coerceIn(0, 7200)
        keyUntil = System.currentTimeMillis() + s * 1000
        return key
    }

    /** A short-lived eBay key, cached until shortly before it expires. */
    private fun shortKey(c: Context, want: String = ""): String {
        // Each call reads status from the server first, so key use follows the current sign-in and
        // environment.
        val w = account()
        // A saved key is required even while a cached one is still valid.
        val stored = savedKey(c, w)
        // want is a job's conn fingerprint. It is empty for direct calls such as check and
        // register, which skips this test.
        if (want.isNotEmpty() && conn(c, w) != want)
            throw Refused("Your Beltalor or eBay account changed, so this stopped.", "signin")
        if (key.isNotEmpty() && keyFor == w.id && keyEnv == w.env && System.currentTimeMillis() < keyUntil) return key
        forget()
        // Sends the locked key to the same keys endpoint that finish uses with a code.
        try { return remember(w, beltalor("/api/ebay/keys", JSONObject().put("locked", stored), w.csrf)) }
        catch (e: Refused) {
            // Never delete a replacement that completed while this request waited.
            if (e.code == "reconnect" && prefs(c).getString("key_${w.id}", null) == stored)
                // Removes the key, the registration flag and the env entry together.
                prefs(c).edit().remove("key_${w.id}").remove("acct_${w.id}").remove("env_${w.id}").commit()
            throw e
        }
    }

    /** One eBay Trading API call, sent from this phone with a short-lived key.
     *  Only calls in [CALLS] are allowed. */
    private fun send(c: Context, call: String, xml: String, want: String = ""): String {
        // The XML must contain "<NameRequest " followed by a space, i.e. the request element with
        // attributes such as xmlns.
        if (call !in CALLS || !xml.contains("<${call}Request ")) throw Refused("That isn't something Beltalor can do.", "bad")
        // A posting must carry a UUID; without one it isn't sent.
        if (call == "AddFixedPriceItem" && !xml.contains(Regex("""<UUID>[0-9A-F]{32}</UUID>""")))
            throw Refused("That listing can't be posted safely.", "bad")
        val iaf = shortKey(c, want)
        // keyEnv was set by shortKey just above, so the host matches the key's environment.
        val c2 = URL(envOf(keyEnv).api + "/ws/api.dll").openConnection() as HttpURLConnection
        try {
            c2.apply {
                instanceFollowRedirects = false
                useCaches = false
                connectTimeout = 15_000
                readTimeout = 45_000
                requestMethod = "POST"
                doOutput = true
                // Site 0 and a fixed compatibility level are sent with each call. The short-lived
                // key goes in the IAF token header.
                listOf(
                    "Content-Type" to "text/xml",
                    "X-EBAY-API-CALL-NAME" to call,
                    "X-EBAY-API-SITEID" to "0",
                    "X-EBAY-API-COMPATIBILITY-LEVEL" to "1489",
                    "X-EBAY-API-IAF-TOKEN" to iaf,
                ).forEach { (k, v) -> setRequestProperty(k, v) }
                outputStream.use { it.write(xml.toByteArray()) }
            }
            val (code, raw) = read(c2)
            // Only non-200 status codes are refused here. eBay errors inside a 200 XML answer are
            // returned as text for the caller to inspect.
            if (code != 200) throw Refused("eBay couldn't be reached (code $code). Try again in a few minutes.", "later")
            return String(raw)
        } catch (e: IOException) {
            // This also covers read's "too big" IOException.
            throw Refused("eBay couldn't be reached. Try again in a few minutes.", "later")
        } finally { c2.disconnect() }
    }

    /** Runs Beltalor's eBay test job and sums up what is left. */
    private fun trial(c: Context, tell: (JSONObject) -> Unit): JSONObject {
        // Starts with an empty job object. hold is the phrase used in work's message when the
        // server stays unreachable.
        val r = work(c, JSONObject(), "the test isn't finished", tell)
        val left = r.optJSONArray("left")
        val leaked = r.optString("state") != "done" || (left?.length() ?: 0) > 0 || r.optBoolean("unsure")
        // ok is false for an unfinished test as well as for leftovers.
        return JSONObject().put("ok", !leaked)
            .put("report", r.optJSONArray("report"))
            .put("words", when {
                (left?.length() ?: 0) > 0 -> "A test listing may still be up in eBay's sandbox. See below."
                r.optBoolean("unsure") -> "It isn't clear if the test listing was posted. See below."
                r.optString("state") != "done" -> "The test isn't finished. Tap the button again to go on."
                else -> "The test is finished, and nothing is left up."
            })
    }

    /** Fetches a JPEG from Beltalor and uploads it to eBay's media API; returns eBay's image address. */
    private fun photo(c: Context, path: String, want: String): String {
        // The key and connection check come first, so a changed connection stops before any
        // download.
        val t = shortKey(c, want)
        val jpg = with(URL("https://hangtagapp.example$path").openConnection() as HttpURLConnection) {
            try {
                instanceFollowRedirects = false; useCaches = false; connectTimeout = 15_000; readTimeout = 60_000
                setRequestProperty("Cookie", CookieManager.getInstance().getCookie("https://hangtagapp.example") ?: "")
                val (code, raw) = read(this, MAX_PHOTO)
                // The file needs status 200, at least 100 bytes, and the JPEG start bytes FF D8.
                if (code != 200 || raw.size < 100 || raw[0] != 0xFF.toByte() || raw[1] != 0xD8.toByte())
                    throw Refused("The photo couldn't be read from Beltalor.", "later")
                raw
            } finally { disconnect() }
        }
        // Random multipart boundary.
        val boundary = "beltalor-" + ByteArray(16).also { SecureRandom().nextBytes(it) }
            .joinToString("") { "%02x".format(it) }
        // The media host is chosen from keyEnv, set by shortKey above.
        val host = envOf(keyEnv).media
        val c2 = URL("$host/commerce/media/v1_beta/image/create_image_from_file").openConnection() as HttpURLConnection
        try {
            c2.apply {
                instanceFollowRedirects = false
                useCaches = false
                connectTimeout = 15_000
                readTimeout = 90_000
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Authorization", "Bearer $t")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                outputStream.use { o ->
                    o.write("--$boundary\r\nContent-Disposition: form-data; name=\"image\"; filename=\"photo.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n".toByteArray())
                    o.write(jpg)
                    o.write("\r\n--$boundary--\r\n".toByteArray())
                }
            }
            // The upload counts only with status 201 and an imageUrl matching EPS: https, an
            // ebayimg.com host, and up to 400 path characters.
            val (code, raw) = read(c2)
            val url = try { JSONObject(String(raw)).optString("imageUrl") } catch (_: JSONException) { "" }
            if (code != 201 || !EPS.matches(url)) throw Refused("eBay didn't take the photo (code $code).", "later")
            return url
        } catch (e: IOException) {
            throw Refused("eBay couldn't be reached. Try again in a few minutes.", "later")
        } finally { c2.disconnect() }
    }

    /** Runs a Beltalor job step by step: Beltalor says what to send to eBay, this
     *  phone sends it and reports the answer back. Progress goes to [tell]. */
    private fun work(c: Context, job: JSONObject, hold: String, tell: (JSONObject) -> Unit): JSONObject {
        val w = account()
        // Bind the job to the eBay connection it was started under.
        val conn = conn(c, w)
        // put adds conn to the caller's own job object before it is sent.
        var r = beltalor("/api/ebay/job/start", job.put("conn", conn), w.csrf)
        // At most 150 steps per run; the job goes on from there next time.
        for (i in 1..150) {
            val next = r.optJSONObject("next")
            // The loop stops when the state is not "running" or no next step is given.
            if (r.optString("state") != "running" || next == null) break
            val call = next.optString("call")
            // Progress for the screen while this step runs.
            tell(JSONObject().put("ok", true).put("busy", true)
                .put("report", r.optJSONArray("report"))
                .put("words", r.optString("doing").ifEmpty {
                    when {
                        next.optString("do") == "photo" -> "Uploading a photo…"
                        call == "AddFixedPriceItem" -> "Posting the test listing…"
                        call == "EndFixedPriceItem" -> "Ending the test listing…"
                        else -> "Checking with eBay…"
                    }
                }))
            // The answer echoes the job id, step number n and conn, so the server can match it to
            // the step it issued.
            val back = JSONObject().put("job", r.getString("job")).put("n", r.getInt("n")).put("conn", conn)
            try {
                val data = when (next.optString("do")) {
                    "call" -> send(c, call, next.getString("xml"), conn)
                    "photo" -> photo(c, "/api/ebay/job/${r.getString("job").also { require(it.matches(Regex("[A-Za-z0-9_-]{20,40}"))) }}/photo/${next.getInt("n")}", conn)
                    else -> throw Refused("This app is too old for that step.", "bad")  // The safe stop
                }
                // data is eBay's raw XML for a call, or the image address for a photo. Failures
                // are reported as ok=false rather than ending the loop, and the server decides the
                // next step.
                back.put("ok", true).put("data", data)
            } catch (e: Refused) { back.put("ok", false).put("code", e.code).put("words", e.message) }
            catch (_: Exception) { back.put("ok", false).put("code", "later").put("words", "The connection was lost.") }
            // Report the answer to Beltalor, retrying a few times if Beltalor is
            // briefly unreachable. Stop only after it stays away.
            var gone = true
            // Waits 0, 2, 5 and 10 seconds, about 17 s in all, reading a fresh CSRF token each
            // time. A Refused with any code but "later" ends the run at once.
            for (wait in longArrayOf(0, 2_000, 5_000, 10_000)) {
                Thread.sleep(wait)
                try { r = beltalor("/api/ebay/job/step", back, account().csrf); gone = false; break }
                catch (e: Refused) { if (e.code != "later") throw e }
                catch (_: IOException) { /* carries on below */ }
            }
            // After all four attempts fail, the run stops with hold in the message.
            if (gone) throw Refused("Beltalor couldn't be reached, so $hold. Try again in a minute to go on from there. It won't be posted twice.", "later")
        }
        // The last server answer. It may still be "running" if the 150-step limit was reached.
        return r
    }

    private fun job(c: Context, id: String, tell: (JSONObject) -> Unit): JSONObject {
        val r = work(c, JSONObject().put("job", id), "this isn't finished", tell)
        val left = r.optJSONArray("left")
        // ok is true even when the job is not done. left is reported as a count, not a list.
        return JSONObject().put("ok", true).put("done", r.optString("state") == "done")
            .put("job", id).put("kind", r.optString("kind")).put("left", left?.length() ?: 0)
            .put("unsure", r.optBoolean("unsure"))
            .put("report", r.optJSONArray("report")).put("words", r.optString("words"))
            .put("link", r.optString("link")).put("slug", r.optString("slug"))
            .put("fee", if (r.isNull("fee")) JSONObject.NULL else r.optString("fee"))
    }

    /** Checks the connection with one small GetMyeBaySelling call. */
    private fun check(c: Context): JSONObject {
        // Asks for one active listing on page 1 to keep the answer small.
        val r = send(c, "GetMyeBaySelling", """<?xml version="1.0" encoding="utf-8"?>""" +
            """<GetMyeBaySellingRequest xmlns="urn:ebay:apis:eBLBaseComponents">""" +
            """<ActiveList><Include>true</Include><Pagination><EntriesPerPage>1</EntriesPerPage><PageNumber>1</PageNumber></Pagination></ActiveList>""" +
            """</GetMyeBaySellingRequest>""")
        // The answer must be a GetMyeBaySelling response with Ack of Success or Warning. Any other
        // answer, including a Failure ack, is refused.
        if (!r.contains("<GetMyeBaySellingResponse") || !Regex("<Ack>(Success|Warning)</Ack>").containsMatchIn(r))
            throw Refused("eBay answered, but not as expected. Try again later.", "later")
        return JSONObject().put("ok", true).put("words", "It works. This phone can use your eBay account.")
    }

}
