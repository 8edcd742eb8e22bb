/*
 * Binds a layout's Checked attribute to a SlideButton, assigning the state only when it differs.
 */
package io.openim.android.ouicore.databinding

import androidx.databinding.BindingAdapter
import io.openim.android.ouicore.widget.SlideButton

@BindingAdapter("Checked")
fun setSlideButtonChecked(button: SlideButton, checked: Boolean) {
    if(button.isChecked == checked) return
    button.isChecked = checked
}
