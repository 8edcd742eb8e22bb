/*
 * Loads an avatar through Glide, tied to the view, with one drawable serving as both the
 * placeholder and the error image.
 */
package io.openim.android.ouicore.utils

import android.widget.ImageView
import com.bumptech.glide.Glide

object GlideAvatarUtils {
    /** 加载头像；url 为空或加载失败时显示 defaultRes。 */
    fun loadImg(view: ImageView, url: String?, defaultRes: Int) {
        Glide.with(view).load(url).placeholder(defaultRes).error(defaultRes).into(view)
    }
}
