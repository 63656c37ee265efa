/*
 * Stand-in for the app's update server, which cannot be reached here: a small HTTP server on
 * 127.0.0.1 (a free port) that serves the files of a folder of this machine by name, such as
 * verze.json and the package it names. The query string is ignored; anything that is not a file
 * directly in the folder gets 404. Point A1Update at it with the preference "base" in "update"
 * set to base. Start: UpdateServer(folder).start(); close() stops it.
 */
package com.rallerel.fotovideo.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class UpdateServer(private val folder: File) : Closeable {
    val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The address prefix, with its trailing slash, that A1Update appends names to. */
    val base: String get() = "http://127.0.0.1:${server.address.port}/"

    fun start(): UpdateServer {
        server.createContext("/") { serve(it) }
        server.start()
        return this
    }

    /** Answers one request with the named file of the folder, or 404. */
    fun serve(exchange: HttpExchange) {
        exchange.use {
            val name = it.requestURI.path.removePrefix("/")
            val file = File(folder, name)
            if (name.isEmpty() || '/' in name || !file.isFile) {
                it.sendResponseHeaders(404, -1)
            } else {
                it.sendResponseHeaders(200, file.length())
                file.inputStream().use { input -> input.copyTo(it.responseBody) }
            }
        }
    }

    override fun close() = server.stop(0)
}
