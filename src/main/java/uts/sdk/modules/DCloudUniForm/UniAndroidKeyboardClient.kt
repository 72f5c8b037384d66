/*
 * Receives keyboard animation begin, progress and end, plus height changes with duration, and
 * supplies a logical window height.
 */
package uts.sdk.modules.DCloudUniForm

interface UniAndroidKeyboardClient {
  fun onKeyboardAnimationBegin()
  fun onKeyboardAnimationProgress(progress: Number)
  fun onKeyboardAnimationEnd(hidden: Boolean)
  fun onKeyboardHeightChangedFromManager(height: Number, duration: Number)
  fun getKeyboardLogicalWindowHeight(): Number
}
