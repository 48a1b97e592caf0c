package com.ixlavio.cleos.data

/** How the glass surfaces are drawn; stored by name in [AppSettings.glassMode]. */
enum class GlassMode { Auto, Light, Dark }
