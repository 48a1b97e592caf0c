/*
 * Bundles three strings, name, arguments and result, with data-class equality.
 */
package com.ixlavio.cleos.ui.chat

data class ToolDetail(
    val name: String,
    val arguments: String,
    val result: String,
)
