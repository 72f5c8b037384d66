/*
 * Declares what the engine and the modules can reach of a running app: its ids and config, event
 * listeners, page creation and lookup, image loading and quitting.
 */
package io.dcloud.uniappxv.runtime;

import android.content.Context;

import java.util.List;

import io.dcloud.uniappxv.adapter.ImageLoaderAdapter;
import io.dcloud.uts.Map;
import io.dcloud.uts.UniCallbackWrapper;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The app as the engine and the modules see it. getAppId is the numeric id of the running
 * instance, the same as getId.
 */
public interface UniApp {
    String getAppIdStr();

    AppConfig getAppConfig();

    int getId();

    default int getAppId() {
        return getId();
    }

    Context getContext();

    long getAppStartDuration();

    boolean isJSEngine();

    Map<String, Object> getRedirectInfo();

    /**
     * Keep the returned wrapper, because removeAppEventListener takes the wrapper, not the
     * callback.
     */
    UniCallbackWrapper addAppEventListener(String type, Function1<Object, Unit> callback);

    void removeAppEventListener(UniCallbackWrapper callback);

    UniCallbackWrapper addKeyEventListener(String type, Function1<Object, Unit> callback);

    void removeKeyEventListener(UniCallbackWrapper callback);

    UniPage createPage(int pageId, String route, Map<String, Object> params);

    UniPage createDialogPage(int pageId, String route, Map<String, Object> params, UniPage parentPage);

    UniPage findPageById(int pageId);

    UniPage getTopPage();

    List<UniPage> getAllPages();

    /**
     * Gives a handle that cancels the request, as ImageLoaderAdapter does.
     */
    ImageLoaderAdapter.RequestHandle loadBitmap(String url, int width, int height, BitmapListener listener);

    void pauseRoute();

    void resumeRoute();

    void quit();
}
