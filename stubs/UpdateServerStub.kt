// Stand-in for the update server: HTTPS on loopback with a certificate it makes for itself,
// GET /api/app/update and the APK that it names. The app's fixed host names reach it through
// the JVM's hosts file (stubs/hosts, -Djdk.net.hosts.file). Not the real server.
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject

/** Offers [version]/[versionCode] with [changes]; the download serves [apk]. */
class UpdateServerStub(
    private val version: String,
    private val versionCode: Long,
    private val apk: File,
    private val changes: List<String> = emptyList(),
    port: Int = 443,
    dir: File = File(System.getProperty("java.io.tmpdir"), "gate-update-stub"),
) {
    private val keystore = File(dir, "update-stub.p12")
    /** The certificate in PEM, for clients such as curl (--cacert). */
    val certificate = File(dir, "update-stub.pem")
    private val server: HttpsServer

    init {
        dir.mkdirs()
        if (!keystore.isFile) {
            keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=updates.example", "-ext", "SAN=dns:updates.example,dns:update-server.example")
            keytool("-exportcert", "-rfc", "-alias", "stub", "-file", certificate.path)
        }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.httpsConfigurator = HttpsConfigurator(sslContext(server = true))
        server.createContext("/api/app/update") { ex ->
            reply(ex, 200, JSONObject().put("version", version).put("version_code", versionCode)
                .put("download_url", "https://updates.example:${this.port}/download/Gate-$versionCode.apk")
                .put("changes", JSONArray(changes)))
        }
        server.createContext("/download/") { ex ->
            if (apk.isFile) reply(ex, 200, apk.readBytes(), "application/vnd.android.package-archive") else reply(ex, 404, JSONObject())
        }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    val port: Int get() = server.address.port

    /** With server = false: a client context that trusts this stand-in's certificate. */
    fun sslContext(server: Boolean = false): SSLContext {
        val ks = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, PASSWORD) } }
        return SSLContext.getInstance("TLS").apply {
            if (server) init(KeyManagerFactory.getInstance("SunX509").apply { init(ks, PASSWORD) }.keyManagers, null, null)
            else init(null, TrustManagerFactory.getInstance("PKIX").apply { init(ks) }.trustManagers, null)
        }
    }

    private fun keytool(vararg args: String) {
        val tool = File(System.getProperty("java.home"), "bin/keytool").path
        val p = ProcessBuilder(tool, *args, "-keystore", keystore.path, "-storetype", "PKCS12", "-storepass", String(PASSWORD), "-noprompt")
            .redirectErrorStream(true).start()
        p.inputStream.readBytes()
        check(p.waitFor() == 0) { "keytool ${args.first()} failed" }
    }

    fun stop() = server.stop(0)

    private companion object { val PASSWORD = "gate-stub".toCharArray() }
}
