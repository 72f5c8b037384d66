/*
 * Declares pages and dialog pages as the modules see them; a page keeps its dialog pages, and a
 * dialog page can hide the navigation and status bars.
 */
package io.dcloud.uniappxv.runtime

/**
 * A page as the engine and the modules see it.
 */
interface UniPage {
    val pageId: Int
    val route: String
    val type: Int
    fun getNodeById(id: Int): UniElement?
    fun setDialogPage(dialogPage: UniDialogPage)
    fun removeDialogPage(dialogPage: UniDialogPage)
    fun getDialogPages(): List<UniDialogPage>
    fun show()
}

interface UniDialogPage : UniPage {
    fun setNavigationBarVisible(visible: Boolean)
    fun setStatusBarVisible(visible: Boolean)
}
