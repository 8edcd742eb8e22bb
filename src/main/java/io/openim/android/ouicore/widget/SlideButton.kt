package io.openim.android.ouicore.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.CompoundButton

/** 两态开关，点击切换 [isChecked]。 */
class SlideButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    CompoundButton(context, attrs)
