/*
 * Stand-in for the update server, which can't be had here: serves the files of a folder over HTTP on
 * 127.0.0.1 at the port given to it (0: a free one), and 404 for a file that the folder lacks.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class UpdateServer(private val slozka: File, port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { ex ->
            val soubor = File(slozka, ex.requestURI.path)
            if (soubor.isFile) {
                ex.sendResponseHeaders(200, soubor.length())
                ex.responseBody.use { soubor.inputStream().use { input -> input.copyTo(it) } }
            } else ex.sendResponseHeaders(404, -1)
            ex.close()
        }
        start()
    }

    val url get() = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)
}
