/*
 * Shows live call captions with optional per-line translation into a chosen language.
 * rememberCallCaptions owns a CallCaptionUi and runs the translation loop. CallTranslationButton
 * and CallTranslationDialog set its pickingLanguage, language and request fields, and
 * CallCaptionList and CallCaptionItem draw the captions with any stored translations. A single
 * CallCaptionUi is shared by all of these, and its translations map, keyed by language and caption
 * id, is the only place translated text is kept.
 */
package com.ixlavio.cleos.ui.call

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Translate
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlavio.cleos.ai.ApiEndpoint
import com.ixlavio.cleos.ai.CallCaption
import com.ixlavio.cleos.ai.MessageTranslator
import com.ixlavio.cleos.data.MessageTranslationRules
import com.ixlavio.cleos.glass.Backdrop
import com.ixlavio.cleos.glass.GlassIconButton
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.glass.GlassPalette
import com.ixlavio.cleos.ui.common.GlassFloatingPanel
import com.ixlavio.cleos.ui.common.appContainer
import com.ixlavio.cleos.ui.common.fadingEdges
import com.ixlavio.cleos.ui.common.systemMotionEnabled
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

@Composable
fun CallCaptionHint(modifier: Modifier = Modifier) {
    // When system motion is off, pulse stays null and the alpha falls back to a constant 1, so no
    // infinite transition is created at all.
    val motionEnabled = systemMotionEnabled()
    val pulse = if (motionEnabled) {
        // Opacity swings from 1 down to 0.7 over 1050 ms and back, repeating for as long as the
        // hint is composed.
        rememberInfiniteTransition(label = "caption hint").animateFloat(
            initialValue = 1f,
            targetValue = 0.7f,
            animationSpec = infiniteRepeatable(tween(1050), RepeatMode.Reverse),
            label = "caption hint opacity",
        )
    } else null
    Text(
        "轻点显示字幕",
        modifier = modifier.graphicsLayer { alpha = pulse?.value ?: 1f },
        color = LocalGlassPalette.current.contentSecondary,
        fontSize = 12.sp,
    )
}
@Composable
internal fun rememberCallCaptions(
    session: Long,
    lines: List<CallCaption>,
    ended: Boolean,
    companionId: suspend () -> Long?,
): CallCaptionUi {
    val container = appContainer()
    // Visibility is saved per session, so it survives configuration changes and starts hidden
    // again for a new session.
    val visibility = rememberSaveable(session) { mutableStateOf(false) }
    // The CallCaptionUi is rebuilt whenever session changes, dropping the request and translations
    // of the previous call.
    val ui = remember(session, visibility) { CallCaptionUi(visibility) }
    // These updated-state holders let the running effect see the newest caption list and companion
    // lookup without restarting and losing its position.
    val latestLines by rememberUpdatedState(lines)
    val findCompanion by rememberUpdatedState(companionId)
    val request = ui.request
    // The loop restarts whenever the request object changes, and it stops when the call ends or no
    // translation is requested.
    LaunchedEffect(session, request, ended) {
        if (request == null || ended) return@LaunchedEffect
        val translator = MessageTranslator(container.chatClient)
        var nextLine = request.firstLine
        try {
            while (true) {
                // This suspends until some caption has id >= nextLine, so an empty list never
                // passes. For example, with firstLine 5 and ids 3..6 it resumes at once, skips 3
                // and 4, translates 5 and 6, and then waits for id 7.
                val batch = snapshotFlow { latestLines }
                    .first { it.any { line -> line.id >= nextLine } }
                // Forget translations of captions that are no longer in the list.
                val retainedFrom = batch.first().id
                ui.translations.keys
                    .filter { it.second < retainedFrom }
                    .forEach(ui.translations::remove)
                for (line in batch) {
                    if (line.id < nextLine) continue
                    // nextLine advances before the request is made, so a line that fails is not
                    // attempted again within this loop.
                    nextLine = line.id + 1L
                    val key = request.language to line.id
                    // A line already translated into this language, for example after the effect
                    // restarted with the same language, is not sent again.
                    if (ui.translations.containsKey(key)) continue
                    ui.translating = true
                    // The model is resolved again for every line, so a change to the companion's
                    // model or endpoint applies from the next caption on.
                    val model = findCompanion()
                        ?.let { container.companions.get(it) }
                        ?.modelFor(true)
                    // A missing model, blank base URL or blank model name throws here. The
                    // Exception handler below turns that into translationProblem and ends the
                    // loop.
                    check(
                        model != null &&
                                model.baseUrl.isNotBlank() &&
                                model.model.isNotBlank(),
                    )
                    val secret = container.secrets.key(model.baseUrl)
                    check(!secret.isNullOrBlank())
                    // A request taking longer than 20 seconds yields null, and checkNotNull then
                    // throws, which is reported the same way as any other failure.
                    val translated = withTimeoutOrNull(20_000) {
                        translator.translate(
                            ApiEndpoint(model.baseUrl, secret, model.model),
                            text = line.text,
                            language = request.language,
                        )
                    }
                    ui.translations[key] = checkNotNull(translated)
                    ui.translating = false
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            ui.translationProblem = true
        } finally {
            // This clears the in-progress flag on every exit path, including cancellation part-way
            // through a request.
            ui.translating = false
        }
    }
    return ui
}
@Composable
internal fun CallTranslationButton(
    ui: CallCaptionUi,
    backdrop: Backdrop?,
    modifier: Modifier = Modifier,
) {
    val palette = LocalGlassPalette.current
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Tapping clears focus and hides the soft keyboard before opening the language panel, so the
    // keyboard does not cover it.
    GlassIconButton(
        Icons.Rounded.Translate, "字幕翻译",
        onClick = {
            focusManager.clearFocus()
            keyboard?.hide()
            ui.pickingLanguage = true
        },
        backdrop = backdrop, modifier = modifier, style = palette.topBar,
        contentColor = if (ui.request != null) palette.accentContent else palette.content,
        size = 44.dp,
    )
}
@Composable
internal fun CallTranslationDialog(
    ui: CallCaptionUi,
    lines: List<CallCaption>,
    group: Boolean,
    backdrop: Backdrop?,
    modifier: Modifier = Modifier,
) {
    val palette = LocalGlassPalette.current
    // The choice is kept locally and only copied to ui.language when translation is started, so
    // backing out leaves the current language unchanged.
    var selected by remember { mutableStateOf(ui.language) }
    // The selection is reset to the current language each time the panel opens, discarding a
    // choice that was abandoned earlier.
    LaunchedEffect(ui.pickingLanguage) {
        if (ui.pickingLanguage) selected = ui.language
    }
    // The chosen phrase is inserted into the disclosure text below, naming whose call model will
    // receive the caption text for a group or a single companion.
    val route = if (group) "第一位成员的通话模型" else "这位 TA 的通话模型"
    GlassFloatingPanel(
        ui.pickingLanguage, backdrop, "字幕翻译",
        { ui.pickingLanguage = false }, modifier,
        width = 340.dp, maxPanelHeight = 540.dp,
        contentPadding = PaddingValues(16.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // weight with fill = false lets this part shrink and scroll inside the 540 dp panel
            // limit while the button row stays visible.
            Column(
                Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    "字幕翻译",
                    color = palette.content,
                    fontSize = 20.sp, fontWeight = FontWeight.SemiBold,
                )
                Text(
                    "从最近一句开始，只把字幕文字发给$route，可能产生接口用量。译文仅在本次通话显示。",
                    color = palette.contentSecondary, fontSize = 13.sp, lineHeight = 20.sp,
                )
                Column(Modifier.selectableGroup(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    val shape = RoundedCornerShape(18.dp)
                    MessageTranslationRules.languages.forEach { (key, name) ->
                        val isSelected = selected == key
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = 46.dp)
                                .clip(shape)
                                .then(
                                    if (isSelected)
                                        Modifier.background(
                                            palette.accentContent.copy(alpha = 0.13f))
                                    else Modifier,
                                )
                                .selectable(
                                    isSelected, enabled = ui.pickingLanguage,
                                    role = Role.RadioButton, onClick = { selected = key },
                                )
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                name, Modifier.weight(1f),
                                color = if (isSelected) palette.accentContent else palette.content,
                                fontSize = 15.sp,
                            )
                            if (isSelected) Icon(
                                Icons.Rounded.Check, null, Modifier.size(18.dp),
                                tint = palette.accentContent,
                            )
                        }
                    }
                }
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            ) {
                TextButton(
                    { if (ui.request != null) ui.stopTranslation(); ui.pickingLanguage = false },
                    enabled = ui.pickingLanguage,
                ) {
                    Text(
                        if (ui.request != null) "关闭翻译" else "取消",
                        color = palette.content,
                    )
                }
                FilledTonalButton(
                    {
                        ui.language = selected
                        // The current caption list is passed to startTranslation. The label shows
                        // a retry text after a failure.
                        ui.startTranslation(lines)
                        ui.pickingLanguage = false
                    },
                    enabled = ui.pickingLanguage,
                    colors = ButtonDefaults.filledTonalButtonColors(
                        containerColor = palette.accentContent.copy(0.15f),
                        contentColor = palette.accentContent,
                    ),
                ) { Text(if (ui.translationProblem) "重试" else "开启翻译") }
            }
        }
    }
}
@Composable
internal fun CallCaptionList(
    ui: CallCaptionUi,
    lines: List<CallCaption>,
    modifier: Modifier = Modifier,
) {
    val palette = LocalGlassPalette.current
    val request = ui.request
    val listState = rememberLazyListState()
    // autoScroll records whether the user was looking at the newest caption when their last scroll
    // ended.
    var autoScroll by remember { mutableStateOf(true) }
    LaunchedEffect(listState) {
        // Each time a scroll finishes, auto-follow stays on only if item 0 is visible. With
        // reverseLayout, that item is the newest caption at the bottom.
        snapshotFlow { listState.isScrollInProgress }.collect { scrolling ->
            if (!scrolling) autoScroll = listState.firstVisibleItemIndex == 0
        }
    }
    // The effect is keyed on the newest caption id, so it runs once per new line. It jumps to that
    // line unless the user has scrolled away or is scrolling now.
    LaunchedEffect(lines.lastOrNull()?.id) {
        if (lines.isNotEmpty() && autoScroll && !listState.isScrollInProgress) {
            listState.scrollToItem(0)
        }
    }
    Column(modifier.fillMaxWidth()) {
        // A failure message takes precedence over the in-progress message, and neither is shown
        // when translation is idle.
        if (ui.translationProblem) {
            Text(
                "翻译暂不可用，可点右上角重试",
                Modifier.align(Alignment.CenterHorizontally),
                color = palette.contentSecondary,
                fontSize = 11.sp,
            )
        } else if (ui.translating) {
            Text(
                "正在翻译…",
                Modifier.align(Alignment.CenterHorizontally),
                color = palette.contentSecondary,
                fontSize = 11.sp,
            )
        }
        if (lines.isEmpty()) {
            Box(
                Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "说话后，字幕会出现在这里",
                    color = palette.contentSecondary, fontSize = 13.sp,
                )
            }
        } else {
            // Each edge gets a 20 dp fade only when there are more items to scroll to in that
            // direction. When neither applies, the modifier is left out.
            val fadeStart = if (listState.canScrollForward) 20.dp else 0.dp
            val fadeEnd = if (listState.canScrollBackward) 20.dp else 0.dp
            LazyColumn(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .then(
                        if (fadeStart > 0.dp || fadeEnd > 0.dp)
                            Modifier.fadingEdges(fadeStart, fadeEnd, 20.dp)
                        else Modifier,
                    ),
                listState,
                contentPadding = PaddingValues(top = 8.dp, bottom = 12.dp),
                reverseLayout = true,
                verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.Bottom),
            ) {
                // The list is reversed to match reverseLayout, and keying by id keeps each
                // caption's item stable as new lines arrive.
                items(lines.asReversed(), key = CallCaption::id) { line ->
                    CallCaptionItem(line, palette, request, ui)
                }
            }
        }
    }
}

/** One caption: who said it, the words and, while a translation is asked for, their translation. */
@Composable
private fun CallCaptionItem(
    line: CallCaption,
    palette: GlassPalette,
    request: CallCaptionUi.TranslationRequest?,
    ui: CallCaptionUi,
) {
    Column(
        Modifier.fillMaxWidth(),
        horizontalAlignment = if (line.user) Alignment.End else Alignment.Start,
    ) {
        Text(if (line.user) "你" else "TA", color = palette.contentSecondary, fontSize = 11.sp)
        Text(line.text, color = palette.content, fontSize = 15.sp, lineHeight = 21.sp)
        // The lookup uses the active request's language, so stored translations into another
        // language are not shown, and nothing is shown without a request.
        val translated = request?.let { ui.translations[it.language to line.id] }
        if (translated != null) {
            Text(translated, color = palette.contentSecondary, fontSize = 13.sp, lineHeight = 18.sp)
        }
    }
}
