/*
 * Checks that setSlideButtonChecked fires the change listener only when the value actually
 * changes.
 */
package io.openim.android.ouicore.databinding

import io.openim.android.ouicore.widget.SlideButton
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*

/** The "Checked" adapter sets the switch only when it differs. */
@RunWith(RobolectricTestRunner::class)
class SlideButtonAdaptersTest {
    @Test fun setsChecked() {
        val b = SlideButton(RuntimeEnvironment.getApplication())
        val got = mutableListOf<Boolean>()
        b.setOnCheckedChangeListener { _, c -> got += c }
        // The input true, true, false gives two callbacks, because the second true matches the
        // current state and is skipped.
        listOf(true, true, false).forEach { setSlideButtonChecked(b, it) }
        Assert.assertEquals(listOf(true, false), got)
    }
}
