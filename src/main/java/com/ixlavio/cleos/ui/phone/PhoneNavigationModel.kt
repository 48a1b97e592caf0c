package com.ixlavio.cleos.ui.phone

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel

/**
 * Shared navigation state for the phone UI.
 *
 * The selected TA and the active app are mirrored into [SavedStateHandle];
 * the app is stored by its enum name.
 *
 * [unlockedIds] is a plain [mutableStateOf] and is not saved, so it resets on
 * process death. It holds per-TA unlocks independent of which TA is selected.
 */
class PhoneNavigationModel(private val handle: SavedStateHandle) : ViewModel() {

    companion object {
        /** Sentinel TA id for the virtual "My Phone" entry. */
        const val MY_PHONE_ID = -1L

        private const val KEY_SELECTED_TA = "phone_selected_ta"
        private const val KEY_ACTIVE_APP  = "phone_active_app"
    }

    // --- Selected TA (virtual MY_PHONE_ID or real TA id) --------------------
    // 0L = not yet initialised
    private val selectedIdState =
        mutableStateOf(handle.get<Long>(KEY_SELECTED_TA) ?: 0L)

    // --- Lock/Unlock per-TA (plain state - not saved to SavedStateHandle) ---
    // Stores TA ids that the user has explicitly unlocked this session.
    // Cleared on process death.
    private val unlockedIdsState = mutableStateOf<Set<Long>>(emptySet())

    /**
     * This only fills the 0L "not initialised" slot, so a selection restored from the handle is
     * kept.
     */
    fun ensureSelected(defaultId: Long) {
        // Accept both real TA ids (> 0) and the MY_PHONE_ID sentinel (-1).
        if (selectedIdState.value == 0L && (defaultId > 0 || defaultId == MY_PHONE_ID))
            setSelectedTa(defaultId)
    }

    fun selectTa(id: Long) {
        // Reselecting the current TA does nothing, so an open app stays open; only a real change
        // clears it.
        if ((id > 0 || id == MY_PHONE_ID) && selectedIdState.value != id) {
            setSelectedTa(id)
            setActiveApp(null) // Close popup on TA change
        }
    }

    // --- App / panel open-close --------------------------------------------
    private val activeAppState = mutableStateOf(
        handle.get<String>(KEY_ACTIVE_APP)?.let { name -> PhoneApp.entries.firstOrNull { it.name == name } }
    )

    /** Open [app], selecting [taId] if it is a valid TA id. */
    fun openApp(app: PhoneApp, taId: Long) {
        // An invalid taId (0 or another negative) keeps the current selection, but the app still
        // opens.
        if (taId > 0 || taId == MY_PHONE_ID) {
            setSelectedTa(taId)
            // Opening an app on a TA also unlocks that TA.
            unlock(taId)
        }
        setActiveApp(app)
    }

    fun closeApp() {
        setActiveApp(null)
    }

    val activeApp: PhoneApp? get() = activeAppState.value

    /** Mark [taId] as unlocked for this session. */
    fun unlock(taId: Long) {
        if (taId > 0 || taId == MY_PHONE_ID)
            // A new set is assigned rather than mutated so the state change is observed; adding an
            // id already present changes nothing.
            unlockedIdsState.value = unlockedIdsState.value + taId
    }

    /** Re-lock [taId]. */
    fun lock(taId: Long) {
        if (taId > 0 || taId == MY_PHONE_ID)
            unlockedIdsState.value = unlockedIdsState.value - taId
        // Close any open popup.
        setActiveApp(null)
    }

    fun isLocked(taId: Long, lockEnabled: Boolean): Boolean {
        if (!lockEnabled) return false
        // The My Phone (MY_PHONE_ID) slot uses the same logic as real TAs.
        if (taId <= 0 && taId != MY_PHONE_ID) return false
        // isUnlocked is read first, but an open app still wins: while activeApp is non-null, every
        // valid TA reports unlocked.
        val isUnlocked = taId in unlockedIdsState.value
        // While any popup is open, treat as unlocked.
        if (activeAppState.value != null) return false
        return !isUnlocked
    }

    val selectedTaId: Long get() = selectedIdState.value
    val unlockedIds: Set<Long> get() = unlockedIdsState.value

    // --- Private ------------------------------------------------------------

    private fun setSelectedTa(id: Long) {
        selectedIdState.value = id
        handle[KEY_SELECTED_TA] = id
    }

    private fun setActiveApp(app: PhoneApp?) {
        activeAppState.value = app
        // The enum name is saved, and on restore an unknown name yields no open app.
        if (app == null) handle.remove<String>(KEY_ACTIVE_APP)
        else handle[KEY_ACTIVE_APP] = app.name
    }
}
