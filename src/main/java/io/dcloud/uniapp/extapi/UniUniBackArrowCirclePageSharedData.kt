/*
 * Draws a fixed two-level view, a root holding one child, either as elements or as a pair of
 * native views. It has no data fields, and neither render path reads a field or registers an
 * effect, so nothing is updated after the view is built.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.shareddata.UniSharedDataComponentOptions
import io.dcloud.uniappxv.shareddata.UniSharedDataPage
import io.dcloud.uniappxv.vue.elementFactory
import io.dcloud.uniappxv.vue.childElement
import io.dcloud.uniappxv.vue.get__elementVueReactivity
import io.dcloud.uniappxv.vue.get__nativeViewVueReactivity
import io.dcloud.uniappxv.vue.nativeViewFactory

class UniUniBackArrowCirclePageSharedData constructor(scope: UniSharedDataPage, options: UniSharedDataComponentOptions) : UniSharedDataComponent(scope, options) {
    override val _filename: String = "uni_modules/uni-openLocation/pages/openLocation/uni-back-arrow-circle.uvue"
    override fun `_renderKotlinElement`(): Any? {
        val page = get_page()
        get__elementVueReactivity()
        val _rootValue: Any? = elementFactory(page, fun(uniPage): UniElement {
            // As on the page, the root gets true only when flatten is 1; the child is always
            // created with true.
            val view1 = uniPage.createViewElement(get_flatten() != 0 && get_flatten() == 1)
            val view2 = uniPage.createViewElement(true)
            view1.appendChild(view2)
            return view1
        }, true).invoke()
        var rootValue = _rootValue as UniElement
        var Element0 = rootValue
        var Element1 = childElement(Element0)
        return rootValue
    }
    override fun `_renderNativeView`(): Any? {
        val page = get_page()
        get__nativeViewVueReactivity()
        val _rootValue: Any? = nativeViewFactory(page, fun(uniPage): Array<UniNativeBaseView>? {
            // Index 0 is the root and index 1 its child, matching the element path; only the root
            // view is returned.
            return arrayOf(uniPage.createNativeView(get_flatten() != 0 && get_flatten() == 1), uniPage.createNativeView(true))
        }, true).invoke()
        var rootValue = _rootValue as Array<UniNativeBaseView?>
        var View0 = rootValue[0] as UniNativeBaseView
        var View1 = rootValue[1] as UniNativeBaseView
        return View0
    }
}
