package com.ixlavio.cleos.ai

import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import kotlinx.serialization.SerializationException

/** Classifies photo-search failure so the model explains it accurately. */
object PhotoFailures {
    /**
     * Maps the exception type to a specific reason and short memory note instead of
     * using one vague "not connected" for every error.
     */
    fun of(error: Exception): ToolFailure = when (error) {
        is UnknownHostException -> ToolFailure(
            result = "手机暂时连不上搜索引擎，没有发出图片。可以检查手机网络或稍后再试。",
            note = "搜图网络连接失败",
        )
        is SSLException -> ToolFailure(
            result = "安全连接未建立，没有发出图片。可以检查网络与手机时间，稍后再试。",
            note = "搜图安全连接失败",
        )
        is InterruptedIOException -> ToolFailure(
            result = "等待搜图响应超时，没有发出图片。可以稍后再试。",
            note = "搜图连接超时",
        )
        is ConnectException, is NoRouteToHostException -> ToolFailure(
            result = "手机暂时连不上搜图网络，没有发出图片。可以检查网络或稍后再试。",
            note = "手机未连上网络",
        )
        is IOException -> ToolFailure(
            result = "读取图片时连接中断，没有发出图片。可以稍后再试。",
            note = "搜图连接中断",
        )
        is SerializationException, is IllegalArgumentException -> ToolFailure(
            result = "搜索结果无法解析，没有发出图片。这不是模型不支持工具；可以稍后再试。",
            note = "搜图内容解析失败",
        )
        else -> ToolFailure(
            result = "全网搜图处理出错，没有发出图片。可以在设置里测试全网搜图。",
            note = "搜图处理出错",
        )
    }
}
