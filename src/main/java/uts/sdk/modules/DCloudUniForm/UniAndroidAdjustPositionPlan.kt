/*
 * Plain holders for the keyboard adjust-position step: snapshots of the scrollable parents taken
 * before adjusting, and the plan built from them, all in logical px.
 */
package uts.sdk.modules.DCloudUniForm

import io.dcloud.uts.UTSArray

/** What createAndroidAdjustPositionPlan decides: scroll these parents, then move the page body up by rootTranslateY (logical px). */
class UniAndroidAdjustPositionPlan {
    var shouldAdjust: Boolean = false
    /**
     * The list starts empty; each entry refers to a snapshot by its index.
     */
    var parentPlans: UTSArray<UniAndroidAdjustPositionParentPlan> = UTSArray()
    var rootTranslateY: Number = 0
}

/** The scrollTop (logical px) a scrollable parent, by its index in the snapshot list, is scrolled to. */
class UniAndroidAdjustPositionParentPlan {
    var index: Number = 0
    var scrollTop: Number = 0
}

/** A scrollable parent's box and scroll state before adjusting, in logical px. */
class UniAndroidAdjustPositionParentSnapshot {
    var index: Number = 0
    var y: Number = 0
    var height: Number = 0
    var scrollTop: Number = 0
    var scrollLeft: Number = 0
    var scrollHeight: Number = 0
}
