package com.ixlavio.cleos.ai

import java.io.File

import kotlinx.coroutines.CoroutineScope

/** makeOut里删除文件的那一步，返回是否删掉了。 */
internal suspend fun CoroutineScope.deleteFile(file: File): Boolean =
    file.delete()
