/*
 * Exercises the input element end to end on a launched page: method 0 builds an input from every
 * constructor argument, method 7 fetches its EditText, and all later steps go through method ids,
 * as the script side would call them. The first test follows a full cycle of focus, keyboard,
 * typing, confirm and blur and checks the order of the events. The second checks input types,
 * password switching, confirm types and how page touches affect focus. Fake time is run forward
 * with idleFor after each step that posts work.
 */
package uts.sdk.modules.DCloudUniForm

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import io.dcloud.uniappxv.launchMain
import io.dcloud.uniappxv.runtime.UniNativeViewElementImpl
import io.dcloud.uts.UTSBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InputTest {
    /** An input on a page, made with the 25 constructor arguments in the register's order. */
    private fun createInput(page: io.dcloud.uniappxv.AbstractUniPage, parent: UniNativeViewElementImpl?, value: String, type: String, confirmType: String, holdKeyboard: Boolean): Triple<UniInputElement, UniNativeViewElementImpl, Any?> {
        // The element and its native wrapper are made before the bridge call, which receives the
        // wrapper as its first argument.
        val input = UniInputElement(page, parent)
        val native = UniNativeViewElementImpl(page, "UNI-INPUT", input)
        // The values checked later come from here: 18px, #00ff00, bold, italic, the value, the
        // type, the 5 that caps typing, the confirm type, the hold flag and the hint Your age.
        val view = UTSBridge.invoke(FORM, 0, native, "18px", "#00ff00", null, null, "bold", "italic", null, null,
            value, type, false, 5, 0, false, false, -1, confirmType, false, false, true, holdKeyboard, -1, "Your age", -1)
        return Triple(input, native, view)
    }

    @Test
    fun inputOnAPageTypesFocusesAdjustsConfirmsAndBlurs() {
        val activity = launchMain().get()
        val page = activity.getPage()!!
        // A body nested in a root view, with padding that puts the input 400 px down, low enough
        // for the 200 px keyboard below to cover it.
        val body = UniNativeViewElementImpl(page, "VIEW", UniNativeViewElementImpl(page, "VIEW"))
        (body.androidView as ViewGroup).setPadding(0, 400, 0, 0)
        val (input, native, view) = createInput(page, body, "12", "number", "search", false)
        val events = recordEvents(native)
        val edit = UTSBridge.invoke(FORM, 7, view) as EditText
        // Lets work posted during creation run before the checks.
        idleFor(20)
        assertSame(UTSBridge.invoke(FORM, 38, input), input.inputView)
        assertEquals("12", UTSBridge.invoke(FORM, 44, input))
        assertEquals("Your age", edit.hint)
        assertEquals(InputType.TYPE_CLASS_NUMBER, edit.inputType)
        assertEquals(EditorInfo.IME_ACTION_SEARCH, edit.imeOptions)
        assertEquals(18f, edit.textSize)
        assertEquals(Color.GREEN, edit.currentTextColor)
        // The cursor starts at the end of the two-character value.
        assertEquals(2, edit.selectionStart)

        // Method 57 focuses the input and method 58 below blurs it, and focusing shows the soft
        // keyboard.
        UTSBridge.invoke(FORM, 57, input)
        idleFor(60)
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        assertTrue(edit.isFocused && shadowOf(imm).isSoftInputVisible)
        // 270 is the window height less the 200 px keyboard, so the body must move by the distance
        // from the input's bottom to there, measured before the keyboard comes up.
        val shift = 270f - native.boundingClientRect.bottom.toFloat()
        setKeyboard(activity.window.decorView, 200)
        idleFor(300)
        assertEquals(shift, body.androidView!!.translationY)
        // maxlength 5 holds what is typed.
        edit.setText("123456")
        // The search action confirms here because the confirm type search set it.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        UTSBridge.invoke(FORM, 58, input)
        idleFor(20)
        // The focus event is dispatched carrying the keyboard height of 200, and change comes only
        // after blur.
        assertEquals(listOf("focus", "keyboardheightchange", "input", "confirm", "blur", "change"), events.map { it.type })
        assertEquals(200, (events[0].detail["height"] as Number).toInt())
        // Only five of the six typed digits are kept.
        assertEquals("12345", events[2].detail["value"])
        assertFalse(edit.isFocused || shadowOf(imm).isSoftInputVisible)
    }

    @Test
    fun typesPasswordsConfirmTypesAndPageTouches() {
        val page = launchMain().get().getPage()!!
        // No parent, an empty value, type digit and a held keyboard.
        val (input, native, view) = createInput(page, null, "", "digit", "return", true)
        val edit = UTSBridge.invoke(FORM, 7, view) as EditText
        // The type digit maps to numbers with a decimal point, and the confirm type return leaves
        // no enter action.
        assertEquals(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL, edit.inputType)
        assertEquals(EditorInfo.IME_FLAG_NO_ENTER_ACTION, edit.imeOptions)
        // An unknown type comes first, then method 11 turns password on and off: on uses the
        // module's no-suggestions text type with the password variation, and off removes the
        // masking.
        UTSBridge.invoke(FORM, 49, input, "unknown")
        UTSBridge.invoke(FORM, 11, view, true)
        assertEquals(TEXT_INPUT_TYPE_NO_SUGGESTIONS or InputType.TYPE_TEXT_VARIATION_PASSWORD, edit.inputType)
        assertTrue(edit.transformationMethod is PasswordTransformationMethod)
        UTSBridge.invoke(FORM, 11, view, false)
        assertNull(edit.transformationMethod)
        // The type and password changes keep the input's bold italic.
        assertEquals(Typeface.BOLD_ITALIC, edit.typeface.style)
        // An unrecognised confirm type gives IME_ACTION_NONE.
        UTSBridge.invoke(FORM, 17, view, "nope")
        assertEquals(EditorInfo.IME_ACTION_NONE, edit.imeOptions)

        // A page touch that ends on the input keeps it focused; one elsewhere blurs it, unless
        // the keyboard is held.
        UTSBridge.invoke(FORM, 16, view, true)
        idleFor(60)
        val rect = native.boundingClientRect
        // A point one pixel inside the input's rectangle counts as on the input.
        UTSBridge.invoke(FORM, 35, view, rect.x.toDouble() + 1, rect.y.toDouble() + 1)
        UTSBridge.invoke(FORM, 36, view)
        assertTrue(edit.isFocused)
        // A touch far outside still leaves the input focused while the keyboard is held.
        UTSBridge.invoke(FORM, 35, view, 1000, 1000)
        UTSBridge.invoke(FORM, 36, view)
        assertTrue(edit.isFocused)
        // With the hold released by method 25, the outside point recorded last now blurs the input
        // when the touch ends.
        UTSBridge.invoke(FORM, 25, view, false)
        UTSBridge.invoke(FORM, 36, view)
        assertFalse(edit.isFocused)
    }
}
