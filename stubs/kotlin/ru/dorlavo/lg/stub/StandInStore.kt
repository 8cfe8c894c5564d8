/*
 * Stand-in for the store that WebosInstall.PACKAGE_URL names, not a part of the app: that server can't
 * be had here. A plain HTTP server on 127.0.0.1 that serves one package at /dl/webos; the app is pointed
 * at it through the setting webos.package.url.
 */
package ru.dorlavo.lg.stub

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

class StandInStore(ipk: ByteArray) : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/dl/webos") { exchange ->
            exchange.sendResponseHeaders(200, ipk.size.toLong())
            exchange.responseBody.use { it.write(ipk) }
        }
        start()
    }

    /** What webos.package.url is set to. */
    val url = "http://127.0.0.1:${server.address.port}/dl/webos"

    override fun close() = server.stop(0)
}
