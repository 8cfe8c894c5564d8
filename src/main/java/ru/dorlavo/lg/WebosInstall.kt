/*
 * Drives developer-mode installs on a webOS TV. An .ipk is downloaded over https into a temp file.
 * Its app id is read by parsing the ar archive and the gzipped control tar by hand. The TV's key
 * is fetched from port 9991 and a WebosSession opened with it and the six-character passphrase
 * runs shell and luna-send-pub commands. Install, uninstall and probe all keep the same gate
 * order: private address check, passphrase format, key fetch, then session. The TV's text replies
 * are read back with regexes for state, reason, progress and release and turned into short user
 * messages.
 */
package ru.dorlavo.lg

import com.jcraft.jsch.JSch
import com.jcraft.jsch.KeyPair
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream
import javax.net.ssl.HttpsURLConnection

/**
 * Установка `.ipk` на webOS-телевизор с телефона. Ключ разработчика
 * телевизор отдаёт по порту 9991, пароль — 6 символов с экрана
 * Developer Mode. Установка и удаление идут через `luna-send-pub`
 * сервиса appInstallService.
 */
object WebosInstall {

    /**
     * Id written into INSTALL_ARGS in place of the real package id; uninstall refuses it, so this
     * generic name is never removed.
     */
    private const val PLACEHOLDER_ID = "com.ares.defaultName"

    /**
     * Пакет сначала заливаем в /media/developer/temp, оттуда его ставит
     * сервис установки.
     */
    private const val MKDIR =
        "/usr/bin/test -d /media/developer/temp || /bin/mkdir -p /media/developer/temp"
    /**
     * Subscribed install call whose ipkUrl is the same temp path that REMOVE_FILE deletes after
     * success; its streamed replies feed progress lines and the final state.
     */
    private const val INSTALL_ARGS =
        "-i luna://com.webos.appInstallService/dev/install " +
            "'{\"id\":\"$PLACEHOLDER_ID\",\"ipkUrl\":\"/media/developer/temp/mir-kino.ipk\",\"subscribe\":true}'"
    private const val REMOVE_FILE = "/bin/rm -f /media/developer/temp/mir-kino.ipk"
    /**
     * -n 1 takes a single reply so the query returns instead of waiting; shortInfo reads
     * webos_release from that reply.
     */
    private const val INFO_ARGS =
        "-n 1 -f luna://com.palm.systemservice/osInfo/query '{\"subscribe\":false}'"

    /** Где лежит свежий пакет. */
    const val PACKAGE_URL = "https://203.0.113.10/dl/webos"

    /**
     * Загрузить пакет и вернуть файл. Адрес можно сменить настройкой webos.package.url.
     * Пакет ставится на телевизор без проверки подписи, поэтому качаем только по https.
     */
    fun download(dest: File, onProgress: (loaded: Long, total: Long) -> Unit): File {
        // A system property set at runtime wins over the built-in constant; either value must
        // still open as https, or the next line throws.
        val url = System.getProperty("webos.package.url") ?: PACKAGE_URL
        // The safe cast gives null for any non-https URL, so plain http is rejected before a
        // connection is opened.
        val conn = (URL(url).openConnection() as? HttpsURLConnection
            ?: throw WebosException("Пакет скачивается только по https.")).apply {
            connectTimeout = 20_000
            // The read timeout applies to each blocking read, so a stall longer than three minutes
            // aborts the download; connecting gets twenty seconds.
            readTimeout = 180_000
            instanceFollowRedirects = true
        }
        try {
            conn.connect()
            if (conn.responseCode !in 200..299) {
                throw WebosException("Магазин не отдал пакет (${conn.responseCode}).")
            }
            // Is -1 when the server sends no length; percentLines then prints nothing, because it
            // requires total > 0.
            val total = conn.contentLengthLong
            dest.outputStream().use { out ->
                conn.inputStream.use { input ->
                    val buf = ByteArray(64 * 1024)
                    var done = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        // Called after every chunk of up to 64 KiB with the running count, e.g. a
                        // 200,000-byte body reports 65536, 131072, 196608, then 200000.
                        onProgress(done, total)
                    }
                }
            }
        } finally {
            // Runs even when the status check throws, so the connection is released on every path.
            conn.disconnect()
        }
        // Any body under 1024 bytes is rejected, including a short text reply that came with a 2xx
        // status.
        if (dest.length() < 1024) throw WebosException("Скачанный пакет пустой.")
        return dest
    }

    /** Пароль с экрана Developer Mode: 6 латинских букв или цифр. */
    fun passphraseOk(value: String): Boolean =
        value.matches(Regex("[A-Za-z0-9]{6}"))

    /** Стучимся только в домашнюю сеть. */
    fun requirePrivate(ip: String) {
        // Only addresses that Lan.rank scores at 1 or above pass; anything lower is refused before
        // any network call.
        if (Lan.rank(ip) < 1) throw WebosException("Нужен телевизор в домашней сети Wi-Fi.")
    }

    /**
     * Имя пакета внутри ipk — в поле Package файла control из control.tar.gz.
     * ar-архив разбираем сами.
     */
    fun packageId(file: File): String? = file.inputStream().use { packageId(it) }

    /**
     * Same parser over an in-memory copy; format problems give null rather than an exception.
     */
    fun packageId(bytes: ByteArray): String? = packageId(ByteArrayInputStream(bytes))

    /**
     * Walks ar members in order: a 60-byte header whose first 16 bytes hold the name and bytes
     * 48..57 the decimal size, then the body padded to even length. Every malformed case returns
     * null, which callers read as an unknown id.
     */
    fun packageId(input: InputStream): String? {
        val magic = ByteArray(8)
        if (readFully(input, magic) != 8 || !magic.contentEquals("!<arch>\n".toByteArray())) return null
        while (true) {
            val head = ByteArray(60).also { if (readFully(input, it) != 60) return null }
            val name = String(head, 0, 16, Charsets.US_ASCII).trim()
            // A size that is not decimal ends parsing; e.g. a field of "1234" followed by spaces
            // trims to 1234.
            val size = String(head, 48, 10, Charsets.US_ASCII).trim().toIntOrNull() ?: return null
            // Caps a member at 2,000,000 bytes so a bogus header cannot force a huge allocation
            // for the body read below.
            if (size < 0 || size > 2_000_000) return null
            // Prefix match accepts control.tar.gz as well as names with trailing characters such
            // as a closing slash.
            if (name.startsWith("control.tar")) {
                val body = ByteArray(size).also { if (readFully(input, it) != size) return null }
                val tar = ungzipTarText(body, "control") ?: return null
                val line = tar.lineSequence().firstOrNull { it.startsWith("Package:") } ?: return null
                val id = line.substringAfter("Package:").trim()
                // Ids outside APP_ID, e.g. one containing a space or a quote, give null, which
                // keeps them out of the single-quoted luna-send JSON.
                return id.takeIf { it.matches(APP_ID) }
            }
            if (!skip(input, size.toLong())) return null
            // ar pads odd-sized bodies with one byte, e.g. a 1,001-byte member is followed by one
            // filler byte before the next header.
            if (size % 2 != 0) input.read()
        }
    }

    /** Забирает ключ разработчика с Key Server телевизора. */
    fun fetchKey(ip: String): ByteArray {
        requirePrivate(ip)
        // Plain http on port 9991 of the LAN address; redirects are off, so the request is never
        // followed to another host.
        val conn = (URL("http://$ip:9991/webos_rsa").openConnection() as HttpURLConnection).apply {
            connectTimeout = 4_000
            readTimeout = 4_000
            instanceFollowRedirects = false
        }
        return try {
            conn.connect()
            if (conn.responseCode !in 200..299) throw WebosException(
                "Key Server не отвечает. Откройте Developer Mode и включите Key Server."
            )
            // Reads at most 64 KiB; a longer body is cut at that point and then judged by
            // looksLikeKey.
            val body = readLimited(conn.inputStream, 64 * 1024)
            if (!looksLikeKey(body)) throw WebosException(
                "Телевизор отдал не ключ. Включите Key Server ещё раз."
            )
            body
        } catch (e: WebosException) {
            throw e
        } catch (e: Exception) {
            throw WebosException(
                "Key Server не отвечает. Откройте Developer Mode и включите Key Server."
            )
        } finally {
            conn.disconnect()
        }
    }

    /** Похоже ли тело ответа на закрытый ключ. */
    fun looksLikeKey(body: ByteArray): Boolean {
        // ISO-8859-1 maps every byte to one char, so a binary body never fails to decode and the
        // marker search still works.
        val text = String(body, Charsets.ISO_8859_1)
        return text.contains("PRIVATE KEY") || text.contains("Proc-Type:")
    }

    /** Проверяет, что ключ читается и пароль к нему подходит. */
    fun openIdentity(key: ByteArray, passphrase: String) {
        val jsch = JSch()
        val pair = try {
            KeyPair.load(jsch, key, null)
        } catch (_: Exception) {
            throw WebosException("Телевизор отдал не ключ. Включите Key Server ещё раз.")
        }
        try {
            // An unencrypted key passes without the passphrase; for an encrypted one, decrypt
            // returning false becomes the message about case-sensitive characters.
            if (pair.isEncrypted && !pair.decrypt(passphrase.toByteArray())) {
                throw WebosException(
                    "Пароль не подошёл. Введите 6 символов с экрана Developer Mode. " +
                        "Регистр важен."
                )
            }
        } finally {
            // Frees the loaded key in every case, including after the wrong-passphrase throw.
            pair.dispose()
        }
    }

    /** Полная установка. onLine — что показать человеку по ходу. */
    fun install(
        tvIp: String,
        passphrase: String,
        ipk: File,
        onLine: (String) -> Unit,
    ) {
        requirePrivate(tvIp)
        if (!passphraseOk(passphrase)) throw WebosException(
            "Впишите 6 символов с экрана Developer Mode. Регистр важен."
        )
        // A null id does not stop the install; it only skips the launch step at the end.
        val id = packageId(ipk)
        onLine(
            if (id != null) "Пакет $id"
            else "Имя пакета в файле не прочиталось. Ставим через режим разработчика."
        )

        // The key is fetched fresh for every call and handed to the session together with the
        // passphrase.
        val key = fetchKey(tvIp)
        WebosSession(tvIp, key, passphrase).use { s ->
            s.connect()
            onLine("Телевизор ответил.")
            val made = s.exec(MKDIR, 15_000) { }
            // Only a non-zero exit whose output mentions "denied" aborts; other mkdir failures
            // fall through and surface at upload or install.
            if (made.exit != 0 && made.text.contains("denied", true)) {
                throw WebosException(
                    "Телевизор не открыл папку для установки. Проверьте, что Dev Mode включён."
                )
            }
            onLine("Передаём пакет…")
            // Upload progress is throttled to one line per change of whole percent.
            s.upload(ipk, WebosSession.REMOTE_IPK, percentLines("Передано", onLine))

            onLine("Ставим…")
            val result = runLuna(s, INSTALL_ARGS, 90_000, onLine)
            // The last state in the whole reply stream decides, so an earlier "installing" is
            // overridden by a later "installed".
            val state = lastState(result.text)
            if (installed(state)) {
                onLine("Пакет установлен.")
            } else {
                throw WebosException(explainInstall(result.text, state))
            }
            // Reached only after a successful install, because the failure branch throws; its exit
            // code is not checked.
            s.exec(REMOVE_FILE, 10_000) { }
            if (id != null) {
                val launched = runLuna(s, launchArgs(id), 20_000) { }
                // Both spacings of the JSON field are accepted; a failed launch stays silent and
                // does not fail the install.
                if (launched.text.contains("\"returnValue\":true") ||
                    launched.text.contains("\"returnValue\": true")
                ) onLine("Приложение открыто на телевизоре.")
            }
        }
    }

    /** Счётчик «[word] N%» для onLine: строка идёт, только когда процент сменился. */
    private fun percentLines(word: String, onLine: (String) -> Unit): (Long, Long) -> Unit {
        // Starts below any real percent, so the first computed value always prints.
        var bucket = -1
        return { done, total ->
            if (total > 0) {
                // Integer division floors the value, e.g. 131072 of 200000 bytes gives 65%.
                val percent = (done * 100 / total).toInt()
                if (percent != bucket) {
                    bucket = percent
                    onLine("$word $percent%")
                }
            }
        }
    }

    /** Скачивает пакет из магазина во временный файл, отдаёт его [block] и удаляет. */
    private fun withDownloaded(onLine: (String) -> Unit, block: (File) -> Unit) {
        // Fresh temp file per call; the finally block deletes it even when the download or the
        // block throws.
        val ipk = File.createTempFile("webos", ".ipk")
        try {
            download(ipk, percentLines("Скачано", onLine))
            block(ipk)
        } finally {
            ipk.delete()
        }
    }

    /** Установка свежего пакета из магазина. */
    fun install(tvIp: String, passphrase: String, onLine: (String) -> Unit) =
        withDownloaded(onLine) { install(tvIp, passphrase, it, onLine) }

    /** Удаление приложения, id которого записан в пакете из магазина. */
    fun uninstall(tvIp: String, passphrase: String, onLine: (String) -> Unit) =
        withDownloaded(onLine) { uninstall(tvIp, passphrase, packageId(it).orEmpty(), onLine) }

    /** Проверка: ключ берётся, пароль подходит, телевизор отвечает. Ничего не ставит. */
    fun probe(tvIp: String, passphrase: String, onLine: (String) -> Unit) {
        requirePrivate(tvIp)
        if (!passphraseOk(passphrase)) throw WebosException(
            "Впишите 6 символов с экрана Developer Mode. Регистр важен."
        )
        val key = fetchKey(tvIp)
        WebosSession(tvIp, key, passphrase).use { s ->
            s.connect()
            val info = runLuna(s, INFO_ARGS, 20_000) { }
            onLine(shortInfo(info.text))
        }
    }

    /** Удаление по id пакета; заглушку com.ares.defaultName не удаляем. */
    fun uninstall(tvIp: String, passphrase: String, appId: String, onLine: (String) -> Unit) {
        requirePrivate(tvIp)
        if (!passphraseOk(passphrase)) throw WebosException(
            "Впишите 6 символов с экрана Developer Mode. Регистр важен."
        )
        // Besides the APP_ID format, the placeholder id is refused, so an empty id or the generic
        // name stops here before the TV is contacted.
        val id = appId.takeIf { it.matches(APP_ID) && it != PLACEHOLDER_ID }
            ?: throw WebosException("Не удалось прочитать имя пакета. Удаление отменено.")
        onLine("Удаляем $id")
        val key = fetchKey(tvIp)
        WebosSession(tvIp, key, passphrase).use { s ->
            s.connect()
            val result = runLuna(s, removeArgs(id), 60_000, onLine)
            val state = lastState(result.text)
            if (!removed(state)) throw WebosException(explainInstall(result.text, state))
            onLine("Пакет удалён.")
        }
    }

    /** Команда установки для ручного запуска. */
    fun installCommand(): String = "/usr/bin/luna-send-pub $INSTALL_ARGS"

    /**
     * Builds the manual remove command; unlike uninstall, it checks only the APP_ID format and
     * does not refuse the placeholder.
     */
    fun removeCommand(appId: String): String =
        "/usr/bin/luna-send-pub ${removeArgs(appId.takeIf { it.matches(APP_ID) }
            ?: throw WebosException("Не удалось прочитать имя пакета. Удаление отменено."))}"

    /** Если /usr/bin/luna-send-pub не нашёлся, повторяем вызов по имени. */
    private fun runLuna(
        s: WebosSession,
        args: String,
        timeoutMs: Long,
        onLine: (String) -> Unit,
    ): WebosSession.RemoteResult {
        // Last percent printed, so repeated progress replies with the same value produce one line.
        var bucket = -1
        // Progress lines are produced only for the install call, recognised by its service path.
        val installing = args.contains("dev/install")
        val first = s.exec("/usr/bin/luna-send-pub $args", timeoutMs) { line ->
            if (installing) {
                val percent = progressOf(line)
                if (percent != null && percent != bucket) {
                    bucket = percent
                    onLine("Установка: $percent%")
                }
            }
        }
        // Shell error text for a missing binary triggers a second try by bare name, resolved
        // through PATH; that retry reports no progress.
        val missing = first.text.contains("not found", true) || first.text.contains("No such file", true)
        if (!missing) return first
        return s.exec("luna-send-pub $args", timeoutMs) { }
    }

    private fun removeArgs(appId: String): String =
        "-i luna://com.webos.appInstallService/dev/remove '{\"id\":\"$appId\",\"subscribe\":true}'"

    private fun launchArgs(appId: String): String =
        "-n 1 -f luna://com.webos.applicationManager/launch '{\"id\":\"$appId\"}'"

    /** Достаёт один файл из control.tar.gz, не притягивая зависимостей. */
    private fun ungzipTarText(gz: ByteArray, fileName: String): String? {
        // The decompressed tar is capped at 1,000,000 bytes; a corrupt gzip or a read error
        // returns null.
        val tar = try {
            GZIPInputStream(ByteArrayInputStream(gz)).use { readLimited(it, 1_000_000) }
        } catch (_: Exception) { return null }
        var p = 0
        // Tar is read in 512-byte blocks: one header block, then the file data rounded up to whole
        // blocks.
        while (p + 512 <= tar.size) {
            if ((0 until 512).all { tar[p + it] == 0.toByte() }) return null // нулевой блок — конец
            // поля tar дополнены нулями, их срезаем вместе с пробелами
            val name = String(tar, p, 100, Charsets.US_ASCII).trim { it <= ' ' || it == '\u0000' }
            // Size is octal in bytes 124..135 of the header, e.g. "00000001750" parses to 1750
            // octal, which is 1000 bytes.
            val size = String(tar, p + 124, 12, Charsets.US_ASCII).trim { it <= ' ' || it == '\u0000' }
                .toLongOrNull(8) ?: return null
            if (size !in 0..1_000_000) return null
            val data = p + 512
            // Matches both a bare "control" and path forms such as "./control".
            if (name == fileName || name.endsWith("/$fileName")) {
                if (data + size.toInt() > tar.size) return null
                return String(tar, data, size.toInt(), Charsets.UTF_8)
            }
            // Skips the header plus the data padded to 512, e.g. size 1000 moves p forward by 512
            // + 1024.
            p = data + ((size + 511) / 512).toInt() * 512
        }
        return null
    }

    /**
     * Loops because read may return fewer bytes than asked; the result is below buf.size only when
     * the stream ended.
     */
    private fun readFully(input: InputStream, buf: ByteArray): Int {
        var got = 0
        while (got < buf.size) {
            val n = input.read(buf, got, buf.size - got)
            if (n < 0) return got
            got += n
        }
        return got
    }

    /**
     * Reads and discards instead of calling InputStream.skip, so end of stream is reported as
     * false.
     */
    private fun skip(input: InputStream, count: Long): Boolean {
        var left = count
        val scratch = ByteArray(8192)
        while (left > 0) {
            val n = input.read(scratch, 0, minOf(scratch.size.toLong(), left).toInt())
            if (n < 0) return false
            left -= n
        }
        return true
    }

    /**
     * Returns at most max bytes and stops at the limit without signalling it, so callers cannot
     * tell a cut body from a complete one.
     */
    private fun readLimited(input: InputStream, max: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(4096)
        var total = 0
        while (total < max) {
            val n = input.read(buf, 0, minOf(buf.size, max - total))
            if (n < 0) break
            out.write(buf, 0, n)
            total += n
        }
        return out.toByteArray()
    }

    /** Последнее, что телевизор назвал состоянием. */
    fun lastState(text: String): String =
        STATE.findAll(text).lastOrNull()?.groupValues?.get(1).orEmpty()

    /**
     * Case-insensitive; "success" counts as well as "installed".
     */
    fun installed(state: String): Boolean =
        state.lowercase() == "installed" || state.lowercase() == "success"

    fun removed(state: String): Boolean =
        state.lowercase() == "removed" || state.lowercase() == "success"

    /**
     * Понятное объяснение неудачной установки или удаления. Причину от
     * телевизора показываем, только если она короткая и в одну строку.
     */
    fun explainInstall(text: String, state: String): String {
        // Searches state and reply together, so a keyword in either picks the message; branch
        // order sets priority, signature before space.
        val hint = (state + " " + text).lowercase()
        return when {
            "signature" in hint || "certificate" in hint || "not signed" in hint ->
                "Пакет не подписан для этого телевизора."
            "no space" in hint || "enospc" in hint ->
                "На телевизоре нет места."
            // Last state still "installing" means no later state arrived within the timeout given
            // to runLuna.
            state.equals("installing", true) ->
                "Телевизор не закончил установку за отведённое время. Проверьте список приложений."
            // телевизор ничего не прислал
            state.isBlank() && text.isBlank() ->
                "Телевизор не прислал результат. Проверьте список приложений. " +
                    "Если пакета нет, включите Key Server и попробуйте ещё раз."
            else -> REASON.find(text)?.groupValues?.get(1)?.trim()
                ?.takeIf { it.isNotEmpty() && it.length <= 80 && "\n" !in it }
                ?.let { "Телевизор не принял пакет: $it" }
                ?: "Телевизор не принял пакет."
        }
    }

    /** Понятное объяснение ошибки подключения по ssh. */
    fun explainConnect(error: Throwable): String {
        // Matching runs on lowercased message text; a null message falls through to the generic
        // line.
        val m = error.message.orEmpty().lowercase()
        return when {
            "invalid privatekey" in m || "passphrase" in m ->
                "Пароль не подошёл. Введите 6 символов с экрана Developer Mode. Регистр важен."
            "auth fail" in m || "auth cancel" in m ->
                "Телевизор не принял ключ. Включите Key Server и проверьте, что Dev Mode ещё действует."
            "refused" in m ->
                "Телевизор не принимает установку. Включите Dev Mode в приложении Developer Mode " +
                    "и дождитесь перезагрузки."
            "timed out" in m || "timeout" in m ->
                "Телевизор не ответил. Проверьте, что он включён и в той же сети Wi-Fi."
            else -> "Не удалось подключиться к телевизору."
        }
    }

    /** Короткий итог запроса сведений о системе. */
    fun shortInfo(text: String): String = RELEASE.find(text)?.groupValues?.get(1)
        ?.takeIf { it.isNotBlank() }?.let { "Телевизор ответил. webOS $it" }
        ?: when {
            "returnValue" in text && "true" in text -> "Телевизор ответил."
            // Empty output still counts as a reachable TV, since the session had already
            // connected.
            text.isBlank() -> "Связь есть, но телевизор не прислал сведения. Установку всё равно можно пробовать."
            else -> "Телевизор ответил."
        }

    /**
     * Takes the last progress number in the text, so when one line carries several the newest
     * wins.
     */
    fun progressOf(text: String): Int? = PROGRESS.findAll(text).lastOrNull()?.groupValues?.get(1)?.toIntOrNull()

    /**
     * Limits ids to characters that cannot break the single-quoted shell argument or the JSON
     * string they are pasted into.
     */
    private val APP_ID = Regex("[A-Za-z0-9._-]{1,80}")
    /**
     * Captures the string value of every "state" field; lastState keeps only the final match.
     */
    private val STATE = Regex("""\"state\"\s*:\s*"([^"]+)"""")
    /**
     * Captures an empty value too; explainInstall then drops it and falls back to the plain
     * message.
     */
    private val REASON = Regex("""\"(?:reason|errorText)\"\s*:\s*"([^"]*)"""")
    private val PROGRESS = Regex("""\"progress\"\s*:\s*(\d+)""")
    private val RELEASE = Regex("""\"webos_release\"\s*:\s*"([^"]+)"""")
}
