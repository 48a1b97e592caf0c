/*
 * Shows a full-screen editor for one companion's initial-impression text, backed by a
 * PersonaViewModel that holds the name, the loaded flag and the text. PersonaScreen waits for
 * loading and hands the current text to PersonaEditor once. After that, the native EditText owns
 * the text and reports every edit back into vm.text. Below the editor, a single note line warns
 * about the saved length or the token cost. The editor re-applies palette colors only when one of
 * them changes, tracked through the view's tag.
 */
package com.ixlavio.cleos.ui.settings

import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixlavio.cleos.glass.GlassIconButton
import com.ixlavio.cleos.glass.GlassShape
import com.ixlavio.cleos.glass.GlassSurface
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.GlassPage
import com.ixlavio.cleos.ui.common.GlassTopBar
import com.ixlavio.cleos.ui.common.appContainer
import com.ixlavio.cleos.ui.common.topBarHeight
import kotlin.math.roundToInt

/** 超过这个字数就提醒：每条消息都会带着它，越长越费 token。 */
const val PERSONA_LONG = 10000

/**
 * 编辑 TA 的初始印象，可以留白，内容自动保存。
 * 超过 30000 字时提示只会保存前段。
 */
@Composable
fun PersonaScreen(companionId: Long, onBack: () -> Unit) {
    val container = appContainer()
    // Keying the ViewModel by companion id gives each companion its own instance, so switching
    // companions never reuses another companion's text.
    val vm: PersonaViewModel = viewModel(key = "persona-$companionId") {
        PersonaViewModel(container, companionId)
    }
    val palette = LocalGlassPalette.current
    val statusBar = WindowInsets.statusBars.asPaddingValues()
    val navBar = WindowInsets.navigationBars.asPaddingValues()
    val density = LocalDensity.current
    // The bottom inset is the larger of the keyboard height and the navigation bar. For example,
    // an open keyboard of 300dp against a 24dp bar gives 300dp, so the glass surface ends above
    // the keyboard; with the keyboard hidden it falls back to 24dp.
    val ime = with(density) { WindowInsets.ime.getBottom(density).toDp() }
    val bottom = maxOf(ime, navBar.calculateBottomPadding())
    val length = vm.text.length
    // This is positive only when the text is longer than PERSONA_LIMIT; zero or negative means the
    // whole text fits.
    val over = length - PERSONA_LIMIT
    // 顶栏：标题与字数计数。
    GlassPage(
        topBar = { page ->
            GlassTopBar(
                title = vm.name.ifEmpty { "初始印象（可留白）" } +
                    if (vm.name.isNotEmpty()) "的初始印象" else "",
                backdrop = page,
                trailing = { GlassIconButton(Icons.AutoMirrored.Rounded.ArrowBack, "返回", onBack, page) },
                subtitle = "$length / 30000 字，自动保存",
            )
        },
    ) {
        // The editor is not composed until loading finishes, because PersonaEditor reads its
        // initial text only once and would otherwise start from the unloaded value.
        if (!vm.loaded) return@GlassPage
        GlassSurface(
            modifier = Modifier.fillMaxSize()
                .padding(start = 14.dp,
                         top = statusBar.calculateTopPadding() + topBarHeight + 10.dp,
                         end = 14.dp, bottom = bottom + 14.dp),
            shape = GlassShape.Rounded(24.dp),
            contentPadding = PaddingValues(16.dp),
        ) {
            Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The initial text is remembered once, so later changes to vm.text from
                // recomposition are never pushed back into the EditText; the only flow is from the
                // view to vm.text.
                PersonaEditor(
                    initial = remember { vm.text },
                    onChange = { vm.text = it },
                    modifier = Modifier.fillMaxWidth().weight(1f),
                )
                // 超出上限时用警示色提示只保存前段；偏长时提醒 token 开销。
                val line = when {
                    // The limit check comes first, so a text that is both over the limit and
                    // longer than PERSONA_LONG shows only the over-limit line.
                    over > 0 -> "超了 $over 字，只会存前 30000 字。"
                    length > PERSONA_LONG -> "每条消息都会带着它：写得越长，每次花的 token 越多。"
                    else -> null
                }
                if (line != null) {
                    // The error color marks the over-limit case; the token-cost note uses the
                    // secondary color.
                    Text(
                        line,
                        color = if (over > 0) palette.error else palette.contentSecondary,
                        fontSize = 12.sp, lineHeight = 17.sp,
                    )
                }
            }
        }
    }
}

/**
 * 长文本编辑——原生 EditText 包进来。色值取自玻璃主题，
 * 换主题跟着换色。不设 maxLines——这里要的就是长。
 */
@Composable
private fun PersonaEditor(
    initial: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = LocalGlassPalette.current
    // The watcher is created once in the factory, so it reads this state holder to always call the
    // newest onChange instead of the one from the first composition.
    val onChanges = rememberUpdatedState(onChange)
    // These colors are converted to ARGB ints on every composition and compared inside update to
    // decide whether the view needs restyling.
    val text = palette.content.toArgb()
    val hint = palette.contentSecondary.toArgb()
    val tint = palette.accent.toArgb()
    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            EditText(ctx).apply {
                background = null
                setPadding(0, 0, 0, 0)
                gravity = Gravity.TOP or Gravity.START
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                // 行高 25sp
                setLineHeight(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, 25f,
                    resources.displayMetrics,
                ).roundToInt())
                inputType = android.text.InputType.TYPE_CLASS_TEXT or
                    android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
                // These flags keep editing inline in landscape instead of switching to the
                // keyboard's full-screen extract editor.
                imeOptions = android.view.inputmethod.EditorInfo.IME_FLAG_NO_EXTRACT_UI or
                        android.view.inputmethod.EditorInfo.IME_FLAG_NO_FULLSCREEN
                isVerticalScrollBarEnabled = true
                // 输入长度上限
                filters = arrayOf(InputFilter.LengthFilter(60000))
                this.hint = "可以完全留白，让 TA 从一张白纸开始，在相处与独处中自己写下「我是谁」。" +
                    "写了也只作最初的起点，TA 随时可以按自己的成长改写自我认知。"
                // The text is set before the watcher is attached, so loading the initial value
                // does not call onChange.
                setText(initial)
                addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                    override fun afterTextChanged(s: Editable?) {
                        // A null Editable is reported as an empty string, so vm.text is never set
                        // to null.
                        onChanges.value(s?.toString().orEmpty())
                    }
                })
                // 空白时直接聚焦并弹出键盘
                if (initial.isEmpty()) {
                    // Posting defers the focus request and keyboard call until the view is
                    // attached and laid out; this only happens when the initial text is empty.
                    post {
                        requestFocus()
                        ctx.getSystemService(InputMethodManager::class.java)
                            ?.showSoftInput(this, 0)
                    }
                }
            }
        },
        update = { tv ->
            // 颜色没变就不重复设置
            val key = listOf(text, hint, tint)
            if (tv.tag != key) {
                // The tag stores the color triple; list equality compares the elements, so this
                // block runs again only when text, hint or accent actually changes.
                tv.tag = key
                tv.setTextColor(text); tv.setHintTextColor(hint)
                // This keeps the accent's RGB and replaces its alpha with 0x4D, so an accent of
                // 0xFF3366CC gives a selection highlight of 0x4D3366CC.
                tv.highlightColor = (tint and 0x00FFFFFF) or 0x4D000000
                // This converts the cursor width of 2dp into pixels; at a density of 3, that is
                // 6px.
                val widthPx = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 2f, tv.resources.displayMetrics,
                ).roundToInt()
                tv.textCursorDrawable = GradientDrawable().also {
                    it.setColor(tint); it.setSize(widthPx, 0)
                }
                val tintList = ColorStateList.valueOf(tint)
                // mutate() gives this view its own handle drawable before tinting, so the tint
                // does not spread to other views sharing the same drawable state.
                tv.textSelectHandle?.mutate()?.let { it.setTintList(tintList); tv.setTextSelectHandle(it) }
                tv.textSelectHandleLeft?.mutate()?.let { it.setTintList(tintList); tv.setTextSelectHandleLeft(it) }
                tv.textSelectHandleRight?.mutate()?.let { it.setTintList(tintList); tv.setTextSelectHandleRight(it) }
            }
        },
    )
}
