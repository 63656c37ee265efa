/*
 * Tests the GPS recording checkbox on ImportActivity with English texts ("cs" false). Location
 * fixes are fed through the shadow LocationManager, and the state is read from the info line.
 * Fixes persist in fv-position.tsv under noBackupFilesDir. The tests check that recording stops on
 * untick, that the box unticks without permission or with GPS off, that old and malformed lines
 * are dropped when the track is reloaded, that the track can be cleared, and that imports record a
 * fix only when it lies within 30 s of the capture time.
 */
package com.rallerel.fotovideo

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.rallerel.fotovideo.stubs.FolderDocuments
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GpsTest {
    private val track = File(context.noBackupFilesDir, "fv-position.tsv")
    private val locations = shadowOf(context.getSystemService(LocationManager::class.java))

    /**
     * "cs" false selects the English texts that the lookups below match on.
     */
    private fun screen(): ImportActivity =
        Robolectric.buildActivity(ImportActivity::class.java, Intent().putExtra("cs", false)).setup().get()

    private fun box(activity: ImportActivity) = views<CheckBox>(activity).single { it.text == "Record GPS while this screen is visible" }

    /**
     * The info text changes with state, so the line is found by any of its possible prefixes.
     */
    private fun info(activity: ImportActivity) = views<TextView>(activity)
        .first { it.text.startsWith("GPS") || it.text.startsWith("Fixes") || it.text.startsWith("Waiting") || it.text.startsWith("Allow") }.text.toString()

    /**
     * Accuracy defaults to 7.9 m, which appears as "±7 m" on the screen.
     */
    private fun fix(utc: Long, accuracy: Float = 7.9f) = locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        time = utc; latitude = 50.08; longitude = 14.42; this.accuracy = accuracy
    })

    /**
     * Grants precise location and enables the GPS provider before ticking. The second test shows
     * that missing either one unticks the box.
     */
    private fun recording(): ImportActivity {
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        return screen().also { box(it).isChecked = true }
    }

    @Test
    fun tickingRecordsFixesUntilUnticked() {
        val activity = recording()
        assertEquals("Waiting for GPS…", info(activity))
        fix(System.currentTimeMillis())
        waitUntil { info(activity) == "GPS ±7 m · Fixes in 24 h · 1" }
        box(activity).isChecked = false
        // A fix after unticking must not be counted. waitUntil { true } idles the main looper once
        // before the count is checked.
        fix(System.currentTimeMillis())
        waitUntil { true }
        assertEquals("Fixes in 24 h · 1", info(activity))
        // The track is written off the main thread, so the test waits for its single line.
        waitUntil { track.exists() && track.readLines().size == 1 }
    }

    @Test
    fun withoutPermissionOrWithGpsOffTheBoxUnticks() {
        val activity = screen()
        box(activity).isChecked = true
        val request = shadowOf(activity).lastRequestedPermission
        // Answers the permission request with a denial for every requested permission.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertFalse(box(activity).isChecked)
        assertEquals("Allow precise location and enable GPS.", info(activity))
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Permission is granted now but the provider is off, which unticks the box just the same.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        box(activity).isChecked = true
        assertFalse(box(activity).isChecked)
        assertEquals("Allow precise location and enable GPS.", info(activity))
    }

    @Test
    fun theTrackIsReloadedWithoutOldEntriesAndCleared() {
        val now = System.currentTimeMillis()
        track.parentFile!!.mkdirs()
        // Three lines: a fix 25 h old, one from a minute ago, and a malformed line. Only the
        // recent fix is counted, and the file is rewritten to that one line.
        track.writeText("${now - 25 * 3_600_000L}\t50.0\t14.0\t5.0\tnull\t1\n${now - 60_000}\t50.1\t14.1\t4.0\t250.0\t2\nbroken\n")
        val activity = screen()
        assertEquals("Fixes in 24 h · 1", info(activity))
        waitUntil { track.readLines().size == 1 }
        click(activity, "Clear GPS track")
        // Clearing asks for confirmation first. Afterwards the count drops to 0 and the file is
        // deleted.
        awaitDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { info(activity) == "Fixes in 24 h · 0" && !track.exists() }
    }

    @Test
    fun importsTakeTheFixWithin30SecondsOfTheCapture() {
        val card = providers()
        val exif = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }
        // Whole seconds, since the EXIF date holds no milliseconds. The capture time is 2 minutes
        // ago.
        val taken = System.currentTimeMillis() / 1000 * 1000 - 120_000
        jpeg(File(card, "NEAR.JPG"), exif.format(taken))
        // FAR is 600 s before NEAR. Seed 1 makes its bytes differ, so it is not treated as a
        // duplicate.
        jpeg(File(card, "FAR.JPG"), exif.format(taken - 600_000), 1)
        val activity = recording()
        // The fix lies 10 s after NEAR, giving deltaMs 10000. It lies 610 s after FAR, outside the
        // 30 s window, so FAR gets no position.
        fix(taken + 10_000, 4f)
        waitUntil { info(activity).startsWith("GPS") }
        // An offset of +00:00 makes the EXIF time read as UTC, matching the formatter above.
        views<EditText>(activity)[1].setText("+00:00")
        click(activity, "Card or folder · include subfolders")
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(FolderDocuments.tree()))
        val dialog = awaitDialog()
        // Neutral, then positive, on the file list. The "Saved 2" status confirms that both files
        // are imported.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitStatus(activity, "Saved 2")
        val records = Gallery(context).history().associate { it.name to it.record }
        assertEquals(10_000, records["NEAR.JPG"]!!.getJSONObject("phonePositionAtCapture").getLong("deltaMs"))
        assertTrue(records["FAR.JPG"]!!.isNull("phonePositionAtCapture"))
    }
}
