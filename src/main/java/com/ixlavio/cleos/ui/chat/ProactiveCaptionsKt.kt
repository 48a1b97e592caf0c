/*
 * Maps each ProactiveSlot to a Material rounded icon through an exhaustive when, so a slot added
 * to the enum fails compilation here until it gets an icon. The file-level JvmName sets the JVM
 * class that holds this extension function.
 */
@file:JvmName("ProactiveCaptionsKt")

package com.ixlavio.cleos.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bedtime
import androidx.compose.material.icons.rounded.LightMode
import androidx.compose.material.icons.rounded.NightsStay
import androidx.compose.material.icons.rounded.WbCloudy
import androidx.compose.material.icons.rounded.WbSunny
import androidx.compose.material.icons.rounded.WbTwilight
import androidx.compose.ui.graphics.vector.ImageVector

/** 由时段选 Material Rounded 图标。 */
fun ProactiveSlot.icon(): ImageVector = when (this) {
    ProactiveSlot.Dawn -> Icons.Rounded.WbTwilight     // 晨光/黎明
    ProactiveSlot.Morning -> Icons.Rounded.LightMode   // 晴亮的早间
    ProactiveSlot.Noon -> Icons.Rounded.WbSunny        // 正午
    ProactiveSlot.Afternoon -> Icons.Rounded.WbCloudy  // 午后
    ProactiveSlot.Evening -> Icons.Rounded.NightsStay  // 晚间
    ProactiveSlot.LateNight -> Icons.Rounded.Bedtime   // 深夜
}
