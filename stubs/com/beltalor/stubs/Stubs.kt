/*
 * Stand-ins for the servers the app names, on this machine (stubs/hosts points their names at
 * 127.0.0.1, target/trust.p12 trusts the certificate), all on https port 443: Beltalor's API (app
 * updates, and the eBay part: session, keys, jobs), the model host, and eBay's sign-in page,
 * approval, Trading calls and image upload. eBay's sign-in and approval are sign-in services, so
 * they only show a page and approve. The Beltalor program on the user's computer is on plain http
 * at COMPUTER.
 */
package com.beltalor.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object Stubs {
    const val COMPUTER = "http://127.0.0.1:8471"
    /** The newest Android version the API announces; set by a run to show "newer" or "up to date". */
    @Volatile var latestVersion = "0.20.0"
    /** Files the model host serves, by path. */
    val files = HashMap<String, File>()
    private var started = false

    @Synchronized fun start() {
        if (started) return
        started = true
        val ssl = SSLContext.getInstance("TLS")
        val ks = KeyStore.getInstance("PKCS12")
        FileInputStream("target/stubs.p12").use { ks.load(it, "stubpass".toCharArray()) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(ks, "stubpass".toCharArray())
        ssl.init(kmf.keyManagers, null, null)
        val api = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        api.httpsConfigurator = HttpsConfigurator(ssl)
        api.createContext("/") { ex -> route(ex) }
        api.start()
        val computer = HttpServer.create(InetSocketAddress("127.0.0.1", 8471), 0)
        computer.createContext("/api/license/status") { ex -> send(ex, 200, """{"success":true}""") }
        computer.start()
    }

    @Synchronized private fun route(ex: HttpExchange) {
        val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val path = ex.requestURI.path
        when {
            host == "huggingface.co" -> files[path]?.let { f ->
                ex.sendResponseHeaders(200, f.length())
                ex.responseBody.use { o -> f.inputStream().use { it.copyTo(o) } }
            } ?: send(ex, 404, "")
            host.startsWith("signin.") -> send(ex, 200, "<!doctype html><title>eBay sign-in</title>" +
                "<h1>Sign in to eBay</h1><form><input name=user><input name=pass type=password><button>Sign in</button></form>", "text/html")
            host.startsWith("auth.") && path == "/oauth2/authorize" -> approve(ex)
            host.startsWith("api.") && path == "/ws/api.dll" -> trading(ex)
            host.startsWith("apim.") && path == "/commerce/media/v1_beta/image/create_image_from_file" -> media(ex)
            host == "hangtagapp.example" && path.startsWith("/api/ebay/") -> ebay(ex, path.removePrefix("/api/ebay/"))
            path == "/api/app/latest" -> send(ex, 200,
                """{"success":true,"version":"$latestVersion","url":"https://beltalor.example/download/beltalor-$latestVersion.apk"}""")
            else -> send(ex, 404, """{"success":false}""")
        }
    }

    fun send(ex: HttpExchange, code: Int, body: String, type: String = "application/json") = send(ex, code, body.toByteArray(), type)

    fun send(ex: HttpExchange, code: Int, body: ByteArray, type: String = "application/json") {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    // ---- Beltalor's eBay API ----

    /** A Beltalor account signed in on the web site, with eBay enabled in the sandbox. */
    private class Account(val id: String, val csrf: String)
    /** A job run from the phone: a photo upload, a fixed-price listing and, for the test job, ending it. */
    private class Job(val id: String, val trial: Boolean, val conn: String) {
        var n = 1; var state = "running"; var words = ""; var photo = ""; var item = ""; var unsure = false
        val report = JSONArray()
    }

    private val random = SecureRandom()
    private val sessions = HashMap<String, Account>()   // session cookie -> account
    private val states = HashMap<String, Account>()     // approval state -> account that started it
    private val codes = HashMap<String, String>()       // eBay's one-time approval code -> state
    private val locks = HashMap<String, String>()       // locked key -> account id
    private val tokens = HashMap<String, String>()      // short-lived eBay key -> account id
    private val items = LinkedHashMap<String, String>() // eBay item id -> title, while listed
    private val jobs = HashMap<String, Job>()
    private var nextItem = 110000000000L

    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
    private fun hex(bytes: Int) = hex(ByteArray(bytes).also { random.nextBytes(it) })

    /** Signs a new account in on the web site; returns its session cookie. */
    @Synchronized fun signIn(): String {
        val session = hex(16)
        sessions[session] = Account(hex(16), hex(16))
        return "session=$session"
    }

    private fun ebay(ex: HttpExchange, op: String) {
        val session = ex.requestHeaders.getFirst("Cookie").orEmpty().split("; ")
            .firstOrNull { it.startsWith("session=") }?.substringAfter('=')
        val who = sessions[session] ?: return send(ex, 401, "")
        if (op == "status") return send(ex, 200, JSONObject().put("success", true).put("who", who.id)
            .put("csrf", who.csrf).put("on", true).put("env", "sandbox").toString())
        if (op.matches(Regex("job/[A-Za-z0-9_-]+/photo/1"))) return jobs[op.split('/')[1]]
            ?.let { send(ex, 200, jpeg(), "image/jpeg") } ?: send(ex, 404, "")
        if (ex.requestMethod != "POST" || ex.requestHeaders.getFirst("X-CSRF-Token") != who.csrf)
            return refuse(ex, "signin", "Sign in to Beltalor again.")
        val body = JSONObject(String(ex.requestBody.readBytes()))
        val ok = JSONObject().put("success", true)
        when (op) {
            "start" -> {
                val state = body.getString("state")
                states[state] = who
                val short = (1..8).joinToString("") { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(32)].toString() }
                send(ex, 200, ok.put("env", "sandbox").put("short", short).put("back", BACK)
                    .put("finish", "https://hangtagweb.example/ebay/finish")
                    .put("url", "https://auth.sandbox.ebay.com/oauth2/authorize?client_id=Beltalor&response_type=code&state="
                        + URLEncoder.encode(state, "UTF-8")).toString())
            }
            // The approval is finished through the App Link; finishing by short code is the web site's.
            "pickup" -> if (body.optString("state") in states) send(ex, 200, ok.put("ready", false).toString())
                        else refuse(ex, "gone", "That approval is no longer waiting.")
            "keys" -> {
                val state = codes.remove(body.optString("code"))
                val locked = if (state != null && states.remove(state) == who) ("locked-" + hex(64)).also { locks[it] = who.id }
                             else body.optString("locked")
                if (locks[locked] != who.id) return refuse(ex, "reconnect", "Connect eBay again.")
                val key = "v^1.1#" + hex(32)
                tokens[key] = who.id
                send(ex, 200, ok.put("locked", locked).put("key", key).put("seconds", 7200).put("env", "sandbox").toString())
            }
            "account" -> if (locks[body.optString("locked")] == who.id) send(ex, 200, ok.toString())
                         else refuse(ex, "reconnect", "Connect eBay again.")
            "job/start" -> {
                val id = body.optString("job").ifEmpty { hex(12) }
                val job = jobs.getOrPut(id) { Job(id, !body.has("job"), body.getString("conn")) }
                if (job.conn != body.getString("conn")) refuse(ex, "bad", "That job belongs to another eBay connection.")
                else send(ex, 200, answer(job))
            }
            "job/step" -> {
                val job = jobs[body.optString("job")]
                if (job == null || job.conn != body.optString("conn") || job.n != body.optInt("n") || job.state != "running")
                    return refuse(ex, "bad", "That step isn't waiting.")
                step(job, body)
                send(ex, 200, answer(job))
            }
            else -> send(ex, 404, """{"success":false}""")
        }
    }

    private fun refuse(ex: HttpExchange, code: String, error: String) =
        send(ex, 403, JSONObject().put("success", false).put("code", code).put("error", error).toString())

    /** Takes the phone's answer to the job's current step and moves the job on. */
    private fun step(job: Job, back: JSONObject) {
        val data = back.optString("data")
        if (!back.optBoolean("ok")) {
            job.state = "stopped"; job.words = back.optString("words")
            job.report.put("Step ${job.n} failed: ${job.words}")
            // A posting that failed in transit may still be up.
            job.unsure = job.n == 2
            return
        }
        when (job.n) {
            1 -> { job.photo = data; job.report.put("Photo uploaded.") }
            2 -> {
                job.item = Regex("<ItemID>(\\d+)</ItemID>").find(data)?.groupValues?.get(1).orEmpty()
                if (job.item.isEmpty()) { job.state = "stopped"; job.words = "eBay didn't post the listing."; return }
                job.report.put("Listed as item ${job.item}.")
            }
            3 -> if (data.contains("<Ack>Success</Ack>")) { job.report.put("Item ${job.item} ended."); job.item = "" }
        }
        job.n++
        if (job.n == 3 && !job.trial || job.n == 4) { job.state = "done"; job.words = "Done." }
    }

    /** The job's state and, while it runs, what the phone is to do next. */
    private fun answer(job: Job): String {
        val next = when {
            job.state != "running" -> null
            job.n == 1 -> JSONObject().put("do", "photo").put("n", 1)
            job.n == 2 -> JSONObject().put("do", "call").put("call", "AddFixedPriceItem").put("xml",
                "<?xml version=\"1.0\" encoding=\"utf-8\"?><AddFixedPriceItemRequest xmlns=\"urn:ebay:apis:eBLBaseComponents\">" +
                "<Item><Title>${if (job.trial) "Beltalor test listing" else "Beltalor listing ${job.id}"}</Title>" +
                "<PictureDetails><PictureURL>${job.photo}</PictureURL></PictureDetails>" +
                "<StartPrice>9.99</StartPrice><UUID>${hex(MessageDigest.getInstance("MD5").digest(job.id.toByteArray())).uppercase()}</UUID>" +
                "</Item></AddFixedPriceItemRequest>")
            else -> JSONObject().put("do", "call").put("call", "EndFixedPriceItem").put("xml",
                "<?xml version=\"1.0\" encoding=\"utf-8\"?><EndFixedPriceItemRequest xmlns=\"urn:ebay:apis:eBLBaseComponents\">" +
                "<ItemID>${job.item}</ItemID><EndingReason>NotAvailable</EndingReason></EndFixedPriceItemRequest>")
        }
        return JSONObject().put("success", true).put("job", job.id).put("n", job.n).put("state", job.state)
            .put("kind", if (job.trial) "trial" else "listing").put("next", next ?: JSONObject.NULL)
            .put("report", job.report).put("words", job.words).put("unsure", job.unsure)
            .put("left", JSONArray().apply { if (job.trial && job.item.isNotEmpty()) put(job.item) })
            .put("link", if (!job.trial && job.item.isNotEmpty()) "https://www.sandbox.ebay.com/itm/${job.item}" else "")
            .toString()
    }

    /** A small JPEG for a job's photo. */
    private fun jpeg(): ByteArray = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB).apply {
            createGraphics().apply { color = java.awt.Color(random.nextInt()); fillRect(0, 0, 64, 64) }
        }, "jpg", it)
    }.toByteArray()

    // ---- eBay ----

    private const val BACK = "https://hangtagweb.example/ebay/connected"

    /** The user approves at once: back to the app's address with the state and a one-time code. */
    private fun approve(ex: HttpExchange) {
        // Needs only state: client_id, response_type and the rest of the query are ignored, and a
        // missing redirect_uri or scope is never refused, unlike eBay's authorize endpoint, which
        // rejects those.
        val state = ex.requestURI.query.orEmpty().split('&').firstOrNull { it.startsWith("state=") }?.substringAfter('=')
            ?.let { java.net.URLDecoder.decode(it, "UTF-8") }
            ?: return send(ex, 400, "No state.", "text/plain")
        val code = "v^1.1#i^1#" + hex(24)
        codes[code] = state
        ex.responseHeaders.add("Location", "$BACK?state=${URLEncoder.encode(state, "UTF-8")}&code=${URLEncoder.encode(code, "UTF-8")}")
        send(ex, 302, "", "text/plain")
    }

    /** The Trading calls the app and its jobs send, keeping listed items. */
    private fun trading(ex: HttpExchange) {
        // Reads only the call-name and IAF-token headers. eBay's Trading API also requires site
        // and compatibility-level headers, and its responses carry Timestamp, Version and Build;
        // here they hold just Ack and the call's own fields.
        val call = ex.requestHeaders.getFirst("X-EBAY-API-CALL-NAME").orEmpty()
        val xml = String(ex.requestBody.readBytes())
        fun tag(name: String) = Regex("<$name>([^<]*)</$name>").find(xml)?.groupValues?.get(1).orEmpty()
        val who = tokens[ex.requestHeaders.getFirst("X-EBAY-API-IAF-TOKEN")]
        val body = when {
            who == null -> "<Ack>Failure</Ack><Errors><ShortMessage>Invalid IAF token.</ShortMessage></Errors>"
            !xml.contains("<${call}Request ") -> "<Ack>Failure</Ack><Errors><ShortMessage>The request doesn't match the call name.</ShortMessage></Errors>"
            call == "GetUser" -> "<Ack>Success</Ack><User><EIASToken>" +
                java.util.Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(who.toByteArray())) +
                "</EIASToken></User>"
            // Lists items listed under any key, with no paging, whereas eBay returns only the
            // token owner's own listings.
            call == "GetMyeBaySelling" -> "<Ack>Success</Ack><ActiveList><ItemArray>" +
                items.entries.joinToString("") { "<Item><ItemID>${it.key}</ItemID><Title>${it.value}</Title></Item>" } +
                "</ItemArray><PaginationResult><TotalNumberOfEntries>${items.size}</TotalNumberOfEntries></PaginationResult></ActiveList>"
            // Takes any request, with no checks on category, quantity or other required fields,
            // and ignores UUID. Posting the same job twice lists two items here, where eBay
            // refuses a UUID already used.
            call == "AddFixedPriceItem" -> (nextItem++).toString().let {
                items[it] = tag("Title"); "<Ack>Success</Ack><ItemID>$it</ItemID>"
            }
            // Any valid key ends any listed item, whereas eBay lets only the seller end their own
            // listing.
            call == "EndFixedPriceItem" && items.remove(tag("ItemID")) != null -> "<Ack>Success</Ack>"
            call == "EndFixedPriceItem" -> "<Ack>Failure</Ack><Errors><ShortMessage>The item has already ended.</ShortMessage></Errors>"
            else -> "<Ack>Failure</Ack><Errors><ShortMessage>Unsupported API call.</ShortMessage></Errors>"
        }
        send(ex, 200, """<?xml version="1.0" encoding="UTF-8"?><${call}Response xmlns="urn:ebay:apis:eBLBaseComponents">$body</${call}Response>""", "text/xml")
    }

    /** The image upload: a JPEG in a multipart body, with a valid key, gets an ebayimg.com address. */
    private fun media(ex: HttpExchange) {
        val raw = ex.requestBody.readBytes()
        val start = String(raw, Charsets.ISO_8859_1).indexOf("\r\n\r\n") + 4
        when {
            tokens[ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")] == null ->
                send(ex, 401, """{"errors":[{"message":"Invalid access token"}]}""")
            start < 4 || raw.size < start + 2 || raw[start] != 0xFF.toByte() || raw[start + 1] != 0xD8.toByte() ->
                send(ex, 400, """{"errors":[{"message":"The file isn't a JPEG."}]}""")
            else -> send(ex, 201, JSONObject().put("imageUrl", "https://i.ebayimg.com/images/g/" +
                hex(MessageDigest.getInstance("SHA-256").digest(raw).copyOf(8)) + "/s-l1600.jpg").toString())
        }
    }
}
