package com.ixlavio.cleos.ai

import java.io.IOException

/** A speech request that failed; [category] is a short logged word such as `http_500` or `empty_audio`. */
class SpeechException(val category: String, message: String) : IOException(message)
