/*
 * Lets an activity draw under a transparent status bar and makes the title bar leave room for it,
 * either as top padding or as added height.
 */
package io.openim.android.ouicore.widget

import android.app.Activity
import android.graphics.Color
import android.view.View

/** 沉浸式标题栏：内容延伸到状态栏下，标题栏高度加上状态栏高度。 */
object ImmersiveTitleBarHelper {

    /** 标题栏高度设为 heightDp + 状态栏高度；color 非空时设为背景色。 */
    fun applyTitleBarBackgroundHeight(titleBar: View, heightDp: Float, color: Int?) {
        val params = titleBar.layoutParams
        // Converts dp to px by density and adds the status bar height: 44 dp at density 3 with a
        // 72 px status bar gives 132 + 72 = 204 px.
        params.height = (heightDp * titleBar.resources.displayMetrics.density).toInt() + statusBarHeight(titleBar)
        // Reassigning layoutParams requests a new layout.
        titleBar.layoutParams = params
        color?.let { titleBar.setBackgroundColor(it) }
    }

    /** 状态栏透明、内容绘制到状态栏下，标题栏顶部留出状态栏高度。 */
    @Suppress("DEPRECATION")
    fun applyActivityImmersionBar(activity: Activity, titleBar: View) {
        activity.window.statusBarColor = Color.TRANSPARENT
        activity.window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        titleBar.setPadding(titleBar.paddingLeft, statusBarHeight(titleBar), titleBar.paddingRight, titleBar.paddingBottom)
    }

    private fun statusBarHeight(view: View): Int {
        val res = view.resources
        val id = res.getIdentifier("status_bar_height", "dimen", "android")
        // The dimen is looked up by name; the result is 0 when the system has no such dimen.
        return if (id > 0) res.getDimensionPixelSize(id) else 0
    }
}
