package com.ixlavio.cleos.ai

import java.io.IOException
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Await this [OkHttpClient]'s [Response] without blocking a thread — cancelling the coroutine
 * aborts the in-flight [Call]. [read] runs inside `response.use {}`, so the response is
 * closed before the result is handed back.
 */
suspend inline fun <T> OkHttpClient.fetch(request: Request, crossinline read: (Response) -> T): T =
    suspendCancellableCoroutine { cont ->
        val call = newCall(request)
        // Registered before enqueue, so a coroutine cancelled early still cancels the call.
        cont.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                cont.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                // runCatching resumes with an exception thrown by read instead of letting it
                // escape on OkHttp's callback thread.
                cont.resumeWith(runCatching { response.use(read) })
            }
        })
    }
