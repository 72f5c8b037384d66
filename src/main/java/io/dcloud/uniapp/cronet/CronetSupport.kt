/*
 * Builds one shared Cronet engine on demand, with Brotli, HTTP/2, QUIC and a 10 MB disk cache in
 * the app cache directory. It lets OkHttp builders send requests through that engine by way of an
 * interceptor. Call initialize before support; otherwise support leaves the builder unchanged.
 */
package io.dcloud.uniapp.cronet

import android.content.Context
import com.google.net.cronet.okhttptransport.CronetInterceptor
import okhttp3.OkHttpClient
import org.chromium.net.CronetEngine

class CronetSupport {
    @Volatile
    private var cronetEngine: CronetEngine? = null

    private companion object{
        const val CACHE_SIZE_BYTES = 10 * 1024 * 1024L // 10 MB
    }

    fun initialize(context: Context) {
        if (cronetEngine !== null) {
            return
        }
        // The unlocked check above skips the lock once an engine exists, and the check repeated
        // inside stops two racing threads from each building an engine.
        synchronized(this) {
            if (cronetEngine === null) {
                this.cronetEngine = buildEngine(context.applicationContext)
            }
        }
    }

    fun support(builder: OkHttpClient.Builder) {
        val engine = this.cronetEngine ?: return
        builder.addInterceptor(
            CronetInterceptor
                .newBuilder(engine)
                .build()
        )
    }

    private fun buildEngine(context: Context): CronetEngine {
        val builder = CronetEngine.Builder(context)
        return builder
            .enableBrotli(true)
            .enableHttp2(true)
            .enableQuic(true)
            .setStoragePath(context.cacheDir.absolutePath)
            .enableHttpCache(CronetEngine.Builder.HTTP_CACHE_DISK, CACHE_SIZE_BYTES)
            .build()
    }
}
