/*
 * Maps template-render calls onto the io.dcloud.uniappxv.vue element runtime for Kotlin-element
 * rendering. Blocks arrive as TemplateRenderBlockHandle values and nodes as Any?. Most creation
 * methods wrap the handles in lambdas that the runtime calls later, so a block runs on each
 * evaluation rather than when the element is created. Untyped node arguments pass through require*
 * helpers before they reach the runtime. Most rendered results pass through
 * normalizeTemplateRenderElementBlock before the runtime sees them.
 */
package io.dcloud.uniappxv.vue.dynamic_adapter

import io.dcloud.uniappxv.shareddata.UniSharedData
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.vue.dynamic.DynamicStyleDeclarationPayload
import io.dcloud.uniappxv.vue.dynamic.ITemplateRenderKotlinElementFactoryResultHostAdapter
import io.dcloud.uniappxv.vue.dynamic.ITemplateRenderKotlinElementHelperHostAdapter
import io.dcloud.uniappxv.vue.dynamic.TemplateRenderBlockHandle
import io.dcloud.uniappxv.vue.dynamic.TemplateRenderComponentSource
import io.dcloud.uniappxv.vue.dynamic.TemplateRenderDynamicComponentSource
import io.dcloud.uniappxv.vue.dynamic.TemplateRenderDynamicSlotSource
import io.dcloud.uniappxv.vue.dynamic.TemplateRenderDynamicSlotVectorSource
import io.dcloud.uniappxv.vue.dynamic.TemplateRenderForSlotsSource
import io.dcloud.uniappxv.vue.dynamic.TemplateRenderTeleportProps
import io.dcloud.uniappxv.vue.dynamic.requireTemplateRenderIfChainIndex
import io.dcloud.uniappxv.vue.vapor.BlockVector
import io.dcloud.uniappxv.vue.vapor.ElementRecycleContext
import io.dcloud.uniappxv.vue.vapor.UniSharedDataRunThread

/**
 * Implements both the helper interface and the factory-result interface over one owner context.
 * owner.page is passed to each runtime call that takes a page.
 */
internal class AndroidTemplateRenderKotlinElementHelperHostAdapter(
    owner: TemplateRenderOwnerContext,
) : BaseTemplateRenderElementHelperAdapter(owner),
    ITemplateRenderKotlinElementHelperHostAdapter,
    ITemplateRenderKotlinElementFactoryResultHostAdapter {
    override fun childElement(node: Any?): Any? = io.dcloud.uniappxv.vue.childElement(requireElementNode(node))

    /**
     * The component is resolved with singleton = false. If the resolved component is not a
     * UniSharedDataComponent, the as? cast passes null to the runtime. The second runtime argument
     * is always null, and the created block is normalized before it is returned.
     */
    override fun createElementComponent(source: TemplateRenderComponentSource): Any? = normalizeTemplateRenderElementBlock(
        io.dcloud.uniappxv.vue.createElementComponent(
            requireElementComponent(source.component, singleton = false) as? UniSharedDataComponent,
            null,
            toElementComponentSlots(source.rawSlots),
            source.isSingleRoot,
        ),
    )

    /**
     * Unlike createElementComponent, this resolves with singleton = true, passes the component
     * without a type cast, and also supplies owner.page.
     */
    override fun createElementComponentWithFallback(source: TemplateRenderComponentSource): Any? = normalizeTemplateRenderElementBlock(
        io.dcloud.uniappxv.vue.createElementComponentWithFallback(
            owner.page,
            requireElementComponent(source.component, singleton = true),
            null,
            toElementComponentSlots(source.rawSlots),
            source.isSingleRoot,
        ),
    )

    /**
     * The runtime result is returned as produced, with no normalization, and source.once is
     * forwarded.
     */
    override fun createElementDynamicComponent(source: TemplateRenderDynamicComponentSource): Any? = io.dcloud.uniappxv.vue.createElementDynamicComponent(
        owner.page,
        resolveDynamicComponentSource(source),
        null,
        toElementComponentSlots(source.rawSlots),
        source.isSingleRoot,
        source.once,
    )

    /**
     * Only packages the name and handle. The render block is not invoked here.
     */
    override fun createElementDynamicSlot(slotName: String, renderBlock: TemplateRenderBlockHandle): TemplateRenderDynamicSlotSource = TemplateRenderDynamicSlotSource(slotName, renderBlock)

    override fun createElementDynamicSlotVector(value: Any?): TemplateRenderDynamicSlotVectorSource = TemplateRenderDynamicSlotVectorSource(value)

    /**
     * The list lambda returns the source captured at creation on every evaluation. Each item's
     * render result is normalized. The key is the key block's raw result with no text conversion,
     * and it is null when keyBlock is absent. flags is fixed at 0.
     */
    override fun createElementFor(source: Any?, renderBlock: TemplateRenderBlockHandle, keyBlock: TemplateRenderBlockHandle?): Any? = io.dcloud.uniappxv.vue.createElementFor(
        page = owner.page,
        list = { source },
        render = renderBlock.let { { value, key, index -> renderNormalizedElementBlock(it, value, key, index) } },
        key = keyBlock?.let { { value, key, index -> invokeForBlock(it, value, key, index) } },
        flags = 0,
    )

    override fun createElementForSlots(source: Any?, renderBlock: TemplateRenderBlockHandle): TemplateRenderForSlotsSource = TemplateRenderForSlotsSource(source, renderBlock)

    /**
     * The condition block runs on each evaluation of the condition lambda. The negative branch
     * stays null when negativeBlock is absent.
     */
    override fun createElementIf(
        conditionBlock: TemplateRenderBlockHandle,
        positiveBlock: TemplateRenderBlockHandle,
        negativeBlock: TemplateRenderBlockHandle?,
    ): Any? = io.dcloud.uniappxv.vue.createElementIf(
        owner.page,
        { unwrapBlock(conditionBlock) },
        toElementBlockRenderer(positiveBlock),
        negativeBlock?.let(::toElementBlockRenderer),
    )

    override fun createElementIfChain(
        selectBlock: TemplateRenderBlockHandle,
        blocks: List<TemplateRenderBlockHandle>,
        branchFlags: List<Int>,
        flags: Int,
    ): Any? {
        // The branch count is taken once, when the chain is created.
        val branchCount = blocks.size
        // Every evaluation of selectIndex re-runs selectBlock and validates its result against the
        // captured branchCount. An empty branchFlags list is passed as null, not as an empty list.
        return io.dcloud.uniappxv.vue.vapor.createElementIfChain(
            page = owner.page,
            selectIndex = { requireIfChainIndex(selectBlock, branchCount) },
            branches = blocks.map(::toElementBlockRenderer),
            branchFlags = branchFlags.takeIf { it.isNotEmpty() },
            flags = flags,
        )
    }

    /**
     * Every evaluation of the key lambda re-runs keyBlock. requireHostUpdateKey rejects the value
     * with the given message when it is not accepted as a key.
     */
    override fun createElementKeyedFragment(keyBlock: TemplateRenderBlockHandle, renderBlock: TemplateRenderBlockHandle): Any? = io.dcloud.uniappxv.vue.createElementKeyedFragment(
        page = owner.page,
        key = { requireKeyedFragmentKey(keyBlock) },
        render = toElementBlockRenderer(renderBlock),
    )

    /**
     * Returned untyped. createElementRecycleFor casts it back with as?, so any other object
     * arrives there as null.
     */
    override fun createElementRecycleContext(): Any? = io.dcloud.uniappxv.vue.createElementRecycleContext()

    /**
     * Both key and type are computed as display text, and each falls back to renderBlock when its
     * own block is null. For example, with keyBlock and typeBlock both null, an item's key and
     * type are the same string: the display text of the render block's result for that value, key
     * and index.
     */
    override fun createElementRecycleFor(
        recycleContext: Any?,
        source: Any?,
        renderBlock: TemplateRenderBlockHandle,
        keyBlock: TemplateRenderBlockHandle?,
        typeBlock: TemplateRenderBlockHandle?,
        flags: Int,
    ): Any? = io.dcloud.uniappxv.vue.createElementRecycleFor(
        page = owner.page,
        recycleContext = recycleContext as? ElementRecycleContext,
        list = { source },
        render = renderBlock.let { { value, key, index -> renderNormalizedTemplateBlock(it, value, key, index) } },
        key = { value, key, index -> renderDisplayText(keyBlock, renderBlock, value, key, index) },
        type = { value, key, index -> renderFallbackDisplayText(typeBlock, renderBlock, value, key, index) },
        flags = flags,
    )

    override fun createElementSlot(
        node: Any?,
        slotName: String,
        getSlotPropsBlock: TemplateRenderBlockHandle?,
        fallbackBlock: TemplateRenderBlockHandle?,
    ): Any? {
        // Without a fallback block the slot falls back to an empty shared block vector.
        val fallback = fallbackBlock?.let { toElementBlockRenderer(it) }
            ?: { sharedData: UniSharedData -> createSharedBlockVector(sharedData) }
        // A getSlotProps block is rejected by an IllegalStateException for slot containers, so the
        // container path below never has to handle slot props.
        check(getSlotPropsBlock == null || !isTemplateRenderSlotContainer(node)) {
            "Dynamic render data adapter element slot containers do not support getSlotProps."
        }
        // The container path receives the raw fallbackBlock, so the empty-vector default built
        // above is not used there. A null node always takes the runtime path.
        if (node != null && getSlotPropsBlock == null && isTemplateRenderSlotContainer(node)) {
            return createSlotContainerElementSlot(node, slotName, fallbackBlock)
        }
        // This is the only place the fallback lambda is used.
        return io.dcloud.uniappxv.vue.createElementSlot(
            page = owner.page,
            name = slotName,
            getSlotProps = toSlotPropsGetter(getSlotPropsBlock),
            fallback = fallback,
        )
    }

    /**
     * The source must be a number giving the item count, otherwise the check fails with this
     * message. No page is passed to the runtime for a static v-for.
     */
    override fun createElementStaticFor(source: Any?, renderBlock: TemplateRenderBlockHandle): Any? = io.dcloud.uniappxv.vue.createElementStaticFor(
        count = requireStaticForSource(source, "Dynamic render data adapter expected an element static v-for source number."),
        renderer = renderBlock.let { { value, key, index -> renderNormalizedStaticBlock(it, value, key, index) } },
    )

    /**
     * children is null when no children block is given. The teleport props are converted by
     * toElementTeleportProps first.
     */
    override fun createElementTeleport(
        props: TemplateRenderTeleportProps,
        childrenBlock: TemplateRenderBlockHandle?,
    ): Any? = io.dcloud.uniappxv.vue.createElementTeleport(
        page = owner.page,
        props = toElementTeleportProps(props),
        children = childrenBlock?.let(::toElementBlockRenderer),
    )

    /**
     * Unlike the creation methods, this invokes the factory block immediately and then finalizes
     * the result.
     */
    override fun elementFactory(factory: TemplateRenderBlockHandle, root: Boolean): Any? = finalizeElementFactoryResult(invokeTemplateRenderBlock(factory), root)

    // Marks the root element of a root factory result.
    override fun finalizeElementFactoryResult(block: Any?, root: Boolean): Any? = block.also {
        // If root is false, or no root element or ext map is found, the block is returned
        // unchanged. The dollar sign is escaped, so the key is the literal "$root".
        if (root) {
            it.findBlockRootElement()?.ext?.put("\$root", true)
        }
    }

    override fun nextElement(node: Any?): Any? = io.dcloud.uniappxv.vue.nextElement(requireElementNode(node))

    /**
     * The index is passed to the runtime without checks.
     */
    override fun nthChildElement(node: Any?, index: Int): Any? = io.dcloud.uniappxv.vue.nthChildElement(requireElementNode(node), index)

    override fun renderElementEffect(callback: (Boolean) -> Any?, noLifecycle: Boolean) {
        // Effects created here always run on UniSharedDataRunThread.DOM. The Boolean the runtime
        // passes in is forwarded to callback unchanged.
        io.dcloud.uniappxv.vue.renderElementEffect(
            effect = { callback(it) },
            thread = UniSharedDataRunThread.DOM,
            noLifecycle = noLifecycle,
        )
    }

    override fun setElementExtStyle(node: Any?, value: List<DynamicStyleDeclarationPayload>) {
        materializeElementExtStyle(requireElementNode(node), value)
    }

    override fun setElementInsertionState(node: Any?, anchor: Any?) {
        // The anchor is normalized before use, while the node itself must pass requireElementNode.
        io.dcloud.uniappxv.vue.setElementInsertionState(
            el = requireElementNode(node),
            anchor = normalizeElementInsertionAnchor(anchor),
        )
    }

    override fun setElementText(node: Any?, value: Any?) {
        // The node must be a valid text target, and the value is converted with toDisplayText
        // before being set. toDisplayString below instead returns the runtime conversion as Any?.
        io.dcloud.uniappxv.vue.setElementText(
            node = requireElementTextTarget(node),
            text = toDisplayText(value),
        )
    }

    override fun toDisplayString(value: Any?): Any? = io.dcloud.uniappxv.vue.toDisplayString(value)

    override fun withElementVaporCtx(renderBlock: TemplateRenderBlockHandle): TemplateRenderBlockHandle {
        return createElementVaporCtxBlockHandle(renderBlock)
    }

    /**
     * The helpers are static. The lambdas built from them capture only block handles and item
     * arguments, never the adapter or its owner.
     */
    private companion object {
        /**
         * Invokes the block with no item arguments, as used for conditions, selectors and keys.
         */
        private fun unwrapBlock(block: TemplateRenderBlockHandle): Any? = invokeTemplateRenderBlock(block)

        private fun requireIfChainIndex(
            block: TemplateRenderBlockHandle,
            branchCount: Int,
        ): Number = requireTemplateRenderIfChainIndex(unwrapBlock(block), branchCount)

        /**
         * Forwards one item's value, key and index to the block, as used by every v-for variant.
         */
        private fun invokeForBlock(
            block: TemplateRenderBlockHandle,
            value: Any?,
            key: Any?,
            index: Number,
        ): Any? = invokeTemplateRenderForBlock(block, value, key, index)

        /**
         * Backs the plain v-for render. The next two helpers have the same body and back the
         * recycle and static v-for renders.
         */
        private fun renderNormalizedElementBlock(
            block: TemplateRenderBlockHandle,
            value: Any?,
            key: Any?,
            index: Number,
        ): Any? = normalizeTemplateRenderElementBlock(invokeForBlock(block, value, key, index))

        private fun renderNormalizedTemplateBlock(
            block: TemplateRenderBlockHandle,
            value: Any?,
            key: Any?,
            index: Number,
        ): Any? = normalizeTemplateRenderElementBlock(invokeForBlock(block, value, key, index))

        private fun renderNormalizedStaticBlock(
            block: TemplateRenderBlockHandle,
            value: Any?,
            key: Any?,
            index: Number,
        ): Any? = normalizeTemplateRenderElementBlock(invokeForBlock(block, value, key, index))

        /**
         * If keyBlock is null, the key becomes the text of the render block's result for the item.
         */
        private fun renderDisplayText(
            keyBlock: TemplateRenderBlockHandle?,
            renderBlock: TemplateRenderBlockHandle,
            value: Any?,
            key: Any?,
            index: Number,
        ): String = toDisplayText(invokeForBlock(keyBlock ?: renderBlock, value, key, index))

        /**
         * Uses the same fallback as renderDisplayText, but for the recycle item type.
         */
        private fun renderFallbackDisplayText(
            typeBlock: TemplateRenderBlockHandle?,
            renderBlock: TemplateRenderBlockHandle,
            value: Any?,
            key: Any?,
            index: Number,
        ): String = toDisplayText(invokeForBlock(typeBlock ?: renderBlock, value, key, index))

        private fun requireKeyedFragmentKey(block: TemplateRenderBlockHandle): Any? = requireHostUpdateKey(
            value = unwrapBlock(block),
            failureMessage = "Dynamic render data adapter expected a keyed fragment key for kotlin-element rendering.",
        )

        /**
         * sharedData is ignored, and each call creates a new empty shared block vector.
         */
        private fun createSharedBlockVector(@Suppress("UNUSED_PARAMETER") sharedData: UniSharedData): BlockVector = io.dcloud.uniappxv.vue.createElementSharedBlockVector()
    }
}
