package com.ixlavio.cleos.ui.phone

import android.graphics.BitmapFactory
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.ImageShader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.ixlavio.cleos.data.ImageStore
import com.ixlavio.cleos.data.TaPhoneProfile
import com.ixlavio.cleos.glass.LocalWallpaperBackdrop
import com.ixlavio.cleos.glass.backdropSource
import com.ixlavio.cleos.glass.overscan
import com.ixlavio.cleos.glass.rememberBackdrop
import com.ixlavio.cleos.glass.wallpaperOverscan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Paints the phone's wallpaper — a saved image or the chosen theme preset — across its whole area,
 * behind [content]. Each frosted tile's glass then refracts this artwork.
 *
 * We write into [LocalWallpaperBackdrop] for [content], so the right artwork reaches the whole
 * subtree with no per-composable plumbing.
 */
@Composable
internal fun PhoneWallpaperLayer(
    profile: TaPhoneProfile,
    dark: Boolean,
    images: ImageStore,
    content: @Composable () -> Unit,
) {
    // For the wallpapers painted here, the tiles get their own backdrop refracting *our* art;
    // otherwise the global one is passed through.
    val phoneBackdrop = rememberBackdrop(flat = true)

    val config = LocalConfiguration.current
    val density = LocalDensity.current
    // The long screen edge in pixels; the wallpaper is decoded at about this resolution.
    val maxPx = with(density) { maxOf(config.screenWidthDp, config.screenHeightDp).dp.roundToPx() }

    // Decode the saved wallpaper file off the main thread, halving the sample size as long as the
    // long side stays at least [maxPx].
    val file = profile.wallpaper
    // Keyed on file, so picking a new file clears the old bitmap at once rather than showing it
    // until the new decode finishes.
    var bitmap by remember(file) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(file) {
        bitmap = if (file == null) null else withContext(Dispatchers.IO) {
            // Any failure (missing file, unreadable or undecodable image) yields null, so the
            // preset below is drawn instead.
            runCatching {
                val f = images.file(file)
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(f.path, bounds)
                var sample = 1
                // Doubles the sample only while the next halving keeps the long side at or above
                // maxPx. For example, a 4000 px image with maxPx 1080 stops at sample 2 (2000 px),
                // because 4000 / 4 = 1000 falls below it. If the bounds pass fails, outWidth and
                // outHeight stay negative, so the loop never runs and sample stays 1.
                while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxPx) sample *= 2
                BitmapFactory.decodeFile(f.path, BitmapFactory.Options().apply { inSampleSize = sample })?.asImageBitmap()
            }.getOrNull()
        }
    }

    // Theme 0 with no saved file paints nothing here, so the global wallpaper shows through.
    val custom = file != null || profile.themeIndex != 0
    Box(Modifier.fillMaxSize().clipToBounds()) {
        if (custom) {
            // Our art, oversized by [wallpaperOverscan]. It's also the backdrop source the tiles refract.
            val source = Modifier.fillMaxSize()
                .overscan(wallpaperOverscan)
                .backdropSource(phoneBackdrop)
            val image = bitmap
            // While the decode is pending or after it fails, this falls to the else branch and
            // shows the preset.
            if (file != null && image != null) {
                // A saved image: scaled to cover the visible area, with mirrored edges filling the overscan.
                val brush = remember(image) { ShaderBrush(ImageShader(image, TileMode.Mirror, TileMode.Mirror)) }
                Box(
                    source.drawBehind {
                        val edge = wallpaperOverscan.toPx()
                        val w = size.width - 2f * edge
                        val h = size.height - 2f * edge
                        // Cover scaling: the larger ratio fills the visible area in both
                        // directions. For example, a 1000×2000 area and a 500×500 image give scale
                        // 4, a 2000×2000 draw, left = edge − 500 and top = edge.
                        val scale = maxOf(w / image.width, h / image.height)
                        val left = (w - image.width * scale) / 2f + edge
                        val top = (h - image.height * scale) / 2f + edge
                        withTransform({
                            translate(left, top)
                            scale(scale, scale, Offset.Zero)
                        }) {
                            // The rect is in image units, and its top-left maps back to the box
                            // origin, so it covers the whole overscanned box. The Mirror tiling
                            // fills whatever lies beyond the image.
                            drawRect(
                                brush = brush,
                                topLeft = Offset(-left / scale, -top / scale),
                                size = Size(size.width / scale, size.height / scale),
                            )
                        }
                    },
                )
            } else {
                // A theme preset.
                val preset = PhoneThemePresets.of(profile.themeIndex)
                Canvas(source) { drawPresetWallpaper(preset, dark) }
            }
        }

        // With our own art they refract *it*; with the global wallpaper underneath, passing it through
        // here keeps the frosted tiles on the desktop's wallpaper.
        val tileBackdrop = if (custom) phoneBackdrop else LocalWallpaperBackdrop.current
        // Only content sees the override. The wallpaper drawn above is the source itself, not a
        // consumer.
        CompositionLocalProvider(LocalWallpaperBackdrop provides tileBackdrop) { content() }
    }
}

/** A theme preset: a three-stop vertical wash, soft colour blobs and a few glass orbs. */
private fun DrawScope.drawPresetWallpaper(preset: PhoneThemePreset, dark: Boolean) {
    val top = if (dark) preset.topDark else preset.topLight
    val mid = if (dark) preset.midDark else preset.midLight
    val bottom = if (dark) preset.bottomDark else preset.bottomLight
    val blobA = if (dark) preset.blobADark else preset.blobALight
    val blobB = if (dark) preset.blobBDark else preset.blobBLight
    val blobC = if (dark) preset.blobCDark else preset.blobCLight

    // Draw order matters: the wash first, then the blobs over it, then the orbs on top.
    drawRect(
        brush = Brush.verticalGradient(
            0.0f to top,
            0.5f to mid,
            1.0f to bottom,
        ),
    )
    val alphaA = if (dark) 0.56f else 0.78f
    val alphaB = if (dark) 0.48f else 0.72f
    val alphaC = if (dark) 0.44f else 0.66f
    drawBlob(0.12f, 0.14f, 0.74f, blobA, alphaA)
    drawBlob(0.94f, 0.3f, 0.7f, blobB, alphaB)
    drawBlob(0.2f, 0.66f, 0.72f, blobC, alphaC)
    drawBlob(0.88f, 0.86f, 0.62f, blobA, alphaA * 0.72f)
    drawBlob(0.55f, 0.45f, 0.46f, blobB, alphaB * 0.55f)
    // A white haze that is far stronger in light mode.
    drawBlob(0.46f, 0.22f, 0.52f, Color.White, if (dark) 0.11f else 0.52f)

    drawGlassOrb(0.78f, 0.14f, 0.13f, blobA, dark)
    drawGlassOrb(0.18f, 0.4f, 0.085f, blobC, dark)
    drawGlassOrb(0.68f, 0.58f, 0.17f, blobB, dark)
    drawGlassOrb(0.28f, 0.84f, 0.105f, blobA, dark)
    drawGlassOrb(0.86f, 0.73f, 0.06f, blobC, dark)
}

/** A soft radial blob; [x], [y] and [r] are fractions of the canvas (radius of its width). */
private fun DrawScope.drawBlob(
    x: Float,
    y: Float,
    r: Float,
    color: Color,
    alpha: Float,
) {
    val center = Offset(size.width * x, size.height * y)
    // The radius follows width alone, so blobs stay round on any aspect ratio.
    val radius = size.width * r
    drawCircle(
        brush = Brush.radialGradient(
            0.0f to color.copy(alpha = alpha),
            0.55f to color.copy(alpha = alpha * 0.52f),
            1.0f to color.copy(alpha = 0.0f),
            center = center,
            radius = radius,
        ),
        radius = radius,
        center = center,
    )
}

/** A glass orb: a highlighted tinted fill plus a thin gradient rim. */
private fun DrawScope.drawGlassOrb(
    x: Float,
    y: Float,
    r: Float,
    tint: Color,
    dark: Boolean,
) {
    val center = Offset(size.width * x, size.height * y)
    val radius = size.width * r
    // Shifts the bright centre up and left by 0.32 of the radius to fake a light source.
    val highlightOffset = Offset(center.x - radius * 0.32f, center.y - radius * 0.32f)
    drawCircle(
        brush = Brush.radialGradient(
            0.0f to Color.White.copy(alpha = if (dark) 0.2f else 0.58f),
            0.55f to tint.copy(alpha = if (dark) 0.12f else 0.26f),
            1.0f to Color.White.copy(alpha = if (dark) 0.04f else 0.12f),
            center = highlightOffset,
            radius = radius * 1.35f,
        ),
        radius = radius,
        center = center,
    )
    drawCircle(
        brush = Brush.linearGradient(
            0.0f to Color.White.copy(alpha = if (dark) 0.42f else 0.82f),
            0.5f to tint.copy(alpha = if (dark) 0.22f else 0.38f),
            1.0f to Color.White.copy(alpha = if (dark) 0.12f else 0.3f),
            start = Offset(center.x - radius, center.y - radius),
            end = Offset(center.x + radius, center.y + radius),
        ),
        radius = radius,
        center = center,
        style = Stroke(width = 1.4f * density),
    )
}
