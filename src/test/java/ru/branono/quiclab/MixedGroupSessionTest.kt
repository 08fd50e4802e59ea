/*
 * Traces MixedGroupSession under a three-member policy through attach, failure, rotation and retry
 * timing, checking the attach, detach and dispose callbacks in order.
 */
package ru.branono.quiclab

import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MixedGroupSessionTest {
    @Test fun rotatesMembersAndRetriesAFailedOneLater() {
        val events = mutableListOf<String>()
        val session = MixedGroupSession<String>(VlessGroupPolicy(3), { events += "attach $it" }, { events += "detach $it" }, { events += "dispose $it" })
        assertTrue(session.replace(0, 0L) { "a" })
        val token = session.generation
        assertEquals(1, session.failed(token, 1_000L))
        // A second failure reported with the same token returns null.
        assertNull(session.failed(token, 2_000L))
        assertTrue(session.replace(1, 3_000L) { "b" })
        assertFalse(session.accepts(token))
        // A factory that throws makes replace return false, and the current member b is still
        // detached and disposed.
        assertFalse(session.replace(2, 4_000L) { throw IOException("down") })
        assertEquals(listOf("attach a", "detach a", "dispose a", "attach b", "detach b", "dispose b"), events)
        assertNull(session.check(5_000L, connected = false))
        // Member 0 comes back at 31 000, 30 s after its failure at 1 000, and member 2 at 34 000,
        // 30 s after it failed at 4 000.
        assertEquals(0, session.check(31_000L, connected = false))
        assertEquals(2, session.check(34_000L, connected = false))
    }
}
