/*
 * invisible hides the view but keeps its layout space.
 */
package com.telrotro.shybase.utils

import android.view.View

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}
