/*
 * Stand-in for a camera that speaks PTP/IP, written from PtpIp's own packets: a responder on
 * 127.0.0.1 (TCP 15740 by default) that serves the files of a folder of this machine. It answers
 * the init command and init event handshakes, OpenSession (0x1002), GetObjectHandles (0x1007),
 * GetObjectInfo (0x1008, with size and file name), GetObject (0x1009, start, data and end packets)
 * and CloseSession (0x1003); any other operation, or an unknown handle, gets an error response.
 * Files are listed anew on every GetObjectHandles, so files added later appear with new handles.
 * Start: PtpIpCamera(folder).start(); close() stops it.
 */
package com.rallerel.fotovideo.stubs

import java.io.Closeable
import java.io.DataInputStream
import java.io.File
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread

open class PtpIpCamera(private val folder: File, private val port: Int = 15740) : Closeable {
    private val server = ServerSocket()
    private val handles = mutableMapOf<String, Int>()
    private val sockets = mutableListOf<Socket>()

    /** True between OpenSession and CloseSession. */
    @Volatile var session = false
        private set

    fun start(): PtpIpCamera {
        server.reuseAddress = true
        server.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
        thread(isDaemon = true, name = "ptpip-camera") {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                synchronized(sockets) { sockets += socket }
                thread(isDaemon = true) { runCatching { socket.use { connection(it) } } }
            }
        }
        return this
    }

    override fun close() {
        server.close()
        synchronized(sockets) { sockets.forEach { runCatching { it.close() } } }
    }

    /** The byte count that GetObject announces before sending the file. */
    protected open fun announced(file: File): Long = file.length()

    private fun buffer(size: Int) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)

    private fun send(out: OutputStream, type: Int, body: ByteArray = ByteArray(0)) {
        out.write(buffer(8).putInt(8 + body.size).putInt(type).array() + body)
        out.flush()
    }

    private fun files(): List<Pair<Int, File>> = synchronized(handles) {
        folder.listFiles().orEmpty().filter { it.isFile }.sortedBy { it.name }
            .map { handles.getOrPut(it.name) { handles.size + 1 } to it }
    }

    private fun connection(socket: Socket) {
        val input = DataInputStream(socket.getInputStream())
        val out = socket.getOutputStream()
        while (true) {
            val header = buffer(8).also { input.readFully(it.array()) }
            val length = header.int
            val type = header.int
            val body = buffer(length - 8).also { input.readFully(it.array()) }
            when (type) {
                // Init command request: answer with connection number 1, a GUID and a name.
                1 -> send(out, 2, buffer(4 + 16 + 12).putInt(1).put(ByteArray(16)).put("Cam\u0000".toByteArray(Charsets.UTF_16LE)).array())
                // Init event request: acknowledge, then keep the event connection open and quiet.
                3 -> send(out, 4)
                6 -> operation(out, body.apply { int }.short.toInt() and 0xffff, body.int, body)
                13 -> send(out, 14)
            }
        }
    }

    private fun respond(out: OutputStream, code: Int, xid: Int) = send(out, 7, buffer(6).putShort(code.toShort()).putInt(xid).array())

    private fun data(out: OutputStream, xid: Int, total: Long, payload: ByteArray) {
        send(out, 9, buffer(12).putInt(xid).putLong(total).array())
        send(out, 12, buffer(4).putInt(xid).array() + payload)
    }

    private fun operation(out: OutputStream, code: Int, xid: Int, arguments: ByteBuffer) {
        val ok = 0x2001
        when (code) {
            0x1002 -> { session = true; respond(out, ok, xid) }
            0x1003 -> { session = false; respond(out, ok, xid) }
            0x1007 -> {
                val list = files()
                val payload = buffer(4 + 4 * list.size).putInt(list.size).apply { list.forEach { putInt(it.first) } }.array()
                data(out, xid, payload.size.toLong(), payload)
                respond(out, ok, xid)
            }
            0x1008, 0x1009 -> {
                val handle = arguments.int
                // 0x2009: Invalid_ObjectHandle.
                val file = files().firstOrNull { it.first == handle }?.second ?: return respond(out, 0x2009, xid)
                if (code == 0x1008) {
                    val name = (file.name + "\u0000").toByteArray(Charsets.UTF_16LE)
                    val info = buffer(53 + name.size + 3).putInt(0, 0x10001).putInt(8, file.length().toInt())
                    info.position(52)
                    info.put((name.size / 2).toByte()).put(name)
                    data(out, xid, info.capacity().toLong(), info.array())
                } else {
                    data(out, xid, announced(file), file.readBytes())
                }
                respond(out, ok, xid)
            }
            // 0x2005: Operation_Not_Supported.
            else -> respond(out, 0x2005, xid)
        }
    }
}
