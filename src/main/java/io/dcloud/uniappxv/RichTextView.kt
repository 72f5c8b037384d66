/*
 * Hosts a rich-text engine's view inside a FrameLayout and sizes itself from two inputs: the
 * layout size the host requests and the content width and height the engine reports. Style
 * settings such as font, line height, colors, dark theme and selection are kept in fields, and
 * bindEngine replays them onto each engine, so an engine recreated after a horizontal padding
 * change matches the old one. Text enters through updateText, which holds it while the engine is
 * suspended for recycling, decides whether the current presentation can be kept, and passes it to
 * renderText. Engine size callbacks are coalesced and end in layoutContent, which computes
 * effectiveLayoutSize, lays the view out and re-registers with the nearest ScrollBehavior. Touch
 * tracking lets the view claim vertical scrolls while the engine is interacting, and destroy
 * cancels posted work and releases the engine once.
 */
package io.dcloud.uniappxv

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.FrameLayout
import io.dcloud.uniappxv.runtime.RichTextSelectionCopyContent
import io.dcloud.uniappxv.runtime.RichTextSelectionRect
import io.dcloud.uniappxv.runtime.UniCSSLineHeightType
import io.dcloud.uniappxv.runtime.UniCSSUnitValue
import io.dcloud.uniappxv.utils.ValueHelper
import java.lang.ref.WeakReference
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class RichTextView(context: Context) : FrameLayout(context), LayoutHost, TransformAware, ChildViewportListener {

    /**
     * The factory may return null, so every engine access below goes through a safe call and the
     * view then works without content.
     */
    private var engine: RichTextEngine? = RichTextEngineFactory.create(context)
    /**
     * The size last passed to setLayoutSize. effectiveLayoutSize holds the size layoutContent
     * derived from it, and layoutSize reports that derived size first.
     */
    private var requestedLayoutSize: LayoutSize? = null
    override val layoutSize: LayoutSize?
        get() = effectiveLayoutSize ?: requestedLayoutSize
    override var parentView: ParentView? = null

    override var realParentView: ViewGroup? = null

    override var skewMatrix: Matrix? = null

    private var currentTransformSpec: TransformSpec? = null
    /**
     * The first read creates a default TransformSpec and caches it, so later reads return that
     * same instance until a new value is assigned.
     */
    override var transformSpec: TransformSpec
        get() = currentTransformSpec ?: TransformSpec().also { currentTransformSpec = it }
        set(value) {
            currentTransformSpec = value
        }

    override var zIndex: Int = 0

    private var fixed: Boolean = false
    /**
     * The getter and transformSpec share one backing field. The setter first runs the interface's
     * own setter, then asks the engine to refresh its presentation and redraws.
     */
    override var transform: TransformSpec
        get() { return transformSpec }
        set(value) {
            super<TransformAware>.transform = value
            engine?.refreshPresentation()
            invalidate()
        }
    /**
     * Queried on attach and detach. When it returns true, the engine is suspended rather than kept
     * live.
     */
    private var recyclingStateProvider: (() -> Boolean)? = null
    /**
     * True from suspendEngine until resumeEngine. While it is set, updateText only records the
     * text in pendingText.
     */
    private var recycled = false
    /**
     * Raw screen coordinates of ACTION_DOWN. ACTION_MOVE compares against them to set touchMoved
     * once the finger passes touchSlop.
     */
    private var touchDownX = 0f
    private var touchDownY = 0f
    private var touchMoved = false

    /**
     * Held weakly so this view does not keep the scroll container alive. It remembers which
     * behavior to unregister from when the parent chain changes.
     */
    private var scrollerRef: WeakReference<ScrollBehavior>? = null

    /**
     * A separate flag, so that an empty string can still be pending and applied on resume.
     */
    private var hasPendingText = false
    private var pendingText = ""

    private val frameCallback = RichTextRecycleFrameCallback(this)
    private var contentText: String? = null

    private var onSelectionChangeListener: ((Boolean) -> Unit)? = null

    /**
     * The last size reported by the engine. applyPendingLayout reads these once per posted frame.
     */
    private var pendingContentWidth = 0
    private var pendingContentHeight = 0
    private var layoutPending = false
    /**
     * Posted with postOnAnimation from scheduleContentSizeUpdate. layoutPending guards it so that
     * only one instance is queued.
     */
    private val layoutTask = Runnable { applyPendingLayout() }
    private var effectiveLayoutSize: LayoutSize? = null
    private var destroyed = false
    private var onContentLayoutHeightChanged: ((Int) -> Unit)? = null

    /**
     * Style state kept across engine recreation. bindEngine pushes every one of these values onto
     * a new engine, and each setter below applies only changes.
     */
    private var fontFamily: Array<String> = arrayOf("sans-serif")
    private var fontSize = 16f
    private var lineHeight = 1.5f
    private var lineHeightRelative = true
    private var lineHeightStyle: Any = UniCSSLineHeightType.Normal
    /**
     * ARGB stored in a Long, so the opaque alpha byte does not make the value negative.
     */
    private var defaultTextColor = 0xFF000000L
    private var richTextBackgroundColor = 0L
    private var darkTheme = false
    private var selectable = false
    private var interactive = false
    private var hasRenderedContent = false
    private var renderedText: String? = null
    /**
     * Set only while renderText calls setContent. Size callbacks fired during that call are
     * dropped because renderText reads the metrics itself right afterwards.
     */
    private var updatingContent = false
    private var selectionHandler: SelectionHandler? = null
    private var selectionActive = false
    private var selectionBackgroundColor: Long? = null
    private var selectionHandleColor: Long? = null
    /**
     * Content metrics in pixels. The Known flags tell a measured zero apart from "not measured
     * yet".
     */
    private var contentWidthPx = 0
    private var contentWidthKnown = false
    private var contentHeightPx = 0
    private var contentHeightKnown = false
    /**
     * When true, the view may grow wider than the requested width to the engine's content width,
     * as applied in onMeasure and layoutContent.
     */
    private var fitToWidth = false
    /**
     * When true, updateWidthConstraint picks fit mode without inspecting the parent scroll
     * behavior.
     */
    private var forceFitToWidth = false
    /**
     * Last width accepted by engine.applyLayoutWidth: -1 in fit mode, 0 for no fixed width, or a
     * positive fixed width in dp. Null until a width has been accepted.
     */
    private var layoutWidthDp: Int? = null
    /**
     * Set when canScrollVertically claims a scroll. The next scrollTo during the same interaction
     * is then swallowed once.
     */
    private var scrollConsumed = false
    /**
     * Text waiting for the posted mTextTask after the engine has been recreated. While
     * deferredRenderScheduled is true, updateText leaves rendering to that task.
     */
    private var queuedText: String? = null
    private var deferredRenderScheduled = false
    private val mTextTask = Runnable { applyQueuedText() }

    init {
        // FrameLayout skips drawing by default. Clearing the flag lets this view's own draw run,
        // for example after invalidate from the transform setter.
        setWillNotDraw(false)
        engine?.view?.let { view ->
            addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
        // Properties declared later in the class, such as imageLoader and the click listeners, are
        // initialized after this block runs, so bindEngine sees them at their default values here.
        engine?.let { bindEngine(it) }
    }

    override fun isFixed(): Boolean = fixed

    /**
     * Replays every stored setting and listener onto the given engine. It is called once from init
     * and again for each engine created in setPadding.
     */
    fun bindEngine(rich: RichTextEngine) {
        layoutWidthDp?.let { widthDp ->
            if (!rich.applyLayoutWidth(widthDp)) {
                layoutWidthDp = null
                fitToWidth = false
                contentWidthKnown = false
                contentWidthPx = 0
            }
        }
        // Method references route engine size callbacks into this view's coalescing and height
        // handling.
        rich.setOnContentSizeChangedListener(::onContentSizeChanged)
        rich.setOnContentHeightChangedListener(::onContentHeightChanged)
        imageLoader?.let { rich.setImageLoader(it) }
        rich.setOnImageClickListener(onImageClickListener)
        rich.setOnLinkClickListener(onLinkClickListener)
        rich.setOnSelectionChangeListener(::notifySelectionChange)
        rich.applyStyle(fontFamily = fontFamily)
        rich.applyStyle(fontSize = fontSize)
        rich.applyStyle(lineHeight = lineHeight, lineHeightRelative = lineHeightRelative)
        rich.applyStyle(textColor = defaultTextColor)
        rich.applyStyle(backgroundColor = richTextBackgroundColor)
        // A selection handler switches the engine from the system selection menu to a custom one.
        if (selectionHandler != null) {
            rich.applyStyle(systemSelectionMenu = false, customSelectionMenu = true)
        }
        val dark = darkTheme
        // Tries two setter names in turn and falls back to applyStyle only when neither could be
        // invoked. setDarkThemeEnabled uses the same chain.
        if (!rich.invokeBooleanSetter("setDarkThemeEnabled", dark)) {
            if (!rich.invokeBooleanSetter("setPrefersDarkTheme", dark)) {
                rich.applyStyle(darkTheme = dark)
            }
        }
        rich.setInteractive(interactive)
        // These setters are looked up by name on the engine's view class. The two color setters
        // run only once a color has been set.
        ReflectUtils.invokeByName(
            rich.viewClass,
            rich.view,
            "setSelectable",
            Boolean::class.javaPrimitiveType,
            selectable
        )
        selectionBackgroundColor?.let { color ->
            ReflectUtils.invokeByName(
                rich.viewClass,
                rich.view,
                "setSelectionBackgroundColor",
                Long::class.javaPrimitiveType,
                color
            )
        }
        selectionHandleColor?.let { color ->
            ReflectUtils.invokeByName(
                rich.viewClass,
                rich.view,
                "setSelectionHandleColor",
                Long::class.javaPrimitiveType,
                color
            )
        }
    }

    /**
     * Filters repeated states, so the listener hears only real transitions, and stays silent after
     * destroy.
     */
    private fun notifySelectionChange(selecting: Boolean) {
        if (selectionActive == selecting || destroyed) {
            return
        }
        selectionActive = selecting
        onSelectionChangeListener?.invoke(selecting)
    }

    /**
     * Pass the width to the engine and switch the fit-to-width mode.
     *
     * @return true if the fit-to-width mode changed.
     */
    private fun updateLayoutWidth(widthDp: Int, fitContent: Boolean): Boolean {
        // Without an engine, or when the engine rejects the width, nothing is stored and the fit
        // mode stays as it was.
        val success = engine?.applyLayoutWidth(widthDp) ?: false
        if (!success) {
            return false
        }
        layoutWidthDp = widthDp
        val shouldFitToWidth = fitContent && success
        if (fitToWidth == shouldFitToWidth) {
            return false
        }
        // Switching modes discards the old content width, so the next engine report has to supply
        // it again before the view widens.
        fitToWidth = shouldFitToWidth
        contentWidthKnown = false
        contentWidthPx = 0
        return true
    }

    /**
     * Idempotent: a second call, or a call after destroy, does nothing. It prefers a
     * suspendForRecycle method on the engine view and otherwise calls
     * setReleasesNativeEngineOnDetach(false).
     */
    fun suspendEngine() {
        if (destroyed || recycled) {
            return
        }
        recycled = true
        engine?.let { rich ->
            val suspend = runCatching { rich.viewClass.getMethod("suspendForRecycle") }.getOrNull()
            if (suspend != null) {
                ReflectUtils.invokeMethod(suspend, rich.view)
                // Returns from suspendEngine itself, because let is inline, so the fallback setter
                // is not also called.
                return
            }
            ReflectUtils.invokeByName(rich.viewClass, rich.view, "setReleasesNativeEngineOnDetach", Boolean::class.javaPrimitiveType, false)
        }
    }

    /**
     * Scan the parent chain for the nearest ScrollBehavior.
     */
    private fun findScrollBehavior(start: ViewParent?): ScrollBehavior? {
        var current = start
        while (current != null) {
            // Walks the whole ViewParent chain and returns the nearest match, so an outer scroller
            // is found even through plain ViewGroups.
            if (current is ScrollBehavior) {
                return current
            }
            current = current.parent
        }
        return null
    }

    /**
     * Compute width constraints for auto sizing or fixed sizing based on layout width.
     *
     * @return true if the fit-to-width mode changed.
     */
    fun updateWidthConstraint(): Boolean {
        // Fit mode applies when forced, or when the view sits in a ScrollBehavior whose scroll
        // direction value is 2 or 3 and whose requested width is positive and fits. Example:
        // parent 1080, requested 1081 fits because of the one-pixel tolerance. A view already in
        // fit mode stays in it.
        var fitContent = forceFitToWidth
        if (!fitContent) {
            val parentBehavior = findScrollBehavior(parent)
            val direction = parentBehavior?.scrollDirectionValue
            if (parentBehavior != null && (direction == 2 || direction == 3)) {
                val size = requestedLayoutSize
                if (size != null) {
                    val layoutContentWidth = size.width
                    // The parent's layout width is used when positive. Otherwise the scroller
                    // view's current width is used.
                    val parentWidth = parentBehavior.layoutSize?.width?.takeIf { w -> w > 0 }
                        ?: parentBehavior.scrollerView.width
                    // 若 View 的宽度等于父容器的 contentWidth，说明是自适应宽度
                    fitContent = layoutContentWidth > 0 && parentWidth > 0 &&
                        (fitToWidth || layoutContentWidth <= parentWidth + 1)
                }
            }
        }
        // 计算出来的固定宽度
        val calculatedWidthDp = if (fitContent) -1 else {
            // A fixed dp width is produced only when the requested width exceeds the parent width
            // by more than one pixel. Example: requested 1500, horizontal padding 100, density 2.5
            // gives (1500-100)/2.5 = 560 dp. All other cases give 0.
            run {
                val requestedWidth = requestedLayoutSize?.width ?: return@run null
                val parentBehavior = findScrollBehavior(parent)
                val parentWidth = parentBehavior?.layoutSize?.width?.takeIf { it > 0 }
                    ?: parentBehavior?.scrollerView?.width?.takeIf { it > 0 }
                    ?: resources.displayMetrics.widthPixels
                val horizontal = paddingLeft + paddingRight
                val density = resources.displayMetrics.density
                if (requestedWidth > parentWidth + 1 && parentWidth > 0 && density.isFinite() && density > 0f) {
                    val widthPx = requestedWidth - horizontal
                    if (widthPx > 0) {
                        val fixedWidthDp = (widthPx / density).roundToInt()
                        // Results below 1 or at 16777216 and above fall through to null, which
                        // becomes 0.
                        if (fixedWidthDp in 1 until 16777216) {
                            return@run fixedWidthDp
                        }
                    }
                }
                null
            } ?: 0
        }
        val current = layoutWidthDp
        // Calls updateLayoutWidth whenever the width differs from the stored one, except for the
        // first call with 0. Example: stored null with 0 is skipped; stored null with 560 is
        // applied; stored 560 with 0 is applied.
        if ((current == null || current != calculatedWidthDp) && (current != null || calculatedWidthDp != 0)) {
            return updateLayoutWidth(calculatedWidthDp, fitContent)
        }

        return false
    }

    private var contentLayoutScheduled = false

    /**
     * At most one runScheduledLayout is queued at a time. Calls made before it runs are absorbed.
     */
    fun scheduleContentLayout() {
        if (contentLayoutScheduled) return
        contentLayoutScheduled = true
        post { runScheduledLayout() }
    }

    private fun runScheduledLayout() {
        contentLayoutScheduled = false
        // Runs after a post, so the view may have been destroyed or detached in the meantime. In
        // that case it does nothing.
        if (destroyed || !isAttachedToWindow) {
            return
        }

        val behavior = findScrollBehavior(parent)
        val oldBehavior = scrollerRef?.get()
        // If the view moved to another scroller, it is unregistered from the old one before
        // registering with the new one. addChildViewportListener is called again for the same
        // behavior on every run.
        if (oldBehavior != null && oldBehavior !== behavior) {
            oldBehavior.removeChildViewportListener(this)
        }
        if (behavior == null) {
            scrollerRef = null
            return
        }
        scrollerRef = WeakReference(behavior)
        behavior.addChildViewportListener(this)
    }

    override fun onAttachedToWindow() {
        // The provider is read before super, so the engine is suspended before the attach reaches
        // the engine view.
        val explicitRecycling = recyclingStateProvider?.invoke() ?: false
        if (explicitRecycling) {
            suspendEngine()
        }
        super.onAttachedToWindow()
        if (recycled) {
            // During explicit recycling, the frame callback is reposted for the next animation
            // frame, replacing any queued one. Otherwise a view suspended earlier resumes at once.
            if (explicitRecycling) {
                removeCallbacks(frameCallback)
                postOnAnimation(frameCallback)
            } else {
                resumeEngine()
            }
        }
        if (updateWidthConstraint()) {
            layoutContent()
        }

        // Listener registration waits until the host has supplied a layout size.
        if (requestedLayoutSize != null) {
            scheduleContentLayout()
        }
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(frameCallback)
        // Work left by an earlier attach is cancelled first. Suspension follows the same provider
        // rule as attach.
        val explicitRecycling = recyclingStateProvider?.invoke() ?: false
        if (explicitRecycling) {
            suspendEngine()
        }
        val behavior = findScrollBehavior(parent)
        val oldBehavior = scrollerRef?.get()
        // Unregisters from both the current nearest scroller and the remembered one, which covers
        // a view whose parent chain changed while attached.
        behavior?.removeChildViewportListener(this)
        if (oldBehavior != null && oldBehavior !== behavior) {
            oldBehavior.removeChildViewportListener(this)
        }
        scrollerRef = null
        super.onDetachedFromWindow()
    }

    /**
     * Overlay drawing is not used by RichTextView.
     *
     * @param canvas Canvas for overlay drawing.
     */
    override fun drawOverlay(canvas: Canvas) {
    }

    /**
     * Handle child view changes (unused for RichTextView).
     *
     * @param child Changed child view.
     * @param index Index of the change.
     */
    override fun onChildChanged(child: View, index: Int) {
    }

    /**
     * The view registers as a viewport listener but takes no action on these scroll notifications.
     */
    override fun onScrollStarted() {
    }

    override fun onScrolled(offset: Int) {
    }

    override fun onScrollEnded() {
    }

    override fun scrollTo(x: Int, y: Int) {
        // Swallows a single scrollTo that follows a claimed scroll while the engine is still
        // interacting. The flag is cleared so that later calls scroll normally.
        if (scrollConsumed && (engine?.isInteracting() ?: false)) {
            scrollConsumed = false
        } else {
            super.scrollTo(x, y)
        }
    }

    override fun canScrollVertically(direction: Int): Boolean {
        // Claims the scroll only while the engine is interacting. Before the finger passes
        // touchSlop, every direction is claimed. After that, a direction is claimed only while the
        // view is not clipped on that side.
        val scroll = (if (direction != 0 && (engine?.isInteracting() ?: false)) {
            if (!touchMoved) {
                true
            } else {
                var clipped = false
                // visibleRect is a reused field. Example: direction -1 with visibleRect.top 40 and
                // paddingTop 0 counts as clipped, so the scroll is left to super. If no part is
                // visible, the view counts as not clipped.
                if (getLocalVisibleRect(visibleRect) && visibleRect.height() > 0) {
                    val clippedTowardScroll = if (direction < 0) {
                        visibleRect.top > paddingTop
                    } else {
                        visibleRect.bottom < height - paddingBottom
                    }
                    clipped = clippedTowardScroll
                }
                !clipped
            }
        } else {
            false
        })
        // The result is recorded for scrollTo. Unclaimed cases defer entirely to the FrameLayout
        // answer.
        if (scroll) {
            scrollConsumed = true
        } else {
            scrollConsumed = false
            return super.canScrollVertically(direction)
        }
        return scroll
    }

    /**
     * Track touch movement to decide whether vertical scrolls are consumed.
     *
     * @param ev Touch event to inspect.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            // Every new gesture starts with cleared movement and scroll-claim state.
            MotionEvent.ACTION_DOWN -> {
                touchDownX = ev.rawX
                touchDownY = ev.rawY
                touchMoved = false
                scrollConsumed = false
            }
            MotionEvent.ACTION_MOVE -> {
                // Movement is checked only until it first passes the slop, and only while the
                // engine is interacting.
                if (!touchMoved && (engine?.isInteracting() ?: false)) {
                    val dx = kotlin.math.abs(ev.rawX - touchDownX)
                    val dy = kotlin.math.abs(ev.rawY - touchDownY)
                    if (dx > touchSlop || dy > touchSlop) {
                        touchMoved = true
                    }
                }
            }
        }
        val handled = super.dispatchTouchEvent(ev)
        // The flags are cleared after super, so children and scroll checks during the final event
        // still see the gesture's state.
        if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
            touchMoved = false
            scrollConsumed = false
        }
        return handled
    }

    /**
     * Re-apply layout bounds to the backing view.
     *
     * @param changed Whether this view's bounds changed.
     * @param left Left bound in pixels.
     * @param top Top bound in pixels.
     * @param right Right bound in pixels.
     * @param bottom Bottom bound in pixels.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        val height = bottom - top
        // The engine view always fills this view's own bounds exactly, starting at 0,0, regardless
        // of what the parent measured.
        engine?.view?.let { view ->
            val contentWidth = width.coerceAtLeast(0)
            val contentHeight = height.coerceAtLeast(0)
            view.measure(
                MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY)
            )
            view.layout(0, 0, contentWidth, contentHeight)
        }
        // Every layout pass rechecks the width mode because the parent scroller's width may have
        // changed. A mode flip relays out the content at once.
        val fitModeChanged = updateWidthConstraint()
        if (fitModeChanged) {
            layoutContent()
        }
        // Listener registration is rescheduled only when the bounds or the fit mode changed.
        if (!changed && !fitModeChanged) {return}
        scheduleContentLayout()
    }

    /**
     * Compute max measurement size for the content view.
     *
     * @param widthMeasureSpec Width measure spec.
     * @param heightMeasureSpec Height measure spec.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val baseWidth = MeasureSpec.getSize(widthMeasureSpec)
        val baseHeight = MeasureSpec.getSize(heightMeasureSpec)
        // The spec mode is ignored and only its size is used. Example: spec width 300 with a known
        // content width of 500 in fit mode measures 500 wide; the height is taken from the spec
        // size unchanged.
        val width = if (fitToWidth) {
            baseWidth.coerceIn(0, MEASURED_SIZE_MASK)
        } else {
            max(baseWidth, 0)
        }
        val layoutWidth = if (fitToWidth && contentWidthKnown) {
            max(width, min(contentWidthPx, MEASURED_SIZE_MASK))
        } else {
            width
        }
        engine?.view?.measure(
            MeasureSpec.makeMeasureSpec(max(layoutWidth, 0), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(max(baseHeight, 0), MeasureSpec.EXACTLY)
        )
        setMeasuredDimension(layoutWidth, baseHeight)
    }

    /**
     * Provide the content layout height once the content height is known.
     *
     * @return Layout height in pixels, or null to use default sizing.
     */
    fun getContentLayoutHeightPx(): Int? {

        if (!contentHeightKnown) {
            return null
        }
        // A zero height with non-blank text counts as not yet measured, so callers keep their
        // default sizing. Example: padding 8 and 8 with content 100 gives 116.
        if (contentHeightPx == 0 && !contentText.isNullOrBlank()) {
            return null
        }
        return max(paddingTop + contentHeightPx + paddingBottom, 0)
    }

    fun getLineHeightStyleValue(): Any = lineHeightStyle

    fun getSelectionCopyContent(): RichTextSelectionCopyContent {
        // Every field is read by getter name. A missing getter gives an empty string or false, and
        // a missing engine or selection gives the default content object.
        val rich = engine ?: return RichTextSelectionCopyContent()
        val content = ReflectUtils.invokeByName(rich.viewClass, rich.view, "getSelectionCopyContent")
            ?: return RichTextSelectionCopyContent()
        return RichTextSelectionCopyContent(
            ReflectUtils.invokeByName(content.javaClass, content, "getPlainText")?.toString() ?: "",
            ReflectUtils.invokeByName(content.javaClass, content, "getHtmlFragment")?.toString() ?: "",
            ReflectUtils.invokeByName(content.javaClass, content, "getHasTable") as? Boolean ?: false,
            ReflectUtils.invokeByName(content.javaClass, content, "getHasImage") as? Boolean ?: false
        )
    }

    fun getSelectionRects(): List<RichTextSelectionRect> {
        val rich = engine ?: return emptyList()
        val rects = ReflectUtils.invokeByName(rich.viewClass, rich.view, "getSelectionRects") as? Iterable<*>
            ?: return emptyList()
        // Items that are null or lack any of the four coordinates are dropped instead of producing
        // partial rectangles.
        return rects.mapNotNull { item ->
            if (item == null) {
                return@mapNotNull null
            }
            val left = ReflectUtils.invokeByName(item.javaClass, item, "getLeft")
                ?.let { ReflectUtils.toFloatValue(it) } ?: return@mapNotNull null
            val top = ReflectUtils.invokeByName(item.javaClass, item, "getTop")
                ?.let { ReflectUtils.toFloatValue(it) } ?: return@mapNotNull null
            val right = ReflectUtils.invokeByName(item.javaClass, item, "getRight")
                ?.let { ReflectUtils.toFloatValue(it) } ?: return@mapNotNull null
            val bottom = ReflectUtils.invokeByName(item.javaClass, item, "getBottom")
                ?.let { ReflectUtils.toFloatValue(it) } ?: return@mapNotNull null
            RichTextSelectionRect(left, top, right, bottom)
        }
    }

    override fun setFixed(fixed: Boolean) {
        this.fixed = fixed
    }

    override fun setLayoutSize(layoutSize: LayoutSize) {
        val oldLayoutSize = requestedLayoutSize
        // With no previous size both flags are false, so the first call always counts as a change.
        val oldWidthEqual = oldLayoutSize?.let { it.width == layoutSize.width } ?: false
        val oldHeightEqual = oldLayoutSize?.let { it.height == layoutSize.height } ?: false
        requestedLayoutSize = layoutSize
        // On a change, the view and the engine view are measured and laid out at the requested
        // size straight away, before content metrics can enlarge it.
        if (!oldWidthEqual || !oldHeightEqual) {
            effectiveLayoutSize = layoutSize
            setMeasuredDimension(
                resolveSizeAndState(layoutSize.width, MeasureSpec.UNSPECIFIED, 0),
                resolveSizeAndState(layoutSize.height, MeasureSpec.UNSPECIFIED, 0)
            )
            layout(layoutSize.left, layoutSize.top, layoutSize.left + layoutSize.width, layoutSize.top + layoutSize.height)
            engine?.view?.let { view ->
                val contentWidth = layoutSize.width.coerceAtLeast(0)
                val contentHeight = layoutSize.height.coerceAtLeast(0)
                view.measure(
                    MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY)
                )
                view.layout(0, 0, contentWidth, contentHeight)
            }
        }
        // Runs on every call, even when the size is unchanged, because the content metrics may
        // have moved since the last layout.
        updateWidthConstraint()
        layoutContent()
        // A new positive width is passed in pixels to the engine's requestContentLayout, looked up
        // by name.
        if (!oldWidthEqual && layoutSize.width > 0) {
            engine?.let { rt ->
                ReflectUtils.invokeByName(rt.viewClass, rt.view, "requestContentLayout", Int::class.javaPrimitiveType, layoutSize.width)
            }
        }
    }

    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        // Both flags are computed before super.setPadding, which updates paddingLeft and the other
        // getters.
        val paddingChanged = !(left == paddingLeft && top == paddingTop && right == paddingRight && bottom == paddingBottom)
        val horizontalChanged = !(left == paddingLeft && right == paddingRight)
        super.setPadding(left, top, right, bottom)
        var textToRender: String? = null
        if (horizontalChanged) {
            val text = contentText
            val rich = engine
            // a horizontal padding change recreates the engine and renders the content again
            if (hasRenderedContent && !text.isNullOrEmpty() && rich != null) {
                hasRenderedContent = false
                renderedText = null
                // The old engine's selection disappears with it, so listeners receive a final
                // false.
                if (selectionActive && !destroyed) {
                    selectionActive = false
                    onSelectionChangeListener?.invoke(false)
                }
                // The old engine is released, removed only if it is still a child, and closed
                // once, guarded by its closed flag. The same sequence appears in destroy.
                rich.release()
                if (rich.view.parent === this) {
                    removeView(rich.view)
                }
                if (!rich.closed) {
                    rich.closed = true
                    ReflectUtils.invokeByName(rich.viewClass, rich.view, "close")
                }
                val newEngine = RichTextEngineFactory.create(context)
                if (newEngine != null) {
                    addView(newEngine.view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
                    bindEngine(newEngine)
                }
                // Assigned even when creation failed. Later engine calls are then skipped until
                // the view is rebuilt.
                engine = newEngine
                textToRender = text
            }
        }
        // The engine view mirrors this view's padding.
        engine?.view?.setPadding(left, top, right, bottom)
        if (textToRender != null) {
            // Rendering is posted rather than done inline. applyQueuedText drops the text if
            // contentText has changed before the task runs.
            queuedText = textToRender
            if (!deferredRenderScheduled) {
                deferredRenderScheduled = true
                post(mTextTask)
            }
        }
        // Any padding change, not only a horizontal one, recomputes the width mode and the layout.
        if (paddingChanged) {
            updateWidthConstraint()
            layoutContent()
        }
    }

    override fun destroy() {
        // Idempotent. After this, the callbacks that check destroyed stop acting, and further text
        // and size updates are ignored.
        if (destroyed) {
            return
        }
        destroyed = true
        contentText = null
        renderedText = null
        hasRenderedContent = false
        recycled = false
        hasPendingText = false
        pendingText = ""
        recyclingStateProvider = null
        // Every posted runnable owned by the view is cancelled so that none runs against a
        // released engine.
        removeCallbacks(frameCallback)
        layoutPending = false
        removeCallbacks(layoutTask)
        queuedText = null
        if (deferredRenderScheduled) {
            deferredRenderScheduled = false
            removeCallbacks(mTextTask)
        }
        val behavior = findScrollBehavior(parent)
        val oldBehavior = scrollerRef?.get()
        behavior?.removeChildViewportListener(this)
        if (oldBehavior != null && oldBehavior !== behavior) {
            oldBehavior.removeChildViewportListener(this)
        }
        scrollerRef = null
        // Listeners are cleared before the engine is released, so teardown does not notify
        // callers.
        onContentLayoutHeightChanged = null
        onSelectionChangeListener = null
        engine?.also { rich ->
            rich.release()
            if (rich.view.parent === this) {
                removeView(rich.view)
            }
            if (!rich.closed) {
                rich.closed = true
                ReflectUtils.invokeByName(rich.viewClass, rich.view, "close")
            }
        }
        engine = null
        parentView = null
        realParentView = null
    }

    fun setOnContentLayoutHeightChangedListener(listener: ((Int) -> Unit)?) {
        onContentLayoutHeightChanged = listener
    }

    fun setImageLoader(loader: ImageLoader?) {
        // The loader is stored for later engines and applied to the current one, if any. The two
        // click-listener setters below follow the same pattern.
        imageLoader = loader
        engine?.setImageLoader(loader)
    }

    fun setOnImageClickListener(listener: ((String) -> Unit)?) {
        onImageClickListener = listener
        engine?.setOnImageClickListener(listener)
    }

    fun setOnLinkClickListener(listener: ((String) -> Boolean)?) {
        onLinkClickListener = listener
        engine?.setOnLinkClickListener(listener)
    }

    fun setOnSelectionChangeListener(listener: ((Boolean) -> Unit)?) {
        onSelectionChangeListener = listener
    }

    fun setFontFamily(value: Any?) {
        // Arrays and iterables are trimmed per element. Any other value is split as a CSS list.
        // Example: "'A B', serif" gives A B and serif, and a comma inside quotes such as in
        // "\"a,b\", c" stays within one name.
        var families = when {
            value == null -> emptyList()
            value is Array<*> -> value.mapNotNull { trimQuotes(it?.toString().orEmpty()) }
            value is Iterable<*> -> value.mapNotNull { trimQuotes(it?.toString().orEmpty()) }
            else -> {
                // split on commas that are not inside quotes
                val text = value.toString()
                val parts = ArrayList<String>()
                val builder = StringBuilder()
                var quote: Char? = null
                for (ch in text) {
                    // The quote closes only on the same character that opened it, so an apostrophe
                    // inside double quotes does not end the quoted span.
                    if (ch == '\'' || ch == '"') {
                        if (quote == null) {
                            quote = ch
                        } else if (quote == ch) {
                            quote = null
                        }
                        builder.append(ch)
                    } else if (ch == ',' && quote == null) {
                        parts.add(builder.toString())
                        builder.clear()
                    } else {
                        builder.append(ch)
                    }
                }
                parts.add(builder.toString())
                parts.mapNotNull { trimQuotes(it) }
            }
        }
        // An empty or all-blank value falls back to the same default the field starts with.
        if (families.isEmpty()) {
            families = listOf("sans-serif")
        }
        val next = families.toTypedArray()
        // The contents are compared rather than references, so an equal list does not push a
        // redundant style update to the engine.
        if (!fontFamily.contentEquals(next)) {
            fontFamily = next
            engine?.applyStyle(fontFamily = next)
        }
    }

    fun setFontSize(value: Any?) {
        // unit codes: 0 number, 2 px, 3 rpx, 4 percent, 5 em, 6 rem
        val unitValue = when (value) {
            is UniCSSUnitValue -> value
            is Number -> UniCSSUnitValue(value.toFloat(), 2)
            is String -> ValueHelper.parseUniCSSUnitValue(value, 16f)
            else -> UniCSSUnitValue(16f, 2)
        }
        // Percent and em scale the size stored at that moment, so repeating the same relative
        // value compounds it. Example: 16 with "150%" gives 24, and "2em" after that gives 48. A
        // non-finite or non-positive result becomes 16.
        val nextFontSize = when (unitValue.unit) {
            0, 2 -> unitValue.value
            5 -> fontSize * unitValue.value
            4 -> fontSize * unitValue.value / 100f
            6 -> 16f * unitValue.value//缺省字体默认16
            3 -> ValueHelper.value2dip(ValueHelper.rpx2px(unitValue.value, 750f))
            else -> 16f
        }.takeIf { !it.isNaN() && !it.isInfinite() && it > 0f } ?: 16f
        if (fontSize != nextFontSize) {
            fontSize = nextFontSize
            engine?.applyStyle(fontSize = nextFontSize)
        }
    }

    /**
     * Returns false when the value cannot be parsed or has no line-height style. Otherwise returns
     * true, including when nothing changed.
     */
    fun setLineHeight(
        value: Any?
    ): Boolean {
        val lineHeightValue = when (value) {
            null -> LineHeightValue(1.5f, true)
            is String -> {
                val trim = value.trim()
                if (trim.isEmpty() || trim.equals("normal", true)) {
                    LineHeightValue(1.5f, true)
                } else {
                    val lowerText = trim.lowercase(Locale.ROOT)
                    // rpx is tested before px and rem before em, because "rpx" also ends in "px"
                    // and "rem" ends in "em". Example: "24px" gives 24 absolute, "150%" gives 1.5
                    // relative and "1.2" gives 1.2 relative.
                    val (number, unit) = if (lowerText.endsWith("rpx")) {
                        trim.dropLast(3) to 3
                    } else if (lowerText.endsWith("rem")) {
                        trim.dropLast(3) to 6
                    } else if (lowerText.endsWith("px")) {
                        trim.dropLast(2) to 2
                    } else if (lowerText.endsWith("em")) {
                        trim.dropLast(2) to 5
                    } else if (lowerText.endsWith("%")) {
                        trim.dropLast(1) to 4
                    } else {
                        trim to 0
                    }
                    // Unparsable or negative numbers yield null, which makes the whole call return
                    // false.
                    val unitValue = number.trim().toFloatOrNull()
                        ?.let { UniCSSUnitValue(it, unit) }
                        ?.takeIf { it.value.toNonNegativeFloat() != null }
                    unitValue?.let { toLineHeight(it) }
                }
            }
            is UniCSSUnitValue -> toLineHeight(value)
            is UniCSSLineHeightType -> LineHeightValue(1.5f, true)
            is Number -> value.toFloat().toNonNegativeFloat()?.let { LineHeightValue(it, true) }
            else -> null
        } ?: return false
        // The style stored with the numbers is derived from the raw input, so both must succeed
        // before anything changes.
        val enumStyle = StyleValues.toLineHeightStyle(value) ?: return false
        if (lineHeight == lineHeightValue.value && lineHeightRelative == lineHeightValue.relative && lineHeightStyle == enumStyle) {
            return true
        }
        lineHeightStyle = enumStyle
        lineHeight = lineHeightValue.value
        lineHeightRelative = lineHeightValue.relative
        // The engine gets the value and whether it is a multiplier (true) or an absolute size
        // (false).
        engine?.let { rich ->
            rich.applyStyle(lineHeight = lineHeight, lineHeightRelative = lineHeightRelative)
        }
        return true
    }

    fun setDarkThemeEnabled(enabled: Boolean) {
        if (darkTheme == enabled) {
            return
        }
        darkTheme = enabled
        engine?.let { rich ->
            if (!rich.invokeBooleanSetter("setDarkThemeEnabled", enabled)) {
                if (!rich.invokeBooleanSetter("setPrefersDarkTheme", enabled)) {
                    rich.applyStyle(darkTheme = enabled)
                }
            }
        }
    }

    fun setDefaultTextColor(value: Any?) {
        // The mask keeps the ARGB value as a positive Long.
        val color = ValueHelper.valueToColor(value, Color.BLACK).toLong() and 0xFFFF_FFFFL
        // An unchanged color skips the engine call. The background below works the same way, with
        // transparent 0 as its default.
        if (defaultTextColor == color) {
            return
        }
        defaultTextColor = color
        engine?.applyStyle(textColor = color)
    }

    fun setRichTextBackgroundColor(value: Any?) {
        val color = ValueHelper.valueToColor(value, 0).toLong() and 0xFFFF_FFFFL
        if (richTextBackgroundColor == color) {
            return
        }
        richTextBackgroundColor = color
        engine?.applyStyle(backgroundColor = color)
    }


    /**
     * Register an optional provider that reports whether the view is being recycled;
     * while it returns true the engine is suspended on attach and detach.
     */
    fun setRecyclingStateProvider(provider: (() -> Boolean)?) {
        recyclingStateProvider = provider
    }

    fun resumeEngine() {
        // The frame callback is cancelled even when the view is not suspended, so a queued
        // callback cannot run after a direct resume.
        removeCallbacks(frameCallback)
        if (destroyed || !recycled) {
            return
        }
        // Cleared before the pending text is applied. Otherwise updateText would queue it again.
        recycled = false
        engine?.let { rich ->
            val resume = runCatching {
                rich.viewClass.getMethod("resumeFromRecycle")
            }.getOrNull()
            if (resume != null) {
                ReflectUtils.invokeMethod(resume, rich.view)
            } else {
                // Without a resumeFromRecycle method, the view resumes by calling
                // setReleasesNativeEngineOnDetach(true), undoing the suspend fallback.
                ReflectUtils.invokeByName(rich.viewClass, rich.view, "setReleasesNativeEngineOnDetach", Boolean::class.javaPrimitiveType, true)
            }
        }
        if (hasPendingText) {
            val nextText = pendingText
            hasPendingText = false
            pendingText = ""
            updateText(nextText)
        }
    }

    private fun onContentSizeChanged(width: Int, height: Int) {
        // Width and height reports are batched to the next animation frame, while height-only
        // reports below are applied at once.
        scheduleContentSizeUpdate(width, height)
    }

    private fun onContentHeightChanged(height: Int) {
        // Ignored during setContent and after destroy. It relays out only when the stored height
        // actually changed.
        if (updatingContent || destroyed) {
            return
        }
        if (!updateContentHeight(height)) {
            return
        }
        layoutContent()
    }

    private fun scheduleContentSizeUpdate(width: Int, height: Int) {
        // Reports arriving during setContent are dropped because renderText reads the metrics
        // itself right after.
        if (updatingContent || destroyed) {
            return
        }
        pendingContentWidth = width
        pendingContentHeight = height
        // Several size reports within one frame collapse into one layout pass, and the last
        // size wins.
        if (!layoutPending) {
            layoutPending = true
            postOnAnimation(layoutTask)
        }
    }

    private fun applyPendingLayout() {
        // Cleared first, so a report arriving during layoutContent can post a new pass.
        layoutPending = false
        if (!destroyed && !updatingContent && updateContentMetrics(pendingContentWidth, pendingContentHeight)) {
            layoutContent()
        }
    }

    fun updateContentHeight(height: Int): Boolean {
        // Prefers the engine's layout result, read through a field and a contentHeight getter and
        // scaled by density. Example: 100.2 at density 3 gives ceil(300.6) = 301. Otherwise the
        // reported height is used, clamped at 0.
        val rich = engine
        val heightPx = rich?.layoutResultField?.let { field ->
            val layoutResult = runCatching { field.get(rich.view) }.getOrNull()
            val measured = if (layoutResult != null) {
                ReflectUtils.invokeByName(layoutResult.javaClass, layoutResult, "contentHeight")?.let { ReflectUtils.toFloatValue(it) }
            } else {
                null
            }
            val safeHeight = measured ?: return@let null
            if (safeHeight.isNaN() || safeHeight.isInfinite()) {
                return@let null
            }
            ceil(max(safeHeight, 0f) * resources.displayMetrics.density).toInt()
        } ?: max(height, 0)
        // A zero height is rejected for non-blank text and is not stored, so the old value and its
        // known state remain.
        if (heightPx == 0) {
            if (!contentText.isNullOrBlank()) {
                return false
            }
        }
        // The first known height always counts as a change, even when it equals the stored zero.
        val heightChanged = !contentHeightKnown || contentHeightPx != heightPx
        contentHeightPx = heightPx
        contentHeightKnown = true
        return heightChanged
    }

    fun updateContentMetrics(width: Int, height: Int): Boolean {
        // The height is updated first in every case. The width only matters in fit mode and is
        // counted only when positive and new.
        val heightChanged = updateContentHeight(height)
        if (fitToWidth) {
            val widthPx = max(width, 0)
            if (widthPx > 0 && (!contentWidthKnown || contentWidthPx != widthPx)) {
                // In fit-to-width mode, contentWidthPx holds the content width reported by the
                // engine. onMeasure and layoutContent widen the view to at least this value.
                contentWidthPx = widthPx
                contentWidthKnown = true
                return true
            }
        }
        return heightChanged
    }

    /**
     * The platform's scaled touch slop in pixels. Movement beyond it marks the gesture as moved.
     */
    private var touchSlop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()

    private var visibleRect = Rect()

    fun layoutContent() {
        // Does nothing until the host has set a layout size.
        val ls = requestedLayoutSize ?: return
        val baseWidth = ls.width
        val width = if (fitToWidth) {
            baseWidth.coerceIn(0, MEASURED_SIZE_MASK)
        } else {
            max(baseWidth, 0)
        }
        // Example in fit mode: requested 300 by 0 with content 420 by 80 and no padding gives an
        // effective size of 420 by 80.
        val layoutWidth = if (fitToWidth && contentWidthKnown) {
            max(width, min(contentWidthPx, MEASURED_SIZE_MASK))
        } else {
            width
        }
        val layoutHeightPx = getContentLayoutHeightPx()

        val hasContentText = fitToWidth && !contentText.isNullOrBlank()
        // Height falls back to the requested height until the content height is known. In fit
        // mode, non-blank text keeps it at least 1.
        val contentHeight = max(layoutHeightPx ?: ls.height, if (hasContentText) 1 else 0)

        effectiveLayoutSize = ls.copy(width = layoutWidth, height = contentHeight)
        val absoluteRight = ls.left + layoutWidth
        val absoluteBottom = ls.top + contentHeight

        // Remeasuring happens only when the size differs, and the engine view then gets the same
        // exact size.
        if (measuredWidth != layoutWidth || measuredHeight != contentHeight) {
            setMeasuredDimension(layoutWidth, resolveSizeAndState(contentHeight, MeasureSpec.UNSPECIFIED, 0))
            engine?.view?.measure(
                MeasureSpec.makeMeasureSpec(max(layoutWidth, 0), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(max(contentHeight, 0), MeasureSpec.EXACTLY)
            )
        }
        // If the bounds are unchanged, layout() would not be called again, so the engine view is
        // measured and placed directly instead.
        val needsLayout = !(left == ls.left && top == ls.top && right == absoluteRight && bottom == absoluteBottom)
        if (!needsLayout) {
            engine?.view?.let { view ->
                val contentWidth = max(layoutWidth, 0)
                val layoutHeight = max(contentHeight, 0)
                view.measure(
                    MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(layoutHeight, MeasureSpec.EXACTLY)
                )
                view.layout(0, 0, contentWidth, layoutHeight)
            }
        } else {
            layout(ls.left, ls.top, absoluteRight, absoluteBottom)
        }
        // The listener hears only a measured content height, never the requested-size fallback.
        layoutHeightPx?.let { onContentLayoutHeightChanged?.invoke(it) }
        val behavior = findScrollBehavior(parent)
        val oldBehavior = scrollerRef?.get()
        // Registration follows the same pattern as runScheduledLayout, so every content layout
        // also keeps the scroller link current.
        if (oldBehavior != null && oldBehavior !== behavior) {
            oldBehavior.removeChildViewportListener(this)
        }
        if (behavior == null) {
            scrollerRef = null
            return
        }
        scrollerRef = WeakReference(behavior)
        behavior.addChildViewportListener(this)
    }

    private fun applyQueuedText() {
        deferredRenderScheduled = false
        val next = queuedText ?: return
        queuedText = null
        // Stale text is dropped if newer content arrived or the view was destroyed after posting.
        if (destroyed || next != contentText) {
            return
        }
        // A deferred render always clears the old metrics, because it runs on a fresh engine.
        renderText(next, false)
    }

    fun updateText(next: String) {
        // contentText is updated before the recycled check, so destroy, sizing and applyQueuedText
        // always see the latest requested text.
        contentText = next
        // While the engine is suspended the text waits; resumeEngine applies it.
        if (recycled) {
            pendingText = next
            hasPendingText = true
            return
        }
        val previous = renderedText
        // A render is also needed when the text matches but the rendered flag disagrees. Example:
        // after engine recreation hasRenderedContent is false, so "abc" is rendered again.
        val changedContent = next != previous || hasRenderedContent != next.isNotEmpty()
        if (!changedContent) {
            return
        }
        // The first source is the engine's patch result, read through a getter, an is-getter or a
        // private field. The second is canPreserveMethod. Without either, the presentation is kept
        // only when next extends previous. Example: "Hello" to "Hello world" keeps it, while
        // "Hello" to "Help" does not.
        val preservePresentation = previous != null && run {
            engine?.let { rich ->
                val result = rich.patchMethod?.let { method ->
                    runCatching { method.invoke(rich.view, previous, next) }.getOrNull()
                }
                var preserveHostPresentation: Boolean? = null
                if (result != null) {
                    val value = ReflectUtils.invokeByName(result.javaClass, result, "getPreserveHostPresentation")
                        ?: ReflectUtils.invokeByName(result.javaClass, result, "isPreserveHostPresentation")
                    preserveHostPresentation = value as? Boolean ?: runCatching {
                        result.javaClass.getDeclaredField("preserveHostPresentation").apply {
                            isAccessible = true
                        }.get(result) as? Boolean
                    }.getOrNull()
                }
                if (preserveHostPresentation == null) {
                    preserveHostPresentation = rich.canPreserveMethod?.let { method ->
                        runCatching { method.invoke(rich.view, previous, next) as? Boolean }.getOrNull()
                    }
                }
                // Returns from run with the engine's answer, skipping the prefix check below.
                preserveHostPresentation?.let { return@run it }
            }
            next.length >= previous.length && next.startsWith(previous)
        }
        // Without preservation, the view snaps back to the requested size at once, and renderText
        // then grows it from the new metrics.
        if (!preservePresentation) {
            requestedLayoutSize?.let { size ->
                effectiveLayoutSize = size
                setMeasuredDimension(
                    resolveSizeAndState(size.width, MeasureSpec.UNSPECIFIED, 0),
                    resolveSizeAndState(size.height, MeasureSpec.UNSPECIFIED, 0)
                )
                layout(size.left, size.top, size.left + size.width, size.top + size.height)
                engine?.view?.let { view ->
                    val contentWidth = max(size.width, 0)
                    val contentHeight = max(size.height, 0)
                    view.measure(
                        MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY)
                    )
                    view.layout(0, 0, contentWidth, contentHeight)
                }
            }
        }
        // While a deferred render is queued, it will render contentText itself, so rendering here
        // is skipped.
        if (!deferredRenderScheduled) {
            renderText(next, preservePresentation)
        }
    }

    private var onImageClickListener: ((String) -> Unit)? = null

    private var onLinkClickListener: ((String) -> (Boolean))? = null

    private var imageLoader: ImageLoader? = null

    /**
     * With skipClear false, the metrics restart from unknown. With skipClear true, the old width
     * and height act as floors. The snapshot taken here feeds both the floors and the change
     * checks.
     */
    fun renderText(next: String, skipClear: Boolean) {
        val rich = engine
        val oldContentWidthKnown = contentWidthKnown
        val oldContentWidthPx = contentWidthPx
        val oldContentHeightKnown = contentHeightKnown
        val oldContentHeightPx = contentHeightPx
        if (!skipClear) {
            contentWidthKnown = false
            contentWidthPx = 0
            contentHeightKnown = false
            contentHeightPx = 0
        }
        // Marked as rendered only when there is an engine and the text is non-empty.
        hasRenderedContent = rich != null && next.isNotEmpty()
        updatingContent = true
        // updatingContent is reset in finally, so an exception from setContent cannot leave size
        // callbacks blocked.
        try {
            rich?.setContent(next)
        } finally {
            updatingContent = false
        }
        // Width and height are read back by getter name right after setContent. A missing getter
        // counts as 0.
        val reportedWidth = rich?.let {
            ReflectUtils.invokeByName(it.viewClass, it.view, "getContentWidthPx")?.let { value -> ReflectUtils.toIntValue(value) }
        } ?: 0
        val reportedHeight = rich?.let {
            ReflectUtils.invokeByName(it.viewClass, it.view, "getContentHeightPx")?.let { value -> ReflectUtils.toIntValue(value) }
        } ?: 0
        var heightChanged = updateContentMetrics(reportedWidth, reportedHeight)
        // If the first read was rejected, for example a zero height with non-blank text, the
        // height is read once more. It is accepted when positive or when the text is blank.
        if (!contentHeightKnown) {
            val currentHeight =
                engine?.let {
                    ReflectUtils.invokeByName(it.viewClass, it.view, "getContentHeightPx")?.let { value -> ReflectUtils.toIntValue(value) }
                }
            if (currentHeight != null && (currentHeight > 0 || next.isBlank())) {
                val width = engine?.let {
                    ReflectUtils.invokeByName(it.viewClass, it.view, "getContentWidthPx")?.let { value -> ReflectUtils.toIntValue(value) }
                } ?: 0
                if (updateContentMetrics(width, currentHeight)) {
                    heightChanged = true
                }
            }
        }

        // When the presentation is preserved, the content must not shrink. Example: old height 400
        // and new report 350 keeps 400.
        if (skipClear && fitToWidth && contentWidthPx < oldContentWidthPx) {
            contentWidthPx = oldContentWidthPx
            contentWidthKnown = oldContentWidthKnown
        }
        if (skipClear && contentHeightPx < oldContentHeightPx) {
            contentHeightPx = oldContentHeightPx
            contentHeightKnown = true
        }
        // True whenever the height was unknown before this render, even if the value matches.
        val heightMeasuredChanged = !(oldContentHeightKnown && contentHeightPx == oldContentHeightPx)
        val contentWidthChanged = fitToWidth && (!oldContentWidthKnown || contentWidthPx != oldContentWidthPx)
        // A full render always relays out. A preserved render relays out only when some metric
        // changed.
        if (!skipClear || heightChanged || heightMeasuredChanged || contentWidthChanged) {
            layoutContent()
        }
        if (skipClear && rich != null) {
            rich.refreshPresentation()
        }
        // Recorded last, so updateText compares against text that was actually handed to the
        // engine.
        renderedText = next
    }

    fun toLineHeight(value: UniCSSUnitValue): LineHeightValue? {
        // Unit codes follow the setFontSize note. Number, percent, em and rem become multipliers,
        // with rem treated like em. px and rpx become absolute sizes. Any other unit yields null.
        return when (value.unit) {
            // number
            0 -> {
                val number = value.value.toNonNegativeFloat() ?: return null
                LineHeightValue(number, true)
            }

            // percent
            4 -> {
                val number = value.value.toNonNegativeFloat() ?: return null
                // Example: 50 percent gives a multiplier of 0.5.
                LineHeightValue(number / 100f, true)
            }

            // em, rem
            5, 6 -> {
                val number = value.value.toNonNegativeFloat() ?: return null
                LineHeightValue(number, true)
            }

            // px
            2 -> {
                val raw = value.value.toNonNegativeFloat() ?: return null
                LineHeightValue(raw, false)
            }

            // rpx
            3 -> {
                // The conversion runs first, and a negative or non-finite input then discards its
                // result.
                val raw = ValueHelper.value2dip(ValueHelper.rpx2px(value.value, 750f))
                LineHeightValue(raw, false).takeIf { value.value.toNonNegativeFloat() != null }
            }

            else -> null
        }
    }

    /**
     * Rejects NaN, both infinities and negatives. As a member extension, it is usable only inside
     * this class.
     */
    fun Float.toNonNegativeFloat(): Float? {
        return takeIf { !it.isNaN() && !it.isInfinite() && it >= 0f }
    }

    /**
     * Strips outer whitespace and one matching pair of quotes. Example: "' A '" gives A, "''"
     * gives null and an unmatched "'A" is kept as is.
     */
    fun trimQuotes(value: String): String? {
        val text = value.trim()
        if (text.isEmpty()) {
            return null
        }
        if (text.length >= 2) {
            val first = text.first()
            val last = text.last()
            if ((first == '\'' && last == '\'') || (first == '"' && last == '"')) {
                val inner = text.substring(1, text.length - 1).trim()
                return inner.takeIf { it.isNotEmpty() }
            }
        }
        return text
    }

    /**
     * The view itself is the native view handed to the host.
     */
    override val androidView: View
        get() = this

    override val isRealNativeView: Boolean
        get() = true

    companion object {
        const val DEFAULT_INDEX = 0
    }
}
