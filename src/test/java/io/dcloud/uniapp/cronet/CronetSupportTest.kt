/*
 * Checks CronetSupport. support adds a CronetInterceptor to an OkHttp builder only after
 * initialize has built an engine. The engine gets brotli, HTTP/2, QUIC and a disk cache in the
 * app's cache directory. Concurrent or repeated initialize calls build only one engine.
 * StandInCronetProvider.engines records every engine built, and the tests read its settings and
 * count.
 */
package io.dcloud.uniapp.cronet

import com.google.net.cronet.okhttptransport.CronetInterceptor
import io.dcloud.uniapp.cronet.standin.StandInCronetProvider
import okhttp3.OkHttpClient
import org.chromium.net.CronetEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CyclicBarrier
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class CronetSupportTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun supportAddsTheInterceptorOnlyAfterInitialize() {
        val cronet = CronetSupport()
        val before = OkHttpClient.Builder()
        cronet.support(before)
        // Before initialize, support leaves the builder untouched instead of failing.
        assertTrue(before.interceptors().isEmpty())

        cronet.initialize(context)
        val client = OkHttpClient.Builder().also(cronet::support).build()
        assertTrue(client.interceptors().single() is CronetInterceptor)
        val settings = StandInCronetProvider.engines.last().settings
        assertTrue(settings.brotli && settings.http2 && settings.quic)
        assertEquals(context.cacheDir.absolutePath, settings.storagePath)
        assertEquals(CronetEngine.Builder.HTTP_CACHE_DISK, settings.httpCacheMode)
    }

    @Test
    fun initializeFromTwoThreadsAndAgainBuildsOneEngine() {
        val cronet = CronetSupport()
        // The engines list is shared by all tests, so the count is taken first and compared as a
        // difference.
        val built = StandInCronetProvider.engines.size
        val barrier = CyclicBarrier(2)
        // The barrier releases both threads together, so the two initialize calls overlap. The
        // third call follows after both have joined.
        List(2) { thread { barrier.await(); cronet.initialize(context) } }.forEach { it.join() }
        cronet.initialize(context)
        assertEquals(built + 1, StandInCronetProvider.engines.size)
    }
}
