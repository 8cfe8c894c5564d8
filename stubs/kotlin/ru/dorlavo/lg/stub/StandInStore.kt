/*
 * Stand-in for the store that WebosInstall.PACKAGE_URL names, not a part of the app: that server can't
 * be had here. An HTTPS server on 127.0.0.1 that serves one package at /dl/webos; the app is pointed
 * at it through the setting webos.package.url. Its certificate is made by the JDK's keytool when it
 * first starts; [trust] is what a phone that trusts the store's certificate connects with.
 */
package ru.dorlavo.lg.stub

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory

class StandInStore(ipk: ByteArray) : AutoCloseable {

    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        httpsConfigurator = HttpsConfigurator(tls)
        createContext("/dl/webos") { exchange ->
            exchange.sendResponseHeaders(200, ipk.size.toLong())
            exchange.responseBody.use { it.write(ipk) }
        }
        start()
    }

    /** What webos.package.url is set to. */
    val url = "https://127.0.0.1:${server.address.port}/dl/webos"

    override fun close() = server.stop(0)

    companion object {
        private const val PASSWORD = "standin"

        /** The store's key and self-signed certificate for 127.0.0.1, which it also trusts. */
        private val tls: SSLContext by lazy {
            val file = File.createTempFile("store", ".p12").apply { delete(); deleteOnExit() }
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val made = ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-alias", "store",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", file.path, "-storepass", PASSWORD)
                .inheritIO().start().waitFor()
            check(made == 0) { "keytool failed" }
            val keys = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASSWORD.toCharArray()) } }
            SSLContext.getInstance("TLS").apply {
                init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                        .apply { init(keys, PASSWORD.toCharArray()) }.keyManagers,
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                        .apply { init(keys) }.trustManagers, null)
            }
        }

        /** Connections that trust the store's certificate. */
        val trust: SSLSocketFactory get() = tls.socketFactory
    }
}
