/*
 * Supports native Android text editors in form components: it maps input and confirm type names to
 * Android flags, parses style values, fonts, colors and cursor drawables, moves focus off an
 * editor, measures the soft keyboard and plans how to keep a focused field above it. Focus
 * handling keeps no state of its own. requestAndroidEditorFocusSink and blurAndroidEditor return a
 * hidden sink view that the caller must keep, pass back on later calls and finally hand to
 * removeAndroidEditorFocusSink. Keyboard sizes start in native pixels and are rescaled to page
 * units through the ratio of logical to native window height. createAndroidAdjustPositionPlan then
 * splits the needed shift between parent scroll offsets and a root translation.
 */
package uts.sdk.modules.DCloudUniForm

import android.app.Activity
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.EditText

import io.dcloud.uniappxv.runtime.DOMRect
import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniNativeViewElement
import io.dcloud.uts.Map
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.compareTo
import io.dcloud.uts.div
import io.dcloud.uts.inc
import io.dcloud.uts.indexOf
import io.dcloud.uts.isNaN
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.parseFloat
import io.dcloud.uts.plus
import io.dcloud.uts.times
import io.dcloud.uts.toString
import io.dcloud.uts.toUpperCase
import io.dcloud.uts._uA

/**
 * Text class with suggestions disabled; the email, url and password entries below build on it, so
 * they also suppress suggestions.
 */
internal val TEXT_INPUT_TYPE_NO_SUGGESTIONS: Int = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
/**
 * "digit" adds the decimal flag to the number class so a decimal point can be typed; "password"
 * and "safe-password" resolve to the same flags.
 */
internal val INPUT_TYPES: Map<String, Int> = Map<String, Int>(_uA(
    _uA("text", TEXT_INPUT_TYPE_NO_SUGGESTIONS),
    _uA("number", InputType.TYPE_CLASS_NUMBER),
    _uA("digit", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL),
    _uA("tel", InputType.TYPE_CLASS_PHONE),
    _uA("email", TEXT_INPUT_TYPE_NO_SUGGESTIONS or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS),
    _uA("url", TEXT_INPUT_TYPE_NO_SUGGESTIONS or InputType.TYPE_TEXT_VARIATION_URI),
    _uA("password", TEXT_INPUT_TYPE_NO_SUGGESTIONS or InputType.TYPE_TEXT_VARIATION_PASSWORD),
    _uA("safe-password", TEXT_INPUT_TYPE_NO_SUGGESTIONS or InputType.TYPE_TEXT_VARIATION_PASSWORD)
))
/**
 * "return" maps to IME_FLAG_NO_ENTER_ACTION, a flag rather than an action, so the enter key is not
 * turned into an editor action.
 */
internal val CONFIRM_TYPES: Map<String, Int> = Map<String, Int>(_uA(
    _uA("return", EditorInfo.IME_FLAG_NO_ENTER_ACTION),
    _uA("send", EditorInfo.IME_ACTION_SEND),
    _uA("search", EditorInfo.IME_ACTION_SEARCH),
    _uA("next", EditorInfo.IME_ACTION_NEXT),
    _uA("go", EditorInfo.IME_ACTION_GO),
    _uA("done", EditorInfo.IME_ACTION_DONE)
))

/**
 * Duration in milliseconds of the translation animation in animateAndroidAdjustPageBody.
 */
internal val ANDROID_KEYBOARD_ADJUST_ANIMATION_DURATION: Long = 250L

/**
 * Loose truthiness. Strings count as true only when exactly "true", so "1" and "TRUE" give false.
 * Numbers are true unless zero, and any other type is true.
 */
internal fun toBoolean(value: Any): kotlin.Boolean {
    if (UTSAndroid.`typeof`(value) == "boolean") {
        return value as kotlin.Boolean
    }
    if (UTSAndroid.`typeof`(value) == "string") {
        return value as String == "true"
    }
    if (UTSAndroid.`typeof`(value) == "number") {
        return !numberEquals(value as Number, 0)
    }
    return true
}

/**
 * Returns null for null, blank or unparseable input. The "px" branch and the fallback parse the
 * same way, so "12px" and "12" both give 12.
 */
internal fun parsePixelStyleValue(value: String?): Number? {
    if (value == null) {
        return null
    }
    val normalized = value.trim()
    if (normalized == "") {
        return null
    }
    if (normalized.endsWith("px")) {
        val number = parseFloat(normalized)
        if (isNaN(number)) {
            return null
        }
        return number
    }
    val number = parseFloat(normalized)
    if (isNaN(number)) {
        return null
    }
    return number
}

/**
 * Prefers the editor's direct parent so the sink sits beside it, then the root view. Returns null
 * when neither is a ViewGroup, and then no sink can be created.
 */
internal fun resolveAndroidEditorFocusSinkContainer(editText: EditText): ViewGroup? {
    val parent = editText.parent
    if (parent is ViewGroup) {
        return parent
    }
    val rootView = editText.rootView
    return if (rootView is ViewGroup) rootView else null
}

/**
 * Reuses currentSink while it is still attached and otherwise adds a new invisible 1x1 focusable
 * view to the container. A caller that drops the returned view gets another sink added on each
 * call. Returns null when no container exists.
 */
internal fun requestAndroidEditorFocusSink(
    editText: EditText,
    currentSink: View?
): View? {
    var focusSink: View? = currentSink
    if (focusSink == null || focusSink.getParent() == null) {
        val container = resolveAndroidEditorFocusSinkContainer(editText) ?: return null
        val nextFocusSink = View(editText.getContext())
        nextFocusSink.setFocusable(true)
        nextFocusSink.setFocusableInTouchMode(true)
        nextFocusSink.setAlpha(0.0f)
        container.addView(nextFocusSink, ViewGroup.LayoutParams(1, 1))
        focusSink = nextFocusSink
    }
    // Reapplied on every call so that a reused sink can still take focus.
    focusSink.setFocusable(true)
    focusSink.setFocusableInTouchMode(true)
    focusSink.requestFocus()
    return focusSink
}

internal fun blurAndroidEditor(
    editText: EditText,
    currentSink: View?
): View? {
    // Moving focus to the sink first takes it from the editor. clearFocus then still removes focus
    // when no sink could be created.
    val focusSink = requestAndroidEditorFocusSink(editText, currentSink)
    editText.clearFocus()
    return focusSink
}

/**
 * Detaches the sink. Null or already detached sinks are ignored, so calling this twice is
 * harmless.
 */
internal fun removeAndroidEditorFocusSink(focusSink: View?) {
    if (focusSink == null) {
        return
    }
    val parent = focusSink.getParent()
    if (parent is ViewGroup) {
        parent.removeView(focusSink)
    }
}

/**
 * Returns 0 while the view has no window insets. API 30+ reads the navigation bar type, and older
 * versions use the stable bottom inset.
 */
internal fun resolveAndroidBottomNavigationInset(rootView: View): Int {
    val rootWindowInsets: WindowInsets = rootView.getRootWindowInsets()
        ?: return 0
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
        return rootWindowInsets.getInsets(android.view.WindowInsets.Type.navigationBars()).bottom
    } else {
        @Suppress("DEPRECATION")
        return rootWindowInsets.getStableInsetBottom()
    }
}

/**
 * Height is the part of the root below the visible frame. For example, root 2400, visible bottom
 * 1500 and a navigation inset of 120 give 900 − 120 = 780. The inset is only subtracted outside
 * gesture navigation and when the gap is larger than it. Results under 100 count as no keyboard
 * and return 0.
 */
internal fun resolveAndroidRawKeyboardHeight(
    rootView: View,
    visibleRect: Rect
): Number {
    val rootHeight = rootView.getHeight()
    if (rootHeight <= 0) {
        return 0
    }
    var keyboardHeight = rootHeight - visibleRect.bottom
    val bottomNavigationInset = resolveAndroidBottomNavigationInset(rootView)
    if (
        UTSAndroid.getNavigationMode() != "gestureIndicator"
        && bottomNavigationInset > 0
        && keyboardHeight > bottomNavigationInset
    ) {
        keyboardHeight -= bottomNavigationInset
    }
    if (keyboardHeight < 0) {
        keyboardHeight = 0
    }
    if (keyboardHeight < 100) {
        return 0
    }
    return keyboardHeight
}

/**
 * Rescales by logical/native height, e.g. 780 × 800 / 2400 = 260. A non-positive raw height gives
 * 0, and unknown window heights return the raw value unscaled.
 */
internal fun resolveAndroidKeyboardHeightInPage(
    rawKeyboardHeight: Number,
    rootHeight: Number,
    logicalWindowHeight: Number
): Number {
    if (rawKeyboardHeight <= 0) {
        return 0
    }
    if (rootHeight <= 0 || logicalWindowHeight <= 0) {
        return rawKeyboardHeight
    }
    return (rawKeyboardHeight * logicalWindowHeight) / rootHeight
}

/**
 * Native pixels per logical unit, e.g. 2400 / 800 = 3. Falls back to 1 when either height is not
 * positive, so conversions pass values through unchanged.
 */
internal fun resolveAndroidLogicalToNativeScale(
    nativeWindowHeight: Number,
    logicalWindowHeight: Number
): Number {
    if (nativeWindowHeight <= 0 || logicalWindowHeight <= 0) {
        return 1
    }
    return nativeWindowHeight / logicalWindowHeight
}

/**
 * Logical value times the scale, e.g. 260 × 3 = 780.
 */
internal fun convertAndroidLogicalToNativePx(
    logicalValue: Number,
    nativeWindowHeight: Number,
    logicalWindowHeight: Number
): Number {
    return logicalValue * resolveAndroidLogicalToNativeScale(nativeWindowHeight, logicalWindowHeight)
}

/**
 * Inverse of convertAndroidLogicalToNativePx, e.g. 780 / 3 = 260.
 */
internal fun convertAndroidNativePxToLogicalPx(
    nativeValue: Number,
    nativeWindowHeight: Number,
    logicalWindowHeight: Number
): Number {
    val scale = resolveAndroidLogicalToNativeScale(nativeWindowHeight, logicalWindowHeight)
    if (scale <= 0) {
        return nativeValue
    }
    return nativeValue / scale
}

/**
 * Compares against the activity's current focus by equality. Without an activity, or when nothing
 * is focused there, it falls back to the view's own isFocused.
 */
internal fun isAndroidCurrentFocusView(
    element: UniNativeViewElement,
    view: View?
): kotlin.Boolean {
    if (view == null) {
        return false
    }
    val activity: Activity = element.getAndroidActivity()
        ?: return view.isFocused()
    val currentFocus: View = activity.getCurrentFocus()
        ?: return view.isFocused()
    return currentFocus == view
}

/**
 * Returns null for blank input or when the color lookup throws; the exception is swallowed.
 */
internal fun parseAndroidColorValue(value: String): Int? {
    val normalized = value.trim()
    if (normalized == "") {
        return null
    }
    try {
        return UTSAndroid.colorWithString(normalized)
    } catch (e: Exception) {
    }
    return null
}

/**
 * Only "bold", "700", "800" and "900" set bold, so "600" stays normal. An empty family, or a
 * lookup that yields null, gives the default typeface in the computed style.
 */
internal fun resolveAndroidTypeface(
    fontFamily: String?,
    fontWeight: String?,
    fontStyle: String?
): Typeface {
    var style: Int = Typeface.NORMAL
    if (
        fontWeight == "bold"
        || fontWeight == "700"
        || fontWeight == "800"
        || fontWeight == "900"
    ) {
        style = style or Typeface.BOLD
    }
    if (fontStyle == "italic") {
        style = style or Typeface.ITALIC
    }
    val resolvedFontFamily: Typeface = (if (fontFamily == null || fontFamily == "") {
        null
    } else {
        UTSAndroid.getFontFamily(fontFamily)
    }) ?: return Typeface.defaultFromStyle(style)
    return Typeface.create(resolvedFontFamily, style)
}

/**
 * Width is 2dp rounded with a minimum of 1px, e.g. density 2.75 gives round(5.5) = 6. The height
 * is given as MATCH_PARENT.
 */
internal fun createAndroidCursorDrawable(
    editText: EditText,
    color: Int
): GradientDrawable {
    val density = editText.getResources().displayMetrics.density
    val width = Math.max(1, Math.round(2 * density))
    val drawable = GradientDrawable()
    drawable.setShape(GradientDrawable.RECTANGLE)
    drawable.setSize(width.toInt(), ViewGroup.LayoutParams.MATCH_PARENT)
    drawable.setColor(color)
    return drawable
}

/**
 * API 29+ uses the public setter. Older versions set the editor's private cursor field by
 * reflection: first mDrawableForCursor, then mCursorDrawable as a two-element array. If both fail
 * the default cursor remains. The highlight color is set in every case, so selections match the
 * cursor color.
 */
internal fun applyAndroidCursorDrawable(
    editText: EditText,
    cursorDrawable: GradientDrawable,
    color: Int
) {
    // Recolors the drawable so one created earlier can be reused with a new color.
    cursorDrawable.setColor(color)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        editText.setTextCursorDrawable(cursorDrawable)
    } else {
        try {
            val editorField = Class.forName("android.widget.TextView").getDeclaredField("mEditor")
            editorField.setAccessible(true)
            val editor = editorField.get(editText)
            try {
                val drawableField = editor.javaClass.getDeclaredField("mDrawableForCursor")
                drawableField.setAccessible(true)
                drawableField.set(editor, cursorDrawable)
            } catch (e: Exception) {
                val drawableField = editor.javaClass.getDeclaredField("mCursorDrawable")
                drawableField.setAccessible(true)
                drawableField.set(editor, arrayOf<Drawable>(cursorDrawable, cursorDrawable))
            }
        } catch (e: Exception) {
        }
    }
    editText.setHighlightColor(color)
}

/**
 * Cancels any running animation first so a new keyboard change starts from a known value. Gaps
 * under half a pixel jump straight to toY. Otherwise the view starts at fromY and decelerates to
 * toY.
 */
internal fun animateAndroidAdjustPageBody(
    view: View?,
    fromY: Number,
    toY: Number
) {
    if (view === null) {
        return
    }
    view.animate().cancel()
    if (Math.abs(fromY - toY) < 0.5) {
        view.setTranslationY(toY.toFloat())
        return
    }
    view.setTranslationY(fromY.toFloat())
    view.animate()
        .translationY(toY.toFloat())
        .setDuration(ANDROID_KEYBOARD_ADJUST_ANIMATION_DURATION)
        .setInterpolator(DecelerateInterpolator())
        .start()
}

/**
 * Debug text, e.g. "#0(y=120,h=400,top=0,scrollH=900);#1(...)". An empty array gives "[]".
 */
internal fun summarizeAndroidParentSnapshots(parents: UTSArray<UniAndroidAdjustPositionParentSnapshot>): String {
    if (numberEquals(parents.length, 0)) {
        return "[]"
    }
    var summary = ""
    var index: Number = 0
    while (index < parents.length) {
        val parent = parents[index]
        if (index > 0) {
            summary += ";"
        }
        summary += "#" + parent.index.toString(10) + "(y=" + parent.y.toString(10) + ",h=" + parent.height.toString(10) + ",top=" + parent.scrollTop.toString(10) + ",scrollH=" + parent.scrollHeight.toString(10) + ")"
        index++
    }
    return summary
}

/**
 * Debug text, e.g. "#0=>top=160;#1=>top=40". An empty array gives "[]".
 */
internal fun summarizeAndroidParentPlans(parentPlans: UTSArray<UniAndroidAdjustPositionParentPlan>): String {
    if (numberEquals(parentPlans.length, 0)) {
        return "[]"
    }
    var summary = ""
    var index: Number = 0
    while (index < parentPlans.length) {
        val parentPlan = parentPlans[index]
        if (index > 0) {
            summary += ";"
        }
        summary += "#" + parentPlan.index.toString(10) + "=>top=" + parentPlan.scrollTop.toString(10)
        index++
    }
    return summary
}

/**
 * Needed shift = keyboard + cursorSpacing − space below the target. For example, window 800,
 * keyboard 300, elementY 500, offset 40 and spacing 20 give 300 + 20 − (800 − 540) = 60. A
 * non-negative maxAdjustDistance caps it, and a negative one means no cap. A result of zero or
 * less returns the plan with its defaults.
 */
internal fun createAndroidAdjustPositionPlan(
    windowHeight: Number,
    keyboardHeight: Number,
    elementY: Number,
    targetBottomOffset: Number,
    cursorSpacing: Number,
    parents: UTSArray<UniAndroidAdjustPositionParentSnapshot>,
    allowRootTranslate: kotlin.Boolean,
    allowRootTranslateAfterParentScroll: kotlin.Boolean,
    maxAdjustDistance: Number
): UniAndroidAdjustPositionPlan {
    val plan = UniAndroidAdjustPositionPlan()
    val targetBottomY = elementY + targetBottomOffset
    val spaceBelowTarget = windowHeight - targetBottomY
    var remainingOffset = keyboardHeight + cursorSpacing - spaceBelowTarget
    if (maxAdjustDistance >= 0) {
        remainingOffset = Math.min(remainingOffset, maxAdjustDistance)
    }
    if (remainingOffset <= 0) {
        return plan
    }
    plan.shouldAdjust = true
    var deepestParent: UniAndroidAdjustPositionParentSnapshot? = null
    // The last snapshot is treated as the deepest parent.
    if (parents.length > 0) {
        deepestParent = parents[parents.length - 1]
    }
    // Parents are only scrolled when the deepest parent stays above the keyboard
    val canConsumeInParents = deepestParent != null && windowHeight - deepestParent.y - targetBottomOffset >= keyboardHeight
    if (canConsumeInParents) {
        // Parents are consumed in array order. Each takes up to its remaining scroll range,
        // scrollHeight − scrollTop − height. For example, 900 − 100 − 400 = 400 available against
        // 60 needed gives scrollTop 160 and stops the loop. Parents with no range get no plan
        // entry.
        var index: Number = 0
        while (index < parents.length) {
            val parent = parents[index]
            var parentScrollable = parent.scrollHeight - parent.scrollTop - parent.height
            if (parentScrollable > 0) {
                if (parentScrollable > remainingOffset) {
                    parentScrollable = remainingOffset
                }
                val parentPlan = UniAndroidAdjustPositionParentPlan()
                parentPlan.index = parent.index
                parentPlan.scrollTop = parent.scrollTop + parentScrollable
                plan.parentPlans.push(parentPlan)
                remainingOffset = Math.max(0, remainingOffset - parentScrollable)
                if (remainingOffset <= 0) {
                    break
                }
            }
            index++
        }
    }
    val hasParentPlans = plan.parentPlans.length > 0
    val hasParents = parents.length > 0
    // Only leftover offset is translated, and only when allowed and there are no parents, no
    // parent scrolled, or translating after a scroll is explicitly allowed. In every other case
    // the leftover is dropped.
    val shouldTryRootTranslate = remainingOffset > 0 && allowRootTranslate && (!hasParents || !hasParentPlans || allowRootTranslateAfterParentScroll)
    if (shouldTryRootTranslate) {
        plan.rootTranslateY = remainingOffset
    }
    return plan
}

/**
 * Matches case-insensitively by substring, so any tag that contains one of these names counts. The
 * equality checks are already covered by the substring checks.
 */
internal fun isScrollAbleTagName(tagName: String): kotlin.Boolean {
    val normalizedTagName = tagName.toUpperCase()
    return normalizedTagName == "SCROLL-VIEW"
        || normalizedTagName == "SCROLLVIEW"
        || normalizedTagName.indexOf("SCROLL-VIEW") >= 0
        || normalizedTagName.indexOf("SCROLLVIEW") >= 0
        || normalizedTagName == "LIST-VIEW"
        || normalizedTagName == "LISTVIEW"
        || normalizedTagName.indexOf("LIST-VIEW") >= 0
        || normalizedTagName.indexOf("LISTVIEW") >= 0
        || normalizedTagName == "WEB-VIEW"
        || normalizedTagName == "WEBVIEW"
        || normalizedTagName.indexOf("WEB-VIEW") >= 0
        || normalizedTagName.indexOf("WEBVIEW") >= 0
}

/**
 * Exact, case-insensitive match only.
 */
internal fun isInputBoxTagName(tagName: String): kotlin.Boolean {
    val normalizedTagName = tagName.toUpperCase()
    return normalizedTagName == "INPUT" || normalizedTagName == "TEXTAREA"
}

/**
 * Walks up to the first input or textarea ancestor and uses its rect only when it is taller, so
 * the whole box is kept visible. A scroll container ends the search, as does a box that is not
 * taller; both cases keep the element's own rect.
 */
internal fun resolveInputBoxRect(
    element: UniNativeViewElement,
    elementRect: DOMRect
): DOMRect {
    var currentElement: UniElement? = element.parentElement
    while (currentElement != null) {
        val currentElementTagName = currentElement.tagName
        if (isInputBoxTagName(currentElementTagName)) {
            val inputBoxRect = currentElement.getBoundingClientRect()
            if (inputBoxRect.height > elementRect.height) {
                return inputBoxRect
            }
            break
        }
        if (isScrollAbleTagName(currentElementTagName)) {
            break
        }
        currentElement = currentElement.parentElement
    }
    return elementRect
}

/**
 * Discards the message; calls have no effect.
 */
internal fun logAndroidInputAdjust(message: String) {
    // No-op.
}

/**
 * Discards the message; calls have no effect.
 */
internal fun logAndroidTextareaAdjust(message: String) {
    // No-op.
}
