package com.ixlavio.cleos.ui.chat

import com.ixlavio.cleos.AppContainer

/** 删除旧的图片文件。 */
internal suspend fun deleteOldFiles(c: AppContainer, oldFiles: List<String>) = c.images.delete(oldFiles)
