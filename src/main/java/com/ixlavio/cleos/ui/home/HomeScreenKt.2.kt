package com.ixlavio.cleos.ui.home

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.data.TaPhoneProfiles
import com.ixlavio.cleos.data.UserAvatars
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.glass.GlassPalette
import com.ixlavio.cleos.ui.common.Dates
import com.ixlavio.cleos.ui.common.avatarLetter
import java.time.LocalDate

/**
 * 首页玻璃卡片里的内容：两人头像、相识天数、统计数字。
 */
@Composable
private fun BoxScope.HomeTabSummary(
    s: AppSettings,
    ta: CompanionEntity,
    me: String,
    palette: GlassPalette,
    ai: String,
    picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri>,
    menuFor: MutableState<Who?>,
    naming: MutableState<Who?>,
    pickingFor: MutableState<AvatarRequest?>,
    dating: MutableState<Boolean>,
    since: LocalDate?,
    said: State<Int>,
) {
    // Recomputed only when the phone list or the companion id changes, not on every recomposition.
    val taPhone = remember(s.taPhones, ta.id) { TaPhoneProfiles.forTa(s.taPhones, ta.id) }
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // 我（用户）—— 用户头像 / 用户名字
            Person(UserAvatars.effective(s, ta), me, avatarLetter(s.userName, "我"), "我",
                { menuFor.value = Who.Me }, { naming.value = Who.Me })
            Text("✧", color = palette.accentContent, fontSize = 20.sp,
                modifier = Modifier.padding(horizontal = 16.dp).padding(bottom = 26.dp))
            // 空着的 TA 头像直接点开选张图 —— 不为它先摆一排菜单。
            val taGender = if (ta.name.isBlank()) null else "TA"
            // The label argument is null when the name is blank. A tap opens the picker straight
            // away only when neither an image nor an emoji is set. Otherwise it opens the menu.
            Person(ta.avatar, ai, ta.avatarEmoji ?: avatarLetter(ta.name, "TA"), taGender,
                { if (ta.avatar == null && ta.avatarEmoji == null) pick(picker, pickingFor, Who.Ai, ta, s.userAvatar) else menuFor.value = Who.Ai },
                { naming.value = Who.Ai })
        }
        Spacer(Modifier.height(20.dp))
        // 第几天认识：tap 改第一天是哪天。
        Column(modifier = Modifier.clickable { dating.value = true }, horizontalAlignment = Alignment.CenterHorizontally) {
            // A null start date means no day count is shown, only the not-started text.
            Text(since?.let { "认识的第 ${Home.dayNumber(it, Dates.today())} 天" } ?: "还没开始聊",
                color = palette.accentContent, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(3.dp))
            // Month and day are not zero-padded, so 2024-03-05 reads 2024年3月5日.
            Text(since?.let { "${it.year}年${it.monthValue}月${it.dayOfMonth}日 起" } ?: "从第一句话算起",
                color = palette.contentSecondary, fontSize = 12.sp)
        }
        Spacer(Modifier.height(20.dp))
        // 统计：累计说了几句 / 一起听了几分钟。
        val minutesListened = taPhone.listenTogetherSeconds / 60
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // "%,d" groups digits with the default locale's separator, e.g. 12345 becomes "12,345"
            // where the separator is a comma.
            QuietMetric(String.format("%,d", said.value), "句对话")
            QuietMetric(String.format("%,d", minutesListened), "分钟一起听")
        }
    }
}
