/*
 * Drives VlessSubscriptionsActivity through its dialogs to check how a subscription file becomes
 * profiles and probe sources. open fills the add-subscription form and waits until a different
 * dialog is showing, the entry list. choose ticks entries by index, confirms with the given
 * button, then confirms the dialog that follows. The first subscription imports two of three lines
 * as separate profiles and one probe source. The second uses the neutral button, which the
 * assertions show gives one group profile holding all three VLESS URIs.
 */
package ru.branono.quiclab

import android.app.AlertDialog
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SubscriptionsTest {
    private fun open(url: String, name: String): VlessSubscriptionsActivity {
        val activity = Robolectric.buildActivity(VlessSubscriptionsActivity::class.java).setup().get()
        Lab.click(activity.window.decorView, "Добавить подписку")
        val form = Lab.dialog()!!
        val fields = Lab.views(form.window!!.decorView).filterIsInstance<EditText>()
        // Field order is assumed: the first EditText takes the name and the second the URL.
        fields[0].setText(name); fields[1].setText(url)
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The form must be gone and another dialog shown before the entry list can be clicked.
        Lab.await("entries") { Lab.dialog() != form && Lab.dialog()?.isShowing == true }
        return activity
    }

    private fun choose(indexes: List<Int>, button: Int) {
        val pick = Lab.dialog()!!
        indexes.forEach { shadowOf(pick.listView).performItemClick(it) }
        pick.getButton(button).performClick()
        Lab.await("preview") { Lab.dialog() != pick && Lab.dialog()?.isShowing == true }
        Lab.dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test fun addsSubscriptionEntriesSeparatelyAndOffersThemToTheProbe() {
        val lines = listOf(Lab.node("A"), Lab.node("B", "&flow=xtls-rprx-vision"), Lab.node("C", "&spx=%2Fc")).joinToString("\n")
        Lab.send("/files/sub.txt", lines.toByteArray(), "PUT")
        val url = Lab.server.origin + "/files/sub.txt"
        val activity = open(url, "Лаб")
        choose(listOf(0, 1), AlertDialog.BUTTON_POSITIVE)
        Lab.await("apply") { Lab.texts(activity.window.decorView).contains("Подписка обновлена") }
        assertEquals(2, VpnProfiles.list(activity).size)
        assertTrue(Lab.texts(activity.window.decorView).contains("Лаб · "))
        val source = VlessProbeSources.list(activity).single()
        assertEquals("Лаб", source.name)
        assertEquals(2, source.nodes.size)
        Lab.send("/files/group.txt", lines.toByteArray(), "PUT")
        val group = open(Lab.server.origin + "/files/group.txt", "Группа")
        choose(listOf(0, 1, 2), AlertDialog.BUTTON_NEUTRAL)
        Lab.await("group apply") { Lab.texts(group.window.decorView).contains("Подписка обновлена") }
        assertEquals("VLESS · Группа · группа", VpnProfiles.list(activity).last().name)
        assertEquals(3, VpnIdentity.load(activity, VpnProfiles.list(activity).last().id).getJSONArray("vless_uris").length())
    }
}
