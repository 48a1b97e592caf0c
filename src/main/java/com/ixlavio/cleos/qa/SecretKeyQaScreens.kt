/*
 * Builds a manual check screen for SecretKeyField as Compose lambdas held in one object and
 * exposed through getters. The screen keeps the draft text, a saved flag and an endpoint counter
 * in remembered state and feeds them to the field. Its buttons overwrite that state with synthetic
 * samples. The themed variant only wraps that screen in MaterialTheme.
 */
package com.ixlavio.cleos.qa

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixlavio.cleos.ui.settings.SecretKeyField

internal object SecretKeyQaScreens {
    /**
     * All three states live in remember, so they persist across recompositions but start over at
     * empty, false and 0 whenever the screen re-enters composition.
     */
    private var keyCheckScreen: @Composable () -> Unit = {
        var draft by remember { mutableStateOf<String>("") }
        var saved by remember { mutableStateOf<Boolean>(false) }
        var endpoint by remember { mutableIntStateOf(0) }
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(18.dp), Arrangement.spacedBy(12.dp), Alignment.Start, {
            Text("密钥输入检查 · 全部为合成示例")
            // The field gets the current draft, a callback that writes edits back into draft, the
            // saved flag and the endpoint counter, in that order.
            SecretKeyField(
                draft,
                { draft = it },
                saved,
                endpoint,
            )
            Button({ draft = "DEMO_ONLY_NOT_A_REAL_KEY_123456" }, content = fillSampleLabel)
            // The middle character is a single ellipsis character, not three periods.
            Button({ draft = "DEMO…PARTIAL" }, content = fillTruncatedLabel)
            // Contains a zero-width space between the two words
            Button({ draft = "DEMO\u200bPARTIAL" }, content = fillInvisibleLabel)
            // Clears the draft and marks it saved in one click; nothing on this screen sets saved
            // back to false.
            Button({ draft = ""; saved = true }, content = saveAndClearLabel)
            // Each click raises endpoint by one, e.g. 0 to 1 to 2, so the field only ever sees a
            // new number.
            Button({ endpoint += 1 }, content = switchEndpointLabel)
            Text(if (saved) "示例已保存；不回填原文" else "示例未保存")
        })
    }
    /**
     * Each label is a RowScope lambda because Button takes its content as RowScope.() -> Unit.
     */
    private var fillSampleLabel: @Composable RowScope.() -> Unit = {
        Text("填入合成示例")
    }
    private var fillTruncatedLabel: @Composable RowScope.() -> Unit = {
        Text("填入截断示例")
    }
    private var fillInvisibleLabel: @Composable RowScope.() -> Unit = {
        Text("填入不可见字符示例")
    }
    private var saveAndClearLabel: @Composable RowScope.() -> Unit = {
        Text("模拟保存并清空")
    }
    private var switchEndpointLabel: @Composable RowScope.() -> Unit = {
        Text("切换接口")
    }
    private var themedScreen: @Composable () -> Unit = {
        MaterialTheme(content = keyCheckScreen)
    }

    /**
     * The getters return the same lambda instances that are stored in the private fields.
     */
    internal fun getKeyCheckScreen(): @Composable () -> Unit {
        return keyCheckScreen
    }

    internal fun getFillSampleLabel(): @Composable RowScope.() -> Unit {
        return fillSampleLabel
    }

    internal fun getFillTruncatedLabel(): @Composable RowScope.() -> Unit {
        return fillTruncatedLabel
    }

    internal fun getFillInvisibleLabel(): @Composable RowScope.() -> Unit {
        return fillInvisibleLabel
    }

    internal fun getSaveAndClearLabel(): @Composable RowScope.() -> Unit {
        return saveAndClearLabel
    }

    internal fun getSwitchEndpointLabel(): @Composable RowScope.() -> Unit {
        return switchEndpointLabel
    }

    internal fun getThemedScreen(): @Composable () -> Unit {
        return themedScreen
    }
}
