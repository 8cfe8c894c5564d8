/*
 * Stand-in for an LG webOS TV in Developer Mode, not a part of the app: the TV is a device and is not
 * rebuilt. Bound to one address, it offers what the app uses of such a TV: the Key Server (HTTP, port
 * 9991, /webos_rsa: an RSA key encrypted with the 6-character passphrase) and SSH on port 9922 for the
 * user prisoner with that key (Apache MINA SSHD, only the old algorithms that such a TV offers), with
 * SFTP and the few commands the app sends. It keeps the ids of what is installed.
 */
package ru.dorlavo.lg.stub

import com.jcraft.jsch.JSch
import com.jcraft.jsch.KeyPair
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPairGenerator
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.apache.commons.compress.archivers.ar.ArArchiveInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream
import org.apache.sshd.common.cipher.BuiltinCiphers
import org.apache.sshd.common.kex.BuiltinDHFactories
import org.apache.sshd.common.keyprovider.KeyPairProvider
import org.apache.sshd.common.mac.BuiltinMacs
import org.apache.sshd.common.signature.BuiltinSignatures
import org.apache.sshd.common.util.buffer.ByteArrayBuffer
import org.apache.sshd.common.config.keys.KeyUtils
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory
import org.apache.sshd.server.Environment
import org.apache.sshd.server.ExitCallback
import org.apache.sshd.server.ServerBuilder
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.channel.ChannelSession
import org.apache.sshd.server.command.Command
import org.apache.sshd.sftp.server.SftpSubsystemFactory

class StandInTv(
    address: String,
    val passphrase: String = List(6) { (('a'..'z') + ('A'..'Z') + ('0'..'9')).random() }.joinToString(""),
    private val release: String = "6.3.1",
) : AutoCloseable {

    /** The ids of the apps installed on this TV. */
    val installed: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val root: Path = Files.createTempDirectory("standin-tv")
    private val keyServer: HttpServer
    private val ssh: SshServer

    init {
        val pair = KeyPair.genKeyPair(JSch(), KeyPair.RSA, 2048)
        val pem = ByteArrayOutputStream().also { pair.writePrivateKey(it, passphrase.toByteArray()) }.toByteArray()
        val userKey = ByteArrayBuffer(pair.publicKeyBlob).rawPublicKey
        pair.dispose()
        keyServer = HttpServer.create(InetSocketAddress(address, 9991), 0).apply {
            createContext("/webos_rsa") { exchange ->
                exchange.sendResponseHeaders(200, pem.size.toLong())
                exchange.responseBody.use { it.write(pem) }
            }
            start()
        }
        val hostKey = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        ssh = SshServer.setUpDefaultServer().apply {
            host = address
            port = 9922
            keyPairProvider = KeyPairProvider.wrap(hostKey)
            signatureFactories = listOf(BuiltinSignatures.rsa)
            keyExchangeFactories = listOf(ServerBuilder.DH2KEX.apply(BuiltinDHFactories.dhg14))
            cipherFactories = listOf(BuiltinCiphers.aes128cbc)
            macFactories = listOf(BuiltinMacs.hmacsha1)
            setPublickeyAuthenticator { user, key, _ -> user == "prisoner" && KeyUtils.compareKeys(key, userKey) }
            fileSystemFactory = VirtualFileSystemFactory(root)
            subsystemFactories = listOf(SftpSubsystemFactory())
            setCommandFactory { _, line -> Exec(line) }
            start()
        }
    }

    private fun local(path: String): Path = root.resolve(path.removePrefix("/"))

    /** What the TV's shell prints for [line]: the exit code, stdout and stderr. */
    private fun answer(line: String): Triple<Int, String, String> {
        MKDIR.matchEntire(line)?.let { Files.createDirectories(local(it.groupValues[1])); return Triple(0, "", "") }
        REMOVE.matchEntire(line)?.let { Files.deleteIfExists(local(it.groupValues[1])); return Triple(0, "", "") }
        // Any line other than the mkdir, rm and luna-send-pub forms gets exit code 127 and "not
        // found", unlike a real webOS shell, which runs it.
        val luna = LUNA.matchEntire(line)
            ?: return Triple(127, "", "sh: ${line.substringBefore(' ')}: not found\n")
        val (service, payload) = luna.destructured
        val id = ID.find(payload)?.groupValues?.get(1).orEmpty()
        val out = when (service) {
            "com.palm.systemservice/osInfo/query" ->
                "{\"returnValue\": true, \"webos_release\": \"$release\", \"core_os_release\": \"5.0.0\"}\n"
            "com.webos.appInstallService/dev/install" -> {
                val ipk = local(IPK_URL.find(payload)?.groupValues?.get(1).orEmpty())
                val pkg = if (Files.isRegularFile(ipk)) packageOf(ipk) else null
                if (pkg == null) {
                    "{\"returnValue\":false,\"errorText\":\"Invalid package\"}\n"
                } else {
                    // The id is marked installed at once, with fixed progress 50 then 100; nothing
                    // is unpacked or set up, unlike on a TV, which installs the app.
                    installed += pkg
                    "{\"returnValue\":true,\"subscribed\":true}\n" +
                        "{\"details\":{\"progress\":50,\"state\":\"installing\"},\"id\":\"$pkg\"}\n" +
                        "{\"details\":{\"progress\":100,\"state\":\"installed\"},\"id\":\"$pkg\"}\n"
                }
            }
            "com.webos.appInstallService/dev/remove" ->
                if (installed.remove(id)) "{\"returnValue\":true,\"subscribed\":true}\n{\"details\":{\"state\":\"removed\"},\"id\":\"$id\"}\n"
                else "{\"returnValue\":false,\"errorText\":\"$id is not installed\"}\n"
            "com.webos.applicationManager/launch" ->
                if (id in installed) "{\"returnValue\": true, \"processId\": \"1001\"}\n"
                else "{\"returnValue\": false, \"errorText\": \"$id is not installed\"}\n"
            else -> "{\"returnValue\":false,\"errorText\":\"Unknown method\"}\n"
        }
        return Triple(0, out, "")
    }

    /** The Package: line of the control file inside an .ipk. */
    private fun packageOf(ipk: Path): String? = ArArchiveInputStream(Files.newInputStream(ipk)).use { ar ->
        generateSequence { ar.nextEntry }.firstOrNull { it.name.startsWith("control.tar.gz") } ?: return null
        val tar = TarArchiveInputStream(GzipCompressorInputStream(ar))
        generateSequence { tar.nextEntry }.firstOrNull { it.name.endsWith("control") } ?: return null
        tar.readBytes().decodeToString().lineSequence().firstOrNull { it.startsWith("Package:") }
            ?.substringAfter(':')?.trim()
    }

    private inner class Exec(private val line: String) : Command {
        private lateinit var out: OutputStream
        private lateinit var err: OutputStream
        private lateinit var exit: ExitCallback

        /**
         * Input sent by the client to a command is ignored.
         */
        override fun setInputStream(input: InputStream) {}
        override fun setOutputStream(out: OutputStream) { this.out = out }
        override fun setErrorStream(err: OutputStream) { this.err = err }
        override fun setExitCallback(callback: ExitCallback) { exit = callback }
        override fun destroy(channel: ChannelSession) {}

        override fun start(channel: ChannelSession, env: Environment) {
            thread(isDaemon = true) {
                val (code, stdout, stderr) = answer(line)
                out.write(stdout.toByteArray()); out.flush()
                err.write(stderr.toByteArray()); err.flush()
                exit.onExit(code)
            }
        }
    }

    override fun close() {
        ssh.stop(true)
        keyServer.stop(0)
        root.toFile().deleteRecursively()
    }

    private companion object {
        val MKDIR = Regex("""/usr/bin/test -d (\S+) \|\| /bin/mkdir -p \1""")
        val REMOVE = Regex("""/bin/rm -f (\S+)""")
        val LUNA = Regex("""(?:/usr/bin/)?luna-send-pub (?:-\w(?: \d+)? )*luna://(\S+) '(.*)'""")
        val ID = Regex(""""id"\s*:\s*"([^"]*)"""")
        val IPK_URL = Regex(""""ipkUrl"\s*:\s*"([^"]*)"""")
    }
}

/** Starts a stand-in TV at args[0] (192.168.77.20 when not given) and the store; run it in the namespace. */
fun main(args: Array<String>) {
    val address = args.getOrElse(0) { "192.168.77.20" }
    val store = StandInStore(StandInTv::class.java.getResourceAsStream("/sample.ipk")!!.readBytes())
    val tv = StandInTv(address)
    println("TV at $address, passphrase ${tv.passphrase}; store at ${store.url}")
}
