/*
 * Renders one card per companion in a lazy list. invoke takes the item scope and an index, looks
 * up that companion's phone profile by id, and checks whether the user's phone is unlocked for it
 * at the stored time. It then wraps the permissions card in a rounded, padded glass surface.
 */
package com.ixlavio.cleos.ui.phone

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ixlavio.cleos.data.TaPhoneProfile
import com.ixlavio.cleos.data.TaPhoneProfiles
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.glass.GlassPalette
import com.ixlavio.cleos.glass.GlassShape
import com.ixlavio.cleos.glass.GlassSurface

/**
 * All constructor values are fixed per instance, so nowMs is one timestamp shared by every card;
 * moving to a later time needs a new instance.
 */
class MyPhoneScreenItemContent(
    private val items: List<CompanionEntity>,
    private val taPhones: Map<String, TaPhoneProfile>,
    private val myProfile: TaPhoneProfile,
    private val nowMs: Long,
    private val innerFill: Color,
    private val palette: GlassPalette,
    private val hasValidSavedCode: Boolean,
) {
        @Composable
        operator fun invoke(scope: LazyItemScope, index: Int) {
            // index must lie within items; an out-of-range index throws.
            val entity = items[index]
            // Blank names fall back to "TA".
            val displayName = entity.name.trim().ifEmpty { "TA" }
            val taProfile = TaPhoneProfiles.forTa(taPhones, entity.id)
            // The unlock state is worked out here, against myProfile and nowMs, and handed to the
            // card as a plain flag.
            val unlocked = taProfile.isUserPhoneUnlockedForTa(myProfile, nowMs)

            GlassSurface(
                modifier = Modifier
                    .padding(horizontal = 20.dp)
                    .fillMaxWidth(),
                shape = GlassShape.Rounded(22.dp),
                contentPadding = PaddingValues(16.dp),
            ) {
                MyPhonePermissionsCardContent(
                    entity = entity,
                    displayName = displayName,
                    innerFill = innerFill,
                    palette = palette,
                    myProfile = myProfile,
                    hasValidSavedCode = hasValidSavedCode,
                    unlocked = unlocked,
                )
            }
        }
}
