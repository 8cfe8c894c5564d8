/*
 * Holds one SSH session to a webOS device and runs commands and an SFTP upload over it. connect
 * must succeed first, since exec and upload throw WebosException while the session is null, and
 * close clears it again. exec opens a new exec channel per call and polls its output until it
 * closes or times out. upload writes only to REMOTE_IPK and then compares sizes. Errors reach the
 * caller as WebosException with a user-facing message.
 */
package ru.dorlavo.lg

import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.JSch
import com.jcraft.jsch.Session
import com.jcraft.jsch.SftpProgressMonitor
import java.io.File
import java.io.InputStream

/**
 * Одна SSH-сессия с телевизором на webOS через JSch. К настройкам по умолчанию добавляется
 * поддержка устаревших ключа хоста (ssh-rsa), KEX (DH group14/group1), шифра (AES-128-CBC)
 * и MAC (hmac-sha1).
 */
class WebosSession(
    private val host: String,
    private val key: ByteArray,
    private val passphrase: String
) : AutoCloseable {

    /**
     * exit is the command's exit status, or -1 when exec hit its timeout.
     */
    data class RemoteResult(val text: String, val exit: Int)

    /**
     * Null until connect succeeds and again after close.
     */
    private var session: Session? = null

    fun connect() {
        WebosInstall.requirePrivate(host)
        WebosInstall.openIdentity(key, passphrase)
        val jsch = JSch()
        try {
            // Key parsing errors are wrapped through explainConnect rather than surfacing JSch
            // exceptions.
            jsch.addIdentity("webos", key, null, passphrase.toByteArray())
        } catch (e: Exception) {
            throw WebosException(WebosInstall.explainConnect(e))
        }

        // The user name and port are fixed; the port is the same one scan probes.
        val s = jsch.getSession("prisoner", host, Lan.DEV_PORT)
        // The host key is not checked against known hosts, so the first key offered is accepted.
        s.setConfig("StrictHostKeyChecking", "no")
        s.setConfig("PreferredAuthentications", "publickey")
        s.setConfig("compression.s2c", "none")
        s.setConfig("compression.c2s", "none")
        // Дописываем устаревшие алгоритмы в конец списков JSch по умолчанию.
        for ((option, extras) in arrayOf(
            "server_host_key" to listOf("ssh-rsa"),
            "PubkeyAcceptedAlgorithms" to listOf("ssh-rsa"),
            "kex" to listOf("diffie-hellman-group14-sha1", "diffie-hellman-group1-sha1"),
            "cipher.s2c" to listOf("aes128-cbc"),
            "cipher.c2s" to listOf("aes128-cbc"),
            "mac.s2c" to listOf("hmac-sha1"),
            "mac.c2s" to listOf("hmac-sha1")
        )) {
            // Example: a default kex list lacking both group14-sha1 and group1-sha1 gets both
            // appended after its existing entries, keeping the defaults preferred.
            s.setConfig(option, mergeAlgorithms(JSch.getConfig(option) ?: "", extras))
        }
        s.timeout = 8000
        try {
            // The 8000 ms limit covers the handshake; s.timeout above sets the socket read
            // timeout.
            s.connect(8000)
        } catch (e: Exception) {
            // Disconnect on failure so no half-open session remains; session stays null.
            s.disconnect()
            throw WebosException(WebosInstall.explainConnect(e))
        }
        session = s
    }

    /** Выполняет одну SSH-команду; вывод stdout и stderr по мере поступления передаётся в [onChunk].
     *  Потоки опрашиваются через available() с паузой 40 мс. При превышении [timeoutMs] канал
     *  закрывается, а exit равен -1. */
    fun exec(command: String, timeoutMs: Long, onChunk: (String) -> Unit): RemoteResult {
        val s = session ?: throw WebosException("Нет связи с телевизором.")
        val ch = s.openChannel("exec") as ChannelExec
        ch.setPty(false)
        ch.setCommand(command)
        // Taken before connect: JSch drops what the command prints before its streams are taken.
        val out = ch.inputStream
        val err = ch.errStream
        try {
            ch.connect(10000)
        } catch (e: Exception) {
            ch.disconnect()
            throw WebosException(WebosInstall.explainConnect(e))
        }
        val acc = StringBuilder()
        val buf = ByteArray(4096)
        // The deadline starts after the channel connect, so the up-to-10 s connect wait comes on
        // top of timeoutMs.
        val deadline = System.currentTimeMillis() + timeoutMs
        var timedOut = false
        try {
            while (true) {
                // Checked each loop, so an interrupt is noticed within about 40 ms plus read time.
                if (Thread.currentThread().isInterrupted) {
                    throw WebosException("Остановлено.")
                }
                drain(out, acc, buf, onChunk)
                drain(err, acc, buf, onChunk)
                // isClosed alone is not enough because output may still sit in the stream buffers.
                if (ch.isClosed && out.available() == 0 && err.available() == 0) {
                    // дочитать данные, пришедшие до закрытия
                    drain(out, acc, buf, onChunk)
                    drain(err, acc, buf, onChunk)
                    break
                }
                // After a final drain the loop ends with exit -1, whatever exitStatus later
                // reports.
                if (System.currentTimeMillis() > deadline) {
                    timedOut = true
                    drain(out, acc, buf, onChunk)
                    drain(err, acc, buf, onChunk)
                    break
                }
                Thread.sleep(40)
            }
        } finally {
            // Runs on normal exit, timeout and the interrupt exception alike.
            ch.disconnect()
        }
        return if (timedOut) RemoteResult(acc.toString(), -1) else RemoteResult(acc.toString(), ch.exitStatus)
    }

    /** Drain stream's available output until it's empty, capping accumulated text at MAX_TEXT:
     *  output past the cap is still read, so the channel can close, but is dropped. */
    private fun drain(
        stream: InputStream, acc: StringBuilder, buf: ByteArray,
        onChunk: (String) -> Unit
    ) {
        while (true) {
            // A failing available() is treated as empty so the loop ends instead of throwing.
            val ready = try { stream.available() } catch (_: Exception) { 0 }
            if (ready <= 0) break
            val n = stream.read(buf)
            if (n <= 0) break
            // The cap is checked before appending, so acc may exceed MAX_TEXT by up to 4095 chars;
            // e.g. 262143 plus a 4096-byte read gives 266239. Past the cap onChunk is no longer
            // called.
            if (acc.length >= MAX_TEXT) continue
            val part = String(buf, 0, n)
            acc.append(part)
            onChunk(part)
        }
    }

    /** Передаёт локальный файл в [remote] по SFTP; [onProgress] получает (отправлено байт,
     *  всего байт). После передачи сверяет размер файла на телевизоре. */
    fun upload(file: File, remote: String, onProgress: (sent: Long, total: Long) -> Unit) {
        val s = session ?: throw WebosException("Нет связи с телевизором.")
        // Разрешён только фиксированный путь REMOTE_IPK.
        if (remote != REMOTE_IPK) throw WebosException("Не удалось передать пакет на телевизор.")
        val sftp = s.openChannel("sftp") as ChannelSftp
        try {
            sftp.connect(10000)
            sftp.put(
                file.absolutePath, remote,
                object : SftpProgressMonitor {
                    private var sent = 0L
                    private var total = 0L

                    override fun init(op: Int, src: String, dest: String, max: Long) {
                        // Falls back to the local file length when SFTP reports no size.
                        total = if (max > 0) max else file.length()
                    }

                    override fun count(n: Long): Boolean {
                        sent += n
                        onProgress(sent, total)
                        // Returning false asks JSch to cancel the transfer once the thread is
                        // interrupted.
                        return !Thread.currentThread().isInterrupted
                    }

                    override fun end() {}
                }, ChannelSftp.OVERWRITE
            )
            // Compares the remote size with the local length to detect a partial transfer.
            val attrs = sftp.lstat(remote)  // verify it all arrived
            if (attrs.size != file.length()) {
                throw WebosException("Пакет передался не целиком. Попробуйте ещё раз.")
            }
        } catch (e: WebosException) {
            // Rethrown as is so the size-mismatch message is not replaced by the generic one
            // below.
            throw e
        } catch (e: Exception) {
            throw WebosException("Не удалось передать пакет на телевизор.")
        } finally {
            // Only the SFTP channel is closed; the session stays usable for later calls.
            sftp.disconnect()
        }
    }

    override fun close() {
        // A second call does nothing because session is already null.
        session?.disconnect()
        session = null
    }

    companion object {
        const val REMOTE_IPK = "/media/developer/temp/mir-kino.ipk"
        /**
         * 262144 characters of command output.
         */
        private const val MAX_TEXT = 256 * 1024  // предел накапливаемого вывода команды

        /** Дописывает к списку алгоритмов [current] те из [extras], которых в нём ещё нет. */
        fun mergeAlgorithms(current: String, extras: List<String>): String {
            // Blank entries are dropped, so "" yields an empty list. Example: current "aes128-ctr,
            // aes256-ctr" with extras ["aes128-cbc","aes128-ctr"] gives toAdd ["aes128-cbc"] and
            // result "aes128-ctr, aes256-ctr,aes128-cbc"; current's own spacing is kept.
            val present = current.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            val toAdd = extras.filter { it.isNotEmpty() && it !in present }
            return when {
                toAdd.isEmpty() -> current
                current.isEmpty() -> toAdd.joinToString(",")
                else -> current + "," + toAdd.joinToString(",")
            }
        }
    }
}
