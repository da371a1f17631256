/*
 * Tests Mnemonic with the BIP39 English word list from the app's assets. Twelve-word phrases stand
 * for 16 bytes of entropy and round-trip through encode and decode. decode refuses misspelled,
 * swapped or missing words, and suggestions completes a word prefix.
 */
package app.syretec.pip.backup

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MnemonicTest {
    private val mnemonic = ApplicationProvider.getApplicationContext<Context>()
        .let { ctx -> Mnemonic.load { ctx.assets.open("bip39_english.txt") } }

    @Test fun phraseIsGeneratedShownAsTwelveWordsAndDecodedBack() {
        val words = mnemonic.generate()
        assertEquals(12, words.size)
        val entropy = mnemonic.decode(words)!!
        assertEquals(16, entropy.size)
        assertEquals(words, mnemonic.encode(entropy))
        // BIP39 reference vector: 16 bytes of 0x7f.
        assertEquals("legal winner thank year wave sausage worth useful legal winner thank yellow",
            mnemonic.encode(ByteArray(16) { 0x7f }).joinToString(" "))
    }

    @Test fun wrongWordOrOrderIsRefused() {
        val words = "legal winner thank year wave sausage worth useful legal winner thank yellow".split(" ")
        // Words are matched regardless of case, so the upper-cased phrase still decodes to the
        // same 16 bytes.
        assertArrayEquals(ByteArray(16) { 0x7f }, mnemonic.decode(words.map { it.uppercase() }))
        assertNull(mnemonic.decode(words.toMutableList().apply { this[3] = "yeer" }))
        // Swapping the first two words leaves every word valid but changes the encoded bits, so
        // the checksum no longer matches and decode returns null.
        assertNull(mnemonic.decode(words.toMutableList().apply { this[0] = "winner"; this[1] = "legal" }))
        assertNull(mnemonic.decode(words.dropLast(1)))
    }

    @Test fun suggestionsForAPrefix() {
        assertEquals(listOf("abandon", "ability", "able", "about"), mnemonic.suggestions("ab"))
        assertEquals(listOf("zone", "zoo"), mnemonic.suggestions("zo"))
        // A blank prefix gives no suggestions.
        assertEquals(emptyList<String>(), mnemonic.suggestions(" "))
    }
}
