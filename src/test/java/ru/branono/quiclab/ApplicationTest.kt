/*
 * Checks that starting an activity runs the application's restore steps, which create
 * filesDir/diagnostics, and that MdmBackground.visible follows whether an activity is started.
 */
package ru.branono.quiclab

import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApplicationTest {
    @Test fun startRunsRestoreStepsAndStartedActivitiesDriveVisibility() {
        val controller = Robolectric.buildActivity(ResearchScopeActivity::class.java).setup()
        Lab.await("restore") { File(Lab.app.filesDir, "diagnostics").isDirectory }
        assertTrue(MdmBackground.visible)
        controller.pause().stop()
        assertFalse(MdmBackground.visible)
    }
}
