package com.ixlavio.cleos

import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.SystemClock
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.ixlavio.cleos.ai.MusicApps
import com.ixlavio.cleos.ai.PhoneMusic
import com.ixlavio.cleos.companion.NotificationPerceptionHub
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Notification listener that tracks which music players currently show a playback notification.
 * Only package names are recorded; titles, text and art are never read here. Every posted
 * notification is also forwarded to the companion's perception hub.
 */
class NowPlayingListener : NotificationListenerService() {

    /**
     * Reconcile before bumping, so observers woken by the revision already see the rebuilt set;
     * events posted while unbound were never delivered.
     */
    override fun onListenerConnected() {
        // The companion hub hands the perception hub its context and config.
        (application as CleosApp).container.companionHub
        _bound.value = true
        syncFromActiveNotifications()
        bumpRevision()
    }

    override fun onListenerDisconnected() {
        _bound.value = false
        // No events arrive while unbound, so a kept set could list players that have since
        // stopped.
        _activeMusicPackages.value = emptySet()
        bumpRevision()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        // Keep the perception hub fed with notification events.
        runCatching { NotificationPerceptionHub.onPosted(sbn) }
        // The hub call above runs before any filtering, so it also sees null and untracked
        // notifications; a hub failure cannot stop tracking.
        val pkg = sbn?.packageName ?: return
        if (!tracksPackage(pkg)) return
        if (!isPlaybackNotification(sbn)) return
        recentlyRemoved.remove(pkg) // a resumed session supersedes any stale removal mark
        // Skip the reassignment when the package is already present; the revision below is still
        // bumped.
        if (pkg !in _activeMusicPackages.value) {
            _activeMusicPackages.value = _activeMusicPackages.value + pkg
        }
        bumpRevision()
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?) {
        val pkg = sbn?.packageName ?: return
        if (!tracksPackage(pkg)) return
        if (!isPlaybackNotification(sbn)) return
        // Re-derive from the live set; fall back to a plain remove if the read fails.
        val rederived = snapshotMusicPackages()
        // A player can show more than one playback notification. If it posts two and removes one,
        // the live read still lists it and it stays active.
        _activeMusicPackages.value = rederived ?: (_activeMusicPackages.value - pkg)
        // Mark a removal only when no playback notification from the package remains.
        if (pkg !in _activeMusicPackages.value) {
            recentlyRemoved[pkg] = SystemClock.elapsedRealtime()
        }
        bumpRevision()
    }

    /** Reconcile the active set with the system's real active notifications — runs on bind, where
     *  missed delta events can't be trusted. */
    private fun syncFromActiveNotifications() {
        // When the live set cannot be read, the current set and removal marks are kept as they
        // are.
        val snapshot = snapshotMusicPackages() ?: return
        _activeMusicPackages.value = snapshot
        snapshot.forEach { recentlyRemoved.remove(it) }
    }

    /** The set of tracked packages that currently hold a playback notification, or null when the
     *  active notifications can't be read. */
    private fun snapshotMusicPackages(): Set<String>? = runCatching {
        // Any failure yields null rather than an empty set, so callers can tell "unreadable" from
        // "nothing playing".
        activeNotifications.orEmpty()
            .filter { tracksPackage(it.packageName) && isPlaybackNotification(it) }
            .map { it.packageName }
            .toSet()
    }.getOrNull()

    /** Which packages feed Now Playing: music/video apps, plus the test player in debuggable
     *  builds so the pipeline can be exercised on an emulator. */
    private fun tracksPackage(pkg: String?): Boolean =
        !pkg.isNullOrBlank() && (MusicApps.counts(pkg) || (trying && pkg == TEST_PLAYER))

    companion object {
        // Tracked only when trying is true.
        private const val TEST_PLAYER = "com.ixlavio.testplayer"

        private val _bound = MutableStateFlow(false)
        private val _activeMusicPackages = MutableStateFlow<Set<String>>(emptySet())
        private val _revisions = MutableStateFlow(0L)

        /** Elapsed-realtime of the most recent removal for [packageName] that has not since come
         *  back as an active session, or null. */
        fun recentlyRemovedAt(packageName: String): Long? = recentlyRemoved[packageName]

        /** Forgets the removal mark once a fresh arrival has been handled. */
        fun clearRemovedMark(packageName: String) {
            recentlyRemoved.remove(packageName)
        }

        /** True while the listener is bound by the system. */
        val bound = _bound.asStateFlow()

        /** Best-effort: ask Android to rebind this listener when it is not bound and phone music
         *  access is allowed. Failures are swallowed. */
        fun requestRebindIfNeeded(context: Context) {
            // Nothing to do while already bound or when phone music access is not allowed.
            if (bound.value || !PhoneMusic.allowed(context)) return
            runCatching {
                requestRebind(ComponentName(context, NowPlayingListener::class.java))
            }
        }

        val activeMusicPackages = _activeMusicPackages.asStateFlow()
        // Bumped on connect, disconnect and every tracked playback post or removal, so observers see
        // the disappearance of a now-playing notification too — the set above doesn't always change.
        val revisions = _revisions.asStateFlow()

        /**
         * Whether a notification is real playback (media) rather than an ordinary one: it carries a
         * media session, has `Notification.CATEGORY_TRANSPORT`, is ongoing, or belongs to a
         * foreground service (a persistent player). Plain dismissible ones are rejected.
         */
        internal fun isPlaybackNotification(sbn: StatusBarNotification): Boolean {
            val n = sbn.notification ?: return false
            @Suppress("DEPRECATION")
            val hasMediaSession = runCatching {
                // A failed extras read counts as no media session.
                n.extras != null && n.extras.containsKey(Notification.EXTRA_MEDIA_SESSION)
            }.getOrDefault(false)
            if (hasMediaSession) return true
            if (n.category == Notification.CATEGORY_TRANSPORT) return true
            // Any one of these checks is enough; the foreground-service flag is the last fallback.
            if (sbn.isOngoing) return true // ongoing = a persistent "player" card; plain ones dismiss
            return (n.flags and Notification.FLAG_FOREGROUND_SERVICE) != 0
        }

        /** Package → last-removed elapsed-realtime. */
        private val recentlyRemoved = ConcurrentHashMap<String, Long>()

        private fun bumpRevision() {
            // Each bump yields a new value, so a StateFlow collector is notified even when the set
            // itself is unchanged.
            _revisions.value = _revisions.value + 1L
        }
    }

    /** True in a debuggable build — the only case where the test player is tracked. */
    private val trying: Boolean by lazy { (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0 }
}
