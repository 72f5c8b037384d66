/*
 * Builds the single-line input on top of the textarea view. It restricts the EditText to one line,
 * centers the text vertically and maps type and password to an Android input type. On creation it
 * links itself to the nearest input element and installs a measure callback that reports one line
 * of height. It then applies every prop inside an update batch before focusing, and destroy
 * removes the link. updateType and updatePassword share applyInputType, so the two props can
 * change in either order.
 */
package uts.sdk.modules.DCloudUniForm

import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.View
import io.dcloud.uniappxv.runtime.UniLayoutSize
import io.dcloud.uniappxv.runtime.UniNativeMeasureSpecification
import io.dcloud.uniappxv.runtime.UniNativeViewElement
import java.lang.ref.WeakReference

/**
 * The single-line input: the textarea's editor, keyboard and adjust-position handling on a
 * one-line EditText, with a type (INPUT_TYPES), password, placeholder and confirm type. The
 * constructor takes every prop the script side has at creation, in the order the register casts
 * them: the element, the text styles (font size, color, line height, letter spacing, font weight,
 * font style, font family, text align), then value, type, password, maxlength, cursor spacing,
 * auto focus, focus, cursor, confirm type, confirm hold, disabled, adjust position, hold keyboard,
 * selection start, placeholder and selection end.
 */
open class NativeInputView : NativeTextareaView {
    private val inputElement: UniNativeViewElement
    private var type: String = "text"
    private var password: Boolean = false

    constructor(
        element: UniNativeViewElement,
        fontSize: String?, color: String?, lineHeight: String?, letterSpacing: String?,
        fontWeight: String?, fontStyle: String?, fontFamily: String?, textAlign: String?,
        value: String, type: String, password: Any, maxlength: Number, cursorSpacing: Number,
        autoFocus: Any, focus: Any, cursor: Number, confirmType: String, confirmHold: Any,
        disabled: Any, adjustPosition: Any, holdKeyboard: Any, selectionStart: Number,
        placeholder: String, selectionEnd: Number
    ) : super(element) {
        // Kept so that destroy can walk the ancestors again.
        this.inputElement = element
        // Registers with the nearest UniInputElement ancestor only, as the textarea does with its own.
        var parent = element.getParentElement()
        while (parent != null) {
            if (parent is UniInputElement) {
                // The reference is weak, so the element does not keep this view and its EditText
                // alive.
                parent.inputView = WeakReference<NativeInputView>(this)
                break
            }
            parent = parent.getParentElement()
        }
        val editText = this.getEditText()
        if (editText != null) {
            editText.setSingleLine(true)
            editText.setMaxLines(1)
            editText.setHorizontallyScrolling(true)
            editText.setGravity(Gravity.CENTER_VERTICAL or Gravity.LEFT)
            editText.setHint(placeholder)
        }
        // One line high unless the layout gives an exact height.
        element.setMeasureCallback({ res: UniNativeMeasureSpecification ->
            val singleLineHeight = this.getEditText()?.let { it.getLineHeight() + it.getCompoundPaddingTop() + it.getCompoundPaddingBottom() } ?: 0
            // The width passes through unchanged; the height of one line is the line height plus
            // the top and bottom compound padding, so 48 with 12 and 12 gives 72 native px.
            UniLayoutSize(res.width, if (res.heightMode.toString() == "Exactly") res.height else singleLineHeight.toFloat())
        })
        // Props are applied between beginUpdateBatch and endUpdateBatch. Type comes before
        // password, so both are stored by the time applyInputType last runs, and the max length is
        // set before the value.
        this.beginUpdateBatch()
        this.updateFontSize(fontSize)
        this.updateColor(color)
        this.updateLineHeight(lineHeight)
        this.updateLetterSpacing(letterSpacing)
        this.updateFontWeight(fontWeight)
        this.updateFontStyle(fontStyle)
        this.updateFontFamily(fontFamily)
        this.updateTextAlign(textAlign)
        this.updateType(type)
        this.updatePassword(password)
        this.updateMaxLength(maxlength)
        this.updateValue(value)
        this.updateCursorSpacing(cursorSpacing)
        this.updateConfirmType(confirmType)
        this.updateConfirmHold(confirmHold)
        this.updateDisabled(disabled)
        this.updateAdjustPosition(adjustPosition)
        this.updateHoldKeyboard(holdKeyboard)
        this.updateCursor(cursor)
        this.updateSelectionStart(selectionStart)
        this.updateSelectionEnd(selectionEnd)
        this.endUpdateBatch()
        // Focus is requested only after the batch closes, when every other prop is in place; a
        // false focus prop does nothing here.
        this.updateAutoFocus(autoFocus)
        if (toBoolean(focus)) {
            this.updateFocus(focus)
        }
    }

    /** An unknown type is text. password, and the password types, hide the characters. */
    open fun updateType(value: String) {
        this.type = value
        this.applyInputType()
    }

    open fun updatePassword(value: Any) {
        this.password = toBoolean(value)
        this.applyInputType()
    }

    private fun applyInputType() {
        val editText = this.getEditText() ?: return
        // Either the password prop or a password type hides the text.
        val hidden = this.password || this.type == "password" || this.type == "safe-password"
        // A type missing from INPUT_TYPES falls back to TEXT_INPUT_TYPE_NO_SUGGESTIONS.
        var inputType = INPUT_TYPES.get(this.type) ?: TEXT_INPUT_TYPE_NO_SUGGESTIONS
        // Only text-class types get the password variation: for type number with password true,
        // the class stays numeric and only the transformation below hides the digits.
        if (hidden && (inputType and InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT) {
            // Clears the variation bits and sets the password variation, keeping the class and the
            // flags.
            inputType = (inputType and InputType.TYPE_MASK_VARIATION.inv()) or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        // setInputType resets the typeface (monospace for a password), so the input's own is put back.
        val typeface = editText.typeface
        editText.setInputType(inputType)
        // setSingleLine can install its own transformation method, so the password transformation
        // is set after it.
        editText.setSingleLine(true)
        editText.setTransformationMethod(if (hidden) PasswordTransformationMethod.getInstance() else null)
        editText.typeface = typeface
    }

    /** The textarea keeps its text at the top; a single line stays vertically centred. */
    override fun updateTextAlign(value: String?) {
        super.updateTextAlign(value)
        this.centerVertically()
    }

    override fun updateDirection(value: String?) {
        super.updateDirection(value)
        this.centerVertically()
    }

    private fun centerVertically() {
        val editText = this.getEditText() ?: return
        // Keeps the horizontal bits and replaces the vertical ones: LEFT with TOP becomes LEFT
        // with CENTER_VERTICAL.
        editText.setGravity((editText.getGravity() and Gravity.HORIZONTAL_GRAVITY_MASK) or Gravity.CENTER_VERTICAL)
    }

    override fun destroy() {
        var parent = this.inputElement.getParentElement()
        while (parent != null) {
            if (parent is UniInputElement) {
                // The link is cleared only while it still points at this view, so a newer input
                // view on the same element stays registered.
                if (parent.inputView?.get() === this) {
                    parent.inputView = null
                }
                break
            }
            parent = parent.getParentElement()
        }
        super.destroy()
    }
}
