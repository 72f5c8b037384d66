/*
 * Data-class key whose equality and hash cover the text, the font size bits and the line height.
 */
package io.dcloud.uniappxv

internal data class PlainBoringMetricsCacheKey(
    val text: String,
    val fontSizeBits: Int,
    val lineHeight: Int
)
