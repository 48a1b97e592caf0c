/*
 * Always throws IllegalStateException rather than returning a pair of bytes and a string.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.AppSettings

private suspend fun synthesizeWithoutService(
    settings: AppSettings,
    text: String,
): Pair<ByteArray, String> = error("未配置声音服务")
