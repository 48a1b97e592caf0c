package com.ixlavio.cleos.ui.chat

import com.ixlavio.cleos.AppContainer

/** 删除给定的图片文件。 */
internal suspend fun deleteFiles(c: AppContainer, files: List<String>) = c.images.delete(files)
