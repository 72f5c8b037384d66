/*
 * Shows dialog pages in their own window. Animation maps the animationType option to a platform
 * window animation style. UniDialog is a full-screen, transparent Dialog whose show and hide apply
 * that style, open or dismiss the window, then run the completion. The page's view is moved into
 * the dialog on setContentView, and back presses go to the page's handler first.
 */
package io.dcloud.uniappxv

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import androidx.core.view.WindowCompat
import io.dcloud.uts.Map

/**
 * How a dialog page enters and leaves, from the animationType option.
 */
enum class Animation(val type: String, val style: Int) {
    NONE("none", 0),
    FADE("fade", android.R.style.Animation_Dialog),
    SLIDE_IN_BOTTOM("slide-in-bottom", android.R.style.Animation_InputMethod);

    companion object {
        /**
         * Compared with ==, so only an exact string matches: "fade" gives FADE, while "Fade", null
         * or a number gives NONE.
         */
        fun resolve(value: Any?): Animation = entries.firstOrNull { it.type == value } ?: NONE
    }
}

/**
 * The full-screen, transparent window a dialog page is shown in. A back press goes to
 * backPressHandler first; only when it does not consume it does the window close, without a
 * cancel, so the back handling runs once.
 */
class UniDialog(context: Context, val page: UniPageDialog) : Dialog(context, android.R.style.Theme_Translucent_NoTitleBar) {
    var backPressHandler: (() -> Boolean)? = null

    init {
        // The transparent background and match-parent size let the page cover the whole screen,
        // with any parts it leaves clear showing through.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /** The page's view may still sit in an earlier dialog's window; it is taken from there first. */
    override fun setContentView(view: View) {
        (view.parent as? ViewGroup)?.removeView(view)
        super.setContentView(view)
    }

    /**
     * types are WindowInsetsCompat.Type bits, such as statusBars(). Without a window nothing
     * happens.
     */
    fun setInsetsVisible(types: Int, visible: Boolean) {
        val window = window ?: return
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        if (visible) controller.show(types) else controller.hide(types)
    }

    /**
     * Shows the window when canShow (the parent's activity is in front), with the animation the
     * options ask for; complete runs either way.
     */
    fun show(options: Map<String, Any?>?, complete: (() -> Unit)?, canShow: Boolean, page: UniPageDialog, callBackID: Int) {
        if (canShow) {
            window?.setWindowAnimations(Animation.resolve(options?.get("animationType")).style)
            // When canShow is false no window opens, yet complete still runs, so the caller's flow
            // goes on.
            show()
        }
        complete?.invoke()
    }

    fun hide(options: Map<String, Any?>?, page: UniPageDialog, complete: (() -> Unit)?, canHideUI: Boolean, callBackID: Int) {
        if (canHideUI) {
            // The exit style is only replaced when canHideUI; otherwise the style set at show
            // stays.
            window?.setWindowAnimations(Animation.resolve(options?.get("animationType")).style)
        }
        dismiss()
        complete?.invoke()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Without a handler the platform default runs, which cancels the dialog.
        val handler = backPressHandler
        @Suppress("DEPRECATION")
        if (handler == null) super.onBackPressed() else if (!handler()) dismiss()
    }
}
