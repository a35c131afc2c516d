/*
 * Immutable description of an available app update and its change list.
 */
package com.elvoria.gate

data class GateAppUpdate(
    val version: String,
    val versionCode: Long,
    val downloadUrl: String,
    val changes: List<String>,
)
