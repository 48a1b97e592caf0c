/*
 * Shows a modal dialog about an available update, driven by the update flow on the app container;
 * nothing is drawn while that flow holds null. The main button gets a release URL inside a
 * coroutine, opens it with an ACTION_VIEW intent and then dismisses the update; if that fails, the
 * dialog stays open with an error line. While the launch is in progress, a per-version opening
 * flag disables all three buttons and blocks dismissal from outside the dialog. That flag and the
 * error text both reset whenever the offered version changes.
 */
package com.ixlavio.cleos.ui.common

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.Releases
import com.ixlavio.cleos.glass.GlassButton
import com.ixlavio.cleos.glass.GlassShape
import com.ixlavio.cleos.glass.GlassSurface
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.glass.LocalWallpaperBackdrop
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun UpdatePrompt(c: AppContainer) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so
    // updates published in the background appear on return.
    val info by c.updates.available.collectAsStateWithLifecycle()
    // Returning early draws no dialog, so once dismiss sets the flow back to null, the next
    // recomposition removes the dialog.
    val update = info ?: return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val palette = LocalGlassPalette.current
    // Keyed on the version, so a newer update that arrives while the dialog is shown starts with
    // opening false and no leftover error.
    var opening by remember(update.version) { mutableStateOf(false) }
    var error by remember(update.version) { mutableStateOf<String?>(null) }

    // Back presses and taps outside the dialog are ignored during a launch, matching the disabled
    // buttons.
    Dialog(onDismissRequest = { if (!opening) c.updates.dismiss() }) {
        GlassSurface(Modifier.fillMaxWidth(), shape = GlassShape.Rounded(28.dp), contentPadding = PaddingValues(22.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
                Text(
                    "发现新版本 ${update.version}",
                    color = palette.content,
                    fontSize = 21.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // Blank notes fall back to fixed text. The 300dp cap with its own scroll keeps
                // long notes from pushing the buttons off screen.
                Text(
                    update.notes.ifBlank { "有新版本可用，可以去蓝奏云查看更新。" },
                    modifier = Modifier
                        .heightIn(max = 300.dp)
                        .verticalScroll(rememberScrollState()),
                    color = palette.contentSecondary,
                    fontSize = 14.sp,
                    lineHeight = 22.sp,
                )
                Text(
                    "新版本更新直接安装新版APK、覆盖安装，保留聊天记录等数据。卸载会清除本机的聊天记录等数据。",
                    color = palette.contentSecondary,
                    fontSize = 12.sp,
                )
                val backdrop = LocalWallpaperBackdrop.current
                GlassButton(
                    onClick = {
                        opening = true
                        scope.launch {
                            try {
                                // Any exception from resolving the URL falls through to the
                                // generic catch below and becomes the on-screen error.
                                val url = Releases.reachableUrl()
                                // Copy the extract code to the clipboard for manual paste (a no-op while it's unset).
                                val accessCode = ""
                                if (accessCode.isNotBlank()) {
                                    context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("提取码", accessCode))
                                }
                                // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the
                                // context is not an Activity. A missing browser throws, which is
                                // caught below.
                                context.startActivity(
                                    Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                )
                                // Dismissal happens only after the launch succeeds, so a failure
                                // keeps the dialog open to show the error.
                                c.updates.dismiss()
                            } catch (e: CancellationException) {
                                // Cancellation is rethrown so that the scope ending is not
                                // reported to the user as a failed launch.
                                throw e
                            } catch (e: Exception) {
                                error = "没能打开浏览器，请手动访问 https://pc.woozooo.com/mydisk.php。"
                            } finally {
                                // Runs on success, failure and cancellation alike, so the buttons
                                // always re-enable and a retry is possible.
                                opening = false
                            }
                        }
                    },
                    backdrop = backdrop,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !opening,
                ) { Text(if (opening) "正在打开…" else "去蓝奏云更新", color = palette.content) }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    GlassButton(
                        onClick = { c.updates.dismiss() },
                        backdrop = LocalWallpaperBackdrop.current,
                        enabled = !opening,
                    ) { Text("取消") }
                    // Differs from the cancel button only in passing true to dismiss.
                    GlassButton(
                        onClick = { c.updates.dismiss(true) },
                        backdrop = LocalWallpaperBackdrop.current,
                        enabled = !opening,
                    ) { Text("忽略", color = LocalGlassPalette.current.contentSecondary) }
                }
                // Shown only after a failed launch. A retry does not clear it; only a change of
                // version does, through the remember key.
                error?.let {
                    Text(
                        it,
                        color = palette.error,
                        fontSize = 12.sp,
                    )
                }
            }
        }
    }
}
