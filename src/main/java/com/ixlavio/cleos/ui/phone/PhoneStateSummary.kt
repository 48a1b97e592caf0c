package com.ixlavio.cleos.ui.phone

import com.ixlavio.cleos.data.DiaryBlocks
import com.ixlavio.cleos.data.TaPhoneProfile
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.data.db.DiaryEntryEntity
import com.ixlavio.cleos.data.db.TodoEntity
import com.ixlavio.cleos.data.db.WakeActivityEntity
import com.ixlavio.cleos.data.db.WorldAlbumPhotoEntity
import com.ixlavio.cleos.data.db.WorldArticleEntity

object PhoneStateSummary {
    fun build(
        ta: CompanionEntity?,
        profile: TaPhoneProfile,
        articles: List<WorldArticleEntity>,
        albumPhotos: List<WorldAlbumPhotoEntity>,
        diaries: List<DiaryEntryEntity>,
        todos: List<TodoEntity>,
        wakeActivities: List<WakeActivityEntity> = emptyList(),
    ): PhoneSummary {
        val taId = ta?.id
        val browser = PhoneBrowserData.build(taId, articles)
        val myDiaries = diaries.filter { it.author == "me" }
        val userTodos = todos.filter { !it.done }.sortedWith(compareBy({ it.dueDay ?: Long.MAX_VALUE }, { it.createdAt }))
        // Only this TA's unlocked entries; with no TA this is an empty list.
        val taDiaries = taId?.let { owner -> diaries.filter { it.author == "ai" && it.companionId == owner && !it.lockedForUser } }.orEmpty()
        // Without a TA the phone shows the user's own diaries.
        val latestDiary = (if (taId == null) myDiaries else taDiaries).maxByOrNull { maxOf(it.updatedAt, it.createdAt) }
        val latestBrowserStop = browser.history.firstOrNull()
        val activeWake = wakeActivities.firstOrNull { it.finishedAt == null }
        // A non-blank profile signature always wins; otherwise the first matching branch below is
        // used, in this order.
        val status = profile.signature.ifBlank {
            when {
                taId == null -> "我的专属空间"
                // Only an unfinished wake activity with a non-blank phase supplies the status.
                activeWake != null && activeWake.phase.isNotBlank() -> activeWake.phase
                latestDiary != null -> "最近写了一篇日记"
                latestBrowserStop != null -> "最近逛过浏览器"
                else -> "安静待机中"
            }
        }

        val candidates = mutableListOf<PhoneNotification>()
        latestDiary?.let { diary ->
            val at = maxOf(diary.updatedAt, diary.createdAt)
            // Whitespace runs collapse to single spaces, then the text is trimmed and capped at 48
            // characters.
            val excerpt = DiaryBlocks.plainText(DiaryBlocks.decode(diary.blocks))
                .replace(Regex("\\s+"), " ")
                .trim()
                .take(48)
            candidates += PhoneNotification(
                id = "diary:${diary.id}",
                app = PhoneApp.Diary,
                source = if (taId == null) "我的日记" else "日记",
                title = diary.title.ifBlank { if (taId == null) "最近写的一篇日记" else "写了一篇新日记" },
                preview = excerpt.ifBlank { "点击打开这篇日记" },
                timeAt = at,
            )
        }
        latestBrowserStop?.let { history ->
            candidates += PhoneNotification(
                id = "outside:${history.article.id}",
                app = PhoneApp.Outside,
                source = "浏览器",
                title = history.article.title.ifBlank { "浏览了一条新页面" },
                preview = history.notePreview.ifBlank { history.article.source.ifBlank { "点开看看 TA 逛过的页面" } },
                timeAt = history.timeAt,
            )
        }
        if (userTodos.isNotEmpty()) {
            val first = userTodos.first()
            candidates += PhoneNotification(
                id = "todo",
                app = PhoneApp.Todo,
                source = if (taId == null) "我的待办" else "待办",
                title = if (taId == null) "还有 ${userTodos.size} 件待办" else "自己记了 ${userTodos.size} 件待办",
                preview = first.title,
                timeAt = userTodos.maxOf { it.createdAt },
            )
        }
        // Dismissal is checked with both the id and the time.
        val activeNotifications = candidates
            .filterNot { profile.isNotificationDismissed(it.id, it.timeAt) }
            .sortedByDescending { it.timeAt }
        // Notifications are capped at three, while activeNotificationStamps keeps every
        // undismissed id and time; albumCount is zero without a TA.
        return PhoneSummary(
            statusText = status,
            nextTodoTitle = userTodos.firstOrNull()?.title,
            pendingTodos = userTodos.size,
            diaryCount = if (taId == null) myDiaries.size else taDiaries.size,
            outsideCount = browser.history.size,
            albumCount = albumPhotos.count { photo -> taId != null && photo.companionId == taId },
            likedSongsCount = profile.likedSongs.size,
            notifications = activeNotifications.take(3),
            activeNotificationStamps = activeNotifications.map { it.id to it.timeAt },
        )
    }
}
