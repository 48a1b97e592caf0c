/*
 * A QA activity that shows the themed key screen only on a debuggable emulator build.
 */
package com.ixlavio.cleos.qa

import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/** 仅允许在可调试构建的模拟器上运行 */
class SecretKeyQaActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val emulator = Build.HARDWARE in setOf("ranchu", "goldfish")
        val debuggable = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        // If either test fails, check throws IllegalStateException here, so onCreate stops before
        // any content is set.
        check(emulator && debuggable)

        // The screen (the key field under MaterialTheme) is the lambda SecretKeyQaScreens holds.
        setContent(content = SecretKeyQaScreens.getThemedScreen())
    }
}

