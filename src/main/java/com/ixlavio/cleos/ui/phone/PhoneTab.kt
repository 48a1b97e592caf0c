/*
 * Builds the phone tab, which shows either the user's own phone or a companion's phone. It works
 * out which phone to show, loads that phone's articles, album photos, wake activities and profile,
 * and feeds them to an animated switch between app screens, a lock screen and a home screen. Which
 * phone is selected, which app is open and the lock flags all live in PhoneNavigationModel;
 * persistent changes go through c.settings.update or container calls launched on c.appScope.
 * Effects keep the selection valid, anchor the battery, re-check passcode expiry every five
 * seconds and report immersive mode to the host. A customize dialog can preview a profile that
 * replaces the saved one only while customizing is true.
 */
package com.ixlavio.cleos.ui.phone

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.togetherWith
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import com.ixlavio.cleos.data.TaPhoneBattery
import com.ixlavio.cleos.data.TaPhoneProfile
import com.ixlavio.cleos.data.TaPhoneProfiles
import com.ixlavio.cleos.data.UserAvatars
import com.ixlavio.cleos.data.db.WakeActivityEntity
import com.ixlavio.cleos.data.db.WorldAlbumPhotoEntity
import com.ixlavio.cleos.data.db.WorldArticleEntity
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.LocalPageShown
import com.ixlavio.cleos.ui.common.appContainer
import com.ixlavio.cleos.ui.common.Dates
import com.ixlavio.cleos.ui.diary.DiaryTab
import com.ixlavio.cleos.ui.records.RecordCalendarController
import com.ixlavio.cleos.ui.records.RecordCalendarState
import com.ixlavio.cleos.ui.records.LocalRecordCalendar
import com.ixlavio.cleos.ui.todo.TodoTab

import java.time.ZoneId

/**
 * bottomInset pads the home and lock screens, and immersiveBottomInset pads full-screen apps.
 * onOpenDiaryEntry receives an entry id (0 when DiaryTab passes null), a secret flag and an
 * optional day.
 */
@Composable
fun PhoneTab(
    bottomInset: Dp,
    immersiveBottomInset: Dp,
    onOpenDiaryEntry: (Long, Boolean, Long?) -> Unit,
    onImmersiveChange: (Boolean) -> Unit,
) {
    val c = appContainer()
    val palette = LocalGlassPalette.current
    val shown = LocalPageShown.current
    // viewModel() returns the instance owned by the nearest ViewModelStoreOwner, so the selection
    // and lock state outlive recomposition and configuration changes.
    val phoneNav: PhoneNavigationModel = viewModel()
    val settings by c.settings.settings.collectAsStateWithLifecycle(null)
    // The flow is wrapped in remember so each recomposition collects the same instance instead of
    // subscribing again.
    val companions by remember { c.companions.all }.collectAsStateWithLifecycle(emptyList())
    val current by remember { c.companions.current }.collectAsStateWithLifecycle(null)
    val isMyPhoneSelected = phoneNav.selectedTaId == PhoneNavigationModel.MY_PHONE_ID
    // Stays null until settings load; with no current companion it uses the first in the list.
    val effectiveUserAvatar = settings?.let { UserAvatars.effective(it, current ?: companions.firstOrNull()) }
    // Falls back from the selected id to the current companion to the first companion. For
    // example, with selectedTaId 0, companions [5, 7] and current 7, the result is 7. It is null
    // for My Phone or an empty list.
    val resolvedTa = if (isMyPhoneSelected) null
        else companions.firstOrNull { it.id == phoneNav.selectedTaId } ?: current ?: companions.firstOrNull()
    // Runs again whenever the companion list or the current id changes. It leaves the selection
    // alone while My Phone is chosen.
    LaunchedEffect(companions, current?.id) {
        if (phoneNav.selectedTaId == PhoneNavigationModel.MY_PHONE_ID) return@LaunchedEffect
        val bootTaId = resolvedTa?.id ?: 0L
        if (bootTaId > 0L) {
            // Resets when nothing was chosen yet (0) or the chosen id has left the list. For
            // example, if id 9 is deleted and the list is [5, 7], the selection moves to the
            // fallback resolved above.
            val shouldInitialize = phoneNav.selectedTaId == 0L || companions.none { it.id == phoneNav.selectedTaId }
            if (shouldInitialize) {
                phoneNav.selectTa(bootTaId)
                phoneNav.ensureSelected(bootTaId)
            }
        }
    }
    // -1 is the user's own phone, positive ids are TA phones, 0 means no TA could be resolved.
    val taId = if (isMyPhoneSelected) PhoneNavigationModel.MY_PHONE_ID else resolvedTa?.id ?: 0L
    // key plus remember(taId) build a fresh flow for each phone. taId 0 gets a constant empty
    // list, so no query runs for an unresolved phone. My Phone (-1) is still queried here and for
    // album photos.
    val articles by key(taId) {
        remember(taId) {
            if (taId != 0L) c.db.world().observeArticles(taId) else flowOf(emptyList<WorldArticleEntity>())
        }.collectAsStateWithLifecycle(emptyList())
    }
    val albumPhotos by key(taId) {
        remember(taId) {
            if (taId != 0L) c.worldAlbum.observePhotos(taId) else flowOf(emptyList<WorldAlbumPhotoEntity>())
        }.collectAsStateWithLifecycle(emptyList())
    }
    // Unlike articles and photos, wake activities are only observed for positive companion ids.
    val wakeActivities by key(taId) {
        remember(taId) {
            if (taId > 0L) c.db.wakeActivities().observe(taId) else flowOf(emptyList<WakeActivityEntity>())
        }.collectAsStateWithLifecycle(emptyList())
    }
    val diaries by remember { c.db.diary().observeAll() }.collectAsStateWithLifecycle(emptyList())
    val todos by remember { c.db.todos().observeAll() }.collectAsStateWithLifecycle(emptyList())
    // The Saver lets the chosen dates survive configuration and process recreation. The first
    // creation starts at today.
    val dates = rememberSaveable(saver = RecordCalendarState.Saver) {
        RecordCalendarState(Dates.today())
    }
    val storedRecordCalendarMode by remember { c.settings.todoCalendar }.collectAsStateWithLifecycle(null)
    // A local request overrides the stored mode so a toggle shows at once, before the settings
    // flow emits. null means follow the stored value.
    var requestedRecordCalendarMode by rememberSaveable { mutableStateOf<Boolean?>(null) }
    // Serializes setTodoCalendar calls so two quick toggles never write concurrently.
    val recordCalendarModeWrites = remember { Mutex() }
    // Rebuilt on every recomposition from the current dates and mode. Descendants receive it
    // through LocalRecordCalendar below.
    val recordCalendar = RecordCalendarController(
        dates = dates,
        calendar = requestedRecordCalendarMode ?: storedRecordCalendarMode,
        onMode = { simplified ->
            requestedRecordCalendarMode = simplified
            c.appScope.launch {
                // Launched on appScope so the write completes even if this tab leaves composition.
                recordCalendarModeWrites.withLock {
                    c.settings.setTodoCalendar(simplified)
                }
            }
        },
    )
    // Looks up the profile for this taId in the settings map, which is keyed by taId.toString().
    // The map is empty until settings load.
    val savedProfile = TaPhoneProfiles.forTa(settings?.taPhones.orEmpty(), taId)
    val scopedTodos = remember(todos, settings?.taPhones.orEmpty(), taId) {
        TaPhoneProfiles.filterTodos(todos, settings?.taPhones.orEmpty(), taId)
    }
    var customizing by remember { mutableStateOf(false) }
    // Keyed on taId and customizing, so closing the dialog or switching phones discards any
    // preview.
    var previewProfile by remember(taId, customizing) { mutableStateOf<TaPhoneProfile?>(null) }
    val profile = previewProfile?.takeIf { customizing } ?: savedProfile
    // Only positive companion phones get a battery anchor, and only once settings are loaded and
    // the anchor is still 0.
    LaunchedEffect(taId, settings != null, savedProfile.batteryAnchorAt) {
        if (taId > 0L && settings != null && savedProfile.batteryAnchorAt == 0L) {
            c.settings.update { stored ->
                val current = TaPhoneProfiles.forTa(stored.taPhones, taId)
                // Re-reads inside the update so that if another write already set the anchor, the
                // stored settings return unchanged and are not overwritten.
                if (current.batteryAnchorAt > 0L) return@update stored
                val now = System.currentTimeMillis()
                val zone = ZoneId.systemDefault()
                stored.copy(
                    taPhones = stored.taPhones + (
                        taId.toString() to TaPhoneBattery.ensureAnchored(current, now, zone, taId)
                        ),
                )
            }
        }
    }
    // Memoized so the summary is rebuilt only when one of these inputs changes.
    val summary = remember(
        resolvedTa,
        profile,
        articles,
        albumPhotos,
        diaries,
        scopedTodos,
        wakeActivities,
    ) {
        PhoneStateSummary.build(resolvedTa, profile, articles, albumPhotos, diaries, scopedTodos, wakeActivities)
    }
    var nowMs by remember { mutableStateOf(System.currentTimeMillis()) }
    // Ticks nowMs every 5 s while the page is shown. When shown turns false the effect restarts
    // and the loop does not run. The passcode keys force an immediate refresh right after
    // verification.
    LaunchedEffect(shown, taId, profile.passcodeVerified, profile.passcodeVerifiedAt) {
        nowMs = System.currentTimeMillis()
        while (shown) {
            delay(5_000)
            nowMs = System.currentTimeMillis()
        }
    }
    val activeApp = phoneNav.activeApp
    // Only companion phones can need a passcode. Expiry is noticed at most about five seconds late
    // because of the tick above.
    val needsPasscode = taId > 0L && profile.needsPasscodeEntryAt(nowMs)
    // My Phone follows only its own switch, and an unresolved phone (0) never locks. A companion
    // phone with the lock switch off still locks when access is blocked or its passcode has
    // lapsed.
    val effectiveLockScreenEnabled = when {
        taId == PhoneNavigationModel.MY_PHONE_ID -> profile.lockScreenEnabled
        taId <= 0L -> false
        profile.lockScreenEnabled || profile.isAccessBlocked || needsPasscode -> true
        else -> false
    }
    // My Phone uses taId == -1 and TA phones use their positive ids, so each destination keeps its own lock.
    val isLocked = (taId > 0L || taId == PhoneNavigationModel.MY_PHONE_ID) && phoneNav.isLocked(taId, effectiveLockScreenEnabled)
    // Once the passcode window has lapsed, lock the phone and clear the verified flag so the
    // passcode has to be entered again.
    LaunchedEffect(taId, profile.isAccessBlocked, needsPasscode) {
        // Runs again on each change of block or expiry state, so a lapse noticed by the tick locks
        // the phone straight away.
        if (taId > 0L && (profile.isAccessBlocked || needsPasscode)) {
            phoneNav.lock(taId)
            if (needsPasscode && profile.passcodeVerified) {
                c.settings.update { current ->
                    val fresh = TaPhoneProfiles.forTa(current.taPhones, taId)
                    // Checks the fresh stored profile, so a verification written in the meantime
                    // is kept rather than cleared.
                    if (!fresh.needsPasscodeEntryAt(System.currentTimeMillis()) || !fresh.passcodeVerified) {
                        current
                    } else {
                        current.copy(
                            taPhones = current.taPhones +
                                (taId.toString() to fresh.copy(passcodeVerified = false, passcodeVerifiedAt = 0L).normalized()),
                        )
                    }
                }
            }
        }
    }
    // Records a "phone_viewed" pair only for a shown, unlocked companion phone. The 3 × 60 000 =
    // 180 000 ms window limits repeats when unlocks or tab switches restart this effect.
    LaunchedEffect(shown, taId, isLocked) {
        if (shown && taId > 0L && !isLocked) c.worldActivity.recordPair(
            taId,
            "phone_viewed",
            "翻看了你的手机桌面",
            dedupWindowMs = 3 * 60_000L,
        )
    }
    // Immersive mode is on exactly while the page is shown and an app is open.
    LaunchedEffect(shown, activeApp) { onImmersiveChange(shown && activeApp != null) }
    // Resets immersive mode when the tab leaves composition so the host is not left in it.
    DisposableEffect(Unit) { onDispose { onImmersiveChange(false) } }

    BackHandler(shown && activeApp in setOf(PhoneApp.Diary, PhoneApp.Todo, PhoneApp.Music)) {
        phoneNav.closeApp()
    }

    CompositionLocalProvider(LocalRecordCalendar provides recordCalendar) {
        // Receives the effective profile, so a previewed wallpaper shows behind the content while
        // customizing.
        PhoneWallpaperLayer(profile, palette.dark, c.images) {
            Box(Modifier.fillMaxSize()) {
                // A change in phone, app or lock state animates: the incoming screen fades and
                // scales in from 0.96 over 220 ms, and the outgoing one fades and scales to 0.98
                // over 180 ms. Branches read screen, so outgoing content keeps its own phone id.
                AnimatedContent(
                    targetState = PhoneScreenKey(taId, activeApp, isLocked),
                    transitionSpec = {
                        (fadeIn(tween(220)) + scaleIn(tween(220), .96f)).togetherWith(
                            fadeOut(tween(180)) + scaleOut(tween(180), .98f),
                        )
                    },
                    label = "phoneContentTransition",
                ) { screen ->
                    when (screen.app) {
                        // key recreates DiaryTab state per phone. scopeCompanionId is null when
                        // the phone is unresolved (0).
                        PhoneApp.Diary -> key(screen.taId) {
                            DiaryTab(
                                bottomInset = immersiveBottomInset,
                                onOpenEntry = { id, secret, day -> onOpenDiaryEntry(id ?: 0L, secret, day) },
                                onBack = phoneNav::closeApp,
                                scopeCompanionId = screen.taId.takeIf { it > 0L || it == PhoneNavigationModel.MY_PHONE_ID },
                            )
                        }
                        // The title is fixed for My Phone. Otherwise it is the companion's trimmed
                        // name, or "TA" when blank, followed by the suffix.
                        PhoneApp.Todo -> key(screen.taId) {
                            TodoTab(
                                bottomInset = immersiveBottomInset,
                                onBack = phoneNav::closeApp,
                                filterTaId = screen.taId,
                                customTitle = if (screen.taId == PhoneNavigationModel.MY_PHONE_ID) "我的待办" else resolvedTa?.name?.trim().orEmpty().ifEmpty { "TA" } + "的待办",
                            )
                        }
                        // Renders nothing for an unresolved phone (0).
                        PhoneApp.Outside -> if (screen.taId > 0L || screen.taId == PhoneNavigationModel.MY_PHONE_ID) {
                            PhoneBrowserScreen(
                                ta = resolvedTa ?: current ?: companions.firstOrNull(),
                                isMyPhone = screen.taId == PhoneNavigationModel.MY_PHONE_ID,
                                articles = articles,
                                bottomInset = immersiveBottomInset,
                                onBack = phoneNav::closeApp,
                            )
                        }
                        // My Phone uses fixed values with creation time 0. A companion album also
                        // needs resolvedTa, and otherwise nothing renders.
                        PhoneApp.Album -> if (screen.taId == PhoneNavigationModel.MY_PHONE_ID) {
                            PhoneAlbumScreen(
                                taId = PhoneNavigationModel.MY_PHONE_ID,
                                taCreatedAt = 0L,
                                taName = "我",
                                isUserPhone = true,
                                bottomInset = immersiveBottomInset,
                                onBack = phoneNav::closeApp,
                            )
                        } else if (screen.taId > 0L && resolvedTa != null) {
                            PhoneAlbumScreen(
                                taId = resolvedTa.id,
                                taCreatedAt = resolvedTa.createdAt,
                                taName = resolvedTa.name.trim().ifEmpty { "TA" },
                                isUserPhone = false,
                                bottomInset = immersiveBottomInset,
                                onBack = phoneNav::closeApp,
                            )
                        }
                        // Shown for any phone id, so resolvedTa may be null here.
                        PhoneApp.Music -> {
                            val isMyPhone = screen.taId == PhoneNavigationModel.MY_PHONE_ID
                            PhoneMusicScreen(
                                ta = resolvedTa,
                                profile = profile,
                                isMyPhone = isMyPhone,
                                myLikedSongs = settings?.userLikedSongs.orEmpty(),
                                recentTogetherSongs = settings?.recentTogetherSongs.orEmpty(),
                                bottomInset = immersiveBottomInset,
                                onPlaySong = { title, artist -> c.appScope.launch { c.playPhoneSong(title, artist, isMyPhone, resolvedTa, settings) } },
                                onAddMySong = { title, artist, note -> c.appScope.launch { c.addMyLikedSong(title, artist, note) } },
                                onRemoveMySong = { title, artist -> c.appScope.launch { c.removeMyLikedSong(title, artist) } },
                                onBack = phoneNav::closeApp,
                            )
                        }
                        // Lists every companion's phone settings regardless of which phone is
                        // selected.
                        PhoneApp.Permissions -> MyPhonePermissionsScreen(
                            companions = companions,
                            taPhones = settings?.taPhones.orEmpty(),
                            bottomInset = immersiveBottomInset,
                            onSetLock = { enabled, pin -> c.appScope.launch { c.setLock(pin, enabled) } },
                            onRefresh = { c.appScope.launch { c.clearPhoneUnlocks(companions) } },
                            onBack = phoneNav::closeApp,
                        )
                        // With no app open, a locked phone shows the lock screen. An unlocked
                        // phone shows My Phone's home when taId is -1, and otherwise the companion
                        // home, which also covers unresolved 0. Passcode verification runs
                        // synchronously and unlocks on success.
                        null -> if (screen.locked) PhoneLockScreen(
                            ta = resolvedTa,
                            companions = companions,
                            isMyPhone = screen.taId == PhoneNavigationModel.MY_PHONE_ID,
                            userName = settings?.userName.orEmpty(),
                            userAvatar = effectiveUserAvatar,
                            profile = profile,
                            summary = summary,
                            bottomInset = bottomInset,
                            onSelectTa = phoneNav::selectTa,
                            onUnlock = { phoneNav.unlock(screen.taId) },
                            onVerifyPasscode = { code ->
                                c.verifyPasscode(screen, profile, code, resolvedTa, settings, nowMs)
                                    .also { ok -> if (ok) phoneNav.unlock(screen.taId) }
                            },
                            onOpenNotification = { phoneNav.openApp(it, screen.taId) },
                            onDismissNotification = { item -> if (screen.taId > 0L || screen.taId == PhoneNavigationModel.MY_PHONE_ID) c.appScope.launch { c.dismissPhoneNotification(screen, item) } },
                            onClearAllNotifications = {
                                if (screen.taId > 0L || screen.taId == PhoneNavigationModel.MY_PHONE_ID) {
                                    // The stamps are captured at tap time so later summary changes
                                    // do not alter what gets cleared.
                                    val stamps = summary.activeNotificationStamps
                                    c.appScope.launch { c.clearPhoneNotifications(screen, stamps) }
                                }
                            },
                            onCustomize = { customizing = true },
                        ) else if (screen.taId == PhoneNavigationModel.MY_PHONE_ID) MyPhoneHomeScreen(
                            userName = settings?.userName.orEmpty(),
                            avatarUri = effectiveUserAvatar,
                            signature = profile.signature,
                            companions = companions,
                            taPhones = settings?.taPhones.orEmpty(),
                            diaries = diaries,
                            todos = todos,
                            favoriteCount = settings?.userLikedSongs?.size ?: 0,
                            albumPhotoCount = albumPhotos.size,
                            worldArticleCount = remember(articles) { articles.count { it.space == "outside" } },
                            bottomInset = bottomInset,
                            onSelectTa = phoneNav::selectTa,
                            onOpenApp = { phoneNav.openApp(it, PhoneNavigationModel.MY_PHONE_ID) },
                            onLock = {
                                if (!profile.lockScreenEnabled) {
                                    // Persists the lock switch only if it is off. Locking in the
                                    // navigation model happens immediately either way.
                                    c.appScope.launch { c.enableLockScreen(PhoneNavigationModel.MY_PHONE_ID) }
                                }
                                phoneNav.lock(PhoneNavigationModel.MY_PHONE_ID)
                            },
                            onCustomize = { customizing = true },
                            onProfileChange = { updated -> c.appScope.launch { c.updateProfile(updated) } },
                        ) else PhoneHomeScreen(
                            ta = resolvedTa,
                            companions = companions,
                            userName = settings?.userName.orEmpty(),
                            userAvatar = effectiveUserAvatar,
                            profile = profile,
                            summary = summary,
                            bottomInset = bottomInset,
                            onSelectTa = phoneNav::selectTa,
                            onOpenApp = { phoneNav.openApp(it, screen.taId) },
                            onLock = {
                                if (!profile.lockScreenEnabled) {
                                    // Same as My Phone: persist the switch when off, then lock
                                    // this phone id at once.
                                    c.appScope.launch { c.enableLockScreen(screen.taId) }
                                }
                                phoneNav.lock(screen.taId)
                            },
                            onCustomize = { customizing = true },
                            onProfileChange = { updated -> if (screen.taId > 0L) c.appScope.launch { c.updateProfile(screen.taId, updated) } },
                        )
                    }
                }
                // The dialog starts from savedProfile, not the preview, so each edit rebuilds the
                // preview from saved values. Dismissing drops the preview and closes the dialog.
                // With My Phone selected, resolvedTa is null, so the id falls back to MY_PHONE_ID.
                if (customizing && (resolvedTa != null || isMyPhoneSelected)) {
                    PhoneCustomizeDialog(
                        taId = resolvedTa?.id ?: PhoneNavigationModel.MY_PHONE_ID,
                        taName = if (isMyPhoneSelected) "我" else resolvedTa?.name?.trim().orEmpty().ifEmpty { "TA" },
                        profile = savedProfile,
                        onPreview = { wallpaperUri, theme, signature ->
                            previewProfile = savedProfile.copy(
                                wallpaper = wallpaperUri,
                                signature = signature,
                                themeIndex = theme,
                            )
                        },
                        onDismiss = { previewProfile = null; customizing = false },
                    )
                }
            }
        }
    }
}
