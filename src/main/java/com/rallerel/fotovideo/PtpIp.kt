/*
 * Talks to a camera over PTP/IP on a command and an event TCP connection. connect does both
 * handshakes, starts a daemon thread that drains events and opens a session before it returns.
 * list and copy go through command, which holds a lock while it sends one request and reads that
 * request's data and response packets from the shared input. close ends the session and shuts both
 * sockets.
 */
package com.rallerel.fotovideo

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import kotlin.concurrent.thread

class PtpIp private constructor(private val link: Socket, private val events: Socket) : Source {

    private val input = DataInputStream(link.getInputStream().buffered())
    /**
     * Object info by handle, pruned on each list call to the handles the camera still reports.
     */
    private val cache = mutableMapOf<Int, CameraFile>()
    private var sequence = 0
    private var session = false

    override fun list(): List<CameraFile> {
        val handles = data(OP_GET_HANDLES, -1, 0, 0)
        val count = handles.int
        // The reply is a count followed by exactly that many 4-byte handles, so a count of 3 needs
        // 12 more bytes.
        require(count in 0..250_000 && handles.remaining() == count * 4)
        val keep = hashSetOf<Int>()
        return (0 until count).mapNotNull { _ ->
            val handle = handles.int
            keep += handle
            val item = cache[handle] ?: info(handle).also {
                // Items whose size reads as exactly 0 are not cached, so their info is fetched
                // again on the next list call.
                if (it.bytes == null || it.bytes != 0L) cache[handle] = it
            }
            item.takeIf { it.kind != null }
        }.also { cache.keys.retainAll(keep) }
    }

    override fun copy(item: CameraFile, destination: File) {
        val handle = item.key.toInt()
        // Copies only if fresh info for the handle still equals the given item.
        check(info(handle) == item)
        destination.outputStream().buffered().use { output ->
            command(OP_GET_OBJECT, output, handle)
        }
    }

    private fun info(handle: Int): CameraFile {
        val data = data(OP_GET_OBJECT_INFO, handle)
        // The size at offset 8 is read as unsigned, and 0xffffffff becomes null.
        val bytes = data.getInt(8).toLong() and 0xffff_ffffL
        data.position(52)
        // The name at offset 52 is a one-byte count of UTF-16LE units followed by those units. A
        // count of 9 reads 18 bytes, and trailing NULs are trimmed.
        val length = data.get().toInt() and 0xff
        val bytes16 = ByteArray(length * 2)
        data.get(bytes16)
        return CameraFile(
            key = "$handle", name = String(bytes16, Charsets.UTF_16LE).trimEnd('\u0000'),
            bytes = bytes.takeUnless { it == 0xffff_ffffL }, source = "PTP/IP"
        )
    }

    /**
     * The in-memory sink limits the data phase to 8 MiB.
     */
    private fun data(operation: Int, vararg arguments: Int): ByteBuffer {
        val output = ByteArrayOutputStream()
        command(operation, output, *arguments)
        return ByteBuffer.wrap(output.toByteArray()).order(ByteOrder.LITTLE_ENDIAN)
    }

    // Kommandos werden seriell abgearbeitet.
    @Synchronized private fun command(operation: Int, sink: OutputStream?, vararg arguments: Int) {
        // The request body is a 4-byte data-phase field, the operation, the id and 4 bytes per
        // argument, so one argument gives a 22-byte packet.
        val xid = sequence++
        send(link, 6, buffer(10 + arguments.size * 4).putInt(1).putShort(operation.toShort()).putInt(xid).apply { arguments.forEach { putInt(it) } })
        var total: Long? = null
        var received = 0L
        var terminated = false
        while (!Thread.currentThread().isInterrupted) {
            val header = read(input, 8)
            val length = header.int.toLong() and 0xffff_ffffL
            require(8 <= length && length < (1L shl 32))
            when (val type = header.int) {
                9 -> {
                    // Type 9 carries the id and an 8-byte total, where -1 allows any size.
                    require(length == 20L && total == null && sink != null)
                    val start = read(input, 12)
                    require(start.int == xid)
                    total = start.long.also { require(it >= -1) }
                }
                10, 12 -> {
                    require(!terminated && total != null && length >= 12 && sink != null && read(input, 4).int == xid)
                    // The payload is the length minus the header and id. A length of 200012 gives
                    // 200000 bytes, copied in three 64 KiB windows and one of 3392. Type 12 ends
                    // the data phase.
                    var remaining = length - 12
                    received += remaining
                    require(received <= (1L shl 39) && (total == -1L || received <= total))
                    if (sink is ByteArrayOutputStream) require(received <= 8 shl 20)
                    val buffer = ByteArray(64 shl 10)
                    while (remaining > 0) {
                        if (Thread.currentThread().isInterrupted) throw InterruptedIOException()
                        val window = minOf(remaining, buffer.size.toLong()).toInt()
                        input.readFully(buffer, 0, window)
                        sink.write(buffer, 0, window)
                        remaining -= window
                    }
                    if (type == 12) terminated = true
                }
                7 -> {
                    // A response is 14 to 34 bytes: header, 2-byte code, id and up to five
                    // arguments. All of it is read so the stream stays aligned.
                    require(14 <= length && length < 35)
                    val response = read(input, (length - 8).toInt())
                    val code = response.short.toInt() and 0xffff
                    check(response.int == xid && code == 0x2001) { "PTP 0x${code.toString(16)}" }
                    // With a sink, the data phase must have ended and must match the announced
                    // total.
                    check(sink == null || (terminated && (total == received || total == -1L)))
                    return
                }
                13 -> {
                    require(length == 8L)
                    send(link, 14, buffer(0))
                }
                else -> throw IOException("PTP/IP packet $type")
            }
        }
        throw InterruptedIOException()
    }

    companion object {
        private const val OP_GET_HANDLES = 0x1007
        private const val OP_GET_OBJECT_INFO = 0x1008
        private const val OP_GET_OBJECT = 0x1009
        private const val OP_CLOSE_SESSION = 0x1003

        // Nur numerische, lokale Adressen (site-/link-local oder Loopback) sind zulässig.
        fun connect(ip: String, guid: UUID, port: Int = 15740, open: () -> Socket = { Socket() }): PtpIp {
            require(ip.matches(Regex("""\d{1,3}(\.\d{1,3}){3}""")))
            val address = InetAddress.getByName(ip)
            require(address.isSiteLocalAddress || address.isLinkLocalAddress || address.isLoopbackAddress)
            val command = open()
            var event: Socket? = null
            try {
                command.connect(InetSocketAddress(address, port), 5_000)
                command.soTimeout = 15_000
                event = open()
                val connection = PtpIp(command, event)
                val name = "Example\u0000".toByteArray(Charsets.UTF_16LE)
                // The body is the GUID as two longs, the name and a 32-bit version, which is 20
                // bytes besides the name.
                connection.send(command, 1, buffer(20 + name.size).putLong(guid.mostSignificantBits).putLong(guid.leastSignificantBits).put(name).putInt(0x1_0000))
                // The first int of the acknowledgment is echoed in the event-socket request.
                val accepted = connection.packet(connection.input, 2)
                event.connect(InetSocketAddress(address, port), 5_000)
                event.soTimeout = 10_000
                connection.send(event, 3, buffer(4).putInt(accepted.int))
                // This is read unbuffered so that no bytes past this packet are taken before the
                // drain thread opens its own stream.
                connection.packet(DataInputStream(event.getInputStream()), 4)
                // Ab hier darf kein Timeout den einzigen Eventleser mit halbem Paket beenden.
                event.soTimeout = 0
                connection.drainEvents(event)
                connection.command(0x1002, null, 1)
                connection.session = true
                return connection
            } catch (error: Exception) {
                command.close()
                event?.close()
                throw error
            }
        }

        private fun buffer(size: Int) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
    }

    /**
     * Sends an 8-byte length-and-type header plus the body bytes before the body's position, all
     * in one write.
     */
    private fun send(socket: Socket, type: Int, body: ByteBuffer) =
        socket.getOutputStream().write(buffer(8 + body.position()).putInt(8 + body.position()).putInt(type).put(body.array(), 0, body.position()).array())

    private fun read(stream: DataInputStream, bytes: Int): ByteBuffer {
        require(bytes in 0..(8 shl 20))
        return buffer(bytes).also { stream.readFully(it.array()) }
    }

    private fun packet(stream: DataInputStream, type: Int): ByteBuffer {
        val header = read(stream, 8)
        val length = header.int
        check(8 <= length && length <= (64 shl 10) && header.int == type) { "PTP/IP handshake" }
        return read(stream, length - 8)
    }

    /**
     * Discards every event and answers type 13 with type 14. Any error or end of stream closes the
     * event socket and ends the thread.
     */
    private fun drainEvents(socket: Socket) = thread(name = "FotoVideo-events", isDaemon = true) {
        try {
            val input = DataInputStream(socket.getInputStream())
            while (!socket.isClosed) {
                val header = read(input, 8)
                val length = header.int
                val type = header.int
                require(8 <= length && length <= (64 shl 10))
                read(input, length - 8)
                if (type == 13) send(socket, 14, buffer(0))
            }
        } catch (_: Exception) {
            socket.close()
        }
    }

    override fun close() {
        // Close-session runs only with an open session, an open link and no interrupt, under a 1.2
        // s timeout. Its failures are ignored, and both sockets close regardless.
        if (session && !link.isClosed && !Thread.currentThread().isInterrupted)
            runCatching { link.soTimeout = 1_200; command(OP_CLOSE_SESSION, null) }
        session = false; events.close(); link.close()
    }
}
