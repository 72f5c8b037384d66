/*
 * Holds the editor elements that the input and textarea views attach to. UniEditorElement keeps
 * the state that outlives a view, such as the name, the attributes and the last value set. It
 * sends value, disabled, autofocus, focus and blur through abstract hooks. The two subclasses
 * implement the hooks against the view held in their weak reference, so every call is skipped
 * while no view is attached or after it has been collected.
 */
package uts.sdk.modules.DCloudUniForm

import io.dcloud.uniappxv.AbstractUniPage
import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniNativeViewElementImpl
import java.lang.ref.WeakReference

/**
 * What the input and textarea elements share: name, autofocus and the attributes. The value,
 * disabled, focus and blur go to the element's native view while it lives.
 */
abstract class UniEditorElement(page: AbstractUniPage, tagName: String, parent: UniElement?) :
    UniNativeViewElementImpl(page, tagName, parent) {
    private val attributes = HashMap<String, Any?>()
    private var storedValue = ""
    var name: String = ""
    var autofocus: Boolean = false
        set(value) {
            field = value
            editorAutoFocus(value)
        }
    /**
     * A second name for the tag name, written through setTagName.
     */
    var nodeName: String
        get() = tagName
        set(value) { tagName = value }
    /**
     * Reads the live editor's text first, so typed text wins; storedValue is only the last value
     * set here, and it is returned while no view is attached.
     */
    var value: String
        get() = editorValue() ?: storedValue
        set(value) {
            storedValue = value
            editorUpdateValue(value)
        }
    var disabled: Boolean = false
        set(value) {
            field = value
            editorUpdateDisabled(value)
        }

    protected abstract fun editorValue(): String?
    protected abstract fun editorUpdateValue(value: String)
    protected abstract fun editorUpdateDisabled(value: Boolean)
    protected abstract fun editorAutoFocus(value: Boolean)
    protected abstract fun editorFocus(value: Boolean)

    /**
     * Null for an attribute that was never set.
     */
    fun getAttribute(name: String): String? = attributes[name]?.toString()

    fun getAnyAttribute(name: String): Any? = attributes[name]

    fun setAttribute(name: String, value: String) {
        attributes[name] = value
    }

    fun focus() = editorFocus(true)

    fun blur() = editorFocus(false)
}

/** The textarea element; its NativeTextareaView registers itself here through a weak reference. */
open class UniTextareaElement(page: AbstractUniPage, parent: UniElement?) : UniEditorElement(page, "TEXTAREA", parent) {
    @JvmField
    var textareaView: WeakReference<NativeTextareaView>? = null

    fun getTextareaView(): WeakReference<NativeTextareaView>? = textareaView

    fun setTextareaView(value: WeakReference<NativeTextareaView>?) {
        textareaView = value
    }

    override fun editorValue(): String? = textareaView?.get()?.getValue()
    override fun editorUpdateValue(value: String) { textareaView?.get()?.updateValue(value) }
    override fun editorUpdateDisabled(value: Boolean) { textareaView?.get()?.updateDisabled(value) }
    override fun editorAutoFocus(value: Boolean) { textareaView?.get()?.updateAutoFocus(value) }
    override fun editorFocus(value: Boolean) { textareaView?.get()?.updateFocus(value) }
}

/** The input element; its NativeInputView registers itself here through a weak reference. */
open class UniInputElement(page: AbstractUniPage, parent: UniElement?) : UniEditorElement(page, "INPUT", parent) {
    @JvmField
    var inputView: WeakReference<NativeInputView>? = null
    /**
     * A change of type reaches a live view at once; a view created later takes its type from its
     * own constructor argument.
     */
    var type: String = "text"
        set(value) {
            field = value
            inputView?.get()?.updateType(value)
        }

    override fun editorValue(): String? = inputView?.get()?.getValue()
    override fun editorUpdateValue(value: String) { inputView?.get()?.updateValue(value) }
    override fun editorUpdateDisabled(value: Boolean) { inputView?.get()?.updateDisabled(value) }
    override fun editorAutoFocus(value: Boolean) { inputView?.get()?.updateAutoFocus(value) }
    override fun editorFocus(value: Boolean) { inputView?.get()?.updateFocus(value) }
}
