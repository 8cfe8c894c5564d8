package ru.dorlavo.lg

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The jobs of the screen, through MainActivity as the app starts it. The tests run in the home network
 * of stubs/homelan: the phone is 192.168.77.2, and TVs may answer on 192.168.77.20 and .21.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val tvs = mutableListOf<ServerSocket>()

    @After
    fun closeTvs() = tvs.forEach { it.close() }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun deviceButtonsOn() = listOf(R.id.install, R.id.check_tv, R.id.uninstall_tv)
        .map { activity.findViewById<Button>(it).isEnabled }.distinct().single()

    /** What a search sees of a TV: something listening on its port 9922. */
    private fun tvAt(ip: String) {
        tvs += ServerSocket(Lan.DEV_PORT, 50, InetAddress.getByName(ip))
    }

    private fun search(): String {
        activity.findViewById<Button>(R.id.scan).performClick()
        val deadline = System.currentTimeMillis() + 60_000
        while (!text(R.id.scan_status).let { it.startsWith("Найдено") || it.startsWith("Телевизор не ответил") }) {
            assertTrue("the search did not end", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return text(R.id.scan_status)
    }

    private fun tvButtons() = activity.findViewById<LinearLayout>(R.id.tv_list).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) as Button }
    }

    @Test
    fun startSaysWhichNetworkThePhoneIsIn() {
        assertEquals("Телефон в сети: 192.168.77.2. На телевизор этот адрес вписывать не нужно.",
            text(R.id.net_status))
    }

    @Test
    fun searchFindsTheOnlyTvAndSelectsIt() {
        tvAt("192.168.77.20")
        assertEquals("Найдено: 1", search())
        assertEquals(listOf("Выбран 192.168.77.20"), tvButtons().map { it.text.toString() })
        assertTrue(deviceButtonsOn())
    }

    @Test
    fun withTwoTvsTheUserPicksOne() {
        tvAt("192.168.77.20")
        tvAt("192.168.77.21")
        assertEquals("Найдено: 2", search())
        assertEquals(setOf("192.168.77.20", "192.168.77.21"), tvButtons().map { it.text.toString() }.toSet())
        assertFalse(deviceButtonsOn())
        tvButtons().first { it.text == "192.168.77.21" }.performClick()
        assertTrue(tvButtons().any { it.text == "Выбран 192.168.77.21" })
        assertTrue(deviceButtonsOn())
    }

    @Test
    fun addressByHandMustBeATvInTheHomeNetwork() {
        val field = activity.findViewById<EditText>(R.id.manual_ip)
        val use = activity.findViewById<Button>(R.id.use_manual)
        field.setText("192.168.77.2")
        use.performClick()
        assertEquals("Это адрес телефона. Нужен адрес телевизора.", text(R.id.scan_status))
        field.setText("8.8.8.8")
        use.performClick()
        assertEquals("Нужен адрес телевизора из домашней сети, например 192.168.0.20", text(R.id.scan_status))
        assertFalse(deviceButtonsOn())
        field.setText(" 192.168.77.20 ")
        use.performClick()
        assertEquals("Выбран 192.168.77.20", text(R.id.scan_status))
        assertTrue(deviceButtonsOn())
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
