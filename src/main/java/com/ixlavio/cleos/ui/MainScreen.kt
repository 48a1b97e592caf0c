package com.ixlavio.cleos.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixlavio.cleos.Opening
import com.ixlavio.cleos.glass.GlassTab
import com.ixlavio.cleos.glass.GlassTabBar
import com.ixlavio.cleos.glass.LocalWallpaperBackdrop
import com.ixlavio.cleos.glass.backdropSource
import com.ixlavio.cleos.glass.rememberBackdrop
import com.ixlavio.cleos.glass.wallpaperOverscan
import com.ixlavio.cleos.ui.chat.ChatTab
import com.ixlavio.cleos.ui.chat.ListenTogetherBubbles
import com.ixlavio.cleos.ui.common.LocalTabBarScrollBehavior
import com.ixlavio.cleos.ui.common.TabBarScrollBehavior
import com.ixlavio.cleos.ui.common.appContainer
import com.ixlavio.cleos.ui.home.HomeTab
import com.ixlavio.cleos.ui.icons.LucideTabIcons
import com.ixlavio.cleos.ui.phone.PhoneTab
import com.ixlavio.cleos.ui.settings.SettingsPage
import kotlinx.coroutines.delay

// Horizontal inset of the floating tab bar from the screen edges.
val MainTabBarSideInset = 18.dp

/**
 * The list order fixes each tab's index: 0 is 聊天, 1 is 手机 and 2 is 主页. The code below hard-codes
 * these indices, and the warm-up loop counts to three.
 */
val MainTabs = listOf(
    GlassTab("聊天", LucideTabIcons.messageCircle),
    GlassTab("手机", LucideTabIcons.smartphone),
    GlassTab("主页", LucideTabIcons.house),
)

/**
 * Three-tab main screen — 聊天 · 手机 · 主页 — whose pages slide horizontally over the wallpaper
 * beneath a floating glass tab bar.
 */
@Composable
fun MainScreen(
    onOpenSettings: () -> Unit,
    onOpenSettingsPage: (SettingsPage) -> Unit,
    onOpenConversations: () -> Unit,
    onOpenFeed: () -> Unit,
    onOpenDiaryEntry: (Long, Boolean, Long?) -> Unit,
    onOpenImage: (String) -> Unit,
    onOpenLetters: () -> Unit,
    onOpenMemory: () -> Unit,
    onOpenFavorites: () -> Unit,
) {
    // Saved as a raw index so the selected tab survives recreation.
    val shownState = rememberSaveable { mutableIntStateOf(0) }
    // A stored index outside the tab range is clamped for rendering, so an unknown value never
    // picks a missing page.
    val shown = shownState.intValue.coerceIn(0, MainTabs.lastIndex)
    // Writes the clamped index back so the saved state matches what is shown.
    LaunchedEffect(shownState.intValue) { if (shownState.intValue != shown) shownState.intValue = shown }
    // A pending `Opening.Chat` switches to 聊天 and is then consumed so it doesn't re-fire on later
    // recomposition.
    val c = appContainer()
    val opening by c.opening.collectAsStateWithLifecycle()
    LaunchedEffect(opening) {
        if (opening is Opening.Chat) { shownState.intValue = 0; c.opening.value = null }
    }
    // Slide-snap: `from` + `progress` drive a full-width card movement (the outgoing page rides
    // off-screen while the incoming one settles into view).
    val from = remember { mutableIntStateOf(shown) }
    // Recreated on every change of `shown`, so each slide starts from progress 0.
    val progress = remember(shown) { Animatable(0f) }
    // Stays 0 until the first measure, and any offset times 0 is no movement.
    val pageWidth = remember { mutableIntStateOf(0) }
    // Incremental "warm up" of the off-screen tabs: at first only the visible tab is composed; the
    // others are added one per step by the loop below, so a first switch onto a tab is instant.
    val alive = remember { mutableStateOf(setOf(shown)) }
    // Adds indices 0, 1 and 2 at about 600, 1200 and 1800 ms. Adding an index that is already
    // alive leaves the set unchanged.
    LaunchedEffect(Unit) {
        for (i in 0 until 3) {
            delay(WARM_UP_MS)
            alive.value = alive.value + i
        }
    }
    val focus = LocalFocusManager.current
    // A new `shown` cancels a running slide. Because `from` is only updated once a slide finishes,
    // the next slide starts from the last settled tab.
    LaunchedEffect(shown) {
        alive.value = alive.value + shown
        focus.clearFocus() // never leave the keyboard up on a swipe-off tab
        val prev = from.intValue
        // On first composition `from` equals `shown`, so nothing animates.
        if (prev == shown) return@LaunchedEffect
        // Wait two frames so the incoming page is composed and measured before the slide starts.
        withFrameNanos { }
        withFrameNanos { }
        progress.animateTo(1f, tween(300, easing = FastOutSlowInEasing))
        // Once `from` equals `shown`, every page offset drops to 0.
        from.intValue = shown
    }
    // State is keyed by tab so each page's saved state survives swipes between tabs.
    val holder = rememberSaveableStateHolder()
    // Backdrop captured from the page area and sampled by the glass tab bar.
    val pageBackdrop = rememberBackdrop()
    val density = LocalDensity.current
    val navInsetBottom =
        WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    val keyboardVisible = WindowInsets.ime.getBottom(density) > 0
    val revealStep = with(density) { 24.dp.toPx() }
    // A new behaviour on a tab switch or keyboard change resets any scroll hiding, so the bar
    // comes back.
    val tabScrollBehavior = remember(shown, keyboardVisible, revealStep) {
        TabBarScrollBehavior(revealStep)
    }
    // Set by 聊天 while it is immersive; hides the floating tab bar.
    var chatFloatingHidden by remember { mutableStateOf(false) }
    // Set by 手机 while it is immersive; hides the floating tab bar.
    var phoneFloatingHidden by remember { mutableStateOf(false) }
    // An open keyboard always hides the bar. Scroll hiding never applies on 聊天.
    val floatingHidden = keyboardVisible ||
        (shown == 0 && chatFloatingHidden) ||
        (shown == 1 && phoneFloatingHidden) ||
        (shown != 0 && tabScrollBehavior.hidden)
    val floatingTarget = if (floatingHidden) 1f else 0f
    val floatingOffset = animateFloatAsState(
        targetValue = floatingTarget,
        animationSpec = tween(durationMillis = 220, easing = FastOutSlowInEasing),
        label = "floatingTabBarSlide",
    )
    // Measured bar height, so the hidden bar slides fully off-screen.
    val tabHeightPx = remember { mutableIntStateOf(0) }
    // Extra slide distance so the bar's shadow leaves the screen too.
    val tabSlideClearancePx = with(density) { 16.dp.toPx() }
    // Compares against 0.999 instead of exactly 1 so the end of the tween still counts as
    // off-screen. Pages recompose only when the value crosses the threshold.
    val floatingOffscreen by remember { derivedStateOf { floatingOffset.value >= 0.999f } }
    // Bottom content padding each page needs to clear the floating tab bar.
    val pageBottomPadding = navInsetBottom + TabBarReserve
    Box(Modifier.fillMaxSize()) {
        Box(
            Modifier
                .fillMaxSize()
                .onSizeChanged { pageWidth.intValue = it.width }
                .backdropSource(pageBackdrop, LocalWallpaperBackdrop.current, wallpaperOverscan),
        ) {
            // Moving to a higher index brings the new page in from the right, and a lower index
            // brings it in from the left.
            val direction = if (shown > from.intValue) 1f else -1f
            // The union keeps the outgoing and incoming pages composed even before they are warmed
            // up. Sorting keeps the draw order stable, so a higher index draws above a lower one.
            for (i in (alive.value + from.intValue + shown).sorted()) {
                key(i) {
                    CompositionLocalProvider(
                        LocalPageShown provides (i == shown),
                        // Only the shown page drives the tab bar's scroll hiding, and not on 聊天, while
                        // 手机 is immersive or while the keyboard is open.
                        LocalTabBarScrollBehavior provides
                            if (i == shown && shown != 0 && !phoneFloatingHidden && !keyboardVisible) tabScrollBehavior else null,
                    ) {
                        // Read during composition. Only the shown page and the page sliding out
                        // are placed.
                        val settled = i == shown || i == from.intValue
                        // Horizontal offset of this page, in page widths, during a slide.
                        val act = {
                            when {
                                from.intValue == shown -> 0f
                                // For example, going from 0 to 2 gives direction 1. The outgoing
                                // page moves from 0 to −1 width while the incoming page moves from
                                // 1 to 0.
                                i == from.intValue -> -progress.value * direction
                                else -> (1f - progress.value) * direction
                            }
                        }
                        Box(
                            Modifier
                                .fillMaxSize()
                                // Only settled pages (shown or sliding out) are placed; the others stay
                                // composed but unplaced.
                                .layout { measurable, constraints ->
                                    val p = measurable.measure(constraints)
                                    // Unplaced pages draw nothing and receive no input, but they
                                    // keep their composition and state.
                                    layout(p.width, p.height) { if (settled) p.place(0, 0) }
                                }
                                // Slide by translating the node's own drawing, so the animation never
                                // triggers a relayout.
                                .drawWithContent {
                                    // For example, with a 1080 px width, direction 1 and progress
                                    // 0.25, the outgoing page shifts −270 px and the incoming page
                                    // shifts 810 px.
                                    val px = act() * pageWidth.intValue
                                    drawContext.transform.translate(px, 0f)
                                    // The translation is undone in `finally` so later drawing is
                                    // not left shifted if drawing content throws.
                                    try { drawContent() } finally { drawContext.transform.translate(-px, 0f) }
                                }
                                .graphicsLayer(),
                        ) {
                            // Each page keeps its own saved state keyed by tab index, so switching away
                            // and back restores it.
                            holder.SaveableStateProvider(key = i) {
                                when (i) {
                                    0 -> ChatTab(
                                        pageBottomPadding,
                                        onOpenSettings,
                                        onOpenSettingsPage,
                                        onOpenConversations,
                                        onOpenFeed,
                                        onOpenImage,
                                        { chatFloatingHidden = it },
                                    )
                                    1 -> PhoneTab(
                                        pageBottomPadding,
                                        navInsetBottom + 16.dp,
                                        onOpenDiaryEntry,
                                        { phoneFloatingHidden = it },
                                    )
                                    else -> HomeTab(pageBottomPadding, onOpenSettings, onOpenLetters, onOpenMemory, onOpenFavorites)
                                }
                            } // SaveableStateProvider(i)
                        }
                    }
                } // key(i)
            }
        }
        // While listening together, the companion's new lines beside its avatar when 聊天 is not shown.
        ListenTogetherBubbles(shown == 0, { shownState.intValue = 0 },
            Modifier.align(Alignment.BottomEnd).padding(end = 16.dp, bottom = pageBottomPadding + 8.dp))
        // Shared chrome drawn over the sliding cards: the bottom tab bar.
        Box(
            Modifier
                .align(Alignment.BottomCenter)
                .onSizeChanged { tabHeightPx.intValue = it.height }
                .graphicsLayer {
                    // For example, with a 100 px bar and 16 dp = 48 px at density 3, the hidden
                    // bar moves 148 px down.
                    translationY = floatingOffset.value * (tabHeightPx.intValue + tabSlideClearancePx)
                }
                // Keep the off-screen bar out of the semantics tree.
                .then(if (floatingOffscreen) Modifier.clearAndSetSemantics { } else Modifier)
                // While hidden, the bar swallows pointer events.
                .pointerInput(floatingHidden) {
                    // When the bar is visible the block returns at once and events pass through
                    // normally. The key restarts the block whenever visibility flips.
                    if (floatingHidden) {
                        awaitPointerEventScope {
                            while (true) {
                                awaitPointerEvent().changes.forEach { it.consume() }
                            }
                        }
                    }
                },
        ) {
            // A tab selection only writes the index. The slide is then started by the effect keyed
            // on `shown`.
            GlassTabBar(
                MainTabs,
                shown,
                { shownState.intValue = it },
                pageBackdrop,
                // nudged down 4dp
                Modifier
                    .navigationBarsPadding()
                    .offset(y = 4.dp)
                    .padding(horizontal = MainTabBarSideInset)
                    .fillMaxWidth(),
            )
        }
    }
}

// Delay between warming up successive tabs.
private const val WARM_UP_MS = 600L

// Tells a page whether it is the visible one, so it can defer side work.
val LocalPageShown = compositionLocalOf { true }

// Clearance reserved below page content for the floating glass tab bar.
private val TabBarReserve: Dp = 64.dp + 24.dp
