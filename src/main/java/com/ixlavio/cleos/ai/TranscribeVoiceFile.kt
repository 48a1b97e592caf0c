package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.AppSettings

// 按文件名取出语音文件并转写成文字。
suspend fun transcribeVoiceFile(
    repository: GroupChatRepository,
    settings: AppSettings,
    fileName: String
): String = repository.transcribeVoice(
    settings.voiceBaseUrl,
    settings.voiceModel,
    repository.images.file(fileName)
)
