/*
 * Renders a password-style field for an API key and, on request, shows a previously saved key that
 * it fetches through a suspend callback. Typed text is hidden by blurring on Android 12 (S) and
 * later, and by password masking on older versions. Three pieces of remembered state (visibility,
 * the fetched saved key and a loading flag) are reset whenever contextKey changes. Typing, pausing
 * the lifecycle or hiding through the eye button clears the fetched key. inspectKeyDraft supplies
 * the character count and warning shown under the field.
 */
package com.ixlavio.cleos.ui.settings

import android.os.Build
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.GlassTextField
import kotlinx.coroutines.launch

// Flags ellipses (a likely truncated paste) and whitespace, control or format characters.
fun inspectKeyDraft(value: String): KeyDraftInfo {
    // Counts code points rather than UTF-16 chars, so a surrogate pair counts once; e.g. "a😀" has
    // length 3 but counts 2.
    val characters = value.codePointCount(0, value.length)
    val hasEllipsis = value.contains('…') || value.contains("...")
    // Checks each UTF-16 char on its own, so a single space, tab or newline anywhere in the draft
    // is enough to set the flag.
    val hasInvisible = value.any {
        it.isWhitespace() || Character.isSpaceChar(it) || Character.isISOControl(it) ||
            Character.getType(it) == Character.FORMAT.toInt()
    }
    return KeyDraftInfo(characters, hasEllipsis, hasInvisible)
}

@Composable
fun SecretKeyField(
    value: String,
    onValueChange: (String) -> Unit,
    hasSavedKey: Boolean,
    contextKey: Any,
    label: String = "API Key",
    onRevealSavedKey: (suspend () -> String?)? = null,
    modifier: Modifier = Modifier
) {
    val palette = LocalGlassPalette.current
    val scope = rememberCoroutineScope()
    // Keyed on contextKey, so moving to another key context starts hidden and with no fetched
    // saved key.
    var revealed by remember(contextKey) { mutableStateOf(false) }
    var savedKeyText by remember(contextKey) { mutableStateOf<String?>(null) }
    var loadingSaved by remember(contextKey) { mutableStateOf(false) }
    // Once anything is typed, the fetched saved key is dropped, so clearing the field later cannot
    // bring it back into view.
    LaunchedEffect(value) {
        if (value.isNotEmpty()) savedKeyText = null
    }
    // Keyed on emptiness rather than the value, so it runs only when the field flips between empty
    // and non-empty, hiding again after typed text is cleared.
    LaunchedEffect(value.isEmpty()) {
        if (value.isEmpty() && savedKeyText == null) revealed = false
    }
    // Leaving the screen hides the field and forgets the fetched key, so neither is visible on
    // return.
    LifecycleEventEffect(Lifecycle.Event.ON_PAUSE) {
        revealed = false
        savedKeyText = null
    }
    // The saved key is displayed only while nothing is typed and after it was fetched and
    // revealed; typed text always takes precedence.
    val showInputText = value.isEmpty() && hasSavedKey && revealed && !savedKeyText.isNullOrEmpty()
    val displayedText = if (showInputText) savedKeyText.orEmpty() else value
    // Modifier.blur only has an effect from Android 12 (S), so older versions fall back to
    // password masking.
    val blurSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
    val shouldBlurTypedText = !revealed && value.isNotEmpty() && blurSupported
    // The eye works on typed text, or on an empty field when a saved key exists and a fetch
    // callback was given.
    val canUseEye = value.isNotEmpty() || (hasSavedKey && onRevealSavedKey != null)
    val draftInfo = remember(value) { inspectKeyDraft(value) }

    GlassTextField(
        value = displayedText,
        onValueChange = {
            savedKeyText = null
            onValueChange(it)
        },
        modifier = modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = if (hasSavedKey && displayedText.isEmpty()) {
            {
                // Masked placeholder hinting that a saved key exists; blurred and more opaque
                // where blur works, fainter where it does not.
                Text(
                    "sk-\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022",
                    modifier = if (blurSupported) Modifier.blur(8.dp) else Modifier,
                    color = palette.content.copy(alpha = if (blurSupported) 0.56f else 0.36f),
                    softWrap = false,
                    maxLines = 1
                )
            }
        } else {
            null
        },
        singleLine = true,
        visualTransformation =
            if (!revealed && value.isNotEmpty() && !blurSupported) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password),
        textModifier = if (shouldBlurTypedText) Modifier.blur(8.dp) else Modifier,
        trailingIcon = {
            IconButton(
                onClick = {
                    if (revealed) {
                        // Hiding also forgets the fetched key, so revealing again calls
                        // onRevealSavedKey anew.
                        revealed = false
                        savedKeyText = null
                    } else if (value.isNotEmpty()) {
                        revealed = true
                    } else if (hasSavedKey && onRevealSavedKey != null && !loadingSaved) {
                        // loadingSaved ignores repeat taps while the fetch runs; a thrown error or
                        // a null or blank result leaves the field hidden.
                        scope.launch {
                            loadingSaved = true
                            val saved = runCatching { onRevealSavedKey() }.getOrNull()
                            loadingSaved = false
                            if (!saved.isNullOrBlank()) {
                                savedKeyText = saved
                                revealed = true
                            }
                        }
                    }
                },
                enabled = canUseEye
            ) {
                Icon(
                    imageVector = if (revealed) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
                    contentDescription = if (revealed) "重新模糊隐藏 Key" else "显示 Key"
                )
            }
        },
        supportingText = if (value.isNotEmpty()) {
            {
                // The count and warning come from inspectKeyDraft, recomputed only when value
                // changes; a warning is appended after a dot separator.
                val base = "已输入 ${draftInfo.characters} 个字符"
                val suffix = draftInfo.warning?.let { " · $it" }.orEmpty()
                Text(base + suffix)
            }
        } else {
            null
        }
    )
}
