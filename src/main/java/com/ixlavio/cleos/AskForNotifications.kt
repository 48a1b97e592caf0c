@file:JvmName("MainActivityKt")

package com.ixlavio.cleos

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixlavio.cleos.data.AppSettings

@Composable
internal fun AskForNotifications(container: AppContainer, settings: AppSettings) {
    if (Build.VERSION.SDK_INT < 33) return // no permission needed before Android 13
    val wants by container.later.wantsNotifications.collectAsStateWithLifecycle()
    // The result is ignored, and the grant is checked again through notifier.allowed().
    val request = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    LaunchedEffect(wants, settings.notificationsAsked) {
        if (wants && !settings.notificationsAsked && !container.notifier.allowed()) {
            // The flag is stored before the request, so once it is set the dialog is not requested
            // again, whatever the user answers.
            container.settings.update { it.copy(notificationsAsked = true) }
            request.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
