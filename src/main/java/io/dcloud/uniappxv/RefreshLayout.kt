/*
 * An abstract ViewGroup hosts one content child and one header child, and turns over-scroll at the
 * top of the content into a pull-to-refresh offset. Unconsumed downward nested scroll from the
 * content builds up in accumulatedOffset. applyDampedOffset turns that into an exponentially
 * damped translation, applyTranslation moves the content and/or header according to the header's
 * spinner style, and the state setter reports each transition to the header. When the touch ends,
 * onStopNestedScroll either starts a refresh or rebounds to zero through animateOffsetTo, and
 * every animation shares the single reboundAnimator. finishRefresh posts pendingRunnable after a
 * header-chosen delay to settle the header back. The layout is also a nested scrolling child, so
 * deltas it does not use are passed on to its own parent.
 */
package io.dcloud.uniappxv

import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import androidx.core.view.NestedScrollingChild3
import androidx.core.view.NestedScrollingChildHelper
import androidx.core.view.NestedScrollingParent3
import androidx.core.view.NestedScrollingParentHelper
import androidx.core.view.ViewCompat
import io.dcloud.uniappxv.ui.refresh.RefreshContainer
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min

abstract class RefreshLayout(context: Context) : ViewGroup(context), NestedScrollingParent3,
  NestedScrollingChild3 {

  /**
   * The one offset animation that may run at a time; animateOffsetTo, autoRefresh, autoLoadMore,
   * finishRefresh, user drags and detaching all cancel it before going on.
   */
  internal var reboundAnimator: ValueAnimator? = null

  /**
   * Delayed settle step posted by finishRefresh; autoRefresh and autoLoadMore remove it so that a
   * stale finish cannot snap the header back during a newer operation.
   */
  internal var pendingRunnable: Runnable? = null

  private val nestedScrollingParentHelper: NestedScrollingParentHelper =
    NestedScrollingParentHelper(this)

  private val nestedScrollingChildHelper: NestedScrollingChildHelper =
    NestedScrollingChildHelper(this)

  init {
    // Lets translated children draw over the padding area instead of being clipped to it.
    clipToPadding = false
    // The overridden setter writes to nestedScrollingChildHelper, so the helper properties must
    // stay declared above this init block; Kotlin runs initializers in order, and the helper would
    // otherwise still be null here.
    isNestedScrollingEnabled = true
  }

  /**
   * Reads the offset from the same view that applyTranslation moves: the header view for scaling
   * styles other than Translate, otherwise the content. Returns 0 when that view is absent.
   */
  private val currentSpinnerTranslation: Float
    get() {
      val header = refreshHeader
      val spinnerStyle = header?.spinnerStyle ?: SpinnerStyle.Translate
      val target = if (spinnerStyle.scale && spinnerStyle != SpinnerStyle.Translate) {
        (header as RefreshSettlementAccess?)?.view
      } else {
        refreshContent
      }
      return target?.translationY ?: 0f
    }

  /**
   * Truncates toward zero, so a translation of 63.8 reports 63.
   */
  val spinnerOffset: Int
    get() = currentSpinnerTranslation.toInt()

  private val backgroundPaint = Paint()
  /**
   * Called by applyTranslation with the truncated offset on every move, including each animation
   * frame.
   */
  var onSpinnerMove: ((Int) -> Unit)? = null
  /**
   * 300 dp in pixels (900 at density 3), passed to the header as the last argument of onMove.
   */
  private val maxDragHeight = 300f * context.resources.displayMetrics.density

  // Follows a touch sequence to detect a downward drag that may start a pull.
  fun trackPullGesture(event: MotionEvent) {
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        touchDownX = event.x
        touchDownY = event.y
        isDragging = false
        val content = refreshContent
        // A pull can begin only if refreshing is enabled, the user may scroll, no load-more or
        // refresh is running, a header exists, and the content cannot scroll further up (direction
        // -1). A missing content view counts as being at the top.
        canPull = refreshEnabled && userScrollEnabled && !isLoadingMore && !isRefreshing &&
          state != RefreshState.RefreshFinish && refreshHeader != null &&
          (content == null || !content.canScrollVertically(-1))
      }
      MotionEvent.ACTION_MOVE -> {
        if (canPull && !isDragging) {
          val dx = event.x - touchDownX
          val dy = event.y - touchDownY
          // A drag is recognised once downward travel passes touchSlop and outweighs horizontal
          // travel; with slop 6, dy 8 and dx 3 start a drag, while dy 8 and dx 10 do not.
          if (dy > touchSlop && dy > abs(dx)) {
            isDragging = true
          }
        }
      }
      MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
        // A drag that ended in state None without any positive offset is reset through
        // cancelRefresh, which also rebounds any leftover translation to zero.
        if (isDragging && !isRefreshing && state == RefreshState.None &&
          currentSpinnerTranslation <= 0f
        ) {
          cancelRefresh()
        }
        canPull = false
        isDragging = false
      }
    }
  }

  // Hands the event to the content view, mapped into the content's own coordinates.
  fun forwardTouchEvent(event: MotionEvent): Boolean {
    // Runs the gesture tracker first, so canPull and isDragging stay current for forwarded
    // sequences too.
    trackPullGesture(event)
    val content = refreshContent ?: return onTouchEvent(event)
    val matrix = Matrix()
    val inverse = Matrix()
    matrix.reset()
    // The matrix maps content coordinates into this layout, including the content's translationY;
    // its inverse maps the event back into the content. If either step fails, the event goes to
    // this layout's own onTouchEvent.
    if (ViewMatrixUtils.getMatrixToAncestor(content, this, matrix) && matrix.invert(inverse)) {
      // Transforms a copy so the caller's event keeps its coordinates; the copy is recycled in
      // finally even if the content throws.
      val transformed = MotionEvent.obtain(event)
      try {
        transformed.transform(inverse)
        return if (content is TouchForwardingView) {
          content.dispatchForwardedTouchEvent(transformed)
        } else {
          content.onTouchEvent(transformed)
        }
      } finally {
        transformed.recycle()
      }
    }
    return onTouchEvent(event)
  }

  /**
   * Maps a raw accumulated drag to a damped offset that approaches base * maxDragRate but never
   * reaches it. With headerHeight 150, no trigger offset, maxDragRate 2.5 and dragRate 0.5,
   * maxOffset is 375, and a raw 300 gives 375 * (1 - e^-0.4) ≈ 123.6. The sign of the input is
   * kept.
   */
  fun applyDampedOffset(offset: Float) {
    val damped = if (offset == 0f) {
      0f
    } else {
      val header = refreshHeader
      val triggerOffset = header?.triggerOffset ?: -1
      val triggerHeight = if (triggerOffset > 0) triggerOffset else this.headerHeight
      // With no trigger offset and an unmeasured header, 64 dp serves as the base so the curve
      // stays defined.
      val base = if (triggerHeight <= 0) {
        64f * resources.displayMetrics.density
      } else {
        triggerHeight.toFloat()
      }
      val maxOffset = base * maxDragRate
      val magnitude = maxOffset * (1.0f - exp(-abs(offset) * dragRate / maxOffset))
      if (offset < 0f) -magnitude else magnitude
    }
    // The cap applies only to positive offsets; negative values pass through unchanged.
    val clamped = if (maxPullDistance > 0f) min(damped, maxPullDistance) else damped
    applyTranslation(clamped)
    // The header is notified and the state changed only once the header has a measured height.
    if (userScrollEnabled && refreshHeader != null && headerHeight > 0) {
      notifyHeaderMoving(clamped, true)
      if (userScrollEnabled && !isRefreshing) {
        val header = refreshHeader
        val triggerOffset = header?.triggerOffset ?: -1
        // The threshold is the header's triggerOffset when positive, else headerHeight *
        // headerTriggerRate; with 150 * 1, the 123.6 above stays PullDownToRefresh.
        state = if (clamped >= if (triggerOffset > 0) triggerOffset.toFloat() else
            this.headerHeight * headerTriggerRate
        ) {
          RefreshState.ReleaseToRefresh
        } else {
          RefreshState.PullDownToRefresh
        }
      }
    }
  }

  /**
   * Moves the content by offset unless a scaling style other than Translate is used; in that case
   * the content stays at 0 and the header view moves instead. FixedBehind keeps the header still
   * behind the moving content. The content's resulting translation is copied to contentFrame, and
   * the cast assumes every concrete subclass is a RefreshContainer.
   */
  fun applyTranslation(offset: Float) {
    val header = refreshHeader
    val spinnerStyle = header?.spinnerStyle ?: SpinnerStyle.Translate
    val scaleStyle = spinnerStyle.scale
    val content = refreshContent
    if (scaleStyle && spinnerStyle != SpinnerStyle.Translate) {
      content?.translationY = 0f
    } else {
      content?.translationY = offset
    }
    val headerView = (header as RefreshSettlementAccess?)?.view
    if (spinnerStyle == SpinnerStyle.Translate) {
      headerView?.translationY = offset
    } else if (spinnerStyle == SpinnerStyle.FixedBehind) {
      headerView?.translationY = 0f
    } else if (scaleStyle && header != null) {
      headerView?.translationY = offset
    }
    onSpinnerMove?.invoke(offset.toInt())
    val contentTranslation = content?.translationY ?: 0f
    (this as RefreshContainer).contentFrame?.translationY = contentTranslation
    invalidate()
  }

  /**
   * Reports progress as offset / headerHeight, so 75 over a 150 px header gives 0.5. Offsets of
   * zero or less report 0, and nothing is sent until the header is measured.
   */
  fun notifyHeaderMoving(offset: Float, isPulling: Boolean) {
    val header = refreshHeader
    if (header != null && headerHeight > 0) {
      header.onMove(
        isPulling, if (offset > 0f) offset / headerHeight else 0f,
        offset.toInt(), headerHeight, maxDragHeight.toInt()
      )
    }
  }

  /**
   * The default duration and interpolator are read from the current settings at each call. The
   * start value comes from the same view that currentSpinnerTranslation reads, so a restarted
   * animation continues from where the last one stopped.
   */
  fun animateOffsetTo(
    offset: Float,
    onEnd: (() -> Unit)? = null,
    onUpdate: ((Float) -> Unit)? = null,
    duration: Long = reboundDuration,
    interpolator: TimeInterpolator = reboundInterpolator
  ) {
    val header = refreshHeader
    val spinnerStyle = header?.spinnerStyle ?: SpinnerStyle.Translate
    val target = if (spinnerStyle.scale && spinnerStyle != SpinnerStyle.Translate) {
      (header as RefreshSettlementAccess?)?.view
    } else {
      refreshContent
    }
    val current = target?.translationY ?: 0f
    // Any running rebound is cancelled before the next one starts. If the view is already at the
    // target, onEnd runs synchronously; without an onEnd, reaching 0 resets the state to None.
    reboundAnimator?.cancel()
    if (current != offset) {
      val animator = ValueAnimator.ofFloat(current, offset)
      animator.duration = duration
      animator.interpolator = interpolator
      animator.addUpdateListener {
        val value = it.animatedValue as Float
        applyTranslation(value)
        // A caller that passes onUpdate takes over header notification, as autoRefresh does
        // through onPullOffsetChanged. While the state is RefreshFinish, the header is not told
        // about moves.
        if (onUpdate == null && state != RefreshState.RefreshFinish) {
          notifyHeaderMoving(value, false)
        }
        onUpdate?.invoke(value)
      }
      animator.addListener(ReboundAnimatorListener(offset, onUpdate, this, onEnd))
      animator.start()
      // Stored so later calls and scroll handlers can cancel or inspect this run.
      reboundAnimator = animator
    } else {
      if (offset == 0f && onEnd == null) {
        state = RefreshState.None
      }
      onEnd?.invoke()
    }
  }

  /**
   * Starts a refresh from code: marks it refreshing and auto, then animates to the trigger offset.
   * onPullOffsetChanged updates the pull state each frame, and triggerRefreshAction switches to
   * Refreshing when the animation ends. Does nothing while a refresh or load-more is already
   * active.
   */
  fun autoRefresh(duration: Long, interpolator: TimeInterpolator) {
    if (isRefreshing || isLoadingMore) {
      return
    }
    removeCallbacks(pendingRunnable)
    pendingRunnable = null
    reboundAnimator?.cancel()
    accumulatedOffset = 0f
    canPull = false
    isDragging = false
    // While isAutoRefreshing is set, nested scroll is refused or swallowed, so a user drag cannot
    // disturb the animation.
    isAutoRefreshing = true
    isRefreshing = true
    state = RefreshState.PullDownToRefresh
    val header = refreshHeader
    // A missing or non-positive trigger offset falls back to the measured header height.
    var headerTriggerOffset = header?.triggerOffset ?: -1
    if (headerTriggerOffset <= 0) {
      headerTriggerOffset = headerHeight
    }
    animateOffsetTo(
      headerTriggerOffset.toFloat(),
      onEnd = { triggerRefreshAction(this) },
      onUpdate = { offset -> onPullOffsetChanged(this, offset) },
      duration = duration,
      interpolator = interpolator
    )
  }

  /**
   * Clears every refresh flag and animates the offset to the layout's full height; onSizeChanged
   * later keeps it at that height. Repeated calls while loading are ignored.
   */
  fun autoLoadMore(duration: Long, interpolator: TimeInterpolator) {
    if (isLoadingMore) {
      return
    }
    removeCallbacks(pendingRunnable)
    pendingRunnable = null
    reboundAnimator?.cancel()
    accumulatedOffset = 0f
    canPull = false
    isDragging = false
    isAutoRefreshing = false
    isRefreshing = false
    state = RefreshState.None
    isLoadingMore = true
    animateOffsetTo(
      height.toFloat(),
      null,
      null,
      duration,
      interpolator
    )
  }

  /**
   * Acts only while isRefreshing is set; otherwise it just clears isAutoRefreshing. The header's
   * onRefreshFinish returns a delay in milliseconds, after which onRefreshFinished settles the
   * offset. An earlier pending settle is removed, so only the latest one runs.
   */
  fun finishRefresh() {
    var delay = 0
    isAutoRefreshing = false
    if (isRefreshing) {
      isRefreshing = false
      state = RefreshState.RefreshFinish
      reboundAnimator?.cancel()
      val header = refreshHeader
      if (header != null) {
        delay = header.onRefreshFinish(this as RefreshContainer)
      }
      pendingRunnable?.let { removeCallbacks(it) }
      pendingRunnable = null
      val runnable = Runnable { onRefreshFinished(this) }
      pendingRunnable = runnable
      postDelayed(runnable, delay.toLong())
    }
  }

  /**
   * Set by addView, onFinishInflate and setRefreshHeader; cleared by onViewRemoved.
   */
  internal var refreshHeader: RefreshHeader? = null

  fun getRefreshHeader(): RefreshHeader? {
    return refreshHeader
  }

  private var refreshListener: RefreshListener? = null

  private var primaryColor: Int? = null

  private var reboundDuration = 300L

  private var reboundInterpolator: TimeInterpolator = DecelerateInterpolator()

  /**
   * Fraction of headerHeight used as the release threshold when the header gives no positive
   * trigger offset.
   */
  private var headerTriggerRate = 1f

  /**
   * Multiplier on the trigger base that sets the limit the damped offset approaches.
   */
  private var maxDragRate = 2.5f

  /**
   * Upper bound on the damped offset; -1 means no bound.
   */
  private var maxPullDistance = -1f

  /**
   * Scales raw drag distance inside the exponential damping curve; 0.5 makes pulling feel half as
   * fast near the start.
   */
  private var dragRate = 0.5f

  var refreshContent: View? = null
    private set

  /**
   * Notifies the header only on a real change, passing the new and the previous value; assigning
   * the same state again is silent.
   */
  private var state = RefreshState.None
    set(value) {
      val previousState = field
      if (previousState != value) {
        field = value
        (refreshHeader as RefreshSettlementAccess?)?.onStateChanged(this, value, previousState)
      }
    }

  var headerHeight = 0
  var userScrollEnabled = true
    set(value) {
      if (field != value) {
        field = value
        // Turning scrolling off drops drag tracking. If a pull was under way (non-zero offset, or
        // a pull or release state) and nothing is refreshing or loading, it rebounds through
        // cancelRefresh. The idle check runs before accumulatedOffset is cleared.
        if (!value) {
          val idle = accumulatedOffset == 0f &&
            state != RefreshState.PullDownToRefresh && state != RefreshState.ReleaseToRefresh
          accumulatedOffset = 0f
          canPull = false
          isDragging = false
          if (!idle && !isRefreshing && !isLoadingMore) {
            cancelRefresh()
          }
        }
      }
    }

  var isRefreshing = false
  internal var isAutoRefreshing = false
  internal var isLoadingMore = false
  internal var accumulatedOffset = 0f
  private var refreshEnabled = false
  internal var canPull = false
  internal var isDragging = false
  internal var touchDownX = 0f
  internal var touchDownY = 0f
  /**
   * A quarter of the platform slop and at least 1 px, so a system slop of 24 gives 6; pulls start
   * sooner than normal scrolls.
   */
  private val touchSlop =
    max(1f, ViewConfiguration.get(context).scaledTouchSlop * 0.25f)

  /**
   * The content sits at padding plus margins. For Translate and scaling styles the header is
   * placed headerHeight above the content top, hidden until translated into view; other styles
   * place it at the content top, behind the content.
   */
  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    val startPadding = paddingLeft
    val topPadding = paddingTop
    refreshContent?.let { child ->
      val params = child.layoutParams as MarginLayoutParams
      val childLeft = startPadding + params.leftMargin
      val childTop = topPadding + params.topMargin
      child.layout(
        childLeft, childTop,
        childLeft + child.measuredWidth,
        childTop + child.measuredHeight
      )
    }
    (refreshHeader as RefreshSettlementAccess?)?.view?.let { child ->
      val params = child.layoutParams as MarginLayoutParams
      val childLeft = startPadding + params.leftMargin
      val childTop = topPadding + params.topMargin
      val spinnerStyle = refreshHeader!!.spinnerStyle
      val headerTop = if ((spinnerStyle == SpinnerStyle.Translate) || spinnerStyle.scale) {
        childTop - headerHeight
      } else {
        childTop
      }
      child.layout(
        childLeft, headerTop,
        childLeft + child.measuredWidth,
        headerTop + child.measuredHeight
      )
    }
  }

  /**
   * Every child gets MarginLayoutParams because onMeasure and onLayout cast to that type. A header
   * child replaces refreshHeader; only the first other child becomes the content, and later ones
   * are neither measured nor laid out.
   */
  override fun addView(child: View, index: Int, params: LayoutParams?) {
    super.addView(
      child,
      index,
      params as? MarginLayoutParams
        ?: MarginLayoutParams(params ?: MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    )
    if (child is RefreshHeader) {
      refreshHeader = child
    } else if (refreshContent == null && child !is RefreshHeader) {
      refreshContent = child
    }
  }

  override fun generateDefaultLayoutParams(): LayoutParams {
    return MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
  }

  override fun generateLayoutParams(params: LayoutParams?): LayoutParams {
    return MarginLayoutParams(params)
  }

  /**
   * Picks the first header and the first non-header child from inflated children that did not
   * already fill these roles.
   */
  override fun onFinishInflate() {
    super.onFinishInflate()
    for (index in 0..<childCount) {
      val child = getChildAt(index)
      if (refreshHeader == null && child is RefreshHeader) {
        refreshHeader = child
      } else if (refreshContent == null && child !is RefreshHeader) {
        refreshContent = child
      }
    }
  }

  override fun generateLayoutParams(attrs: AttributeSet?): LayoutParams {
    return MarginLayoutParams(context, attrs)
  }

  /**
   * The header is measured at the exact parent width, and headerHeight includes its vertical
   * margins: a 140 px header with 5 px top and bottom margins gives 150. The layout's own size
   * comes only from the content plus padding, so the header never adds to it.
   */
  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    (refreshHeader as RefreshSettlementAccess?)?.view?.let { child ->
      val params = child.layoutParams as MarginLayoutParams
      val childWidthMeasureSpec =
        MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY)
      measureChildWithMargins(child, childWidthMeasureSpec, 0, heightMeasureSpec, 0)
      headerHeight = child.measuredHeight + params.topMargin + params.bottomMargin
    }
    var measuredWidth = 0
    var measuredHeight = 0
    refreshContent?.let { child ->
      measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
      val params = child.layoutParams as MarginLayoutParams
      measuredWidth = child.measuredWidth + params.leftMargin + params.rightMargin
      measuredHeight = child.measuredHeight + params.topMargin + params.bottomMargin
    }
    val width = paddingLeft + paddingRight + measuredWidth
    val height = paddingTop + paddingBottom + measuredHeight
    setMeasuredDimension(
      resolveSize(max(width, suggestedMinimumWidth), widthMeasureSpec),
      resolveSize(max(height, suggestedMinimumHeight), heightMeasureSpec)
    )
  }

  /**
   * During load-more the offset follows the layout height. A running animation is restarted toward
   * the new height with its remaining time and interpolator; otherwise the offset jumps there
   * directly.
   */
  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    if (isLoadingMore && h != oldh) {
      val animator = reboundAnimator
      if (animator != null && animator.isRunning) {
        val remaining = (animator.duration - animator.currentPlayTime).coerceAtLeast(0L)
        animateOffsetTo(h.toFloat(), null, null, remaining, animator.interpolator)
        return
      }
      applyTranslation(h.toFloat())
    }
  }

  /**
   * Clears whichever role the removed child held, so later calls do not act on a detached view.
   */
  override fun onViewRemoved(child: View) {
    super.onViewRemoved(child)
    if (child == (refreshHeader as RefreshSettlementAccess?)?.view) {
      refreshHeader = null
      return
    }
    if (child == refreshContent) {
      refreshContent = null
    }
  }

  fun setDragRate(rate: Float) {
    dragRate = rate
  }

  /**
   * Disabling refresh during a load-more ends it at once by animating to 0 with zero duration.
   */
  fun setEnableRefresh(enabled: Boolean) {
    refreshEnabled = enabled
    if (!enabled && isLoadingMore) {
      val interpolator = reboundInterpolator
      if (isLoadingMore) {
        accumulatedOffset = 0f
        isLoadingMore = false
        animateOffsetTo(0f, null, null, 0L, interpolator)
      }
    }
  }

  fun setHeaderTriggerRate(rate: Float) {
    headerTriggerRate = rate
  }

  fun setMaxDragRate(rate: Float) {
    maxDragRate = rate
  }

  fun setMaxPullDistance(distance: Float) {
    // NaN, infinite, zero and negative distances all turn the cap off.
    maxPullDistance = if (distance.isFinite() && distance > 0f) distance else -1f
  }

  /**
   * The enabled flag lives in the child helper, so the dispatch methods below see the same value.
   */
  override fun setNestedScrollingEnabled(enabled: Boolean) {
    nestedScrollingChildHelper.isNestedScrollingEnabled = enabled
  }

  override fun isNestedScrollingEnabled(): Boolean {
    return nestedScrollingChildHelper.isNestedScrollingEnabled
  }

  fun setOnRefreshListener(listener: RefreshListener?) {
    refreshListener = listener
  }

  /**
   * Clears the skip-draw flag and repaints, so dispatchDraw shows the colour band.
   */
  fun setPrimaryColor(color: Int) {
    primaryColor = color
    setWillNotDraw(false)
    invalidate()
  }

  fun setReboundDuration(duration: Int) {
    reboundDuration = duration.toLong()
  }

  fun setReboundInterpolator(interpolator: TimeInterpolator) {
    reboundInterpolator = interpolator
  }

  /**
   * Setting the same header only requests a relayout. Otherwise the old header view is removed and
   * the new one added, and the new header is told the current state with itself as the previous
   * value, since the state setter would not fire for an unchanged state.
   */
  fun setRefreshHeader(header: RefreshHeader?) {
    if (refreshHeader == header) {
      requestLayout()
      return
    }
    refreshHeader?.let { removeView((it as RefreshSettlementAccess).view) }
    refreshHeader = header
    header?.let {
      val headerView = it as RefreshSettlementAccess
      addView(headerView.view)
      headerView.onStateChanged(this, state, state)
    }
    requestLayout()
  }

  /**
   * True while a rebound animation is returning a visible header without a user drag under way.
   * Scroll start and stop use it to avoid cancelling or restarting that rebound.
   */
  fun isHeaderReboundRunning(): Boolean {
    return (state == RefreshState.None || state == RefreshState.PullDownToRefresh) &&
      accumulatedOffset == 0f &&
      currentSpinnerTranslation > 0f &&
      reboundAnimator?.isRunning == true
  }

  /**
   * When pulls are blocked, all of dy is consumed, which keeps the content still. During a touch
   * drag with an offset, upward scroll first reduces the offset; crossing zero consumes only the
   * part back to zero. From 40 with dy 50, 40 is consumed, the offset becomes 0, and the remaining
   * 10 goes to the parent.
   */
  override fun onNestedPreScroll(target: View, dx: Int, dy: Int, consumed: IntArray, type: Int) {
    if (!userScrollEnabled || isLoadingMore || isAutoRefreshing) {
      consumed[1] += dy
      return
    }
    var consumedY = 0
    if (type == ViewCompat.TYPE_TOUCH && accumulatedOffset != 0f) {
      val previous = accumulatedOffset
      val next = (previous - dy)
      if (!(previous > 0f && next < 0f) && !(previous < 0f && next > 0f)) {
        consumedY = dy
        accumulatedOffset = next
      } else {
        consumedY = previous.toInt()
        accumulatedOffset = 0f
      }
      consumed[1] += consumedY
      val animator = reboundAnimator
      if (animator?.isRunning == true) {
        animator.cancel()
      }
      applyDampedOffset(accumulatedOffset)
    }
    // Any remainder, and all horizontal movement, is offered to this layout's own nested parent,
    // and its consumption is added to ours.
    val remainingDy = dy - consumedY
    if (dx != 0 || remainingDy != 0) {
      val childConsumed = IntArray(2)
      this.dispatchNestedPreScroll(dx, remainingDy, childConsumed, null, type)
      consumed[0] += childConsumed[0]
      consumed[1] += childConsumed[1]
    }
  }

  override fun onNestedScroll(
    target: View, dxConsumed: Int, dyConsumed: Int,
    dxUnconsumed: Int, dyUnconsumed: Int, type: Int
  ) {
    handleNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type, null)
  }

  override fun onNestedScroll(
    target: View, dxConsumed: Int, dyConsumed: Int,
    dxUnconsumed: Int, dyUnconsumed: Int, type: Int, consumed: IntArray
  ) {
    handleNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type, consumed)
  }

  /**
   * Shared by both onNestedScroll overloads; consumed is null for the older one, which has no
   * output array.
   */
  fun handleNestedScroll(
    dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int,
    type: Int, consumed: IntArray?
  ) {
    if (!userScrollEnabled || isLoadingMore || isAutoRefreshing) {
      consumed?.let { it[1] += dyUnconsumed }
      return
    }
    // Content at the top and still pulled down while refreshing or finishing: the pull is
    // swallowed so the offset cannot grow.
    if (type == ViewCompat.TYPE_TOUCH && dyUnconsumed < 0) {
      val currentState = state
      if (currentState == RefreshState.Refreshing || currentState == RefreshState.RefreshFinish) {
        consumed?.let { it[1] += dyUnconsumed }
        return
      }
    }
    var consumedY = 0
    // Negative unconsumed scroll (content at top) adds to the offset: dyUnconsumed -30 raises it
    // by 30. Positive unconsumed scroll applies only while an offset is above zero, so scrolling
    // past the bottom never creates a negative offset.
    if (type == ViewCompat.TYPE_TOUCH && dyUnconsumed != 0 && !(dyUnconsumed > 0 && accumulatedOffset <= 0f)) {
      val animator = reboundAnimator
      if (animator?.isRunning == true) {
        animator.cancel()
      }
      accumulatedOffset -= dyUnconsumed
      val offset = accumulatedOffset
      consumedY = dyUnconsumed
      consumed?.let { it[1] += dyUnconsumed }
      applyDampedOffset(offset)
    }
    val remainingDy = dyUnconsumed - consumedY
    // Reports the total to our own parent, counting what this layout took as consumed. The older
    // dispatch without a consumed array is used when the caller gave none.
    if (dxConsumed != 0 || dyConsumed != 0 || dxUnconsumed != 0 || remainingDy != 0) {
      consumed?.let { array ->
        val childConsumed = IntArray(2)
        this.dispatchNestedScroll(
          dxConsumed, dyConsumed + consumedY, dxUnconsumed,
          remainingDy, null, type, childConsumed
        )
        array[0] += childConsumed[0]
        array[1] += childConsumed[1]
      }
      if (consumed == null) {
        this.dispatchNestedScroll(
          dxConsumed, dyConsumed + consumedY, dxUnconsumed,
          remainingDy, null, type
        )
      }
    }
  }

  /**
   * A rebound is stopped when the user takes hold, except during auto refresh or a header rebound.
   * Only the vertical axis is passed on to our own parent.
   */
  override fun onNestedScrollAccepted(child: View, target: View, axes: Int, type: Int) {
    nestedScrollingParentHelper.onNestedScrollAccepted(child, target, axes, type)
    if (!isAutoRefreshing && !isHeaderReboundRunning()) {
      reboundAnimator?.cancel()
    }
    startNestedScroll(axes and ViewCompat.SCROLL_AXIS_VERTICAL, type)
  }

  /**
   * Refuses when refresh or user scrolling is off, during load-more or auto refresh, and for
   * non-vertical scrolls. Otherwise it accepts while refreshing or finishing, while animating,
   * with any offset, or whenever no refresh is flagged.
   */
  override fun onStartNestedScroll(child: View, target: View, axes: Int, type: Int): Boolean {
    val isVertical = (axes and ViewCompat.SCROLL_AXIS_VERTICAL) != 0
    if (!refreshEnabled || !userScrollEnabled || isLoadingMore || isAutoRefreshing ||
      !isVertical
    ) {
      return false
    }
    val currentState = state
    return currentState == RefreshState.Refreshing || currentState == RefreshState.RefreshFinish ||
      reboundAnimator?.isRunning == true || accumulatedOffset > 0f ||
      currentSpinnerTranslation > 0f ||
      !isRefreshing && state != RefreshState.RefreshFinish
  }

  /**
   * At the end of a touch scroll, ReleaseToRefresh starts a refresh: it sends a "refresherrefresh"
   * event with the current offset, tells the header, and rebounds to the trigger offset.
   * PullDownToRefresh cancels. Refreshing returns to the trigger offset if the user dragged it
   * away. Non-touch scrolls only stop the nested scroll.
   */
  override fun onStopNestedScroll(target: View, type: Int) {
    nestedScrollingParentHelper.onStopNestedScroll(target, type)
    this.stopNestedScroll(type)
    if (userScrollEnabled && !isLoadingMore && !isAutoRefreshing) {
      if (type == ViewCompat.TYPE_TOUCH) {
        if (state == RefreshState.ReleaseToRefresh) {
          isRefreshing = true
          state = RefreshState.Refreshing
          (refreshListener as RefreshSettlementAccess?)?.let {
            it.refreshing = true
            it.pendingFinish = null
            it.dispatchRefresherEvent("refresherrefresh", 106, spinnerOffset)
          }
          refreshHeader?.onRefreshStart(this)
          val header = refreshHeader
          val reboundOffset = header?.triggerOffset ?: -1
          animateOffsetTo(
            if (reboundOffset > 0) reboundOffset.toFloat() else headerHeight.toFloat()
          )
        } else if (state == RefreshState.PullDownToRefresh) {
          cancelRefresh()
        } else if (state == RefreshState.Refreshing) {
          val header = refreshHeader
          val reboundOffset = header?.triggerOffset ?: -1
          val targetOffset = if (reboundOffset > 0) reboundOffset.toFloat() else headerHeight.toFloat()
          if (currentSpinnerTranslation != targetOffset) {
            animateOffsetTo(targetOffset)
          }
        }
        val contentTranslation = refreshContent?.translationY ?: 0f
        // A translation left over with no refresh, offset or running header rebound is animated
        // back to 0.
        if (!isRefreshing && contentTranslation != 0f && accumulatedOffset == 0f &&
          !isHeaderReboundRunning()
        ) {
          animateOffsetTo(0f)
        }
        accumulatedOffset = 0f
        return
      }
    } else {
      if (type == ViewCompat.TYPE_TOUCH) {
        accumulatedOffset = 0f
      }
      return
    }
  }

  /**
   * Passes through PullDownToRefresh so the header always sees a PullDownToRefresh to None change,
   * even from ReleaseToRefresh or RefreshFinish, before the rebound to 0.
   */
  fun cancelRefresh() {
    isRefreshing = false
    if (state != RefreshState.PullDownToRefresh) {
      state = RefreshState.PullDownToRefresh
    }
    state = RefreshState.None
    animateOffsetTo(0f)
  }

  /**
   * The nested-scroll overloads below delegate to the helpers; the ones without a type use
   * TYPE_TOUCH.
   */
  override fun getNestedScrollAxes(): Int {
    return nestedScrollingParentHelper.nestedScrollAxes
  }

  override fun dispatchNestedFling(velocityX: Float, velocityY: Float, consumed: Boolean): Boolean {
    return nestedScrollingChildHelper.dispatchNestedFling(velocityX, velocityY, consumed)
  }

  override fun dispatchNestedPreFling(velocityX: Float, velocityY: Float): Boolean {
    return nestedScrollingChildHelper.dispatchNestedPreFling(velocityX, velocityY)
  }

  override fun dispatchNestedPreScroll(
    dx: Int, dy: Int, consumed: IntArray?, offsetInWindow: IntArray?
  ): Boolean {
    return nestedScrollingChildHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow, ViewCompat.TYPE_TOUCH)
  }

  override fun dispatchNestedPreScroll(
    dx: Int, dy: Int, consumed: IntArray?, offsetInWindow: IntArray?, type: Int
  ): Boolean {
    return nestedScrollingChildHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow, type)
  }

  override fun dispatchNestedScroll(
    dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int,
    offsetInWindow: IntArray?
  ): Boolean {
    return nestedScrollingChildHelper.dispatchNestedScroll(
      dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow
    )
  }

  override fun dispatchNestedScroll(
    dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int,
    offsetInWindow: IntArray?, type: Int
  ): Boolean {
    return nestedScrollingChildHelper.dispatchNestedScroll(
      dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow, type
    )
  }

  override fun dispatchNestedScroll(
    dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int,
    offsetInWindow: IntArray?, type: Int, consumed: IntArray
  ) {
    nestedScrollingChildHelper.dispatchNestedScroll(
      dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow, type, consumed
    )
  }

  override fun hasNestedScrollingParent(): Boolean {
    return nestedScrollingChildHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH)
  }

  override fun hasNestedScrollingParent(type: Int): Boolean {
    return nestedScrollingChildHelper.hasNestedScrollingParent(type)
  }

  override fun startNestedScroll(axes: Int): Boolean {
    return nestedScrollingChildHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH)
  }

  override fun startNestedScroll(axes: Int, type: Int): Boolean {
    return nestedScrollingChildHelper.startNestedScroll(axes, type)
  }

  override fun stopNestedScroll() {
    nestedScrollingChildHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH)
  }

  override fun stopNestedScroll(type: Int) {
    nestedScrollingChildHelper.stopNestedScroll(type)
  }

  /**
   * Every touch event is tracked before normal dispatch, even those a child goes on to handle.
   */
  override fun dispatchTouchEvent(event: MotionEvent): Boolean {
    trackPullGesture(event)
    return super.dispatchTouchEvent(event)
  }

  /**
   * Stops offset updates once the view leaves the window.
   */
  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    reboundAnimator?.cancel()
  }

  /**
   * Sets drawing order: the content goes to the front, then the header too for scaling styles. The
   * header therefore draws over the content for those styles and behind it otherwise.
   */
  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    val content = refreshContent
    val header = refreshHeader
    if (content != null && header != null) {
      val spinnerStyle = header.spinnerStyle
      content.bringToFront()
      if (spinnerStyle.scale) {
        (header as RefreshSettlementAccess).view?.bringToFront()
      }
    }
  }

  /**
   * Before the children draw, the gap revealed above pushed-down content is filled with the
   * primary colour; a translation of 120 fills the band from 0 to 120 px across the full width.
   */
  override fun dispatchDraw(canvas: Canvas) {
    val content = refreshContent
    val color = primaryColor
    if (color != null && content != null) {
      val translation = content.translationY
      if (translation > 0f) {
        val paint = backgroundPaint
        paint.color = color
        canvas.drawRect(0f, 0f, width.toFloat(), translation, paint)
      }
    }
    super.dispatchDraw(canvas)
  }

  companion object {
    /**
     * Per-frame callback for autoRefresh; uses the same threshold as applyDampedOffset, so a
     * programmatic pull passes through the same states as a manual one.
     */
    private fun onPullOffsetChanged(layout: RefreshLayout, offset: Float) {
      if (offset <= 0f || layout.state == RefreshState.RefreshFinish) {
        return
      }
      layout.notifyHeaderMoving(offset, true)
      val header = layout.refreshHeader
      val triggerOffset = header?.triggerOffset ?: -1
      val threshold = if (triggerOffset > 0) triggerOffset.toFloat() else
        layout.headerHeight * layout.headerTriggerRate
      layout.state = if (offset >= threshold) {
        RefreshState.ReleaseToRefresh
      } else {
        RefreshState.PullDownToRefresh
      }
    }

    /**
     * Runs when the autoRefresh animation ends. It does nothing if the refresh was finished or
     * cancelled meanwhile, and it clears isAutoRefreshing first either way.
     */
    private fun triggerRefreshAction(layout: RefreshLayout) {
      layout.isAutoRefreshing = false
      if (!layout.isRefreshing ||
        layout.state == RefreshState.RefreshFinish || layout.state == RefreshState.None
      ) {
        return
      }
      layout.state = RefreshState.Refreshing
      (layout.refreshListener as RefreshSettlementAccess?)?.let {
        it.refreshing = true
        it.pendingFinish = null
        it.dispatchRefresherEvent("refresherrefresh", 106, layout.spinnerOffset)
      }
      layout.refreshHeader?.onRefreshStart(layout)
    }

    /**
     * Scaling styles other than Translate snap the header and contentFrame to 0 and set None at
     * once; all other styles animate back to 0.
     */
    private fun onRefreshFinished(layout: RefreshLayout) {
      layout.pendingRunnable = null
      val header = layout.refreshHeader
      val spinnerStyle = header?.spinnerStyle
      if (spinnerStyle?.scale == true && spinnerStyle != SpinnerStyle.Translate) {
        (header as RefreshSettlementAccess?)?.view?.translationY = 0f
        layout.state = RefreshState.None
        (layout as RefreshContainer).contentFrame?.translationY = 0f
        layout.invalidate()
      } else {
        layout.animateOffsetTo(0f)
      }
    }

    /**
     * Goes through the state setter, so the header is notified only if the state was not already
     * None.
     */
    @JvmStatic
    fun resetState(layout: RefreshLayout) {
      layout.state = RefreshState.None
    }
  }
}
