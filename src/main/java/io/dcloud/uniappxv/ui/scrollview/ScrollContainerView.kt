/*
 * Runs a native scroll container that keeps one content child and routes all add and remove calls
 * into it, sizing that child from the scroll content size, widened by tracked rich-text bounds and
 * by the frame. Touch, key, generic-motion and nested-scroll input is gated by scrollable and
 * userScrollEnabled. scrollNestingDepth holds finishScrollSession back until the outermost handler
 * returns. Programmatic scrolls bump scrollSessionId and are posted, or animated with a
 * ValueAnimator whose frames are applied in computeScroll, or briefly deferred while the content
 * grows. onScrollChanged drives sticky headers, scroll and edge events, and rich-text viewport
 * updates.
 */
package io.dcloud.uniappxv.ui.scrollview

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import io.dcloud.uniappxv.BaseScrollContainer
import io.dcloud.uniappxv.ChildViewportListener
import io.dcloud.uniappxv.DeferredScroll
import io.dcloud.uniappxv.EdgeEventDispatcher
import io.dcloud.uniappxv.LayoutHost
import io.dcloud.uniappxv.LayoutSize
import io.dcloud.uniappxv.NestedScrollHost
import io.dcloud.uniappxv.OverflowHost
import io.dcloud.uniappxv.ParentNestedScrollListener
import io.dcloud.uniappxv.ParentView
import io.dcloud.uniappxv.PendingProgrammaticScrollFrame
import io.dcloud.uniappxv.ReflectUtils
import io.dcloud.uniappxv.RenderInsets
import io.dcloud.uniappxv.RichTextView
import io.dcloud.uniappxv.ScrollAnimatorListener
import io.dcloud.uniappxv.ScrollBehavior
import io.dcloud.uniappxv.ScrollConstants
import io.dcloud.uniappxv.ScrollMetricsHost
import io.dcloud.uniappxv.ScrollableViewHost
import io.dcloud.uniappxv.StickyHeader
import io.dcloud.uniappxv.StickyHeaderContent
import io.dcloud.uniappxv.StickyHeaderManager
import io.dcloud.uniappxv.StickyHeaderProvider
import io.dcloud.uniappxv.TransformAware
import io.dcloud.uniappxv.TransformSpec
import io.dcloud.uniappxv.UniScrollView
import io.dcloud.uniappxv.bridge.CEventManager
import io.dcloud.uniappxv.runtime.UniScrollViewElementImpl
import io.dcloud.uniappxv.ui.ScrollContentContainer
import io.dcloud.uniappxv.utils.ValueHelper
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round
import kotlin.math.roundToInt

/**
 * scrollDirection selects the axes: 0 disables scrolling, 1 lets the content grow vertically, 2
 * horizontally and 3 both, as set up in setScrollDirection.
 */
class ScrollContainerView : BaseScrollContainer, ScrollBehavior, OverflowHost, TransformAware, ScrollMetricsHost,
    NestedScrollHost, ScrollableViewHost {
    /**
     * Threshold in pixels for the top and left edge events. A scroll offset at or below it counts
     * as being at that edge.
     */
    private var upperLengthPx: Float = ScrollConstants.DEFAULT_UPPER_LENGTH
    /**
     * Threshold in pixels for the bottom and right edge events, compared with the distance that
     * still remains to the content end.
     */
    private var lowerLengthPx: Float = ScrollConstants.DEFAULT_LOWER_LENGTH
    /**
     * Edge flags that only let an edge event fire when the offset enters a threshold; they are
     * cleared when it leaves. They start true, so no event fires until the view has first moved
     * away from an edge.
     */
    var atTop = true
    var atBottom = true
    var atLeft = true
    var atRight = true

    override var scrollable: Boolean = true

    /**
     * Turning this off outside any input handler ends the session at once; inside a handler
     * (scrollNestingDepth > 0) the outermost handler's finally block does it.
     */
    var userScrollEnabled: Boolean = true
        set(value) {
            if (field != value) {
                field = value
                if (!value && scrollNestingDepth == 0) {
                    finishScrollSession()
                }
            }
        }

    val edgeEventDispatcher = EdgeEventDispatcher(this)

    /**
     * The single real child of this view. The constructor adds it at index 0, and every
     * addView/removeView overload forwards to it instead of this ViewGroup.
     */
    val contentContainer = ScrollContentContainer(context)

    /**
     * Size and position reported by the layout engine for the scrollable content. Until it is set,
     * relayoutContent and the content maxima in canScrollTo do nothing or treat the range as 0.
     */
    private var scrollContentSize: LayoutSize? = null
    val renderInsets = RenderInsets()
    /**
     * Frame assigned by the layout engine. When it is non-null it overrides measurement in
     * onMeasure and serves as the frame size in the content calculations.
     */
    private var layoutSize: LayoutSize? = null

    /**
     * Bounds of each tracked rich-text view in contentContainer coordinates. Keys are weak, so the
     * map does not keep views alive; every value extends the content size in relayoutContent.
     */
    val childRects = WeakHashMap<RichTextView, Rect>()
    var scrollAnimator: ValueAnimator? = null
    /**
     * Target of the next animation frame, applied and cleared in computeScroll; a new frame
     * replaces an unapplied one.
     */
    var pendingScrollTask: PendingProgrammaticScrollFrame? = null

    // Scroll position the current programmatic animation started from
    var animStartX: Int = 0
    var animStartY: Int = 0

    /**
     * Set by every scroll change and cleared by dispatchScrollEndEvents, so a series of changes
     * produces one scrollend.
     */
    var scrollEndPending = false
    /**
     * Long.MIN_VALUE ensures the first ACTION_DOWN is always recorded. The same down event can
     * reach several handlers, and it must only be handled once.
     */
    var lastDownTime = Long.MIN_VALUE
    /**
     * Token for programmatic scroll work. Each new scroll, touch-down or cancel increments it, and
     * every posted or animated step compares its captured id and quits when the id is stale.
     */
    var scrollSessionId = 0

    /**
     * A programmatic scroll waiting for the content to grow; created in tryScrollTo and retried or
     * expired by the companion helpers.
     */
    var deferredScroll: DeferredScroll? = null

    private var scrollDirection: Int = 1

    /**
     * Int.MIN_VALUE means no overflow was set; getResolvedOverflow then reports 1. setOverflow
     * otherwise only stores 0 or 1.
     */
    private var overflow: Int = Int.MIN_VALUE

    private var weakOverflowChildren: List<WeakReference<ViewGroup>>? = null
    private var hasLocalOverflowClipRef: Boolean = false
    private var pendingOverflowSync: Boolean = false
    private var registeredOverflowParent: WeakReference<ViewGroup>? = null
    private var registeredOverflowAncestorTail: WeakReference<ViewGroup>? = null

    var parentNestedScrollListener: ParentNestedScrollListener? = null

    var stickyHeaderController: StickyHeaderManager? = null

    private var transformSpec: TransformSpec? = null
    private var skewMatrix: Matrix? = null
    private var zIndex: Int = 0

    private var parentView: ParentView? = null
    private var realParentView: ViewGroup? = null

    /**
     * Depth of nested input or computeScroll calls now on the stack; finishScrollSession is only
     * run when it drops back to 0.
     */
    var scrollNestingDepth = 0

    /**
     * True once a fling has done its own paging snap, so the ACTION_UP handled in onTouchEvent
     * does not snap a second time.
     */
    var flingSnapped: Boolean = false

    private var scrollAssociativeContainer: Int = 0
    var pagingEnabled: Boolean = false

    /**
     * Offsets when the current touch began; snapScrollOffset steps one page from these when
     * flinging.
     */
    var downScrollX = 0
    var downScrollY = 0

    /**
     * Session id of an active paging snap. finishScrollSession only cancels that animation while
     * this still equals scrollSessionId.
     */
    var pendingPagingToken: Int? = null

    private var fixed: Boolean = false

    constructor(context: Context) : super(context) {
        // Default content params fit vertical scrolling (full width, height wraps content);
        // setScrollDirection replaces them.
        val lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY

        // Calls the framework's scrollbar initialisation via reflection with a null TypedArray, so
        // scrollbars can be drawn without XML attributes. Any failure is printed and construction
        // goes on.
        try {
            val m = View::class.java.getDeclaredMethod(
                "initializeScrollbars", TypedArray::class.java
            )
            m.setAccessible(true)
            m.invoke(this, *arrayOf<Any?>(null))
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // super.addView is used because this class's own addView overloads forward to
        // contentContainer, which would add the container to itself.
        super.addView(contentContainer, 0, lp)

        setOnScrollEndListener(this)
    }

    fun finishScrollSession() {
        // Only a paging snap started for the current session is cancelled. Bumping the session id
        // invalidates its posted and animated steps, and cancelAnimations(true) reports the offset
        // change from the animation start.
        val token = pendingPagingToken
        if (token != null && token == scrollSessionId) {
            pendingPagingToken = null
            deferredScroll = null
            scrollSessionId++
            cancelAnimations(true)
        }
        // Fling, drag and fling tracking are reset in every case, so scrolling stops as soon as
        // user scrolling is disabled.
        BaseScrollContainer.abortFling(this)
        resetDragState()
        resetFlingState()
    }

    fun dispatchScrollEndEvents() {
        // No-op unless a scroll change has happened since the last dispatch, which prevents
        // duplicate scrollend events.
        if (!scrollEndPending) return
        scrollEndPending = false
        val currentX = scrollX
        val currentY = scrollY
        val listeners = edgeEventDispatcher.listeners
        val size = listeners.value.size
        // Each listener with a host view that declares a scrollend handler gets the event with
        // zero deltas. A Kotlin event object is built only if a Kotlin listener for it exists.
        for (index in 0 until size) {
            val scrollView = listeners.value[index] as UniScrollView
            if (scrollView.hostView != null && scrollView.element?.containsEvent("scrollend") == true) {
                val element = scrollView.element as? UniScrollViewElementImpl ?: continue
                val data = scrollView.createScrollEventData(currentX, currentY, 0, 0)
                val event = if (scrollView.element?.containsKotlinEvent("scrollend") == true) {
                    scrollView.createScrollEvent(currentX, currentY, 0, 0, "scrollend")
                } else null
                element.dispatchScrollEventRaw(101, data.scrollLeft, data.scrollTop, data.scrollWidth, data.scrollHeight, data.deltaX, data.deltaY, event)
            }
        }
    }

    override fun insertChild(child: LayoutHost, index: Int) {
        contentContainer.insertChild(child, index)
    }

    override fun addView(child: View) {
        contentContainer.addView(child)
    }

    override fun hasRenderInsets(): Boolean {
        return getRenderInsetLeft() != 0 || getRenderInsetTop() != 0 || getRenderInsetRight() != 0 ||
            getRenderInsetBottom() != 0
    }

    /**
     * The depth counter covers programmatic frames too, so disabling user scrolling from a scroll
     * callback is deferred until this frame is done.
     */
    override fun computeScroll() {
        scrollNestingDepth++
        try {
            super.computeScroll()
            executePendingFrameScroll()
        } finally {
            scrollNestingDepth--
            if (scrollNestingDepth == 0 && !this.userScrollEnabled) {
                finishScrollSession()
            }
        }
    }

    /**
     * Applies one frame queued by scheduleFrameScroll. The session is checked again after
     * scrollTo, because the listeners fired by the scroll change may start a new session, and the
     * stale callback must then not run.
     */
    private fun executePendingFrameScroll() {
        val pending = pendingScrollTask ?: return
        pendingScrollTask = null
        if (pending.sessionId != scrollSessionId) return
        scrollTo(pending.x, pending.y)
        if (pending.sessionId != scrollSessionId) return
        pending.callback?.invoke()
    }

    override fun updateOverflowClip(group: ViewGroup) {
        val needsClip = needsOverflowClip()
        val needsTransform = needsTransformSync()
        // When both are needed, the clip is applied before the transform is synced.
        if (needsClip && needsTransform) {
            applyOverflowClip(group)
            syncTransform()
        } else if (needsClip) {
            applyOverflowClip(group)
        } else if (needsTransform) {
            syncTransform()
        }
    }

    /**
     * Clears both parent links so this view no longer refers to them once destroyed.
     */
    override fun destroy() {
        setParentView(null)
        setRealParentView(null)
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Without an overflow clip, drawing is plain. With one, children draw inside the clip, and
        // the canvas is restored in finally even if drawing throws; -1 from clipOverflow means
        // nothing was saved.
        if (!shouldClipOverflow(getImplView())) {
            super.dispatchDraw(canvas)
            return
        }
        super<OverflowHost>.prepareOverflowClip()
        val clipCount = super<OverflowHost>.clipOverflow(canvas)
        try {
            super.dispatchDraw(canvas)
        } finally {
            if (clipCount != -1) canvas.restoreToCount(clipCount)
        }
    }

    override fun draw(canvas: Canvas) {
        // The skew is concatenated before super.draw, so the background, scrollbars and children
        // are all drawn skewed; overflow mode is re-applied first.
        val skewMatrix = getSkewMatrix()
        if (skewMatrix != null) {
            applyOverflowMode(getOverflow())
            canvas.concat(skewMatrix)
        }
        super.draw(canvas)
    }

    /**
     * Snaps only the scrolling axis and keeps the other offset: direction 1 keeps scrollX, 2 keeps
     * scrollY. The page size is the inner width or height after padding. autoPageAlign marks the
     * 300 ms animation as a paging snap that finishScrollSession can cancel.
     */
    fun animateSnap(velocityX: Int, velocityY: Int) {
        scrollToInternal(
            if (scrollDirection == 1) scrollX
            else snapScrollOffset(scrollX, downScrollX, width - paddingLeft - paddingRight, velocityX),
            if (scrollDirection == 2) scrollY
            else snapScrollOffset(scrollY, downScrollY, height - paddingTop - paddingBottom, velocityY),
            false,
            300L,
            null,
            autoPageAlign = true
        )
    }

    override fun isScrollViewGroup(child: ViewGroup): Boolean = child is ScrollContainerView

    /**
     * Called from intercept, touch and scroll-touch handling. The downTime check makes the first
     * of them win for a given gesture. A new touch invalidates pending programmatic scrolls and
     * reports the jump back from any interrupted animation.
     */
    fun recordDownPosition(ev: MotionEvent) {
        if (ev.actionMasked != MotionEvent.ACTION_DOWN || ev.downTime == lastDownTime) return
        lastDownTime = ev.downTime
        downScrollX = scrollX
        downScrollY = scrollY
        flingSnapped = false
        deferredScroll = null
        scrollSessionId++
        cancelAnimations(true)
    }

    /**
     * Edge effect type 1 stands for Android-style overscroll; setAndroidOverscroll writes 1 or 0.
     */
    override fun getAndroidOverscroll(): Boolean = getEdgeEffectType() == 1

    override fun getBouncesEnabled(): Boolean = getScrollerView().overScrollMode != View.OVER_SCROLL_NEVER

    override fun getChildren(): List<LayoutHost> {
        return contentContainer.getChildren()
    }

    override fun getHasLocalOverflowClipRef(): Boolean = hasLocalOverflowClipRef

    override fun getLayoutSize(): LayoutSize? {
        return layoutSize
    }

    override fun getLowerLengthPx(): Float = lowerLengthPx

    override fun getOverflow(): Int = overflow

    override fun getParentView(): ParentView? = parentView

    override fun getPendingOverflowSync(): Boolean = pendingOverflowSync

    override fun getRealParentView(): ViewGroup? = realParentView

    override fun getRegisteredOverflowAncestorTail(): WeakReference<ViewGroup>? = registeredOverflowAncestorTail

    override fun getRegisteredOverflowParent(): WeakReference<ViewGroup>? = registeredOverflowParent

    override fun getRenderInsetBottom(): Int {
        return renderInsets.bottom
    }

    override fun getRenderInsetLeft(): Int {
        return renderInsets.left
    }

    override fun getRenderInsetRight(): Int {
        return renderInsets.right
    }

    override fun getRenderInsetTop(): Int {
        return renderInsets.top
    }

    override fun getRenderNodeCount(): Int = contentContainer.getRenderNodeCount()

    /**
     * Unset overflow (Int.MIN_VALUE) resolves to 1, which equals the value setOverflow stores for
     * any nonzero input.
     */
    override fun getResolvedOverflow(): Int {
        if (getOverflow() == Int.MIN_VALUE) {
            return 1
        }
        return getOverflow()
    }

    override fun getScrollAssociativeContainer(): Int = scrollAssociativeContainer

    override fun getScrollDirectionValue(): Int = scrollDirection

    /**
     * Scroll sizes come from the scroll range computations, not from scrollContentSize directly.
     */
    override fun getScrollHeight(): Int {
        return computeVerticalScrollRange()
    }

    override fun getScrollWidth(): Int {
        return computeHorizontalScrollRange()
    }

    override fun getSkewMatrix(): Matrix? = skewMatrix

    override fun getTransform(): TransformSpec = getTransformSpec()

    /**
     * Creates and caches a spec on first access, so callers can change it without a null check.
     */
    override fun getTransformSpec(): TransformSpec {
        var spec = this.transformSpec
        if (spec == null) {
            spec = TransformSpec()
            this.transformSpec = spec
        }
        return spec
    }

    override fun getUpperLengthPx(): Float = upperLengthPx

    override fun getWeakOverflowChildren(): List<WeakReference<ViewGroup>>? = weakOverflowChildren

    override fun getZIndex(): Int = zIndex

    override fun isFixed(): Boolean = fixed

    override fun hasExplicitOverflow(): Boolean = getOverflow() != Int.MIN_VALUE

    override fun invalidateContent() {
        contentContainer.invalidate()
    }

    /**
     * Direction 3 reports enabled only if both scrollbars are enabled; 0 and unknown values report
     * false.
     */
    override fun isScrollIndicatorEnabled(): Boolean = when (scrollDirection) {
        1 -> isVerticalScrollBarEnabled
        2 -> isHorizontalScrollBarEnabled
        3 -> isVerticalScrollBarEnabled && isHorizontalScrollBarEnabled
        else -> false
    }

    /**
     * Like the other input handlers, returns false without consuming input while user scrolling is
     * off, and wraps the call in the depth counter.
     */
    override fun onGenericMotionEvent(ev: MotionEvent): Boolean {
        if (!userScrollEnabled) return false
        scrollNestingDepth++
        try {
            return super.onGenericMotionEvent(ev)
        } finally {
            scrollNestingDepth--
            if (scrollNestingDepth == 0 && !userScrollEnabled) {
                finishScrollSession()
            }
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (!userScrollEnabled) return false
        scrollNestingDepth++
        try {
            recordDownPosition(ev)
            return super.onInterceptTouchEvent(ev)
        } finally {
            scrollNestingDepth--
            if (scrollNestingDepth == 0 && !userScrollEnabled) {
                finishScrollSession()
            }
        }
    }

    /**
     * A frame from the layout engine wins over the parent's measure specs; without one, normal
     * FrameLayout-style measuring applies.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = layoutSize
        if (size != null) {
            setMeasuredDimension(
                View.MeasureSpec.makeMeasureSpec(size.width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size.height, View.MeasureSpec.EXACTLY)
            )
            return
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onNestedFling(target: View, velocityX: Float, velocityY: Float, consumed: Boolean): Boolean {
        if (!scrollable || !userScrollEnabled) return false
        return super.onNestedFling(target, velocityX, velocityY, consumed)
    }

    /**
     * Pre-fling is passed straight up to this view's own nested-scrolling parent, and this view
     * takes nothing for itself.
     */
    override fun onNestedPreFling(target: View, velocityX: Float, velocityY: Float): Boolean {
        if (!scrollable || !userScrollEnabled) return false
        return childHelper.dispatchNestedPreFling(velocityX, velocityY)
    }

    override fun onNestedPreScroll(target: View, dx: Int, dy: Int, consumed: IntArray, type: Int) {
        if (!scrollable || !userScrollEnabled) return
        // Let the parent listener consume the pre-scroll first
        val listener = parentNestedScrollListener
        // A parent listener can take the vertical pre-scroll first. Only if it declines does the
        // remainder go up the normal nested-scroll chain via childHelper.
        if (listener == null || !(listener as UniScrollView).interceptNestedPreScroll(target, dy, consumed)) {
            childHelper.dispatchNestedPreScroll(dx, dy, consumed, null, type)
        }
    }

    override fun onNestedScroll(
        target: View,
        dxConsumed: Int,
        dyConsumed: Int,
        dxUnconsumed: Int,
        dyUnconsumed: Int,
        type: Int,
        consumed: IntArray
    ) {
        if (!scrollable || !userScrollEnabled) return
        // Only the unconsumed remainder of the child's scroll is handled here; the consumed parts
        // are ignored.
        onNestedScrollInternal(dxUnconsumed, dyUnconsumed, type, consumed)
    }

    override fun onNestedScrollAccepted(child: View, target: View, axes: Int, type: Int) {
        // A nested touch drag starts a paging gesture just like a direct touch, so its start
        // offsets are recorded for the snap.
        if (type == ViewCompat.TYPE_TOUCH) {
            downScrollX = scrollX
            downScrollY = scrollY
            flingSnapped = false
        }
        super.onNestedScrollAccepted(child, target, axes, type)
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        // Non-scrollable containers send no scroll, edge or sticky-header updates at all, not even
        // the superclass handling.
        if (!scrollable) return
        super.onScrollChanged(l, t, oldl, oldt)

        if (scrollDirection == 1 || scrollDirection == 3) {
            val controller = stickyHeaderController
            if (controller != null) {
                // Positive when scrolling down, negative when scrolling up; it picks the update
                // order below.
                val direction = t - oldt
                val container = controller.container
                if (container != null) {
                    val scrollTop = controller.scrollView.scrollY
                    // Binary search for the first child that reaches the current scroll offset
                    var first = container.childCount - 1
                    var low = 0
                    while (true) {
                        if (low > first) {
                            if (first < 0) first = 0
                            break
                        }
                        val mid = (low + first) / 2
                        val child = container.getChildAt(mid)
                        if (child.top > scrollTop) {
                            first = mid - 1
                            continue
                        }
                        if (child.bottom >= scrollTop) {
                            first = mid
                            break
                        }
                        low = mid + 1
                    }
                    // Find the end of the children that fit in the viewport
                    val viewportHeight = controller.scrollView.height
                    val childCount = container.childCount
                    var accumulated = 0
                    // end becomes the index of the child whose height makes the running total
                    // exceed the viewport, or childCount. Example: children 100 px tall, viewport
                    // 250, first = 2: totals 100, 200, then 300 at index 4, so end = 4.
                    var end = first
                    while (true) {
                        if (end >= childCount) {
                            end = container.childCount
                            break
                        }
                        accumulated += container.getChildAt(end).height
                        if (accumulated > viewportHeight) break
                        end++
                    }
                    // Positive when fewer children are in view than after the last scroll; those
                    // trailing headers are restored when scrolling up.
                    val shrink = controller.lastVisibleEnd - end
                    controller.lastVisibleEnd = end
                    if (direction >= 0) {
                        // Scrolling down updates headers from first up to end - 1 in ascending
                        // order.
                        for (index in first until end) {
                            controller.updateHeader(index, first, direction, scrollTop)
                        }
                    } else {
                        if (shrink > 0) {
                            // Starts at the previous lastVisibleEnd and walks down to end
                            // inclusive. Any sticking header in that range gets its push-up
                            // partner restored first, then the header itself.
                            var index = shrink + end
                            if (end <= index) {
                                while (true) {
                                    val child = container.getChildAt(index)
                                    var header: StickyHeaderContent? = child as? StickyHeader
                                    if (header == null) {
                                        header = (child as? StickyHeaderProvider)?.stickyHeaderView
                                    }
                                    if (header != null) {
                                        val sticky = header as StickyHeader
                                        if (sticky.isSticking) {
                                            if (sticky.pushUpStickyHeader != null) {
                                                controller.restorePushUpHeader(sticky.pushUpStickyHeader!!)
                                                sticky.pushUpStickyHeader = null
                                            }
                                            controller.restoreStickyHeader(header)
                                        }
                                    }
                                    if (index == end) break
                                    index--
                                }
                            }
                        }
                        // Scrolling up updates headers in descending order from end down to first,
                        // both included.
                        if (first <= end) {
                            while (true) {
                                controller.updateHeader(end, first, direction, scrollTop)
                                if (end == first) break
                                end--
                            }
                        }
                    }
                }
            }
        }

        val listeners = edgeEventDispatcher.listeners
        val size = listeners.value.size
        for (index in 0 until size) {
            // Deltas are old minus new, so scrolling down from 100 to 130 gives dy = -30.
            val dx = oldl - l
            val dy = oldt - t
            val scrollView = listeners.value[index] as UniScrollView
            // Every listener's cached dip offsets are updated, whether or not it handles the
            // scroll event.
            scrollView.scrollLeftDip = ValueHelper.value2dip(l)
            scrollView.scrollTopDip = ValueHelper.value2dip(t)
            if (scrollView.hostView != null && scrollView.element?.containsEvent("scroll") == true) {
                val element = scrollView.element as? UniScrollViewElementImpl
                if (element != null) {
                    val data = scrollView.createScrollEventData(l, t, dx, dy)
                    val hasElementEventListener = CEventManager.hasElementEventListener(element, 100)
                    val event = if (scrollView.element?.containsKotlinEvent("scroll") == true) {
                        scrollView.createScrollEvent(l, t, dx, dy, "scroll")
                    } else null
                    // The native-side event is only sent if a listener is registered there; the
                    // Kotlin dispatch always runs, with a null event when no Kotlin handler
                    // exists.
                    if (hasElementEventListener) {
                        element.dispatchScrollEventToC(100, data.scrollLeft, data.scrollTop, data.scrollWidth, data.scrollHeight, data.deltaX, data.deltaY)
                    }
                    element.dispatchScrollEventToKotlin(event)
                }
            }
        }
        scrollEndPending = true

        // The keys are copied first, since notifications and redraws could change the weak map
        // during iteration.
        for (view in childRects.keys.toList()) {
            val listener = view as? ChildViewportListener
            if (listener != null) {
                val engine = (listener as RichTextView).engine
                if (engine != null) {
                    ReflectUtils.invokeMethod(engine.target, engine.owner, "notifyExternalViewportChanged")
                }
            }
            view.postInvalidateOnAnimation()
        }

        // The content container is child 0; the edge checks below measure it against the frame.
        val contentChild = getChildAt(0) ?: return
        if (scrollDirection == 1 || scrollDirection == 3) {
            // at top
            if (t <= upperLengthPx && !atTop) {
                atTop = true
                edgeEventDispatcher.dispatchUpperEdge("top")
            } else if (t > upperLengthPx) {
                atTop = false
            }

            // at bottom
            val dropHeight = contentChild.bottom - (height + t)
            val bottomDistance = (paddingBottom + dropHeight).toFloat()
            if (bottomDistance <= lowerLengthPx && !atBottom) {
                atBottom = true
                edgeEventDispatcher.dispatchLowerEdge("bottom")
            } else if (bottomDistance > lowerLengthPx) {
                atBottom = false
            }
        }

        if (scrollDirection == 2 || scrollDirection == 3) {
            // at left
            if (l <= upperLengthPx && !atLeft) {
                atLeft = true
                edgeEventDispatcher.dispatchUpperEdge("left")
            } else if (l > upperLengthPx) {
                atLeft = false
            }

            // at right
            val rightOverhang = contentChild.right - (width + l)
            val rightDistance = (paddingRight + rightOverhang).toFloat()
            if (rightDistance <= lowerLengthPx && !atRight) {
                atRight = true
                edgeEventDispatcher.dispatchLowerEdge("right")
                // The right-edge branch returns straight after dispatching; nothing follows it in
                // this method.
                return
            }
            if (rightDistance > lowerLengthPx) {
                atRight = false
            }
        }
    }

    override fun onStartNestedScroll(child: View, target: View, axes: Int, type: Int): Boolean {
        if (!scrollable) return false
        if (!userScrollEnabled) return false
        val listener = parentNestedScrollListener
        // A vertical nested scroll from a child ScrollContainerView with associative container 1
        // is accepted when the listener's nestedScrollMode is 1, even if this view does not scroll
        // vertically.
        if (listener != null && (listener as UniScrollView).nestedScrollMode == 1 &&
            (axes and View.SCROLL_AXIS_VERTICAL) != 0 && target is ScrollContainerView &&
            target.getScrollAssociativeContainer() == 1
        ) {
            return true
        }

        // Otherwise the child's axes must overlap with the axes this view scrolls on.
        if ((getSupportedScrollAxes() and axes) != 0) {
            return true
        }

        return false
    }

    /**
     * isBeingDragged is read before super.onTouchEvent, which may clear it on ACTION_UP. A paging
     * drag that ends without a fling snaps to the nearest page. A fling sets flingSnapped in
     * flingWithVelocity and does its own snap.
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (!userScrollEnabled) return false
        scrollNestingDepth++
        try {
            recordDownPosition(ev)
            val wasDragging = isBeingDragged
            val result = super.onTouchEvent(ev)
            // userScrollEnabled is checked again because a touch callback may have disabled it
            // during super.onTouchEvent.
            if (userScrollEnabled && pagingEnabled && wasDragging && ev.actionMasked == MotionEvent.ACTION_UP && !flingSnapped) {
                animateSnap(0, 0)
            }
            return result
        } finally {
            scrollNestingDepth--
            if (scrollNestingDepth == 0 && !userScrollEnabled) {
                finishScrollSession()
            }
        }
    }

    override fun removeAllViews() {
        contentContainer.removeAllViews()
    }

    override fun removeView(view: View) {
        contentContainer.removeView(view)
    }

    override fun removeViewAt(index: Int) {
        contentContainer.removeViewAt(index)
    }

    override fun setActiveOverflowTouchTarget(target: ViewGroup?) {
        super<OverflowHost>.setActiveOverflowTouchTarget(target)
    }

    override fun setAndroidOverscroll(enabled: Boolean) {
        setEdgeEffectType(if (enabled) 1 else 0)
    }

    override fun setBounces(enabled: Boolean) {
        super<ScrollBehavior>.setBounces(enabled)
    }

    override fun setFixed(fixed: Boolean) {
        this.fixed = fixed
    }

    override fun setHasLocalOverflowClipRef(value: Boolean) {
        hasLocalOverflowClipRef = value
    }

    /**
     * Measured size is only reset when width or height actually changed; layout runs every time so
     * position changes also apply.
     */
    override fun setLayoutSize(size: LayoutSize) {
        val old = layoutSize
        val changed = !(old != null && size.height == old.height && size.width == old.width)
        layoutSize = size
        if (changed) {
            setMeasuredDimension(
                View.resolveSizeAndState(size.width, 0, 0), View.resolveSizeAndState(size.height, 0, 0)
            )
        }
        layout(size.x, size.y, size.x + size.width, size.y + size.height)
    }

    override fun setLowerLength(px: Float) {
        lowerLengthPx = ValueHelper.value2px(px)
    }

    override fun setOverflow(value: Int) {
        // Any nonzero value is stored as 1, so 5 and 1 count as the same and a repeat call does
        // not re-apply the mode.
        val normalized = if (value == Int.MIN_VALUE) Int.MIN_VALUE else if (value != 0) 1 else 0
        if (overflow == normalized) return
        overflow = normalized
        applyOverflowMode(normalized)
    }

    override fun setParentNestedScrollListener(listener: ParentNestedScrollListener?) {
        this.parentNestedScrollListener = listener
    }

    override fun setParentView(view: ParentView?) {
        this.parentView = view
    }

    override fun setPendingOverflowSync(value: Boolean) {
        pendingOverflowSync = value
    }

    override fun setRealParentView(view: ViewGroup?) {
        this.realParentView = view
    }

    override fun setRegisteredOverflowAncestorTail(reference: WeakReference<ViewGroup>?) {
        registeredOverflowAncestorTail = reference
    }

    override fun setRegisteredOverflowParent(reference: WeakReference<ViewGroup>?) {
        registeredOverflowParent = reference
    }

    override fun setRenderNodeCount(count: Int) {
        contentContainer.setRenderNodeCount(count)
    }

    override fun setScrollAssociativeContainer(value: Int) {
        scrollAssociativeContainer = value
    }

    override fun setScrollContentSize(size: LayoutSize) {
        // Same width and height returns early even if x or y changed, since the content layout
        // below only depends on the size here.
        if (scrollContentSize?.width == size.width && scrollContentSize?.height == size.height) return
        scrollContentSize = size
        relayoutContent()
    }

    override fun setScrollDirection(direction: Int) {
        val changed = scrollDirection != direction
        scrollDirection = direction
        // Derived first from any direction, so values outside 0 to 3 leave scrollable true and
        // keep the old content params.
        scrollable = direction != 0
        setScrollOrientation(direction)
        val params = contentContainer.layoutParams as? FrameLayout.LayoutParams
            ?: FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        when (direction) {
            0 -> {
                params.width = ViewGroup.LayoutParams.MATCH_PARENT
                params.height = ViewGroup.LayoutParams.MATCH_PARENT
                scrollable = false
            }

            1 -> {
                params.width = ViewGroup.LayoutParams.MATCH_PARENT
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                scrollable = true
            }

            2 -> {
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT
                params.height = ViewGroup.LayoutParams.MATCH_PARENT
                scrollable = true
            }

            3 -> {
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                scrollable = true
            }
        }
        contentContainer.layoutParams = params
        contentContainer.requestLayout()
        // Tracked rich-text views that follow the viewport are refreshed only on a real change of
        // direction.
        if (changed) {
            for (view in childRects.keys.toList()) {
                val listener = view as? ChildViewportListener
                if (listener != null) {
                    val richText = listener as RichTextView
                    if (richText.isViewportTracking()) {
                        richText.refreshViewport()
                    }
                }
            }
        }
    }

    override fun setSkewMatrix(matrix: Matrix?) {
        this.skewMatrix = matrix
    }

    override fun setTransformSpec(spec: TransformSpec) {
        this.transformSpec = spec
    }

    override fun setUpperLength(px: Float) {
        upperLengthPx = ValueHelper.value2px(px)
    }

    override fun setWeakOverflowChildren(list: List<WeakReference<ViewGroup>>?) {
        weakOverflowChildren = list
    }

    override fun setZIndex(zIndex: Int) {
        this.zIndex = zIndex
    }

    /**
     * Content size is the maximum of the reported scroll content size, the far edges of all
     * tracked rich-text rects, and the frame. Example: content 1000x2000, a rect bottom of 2300,
     * frame 400x800 give 1000x2300. Render insets shift the origin.
     */
    fun relayoutContent() {
        val size = scrollContentSize ?: return
        var maxR = size.width
        var maxB = size.height
        for (rect in childRects.values) {
            maxR = max(maxR, rect.right)
            maxB = max(maxB, rect.bottom)
        }
        // Frame falls back from layoutSize to the current size, then to the measured size; 0 means
        // unknown, and then the frame does not widen the content.
        val frameW = layoutSize?.width ?: width.takeIf { it > 0 } ?: measuredWidth
        val frameH = layoutSize?.height ?: height.takeIf { it > 0 } ?: measuredHeight

        val finalW = if (frameW > 0) max(maxR, frameW) else maxR
        val finalH = if (frameH > 0) max(maxB, frameH) else maxB

        val finalScrollSize = LayoutSize(size.x + renderInsets.left, size.y + renderInsets.top, finalW, finalH)
        contentContainer.setPadding(0, 0, 0, 0)
        contentContainer.setLayoutSize(finalScrollSize)

        val oldX = scrollX
        val oldY = scrollY
        // The current offset is re-applied against the resized content, then the change from the
        // old offset is reported.
        scrollTo(scrollX, scrollY)
        notifyScrollFrom(oldX, oldY)

        // Each relayout gives a deferred scroll another chance, after this layout pass has
        // finished.
        if (deferredScroll != null) {
            post { checkDeferredScroll(this) }
        }
    }

    /**
     * Ignored when vertical scrolling is off. Any deferred, animated or flinging scroll is
     * dropped, and the scroll runs posted, so it starts from the offset current at run time and
     * only if no newer session began.
     */
    override fun scrollVerticallyTo(y: Float, smooth: Boolean) {
        if (scrollDirection == 2 || scrollDirection == 0) return
        deferredScroll = null
        val sessionId = ++scrollSessionId
        pendingPagingToken = null
        cancelAnimations(false)
        BaseScrollContainer.abortFling(this)
        val targetY = y.roundToInt()
        post { scrollToYIfCurrent(sessionId, this, smooth, targetY, null) }
    }

    override fun addView(child: View, index: Int) {
        contentContainer.addView(child, index)
    }

    override fun addView(child: View, params: ViewGroup.LayoutParams) {
        contentContainer.addView(child, params)
    }

    override fun removeChildHost(child: LayoutHost): Boolean {
        return contentContainer.removeChildHost(child)
    }

    override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams) {
        contentContainer.addView(child, index, params)
    }

    override fun registerOverflowParent(group: ViewGroup) {
        linkOverflowParent(group)
        // A pending overflow sync is recorded only when overflow resolves to 0.
        setPendingOverflowSync(getResolvedOverflow() == 0)
    }

    /**
     * Returns true when a scroll to the target should wait for the content to grow: the target is
     * past the reachable maximum on a scrolling axis, not too far past the reported content, and
     * the view is within 2 px of that maximum.
     */
    fun canScrollTo(targetX: Int, targetY: Int): Boolean {
        val scrollSize = scrollContentSize
        val contentMaxX = if (scrollSize == null) 0 else {
            var cW = scrollSize.width
            for (rect in childRects.values) {
                cW = max(cW, rect.right)
            }
            val frameW = layoutSize?.width ?: width.takeIf { it > 0 } ?: measuredWidth
            val finalW = if (frameW > 0) max(cW, frameW) else cW
            max(0, finalW - frameW)
        }
        // contentMaxX and contentMaxY here are maximum scroll offsets, not sizes. For
        // example, if the content height is 3000, the frame is 800 and the target is 2500, the
        // maximum is 2200 and the excess is 300, which is within 1000. If scrollY is 2199, the
        // scroll is deferred. A target of 4000 has an excess of 1800, so it is not deferred.
        val contentMaxY = if (scrollContentSize == null) 0 else {
            var cH = scrollContentSize!!.height
            for (rect in childRects.values) {
                cH = max(cH, rect.bottom)
            }
            val frameH = layoutSize?.height ?: height.takeIf { it > 0 } ?: measuredHeight
            val finalH = if (frameH > 0) max(cH, frameH) else cH
            max(0, finalH - frameH)
        }
        // The reachable maximum comes from the measured content child plus margins minus the
        // padded frame, which can lag the reported content size until the next layout.
        val childW = if (childCount == 0) 0 else {
            val content = getChildAt(0)
            val lp = content.layoutParams as FrameLayout.LayoutParams
            content.measuredWidth + lp.leftMargin + lp.rightMargin
        }
        val effectiveMaxX = max(0, childW - (width - paddingLeft - paddingRight))
        val childH = if (childCount == 0) 0 else {
            val content = getChildAt(0)
            val lp = content.layoutParams as FrameLayout.LayoutParams
            content.measuredHeight + lp.topMargin + lp.bottomMargin
        }
        val effectiveMaxY = max(0, childH - (height - paddingTop - paddingBottom))

        val reachedX = if ((scrollDirection == 2 || scrollDirection == 3) && targetX > effectiveMaxX) {
            val excess = targetX - contentMaxX
            if (excess > 0) {
                val frameSizeW = layoutSize?.width ?: width.takeIf { it > 0 } ?: measuredWidth
                if (excess > max(frameSizeW, 1000)) false else abs(scrollX - effectiveMaxX) <= 2
            } else {
                abs(scrollX - effectiveMaxX) <= 2
            }
        } else false
        val reachedY = if ((scrollDirection == 1 || scrollDirection == 3) && targetY > effectiveMaxY) {
            val excess = targetY - contentMaxY
            if (excess > 0) {
                val frameSizeH = layoutSize?.height ?: height.takeIf { it > 0 } ?: measuredHeight
                if (excess > max(frameSizeH, 1000)) false else abs(scrollY - effectiveMaxY) <= 2
            } else {
                abs(scrollY - effectiveMaxY) <= 2
            }
        } else false

        return reachedX || reachedY
    }

    /**
     * Horizontal counterpart of scrollVerticallyTo; ignored when direction is 1 or 0.
     */
    override fun scrollHorizontallyTo(x: Float, smooth: Boolean) {
        if (scrollDirection == 1 || scrollDirection == 0) return
        deferredScroll = null
        val sessionId = ++scrollSessionId
        pendingPagingToken = null
        cancelAnimations(false)
        BaseScrollContainer.abortFling(this)
        val targetX = x.roundToInt()
        post { scrollToXIfCurrent(sessionId, this, smooth, targetX, null) }
    }

    /**
     * Duplicates are skipped, so a listener gets each event only once.
     */
    override fun addScrollListener(listener: UniScrollView) {
        val listeners = edgeEventDispatcher.listeners.value
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    /**
     * With paging on, a fling becomes a snap of one page in the velocity's direction. flingSnapped
     * is set so the following ACTION_UP does not snap again. When a parent listener exists, a
     * mostly vertical fling is passed to the enclosing scroll container instead of being performed
     * here.
     */
    override fun flingWithVelocity(velocityX: Int, velocityY: Int) {
        if (!scrollable || !userScrollEnabled) return
        if (pagingEnabled) {
            flingSnapped = true
            animateSnap(velocityX, velocityY)
            return
        }
        // A non-paging fling cancels programmatic scrolling but keeps the animation's offset where
        // it is instead of reporting a restore.
        deferredScroll = null
        scrollSessionId++
        cancelAnimations(false)
        if (parentNestedScrollListener != null && abs(velocityY) > abs(velocityX)) {
            // Hand the fling to the enclosing scroll container
            val hostView = (parentNestedScrollListener!! as UniScrollView).hostView
            if (hostView != null) {
                val scrollParent = UniScrollView.findScrollContainer(hostView as ParentView)
                if (scrollParent != null) {
                    scrollParent.flingWithVelocity(velocityX, velocityY)
                    return
                }
            }
        }
        super.flingWithVelocity(velocityX, velocityY)
    }

    /**
     * A negative duration lets scrollToPosition choose: a distance-based time when smooth,
     * otherwise an instant jump.
     */
    override fun scrollToPoint(x: Int, y: Int, smooth: Boolean) {
        scrollToInternal(x, y, smooth, -1L, null)
    }

    override fun scrollToPointWithDuration(x: Int, y: Int, smooth: Boolean, fastScrollDuration: Long, callback: (() -> Unit)?) {
        scrollToInternal(x, y, smooth, fastScrollDuration, callback)
    }

    /**
     * Does nothing if the session moved on. An unchanged target calls the callback at once.
     * Otherwise it animates or jumps, then may defer through tryScrollTo; if not deferred, it
     * reports the change from the start and calls the callback.
     */
    fun scrollToPosition(
        sessionId: Int,
        x: Int,
        y: Int,
        smooth: Boolean,
        fastScrollDuration: Long,
        callback: (() -> Unit)?,
        fastScrollVelocity: Float,
    ) {
        if (sessionId != scrollSessionId) return
        val startX = scrollX
        val startY = scrollY
        if (startX == x && startY == y) {
            callback?.invoke()
            return
        }
        // The longer axis sets the distance: from (0, 100) to (40, 600) gives 500.
        val distance = max(abs(x - startX), abs(y - startY)).toFloat()
        // An explicit non-negative duration wins over smooth; 0 means an instant jump even if
        // smooth is set.
        val duration = if (fastScrollDuration >= 0L) {
            fastScrollDuration
        } else if (smooth) {
            ValueHelper.calculateAnimationTime(distance, 200)
        } else {
            0L
        }
        if (duration != 0L) {
            animateScrollTo(sessionId, startX, startY, x, y, duration, fastScrollVelocity) {
                if (!tryScrollTo(sessionId, x, y, smooth, fastScrollDuration, callback, startX, startY, fastScrollVelocity)) {
                    notifyScrollFrom(startX, startY)
                    callback?.invoke()
                }
            }
            return
        }
        scrollTo(x, y)
        if (!tryScrollTo(sessionId, x, y, smooth, fastScrollDuration, callback, startX, startY, fastScrollVelocity)) {
            notifyScrollFrom(startX, startY)
            callback?.invoke()
        }
    }

    /**
     * The offset is added to the position at the time the post runs, not at call time; the
     * callback invalidates once the scroll is done.
     */
    override fun scrollByOffset(x: Int, y: Int, smooth: Boolean) {
        deferredScroll = null
        val sessionId = ++scrollSessionId
        cancelAnimations(false)
        post { postScrollTo(sessionId, this, x, y, smooth) }
    }

    override fun untrackChildBounds(view: RichTextView) {
        // Content is only relaid out when a rect was really removed.
        if (childRects.remove(view) != null) relayoutContent()
    }

    fun animateScrollTo(
        sessionId: Int,
        startX: Int, startY: Int,
        targetX: Int, targetY: Int,
        duration: Long, fastScrollVelocity: Float,
        callback: () -> Unit
    ) {
        // The start position is kept so cancelAnimations can tell if the animation moved the view
        // and report the change.
        animStartX = startX
        animStartY = startY

        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.duration = duration
        // abs(NaN) <= MAX_VALUE is false, so a NaN velocity keeps the animator's default
        // interpolator.
        if (abs(fastScrollVelocity) <= Float.MAX_VALUE) {
            val length = hypot(targetX.toDouble() - startX, targetY.toDouble() - startY)
            var decelerationFactor = 0.0
            if (length > 0.0) {
                // Ratio of the start velocity to the average velocity. Example: 2000 px/s, 300 ms,
                // 600 px gives 1.0.
                decelerationFactor = max(0f, fastScrollVelocity).toDouble() * duration / (1000 * length)
            }
            // The first control point's slope y/x equals the factor, so the curve starts at the
            // fling velocity. Factor 1.0 gives (1/3, 1/3); factor 3.0 gives (0.25, 0.75).
            val locationA = min(1.0 / 3.0, 1.0 / (decelerationFactor + 1.0))
            animator.interpolator = PathInterpolator(
                locationA.toFloat(),
                (decelerationFactor * locationA).toFloat(),
                0.6666667f,
                1f
            )
        }
        val cancelledByNewNativeScroll = Ref.BooleanRef()

        // Each update only queues a frame; the scroll itself happens in computeScroll on the next
        // animation frame.
        animator.addUpdateListener { anim ->
            onScrollAnimationUpdate(this, sessionId, startX, targetX, startY, targetY, anim)
        }
        animator.addListener(
            ScrollAnimatorListener(
                cancelledByNewNativeScroll,
                this,
                sessionId,
                targetX,
                targetY,
                callback
            )
        )
        scrollAnimator = animator
        animator.start()
    }

    /**
     * Stale sessions are ignored; each new frame overwrites the one before, so only the latest
     * position is applied.
     */
    fun scheduleFrameScroll(sessionId: Int, x: Int, y: Int, callback: (() -> Unit)?) {
        if (sessionId != scrollSessionId) return
        pendingScrollTask = PendingProgrammaticScrollFrame(sessionId, x, y, callback)
        postInvalidateOnAnimation()
    }

    // Waits for the content to grow when the target lies beyond the current scroll range
    fun tryScrollTo(
        sessionId: Int,
        x: Int,
        y: Int,
        smooth: Boolean,
        fastScrollDuration: Long,
        callback: (() -> Unit)?,
        startX: Int,
        startY: Int,
        velocity: Float,
    ): Boolean {
        // Defers only for the current session. The deferred scroll is given up after 120 ms if the
        // content has not grown enough.
        if (sessionId == scrollSessionId && canScrollTo(x, y)) {
            deferredScroll = DeferredScroll(
                sessionId, x, y, smooth, fastScrollDuration, callback, startX, startY, velocity
            )
            postDelayed({ expireDeferredScroll(this, sessionId) }, 120L)
            return true
        }
        return false
    }

    /**
     * Starts a new session and cancels all running scroll work. If the target is already in the
     * measured range, the scroll starts now; otherwise it is posted, so a pending layout can grow
     * the content first.
     */
    fun scrollToInternal(
        x: Int,
        y: Int,
        smooth: Boolean,
        fastScrollDuration: Long,
        callback: (() -> Unit)?,
        autoPageAlign: Boolean = false,
        velocity: Float = Float.NaN
    ) {
        deferredScroll = null
        val sessionId = ++scrollSessionId
        pendingPagingToken = null
        cancelAnimations(false)
        BaseScrollContainer.abortFling(this)
        // autoPageAlign marks this session as a paging snap, which stops it when userScrollEnabled
        // is off.
        if (autoPageAlign) {
            if (!userScrollEnabled || sessionId != scrollSessionId) return
            pendingPagingToken = sessionId
        }

        val performScroll = {
            scrollToPosition(
                sessionId,
                x,
                y,
                smooth,
                fastScrollDuration,
                callback,
                velocity,
            )
        }

        // Axes that do not scroll, and targets at or below 0, are always counted as reachable.
        val canScrollX = if (scrollDirection == 1 || scrollDirection == 0 || x <= 0) true else {
            val contentW = if (childCount == 0) 0 else {
                val content = getChildAt(0)
                val lp = content.layoutParams as FrameLayout.LayoutParams
                content.measuredWidth + lp.leftMargin + lp.rightMargin
            }
            val maxX = max(0, contentW - (width - paddingLeft - paddingRight))
            x <= maxX
        }
        val canScrollY = if (scrollDirection == 2 || scrollDirection == 0 || y <= 0) true else {
            val contentH = if (childCount == 0) 0 else {
                val content = getChildAt(0)
                val lp = content.layoutParams as FrameLayout.LayoutParams
                content.measuredHeight + lp.topMargin + lp.bottomMargin
            }
            val maxY = max(0, contentH - (height - paddingTop - paddingBottom))
            y <= maxY
        }

        if (canScrollX && canScrollY) {
            performScroll()
            return
        }
        post { performScroll() }
    }

    /**
     * Maps the view's bounds into contentContainer coordinates by adding each ancestor's left and
     * top. Example: a view at (10, 20) inside a group at (0, 500) gives a rect at (10, 520). Views
     * outside this container are removed from tracking.
     */
    override fun trackChildBounds(view: RichTextView) {
        var rect: Rect? = Rect(0, 0, view.measuredWidth, view.measuredHeight)
        var current: View? = view
        while (current != null && current !== contentContainer) {
            rect!!.offset(current.left, current.top)
            val parent = current.parent
            current = if (parent is View) parent else null
        }
        if (current !== contentContainer) rect = null

        if (rect == null) {
            if (childRects.remove(view) != null) relayoutContent()
        } else if (childRects[view] != rect) {
            childRects[view] = Rect(rect)
            relayoutContent()
        }
    }

    override fun setRenderInsets(left: Int, top: Int, right: Int, bottom: Int) {
        if (renderInsets.left != left || renderInsets.top != top || renderInsets.right != right || renderInsets.bottom != bottom) {
            renderInsets.left = left
            renderInsets.top = top
            renderInsets.right = right
            renderInsets.bottom = bottom
        }
        // Padding and content layout are refreshed even when the insets are unchanged.
        setPadding(renderInsets.left, renderInsets.top, renderInsets.right, renderInsets.bottom)
        relayoutContent()
    }

    override fun executeKeyEvent(ev: KeyEvent): Boolean {
        if (!userScrollEnabled) return false
        scrollNestingDepth++
        try {
            return super.executeKeyEvent(ev)
        } finally {
            scrollNestingDepth--
            if (scrollNestingDepth == 0 && !userScrollEnabled) {
                finishScrollSession()
            }
        }
    }

    override fun onNestedScroll(
        target: View,
        dxConsumed: Int,
        dyConsumed: Int,
        dxUnconsumed: Int,
        dyUnconsumed: Int,
        type: Int
    ) {
        if (!scrollable || !userScrollEnabled) return
        onNestedScrollInternal(dxUnconsumed, dyUnconsumed, type, null)
    }

    /**
     * The legacy overload is treated as a touch-driven nested scroll.
     */
    override fun onNestedScroll(target: View, dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int) {
        onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, ViewCompat.TYPE_TOUCH)
    }

    /**
     * restore reports the jump back from the animation start, but only if an animation or queued
     * frame existed and the view is no longer at its start.
     */
    fun cancelAnimations(restore: Boolean) {
        val animator = scrollAnimator
        val wasRunning = !((animator == null && pendingScrollTask == null) ||
            (scrollX == animStartX && scrollY == animStartY))
        scrollAnimator = null
        pendingScrollTask = null
        // The fields are cleared before cancel, so callbacks run by cancel see no active
        // animation.
        animator?.cancel()
        if (restore && wasRunning) {
            notifyScrollFrom(animStartX, animStartY)
        }
    }

    /**
     * Like onTouchEvent, records the touch-down and respects the depth counter before passing the
     * event on.
     */
    override fun handleScrollTouch(ev: MotionEvent): Boolean {
        if (!userScrollEnabled) return false
        scrollNestingDepth++
        try {
            recordDownPosition(ev)
            return super.handleScrollTouch(ev)
        } finally {
            scrollNestingDepth--
            if (scrollNestingDepth == 0 && !userScrollEnabled) {
                finishScrollSession()
            }
        }
    }

    override fun getAndroidView(): ViewGroup = this

    override fun getImplView(): ViewGroup = this

    override fun getScrollerView(): ViewGroup = this

    override fun isRealNativeView(): Boolean = true

    override fun onRecycled() {}

    companion object {
        // Rounds to the nearest page, or steps one page from the drag start in the fling direction
        fun snapScrollOffset(offset: Int, startOffset: Int, pageSize: Int, velocity: Int): Int {
            if (pageSize <= 0) {
                return offset
            }
            return (if (velocity == 0) round(offset.toFloat() / pageSize).toInt()
            else round(startOffset.toFloat() / pageSize).toInt() + (if (velocity > 0) 1 else -1)) * pageSize
        }

        private fun scrollToYIfCurrent(
            sessionId: Int,
            view: ScrollContainerView,
            smooth: Boolean,
            targetY: Int,
            callback: (() -> Unit)?
        ) {
            // Posted by scrollVerticallyTo. It keeps the current X, and a smooth scroll's duration
            // comes from the Y distance alone.
            if (sessionId != view.scrollSessionId) return
            val currentX = view.scrollX
            val currentY = view.scrollY
            view.scrollToPosition(
                sessionId, currentX, targetY, smooth,
                if (smooth) ValueHelper.calculateAnimationTime(abs(targetY - currentY).toFloat(), 200) else 0L,
                callback, Float.NaN
            )
        }

        private fun scrollToXIfCurrent(
            sessionId: Int,
            view: ScrollContainerView,
            smooth: Boolean,
            targetX: Int,
            callback: (() -> Unit)?
        ) {
            if (sessionId != view.scrollSessionId) return
            val currentX = view.scrollX
            view.scrollToPosition(
                sessionId, targetX, view.scrollY, smooth,
                if (smooth) ValueHelper.calculateAnimationTime(abs(targetX - currentX).toFloat(), 200) else 0L,
                callback, Float.NaN
            )
        }

        /**
         * Posted by scrollByOffset. It turns the relative offset into an absolute target only if
         * the session is still current.
         */
        private fun postScrollTo(sessionId: Int, view: ScrollContainerView, dx: Int, dy: Int, smooth: Boolean) {
            if (sessionId != view.scrollSessionId) return
            view.scrollToInternal(view.scrollX + dx, view.scrollY + dy, smooth, -1L, { view.invalidate() })
        }

        private fun onScrollAnimationUpdate(
            view: ScrollContainerView,
            sessionId: Int,
            startX: Int,
            targetX: Int,
            startY: Int,
            targetY: Int,
            anim: ValueAnimator
        ) {
            // Example: start 100, target 301, fraction 0.5 gives 100.5, rounded to 101, so the
            // frame scrolls to 201.
            val fraction = anim.animatedValue as Float
            view.scheduleFrameScroll(
                sessionId,
                ((targetX - startX) * fraction).roundToInt() + startX,
                ((targetY - startY) * fraction).roundToInt() + startY,
                null
            )
        }

        /**
         * Runs 120 ms after a deferral. If the same deferral is still waiting, it gives up,
         * reports the change from the start and calls the callback.
         */
        private fun expireDeferredScroll(view: ScrollContainerView, sessionId: Int) {
            val pending = view.deferredScroll
            if (pending != null && pending.sessionId == sessionId) {
                view.deferredScroll = null
                view.notifyScrollFrom(pending.startX, pending.startY)
                pending.callback?.invoke()
            }
        }

        /**
         * A stale deferral is dropped. Once the target is no longer blocked, the scroll runs again
         * with its first settings. After three blocked checks it gives up like the expiry does.
         */
        private fun checkDeferredScroll(view: ScrollContainerView) {
            val pending = view.deferredScroll ?: return
            if (pending.sessionId != view.scrollSessionId) {
                view.deferredScroll = null
                return
            }
            if (!view.canScrollTo(pending.x, pending.y)) {
                view.deferredScroll = null
                view.scrollToInternal(
                    pending.x, pending.y, pending.smooth, pending.duration, pending.callback,
                    velocity = pending.velocity
                )
                return
            }

            if (++pending.attempts < 3) return
            val current = view.deferredScroll
            if (current == null || current.sessionId != pending.sessionId) {
                return
            }
            view.deferredScroll = null
            view.notifyScrollFrom(pending.startX, pending.startY)
            pending.callback?.invoke()
        }
    }
}
