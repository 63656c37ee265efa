/*
 * Runs a small FTP server for uploading camera files, handling one client at a time on the thread
 * that calls serve. Each session reads commands, checks a fixed user name and the password, and
 * accepts data only over passive-mode connections. A file name is accepted only if
 * CameraFile.safeName handles it and its extension is allowed; the data stream then goes to the
 * store callback. Every listener, client and data socket is registered in a shared set. That lets
 * close(), called from another thread, shut all of them and unblock any accept or read that is
 * waiting.
 */
package com.rallerel.fotovideo

import java.io.BufferedInputStream
import java.io.BufferedWriter
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.io.OutputStreamWriter
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Locale

/**
 * The store callback's boolean only chooses which of two status texts is reported after an upload;
 * status receives short human-readable progress and error texts.
 */
class A1Receiver(
    val address: Inet4Address,
    private val password: String,
    private val status: (String) -> Unit,
    private val store: (String, InputStream) -> Boolean,
) : Closeable {
    /**
     * Holds every socket that is currently open, so close() can reach ones that are blocked in
     * accept or read on another thread.
     */
    private val sockets = mutableSetOf<Closeable>()

    /**
     * Marked volatile so the serve and session loops see a close() made from another thread.
     */
    @Volatile
    private var closed = false

    /**
     * This is synchronized with close(), so once close() has taken its snapshot no new socket can
     * slip into the set. A socket created after that is closed at once, and the
     * InterruptedIOException ends the loop that was waiting on it.
     */
    @Synchronized
    @Throws(IOException::class)
    private fun <T : Closeable> track(socket: T): T =
        if (closed) {
            socket.close()
            throw InterruptedIOException()
        } else {
            socket.also { sockets += it }
        }

    /**
     * Accepts null so callers can pass an optional passive listener; failures while closing are
     * ignored.
     */
    @Synchronized
    private fun close(socket: Closeable?) {
        if (socket != null) {
            sockets -= socket
            runCatching { socket.close() }
        }
    }

    /**
     * The flag is set before closing so that track rejects anything new; the set is copied because
     * close(socket) removes entries while we iterate.
     */
    @Synchronized
    override fun close() {
        closed = true
        for (socket in sockets.toList()) close(socket)
    }

    /**
     * Port 0 binds an ephemeral port and the backlog is 4; reuseAddress must be set before bind to
     * take effect.
     */
    @Throws(IOException::class)
    private fun server(port: Int): ServerSocket =
        track(ServerSocket()).apply {
            reuseAddress = true
            bind(InetSocketAddress(address, port), 4)
        }

    /**
     * Blocks until closed or failing, serving clients one after another. ready gets the real bound
     * port, which matters when port 0 is used. Any exit, even a bind failure, closes the whole
     * receiver.
     */
    @Throws(IOException::class)
    fun serve(port: Int = 2121, ready: (Int) -> Unit = {}) {
        try {
            val listener = server(port)
            ready(listener.localPort)
            while (!closed) {
                val client = track(listener.accept())
                try {
                    session(client)
                } catch (e: IOException) {
                    // After close() the interrupted socket throws as expected, so only errors
                    // during normal running are reported.
                    if (!closed) status("Spojení ukončeno · ${e.message}")
                } finally {
                    close(client)
                }
            }
        } finally {
            close()
        }
    }

    @Throws(IOException::class)
    private fun session(client: Socket) {
        var passive: ServerSocket? = null
        try {
        // Two idle minutes make reads throw SocketTimeoutException, an IOException, which ends the
        // session in serve.
        client.soTimeout = 120_000
        val input = client.getInputStream().buffered()
        val writer = client.getOutputStream().bufferedWriter()

        fun send(line: String) {
            writer.write(line)
            writer.write("\r\n")
            writer.flush()
        }

        var user = false
        var logged = false
        // Collects the bytes of one command until LF; they are decoded as UTF-8 only when the line
        // is complete.
        var line = ByteArrayOutputStream()

        send("220 Acme A1")
        while (!closed) {
            val value = input.read()
            if (value < 0) return
            if (value == '\n'.code) {
                val command = line.toString("UTF-8")
                // For "stor a.jpg", name is "STOR" and argument is "a.jpg"; for "PWD" the argument
                // is "" because there is no space.
                val name = command.substringBefore(' ').uppercase(Locale.ROOT)
                val argument = command.substringAfter(' ', "")
                when (name) {
                    "USER" -> {
                        // Any USER command resets the login, so PASS must follow again.
                        user = argument == "a1"
                        logged = false
                        send("331 Password")
                    }
                    "PASS" -> {
                        // A failed login returns, and serve then closes the control connection.
                        if (!user || argument != password) {
                            send("530 Login incorrect")
                            status("Zkontrolujte jméno a heslo")
                            return
                        }
                        logged = true
                        send("230 Logged in")
                        status("Připojeno · ${client.inetAddress.hostAddress}")
                    }

                    "QUIT" -> {
                        send("221 Bye")
                        return
                    }
                    "SYST" -> send("215 UNIX Type: L8")
                    "FEAT" -> send("211-Features\r\n EPSV\r\n UTF8\r\n211 End")
                    "NOOP" -> send("200 OK")
                    else -> {
                        // Every command not handled above needs a completed login.
                        if (!logged) {
                            send("530 Login first")
                        } else {
                            when (name) {
                            "OPTS", "TYPE", "STRU", "MODE", "ALLO" -> send("200 OK")
                            "CWD", "CDUP" -> send("250 OK")
                            "PWD", "XPWD" -> send("257 \"/\"")
                            "MDTM", "SIZE" -> send("550 File unavailable")
                            "MKD" -> send("257 \"/\"")
                            "EPSV", "PASV" -> {
                                // A new PASV or EPSV replaces any earlier listener that was never
                                // used.
                                close(passive)
                                // The accept for the data connection waits at most 20 seconds.
                                passive = server(0).apply { soTimeout = 20_000 }
                                val port = passive.localPort
                                val reply = if (name == "EPSV") {
                                    "229 Entering Extended Passive Mode (|||$port|)"
                                } else {
                                    // The port is split into high and low bytes, so port 50000
                                    // ends in ",195,80" because 195*256+80 = 50000.
                                    val host = address.hostAddress.replace('.', ',')
                                    "227 Entering Passive Mode " +
                                        "($host,${port / 256},${port % 256})"
                                }
                                send(reply)
                            }
                            "NLST", "LIST" -> {
                                // The data connection is accepted, checked and closed without
                                // writing, so the client gets an empty listing.
                                val listener = passive
                                if (listener == null) {
                                    send("425 Use PASV")
                                } else {
                                    try {
                                        // The argument goes through the same name handling as an upload
                                        CameraFile("", argument, null, "").safeName
                                        // The result is unused; if this call throws, the handler
                                        // skips to 451.
                                        send("150 Opening data connection")
                                        val data = track(listener.accept())
                                        try {
                                            // The data connection must come from the same host as
                                            // the control connection.
                                            if (data.inetAddress != client.inetAddress) {
                                                throw IOException("IP mismatch")
                                            }
                                            data.soTimeout = 45_000
                                        } finally {
                                            close(data)
                                        }
                                        send("226 Complete")
                                    } catch (e: Exception) {
                                        status("Chyba přenosu · ${e.message}")
                                        send("451 Transfer failed")
                                    }
                                    // Each passive listener serves one transfer, whether it
                                    // succeeds or fails, so the client must send PASV again.
                                    close(listener)
                                    passive = null
                                }
                            }
                            "STOR" -> {
                                val listener = passive
                                if (listener == null) {
                                    send("425 Use PASV")
                                } else {
                                    try {
                                        val safe = CameraFile("", argument, null, "").safeName
                                        // "IMG.JPG" gives "jpg", which is allowed; a name with no
                                        // dot gives "" and gets 553 before any data connection is
                                        // accepted.
                                        val extension = safe.substringAfterLast('.', "").lowercase(Locale.ROOT)
                                        val allowed = setOf("jpg", "jpeg", "arw", "hif", "heif", "mp4")
                                        if (extension !in allowed) {
                                            send("553 Unsupported format")
                                        } else {
                                            send("150 Opening data connection")
                                            val data = track(listener.accept())
                                            try {
                                                if (data.inetAddress != client.inetAddress) {
                                                    throw IOException("IP mismatch")
                                                }
                                                data.soTimeout = 45_000
                                                status("Přijímám · $safe")
                                                // store reads the stream; the data socket is closed
                                                // only after it returns.
                                                val saved = store(safe, data.getInputStream())
                                                status((if (saved) "Uloženo" else "Již uloženo") + " · $safe")
                                            } finally {
                                                close(data)
                                            }
                                            send("226 Complete")
                                        }
                                    } catch (e: Exception) {
                                        status("Chyba přenosu · ${e.message}")
                                        send("451 Transfer failed")
                                    }
                                    close(listener)
                                    passive = null
                                }
                            }
                            else -> send("502 Not supported")
                            }
                        }
                    }
                }
                line = ByteArrayOutputStream()
            } else if (line.size() >= 1024) {
                return
            } else if (value != '\r'.code) {
                line.write(value)
            }
        }
        } finally {
            // Runs on every exit path, so a passive listener never outlives its session.
            close(passive)
        }
    }
}
