/*
 * MusicText builds the Chinese-language text that describes the current song in a conversation: a
 * short listening line, a richer one with nearby lyrics, a clipped full-lyrics listing, and result
 * texts for playback actions. The lyric position comes from Lrc.at, which returns an index into
 * the timed lines, or a negative value before the first line. appendTogetherDuration and
 * appendLikeStatus edit a line built by listeningWithContext, inserting text before its trailing
 * "；想看完整歌词" hint or inside its closing full-width parenthesis. Both therefore depend on that exact
 * format.
 */
package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.LikedSong
import com.ixlavio.cleos.data.ListenTogetherStyle
import com.ixlavio.cleos.data.ListenTogetherTime

object MusicText {

    /**
     * Integer division truncates and minutes never roll into hours. For example, 125999 ms gives
     * s=125 and "2:05", and 3725000 ms gives "62:05".
     */
    fun clock(ms: Long): String {
        val s = ms / 1000
        return "${s / 60}:%02d".format(s % 60)
    }

    /**
     * The artist is joined with an em dash only when it is not blank, giving either 《Title》—Artist
     * or just 《Title》.
     */
    fun song(np: NowPlaying): String =
        "《${np.title}》${if (np.artist.isNotBlank()) "—${np.artist}" else ""}"

    fun listening(np: NowPlaying, words: List<LyricLine>?, positionMs: Long): String = buildString {
        append("（你们正在一起听${song(np)}，放到 ${clock(positionMs)}")
        if (np.durationMs > 0) append(" / ${clock(np.durationMs)}")
        if (!words.isNullOrEmpty()) {
            // idx indexes the full list, blank lines included. A negative idx means playback is
            // before the first timed line, and a blank line counts as a pause in singing.
            val idx = Lrc.at(words, positionMs)
            when {
                idx < 0 -> append("，还在前奏")
                words[idx].text.isBlank() -> append("，这会儿没在唱")
                else -> append("，这会儿唱到：「${words[idx].text}」")
            }
        }
        append("）")
    }

    /**
     * 更完整的"一起听"上下文：包含当前句、前后句、专辑名、本次累计时长。
     */
    fun listeningWithContext(
        np: NowPlaying, words: List<LyricLine>?, positionMs: Long,
        plainLyrics: String? = null,
        togetherSeconds: Long = 0,
    ): String = buildString {
        append("（你们正在一起听${song(np)}")
        if (np.album.isNotBlank()) append("（专辑《${np.album}》）")
        append("，放到 ${clock(positionMs)}")
        if (np.durationMs > 0) append(" / ${clock(np.durationMs)}")
        // 累计一起听时长
        if (togetherSeconds >= 60) {
            append("，已一起听 ${ListenTogetherTime.formatReadable(togetherSeconds)}")
        }
        if (!words.isNullOrEmpty()) {
            // Each entry keeps its original index, so it can be matched against idx from Lrc.at.
            val nonBlank = words.withIndex().filter { it.value.text.isNotBlank() }
            val idx = Lrc.at(words, positionMs)
            when {
                idx < 0 -> {
                    append("，还在前奏")
                    if (nonBlank.isNotEmpty()) {
                        // At most the first three sung lines are used, and the joined text is cut
                        // to 180 characters.
                        val intro = nonBlank.take(3).joinToString(" / ") { it.value.text }.take(180)
                        append("；开头歌词：「$intro」")
                    }
                }
                words[idx].text.isBlank() -> {
                    append("，这会儿间奏没在唱")
                    // 取间奏前最后一句和之后最多两句歌词
                    val nbIdx = nonBlank.indexOfFirst { it.index > idx }
                    val around = mutableListOf<String>()
                    if (nbIdx > 0) around.add(nonBlank[nbIdx - 1].value.text)
                    else if (nbIdx == -1 && nonBlank.isNotEmpty()) around.add(nonBlank.last().value.text)
                    if (nbIdx >= 0) nonBlank.drop(nbIdx).take(2).forEach { around.add(it.value.text) }
                    if (around.isNotEmpty()) append("；附近歌词：「${around.joinToString(" / ").take(180)}」")
                }
                else -> {
                    append("，这会儿唱到：「${words[idx].text}」")
                    // 补上前一句和接下来最多两句歌词
                    val cur = nonBlank.indexOfFirst { it.index == idx }
                    if (cur >= 0) {
                        val prev = if (cur > 0) nonBlank[cur - 1].value.text else null
                        val next = nonBlank.drop(cur + 1).take(2).map { it.value.text }
                        val frags = mutableListOf<String>()
                        if (!prev.isNullOrBlank()) frags.add("前一句「$prev」")
                        if (next.isNotEmpty()) frags.add("接下来「${next.joinToString(" / ")}」")
                        // The combined previous and next fragments are capped at 160 characters.
                        if (frags.isNotEmpty()) append("（${frags.joinToString("；").take(160)}）")
                    }
                }
            }
        } else if (!plainLyrics.isNullOrBlank()) {
            // Without timed lines, the first four non-empty trimmed lines of plain text are shown,
            // capped at 160 characters.
            val preview = plainLyrics.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }
                .take(4).joinToString(" / ").take(160)
            if (preview.isNotEmpty()) append("；歌词片段：「$preview」")
        }
        // This hint is the anchor that appendTogetherDuration and appendLikeStatus search for when
        // inserting text.
        append("；想看完整歌词可调用 read_song_lyrics）")
    }

    /** 在文本里补上累计一起听时长（满 60 秒且尚未包含时）。 */
    fun appendTogetherDuration(line: String, togetherSeconds: Long): String {
        if (togetherSeconds < 60 || line.contains("已一起听")) return line
        val addition = "，已一起听 ${ListenTogetherTime.formatReadable(togetherSeconds)}"
        val hintIdx = line.lastIndexOf("；想看完整歌词")
        // Text goes before the last hint when it starts past position 0. Otherwise it goes inside
        // a closing "）", or is simply appended. Because appendLikeStatus uses the same rule, the
        // two can be applied in either order and the hint stays last.
        return if (hintIdx > 0) line.substring(0, hintIdx) + addition + line.substring(hintIdx)
               else if (line.endsWith("）")) line.dropLast(1) + addition + "）"
               else line + addition
    }

    /**
     * 在文本尾部追加双方的喜欢状态、一起听装扮和双方歌单摘要。
     * userLiked 对应对方那颗左心，taLiked 对应你自己那颗右心。
     *
     * theme / userFrame / taFrame 为当前一起听装扮，全为 null 时不附装扮信息。
     *
     * userPlaylist / taPlaylist：双方歌单的歌曲列表，各取前 6 首列出。
     */
    fun appendLikeStatus(
        line: String, userLiked: Boolean, taLiked: Boolean,
        theme: String? = null, userFrame: String? = null, taFrame: String? = null,
        userPlaylist: List<LikedSong> = emptyList(),
        taPlaylist: List<LikedSong> = emptyList(),
    ): String {
        // 分别说明每颗心对应谁
        val dualHeartState = when {
            userLiked && taLiked -> "双叠爱心：两颗心都已点亮为红色（对方喜欢了这首歌，你也已点亮红心收进歌单）"
            userLiked -> "双叠爱心：对方的左心已点亮为红色（对方很喜欢这首歌），你的右心还是白色未点亮（如果你也真心喜欢可调用 like_song 点亮你的红心，不必勉强迎合）"
            taLiked -> "双叠爱心：你的右心已点亮为红色（已收进你手机的音乐歌单），对方的左心暂未点亮"
            else -> "双叠爱心：两颗心目前均为白色未点亮（如果你听着很喜欢可随时调用 like_song 点亮你的那颗红心）"
        }
        // 一起听装扮当前状态（主题 + 头像框）
        val stylePart = if (theme == null && userFrame == null && taFrame == null) ""
            else {
                // Labels are looked up by the first element of each pair. A null or unknown theme
                // reads "跟随当前" and a null or unknown frame reads "无", so a single set frame still
                // produces all three labels.
                val themeLabel = ListenTogetherStyle.THEMES
                    .firstOrNull { it.first == theme }?.second ?: "跟随当前"
                val uFrameLabel = ListenTogetherStyle.FRAMES
                    .firstOrNull { it.first == userFrame }?.second ?: "无"
                val tFrameLabel = ListenTogetherStyle.FRAMES
                    .firstOrNull { it.first == taFrame }?.second ?: "无"
                "；当前一起听装扮：主题=$themeLabel、对方头像框=$uFrameLabel、你的头像框=$tFrameLabel（你随时可用 set_listen_together_style 换主题或给你们换头像框）"
            }
        // 两份歌单摘要：对方喜欢 + 自己喜欢
        val playlistPart = buildString {
            if (userPlaylist.isNotEmpty()) {
                // Only the first six songs are listed, joined with "、", with a hyphen before the
                // artist when one is present.
                val names = userPlaylist.take(6).joinToString("、") {
                    "《${it.title}》${if (it.artist.isNotBlank()) "-${it.artist}" else ""}"
                }
                append("；对方喜欢歌单里的歌：$names")
            }
            if (taPlaylist.isNotEmpty()) {
                val names = taPlaylist.take(6).joinToString("、") {
                    "《${it.title}》${if (it.artist.isNotBlank()) "-${it.artist}" else ""}"
                }
                append("；你自己喜欢歌单里的歌：$names")
            }
        }
        // Each part starts with "；", so the parts read as clauses in this order: heart state,
        // style, then the playlists.
        val addition = "；$dualHeartState$stylePart$playlistPart"
        val tail = "；想看完整歌词"
        val tailIdx = line.lastIndexOf(tail)
        return if (tailIdx > 0) line.substring(0, tailIdx) + addition + line.substring(tailIdx)
               else if (line.endsWith("）")) line.dropLast(1) + addition + "）"
               else line + addition
    }

    fun fullLyrics(
        np: NowPlaying,
        words: List<LyricLine>?,
        plainLyrics: String?,
        positionMs: Long,
        maxChars: Int = 3600,
    ): String {
        val head = buildString {
            append(song(np))
            if (np.album.isNotBlank()) append("（专辑《${np.album}》）")
            append("\n状态：")
            append(if (np.playing) "播放中" else "已暂停")
            append(" · ${clock(positionMs)}")
            if (np.durationMs > 0) append(" / ${clock(np.durationMs)}")
        }
        if (!words.isNullOrEmpty()) {
            // current may be negative. Only the entry whose original index equals current gets the
            // ▶ marker, so a blank current line leaves no marker.
            val current = Lrc.at(words, positionMs)
            val entries = words
                .withIndex()
                .filter { it.value.text.isNotBlank() }
                .map { (idx, word) ->
                    idx to buildString {
                        if (idx == current) append("▶ ")
                        append("[")
                        append(clock(word.atMs))
                        append("] ")
                        append(word.text)
                    }
                }
            // Every timed line is blank, so the song is reported as instrumental or without vocal
            // lyrics.
            if (entries.isEmpty()) return "$head\n这首歌是纯音乐或暂无人声歌词。"

            val full = entries.joinToString("\n") { it.second }
            // The 2 counts the "\n\n" between the head and the lyrics.
            if (head.length + 2 + full.length <= maxChars) return "$head\n\n$full"

            // The window centres on the first sung line at or after current. A negative current
            // therefore picks entry 0, and a current past every sung line also falls back to entry
            // 0.
            val centerPos = entries.indexOfFirst { it.first >= current }.let { if (it < 0) 0 else it }
            var start = centerPos
            var end = centerPos
            var used = entries[centerPos].second.length
            // Forty characters are reserved for the omission markers. The floor of 400 means a
            // long head can push the result past maxChars; for example, maxChars 3600 with a
            // 100-character head gives a budget of 3460.
            val budget = maxOf(maxChars - head.length - 40, 400)
            var changed: Boolean
            // Each pass tries to add one entry after the window and then one before it, counting 1
            // for the newline. The loop ends when neither side fits. The centre entry is always
            // kept, even if it alone exceeds the budget.
            do {
                changed = false
                if (end + 1 < entries.size && used + 1 + entries[end + 1].second.length <= budget) {
                    end += 1
                    used += entries[end].second.length + 1
                    changed = true
                }
                if (start - 1 >= 0 && used + 1 + entries[start - 1].second.length <= budget) {
                    start -= 1
                    used += entries[start].second.length + 1
                    changed = true
                }
            } while (changed)

            val clipped = entries.subList(start, end + 1).joinToString("\n") { it.second }
            return buildString {
                append(head)
                append("\n\n")
                // These markers appear only when entries were actually dropped on that side.
                if (start > 0) append("……（前略）\n")
                append(clipped)
                if (end + 1 < entries.size) append("\n……（后略）")
            }
        }

        if (!plainLyrics.isNullOrBlank()) {
            val plain = plainLyrics.trim()
            val budget = maxOf(maxChars - head.length - 20, 300)
            // The budget has a floor of 300, and take can cut in the middle of a line.
            val clipped = if (plain.length <= budget) plain else plain.take(budget) + "\n……（后略）"
            return "$head\n\n$clipped"
        }

        return "当前播放的是${song(np)}（${clock(positionMs)}），但播放器与歌词库暂未获取到这首歌的歌词（可能是纯音乐或未收录）。如果对这首歌的曲风或背景感兴趣，也可以用 search_web 搜索了解。"
    }

    /**
     * Input is trimmed and lowercased before matching. Null or unrecognised text returns null.
     */
    fun action(text: String?): MusicAction? = when (text?.trim()?.lowercase()) {
        "pause", "暂停", "停", "stop" -> MusicAction.Pause
        "resume", "play", "接着放", "继续", "播放" -> MusicAction.Play
        "next", "skip", "下一首" -> MusicAction.Next
        "previous", "prev", "back", "上一首" -> MusicAction.Previous
        else -> null
    }

    /** 动作完成后的结果文案 */
    fun done(action: MusicAction, before: NowPlaying, after: NowPlaying?): String = when (action) {
        // Pausing does not change the track, so the earlier snapshot names it. Play prefers the
        // after snapshot when one exists.
        MusicAction.Pause -> "暂停了${song(before)}。"
        MusicAction.Play -> "接着放了${song(after ?: before)}。"
        MusicAction.Next, MusicAction.Previous -> {
            val n = if (action == MusicAction.Next) "下一首" else "上一首"
            // A switch is confirmed only when after exists and its song differs from before.
            // Otherwise the text says the new track has not been seen yet.
            if (after != null && after.song != before.song) "切到${n}了，现在放的是${song(after)}。"
            else "让播放器切了$n，还没看到换成了哪首。"
        }
    }

    /** 动作的简短记录 */
    fun note(action: MusicAction, before: NowPlaying, after: NowPlaying?): String = when (action) {
        MusicAction.Pause -> "暂停了音乐"
        MusicAction.Play -> "接着放了${song(after ?: before)}"
        // These are shorter log versions of the done texts, using the same rule for confirming a
        // switch.
        MusicAction.Next -> if (after != null && after.song != before.song) "切到下一首：${song(after)}" else "切了下一首"
        MusicAction.Previous -> if (after != null && after.song != before.song) "切到上一首：${song(after)}" else "切了上一首"
    }
}
