/*
 * Wraps a failing exception together with the call step it belongs to.
 */
package com.ixlavio.cleos.ai

class GroupCallStepException(val step: GroupCallStep, cause: Exception) : Exception("群通话阶段未完成", cause)
