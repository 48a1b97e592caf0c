package com.ixlavio.cleos

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import java.io.File
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/**
 * Starts MainActivity as the launcher does and closes the update prompt it opens at start (the release-folder
 * stand-in lists a newer build). The check runs first, so whether the prompt comes is known before the wait.
 */
fun ComposeTestRule.launchMain(app: CleosApp, extras: Intent.() -> Unit = {}): ActivityScenario<MainActivity> {
    runBlocking { app.container.updates.check() }
    return ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).apply(extras)).also {
        if (app.container.updates.available.value != null) {
            waitUntil(20_000) { onAllNodesWithText("忽略").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("忽略").performClick()
        }
    }
}

/** Answers the picker the activity started last with [file], as the system's document or photo picker does. */
fun ActivityScenario<MainActivity>.answerPicker(file: File) {
    onActivity {
        val asked = shadowOf(it).nextStartedActivityForResult
        shadowOf(it).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }
}

/** What has the click label [label] (Home's tiles, the phone's switcher: what they show is not their label). */
fun hasClickLabel(label: String) = SemanticsMatcher(label) { it.config.getOrElseNullable(SemanticsActions.OnClick) { null }?.label == label }
