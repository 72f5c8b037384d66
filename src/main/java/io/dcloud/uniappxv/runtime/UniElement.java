/*
 * Declares the read side of a page element: its identity and tag, its parent chain, its geometry
 * and scroll state, and the Android view, page and activity it lives in. UniNativeViewElementImpl
 * implements it.
 */
package io.dcloud.uniappxv.runtime;

import android.app.Activity;
import android.view.View;

import io.dcloud.uniappxv.AbstractUniPage;

/**
 * A node of a page, found by its id. A Java interface so that both getParentElement() and
 * parentElement (and the other getters) work from Kotlin. Rects, scroll offsets and the page's
 * height are in logical px (native px / density); scrollTo takes native px.
 */
public interface UniElement {
    int getId();

    String getTagName();

    UniElement getParentElement();

    /** The box of the element's bound view, where it really is in the window. */
    DOMRect getBoundingClientRect();

    Number getScrollTop();

    Number getScrollLeft();

    Number getScrollHeight();

    void scrollTo(Number x, Number y);

    View getAndroidView();

    AbstractUniPage getUniPage();

    Activity getAndroidActivity();
}
