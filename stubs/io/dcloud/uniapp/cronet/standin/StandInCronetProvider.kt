/*
 * Stand-in for a Cronet implementation (the native network engine, which cannot load on the JVM).
 * CronetEngine.Builder finds this provider through the app's string resource CronetProviderClassName.
 * Its builder keeps the settings it is given and builds an engine that holds them; the engine makes
 * no requests of its own.
 */
package io.dcloud.uniapp.cronet.standin

import android.content.Context
import org.chromium.net.BidirectionalStream
import org.chromium.net.CronetEngine
import org.chromium.net.CronetProvider
import org.chromium.net.ExperimentalBidirectionalStream
import org.chromium.net.ExperimentalCronetEngine
import org.chromium.net.ExperimentalUrlRequest
import org.chromium.net.ICronetEngineBuilder
import org.chromium.net.UrlRequest
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandlerFactory
import java.util.Collections
import java.util.Date
import java.util.concurrent.Executor

class StandInCronetProvider(context: Context) : CronetProvider(context) {
    override fun createBuilder() = CronetEngine.Builder(StandInEngineBuilder())
    override fun getName() = "StandIn"
    override fun getVersion() = "143.7445.0"
    override fun isEnabled() = true

    companion object {
        /** Every engine built, in order. */
        val engines: MutableList<StandInCronetEngine> = Collections.synchronizedList(mutableListOf())
    }
}

/** What the builder was told. */
data class CronetSettings(
    var brotli: Boolean = false,
    var http2: Boolean = true,
    var quic: Boolean = false,
    var storagePath: String? = null,
    var httpCacheMode: Int = CronetEngine.Builder.HTTP_CACHE_DISABLED,
    var httpCacheMaxSize: Long = 0,
)

class StandInEngineBuilder : ICronetEngineBuilder() {
    private val settings = CronetSettings()

    private fun set(change: CronetSettings.() -> Unit) = apply { settings.change() }

    override fun enableBrotli(value: Boolean) = set { brotli = value }
    override fun enableHttp2(value: Boolean) = set { http2 = value }
    override fun enableQuic(value: Boolean) = set { quic = value }
    override fun setStoragePath(value: String) = set { storagePath = value }
    override fun enableHttpCache(cacheMode: Int, maxSize: Long) = set { httpCacheMode = cacheMode; httpCacheMaxSize = maxSize }
    override fun enableSdch(value: Boolean) = this
    /**
     * The user agent is dropped, while the library's builder sends it with each request.
     */
    override fun setUserAgent(value: String) = this
    override fun setExperimentalOptions(value: String?) = this
    override fun addQuicHint(host: String, port: Int, alternatePort: Int) = this
    override fun addPublicKeyPins(hostName: String, pinsSha256: Set<ByteArray>, includeSubdomains: Boolean, expirationDate: Date) = this
    override fun enablePublicKeyPinningBypassForLocalTrustAnchors(value: Boolean) = this
    override fun setLibraryLoader(loader: CronetEngine.Builder.LibraryLoader) = this
    override fun getDefaultUserAgent() = "Cronet/143.7445.0 (stand-in)"

    override fun build(): ExperimentalCronetEngine =
        StandInCronetEngine(settings.copy()).also { StandInCronetProvider.engines += it }
}

class StandInCronetEngine(val settings: CronetSettings) : ExperimentalCronetEngine() {
    override fun getVersionString() = "Cronet/143.7445.0 (stand-in)"
    override fun shutdown() {}
    override fun startNetLogToFile(fileName: String, logAll: Boolean) {}
    override fun stopNetLog() {}
    override fun getGlobalMetricsDeltas() = ByteArray(0)
    /**
     * Connections go through the JDK's own handler for the URL's protocol, not through Cronet as
     * the library's engine does for http and https.
     */
    override fun openConnection(url: URL): URLConnection = url.openConnection()
    /**
     * The factory gives no handler for any protocol, where the library's factory gives Cronet
     * handlers for http and https.
     */
    override fun createURLStreamHandlerFactory() = URLStreamHandlerFactory { null }

    override fun newUrlRequestBuilder(url: String, callback: UrlRequest.Callback, executor: Executor): ExperimentalUrlRequest.Builder =
        throw UnsupportedOperationException("the stand-in Cronet engine makes no requests")

    override fun newBidirectionalStreamBuilder(
        url: String, callback: BidirectionalStream.Callback, executor: Executor,
    ): ExperimentalBidirectionalStream.Builder =
        throw UnsupportedOperationException("the stand-in Cronet engine makes no requests")
}
