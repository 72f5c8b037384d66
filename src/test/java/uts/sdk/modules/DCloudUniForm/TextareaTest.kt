/*
 * Drives the textarea element through the _uni-form bridge on a launched page: method 59 builds
 * its view from the native element, and method 66 returns the EditText. The first test goes
 * through typing, focus, the keyboard lifting the page body, the hide animation, confirm and blur,
 * reading the dispatched events in order. The second sets many props in a row and checks the
 * EditText after a single idle. Props and focus changes post work to the main looper, so each step
 * is followed by idleFor before anything is asserted.
 */
package uts.sdk.modules.DCloudUniForm

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsAnimation
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import io.dcloud.uniappxv.launchMain
import io.dcloud.uniappxv.runtime.UniNativeViewElementImpl
import io.dcloud.uts.UTSBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TextareaTest {
    @Test
    fun textareaOnAPageTypesFocusesAdjustsConfirmsAndBlurs() {
        val activity = launchMain().get()
        val page = activity.getPage()!!
        // A root and a body sit above the textarea so the adjustment has an ancestor to move, and
        // the body is the view that gets translated.
        val root = UniNativeViewElementImpl(page, "VIEW")
        val body = UniNativeViewElementImpl(page, "VIEW", root)
        val area = UniTextareaElement(page, body)
        val native = UniNativeViewElementImpl(page, "UNI-TEXTAREA", area)
        val events = recordEvents(native)
        // The textarea sits at y 380 of a 470 px window.
        (body.androidView as ViewGroup).setPadding(0, 380, 0, 0)
        val view = UTSBridge.invoke(FORM, 59, native)
        val edit = UTSBridge.invoke(FORM, 66, view) as EditText
        // The native element's Android view is the EditText itself, not a wrapper around it.
        assertSame(edit, native.androidView)
        assertSame(UTSBridge.invoke(FORM, 98, area), area.textareaView)
        // Set before recording matters: the confirm type done is what makes IME_ACTION_DONE
        // confirm later.
        UTSBridge.invoke(FORM, 78, view, true)
        UTSBridge.invoke(FORM, 74, view, "done")
        idleFor(20)
        // Events from setup are dropped so the lists below start with typing.
        events.clear()

        // One setText containing a newline gives one input event and a linechange that reports 2
        // lines.
        edit.setText("ab\ncd")
        assertEquals("ab\ncd", events[0].detail["value"])
        assertEquals(listOf("input", "linechange"), events.map { it.type })
        assertEquals(2, events[1].detail["lineCount"])
        // The element's value, read through method 104, follows the EditText.
        assertEquals("ab\ncd", UTSBridge.invoke(FORM, 104, area))
        events.clear()

        // Method 115 focuses the textarea and method 116 below blurs it.
        UTSBridge.invoke(FORM, 115, area)
        idleFor(60)
        assertTrue(edit.isFocused)
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        assertTrue(shadowOf(imm).isSoftInputVisible)
        // The keyboard comes up: focus carries its height, and the page body moves up so the
        // textarea's bottom meets the keyboard's top (270).
        val shift = 270f - native.boundingClientRect.bottom.toFloat()
        // The shift is negative, so the body moves up.
        assertTrue(shift < 0)
        setKeyboard(activity.window.decorView, 200)
        // Focus is checked only after the keyboard rises, and it carries the 200 px height.
        assertEquals(listOf("focus", "keyboardheightchange"), events.map { it.type })
        assertEquals(200, (events[0].detail["height"] as Number).toInt())
        // The body reaches its full shift only after this idle.
        idleFor(300)
        assertEquals(shift, body.androidView!!.translationY)
        // Within half a pixel, the textarea's bottom now meets 270.
        assertEquals(270.0, native.boundingClientRect.bottom.toDouble(), 0.5)

        // The keyboard's hide animation drives the body back by its progress.
        val decor = activity.window.decorView
        // An IME animation of 250 ms is dispatched through the decor view as the system would; at
        // fraction 0.5 the body is halfway back, and End puts it at 0.
        val animation = WindowInsetsAnimation(WindowInsets.Type.ime(), null, 250)
        decor.dispatchWindowInsetsAnimationPrepare(animation)
        animation.fraction = 0.5f
        decor.dispatchWindowInsetsAnimationProgress(WindowInsets.Builder().build(), listOf(animation))
        assertEquals(shift / 2, body.androidView!!.translationY)
        decor.dispatchWindowInsetsAnimationEnd(animation)
        assertEquals(0.0, body.androidView!!.translationY.toDouble(), 0.0)
        events.clear()

        // Only confirm is dispatched, since the done action doesn't blur the textarea.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals("confirm", events.single().type)
        UTSBridge.invoke(FORM, 116, area)
        idleFor(20)
        assertFalse(edit.isFocused)
        assertFalse(shadowOf(imm).isSoftInputVisible)
        // The blurred textarea still hears the keyboard go.
        setKeyboard(decor, 0)
        assertEquals(listOf("confirm", "blur", "keyboardheightchange"), events.map { it.type })
        assertEquals(0, events[2].detail["height"])
    }

    @Test
    fun propsShowOnTheEditText() {
        val page = launchMain().get().getPage()!!
        val native = UniNativeViewElementImpl(page, "UNI-TEXTAREA", UniTextareaElement(page, null))
        val view = UTSBridge.invoke(FORM, 59, native)
        val edit = UTSBridge.invoke(FORM, 66, view) as EditText
        UTSBridge.invoke(FORM, 76, view)
        // maxlength 8 is set before the value, so hello world is cut to its first 8 characters.
        UTSBridge.invoke(FORM, 69, view, 8)
        UTSBridge.invoke(FORM, 67, view, "hello world")
        UTSBridge.invoke(FORM, 86, view, "20px")
        UTSBridge.invoke(FORM, 87, view, "#ff0000")
        UTSBridge.invoke(FORM, 88, view, "1.5em")
        UTSBridge.invoke(FORM, 89, view, "2px")
        UTSBridge.invoke(FORM, 90, view, "bold")
        UTSBridge.invoke(FORM, 91, view, "italic")
        UTSBridge.invoke(FORM, 93, view, "center")
        // Cursor positions 2 and 50, where 50 lies past the trimmed text.
        UTSBridge.invoke(FORM, 82, view, 2)
        UTSBridge.invoke(FORM, 83, view, 50)
        // The string true sets a flag that leaves the EditText disabled.
        UTSBridge.invoke(FORM, 68, view, "true")
        UTSBridge.invoke(FORM, 77, view)
        idleFor(20)
        // maxlength trims the value; the selection end is clamped to it.
        assertEquals("hello wo", edit.text.toString())
        assertEquals(2, edit.selectionStart)
        assertEquals(8, edit.selectionEnd)
        assertEquals(20f, edit.textSize)
        assertEquals(Color.RED, edit.currentTextColor)
        // 1.5em of 20 px is 30: 10 px over the text size.
        assertEquals(10f, edit.lineSpacingExtra)
        // 2px over 20px text is 2 / 20 = 0.1 em of letter spacing.
        assertEquals(0.1f, edit.letterSpacing, 0.001f)
        assertEquals(Typeface.BOLD_ITALIC, edit.typeface.style)
        // center aligns the text horizontally while it stays at the top.
        assertEquals(Gravity.TOP or Gravity.CENTER_HORIZONTAL, edit.gravity)
        assertFalse(edit.isEnabled)
    }
}
