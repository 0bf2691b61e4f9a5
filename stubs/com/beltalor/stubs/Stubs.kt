/*
 * Stand-ins for the servers the app names, on this machine (stubs/hosts points their names at
 * 127.0.0.1, target/trust.p12 trusts the certificate): Beltalor's API on https port 443, and the
 * Beltalor program on the user's computer on plain http at COMPUTER.
 */
package com.beltalor.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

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

    private fun route(ex: HttpExchange) {
        val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val path = ex.requestURI.path
        when {
            host == "huggingface.co" -> files[path]?.let { send(ex, 200, it.readBytes()) } ?: send(ex, 404, "")
            path == "/api/app/latest" -> send(ex, 200,
                """{"success":true,"version":"$latestVersion","url":"https://beltalor.example/download/beltalor-$latestVersion.apk"}""")
            else -> send(ex, 404, """{"success":false}""")
        }
    }

    fun send(ex: HttpExchange, code: Int, body: String) = send(ex, code, body.toByteArray())

    fun send(ex: HttpExchange, code: Int, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
}
