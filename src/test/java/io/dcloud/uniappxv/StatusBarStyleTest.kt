/*
 * Sets a plain activity window's status bar style to black and then to white, and checks that
 * getStatusBarStyle reads each value back, so the setter can switch an existing style both ways.
 */
package io.dcloud.uniappxv

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StatusBarStyleTest {
    @Test
    fun blackThenWhiteIsReadBack() {
        val window = Robolectric.buildActivity(Activity::class.java).setup().get().window
        StatusBarStyle.setStatusBarStyle(window, "black")
        assertEquals("black", StatusBarStyle.getStatusBarStyle(window))
        StatusBarStyle.setStatusBarStyle(window, "white")
        assertEquals("white", StatusBarStyle.getStatusBarStyle(window))
    }
}
