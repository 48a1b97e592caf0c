/*
 * Exception with no parameters whose message is fixed, used for transcription waits.
 */
package com.ixlavio.cleos.ai

class GroupCallTranscriptionTimeoutException : Exception("这次转写等得太久，请再说一次")
