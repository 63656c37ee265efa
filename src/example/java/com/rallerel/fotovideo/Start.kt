/*
 * Starts the app under Robolectric, the host here: launches A1Activity from the manifest, prints
 * what its screen shows (with the update offer of the update server stand-in), clicks
 * "Moje importy a karta" and prints ImportActivity's screen.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.rallerel.fotovideo

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.rallerel.fotovideo.stubs.FolderDocuments
import com.rallerel.fotovideo.stubs.MediaStoreStub
import com.rallerel.fotovideo.stubs.PtpIpCamera
import com.rallerel.fotovideo.stubs.ShadowMtpDevice
import com.rallerel.fotovideo.stubs.UpdateServer
import org.robolectric.annotation.Config
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMtpDevice::class])
class Start {
    private fun show(v: View) {
        if (v is android.widget.EditText) println("( ${v.hint} )")
        else if (v is TextView && v.text.isNotEmpty()) println(if (v is android.widget.Button) "[ ${v.text} ]" else v.text)
        if (v is ViewGroup) for (i in 0 until v.childCount) show(v.getChildAt(i))
    }

    private fun texts(v: View): List<TextView> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull(v as? TextView)

    @Test
    fun start() {
        // The host's part: the MediaStore and document picker providers that Android would have.
        Robolectric.setupContentProvider(MediaStoreStub::class.java, "media")
        val card = java.nio.file.Files.createTempDirectory("card").toFile()
        Robolectric.setupContentProvider(FolderDocuments::class.java, FolderDocuments.AUTHORITY).root = card
        // A PTP/IP camera on 127.0.0.1:15740 serving the same folder, for "Wi-Fi / Ethernet · PTP/IP".
        val camera = PtpIpCamera(card).start()
        // A USB camera behind MtpDevice answers with the same folder once a device is attached.
        ShadowMtpDevice.card = card
        // The update server on 127.0.0.1, offering build 1 of a package, and the setting pointed at it.
        val updates = java.nio.file.Files.createTempDirectory("update").toFile()
        val apk = java.io.File(updates, "FotoVideo-1.apk").apply { writeBytes(ByteArray(2_500_000)) }
        java.io.File(updates, "verze.json").writeText("{\"android\": {\"verze\": \"1\", \"soubor\": \"${apk.name}\", " +
            "\"velikost\": ${apk.length()}, \"sha256\": \"${transfer(apk.inputStream()).sha256}\"}}")
        val server = UpdateServer(updates).start()
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("update", 0).edit().putString("base", server.base).commit()
        val launch = requireNotNull(org.robolectric.RuntimeEnvironment.getApplication().packageManager
            .getLaunchIntentForPackage("com.rallerel.fotovideo"))
        val a1 = Robolectric.buildActivity(A1Activity::class.java, launch).setup().get()
        // The update check runs on its own thread; its button appears once the reply is in.
        for (i in 0 until 100) {
            shadowOf(android.os.Looper.getMainLooper()).idle()
            if (texts(a1.findViewById(android.R.id.content)).any { it.text.startsWith("Nová verze") }) break
            Thread.sleep(50)
        }
        println("== A1Activity ==")
        show(a1.findViewById(android.R.id.content))
        texts(a1.findViewById(android.R.id.content)).first { it.text == "Moje importy a karta" }.performClick()
        val next: Intent = shadowOf(a1).nextStartedActivity
        val import = Robolectric.buildActivity(ImportActivity::class.java, next).setup().get()
        println("== ImportActivity ==")
        show(import.findViewById(android.R.id.content))
        camera.close()
        server.close()
    }
}
