/*
 * One tune setting: id, key and abc text, with an optional member, meter and play count.
 */
package com.quareto.crossharp

data class TheSessionSetting(
    val id: Int,
    val key: String,
    val abc: String,
    val member: TheSessionMember?,
    val meter: String? = null,
    val timesPlayed: Int? = null,
)
