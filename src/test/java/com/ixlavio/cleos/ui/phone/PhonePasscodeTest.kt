package com.ixlavio.cleos.ui.phone

import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import com.ixlavio.cleos.CleosApp
import com.ixlavio.cleos.data.TaPhoneProfile
import com.ixlavio.cleos.data.TaPhoneProfiles
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PhonePasscodeTest {
    private val c = ApplicationProvider.getApplicationContext<CleosApp>().container

    @Test
    fun wrongPasscodeKeepsThePhoneLockedAndTheRightOneOpensIt() = runBlocking {
        val ta = c.companions.ensure().single()
        val profile = TaPhoneProfile().grantAccess("2468")
        c.settings.update { it.copy(taPhones = it.taPhones + (ta.id.toString() to profile)) }
        val nav = PhoneNavigationModel(SavedStateHandle())
        val screen = PhoneScreenKey(ta.id, null, true)
        // What PhoneTab does with the answer.
        suspend fun submit(code: String) =
            c.verifyPasscode(screen, profile, code, ta, c.settings.current(), System.currentTimeMillis())
                .also { ok -> if (ok) nav.unlock(screen.taId) }

        assertFalse(submit("1357"))
        assertTrue(nav.isLocked(ta.id, lockEnabled = true))
        assertFalse(TaPhoneProfiles.forTa(c.settings.current().taPhones, ta.id).passcodeVerified)

        assertTrue(submit("2468"))
        assertFalse(nav.isLocked(ta.id, lockEnabled = true))
        assertTrue(TaPhoneProfiles.forTa(c.settings.current().taPhones, ta.id).passcodeVerified)
    }
}
