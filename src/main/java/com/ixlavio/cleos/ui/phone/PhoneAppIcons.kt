/*
 * Draws each PhoneApp's icon entirely with Canvas vector shapes, in light and dark variants, with
 * no image resources. ApplePhoneAppIcon frames the art in a shadowed, clipped, rounded square with
 * a gradient hairline border; PhoneAppIconGlyph draws the same art with no frame;
 * PhoneAppBadgeIcon is the framed icon with a smaller default size. All three go through
 * drawAppleAppIconArt, which picks one painter per app. Each painter reads the DrawScope size and
 * places every shape as a fraction of width or height, so the art scales to any size. Shapes are
 * painted in order, so later ones cover earlier ones.
 */
package com.ixlavio.cleos.ui.phone

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun ApplePhoneAppIcon(
    app: PhoneApp,
    dark: Boolean,
    size: Dp = 60.dp,
    modifier: Modifier = Modifier
) {
    // The corner radius scales with the icon, 22.8% of its side; at the default 60.dp that is
    // about 13.7.dp.
    val shape = RoundedCornerShape(size * 0.228f)
    // The shadow comes before the clip so it falls outside the rounded shape, while the clip trims
    // the square corners of the canvas art and border.
    Box(
        modifier = modifier
            .size(size)
            .shadow(
                elevation = if (dark) 6.dp else 5.dp,
                shape = shape,
                ambientColor = Color.Black.copy(alpha = 0.22f),
                spotColor = Color.Black.copy(alpha = 0.26f)
            )
            .clip(shape),
        contentAlignment = Alignment.Center
    ) {
        // The art is drawn first so the border Box that follows paints over its edge.
        Canvas(Modifier.fillMaxSize()) {
            drawAppleAppIconArt(app, dark)
        }
        // This overlay only adds a hairline rim that fades from brighter at the top to faint at
        // the bottom; dark mode uses lower alphas throughout.
        Box(
            Modifier
                .fillMaxSize()
                .border(
                    width = 0.6.dp,
                    brush = Brush.verticalGradient(
                        listOf(
                            Color.White.copy(alpha = if (dark) 0.22f else 0.60f),
                            Color.White.copy(alpha = if (dark) 0.04f else 0.10f)
                        )
                    ),
                    shape = shape
                )
        )
    }
}

/**
 * Draws the same art with no shape, shadow or border, so the caller's modifier must give the
 * canvas its size and any clipping.
 */
@Composable
fun PhoneAppIconGlyph(
    app: PhoneApp,
    dark: Boolean,
    modifier: Modifier = Modifier
) {
    Canvas(modifier) {
        drawAppleAppIconArt(app, dark)
    }
}

/**
 * Same framed icon as ApplePhoneAppIcon, only with a 40.dp default size.
 */
@Composable
fun PhoneAppBadgeIcon(
    app: PhoneApp,
    dark: Boolean,
    size: Dp = 40.dp,
    modifier: Modifier = Modifier
) {
    ApplePhoneAppIcon(app, dark, size, modifier)
}

/**
 * Maps each app to its painter; every painter fills the whole current DrawScope.
 */
private fun DrawScope.drawAppleAppIconArt(app: PhoneApp, dark: Boolean) {
    when (app) {
        PhoneApp.Diary -> drawAppleNotesIcon(dark)
        PhoneApp.Todo -> drawAppleRemindersIcon(dark)
        PhoneApp.Outside -> drawAppleSafariIcon(dark)
        PhoneApp.Album -> drawApplePhotosIcon(dark)
        PhoneApp.Music -> drawAppleMusicIcon(dark)
        PhoneApp.Permissions -> drawApplePrivacyShieldIcon(dark)
    }
}

/**
 * Paper-like card: gradient background, header band, top highlight, ribbon, a dotted divider and
 * three ruled lines.
 */
private fun DrawScope.drawAppleNotesIcon(dark: Boolean) {
    val w = size.width
    val h = size.height
    drawRect(
        Brush.verticalGradient(
            if (dark) listOf(Color(0xFF26262D), Color(0xFF1A1A20))
            else listOf(Color(0xFFFFFFFF), Color(0xFFF3F2EC))
        )
    )
    // The header band covers the top 27.5% of the height and also sets where the dotted row sits.
    val headerH = h * 0.275f
    drawRect(
        Brush.verticalGradient(
            if (dark) listOf(Color(0xFFF0B418), Color(0xFFC98A00))
            else listOf(Color(0xFFFFD629), Color(0xFFFFAA00))
        ),
        size = Size(w, headerH)
    )
    // Drawn after the header so this 4%-high translucent white strip lightens its top edge.
    drawRect(
        Color.White.copy(alpha = if (dark) 0.16f else 0.28f),
        size = Size(w, h * 0.04f)
    )
    // A bookmark ribbon from the top edge down to 35% height, between 72% and 84% width; the
    // middle point at 29.5% cuts a V notch into its bottom.
    val ribbon = Path().apply {
        moveTo(w * 0.72f, 0f)
        lineTo(w * 0.84f, 0f)
        lineTo(w * 0.84f, h * 0.35f)
        lineTo(w * 0.78f, h * 0.295f)
        lineTo(w * 0.72f, h * 0.35f)
        close()
    }
    drawPath(ribbon, Color(0xFFFF5E7E))
    // The dotted row sits 4.5% of the height below the header.
    val dashY = headerH + h * 0.045f
    val dotCount = 12
    for (i in 0 until dotCount) {
        // Dots are spaced 0.84/11 of the width apart starting at 8%, so i = 0 lands at 0.08w and i
        // = 11 at 0.92w, centring the row.
        val x = (i * (0.84f / (dotCount - 1)) + 0.08f) * w
        drawCircle(
            color = if (dark) Color(0xFF4A4A54) else Color(0xFFD5D2C8),
            radius = w * 0.013f,
            center = Offset(x, dashY)
        )
    }
    val lineColor = if (dark) Color(0xFF3E3E48) else Color(0xFFDAD8D0)
    // Three ruled lines at 49%, 65% and 81% of the height, each running from 9% to 91% of the
    // width.
    listOf(0.49f, 0.65f, 0.81f).forEach { y ->
        drawLine(
            color = lineColor,
            start = Offset(w * 0.09f, h * y),
            end = Offset(w * 0.91f, h * y),
            strokeWidth = h * 0.018f,
            cap = StrokeCap.Round
        )
    }
}

/**
 * Three checklist rows, each a coloured circle marker and a grey text bar, with thin separators
 * between rows.
 */
private fun DrawScope.drawAppleRemindersIcon(dark: Boolean) {
    val w = size.width
    val h = size.height
    drawRect(
        Brush.verticalGradient(
            if (dark) listOf(Color(0xFF212127), Color(0xFF17171C))
            else listOf(Color(0xFFFFFFFF), Color(0xFFF2F2F7))
        )
    )
    val rows = listOf(
        Triple(0.26f, Color(if (dark) 0xFF0A84FF else 0xFF007AFF), true),
        Triple(0.50f, Color(if (dark) 0xFFFF453A else 0xFFFF3B30), true),
        Triple(0.74f, Color(if (dark) 0xFFFF9F0A else 0xFFFF9500), false)
    )
    // Each marker stacks a faint filled disc, a ring of the same radius and a smaller solid dot,
    // all centred at 22% width.
    rows.forEachIndexed { index, (yFraction, tint) ->
        val y = h * yFraction
        val cx = w * 0.22f
        val radius = w * 0.088f
        drawCircle(tint.copy(alpha = 0.14f), radius, Offset(cx, y))
        drawCircle(tint, radius, Offset(cx, y), style = Stroke(w * 0.03f))
        drawCircle(tint, w * 0.045f, Offset(cx, y))
        // The middle row's bar stops at 80% width instead of 86%, so the bar lengths vary.
        drawLine(
            color = if (dark) Color(0xFF4C4C56) else Color(0xFFD1D1D6),
            start = Offset(w * 0.38f, y),
            end = Offset(w * (if (index == 1) 0.80f else 0.86f), y),
            strokeWidth = h * 0.044f,
            cap = StrokeCap.Round
        )
        // Separators go only between rows, giving two rather than three.
        if (index < rows.lastIndex) {
            // Rows are 0.24 apart, so adding 0.12 puts each separator halfway: 0.26 gives 0.38h,
            // 0.50 gives 0.62h.
            val sepY = (yFraction + 0.12f) * h
            drawLine(
                if (dark) Color(0xFF313139) else Color(0xFFE5E5EA),
                Offset(w * 0.36f, sepY),
                Offset(w * 0.90f, sepY),
                strokeWidth = h * 0.012f
            )
        }
    }
}

/**
 * Compass dial: blue gradient disc, faint rim, 24 tick marks, and a tilted two-colour needle with
 * a drop shadow.
 */
private fun DrawScope.drawAppleSafariIcon(dark: Boolean) {
    val w = size.width
    val h = size.height
    drawRect(
        Brush.verticalGradient(
            if (dark) listOf(Color(0xFF202026), Color(0xFF15151A))
            else listOf(Color(0xFFFFFFFF), Color(0xFFF0F0F5))
        )
    )
    val center = Offset(w * 0.5f, h * 0.5f)
    // The dial radius is 40.5% of the width, leaving about a 9.5% margin on each side.
    val radius = w * 0.405f
    drawCircle(
        brush = Brush.verticalGradient(
            listOf(Color(0xFF3BC4FF), Color(0xFF0A84FF), Color(0xFF0055D4))
        ),
        radius = radius,
        center = center
    )
    drawCircle(
        color = Color.Black.copy(alpha = 0.08f),
        radius = radius,
        center = center,
        style = Stroke(w * 0.016f)
    )
    // Each tick is drawn as a vertical line at the top of the dial and rotated about the centre in
    // 15° steps; even indices are longer, thicker and more opaque, giving 12 major and 12 minor
    // ticks.
    for (i in 0 until 24) {
        val major = i % 2 == 0
        rotate(i * 15f, center) {
            drawLine(
                color = Color.White.copy(alpha = if (major) 0.88f else 0.50f),
                start = Offset(center.x, center.y - radius + w * 0.018f),
                end = Offset(center.x, center.y - radius + w * if (major) 0.068f else 0.044f),
                strokeWidth = w * if (major) 0.018f else 0.012f,
                cap = StrokeCap.Round
            )
        }
    }
    // The whole needle group is turned 42° clockwise, so it points up and to the right.
    rotate(42f, center) {
        // The shadow diamond is shifted down by 2% of the height and is slightly wider than the
        // needle; it is drawn first so the needle halves sit on top of it.
        val north = Path().apply {
            moveTo(center.x, center.y - radius * 0.78f + h * 0.02f)
            lineTo(center.x + w * 0.085f, center.y + h * 0.02f)
            lineTo(center.x, center.y + radius * 0.78f + h * 0.02f)
            lineTo(center.x - w * 0.085f, center.y + h * 0.02f)
            close()
        }
        drawPath(north, Color.Black.copy(alpha = 0.22f))
        // Before rotation the red half points straight up and the white half straight down; both
        // share the horizontal base through the centre.
        val redNorth = Path().apply {
            moveTo(center.x, center.y - radius * 0.78f)
            lineTo(center.x + w * 0.078f, center.y)
            lineTo(center.x - w * 0.078f, center.y)
            close()
        }
        val whiteSouth = Path().apply {
            moveTo(center.x, center.y + radius * 0.78f)
            lineTo(center.x + w * 0.078f, center.y)
            lineTo(center.x - w * 0.078f, center.y)
            close()
        }
        drawPath(redNorth, Color(0xFFFF3B30))
        drawPath(whiteSouth, Color.White)
        // The hub disc covers the point where the two halves meet.
        drawCircle(Color(0xFFE5E5EA), w * 0.026f, center)
    }
}

/**
 * Eight translucent capsule petals arranged around the centre.
 */
private fun DrawScope.drawApplePhotosIcon(dark: Boolean) {
    val w = size.width
    val h = size.height
    drawRect(
        Brush.verticalGradient(
            if (dark) listOf(Color(0xFF202027), Color(0xFF14141A))
            else listOf(Color(0xFFFFFFFF), Color(0xFFF4F4F9))
        )
    )
    val colors = listOf(
        Color(0xFFFF9500),
        Color(0xFFFFCC00),
        Color(0xFF34C759),
        Color(0xFF00C7BE),
        Color(0xFF007AFF),
        Color(0xFF5856D6),
        Color(0xFFAF52DE),
        Color(0xFFFF2D55)
    )
    val center = Offset(w * 0.5f, h * 0.5f)
    val petalW = w * 0.22f
    val petalH = h * 0.34f
    // Each petal spans from 0.115h to 0.455h, so it stops 0.045h short of the centre and leaves a
    // small gap there.
    val petalTop = center.y - h * 0.385f
    // Every petal is drawn in the same top position and rotated by index × 45°, so the eight
    // colours cover a full turn; their translucency lets overlapping petals blend.
    colors.forEachIndexed { index, color ->
        rotate(index * 45f, center) {
            // A corner radius of half the petal width makes both ends fully round.
            drawRoundRect(
                color = color.copy(alpha = if (dark) 0.86f else 0.78f),
                topLeft = Offset(center.x - petalW / 2f, petalTop),
                size = Size(petalW, petalH),
                cornerRadius = CornerRadius(petalW / 2f, petalW / 2f)
            )
        }
    }
}

/**
 * A beamed pair of music notes: a slanted beam, two stems and two tilted oval heads on a red or
 * dark background.
 */
private fun DrawScope.drawAppleMusicIcon(dark: Boolean) {
    val w = size.width
    val h = size.height
    drawRect(
        Brush.verticalGradient(
            if (dark) listOf(Color(0xFF27141A), Color(0xFF170B0E))
            else listOf(Color(0xFFFF5C72), Color(0xFFFA233B), Color(0xFFD7002A))
        )
    )
    // Stems use the solid glyph colour, while the beam and heads use glyphBrush.
    val glyph = if (dark) Color(0xFFFF4060) else Color.White
    val glyphBrush = if (dark) {
        Brush.verticalGradient(listOf(Color(0xFFFF5C79), Color(0xFFFA233B)))
    } else {
        Brush.verticalGradient(listOf(Color.White, Color(0xFFFFF3F5)))
    }
    // A parallelogram rising to the right; both vertical edges are 0.135h tall, so the beam keeps
    // an even thickness.
    val beam = Path().apply {
        moveTo(w * 0.34f, h * 0.255f)
        lineTo(w * 0.74f, h * 0.165f)
        lineTo(w * 0.74f, h * 0.300f)
        lineTo(w * 0.34f, h * 0.390f)
        close()
    }
    drawPath(beam, glyphBrush)
    // The stem tops start inside the beam so the round caps do not show above it.
    val stem = w * 0.068f
    listOf(
        Triple(0.374f, 0.275f, 0.705f),
        Triple(0.706f, 0.195f, 0.625f)
    ).forEach { (x, top, bottom) ->
        drawLine(
            glyph,
            Offset(w * x, h * top),
            Offset(w * x, h * bottom),
            stem,
            StrokeCap.Round
        )
    }
    // Each head is turned 18° counter-clockwise about its own centre: 0.165 + 0.255/2 ≈ 0.292 and
    // 0.630 + 0.175/2 ≈ 0.715 (the second head works out the same way).
    rotate(-18f, Offset(w * 0.292f, h * 0.715f)) {
        drawOval(glyphBrush, Offset(w * 0.165f, h * 0.630f), Size(w * 0.255f, h * 0.175f))
    }
    rotate(-18f, Offset(w * 0.624f, h * 0.635f)) {
        drawOval(glyphBrush, Offset(w * 0.497f, h * 0.550f), Size(w * 0.255f, h * 0.175f))
    }
}

/**
 * A shield split down the middle into a lighter left half and a darker right half, with a check
 * mark stroked on top.
 */
private fun DrawScope.drawApplePrivacyShieldIcon(dark: Boolean) {
    val w = size.width
    val h = size.height
    drawRect(
        Brush.verticalGradient(
            if (dark) listOf(Color(0xFF15251E), Color(0xFF0D1813))
            else listOf(Color(0xFF34C759), Color(0xFF17AE84), Color(0xFF008B74))
        )
    )
    // The path runs from the top point to the left shoulder, then curves down to the bottom tip;
    // close() returns straight up the centre line.
    val shieldLeft = Path().apply {
        moveTo(w * 0.5f, h * 0.17f)
        lineTo(w * 0.22f, h * 0.275f)
        quadraticTo(w * 0.22f, h * 0.635f, w * 0.5f, h * 0.835f)
        close()
    }
    // A mirror image of the left half about x = 0.5w, so the two halves meet exactly on the centre
    // line.
    val shieldRight = Path().apply {
        moveTo(w * 0.5f, h * 0.17f)
        lineTo(w * 0.78f, h * 0.275f)
        quadraticTo(w * 0.78f, h * 0.635f, w * 0.5f, h * 0.835f)
        close()
    }
    drawPath(
        shieldLeft,
        if (dark) Color(0xFF30D158).copy(alpha = 0.92f) else Color.White.copy(alpha = 0.96f)
    )
    drawPath(shieldRight, Color(if (dark) 0xFF1FB87A else 0xFFE7FFF8).copy(alpha = 0.88f))
    // The path is left open so the stroke draws only the check's two segments; the round cap and
    // join soften its ends and corner.
    val check = Path().apply {
        moveTo(w * 0.37f, h * 0.510f)
        lineTo(w * 0.465f, h * 0.605f)
        lineTo(w * 0.640f, h * 0.410f)
    }
    drawPath(
        check,
        if (dark) Color(0xFF0E1B15) else Color(0xFF0B9377),
        style = Stroke(width = w * 0.072f, cap = StrokeCap.Round, join = StrokeJoin.Round)
    )
}

/** The accent colour of an app's icon, used to tint that app's panels. */
fun tintColor(app: PhoneApp, dark: Boolean): Color = when (app) {
    PhoneApp.Diary -> if (dark) Color(0xFFF0B418) else Color(0xFFFFAA00)
    PhoneApp.Todo -> Color(0xFF007AFF)
    PhoneApp.Outside -> Color(0xFF0A84FF)
    PhoneApp.Album -> Color(0xFFFF9500)
    PhoneApp.Music -> if (dark) Color(0xFFFF4060) else Color(0xFFFA233B)
    PhoneApp.Permissions -> Color(0xFF34C759)
}
