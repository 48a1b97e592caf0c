package com.ixlavio.cleos.ai

/**
 * Message text with an optional photo; nothing here checks either field.
 */
data class FeedPhotoPlan(
    /** The message text. */
    val content: String,
    /** The downloaded photo, or null when there is none. */
    val photo: DownloadedPhoto?,
)
