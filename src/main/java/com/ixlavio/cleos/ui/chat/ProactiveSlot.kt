package com.ixlavio.cleos.ui.chat

/** 主动来信气泡的时段。
 *  Dawn 5–8 / Morning 9–11 / Noon 12:00–14:29 / Afternoon 14:30–17:59 / Evening 18–22 / LateNight 23–4。 */
enum class ProactiveSlot { Dawn, Morning, Noon, Afternoon, Evening, LateNight }
