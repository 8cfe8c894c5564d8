package ru.dorlavo.lg

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The jobs of the screen, through MainActivity as the app starts it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun startSaysWhichNetworkThePhoneIsIn() {
        assertEquals("Телефон в сети: 192.0.2.2. Это не домашняя сеть. Подключите Wi-Fi телевизора.",
            text(R.id.net_status))
    }

    @Test
    fun logFoldsProgressAndDropsRepeats() {
        for (line in listOf("Пакет ru.dorlavo.sample", "Скачано 10%", "Скачано 100%", "Передано 5%",
                "Передано 100%", "Ставим…", "Пакет установлен.", "Пакет установлен.")) {
            activity.line(line)
        }
        assertEquals("Пакет ru.dorlavo.sample\nСкачано 100%\nПередано 100%\nСтавим…\nПакет установлен.",
            text(R.id.log))
    }

    @Test
    fun commandsForAManualRun() {
        assertTrue(WebosInstall.installCommand().startsWith(
            "/usr/bin/luna-send-pub -i luna://com.webos.appInstallService/dev/install '"))
        assertEquals("/usr/bin/luna-send-pub -i luna://com.webos.appInstallService/dev/remove " +
            "'{\"id\":\"ru.dorlavo.sample\",\"subscribe\":true}'", WebosInstall.removeCommand("ru.dorlavo.sample"))
        assertThrows(WebosException::class.java) { WebosInstall.removeCommand("a;reboot") }
    }
}
