/*
 * Always throws IllegalStateException rather than returning text, whatever vendor, model or file
 * is given.
 */
package com.ixlavio.cleos.ai

import java.io.File

private suspend fun transcribeWithoutService(
    vendor: String,
    model: String,
    audio: File,
): String = error("未配置转文字服务")
