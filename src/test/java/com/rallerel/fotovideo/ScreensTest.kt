package com.rallerel.fotovideo

import android.content.Intent
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @Test
    fun bothScreensOpenWithTheirButtons() {
        val a1 = Robolectric.buildActivity(A1Activity::class.java).setup().get()
        val a1Buttons = views<Button>(a1).map { it.text.toString() }
        assertTrue(a1Buttons.containsAll(listOf("Obnovit adresy", "Spustit příjem", "USB · vyhledat fotoaparát", "Moje importy a karta")))
        views<Button>(a1).first { it.text == "Moje importy a karta" }.performClick()
        val next: Intent = shadowOf(a1).nextStartedActivity
        assertEquals(ImportActivity::class.java.name, next.component?.className)
        val import = Robolectric.buildActivity(ImportActivity::class.java, next).setup().get()
        val texts = views<Button>(import).map { it.text.toString() }
        assertTrue(texts.containsAll(listOf("Moje importy · galerie a metadata", "Karta nebo složka · včetně podsložek", "Domů")))
        click(import, "Domů")
        assertTrue(import.isFinishing)
    }
}
