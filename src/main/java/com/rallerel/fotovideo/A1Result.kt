/*
 * Handles the PackageInstaller status broadcast: it opens the system confirmation screen when the
 * user must act, cancels notification 1 on success, and otherwise shows a toast.
 */
package com.rallerel.fotovideo

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.widget.Toast

class A1Result : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        @Suppress("DEPRECATION")
        when (i.getIntExtra(PackageInstaller.EXTRA_STATUS, -1)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirm = i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                // NEW_TASK is needed because a receiver has no activity; a failed start is
                // ignored.
                if (confirm != null) runCatching { c.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            }
            PackageInstaller.STATUS_SUCCESS -> c.getSystemService(NotificationManager::class.java).cancel(1)
            else -> Toast.makeText(c, "Instalace nebyla dokončena.", Toast.LENGTH_LONG).show()
        }
    }
}
