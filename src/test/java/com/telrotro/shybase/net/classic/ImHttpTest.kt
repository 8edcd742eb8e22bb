/*
 * Tests the HTTP stack against local MockWebServer instances: interceptor order, service caching,
 * headers, payload encryption and its exemptions, per-request gateway switching, stale-connection
 * retries, and idle eviction on a network change. Each test starts with the gateway on server s,
 * request metadata installed and a user logged in.
 */
package com.telrotro.shybase.net.classic

import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import com.telrotro.shybase.interceptor.ApiEncryptionInterceptor
import com.telrotro.shybase.interceptor.DomainSwitchInterceptor
import com.telrotro.shybase.interceptor.ImGlobalHeaderInterceptor
import com.telrotro.shybase.interceptor.LocalHttpLogInterceptor
import com.telrotro.shybase.interceptor.RemoteHttpLogInterceptor
import com.telrotro.shybase.interceptor.StaleConnectionRetryInterceptor
import com.telrotro.shybase.net.log.RemoteLogService
import com.telrotro.shybase.security.ApiCrypto
import io.openim.android.ouicore.data.LoginManager
import io.openim.android.ouicore.entity.LoginCertificate
import io.openim.android.ouicore.utils.AppEndpointHosts
import io.openim.android.ouicore.utils.AppEndpoints
import io.openim.android.ouicore.utils.AppRequestMeta
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit.MILLISECONDS
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import okhttp3.mockwebserver.SocketPolicy.DISCONNECT_AT_START
import okhttp3.mockwebserver.SocketPolicy.NO_RESPONSE
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Two interfaces, so the cache test can tell one interface's service from another's.
 */
interface UserApi { @POST("user/info") fun info(@Body b: RequestBody): Call<ResponseBody> }
interface OtherApi { @POST("o") fun o(@Body b: RequestBody): Call<ResponseBody> }

/** ImHttp as BaseApp starts it, against loopback MockWebServers. */
@RunWith(RobolectricTestRunner::class)
class ImHttpTest {
    private val s = MockWebServer()
    /**
     * 16 ASCII characters, which is 16 UTF-8 bytes, a size ApiCrypto accepts.
     */
    private val key = "0123456789abcdef"
    private val json = "application/json".toMediaType()
    private fun body() = "{\"a\":1}".toRequestBody(json)
    private fun host(m: MockWebServer) = AppEndpointHosts.setApiHostOverride("http://127.0.0.1:${m.port}")
    /**
     * Builds a reply shaped like the encrypted API's: JSON whose data field holds the Base64
     * cipher text.
     */
    private fun enc(t: String) = JSONObject().put("data", ApiCrypto.encrypt(t.toByteArray(), key)).toString()
    private fun cm() = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    /**
     * Uses ImHttp.okHttpClient directly, so all interceptors run but Retrofit plays no part.
     */
    private fun call(path: String, b: RequestBody? = null, m: String = "GET") =
        ImHttp.okHttpClient.newCall(Request.Builder().url(s.url(path)).method(m, b).build()).execute()

    /**
     * Fail-fast makes the server answer at once when no response is queued, so a stray request
     * can't hang the test.
     */
    @Before fun up() {
        (s.dispatcher as QueueDispatcher).setFailFast(true)
        host(s)
        AppRequestMeta.installFromApp("app9", "pkg.x", "2.5", 25, true, key)
        LoginManager.instance = LoginManager(LoginCertificate("u1", "imTok", "chatTok"))
        ImHttp.notifyGatewayHostChanged()
    }

    @After fun down() = s.shutdown()

    @Test fun encryptedCallThroughService() {
        s.enqueue(MockResponse().setBody(enc("{\"id\":1}")))
        // The model string contains non-ASCII text; the header check below expects only its
        // leading ASCII part, with the trailing space removed.
        ShadowBuild.setModel("Pixel 7 测试")
        val r = ImHttp.createService(UserApi::class.java).info(body()).execute()
        // The service sees the decrypted data field, not the JSON wrapper.
        assertEquals("{\"id\":1}", r.body()!!.string())
        val q = s.takeRequest()
        assertEquals("/user/info", q.path)
        mapOf("model" to "Pixel 7", "token" to "chatTok", "appid" to "app9", "version" to "2.5", "package" to "pkg.x")
            .forEach { (k, v) -> assertEquals(v, q.getHeader(k)) }
        // The plain request body is expected to travel encrypted inside a data field.
        val d = JSONObject(q.body.readUtf8()).getString("data")
        assertEquals("{\"a\":1}", String(ApiCrypto.decrypt(d, key)))
    }

    @Test fun clientOrderServiceCacheAndRemoteLog() {
        val kinds = listOf(ImGlobalHeaderInterceptor::class, ApiEncryptionInterceptor::class,
            DomainSwitchInterceptor::class, StaleConnectionRetryInterceptor::class)
        // This is the default chain order, before the logging interceptors are added further down.
        assertEquals(kinds, ImHttp.okHttpClient.interceptors.map { it::class })
        assertEquals(AppEndpoints.appAuthUrl, ImHttp.retrofit.baseUrl().toString())
        val a = ImHttp.createService(UserApi::class.java)
        ImHttp.createService(OtherApi::class.java)
        // Services are cached per interface: creating OtherApi in between keeps UserApi's
        // instance.
        assertSame(a, ImHttp.createService(UserApi::class.java))
        val c = ImHttp.okHttpClient
        ImHttp.rebuildClient()
        assertSame(c, ImHttp.okHttpClient)
        // rebuildClient keeps the same client object but drops the cached services.
        assertNotSame(a, ImHttp.createService(UserApi::class.java))
        val logs = mutableListOf<String>()
        ImHttp.init(true)
        ImHttp.setRemoteLogService(object : RemoteLogService { override fun report(summary: String) { logs += summary } })
        // Both loggers sit after domain switching, so they see the rewritten URL, and before stale
        // retry.
        assertEquals(kinds.take(3) + LocalHttpLogInterceptor::class + RemoteHttpLogInterceptor::class + kinds[3],
            ImHttp.okHttpClient.interceptors.map { it::class })
        s.enqueue(MockResponse().setResponseCode(204))
        ImHttp.createService(UserApi::class.java).info(body()).execute()
        assertTrue(logs.single(), logs.single().contains("/user/info -> 204"))
    }

    @Test fun encryptionSkipsRejectsAndKeepsType() {
        // When logged out, the token header is expected to be empty, not absent.
        LoginManager.instance = null
        val e = enc("x")
        // Each raw reply that comes back unchanged shows that decryption was skipped for that
        // request.
        repeat(3) { s.enqueue(MockResponse().setBody(e)) }
        s.enqueue(MockResponse().setBody("hi").setHeader("Content-Type", "text/plain"))
        // /api/ paths are exempt: the body is sent plain and the reply is returned as is.
        assertEquals(e, call("/api/health", body(), "POST").body!!.string())
        val q = s.takeRequest()
        assertEquals("{\"a\":1}", q.body.readUtf8())
        assertEquals("", q.getHeader("token"))
        val mp = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("f", "v").build()
        // An upload path with a multipart body passes unencrypted and stays multipart.
        assertEquals(e, call("/common/upload/image", mp, "POST").body!!.string())
        assertTrue(s.takeRequest().getHeader("Content-Type")!!.startsWith("multipart"))
        assertEquals(e, call("/user/o", null, "OPTIONS").body!!.string())
        val t = call("/user/t").body!!
        // A non-JSON reply keeps its content type and text.
        assertEquals("text/plain", t.contentType().toString())
        assertEquals("hi", t.string())
        // Multipart to a non-upload path, and a plain-text body, both fail with IOException before
        // anything is sent.
        assertThrows(IOException::class.java) { call("/user/up", mp, "POST") }
        assertThrows(IOException::class.java) { call("/user/x", "a".toRequestBody("text/plain".toMediaType()), "POST") }
        // The count is four: only the queued replies were used.
        assertEquals(4, s.requestCount)
    }

    @Test fun hostSwitchReachesNewServer() {
        // No notifyGatewayHostChanged follows the switch, so DomainSwitchInterceptor moves the
        // call from s's port to s2's on its own.
        val api = ImHttp.createService(UserApi::class.java)
        MockWebServer().use { s2 ->
            s2.enqueue(MockResponse())
            host(s2)
            api.info(body()).execute()
            assertEquals(1, s2.requestCount)
            assertEquals(0, s.requestCount)
        }
    }

    @Test fun staleRetry() {
        // The socket closes at once, but MockWebServer still counts each drop as a request.
        val drop = MockResponse().setSocketPolicy(DISCONNECT_AT_START)
        s.enqueue(drop)
        assertThrows(IOException::class.java) { call("/user/a") }
        // Only one attempt is made: in this state the drop is not retried.
        assertEquals(1, s.requestCount)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NET_CAPABILITY_INTERNET)
        // Reports an active network with internet capability for the retry cases below.
        shadowOf(cm()).setNetworkCapabilities(cm().activeNetwork, caps)
        val pool = ImHttp.sharedConnectionPool
        pool.evictAll()
        // Parks an idle connection to another server in the shared pool.
        MockWebServer().use { s2 ->
            s2.enqueue(MockResponse())
            OkHttpClient.Builder().connectionPool(pool).build()
                .newCall(Request.Builder().url(s2.url("/")).build()).execute().close()
        }
        s.enqueue(drop)
        s.enqueue(MockResponse().setBody("ok"))
        // One drop, then success: a single retry returns the second reply.
        assertEquals("ok", call("/user/a").body!!.string())
        // One connection remains, even though one to s2 sat idle before this call.
        assertEquals(1, pool.connectionCount())
        repeat(2) { s.takeRequest() }
        // Requests one and two are the drops; the third is the retry, marked with this header.
        assertEquals("1", s.takeRequest().getHeader("X-Api-Stale-Retry"))
        pool.evictAll()
        repeat(2) { s.enqueue(drop) }
        assertThrows(IOException::class.java) { call("/user/a") }
        // Two drops in a row give one retry and then failure, so 3 + 2 = 5 requests and no second
        // retry.
        assertEquals(5, s.requestCount)
        s.enqueue(MockResponse().setSocketPolicy(NO_RESPONSE))
        // newBuilder keeps the interceptors and the pool and only shortens the read timeout.
        val slow = ImHttp.okHttpClient.newBuilder().readTimeout(300, MILLISECONDS).build()
        assertThrows(SocketTimeoutException::class.java) {
            slow.newCall(Request.Builder().url(s.url("/user/pay")).post(body()).build()).execute()
        }
        // The timed-out POST is not retried, so only one more request is counted.
        assertEquals(6, s.requestCount)
    }

    @Test fun networkSwitchEvictsIdle() {
        ImHttp.init(false)
        // init is expected to register exactly one network callback.
        val cb = shadowOf(cm()).networkCallbacks.single()
        val pool = ImHttp.sharedConnectionPool
        pool.evictAll()
        s.enqueue(MockResponse())
        call("/user/a").close()
        cb.onAvailable(cm().activeNetwork!!)
        // onAvailable for the network that is already active keeps the idle connection.
        assertEquals(1, pool.connectionCount())
        cb.onAvailable(ShadowNetwork.newInstance(77))
        // A different network evicts the idle connection.
        assertEquals(0, pool.connectionCount())
    }
}
