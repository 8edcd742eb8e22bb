/*
 * Boots the Robolectric application and checks what its start sets up: the BaseApp singleton, the
 * request metadata, the HTTP client's base URL and the IM SDK, with no user logged in yet.
 */
package io.openim.android.ouicore.base

import org.robolectric.RuntimeEnvironment
import com.telrotro.shybase.net.classic.ImHttp
import io.openim.android.ouicore.im.IM
import io.openim.android.ouicore.utils.AppRequestMeta
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startSetsUpRequestMetaHttpAndImSdk() {
        val app = RuntimeEnvironment.getApplication() as BaseApp
        assertSame(app, BaseApp.inst())
        // The runner builds TestBaseApp, which clears static singletons left by earlier tests
        // before the real start runs.
        assertEquals(TestBaseApp::class.java, app.javaClass)
        assertEquals("io.openim.android.ouicore", AppRequestMeta.applicationId)
        assertEquals("1.0", AppRequestMeta.versionName)
        assertEquals("https://api.security.invalid/", ImHttp.retrofit.baseUrl().toString())
        assertTrue(IM.isInitialized())
        assertEquals("", app.loginUserId())
    }
}
