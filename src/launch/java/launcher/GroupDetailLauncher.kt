package launcher

import android.content.Intent
import io.openim.android.ouicore.base.BaseApp
import io.openim.android.ouigroup.ui.GroupDetailActivity
import io.openim.android.sdk.OpenIMClient
import io.openim.android.sdk.models.GroupInfo
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import android.os.Looper

/**
 * Starts the app under Robolectric: BaseApp (the manifest's application; named here so that the
 * tests' TestBaseApp is not picked instead), a group put into the IM stand-in,
 * GroupDetailActivity opened for it, and what the screen shows printed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApp::class)
class GroupDetailLauncher {
    @Test
    fun launch() {
        val group = GroupInfo("g_demo", "Security demo group", "", 2)
        OpenIMClient.getInstance().groupManager.groups[group.groupID] = group
        val intent = Intent(RuntimeEnvironment.getApplication(), GroupDetailActivity::class.java)
            .putExtra("group_id", group.groupID)
        val activity = Robolectric.buildActivity(GroupDetailActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val binding = activity.binding
        val button = binding.joinGroup
        println("app: ${RuntimeEnvironment.getApplication().javaClass.name}")
        println("title: ${binding.immersiveTitle.tvTitleBarTitle.text}")
        println("group name: ${binding.tvName.text}")
        println("join button: \"${button.text}\" enabled=${button.isEnabled}")
    }
}
