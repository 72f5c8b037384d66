/*
 * Runs a deferred check that stops unless the owner's token and tag still match the captured ones.
 * It then clears the target's pending URL, token and tag only if they still match too, and
 * refreshes the target either way.
 */
package io.dcloud.uniappxv

class PendingClearRunnable(
        private val owner: UniImageView,
        private val token: Long,
        private val tag: String?,
        private val target: UniImageView,
        private val targetToken: Long,
        private val targetTag: String?
    ) : Runnable {
        override fun run() {
            if (token != owner.currentToken || tag != owner.currentTag) {
                return
            }
            if (target.pendingToken == targetToken && target.pendingTag == targetTag) {
                target.pendingUrl = null
                target.pendingToken = null
                target.pendingTag = null
            }
            target.refresh()
        }
    }
