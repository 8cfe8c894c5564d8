/*
 * Checks the helpers the jobs rely on, one rule per test. The rules cover how Lan ranks an
 * address, how the package id is read from an .ipk, the passphrase format, and how the TV's JSON
 * replies and connection errors turn into Russian messages for the user.
 * WebosSession.mergeAlgorithms is checked as well. sample.ipk from the test resources supplies a
 * real package, and cut copies of it make broken ones.
 */
package ru.dorlavo.lg

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that the jobs rest on: addresses, the package id, the passphrase and the TV's answers. */
class RulesTest {

    private val sample = javaClass.getResourceAsStream("/sample.ipk")!!.readBytes()

    @Test
    fun rankPrefersHomeNetworksAndRefusesTheRest() {
        // 192.168 ranks 3, 10 ranks 2, and 172.16 through 172.31 rank 1.
        assertEquals(3, Lan.rank("192.168.77.2"))
        assertEquals(2, Lan.rank("10.0.0.5"))
        assertEquals(1, Lan.rank("172.16.0.1"))
        assertEquals(1, Lan.rank("172.31.255.1"))
        // Rank 0 means refused: outside those ranges, or malformed (three parts, an octet of 256,
        // a letter, an empty string).
        for (ip in listOf("172.32.0.1", "8.8.8.8", "192.168.1", "192.168.1.256", "192.168.a.1", "")) {
            assertEquals(ip, 0, Lan.rank(ip))
        }
    }

    @Test
    fun packageIdReadsControlAndRefusesBrokenFiles() {
        assertEquals("ru.dorlavo.sample", WebosInstall.packageId(sample))
        assertNull(WebosInstall.packageId("not an archive".toByteArray()))
        // A package cut to its first 200 bytes gives null rather than an exception.
        assertNull(WebosInstall.packageId(sample.copyOf(200)))
    }

    @Test
    fun passphraseIsSixLatinLettersOrDigits() {
        assertTrue(WebosInstall.passphraseOk("Ab3dE9"))
        assertFalse(WebosInstall.passphraseOk("Ab3dE"))
        assertFalse(WebosInstall.passphraseOk("Ab3dE9x"))
        // Ё is a Cyrillic letter, so only Latin letters and digits pass, and the length must be
        // exactly six.
        assertFalse(WebosInstall.passphraseOk("Ab3dЁ9"))
    }

    @Test
    fun lastStateDecidesInstalledAndRemoved() {
        val text = "{\"state\":\"installing\",\"progress\":40}\n{\"state\" : \"installed\"}"
        // The last state in the text wins, and spaces around the colon are allowed; text with no
        // state gives an empty string.
        assertEquals("installed", WebosInstall.lastState(text))
        assertEquals("", WebosInstall.lastState("{\"returnValue\":true}"))
        // installed ignores case and also accepts "success"; removed accepts only removal.
        assertTrue(WebosInstall.installed("INSTALLED"))
        assertTrue(WebosInstall.installed("success"))
        assertFalse(WebosInstall.installed("removed"))
        assertTrue(WebosInstall.removed("removed"))
        assertFalse(WebosInstall.removed("installed"))
        // The progress comes from the only progress value in the text, 40.
        assertEquals(40, WebosInstall.progressOf(text))
    }

    @Test
    fun installFailuresAreExplained() {
        fun explain(text: String) = WebosInstall.explainInstall(text, WebosInstall.lastState(text))
        assertEquals("Пакет не подписан для этого телевизора.", explain("{\"errorText\":\"bad signature\"}"))
        assertEquals("На телевизоре нет места.", explain("ENOSPC"))
        assertTrue(explain("{\"state\":\"installing\"}").startsWith("Телевизор не закончил установку"))
        assertTrue(explain("").startsWith("Телевизор не прислал результат."))
        assertEquals("Телевизор не принял пакет: App not found",
            explain("{\"returnValue\":false,\"errorText\":\"App not found\"}"))
        // An errorText of 81 characters is not quoted, so the generic message is shown; shorter
        // ones such as "App not found" are quoted after the colon.
        assertEquals("Телевизор не принял пакет.", explain("{\"errorText\":\"${"x".repeat(81)}\"}"))
    }

    @Test
    fun connectFailuresAreExplained() {
        // The message is chosen from the exception's text alone; anything not recognised gets the
        // generic connection message.
        fun explain(message: String) = WebosInstall.explainConnect(Exception(message))
        assertTrue(explain("invalid privatekey: [B@1").startsWith("Пароль не подошёл."))
        assertTrue(explain("Auth fail for methods 'publickey'").startsWith("Телевизор не принял ключ."))
        assertTrue(explain("Connection refused").startsWith("Телевизор не принимает установку."))
        assertTrue(explain("timeout: socket is not established").startsWith("Телевизор не ответил."))
        assertEquals("Не удалось подключиться к телевизору.", explain("Algorithm negotiation fail"))
    }

    @Test
    fun shortInfoNamesTheRelease() {
        assertEquals("Телевизор ответил. webOS 6.3.1",
            WebosInstall.shortInfo("{\"returnValue\":true,\"webos_release\": \"6.3.1\"}"))
        assertEquals("Телевизор ответил.", WebosInstall.shortInfo("{\"returnValue\":true}"))
        // A blank answer still means the connection worked, so it starts with "Связь есть" (there
        // is a connection).
        assertTrue(WebosInstall.shortInfo(" ").startsWith("Связь есть"))
    }

    @Test
    fun mergeAlgorithmsAppendsOnlyWhatIsMissing() {
        // Names already present are not repeated; missing ones are appended in the order given,
        // after a comma.
        assertEquals("a,b,ssh-rsa", WebosSession.mergeAlgorithms("a,b", listOf("b", "ssh-rsa")))
        // The existing list keeps its own spacing; nothing is rewritten when nothing is missing.
        assertEquals("a, b", WebosSession.mergeAlgorithms("a, b", listOf("a")))
        // With an empty list, no leading comma is added.
        assertEquals("x,y", WebosSession.mergeAlgorithms("", listOf("x", "y")))
    }
}
