/*
 * Turns IME inset animations into a 0-to-1 keyboard progress value for the supplied callbacks.
 * onPrepare records whether the keyboard is being hidden and starts tracking. onProgress reports
 * the IME animation's interpolated fraction, reversed when hiding. onEnd reports the final value
 * and whether the keyboard was hidden.
 */
package uts.sdk.modules.DCloudUniForm

import android.view.WindowInsets
import android.view.WindowInsetsAnimation
import io.dcloud.uts.minus

open class UniAndroidImeAnimationCallback(private var onBegin: () -> Unit, private var onProgressHandler: (Number) -> Unit, private var onEndHandler: (Boolean) -> Unit, private var isKeyboardShown: () -> Boolean) : android.view.WindowInsetsAnimation.Callback(
		  android.view.WindowInsetsAnimation.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE) {
	private var hiding = false
	private var active = false
	override fun onPrepare(animation: android.view.WindowInsetsAnimation) {
		    if ((animation.typeMask and android.view.WindowInsets.Type.ime()) == 0) {
			      return
		}
		    // If the keyboard is visible when the animation starts, this run counts as hiding.
		    hiding = isKeyboardShown()
		    active = true
		    onBegin()
	}
	override fun onProgress(insets: android.view.WindowInsets, runningAnimations: List<android.view.WindowInsetsAnimation>): android.view.WindowInsets {
		    if (!active) {
			      return insets
		}
		    // Stays 1.0 if no running animation includes the IME type.
		    var fraction: Number = 1.0
		    for (index in 0 until runningAnimations.size) {
			      val item = runningAnimations[index]
			      if ((item.typeMask and android.view.WindowInsets.Type.ime()) != 0) {
				        fraction = item.interpolatedFraction
				        break
				      }
			}
		    // When hiding, a fraction of 0.25 is reported as 0.75, so progress runs from 1 down to
		    // 0.
		    onProgressHandler(if (hiding) 1 - fraction else fraction)
		    return insets
	}
	override fun onEnd(animation: android.view.WindowInsetsAnimation) {
		    if ((animation.typeMask and android.view.WindowInsets.Type.ime()) == 0) {
			      return
		}
		    active = false
		    if (hiding) {
			      onProgressHandler(0)
			      onEndHandler(true)
			      return
		}
		    onProgressHandler(1)
		    onEndHandler(false)
	}
}
