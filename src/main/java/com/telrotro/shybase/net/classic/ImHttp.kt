/*
 * Builds and holds the one OkHttp client and Retrofit instance used for the app API, plus a cache
 * of Retrofit service proxies. init must run first; it builds the client and registers a
 * default-network callback that clears pooled connections when the device changes networks.
 * rebuildClient either rebuilds the whole client or only the Retrofit base URL, and every new
 * Retrofit empties the service cache so createService never returns a proxy bound to an old host.
 * The retry interceptor uses isNetworking and evictIdleConnections to recover from dead pooled
 * connections.
 */
package com.telrotro.shybase.net.classic

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.telrotro.shybase.interceptor.ApiEncryptionInterceptor
import com.telrotro.shybase.interceptor.DomainSwitchInterceptor
import com.telrotro.shybase.interceptor.ImGlobalHeaderInterceptor
import com.telrotro.shybase.interceptor.LocalHttpLogInterceptor
import com.telrotro.shybase.interceptor.RemoteHttpLogInterceptor
import com.telrotro.shybase.interceptor.StaleConnectionRetryInterceptor
import com.telrotro.shybase.net.log.RemoteLogService
import io.openim.android.ouicore.base.BaseApp
import io.openim.android.ouicore.utils.AppEndpoints
import io.openim.android.ouicore.utils.XLog
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import okhttp3.Cache
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import retrofit2.Retrofit

/**
 * 经典 OkHttp + Retrofit。
 * - appauth：直连 [AppEndpoints.appAuthUrl]。
 */
object ImHttp {

    /**
     * Reading this before init throws UninitializedPropertyAccessException; it is replaced only by
     * rebuildClient.
     */
    lateinit var okHttpClient: OkHttpClient
        private set
    lateinit var retrofit: Retrofit
        private set

    const val JSON_MEDIA_TYPE = "application/json; charset=utf-8"

    private var debugLogging = false
    private var httpCache: Cache? = null
    /**
     * Volatile because it is set from setRemoteLogService and read when the client is rebuilt.
     */
    @Volatile private var remoteLogService: RemoteLogService? = null

    /**
     * 全局共享的连接池，通过 [sharedConnectionPool] 供其他 OkHttpClient 复用。
     */
    private val connectionPoolInternal: ConnectionPool =
        ConnectionPool(8, 5, TimeUnit.MINUTES)
    /**
     * Keeps up to 8 idle connections for up to 5 minutes each; both client rebuilds and other
     * clients share it, so an evict here affects all of them.
     */
    val sharedConnectionPool: ConnectionPool get() = connectionPoolInternal

    /**
     * API Service 实例按当前 Retrofit 缓存，Retrofit 变化时清空。
     */
    private val serviceCacheLock = Any()
    /**
     * Records which Retrofit the cached proxies came from; identity is compared, not equality.
     */
    @Volatile private var serviceCacheRetrofit: Retrofit? = null
    private val serviceCache = mutableMapOf<Class<*>, Any>()

    /**
     * Guards against registering the network callback twice when init is called again.
     */
    private val networkCallbackRegistered = AtomicBoolean(false)
    internal val lastDefaultNetwork = AtomicReference<Network?>(null)

    fun init(debugLogging: Boolean) {
        this.debugLogging = debugLogging
        // The full client is built before the callback is registered, so the first eviction always
        // finds a pool the client uses.
        rebuildClient(forceOkHttp = true)
        registerNetworkChangeEviction()
    }

    fun setRemoteLogService(service: RemoteLogService?) {
        remoteLogService = service
        // Interceptors are fixed when the client is built, so the client has to be rebuilt for a
        // new log service to take effect; before init, the service is simply picked up by init's
        // build.
        if (::okHttpClient.isInitialized) {
            rebuildClient(forceOkHttp = true)
        }
    }

    /**
     * 域名/SDK 配置变化后调用：始终按 [AppEndpoints.appAuthUrl] 重建 [retrofit]，按需重建 [okHttpClient]。
     *
     * @param forceOkHttp 仅在网络栈或日志等 OkHttp 选项变更时为 true（如 init、setRemoteLogService）。
     */
    fun rebuildClient(forceOkHttp: Boolean = false) {
        // Without the force flag, once a client exists only the base URL is refreshed and the
        // existing client is reused.
        if (!forceOkHttp && ::okHttpClient.isInitialized) {
            notifyGatewayHostChanged()
            return
        }
        // The disk cache is created once and handed to every rebuilt client.
        if (httpCache == null) {
            httpCache = Cache(BaseApp.inst().cacheDir, HTTP_CACHE_BYTES)
        }
        // Application interceptors run in the order added: headers first, then encryption, so
        // later interceptors and logs see the encrypted body.
        val builder = OkHttpClient.Builder()
            .connectionPool(connectionPoolInternal)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .cache(httpCache)
            .addInterceptor(ImGlobalHeaderInterceptor())
            .addInterceptor(ApiEncryptionInterceptor())
            .addInterceptor(DomainSwitchInterceptor())
        if (debugLogging) {
            builder.addInterceptor(LocalHttpLogInterceptor())
        }
        remoteLogService?.let { builder.addInterceptor(RemoteHttpLogInterceptor(it)) }
        // Added last, the retry interceptor re-runs only the steps after it, so headers and
        // encryption are not applied twice on a retry.
        okHttpClient = builder
            // 网络可用时对连接异常做一次重试
            .addInterceptor(StaleConnectionRetryInterceptor())
            .build()
        notifyGatewayHostChanged()
    }

    fun notifyGatewayHostChanged() {
        retrofit = Retrofit.Builder()
            .baseUrl(AppEndpoints.appAuthUrl)
            .client(okHttpClient)
            .build()
        // Clearing under the lock keeps createService from handing out a proxy built on the
        // Retrofit just replaced.
        synchronized(serviceCacheLock) {
            serviceCache.clear()
            serviceCacheRetrofit = null
        }
    }

    /** 清空共享连接池中的空闲连接。 */
    fun evictIdleConnections() {
        connectionPoolInternal.evictAll()
    }

    inline fun <reified T : Any> createService(): T = createService(T::class.java)

    /**
     * Each service interface is created once per Retrofit instance; for example, after a host
     * change the next call finds serviceCacheRetrofit no longer matches, clears the map and
     * creates a fresh proxy.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> createService(serviceClass: Class<T>): T = synchronized(serviceCacheLock) {
        val r = retrofit
        if (serviceCacheRetrofit === r) {
            (serviceCache[serviceClass] as T?)?.let { return it }
        } else {
            serviceCache.clear()
            serviceCacheRetrofit = r
        }
        r.create(serviceClass).also { serviceCache[serviceClass] = it }
    }

    /**
     * Returns false as soon as the connectivity service, the active network or its capabilities
     * are missing; true needs the INTERNET capability only, not a validated connection.
     */
    fun isNetworking(): Boolean {
        val cm = BaseApp.inst().getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun registerNetworkChangeEviction() {
        // compareAndSet lets only the first caller register.
        if (!networkCallbackRegistered.compareAndSet(false, true)) return
        val cm = BaseApp.inst().getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return
        // Seeding the current network means the first onAvailable for that same network does not
        // clear the pool.
        lastDefaultNetwork.set(cm.activeNetwork)
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // 默认网络切换后旧连接不可复用，清空连接池
                val previous = lastDefaultNetwork.getAndSet(network)
                // Evicts only on a real switch, for example Wi-Fi to mobile data, not on the first
                // network seen after startup.
                if (previous != null && previous != network) {
                    evictIdleConnections()
                }
            }
        }
        try {
            cm.registerDefaultNetworkCallback(callback)
        } catch (e: Exception) {
            // Resetting the flag lets a later init try the registration again.
            networkCallbackRegistered.set(false)
            XLog.w("ImHttp", "registerDefaultNetworkCallback failed: ${e.message}")
        }
    }

    /**
     * 16 × 1024 × 1024 = 16,777,216 bytes of disk cache.
     */
    private const val HTTP_CACHE_BYTES = 16L * 1024 * 1024
}
