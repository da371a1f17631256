/*
 * Exercises the Room DAOs of PipDatabase directly on a fresh database per test. It checks
 * conversation-list order and flags on demo seed data, message order with reactions, and how the
 * Signal tables overwrite rows.
 */
package app.syretec.pip.data

import androidx.test.core.app.ApplicationProvider
import app.syretec.pip.data.db.IdentityRow
import app.syretec.pip.data.db.KvRow
import app.syretec.pip.data.db.KyberPreKeyRow
import app.syretec.pip.data.db.MsgStatus
import app.syretec.pip.data.db.PipDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PipDatabaseTest {
    private val db = PipDatabase.open(ApplicationProvider.getApplicationContext())

    @After fun close() = db.close()

    @Test fun chatListShowsPinnedFirstThenNewestAndMovesArchivedAside() = runBlocking {
        DemoSeed.seed(db, "me")
        val convs = db.conversations()
        val list = convs.observeAll().first()
        assertEquals(listOf("c4", "c1", "c2", "c3", "c5", "c6", "c7", "c8"), list.map { it.id })
        assertEquals(2, list.first { it.id == "c1" }.unread)

        convs.setArchived("c2", true)
        convs.setPinned("c8", true)
        // Pinning c8 lifts it straight after c4, and archiving c2 removes it from observeAll and
        // lists it alone in observeArchived.
        assertEquals(listOf("c4", "c8", "c1"), convs.observeAll().first().map { it.id }.take(3))
        assertEquals(listOf("c2"), convs.observeArchived().first().map { it.id })
        convs.clearUnread("c1")
        assertEquals(0, convs.get("c1")!!.unread)
    }

    @Test fun conversationMessagesComeInOrderWithTheirReactions() = runBlocking {
        DemoSeed.seed(db, "me")
        val msgs = db.messages().observe("c1").first()
        assertEquals(listOf("m1", "m2", "m3", "m4", "m5"), msgs.map { it.id })
        // msgs[2] is m3, which quotes m2.
        assertEquals("m2", msgs[2].quoteId)
        assertEquals(MsgStatus.READ, msgs[1].status)
        val reactions = db.messages().observeReactions("c1").first()
        assertEquals(listOf("m2" to "😂"), reactions.map { it.msgId to it.emoji })
    }

    @Test fun signalTablesKeepKvIdentitiesAndKyberPreKeys() = runBlocking(Dispatchers.IO) {
        val s = db.signal()
        assertNull(s.kv("identity"))
        // A second putKv with the same key replaces the first value instead of adding a row.
        s.putKv(KvRow("identity", "a")); s.putKv(KvRow("identity", "b"))
        assertEquals("b", s.kv("identity"))

        s.putIdentity(IdentityRow("bob.1", byteArrayOf(1, 2)))
        // Identities behave the same way: the row for bob.1 ends up holding only the later key.
        s.putIdentity(IdentityRow("bob.1", byteArrayOf(3)))
        assertArrayEquals(byteArrayOf(3), s.identity("bob.1")!!.key)

        s.putKyberPreKey(KyberPreKeyRow(1, byteArrayOf(9)))
        s.putKyberPreKey(KyberPreKeyRow(2, byteArrayOf(8)))
        // markKyberUsed flags key 1 but keeps it, so both ids are still listed in order.
        s.markKyberUsed(1)
        assertTrue(s.kyberPreKey(1)!!.used)
        assertEquals(listOf(1, 2), s.kyberPreKeys().map { it.id })
    }
}
