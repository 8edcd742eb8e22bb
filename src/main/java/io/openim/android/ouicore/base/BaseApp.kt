/*
 * Application that sets up app-wide state once in onCreate. It exposes itself through inst() to
 * code that has no Context, such as AppEndpointHosts and ImErrorToast.
 */
package io.openim.android.ouicore.base

import android.app.Application
import android.content.pm.ApplicationInfo
import com.alibaba.android.arouter.launcher.ARouter
import com.telrotro.shybase.net.classic.ImHttp
import io.openim.android.ouicore.R
import io.openim.android.ouicore.data.LoginManager
import io.openim.android.ouicore.entity.LoginCertificate
import io.openim.android.ouicore.im.IM
import io.openim.android.ouicore.utils.AppRequestMeta
import io.openim.android.ouicore.utils.XLog
import io.realm.Realm

/** 应用入口：请求元数据、HTTP 栈与 IM SDK 在此初始化。 */
open class BaseApp : Application() {
    companion object {
        /**
         * Set first in onCreate; calling inst() before then throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var instance: BaseApp

        @JvmStatic
        fun inst(): BaseApp = instance
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        // The debug flag follows the manifest's debuggable flag and is passed to XLog, ImHttp and
        // the IM SDK.
        val debug = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        XLog.isDebug = debug
        val info = packageManager.getPackageInfo(packageName, 0)
        // The arguments are the app id, the package name, the version name or "", the version code
        // cut to Int, the encryption switch and the AES key, all taken from resources.
        AppRequestMeta.installFromApp(
            getString(R.string.app_id),
            packageName,
            info.versionName.orEmpty(),
            info.longVersionCode.toInt(),
            resources.getBoolean(R.bool.chat_api_encrypt_enabled),
            getString(R.string.chat_api_aes_key),
        )
        // Realm.init must run before any Realm instance is opened.
        Realm.init(this)
        // 恢复上次登录的用户
        LoginManager.instance = LoginCertificate.resolve(this)?.let { LoginManager(it) }
        ARouter.init(this)
        ImHttp.init(debug)
        IM.initSdk(this, debug)
    }

    /** 当前登录用户 ID，未登录时为 ""。 */
    fun loginUserId(): String = LoginManager.instance?.certificate?.userID.orEmpty()
}
