package com.ixlavio.cleos.ui.settings

import android.app.TimePickerDialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlavio.cleos.ai.FreeTopicRules
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.glass.LocalGlassPalette

/** Whether and how often [ta] visits the feed ([com.ixlavio.cleos.ai.FeedVisits]): level, posts, news, quiet hours. */
@Composable
fun FeedVisitSection(vm: SettingsViewModel, ta: CompanionEntity) {
    val context = LocalContext.current
    val palette = LocalGlassPalette.current
    Section("逛朋友圈") {
        ExplainedSwitch("TA 逛朋友圈", "不时来看看你的动态，评论或回复", null, ta.feedVisitEnabled) { on -> vm.setFeedVisit { it.copy(feedVisitEnabled = on) } }
        if (ta.feedVisitEnabled) {
            Text("来看的频率", color = palette.content, fontSize = 14.sp)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                FreeTopicRules.LEVELS.forEach { level ->
                    Chip(level.label, ta.feedVisitLevel == level.id) { vm.setFeedVisit { it.copy(feedVisitLevel = level.id) } }
                }
            }
            Text("每次隔 ${FreeTopicRules.intervalText(FreeTopicRules.level(ta.feedVisitLevel))}，每次都会请求模型。",
                color = palette.contentSecondary, fontSize = 12.sp)
            ExplainedSwitch("自己发动态", "每天最多发一条", null, ta.feedVisitPosts) { on -> vm.setFeedVisit { it.copy(feedVisitPosts = on) } }
            if (ta.feedVisitPosts) {
                ExplainedSwitch("参考新闻", "发动态前先看看新闻", null, ta.feedVisitNews) { on -> vm.setFeedVisit { it.copy(feedVisitNews = on) } }
            }
            ExplainedSwitch("免打扰时段", "这段时间不来逛", null, ta.feedVisitQuietOn) { on -> vm.setFeedVisit { it.copy(feedVisitQuietOn = on) } }
            if (ta.feedVisitQuietOn) Row {
                listOf(true, false).forEach { isStart ->
                    val mins = FreeTopicRules.minute(if (isStart) ta.feedVisitQuietStart else ta.feedVisitQuietEnd, if (isStart) 1380 else 480)
                    TextButton({
                        TimePickerDialog(context, { _, h, min ->
                            vm.setFeedVisit { if (isStart) it.copy(feedVisitQuietStart = h * 60 + min) else it.copy(feedVisitQuietEnd = h * 60 + min) }
                        }, mins / 60, mins % 60, true).show()
                    }) { Text((if (isStart) "开始 " else "结束 ") + FreeTopicRules.time(mins)) }
                }
            }
        }
    }
}
