package com.ixlavio.cleos.companion

import android.accessibilityservice.AccessibilityService
import com.ixlavio.cleos.CleosApp
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.provider.Settings
import android.view.Display
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import kotlin.coroutines.resume
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The companion's eyes and hands on other apps, once the user turns it on in the accessibility
 * settings: the foreground app, the text of the screen (never of sensitive apps or password
 * fields), a screenshot (Android 11+), HOME / BACK / lock screen, and the top-most overlay layer.
 */
class AstraAccessibilityService : AccessibilityService() {

    override fun onServiceConnected() {
        (application as CleosApp).container.companionHub
        instance = this
        _connected.value = true
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event?.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val pkg = event.packageName?.toString()?.trim().orEmpty()
        if (pkg.isNotEmpty()) _foregroundPackage.value = pkg
    }

    override fun onInterrupt() {}

    override fun onDestroy() {
        if (instance === this) instance = null
        _connected.value = false
        super.onDestroy()
    }

    /** The visible text of the app in front, one node per line; null for a sensitive app. */
    fun readUiTree(maxChars: Int = 2_000): String? {
        val root = rootInActiveWindow ?: return ""
        val pkg = root.packageName?.toString().orEmpty()
        if (CompanionPrivacyGuard.isSensitivePackage(pkg)) return null
        val lines = mutableListOf<String>()
        fun walk(node: AccessibilityNodeInfo?, depth: Int) {
            if (node == null || depth > 40) return
            if (!node.isPassword) {
                val text = (node.text ?: node.contentDescription)?.toString()?.trim().orEmpty()
                if (text.isNotEmpty() && lines.lastOrNull() != text) lines += text
            }
            for (i in 0 until node.childCount) walk(node.getChild(i), depth + 1)
        }
        walk(root, 0)
        return "[${resolveAppLabel(this, pkg)}]\n" + lines.joinToString("\n").take(maxChars)
    }

    /**
     * A screenshot of the screen, or null before Android 11, when a sensitive app is in front or in
     * any window on screen (the last window event may come from the keyboard or an overlay), or
     * when refused.
     */
    suspend fun screenshot(): Bitmap? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        if (CompanionPrivacyGuard.isSensitivePackage(foregroundPackage.value)) return null
        if (windows.any { CompanionPrivacyGuard.isSensitivePackage(it.root?.packageName?.toString().orEmpty()) }) return null
        return suspendCancellableCoroutine { cont ->
            takeScreenshot(Display.DEFAULT_DISPLAY, mainExecutor, object : TakeScreenshotCallback {
                override fun onSuccess(result: ScreenshotResult) {
                    val bitmap = Bitmap.wrapHardwareBuffer(result.hardwareBuffer, result.colorSpace)
                        ?.copy(Bitmap.Config.ARGB_8888, false)
                    result.hardwareBuffer.close()
                    cont.resume(bitmap)
                }

                override fun onFailure(errorCode: Int) = cont.resume(null)
            })
        }
    }

    fun goHome(): Boolean = performGlobalAction(GLOBAL_ACTION_HOME)

    fun goBack(): Boolean = performGlobalAction(GLOBAL_ACTION_BACK)

    /** Locks the screen (Android 9+). */
    fun lockScreen(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN)

    companion object {
        @Volatile private var instance: AstraAccessibilityService? = null
        private val _connected = MutableStateFlow(false)
        private val _foregroundPackage = MutableStateFlow("")

        /** True while the system runs the service. */
        val connected: StateFlow<Boolean> = _connected.asStateFlow()

        /** The package of the window last brought to front. */
        val foregroundPackage: StateFlow<String> = _foregroundPackage.asStateFlow()

        fun getInstance(): AstraAccessibilityService? = instance

        /** Whether the user turned the service on in the system accessibility settings. */
        fun isEnabledInSettings(context: Context): Boolean {
            val me = ComponentName(context, AstraAccessibilityService::class.java)
            val enabled = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES).orEmpty()
            return enabled.split(':').any { ComponentName.unflattenFromString(it) == me }
        }

        /** The label an app shows under its icon, or [pkg] when it can't be read. */
        fun resolveAppLabel(context: Context, pkg: String): String = runCatching {
            val pm = context.packageManager
            pm.getApplicationLabel(pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA)).toString()
        }.getOrNull()?.takeIf { it.isNotBlank() } ?: pkg
    }
}
