/*
 * Shows a screen that finds TVs on the phone's home Wi-Fi, lets the user pick one, and runs a
 * check, install or uninstall against it with a passphrase. onCreate reads the phone's IPv4
 * address once. The scan button runs Lan.scan on a single background thread, and each address it
 * reports is rendered by showTvs, which also tracks the chosen address in selected. Device buttons
 * go through runDevice, whose output reaches the log through line(). The busy flag lets only one
 * background job run at a time. selected is written only on the UI thread.
 */
package ru.dorlavo.lg

import android.graphics.Typeface
import android.os.Bundle
import android.os.Looper
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class MainActivity : AppCompatActivity() {

  private lateinit var netStatus: TextView
  private lateinit var passField: EditText
  private lateinit var scanButton: Button
  internal lateinit var statusView: TextView
  private lateinit var tvList: LinearLayout
  private lateinit var useManualButton: Button
  private lateinit var installButton: Button
  private lateinit var checkButton: Button
  private lateinit var removeButton: Button
  private lateinit var logView: TextView

  /**
   * With one worker thread, background jobs run one after another. Taps are refused by busy before
   * they reach the queue.
   */
  private val work = Executors.newSingleThreadExecutor()
  /**
   * Set with compareAndSet on the UI thread before a job is queued, and cleared in the job's
   * finally on the worker, so extra taps while a job runs are ignored.
   */
  private val busy = AtomicBoolean(false)
  private var phoneIp: String = ""
  private var selected: String = ""

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_main)

    netStatus = findViewById(R.id.net_status)
    passField = findViewById(R.id.passphrase)
    scanButton = findViewById(R.id.scan)
    statusView = findViewById(R.id.scan_status)
    tvList = findViewById(R.id.tv_list)
    val manualIp = findViewById<EditText>(R.id.manual_ip)
    useManualButton = findViewById(R.id.use_manual)
    installButton = findViewById(R.id.install)
    checkButton = findViewById(R.id.check_tv)
    removeButton = findViewById(R.id.uninstall_tv)
    logView = findViewById(R.id.log)

    // A null result becomes an empty string, which the rest of the screen treats as having no
    // network.
    phoneIp = Lan.localIpv4().orEmpty()
    when {
      phoneIp.isEmpty() -> netStatus.text = "Подключите телефон к Wi-Fi телевизора и откройте приложение снова."
      Lan.rank(phoneIp) < 1 -> netStatus.text =
          "Телефон в сети: $phoneIp. Это не домашняя сеть. Подключите Wi-Fi телевизора."
      else -> netStatus.text = "Телефон в сети: $phoneIp. На телевизор этот адрес вписывать не нужно."
    }

    scanButton.setOnClickListener {
      // phoneIp is read only in onCreate, so this repeats the startup check instead of looking at
      // the network again.
      if (phoneIp.isEmpty() || Lan.rank(phoneIp) < 1) {
        statusView.text = "Поиск работает только в домашней сети Wi-Fi."
        return@setOnClickListener
      }
      if (!busy.compareAndSet(false, true)) return@setOnClickListener
      setBusyUi(true)
      tvList.removeAllViews()
      selected = ""
      statusView.text = "Ищем телевизоры…"
      work.execute {
        val found = mutableListOf<String>()
        try {
          Lan.scan(
              phoneIp,
              { done, total ->
                runOnUiThread { statusView.text = "Ищем телевизоры… $done/$total" }
              },
              { ip ->
                // A copy is handed to the UI thread because the worker keeps appending to the list
                // while the posted block waits to run. The pool's threads take turns on the list.
                val snapshot = synchronized(found) {
                  found += ip
                  found.toList()
                }
                runOnUiThread { showTvs(snapshot) }
              })
        } finally {
          // Cleared even when scan throws. The UI runnable then re-enables the controls and shows
          // the result or the hint.
          busy.set(false)
          runOnUiThread {
            setBusyUi(false)
            if (found.isEmpty()) {
              statusView.text =
                  "Телевизор не ответил. Включите Dev Mode, дождитесь перезагрузки или впишите адрес телевизора."
            } else {
              // The whole list decides the selection: a TV that answered first is not kept
              // selected when others answered too.
              selected = ""
              showTvs(found)
              statusView.text = "Найдено: ${found.size}"
            }
          }
        }
      }
    }

    useManualButton.setOnClickListener {
      // A missing or blank entry becomes an empty string before the checks below.
      val ip = manualIp.text?.toString()?.trim().orEmpty()
      when {
        // The home-network check comes first, so the phone's own address is rejected with its own
        // message only when it passes that check.
        Lan.rank(ip) < 1 -> {
          statusView.text = "Нужен адрес телевизора из домашней сети, например 192.168.0.20"
          return@setOnClickListener
        }
        ip == phoneIp -> {
          statusView.text = "Это адрес телефона. Нужен адрес телевизора."
          return@setOnClickListener
        }
      }
      // Clearing first lets showTvs pick this address, because a one-item list is always selected.
      selected = ""
      showTvs(listOf(ip))
      statusView.text = "Выбран $ip"
    }

    checkButton.setOnClickListener {
      logView.text = ""
      runDevice { tv, pass -> WebosInstall.probe(tv, pass) { line(it) } }
    }

    installButton.setOnClickListener {
      logView.text = ""
      runDevice { tv, pass -> WebosInstall.install(tv, pass) { line(it) } }
    }

    removeButton.setOnClickListener {
      logView.text = ""
      runDevice { tv, pass -> WebosInstall.uninstall(tv, pass) { line(it) } }
    }
  }

  private fun passphrase(): String = passField.text?.toString()?.trim().orEmpty()

  /**
   * The address and passphrase are read on the UI thread before the job is queued, so tapping
   * another TV later does not change a running job. An empty selection returns silently.
   */
  private fun runDevice(block: (String, String) -> Unit) {
    val ip = selected
    val pass = passphrase()
    if (ip.isEmpty()) return
    if (!WebosInstall.passphraseOk(pass)) {
      statusView.text = "Впишите 6 символов с экрана Developer Mode. Регистр важен."
      return
    }
    if (!busy.compareAndSet(false, true)) return
    setBusyUi(true)
    work.execute {
      try {
        block(ip, pass)
      } catch (e: Exception) {
        // Any Exception ends up as a log line. A null message is shown as a generic failure text.
        line(e.message ?: "Не выполнено")
      } finally {
        busy.set(false)
        runOnUiThread { setBusyUi(false) }
      }
    }
  }

  /** Держит экран включённым и блокирует кнопки, когда идёт фоновое действие. */
  private fun setBusyUi(on: Boolean) {
    val apply = Runnable {
      if (on) {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      } else {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      }
      scanButton.isEnabled = !on
      useManualButton.isEnabled = !on
      passField.isEnabled = !on
      // The device buttons come back only when a TV is selected and no job is running.
      val canDevice = selected.isNotEmpty() && !on
      installButton.isEnabled = canDevice
      checkButton.isEnabled = canDevice
      removeButton.isEnabled = canDevice
    }
    // Called from the UI thread and from workers: it runs at once on the main looper, and is
    // posted otherwise.
    if (Looper.myLooper() == Looper.getMainLooper()) apply.run()
    else runOnUiThread(apply)
  }

  /**
   * Показывает найденные телевизоры. Если найден ровно один — он сразу выбран.
   * Нажатие на любой телевизор делает его выбранным.
   */
  internal fun showTvs(ips: List<String>) {
    val unique = ips.distinct()
    if (unique.size == 1) selected = unique[0]

    tvList.removeAllViews()
    for (ip in unique) {
      val picked = ip == selected
      val mark = if (picked) "Выбран " else ""
      tvList.addView(
          Button(this).apply {
            text = "$mark$ip"
            setTextColor(if (picked) 0xFF1C1408.toInt() else 0xFFC8AC6D.toInt())
            setBackgroundColor(if (picked) 0xFFC8AC6D.toInt() else 0x00000000)
            isAllCaps = false
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            setOnClickListener {
              selected = ip
              // Redraws from the same list so only the tapped button is marked.
              showTvs(unique)
            }
          })
    }

    // busy is checked because scan results arrive while the scan still runs, and the device
    // buttons must stay off then.
    val activeEnabled = selected.isNotEmpty() && !busy.get()
    installButton.isEnabled = activeEnabled
    checkButton.isEnabled = activeEnabled
    removeButton.isEnabled = activeEnabled
  }

  /** Подставляет строку в лог из фонового потока. */
  internal fun line(text: String) {
    runOnUiThread {
      val prev = logView.text?.toString().orEmpty()
      // Счётчики процесса меняют одну строку на месте, а не растут.
      val key = text.substringBefore(' ')
      val progress = key == "Скачано" || key == "Передано" || key == "Ставим"
      if (progress && prev.isNotEmpty()) {
        val cut = prev.lastIndexOf('\n')
        val last = if (cut < 0) prev else prev.substring(cut + 1)
        if (last.startsWith(key)) {
          logView.text = prev.substring(0, cut + 1) + text
          return@runOnUiThread
        }
      }
      when {
        prev.isEmpty() -> logView.text = text
        // A line is not appended when the log already ends with the same text, so a repeated
        // message appears once.
        !prev.endsWith(text) -> logView.text = "$prev\n$text"
      }
    }
  }

  override fun onDestroy() {
    // Queued jobs are dropped and a running one is interrupted, so no new work starts after the
    // screen is gone.
    work.shutdownNow()
    super.onDestroy()
  }
}
