package io.dcloud.uniappxv.runtime

/**
 * A node of a page, found by its id.
 */
interface UniElement {
    val id: Int
}
