/*
 * Stand-in for the referral servers, which can't be had here: minerapp.example (the /r/CODE link)
 * and admin.minerapp.example (/api/ref/resolve). An HTTPS server on 127.0.0.1:443 answers from
 * stubs/referrals.tsv. The names reach it through stubs/hosts (-Djdk.net.hosts.file); while it
 * runs, HttpsURLConnection trusts its certificate, and the old socket factory is put back on close.
 */
package co.syrimex.app

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.HttpsURLConnection
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

class ReferralStub(data: File = File("stubs/referrals.tsv")) : Closeable {
    /** code to (influencerId, campaign used when the link has no c). */
    private val referrals = data.readLines()
        .filter { it.isNotBlank() && !it.startsWith("#") }
        .map { it.split('\t') }
        .associate { it[0] to (it[1] to it[2]) }
    private val certificate = HeldCertificate.Builder()
        .addSubjectAlternativeName("minerapp.example")
        .addSubjectAlternativeName("admin.minerapp.example")
        .build()
    private val previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
    /** How many /api/ref/resolve requests have been answered. */
    val resolveRequests = AtomicInteger()
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    init {
        server.httpsConfigurator = HttpsConfigurator(
            HandshakeCertificates.Builder().heldCertificate(certificate).build().sslContext()
        )
        server.createContext("/") { exchange ->
            exchange.use { handle(it) }
            if (exchange.requestURI.path == "/api/ref/resolve") resolveRequests.incrementAndGet()
        }
        server.start()
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory()
        )
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
            val (k, v) = it.split('=', limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
        when {
            path.startsWith("/r/") && path.removePrefix("/r/") in referrals -> {
                exchange.responseHeaders.add("Location", "https://app.minerapp.example/#/")
                exchange.sendResponseHeaders(302, -1)
            }
            path == "/api/ref/resolve" && query["code"] in referrals -> {
                val (influencerId, defaultCampaign) = referrals.getValue(query["code"]!!)
                val campaign = query["c"]?.takeIf { it.isNotBlank() } ?: defaultCampaign
                val body = """{"influencerId":${json(influencerId)},"campaignName":${json(campaign)}}""".toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            }
            else -> exchange.sendResponseHeaders(404, -1)
        }
    }

    private fun json(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    override fun close() {
        HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory)
        server.stop(0)
    }
}
