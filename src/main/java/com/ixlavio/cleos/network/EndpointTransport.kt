/*
 * Keeps HTTP calls on the origin of one configured endpoint. prepare must run on each request
 * before it is executed: it checks the configured URL and tags the request with a Permit. Guard
 * reads that Permit before sending and again when a redirect arrives. Requests without a Permit
 * may only use HTTPS.
 */
package com.ixlavio.cleos.network

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

internal object EndpointTransport {
    private data class Permit(val origin: String, val cleartext: Boolean)

    /**
     * One Guard runs as an application interceptor, once per call, and another as a network
     * interceptor, on each request sent; redirects between HTTP and HTTPS are not followed.
     */
    fun clientBuilder(): OkHttpClient.Builder = OkHttpClient.Builder()
        .addInterceptor(Guard())
        .addNetworkInterceptor(Guard())
        .followSslRedirects(false)

    /**
     * Throws EndpointTransportException when the configured URL is unusable, when the request
     * targets another origin, or when the endpoint uses HTTP and allowHttp is false.
     */
    fun prepare(request: Request, configuredUrl: String, allowHttp: Boolean): Request {
        val endpoint = parsed(configuredUrl)
            ?: throw EndpointTransportException("接口地址无效，请使用 HTTP 或 HTTPS 地址，不要包含用户名、密码或片段")
        if (origin(request.url) != origin(endpoint)) {
            throw EndpointTransportException("请求地址已变化，请检查接口配置")
        }
        if (endpoint.scheme == "http" && !allowHttp) {
            throw EndpointTransportException("此 HTTP 地址尚未授权，请在接口设置中开启「允许 HTTP 明文连接」并确认风险")
        }
        return request.newBuilder()
            .tag(Permit::class.java, Permit(origin(endpoint), endpoint.scheme == "http" && allowHttp))
            .build()
    }

    /**
     * Returns null for HTTPS or invalid input.
     */
    fun httpOrigin(raw: String): String? =
        parsed(raw)?.takeIf { it.scheme == "http" }?.let { origin(it) }

    /**
     * Rejects URLs that carry a username, a password or a fragment; the parser accepts only the
     * http and https schemes.
     */
    private fun parsed(raw: String): HttpUrl? = raw.trim().toHttpUrlOrNull()?.takeIf {
        it.username.isEmpty() && it.password.isEmpty() && it.fragment == null
    }

    private fun origin(url: HttpUrl): String {
        val host = if (url.host.contains(':')) "[${url.host}]" else url.host
        return "${url.scheme}://$host:${url.port}"
    }

    private fun check(request: Request) {
        val permit = request.tag(Permit::class.java)
        // An untagged request skips the origin test but must still use HTTPS, as checked below.
        if (permit != null && origin(request.url) != permit.origin) {
            throw EndpointTransportException("接口跳转到了其他主机、端口或协议，已停止。请核实最终地址后重新配置")
        }
        if (request.url.scheme == "http" && (permit == null || !permit.cleartext)) {
            throw EndpointTransportException("此请求不允许 HTTP 明文连接，请使用 HTTPS")
        }
    }

    // Validates each request and, for permitted requests, the target of any redirect before it is followed.
    class Guard : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            check(request)
            val response = chain.proceed(request)
            if (request.tag(Permit::class.java) != null &&
                response.code in setOf(301, 302, 303, 307, 308)) {
                val location = response.header("Location")
                // Relative Location values resolve against the current URL; a missing or
                // unparsable one gives null, and the response is returned unchecked.
                val redirect = location?.let { request.url.resolve(it) }
                if (redirect != null) {
                    try {
                        check(request.newBuilder().url(redirect).build())
                    } catch (exception: EndpointTransportException) {
                        // Closes the response before rethrowing so that its body and connection
                        // are released.
                        response.close()
                        throw exception
                    }
                }
            }
            return response
        }
    }
}
