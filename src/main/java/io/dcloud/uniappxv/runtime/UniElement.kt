/*
 * Implements page elements on top of Android views. Each element registers in its page's node map
 * when created and starts with an empty FrameLayout, which bindAndroidView swaps for a module's
 * view in the same slot. The geometry getters read the bound view and divide by the display
 * density. setDirty asks the module's measure callback for a size and writes the height into the
 * view's layout params.
 */
package io.dcloud.uniappxv.runtime

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import io.dcloud.uniappxv.AbstractUniPage
import io.dcloud.uts.UTSJSONObject

/** A box in logical px. */
class DOMRect(val x: Number, val y: Number, val width: Number, val height: Number) {
    val left: Number get() = x
    val top: Number get() = y
    /**
     * right and bottom are computed as doubles: x 10 and width 100.5 give 110.5.
     */
    val right: Number get() = x.toDouble() + width.toDouble()
    val bottom: Number get() = y.toDouble() + height.toDouble()
}

/** An event a native view sends from its element; detail carries its values. */
class UniNativeViewEvent(type: String, val detail: UTSJSONObject) : UniEvent(type)

class UniLayoutSize(val width: Float, val height: Float)

enum class UniNativeMeasureMode { Undefined, Exactly, AtMost }

/** What the layout offers an element, in native px. */
class UniNativeMeasureSpecification(
    val width: Float,
    val widthMode: UniNativeMeasureMode,
    val height: Float,
    val heightMode: UniNativeMeasureMode
)

/**
 * The element the runtime creates on a page: registered in page.nodes under the next id, shown
 * by a FrameLayout in its parent's view (the page's content view for a root) until a module binds
 * its own view.
 */
open class UniNativeViewElementImpl(
    private val page: AbstractUniPage,
    private var tag: String,
    private val parent: UniElement? = null
) : UniNativeViewElement {
    /**
     * The id is one more than the highest id already on the page, starting at 1: with ids 1, 2 and
     * 5 in use, the next element gets 6.
     */
    private val nodeId = (page.nodes.keys.maxOrNull() ?: 0) + 1
    private var view: View? = null
    private var measureCallback: ((UniNativeMeasureSpecification) -> UniLayoutSize)? = null
    private val listeners = HashMap<String, MutableList<(UniEvent) -> Unit>>()

    /**
     * Runs after the fields above, so nodeId is set before registration and view is still null
     * when the first bindAndroidView looks for a container.
     */
    init {
        page.nodes[nodeId] = this
        bindAndroidView(FrameLayout(page.contentView.context))
    }

    private val density: Float get() = page.contentView.resources.displayMetrics.density

    override fun getId(): Int = nodeId

    override fun getTagName(): String = tag

    fun setTagName(value: String) {
        tag = value
    }

    override fun getParentElement(): UniElement? = parent

    override fun getUniPage(): AbstractUniPage = page

    override fun getAndroidActivity(): Activity? = page.activity

    override fun getAndroidView(): View? = view

    /** Replaces the element's view in its parent's view, keeping its place and layout. */
    override fun bindAndroidView(view: View) {
        val old = this.view
        // The old view's own parent comes first, so a view that was moved elsewhere is replaced
        // where it now is.
        val container = (old?.parent ?: parent?.androidView ?: page.contentView) as? ViewGroup
        // An index of -1 makes addView append; the first bind always gets it.
        val index = if (old != null) container?.indexOfChild(old) ?: -1 else -1
        // A new slot defaults to full width and content height, while a replacement inherits the
        // old view's params.
        val params = old?.layoutParams ?: ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The old view is removed first, and then the new view leaves any parent it has, because
        // addView throws for a child that still has a parent.
        if (old != null) container?.removeView(old)
        (view.parent as? ViewGroup)?.removeView(view)
        container?.addView(view, index, params)
        this.view = view
    }

    override fun getBoundingClientRect(): DOMRect {
        val view = view ?: return DOMRect(0, 0, 0, 0)
        val location = IntArray(2)
        view.getLocationInWindow(location)
        // These are window coordinates, not relative to the parent: at density 2.75, a view at
        // native x 275 reports left 100.
        return DOMRect(location[0] / density, location[1] / density, view.width / density, view.height / density)
    }

    override fun getScrollTop(): Number = (view?.scrollY ?: 0) / density

    override fun getScrollLeft(): Number = (view?.scrollX ?: 0) / density

    /** The content's height: the lowest child bottom, at least the view's own height. */
    override fun getScrollHeight(): Number {
        val view = view ?: return 0
        var bottom = view.height
        if (view is ViewGroup) {
            // Only direct children count: a child bottom of 1200 in an 800-tall view at density 2
            // gives 600.
            for (i in 0 until view.childCount) bottom = maxOf(bottom, view.getChildAt(i).bottom)
        }
        return bottom / density
    }

    override fun scrollTo(x: Number, y: Number) {
        view?.scrollTo(x.toInt(), y.toInt())
    }

    override fun setMeasureCallback(callback: (UniNativeMeasureSpecification) -> UniLayoutSize) {
        measureCallback = callback
    }

    /**
     * Measures the element again through its callback: the parent's width exactly, and the
     * view's fixed height exactly when it has one. A positive height is applied to the view.
     */
    override fun setDirty() {
        val callback = measureCallback ?: return
        val view = view ?: return
        val params = view.layoutParams ?: return
        // Falls back to the view's own width when the view has no parent or its parent is not a
        // View.
        val width = ((view.parent as? View)?.width ?: view.width).toFloat()
        // MATCH_PARENT and WRAP_CONTENT are negative, so only a height given in px counts as
        // fixed.
        val fixed = params.height >= 0
        val size = callback(
            UniNativeMeasureSpecification(
                width, UniNativeMeasureMode.Exactly,
                if (fixed) params.height.toFloat() else 0f,
                if (fixed) UniNativeMeasureMode.Exactly else UniNativeMeasureMode.Undefined
            )
        )
        // The params are written only on a change, so an unchanged size does not request another
        // layout; a zero or negative height leaves the view alone.
        if (size.height > 0 && size.height.toInt() != params.height) {
            params.height = size.height.toInt()
            view.layoutParams = params
        }
    }

    fun addEventListener(type: String, listener: (UniEvent) -> Unit) {
        listeners.getOrPut(type) { mutableListOf() }.add(listener)
    }

    override fun dispatchEvent(event: UniEvent) {
        // The list is copied first, so a listener may add listeners during dispatch without a
        // ConcurrentModificationException.
        listeners[event.type]?.toList()?.forEach { it(event) }
    }
}
