package com.ixlavio.cleos.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlavio.cleos.glass.GlassPalette
import com.ixlavio.cleos.ui.common.GlassDialogPill
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth

// Content of the glass date picker: the header with month navigation, the year grid or
// day grid, and the footer buttons. selectYear, confirmSelection and MonthNavButton are
// defined elsewhere in this file.
@Composable
private fun BoxScope.GlassDatePickerDialogContent(
    today: LocalDate,
    palette: GlassPalette,
    selected: MutableState<LocalDate>,
    displayedMonth: MutableState<YearMonth>,
    pickingYear: MutableState<Boolean>,
    currentYm: YearMonth,
    canResetToFirstSaid: Boolean,
    onResetToFirstSaid: () -> Unit,
    onDismiss: () -> Unit,
    onConfirm: (LocalDate) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text("从哪天算起", color = palette.contentSecondary, fontSize = 12.sp)
            // The header shows the committed selection. Paging months or years leaves it unchanged
            // until a day is tapped.
            val v = selected.value
            Text(
                "${v.year}年${v.monthValue}月${v.dayOfMonth}日",
                color = palette.accentContent,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

        // 月份导航：年月标签在左，翻月按钮在右
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 年份标签：点击切换「选年」模式
            Text(
                "${displayedMonth.value.year}年 ${displayedMonth.value.monthValue}月${if (pickingYear.value) " ▴" else " ▾"}",
                color = palette.content,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .clickable { pickingYear.value = !pickingYear.value }
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // The previous-month button is always enabled.
                MonthNavButton(
                    icon = Icons.AutoMirrored.Rounded.KeyboardArrowLeft,
                    enabled = true,
                    label = "上个月",
                    onClick = { displayedMonth.value = displayedMonth.value.minusMonths(1) },
                )
                // Forward paging stops once the displayed month reaches currentYm. Backward paging
                // has no limit.
                MonthNavButton(
                    icon = Icons.AutoMirrored.Rounded.KeyboardArrowRight,
                    enabled = displayedMonth.value.isBefore(currentYm),
                    label = "下个月",
                    onClick = { displayedMonth.value = displayedMonth.value.plusMonths(1) },
                )
            }
        }

        // In year mode the weekday header and day grid are not composed at all.
        if (pickingYear.value) {
            // 年选择宫格：今年往前 12 年
            val years = (today.year downTo today.year - 11).toList()
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                years.chunked(4).forEach { row ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        row.forEach { y ->
                            val selectedCell = y == displayedMonth.value.year
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .height(34.dp)
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(
                                        if (selectedCell) palette.accent.copy(alpha = if (palette.dark) 0.28f else 0.16f)
                                        else palette.content.copy(alpha = 0.05f),
                                    )
                                    .clickable { selectYear(y, today, displayedMonth, pickingYear) },
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    "$y",
                                    color = if (selectedCell) palette.accentContent else palette.content,
                                    fontSize = 13.sp,
                                    fontWeight = if (selectedCell) FontWeight.SemiBold else FontWeight.Normal,
                                )
                            }
                        }
                    }
                }
            }
        } else {
            // 星期头：周一起
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // This order must stay Monday-first to match how the leading cells are counted
                // below.
                listOf("一", "二", "三", "四", "五", "六", "日").forEach { wd ->
                    Text(
                        wd,
                        modifier = Modifier.weight(1f),
                        color = palette.contentSecondary,
                        fontSize = 11.sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            val firstOfMonth = displayedMonth.value.atDay(1)
            // Blank cells before day 1 in a Monday-first week. DayOfWeek.value runs from Monday =
            // 1 to Sunday = 7, so this is 0..6. A month starting on a Wednesday gives 3 - 1 = 2
            // leading cells.
            val leading = firstOfMonth.dayOfWeek.value - DayOfWeek.MONDAY.value
            val daysInMonth = displayedMonth.value.lengthOfMonth()
            val totalCells = leading + daysInMonth
            // Rounds up to whole weeks. With 6 leading cells and 31 days, (37 + 6) / 7 = 6 rows. A
            // 28-day month starting on Monday gives (28 + 6) / 7 = 4 rows.
            val rows = (totalCells + 6) / 7
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                repeat(rows) { r ->
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                        repeat(7) { c ->
                            val index = r * 7 + c - leading + 1
                            if (index in 1..daysInMonth) {
                                val date = displayedMonth.value.atDay(index)
                                val isSel = date == selected.value
                                val isToday = date == today
                                // Dates after today get no click handler, so a tap can never
                                // select a future day. Today itself stays selectable.
                                val enabled = !date.isAfter(today)
                                Box(
                                    modifier = Modifier
                                        .weight(1f)
                                        .height(34.dp),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // 圆固定 32dp，居中放在等分宽度（weight(1)）的日历格里
                                    Box(
                                        modifier = Modifier
                                            .size(32.dp)
                                            .clip(CircleShape)
                                            .then(
                                                when {
                                                    // When the selected day is also today, the filled
                                                    // background wins and the today ring is not drawn.
                                                    isSel -> Modifier.background(palette.accent)
                                                    isToday -> Modifier.border(
                                                        1.dp,
                                                        palette.accent.copy(alpha = 0.55f),
                                                        CircleShape,
                                                    )
                                                    else -> Modifier
                                                },
                                            )
                                            .then(
                                                if (enabled) Modifier.clickable {
                                                    selected.value = date
                                                } else Modifier,
                                            ),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        Text(
                                            "$index",
                                            color = when {
                                                // Selection is checked before the disabled state, so
                                                // a selected day always shows white text on the
                                                // accent fill.
                                                isSel -> Color.White
                                                !enabled -> palette.contentSecondary.copy(alpha = 0.3f)
                                                else -> palette.content
                                            },
                                            fontSize = 13.sp,
                                            fontWeight = if (isSel || isToday) FontWeight.SemiBold else FontWeight.Normal,
                                        )
                                    }
                                }
                            } else {
                                // The spacer has the same weight and height as a day cell, so the
                                // seven columns stay aligned in the first and last weeks.
                                Spacer(Modifier.weight(1f).height(34.dp))
                            }
                        }
                    }
                }
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (canResetToFirstSaid) {
                TextButton(
                    onClick = onResetToFirstSaid,
                    contentPadding = PaddingValues(horizontal = 6.dp),
                ) {
                    Text("按第一句话算", color = palette.accentContent, fontSize = 12.sp)
                }
            } else {
                // With SpaceBetween, this placeholder keeps the cancel and confirm pills at the
                // right edge when there is no reset button.
                Spacer(Modifier.width(1.dp))
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                GlassDialogPill("取消", onDismiss)
                // Confirm receives the selection through confirmSelection, while cancel calls
                // onDismiss directly.
                GlassDialogPill("确定", { confirmSelection(onConfirm, selected) }, emphasized = true)
            }
        }
    }
}
