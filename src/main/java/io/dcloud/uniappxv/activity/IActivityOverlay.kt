/*
 * Lets an activity hold one full-screen overlay view; overlay is null when none is set.
 */
package io.dcloud.uniappxv.activity

import android.view.View

/**
 * A view laid over the whole activity, above its page.
 */
interface IActivityOverlay {
    val overlay: View?
    fun setOverlay(overlay: View)
    fun removeOverlay()
}
