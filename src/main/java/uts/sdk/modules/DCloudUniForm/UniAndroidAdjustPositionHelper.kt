/*
 * Keeps a focused native input visible above the Android soft keyboard, and undoes that when the
 * keyboard hides or focus moves. Each instance collects its scrollable ancestors once and
 * snapshots their scroll state on every adjust call. It then asks createAndroidAdjustPositionPlan
 * for target scroll positions plus an optional page-body lift, applies them in native px, and
 * stores a closure that restores them. The page-body view and its starting translationY sit in
 * companion fields shared by all instances until a session reset, and activeHelper marks the
 * instance that last adjusted. For a system hide animation, call setSystemAnimationActive(true),
 * then setSystemAnimationProgress, then finalizeSystemAnimation.
 */
package uts.sdk.modules.DCloudUniForm

import android.view.View

import io.dcloud.uniappxv.runtime.DOMRect
import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniNativeViewElement
import io.dcloud.uts.*

/// 为 Android 原生输入框联动处理页面调位和滚动恢复，描述：
/// 1. 键盘弹出时按调位计划滚动可滚动父容器，必要时再平移页面容器。
/// 2. 页面容器及其原始位移在同一键盘生命周期内由所有实例共享。
/// 3. 每个实例只维护自己的父级滚动容器和局部恢复动作。
internal open class UniAndroidAdjustPositionHelper {
    /// 当前输入元素。
    private val element: UniNativeViewElement
    /// 解析输入光标底部偏移的回调。
    private var resolveCursorBottomOffset: ((rectHeight: Number) -> Number) = { rectHeight: Number -> Math.max(0, rectHeight) }
    /// 当前输入控件所属的追踪分类。
    private var traceCategory: String = ""
    /// 当前收集到的可滚动父容器列表。
    private val scrollAbleParents = utsArrayOf<UniElement>()
    /// 记录当前输入框是否已经收集过父级滚动容器。
    private var hasCollectedScrollAbleParents = false
    /// 当前调位完成后的恢复动作。
    private var resetPosition: (() -> Unit) = fun(): Unit {}
    /// 当前输入框是否申请了调位后追加根节点上移。
    private var allowRootTranslateAfterParentScroll = false
    /// 当前输入框在键盘收起前是否已进入局部调位。
    private var hasLocalAdjustment = false
    /// 页面容器进入键盘时的起始偏移。
    private var pageBodyStartTranslationY: Number = 0
    /// 当前键盘收起过程是否正在驱动页面容器联动动画。
    private var systemAnimationActive = false
    /// 当前键盘收起过程中的动画进度。
    private var systemAnimationProgress: Number = 1
    /// 最近一次显式应用到页面容器的目标平移，单位为原生 px。
    private var pageBodyShownTranslationY: Number = 0
    /// 当前输入链压缩到页面容器兜底前允许继续消费的调位额度。
    private var adjustDistanceReduction: Number = 0
    // Shared across instances, so moving focus from one input to another keeps the page body's
    // original translation instead of recapturing a value that is already shifted.
    companion object {
        // 当前键盘生命周期内真正负责维护页面容器状态的输入框实例。
        private var activeHelper: UniAndroidAdjustPositionHelper? = null
        // 当前键盘生命周期内共享的页面容器视图。
        private var sessionPageBodyView: View? = null
        // 当前键盘生命周期内共享的页面容器原始位移。
        private var sessionPageBodyOriginTranslationY: Number = 0
    }

    /// 初始化调位辅助对象，描述：
    /// 1. 缓存输入元素和光标底偏解析器。
    /// 2. 后续所有逻辑都会复用这里注册的最新配置项。
    /// @param element 当前输入框元素
    /// @param resolveCursorBottomOffset 当前输入内容底部到输入框底部的偏移解析器
    constructor(element: UniNativeViewElement, resolveCursorBottomOffset: ((rectHeight: Number) -> Number)) {
        this.element = element
        // The resolver receives the adjust rect's logical height, and adjustForKeyboardHeight
        // clamps its result into 0..height, so out-of-range returns are tolerated.
        this.resolveCursorBottomOffset = resolveCursorBottomOffset
    }

    /// 设置当前输入框的光标偏移解析器，描述：
    /// 1. 支持替换底偏解析逻辑。
    /// 2. 后续 `adjustForKeyboardHeight` 会始终使用最新解析器。
    /// 3. 不会立即触发页面 reflow，只影响下一次调位计算。
    /// @param resolveCursorBottomOffset 当前输入内容底部到输入框底部的偏移解析器
    public open fun setCursorBottomOffsetResolver(resolveCursorBottomOffset: ((rectHeight: Number) -> Number)): Unit {
        this.resolveCursorBottomOffset = resolveCursorBottomOffset
    }

    /// 设置当前输入框在页面容器联动前可额外消费的调位额度，描述：
    /// 1. 调位计划生效前，先从父级追加滚动、再从根节点平移中扣除该额度。
    /// 2. 单位为逻辑像素，会在真正应用联动前按比例转换到 native px。
    /// 3. 传入负数时会按 0 处理，避免把联动量反向放大。
    /// @param value 输入链可额外消费的调位额度
    public open fun setAdjustDistanceReduction(value: Number): Unit {
        // Example: -12 stores 0 and 30 stores 30. Each adjustForKeyboardHeight call consumes this
        // amount afresh through a local copy, so the stored value is never decremented.
        adjustDistanceReduction = Math.max(0, value)
    }

    /// 设置当前页面联动是否由键盘收起动画驱动，描述：
    /// 1. 键盘收起动画期间页面容器平移按动画进度推进，开启时进度归零。
    /// 2. 当前输入链的局部滚动调位仍会提前应用。
    /// 3. 动画结束后由外层显式触发最终恢复，不再由单个输入框独立收口。
    /// @param value 当前键盘收起动画是否正在运行
    public open fun setSystemAnimationActive(value: Boolean): Unit {
        // Turning the flag off only clears it: progress keeps its last value and nothing is
        // restored here; finalizeSystemAnimation or a later reset does the restoring.
        systemAnimationActive = value
        if (value) {
            systemAnimationProgress = 0
            return
        }
    }

    /// 设置当前键盘收起动画的联动进度，描述：
    /// 1. 进度取值 0 到 1。
    /// 2. 进度只缩放页面容器最终平移，不影响当前输入链的滚动调位结果。
    /// 3. 动画未激活时直接忽略，避免污染手动联动链路。
    /// @param progress 当前键盘收起动画进度
    public open fun setSystemAnimationProgress(progress: Number): Unit {
        // Progress is stored even while inactive, and adjustForKeyboardHeight and the restore
        // closure read this field later when the animation is active.
        systemAnimationProgress = progress
        if (!systemAnimationActive) {
            return
        }
        val currentPageBodyView = sessionPageBodyView
        if (currentPageBodyView == null) {
            return
        }
        // Any running tween is cancelled first so it cannot overwrite the direct assignment below.
        currentPageBodyView.animate()?.cancel()
        // Example: a shown target of -240 px at progress 0.25 gives -60 px. Only the instance that
        // last applied a root translation holds a nonzero target, so other instances set 0 here.
        currentPageBodyView.translationY = (pageBodyShownTranslationY * progress).toFloat()
    }

    /// 提交当前系统键盘收起动画的最终结果，描述：
    /// 1. 停止页面容器动画并执行当前输入链记录的恢复动作。
    /// 2. 将页面容器恢复到原始位移。
    /// 3. 最终结束后收口动画标记和会话状态，避免重复收键盘时误复用旧值。
    public open fun finalizeSystemAnimation(): Unit {
        // 2.1. 停止可能仍在运行的过渡动画。
        sessionPageBodyView?.animate()?.cancel()
        // 2.2. 标记系统动画已结束。
        systemAnimationActive = false
        // Progress resets to 0 so the next animation starts from the beginning.
        systemAnimationProgress = 0
        // 2.3. 恢复当前输入链在聚焦前记录的祖先滚动位置。
        resetPosition()
        // resetPosition has just run, so it is replaced with a no-op to keep a later reset from
        // scrolling the ancestors again.
        clearLocalResetPosition()
        // 2.4. 清空页面容器的显式目标位移。
        pageBodyShownTranslationY = 0
        // 2.5. 恢复页面容器原始位移并清理会话态。
        clearSharedSessionState(true)
    }

    /// 设置是否允许祖先滚动完成后仍对根节点追加上移，适用于 `fixHeight` 仍不足以露出输入框的场景。
    /// @param value 是否允许对根节点追加上移
    public open fun setAllowRootTranslateAfterParentScroll(value: Boolean): Unit {
        // Read only when adjustForKeyboardHeight builds its plan, so a change takes effect on the
        // next adjust call.
        allowRootTranslateAfterParentScroll = value
    }


    /// 设置当前调位链路的追踪分类，描述：
    /// 1. `textarea` 输出到 textarea 调位日志，其余分类输出到 input 调位日志。
    /// 2. 仅修改调试输出分类，不影响实际调位计算结果。
    /// @param value 追踪分类
    public open fun setTraceCategory(value: String): Unit {
        // Any value other than exactly "textarea", including the default empty string, is routed
        // to the input log.
        traceCategory = value
    }

    /// 输出调位追踪信息，描述：
    /// 1. `textarea` 分类输出到 textarea 调位日志。
    /// 2. 其余分类输出到 input 调位日志。
    /// 3. 只负责拼接统一前缀，不改变调位与恢复计算结果。
    /// @param message 调位追踪文本
    private fun trace(message: String): Unit {
        val tagName = element.tagName
        if (traceCategory == "textarea") {
            logAndroidTextareaAdjust("helper tag=" + tagName + " " + message)
            return
        }
        logAndroidInputAdjust("helper tag=" + tagName + " " + message)
    }

    /// 提前为编辑做准备，描述：
    /// 1. 收集当前输入框所需的父级滚动容器。
    /// 2. 记录当前键盘生命周期共享的页面容器。
    /// 3. 与 `adjustForKeyboardHeight` 共用同一份缓存链路，避免重复查找父级。
    public open fun prepareForEditing(): Unit {
        // Both steps are idempotent once done, so calling this before adjustForKeyboardHeight just
        // fills the caches early.
        collectScrollAbleParents()
        captureSessionPageBodyIfNeeded()
    }

    /// 根据键盘高度执行调位，描述：
    /// 1. 每次调用前先恢复上一次调位记录的状态。
    /// 2. 键盘高度大于 0 时按调位计划滚动父级容器，必要时平移页面容器。
    /// 3. 调位生效后记录恢复动作，供键盘收起或切换输入框时还原。
    /// @param keyboardHeight 键盘高度
    /// @param cursorSpacing 光标与键盘之间的间距
    public open fun adjustForKeyboardHeight(keyboardHeight: Number, cursorSpacing: Number): Unit {
        // The ancestor list is built once, while the page-body capture runs on every call so that
        // a page switch is detected.
        collectScrollAbleParents()
        captureSessionPageBodyIfNeeded()
        // 1. 记录本轮键盘绑定页面容器时的当前位移，作为联动动画的起点。
        pageBodyStartTranslationY = sessionPageBodyView?.translationY ?: 0.0
        // 2. 若 activeHelper 已换成新的输入框实例，只需要清掉旧实例中的局部 resetPosition。
        //    页面容器的原始位移仍然保存在当前键盘生命周期共享的会话态里。
        val currentActiveHelper = activeHelper
        // A different instance that adjusted last has its restore closure discarded without
        // running it, so its ancestors keep their scroll. Only the shared page body is reset, on
        // the next step.
        if (currentActiveHelper != null && currentActiveHelper !== this) {
            currentActiveHelper.clearLocalResetPosition()
        }
        // 2.1. 先把页面容器恢复到原始位移。
        restoreSessionPageBodyTranslation()
        // This instance now owns the shared page body, so it becomes activeHelper and its shown
        // target starts at zero.
        pageBodyShownTranslationY = 0
        activeHelper = this
        // 3. 先恢复父级滚动，下面再按当前屏幕重新计算。
        resetElementPosition()
        // 4. 键盘已收起时只负责恢复当前会话记录过的所有状态。
        if (keyboardHeight <= 0) {
            return
        }
        // 5. 这里先读取页面容器实时尺寸，确保光标底偏和底部边界使用最新值。
        val logicalWindowHeight = element.uniPage.height
        // Top and bottom are only written to the trace; the plan uses pageBodyHeight.
        val pageBodyTop = element.uniPage.pageBody.top
        val pageBodyBottom = element.uniPage.pageBody.bottom
        val pageBodyHeight = element.uniPage.pageBody.height
        // 6. 输入元素矩形保留原始 boundingClientRect，日志也直接打印它的最初值。
        val boundingClientRect = element.boundingClientRect
        // 7. 输入框判定统一按文本框的内容 box 计算，避免固定高度下仅因为空白区域吞掉底部裁剪量。
        val adjustRect = resolveAdjustTargetRect(boundingClientRect)
        // 8. 光标底偏与上下间距基于 adjustRect 内容 box 计算。
        val cursorBottomOffset = resolveCursorBottomOffset(adjustRect.height)
        // Example: rect height 40 and a resolver result of 55 give 40, while -5 gives 0. With
        // height 0 the offset is only floored at 0.
        val adjustRectHeight = Math.max(0, adjustRect.height)
        val contentCursorBottomOffset = if (adjustRectHeight > 0) {
            Math.min(Math.max(0, cursorBottomOffset), adjustRectHeight)
        } else {
            Math.max(0, cursorBottomOffset)
        }
        // Visible body height above the keyboard minus the cursor offset, used only to cap the
        // spacing. Example: body 800, keyboard 300, offset 10 gives 490, so a spacing of 600
        // becomes 490.
        val adjustWindowHeight = Math.max(0, pageBodyHeight - keyboardHeight - contentCursorBottomOffset)
        val adjustCursorSpacing = Math.min(Math.max(0, cursorSpacing), adjustWindowHeight)
        // 9. 当当前输入框已经顶在页面底部、无法继续抬升时，允许调位链在父级滚动基础上继续对根节点单独平移。
        val adjustRectBottom = adjustRect.y + adjustRectHeight
        // True when the rect has height and overlaps the vertical range from 0 to pageBodyHeight.
        val canTranslateRootAfterParentScroll = adjustRectHeight > 0 && adjustRect.y < pageBodyHeight && adjustRectBottom > 0
        // 10. 把逻辑像素换算为原生像素，用于原生滚动、平移和日志。
        val nativeWindowHeight = resolveNativeWindowHeight()
        // Scroll targets are multiplied by this scale, while lengths go through the conversion
        // helper. Every *Px value and the native overlap flag below are only traced.
        val logicalToNativeScale = resolveAndroidLogicalToNativeScale(nativeWindowHeight, logicalWindowHeight)
        val adjustRectYPx = convertAndroidLogicalToNativePx(adjustRect.y, nativeWindowHeight, logicalWindowHeight)
        val adjustRectHeightPx = convertAndroidLogicalToNativePx(adjustRect.height, nativeWindowHeight, logicalWindowHeight)
        val keyboardHeightPx = convertAndroidLogicalToNativePx(keyboardHeight, nativeWindowHeight, logicalWindowHeight)
        val cursorBottomOffsetPx = convertAndroidLogicalToNativePx(contentCursorBottomOffset, nativeWindowHeight, logicalWindowHeight)
        val cursorSpacingPx = convertAndroidLogicalToNativePx(adjustCursorSpacing, nativeWindowHeight, logicalWindowHeight)
        val canTranslateRootAfterParentScrollNative = adjustRectHeightPx > 0 && adjustRectYPx < nativeWindowHeight && adjustRectYPx + adjustRectHeightPx > 0
        // Snapshots are taken in logical units before any scrolling. Each index is the position in
        // scrollAbleParents, which is how plans and restores find their parent again.
        val parentSnapshots = utsArrayOf<UniAndroidAdjustPositionParentSnapshot>()
        var parentIndex: Number = 0
        while (parentIndex < scrollAbleParents.length) {
            val parent = scrollAbleParents[parentIndex]
            // 11. 记录父容器的视口与原始滚动状态。
            val parentRect = parent.boundingClientRect
            val parentSnapshot = UniAndroidAdjustPositionParentSnapshot()
            parentSnapshot.index = parentIndex
            parentSnapshot.y = parentRect.y
            parentSnapshot.height = parentRect.height
            parentSnapshot.scrollTop = parent.scrollTop
            parentSnapshot.scrollLeft = parent.scrollLeft
            parentSnapshot.scrollHeight = parent.scrollHeight
            parentSnapshots.push(parentSnapshot)
            parentIndex++
        }
        // 12. 最大可抬升距离不超过输入框到页面顶部的距离。
        val maxAdjustDistance = Math.max(0, adjustRect.y)
        // 13. 生成本次调位计划，以及按键盘高度为 0 计算的恢复计划。
        val adjustPlan = createAndroidAdjustPositionPlan(
            pageBodyHeight,
            keyboardHeight,
            adjustRect.y,
            contentCursorBottomOffset,
            adjustCursorSpacing,
            parentSnapshots,
            canTranslateRootAfterParentScroll,
            allowRootTranslateAfterParentScroll,
            maxAdjustDistance
        )
        // Built with keyboard height 0, spacing 0 and no root translation. Its per-parent
        // scrollTop is the restore target, and resolveRestoreScrollTop falls back to the snapshot.
        val restorePlan = createAndroidAdjustPositionPlan(
            pageBodyHeight,
            0,
            adjustRect.y,
            contentCursorBottomOffset,
            0,
            parentSnapshots,
            false,
            false,
            maxAdjustDistance
        )
        // 13.5. 调位额度大于 0 时，先压缩父级计划中的额外滚动，再压缩根节点平移。
        var remainReduction = adjustDistanceReduction
        // Only reduces when the plan will be applied; otherwise the whole allowance is left unused
        // and shows in the trace.
        if (remainReduction > 0 && adjustPlan.shouldAdjust) {
            // 13.5.1. 从最后一个父级计划开始，把超出快照的额外滚动按剩余额度压缩。
            var reduceParentPlanIndex: Number = adjustPlan.parentPlans.length - 1
            while (reduceParentPlanIndex >= 0 && remainReduction > 0) {
                val parentPlan = adjustPlan.parentPlans[reduceParentPlanIndex]
                val parentSnapshot = parentSnapshots[parentPlan.index]
                val extraScrollTop = Math.max(0, parentPlan.scrollTop - parentSnapshot.scrollTop)
                val nextExtraScrollTop = Math.max(0, extraScrollTop - remainReduction)
                remainReduction -= extraScrollTop - nextExtraScrollTop
                parentPlan.scrollTop = parentSnapshot.scrollTop + nextExtraScrollTop
                reduceParentPlanIndex--
            }
            // 13.5.2. 消费完父链额外滚动后若仍有剩余额度，则压缩本轮的根节点平移。
            if (remainReduction > 0 && adjustPlan.rootTranslateY > 0) {
                // Example: 20 remaining against a root translation of 35 gives 15, and the
                // remaining amount drops to 0.
                val nextRootTranslateY = Math.max(0, adjustPlan.rootTranslateY - remainReduction)
                remainReduction -= adjustPlan.rootTranslateY - nextRootTranslateY
                adjustPlan.rootTranslateY = nextRootTranslateY
            }
        }
        // 14. 输出本次调位的参数与计划。
        trace(
            "adjust logicalWindowHeight=" + logicalWindowHeight.toString(10) + " pageBodyTop=" + pageBodyTop.toString() + " pageBodyBottom=" + pageBodyBottom.toString() + " pageBodyHeight=" + pageBodyHeight.toString() + " adjustWindowHeight=" + pageBodyHeight.toString() + " keyboardHeight=" + keyboardHeight.toString(10) + " elementRectY=" + boundingClientRect.y.toString(10) + " elementRectHeight=" + boundingClientRect.height.toString(10) + " rectY=" + adjustRect.y.toString(10) + " rectHeight=" + adjustRect.height.toString(10) + " cursorBottomOffset=" + contentCursorBottomOffset.toString(10) + " cursorSpacing=" + adjustCursorSpacing.toString(10) + " allowRootTranslate=" + canTranslateRootAfterParentScroll.toString() + " nativeWindowHeight=" + nativeWindowHeight.toString(10) + " rectYPx=" + adjustRectYPx.toString(10) + " rectHeightPx=" + adjustRectHeightPx.toString(10) + " keyboardHeightPx=" + keyboardHeightPx.toString(10) + " cursorBottomOffsetPx=" + cursorBottomOffsetPx.toString(10) + " cursorSpacingPx=" + cursorSpacingPx.toString(10) + " allowRootTranslateNative=" + canTranslateRootAfterParentScrollNative.toString() + " maxAdjustDistance=" + maxAdjustDistance.toString(10) + " adjustDistanceReduction=" + adjustDistanceReduction.toString(10) + " remainingReduction=" + remainReduction.toString(10) + " parents=" + summarizeAndroidParentSnapshots(parentSnapshots) + " plans=" + summarizeAndroidParentPlans(adjustPlan.parentPlans) + " restorePlans=" + summarizeAndroidParentPlans(restorePlan.parentPlans) + " rootTranslateY=" + adjustPlan.rootTranslateY.toString(10) + " shouldAdjust=" + adjustPlan.shouldAdjust.toString()
        )
        // No adjustment leaves resetPosition as the no-op set during the reset above, and
        // hasLocalAdjustment stays false.
        if (!adjustPlan.shouldAdjust) {
            return
        }
        // 15. 按调位计划滚动父级容器。
        var parentPlanIndex: Number = 0
        while (parentPlanIndex < adjustPlan.parentPlans.length) {
            val parentPlan = adjustPlan.parentPlans[parentPlanIndex]
            val parent = scrollAbleParents[parentPlan.index]
            // Horizontal scroll is kept at its current value, and both coordinates are passed to
            // scrollTo in native px.
            val nativeScrollLeft = parent.scrollLeft * logicalToNativeScale
            val nativeScrollTop = parentPlan.scrollTop * logicalToNativeScale
            trace("applyParentScroll index=" + parentPlan.index.toString(10) + " logicalTop=" + parentPlan.scrollTop.toString(10) + " nativeTop=" + nativeScrollTop.toString(10))
            parent.scrollTo(nativeScrollLeft, nativeScrollTop)
            parentPlanIndex++
        }
        // 16. 父级滚动后重新读取输入框矩形与各父级滚动位置并输出。
        val postAdjustElementRect = element.boundingClientRect
        val postAdjustRect = resolveAdjustTargetRect(postAdjustElementRect)
        var postAdjustParents = ""
        var traceParentIndex: Number = 0
        while (traceParentIndex < scrollAbleParents.length) {
            val parent = scrollAbleParents[traceParentIndex]
            if (traceParentIndex > 0) {
                postAdjustParents = postAdjustParents + ";"
            }
            postAdjustParents = postAdjustParents + "#" + traceParentIndex.toString(10) + "(top=" + parent.scrollTop.toString(10) + ",left=" + parent.scrollLeft.toString(10) + ")"
            traceParentIndex++
        }
        trace("postAdjust elementRectY=" + postAdjustElementRect.y.toString(10) + " elementRectHeight=" + postAdjustElementRect.height.toString(10) + " targetRectY=" + postAdjustRect.y.toString(10) + " targetRectHeight=" + postAdjustRect.height.toString(10) + " parents=" + postAdjustParents)
        // 17. 若仍需要对根节点继续平移，则由页面 body 承载最后一段上移。
        if (adjustPlan.rootTranslateY > 0) {
            val currentPageBodyView = sessionPageBodyView
            val originTranslationY = sessionPageBodyOriginTranslationY
            val rootTranslateYPx = convertAndroidLogicalToNativePx(adjustPlan.rootTranslateY, nativeWindowHeight, logicalWindowHeight)
            // Negative because the page body moves up by the remaining logical distance.
            val nativeRootTranslateY = -rootTranslateYPx
            // 17.1. 页面容器的显式目标值只由 activeHelper 维护，结束联动时统一按这里的位移回弹。
            pageBodyShownTranslationY = nativeRootTranslateY
            // 17.2. 键盘动画期间按当前动画进度直接设置页面容器位移。
            if (systemAnimationActive) {
                currentPageBodyView?.animate()?.cancel()
                currentPageBodyView?.translationY = (nativeRootTranslateY * systemAnimationProgress).toFloat()
            } else {
                // 17.3. 普通键盘链路补间到最终联动位置。
                animateAndroidAdjustPageBody(
                    currentPageBodyView,
                    pageBodyStartTranslationY,
                    nativeRootTranslateY
                )
            }
            trace("applyPageBodyTranslation logical=" + adjustPlan.rootTranslateY.toString(10) + " native=" + rootTranslateYPx.toString(10))
            // 17.4. 恢复时还原父级滚动，并让页面容器回到原始位移。
            resetPosition = fun(): Unit {
                var restoreParentPlanIndex: Number = 0
                while (restoreParentPlanIndex < adjustPlan.parentPlans.length) {
                    val parentPlan = adjustPlan.parentPlans[restoreParentPlanIndex]
                    val parent = scrollAbleParents[parentPlan.index]
                    val parentSnapshot = parentSnapshots[parentPlan.index]
                    // Restore target comes from restorePlan for this parent, or from its snapshot
                    // when restorePlan has no entry for it.
                    val restoreScrollTop = resolveRestoreScrollTop(parentPlan.index, parentSnapshot, restorePlan)
                    val nativeRestoreScrollLeft = parentSnapshot.scrollLeft * logicalToNativeScale
                    val nativeRestoreScrollTop = restoreScrollTop * logicalToNativeScale
                    parent.scrollTo(nativeRestoreScrollLeft, nativeRestoreScrollTop)
                    restoreParentPlanIndex++
                }
                // 17.4.1. 系统动画期间按动画进度设置页面容器位移，否则补间回原始位移。
                if (systemAnimationActive) {
                    currentPageBodyView?.animate()?.cancel()
                    // While the animation runs, the body follows shown target × progress instead
                    // of jumping to its origin.
                    currentPageBodyView?.translationY = (pageBodyShownTranslationY * systemAnimationProgress).toFloat()
                } else {
                    // Outside the animation, the body tweens from where it stands now back to the
                    // origin captured for this session.
                    animateAndroidAdjustPageBody(
                        currentPageBodyView,
                        currentPageBodyView?.translationY ?: 0.0,
                        originTranslationY.toFloat()
                    )
                }
            }
        } else {
            // No root translation, so restoring only scrolls the ancestors back.
            resetPosition = fun(): Unit {
                // 17'. 只恢复本次调位记录过的父级滚动。
                var restoreParentPlanIndex: Number = 0
                while (restoreParentPlanIndex < adjustPlan.parentPlans.length) {
                    val parentPlan = adjustPlan.parentPlans[restoreParentPlanIndex]
                    val parent = scrollAbleParents[parentPlan.index]
                    val parentSnapshot = parentSnapshots[parentPlan.index]
                    val restoreScrollTop = resolveRestoreScrollTop(parentPlan.index, parentSnapshot, restorePlan)
                    val nativeRestoreScrollLeft = parentSnapshot.scrollLeft * logicalToNativeScale
                    val nativeRestoreScrollTop = restoreScrollTop * logicalToNativeScale
                    parent.scrollTo(nativeRestoreScrollLeft, nativeRestoreScrollTop)
                    restoreParentPlanIndex++
                }
            }
        }
        // Set only when a plan was actually applied; clearLocalResetPosition clears it.
        hasLocalAdjustment = true
        return
    }

    // 解析当前父级滚动容器恢复后应该还原到哪个局部滚动值，描述：
    // 1. 优先按 restorePlan 中对应父级的 scrollTop 恢复。
    // 2. 若 restorePlan 没有对应项，则按本轮快照中的原值回退。
    // 3. 返回值统一使用逻辑滚动像素。
    private fun resolveRestoreScrollTop(
        parentIndex: Number,
        parentSnapshot: UniAndroidAdjustPositionParentSnapshot,
        restorePlan: UniAndroidAdjustPositionPlan
    ): Number {
        // Linear search by parent index, comparing through numberEquals; the first match wins.
        var restorePlanIndex: Number = 0
        while (restorePlanIndex < restorePlan.parentPlans.length) {
            val restoreParentPlan = restorePlan.parentPlans[restorePlanIndex]
            if (numberEquals(restoreParentPlan.index, parentIndex)) {
                return restoreParentPlan.scrollTop
            }
            restorePlanIndex++
        }
        // Used when restorePlan has no entry for this parent.
        return parentSnapshot.scrollTop
    }

    /// 重置当前输入框的调位，描述：
    /// 1. 执行当前输入框记录的恢复动作，然后清空该动作。
    /// 2. 若当前实例是 activeHelper，则释放负责人身份；页面共享会话态保持不变。
    public open fun resetElementPosition(): Unit {
        // Running the closure and then replacing it makes a second call a no-op.
        resetPosition()
        clearLocalResetPosition()
        if (activeHelper === this) {
            activeHelper = null
        }
    }

    /// 强制整轮重置当前键盘生命周期，描述：
    /// 1. 主动打断当前联动过程，包括系统键盘动画联动。
    /// 2. 该入口会同时恢复当前输入框祖先滚动记录，并清理页面共享会话态。
    public open fun forceResetSessionPosition(): Unit {
        // 立刻打断本轮键盘会话，避免旧会话的页面容器位移残留。
        systemAnimationActive = false
        // The flag is cleared first so resetSessionPosition takes the full path and does not stop
        // at its animation guard.
        resetSessionPosition()
    }

    /// 恢复当前实例管理的会话状态，描述：
    /// 1. 若当前正处于系统键盘收起动画，则只清理局部恢复动作并跳过整轮会话收口。
    /// 2. 否则恢复当前输入框调位，并恢复页面容器原始位移、清理共享会话态。
    public open fun resetSessionPosition(): Unit {
        // 系统键盘收起动画期间，只清理当前输入框的局部恢复动作，避免把页面容器补间提前中断。
        if (systemAnimationActive) {
            // The page body and the shared session are left for finalizeSystemAnimation to
            // restore.
            clearLocalResetPosition()
            return
        }
        // 当前输入框先按自己的记录恢复一次，再清理页面容器共享会话态。
        resetElementPosition()
        // Runs after the local reset so the page body ends at its origin even if the closure
        // started a tween toward it.
        clearSharedSessionState(true)
    }

    /// 销毁调位辅助对象，描述：
    /// 1. 打断系统键盘动画联动并转调 `resetSessionPosition()`。
    /// 2. 清空已收集的父级滚动容器，下次使用时重新收集。
    public open fun destroy(): Unit {
        // 立刻打断当前链路，不等待系统键盘动画自然走完。
        systemAnimationActive = false
        // Animation off, so this performs a full session reset.
        resetSessionPosition()
        // Setting length to 0 empties the array in place, and the flag reset makes the next
        // collect walk the ancestors again.
        scrollAbleParents.length = 0
        hasCollectedScrollAbleParents = false
    }

    /// 清理当前输入框自己的局部恢复回调，描述：
    /// 1. 局部恢复只代表某个输入框曾保存过自己恢复用的祖先滚动记录。
    /// 2. 清理该回调不会影响页面容器会话态。
    /// 3. 用于多输入框切换时避免旧输入框的局部恢复误清页面共享内容。
    private fun clearLocalResetPosition(): Unit {
        // Only the local closure and flag are cleared; the shared session fields are left as they
        // are.
        resetPosition = fun(): Unit {}
        hasLocalAdjustment = false
    }

    /// 记录当前键盘生命周期共享的页面容器及其初始位移，描述：
    /// 1. 多个输入框在同一键盘生命周期内共享当前页面容器与原始位移。
    /// 2. 恢复时页面容器回弹到这里记录的原值。
    /// 3. 若当前页面容器已经切到新页面，旧共享状态会被强制重置后再重新缓存。
    private fun captureSessionPageBodyIfNeeded(): Unit {
        // 1. 这里先拿当前输入框真实能命中的页面容器，再决定是否需要丢弃上一页残留的共享会话态。
        val pageBodyView = resolvePageBodyView()
        // A different view identity means the page changed. The old view goes back to its origin
        // and the session is dropped before recapturing.
        if (sessionPageBodyView != null && sessionPageBodyView !== pageBodyView) {
            clearSharedSessionState(true)
        }
        // 2. 当前键盘生命周期已经记录过同一页面容器的原始位移时，直接复用即可。
        if (sessionPageBodyView != null) {
            return
        }
        // 3. 首次进入新会话时，只记录当前页面容器的原始位移，供本轮键盘结束后回弹。
        sessionPageBodyView = pageBodyView
        // With no view, the origin is recorded as 0 and restoring the page body is skipped.
        sessionPageBodyOriginTranslationY = pageBodyView?.translationY ?: 0
    }

    /// 基于当前输入框视图解析真正用于调位判定的矩形，描述：
    /// 1. 通过 `resolveInputBoxRect` 取得输入框的判定矩形。
    /// 2. 判定矩形高于输入框自身矩形时输出追踪日志。
    /// @param elementRect 当前输入框自身矩形
    /// @return 用于调位判定与定位校正的输入框判定矩形
    private fun resolveAdjustTargetRect(elementRect: DOMRect): DOMRect {
        val adjustRect = resolveInputBoxRect(element, elementRect)
        // Only traces when the box is taller than the element; the box is returned either way.
        if (adjustRect.height > elementRect.height) {
            trace("resolveAdjustTargetRect tag=" + element.tagName + " elementY=" + elementRect.y.toString(10) + " elementHeight=" + elementRect.height.toString(10) + " boxY=" + adjustRect.y.toString(10) + " boxHeight=" + adjustRect.height.toString(10))
        }
        return adjustRect
    }

    /// 解析当前 Android 原生输入框所属窗口的原生高度，描述：
    /// 1. 直接读取当前 Activity 根 decor view 的原生高度。
    /// 2. 若当前元素暂时没有 Activity，则返回 0。
    /// 3. 返回值保持原生 px，不提前转换成逻辑像素。
    private fun resolveNativeWindowHeight(): Number {
        // Returns 0 when no Activity is attached, and also before the decor view has been laid
        // out; the conversions receive that value.
        val activity = element.androidActivity ?: return 0
        return activity.window.decorView.height
    }

    /// 恢复当前会话共享页面容器的原始位移，描述：
    /// 1. 页面位移属于整轮键盘会话共享状态，而不是某一个输入框局部状态。
    /// 2. 没有共享页面容器时直接跳过。
    private fun restoreSessionPageBodyTranslation(): Unit {
        val currentPageBodyView = sessionPageBodyView ?: return
        // Only translationY is set, with no tween; running tweens are left alone.
        currentPageBodyView.translationY = sessionPageBodyOriginTranslationY.toFloat()
    }

    /// 清理当前键盘会话共享状态，并按需恢复页面容器原始位移，描述：
    /// 1. `restorePageBodyTranslation` 为真时会把页面容器恢复到本轮键盘开始前的原始位移。
    /// 2. 清空共享页面容器及其原始位移。
    /// 3. 若当前实例是 `activeHelper`，则将其置空，供下一轮键盘重新选择会话负责人。
    /// @param restorePageBodyTranslation 是否在清理前恢复页面容器位移
    private fun clearSharedSessionState(restorePageBodyTranslation: Boolean): Unit {
        // Restoring happens before the fields are cleared, because it reads the view and origin
        // stored in them.
        if (restorePageBodyTranslation) {
            restoreSessionPageBodyTranslation()
        }
        sessionPageBodyView = null
        sessionPageBodyOriginTranslationY = 0
        // Another instance that is still activeHelper keeps that role.
        if (activeHelper === this) {
            activeHelper = null
        }
    }

    /// 解析当前输入框实际命中的页面容器视图，描述：
    /// 1. 沿父元素链向上查找，取根元素下一层的元素；没有父级时取输入元素自身。
    /// 2. 返回该元素的原生视图，拿不到时返回 null。
    private fun resolvePageBodyView(): View? {
        // The loop ends with topMostElement as the child of the root element. Example: root > body
        // > view > input yields body; an input with no parent yields itself.
        var currentElement: UniElement? = element
        var topMostElement = currentElement
        while (currentElement?.parentElement != null) {
            val parentElement = currentElement?.parentElement
            topMostElement = currentElement
            currentElement = parentElement
        }
        topMostElement?.let { pageBodyElement ->
            val pageBodyView = pageBodyElement.androidView ?: return@let
            // The non-local return inside let exits the whole function with the view; a null
            // androidView falls through to null.
            return pageBodyView
        }
        return null
    }

    /// 自底向上收集当前输入框可参与滚动链的父级容器，描述：
    /// 1. 仅收集标签名判定为可滚动的父级容器。
    /// 2. 结果顺序固定为离输入框最近的容器优先。
    /// 3. 只收集一次；父容器的原始滚动值在 `adjustForKeyboardHeight` 中按调位时机采集。
    private fun collectScrollAbleParents(): Unit {
        // Collected once, so ancestors added later are not seen until destroy clears the list.
        if (hasCollectedScrollAbleParents) {
            return
        }
        var parentElement = element.parentElement
        while (parentElement != null) {
            // Ancestors are pushed walking upward, so index 0 is the nearest scrollable container.
            if (isScrollAbleTagName(parentElement.tagName)) {
                scrollAbleParents.push(parentElement)
            }
            parentElement = parentElement.parentElement
        }
        hasCollectedScrollAbleParents = true
    }

}
