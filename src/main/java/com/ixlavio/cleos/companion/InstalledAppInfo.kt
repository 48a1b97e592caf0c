/*
 * Holds an installed app's package name together with its display label.
 */
package com.ixlavio.cleos.companion

data class InstalledAppInfo(
    val packageName: String,
    val label: String
)
