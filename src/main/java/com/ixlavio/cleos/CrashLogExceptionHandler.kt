/*
 * Coroutine context element that hands every exception it receives to CrashLog.note, using the
 * stored application context.
 */
package com.ixlavio.cleos

import android.content.Context

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

class CrashLogExceptionHandler(key: CoroutineExceptionHandler.Key, private val appContext: Context) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    /**
     * The exception is only recorded here and is not rethrown.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) { CrashLog.note(appContext, exception) }
}
