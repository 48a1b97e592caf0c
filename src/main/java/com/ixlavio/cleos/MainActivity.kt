package com.ixlavio.cleos

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixlavio.cleos.data.SubscriptionRules
import com.ixlavio.cleos.ui.CleosNavHost
import com.ixlavio.cleos.ui.common.UpdatePrompt
import com.ixlavio.cleos.ui.theme.CleosTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    val container: AppContainer get() = (application as CleosApp).container

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // A cold-start focus tap is followed before the content is set, ahead of the
        // `focus.reconcile()` launched in `onResume`. Every other launch intent is followed by
        // the deferred `follow(intent)` below.
        val focusTap = intent?.getBooleanExtra("open_focus", false) == true
        if (focusTap) follow(intent) // set the session before content attaches
        setContent {
            // Null until the settings flow first emits, so no UI is drawn before that.
            val settings by container.settings.settings.collectAsStateWithLifecycle(null)
            settings?.let { s ->
                CleosTheme(s, container.images) {
                    CleosNavHost()
                    UpdatePrompt(container)
                }
                // Once the UI is up, check for a newer build after a short delay.
                LaunchedEffect(Unit) {
                    delay(1_500)
                    container.updates.check()
                }
                // On Android 13+ notifications need a runtime grant.
                AskForNotifications(container, s)
            }
        }
        // A cold start from an alert or widget tap arrives as the launching intent: follow it now.
        if (savedInstanceState == null && !focusTap) follow(intent)
    }

    /** A tap on a notification or widget while the app was already running. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the intent that getIntent returns, so later reads and the removeExtra in follow
        // act on this tap rather than on the launching intent.
        setIntent(intent)
        follow(intent)
    }

    private fun follow(intent: Intent?) {
        // A redeem-code deep link opens the subscription screen with the code queued.
        SubscriptionRules.parseRedeemDeepLink(intent?.dataString)?.let { code ->
            container.subscription.queueRedeemCode(code)
            container.opening.value = Opening.Subscription(code)
            // A redeem link is handled alone, and the extras below are not checked.
            return
        }
        // -1 marks a missing extra. Only positive ids open a screen below.
        val conversation = intent?.getLongExtra("conversation", -1L) ?: -1L
        val letter = intent?.getLongExtra("letter", -1L) ?: -1L
        // Branches are tried in order and the first match wins, so an incoming invitation outranks
        // call, focus, conversation and letter extras.
        when {
            intent?.getStringExtra("incoming_invitation") != null ->
                container.incomingCalls.open(
                    requireNotNull(intent.getStringExtra("incoming_invitation")),
                    intent.getBooleanExtra("answer_incoming", false),
                )
            intent?.getBooleanExtra("open_call", false) == true -> container.showCall()
            // Surface the focus session. The extra is consumed so it isn't applied again.
            intent?.getBooleanExtra("open_focus", false) == true -> {
                intent.removeExtra("open_focus")
                container.opening.value = Opening.Focus()
            }
            conversation > 0 -> container.openConversation(conversation)
            letter > 0 -> container.openLetter(letter)
        }
    }

    override fun onStart() {
        super.onStart()
        container.setVisible(true)
        container.companionHub.onAppForegroundChanged(true)
    }

    override fun onStop() {
        container.setVisible(false)
        container.companionHub.onAppForegroundChanged(false)
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        NowPlayingListener.requestRebindIfNeeded(this)
        container.music.refresh()
        container.listenTogetherMonitor.onAppResumed()
        container.letters.tick()
        // Reconcile the focus session state.
        container.appScope.launch { container.focus.reconcile() }
    }
}
