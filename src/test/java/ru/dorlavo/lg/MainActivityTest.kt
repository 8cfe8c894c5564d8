/*
 * Drives MainActivity through Robolectric by clicking its buttons and reading its text views,
 * checking the Russian messages the screen shows for the network status, the TV search, an address
 * typed by hand, and the check, install and uninstall jobs. Jobs finish on a worker that posts
 * back to the main looper, so each test clicks and then idles the looper in waitUntil until a
 * final status text or a re-enabled button shows the end. TVs for a search are bare ServerSockets
 * opened by tvAt. Device jobs use a StandInTv and StandInStore built by standInTv, which also
 * points the package URL setting and the default HTTPS socket factory at the store. Everything
 * opened goes into servers and is closed after each test.
 */
package ru.dorlavo.lg

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.net.InetAddress
import java.net.ServerSocket
import javax.net.ssl.HttpsURLConnection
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
import ru.dorlavo.lg.stub.StandInStore
import ru.dorlavo.lg.stub.StandInTv

/**
 * The jobs of the screen, through MainActivity as the app starts it. The tests run in the home network
 * of stubs/homelan: the phone is 192.168.77.2, and TVs may answer on 192.168.77.20 and .21. The device
 * jobs talk to the stand-in TV and store of stubs/.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * setup() creates, starts and resumes the activity; JUnit makes a new test instance per test
     * method, so every test gets a fresh screen.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Closing these after every test frees ports 9922 and 9991 on the test addresses, so the next
     * test can bind them again.
     */
    private val servers = mutableListOf<AutoCloseable>()

    @After
    fun closeServers() = servers.forEach { it.close() }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Yields the one enabled state the three device buttons share; single() throws if they differ,
     * so every call also checks that the app keeps them in step.
     */
    private fun deviceButtonsOn() = listOf(R.id.install, R.id.check_tv, R.id.uninstall_tv)
        .map { activity.findViewById<Button>(it).isEnabled }.distinct().single()

    /** What a search sees of a TV: something listening on its port 9922. */
    private fun tvAt(ip: String) {
        // Binding to the given address rather than all addresses means only that IP answers; for
        // example, .21 stays silent unless it is opened too.
        servers += ServerSocket(Lan.DEV_PORT, 50, InetAddress.getByName(ip))
    }

    /** Idles the main looper, as the app's worker posts to it, until [done]. */
    private fun waitUntil(done: () -> Boolean) {
        // After 90 seconds the loop fails with "the job did not end" instead of hanging the build.
        val deadline = System.currentTimeMillis() + 90_000
        while (!done()) {
            assertTrue("the job did not end", System.currentTimeMillis() < deadline)
            // Runs the tasks the worker has posted so far; the 20 ms sleep then gives the worker
            // thread time to move on.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun search(): String {
        activity.findViewById<Button>(R.id.scan).performClick()
        // A search is over once the status starts with either final text: "Найдено" (found) or
        // "Телевизор не ответил" (the TV did not answer).
        waitUntil { text(R.id.scan_status).let { it.startsWith("Найдено") || it.startsWith("Телевизор не ответил") } }
        return text(R.id.scan_status)
    }

    /** The stand-in TV at 192.168.77.20, picked by address, and the store that the app downloads from. */
    private fun standInTv(): StandInTv {
        // The store serves sample.ipk from the test resources; the !! fails the test at once if
        // that resource is missing.
        val store = StandInStore(javaClass.getResourceAsStream("/sample.ipk")!!.readBytes())
        System.setProperty("webos.package.url", store.url)
        // This sets the process-wide default, so it stays in force for every later test in the
        // same JVM.
        HttpsURLConnection.setDefaultSSLSocketFactory(StandInStore.trust)
        val tv = StandInTv("192.168.77.20")
        servers += store
        servers += tv
        // Choosing the TV by hand instead of by search enables the device buttons, as
        // addressByHandMustBeATvInTheHomeNetwork shows.
        activity.findViewById<EditText>(R.id.manual_ip).setText("192.168.77.20")
        activity.findViewById<Button>(R.id.use_manual).performClick()
        return tv
    }

    /** Taps a device button with [passphrase] and waits until the job is over; returns the log. */
    private fun runJob(button: Int, passphrase: String): String {
        activity.findViewById<EditText>(R.id.passphrase).setText(passphrase)
        activity.findViewById<Button>(button).performClick()
        // The wait assumes the click disables the button until the job ends; if the button is
        // still enabled, the log is read straight away.
        waitUntil { activity.findViewById<Button>(button).isEnabled }
        return text(R.id.log)
    }

    /**
     * Every child of tv_list is cast to Button, so any other kind of child view would fail the
     * test.
     */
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
        // With exactly one TV found, the app selects it by itself: its button reads "Выбран"
        // (selected) plus the address, and the device buttons turn on.
        assertEquals("Найдено: 1", search())
        assertEquals(listOf("Выбран 192.168.77.20"), tvButtons().map { it.text.toString() })
        assertTrue(deviceButtonsOn())
    }

    @Test
    fun withTwoTvsTheUserPicksOne() {
        tvAt("192.168.77.20")
        tvAt("192.168.77.21")
        assertEquals("Найдено: 2", search())
        // The two TVs may be found in either order, so the button texts are compared as a set.
        assertEquals(setOf("192.168.77.20", "192.168.77.21"), tvButtons().map { it.text.toString() }.toSet())
        // Until the user taps one of two TVs, nothing is selected and the device buttons stay off.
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
        // Spaces around a valid address are trimmed before it is checked.
        field.setText(" 192.168.77.20 ")
        use.performClick()
        assertEquals("Выбран 192.168.77.20", text(R.id.scan_status))
        assertTrue(deviceButtonsOn())
    }

    @Test
    fun checkAsksTheTvForItsSystem() {
        val tv = standInTv()
        // Five characters are refused before any job starts, so the log stays empty and only the
        // status asks for six characters.
        assertEquals("", runJob(R.id.check_tv, "Ab3dE"))
        assertEquals("Впишите 6 символов с экрана Developer Mode. Регистр важен.", text(R.id.scan_status))
        // StandInTv answers the system query with release 6.3.1, which the app shows after
        // "Телевизор ответил." (the TV answered).
        assertEquals("Телевизор ответил. webOS 6.3.1", runJob(R.id.check_tv, tv.passphrase))
    }

    @Test
    fun installPutsTheStorePackageOnTheTvAndOpensIt() {
        val tv = standInTv()
        val store = System.getProperty("webos.package.url")
        System.setProperty("webos.package.url", store.replace("https:", "http:"))
        // An http URL is refused before anything is downloaded, and the TV's installed set stays
        // empty.
        assertEquals("Пакет скачивается только по https.", runJob(R.id.install, tv.passphrase))
        assertEquals(emptySet<String>(), tv.installed)
        System.setProperty("webos.package.url", store)
        val log = runJob(R.id.install, tv.passphrase)
        // Expected log order: download, package id, connection, transfer, install, then the app
        // opened.
        assertTrue(log, log.startsWith("Скачано 100%\nПакет ru.dorlavo.sample\nТелевизор ответил."))
        assertTrue(log, "\nПередано 100%\nСтавим…\n" in log)
        assertTrue(log, log.endsWith("\nПакет установлен.\nПриложение открыто на телевизоре."))
        assertEquals(setOf("ru.dorlavo.sample"), tv.installed)
    }

    @Test
    fun uninstallRemovesTheStorePackageFromTheTv() {
        val tv = standInTv()
        tv.installed += "ru.dorlavo.sample"
        // A wrong passphrase ends the job with the "password did not fit" message and leaves the
        // installed set as it was.
        assertTrue(runJob(R.id.uninstall_tv, "Wrong6").endsWith("Пароль не подошёл. " +
            "Введите 6 символов с экрана Developer Mode. Регистр важен."))
        assertEquals(setOf("ru.dorlavo.sample"), tv.installed)
        // The log shows the package is downloaded first and then removed by the id read from it.
        assertEquals("Скачано 100%\nУдаляем ru.dorlavo.sample\nПакет удалён.", runJob(R.id.uninstall_tv, tv.passphrase))
        assertEquals(emptySet<String>(), tv.installed)
    }

    @Test
    fun logFoldsProgressAndDropsRepeats() {
        for (line in listOf("Пакет ru.dorlavo.sample", "Скачано 10%", "Скачано 100%", "Передано 5%",
                "Передано 100%", "Ставим…", "Пакет установлен.", "Пакет установлен.")) {
            // Consecutive "Скачано"/"Передано" progress lines replace the previous one of the same
            // kind, and an exact repeat of the last line is dropped: eight lines in, five lines
            // out.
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
        // An id containing ";" is refused with WebosException instead of being placed in the
        // command line.
        assertThrows(WebosException::class.java) { WebosInstall.removeCommand("a;reboot") }
    }
}
