/*
 * Tests the FTP upload path end to end. The small Ftp client plays the uploading camera over
 * loopback against A1Receiver, whose save callback calls A1Activity's private save through
 * reflection, so accepted files land in the Gallery. serve() starts the receiver on a background
 * thread and returns the port it reports. Statuses arrive from that thread and collect in a
 * concurrent list that the test thread reads. The last two tests check how receiverNetworks
 * filters and orders interfaces, and how the A1Activity screen behaves with NetworkInterface
 * mocked statically, so the address list can change between refreshes.
 */
package com.rallerel.fotovideo

import android.view.View
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.lang.reflect.InvocationTargetException
import java.net.ConnectException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.Socket
import java.nio.file.Files
import java.util.Collections
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

/** The uploading camera: a plain FTP client on the loopback address. */
private class Ftp(port: Int) : Closeable {
    private val socket = Socket("127.0.0.1", port)
    private val reader = socket.getInputStream().bufferedReader()
    private val writer = socket.getOutputStream().bufferedWriter()
    /**
     * Read in the constructor, so creating an Ftp blocks until the server's first line arrives and
     * consumes it. Every later reply is read as exactly one line.
     */
    val greeting: String = reader.readLine()

    fun reply(): String = reader.readLine()

    /**
     * Each command gets one CRLF-terminated line out and one reply line back, so a multi-line
     * reply would put every later read out of step.
     */
    fun send(command: String): String {
        writer.write("$command\r\n"); writer.flush()
        return reply()
    }

    /** Uploads over EPSV or PASV and returns the replies to STOR. */
    fun upload(name: String, bytes: ByteArray, extended: Boolean = true): List<String> {
        val passive = send(if (extended) "EPSV" else "PASV")
        // EPSV replies carry the port between "|||" and "|". PASV replies end in ",p1,p2)" and
        // give p1*256+p2, so ",8,1)" becomes 2049. Only the port is taken, and the data socket
        // always goes to 127.0.0.1.
        val port = if (extended) Regex("\\|\\|\\|(\\d+)\\|").find(passive)!!.groupValues[1].toInt()
        else Regex(",(\\d+),(\\d+)\\)").find(passive)!!.groupValues.let { it[1].toInt() * 256 + it[2].toInt() }
        val started = send("STOR $name")
        // Any reply other than 150 returns at once without opening the data connection. The 553
        // assertion in the refusal test relies on this.
        if (!started.startsWith("150")) return listOf(started)
        // Closing the data socket through use marks the end of the file, and only after that does
        // the final transfer reply come.
        Socket("127.0.0.1", port).use { it.getOutputStream().write(bytes) }
        return listOf(started, reply())
    }

    override fun close() = socket.close()
}

@RunWith(RobolectricTestRunner::class)
class FtpTest {
    /**
     * Copy-on-write because the receiver adds statuses from the server thread while assertions
     * read them on the test thread.
     */
    private val statuses = CopyOnWriteArrayList<String>()
    private lateinit var receiver: A1Receiver
    private lateinit var server: Thread

    /** Runs A1Receiver on 127.0.0.1 with A1Activity's own save, and returns its port. */
    private fun serve(): Int {
        // Registers the MediaStore and document providers, so the reflected save has somewhere to
        // write.
        providers()
        val activity = Robolectric.buildActivity(A1Activity::class.java).setup().get()
        val save = A1Activity::class.java.getDeclaredMethod("save", String::class.java, InputStream::class.java)
            .apply { isAccessible = true }
        receiver = A1Receiver(InetAddress.getByName("127.0.0.1") as Inet4Address, "heslo123", statuses::add) { name, input ->
            try { save.invoke(activity, name, input) as Boolean } catch (e: InvocationTargetException) { throw e.cause!! }
        }
        val port = ArrayBlockingQueue<Int>(1)
        // serve(0) lets the system choose the port, and the callback hands the bound port to the
        // one-slot queue. runCatching keeps whatever serve throws from escaping the thread. The
        // first test judges the end of serving by join and isAlive.
        server = thread { runCatching { receiver.serve(0) { port.put(it) } } }
        // Waits up to 10 s for the port. If none arrives, !! fails the test.
        return port.poll(10, TimeUnit.SECONDS)!!
    }

    /**
     * Each photo gets its own temp folder. The seed fills the quantisation table, so seeds 1 and 2
     * give different bytes and the same seed gives the same bytes.
     */
    private fun photo(seed: Int): ByteArray = jpeg(File(Files.createTempDirectory("cam").toFile(), "p.jpg"), seed = seed).readBytes()

    @Test
    fun uploadedJpegsLandInTheGalleryOnceEach() {
        val port = serve()
        Ftp(port).use { ftp ->
            assertEquals("220 Acme A1", ftp.greeting)
            assertEquals("331 Password", ftp.send("USER a1"))
            assertEquals("230 Logged in", ftp.send("PASS heslo123"))
            assertEquals(listOf("150 Opening data connection", "226 Complete"), ftp.upload("DSC00001.JPG", photo(1)))
            // Takes the PASV branch, so both port parsings are exercised.
            assertEquals("226 Complete", ftp.upload("DSC00002.JPG", photo(2), extended = false).last())
            // Same name and same bytes as the first upload. The transfer still completes, but the
            // status says it was already saved and the gallery stays at 2 items.
            assertEquals("226 Complete", ftp.upload("DSC00001.JPG", photo(1)).last())
        }
        assertTrue(statuses.containsAll(listOf("Uloženo · DSC00001.JPG", "Uloženo · DSC00002.JPG", "Již uloženo · DSC00001.JPG")))
        assertEquals(2, Gallery(context).history().size)
        // After close, the server thread must end within 5 s and the port must refuse new
        // connections.
        receiver.close()
        server.join(5000)
        assertFalse(server.isAlive)
        assertTrue(runCatching { Socket("127.0.0.1", port) }.exceptionOrNull() is ConnectException)
    }

    @Test
    fun refusesWrongPasswordOtherFormatsAndTruncatedJpegs() {
        val port = serve()
        Ftp(port).use { ftp ->
            assertEquals("530 Login first", ftp.send("EPSV"))
            ftp.send("USER a1")
            ftp.send("PASS heslo123")
            // Refused at STOR, so no data connection is opened and the list has one reply.
            assertEquals(listOf("553 Unsupported format"), ftp.upload("notes.txt", "text".toByteArray()))
            val photo = photo(3)
            // jpeg() without a date ends in 0xFF 0xD9, so dropping the last two bytes removes the
            // end-of-image marker.
            assertEquals("451 Transfer failed", ftp.upload("cut.jpg", photo.copyOf(photo.size - 2)).last())
        }
        assertTrue(statuses.contains("Chyba přenosu · Neúplný JPEG"))
        // A second control connection, used only for the failed login.
        Ftp(port).use { ftp ->
            ftp.send("USER a1")
            assertEquals("530 Login incorrect", ftp.send("PASS jine"))
        }
        // The receiver reports the failed login just after its reply.
        waitUntil(5) { statuses.contains("Zkontrolujte jméno a heslo") }
        // Neither the refused upload nor the cut JPEG reached the gallery.
        assertEquals(0, Gallery(context).history().size)
        receiver.close()
    }

    @Test
    fun receiverNetworksKeepsLanInterfacesHotspotFirst() {
        fun network(name: String, address: String) = A1Network(name, InetAddress.getByName(address) as Inet4Address)
        val found = listOf(
            network("lo", "127.0.0.1"), network("rmnet_data0", "10.20.0.5"), network("tun0", "10.8.0.2"),
            network("eth0", "192.0.2.2"), network("eth1", "10.1.2.3"), network("eth2", "192.168.1.5"),
            network("wlan0", "192.168.1.5"), network("WLAN1", "172.16.0.2"),
            network("ap0", "192.168.43.1"), network("swlan0", "192.168.43.1"),
        )
        assertEquals(
            listOf("Hotspot · 192.168.43.1", "Wi-Fi / hotspot · 192.168.1.5", "Wi-Fi / hotspot · 172.16.0.2", "eth1 · 10.1.2.3"),
            receiverNetworks(found).map { it.label },
        )
    }

    /**
     * Mocks each interface with its name and a single address.
     */
    private fun interfaces(vararg found: Pair<String, String>): List<NetworkInterface> = found.map { (name, address) ->
        Mockito.mock(NetworkInterface::class.java).also {
            Mockito.`when`(it.name).thenReturn(name)
            Mockito.`when`(it.inetAddresses).thenReturn(Collections.enumeration(listOf(InetAddress.getByName(address))))
        }
    }

    @Test
    fun screenListsAddressesAndStartsAndStopsTheReceiver() {
        Mockito.mockStatic(NetworkInterface::class.java).use { mocked ->
            mocked.`when`<Any> { NetworkInterface.getNetworkInterfaces() }
                .thenAnswer { Collections.enumeration(interfaces("lo" to "127.0.0.1")) }
            val activity = Robolectric.buildActivity(A1Activity::class.java).setup().get()
            val hint = views<TextView>(activity).first { it.text.startsWith("Adresu") }
            val start = views<Button>(activity).first { it.text == "Spustit příjem" }
            // With only loopback present there is no usable address, so starting is disabled.
            assertEquals("Adresu hotspotu se nepodařilo rozpoznat.", hint.text)
            assertFalse(start.isEnabled)
            assertTrue(views<TextView>(activity).any { it.text == "Zapněte Wi-Fi nebo hotspot a obnovte adresy." })

            // Re-stubbed before the refresh click, which reads the interfaces again.
            mocked.`when`<Any> { NetworkInterface.getNetworkInterfaces() }
                .thenAnswer { Collections.enumeration(interfaces("eth1" to "10.1.2.3", "ap0" to "192.168.43.1")) }
            click(activity, "Obnovit adresy")
            assertTrue(hint.text.startsWith("Hotspot telefonu · 192.168.43.1"))
            val spinner = views<Spinner>(activity).single()
            assertEquals(View.VISIBLE, spinner.visibility)
            // Two usable addresses appear, and the spinner offers both.
            assertEquals(2, spinner.adapter.count)
            assertTrue(start.isEnabled)

            start.performClick()
            val password = activity.getSharedPreferences("ftp", 0).getString("secret", null)!!
            // The generated password is 12 characters drawn from lowercase letters without i, l
            // and o, plus digits 2 to 9.
            assertTrue(password.matches(Regex("[a-hj-km-np-z2-9]{12}")))
            val credentials = ReflectionHelpers.getField<TextView>(activity, "credentials")
            // The credentials show the hotspot address and port 2121.
            assertEquals("Host   192.168.43.1     Port   2121\nUser   a1     Heslo   $password", credentials.text.toString())
            assertEquals("Zastavit příjem", start.text)
            // Stopping clears the credentials and restores the start label.
            start.performClick()
            assertEquals("Spustit příjem", start.text)
            assertEquals("", credentials.text.toString())
            assertTrue(views<TextView>(activity).any { it.text == "Příjem vypnutý" })
        }
    }
}
