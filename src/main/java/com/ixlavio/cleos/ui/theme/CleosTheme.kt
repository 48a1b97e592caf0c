package com.ixlavio.cleos.ui.theme

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.data.GlassMode
import com.ixlavio.cleos.data.ImageStore
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.glass.LocalWallpaperBackdrop
import com.ixlavio.cleos.glass.backdropSource
import com.ixlavio.cleos.glass.glassPalette
import com.ixlavio.cleos.glass.overscan
import com.ixlavio.cleos.glass.rememberBackdrop
import com.ixlavio.cleos.glass.wallpaperOverscan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The app theme: light or dark glass as [AppSettings.glassMode] says (Auto follows the wallpaper's
 * tone, else the system), the glass tinted with the wallpaper's hue when auto tint is on, and the
 * global wallpaper drawn under [content] as the backdrop glass surfaces refract.
 */
@Composable
fun CleosTheme(settings: AppSettings, images: ImageStore, content: @Composable () -> Unit) {
    val systemDark = isSystemInDarkTheme()
    val dark = when (settings.glassMode) {
        GlassMode.Light -> false
        GlassMode.Dark -> true
        GlassMode.Auto -> settings.wallpaperDark ?: systemDark
    }
    val hue = settings.wallpaperHue
    val chroma = settings.wallpaperChroma
    val palette = remember(dark, settings.glassAutoTint, hue, chroma) {
        if (settings.glassAutoTint && hue != null && chroma != null) {
            // A faint wash of the wallpaper's hue: deep for dark glass, pale for light glass.
            val s = (chroma * .6f).coerceIn(0f, .35f)
            glassPalette(dark, tint = Color.hsv(hue, s, if (dark) .16f else 1f))
        } else {
            glassPalette(dark)
        }
    }

    val file = settings.wallpaper
    var wallpaper by remember(file) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(file) {
        wallpaper = if (file == null) null else withContext(Dispatchers.IO) {
            runCatching { BitmapFactory.decodeFile(images.file(file).path)?.asImageBitmap() }.getOrNull()
        }
    }

    val backdrop = rememberBackdrop()
    MaterialTheme(
        colorScheme = if (dark) darkColorScheme(primary = palette.accent) else lightColorScheme(primary = palette.accent),
    ) {
        Box(Modifier.fillMaxSize()) {
            // The wallpaper, oversized by [wallpaperOverscan] so refraction at the screen edges has pixels.
            Box(
                Modifier
                    .fillMaxSize()
                    .overscan(wallpaperOverscan)
                    .backdropSource(backdrop)
                    .background(if (dark) Color(0xFF101014) else Color(0xFFF2F2F6)),
            ) {
                wallpaper?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
            }
            CompositionLocalProvider(
                LocalGlassPalette provides palette,
                LocalWallpaperBackdrop provides backdrop,
                content = content,
            )
        }
    }
}
