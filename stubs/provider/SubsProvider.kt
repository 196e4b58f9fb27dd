/*
 * Stand-in for the subscription provider, a server that can't be had here: JDK's HttpsServer on
 * 127.0.0.1 serves the body it is given at /sub, with the subscription-userinfo header it is given
 * (or none), as https://subs-provider.example:<port>/sub; other paths answer 404. stubs/hosts maps
 * that name to loopback (jdk.net.hosts.file) and stubs/provider.p12 holds its key and certificate.
 */
package subsprovider

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class SubsProvider(private val body: String, private val userInfo: String? = null, port: Int = 0) : AutoCloseable {
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        val password = "changeit".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { keyStore.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        server.createContext("/") { exchange ->
            val bytes = body.toByteArray()
            userInfo?.let { exchange.responseHeaders.add("subscription-userinfo", it) }
            exchange.sendResponseHeaders(if (exchange.requestURI.path == "/sub") 200 else 404, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    val url: String get() = "https://subs-provider.example:${server.address.port}/sub"

    override fun close() = server.stop(0)
}
