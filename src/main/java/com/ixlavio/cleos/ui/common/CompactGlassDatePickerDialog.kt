package com.ixlavio.cleos.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.ixlavio.cleos.glass.GlassShape
import com.ixlavio.cleos.glass.GlassSurface
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.todo.TodoCalendarModel
import java.time.LocalDate
import java.time.YearMonth

@Composable
fun CompactGlassDatePickerDialog(
    initialDate: LocalDate,
    onDismiss: () -> Unit,
    onConfirm: (LocalDate) -> Unit,
    allowClear: Boolean = false,
    onClear: (() -> Unit)? = null,
) {
    // Palette values drive every colour below, and palette.dark switches the selected-cell styling
    // between the light and dark variants.
    val palette = LocalGlassPalette.current
    // Remembered with no key, so it is read once when the dialog first composes and stays fixed
    // while the dialog remains open.
    val today = remember { Dates.today() }
    // Keyed on initialDate, so the selection survives recomposition but resets whenever the caller
    // passes a different initial date.
    var selected by remember(initialDate) { mutableStateOf(initialDate) }
    // Starts on the month that contains initialDate and also resets when initialDate changes.
    // Later it moves independently of the selection.
    var focusedMonth by remember(initialDate) { mutableStateOf(YearMonth.from(initialDate)) }
    // A null entry in a week marks an empty slot and is drawn as a blank spacer.
    val weeks = remember(focusedMonth) { TodoCalendarModel.weeks(focusedMonth) }

    // Turning off the platform default width lets the fixed 308.dp card width below take effect.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        GlassSurface(
            modifier = Modifier.padding(horizontal = 32.dp).width(308.dp),
            shape = GlassShape.Rounded(24.dp),
            style = palette.card,
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    // The month value is not zero-padded, so March shows as 3, not 03.
                    Text(
                        "${focusedMonth.year}年${focusedMonth.monthValue}月",
                        color = palette.content,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(start = 6.dp),
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // minusMonths rolls the year over, so going back from January shows
                        // December of the previous year.
                        IconButton(onClick = { focusedMonth = focusedMonth.minusMonths(1) }, modifier = Modifier.size(32.dp)) {
                            Icon(Icons.AutoMirrored.Rounded.KeyboardArrowLeft, "上个月", tint = palette.content, modifier = Modifier.size(18.dp))
                        }
                        // Moves both the selection and the visible month to today, but it does not
                        // confirm. The caller still gets the date only through the confirm button.
                        TextButton(
                            onClick = {
                                selected = today
                                focusedMonth = YearMonth.from(today)
                            },
                            contentPadding = PaddingValues(horizontal = 6.dp, vertical = 2.dp),
                        ) {
                            Text("今天", color = palette.accentContent, fontSize = 12.sp)
                        }
                        IconButton(onClick = { focusedMonth = focusedMonth.plusMonths(1) }, modifier = Modifier.size(32.dp)) {
                            Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, "下个月", tint = palette.content, modifier = Modifier.size(18.dp))
                        }
                    }
                }
                // The labels begin with Sunday. Each label and each day cell below uses
                // weight(1f), so the seven columns share the same widths.
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    listOf("日", "一", "二", "三", "四", "五", "六").forEach {
                        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                            Text(
                                text = it,
                                color = palette.contentSecondary,
                                fontSize = 11.sp,
                            )
                        }
                    }
                }
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    weeks.forEach { week ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.Top,
                        ) {
                            week.forEach { date ->
                                if (date == null) {
                                    // Uses the same weight and the 34.dp height as a real cell, so
                                    // empty slots keep later dates in their columns and keep row
                                    // heights even.
                                    Spacer(Modifier.weight(1f).height(34.dp))
                                } else {
                                    // Compared by value, so a selected date in another month is
                                    // simply not highlighted while a different month is on screen.
                                    val isSelected = date == selected
                                    val isToday = date == today
                                    Box(
                                        modifier = Modifier
                                            .weight(1f)
                                            .height(34.dp),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        // A 30.dp circle sits inside a 34.dp cell, which leaves a
                                        // small gap between neighbouring highlights.
                                        Box(
                                            modifier = Modifier
                                                .size(30.dp)
                                                .then(
                                                    if (isSelected && !palette.dark) {
                                                        // The shadow is applied before the clip, so it is
                                                        // drawn outside the circle and not cut away. It is
                                                        // used only with the light palette.
                                                        Modifier.shadow(
                                                            elevation = 3.dp,
                                                            shape = CircleShape,
                                                            ambientColor = Color.Black.copy(alpha = .08f),
                                                            spotColor = Color.Black.copy(alpha = .14f),
                                                        )
                                                    } else {
                                                        Modifier
                                                    },
                                                )
                                                .clip(CircleShape)
                                                .background(when {
                                                    // Selection wins over today. If today is selected,
                                                    // it gets the selected background, and the faint
                                                    // today tint is not used.
                                                    isSelected -> if (palette.dark) Color.White.copy(alpha = .26f) else Color.White.copy(alpha = .96f)
                                                    isToday -> palette.content.copy(alpha = .08f)
                                                    else -> Color.Transparent
                                                })
                                                .clickable { selected = date },
                                            contentAlignment = Alignment.Center,
                                        ) {
                                            // The text turns white only for the selected cell in
                                            // the dark palette. Selected and today cells are both
                                            // drawn semibold.
                                            Text(
                                                text = date.dayOfMonth.toString(),
                                                color = if (isSelected && palette.dark) Color.White else palette.content,
                                                fontSize = 13.sp,
                                                fontWeight = if (isSelected || isToday) FontWeight.SemiBold else FontWeight.Normal,
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // With a usable clear action, SpaceBetween puts clear on the left and cancel and
                // confirm on the right. Without one, the remaining buttons align to the end.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = if (allowClear && onClear != null) Arrangement.SpaceBetween else Arrangement.End,
                ) {
                    // Both conditions must hold: allowClear set to true with no onClear, or
                    // onClear given with allowClear left false, shows no clear button.
                    if (allowClear && onClear != null) {
                        TextButton(
                            onClick = onClear,
                            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
                        ) {
                            Text("清除日期", color = palette.error, fontSize = 13.sp)
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TextButton(
                            onClick = onDismiss,
                            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
                        ) {
                            Text("取消", color = palette.contentSecondary, fontSize = 13.sp)
                        }
                        // Passes the current selection, which may lie outside the month on screen.
                        // It does not call onDismiss.
                        TextButton(
                            onClick = { onConfirm(selected) },
                            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
                        ) {
                            Text("确定", color = palette.accentContent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
        }
    }
}
