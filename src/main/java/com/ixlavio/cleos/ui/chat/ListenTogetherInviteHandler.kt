/*
 * Accepts a listen-together invite. The acceptance is written back first. If music access is
 * allowed, a coroutine opens the invited song or a player and reports failures through the voice
 * hint. Without access, it only raises the permission request flag.
 */
package com.ixlavio.cleos.ui.chat

import androidx.compose.runtime.MutableState
import com.ixlavio.cleos.AppContainer
import com.ixlavio.cleos.ai.ListenTogetherInvite
import com.ixlavio.cleos.ai.OpenSongResult
import com.ixlavio.cleos.data.db.MessageEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 一起听邀请:接受(写回 + 打开 / 请权限 / 出提示)。 */
internal class ListenTogetherInviteHandler(
    private val vm: ChatViewModel,
    private val m: MessageEntity,
    private val c: AppContainer,
    private val scope: CoroutineScope,
    private val askMusicPermission: MutableState<Boolean>,
    private val voiceHint: MutableState<String?>,
) : (ListenTogetherInvite) -> Unit {
    override fun invoke(invite: ListenTogetherInvite) {
        vm.answerListenTogetherInvite(m.id, true)
        // The answer is written before this check, so a missing permission still leaves the invite
        // marked as accepted.
        if (!c.music.allowed()) {
            askMusicPermission.value = true
            return
        }
        scope.launch {
            if (invite.hasSong) {
                // Only the two results listed set a hint, and every other result stays silent.
                when (c.music.openSongAndReturn(invite.song, invite.artist)) {
                    OpenSongResult.CopiedAndOpenedPlayer ->
                        voiceHint.value = "已复制《${invite.song}》，切到播放器即可播放"
                    OpenSongResult.NoPlayerFound ->
                        voiceHint.value = "未检测到已安装的音乐播放器"
                    else -> Unit
                }
            } else {
                // 没歌名 → 只有没在放时才打开播放器,已经在放就什么都不做
                val already = c.music.now()?.playing == true
                // A player is opened with an empty song and artist only when nothing is reported
                // as playing, and a null now() counts as not playing.
                if (!already) {
                    if (c.music.openSongAsync("", "") == OpenSongResult.NoPlayerFound)
                        voiceHint.value = "未检测到已安装的音乐播放器"
                }
            }
        }
    }
}
