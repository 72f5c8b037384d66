package io.dcloud.uniappxv

/**
 * Holds one queued programmatic scroll: its generation, target offsets and optional completion
 * callback.
 */
internal data class PendingProgrammaticScrollFrame(
    val generation: Int,
    val targetX: Int,
    val targetY: Int,
    val completion: (() -> Unit)?
)
