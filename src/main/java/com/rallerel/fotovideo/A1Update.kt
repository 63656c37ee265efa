/*
 * Checks a server for a newer build of the running app, shows an update button and a notification
 * when one is offered, and on tap downloads, verifies and hands the package to the system
 * installer. All network access goes through read: check uses it for the short version reply, and
 * install uses it for the package. Network work runs on background threads, and views are changed
 * only inside runOnUiThread. A successful install call means the session was committed; the
 * install outcome itself is delivered to A1Result.
 */
package com.rallerel.fotovideo

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast
import java.io.File
import java.io.InputStream
import java.io.Reader
import java.net.HttpURLConnection
import java.net.URL

internal class A1Update(
    private val activity: Activity,
    private val column: LinearLayout
) {
    /**
     * Every request appends a name and query string to this prefix, so the prefix must keep its
     * trailing slash.
     */
    private val base = activity.getSharedPreferences("update", Activity.MODE_PRIVATE).getString("base", "https://updates.example/android/sony/alpha1/stahnout/")!!
    private val manager = activity.packageManager
    private val notifications =
        activity.getSystemService(NotificationManager::class.java)

    /**
     * Opens one connection, passes its body to block while the connection is still open, and
     * returns block's value. Redirects are not followed and any status other than 200 throws, so a
     * 3xx reply fails too. The connection is disconnected whatever block does.
     */
    private fun <T> read(name: String, block: (InputStream) -> T): T {
        val connection = URL(base + name).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 6_000
            connection.readTimeout = 20_000
            connection.instanceFollowRedirects = false
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                error("Check failed.")
            }
            return connection.inputStream.use(block)
        } finally {
            connection.disconnect()
        }
    }

    fun check() {
        Thread {
            val offer = runCatching {
                // The changing timestamp makes each request URL different, so a cached earlier
                // reply is not reused.
                read("verze.json?t=${System.currentTimeMillis()}") { input ->
                    val text = CharArray(4_096)
                    // The reply must be shorter than 4,096 characters, or readBlock throws and no
                    // offer is shown.
                    val count = input.reader(Charsets.UTF_8).readBlock(text)
                    String(text, 0, count)
                }.let { A1Offer.parse(it, manager.getPackageInfo(activity.packageName, 0).longVersionCode) }
            }.getOrNull() ?: return@Thread

            activity.runOnUiThread {
                // The reply can arrive after the activity has closed, so nothing is added to a
                // dying window.
                if (activity.isDestroyed || activity.isFinishing) return@runOnUiThread
                val button = Button(activity)
                button.text =
                    "Nová verze · aktualizovat (${offer.bytes / 100_000 / 10.0} MB)"
                // Index 2 requires the column to already hold at least two children, or addView
                // throws.
                column.addView(button, 2)
                button.setOnClickListener {
                    // Without install permission, the app opens the per-app settings screen (the
                    // call is wrapped in case nothing handles it) and returns, so the user must
                    // tap again.
                    if (!manager.canRequestPackageInstalls()) {
                        runCatching {
                            activity.startActivity(Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:${activity.packageName}")
                            ))
                        }
                        Toast.makeText(
                            activity,
                            "Povolte instalaci a znovu klepněte na aktualizaci.",
                            Toast.LENGTH_LONG
                        ).show()
                        return@setOnClickListener
                    }
                    // Disabling the button prevents a second install thread from starting while
                    // one is running.
                    button.isEnabled = false
                    button.text = "Stahuji a ověřuji…"
                    Thread {
                        // Success only means install returned without throwing, that is, the
                        // download was verified and the session committed.
                        val success = runCatching {
                            install(offer)
                            true
                        }.getOrDefault(false)
                        activity.runOnUiThread {
                            button.text = if (success) {
                                "Ověřeno · instalovat znovu"
                            } else {
                                "Aktualizace selhala · zkusit znovu"
                            }
                            button.isEnabled = true
                        }
                    }.start()
                }
                runCatching {
                    notifications.createNotificationChannel(
                        NotificationChannel(
                            "update", "Aktualizace",
                            NotificationManager.IMPORTANCE_DEFAULT
                        )
                    )
                    // From API 33, posting needs runtime permission; without it the permission is
                    // requested and this notification is skipped.
                    if (Build.VERSION.SDK_INT >= 33 && activity.checkSelfPermission(
                            Manifest.permission.POST_NOTIFICATIONS
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        activity.requestPermissions(
                            arrayOf(Manifest.permission.POST_NOTIFICATIONS), 321
                        )
                        return@runCatching
                    }
                    val notification = Notification.Builder(activity, "update")
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setContentTitle("Nová verze ExampleApp α1")
                        .setContentText("Otevřete aplikaci a klepněte na aktualizaci.")
                        .setAutoCancel(true)
                        .setContentIntent(PendingIntent.getActivity(
                            activity, 1,
                            Intent(activity, A1Activity::class.java)
                                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                            PendingIntent.FLAG_IMMUTABLE
                        ))
                        .build()
                    // The fixed id 1 makes a later offer replace an earlier notification.
                    notifications.notify(1, notification)
                }
            }
        }.start()
    }

    // Fills the buffer until end of stream; fails if the data does not fit.
    private fun Reader.readBlock(buffer: CharArray): Int {
        var total = 0
        while (total < buffer.size) {
            val count = read(buffer, total, buffer.size - total)
            // A negative count marks end of stream; a stream that fills the buffer exactly still
            // reaches the error below.
            if (count < 0) return total
            total += count
        }
        error("Manifest")
    }

    private fun install(offer: A1Offer) {
        // The temporary file lives in the cache directory and is deleted in the finally block
        // whatever the outcome.
        val file = File.createTempFile("update-", ".apk", activity.cacheDir)
        try {
            read("${offer.file}?b=${offer.build}") { input ->
                file.outputStream().use { output -> transfer(input, output, offer.bytes) }
            }.let { require(it.sha256 == offer.hash) }
            // A null here means the file could not be parsed as a package.
            val archive = requireNotNull(manager.getPackageArchiveInfo(
                file.path, PackageManager.GET_SIGNING_CERTIFICATES
            ))
            val installed = manager.getPackageInfo(
                activity.packageName, PackageManager.GET_SIGNING_CERTIFICATES
            )
            // Only a newer build of this package, signed by the same signers, is installed.
            require(archive.packageName == activity.packageName &&
                archive.longVersionCode == offer.build &&
                offer.build > installed.longVersionCode
            )
            // Comparing as sets ignores order; the empty check keeps an unsigned archive from
            // matching.
            val signers = requireNotNull(archive.signingInfo).apkContentsSigners.toSet()
            require(signers.isNotEmpty() &&
                signers == requireNotNull(installed.signingInfo).apkContentsSigners.toSet()
            )

            val installer = manager.packageInstaller
            val parameters = PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL
            )
            parameters.setAppPackageName(activity.packageName)
            // On API 31 and later, the system may then skip the confirmation prompt for this
            // update.
            if (Build.VERSION.SDK_INT >= 31) {
                parameters.setRequireUserAction(
                    PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED
                )
            }
            val id = installer.createSession(parameters)
            try {
                val session = installer.openSession(id)
                session.use {
                    session.openWrite("base.apk", 0, file.length()).use { output ->
                        file.inputStream().use { input -> input.copyTo(output) }
                        // fsync flushes the written bytes to the session before commit.
                        session.fsync(output)
                    }
                    // From API 31, the installer needs a mutable intent so it can add its status
                    // extras to the broadcast.
                    val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                        if (Build.VERSION.SDK_INT >= 31) {
                            PendingIntent.FLAG_MUTABLE
                        } else 0
                    // Using the session id as the request code keeps each session's result intent
                    // distinct.
                    session.commit(PendingIntent.getBroadcast(
                        activity, id,
                        Intent(activity, A1Result::class.java), flags
                    ).intentSender)
                }
            } catch (error: Exception) {
                // The session is abandoned on any failure, and the error is rethrown so the button
                // shows the failure text.
                installer.abandonSession(id)
                throw error
            }
        } finally {
            file.delete()
        }
    }
}
