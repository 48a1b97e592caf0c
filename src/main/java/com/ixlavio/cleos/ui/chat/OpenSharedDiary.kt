/*
 * Opens the diary linked to a secret share by setting the container's shared opening state to that
 * diary.
 */
package com.ixlavio.cleos.ui.chat

import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.Opening
import com.ixlavio.cleos.ai.SecretShare

internal class OpenSharedDiary(private val container: AppContainer, private val share: SecretShare) :
    () -> Unit {
    override fun invoke() { container.opening.value = Opening.Diary(share.diaryId) }
}
