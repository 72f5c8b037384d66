/*
 * Resolves a component's element and page from string ids on every access, with nothing cached.
 * The page id selects a page from the current app's page manager, and the node id is then looked
 * up in that page.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.HostEngine
import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniPage
import kotlin.text.toIntOrNull

open class ComponentPublicInstance @JvmOverloads constructor(
    /**
     * 节点id
     */
    val nodeId: String = "",
    /**
     * 页面id
     */
    val pageId: String = "",
    val uid:Int = -1
) {
    open val `$el`: UniElement?
        get() {
            val id = nodeId.toIntOrNull()
            // Non-numeric or non-positive ids, including the default empty string, give null
            // rather than a lookup.
            if(id==null||id<=0){
                return null
            }
            return `$page`?.getNodeById(id)
        }
    open val `$page`: UniPage?
        get() {
            val id = pageId.toIntOrNull()
            if(id==null||id<=0){
                return null
            }
            val currentApp = HostEngine.currentApp ?: return null
            return currentApp.pageManager.pages[id]
        }
}
