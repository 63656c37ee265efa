/*
 * Builds a code-only screen that receives photos from the camera over FTP on the local network and
 * also offers USB import. refresh lists the device's IPv4 addresses, filters them through
 * receiverNetworks and fills the spinner. begin takes the selected address, loads or creates a
 * stored password and runs an A1Receiver on its own thread, passing it report for status lines and
 * save for each received file. save streams the file into a Gallery import, with a size cap and a
 * JPEG completeness check. stop shuts the receiver down, and it runs before a refresh, before
 * opening import and in onStop.
 */
package com.rallerel.fotovideo

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.net.Inet4Address
import java.net.NetworkInterface
import java.security.SecureRandom
import java.util.Collections

/**
 * A non-null receiver means receiving is active, and the start button toggles on that. hosts lines
 * up index for index with the spinner items, because both come from the same usable list.
 */
class A1Activity : Activity() {
    private lateinit var addresses: Spinner
    private lateinit var start: Button
    private lateinit var credentials: TextView
    private lateinit var log: TextView
    private lateinit var networkHint: TextView
    private var receiver: A1Receiver? = null
    private var hosts = emptyList<Inet4Address>()

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Blocks screenshots and insecure displays, since the credentials line shows the FTP
        // password in plain text.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val pad = (18 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
            setBackgroundColor(Color.rgb(13, 23, 32))
        }
        setSafeContent(ScrollView(this).apply { addView(root) })
        label(this, root, "Northlight   /   FotoVideo", 14f)
        label(this, root, "Sony α1   ·   ILCE-1", 27f)
        A1Update(this, root).check()
        label(this, root, "01    Wi-Fi při focení", 20f)
        label(
            this, root,
            "Připojte α1 k hotspotu mobilu nebo oba přístroje ke stejné soukromé Wi-Fi. FTP přenáší heslo i snímky bez šifrování."
        )
        // Stays empty until refresh runs from onStart.
        networkHint = label(this, root, "")
        addresses = Spinner(this)
        root.addView(addresses)
        action(this, root, "Obnovit adresy") { stop(); refresh() }
        start = action(this, root, "Spustit příjem") { if (receiver == null) begin() else stop() }
        credentials = label(this, root, "", 18f)
        log = label(this, root, "Příjem vypnutý")
        label(
            this, root,
            "Sony → Network → FTP Transfer → FTP Transfer Func.\n" +
                "Wireless LAN · Passive Mode ON · Secure Protocol OFF · adresář /\n" +
                "FTP Function ON · Auto FTP Transfer ON\n" +
                "Pro první test nastavte JPEG. Nechte tuto obrazovku otevřenou."
        )
        label(this, root, "02    USB po focení", 20f)
        label(
            this, root,
            "V α1 nastavte USB Connection Mode na MTP. Připojte datový kabel a povolte přístup. Otevření importu ukončí příjem Wi-Fi."
        )
        action(this, root, "USB · vyhledat fotoaparát") { openImport(true) }
        action(this, root, "Moje importy a karta") { openImport(false) }
    }

    private fun label(activity: A1Activity, parent: LinearLayout, text: String, size: Float = 16f) =
        TextView(activity).also {
            it.text = text; it.textSize = size; it.setPadding(0, 14, 0, 14)
            // Text of size 20 or more is a heading and gets the accent colour, so the 27f title
            // and the 20f section headers are teal and body text is white.
            it.setTextColor(if (size >= 20f) 0xFF62E4CD.toInt() else Color.WHITE)
            parent.addView(it)
        }

    private fun action(activity: A1Activity, parent: LinearLayout, text: String, run: () -> Unit) =
        Button(activity).also { it.text = text; it.isAllCaps = false; it.setOnClickListener { run() }; parent.addView(it) }

    private fun openImport(usb: Boolean) {
        // Stops Wi-Fi receiving first, as the on-screen text warns, so the FTP server doesn't run
        // while the import screen is open.
        stop()
        startActivity(Intent(this, ImportActivity::class.java).putExtra("a1Usb", usb))
    }

    override fun onStart() {
        super.onStart()
        refresh()
    }

    private fun refresh() {
        // Failures are caught per interface and for the whole listing. One unreadable interface
        // contributes nothing, and a total failure leaves an empty list that disables the start
        // button.
        val found = runCatching {
            Collections.list(NetworkInterface.getNetworkInterfaces()).flatMap { network ->
                runCatching {
                    Collections.list(network.inetAddresses)
                        .filterIsInstance<Inet4Address>()
                        .map { A1Network(network.name, it) }
                }.getOrDefault(emptyList())
            }
        }.getOrDefault(emptyList())
        val usable = receiverNetworks(found)
        hosts = usable.map { it.address }
        // The hint uses the rank of the first usable entry: 0 gives the hotspot text, 1 the Wi-Fi
        // text, and anything else, including no entry, the failure text.
        networkHint.text = when (usable.firstOrNull()?.rank) {
            0 -> "Hotspot telefonu · ${hosts.first().hostAddress}\nFotoaparát připojte k názvu sítě z nastavení hotspotu."
            1 -> "Wi-Fi nebo hotspot · ${hosts.first().hostAddress}\nAndroid zde neuvádí název sítě. Ověřte adresu podle výchozí brány v připojeném zařízení."
            else -> "Adresu hotspotu se nepodařilo rozpoznat."
        }
        // The spinner is shown only when there is a real choice or the first entry has rank 2.
        addresses.visibility = when {
            usable.size > 1 || usable.firstOrNull()?.rank == 2 -> View.VISIBLE
            else -> View.GONE
        }
        addresses.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            usable.map { it.label },
        )
        log.text = "Příjem vypnutý"; start.isEnabled = hosts.isNotEmpty()
        if (hosts.isEmpty()) log.text = "Zapněte Wi-Fi nebo hotspot a obnovte adresy."
    }

    private fun begin() {
        // With nothing selected the position is -1, getOrNull returns null and begin does nothing.
        val address = hosts.getOrNull(addresses.selectedItemPosition) ?: return
        val prefs = getSharedPreferences("ftp", MODE_PRIVATE)
        // The password is made once, stored in private preferences and reused on every later
        // start. It has 12 characters from a 31-letter alphabet that leaves out i, l, o, 0 and 1.
        val password = prefs.getString("secret", null) ?: run {
            val characters = "abcdefghjkmnpqrstuvwxyz23456789"
            val random = SecureRandom()
            buildString { repeat(12) { append(characters[random.nextInt(characters.length)]) } }
                .also { prefs.edit().putString("secret", it).apply() }
        }
        // Declared before report so that report can compare the live receiver with the one it was
        // created for.
        lateinit var server: A1Receiver

        // Prepends a message to the log, keeping at most four lines, while this server is still active.
        fun report(message: String) = runOnUiThread {
            if (receiver === server) log.text =
                (listOf(message) + log.text.lines()).take(4).joinToString("\n")
        }

        server = A1Receiver(address, password, ::report, ::save)
        receiver = server
        // Keeps the screen on while receiving; stop clears the flag.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        addresses.isEnabled = false; start.text = "Zastavit příjem"; log.text = "Spouštím…"
        credentials.text = "Host   ${address.hostAddress}     Port   2121\nUser   a1     Heslo   $password"
        // serve blocks, so it runs off the UI thread. An error is shown only if this server is
        // still the current one, so errors from a stopped or replaced server are dropped.
        Thread {
            try {
                server.serve { report("Čekám na α1") }
            } catch (error: Exception) {
                runOnUiThread {
                    if (receiver === server) { stop(); log.text = "Chyba · ${error.message}" }
                }
            }
        }.start()
    }

    private fun save(name: String, input: InputStream): Boolean {
        val file = CameraFile(name, name, null, "Sony ILCE-1 / FTP")
        // At most 8 GiB and at most half of the free cache space minus a 32 MiB reserve.
        val limit = minOf(8L * 1024 * 1024 * 1024, (cacheDir.usableSpace - 32L * 1024 * 1024) / 2)
        val source = object : Source {
            override fun list() = listOf(file)
            override fun copy(item: CameraFile, destination: File) {
                FileOutputStream(destination).use { output ->
                    val buffer = ByteArray(128 * 1024); var total = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        if (total > limit) throw IOException("Nedostatek místa nebo více než 8 GiB")
                        output.write(buffer, 0, read)
                    }
                }
                // Only .jpg and .jpeg files get the marker check; other files are kept exactly as
                // received.
                if (item.extension !in listOf("jpg", "jpeg")) return
                // A complete JPEG starts with the SOI marker and ends with the EOI marker.
                RandomAccessFile(destination, "r").use { photo ->
                    require(photo.length() > 4 && photo.readUnsignedShort() == 0xFFD8)
                    photo.seek(photo.length() - 2)
                    require(photo.readUnsignedShort() == 0xFFD9) { "Neúplný JPEG" }
                }
            }

            // Closes nothing; the input stream is left to the caller.
            override fun close() = Unit
        }
        // save returns the second value of the pair that import returns.
        return Gallery(this).import(source, file, ImportOptions(Clock(), emptyList(), "")).second
    }

    private fun stop() {
        // Works even when no receiver is running, so onStop, refresh and openImport can all call
        // it unconditionally.
        receiver?.close(); receiver = null
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        addresses.isEnabled = true; credentials.text = ""; start.text = "Spustit příjem"
        log.text = "Příjem vypnutý"
    }

    /**
     * Receiving ends whenever the activity is no longer visible, which is why the instructions say
     * to keep the screen open.
     */
    override fun onStop() { stop(); super.onStop() }
}
