/*
 * Wraps an Android EditText as a multi-line text area tied to a UniNativeViewElement. The
 * constructor registers with the nearest UniTextareaElement ancestor, creates and configures the
 * widget, and installs a measure callback so layout asks this class for its height. The update*
 * setters store style and behaviour values, and many end in
 * refreshTextareaHeightForTextLayoutChange, which dirties the element and emits linechange;
 * between beginUpdateBatch and endUpdateBatch those refreshes and typeface rebuilds are deferred
 * to one run. Keyboard state arrives through the UniAndroidKeyboardClient callbacks from a shared
 * UniAndroidKeyboardManager and drives focus events and UniAndroidAdjustPositionHelper moves.
 * Delayed work posted to the view rechecks the destroyed flag before acting.
 */
package uts.sdk.modules.DCloudUniForm

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import io.dcloud.uniappxv.runtime.UniLayoutSize
import io.dcloud.uniappxv.runtime.UniNativeMeasureSpecification
import io.dcloud.uniappxv.runtime.UniNativeViewElement
import io.dcloud.uniappxv.runtime.UniNativeViewEvent
import io.dcloud.uts.*
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console

import java.lang.ref.WeakReference

/**
 * Keyboard client that owns one EditText; every field is given its starting value in the
 * constructor before any widget exists.
 */
open class NativeTextareaView: UniAndroidKeyboardClient {
	private var element: UniNativeViewElement
	/**
	 * Null until bindView finds an activity and again after destroy; every method reads it through
	 * a local null check and returns early without it.
	 */
	private var editText: EditText?
	private var maxLength: Number
	/**
	 * Text captured when focus is gained; on blur it is compared with the current text to decide
	 * whether a change event fires, then reset to empty.
	 */
	private var beginEditValue: String
	private var adjustPosition: Boolean
	/**
	 * Last keyboard height reported by the manager; a positive value means the keyboard is shown
	 * and gates focus dispatch and position adjustment.
	 */
	private var keyboardHeight: Number
	private var autoHeight: Boolean
	private var holdKeyboard: Boolean
	private var isFocusing: Boolean
	/**
	 * While true, refreshTextareaHeightForTextLayoutChange and applyTypeface only set the two
	 * pending flags below, and endUpdateBatch performs the work once.
	 */
	private var isBatchUpdating: Boolean
	private var pendingBatchHeightRefresh: Boolean
	private var pendingBatchTypefaceApply: Boolean
	/**
	 * Until updateAutoHeight has been called once, refreshTextareaHeightForTextLayoutChange
	 * returns early, so no measure invalidation or linechange event happens before that.
	 */
	private var hasReceivedAutoHeightProp: Boolean
	/**
	 * Set when focus arrives while no keyboard height is known; the focus event then fires on the
	 * first positive height or after 180 ms, whichever comes first.
	 */
	private var pendingFocusDispatch: Boolean
	/**
	 * Selection requests use -1 for unset; any value of 0 or more is a pending request consumed by
	 * applySelectionRequest.
	 */
	private var pendingSelectionStart: Number
	private var pendingSelectionEnd: Number
	// -2 means no pending cursor request, -1 moves the cursor to the end
	private var pendingCursorPosition: Number
	/**
	 * True while one applySelectionRequest runnable is posted, so several selection or cursor
	 * updates in the same frame merge into a single apply.
	 */
	private var pendingSelectionApply: Boolean
	private var destroyed: Boolean
	/**
	 * Extra gap passed to the adjust helper with the keyboard height on every adjust call.
	 */
	private var cursorSpacing: Number
	private var minHeight: Number
	/**
	 * Bounds in logical px from parsePixelStyleValue, with -1 meaning no bound; converted to
	 * native px only inside resolveMeasuredTextareaHeight.
	 */
	private var maxHeight: Number
	/**
	 * Line height in native px; 0 or less makes applyLineHeight restore default spacing.
	 */
	private var lineHeight: Number
	/**
	 * Letter spacing in native px; the widget receives it divided by the text size, so a font size
	 * change has to recompute it.
	 */
	private var letterSpacing: Number
	/**
	 * Raw style strings as received; they let each setter skip an identical repeat and let
	 * updateFontSize recompute em line height and px letter spacing.
	 */
	private var fontSizeStyleValue: String?
	private var lineHeightStyleValue: String?
	private var letterSpacingStyleValue: String?
	private var fontWeightStyleValue: String?
	private var fontStyleStyleValue: String?
	private var fontFamilyStyleValue: String?
	private var textAlignValue: String?
	private var directionValue: String
	/**
	 * Root view the keyboard manager observes; its height is preferred as the native window height
	 * for unit conversion.
	 */
	private var rootView: View?
	private var defaultCursorColor: String
	/**
	 * Empty string means applyCursorColorIfNeeded falls back to defaultCursorColor.
	 */
	private var cursorColorValue: String
	private var cursorDrawable: GradientDrawable?
	private var keyboardManager: UniAndroidKeyboardManager?
	private var focusRequestRevision: Number
	/**
	 * View returned by blurAndroidEditor, handed back on the next blur and removed in destroy.
	 */
	private var blurFocusSink: View?
	private var adjustPositionHelper: UniAndroidAdjustPositionHelper?

	constructor(element: UniNativeViewElement) : super() {
		this.element = element
		this.editText = null
		this.maxLength = -1
		this.beginEditValue = ""
		this.adjustPosition = true
		this.keyboardHeight = 0
		this.autoHeight = false
		this.holdKeyboard = false
		this.isFocusing = false
		this.isBatchUpdating = false
		this.pendingBatchHeightRefresh = false
		this.pendingBatchTypefaceApply = false
		this.hasReceivedAutoHeightProp = false
		this.pendingFocusDispatch = false
		this.pendingSelectionStart = -1
		this.pendingSelectionEnd = -1
		this.pendingCursorPosition = -2
		this.pendingSelectionApply = false
		this.destroyed = false
		this.cursorSpacing = 0
		this.minHeight = -1
		this.maxHeight = -1
		this.lineHeight = 0
		this.letterSpacing = 0
		this.fontSizeStyleValue = null
		this.lineHeightStyleValue = null
		this.letterSpacingStyleValue = null
		this.fontWeightStyleValue = null
		this.fontStyleStyleValue = null
		this.fontFamilyStyleValue = null
		this.textAlignValue = null
		this.directionValue = "ltr"
		this.rootView = null
		this.defaultCursorColor = "#3393E2"
		this.cursorColorValue = ""
		this.cursorDrawable = null
		this.keyboardManager = null
		this.focusRequestRevision = 0
		this.blurFocusSink = null
		this.adjustPositionHelper = null
		// Walks up to the nearest UniTextareaElement and gives it a weak reference, so that
		// element does not keep this view reachable; destroy clears it only if it still points
		// here.
		var parent = element.getParentElement()
		while (parent != null) {
			if (parent is UniTextareaElement) {
				parent.setTextareaView(WeakReference<NativeTextareaView>(this))
				break
			}
			parent = parent.getParentElement()
		}
		// Must run before bindView, which installs the cursor-offset resolver on this helper; the
		// lambda clamps raw values to zero or more, e.g. -12 becomes 0.
		this.adjustPositionHelper = UniAndroidAdjustPositionHelper(element, { rawValue: Number -> Math.max(0, rawValue) }).apply {
			setAllowRootTranslateAfterParentScroll(true)
		}
		this.adjustPositionHelper?.setTraceCategory("textarea")
		this.bindView()
		// Width passes through unchanged and only the height is computed here, from the measure
		// specification and the autoHeight settings.
		element.setMeasureCallback({ res: UniNativeMeasureSpecification -> UniLayoutSize(res.width.toFloat(), this.resolveMeasuredTextareaHeight(res).toFloat()) })
	}
	private fun trace(message: String) {
		logAndroidTextareaAdjust("native " + message)
	}
	/**
	 * Page height is the logical side of every unit conversion, paired with
	 * resolveNativeWindowHeight as the native side.
	 */
	override fun getKeyboardLogicalWindowHeight(): Number {
		return this.element.getUniPage().height
	}
	override fun onKeyboardAnimationBegin() {
		this.adjustPositionHelper?.setSystemAnimationActive(true)
	}
	override fun onKeyboardAnimationProgress(progress: Number) {
		this.adjustPositionHelper?.setSystemAnimationProgress(progress)
	}
	/**
	 * A finished hide finalizes the helper's animation state; a finished show only marks the
	 * animation inactive.
	 */
	override fun onKeyboardAnimationEnd(hidden: Boolean) {
		if (hidden === true) {
			this.adjustPositionHelper?.finalizeSystemAnimation()
		} else {
			this.adjustPositionHelper?.setSystemAnimationActive(false)
		}
	}
	/**
	 * Focus dispatch comes before keyboardheightchange, so a focus event waiting for a height
	 * carries this height; a zero height resets the session position instead of adjusting.
	 */
	override fun onKeyboardHeightChangedFromManager(height: Number, duration: Number) {
		this.keyboardHeight = height
		if (this.pendingFocusDispatch === true && height.compareTo(0) > 0) {
			this.pendingFocusDispatch = false
			val value = this.editText?.getText()?.toString(10) ?: ""
			this.dispatchFocus(height, value)
		}
		this.dispatchKeyboardHeightChange(height, duration)
		if (height.compareTo(0) <= 0) {
			this.adjustPositionHelper?.resetSessionPosition()
			// Runs 800 ms later and forces the reset only if the keyboard is still reported
			// hidden, so a keyboard that reappears in that window keeps its position.
			setTimeout(fun(){
				if (this.keyboardHeight.compareTo(0) <= 0) {
					this.adjustPositionHelper?.forceResetSessionPosition()
				}
			}, 800)
			return
		}
		// Adjusting only while focused keeps an unfocused textarea from reacting to a keyboard
		// opened by another editor.
		if (this.adjustPosition === true && this.isFocusing === true) {
			this.trace("keyboardManager invokingAdjust keyboardHeight=" + height.toString(10) + " cursorSpacing=" + this.cursorSpacing.toString(10))
			this.adjustPositionHelper?.adjustForKeyboardHeight(height, this.cursorSpacing)
			this.trace("keyboardManager invokedAdjust keyboardHeight=" + height.toString(10) + " cursorSpacing=" + this.cursorSpacing.toString(10))
		}
	}
	/**
	 * Prefers the observed root height, then the activity decor view height; returns 0 when
	 * neither exists, which the conversion helpers receive as is.
	 */
	private fun resolveNativeWindowHeight(): Number {
		val currentRootView = this.rootView
		if (currentRootView != null) {
			return currentRootView.getHeight()
		}
		val activity = this.element.getAndroidActivity()
		if (activity == null) {
			return 0
		}
		return activity.getWindow().getDecorView().getHeight()
	}
	/**
	 * Returns the element height clamped to zero or more as the adjust target; the cursor position
	 * is computed only for the trace, e.g. element 300 with cursor bottom 120 traces 120 and
	 * returns 300.
	 */
	private fun resolveCursorBottomOffset(elementHeight: Number): Number {
		val fallbackBottomOffset = Math.max(0, elementHeight)
		val editText = this.editText
		if (editText == null) {
			this.trace("resolveCursorBottomOffset elementHeight=" + elementHeight.toString(10) + " targetBottomOffset=" + fallbackBottomOffset.toString(10) + " reason=noEditText")
			return fallbackBottomOffset
		}
		val layout = editText.getLayout()
		if (layout == null) {
			this.trace("resolveCursorBottomOffset elementHeight=" + elementHeight.toString(10) + " targetBottomOffset=" + fallbackBottomOffset.toString(10) + " reason=noLayout")
			return fallbackBottomOffset
		}
		var selectionStart = editText.getSelectionStart()
		// A negative selection start means no selection, so the cursor is treated as sitting at
		// the end of the text.
		if (selectionStart < 0) {
			selectionStart = editText.getText()?.length ?: 0
		}
		val line = layout.getLineForOffset(selectionStart)
		// Line bottom in text-layout coordinates is moved into view coordinates by adding the top
		// padding and subtracting the current vertical scroll.
		val cursorBottom = layout.getLineBottom(line) + editText.getTotalPaddingTop() - editText.getScrollY()
		val cursorBottomOffset: Number = if (cursorBottom > 0) Math.min(cursorBottom, fallbackBottomOffset) else 0
		this.trace("resolveCursorBottomOffset elementHeight=" + elementHeight.toString(10) + " selectionStart=" + selectionStart.toString(10) + " line=" + line.toString(10) + " lineBottom=" + layout.getLineBottom(line).toString(10) + " paddingTop=" + editText.getTotalPaddingTop().toString(10) + " scrollY=" + editText.getScrollY().toString(10) + " cursorBottomOffset=" + cursorBottomOffset.toString(10) + " targetBottomOffset=" + fallbackBottomOffset.toString(10) + " returnValue=" + fallbackBottomOffset.toString(10))
		// The cursor offset is only traced; the whole element height is used as the adjust target
		return fallbackBottomOffset
	}
	/**
	 * Without an activity no widget is created, leaving editText null so every later update is a
	 * no-op; otherwise configures the EditText, wires listeners, binds it and starts keyboard
	 * observation.
	 */
	private fun bindView() {
		val activity = this.element.getAndroidActivity() ?: return
		val editText = EditText(activity)
		this.editText = editText
		editText.setBackgroundColor(Color.TRANSPARENT)
		// The drawable is created once here and only recoloured later by applyCursorColorIfNeeded.
		this.cursorDrawable = createAndroidCursorDrawable(editText, Color.parseColor(this.defaultCursorColor))
		applyAndroidCursorDrawable(editText, this.cursorDrawable!!, Color.parseColor(this.defaultCursorColor))
		editText.setTextColor(Color.BLACK)
		editText.setGravity(Gravity.TOP or Gravity.LEFT)
		// Zero padding and zero minimum heights keep the measured height equal to the text
		// content, which the auto-height measurement relies on.
		editText.setPadding(0, 0, 0, 0)
		editText.setMinHeight(0)
		editText.setMinimumHeight(0)
		editText.setSingleLine(false)
		editText.setMinLines(1)
		// The widget grows to at most 100 lines; beyond that its content scrolls inside it.
		editText.setMaxLines(100)
		editText.setHorizontallyScrolling(false)
		editText.setInputType(TEXT_INPUT_TYPE_NO_SUGGESTIONS or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
		// No IME action until updateConfirmType sets one.
		editText.setImeOptions(EditorInfo.IME_NULL)
		editText.setRawInputType(TEXT_INPUT_TYPE_NO_SUGGESTIONS)
		editText.setVerticalScrollBarEnabled(true)
		editText.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS)
		editText.setScrollContainer(true)
		this.setTouchScrollListener()
		// The resolver closes over this instance, so the helper always reads the live widget
		// through resolveCursorBottomOffset.
		this.adjustPositionHelper?.setCursorBottomOffsetResolver({ elementHeight: Number -> this.resolveCursorBottomOffset(elementHeight) })
		this.addTextWatcher()
		this.setFocusChangeListener()
		this.setEditorActionListener()
		this.element.bindAndroidView(editText)
		// Called after binding so the EditText root view can serve as a fallback when the activity
		// decor is not available.
		this.ensureKeyboardLayoutObserver()
	}
	/**
	 * Toggles cursor visibility off and on, on touch-down and on focus gain; skipped after destroy
	 * or while the widget has no text layout yet.
	 */
	private fun rearmSelectionController() {
		val editText = this.editText
		if (editText == null || this.destroyed === true || editText.getLayout() == null) {
			return
		}
		editText.setCursorVisible(false)
		editText.setCursorVisible(true)
	}
	/**
	 * Returns false so the EditText still handles every event itself; the listener only records
	 * touches and controls whether the parent may intercept.
	 */
	private fun setTouchScrollListener() {
		val editText = this.editText ?: return
		editText.setOnTouchListener(object: View.OnTouchListener {
			override fun onTouch(v: View, event: MotionEvent): Boolean {
				val action = event.getActionMasked()
				if (action == MotionEvent.ACTION_DOWN) {
					this@NativeTextareaView.rearmSelectionController()
				}
				if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					// Down, up and cancel are recorded so handlePageTouchEndFocus can tell whether
					// a recent touch landed inside this element.
					UniAndroidEditorTouchCache.recordNativeTouch(this@NativeTextareaView.element)
				}
				val parent = v.getParent()
				// When the content overflows, the parent is asked not to intercept during down and
				// move so drags scroll the text, and released on up or cancel; otherwise it is
				// only released.
				if (this@NativeTextareaView.isTextareaContentScrollable() === true) {
					when (action) {
						MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
							if (parent != null) {
								parent.requestDisallowInterceptTouchEvent(true)
							}
						}
						MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
							if (parent != null) {
								parent.requestDisallowInterceptTouchEvent(false)
							}
						}
					}
				} else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && parent != null) {
					parent.requestDisallowInterceptTouchEvent(false)
				}
				return false
			}
		})
	}
	/**
	 * Scrollable only when content exceeds the box by more than 1 logical unit, e.g. content 121
	 * against height 120 gives 121 > 121, false.
	 */
	private fun isTextareaContentScrollable(): Boolean {
		if (this.editText == null) {
			return false
		}
		return this.calculateContentHeight().compareTo(this.resolveTextareaHeight() + 1) > 0
	}
	/**
	 * Only afterTextChanged does work: it enforces maxLength, emits input, refreshes height and
	 * keeps the cursor visible.
	 */
	private fun addTextWatcher() {
		val editText = this.editText ?: return
		editText.addTextChangedListener(object: TextWatcher {
			override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int): Unit {
			}
			override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int): Unit {
			}
			override fun afterTextChanged(s: Editable): Unit {
				val value = s.toString(10)
				// Over-long text is truncated and the method returns; setText re-enters this
				// watcher with the shorter text, and that pass emits input, e.g. maxLength 5 and
				// "abcdefg" becomes "abcde" with the cursor at 5.
				if (this@NativeTextareaView.maxLength.compareTo(0) >= 0 && value.length.compareTo(this@NativeTextareaView.maxLength) > 0) {
					val sub = value.substring(0, this@NativeTextareaView.maxLength)
					this@NativeTextareaView.editText?.setText(sub)
					this@NativeTextareaView.editText?.setSelection(sub.length)
					return
				}
				val cursor = this@NativeTextareaView.editText?.getSelectionStart() ?: 0
				this@NativeTextareaView.dispatchInput(value, cursor, false)
				// Height is refreshed before the cursor scroll is posted, so the scroll works
				// against the updated content size.
				this@NativeTextareaView.refreshTextareaHeightForTextLayoutChange()
				this@NativeTextareaView.ensureCursorVisibleAfterLayout()
			}
		});
	}
	/**
	 * Idempotent per root: returns if the current manager already observes the resolved root,
	 * otherwise acquires a manager for it and seeds keyboardHeight from its current value.
	 */
	private fun ensureKeyboardLayoutObserver() {
		val rootView = this.resolveKeyboardObserverRootView();
		if (rootView == null) {
			this.trace("ensureKeyboardLayoutObserver skip reason=noRootView");
			return;
		}
		if (this.keyboardManager?.isObservingRootView(rootView) == true) {
			return;
		}
		this.rootView = rootView;
		this.keyboardManager = UniAndroidKeyboardManager.acquire(rootView, this);
		this.keyboardHeight = this.keyboardManager!!.keyboardHeight;
		this.trace("ensureKeyboardLayoutObserver attached rootHeight=" + rootView.getHeight());
	}
	/**
	 * Prefers the activity decor view and falls back to the EditText root view, which may be null.
	 */
	private fun resolveKeyboardObserverRootView(): View? {
		if (this.element.getAndroidActivity() != null) {
			val decorView = this.element.getAndroidActivity()!!.getWindow().getDecorView();
			this.trace("resolveKeyboardObserverRootView source=decor height=" + decorView.getHeight());
			return decorView;
		}
		val editText = this.editText ?: return null;
		val rootView = editText.getRootView();
		if (rootView != null) {
			this.trace("resolveKeyboardObserverRootView source=editTextRoot height=" + rootView.getHeight());
		}
		return rootView;
	}
	/**
	 * On gain the order matters: capture beginEditValue, ensure observation, become the focused
	 * client, re-read the height, prepare the helper, then dispatch focus and adjust if a keyboard
	 * is already up.
	 */
	private fun setFocusChangeListener() {
		val editText = this.editText ?: return;
		editText.setOnFocusChangeListener(object: View.OnFocusChangeListener {
			override fun onFocusChange(v: View, hasFocus: Boolean): Unit {
				if (this@NativeTextareaView.destroyed === true || this@NativeTextareaView.editText == null) {
					return;
				}
				if (hasFocus) {
					this@NativeTextareaView.isFocusing = true;
					this@NativeTextareaView.rearmSelectionController();
					this@NativeTextareaView.applyCursorColorIfNeeded();
					this@NativeTextareaView.beginEditValue = this@NativeTextareaView.editText?.getText()?.toString(10) ?: "";
					this@NativeTextareaView.trace("focus hasFocus=true keyboardHeight=" + this@NativeTextareaView.keyboardHeight.toString(10) + " adjustPosition=" + this@NativeTextareaView.adjustPosition + " cursorSpacing=" + this@NativeTextareaView.cursorSpacing.toString(10));
					this@NativeTextareaView.ensureKeyboardLayoutObserver();
					this@NativeTextareaView.keyboardManager?.setFocusedClient(this@NativeTextareaView);
					// Re-read after becoming the focused client, because the manager may hold a
					// newer height than the last callback delivered.
					this@NativeTextareaView.keyboardHeight = this@NativeTextareaView.keyboardManager?.keyboardHeight ?: this@NativeTextareaView.keyboardHeight;
					this@NativeTextareaView.adjustPositionHelper?.prepareForEditing();
					this@NativeTextareaView.dispatchFocusWhenReady();
					if (this@NativeTextareaView.keyboardHeight.compareTo(0) > 0 && this@NativeTextareaView.adjustPosition === true) {
						this@NativeTextareaView.trace("focus invokingAdjust keyboardHeight=" + this@NativeTextareaView.keyboardHeight.toString(10) + " cursorSpacing=" + this@NativeTextareaView.cursorSpacing.toString(10));
						this@NativeTextareaView.adjustPositionHelper?.adjustForKeyboardHeight(this@NativeTextareaView.keyboardHeight, this@NativeTextareaView.cursorSpacing);
						this@NativeTextareaView.trace("focus invokedAdjust keyboardHeight=" + this@NativeTextareaView.keyboardHeight.toString(10) + " cursorSpacing=" + this@NativeTextareaView.cursorSpacing.toString(10));
					}
				} else {
					this@NativeTextareaView.isFocusing = false;
					// Clearing the flag stops a posted delayed focus dispatch from firing after
					// blur.
					this@NativeTextareaView.pendingFocusDispatch = false;
					val value = this@NativeTextareaView.editText?.getText()?.toString(10) ?: "";
					val cursor = this@NativeTextareaView.editText?.getSelectionStart() ?: 0;
					this@NativeTextareaView.trace("focus hasFocus=false keyboardHeight=" + this@NativeTextareaView.keyboardHeight.toString(10) + " adjustPosition=" + this@NativeTextareaView.adjustPosition + " cursorSpacing=" + this@NativeTextareaView.cursorSpacing.toString(10) + " cursor=" + cursor);
					this@NativeTextareaView.keyboardManager?.notifyBlur(this@NativeTextareaView);
					this@NativeTextareaView.dispatchBlur(value, cursor);
					// change fires only when the text differs from the value captured on focus,
					// and always after blur.
					if (this@NativeTextareaView.beginEditValue != value) {
						this@NativeTextareaView.dispatchChange(value);
					}
					this@NativeTextareaView.beginEditValue = "";
				}
			}
		});
	}
	/**
	 * Only go, search, send, next and done count as confirm; any other action id returns false so
	 * the widget keeps its default handling.
	 */
	private fun setEditorActionListener() {
		val editText = this.editText ?: return;
		editText.setOnEditorActionListener(object: TextView.OnEditorActionListener {
			override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
				if (actionId != EditorInfo.IME_ACTION_GO && actionId != EditorInfo.IME_ACTION_SEARCH && actionId != EditorInfo.IME_ACTION_SEND && actionId != EditorInfo.IME_ACTION_NEXT && actionId != EditorInfo.IME_ACTION_DONE) {
					return false;
				}
				val value = this@NativeTextareaView.editText?.getText()?.toString(10) ?: "";
				this@NativeTextareaView.dispatchConfirm(value);
				if (!this@NativeTextareaView.holdKeyboard) {
					this@NativeTextareaView.hideKeyboard();
				}
				return true;
			}
		});
	}
	/**
	 * Hides the keyboard 16 ms later using the window token of the widget captured now.
	 */
	private fun hideKeyboard(): Unit {
		if (this.editText == null) {
			return;
		}
		val activity = this.element.getAndroidActivity() ?: return;
		val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager;
		val editText = this.editText ?: return;
		editText.postDelayed(object: Runnable {
			override fun run(): Unit {
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0)
			}
		}, 16);
	}
	/**
	 * Bumps focusRequestRevision, then after 50 ms requests focus, scrolls the widget's drawing
	 * rect on screen and shows the keyboard, unless destroyed or superseded, e.g. show then blur
	 * within 50 ms leaves revisions 1 and 2, so the show returns.
	 */
	private fun showKeyboard(): Unit {
		if (this.editText == null) {
			return;
		}
		val activity = this.element.getAndroidActivity() ?: return;
		val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager;
		val editText = this.editText ?: return;
		this.focusRequestRevision += 1;
		val requestRevision = this.focusRequestRevision;
		editText.postDelayed(object: Runnable {
			override fun run(): Unit {
				val currentEditText = this@NativeTextareaView.editText
				// A newer focus or blur request supersedes this one
				if (this@NativeTextareaView.destroyed === true || currentEditText == null || numberEquals(requestRevision, this@NativeTextareaView.focusRequestRevision) === false) {
					return;
				}
				val visibleRect = Rect()
				currentEditText.requestFocus()
				currentEditText.getDrawingRect(visibleRect)
				currentEditText.requestRectangleOnScreen(visibleRect, true)
				// Checked again because requestFocus runs the focus listener synchronously before
				// the keyboard is shown.
				if (this@NativeTextareaView.destroyed === true) {
					return;
				}
				imm.showSoftInput(currentEditText, InputMethodManager.SHOW_IMPLICIT)
			}
		}, 50);
	}
	/**
	 * Emits focus at once when a keyboard height is known; otherwise marks it pending and emits
	 * after 180 ms with whatever height is then stored, possibly 0, unless the keyboard callback
	 * or blur clears the flag first.
	 */
	private fun dispatchFocusWhenReady(): Unit {
		if (this.destroyed === true || this.editText == null || this.isFocusing === false) {
			return;
		}
		if (this.keyboardHeight.compareTo(0) > 0) {
			this.pendingFocusDispatch = false;
			this.dispatchFocus(this.keyboardHeight, this.editText?.getText()?.toString(10) ?: "");
			return;
		}
		this.pendingFocusDispatch = true;
		val editText = this.editText ?: return;
		editText.postDelayed(object: Runnable {
			override fun run(): Unit {
				val currentEditText = this@NativeTextareaView.editText
				if (this@NativeTextareaView.destroyed === true || currentEditText == null || this@NativeTextareaView.pendingFocusDispatch === false || this@NativeTextareaView.isFocusing === false) {
					return;
				}
				this@NativeTextareaView.pendingFocusDispatch = false;
				this@NativeTextareaView.dispatchFocus(this@NativeTextareaView.keyboardHeight, currentEditText.getText()?.toString(10) ?: "");
			}
		}, 180);
	}
	open fun getValue(): String {
		val text = this.editText?.getText();
		if (text == null) {
			return "";
		} else {
			return text.toString(10) ?: "";
		}
	}
	open fun getEditText(): EditText? {
		return this.editText;
	}
	/**
	 * Equal text returns early, avoiding a setText that would re-run the watcher and emit input;
	 * the old selection is clamped to the new length, e.g. 8..8 on a 3-character value becomes
	 * 3..3.
	 */
	open fun updateValue(value: String): Unit {
		val editText = this.editText ?: return;
		val currentValue = editText.getText()?.toString(10) ?: "";
		if (currentValue == value) {
			return;
		}
		val selectionStart = editText.getSelectionStart();
		val selectionEnd = editText.getSelectionEnd();
		editText.setText(value);
		if (selectionStart >= 0 && selectionEnd >= 0) {
			val textLength = editText.getText()?.length ?: 0;
			val nextStart = Math.min(Math.max(0, selectionStart), textLength).toInt();
			val nextEnd = Math.min(Math.max(0, selectionEnd), textLength).toInt();
			editText.setSelection(nextStart, nextEnd);
		}
		this.refreshTextareaHeightForTextLayoutChange();
	}
	/**
	 * Disabling also removes focusability in touch and non-touch modes, so the widget cannot take
	 * focus.
	 */
	open fun updateDisabled(value: Any): Unit {
		val editText = this.editText ?: return;
		val disabled = toBoolean(value);
		editText.setEnabled(!disabled);
		editText.setFocusable(!disabled);
		editText.setFocusableInTouchMode(!disabled);
	}
	/**
	 * A non-negative value installs a length filter; a negative one removes all filters, and the
	 * watcher then stops truncating as well.
	 */
	open fun updateMaxLength(value: Number): Unit {
		this.maxLength = value;
		val editText = this.editText ?: return;
		if (value.compareTo(0) >= 0) {
			editText.setFilters(arrayOf(InputFilter.LengthFilter(value.toInt())));
		} else {
			editText.setFilters(arrayOf<InputFilter>());
		}
	}
	/**
	 * Re-runs the adjustment immediately when the keyboard is up and this editor is focused, so
	 * the new spacing takes effect without waiting for the next keyboard event.
	 */
	open fun updateCursorSpacing(value: Number): Unit {
		this.cursorSpacing = value;
		this.trace("updateCursorSpacing cursorSpacing=" + value.toString(10) + " keyboardHeight=" + this.keyboardHeight.toString(10) + " isFocusing=" + this.isFocusing + " adjustPosition=" + this.adjustPosition);
		if (this.keyboardHeight.compareTo(0) > 0 && this.adjustPosition === true && this.isFocusing === true) {
			this.adjustPositionHelper?.adjustForKeyboardHeight(this.keyboardHeight, this.cursorSpacing);
		}
	}
	/**
	 * Uses the custom colour when set, else the default; an unparsable colour is logged and the
	 * drawable keeps its previous colour.
	 */
	private fun applyCursorColorIfNeeded(): Unit {
		val editText = this.editText ?: return;
		val cursorDrawable = this.cursorDrawable ?: return;
		var currentCursorColorValue = this.defaultCursorColor;
		if (this.cursorColorValue != "") {
			currentCursorColorValue = this.cursorColorValue;
		}
		val cursorColor = parseAndroidColorValue(currentCursorColorValue) ?: run {
			console.error("Invalid color value: " + currentCursorColorValue + "");
			return;
		}
		applyAndroidCursorDrawable(editText, cursorDrawable, cursorColor);
	}
	/**
	 * The value is stored even without a widget, and focus gain calls applyCursorColorIfNeeded
	 * again.
	 */
	open fun updateCursorColor(value: String): Unit {
		this.cursorColorValue = value;
		if (this.editText == null) {
			return;
		}
		this.applyCursorColorIfNeeded();
	}
	/**
	 * Only a true value acts; false neither blurs nor cancels a pending show.
	 */
	open fun updateAutoFocus(value: Any): Unit {
		if (toBoolean(value) === true && this.editText != null) {
			this.showKeyboard();
		}
	}
	/**
	 * False blurs only when this editor is focused; bumping the revision first cancels any show
	 * still waiting in showKeyboard.
	 */
	open fun updateFocus(value: Any): Unit {
		val editText = this.editText ?: return
		if (toBoolean(value) === true) {
			this.showKeyboard()
		} else if (this.isFocusing === true || editText.isFocused() === true) {
			this.focusRequestRevision += 1
			this.blurFocusSink = blurAndroidEditor(editText, this.blurFocusSink)
			this.hideKeyboard()
		}
	}
	/**
	 * Unknown confirm types fall back to IME_ACTION_NONE.
	 */
	open fun updateConfirmType(value: String): Unit {
		val editText = this.editText ?: return;
		val action = CONFIRM_TYPES.get(value);
		if (action != null) {
			editText.setImeOptions(action);
		} else {
			editText.setImeOptions(EditorInfo.IME_ACTION_NONE);
		}
	}
	open fun updateConfirmHold(value: Any): Unit {
		this.holdKeyboard = toBoolean(value);
	}
	/**
	 * Clears the pending flags so only updates made inside this batch decide what endUpdateBatch
	 * does.
	 */
	open fun beginUpdateBatch(): Unit {
		this.isBatchUpdating = true;
		this.pendingBatchHeightRefresh = false;
		this.pendingBatchTypefaceApply = false;
	}
	/**
	 * A pending typeface takes precedence because applyTypeface itself refreshes the height, so
	 * the separate height refresh is dropped.
	 */
	open fun endUpdateBatch(): Unit {
		this.isBatchUpdating = false;
		if (this.pendingBatchTypefaceApply === true) {
			this.pendingBatchTypefaceApply = false;
			this.pendingBatchHeightRefresh = false;
			this.applyTypeface();
			return;
		}
		if (this.pendingBatchHeightRefresh === true) {
			this.pendingBatchHeightRefresh = false;
			this.refreshTextareaHeightForTextLayoutChange();
		}
	}
	/**
	 * The first call enables all height refreshes; the scrollbar is hidden only for auto height
	 * without a max height, since the box then grows with its content.
	 */
	open fun updateAutoHeight(value: Any): Unit {
		this.hasReceivedAutoHeightProp = true;
		this.autoHeight = toBoolean(value);
		this.trace("updateAutoHeight autoHeight=" + this.autoHeight);
		val editText = this.editText;
		if (editText != null) {
			editText.setVerticalScrollBarEnabled(!(this.autoHeight === true && this.maxHeight.compareTo(0) < 0));
		}
		this.refreshTextareaHeightForTextLayoutChange();
	}
	/**
	 * An unparsable value becomes -1, removing the bound.
	 */
	open fun updateMinHeight(value: String): Unit {
		this.minHeight = parsePixelStyleValue(value) ?: -1;
		this.refreshTextareaHeightForTextLayoutChange();
	}
	open fun updateMaxHeight(value: String): Unit {
		this.maxHeight = parsePixelStyleValue(value) ?: -1;
		val editText = this.editText;
		if (editText != null) {
			// Same scrollbar rule as updateAutoHeight, recomputed because a max height makes an
			// auto-height box scrollable again.
			editText.setVerticalScrollBarEnabled(if (this.autoHeight === false || this.maxHeight.compareTo(0) >= 0) true else false);
		}
		this.refreshTextareaHeightForTextLayoutChange();
	}
	/**
	 * A value of -1 moves the cursor to the end; the request is applied on the next frame.
	 */
	open fun updateCursor(value: Number): Unit {
		this.pendingCursorPosition = value;
		this.scheduleApplySelectionRequest();
	}
	/**
	 * A negative value is stored as unset and schedules nothing.
	 */
	open fun updateSelectionStart(value: Number): Unit {
		this.pendingSelectionStart = value;
		if (value.compareTo(0) >= 0) {
			this.scheduleApplySelectionRequest();
		}
	}
	open fun updateSelectionEnd(value: Number): Unit {
		this.pendingSelectionEnd = value;
		if (value.compareTo(0) >= 0) {
			this.scheduleApplySelectionRequest();
		}
	}
	/**
	 * Turning adjustment off restores the element position right away; turning it on adjusts only
	 * when the keyboard is up and this editor is focused.
	 */
	open fun updateAdjustPosition(value: Any): Unit {
		this.adjustPosition = toBoolean(value);
		this.trace("updateAdjustPosition adjustPosition=" + this.adjustPosition + " keyboardHeight=" + this.keyboardHeight.toString(10) + " isFocusing=" + this.isFocusing + " cursorSpacing=" + this.cursorSpacing.toString(10));
		if (this.adjustPosition === true && this.keyboardHeight.compareTo(0) > 0 && this.isFocusing === true) {
			this.adjustPositionHelper?.adjustForKeyboardHeight(this.keyboardHeight, this.cursorSpacing);
		} else if (this.adjustPosition !== true) {
			this.adjustPositionHelper?.resetElementPosition();
		}
	}
	open fun updateHoldKeyboard(value: Any): Unit {
		this.holdKeyboard = toBoolean(value);
	}
	/**
	 * Accepts a number with or without a px suffix, converts it from logical to native px and
	 * applies it; the raw string is stored only after parsing succeeds.
	 */
	open fun updateFontSize(value: String?): Unit {
		val editText = this.editText ?: return;
		if (value == null || value == "" || this.fontSizeStyleValue == value) {
			return;
		}
		try {
			var fontSize: Number = 16;
			if (value.endsWith("px")) {
				fontSize = parseFloat(value.substring(0, value.length - 2));
			} else {
				fontSize = parseFloat(value);
			}
			if (isNaN(fontSize)) {
				console.error("Invalid font size value: " + value + "");
				return;
			}
			fontSize = convertAndroidLogicalToNativePx(
				fontSize,
				this.resolveNativeWindowHeight(),
				this.getKeyboardLogicalWindowHeight()
			);
			this.fontSizeStyleValue = value;
			editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize.toFloat());
			// An em line height follows the new size; a px letter spacing keeps its px width.
			val lineHeightValue = this.lineHeightStyleValue;
			if (lineHeightValue != null && lineHeightValue.endsWith("em")) {
				// e.g. "1.5em" with a 32 px native font size gives a 48 px line height.
				this.lineHeight = parseFloat(lineHeightValue) * fontSize;
			}
			val letterSpacingValue = this.letterSpacingStyleValue;
			if (letterSpacingValue != null && !letterSpacingValue.endsWith("em") && fontSize > 0) {
				// e.g. a stored 4 px spacing with a 32 px font size becomes 0.125.
				editText.setLetterSpacing((this.letterSpacing / fontSize).toFloat());
			}
			this.applyLineHeight();
			this.refreshTextareaHeightForTextLayoutChange();
		} catch (e: Exception) {
			console.error("Invalid font size value: " + value + "");
			return;
		}
	}
	open fun updateColor(value: String?): Unit {
		val editText = this.editText ?: return;
		if (value == null || value == "") {
			return;
		}
		val color = parseAndroidColorValue(value) ?: run {
			console.error("Invalid color value: " + value + "");
			return;
		};
		editText.setTextColor(color);
	}
	/**
	 * An em value is relative to the current native text size, or 16 without a widget; other
	 * values are converted from logical px; empty or null restores default spacing.
	 */
	open fun updateLineHeight(value: String?): Unit {
		if (this.lineHeightStyleValue == value) {
			return;
		}
		this.lineHeightStyleValue = value;
		if (value == null || value == "") {
			this.lineHeight = 0;
		} else {
			val numberValue = parseFloat(value);
			if (isNaN(numberValue)) {
				return;
			}
			if (value.endsWith("em")) {
				this.lineHeight = numberValue * (this.editText?.getTextSize() ?: 16);
			} else {
				this.lineHeight = convertAndroidLogicalToNativePx(
					numberValue,
					this.resolveNativeWindowHeight(),
					this.getKeyboardLogicalWindowHeight()
				);
			}
		}
		this.applyLineHeight();
		this.refreshTextareaHeightForTextLayoutChange();
	}
	/**
	 * Clearing also resets the stored value and the widget spacing; em values use the current text
	 * size, px or unitless values are converted from logical px.
	 */
	open fun updateLetterSpacing(value: String?): Unit {
		if (this.letterSpacingStyleValue == value) {
			return;
		}
		val editText = this.editText;
		if (editText == null || value == null || value == "") {
			this.letterSpacingStyleValue = value;
			this.letterSpacing = 0;
			if (editText != null) {
				editText.setLetterSpacing(0f);
				this.refreshTextareaHeightForTextLayoutChange();
			}
			return;
		}
		try {
			var nextLetterSpacing: Number = 0;
			if (value.endsWith("em")) {
				nextLetterSpacing = parseFloat(value.substring(0, value.length - 2)) * editText.getTextSize();
			} else if (value.endsWith("px")) {
				nextLetterSpacing = convertAndroidLogicalToNativePx(
					parseFloat(value.substring(0, value.length - 2)),
					this.resolveNativeWindowHeight(),
					this.getKeyboardLogicalWindowHeight()
				);
			} else {
				nextLetterSpacing = convertAndroidLogicalToNativePx(
					parseFloat(value),
					this.resolveNativeWindowHeight(),
					this.getKeyboardLogicalWindowHeight()
				);
			}
			if (isNaN(nextLetterSpacing)) {
				console.error("Invalid letter spacing value: " + value + "");
				return;
			}
			this.letterSpacingStyleValue = value;
			this.letterSpacing = nextLetterSpacing;
			val textSize = editText.getTextSize();
			if (textSize > 0) {
				// Android letter spacing is expressed in em units of the text size
				editText.setLetterSpacing((nextLetterSpacing / textSize).toFloat());
			}
			this.refreshTextareaHeightForTextLayoutChange();
		} catch (e: Exception) {
			console.error("Invalid letter spacing value: " + value + "");
			return;
		}
	}
	/**
	 * Font weight, style and family share one typeface built from all three stored values.
	 */
	open fun updateFontWeight(value: String?): Unit {
		if (this.editText == null || this.fontWeightStyleValue == value) {
			return;
		}
		this.fontWeightStyleValue = value;
		this.applyTypeface();
	}
	open fun updateFontStyle(value: String?): Unit {
		if (this.editText == null || this.fontStyleStyleValue == value) {
			return;
		}
		this.fontStyleStyleValue = value;
		this.applyTypeface();
	}
	open fun updateFontFamily(value: String?): Unit {
		if (this.editText == null || this.fontFamilyStyleValue == value) {
			return;
		}
		this.fontFamilyStyleValue = value;
		this.applyTypeface();
	}
	/**
	 * Deferred while batching; otherwise rebuilds the typeface from family, weight and style,
	 * applies it and refreshes the height, logging and leaving the old typeface on failure.
	 */
	private fun applyTypeface(): Unit {
		if (this.editText == null) {
			return;
		}
		if (this.isBatchUpdating === true) {
			this.pendingBatchTypefaceApply = true;
			return;
		}
		try {
			val typeface = resolveAndroidTypeface(this.fontFamilyStyleValue, this.fontWeightStyleValue, this.fontStyleStyleValue);
			this.editText!!.setTypeface(typeface);
			this.refreshTextareaHeightForTextLayoutChange();
		} catch (e: Exception) {
			console.error("Invalid font style: " + this.fontFamilyStyleValue + "");
			return;
		}
	}
	/**
	 * Only left, right and center are kept; anything else falls back to the direction default.
	 */
	open fun updateTextAlign(value: String?): Unit {
		if (this.editText == null) {
			return;
		}
		this.textAlignValue = when (value) {
			"left", "right", "center" -> value
			else -> null
		};
		this.applyTextareaTextDirection();
	}
	open fun updateDirection(value: String?): Unit {
		if (this.editText == null) {
			return;
		}
		this.directionValue = if (value == "rtl") "rtl" else "ltr";
		this.applyTextareaTextDirection();
	}
	/**
	 * Explicit alignment wins over direction, e.g. rtl with no alignment uses RIGHT while rtl with
	 * "left" uses LEFT; text always stays top-aligned.
	 */
	private fun applyTextareaTextDirection(): Unit {
		val editText = this.editText ?: return;
		val rtl = if (this.directionValue == "rtl") true else false;
		editText.setLayoutDirection(if (rtl) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR);
		editText.setTextDirection(if (rtl) View.TEXT_DIRECTION_FIRST_STRONG_RTL else View.TEXT_DIRECTION_FIRST_STRONG_LTR);
		val horizontalGravity = if (rtl) Gravity.RIGHT else Gravity.LEFT;
		val gravity = when (this.textAlignValue) {
			"left" -> Gravity.LEFT;
			"right" -> Gravity.RIGHT;
			"center" -> Gravity.CENTER_HORIZONTAL;
			else -> horizontalGravity
		};
		editText.setGravity(Gravity.TOP or gravity);
	}
	/**
	 * Records where a page touch ended for the touch cache used by handlePageTouchEndFocus.
	 */
	open fun cacheEditorTouchEnd(clientX: Number, clientY: Number): Unit {
		UniAndroidEditorTouchCache.recordTouchEnd(this.element, clientX, clientY)
	}
	/**
	 * Blurs and hides the keyboard only when this editor holds focus and is the activity's current
	 * focus view, the last touch was outside the element, and holdKeyboard is off.
	 */
	open fun handlePageTouchEndFocus(): Unit {
		val editText = this.editText ?: return
		val hasEditorFocus = this.isFocusing === true || editText.isFocused() === true
		if (hasEditorFocus === false) {
			return
		}
		val isCurrentFocusView = isAndroidCurrentFocusView(this.element, editText)
		if (UniAndroidEditorTouchCache.isRecentTouchInsideElement(this.element) === true || this.holdKeyboard === true || isCurrentFocusView !== true) {
			return
		}
		this.focusRequestRevision += 1
		this.blurFocusSink = blurAndroidEditor(editText, this.blurFocusSink)
		this.hideKeyboard()
	}
	/**
	 * destroyed is set first so runnables already posted return early; the view then drops its
	 * listeners, keyboard manager, helper, focus sink, the parent's weak reference and the widget.
	 */
	open fun destroy(): Unit {
		this.destroyed = true;
		this.pendingFocusDispatch = false;
		val editText = this.editText;
		if (editText != null) {
			editText.setOnFocusChangeListener(null);
			editText.setOnEditorActionListener(null);
			editText.setOnTouchListener(null);
		}
		this.keyboardManager?.unregisterClient(this);
		this.keyboardManager = null;
		this.adjustPositionHelper?.destroy();
		this.adjustPositionHelper = null;
		removeAndroidEditorFocusSink(this.blurFocusSink);
		this.blurFocusSink = null;
		var parent = this.element.getParentElement();
		while (parent != null) {
			if (parent is UniTextareaElement) {
				if (parent.getTextareaView()?.get() === this) {
					parent.setTextareaView(null);
				}
				break;
			}
			parent = parent.getParentElement();
		}
		this.rootView = null;
		this.editText = null;
		UTSAndroid.destroyInstance(this);
	}
	/**
	 * Posts at most one apply per frame; later requests in the same frame only update the pending
	 * fields.
	 */
	private fun scheduleApplySelectionRequest(): Unit {
		val editText = this.editText ?: return;
		if (this.pendingSelectionApply === true) {
			return;
		}
		this.pendingSelectionApply = true;
		editText.post(object: Runnable {
			override fun run(): Unit {
				this@NativeTextareaView.applySelectionRequest();
			}
		});
	}
	private fun clearSelectionRequest(): Unit {
		this.pendingSelectionStart = -1;
		this.pendingSelectionEnd = -1;
		this.pendingCursorPosition = -2;
		this.pendingSelectionApply = false;
	}
	/**
	 * Precedence: start and end together set a range when start is not after end (a reversed range
	 * is dropped), then start alone, end alone, an explicit cursor, then -1 for the end; every
	 * path clears the request.
	 */
	private fun applySelectionRequest(): Unit {
		this.pendingSelectionApply = false;
		val editText = this.editText ?: run {
			this.clearSelectionRequest();
			return;
		};
		val text = editText.getText() ?: run {
			this.clearSelectionRequest();
			return;
		};
		val textLength = text.length;
		if (this.pendingSelectionStart.compareTo(0) >= 0 && this.pendingSelectionEnd.compareTo(0) >= 0) {
			if (this.pendingSelectionStart.compareTo(this.pendingSelectionEnd) <= 0) {
				// Both ends are clamped to the text length, e.g. start 2 and end 5 on 3 characters
				// select 2..3.
				editText.setSelection(
					Math.min(Math.max(0, this.pendingSelectionStart), textLength).toInt(),
					Math.min(Math.max(0, this.pendingSelectionEnd), textLength).toInt()
				);
			}
			this.clearSelectionRequest();
			return;
		}
		if (this.pendingSelectionStart.compareTo(0) >= 0) {
			this.applyCursorPosition(this.pendingSelectionStart);
			this.clearSelectionRequest();
			return;
		}
		if (this.pendingSelectionEnd.compareTo(0) >= 0) {
			this.applyCursorPosition(this.pendingSelectionEnd);
			this.clearSelectionRequest();
			return;
		}
		if (this.pendingCursorPosition.compareTo(0) >= 0) {
			this.applyCursorPosition(this.pendingCursorPosition);
		} else if (numberEquals(this.pendingCursorPosition, -1)) {
			editText.setSelection(textLength);
		}
		this.clearSelectionRequest();
	}
	/**
	 * Clamps into 0..text length before placing the cursor, e.g. 10 on 4 characters gives 4.
	 */
	private fun applyCursorPosition(value: Number): Unit {
		val editText = this.editText ?: return;
		val textLength = editText.getText()?.length ?: return;
		val cursorPosition = Math.min(Math.max(0, value), textLength).toInt();
		editText.setSelection(cursorPosition);
	}
	/**
	 * Converts the target line height into extra spacing above the text size, e.g. 48 px at a 32
	 * px text size adds 16; a smaller target clamps to 0 and never shrinks lines.
	 */
	private fun applyLineHeight(): Unit {
		val editText = this.editText ?: return;
		if (this.lineHeight.compareTo(0) <= 0) {
			editText.setLineSpacing(0f, 1f);
			return;
		}
		val extraSpacing = Math.max(0, this.lineHeight - editText.getTextSize());
		editText.setLineSpacing(extraSpacing.toFloat(), 1f);
	}
	/**
	 * Content height in logical units, measured at the widget's current width.
	 */
	private fun calculateContentHeight(): Number {
		return Math.max(
			0,
			convertAndroidNativePxToLogicalPx(
				this.calculateContentNativeHeightForMeasureWidth(this.editText?.getWidth() ?: 0),
				this.resolveNativeWindowHeight(),
				this.getKeyboardLogicalWindowHeight()
			)
		);
	}
	/**
	 * Measures with an exact width and unspecified height and uses the measured height when
	 * positive; this measure call replaces the widget's stored measured size.
	 */
	private fun calculateContentNativeHeightForMeasureWidth(nativeMeasureWidth: Number): Number {
		val editText = this.editText ?: return 0;
		if (nativeMeasureWidth.compareTo(0) > 0) {
			editText.measure(
				View.MeasureSpec.makeMeasureSpec(nativeMeasureWidth.toInt(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
			);
			if (editText.getMeasuredHeight() > 0) {
				return editText.getMeasuredHeight();
			}
		}
		val lineHeight = 0;
		val layout = editText.getLayout();
		// Fallbacks: layout height, or the last line top plus one line when auto height has no
		// padding; then measured height minus padding; otherwise line count times line height,
		// e.g. 3 lines of 40 px give 120.
		val contentHeight = if (layout != null && layout.getLineCount() > 0) {
			var layoutHeight: Number = layout.getLineTop(layout.getLineCount());
			if (editText.getCompoundPaddingTop() == 0 && editText.getCompoundPaddingBottom() == 0 && this.autoHeight === true) {
				layoutHeight = layout.getLineTop(layout.getLineCount() - 1) + Math.max(editText.getLineHeight(), editText.getTextSize());
			}
			layoutHeight;
		} else if (editText.getMeasuredHeight() > 0 && nativeMeasureWidth.compareTo(0) > 0) {
			editText.getMeasuredHeight() - editText.getCompoundPaddingTop() - editText.getCompoundPaddingBottom();
		} else {
			Math.max(1, editText.getLineCount()) * Math.max(editText.getLineHeight(), editText.getTextSize());
		};
		return Math.max(
			0,
			Math.max(lineHeight, contentHeight) + editText.getCompoundPaddingTop() + editText.getCompoundPaddingBottom()
		);
	}
	/**
	 * e.g. with min 40 and max 200, content 250 becomes 200 and content 30 becomes 40; a negative
	 * bound is ignored.
	 */
	private fun resolveClampedAutoHeight(contentHeightValue: Number): Number {
		var contentHeight = contentHeightValue;
		if (this.minHeight.compareTo(0) >= 0 && contentHeight.compareTo(this.minHeight) < 0) {
			contentHeight = this.minHeight;
		}
		if (this.maxHeight.compareTo(0) >= 0 && contentHeight.compareTo(this.maxHeight) > 0) {
			contentHeight = this.maxHeight;
		}
		return contentHeight;
	}
	/**
	 * Uses the laid-out height, or the measured one before layout, in logical units; with auto
	 * height it is capped by the clamped content height; 0 when there is no size and no auto
	 * height.
	 */
	private fun resolveTextareaHeight(): Number {
		val editText = this.editText;
		var nativeHeight = if (editText != null) editText.getHeight() else 0;
		if (nativeHeight <= 0) {
			nativeHeight = if (editText != null) editText.getMeasuredHeight() else 0;
		}
		if (nativeHeight > 0) {
			val layoutHeight = convertAndroidNativePxToLogicalPx(
				nativeHeight,
				this.resolveNativeWindowHeight(),
				this.getKeyboardLogicalWindowHeight()
			);
			return if (this.autoHeight === true) {
				Math.min(layoutHeight, this.resolveClampedAutoHeight(this.calculateContentHeight()))
			} else {
				layoutHeight
			};
		}
		if (this.autoHeight === true) {
			return this.resolveClampedAutoHeight(this.calculateContentHeight());
		}
		return 0;
	}
	/**
	 * A fixed-height box takes the offered exact height and otherwise reports 0; auto height
	 * measures content at the offered width, retries at width 0 when that gives nothing, then
	 * applies min and max converted to native px.
	 */
	private fun resolveMeasuredTextareaHeight(res: UniNativeMeasureSpecification): Number {
		if (res.heightMode.toString() == "Exactly" && this.autoHeight === false) {
			return Math.max(0, res.height);
		}
		if (this.autoHeight === false) {
			return 0;
		}
		var measuredHeight = this.calculateContentNativeHeightForMeasureWidth(res.width);
		if (measuredHeight.compareTo(0) <= 0) {
			measuredHeight = this.calculateContentNativeHeightForMeasureWidth(0);
		}
		val nativeWindowHeight = this.resolveNativeWindowHeight();
		val logicalWindowHeight = this.getKeyboardLogicalWindowHeight();
		if (this.minHeight.compareTo(0) >= 0) {
			val minimumHeight = convertAndroidLogicalToNativePx(this.minHeight, nativeWindowHeight, logicalWindowHeight);
			if (measuredHeight.compareTo(minimumHeight) < 0) {
				measuredHeight = minimumHeight;
			}
		}
		if (this.maxHeight.compareTo(0) >= 0) {
			val maximumHeight = convertAndroidLogicalToNativePx(this.maxHeight, nativeWindowHeight, logicalWindowHeight);
			if (measuredHeight.compareTo(maximumHeight) > 0) {
				measuredHeight = maximumHeight;
			}
		}
		return Math.max(0, measuredHeight);
	}
	/**
	 * Marks the element dirty so its measure callback runs again, and asks the widget to lay out
	 * and redraw.
	 */
	private fun invalidateTextareaMeasure(): Unit {
		this.element.setDirty();
		val editText = this.editText ?: return;
		editText.requestLayout();
		editText.invalidate();
	}
	/**
	 * Posted so the scroll runs after the pending layout; skipped for an auto-height box whose
	 * content fits.
	 */
	private fun ensureCursorVisibleAfterLayout(): Unit {
		val editText = this.editText ?: return;
		if (this.autoHeight === true && this.isTextareaContentScrollable() === false) {
			return;
		}
		editText.post(object: Runnable {
			override fun run(): Unit {
				this@NativeTextareaView.scrollCursorIntoView();
			}
		});
	}
	private fun scrollCursorIntoView(): Unit {
		val editText = this.editText ?: return;
		if (this.destroyed === true || this.autoHeight === true && this.isTextareaContentScrollable() === false) {
			return;
		}
		val layout = editText.getLayout() ?: return;
		val cursor = editText.getSelectionEnd();
		val textLength = editText.getText()?.length ?: 0;
		// A negative selection end is treated as the end of the text.
		val safeCursor = Math.min(Math.max(0, if (cursor < 0) textLength else cursor), textLength).toInt();
		val line = layout.getLineForOffset(safeCursor);
		val cursorTop = layout.getLineTop(line);
		val cursorBottom = layout.getLineBottom(line);
		val visibleHeight = editText.getHeight() - editText.getCompoundPaddingTop() - editText.getCompoundPaddingBottom();
		if (visibleHeight <= 0) {
			return;
		}
		val currentScrollY = editText.getScrollY();
		var targetScrollY = currentScrollY;
		if (cursorBottom - currentScrollY > visibleHeight) {
			targetScrollY = cursorBottom - visibleHeight;
		} else if (cursorTop < currentScrollY) {
			targetScrollY = cursorTop;
		}
		val maxScrollY = Math.max(0, layout.getHeight() - visibleHeight);
		val nextScrollY = Math.min(Math.max(0, targetScrollY), maxScrollY).toInt();
		if (nextScrollY != editText.getScrollY()) {
			editText.scrollTo(editText.getScrollX(), nextScrollY);
		}
	}
	/**
	 * Deferred while batching and ignored until autoHeight has been set; otherwise re-measures and
	 * then emits linechange.
	 */
	private fun refreshTextareaHeightForTextLayoutChange(): Unit {
		if (this.isBatchUpdating === true) {
			this.pendingBatchHeightRefresh = true;
			return;
		}
		if (this.hasReceivedAutoHeightProp === false) {
			return;
		}
		this.updateTextareaHeight();
		this.dispatchLineChange();
	}
	/**
	 * Once an auto-height box fits its content within 1 logical unit, any leftover inner scroll is
	 * reset to the top.
	 */
	private fun resetTextareaScrollIfContentFits(height: Number): Unit {
		if (this.autoHeight === true && this.editText != null && this.calculateContentHeight().compareTo(height + 1) <= 0) {
			val editText = this.editText ?: return;
			editText.scrollTo(0, 0);
		}
	}
	private fun updateTextareaHeight(): Unit {
		val resolvedHeight = this.resolveTextareaHeight();
		this.trace("updateTextareaHeight resolved=" + resolvedHeight.toString(10) + " autoHeight=" + this.autoHeight + " lineCount=" + (this.editText?.getLineCount() ?: -1) + " nativeLineHeight=" + (this.editText?.getLineHeight() ?: -1));
		this.invalidateTextareaMeasure();
		this.resetTextareaScrollIfContentFits(resolvedHeight);
	}
	/**
	 * Every call in this class passes composing false.
	 */
	private fun dispatchInput(value: String, cursor: Number, composing: Boolean): Unit {
		val detail = UTSJSONObject()
		detail.set("value", value)
		detail.set("cursor", cursor)
		detail.set("composing", composing)
		this.element.dispatchEvent(UniNativeViewEvent("input", detail));
	}
	/**
	 * height is the keyboard height the focus was dispatched with, which is 0 when the 180 ms
	 * fallback fired before any keyboard report.
	 */
	private fun dispatchFocus(height: Number, value: String): Unit {
		val detail = UTSJSONObject()
		detail.set("height", height)
		detail.set("value", value)
		this.element.dispatchEvent(UniNativeViewEvent("focus", detail));
	}
	private fun dispatchBlur(value: String, cursor: Number): Unit {
		val detail = UTSJSONObject()
		detail.set("value", value)
		detail.set("cursor", cursor)
		this.element.dispatchEvent(UniNativeViewEvent("blur", detail));
	}
	private fun dispatchChange(value: String): Unit {
		val detail = UTSJSONObject()
		detail.set("value", value)
		this.element.dispatchEvent(UniNativeViewEvent("change", detail));
	}
	private fun dispatchConfirm(value: String): Unit {
		val detail = UTSJSONObject()
		detail.set("value", value)
		this.element.dispatchEvent(UniNativeViewEvent("confirm", detail));
	}
	/**
	 * Forwarded unchanged from the keyboard manager callback, including zero heights when the
	 * keyboard hides.
	 */
	private fun dispatchKeyboardHeightChange(height: Number, duration: Number): Unit {
		val detail = UTSJSONObject()
		detail.set("height", height)
		detail.set("duration", duration)
		this.element.dispatchEvent(UniNativeViewEvent("keyboardheightchange", detail));
	}
	/**
	 * Reports the widget's line count and the logical content height, which can exceed the visible
	 * height when the content scrolls.
	 */
	private fun dispatchLineChange(): Unit {
		val editText = this.editText ?: return;
		val lineCount = editText.getLineCount();
		val height = this.calculateContentHeight();
		this.trace("dispatchLineChange lineCount=" + lineCount.toString() + " height=" + height.toString(10));
		val detail = UTSJSONObject()
		detail.set("lineCount", lineCount)
		detail.set("height", height)
		this.element.dispatchEvent(UniNativeViewEvent("linechange", detail));
	}
}
