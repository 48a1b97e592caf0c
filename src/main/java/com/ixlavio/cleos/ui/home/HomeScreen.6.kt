package com.ixlavio.cleos.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.Avatar

/** Avatar with a tappable name below it and an optional secondary label. */
@Composable
private fun Person(
    file: String,
    name: String,
    letter: String,
    label: String?,
    onAvatar: () -> Unit,
    onName: () -> Unit,
) {
    val p = LocalGlassPalette.current
    // Fixed 104dp width, wider than the 84dp avatar, so each person takes the same column width
    // and longer names are cut with an ellipsis instead of widening the row.
    Column(
        modifier = Modifier.width(104.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The content description combines the name with a fixed suffix, so each avatar is
        // announced for its own person. Tapping the avatar and tapping the name are separate
        // targets.
        Avatar(
            file,
            letter,
            84.dp,
            Modifier
                .clickable(onClickLabel = "\u6362\u5934\u50cf", onClick = onAvatar)
                .semantics { contentDescription = name + "\u7684\u5934\u50cf" },
        )
        Spacer(Modifier.height(9.dp))
        Text(
            name,
            modifier = Modifier.clickable(onClickLabel = "\u6539\u540d\u5b57", onClick = onName),
            color = p.content,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // With no label, nothing is added and no space is kept, so this column ends up shorter.
        if (label != null) {
            Text(label, color = p.contentSecondary, fontSize = 12.sp)
        }
    }
}

@Composable
private fun GlassAvatarActionDialog(
    who: Who,
    meName: String,
    aiName: String,
    previewFile: String,
    previewLetter: String,
    hasExclusiveMeAvatar: Boolean,
    hasDefaultMeAvatar: Boolean,
    hasAiCustomAvatar: Boolean,
    onDismiss: () -> Unit,
    onChangeExclusiveMe: () -> Unit,
    onResetExclusiveMe: () -> Unit,
    onChangeDefaultMe: () -> Unit,
    onResetDefaultMe: () -> Unit,
    onChangeAi: () -> Unit,
    onResetAi: () -> Unit,
) {
    val p = LocalGlassPalette.current
    // onDismiss runs on back or outside tap and is also passed inward so the content can close the
    // dialog.
    Dialog(onDismissRequest = onDismiss) {
        GlassAvatarActionDialogLambda0(
            p = p,
            previewFile = previewFile,
            previewLetter = previewLetter,
            who = who,
            meName = meName,
            aiName = aiName,
            hasExclusiveMeAvatar = hasExclusiveMeAvatar,
            hasDefaultMeAvatar = hasDefaultMeAvatar,
            hasAiCustomAvatar = hasAiCustomAvatar,
            onChangeExclusiveMe = onChangeExclusiveMe,
            onResetExclusiveMe = onResetExclusiveMe,
            onChangeDefaultMe = onChangeDefaultMe,
            onResetDefaultMe = onResetDefaultMe,
            onChangeAi = onChangeAi,
            onResetAi = onResetAi,
            onDismiss = onDismiss,
        )
    }
}

/**
 * Only the companion's id is passed on.
 */
private fun taRowLambda(onSelect: (String) -> Unit, t: CompanionEntity): Unit {
    onSelect(t.id)
    return Unit
}
