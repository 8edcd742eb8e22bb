package io.openim.android.ouicore.base

import com.telrotro.shybase.net.classic.ImHttp
import io.openim.android.ouicore.im.CallRecordHelper
import io.openim.android.ouicore.im.IM
import io.openim.android.ouicore.im.ImLoginHelper
import io.openim.android.ouicore.utils.SharedPreferencesUtil
import io.openim.android.sdk.OpenIMClient
import java.util.concurrent.atomic.AtomicBoolean

/**
 * BaseApp for tests. Robolectric keeps static state across tests but gives each test new app
 * folders, so the singletons bound to the previous test's folders are dropped before the real start.
 */
class TestBaseApp : BaseApp() {
    override fun onCreate() {
        setStatic(SharedPreferencesUtil::class.java, "mmkv", null)
        setStatic(SharedPreferencesUtil::class.java, "instance", null)
        setStatic(IM::class.java, "sdkInitialized", false)
        setStatic(IM::class.java, "initializedApiHost", null)
        setStatic(ImLoginHelper::class.java, "loginInProgress", false)
        setStatic(ImHttp::class.java, "httpCache", null)
        setStatic(ImHttp::class.java, "remoteLogService", null)
        (getStatic(ImHttp::class.java, "networkCallbackRegistered") as AtomicBoolean).set(false)
        OpenIMClient.getInstance().reset()
        CallRecordHelper.clearReportedKeys()
        super.onCreate()
    }

    private fun field(cls: Class<*>, name: String) = cls.getDeclaredField(name).apply { isAccessible = true }

    private fun getStatic(cls: Class<*>, name: String): Any? = field(cls, name).get(null)

    private fun setStatic(cls: Class<*>, name: String, value: Any?) = field(cls, name).set(null, value)
}
