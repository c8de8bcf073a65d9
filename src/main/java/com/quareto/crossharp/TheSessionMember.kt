/*
 * Holds a member's optional numeric id and display name, read from tune settings.
 */
package com.quareto.crossharp

data class TheSessionMember(
    val id: Int?,
    val name: String,
)
