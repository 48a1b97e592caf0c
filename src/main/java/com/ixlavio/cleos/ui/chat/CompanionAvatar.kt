package com.ixlavio.cleos.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.ui.common.Avatar
import com.ixlavio.cleos.ui.common.avatarLetter

/** A companion's face in the companion menu: its picture when it has one, else its glyph. */
@Composable
fun CompanionAvatar(id: Long, assetPath: String?, glyph: String, size: Dp) = Avatar(assetPath, glyph, size)

/** The companion's own fields under the names the companion menu reads. */
internal val CompanionEntity.avatarId: Long get() = id
internal val CompanionEntity.avatarAssetPath: String? get() = avatar
internal val CompanionEntity.avatarGlyph: String get() = avatarEmoji ?: avatarLetter(name, "TA")
internal val CompanionEntity.displayName: String get() = name.ifBlank { "TA" }
