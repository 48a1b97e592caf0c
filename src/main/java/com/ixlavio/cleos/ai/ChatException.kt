package com.ixlavio.cleos.ai

/**
 * 聊天请求失败；除错误文案外附带端点失败的分类信息。
 * [status]：HTTP 错误时为响应码。
 */
class ChatException(
    message: String,
    val status: Int? = null,
    override val wrongEndpoint: Boolean = false,
    override val serviceSpoke: Boolean = false,
    val rejectedFeature: RequestFeature? = null,
    val rejectedSchemaKeyword: String? = null,
    val retryableNetwork: Boolean = false,
) : Exception(message), EndpointFailure
