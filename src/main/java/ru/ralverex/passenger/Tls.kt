/*
 * Supplies every HTTPS connection with one lazily built socket factory. Its trust manager tries
 * the system trust store first and then the bundled certificate. Tls.ensure must store a context
 * before the first apply, because the certificate is read from app resources when the factory is
 * built.
 */
package ru.ralverex.passenger

import android.content.Context
import java.net.HttpURLConnection
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

// Сертификат сервера принимается, если он подписан доверенным CA из системного хранилища
// ИЛИ совпадает с закреплённым сертификатом из R.raw.fortuna.
object Tls {
    /**
     * Built once and then reused. It is volatile so that the unlocked read in socketFactory sees a
     * fully published factory.
     */
    @Volatile private var factory: SSLSocketFactory? = null
    @Volatile private var appCtx: Context? = null

    /**
     * Only the first call stores a context; later calls keep the first application context.
     */
    fun ensure(ctx: Context) { if (appCtx == null) appCtx = ctx.applicationContext }

    /**
     * Plain HTTP connections are left unchanged.
     */
    fun apply(c: HttpURLConnection) {
        if (c !is HttpsURLConnection) return
        c.sslSocketFactory = socketFactory()
    }

    private fun socketFactory(): SSLSocketFactory {
        factory?.let { return it }
        synchronized(this) {
            // Checked again under the lock, so two threads that both pass the first check build
            // the factory only once.
            factory?.let { return it }
            // Without a prior ensure call, the first HTTPS request fails here with
            // IllegalStateException.
            val ctx = appCtx ?: throw IllegalStateException("Tls.ensure() first")
            val cf = CertificateFactory.getInstance("X.509")
            val pinned = ctx.resources.openRawResource(R.raw.fortuna).use { cf.generateCertificate(it) as X509Certificate }
            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            // A null KeyStore makes the factory use the platform's default trust store.
            tmf.init(null as KeyStore?)
            // first() throws if the platform offers no X509TrustManager.
            val system = tmf.trustManagers.filterIsInstance<X509TrustManager>().first()
            val tm = object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) = system.checkClientTrusted(chain, authType)
                override fun getAcceptedIssuers(): Array<X509Certificate> = system.acceptedIssuers
                override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
                    // A chain the system accepts passes at once. The system's exception is
                    // discarded so the pinned comparison still gets a chance.
                    try { system.checkServerTrusted(chain, authType); return } catch (ignored: Exception) {}
                    // только сертификат самого сервера (первый в цепочке) может совпасть с закреплённым
                    if (chain.isNotEmpty() && chain[0] == pinned) return
                    // Certificate equality compares encoded forms, so any leaf that is not
                    // byte-identical to the bundled one ends up here.
                    throw CertificateException("untrusted server")
                }
            }
            val ssl = SSLContext.getInstance("TLS")
            // No key managers are given, so no client certificate is presented.
            ssl.init(null, arrayOf<TrustManager>(tm), null)
            factory = ssl.socketFactory
            return factory!!
        }
    }
}
