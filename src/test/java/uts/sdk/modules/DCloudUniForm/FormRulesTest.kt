/*
 * Checks the form module's pure helpers: the plan that moves content out from under the soft
 * keyboard, and the conversions of pixels, colours, typefaces, flags and the cursor. Each test
 * calls the top-level functions directly with small numbers, so every expected value can be worked
 * out by hand. The plan takes the window and keyboard heights, the element's position, bottom
 * offset and spacing, and the scrollable parents, and returns scroll plans for the parents and a
 * translation for the root.
 */
package uts.sdk.modules.DCloudUniForm

import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.view.View
import android.widget.EditText
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FormRulesTest {
    /**
     * A scrollable parent snapshot 600 px high, so that only its position and scroll state differ
     * between cases.
     */
    private fun parent(y: Number, scrollTop: Number, scrollHeight: Number) = UniAndroidAdjustPositionParentSnapshot().apply {
        this.y = y
        this.height = 600
        this.scrollTop = scrollTop
        this.scrollHeight = scrollHeight
    }

    /** Window 800, keyboard 300, the target at 500 with its bottom 40 below, spacing 20: 60 px hidden. */
    private fun plan(parents: UTSArray<UniAndroidAdjustPositionParentSnapshot>, elementY: Number = 500, afterParents: Boolean = false, max: Number = -1) =
        createAndroidAdjustPositionPlan(800, 300, elementY, 40, 20, parents, true, afterParents, max)

    @Test
    fun adjustPlanScrollsParentsFirstThenMovesTheRoot() {
        // The element bottom plus spacing is 500 + 40 + 20 = 560 against a keyboard top of 800 -
        // 300 = 500, so 60 px must go; with no parents the root takes all of it, and max caps it
        // at 50.
        assertEquals(60.0, plan(_uA()).rootTranslateY.toDouble(), 0.0)
        assertEquals(50.0, plan(_uA(), max = 50).rootTranslateY.toDouble(), 0.0)
        // At y 100 the bottom plus spacing is 160, well above the keyboard top, so nothing is
        // planned.
        assertFalse(plan(_uA(), elementY = 100).shouldAdjust)
        // A parent with 200 px left to scroll takes all 60.
        val scrolled = plan(_uA(parent(100, 200, 1000)))
        // The parent can scroll to 1000 - 600 = 400, leaving 200 from its scrollTop of 200, so the
        // new scrollTop is 200 + 60 = 260.
        assertEquals(260.0, scrolled.parentPlans[0].scrollTop.toDouble(), 0.0)
        assertEquals(0.0, scrolled.rootTranslateY.toDouble(), 0.0)
        // A parent that sits under the keyboard is left alone.
        val low = plan(_uA(parent(500, 200, 1000)))
        assertEquals(0, low.parentPlans.size)
        assertEquals(60.0, low.rootTranslateY.toDouble(), 0.0)
        // A parent with 20 px left: the other 40 go to the root only when allowed after a parent scroll.
        assertEquals(0.0, plan(_uA(parent(100, 580, 1200))).rootTranslateY.toDouble(), 0.0)
        val both = plan(_uA(parent(100, 580, 1200)), afterParents = true)
        // With afterParents the parent goes to its limit of 600, and the root moves the remaining
        // 60 - 20 = 40.
        assertEquals(600.0, both.parentPlans[0].scrollTop.toDouble(), 0.0)
        assertEquals(40.0, both.rootTranslateY.toDouble(), 0.0)
    }

    @Test
    fun pixelValuesAndFlags() {
        // A raw height of 900 scales by 800 / 2400 to 300, and a native height of 0 leaves the
        // value unscaled.
        assertEquals(300.0, resolveAndroidKeyboardHeightInPage(900, 2400, 800).toDouble(), 0.0)
        assertEquals(900.0, resolveAndroidKeyboardHeightInPage(900, 0, 800).toDouble(), 0.0)
        // The scale is 2400 / 800 = 3 and falls back to 1 when the divisor is 0, so 300 native px
        // are 100 logical px.
        assertEquals(3.0, resolveAndroidLogicalToNativeScale(2400, 800).toDouble(), 0.0)
        assertEquals(1.0, resolveAndroidLogicalToNativeScale(2400, 0).toDouble(), 0.0)
        assertEquals(100.0, convertAndroidNativePxToLogicalPx(300, 2400, 800).toDouble(), 0.0)
        val root = View(RuntimeEnvironment.getApplication()).apply { layout(0, 0, 100, 1000) }
        // The root ends at 1000: a visible frame down to 950 leaves a 50 px gap, which is reported
        // as 0, while one down to 600 gives 400.
        assertEquals(0, resolveAndroidRawKeyboardHeight(root, Rect(0, 0, 100, 950)).toInt())
        assertEquals(400, resolveAndroidRawKeyboardHeight(root, Rect(0, 0, 100, 600)).toInt())
        // The number is read whatever the unit and with spaces trimmed, and a unit or blank with
        // no number gives null.
        assertEquals(12.0, parsePixelStyleValue("12px")!!.toDouble(), 0.0)
        assertEquals(3.5, parsePixelStyleValue(" 3.5rem ")!!.toDouble(), 0.0)
        assertNull(parsePixelStyleValue("px"))
        assertNull(parsePixelStyleValue(" "))
        // The string true, a non-zero number and an object count as true, while another string, 0
        // and false do not.
        assertTrue(toBoolean("true") && toBoolean(2) && toBoolean(UTSJSONObject()))
        assertFalse(toBoolean("yes") || toBoolean(0) || toBoolean(false))
        // Matching ignores case, and a plain VIEW is not scrollable.
        assertTrue(isScrollAbleTagName("uni-scroll-view") && isScrollAbleTagName("LIST-VIEW"))
        assertFalse(isScrollAbleTagName("VIEW"))
    }

    @Test
    fun coloursTypefacesAndCursor() {
        // A short hex form parses after trimming, and text that isn't a colour gives null.
        assertEquals(Color.RED, parseAndroidColorValue(" #f00 "))
        assertNull(parseAndroidColorValue("not a colour"))
        assertNull(parseAndroidColorValue(""))
        // Weight 600 stays normal, and 700 with italic gives bold italic, whether the family is
        // null or blank.
        assertEquals(Typeface.NORMAL, resolveAndroidTypeface(null, "600", null).style)
        assertEquals(Typeface.BOLD_ITALIC, resolveAndroidTypeface("", "700", "italic").style)
        // About 2dp wide, at density 1.
        val cursor = createAndroidCursorDrawable(EditText(RuntimeEnvironment.getApplication()), Color.BLUE)
        assertEquals(2, cursor.intrinsicWidth)
    }
}
