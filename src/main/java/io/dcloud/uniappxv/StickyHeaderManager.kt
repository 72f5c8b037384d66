/*
 * Tracks headers inside the scroll view's first child that should stick to the top while
 * scrolling. The scroll container calls onScrollChanged for a child index, passing the first
 * visible index, a direction sign and scrollTop. For a header, or for a StickyHeaderProvider
 * placeholder standing in for one, it works out the header's offset from the viewport top. It then
 * works out a holder offset below the last attached header and handles one section's header
 * pushing up another's, then attaches or detaches the header. Attaching inserts a placeholder at
 * the child's index, appends the header to stickyHeaders and notifies headerListener; detaching
 * puts the view back at that index. stickyHeaders keeps attach order, and translateGroup and
 * unstickGroup walk it backwards from a header.
 */
package io.dcloud.uniappxv

import android.view.View
import android.view.ViewGroup

import io.dcloud.uniappxv.ui.scrollview.ScrollContainerView
import io.dcloud.uniappxv.ui.scrollview.ScrollListener

import kotlin.math.roundToInt

/**
 * 处理吸顶相关逻辑
 */
class StickyHeaderManager  internal constructor(
    private val scrollView: ScrollContainerView, // 所在的滚动窗口
    internal var headerListener: ScrollListener // 告知视图吸顶状态改变的监听者
) {
    // 所有相关的吸顶视图
    private val stickyHeaders: MutableList<StickyHeaderContent>

    // 滚动位置偏移量
    internal var scrollOffset = 0

    // ScrollView 的子元素
    private val contentGroup: ViewGroup?

    /**
     * 对子视图进行平移（此处为上下平移）
     */
    private fun translateGroup(header: StickyHeader, offset: Float) {
        // Only headers already flagged sticky move. delta is the header's current translationY
        // minus the target, and that same delta is taken off the header and every earlier header
        // of its section. Example: translationY 40 and offset 25 give delta 15, so each of them
        // moves up 15 and the header ends at 25.
        if (header.sticky) {
            // A header that is not in the list gives -1 here, so the loop below does not run.
            val index = stickyHeaders.indexOf(header)
            val delta = header.stickyView.translationY - offset
            var i: Int = index
            while (-1 < i) {
                val item = stickyHeaders[i]
                // Two headers with null stickySection compare equal here as well.
                if (item == header || (item as StickyHeader).stickySection == header.stickySection) {
                    val itemHeader = item as StickyHeader
                    // translation marks the header as shifted by a push-up, and unstickGroup
                    // clears it.
                    itemHeader.translation = true
                    val stickyView: ViewGroup = itemHeader.stickyView
                    stickyView.translationY = stickyView.translationY - delta
                }
                --i
            }
        }
    }

    /**
     * 还原吸顶视图的平移
     */
    private fun unstickGroup(header: StickyHeaderContent) {
        // Mirrors translateGroup, but restores each header of the section to its stored
        // stickyTranslationY and stickyTranslationX. A header that is not in the list gives -1, so
        // nothing happens.
        var i: Int = stickyHeaders.indexOf(header)

        while (-1 < i) {
            val item = stickyHeaders[i]
            if (item == header || (item as StickyHeader).stickySection == (header as StickyHeader).stickySection) {
                val itemHeader = item as StickyHeader
                itemHeader.translation = false
                itemHeader.stickyView.translationY = itemHeader.stickyTranslationY
                itemHeader.stickyView.translationX = itemHeader.stickyTranslationX
                // Views of the group may have been hidden while stuck, so each restored one is
                // made visible again.
                if (itemHeader.stickyView.visibility != View.VISIBLE) {
                    itemHeader.stickyView.visibility = View.VISIBLE
                }
            }
            --i
        }
    }

    /**
     * 当滚动发生的时候，需要调用onScrollChanged来同步更新的滚动状态。
     */
    fun onScrollChanged(childIndex: Int, firstIndex: Int, direction: Int, scrollTop: Int) {
        // If the scroll view's first child was not a ViewGroup, contentGroup is null and scroll
        // updates do nothing.
        val contentGroup: ViewGroup = this.contentGroup ?: return

        // childIndex is an index into contentGroup; no child there means no work.
        val child = contentGroup.getChildAt(childIndex) ?: return

        // stickyContent：准备吸顶的吸顶视图
        var stickyContent: StickyHeaderContent? = null

        // 要吸顶的view距离滚动父容器顶部的值
        var stickyViewTopOffset = 0
        // Both branches measure the child at childIndex, which for a StickyHeaderProvider is the
        // placeholder. stickyContent, however, becomes the header the placeholder holds.
        if (child is StickyHeader) {
            // Distance of the child from the viewport top, with scrollTop as the scroll position:
            // top 300 and scrollTop 280 give 20.
            stickyViewTopOffset = child.getTop() - scrollTop
            stickyContent = child
        } else if (child is StickyHeaderProvider) {
            stickyViewTopOffset = child.getTop() - scrollTop
            stickyContent = child.stickyHeaderView
        }

        // The offset at which the header should stick. It stays 0 when nothing is attached yet,
        // which means the very top.
        var holderTranslationY = 0
        if (stickyContent != null) {
            // 当前准备吸顶的吸顶视图
            val stickyHeader = stickyContent as StickyHeader
            val isSticky = stickyHeader.sticky

            // A header that is not yet stuck, while scrolling forward or at rest, stacks below the
            // most recently attached header.
            if (!isSticky && direction >= 0) {
                val preStickyHeader = stickyHeaders.lastOrNull() as StickyHeader?
                if (preStickyHeader != null && stickyContent != preStickyHeader) {
                    if (preStickyHeader.stickySection != stickyHeader.stickySection) {
                        // 如果当前准备吸顶的视图和已经吸顶的视图不是同一节，而且已经吸顶的视图的属性是pushPinnedHeader
                        // 如果已经吸顶的视图是整个节的最后一条类型的视图，将已经吸顶的视图的y设置为当前节的上一节或者上两个节的吸顶视图的y-preStickyHeader.getHeight
                        if (preStickyHeader.stickySection != null
                            && preStickyHeader.stickySection!!.pushPinnedHeader
                        ) {
                            var isLastTypeHeader: Boolean
                            if (preStickyHeader.stickySection != null) {
                                isLastTypeHeader =
                                    preStickyHeader.stickySection!!.lastStickyHeader == preStickyHeader
                            } else {
                                isLastTypeHeader = false
                            }

                            // The previous header is the last header of its push-pinned section,
                            // so the new header will push it up instead of stacking under it. The
                            // holder then comes from the newest attached header of the new
                            // header's own section, or stays 0 if there is none.
                            if (isLastTypeHeader) {
                                //标记要绑定的吸顶元素，如果能够查询到有效的(即与lastStickyBean不为空，且与lastStickyBean又不为同一节)吸顶元素，则立刻绑定holder了
                                stickyHeader.expectPushUpStickyHeader = preStickyHeader
                                var pushHeaderHolder: StickyHeader? = null

                                // 从后往前查找与当前视图同一节的已吸顶视图
                                for (index in stickyHeaders.size - 1 downTo 0) {
                                    // The scan runs from newest to oldest and skips the header
                                    // being processed.
                                    val existHolder = stickyHeaders[index]
                                    if (existHolder == stickyContent) continue
                                    pushHeaderHolder = existHolder as StickyHeader
                                    if (stickyHeader.stickySection == pushHeaderHolder.stickySection) {
                                        break
                                    }
                                    // Reset so that a scan ending without a match leaves
                                    // pushHeaderHolder null.
                                    pushHeaderHolder = null
                                }

                                if (pushHeaderHolder != null) {
                                    // Example: a holder with translationY 0 and height 48 gives
                                    // 48.
                                    holderTranslationY =
                                        pushHeaderHolder.stickyView.translationY.roundToInt() +
                                                pushHeaderHolder.stickyView.height
                                }
                            } else {
                                // Stack directly under the previous header: translationY 48 and
                                // height 40 give 88.
                                holderTranslationY =
                                    preStickyHeader.stickyView.translationY.roundToInt() +
                                            preStickyHeader.stickyView.height
                            }
                        } else {
                            holderTranslationY =
                                preStickyHeader.stickyView.translationY.roundToInt() +
                                        preStickyHeader.stickyView.height
                        }
                    } else {
                        holderTranslationY =
                            preStickyHeader.stickyView.translationY.roundToInt() +
                                    preStickyHeader.stickyView.height
                    }
                }

            } else if (isSticky && direction < 0) {
                // 已经吸顶的视图向下滑动, 当前视图已经吸顶，再次滑动的时候要维持占位的吸顶视图
                holderTranslationY = stickyHeader.stickyView.translationY.roundToInt()
            }

            //如果还有需要绑定的吸顶元素
            if (stickyHeader.expectPushUpStickyHeader != null) {
                // The bound header's bottom edge is its stick offset plus its height. The target
                // offset stickyTop + stickyViewTopOffset - bottom equals stickyViewTopOffset -
                // height. Example: stickyTop 0, height 48 and offset 30 give -18, so the pushed
                // header slides up 18 and its bottom meets this header's top.
                val pushUpStickyHeader = (stickyHeader.expectPushUpStickyHeader
                        as StickyHeader)
                val stickyHolderTop: Int = pushUpStickyHeader.stickyTop
                val stickyHolderBottom = stickyHolderTop + pushUpStickyHeader.stickyView.height

                // With direction > 0 a header not yet stuck binds the pushed group; a stuck one
                // only moves the group it is already bound to.
                if (direction > 0 && stickyViewTopOffset < stickyHolderBottom) {
                    if (!isSticky) {
                        stickyHeader.pushUpStickyHeader = pushUpStickyHeader
                        translateGroup(
                            pushUpStickyHeader,
                            (pushUpStickyHeader.stickyTop + stickyViewTopOffset - stickyHolderBottom).toFloat()
                        )
                    } else if (stickyHeader.pushUpStickyHeader == pushUpStickyHeader) {
                        translateGroup(
                            pushUpStickyHeader,
                            (pushUpStickyHeader.stickyTop + stickyViewTopOffset - stickyHolderBottom).toFloat()
                        )
                    }
                } else if (stickyViewTopOffset < stickyHolderBottom && stickyViewTopOffset >= stickyHeader.stickyTop) {
                    // When not scrolling forward, the push binds only while this header sits
                    // between its own stickyTop and the bound header's bottom.
                    stickyHeader.pushUpStickyHeader = pushUpStickyHeader
                    translateGroup(
                        pushUpStickyHeader,
                        (pushUpStickyHeader.stickyTop + stickyViewTopOffset - stickyHolderBottom).toFloat()
                    )
                } else if (direction < 0 && stickyViewTopOffset > stickyHolderBottom) {
                    // On a backward scroll past the bound header's bottom, the pushed group is
                    // released. This happens only if the group is actually displaced, keeps
                    // sticking, and is bound to this header.
                    if (pushUpStickyHeader.stickyView.translationY != pushUpStickyHeader.stickyTranslationY
                        && pushUpStickyHeader.keepOnScroll && stickyHeader.pushUpStickyHeader == pushUpStickyHeader
                    ) {
                        unstickGroup(pushUpStickyHeader)
                        stickyHeader.pushUpStickyHeader = null
                    }
                }
            }

            // When childIndex < firstIndex a header that is not stuck attaches whatever its offset;
            // otherwise it attaches once it reaches the holder offset. Either path returns, so the
            // detach check does not run in the same pass.
            if (childIndex < firstIndex && !isSticky) {
                // A header before the first visible index has already scrolled past, so it sticks
                // at once.
                attachStickyHeader(stickyContent, holderTranslationY, childIndex)
                return
            } else if (direction >= 0 && stickyViewTopOffset <= holderTranslationY && !isSticky) {
                attachStickyHeader(stickyContent, holderTranslationY, childIndex)
                return
            }

            // A stuck header with keepOnScroll stays attached. Any other stuck header is checked
            // for detaching.
            if (isSticky) {
                // 当前视图已经吸顶
                if (stickyHeader.keepOnScroll) {
                    // 如果当前吸顶布局支持"吸顶"，则无需操作
                    return
                } else {
                    // scrollUp: scrolling backward with the placeholder back at or below the
                    // holder offset. stop: at rest at scroll position 0 under the same condition.
                    val scrollUp = direction < 0 && stickyViewTopOffset >= holderTranslationY
                    val stop = direction == 0 && scrollView.scrollY == 0
                            && stickyViewTopOffset >= holderTranslationY

                    if (scrollUp || stop) {
                        // 滚动条往上滚动的状态判定条件: 当前视图没有完全显示出来，而且应该显示出来。
                        detachStickyHeader(stickyContent)
                    }
                }
            }
        }
    }

    /**
     * 将视图吸顶，并在原位置插入占位容器
     */
    private fun attachStickyHeader(
        sticky: StickyHeaderContent,
        translationY: Int,
        childIndex: Int
    ) {
        // Without a layoutSize or a ViewGroup parent the method returns before touching
        // stickyHeaders, so the header is not attached.
        val stickyHeader = sticky as StickyHeader
        val stickyView = stickyHeader.stickyView ?: return

        val realStickLayoutSize = stickyView.layoutSize ?: return
        run {
            val parent = (stickyView.parent as? ViewGroup) ?: return
            // 在childIndex处增加一个StickyHeaderProvider布局
            val stickyHeaderProvider = StickyHeaderProvider(parent.context)
            stickyHeaderProvider.stickyHeaderView = stickyHeader
            // Records the original index so that detachStickyHeader can put the header back there.
            stickyHeaderProvider.realViewIndex = childIndex
            // Inserting at childIndex moves the child previously at that index, and all later
            // children, up by one.
            parent.addView(stickyHeaderProvider, childIndex)
            // The placeholder takes the header's recorded size.
            stickyHeaderProvider.layoutSize = realStickLayoutSize
            val childWidth = realStickLayoutSize.width
            val childHeight = realStickLayoutSize.height
            stickyHeader.parentContainer = stickyHeaderProvider
            stickyHeaders.add(stickyHeader)
            // stickyTop keeps the stick offset, which later serves as the reference for push-up
            // distances.
            stickyHeader.stickyTop = translationY
            stickyHeader.attachSticky = true

            // The listener receives the view, its recorded width and height, and the offset to
            // stick at.
            headerListener.onStickyAttached(
                stickyView,
                childWidth,
                childHeight,
                translationY
            )
        }
    }

    /**
     * Headers not in the list are ignored, so a second detach does nothing. remove drops only the
     * first occurrence.
     */
    private fun detachStickyHeader(sticky: StickyHeaderContent) {
        if (stickyHeaders.contains(sticky)) {
            stickyHeaders.remove(sticky)

            val stickyHeader = sticky as StickyHeader
            stickyHeader.attachSticky = false
            stickyHeader.translation = false
            // Clears every sticky marker so that the next onScrollChanged treats the header as
            // unstuck.
            stickyHeader.stickyTop = 0

            // The view is first taken out of whatever parent holds it, with its translations
            // reset.
            val stickyView = stickyHeader.stickyView
            (stickyView.parent as? ViewGroup)?.removeView(stickyView)
            stickyView.translationY = 0f
            stickyView.translationX = 0f

            // The placeholder is swapped out only if it is still attached to a ViewGroup. The
            // header is then reinserted at realViewIndex and re-linked with attachToParent.
            stickyHeader.parentContainer?.let { container ->
                (container.parent as? ViewGroup)?.let { parent ->
                    val childIndex = container.realViewIndex

                    parent.removeView(container)
                    (stickyView.parent as? ViewGroup)?.removeView(stickyView)
                    parent.addView(stickyView, childIndex)
                    stickyView.attachToParent(parent)

                    val layoutSize = stickyView.layoutSize
                    if (layoutSize != null) {
                        stickyView.layoutSize = layoutSize
                    }
                }
                // The placeholder is unlinked from the header whether or not it was still
                // attached.
                container.stickyHeaderView = null
            }
            stickyHeader.parentContainer = null
        }
    }

    /**
     * stickyHeaders starts empty.
     */
    init {
        this.stickyHeaders = mutableListOf()

        // 根据父容器，获得contentGroup。
        this.contentGroup = scrollView.getChildAt(0) as? ViewGroup

    }
}
