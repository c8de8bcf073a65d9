/*
 * A short tune listing; key defaults to null and setting count to zero.
 */
package com.quareto.crossharp

data class TheSessionTuneSummary(
    val id: Int,
    val name: String,
    val alias: String?,
    val type: String,
    val key: String? = null,
    val settingCount: Int = 0,
)
