package io.dcloud.uniappxv

import io.dcloud.uniapp.extapi.ComponentPublicInstance
import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uts.Map
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PagesTest {
    @Test
    fun createPageMakesPageOrTabBarAndReplacesThePageHoldingTheId() {
        val entry = launchMain().get().getPage()!!
        val app = HostEngine.currentApp!!
        val page = app.createPage(50, "pages/index/index", Map())
        assertEquals(PageImpl::class.java, page.javaClass)
        assertEquals(1, app.createPage(51, "tabBar", Map()).also { assertTrue(it is TabBarPageImpl) }.type)

        val replacement = app.createPage(entry.pageId, "pages/index/index", Map())
        assertNotSame(entry, replacement)
        assertNull(entry.activity)
        assertSame(replacement, app.findPageById(entry.pageId))
        assertNull(app.getTopPage())
    }

    @Test
    fun componentFindsItsPageAndNodeByPositiveIds() {
        val page = launchMain().get().getPage()!!
        val node = object : UniElement { override val id = 3 }
        page.nodes[3] = node
        val component = ComponentPublicInstance("3", page.pageId.toString())
        assertSame(page, component.`$page`)
        assertSame(node, component.`$el`)
        page.nodes[0] = node
        for ((nodeId, pageId) in listOf("0" to page.pageId.toString(), "x" to "", "3" to "-1", "3" to "${page.pageId + 100}")) {
            assertNull(ComponentPublicInstance(nodeId, pageId).`$el`)
        }
        assertNull(ComponentPublicInstance().`$page`)
    }
}
