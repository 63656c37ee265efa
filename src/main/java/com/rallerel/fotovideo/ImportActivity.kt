/*
 * Imports photos and videos from an external camera source into the app's gallery. The source can
 * be a USB device, a PTP/IP camera on the local network, a document tree or hand-picked documents.
 * Each button ends in connect(), which reads the clock, filter and note fields on the UI thread,
 * then runs the listing and import on a single-thread executor through work(). A generation
 * counter, bumped by cancel(), makes older workers drop their status messages. The field active
 * holds a listed source while the selection dialog owns it, until that dialog starts an import or
 * is cancelled. A history dialog opens per-item actions such as export, sharing, rotation and
 * deletion.
 */
package com.rallerel.fotovideo

import android.Manifest
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import java.net.Socket
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Builds its whole UI in code: each helper appends a view to screen, so the order of calls in
 * onCreate is the on-screen order.
 */
class ImportActivity : ComponentActivity() {
    /**
     * Label language comes from the launching intent; Czech is used unless the extra "cs" is
     * false.
     */
    private val cs by lazy { intent.getBooleanExtra("cs", true) }
    private val gallery by lazy { Gallery(applicationContext) }
    /**
     * Created on first use, which is the gpsCount() call in onCreate. Its callback shows accuracy
     * truncated to whole metres, so an accuracy of 7.9 reads "±7 m".
     */
    private val gps: GpsTrack by lazy {
        GpsTrack(applicationContext) {
            gpsInfo.text = "GPS ±${it.accuracy.toInt()} m · ${gpsCount()}"
        }
    }
    private val usb by lazy { getSystemService(UsbManager::class.java) }
    /**
     * There is only one worker thread, so a close queued by cancel() runs only after the running
     * task has returned.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Action of the broadcast that carries USB permission results. It is registered as not
     * exported and the PendingIntent is limited to this package.
     */
    private val usbPermissionAction by lazy { "$packageName.fotovideo.USB" }
    /**
     * One tab-separated record per line. If the asset is missing or unreadable the list is empty,
     * so search shows 0 and USB detection relies on interface classes alone.
     */
    private val cameraRegistry by lazy {
        runCatching { assets.open("cameras.tsv").bufferedReader().use { it.readLines() } }.getOrDefault(emptyList())
    }

    private lateinit var status: TextView
    private lateinit var gpsInfo: TextView
    private lateinit var note: EditText
    private lateinit var zone: EditText
    private lateinit var adjust: EditText
    private lateinit var locate: CheckBox
    private lateinit var filter: Spinner
    private lateinit var watch: CheckBox
    private lateinit var screen: LinearLayout
    /**
     * Source owned by the open selection dialog. The dialog's callbacks compare identity against
     * it to tell whether a cancel already released the source.
     */
    private var active: Source? = null
    @Volatile
    private var generation = 0
    private var task: Future<*>? = null
    /**
     * Item and JSON flag waiting for the save picker to return.
     */
    private var export: Pair<Item, Boolean>? = null
    /**
     * True between onStart and onStop; startGps() does nothing outside that window.
     */
    private var foreground = false
    /**
     * Device whose permission request is pending. Picking another device before the answer arrives
     * replaces it.
     */
    private var waiting: UsbDevice? = null

    /**
     * An empty pick is ignored. Individually chosen documents never use watch mode.
     */
    private val chooseFiles = registerForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { if (it.isNotEmpty()) connect(false) { Documents(contentResolver, it) } }
    /**
     * tree is null when the user backs out. A chosen tree honours the watch checkbox.
     */
    private val chooseTree = registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { tree -> tree?.let { connect(watch.isChecked) { Documents(contentResolver, emptyList(), it) } } }
    private val save = registerForActivityResult(
        ActivityResultContracts.CreateDocument("*/*")
    ) { uri ->
        val item = export.also { export = null }
        if (uri != null && item != null) work { show ->
            // item.second is true for the "Export JSON" action and false for "Save copy".
            gallery.export(item.first, uri, item.second)
            show(localize("Uloženo", "Saved"))
        }
    }
    /**
     * The grant result is not inspected; startGps() checks the permission again and resets the
     * checkbox if it is still denied.
     */
    private val location = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        if (locate.isChecked) startGps()
    }
    private val permission = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            // Clearing waiting makes a repeated broadcast a no-op. The decision rests on
            // hasPermission, not on the intent's extras.
            val d = waiting ?: return
            waiting = null
            if (usb.hasPermission(d)) openUsb(d)
            else status.text = localize("USB nepovoleno", "USB not allowed")
        }
    }

    private fun localize(czech: String, english: String) = if (cs) czech else english

    /**
     * Padding is given in raw pixels, not dp.
     */
    private fun text(value: String, size: Float = 16f) = TextView(this).also {
        it.text = value
        it.textSize = size
        it.setPadding(8, 12, 8, 12)
        screen.addView(it)
    }
    private fun button(czech: String, english: String, run: () -> Unit) {
        val b = Button(this)
        b.isAllCaps = false
        b.text = localize(czech, english)
        b.setOnClickListener { run() }
        screen.addView(b)
    }
    private fun checkBox(czech: String, english: String) = CheckBox(this).also {
        it.text = localize(czech, english)
        screen.addView(it)
    }
    private fun field(czech: String, english: String) = EditText(this).also {
        it.hint = localize(czech, english)
        it.isSingleLine = true
        screen.addView(it)
    }

    private fun gpsCount() = localize("Bodů za 24 h", "Fixes in 24 h") + " · ${gps.snapshot().size}"

    /**
     * check() throws when fine location is not granted. That or any failure in gps.start() lands
     * in the catch.
     */
    private fun startGps() {
        if (!foreground) return
        try {
            check(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            gps.start()
            gpsInfo.text = localize("Čekám na GPS…", "Waiting for GPS…")
        } catch (_: Throwable) {
            // Unchecking fires the checkbox listener synchronously, which stops GPS and writes the
            // fix count. The hint set next then overwrites that text.
            locate.isChecked = false
            gpsInfo.text = localize(
                "Povolte přesnou polohu a zapněte GPS.",
                "Allow precise location and enable GPS."
            )
        }
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Registered first, so a permission answer for the a1Usb auto-open can be delivered.
        ContextCompat.registerReceiver(
            this,
            permission,
            IntentFilter(usbPermissionAction),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        screen = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // 18 dp converted to pixels; at density 2.625 this is 47 px.
            val pad = (18 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
        }
        setSafeContent(ScrollView(this).also { it.addView(screen) })

        text("FotoVideo", 27f)
        text(
            localize(
                "Externí fotoaparát · originály zůstanou na kartě.",
                "External camera · originals stay on the card."
            )
        )
        status = text(localize("Vyberte zdroj.", "Select a source.")).also {
            it.setTextColor(Color.CYAN)
        }
        button("Moje importy · galerie a metadata", "My imports · gallery and metadata") { history() }
        // Spinner positions 0–4 are passed unchanged as the filter type to accepted(), so the list
        // order must match what accepted() expects.
        filter = Spinner(this).also {
            it.adapter = ArrayAdapter(
                this, android.R.layout.simple_spinner_dropdown_item, listOf(
                    localize("Všechny formáty", "All formats"),
                    localize("Jen JPEG", "JPEG only"),
                    localize("Jen RAW", "RAW only"),
                    localize("Jen video", "Video only"),
                    localize("Fotografie včetně RAW", "Photos including RAW")
                )
            )
            screen.addView(it)
        }
        watch = checkBox(
            "Jen nové soubory · sledovat do zastavení",
            "Watch new files only until stopped"
        )
        button("USB · PTP / MTP", "USB · PTP / MTP") { devices() }
        button("Wi-Fi / Ethernet · PTP/IP", "Wi-Fi / Ethernet · PTP/IP") { network() }
        button(
            "Karta nebo složka · včetně podsložek",
            "Card or folder · include subfolders"
        ) { chooseTree.launch(null) }
        button("Vybrat jednotlivé soubory", "Select individual files") { chooseFiles.launch(arrayOf("*/*")) }
        // cancel() bumps the generation, so late messages from the stopped worker never replace
        // "Stopping…".
        button("Zastavit přenos", "Stop transfer") {
            cancel()
            status.text = localize("Zastavování…", "Stopping…")
        }

        text(localize("Externí EXIF · před zahájením importu", "External EXIF · before importing"), 20f)
        note = field("Akce, fotograf nebo poznámka", "Event, photographer or note")
        zone = field("Offset fotoaparátu, např. +01:00", "Camera UTC offset, e.g. +01:00")
        // The keyboard allows signed digits only; connect() still rejects anything toLong() cannot
        // parse.
        adjust = field("Přičíst k času snímku ± sekundy", "Add ± seconds to shot time").apply {
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or
                android.text.InputType.TYPE_NUMBER_FLAG_SIGNED
        }
        text(
            localize(
                "Offset vyplňte jen pro známé pásmo snímku. Údaj EXIF má přednost. Telefon musí být u fotoaparátu.",
                "Only supply a known offset. EXIF takes priority. Keep your phone with the camera."
            )
        )
        locate = checkBox(
            "Zaznamenávat GPS na této obrazovce",
            "Record GPS while this screen is visible"
        )
        gpsInfo = text(gpsCount())
        // Unchecking stops recording. Checking starts at once when fine location is granted;
        // otherwise it asks for both permissions, and the result callback starts GPS if the box is
        // still checked.
        locate.setOnCheckedChangeListener { _, checked ->
            when {
                !checked -> {
                    gps.stop()
                    gpsInfo.text = gpsCount()
                }
                checkSelfPermission(
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED -> startGps()
                else -> location.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    )
                )
            }
        }
        text(
            localize(
                "Při importu se použije uložená stopa z posledních 24 h. Místo importu se nepoužije místo chybějící polohy snímku.",
                "Imports use stored fixes from the last 24 h. Import location never substitutes for missing capture location."
            )
        )
        button("Vymazat stopu GPS", "Clear GPS track") {
            confirm(
                localize(
                    "Smazat stopu? Hotová metadata zůstanou.",
                    "Clear track? Existing metadata stays."
                )
            ) {
                // Unchecking first stops recording, so no new fix is added while the track is
                // being cleared.
                locate.isChecked = false
                gps.clear()
                gpsInfo.text = gpsCount()
            }
        }
        button("Hledat model fotoaparátu", "Search camera models") { search() }
        button("Domů", "Home") { finish() }
        // Only on a fresh start, not after recreation, so a restored activity does not reopen the
        // device list. post() defers it until onCreate has returned.
        if (state == null && intent.getBooleanExtra("a1Usb", false)) {
            screen.post { devices() }
        }
    }

    private fun confirm(message: String, run: () -> Unit) {
        AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ -> run() }
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    /**
     * Matching ignores case and punctuation on both sides, so "EOS R5" finds a record containing
     * "EOS-R5". An empty query matches every record, because contains("") is true.
     */
    private fun search() {
        val input = EditText(this).apply { hint = "EOS R5, GFX, IQ4, 04a9:32f4…" }
        AlertDialog.Builder(this)
            .setTitle(localize("Přehled modelů", "Camera reference") + " · ${cameraRegistry.size}")
            .setMessage(
                localize(
                    "PTP = známé USB ID. LibRaw = formát. gPhoto = záznam knihovny. Funkčnost ověřte připojením.",
                    "PTP = known USB ID. LibRaw = format. gPhoto = library listing. Test with your camera."
                )
            )
            .setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val query = input.text.toString().normalize()
                val matches = cameraRegistry.filter { it.normalize().contains(query) }
                AlertDialog.Builder(this)
                    .setTitle(localize("Záznamů", "Records") + " · ${matches.size}")
                    .setItems(matches.map { it.replace("\t", " · ") }.toTypedArray(), null)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            }.show()
    }

    /**
     * Lowercases and drops everything but a–z and 0–9, so "04A9:32F4" becomes "04a932f4". Tabs
     * vanish as well, so a query can match across columns.
     */
    private fun String.normalize() = lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]"), "")

    /**
     * The USB ID is four lowercase hex digits per part: vendor 1193 and product 12788 give
     * "04a9:31f4". A registry hit needs a tab on both sides, so the ID must sit in a middle
     * column.
     */
    private fun devices() {
        // Still-image or vendor-specific interfaces, or a USB ID listed in the camera registry.
        val found = usb.deviceList.values.filter { d ->
            val id = "%04x:%04x".format(d.vendorId, d.productId)
            (0 until d.interfaceCount).any {
                // USB interface class 6 is Still Image (PTP) and 255 is vendor-specific.
                d.getInterface(it).interfaceClass in listOf(6, 255)
            } || cameraRegistry.any { it.contains("\t$id\t") }
        }
        if (found.isEmpty()) {
            status.text = localize(
                "USB fotoaparát nenalezen. Pro disk nebo čtečku zvolte složku.",
                "No USB camera. Choose a folder for disks or card readers."
            )
            return
        }
        val labels = found.map { d ->
            val id = "%04x:%04x".format(d.vendorId, d.productId)
            // Up to three registry model names, taken from each record's first column. The text is
            // empty when the ID is not listed.
            val model = cameraRegistry.filter { it.contains("\t$id\t") }
                .take(3).joinToString(" / ") { it.substringBefore('\t') }
            "${d.productName ?: "USB"} · $id\n$model"
        }
        AlertDialog.Builder(this).setTitle("USB · PTP / MTP").setItems(labels.toTypedArray()) { _, which ->
            val d = found[which]
            // Without permission, the system answers through the usbPermissionAction broadcast,
            // which the permission receiver handles.
            if (usb.hasPermission(d)) openUsb(d) else {
                waiting = d
                usb.requestPermission(
                    d,
                    PendingIntent.getBroadcast(
                        this, 91, Intent(usbPermissionAction).setPackage(packageName),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                )
            }
        }.show()
    }

    private fun openUsb(d: UsbDevice) = connect(watch.isChecked) { UsbSource(usb, d) }

    private fun network() {
        val input = EditText(this).apply { hint = "192.168.1.1" }
        AlertDialog.Builder(this).setTitle("PTP/IP · TCP 15740")
            .setMessage(
                localize(
                    "Pouze důvěryhodná místní síť. Přenos není šifrovaný. Zadejte IPv4 adresu fotoaparátu.",
                    "Trusted LAN only. Transfer is unencrypted. Enter camera IPv4."
                )
            )
            .setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val address = input.text.toString().trim()
                // The initiator UUID is generated once and then reused from preferences, so the
                // camera sees the same initiator on every connection.
                val preferences = getSharedPreferences("fotovid", MODE_PRIVATE)
                val initiator = preferences.getString("initiator", null) ?: UUID.randomUUID().toString()
                    .also { preferences.edit().putString("initiator", it).apply() }
                connect(watch.isChecked) { networkSource(address, initiator) }
            }.show()
    }

    /**
     * Called inside connect's open lambda, so it runs on the worker thread.
     */
    private fun networkSource(address: String, initiator: String): Source {
        // Prefer a Wi-Fi or Ethernet network for the camera socket.
        val manager = getSystemService(ConnectivityManager::class.java)
        val network = manager.allNetworks.firstOrNull {
            val capabilities = manager.getNetworkCapabilities(it)
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true ||
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true
        }
        return PtpIp.connect(address, UUID.fromString(initiator)) {
            // Loopback addresses use an unbound socket. Otherwise the socket comes from the first
            // Wi-Fi or Ethernet network, falling back to a default Socket when none exists.
            if (address.startsWith("127.")) Socket() else network?.socketFactory?.createSocket()
                ?: Socket()
        }
    }

    /**
     * The generation is bumped before interrupting, so anything the interrupted worker still posts
     * is dropped. Closing happens on the io thread, after that worker exits, and close errors are
     * swallowed.
     */
    private fun cancel() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        generation++
        task?.cancel(true)
        val old = active
        active = null
        old?.let { io.execute { runCatching { it.close() } } }
    }

    /**
     * Starts by cancelling, so only one job runs at a time. Exceptions are caught, not Errors. An
     * InterruptedException from a cancelled job is caught too, but its message is dropped because
     * the generation has moved on.
     */
    private fun work(run: ((String) -> Unit) -> Unit) {
        cancel()
        val version = generation
        status.text = localize("Pracuji…", "Working…")
        // Keep the screen on while a transfer is running.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        task = io.submit {
            try {
                run { message -> runOnUiThread {
                    if (version == generation) status.text = message
                } }
            } catch (exception: Exception) {
                // SAF, USB and PTP IO exceptions must never terminate the foreground importer.
                runOnUiThread {
                    if (version == generation) status.text = "${localize("Chyba", "Error")} · " +
                        (exception.message ?: exception.javaClass.simpleName).take(160)
                }
            } finally {
                // Only the current job clears keep-screen-on; a newer job that started since then
                // owns the flag.
                runOnUiThread {
                    if (version == generation)
                        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
            }
        }
    }

    /**
     * auto selects watch mode. open is called on the worker, so slow connects stay off the UI
     * thread.
     */
    private fun connect(auto: Boolean, open: () -> Source) {
        val clock = try {
            // A blank field means 0 and "-3600" gives -3600. Text such as "abc" throws, which
            // yields a null clock and the message below, and any throw from Clock does the same.
            val offset = adjust.text.toString().ifBlank { "0" }.toLong()
            Clock(zone.text.toString().trim(), offset)
        } catch (_: Throwable) {
            null
        }
        if (clock == null) {
            status.text = localize("Zkontrolujte offset a sekundy.", "Check offset and seconds.")
            return
        }
        // Read on the UI thread, because the worker must not touch views.
        val type = filter.selectedItemPosition
        val text = note.text.toString()
        // GPS fixes are read anew for each import.
        fun options() = ImportOptions(clock, gps.snapshot(), text)
        work { show ->
            val owner = generation
            // A cancel that arrives before the source is opened skips opening altogether.
            if (Thread.currentThread().isInterrupted) return@work
            val s = open()
            var handedOff = false
            // Close the source unless it was handed to the selection UI.
            try {
            val files = s.list().filter { it.accepted(type) }
            if (auto) {
                // The watcher is seeded with the first listing. Each 5-second poll re-lists,
                // imports what ready() returns and marks each file done.
                val watcher = Watch(files)
                var saved = 0
                // Runs until the worker is interrupted.
                while (!Thread.currentThread().isInterrupted) {
                    show(localize("Sleduji · uloženo ", "Watching · saved ") + saved)
                    // Cancellation interrupts the sleep. The InterruptedException then leaves the
                    // loop through work()'s catch, and an exception from import ends watching the
                    // same way.
                    Thread.sleep(5_000)
                    val latest = s.list().filter { it.accepted(type) }
                    for (file in watcher.ready(latest)) {
                        show(file.safeName)
                        // A true second value counts as saved.
                        if (gallery.import(s, file, options()).second) saved++
                        watcher.done(file)
                    }
                }
            } else if (files.isNotEmpty()) {
                // From here the UI thread owns the source, so the finally block must not close it.
                handedOff = true
                runOnUiThread {
                    // Hand the source over only while this worker is still current; otherwise close it.
                    if (!isFinishing && !isDestroyed && owner == generation) {
                        active = s
                        select(s, files, ::options)
                    } else Thread { s.close() }.start()
                }
            } else {
                    show(localize("Žádné podporované soubory.", "No supported files."))
            }
            } finally { if (!handedOff) s.close() }
        }
    }

    /**
     * chosen is shared by the checkbox listener, the "All" toggle and the Import handler. Sizes
     * are in whole KiB, so 1500 bytes shows "1 KiB", and an unknown size shows "?".
     */
    private fun select(s: Source, files: List<CameraFile>, options: () -> ImportOptions) {
        status.text = localize("Vyberte soubory", "Select files")
        val chosen = BooleanArray(files.size)
        val labels = files.map {
            "${it.safeName} · ${it.kind} · ${it.bytes?.let { bytes -> "${bytes / 1024} KiB" } ?: "?"}"
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(localize("Vyberte k importu", "Select to import") + " · ${files.size}")
            .setMultiChoiceItems(labels.toTypedArray(), chosen) { _, index, value -> chosen[index] = value }
            .setNeutralButton(localize("Vše", "All"), null)
            .setPositiveButton(localize("Importovat", "Import")) { _, _ ->
                // A cancel that closed this source must win over a late dialog callback.
                if (active !== s) return@setPositiveButton
                // With nothing ticked the queue is empty and the summary reports all zeros.
                val queue = files.filterIndexed { index, _ -> chosen[index] }
                // Cleared before work(): work() calls cancel(), which would otherwise close this
                // source. The dismiss listener also sees active !== s and does nothing.
                active = null
                work { show ->
                    s.use {
                        var saved = 0
                        var duplicates = 0
                        var failed = 0
                        var examples = ""
                        for ((index, file) in queue.withIndex()) {
                            // Stop on cancellation; files imported so far stay saved.
                            if (Thread.currentThread().isInterrupted) return@use
                            // Continue a partly damaged card/folder while reporting the last concrete cause.
                            show("${index + 1}/${queue.size} · ${file.safeName}")
                            try {
                                if (gallery.import(s, file, options()).second) saved++ else duplicates++
                            } catch (exception: Exception) {
                                failed++
                                val cause = exception.message ?: exception.javaClass.simpleName
                                // Overwritten on each failure, so the summary names only the last
                                // failing file.
                                examples = "\n${file.safeName} · ${cause.take(100)}"
                            }
                        }
                        show(
                            localize(
                                "Uloženo $saved · duplicity $duplicates · chyby $failed",
                                "Saved $saved · duplicates $duplicates · errors $failed"
                            ) + examples
                        )
                    }
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
        // Runs for Cancel, Back and outside taps, and also after Import. The Import path has
        // already cleared active, so only the other cases cancel.
        dialog.setOnDismissListener {
            // Release the source if the dialog closes without starting an import.
            if (active === s) {
                cancel()
                status.text = localize("Výběr zrušen", "Selection cancelled")
            }
        }
        // Replacing the neutral button's listener after show() keeps the dialog open. If any box
        // is unticked it ticks all; if all are ticked it unticks all.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
            val value = chosen.any { !it }
            for (index in chosen.indices) {
                chosen[index] = value
                dialog.listView.setItemChecked(index, value)
            }
        }
    }

    /**
     * The history is loaded on the worker and shown on the UI thread only while the activity is
     * alive. An empty history shows just the count.
     */
    private fun history() = work { show ->
        val items = gallery.history()
        show(localize("Importy", "Imports") + " · ${items.size}")
        runOnUiThread {
            if (!isFinishing && !isDestroyed && items.isNotEmpty()) {
                AlertDialog.Builder(this)
                    .setTitle(localize("Moje importy", "My imports"))
                    .setItems(items.map { "${it.name} · ${it.record.optString("kind")}\n${it.record.optString("importUtc")}" }.toTypedArray()) { _, index ->
                        actions(items[index])
                    }.show()
            }
        }
    }

    private fun actions(item: Item) {
        val mime = item.record.getString("mime")
        // Menu indices: 0 open, 1 sidecar, 2 JSON, 3 copy, 4 share, 5 edit, 6 delete, then 7
        // rotate for JPEG only.
        val labels = mutableListOf(
            localize("Otevřít", "Open"),
            localize("Externí EXIF", "Sidecar"),
            localize("Uložit JSON včetně polohy", "Export JSON including location"),
            localize("Uložit kopii", "Save copy"),
            localize("Sdílet soubor", "Share file"),
            localize("Upravit v editoru", "Edit in another app"),
            localize("Odstranit z telefonu", "Delete from phone")
        )
        if (mime == "image/jpeg")
            labels.add(localize("Otočit kopii JPEG o 90°", "Rotate JPEG copy 90°"))
        // It takes the next free index: 8 for a JPEG and 7 for a video. Because it is tested
        // before index 7, a video's seventh entry means recognition, not rotation.
        val recognitionAction = if (intent.getBooleanExtra("analysis", false) &&
            (mime == "image/jpeg" || mime.startsWith("video/"))) labels.size else -1
        if (recognitionAction >= 0) labels.add(
            if (mime == "image/jpeg") localize("Vyhodnotit JPEG", "Analyze JPEG")
            else localize("Otevřít v katalogu rozpoznávání", "Open in recognition catalog")
        )
        AlertDialog.Builder(this).setTitle(item.name).setItems(labels.toTypedArray()) { _, index ->
            // A missing handler app must not crash a successful import workflow.
            try {
                if (index == recognitionAction) {
                    // Hands the item's URI and MIME type back to the calling activity and closes
                    // this screen.
                    setResult(RESULT_OK, Intent().setDataAndType(item.uri, mime))
                    finish(); return@setItems
                }
                if (index == 7) return@setItems work { show ->
                    show(localize("Otočená kopie", "Rotated copy") + " · ${gallery.rotate(item).name}")
                }
                if (index == 1) {
                    // Shows the stored metadata record as JSON indented by two spaces.
                    AlertDialog.Builder(this).setMessage(item.record.toString(2))
                        .setPositiveButton(android.R.string.ok, null).show()
                    return@setItems
                }
                if (index == 2 || index == 3) {
                    // A JSON export gets ".json" appended to the suggested file name; a plain copy
                    // keeps the item's name.
                    export = item to (index == 2)
                    return@setItems save.launch(item.name + if (index == 2) ".json" else "")
                }
                if (index == 6) {
                    confirm(
                        localize(
                            "Odstranit místní kopii a její metadata? Karta zůstane beze změny.",
                            "Remove phone copy and metadata? Camera card stays unchanged."
                        )
                    ) { work { show ->
                        gallery.remove(item)
                        show(localize("Odstraněno", "Removed"))
                    } }
                    return@setItems
                }
                // Index 0 falls through to ACTION_VIEW. The read grant lets the chosen app open
                // the item's URI.
                val chooserIntent = when (index) {
                    4 -> Intent(Intent.ACTION_SEND).setType(mime)
                        .putExtra(Intent.EXTRA_STREAM, item.uri)
                    5 -> Intent(Intent.ACTION_EDIT).setDataAndType(item.uri, mime)
                    else -> Intent(Intent.ACTION_VIEW).setDataAndType(item.uri, mime)
                }
                chooserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                startActivity(Intent.createChooser(chooserIntent, item.name))
            } catch (_: Throwable) { status.text = localize(
                "Chybí vhodná aplikace.",
                "Compatible app unavailable."
            ) }
        }.show()
    }

    override fun onStart() {
        super.onStart()
        foreground = true
        // Resumes recording when the box was left checked before the activity stopped.
        if (locate.isChecked) startGps()
    }

    override fun onStop() {
        foreground = false
        gps.stop()
        // Leaving the screen also stops any transfer or watch in progress.
        cancel()
        super.onStop()
    }

    override fun onDestroy() {
        cancel()
        unregisterReceiver(permission)
        gps.close()
        // shutdown() still runs tasks already queued, so the source close queued by cancel() above
        // is carried out.
        io.shutdown()
        super.onDestroy()
    }
}
