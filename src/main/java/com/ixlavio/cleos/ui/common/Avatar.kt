package com.ixlavio.cleos.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage

import com.ixlavio.cleos.glass.LocalGlassPalette

/**
 * A round avatar: the image [file] (cropped to fill, resolved through the
 * container's images) when one is set, otherwise an accent-coloured disc with
 * [letter]. On a dark palette, unless [borderless], a faint white ring is
 * drawn around it. The ring's width tracks [size].
 */
@Composable
fun Avatar(file: String?, letter: String, size: Dp, modifier: Modifier = Modifier, borderless: Boolean = false) {
    val palette = LocalGlassPalette.current
    val c = appContainer()
    val ring = if (palette.dark && !borderless) {
        // The ring is 4% of the avatar's size, so a 40.dp avatar gets a 1.6.dp ring.
        Modifier.border(size * 0.04f, Color.White.copy(alpha = 0.3f), CircleShape)
    } else Modifier
    // The clip comes before the background, so the accent fill is a disc and also shows through
    // any transparent parts of the image.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(palette.accent)
            .then(ring),
        contentAlignment = Alignment.Center,
    ) {
        if (file != null) {
            AsyncImage(
                model = c.images.file(file),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // Text made of more than one code point gets a smaller scale so
            // it stays inside the circle.
            val scale = if (letter.codePointCount(0, letter.length) > 1) 0.30f else 0.40f
            // The dp value of the scaled size is reused as sp. A 40.dp avatar gets 16.sp text for
            // one code point and 12.sp for more than one.
            Text(
                text = letter,
                color = Color.White,
                fontSize = (size * scale).value.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * The letter an avatar shows for a display [name]: its [initial], or
 * [fallback] when the name has none (empty or blank).
 */
fun avatarLetter(name: String, fallback: String): String = initial(name).ifEmpty { fallback }

/**
 * The first character (code point) of the trimmed display [name]; empty for
 * an empty or blank name.
 */
fun initial(name: String): String {
    // Trimming first means a blank name yields "", which lets avatarLetter fall back.
    val trimmed = name.trim()
    if (trimmed.isEmpty()) return ""
    // Taking a code point rather than the first Char keeps a surrogate pair whole. Only the first
    // code point of a multi-code-point sequence such as a combined emoji is kept.
    val codePoint = trimmed.codePointAt(0)
    return String(Character.toChars(codePoint))
}
