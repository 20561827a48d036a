/*
 * Stand-in for the analytics collector that AnalyticsEngine posts to (`/batch/` and `/s/`), and a
 * plain HTTPS upstream for the proxy tests: a local HTTPS server that keeps every request it
 * receives for a run or test to read, and answers 304 to a request that names its answer's ETag.
 * Its certificate is made with the JDK's keytool when it starts, for the names it is given.
 */
package dev.sytavex.player.stubs.collector

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * Answers every method and path alike with a small JSON status that counts the body's bytes, and
 * queues each request in received before answering, so next also sees requests that got a 304.
 * password must stay declared above keyStore, because keyStore runs keytool during construction
 * and reads it. The one keystore feeds both the server's keys and sslContext, which trusts nothing
 * else, so trustInThisJvm leaves other HTTPS hosts untrusted.
 */
class CollectorStandIn(private val names: List<String> = listOf("localhost"), port: Int = 0) : AutoCloseable {

    class Received(val method: String, val path: String, val headers: Map<String, String>, val body: ByteArray)

    /** Every request received, oldest first. */
    val received = LinkedBlockingQueue<Received>()

    private val password = "stand-in".toCharArray()
    private val keyStore = makeKeyStore()
    private val server: HttpsServer

    /** Trusts this server's certificate alone. */
    val sslContext: SSLContext = SSLContext.getInstance("TLS").apply {
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trust.init(keyStore)
        init(null, trust.trustManagers, null)
    }

    init {
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, password)
        val context = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16)
        server.httpsConfigurator = HttpsConfigurator(context)
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes()
            val headers = exchange.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.joinToString(",") }
            received.add(Received(exchange.requestMethod, exchange.requestURI.toString(), headers, body))
            val answer = """{"status":1,"received":${body.size}}""".toByteArray()
            // The answer's hash is its validator: a request that names it is answered 304.
            val tag = "\"${answer.contentHashCode()}\""
            exchange.responseHeaders.add("ETag", tag)
            if (headers["if-none-match"] == tag) {
                exchange.sendResponseHeaders(304, -1)
                exchange.close()
                return@createContext
            }
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.start()
    }

    val port: Int get() = server.address.port

    /** The next request received within [seconds], or null. */
    fun next(seconds: Long = 10): Received? = received.poll(seconds, TimeUnit.SECONDS)

    /** Makes every HTTPS connection of this JVM trust this server's certificate. */
    fun trustInThisJvm() {
        SSLContext.setDefault(sslContext)
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.socketFactory)
    }

    override fun close() = server.stop(0)

    private fun makeKeyStore(): KeyStore {
        val dir = Files.createTempDirectory("collector").toFile()
        val file = File(dir, "keys.p12")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val san = names.joinToString(",") { "dns:$it" } + ",ip:127.0.0.1"
        val process = ProcessBuilder(keytool, "-genkeypair", "-keystore", file.path, "-storetype", "PKCS12",
            "-storepass", String(password), "-keypass", String(password), "-alias", "collector",
            "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "2", "-dname", "CN=${names.first()}",
            "-ext", "SAN=$san").redirectErrorStream(true).start()
        val output = process.inputStream.readBytes().toString(Charsets.UTF_8)
        check(process.waitFor() == 0) { "keytool failed: $output" }
        return KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, password) } }
            .also { dir.deleteRecursively() }
    }
}
