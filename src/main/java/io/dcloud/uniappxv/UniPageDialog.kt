/*
 * Shows a page inside a UniDialog over its parent page's activity. showDialog runs on the UI
 * thread: it dismisses any earlier dialog, binds to the parent's activity or the top activity,
 * builds the dialog from the page content, and routes cancel and back presses to the runtime.
 * hideDialog unregisters and detaches the page on the calling thread, then hides the dialog on the
 * UI thread and clears the field. The window-style overrides always use the dialog's own window,
 * and updateNavigationBarStyle caches the last window and text style so that an identical request
 * is skipped.
 */
package io.dcloud.uniappxv

import android.content.Context
import android.content.DialogInterface
import android.view.Window
import androidx.core.view.WindowInsetsCompat
import io.dcloud.uniappxv.activity.UniActivityLifecycle
import io.dcloud.uniappxv.activity.UniPageActivity
import io.dcloud.uniappxv.runtime.UniDialogPage
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.utils.ThreadManager
import io.dcloud.uts.Map

class UniPageDialog(
    pageId: Int,
    pagePath: String,
    runtime: UniAppRuntime,
    options: Map<String, Any?>,
    parentPage: UniPage?
) : AbstractUniPage(pageId, pagePath, runtime, options, PageType.DOM), UniDialogPage {
    private var dialog: UniDialog? = null
    private var parentPage: UniPage? = parentPage
    private val pageType: Int = 2
    /**
     * These two fields remember the last window and text style applied by
     * updateNavigationBarStyle.
     */
    private var appliedWindow: Window? = null
    private var appliedNavStyle: String? = null
    override val type: Int
        get() = pageType

    override fun setNavigationBarVisible(visible: Boolean) {
        // The call does nothing before the dialog exists, and the value is not kept for later.
        val sheet = dialog ?: return
        sheet.setInsetsVisible(WindowInsetsCompat.Type.navigationBars(), visible)
    }

    override fun setStatusBarVisible(visible: Boolean) {
        val sheet = dialog ?: return
        sheet.setInsetsVisible(WindowInsetsCompat.Type.statusBars(), visible)
    }

    fun showDialog(options: Map<String, Any?>?, callBackID: Int, complete: (() -> Unit)?, callback: (() -> Unit)?) {
        ThreadManager.runOnUI {
            try {
                // A dialog left from an earlier show is dismissed before a new one takes the
                // field.
                dialog?.dismiss()

                val parent = parentPage
                var canShow = true
                var targetActivity: Context = HostEngine.application
                if (parent is AbstractUniPage) {
                    attachActivity(parent.activity)
                    // Whether the current page lives in the same activity as the parent page
                    val userFgPage = runtime.pageManager.currentPage()
                    // The dialog is shown visibly only when the foreground page shares the
                    // parent's activity; canShow goes to sheet.show.
                    canShow = userFgPage?.activity == parent.activity
                }
                activity?.let {
                    targetActivity = it
                } ?: UniActivityLifecycle.getTopActivity()?.let {
                    targetActivity = it
                    attachActivity(it as? UniPageActivity)
                }
                if (activity == null) {
                    // Without an activity the dialog is unregistered and complete still runs, so
                    // the caller is not left waiting.
                    runtime.pageManager.removeDialog(this)
                    if (complete != null) {
                        complete()
                    }
                } else {
                    val sheet = UniDialog(targetActivity, this)
                    dialog = sheet
                    sheet.setContentView(this.contentView)
                    sheet.setOnCancelListener { onCancel(it) }
                    sheet.backPressHandler = {
                        handleBackPressed()
                    }
                    if (this.contentView.getHideStatusBar()) {
                        sheet.setInsetsVisible(WindowInsetsCompat.Type.statusBars(), false)
                    }
                    if (hideNavigationBar) {
                        sheet.setInsetsVisible(WindowInsetsCompat.Type.navigationBars(), false)
                    }
                    updateNavigationBarStyle(styleMap, null)
                    sheet.show(options, complete, canShow, this, callBackID)
                    animation = Animation.resolve(options?.get("animationType"))
                    // Clearing the cache makes the next call reapply the style even if the window
                    // and style match the earlier call.
                    appliedWindow = null
                    appliedNavStyle = null
                    updateNavigationBarStyle(styleMap, null)
                    onShown()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // On failure the dialog is unregistered and complete runs, as in the no-activity
                // case.
                runtime.pageManager.removeDialog(this)
                if (complete != null) {
                    complete()
                }
            } finally {
                // The callback runs on every path, including failure.
                if (callback != null) {
                    callback()
                }
            }
        }
    }

    override fun onDispose() {
        super.onDispose()
        this.dialog?.dismiss()
    }

    fun hideDialog(
        options: Map<String, Any?>?,
        callBackID: Int,
        complete: (() -> Unit)?,
        callback: (() -> Unit)?
    ) {
        parentPage?.removeDialogPage(this)
        detach()
        var canHideUI: Boolean = true
        val parent = parentPage
        if (parent is AbstractUniPage) {
            val curPage = runtime.pageManager.currentPage()
            // The parent check matches the one in showDialog, so the hide animation runs only when
            // the foreground page is in the parent's activity.
            canHideUI = curPage?.activity == parent.activity
        }
        ThreadManager.runOnUI {
            try {
                val sheet = dialog
                if (sheet != null && sheet.isShowing) {
                    sheet.hide(options, this, complete, canHideUI, callBackID)
                } else {
                    // A dialog that is absent or not showing still gets complete invoked.
                    complete?.invoke()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                complete?.invoke()
            } finally {
                // The field is cleared on every path, so later bar-visibility calls become no-ops.
                dialog = null
                callback?.invoke()
            }
        }
    }

    private fun onCancel(dialog: DialogInterface) {
        // Cancelling is routed through the runtime's back handling rather than closing the dialog
        // directly.
        runtime.handleBackButton()
    }

    private fun handleBackPressed(): Boolean {
        return runtime.handleBackButton()
    }

    override fun applyWindow(window: Window?) {
        // The passed window is ignored in favour of the dialog's own window, which is null before
        // the dialog is shown.
        super.applyWindow(dialog?.window)
    }

    override fun applyWindowStyle(window: Window?, styleId: String?) {
        super.applyWindowStyle(dialog?.window, styleId)
    }

    override fun applyWindowStyleWithFlag(window: Window?, styleId: String?, statusBarFlag: Int?) {
        super.applyWindowStyleWithFlag(dialog?.window, styleId, statusBarFlag)
    }

    override fun updateNavigationBarStyle(options: Map<String, Any?>, window: Window?) {
        val isCustom = options["navigationStyle"] == "custom"
        // For a custom style the text style comes from the parent's styleMap, then from the
        // activity window's current status bar style, then falls back to "black"; a parent value
        // of "white" yields "white".
        val navTxtStyle: String = if (!isCustom) {
            options["navigationBarTextStyle"] as? String ?: "black"
        } else {
            val parentPageOptions = (parentPage as? AbstractUniPage)?.styleMap
            parentPageOptions?.get("navigationBarTextStyle") as? String
                ?: activity?.window?.let { StatusBarStyle.getStatusBarStyle(window = it) }
                ?: "black"
        }
        val curWin = dialog?.window
        // The call is skipped only for the same non-null window with an unchanged style; a null
        // window always goes through.
        if (curWin != null && curWin === appliedWindow && navTxtStyle == appliedNavStyle) {
            return
        }
        appliedWindow = curWin
        appliedNavStyle = navTxtStyle
        StatusBarStyle.setStatusBarStyle(curWin, navTxtStyle)
    }
}
