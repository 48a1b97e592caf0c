/*
 * Holds the counts, status text and notifications that PhoneStateSummary.build derives for the
 * phone home screen.
 */
package com.ixlavio.cleos.ui.phone

data class PhoneSummary(
    val statusText: String,
    val nextTodoTitle: String?,
    val pendingTodos: Int,
    val diaryCount: Int,
    val outsideCount: Int,
    val albumCount: Int,
    val likedSongsCount: Int = 0,
    val notifications: List<PhoneNotification>,
    val activeNotificationStamps: List<Pair<String, Long>> = emptyList(),
)
