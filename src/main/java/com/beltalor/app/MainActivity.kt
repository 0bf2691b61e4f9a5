/*
 * Hosts the Beltalor site in a WebView and adds native services around it. onCreate picks a start
 * address from the saved mode, or hands off to ConnectActivity when there is none, then wires the
 * WebView clients and loads the page. In computer mode, a main-frame load error switches once to
 * the other saved address before the error panel appears. File inputs on the page go through
 * choosePhotos, which may ask for camera permission first, then openChooser, and are answered in
 * onActivityResult; fileCallback, cameraUri and pendingChooser carry that state between those
 * calls. The page calls the phone through Bridge, and answers return as JavaScript run by js.
 */
package com.beltalor.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.File
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL

import kotlin.concurrent.thread

import org.json.JSONArray
import org.json.JSONObject

/**
 * The Beltalor shell. The whole interface is the site, loaded in a WebView.
 * On top of that it hands the page real file pickers (a photo picker that
 * offers Files and the camera), saves downloads, and knows which connection
 * is in use so the right error says what to fix.
 */
class MainActivity : Activity() {

    /**
     * Holds the connection mode, the saved addresses and the dark flag; it is read everywhere, so
     * onCreate sets it before anything else.
     */
    private lateinit var prefs: Prefs
    /**
     * web, progress and errorPanel are assigned only when startUrl is non-null, so code that can
     * run after an early finish checks web.isInitialized.
     */
    private lateinit var web: WebView
    private lateinit var progress: ProgressBar
    private lateinit var errorPanel: View

    /**
     * The page's outstanding file-input answer, at most one at a time; choosePhotos sets it, and
     * it is cleared once answered in onActivityResult or after a failed chooser launch.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * FileProvider URI of the file the camera app is asked to write; reset to null on every
     * openChooser and consulted only when the picker returned nothing else.
     */
    private var cameraUri: Uri? = null
    /**
     * Kept across the camera permission request so onRequestPermissionsResult can open the same
     * chooser the page asked for.
     */
    private var pendingChooser: WebChromeClient.FileChooserParams? = null
    // Native listing pane inside this WebView; only set up in online mode
    // where it is supported.
    private var lister: Lister? = null
    private var switched = false  // already tried the other address this session

    /**
     * Null means no connection has been chosen, which sends onCreate to ConnectActivity; in
     * computer mode this follows serverUrl, so Retry reloads whichever address was switched to
     * last.
     */
    private fun startUrl(): String? = when (prefs.mode) {
        "online" -> "https://hangtagweb.example/account/open-app"
        "computer" -> prefs.serverUrl
        else -> null
    }

    /** True when a URL is on our site or, in computer mode, on one of the
     *  saved computer addresses (stay in the WebView) rather than somewhere
     *  that should leave for a real browser. */
    private fun isOurHost(u: Uri): Boolean {
        // A URL without a host never counts as ours, so it leaves for another app.
        val host = u.host ?: return false
        // The three fixed site hosts match case-insensitively in every mode.
        if ("hangtagweb.example,hangtagapp.example,beltalor.example"
                .split(",").any { it.equals(host, true) }) return true
        // Saved computer addresses only keep a link in the app while in computer mode.
        if (prefs.mode != "computer") return false
        // Compares each saved address's host as Addresses.host gives it; a null address or a null
        // host never matches, because of the == true test.
        return listOf(prefs.serverUrl, prefs.homeUrl, prefs.awayUrl)
            .any { Addresses.host(it)?.equals(host, true) == true }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set first so ebayChanged can reach this activity, even one that finishes just below.
        current = WeakReference(this)
        prefs = Prefs(this)
        val url = startUrl()
        // With no mode chosen, the activity returns before setContentView, so none of the lateinit
        // views are ever assigned.
        if (url == null) {
            startActivity(Intent(this, ConnectActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_main)
        // colorBars looks up the root view, so it must follow setContentView.
        colorBars()

        web = findViewById(R.id.web)
        progress = findViewById(R.id.progress)
        errorPanel = findViewById(R.id.errorPanel)

        findViewById<Button>(R.id.retry).setOnClickListener {
            errorPanel.visibility = View.GONE
            switched = false  // a fresh try gets both addresses again
            startUrl()?.let { web.loadUrl(it) }
        }
        findViewById<Button>(R.id.change).setOnClickListener { changeConnection() }

        // Keep cookies, third-party ones included, so sessions persist.
        val cookies = CookieManager.getInstance()
        // Cookies are accepted so the signed-in session survives page loads and restarts;
        // onPageFinished and onPause flush them to storage.
        cookies.setAcceptCookie(true)
        cookies.setAcceptThirdPartyCookies(web, true)

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = true
            loadWithOverviewMode = true
            useWideViewPort = true
            builtInZoomControls = false
            // A little tag so the site could adapt to the app if it wants to.
            userAgentString = "$userAgentString BeltalorAndroid/${BuildConfig.VERSION_NAME}"
        }

        // Decides what stays in the WebView, tracks loading, and handles main-frame load failures.
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView, request: WebResourceRequest,
            ): Boolean {
                val u = request.url
                // Our site stays in the app; anything else leaves for a
                // real browser.
                if (u.scheme == "http" || u.scheme == "https") {
                    // Returning false lets the WebView load http or https links on our hosts
                    // itself; every other link, including other schemes, falls through to an
                    // external app.
                    if (isOurHost(u)) return false
                }
                try {
                    // Returning true below stops the WebView from loading the link; if no app can
                    // open it, the tap simply does nothing.
                    startActivity(Intent(Intent.ACTION_VIEW, u))
                } catch (e: ActivityNotFoundException) { }
                return true
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                progress.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView, url: String) {
                progress.visibility = View.GONE
                // Flushing after each page writes fresh session cookies to storage, so a kill
                // before onPause does not lose a sign-in.
                CookieManager.getInstance().flush()
                // The listing pane is re-attached for every finished page, with that page's URL.
                lister?.attach(url)  // set up for whatever page just opened
            }

            override fun onReceivedError(
                view: WebView, request: WebResourceRequest, error: WebResourceError,
            ) {
                // Failed images, scripts and other subresources are ignored; only the page itself
                // can switch addresses or show the error panel.
                if (!request.isForMainFrame) return
                // Computer mode: a network error most often means we are on
                // the wrong side of the door — another Wi-Fi, or away from
                // home. Try the other saved address before complaining.
                val other = if (prefs.mode == "computer" && !switched) Addresses.other(prefs) else null
                // A switch happens only on the first failure in computer mode, and only when
                // Addresses.other finds another saved address. switched then stays true until
                // Retry, so a second failure shows the panel instead of bouncing between
                // addresses. serverUrl is saved, so the next launch starts at the address just
                // tried.
                if (other != null) {
                    switched = true
                    prefs.serverUrl = other
                    view.loadUrl(other)
                    return
                }
                // Message by case: computer mode with an away address asks for away-from-home
                // access and phone internet; computer mode without one asks for the same Wi-Fi;
                // online mode asks for internet. The WebView's own error text is appended to each.
                findViewById<TextView>(R.id.errorText).text =
                    if (prefs.mode == "computer" && prefs.awayUrl != null)
                        "Make sure Beltalor is open on your computer, with away-from-home access on, and that this phone has internet.\n(${error.description})"
                    else if (prefs.mode == "computer")
                        "Make sure Beltalor is open on your computer and this phone is on the same Wi-Fi.\n(${error.description})"
                    else
                        "Check your internet connection.\n(${error.description})"
                errorPanel.visibility = View.VISIBLE
            }
        }

        web.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, p: Int) {
                progress.progress = p
            }

            // Echo the page's own JavaScript errors into logcat.
            override fun onConsoleMessage(m: ConsoleMessage): Boolean {
                if (m.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    Log.w("BeltalorWeb", "${m.message()} (${m.sourceId()}:${m.lineNumber()})")
                }
                // Returning true marks every message as handled, so only the errors logged above
                // are kept.
                return true
            }

            override fun onShowFileChooser(
                view: WebView, cb: ValueCallback<Array<Uri>>, params: FileChooserParams,
            ): Boolean {
                // Page file inputs take the same path as the listing pane, which is handed
                // choosePhotos as well.
                return choosePhotos(cb, params)
            }
        }

        // Files the page downloads are saved to Downloads.
        web.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            try {
                // The name comes from the URL, the Content-Disposition header and the MIME type,
                // and is used both as the notification title and as the file name in Downloads.
                val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
                // The WebView's cookies for this URL are sent along, so files behind a sign-in
                // download as the signed-in user; no cookie sends an empty header.
                val request = DownloadManager.Request(Uri.parse(url))
                    .addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url) ?: "")
                    .addRequestHeader("User-Agent", userAgent)
                    .setMimeType(mimeType)
                    .setTitle(fileName)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
                Toast.makeText(this, "Downloading $fileName", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                // Any failure while building or enqueueing the request is reported only as a
                // toast.
                Toast.makeText(this, "Couldn't download that file.", Toast.LENGTH_LONG).show()
            }
        }

        // The page calls into the phone through this.
        web.addJavascriptInterface(Bridge(), "BeltalorNative")

        // The native listing pane runs only over Beltalor online, and only
        // where it is supported.
        if (prefs.mode == "online" && Lister.supported()) {
            // The pane gets choosePhotos as its chooser, so its file inputs share fileCallback
            // with the main page.
            lister = Lister(this, web, ::choosePhotos).also { it.start() }
        }

        if (savedInstanceState != null) {
            // After recreation the WebView's saved history is restored, and no fresh load or
            // address probe runs.
            web.restoreState(savedInstanceState)
        } else if (prefs.mode == "computer" && url == prefs.awayUrl && prefs.homeUrl != null) {
            // Opening away from home: if the at-home address answers, use it
            // instead.
            val home = prefs.homeUrl!!
            // The probe runs off the main thread because answers blocks for up to about three
            // seconds; the load is then posted back to the UI thread.
            thread {
                val homeUp = answers(home)
                runOnUiThread {
                    // The activity may have been destroyed during the probe, and its WebView must
                    // not be touched then.
                    if (isDestroyed) return@runOnUiThread
                    // serverUrl changes only when home answered, so a failed probe leaves the away
                    // address as the saved one.
                    if (homeUp) prefs.serverUrl = home
                    web.loadUrl(if (homeUp) home else url)
                }
            }
        } else {
            web.loadUrl(url)
        }

        // The first check runs only on a fresh start, not after recreation; onResume also checks
        // on every return to the app.
        if (savedInstanceState == null) Updater.check(this, first = true)
    }

    /** Quick reachability check for a saved address. */
    private fun answers(base: String): Boolean = try {
        // Reachable means HTTP 200 from base plus "/api/license/status"; any other status, a bad
        // URL, a refusal or a timeout all count as not reachable.
        val conn = URL("$base/api/license/status").openConnection() as HttpURLConnection
        // 1.5 s to connect plus 1.5 s to read caps one probe at about three seconds.
        conn.connectTimeout = 1500
        conn.readTimeout = 1500
        try { conn.responseCode == 200 } finally { conn.disconnect() }
    } catch (e: Exception) {
        false
    }

    /** System bars follow the user's light/dark choice. */
    private fun colorBars() {
        // One color serves the root background, the status bar and the navigation bar, picked by
        // the saved dark flag.
        val c = getColor(if (prefs.dark) R.color.ink_dark else R.color.ink)
        findViewById<View>(R.id.root).setBackgroundColor(c)
        window.statusBarColor = c
        window.navigationBarColor = c
    }

    /**
     * The photo picker. Offers the system document picker, with the camera
     * listed explicitly as a second choice.
     */
    fun choosePhotos(cb: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
        // A pending callback must always be answered, else the page's
        // <input> never fires again.
        fileCallback?.onReceiveValue(null)
        // Stored so onActivityResult, or a failed launch in openChooser, can answer this input.
        fileCallback = cb
        pendingChooser = params

        // Make sure we can open the camera if asked. Only for image choices.
        if (wantsImages(params) &&
            checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
        ) {
            // Only image pickers ask, and only when permission is missing; the chooser then opens
            // from onRequestPermissionsResult, whatever the user answered.
            requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION)
        } else {
            openChooser(params)
        }
        // Returning true tells the WebView that cb will be answered, as onActivityResult always
        // does when the chooser launches.
        return true
    }

    private fun js(code: String) {
        // Does nothing when the WebView was never set up, as with an activity that finished right
        // away in onCreate but is still held by current.
        if (::web.isInitialized) web.evaluateJavascript(code, null)
    }

    override fun onResume() {
        super.onResume()
        Updater.check(this)
    }

    /** Does this file picker want photos at all? */
    private fun wantsImages(p: FileChooserParams): Boolean {
        // Blank entries are dropped first, so no accept types at all, or only blank ones, count as
        // wanting images; ["image/jpeg"] is true, ["application/pdf"] is false.
        val types = p.acceptTypes.filter { it.isNotBlank() }
        return types.isEmpty() || types.any { it.startsWith("image") }
    }

    private fun openChooser(params: FileChooserParams) {
        val accept = params.acceptTypes.filter { it.isNotBlank() }.toTypedArray()

        val openDoc = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = if (accept.size == 1) accept[0] else "*/*"
            if (accept.size > 1) putExtra(Intent.EXTRA_MIME_TYPES, accept)
            if (params.mode == FileChooserParams.MODE_OPEN_MULTIPLE) {
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }
        }

        // Explicit camera entry, for phones whose document picker does not
        // offer one. The photo is written to a fresh file in our cache.
        cameraUri = null
        // The camera entry appears only for image pickers with the permission granted, so a denial
        // leaves a Files-only chooser.
        val camera = if (wantsImages(params) &&
            checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        ) {
            // A timestamped name gives every capture its own file in the cache's photos folder.
            val dir = File(cacheDir, "photos").apply { mkdirs() }
            val out = File(dir, "beltalor-${System.currentTimeMillis()}.jpg")
            // getUriForFile needs a FileProvider registered under "$packageName.files" whose paths
            // cover the photos folder; otherwise it throws.
            cameraUri = FileProvider.getUriForFile(this, "$packageName.files", out)
            Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        } else null

        // EXTRA_INITIAL_INTENTS adds the camera beside the document picker; with no camera, the
        // array is empty.
        val chooser = Intent.createChooser(openDoc, "Add photos")
            .putExtra(Intent.EXTRA_INITIAL_INTENTS, listOfNotNull(camera).toTypedArray())

        try {
            startActivityForResult(chooser, PICK_FILES)
        } catch (e: ActivityNotFoundException) {
            // The page's input is answered with null so it keeps working even when nothing could
            // open.
            fileCallback?.onReceiveValue(null)
            fileCallback = null
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the camera request leads here; pendingChooser is the picker that was waiting on the
        // answer.
        if (requestCode == CAMERA_PERMISSION) {
            // Open the picker either way — even without camera we still
            // have Files.
            pendingChooser?.let { openChooser(it) }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Other request codes go to the default handling.
        if (requestCode != PICK_FILES) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }
        // Without a pending callback there is nothing to answer, so the result is dropped.
        val cb = fileCallback ?: return
        fileCallback = null

        // A cancel, or any result other than OK, answers null, which the page sees as nothing
        // chosen.
        if (resultCode != RESULT_OK) {
            cb.onReceiveValue(null)
            return
        }

        val results = mutableListOf<Uri>()
        // Multiple picks arrive in clipData and a single pick in data; a URI in both is added only
        // once.
        data?.clipData?.let { clip ->
            for (i in 0 until clip.itemCount) results += clip.getItemAt(i).uri
        }
        data?.data?.let { if (it !in results) results += it }
        // Camera result lands in our file, not in `data`.
        if (results.isEmpty()) {
            // The camera file counts only when a read reports bytes available, so a capture that
            // wrote nothing is not sent.
            cameraUri?.let { uri ->
                if ((contentResolver.openInputStream(uri)?.use { s -> s.available() } ?: 0) > 0) {
                    results += uri
                }
            }
        }
        // An empty list is sent as null, not as an empty array.
        cb.onReceiveValue(if (results.isEmpty()) null else results.toTypedArray())
    }

    private fun changeConnection() {
        // Confirming clears the saved mode, so ConnectActivity starts from a choice and a later
        // launch goes there too.
        AlertDialog.Builder(this)
            .setTitle("Change connection?")
            .setMessage("Choose Beltalor online or your computer again. Nothing in your inventory changes.")
            .setPositiveButton("Change") { _, _ ->
                prefs.mode = null
                startActivity(Intent(this, ConnectActivity::class.java))
                finish()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Listing pane first, before the browser history gets a say.
        lister?.let { l -> if (l.open) { l.back(); return } }
        // Back first steps through WebView history; only at its start does it open the app menu.
        if (::web.isInitialized && web.canGoBack()) {
            web.goBack()
            return
        }
        // The order of these labels must match the which indexes handled below.
        val opts = arrayOf("Leave Beltalor", "AI on this phone", "Check for updates", "Change connection")
        AlertDialog.Builder(this)
            .setTitle("Beltalor ${BuildConfig.VERSION_NAME}")
            .setItems(opts) { _, which ->
                when (which) {
                    0 -> finish()
                    1 -> startActivity(Intent(this, AiSetupActivity::class.java).putExtra("from_app", true))
                    2 -> Updater.check(this, manual = true)
                    3 -> changeConnection()
                }
            }
            .setNegativeButton("Stay", null)
            .show()
    }

    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        // Pairs with restoreState in onCreate; skipped when onCreate finished before the WebView
        // was set up.
        if (::web.isInitialized) web.saveState(out)
    }

    override fun onDestroy() {
        // The listing pane is torn down before the activity, and the field is cleared so canList
        // reports false.
        lister?.destroy()
        lister = null
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Writing cookies on pause keeps the session if the process is killed in the background.
        CookieManager.getInstance().flush()
    }

    // ── Methods the page calls through window.BeltalorNative ──────────────
    inner class Bridge {

        /** Which models this phone can handle, and whether one is ready. */
        @JavascriptInterface
        fun aiStatus(): String {
            // The installed model decides ready, label and tier; DeviceAi.check adds the choice
            // count and whether a model could be installed.
            val installed = DeviceAi.installedModel(this@MainActivity)
            val check = DeviceAi.check(this@MainActivity)
            // able is true when a model is installed or check offers one; only when neither holds
            // does why carry check.reason, and otherwise it is empty.
            return JSONObject()
                .put("ready", installed != null)
                .put("label", installed?.label ?: "")
                .put("tier", installed?.id ?: "")
                .put("choices", check.models.size)
                .put("able", installed != null || check.model != null)
                .put("why", if (installed != null || check.model != null) "" else check.reason)
                .put("app", BuildConfig.VERSION_NAME)
                .toString()
        }

        /** Whether the native listing pane is running. */
        @JavascriptInterface
        fun canList(): Boolean = lister != null

        /** eBay operations for the page; only answered on the app origin. */
        @JavascriptInterface
        fun ebay(op: String) {
            // Bridge methods run on a WebView background thread, so web.url and lister are read on
            // the UI thread.
            runOnUiThread {
                // Only the app origin may drive this, and only with known
                // operations; the answer goes back only if the page is still
                // on that origin.
                val origin = web.url?.let { Lister.originOf(Uri.parse(it)) }
                // Needs a running listing pane and a current page whose origin, as Lister.originOf
                // gives it, is exactly the app origin.
                if (lister == null || origin != "https://hangtagapp.example") return@runOnUiThread
                // Only the five named operations, or an op matching Ebay.JOB, go through; anything
                // else is dropped silently.
                if (op !in setOf("status", "connect", "disconnect", "check", "trial")
                        && !Ebay.JOB.matches(op)) return@runOnUiThread
                Ebay.ask(this@MainActivity, op) { data ->
                    runOnUiThread {
                        // The origin is read again when the answer arrives, so a page that
                        // navigated away never gets it.
                        val again = web.url?.let { Lister.originOf(Uri.parse(it)) }
                        if (again == "https://hangtagapp.example") {
                            // op is quoted as a JS string, while data is inserted as is, as a
                            // script expression.
                            js("window.BeltalorNativeEbay && window.BeltalorNativeEbay(" +
                               JSONObject.quote(op) + ", $data)")
                        }
                    }
                }
            }
        }

        /** Opens a marketplace's sign-in page in the listing pane. */
        @JavascriptInterface
        fun openMarket(site: String) {
            // Without a listing pane the call does nothing.
            runOnUiThread { lister?.signIn(site) }
        }

        /** App version and the auto-update setting, for the page's Settings. */
        @JavascriptInterface
        fun updateInfo(): String = JSONObject()
            .put("app", BuildConfig.VERSION_NAME)
            .put("auto", Updater.isAuto(this@MainActivity))
            .toString()

        /**
         * Runs directly on the bridge thread, unlike the UI calls that are posted with
         * runOnUiThread.
         */
        @JavascriptInterface
        fun setAutoUpdate(on: Boolean) = Updater.setAuto(this@MainActivity, on)

        @JavascriptInterface
        fun checkForUpdates() {
            // A manual check from the page's Settings, started on the UI thread.
            runOnUiThread { Updater.check(this@MainActivity, manual = true) }
        }

        /** Day and night follow the website's own switch. */
        @JavascriptInterface
        fun setDark(on: Boolean) {
            runOnUiThread {
                // The bars are recolored only when the flag actually changes.
                if (prefs.dark != on) {
                    prefs.dark = on
                    colorBars()
                }
            }
        }

        /** Opens the phone AI setup screen. */
        @JavascriptInterface
        fun openAiSetup() {
            runOnUiThread {
                startActivity(Intent(this@MainActivity, AiSetupActivity::class.java)
                    .putExtra("from_app", true))
            }
        }

        /**
         * Generate on this phone. Result is delivered by calling back into
         * the page with the SAME envelope a server answer has, so the
         * callers' parsing does not change.
         */
        @JavascriptInterface
        fun generate(id: String, prompt: String, schema: String, maxTokens: Int, imagesJson: String) {
            // At most four images are decoded from base64; malformed JSON or base64 leaves the
            // list empty, and generation still runs without images.
            val jpegs = try {
                val arr = JSONArray(imagesJson)
                (0 until minOf(arr.length(), 4)).map { Base64.decode(arr.getString(it), Base64.DEFAULT) }
            } catch (e: Exception) { emptyList() }

            runOnUiThread {
                // Keep the screen awake while generating.
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                // maxTokens is clamped to 64..1500, so 5000 becomes 1500 and 10 becomes 64.
                // Progress and step updates go to the page by request id. The final envelope is
                // serialized and then quoted, so the page receives a string to parse like a server
                // reply. The keep-screen-on flag is cleared only in callback.
                VisionEngine.generate(
                    this@MainActivity, prompt, schema, maxTokens.coerceIn(64, 1500), jpegs,
                    onProgress = { text ->
                        js("window.BeltalorNativeProgress && window.BeltalorNativeProgress(${JSONObject.quote(id)}, ${JSONObject.quote(text)})")
                    },
                    onStep = { kind, step, total, detail ->
                        js("window.BeltalorNativeStep && window.BeltalorNativeStep(${JSONObject.quote(id)}, ${JSONObject.quote(kind)}, $step, $total, ${JSONObject.quote(detail)})")
                    },
                    onDone = { r ->
                        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        val installed = DeviceAi.installedModel(this@MainActivity)
                        val envelope = JSONObject()
                            .put("ok", r.ok)
                            .put("content", r.content)
                            .put("error", r.error)
                            .put("seconds", r.seconds)
                            .put("model", "${installed?.label ?: "phone AI"} (phone)")
                            .put("label", "This phone")
                        js("window.BeltalorNativeCallback && window.BeltalorNativeCallback(${JSONObject.quote(id)}, ${JSONObject.quote(envelope.toString())})")
                    },
                )
            }
        }
    }

    companion object {
        /**
         * Request codes that tell the file-picker result apart in onActivityResult.
         */
        const val PICK_FILES = 41
        /**
         * Tells the camera permission answer apart in onRequestPermissionsResult.
         */
        const val CAMERA_PERMISSION = 42

        // The open activity, held weakly so a stale one is not pinned.
        private var current: WeakReference<MainActivity> = WeakReference(null)

        /** Tells the open page that the eBay connection changed. */
        fun ebayChanged() {
            // Does nothing when no activity is held, or the held one is destroyed.
            current.get()?.takeUnless { it.isDestroyed }
                ?.js("window.BeltalorNativeEbay && window.BeltalorNativeEbay('changed', null)")
        }
    }
}
