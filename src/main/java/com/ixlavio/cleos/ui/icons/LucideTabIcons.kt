package com.ixlavio.cleos.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector
import com.composables.icons.lucide.House
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.MessageCircle
import com.composables.icons.lucide.Smartphone

/** The main screen's tab icons, from the Lucide set. */
object LucideTabIcons {
    val messageCircle: ImageVector get() = Lucide.MessageCircle
    val smartphone: ImageVector get() = Lucide.Smartphone
    val house: ImageVector get() = Lucide.House
}
