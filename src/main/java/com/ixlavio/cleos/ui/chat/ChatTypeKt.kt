/*
 * Supplies the chat type scale through composition, at size 15 unless a provider sets another.
 */
@file:JvmName("ChatTypeKt")

package com.ixlavio.cleos.ui.chat

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

val LocalChatType: ProvidableCompositionLocal<ChatType> = compositionLocalOf { ChatType(ChatType.DEFAULT) }
