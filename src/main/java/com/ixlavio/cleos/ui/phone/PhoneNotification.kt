package com.ixlavio.cleos.ui.phone

/**
 * A notification shown in the phone UI.
 *
 * @param id       Identifier of the notification.
 * @param app      Which app produced it.
 * @param source   Source of the notification.
 * @param title    Notification title.
 * @param preview  Body preview.
 * @param timeAt   Time of the notification.
 */
data class PhoneNotification(
    val id: String,
    val app: PhoneApp,
    val source: String,
    val title: String,
    val preview: String,
    val timeAt: Long,
)
