/*
 * Adds the write side a native-view element needs: binding the module's view, supplying a measure
 * callback, asking for a new measurement and dispatching events to the element's listeners.
 */
package io.dcloud.uniappxv.runtime;

import android.view.View;

import kotlin.jvm.functions.Function1;

/**
 * An element whose content is a native view that a module builds and binds. The measure callback
 * gives the element's size for a measure specification, in native px; setDirty asks for it again.
 */
public interface UniNativeViewElement extends UniElement {
    void bindAndroidView(View view);

    void setMeasureCallback(Function1<UniNativeMeasureSpecification, UniLayoutSize> callback);

    void setDirty();

    void dispatchEvent(UniEvent event);
}
