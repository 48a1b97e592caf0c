package com.ixlavio.cleos.ui.chat

/** Side filter: All = no role filter (null role), Ta = assistant, Me = user. */
private enum class Side(val role: String?) { All(null), Ta("assistant"), Me("user") }
