/*
 * Backs a native scroll-view element. Attribute setters store each value in a field and forward it
 * to `scrollView` once that view exists, so values set earlier are applied when the view is built.
 * `scrollView` starts as a plain ScrollContainerView and is replaced by a ScrollRefreshContainer
 * wrapping it when pull-to-refresh or sticky headers are needed. updateRefresher then chooses the
 * refresh header, and setRefresherState drives refresh and two-level transitions. scrollToNode
 * maps a child's box into content coordinates and uses computeScrollOffset to pick the target.
 * buildScrollEvent and buildScrollMetrics report positions converted with value2dip.
 */
package io.dcloud.uniappxv

import android.content.Context
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import android.view.animation.PathInterpolator
import io.dcloud.uniappxv.ui.scrollview.ScrollContainerView
import io.dcloud.uniappxv.ui.scrollview.ScrollRefreshContainer
import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.runtime.UniNativeScrollView
import io.dcloud.uniappxv.runtime.UniNativeScrollViewAssociativeContainerType
import io.dcloud.uniappxv.runtime.UniNativeScrollViewDirectionType
import io.dcloud.uniappxv.runtime.UniNativeScrollViewRefresherStyleType
import io.dcloud.uniappxv.runtime.UniNativeSlotType
import io.dcloud.uniappxv.runtime.UniScrollEvent
import io.dcloud.uniappxv.runtime.UniScrollEventDetail
import io.dcloud.uniappxv.runtime.UniScrollViewElementImpl
import io.dcloud.uniappxv.utils.ValueHelper
import kotlin.math.abs
import kotlin.math.roundToInt

class UniScrollView(id: Int, page: UniPage) : ScrollViewBase(id, page),
    UniNativeScrollView, ParentNestedScrollListener, ScrollItem {
    /**
     * The built-in header currently installed by updateRefresher: a ClassicHeader, RingHeader or
     * CircleHeader. It is removed from the container whenever another header type replaces it.
     */
    @JvmField
    var refreshIndicator: RefreshIndicator? = null
    /**
     * Null until createNativeView runs. It then holds either a ScrollContainerView or a
     * ScrollRefreshContainer wrapping one. The code casts it to ScrollBehavior, ParentView or
     * LayoutHost as needed, so every getter follows the wrapper after attachRefresher swaps it in.
     */
    @JvmField
    var scrollView: Any? = null
    /**
     * The last value passed to scrollTop, kept in the caller's units. getAnyAttribute returns it
     * only when there is no view to read scrollY from.
     */
    @JvmField
    var scrollTopValue = 0f
    @JvmField
    var scrollLeftValue = 0f
    /**
     * The default animation flag for scrollTop, scrollLeft, and for scrollToNode calls whose
     * behavior is negative.
     */
    @JvmField
    var scrollAnimated = false

    /**
     * The last id given to scrollIntoView. It is recorded even if the lookup later finds nothing,
     * and getAnyAttribute returns it as is.
     */
    @JvmField
    var scrollIntoViewTarget = ""

    @JvmField
    var bounces = true
    @JvmField
    var refresherEnabled = false
    /**
     * Kept in caller units and converted with value2px whenever a ScrollRefreshContainer is
     * configured. The default of 45 matches the fallback used by setAnyAttribute.
     */
    @JvmField
    var refresherThreshold = 45f
    /**
     * A value that is not positive makes a CircleHeader fall back to a drag rate of 2.5 instead of
     * a ratio to its refresh height.
     */
    @JvmField
    var refresherMaxDragDistance = -1f
    @JvmField
    var twoLevelRefresh = false
    /**
     * Set when a two-level open starts. While it is true, updateRefresher takes the custom/circle
     * header branch even for styles 0 and 1. It is cleared when the two-level close animation
     * finishes or when a normal refresh starts.
     */
    @JvmField
    var refresherDirty = false
    /**
     * A refresher-slot child that has not yet been turned into a TwoLevelHeader. It waits here
     * until updateRefresher finds that it has an androidView.
     */
    @JvmField
    var pendingRefresherNode: UniNativeBaseView? = null
    @JvmField
    var refresherView: TwoLevelHeader? = null
    /**
     * Null means no override. updateRefresher then colors the ring black for style 0 and white for
     * style 1.
     */
    @JvmField
    var refresherColor: Int? = null
    /**
     * Null means no background was set. refresherBackground maps an input of 0 to null.
     */
    @JvmField
    var refresherBackgroundColor: Int? = null

    /**
     * Only 0, 1 or 2 arrive through refresherDefaultStyle. Style 2 selects the custom or circle
     * header branch in updateRefresher.
     */
    @JvmField
    var refresherStyle = 0
    /**
     * 2 scrolls along x and 3 along both axes; other values take the y path in scrollToNode and
     * the event builders. createNativeView attaches a refresher only for 1, and scrollToNode does
     * nothing for 0.
     */
    @JvmField
    var scrollDirection = 1
    @JvmField
    var userScrollEnabled = true
    @JvmField
    var pagingEnabled = false
    @JvmField
    var scrollbarDraggable = false
    /**
     * Null means the attribute was never set, so applyRefreshTriggered does nothing. Otherwise it
     * is the requested refreshing state, which delayed tasks re-check before acting.
     */
    @JvmField
    var refreshTriggered: Boolean? = null

    /**
     * Scratch objects reused by scrollToNode to avoid allocating per call. The rect also carries
     * the target's size into computeScrollOffset after mapping.
     */
    @JvmField
    val scrollTempMatrix = Matrix()
    @JvmField
    val scrollTempRect = RectF()

    override fun createNativeView(context: Context) {
        val contentView = ScrollContainerView(context)
        scrollView = contentView
        // A vertical view with refresher enabled is wrapped straight away. attachRefresher
        // registers the scroll item and the nested-scroll listener on the inner container itself,
        // so the else branch repeats that work only for the unwrapped case.
        if (scrollDirection == 1 && refresherEnabled) {
            this.attachRefresher(false)
        } else {
            contentView.setScrollDirection(scrollDirection)
            (scrollView as ScrollBehavior?)?.registerScrollItem(this)
            (scrollView as ScrollBehavior?)?.setParentNestedScrollListener(this)
        }
        (scrollView as ScrollBehavior?)?.setBounces(bounces)

        // getScrollContentView reaches the inner ScrollContainerView whether or not it has been
        // wrapped. Paging and user scrolling are set there, while bounces and the draggable
        // scrollbar go through the outer ScrollBehavior.
        getScrollContentView()?.isUserScrollEnabled = userScrollEnabled
        getScrollContentView()?.isPagingEnabled = pagingEnabled
        (scrollView as ScrollBehavior?)?.isAndroidScrollbarDraggable = scrollbarDraggable
    }

    /**
     * Returns null before createNativeView, and also if `scrollView` ever holds some other type.
     */
    fun getScrollContentView(): ScrollContainerView? {
        return when (val view = scrollView) {
            is ScrollContainerView -> view
            is ScrollRefreshContainer -> view.scrollContainer
            else -> null
        }
    }

    override fun scrollTop(value: Number): UniNativeScrollView {
        // The value is stored before the view check, so it is kept even when there is nothing to
        // scroll yet. It is converted with value2px and animated according to scrollAnimated.
        scrollTopValue = value.toFloat()
        scrollView?.let {
            (it as ScrollBehavior).scrollVerticallyTo(
                ValueHelper.value2px(value),
                scrollAnimated
            )
        }
        return this
    }

    override fun scrollLeft(value: Number): UniNativeScrollView {
        scrollLeftValue = value.toFloat()
        scrollView?.let {
            (it as ScrollBehavior).scrollHorizontallyTo(ValueHelper.value2px(value), scrollAnimated)
        }
        return this
    }

    override fun scrollWithAnimation(value: Boolean): UniNativeScrollView {
        scrollAnimated = value
        return this
    }

    override fun lowerThreshold(value: Number): UniNativeScrollView {
        // The threshold is only forwarded to a live view and is not stored in a field.
        // getAnyAttribute therefore reports 50 whenever no view exists.
        scrollView?.let {
            (it as ScrollBehavior).setLowerLength(
                ValueHelper.value2px(value)
            )
        }
        return this
    }

    override fun refresherEnabled(value: Boolean): UniNativeScrollView {
        // The close request runs before the flag changes. setRefresherState(3) returns early
        // unless a two-level panel is actually open (isLoadingMore), so this only collapses an
        // open panel.
        if (!value) {
            setRefresherState(3, 0f, "ease")
        }
        refresherEnabled = value
        if (scrollView != null) {
            // This wraps the plain container only when the new value is true and no wrapper exists
            // yet. Disabling never unwraps; it only turns refresh off and finishes any refresh in
            // progress.
            attachRefresher(false)
            val container = scrollView as? ScrollRefreshContainer
            if (container != null) {
                updateRefresher()
                container.refreshContainer.isEnableRefresh = value
                if (!value) {
                    val refreshLayout = container.refreshContainer
                    if (refreshLayout.isRefreshing) {
                        refreshLayout.finishRefresh()
                    }
                }
                container.scrollContainer.setBounces(bounces)
            }
        }
        return this
    }

    override fun refresherThreshold(value: Number): UniNativeScrollView {
        refresherThreshold = value.toFloat()
        (scrollView as? ScrollRefreshContainer)?.threshold = ValueHelper.value2px(value)
        return this
    }

    override fun refresherMaxDragDistance(value: Number): UniNativeScrollView {
        refresherMaxDragDistance = value.toFloat()
        (scrollView as? ScrollRefreshContainer)?.let { container ->
            val px = ValueHelper.value2px(value)
            container.maxDragDistance = px
            container.refreshContainer.setMaxPullDistance(px)
            val header = container.refreshContainer.refreshHeader
            // A CircleHeader is limited by a drag rate rather than a distance. For example, a 200
            // px maximum over an 80 px refresh height gives 2.5, and a non-positive maximum also
            // gives 2.5. Other headers take the pixel distance directly.
            if (header is CircleHeader) {
                container.refreshContainer.setMaxDragRate(
                    if (container.maxDragDistance > 0f) {
                        container.maxDragDistance / header.refreshHeight.toFloat()
                    } else {
                        2.5f
                    }
                )
            } else {
                container.refreshContainer.refresherMaxDragDistance = px
            }
        }
        return this
    }

    override fun refresherBackground(value: Int): UniNativeScrollView {
        // A color of 0 is treated as unset. The container then keeps null and its primary color is
        // left unchanged.
        val resolvedColor = value.takeIf { it != 0 }
        refresherBackgroundColor = resolvedColor
        val container = scrollView as? ScrollRefreshContainer
        if (container != null) {
            container.refresherBackgroundColor = resolvedColor
            resolvedColor?.let { container.refreshContainer.setPrimaryColor(it) }
        }
        // With style 2 the custom two-level header gets the color when present. Otherwise the
        // built-in indicator gets it. Both may be null before the refresher is built.
        val header = if (refresherStyle == 2) {
            refresherView ?: refreshIndicator
        } else {
            refreshIndicator
        }
        header?.setPrimaryColor(value)
        return this
    }

    override fun refresherDefaultStyle(value: Int): UniNativeScrollView {
        // Any value other than 1 or 2, including unknown enum results, collapses to style 0.
        // updateRefresher then rebuilds the header for the new style.
        refresherStyle = when (value) {
            1, 2 -> value

            else -> 0
        }
        updateRefresher()
        return this
    }

    override fun hideScrollbar(value: Boolean): UniNativeScrollView {
        scrollView?.let { (it as ScrollBehavior).setScrollbarVisible(!value) }
        return this
    }

    override fun showScrollbar(value: Boolean): UniNativeScrollView {
        scrollView?.let { (it as ScrollBehavior).setScrollbarVisible(value) }
        return this
    }

    override fun androidScrollbarDraggable(value: Boolean): UniNativeScrollView {
        scrollbarDraggable = value
        scrollView?.let { (it as ScrollBehavior).isAndroidScrollbarDraggable = value }
        return this
    }

    override fun androidFastScroll(value: Boolean): UniNativeScrollView {
        // Kept as an alias: fast scroll is handled exactly like a draggable scrollbar.
        return androidScrollbarDraggable(value)
    }

    override fun androidRefresherColor(value: Int?): UniNativeScrollView {
        refresherColor = value
        updateRefresher()
        return this
    }

    override fun associativeContainer(value: Int) {
        scrollView?.let { (it as ScrollBehavior).setScrollAssociativeContainer(value) }
    }

    override fun androidOverScroll(value: Boolean): UniNativeScrollView {
        scrollView?.let { (it as ScrollBehavior).androidOverscroll = value }
        // Overscroll decides whether updateRefresher installs a RingHeader (true) or a
        // ClassicHeader (false), so the header is rebuilt here.
        updateRefresher()
        return this
    }

    override fun removeChild(view: UniNativeBaseView) {
        // Refresher-slot children never enter the normal child list, so they are removed here. The
        // installed custom header is taken off the container, or a still-pending node is dropped,
        // and the built-in header is restored. A refresher node matching neither case falls
        // through to super.
        if (view.slot == UniNativeSlotType.refresher) {
            if (refresherView?.refresher == view) {
                val container = scrollView as? ScrollRefreshContainer
                container?.removeHeader(refresherView)
                refresherView = null
                updateRefresher()
                return
            }
            if (pendingRefresherNode == view) {
                pendingRefresherNode = null
                updateRefresher()
                return
            }
        }
        super.removeChild(view)
    }

    override fun insertBefore(child: UniNativeBaseView, before: UniNativeBaseView?) {
        // A refresher-slot child is kept aside as pending instead of joining the layout. A later
        // one replaces an earlier pending node, and updateRefresher installs it once it has an
        // androidView.
        if (child.slot == UniNativeSlotType.refresher) {
            pendingRefresherNode = child
            updateRefresher()
            return
        }
        super.insertBefore(child, before)
    }

    override fun refresherTriggered(value: Boolean): UniNativeScrollView {
        refreshTriggered = value
        applyRefreshTriggered()
        return this
    }

    override fun type(value: Int): UniNativeScrollView {
        // The value is ignored; this only re-registers the view as the nested-scroll listener of
        // the current container.
        scrollView?.let { (it as ScrollBehavior).setParentNestedScrollListener(this) }
        return this
    }

    override fun bounces(value: Boolean): UniNativeScrollView {
        bounces = value
        scrollView?.let { (it as ScrollBehavior).setBounces(value) }
        return this
    }

    override fun direction(value: Int): UniNativeScrollView {
        scrollDirection = value
        scrollView?.let { (it as ScrollBehavior).setScrollDirection(value) }
        return this
    }

    override fun upperThreshold(value: Number): UniNativeScrollView {
        scrollView?.let { (it as ScrollBehavior).setUpperLength(ValueHelper.value2px(value)) }
        return this
    }

    fun updateRefresher() {
        // Does nothing until a ScrollRefreshContainer exists. attachRefresher calls this again
        // right after wrapping, so earlier calls are not lost.
        val container = scrollView as? ScrollRefreshContainer ?: return
        val context = container.refreshContainer.context
        // Built-in headers are used only when not dirty and the style is 0 or 1. For example,
        // style 1 after a two-level open has dirty set and takes the else branch until
        // clearPendingRefresh runs.
        if (!refresherDirty && refresherStyle != 2) {
            if (refresherStyle == 0 || refresherStyle == 1) {
                val twoLevelHeader = refresherView
                // The custom header is removed only if it is the one currently installed. The
                // reference is kept so style 2 or a two-level open can reuse it later.
                if (twoLevelHeader != null && container.refreshContainer.refreshHeader === twoLevelHeader) {
                    container.removeHeader(twoLevelHeader)
                }
                val color = refresherColor ?: if (refresherStyle == 0) {
                    Color.BLACK
                } else {
                    Color.WHITE
                }
                // An existing indicator of the wanted type is reused. A header of the other type
                // is removed from the container first, so only one built-in header is attached at
                // a time.
                val indicator = if ((scrollView as ScrollBehavior?)?.androidOverscroll == true) {
                    refreshIndicator as? RingHeader ?: run {
                        refreshIndicator?.let { container.removeHeader(it) }
                        refreshIndicator = null
                        RingHeader(context, this)
                    }
                } else {
                    refreshIndicator as? ClassicHeader ?: run {
                        refreshIndicator?.let { container.removeHeader(it) }
                        refreshIndicator = null
                        ClassicHeader(context, this)
                    }
                }
                refreshIndicator = indicator
                when (indicator) {
                    is RingHeader -> indicator.setRingColor(color)
                    is ClassicHeader -> indicator.setRingColor(color)
                }
                container.addHeader(indicator)
                refresherBackgroundColor?.let { indicator.setPrimaryColor(it) }
            }
        } else {
            // A pending node becomes a TwoLevelHeader only once it has an androidView. Until then
            // the circle header below stands in, and the node stays pending for a later call.
            val pending = pendingRefresherNode
            if (pending != null) {
                refreshIndicator?.let { container.removeHeader(it) }
                refreshIndicator = null
                refresherView?.let {
                    container.removeHeader(it)
                    refresherView = null
                }
                val androidView = pending.androidView
                if (androidView != null) {
                    refresherView = TwoLevelHeader(
                        androidView,
                        pending,
                        this,
                        refresherEnabled
                    )
                    pendingRefresherNode = null
                }
            }
            val header = refresherView
            val indicator = refreshIndicator
            // A custom header always wins over the built-in indicator, which is detached and
            // cleared.
            if (header != null) {
                indicator?.let { container.removeHeader(it) }
                refreshIndicator = null
                container.addHeader(header)
                refresherBackgroundColor?.let { refresherView?.setPrimaryColor(it) }
            } else {
                val circleHeader = indicator as? CircleHeader ?: run {
                    indicator?.let { container.removeHeader(it) }
                    refreshIndicator = null
                    // The circle header is sized from the container threshold in px.
                    // setRefreshHeight then keeps a reused instance in line with any threshold
                    // change.
                    CircleHeader(context, this, container.threshold.toInt())
                }
                refreshIndicator = circleHeader
                circleHeader.setRefreshHeight(container.threshold.toInt())
                container.addHeader(circleHeader)
                refresherBackgroundColor?.let { circleHeader.setPrimaryColor(it) }
            }
        }
        // The enable flag is re-synced after every header swap. This is done in case adding a
        // header resets the container's refresh state.
        container.refreshContainer.isEnableRefresh = refresherEnabled
    }

    override fun setAnyAttribute(key: String, value: Any?): Boolean {
        // Returns true for every key handled here and false otherwise, so the caller can fall back
        // to other handling. Each branch converts the raw value with ValueHelper and the default
        // shown, then goes through the matching setter so the field and the live view stay in
        // step.
        return when (key) {
            "paging-enabled", "pagingEnabled" -> {
                pagingEnabled = ValueHelper.toBoolean(value)
                getScrollContentView()?.isPagingEnabled = pagingEnabled
                true
            }

            "scroll-enabled", "scrollEnabled" -> {
                userScrollEnabled = ValueHelper.toBoolean(value, true)
                getScrollContentView()?.isUserScrollEnabled = userScrollEnabled
                val container = scrollView as? ScrollRefreshContainer
                // User scrolling is applied to both the inner container and, when wrapped, the
                // refresh layout, so a disabled view cannot be pulled to refresh either.
                container?.refreshContainer?.isUserScrollEnabled = userScrollEnabled
                true
            }

            "scroll-top" -> {
                scrollTop(ValueHelper.getFloat(value))
                true
            }

            "scroll-left" -> {
                scrollLeft(ValueHelper.getFloat(value))
                true
            }

            "scroll-into-view" -> {
                scrollIntoView(ValueHelper.value2String(value))
                true
            }

            "lower-threshold" -> {
                lowerThreshold(ValueHelper.getFloat(value, 50f))
                true
            }

            "upper-threshold" -> {
                upperThreshold(ValueHelper.getFloat(value, 50f))
                true
            }

            "bounces" -> {
                bounces(ValueHelper.toBoolean(value, true))
                true
            }

            "show-scrollbar" -> {
                showScrollbar(ValueHelper.toBoolean(value, true))
                true
            }

            "android-scrollbar-draggable" -> {
                androidScrollbarDraggable(ValueHelper.toBoolean(value, false))
                true
            }

            "direction" -> {
                direction(
                    UniNativeScrollViewDirectionType.from(value)
                )
                true
            }

            "associative-container" -> {
                associativeContainer(
                    UniNativeScrollViewAssociativeContainerType.from(value)
                )
                true
            }

            "refresher-two-level-enabled", "refresherTwoLevelEnabled" -> {
                twoLevelRefresh = ValueHelper.toBoolean(value)
                // Turning two-level off also collapses a panel that is currently open.
                if (!twoLevelRefresh) {
                    setRefresherState(3, 0f, "ease")
                }
                true
            }

            "refresher-enabled" -> {
                refresherEnabled(ValueHelper.toBoolean(value, false))
                true
            }

            "refresher-threshold" -> {
                refresherThreshold(ValueHelper.getFloat(value, 45f))
                true
            }

            "refresher-max-drag-distance" -> {
                refresherMaxDragDistance(ValueHelper.getFloat(value, -1f))
                true
            }

            "refresher-background" -> {
                refresherBackground(ValueHelper.valueToColor(value))
                true
            }

            "refresher-triggered" -> {
                refresherTriggered(ValueHelper.toBoolean(value))
                true
            }

            "refresher-two-level-triggered", "refresherTwoLevelTriggered" -> {
                // True opens the two-level panel and false closes it, each over 500 ms with the
                // ease curve. All the guards in setRefresherState still apply.
                setRefresherState(if (ValueHelper.toBoolean(value)) 2 else 3, 500f, "ease")
                true
            }

            "android-refresher-color" -> {
                androidRefresherColor(value?.let { ValueHelper.valueToColor(it) })
                true
            }

            "refresher-default-style" -> {
                refresherDefaultStyle(
                    UniNativeScrollViewRefresherStyleType.from(value)
                )
                true
            }

            "android-overscroll" -> {
                androidOverScroll(ValueHelper.toBoolean(value, false))
                true
            }

            "scroll-with-animation" -> {
                scrollWithAnimation(ValueHelper.toBoolean(value))
                true
            }

            else -> false
        }
    }

    /**
     * Live view values are preferred and converted from px with value2dip. The stored fields are
     * the fallback when no view or wrapper exists. Some keys, such as show-scrollbar,
     * associative-container and android-overscroll, return null before the view is created.
     */
    override fun getAnyAttribute(key: String): Any? {
        val container = scrollView as? ScrollRefreshContainer
        return when (key) {
            "paging-enabled", "pagingEnabled" -> pagingEnabled
            "scroll-enabled" -> userScrollEnabled

            "scroll-top" -> scrollView?.let {
                ValueHelper.value2dip(
                    (it as ScrollBehavior).scrollY
                )
            } ?: scrollTopValue

            "scroll-left" -> scrollView?.let {
                ValueHelper.value2dip(
                    (it as ScrollBehavior).scrollX
                )
            } ?: scrollLeftValue

            "scroll-with-animation" -> scrollAnimated
            "lower-threshold" -> scrollView?.let {
                ValueHelper.value2dip(
                    (it as ScrollBehavior).lowerLengthPx
                )
            } ?: 50f

            "upper-threshold" -> scrollView?.let {
                ValueHelper.value2dip(
                    (it as ScrollBehavior).upperLengthPx
                )
            } ?: 50f

            "bounces" -> bounces
            "show-scrollbar" -> (scrollView as ScrollBehavior?)?.hasScrollBars()
            "android-scrollbar-draggable" -> (scrollView as ScrollBehavior?)?.isAndroidScrollbarDraggable
                ?: scrollbarDraggable

            "direction" -> UniNativeScrollViewDirectionType.toName(
                (scrollView as ScrollBehavior?)?.scrollDirectionValue ?: scrollDirection
            )

            "associative-container" -> (scrollView as ScrollBehavior?)?.scrollAssociativeContainer
            "refresher-enabled" -> container?.refreshContainer?.isEnableRefresh ?: refresherEnabled
            "refresher-triggered" -> container?.refreshContainer?.isRefreshing
                ?: (refreshTriggered ?: false)

            "refresher-two-level-triggered", "refresherTwoLevelTriggered" -> container?.refreshContainer?.isLoadingMore
                ?: false

            "refresher-two-level-enabled", "refresherTwoLevelEnabled" -> twoLevelRefresh
            "refresher-threshold" -> container?.threshold?.let { ValueHelper.value2dip(it) }
                ?: refresherThreshold

            "refresher-max-drag-distance" -> container?.maxDragDistance?.let {
                ValueHelper.value2dip(
                    it
                )
            } ?: refresherMaxDragDistance

            "refresher-background" -> ValueHelper.colorToString(
                container?.refresherBackgroundColor ?: refresherBackgroundColor ?: Color.TRANSPARENT
            )

            "android-overscroll" -> (scrollView as ScrollBehavior?)?.androidOverscroll
            "android-refresher-color" -> refresherColor?.let { ValueHelper.colorToString(it) }
            "refresher-default-style" -> UniNativeScrollViewRefresherStyleType.toName(
                refresherStyle
            )

            "scroll-into-view" -> scrollIntoViewTarget
            "scrollEnabled" -> userScrollEnabled

            "flatten" -> flatten
            else -> null
        }
    }

    /**
     * Reports 21 attributes in a fixed order, each read through getAnyAttribute. The two-level
     * keys, the camel-case aliases and flatten are not included.
     */
    override fun queryAttributeAll(call: (key: String, value: Any?) -> Unit) {
        call("scroll-enabled", getAnyAttribute("scroll-enabled"))
        call("paging-enabled", getAnyAttribute("paging-enabled"))
        call("scroll-top", getAnyAttribute("scroll-top"))
        call("scroll-left", getAnyAttribute("scroll-left"))
        call("scroll-with-animation", getAnyAttribute("scroll-with-animation"))
        call("lower-threshold", getAnyAttribute("lower-threshold"))
        call("upper-threshold", getAnyAttribute("upper-threshold"))
        call("bounces", getAnyAttribute("bounces"))
        call("show-scrollbar", getAnyAttribute("show-scrollbar"))
        call("android-scrollbar-draggable", getAnyAttribute("android-scrollbar-draggable"))
        call("direction", getAnyAttribute("direction"))
        call("associative-container", getAnyAttribute("associative-container"))
        call("scroll-into-view", getAnyAttribute("scroll-into-view"))
        call("refresher-enabled", getAnyAttribute("refresher-enabled"))
        call("refresher-threshold", getAnyAttribute("refresher-threshold"))
        call("refresher-max-drag-distance", getAnyAttribute("refresher-max-drag-distance"))
        call("refresher-background", getAnyAttribute("refresher-background"))
        call("refresher-triggered", getAnyAttribute("refresher-triggered"))
        call("refresher-default-style", getAnyAttribute("refresher-default-style"))
        call("android-refresher-color", getAnyAttribute("android-refresher-color"))
        call("android-overscroll", getAnyAttribute("android-overscroll"))
    }

    override fun scrollIntoView(target: String): UniNativeScrollView {
        // The target is stored at once so the getter sees it. The lookup and scroll run on a later
        // main-thread tick, not during this call.
        scrollIntoViewTarget = target
        MainThreadScheduler.nextTick {
            scrollIntoViewById(this, target)
        }
        return this
    }

    /**
     * Lets this outer view share vertical nested scrolling with an inner ScrollContainerView
     * marked as associative container 1. It returns true only when it consumed part of dy, writing
     * the amount actually scrolled into consumed[1].
     */
    fun consumeNestedScroll(target: View, dy: Int, consumed: IntArray): Boolean {
        if (scrollDirection != 1 || target !is ScrollContainerView) {
            return false
        }
        if ((target.scrollAssociativeContainer != 1)) {
            return false
        }
        val scroll = (scrollView as ScrollBehavior?)?.scrollerView ?: return false
        // 获取内部ScrollView当前的滚动位置
        val scrollY = scroll.getScrollY()
        val refresher = (scrollView as? ScrollRefreshContainer)?.refreshContainer
        val refreshing = refresher != null && (refresher.isRefreshing || refresher.spinnerOffset > 0)

        // 向上滚动：内部已到顶部时由外部ScrollView继续滚动
        if (dy < 0 && !target.canScrollVertically(-1) && scroll.canScrollVertically(-1)) {
            scroll.scrollBy(0, dy)
            consumed[1] = scroll.getScrollY() - scrollY
            return true
        }
        // 向下滚动：外部ScrollView可继续滚动时优先滚动外部，下拉刷新进行中则不处理
        if (dy > 0 && scroll.canScrollVertically(1)) {
            // While a refresh runs or its spinner is pulled down, downward scrolling is left to
            // the inner view so the refresh header is not scrolled away.
            if (refreshing) {
                return false
            }
            scroll.scrollBy(0, dy)
            consumed[1] = scroll.getScrollY() - scrollY
            return true
        }
        return false
    }

    fun applyRefreshTriggered() {
        // Nothing happens until the attribute was set and a wrapper exists. attachRefresher calls
        // this again after wrapping so an early value is applied.
        val target = refreshTriggered ?: return
        val container = scrollView as? ScrollRefreshContainer ?: return
        val task = Runnable {
            // Posted tasks can run after a newer value arrives. This check lets a stale task do
            // nothing, and the container is re-read because `scrollView` may have changed.
            if (refreshTriggered != target) {
                return@Runnable
            }
            val current = scrollView as? ScrollRefreshContainer ?: return@Runnable
            val refreshLayout = current.refreshContainer
            val currentEnabled = refreshLayout.isEnableRefresh
            val currentRefreshing = refreshLayout.isRefreshing
            // Starting requires refresh to be enabled and not already running, and uses the
            // layout's own rebound timing. Stopping only finishes a refresh that is actually
            // running.
            if (target && currentEnabled && !currentRefreshing) {
                refreshLayout.autoRefresh(refreshLayout.reboundDuration, refreshLayout.reboundInterpolator)
            } else if (!target && currentRefreshing) {
                refreshLayout.finishRefresh()
            }
        }
        // Before the refresh layout is laid out, the task waits for its next post so the header
        // has a size to animate to.
        if (container.refreshContainer.isLaidOut) {
            task.run()
        } else {
            container.refreshContainer.post(task)
        }
    }

    private fun clearPendingRefresh() {
        // Runs when the two-level close animation ends. Clearing the flag lets updateRefresher
        // return to the built-in header for styles 0 and 1.
        refresherDirty = false
        updateRefresher()
    }

    /**
     * state: 0 = refresh, 1 = stop refresh, 2 = open two level, 3 = close two level.
     */
    fun setRefresherState(state: Int, duration: Float, timingFunction: String) {
        // The guards reject out-of-range states, refresh or two-level when refresh is disabled,
        // and two-level when it is off. They also reject starting a refresh while one runs or the
        // panel is open, reopening an open panel, and closing a closed one.
        if (state < 0 || state >= 4) {
            return
        }
        if ((state == 0 || state == 2) && !refresherEnabled) {
            return
        }
        if (state == 2 && !twoLevelRefresh) {
            return
        }
        val container = scrollView as? ScrollRefreshContainer ?: return
        val refreshLayout = container.refreshContainer
        if (state == 0 && (refreshLayout.isRefreshing || refreshLayout.isLoadingMore)) {
            return
        }
        if (state == 2 && refreshLayout.isLoadingMore) {
            return
        }
        if (state == 3 && !refreshLayout.isLoadingMore) {
            return
        }
        // Stopping goes through refreshTriggered so it shares the stale-task check and layout
        // timing of applyRefreshTriggered.
        if (state == 1) {
            refreshTriggered = false
            applyRefreshTriggered()
            return
        }
        if (state == 0 || state == 2) {
            // Before refreshing or opening, the content is scrolled back to y 0 with x kept, so
            // the header appears at the top of the content.
            val scrollContainer = container.scrollContainer
            scrollContainer.smoothScrollTo(scrollContainer.scrollX, 0, false)
        }
        // The curves match the CSS timing keywords. Any other string, including "ease", gets the
        // ease curve 0.25, 0.1, 0.25, 1.
        val interpolator = when (timingFunction) {
            "ease-in-out" -> PathInterpolator(0.42f, 0f, 0.58f, 1f)
            "ease-out" -> PathInterpolator(0f, 0f, 0.58f, 1f)
            "linear" -> PathInterpolator(0f, 0f, 1f, 1f)
            "ease-in" -> PathInterpolator(0.42f, 0f, 1f, 1f)
            else -> PathInterpolator(0.25f, 0.1f, 0.25f, 1f)
        }
        // NaN and infinities fail this test and become 300 ms. Negative values clamp to 0, and
        // fractions truncate, so 500.7 becomes 500.
        val durationMs = if (abs(duration) <= Float.MAX_VALUE) {
            duration.coerceAtLeast(0f).toLong()
        } else {
            300L
        }
        when (state) {
            3 -> {
                val onFinish: () -> Unit = { clearPendingRefresh() }
                if (refreshLayout.isLoadingMore) {
                    // The spinner target and loading flag are reset before animating to 0.
                    // clearPendingRefresh then runs once the animation ends.
                    refreshLayout.targetSpinner = 0f
                    refreshLayout.isLoadingMore = false
                    RefreshLayout.animateSpinner(refreshLayout, 0f, onFinish, durationMs, interpolator, 4)
                }
            }

            2 -> {
                if (!refreshLayout.isLoadingMore) {
                    refreshTriggered = false
                    // Marking the refresher dirty first makes updateRefresher install the custom
                    // or circle header before the panel opens.
                    refresherDirty = true
                    updateRefresher()
                    refreshLayout.openTwoLevel(durationMs, interpolator)
                }
            }

            0 -> {
                if (!refreshLayout.isLoadingMore) {
                    // Leaving the two-level mode: the built-in header is restored before starting
                    // so the refresh shows the style's indicator.
                    if (refresherDirty) {
                        refresherDirty = false
                        updateRefresher()
                    }
                    refreshTriggered = true
                    refreshLayout.autoRefresh(durationMs, interpolator)
                }
            }
        }
    }

    fun attachRefresher(force: Boolean) {
        val contentView = scrollView
        // With force false, refresh must be enabled. Only a plain ScrollContainerView is wrapped,
        // so a second call after wrapping does nothing.
        if (!force && !refresherEnabled) {
            return
        }
        if (contentView is ScrollContainerView) {
            val context = contentView.androidView.context ?: return
            val enhancedView = contentView.androidView
            val backgroundDrawable = enhancedView.background
            if (backgroundDrawable != null) {
                contentView.background = null
            }
            // A View can have only one parent, so the content is detached before the new container
            // takes it; the container goes in at the content's place among its siblings.
            val parent = enhancedView.parent as? ViewGroup
            val index = parent?.indexOfChild(enhancedView) ?: -1
            parent?.removeView(enhancedView)
            val refreshContainer = ScrollRefreshContainer(
                context,
                contentView
            )
            refreshContainer.refreshContainer.isUserScrollEnabled = userScrollEnabled
            contentView.setScrollDirection(scrollDirection)
            contentView.registerScrollItem(this)
            contentView.androidOverscroll = (scrollView as ScrollBehavior?)?.androidOverscroll ?: false
            contentView.setBounces(bounces)
            // The wrapper receives the stored threshold, max drag, background and enable-related
            // settings here, since setters called before wrapping could not reach it.
            refreshContainer.threshold = ValueHelper.value2px(refresherThreshold)
            val maxDragDistancePx = ValueHelper.value2px(refresherMaxDragDistance)
            refreshContainer.maxDragDistance = maxDragDistancePx
            refreshContainer.refreshContainer.setMaxPullDistance(maxDragDistancePx)
            val refreshHeader = refreshContainer.refreshContainer.refreshHeader
            if (refreshHeader is CircleHeader) {
                refreshContainer.refreshContainer.setMaxDragRate(
                    if (refreshContainer.maxDragDistance > 0f) {
                        refreshContainer.maxDragDistance / refreshHeader.refreshHeight.toFloat()
                    } else {
                        2.5f
                    }
                )
            } else {
                refreshContainer.refreshContainer.refresherMaxDragDistance = maxDragDistancePx
            }
            refreshContainer.refresherBackgroundColor = refresherBackgroundColor
            refresherBackgroundColor?.let { refreshContainer.refreshContainer.setPrimaryColor(it) }
            contentView.setParentNestedScrollListener(this)
            backgroundDrawable?.let { refreshContainer.refreshContainer.background = it }
            // `scrollView` must point at the wrapper before updateRefresher and
            // applyRefreshTriggered, because both return early unless it is a
            // ScrollRefreshContainer.
            scrollView = refreshContainer
            updateRefresher()
            applyRefreshTriggered()
            // An index of -1 is only produced when there is no parent, and then addView is not
            // called.
            parent?.addView(refreshContainer.refreshContainer, index)
        }
    }

    override fun getParentView(): ParentView? {
        return scrollView as ParentView?
    }

    override fun getAndroidView(): View? {
        return (scrollView as ParentView?)?.androidView
    }

    override fun shouldSticky(sticky: Boolean) {
        // Sticky headers need the wrapper, so sticky true forces wrapping even with refresh
        // disabled. Sticky false only wraps if refresh is enabled.
        attachRefresher(sticky)
        val container = scrollView as? ScrollRefreshContainer ?: return
        updateRefresher()
        val scrollcontainer = container.scrollContainer
        if (sticky) {
            // Sticky headers are managed only for directions 1 and 3. An existing manager is kept
            // and re-pointed at the container, and other directions drop it.
            if (scrollcontainer.scrollDirection == 1 ||
                scrollcontainer.scrollDirection == 3
            ) {
                val stickyHeaderManager = scrollcontainer.stickyHeaderController
                if (stickyHeaderManager == null) {
                    scrollcontainer.stickyHeaderController = StickyHeaderManager(
                        scrollcontainer,
                        container
                    )
                } else {
                    stickyHeaderManager.headerListener = container
                }
            } else {
                scrollcontainer.stickyHeaderController = null
            }
        } else {
            scrollcontainer.stickyHeaderController = null
        }
        val refreshlayout = container.refreshContainer
        val stickyHeaderView = refreshlayout.stickyView
        // The sticky view is added once and fills the refresh layout. It is removed and cleared
        // when sticky is turned off.
        if (sticky) {
            if (stickyHeaderView == null) {
                val newStickyView = StickyHeaderView(refreshlayout.context)
                refreshlayout.stickyView = newStickyView
                refreshlayout.addView(
                    newStickyView, ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                )
            }
        } else {
            if (stickyHeaderView != null) {
                refreshlayout.removeView(stickyHeaderView)
                refreshlayout.stickyView = null
            }
        }
        // Bounces and the enable flag are reapplied after the sticky setup, mirroring
        // refresherEnabled.
        container.scrollContainer.setBounces(bounces)
        container.refreshContainer.isEnableRefresh = refresherEnabled
    }

    /**
     * Scrolls so that node's box lands at align, plus targetOffset. Behavior below 0 uses
     * scrollAnimated, 0 jumps, and above 0 animates. It returns silently when the node, its host
     * view or its position cannot be resolved.
     */
    fun scrollToNode(
        node: UniNativeBaseView?,
        targetOffset: Float,
        align: String,
        behavior: Int
    ) {
        if (node == null || scrollDirection == 0) {
            return
        }
        val scrollContentView = getScrollContentView() ?: return
        val domNode = node.hostView
        var coords: Pair<Float, Float>? = null

        if (domNode != null) {
            // An EventHolder is placed at its own x and y with its computed size. Other nodes
            // start at 0,0 with their border box size and rely on the matrix below for position.
            val measured = if (node is EventHolder) {
                val layout = node.computeLayout(node.hostView)
                if (layout != null) {
                    val x = node.x
                    val y = node.y
                    scrollTempRect.set(x, y, x + layout.width, y + layout.height)
                }
                layout != null
            } else {
                val layout = node.borderBoxLayout
                if (layout != null) {
                    scrollTempRect.set(0f, 0f, layout.width, layout.height)
                }
                layout != null
            }

            if (measured) {
                val targetView = domNode.androidView
                var resolved: Pair<Float, Float>? = null
                if (targetView != null) {
                    // The first child of the scroller defines content coordinates. The rect is
                    // mapped only if targetView really sits under it, found by walking up the
                    // parents.
                    val target = (scrollView as ScrollBehavior?)?.scrollerView?.getChildAt(0) as? ViewGroup
                    if (target != null) {
                        var view: View? = targetView
                        while (view != null) {
                            if (view == target) {
                                scrollTempMatrix.reset()
                                if (!ViewTransformUtils.transformToAncestor(targetView, target, scrollTempMatrix)) {
                                    break
                                }
                                scrollTempMatrix.mapRect(scrollTempRect)
                                resolved = scrollTempRect.left to scrollTempRect.top
                                break
                            }
                            view = view.parent as? View
                        }
                    }
                }
                if (resolved != null) {
                    coords = resolved
                } else if (!domNode.isRealNativeView && domNode.layoutSize != null) {
                    val realParent = domNode.realParentView
                    if (realParent != null) {
                        val target =
                            (scrollView as ScrollBehavior?)?.scrollerView?.getChildAt(0) as? ViewGroup
                        if (target != null) {
                            scrollTempMatrix.reset()
                            if (ViewTransformUtils.transformToAncestor(realParent, target, scrollTempMatrix)) {
                                scrollTempMatrix.preTranslate(
                                    -realParent.scrollX.toFloat(),
                                    -realParent.scrollY.toFloat()
                                )
                                scrollTempMatrix.preConcat(TransformMatrixHelper.getMatrix(domNode))
                                scrollTempMatrix.mapRect(scrollTempRect)
                                coords = scrollTempRect.left to scrollTempRect.top
                            }
                        }
                    }
                }
            }
        }

        if (coords == null) {
            return
        }

        // The axis this direction does not scroll keeps its current position. Width and height
        // exclude padding.
        val targetScrollX = if (scrollDirection == 1) {
            scrollContentView.scrollX.toFloat()
        } else {
            computeScrollOffset(
                coords.first,
                scrollTempRect.width(),
                scrollContentView.scrollX.toFloat(),
                (scrollContentView.width - scrollContentView.paddingLeft - scrollContentView.paddingRight).toFloat(),
                targetOffset,
                align
            )
        }
        val targetScrollY = if (scrollDirection == 2) {
            scrollContentView.scrollY.toFloat()
        } else {
            computeScrollOffset(
                coords.second,
                scrollTempRect.height(),
                scrollContentView.scrollY.toFloat(),
                (scrollContentView.height - scrollContentView.paddingTop - scrollContentView.paddingBottom).toFloat(),
                targetOffset,
                align
            )
        }

        // Non-finite targets are dropped. "nearest" also skips scrolling when nothing changes,
        // since computeScrollOffset returns the current position for an already visible box.
        if (!targetScrollX.isFinite() || !targetScrollY.isFinite() ||
            align == "nearest" &&
            targetScrollX == scrollContentView.scrollX.toFloat() &&
            targetScrollY == scrollContentView.scrollY.toFloat()
        ) {
            return
        }

        val useAnimation = when {
            behavior < 0 -> scrollAnimated
            behavior == 0 -> false
            else -> true
        }

        when (scrollDirection) {
            2 -> {
                scrollView?.let {
                    (it as ScrollBehavior).scrollHorizontallyTo(targetScrollX, useAnimation)
                }
            }

            3 -> {
                scrollView?.let {
                    (it as ScrollBehavior).smoothScrollTo(
                        targetScrollX.roundToInt(),
                        targetScrollY.roundToInt(),
                        useAnimation
                    )
                }
            }

            else -> {
                scrollView?.let {
                    (it as ScrollBehavior).scrollVerticallyTo(targetScrollY, useAnimation)
                }
            }
        }
    }

    override fun destroy() {
        // The custom header reference is dropped before the base teardown.
        refresherView = null
        super.destroy()
    }

    override fun getHostView(): LayoutHost? {
        return scrollView as LayoutHost?
    }

    /**
     * The scrollLeft and scrollTop arguments are used only when there is no view. Otherwise
     * positions are read from the view, with the axis that does not scroll reported as 0. All
     * values pass through value2dip.
     */
    fun buildScrollEvent(scrollLeft: Int, scrollTop: Int, deltaX: Int, deltaY: Int, type: String): UniScrollEvent {
        var left = scrollLeft
        var top = scrollTop
        var scrollHeight = 0
        var scrollWidth = 0
        val scrollerView = scrollView as ScrollBehavior?
        if (scrollerView != null) {
            scrollHeight = scrollerView.scrollHeight
            scrollWidth = scrollerView.scrollWidth
            when (scrollDirection) {
                2 -> {
                    left = scrollerView.scrollX
                    top = 0
                }
                3 -> {
                    left = scrollerView.scrollX
                    top = scrollerView.scrollY
                }
                else -> {
                    left = 0
                    top = scrollerView.scrollY
                }
            }
        }
        val detail = UniScrollEventDetail()
        detail.scrollTop = ValueHelper.value2dip(top)
        detail.scrollLeft = ValueHelper.value2dip(left)
        detail.scrollHeight = ValueHelper.value2dip(scrollHeight)
        detail.scrollWidth = ValueHelper.value2dip(scrollWidth)
        detail.deltaY = ValueHelper.value2dip(deltaY)
        detail.deltaX = ValueHelper.value2dip(deltaX)
        return UniScrollEvent(type, detail)
    }

    /**
     * Builds the same numbers as buildScrollEvent, as a ScrollEventData instead of a
     * UniScrollEvent.
     */
    fun buildScrollMetrics(scrollLeft: Int, scrollTop: Int, deltaX: Int, deltaY: Int): ScrollEventData {
        var scrollHeight = 0
        var scrollWidth = 0
        val scrollerView = scrollView as ScrollBehavior?
        var top = scrollTop
        var left = scrollLeft

        if (scrollerView != null) {
            scrollHeight = scrollerView.scrollHeight
            scrollWidth = scrollerView.scrollWidth
            when (scrollDirection) {
                2 -> {
                    left = scrollerView.scrollX
                    top = 0
                }
                3 -> {
                    left = scrollerView.scrollX
                    top = scrollerView.scrollY
                }
                else -> {
                    left = 0
                    top = scrollerView.scrollY
                }
            }
        }

        return ScrollEventData(
            scrollTop = ValueHelper.value2dip(top),
            scrollLeft = ValueHelper.value2dip(left),
            scrollHeight = ValueHelper.value2dip(scrollHeight),
            scrollWidth = ValueHelper.value2dip(scrollWidth),
            deltaY = ValueHelper.value2dip(deltaY),
            deltaX = ValueHelper.value2dip(deltaX)
        )
    }

    companion object {
        /**
         * Does nothing unless the element is a UniScrollViewElementImpl and has a child with this
         * id. The child is then aligned to the start with default animation.
         */
        fun scrollIntoViewById(view: UniScrollView, id: String) {
            val impl = view.element as? UniScrollViewElementImpl
            if (impl != null) {
                val childElementById = impl.getChildElementById(id)
                if (childElementById != null) {
                    view.scrollToNode(childElementById.nativeView, 0f, "start", -1)
                }
            }
        }

        /**
         * Computes the scroll position that brings [start, start + size] into the viewport
         * [current, current + viewport] according to [align], plus [offset].
         */
        fun computeScrollOffset(
            start: Float,
            size: Float,
            current: Float,
            viewport: Float,
            offset: Float,
            align: String
        ): Float {
            // "start" and unknown values keep the box start. For example, with start 300, size 100
            // and viewport 250, "end" gives 150 and "center" gives 225.
            var position = start
            when (align) {
                "nearest" -> {
                    val end = start + size
                    val viewportEnd = current + viewport
                    // A box fully inside, or fully covering, the viewport returns current
                    // unchanged. The offset is not added in that case.
                    if (start >= current && end <= viewportEnd || start <= current && end >= viewportEnd) {
                        return current
                    }
                    // For "nearest", a box no larger than the viewport starting at or after
                    // current is aligned by its end. For example, start 300, size 100, current 0
                    // and viewport 250 gives 150; a box starting above current keeps its start.
                    if (if (size <= viewport) !(start < current) else !(start > current)) {
                        position = end - viewport
                    }
                }

                "end" -> {
                    position += size
                    position -= viewport
                }

                "center" -> {
                    position -= (viewport - size) / 2
                }
            }
            // A non-finite offset is treated as 0.
            return position + (if (!(abs(offset) <= Float.MAX_VALUE)) 0f else offset)
        }

        /**
         * Searches depth-first, in child order, and returns the first ScrollContainerView marked
         * as associative container 1. It returns null for no children or no match.
         */
        fun findAssociativeScrollContainer(parent: ParentView): ScrollContainerView? {
            val children = parent.children ?: return null
            if (children.isEmpty()) {
                return null
            }
            for (child in children as List<LayoutHost>) {
                if (child is ScrollContainerView && child.scrollAssociativeContainer == 1) {
                    return child
                }
                if (child is ParentView) {
                    val found = findAssociativeScrollContainer(child)
                    if (found != null) {
                        return found
                    }
                }
            }
            return null
        }
    }
}
