package com.rallerel.fotovideo

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import android.widget.Button
import com.rallerel.fotovideo.stubs.UpdateServer
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val folder = Files.createTempDirectory("update").toFile()
    private val server = UpdateServer(folder).start()
    private val checks = CopyOnWriteArrayList<String>()
    private val apk = ByteArray(1_234_567) { it.toByte() }
    private val hash = transfer(apk.inputStream()).sha256
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))
    private val packages get() = shadowOf(context.packageManager)

    init {
        server.server.createContext("/verze.json") { checks += it.requestURI.toString(); server.serve(it) }
        File(folder, "FotoVideo-2.apk").writeBytes(apk)
        context.getSharedPreferences("update", 0).edit().putString("base", server.base).commit()
    }

    @After
    fun close() = server.close()

    private fun offer(build: String = "2", file: String = "FotoVideo-2.apk", sha256: String = hash) =
        File(folder, "verze.json").writeText(JSONObject().put("android", JSONObject()
            .put("verze", build).put("soubor", file).put("velikost", apk.size).put("sha256", sha256)).toString())

    private fun button(activity: A1Activity): Button? = views<Button>(activity).firstOrNull { it.text.startsWith("Nová verze") }

    /** Launches A1Activity on the offer and waits for its update button. */
    private fun offered(): Pair<A1Activity, Button> {
        offer()
        val activity = Robolectric.buildActivity(A1Activity::class.java).setup().get()
        waitUntil { button(activity) != null }
        return activity to button(activity)!!
    }

    private fun signed(signer: String) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(signer))) }

    private fun install(button: Button): String {
        packages.setCanRequestPackageInstalls(true)
        button.performClick()
        waitUntil { button.isEnabled }
        return button.text.toString()
    }

    /** Has Robolectric's package manager report the downloaded archive as this package, build 2, signed by signer. */
    private fun archive(signer: String) = server.server.createContext("/FotoVideo-2.apk") { exchange ->
        val download = context.cacheDir.listFiles()!!.single { it.name.startsWith("update-") }
        packages.setPackageArchiveInfo(download.path, PackageInfo().apply {
            packageName = context.packageName; longVersionCode = 2; signingInfo = signed(signer)
        })
        server.serve(exchange)
    }

    @Test
    fun newerBuildShowsTheButtonWithItsSizeAndNotification() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val (_, button) = offered()
        assertEquals("Nová verze · aktualizovat (1.2 MB)", button.text)
        assertTrue(checks.single().startsWith("/verze.json?t="))
        val notification = notifications.getNotification(1)
        assertEquals("Nová verze ExampleApp α1", notification.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun sameBuildShowsNothing() {
        // A bad hash or file name is refused by the same parse; offerParseKeepsOnlyANewerWellFormedOffer covers them.
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        offer(build = "0")
        val activity = Robolectric.buildActivity(A1Activity::class.java).setup().get()
        waitUntil { checks.size == 1 }
        Thread.sleep(500)
        waitUntil { true }
        assertNull(button(activity))
        assertNull(notifications.getNotification(1))
    }

    @Test
    fun withoutInstallPermissionTheButtonOpensTheSettingsScreen() {
        val (activity, button) = offered()
        button.performClick()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.rallerel.fotovideo", settings.dataString)
        assertEquals("Povolte instalaci a znovu klepněte na aktualizaci.", ShadowToast.getTextOfLatestToast())
        assertTrue(button.isEnabled)
    }

    @Test
    fun badHashUnreadableArchiveOrOtherSignerEndInRetry() {
        packages.getInternalMutablePackageInfo(context.packageName).signingInfo = signed("a1a1")
        val (_, button) = offered()
        File(folder, "FotoVideo-2.apk").writeBytes(apk.copyOf(apk.size - 1) + 0)
        assertEquals("Aktualizace selhala · zkusit znovu", install(button))
        // The hash matches, but Robolectric's package manager cannot read the bytes as a package.
        File(folder, "FotoVideo-2.apk").writeBytes(apk)
        assertEquals("Aktualizace selhala · zkusit znovu", install(button))
        archive("b2b2")
        assertEquals("Aktualizace selhala · zkusit znovu", install(button))
        assertTrue(context.packageManager.packageInstaller.allSessions.isEmpty())
        assertTrue(context.cacheDir.listFiles()!!.none { it.name.startsWith("update-") })
    }

    @Test
    fun matchingPackageCommitsTheInstallerSessionAndSuccessClearsTheNotification() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        packages.getInternalMutablePackageInfo(context.packageName).signingInfo = signed("a1a1")
        archive("a1a1")
        val (_, button) = offered()
        assertEquals("Ověřeno · instalovat znovu", install(button))
        val installer = context.packageManager.packageInstaller
        val session = installer.allSessions.single()
        assertEquals("com.rallerel.fotovideo", session.appPackageName)
        assertNotNull(notifications.getNotification(1))
        // The installer answers through the broadcast that the session was committed with.
        PendingIntent.getBroadcast(context, session.sessionId, Intent(context, A1Result::class.java), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
            .send(context, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        waitUntil { notifications.getNotification(1) == null }
    }

    @Test
    fun installResultConfirmsOrReportsFailure() {
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        A1Result().onReceive(context, Intent()
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm))
        val started = shadowOf(context as Application).nextStartedActivity
        assertEquals(confirm.action, started.action)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        A1Result().onReceive(context, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED))
        assertEquals("Instalace nebyla dokončena.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun offerParseKeepsOnlyANewerWellFormedOffer() {
        fun parse(build: Any = "13", file: String = "a1-13.apk", bytes: Long = 5, sha256: String = "0".repeat(64)) = A1Offer.parse(
            JSONObject().put("android", JSONObject().put("verze", build).put("soubor", file).put("velikost", bytes).put("sha256", sha256)).toString(), 12)
        assertEquals(A1Offer(13, "a1-13.apk", 5, "0".repeat(64)), parse())
        assertNotNull(parse(bytes = 25_000_000))
        for (refused in listOf(parse(build = "12"), parse(build = "13a"), parse(file = "a1.zip"), parse(file = "../a1.apk"),
                parse(bytes = 0), parse(bytes = 25_000_001), parse(sha256 = "A".repeat(64)), parse(sha256 = "0".repeat(63)))) {
            assertNull(refused)
        }
        assertNull(A1Offer.parse("{\"ios\": {}}", 0))
        assertNull(A1Offer.parse("<html>", 0))
    }
}
