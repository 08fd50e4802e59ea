/*
 * Tests the research scope screen. Without MDM the user picks extra apps through
 * AppSelectionActivity, picks a spinner entry, applies, and gives direct consent, all stored in
 * MdmStore; while MDM manages configuration the controls are locked.
 */
package ru.branono.quiclab

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.widget.CheckBox
import android.widget.Spinner
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ResearchScopeTest {
    /**
     * Registers a bare package with the shadow package manager so that the picker can list it.
     */
    private fun install(name: String) = shadowOf(Lab.app.packageManager).installPackage(PackageInfo().apply {
        packageName = name; applicationInfo = ApplicationInfo().also { it.packageName = name; it.name = name }
    })

    @Test fun picksAppsStoresScopeAndConsentWithoutMdm() {
        listOf("org.example.one", "org.example.two", "org.example.three").forEach(::install)
        val scope = Robolectric.buildActivity(ResearchScopeActivity::class.java).setup().get()
        val screen = scope.window.decorView
        Lab.click(screen, "Выбрать приложения для анализа")
        // The pick goes through startActivityForResult, so the test replays the request into
        // AppSelectionActivity and feeds its result back by hand.
        val request = shadowOf(scope).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(AppSelectionActivity::class.java, request.intent).setup().get()
        // Matching on label text: "one" and "two" select the first two packages and not
        // org.example.three.
        Lab.views(picker.window.decorView).filterIsInstance<CheckBox>().filter { "one" in it.text || "two" in it.text }.forEach { it.performClick() }
        Lab.click(picker.window.decorView, "Готово")
        shadowOf(scope).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).resultIntent)
        assertTrue(Lab.texts(screen).contains("Дополнительных приложений: 2"))
        Lab.views(screen).filterIsInstance<Spinner>().single().setSelection(1)
        Lab.click(screen, "Применить")
        Lab.await("saved") { Lab.texts(screen).contains("Настройки сохранены") }
        assertEquals(setOf("org.example.one", "org.example.two"), MdmStore(scope).read().researchScope.packages)
        // The only checkbox on the screen is the direct consent toggle, stored as
        // standaloneResearchDirect.
        Lab.views(screen).filterIsInstance<CheckBox>().single().performClick()
        Lab.await("consent") { Lab.texts(screen).contains("Согласие сохранено") }
        assertTrue(MdmStore(scope).read().standaloneResearchDirect)
    }

    @Test fun isLockedWhileMdmManagesTheConfiguration() {
        // Enrolling with the config right puts the scope under MDM control.
        Lab.enrol(JSONObject().put("config", true))
        val screen = Robolectric.buildActivity(ResearchScopeActivity::class.java).setup().get().window.decorView
        assertTrue(Lab.texts(screen).contains("Охватом управляет MDM"))
        assertFalse(Lab.views(screen).filterIsInstance<Spinner>().single().isEnabled)
    }
}
