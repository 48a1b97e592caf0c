/*
 * Builds the app's navigation graph and the overlays drawn on top of it. It collects the call,
 * group-call, minimized-session and opening flows from the app container. One effect turns each
 * opening request into a navigation step, and another pushes or pops the call route so the back
 * stack follows the call state. The NavHost maps each typed route to its screen and wires the
 * screen callbacks through go and back, which act only while the current entry is resumed. Above
 * the host sit the minimized group-call pill, the incoming-call prompt and the in-app island.
 */
package com.ixlavio.cleos.ui

import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute

import com.ixlavio.cleos.Opening
import com.ixlavio.cleos.ai.CallPhase
import com.ixlavio.cleos.ui.call.CallScreen
import com.ixlavio.cleos.ui.call.GroupCallOngoing
import com.ixlavio.cleos.ui.call.IncomingCallPrompt
import com.ixlavio.cleos.ui.chat.ConversationsScreen
import com.ixlavio.cleos.ui.chat.GroupChatScreen
import com.ixlavio.cleos.ui.chat.SearchScreen
import com.ixlavio.cleos.ui.common.InAppDynamicIslandHost
import com.ixlavio.cleos.ui.common.appContainer
import com.ixlavio.cleos.ui.diary.DiaryEditorScreen
import com.ixlavio.cleos.ui.diary.ImageViewerScreen
import com.ixlavio.cleos.ui.favorites.FavoriteScreen
import com.ixlavio.cleos.ui.favorites.FavoritesScreen
import com.ixlavio.cleos.ui.feed.FeedScreen
import com.ixlavio.cleos.ui.focus.FocusScreen
import com.ixlavio.cleos.ui.lab.GlassLabScreen
import com.ixlavio.cleos.ui.letters.LetterScreen
import com.ixlavio.cleos.ui.letters.LettersScreen
import com.ixlavio.cleos.ui.memory.MemoryChangesScreen
import com.ixlavio.cleos.ui.memory.MemoryEditScreen
import com.ixlavio.cleos.ui.memory.MemoryScreen
import com.ixlavio.cleos.ui.settings.BubbleLabScreen
import com.ixlavio.cleos.ui.settings.LoreEditScreen
import com.ixlavio.cleos.ui.settings.LoreScreen
import com.ixlavio.cleos.ui.settings.McpEditScreen
import com.ixlavio.cleos.ui.settings.PersonaScreen
import com.ixlavio.cleos.ui.settings.SettingsPage
import com.ixlavio.cleos.ui.settings.SettingsScreen

/** The app's screens, with fade transitions between them. */
@Composable
fun CleosNavHost() {
    val nav = rememberNavController()
    val c = appContainer()

    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so these
    // values only update while the UI is visible.
    val call by c.calls.state.collectAsStateWithLifecycle()
    val groupCall by c.groupCalls.state.collectAsStateWithLifecycle()
    val minimizedSession by c.minimizedGroupCall.collectAsStateWithLifecycle()
    // The minimized session counts only if it matches the live group call's session. A minimized
    // value left over from an earlier call does not hide a new one.
    val groupCallMinimized = groupCall != null && minimizedSession == groupCall?.session

    // In-app navigation requests from AppContainer.opening.
    val opening by c.opening.collectAsStateWithLifecycle()
    // Keyed on opening, so the effect runs again each time a new request is set. Most branches
    // then reset opening to null, which reruns the effect into the null branch.
    LaunchedEffect(opening) {
        when (val o = opening) {
            is Opening.Letter -> {
                c.minimizeGroupCall()
                // Popping to MainRoute without removing it drops every screen above Main. The
                // letter then sits directly on Main, and back from it returns there.
                nav.popBackStack(MainRoute, inclusive = false)
                nav.navigate(LetterRoute(o.id))
                c.opening.value = null
            }
            is Opening.Focus -> {
                // launchSingleTop keeps a second FocusRoute from being stacked when Focus is
                // already on top. This branch is the only one that leaves a group call
                // unminimized.
                nav.navigate(FocusRoute(o.taskId)) { launchSingleTop = true }
                c.opening.value = null
            }
            is Opening.Diary -> {
                c.minimizeGroupCall()
                nav.navigate(DiaryRoute(o.id))
                c.opening.value = null
            }
            is Opening.Subscription -> {
                c.minimizeGroupCall()
                // The string becomes the settings page name, which SettingsPage.of resolves when
                // the settings screen is built.
                nav.navigate(SettingsRoute("Subscription")) {
                    launchSingleTop = true
                }
                c.opening.value = null
            }
            is Opening.Chat -> {
                c.minimizeGroupCall()
                nav.popBackStack(MainRoute, inclusive = false)
            }
            null -> Unit
        }
    }

    // Calls are modal: while one is active and not minimized, bring up
    // CallScreen on top of the current screen; otherwise pop back off it.
    val calling = if (groupCall != null) {
        // For a group call, the call screen stays up only while the call is not minimized and no
        // hang-up has been asked for. The != true check treats false and null alike.
        !groupCallMinimized && groupCall?.hangUpRequested != true
    } else {
        call != null
    }
    val entry by nav.currentBackStackEntryAsState()
    // Keyed on entry as well as calling, so the check also reruns after every navigation. For
    // example, if calling turns true while a letter is open, CallRoute is pushed over it. Once the
    // call is minimized, calling turns false while CallRoute is on top, and the pop returns to the
    // letter.
    LaunchedEffect(calling, entry) {
        // Before the back stack has its first entry, there is nothing to compare yet, so the
        // effect ends early.
        val here = entry ?: return@LaunchedEffect
        val onCall = here.destination.hasRoute(CallRoute::class)
        if (calling && !onCall) {
            if (groupCall != null) {
                c.toolDiagnostics.record("event=group_call_ui route=group_call result=opening_page")
            }
            nav.navigate(CallRoute) { launchSingleTop = true }
        } else if (!calling && onCall) {
            if (groupCall != null) {
                c.toolDiagnostics.record("event=group_call_ui route=group_call result=leaving_page")
            }
            // This removes only the top entry, which the onCall check has just shown to be
            // CallRoute.
            nav.popBackStack()
        }
    }

    // A null phase makes the let yield null, which is not true, so the pill also stays hidden when
    // no phase is known.
    val showOngoing = groupCallMinimized && groupCall?.phase?.let { it != CallPhase.Ended } == true

    // Box draws its children in order, so each overlay after the NavHost is drawn above the
    // screens.
    Box(Modifier.fillMaxSize()) {
        // Screens fade in over 220 ms and out over 180 ms, for both pushes and pops. The outgoing
        // screen therefore clears slightly before the new one is fully shown.
        NavHost(
            navController = nav,
            startDestination = MainRoute,
            modifier = Modifier.fillMaxSize(),
            enterTransition = { fadeIn(tween(220)) },
            exitTransition = { fadeOut(tween(180)) },
            popEnterTransition = { fadeIn(tween(220)) },
            popExitTransition = { fadeOut(tween(180)) },
        ) {
            composable<MainRoute> {
                // A Focus deep link shows a blank frame to kill the Main→Focus flash.
                val focusDeepLink = remember { mutableStateOf(opening is Opening.Focus) }
                // The effect runs after the first composition and again whenever opening or entry
                // changes, each time setting the flag to false. The blank frame therefore lasts
                // only until that first pass, while the Focus navigation takes over.
                LaunchedEffect(opening, entry) { focusDeepLink.value = false }
                if (!focusDeepLink.value) MainScreen(
                    onOpenSettings = { nav.go(SettingsRoute()) },
                    onOpenSettingsPage = { nav.go(SettingsRoute(it.name)) },
                    onOpenConversations = { nav.go(ConversationsRoute) },
                    onOpenFeed = { nav.go(FeedRoute) },
                    onOpenDiaryEntry = { id, secret, day ->
                        nav.go(DiaryRoute(id, secret, day))
                    },
                    onOpenImage = { nav.go(ImageRoute(it)) },
                    onOpenLetters = { nav.go(LettersRoute) },
                    onOpenMemory = { nav.go(MemoryRoute) },
                    onOpenFavorites = { nav.go(FavoritesRoute) },
                )
            }
            composable<FocusRoute> {
                // toRoute decodes the typed route arguments stored in this back stack entry.
                val taskId = it.toRoute<FocusRoute>().taskId
                FocusScreen(taskId = taskId, onBack = nav::back)
            }
            composable<FeedRoute> {
                FeedScreen(onBack = nav::back, onOpenImage = { nav.go(ImageRoute(it)) })
            }
            composable<LettersRoute> {
                LettersScreen(onBack = nav::back, onOpenLetter = { nav.go(LetterRoute(it)) })
            }
            composable<LetterRoute> {
                val id = it.toRoute<LetterRoute>().id
                LetterScreen(id = id, onBack = nav::back)
            }
            composable<FavoritesRoute> {
                FavoritesScreen(onBack = nav::back, onOpenFavorite = { nav.go(FavoriteRoute(it)) })
            }
            composable<FavoriteRoute> {
                val id = it.toRoute<FavoriteRoute>().id
                FavoriteScreen(
                    id = id,
                    onBack = nav::back,
                    onOpenChat = { nav.popBackStack(MainRoute, inclusive = false) },
                    onOpenImage = { nav.go(ImageRoute(it)) },
                )
            }
            composable<MemoryRoute> {
                MemoryScreen(
                    onBack = nav::back,
                    onOpenFact = { nav.go(MemoryEditRoute(it)) },
                    onOpenSearch = { nav.go(SearchRoute) },
                    onOpenChanges = { nav.go(MemoryChangesRoute) },
                )
            }
            composable<MemoryChangesRoute> {
                MemoryChangesScreen(
                    onBack = nav::back,
                    onOpenFact = { nav.go(MemoryEditRoute(it)) },
                )
            }
            composable<MemoryEditRoute> {
                val id = it.toRoute<MemoryEditRoute>().id
                // After a delete, the stack pops all the way to Main, so neither the edit screen
                // nor the memory list stays open.
                MemoryEditScreen(id = id, onBack = nav::back, onDeleted = { nav.popBackStack(MainRoute, inclusive = false) })
            }
            composable<SettingsRoute> {
                val route = it.toRoute<SettingsRoute>()
                SettingsScreen(
                    page = SettingsPage.of(route.page),
                    onBack = nav::back,
                    onOpenLab = { nav.go(LabRoute) },
                    onOpenBubbleLab = { nav.go(BubbleLabRoute) },
                    onOpenMcp = { nav.go(McpEditRoute(it)) },
                    onOpenPersona = { nav.go(PersonaRoute(it)) },
                    onOpenLore = { nav.go(LoreRoute) },
                )
            }
            composable<PersonaRoute> {
                val companionId = it.toRoute<PersonaRoute>().companionId
                PersonaScreen(companionId = companionId, onBack = nav::back)
            }
            composable<LoreRoute> {
                LoreScreen(onBack = nav::back, onOpenEntry = { nav.go(LoreEditRoute(it)) })
            }
            composable<LoreEditRoute> {
                val id = it.toRoute<LoreEditRoute>().id
                LoreEditScreen(id = id, onBack = nav::back)
            }
            composable<LabRoute> { GlassLabScreen(onBack = nav::back) }
            composable<BubbleLabRoute> { BubbleLabScreen(onBack = nav::back) }
            composable<McpEditRoute> {
                val id = it.toRoute<McpEditRoute>().id
                McpEditScreen(id = id, onBack = nav::back)
            }
            composable<ConversationsRoute> {
                ConversationsScreen(
                    onBack = nav::back,
                    onSearch = { nav.go(SearchRoute) },
                    onGroup = { nav.go(GroupRoute(it)) },
                )
            }
            composable<GroupRoute> {
                val id = it.toRoute<GroupRoute>().id
                GroupChatScreen(groupId = id, onBack = nav::back, onOpenImage = { nav.go(ImageRoute(it)) })
            }
            composable<SearchRoute> {
                SearchScreen(onBack = nav::back, onOpenChat = { nav.popBackStack(MainRoute, inclusive = false) })
            }
            composable<DiaryRoute> {
                val route = it.toRoute<DiaryRoute>()
                DiaryEditorScreen(
                    id = route.id,
                    secret = route.secret,
                    initialDay = route.initialDay,
                    onBack = nav::back,
                    onOpenImage = { nav.go(ImageRoute(it)) },
                )
            }
            composable<ImageRoute> {
                val file = it.toRoute<ImageRoute>().file
                ImageViewerScreen(file = file, onBack = nav::back)
            }
            composable<CallRoute> {
                CallScreen(
                    onMinimizeGroup = c::minimizeGroupCall,
                )
            }
        }

        // Minimized group call still running: show the pill; tapping it
        // brings the call back.
        if (showOngoing) {
            // showOngoing requires groupCallMinimized, and that requires a non-null groupCall, so
            // this check holds here.
            val state = requireNotNull(groupCall)
            GroupCallOngoing(st = state, onOpen = c::showCall)
        }

        // Incoming-call prompt overlay: shows above whatever screen is open.
        IncomingCallPrompt()

        // The companion's in-app island: its pulses while the app is in the foreground.
        InAppDynamicIslandHost(c.companionHub.overlayController.eyeBanner)
    }
}

/** Pops a screen only while it is visible; ignores taps during a transition. */
private fun NavHostController.back() {
    // During a fade, the screen being shown is not yet RESUMED. A second quick back tap is
    // therefore dropped instead of popping two screens. With no current entry, nothing happens.
    if (this.currentBackStackEntry?.lifecycle?.currentState == Lifecycle.State.RESUMED) {
        this.popBackStack()
    }
}

/** Pushes a route only while the current screen is visible; ignores stacked taps. */
private fun NavHostController.go(route: Any) {
    // For example, two fast taps on Feed: the first pushes FeedRoute, and the second lands while
    // Feed is still fading in and not resumed, so it is ignored and only one Feed entry exists.
    if (this.currentBackStackEntry?.lifecycle?.currentState == Lifecycle.State.RESUMED) {
        this.navigate(route)
    }
}
