package com.ixlavio.cleos.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** One speaker's face in the chat list: the avatar image, else the letter. */
data class Face(val file: String?, val letter: String)

/** The faces of both sides; null (no provider) when the chat shows no avatars. */
data class Faces(val ai: Face, val user: Face)

val LocalFaces = compositionLocalOf<Faces?> { null }
val avatarSize: Dp = 36.dp
val avatarGap: Dp = 8.dp
/** The room an avatar takes at the start of a row. */
val AvatarSlot: Dp = avatarSize + avatarGap

/** The widest a bubble gets: three quarters of the screen. */
@Composable
fun bubbleMaxWidth(): Dp = LocalConfiguration.current.screenWidthDp.dp * 0.75f - AvatarSlot
