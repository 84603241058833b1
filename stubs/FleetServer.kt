// Stand-in for the fleet server: serves a folder's APKs on 127.0.0.1 and keeps each POST
// /install-result, answering 200.
package com.callatec.fleet

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class FleetServer(dir: File) : AutoCloseable {
    val results = CopyOnWriteArrayList<String>()
    private val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${s.address.port}"
    init {
        s.createContext("/") { x ->
            val f = File(dir, x.requestURI.path)
            if (x.requestMethod == "POST" && x.requestURI.path == "/install-result") { results += x.requestBody.readBytes().decodeToString(); x.sendResponseHeaders(200, -1) }
            else if (f.isFile) { x.sendResponseHeaders(200, f.length()); x.responseBody.write(f.readBytes()) }
            else x.sendResponseHeaders(404, -1)
            x.close()
        }
        s.start()
    }
    override fun close() = s.stop(0)
}
