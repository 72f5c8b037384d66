/*
 * Backs a location page whose content comes from shared data: two component slots, a and b, and
 * five strings, g, m, o, q and s, arrive through _setData, which stores the value, queues a job
 * for the key and sets that key's bit in flag0. The page can be drawn two ways, as an element tree
 * or as a flat array of native views, and each path reads the fields through the get_ methods with
 * its own reactivity object so that reads are tracked. Each path mounts a and b once, then
 * registers one effect that writes the five strings into text nodes, rewriting a string after
 * mounting only when its bit is set.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.shareddata.UniSharedDataComponentOptions
import io.dcloud.uniappxv.shareddata.UniSharedDataPage
import io.dcloud.uniappxv.vue.reactivity.TrackOpTypes
import io.dcloud.uniappxv.vue.reactivity.VueReactivity
import io.dcloud.uniappxv.vue.createElementComponent
import io.dcloud.uniappxv.vue.createElementComponentWithFallback
import io.dcloud.uniappxv.vue.createNativeViewComponent
import io.dcloud.uniappxv.vue.createNativeViewComponentWithFallback
import io.dcloud.uniappxv.vue.childElement
import io.dcloud.uniappxv.vue.elementFactory
import io.dcloud.uniappxv.vue.get__elementVueReactivity
import io.dcloud.uniappxv.vue.get__nativeViewVueReactivity
import io.dcloud.uniappxv.vue.nativeViewFactory
import io.dcloud.uniappxv.vue.nextElement
import io.dcloud.uniappxv.vue.renderElementEffect
import io.dcloud.uniappxv.vue.renderNativeViewEffect
import io.dcloud.uniappxv.vue.setElementInsertionState
import io.dcloud.uniappxv.vue.setElementText
import io.dcloud.uniappxv.vue.setNativeViewText

/**
 * Each of the seven fields pairs a plain var with a get_ method; code that must react to a field
 * has to read it through the getter, since a direct read calls no track and records no dependency.
 */
class UniOpenLocationPageSharedData constructor(scope: Any, options: UniSharedDataComponentOptions) : UniSharedDataPage(scope, options) {
    override val _filename: String = "uni_modules/uni-openLocation/pages/openLocation/openLocation.uvue"
    var a: UniSharedDataComponent? = null
    /**
     * Records a GET of key "a" on this object with the given reactivity before returning the
     * field; the other getters follow the same pattern with their own key.
     */
    fun `get_a`(r: VueReactivity): UniSharedDataComponent? {
        r.track(this, TrackOpTypes.GET, "a")
        return a
    }
    var b: UniSharedDataComponent? = null
    fun `get_b`(r: VueReactivity): UniSharedDataComponent? {
        r.track(this, TrackOpTypes.GET, "b")
        return b
    }
    /**
     * The string fields start empty, so the first mount writes empty texts unless _setData has
     * supplied a value before it.
     */
    var g: String = ""
    fun `get_g`(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "g")
        return g
    }
    var m: String = ""
    fun `get_m`(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "m")
        return m
    }
    var o: String = ""
    fun `get_o`(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "o")
        return o
    }
    var q: String = ""
    fun `get_q`(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "q")
        return q
    }
    var s: String = ""
    fun `get_s`(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "s")
        return s
    }
    // Stores a value pushed by key and marks it dirty for the next render.
    override fun `_setData`(key: String, value: Any?) {
        // Keys other than the seven listed fall through the when with no effect: nothing is
        // stored, queued or flagged.
        when (key) {
            "a" -> {
                // A value that is not a UniSharedDataComponent makes this cast throw before the
                // job is queued or the flag is set; null is accepted for a and b.
                a = value as UniSharedDataComponent?
                _queueJobs("a")
                // Each key owns one bit of flag0: a=1, b=2, g=64, m=4096, o=16384, q=65536,
                // s=262144. The render effects of both paths test the same values, so all places
                // must change together.
                set_flag0(get_flag0() or 1)
            }
            "b" -> {
                b = value as UniSharedDataComponent?
                _queueJobs("b")
                set_flag0(get_flag0() or 2)
            }
            "g" -> {
                // The cast is to non-null String, so null or a non-string value throws here and g
                // keeps its old value.
                g = value as String
                _queueJobs("g")
                set_flag0(get_flag0() or 64)
            }
            "m" -> {
                m = value as String
                _queueJobs("m")
                set_flag0(get_flag0() or 4096)
            }
            "o" -> {
                o = value as String
                _queueJobs("o")
                set_flag0(get_flag0() or 16384)
            }
            "q" -> {
                q = value as String
                _queueJobs("q")
                set_flag0(get_flag0() or 65536)
            }
            "s" -> {
                s = value as String
                _queueJobs("s")
                set_flag0(get_flag0() or 262144)
            }
        }
    }
    /**
     * Builds the element tree once, walks it to reach the anchors and text nodes, mounts the two
     * components and installs the text effect; the root element is returned.
     */
    override fun `_renderKotlinElement`(): Any? {
        val page = get_page()
        val reactivity = get__elementVueReactivity()
        val _rootValue: Any? = elementFactory(page, fun(uniPage): UniElement {
            // get_flatten() != 0 is implied by get_flatten() == 1, so the root is created with
            // true exactly when flatten is 1; every other element gets false.
            val view1 = uniPage.createViewElement(get_flatten() != 0 && get_flatten() == 1)
            val view2 = uniPage.createViewElement(false)
            // The empty comment is the first child of view2 and is passed with view2 to
            // setElementInsertionState before component a is created.
            val comment2 = uniPage.createComment("")
            view2.appendChild(comment2)
            val view3 = uniPage.createViewElement(false)
            val text1 = uniPage.createTextElement(false)
            view3.appendChild(text1)
            view2.appendChild(view3)
            view1.appendChild(view2)
            val view4 = uniPage.createViewElement(false)
            val view5 = uniPage.createViewElement(false)
            view4.appendChild(view5)
            view1.appendChild(view4)
            val view6 = uniPage.createViewElement(false)
            val view7 = uniPage.createViewElement(false)
            val text2 = uniPage.createTextElement(false)
            view7.appendChild(text2)
            val text3 = uniPage.createTextElement(false)
            view7.appendChild(text3)
            view6.appendChild(view7)
            val view8 = uniPage.createViewElement(false)
            val view9 = uniPage.createViewElement(false)
            val view10 = uniPage.createViewElement(false)
            val text4 = uniPage.createTextElement(false)
            view10.appendChild(text4)
            view9.appendChild(view10)
            val text5 = uniPage.createTextElement(false)
            view9.appendChild(text5)
            view8.appendChild(view9)
            view6.appendChild(view8)
            view1.appendChild(view6)
            return view1
        }, true).invoke()
        var rootValue = _rootValue as UniElement
        var Element0 = rootValue
        // The walk retraces the tree built above, child first then siblings: Element1 is view2,
        // Element2 the comment, Element3 view3, Element4 text1, Element5 view4, Element6 view5,
        // Element7 view6, Element8 view7, Element9 and Element10 text2 and text3, Element11 view8,
        // Element12 view9, Element13 view10, Element14 text4, Element15 text5; adding or moving an
        // element in the factory shifts every later step.
        var Element1 = childElement(Element0)
        var Element2 = childElement(Element1)
        var Element3 = nextElement(Element2)
        var Element4 = childElement(Element3)
        var Element5 = nextElement(Element1)
        var Element6 = childElement(Element5)
        var Element7 = nextElement(Element5)
        var Element8 = childElement(Element7)
        var Element9 = childElement(Element8)
        var Element10 = nextElement(Element9)
        var Element11 = nextElement(Element8)
        var Element12 = childElement(Element11)
        var Element13 = childElement(Element12)
        var Element14 = childElement(Element13)
        var Element15 = nextElement(Element13)
        // Each insertion state is set just before the create call it governs: a goes into view2
        // together with the comment, then b goes into view5 with no second element.
        setElementInsertionState(Element1, Element2)
        createElementComponentWithFallback(page, `get_a`(reactivity))
        setElementInsertionState(Element6, null)
        createElementComponent(`get_b`(reactivity))
        // The child node of each text element is what receives the string: g goes to text1, m to
        // text2, o to text3, q to text4 and s to text5.
        var TextExpressionNode0 = childElement(Element4)
        var TextExpressionNode1 = childElement(Element9)
        var TextExpressionNode2 = childElement(Element10)
        var TextExpressionNode3 = childElement(Element14)
        var TextExpressionNode4 = childElement(Element15)
        // Texts are written on the first render or when their flag is set; otherwise they are only read for tracking.
        renderElementEffect(fun(isMountedRender) {
            // Example: with no other bits set, _setData("m", ...) then _setData("o", ...) leave
            // flag0 at 4096 or 16384 = 20480, so on the next non-mount run only m and o are
            // written while g, q and s are just read.
            if (isMountedRender || (get_flag0() and 64) != 0) {
                setElementText(TextExpressionNode0, `get_g`(reactivity))
            } else {
                `get_g`(reactivity)
            }
            if (isMountedRender || (get_flag0() and 4096) != 0) {
                setElementText(TextExpressionNode1, `get_m`(reactivity))
            } else {
                `get_m`(reactivity)
            }
            if (isMountedRender || (get_flag0() and 16384) != 0) {
                setElementText(TextExpressionNode2, `get_o`(reactivity))
            } else {
                `get_o`(reactivity)
            }
            if (isMountedRender || (get_flag0() and 65536) != 0) {
                setElementText(TextExpressionNode3, `get_q`(reactivity))
            } else {
                `get_q`(reactivity)
            }
            if (isMountedRender || (get_flag0() and 262144) != 0) {
                setElementText(TextExpressionNode4, `get_s`(reactivity))
            } else {
                `get_s`(reactivity)
            }
        })
        return rootValue
    }
    /**
     * Mirrors the element path with native views; the views come back as a flat array and only
     * View0 is returned.
     */
    override fun `_renderNativeView`(): Any? {
        val page = get_page()
        val reactivity = get__nativeViewVueReactivity()
        val _rootValue: Any? = nativeViewFactory(page, fun(uniPage): Array<UniNativeBaseView>? {
            // The array holds fifteen views in the element tree's depth-first order with the
            // comment left out, which puts the text views at 3, 8, 9, 13 and 14 where text1 to
            // text5 stand.
            return arrayOf(uniPage.createNativeView(get_flatten() != 0 && get_flatten() == 1), uniPage.createNativeView(false), uniPage.createNativeView(false), uniPage.createNativeTextView(false), uniPage.createNativeView(false), uniPage.createNativeView(false), uniPage.createNativeView(false), uniPage.createNativeView(false), uniPage.createNativeTextView(false), uniPage.createNativeTextView(false), uniPage.createNativeView(false), uniPage.createNativeView(false), uniPage.createNativeView(false), uniPage.createNativeTextView(false), uniPage.createNativeTextView(false))
        }, true).invoke()
        var rootValue = _rootValue as Array<UniNativeBaseView?>
        var View0 = rootValue[0] as UniNativeBaseView
        var View1 = rootValue[1] as UniNativeBaseView
        var View2 = rootValue[2] as UniNativeBaseView
        var View3 = rootValue[3] as UniNativeBaseView
        var View4 = rootValue[4] as UniNativeBaseView
        var View5 = rootValue[5] as UniNativeBaseView
        var View6 = rootValue[6] as UniNativeBaseView
        var View7 = rootValue[7] as UniNativeBaseView
        var View8 = rootValue[8] as UniNativeBaseView
        var View9 = rootValue[9] as UniNativeBaseView
        var View10 = rootValue[10] as UniNativeBaseView
        var View11 = rootValue[11] as UniNativeBaseView
        var View12 = rootValue[12] as UniNativeBaseView
        var View13 = rootValue[13] as UniNativeBaseView
        var View14 = rootValue[14] as UniNativeBaseView
        // Both components are created here without setting an insertion state, unlike the element
        // path.
        createNativeViewComponentWithFallback(page, `get_a`(reactivity))
        createNativeViewComponent(`get_b`(reactivity))
        // The texts go to the native text views as in the element path: g to View3, m to View8, o
        // to View9, q to View13, s to View14.
        renderNativeViewEffect(fun(isMountedRender) {
            if (isMountedRender || (get_flag0() and 64) != 0) {
                setNativeViewText(View3, `get_g`(reactivity))
            } else {
                `get_g`(reactivity)
            }
            if (isMountedRender || (get_flag0() and 4096) != 0) {
                setNativeViewText(View8, `get_m`(reactivity))
            } else {
                `get_m`(reactivity)
            }
            if (isMountedRender || (get_flag0() and 16384) != 0) {
                setNativeViewText(View9, `get_o`(reactivity))
            } else {
                `get_o`(reactivity)
            }
            if (isMountedRender || (get_flag0() and 65536) != 0) {
                setNativeViewText(View13, `get_q`(reactivity))
            } else {
                `get_q`(reactivity)
            }
            if (isMountedRender || (get_flag0() and 262144) != 0) {
                setNativeViewText(View14, `get_s`(reactivity))
            } else {
                `get_s`(reactivity)
            }
        })
        return View0
    }
}
