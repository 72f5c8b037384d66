/*
 * Plain immutable data class holding three Int values, with value-based equality.
 */
package io.dcloud.uniappxv.vue.dynamic

data class UniSharedDataDynamicFieldDefinition(
    val fieldId: Int,
    val flagGroupId: Int,
    val flagBit: Int,
)
