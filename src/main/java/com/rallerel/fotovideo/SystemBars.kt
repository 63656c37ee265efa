/*
 * Draws the activity edge to edge and pads its root view so content clears the system bars,
 * display cutouts and the keyboard.
 */
package com.rallerel.fotovideo

import android.app.Activity
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

fun Activity.setSafeContent(root: View) {
    WindowCompat.setDecorFitsSystemWindows(window, false)
    ViewCompat.setOnApplyWindowInsetsListener(root) { view, windowInsets ->
        val insets = windowInsets.getInsets(
            WindowInsetsCompat.Type.systemBars()
                or WindowInsetsCompat.Type.displayCutout()
                or WindowInsetsCompat.Type.ime()
        )
        // Padding follows every inset change. The insets are returned unconsumed so child views
        // still receive them.
        view.setPadding(insets.left, insets.top, insets.right, insets.bottom)
        windowInsets
    }
    setContentView(root)
    ViewCompat.requestApplyInsets(root)
}
