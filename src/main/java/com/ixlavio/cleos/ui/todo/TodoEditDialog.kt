package com.ixlavio.cleos.ui.todo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Event
import androidx.compose.material.icons.rounded.Timer
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.ixlavio.cleos.data.db.TodoEntity
import com.ixlavio.cleos.glass.GlassShape
import com.ixlavio.cleos.glass.GlassSurface
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.CompactGlassDatePickerDialog
import com.ixlavio.cleos.ui.common.Dates
import com.ixlavio.cleos.ui.common.GlassChip
import com.ixlavio.cleos.ui.common.GlassDialogPill
import java.time.LocalDate

/**
 * 待办编辑/新建弹窗：小而居中的 GlassDialog。三个独立编辑框——要做的事（标题）/ 备注 / 计划完成。
 * 下方提供「为这件事专注」入口。
 * onTitleChange 在每次标题输入时回调。
 */
@Composable
fun TodoEditDialog(
    todo: TodoEntity,
    onDismiss: () -> Unit,
    onSave: (TodoEntity) -> Unit,
    onDelete: (() -> Unit)? = null,
    onFocus: ((TodoEntity) -> Unit)? = null,
    onTitleChange: (String) -> Unit = {},
) {
    val palette = LocalGlassPalette.current
    // Remembered without keys, so the date is read once when the dialog first composes and does
    // not change if the dialog stays open past midnight; tomorrow is recomputed only when today
    // changes.
    val today = remember { Dates.today() }
    val tomorrow = remember(today) { today.plusDays(1) }
    var title by remember { mutableStateOf(todo.title) }
    var note by remember { mutableStateOf(todo.note) }
    // dueDay is an epoch-day Long where null means no due date; for example, 0 becomes 1970-01-01.
    // The save and focus actions convert back with toEpochDay.
    var due by remember { mutableStateOf(todo.dueDay?.let { LocalDate.ofEpochDay(it) }) }
    // When true, the date picker dialog at the bottom of this function is shown; every picker
    // callback sets it back to false.
    var picking by remember { mutableStateOf(false) }
    // Input wells and neutral chips get stronger white or content tints on dark palettes so they
    // stay visible against the glass card.
    val wellFill = if (palette.dark) Color.White.copy(alpha = 0.08f) else Color.White.copy(alpha = 0.56f)
    val wellBorder = if (palette.dark) Color.White.copy(alpha = 0.16f) else Color.White.copy(alpha = 0.8f)
    val chipNeutral = palette.content.copy(alpha = if (palette.dark) 0.10f else 0.06f)

    // Turning off the platform default width lets the modifier below control the width: 24dp side
    // margins, capped at 332dp.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        GlassSurface(
            shape = GlassShape.Rounded(28.dp),
            style = palette.card,
            modifier = Modifier
                .padding(horizontal = 24.dp)
                .widthIn(max = 332.dp)
                .fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 18.dp),
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        if (todo.id == 0L) "新建待办" else "编辑待办",
                        color = palette.content, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                    )
                    // The delete button appears only when the caller supplies onDelete. The click
                    // goes straight to the callback and does not ask for confirmation or close the
                    // dialog itself.
                    if (onDelete != null) {
                        Box(
                            modifier = Modifier
                                .size(32.dp)
                                .clip(CircleShape)
                                .background(palette.error.copy(alpha = if (palette.dark) 0.18f else 0.10f))
                                .then(
                                    Modifier.clickable(
                                        onClickLabel = "删除待办",
                                        role = Role.Button,
                                        onClick = onDelete,
                                    )
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(Icons.Rounded.DeleteOutline, "删除待办", Modifier.size(17.dp), palette.error)
                        }
                    }
                }

                // ① 要做的事
                TodoGlassField(
                    label = "要做的事", value = title,
                    onValueChange = { title = it; onTitleChange(it) }, placeholder = "记下一件想做或要做的事…",
                    fill = wellFill, border = wellBorder, minLines = 1, maxLines = 2,
                )
                // ② 备注
                TodoGlassField(
                    label = "备注", value = note,
                    onValueChange = { note = it }, placeholder = "补充细节或想法（可选）",
                    fill = wellFill, border = wellBorder, minLines = 2, maxLines = 4,
                )
                // ③ 计划完成（快捷 + 显式日期）
                Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Each quick chip toggles. With due already equal to today, tapping clears
                        // it to null; with any other value, including tomorrow, tapping sets
                        // today.
                        TodoQuickChip("今天", selected = due == today, neutralFill = chipNeutral,
                            onClick = { due = if (due == today) null else today })
                        TodoQuickChip("明天", selected = due == tomorrow, neutralFill = chipNeutral,
                            onClick = { due = if (due == tomorrow) null else tomorrow })
                        // This chip is selected for any date other than today or tomorrow. Its
                        // click only opens the picker and never clears, unlike the two toggles.
                        TodoQuickChip("选日期", selected = due != null && due != today && due != tomorrow,
                            neutralFill = chipNeutral, onClick = { picking = true })
                    }
                    // The date pill is shown only while a date is set. Tapping its body reopens
                    // the picker, while the inner close button clears the date without opening it.
                    due?.let { d ->
                        Row(
                            modifier = Modifier
                                .clip(CircleShape)
                                .background(palette.accent.copy(alpha = if (palette.dark) 0.18f else 0.12f))
                                .border(0.75.dp, palette.accent.copy(alpha = 0.28f), CircleShape)
                                .then(
                                    Modifier.clickable(
                                        onClickLabel = "更换日期",
                                        role = Role.Button,
                                        onClick = { picking = true },
                                    )
                                )
                                .padding(start = 10.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Icon(Icons.Rounded.Event, null, Modifier.size(15.dp), palette.accentContent)
                            Text(
                                "${Dates.due(d)} · ${Dates.monthDay(d)}",
                                color = palette.accentContent, fontSize = 12.sp, fontWeight = FontWeight.Medium,
                            )
                            // This nested clickable sits inside the pill's own clickable; its tap
                            // clears the date instead of triggering the pill's picker action.
                            Box(
                                modifier = Modifier
                                    .size(20.dp)
                                    .clip(CircleShape)
                                    .background(palette.accentContent.copy(alpha = 0.14f))
                                    .then(
                                        Modifier.clickable(
                                            onClickLabel = "清除日期",
                                            role = Role.Button,
                                            onClick = { due = null },
                                        )
                                    ),
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(Icons.Rounded.Close, "清除日期", Modifier.size(12.dp), palette.accentContent)
                            }
                        }
                    }
                }

                // 为这件事专注（在编辑面板里启动专注）
                if (onFocus != null) {
                    // Focus needs a title with non-whitespace characters; for example, "   " keeps
                    // the button dimmed to 0.4 alpha and unclickable.
                    val focusEnabled = title.isNotBlank()
                    // The focus action sends the same trimmed copy that save would build, but it
                    // goes only to onFocus and does not call onSave or onDismiss here.
                    Row(
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(palette.accent.copy(alpha = if (focusEnabled) 0.14f else 0.06f))
                            .border(0.75.dp, palette.accent.copy(alpha = if (focusEnabled) 0.25f else 0.10f), CircleShape)
                            .then(
                                Modifier.clickable(
                                    enabled = focusEnabled,
                                    role = Role.Button,
                                    onClick = { onFocus(todo.copy(title = title.trim(), note = note.trim(), dueDay = due?.toEpochDay())) },
                                )
                            )
                            .padding(horizontal = 12.dp, vertical = 7.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Icon(Icons.Rounded.Timer, null, Modifier.size(16.dp), palette.accentContent.copy(alpha = if (focusEnabled) 1f else 0.4f))
                        Text(
                            "为这件事专注",
                            color = palette.accentContent.copy(alpha = if (focusEnabled) 1f else 0.4f),
                            fontSize = 13.sp, fontWeight = FontWeight.Medium,
                        )
                    }
                }

                Spacer(Modifier.height(2.dp))
                // 取消 / 保存
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The same blank check as focus: save stays disabled until the title has
                    // visible text. Cancel is always enabled and drops all local edits by calling
                    // onDismiss.
                    val saveEnabled = title.isNotBlank()
                    GlassDialogPill(
                        text = "取消", onClick = onDismiss,
                        modifier = Modifier.weight(1f).height(44.dp),
                        filledAccent = false,
                    )
                    // Trimming runs only here and in the focus action, so a title typed as "  Buy
                    // milk " is saved as "Buy milk". onTitleChange, by contrast, received the
                    // untrimmed text on every keystroke.
                    GlassDialogPill(
                        text = "保存",
                        onClick = { onSave(todo.copy(title = title.trim(), note = note.trim(), dueDay = due?.toEpochDay())) },
                        modifier = Modifier.weight(1f).height(44.dp),
                        filledAccent = true, enabled = saveEnabled,
                    )
                }
            }
        }
    }

    // The picker is composed outside the edit Dialog's content, as a separate dialog that is shown
    // while picking is true; the edit dialog stays open underneath.
    if (picking) {
        // The picker starts on the current due date, or on today when none is set. Clearing is
        // offered only when a date exists; confirming stores the chosen date and closes the
        // picker.
        CompactGlassDatePickerDialog(
            initialDate = due ?: today,
            onDismiss = { picking = false },
            onConfirm = { due = it; picking = false },
            allowClear = due != null,
            onClear = { due = null; picking = false },
        )
    }
}

/** 弹窗内的淡白内框输入框，支持多行。 */
@Composable
private fun TodoGlassField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    fill: Color,
    border: Color,
    minLines: Int,
    maxLines: Int,
) {
    // A caption sits above a rounded, tinted well that stacks a placeholder and the text field,
    // both anchored top-start.
    val palette = LocalGlassPalette.current
    Column(verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
        Text(label, color = palette.contentSecondary, fontSize = 12.sp, fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(start = 4.dp))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(fill)
                .border(0.75.dp, border, RoundedCornerShape(16.dp))
                .padding(horizontal = 14.dp, vertical = 11.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The placeholder is drawn only for an empty value; the BasicTextField declared after
            // it is drawn on top, so typed text and placeholder never show together.
            if (value.isEmpty()) {
                Text(placeholder, color = palette.contentSecondary.copy(alpha = 0.65f), fontSize = 14.sp)
            }
            // minLines and maxLines bound the field's height. The title uses 1–2 lines and the
            // note 2–4, and the field scrolls beyond maxLines.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = palette.content, fontSize = 15.sp, lineHeight = 21.sp),
                cursorBrush = SolidColor(palette.accentContent),
                maxLines = maxLines,
                minLines = minLines,
            )
        }
    }
}

/**
 * Wraps GlassChip for the due-date row, forwarding the label, selection state and click handler,
 * with the chip always enabled.
 */
@Composable
private fun TodoQuickChip(label: String, selected: Boolean, neutralFill: Color, onClick: () -> Unit) {
    GlassChip(
        text = label,
        selected = selected,
        onClick = onClick,
        enabled = true,
    )
}
