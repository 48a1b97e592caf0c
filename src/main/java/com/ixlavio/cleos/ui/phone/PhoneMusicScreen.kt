/*
 * Renders a music page for either the companion's phone or the user's own phone, chosen by
 * isMyPhone. The song list comes from profile.likedSongs in the companion view, or from one of two
 * caller-supplied lists in the own view, picked by a saveable tab index. That list drives the top
 * bar subtitle, a hero card, and then either an empty-state card or one LikedSongCard per song
 * inside a lazy column within GlassPage. The screen keeps only the tab, the add-dialog flag and
 * the dialog's draft inputs; every play, add or remove goes out through the callbacks.
 */
package com.ixlavio.cleos.ui.phone

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.Headphones
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlavio.cleos.data.LikedSong
import com.ixlavio.cleos.data.ListenTogetherTime
import com.ixlavio.cleos.data.TaPhoneProfile
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.glass.GlassIconButton
import com.ixlavio.cleos.glass.GlassShape
import com.ixlavio.cleos.glass.GlassSurface
import com.ixlavio.cleos.glass.LocalGlassPalette
import com.ixlavio.cleos.ui.common.Dates
import com.ixlavio.cleos.ui.common.GlassAlertDialog
import com.ixlavio.cleos.ui.common.GlassChip
import com.ixlavio.cleos.ui.common.GlassDialogPill
import com.ixlavio.cleos.ui.common.GlassPage
import com.ixlavio.cleos.ui.common.GlassTextField
import com.ixlavio.cleos.ui.common.GlassTopBar
import com.ixlavio.cleos.ui.common.TabScrollColumn
import com.ixlavio.cleos.ui.common.fadeUnderTopBar
import com.ixlavio.cleos.ui.common.topBarHeight

/**
 * “TA 的音乐 / 我的音乐”页。
 * TA 视角：展示 TA 喜欢的音乐列表。
 * 我的视角：可在 `我喜欢的音乐` 与 `最近一起听` 之间切换，并可添加歌曲到自己的歌单。
 */
@Composable
fun PhoneMusicScreen(
    ta: CompanionEntity?,
    profile: TaPhoneProfile,
    isMyPhone: Boolean = false,
    myLikedSongs: List<LikedSong> = emptyList(),
    recentTogetherSongs: List<LikedSong> = emptyList(),
    bottomInset: Dp,
    onPlaySong: (String, String) -> Unit, // (title, artist)
    onAddMySong: (String, String, String) -> Unit = { _, _, _ -> },
    onRemoveMySong: (title: String, artist: String) -> Unit = { _, _ -> },
    onBack: () -> Unit,
) {
    val p = LocalGlassPalette.current
    // Falls back to "TA" when the companion is null or its name is blank after trimming, so "  "
    // becomes "TA" while " Mia " becomes "Mia".
    val taName = ta?.name?.trim()?.takeIf { it.isNotEmpty() } ?: "TA"
    // The status bar inset plus the top bar height marks where content starts; both the fade
    // modifier and the list's top padding use this value.
    val contentTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding() + topBarHeight
    // rememberSaveable keeps the tab across configuration changes; it is only read when isMyPhone
    // is true, and any value other than 0 selects the recent list.
    var myTab by rememberSaveable { mutableIntStateOf(0) } // 0: 我喜欢 / 1: 最近一起听
    // Controls whether the add-song dialog at the bottom of this function is composed; it is saved
    // so an open dialog survives rotation.
    var addingSong by rememberSaveable { mutableStateOf(false) }
    // This single list feeds the hero count, the play chip, the empty-state check and the rows, so
    // switching tabs in the own view swaps all of them at once.
    val primarySongs = if (isMyPhone) (if (myTab == 0) myLikedSongs else recentTogetherSongs) else profile.likedSongs
    // The own view shows both counts whatever the tab, e.g. "我喜欢 3 首 · 最近一起听 0 首"; the companion
    // view shows a plain label when empty and the total otherwise.
    val headerSubtitle = if (isMyPhone) {
        "我喜欢 ${myLikedSongs.size} 首 · 最近一起听 ${recentTogetherSongs.size} 首"
    } else if (primarySongs.isEmpty()) {
        "喜欢的歌单"
    } else {
        "共收藏 ${primarySongs.size} 首"
    }
    // One tint derived from the Music app and the palette's dark flag is shared by the hero icon
    // tile and every song card.
    val panelTint = tintColor(PhoneApp.Music, p.dark)

    // GlassPage passes its backdrop as page, which the top bar and its icon buttons receive so
    // they draw against the same surface.
    GlassPage(topBar = { page ->
        GlassTopBar(
            title = if (isMyPhone) "我的音乐" else "${taName}的音乐",
            subtitle = headerSubtitle,
            backdrop = page,
            leading = { GlassIconButton(Icons.AutoMirrored.Rounded.ArrowBack, "返回手机主页", onBack, page) },
            trailing = {
                if (isMyPhone) {
                    // Only the own view offers adding; the button just raises the flag, and the
                    // dialog itself is composed after GlassPage.
                    GlassIconButton(Icons.Rounded.Add, "添加歌曲到歌单", { addingSong = true }, page)
                }
            },
        )
    }) {
    // The content fades under the top bar down to contentTop and above bottomInset minus 10dp,
    // while the padding adds 10dp at the top and 24dp at the bottom beyond those insets so the
    // first and last items clear the bars.
    TabScrollColumn(
        modifier = Modifier
            .fillMaxSize()
            .fadeUnderTopBar(contentTop, bottomInset - 10.dp),
        contentPadding = PaddingValues(start = 20.dp, top = contentTop + 10.dp, end = 20.dp, bottom = bottomInset + 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // A fixed key lets the lazy list keep the hero item's identity when the song items before
        // or after it change.
        item(key = "music_hero") {
            GlassSurface(
                modifier = Modifier.fillMaxWidth(),
                shape = GlassShape.Rounded(24.dp),
                contentPadding = PaddingValues(18.dp),
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        // The tile's alpha is 0.24 in dark mode and 0.14 otherwise, so the tint
                        // stays visible against either palette.
                        Box(
                            modifier = Modifier
                                .size(52.dp)
                                .clip(RoundedCornerShape(16.dp))
                                .background(panelTint.copy(alpha = if (p.dark) 0.24f else 0.14f)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(Icons.Rounded.Favorite, null, modifier = Modifier.size(26.dp), tint = Color(0xFFFF385C))
                        }

                        // weight(1f) gives the text column whatever width the icon tile and the
                        // play chip leave, so long names ellipsize instead of pushing the chip off
                        // the row.
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            Text(if (isMyPhone) "我的歌单" else "${taName}喜欢的音乐",
                                color = p.content, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                                overflow = TextOverflow.Ellipsis, maxLines = 1)
                            if (isMyPhone) {
                                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                    Icon(Icons.Rounded.Headphones, null, modifier = Modifier.size(12.dp),
                                        tint = p.contentSecondary)
                                    Text("点击任意歌曲即可唤起播放器播放", color = p.contentSecondary, fontSize = 12.sp,
                                        overflow = TextOverflow.Ellipsis, maxLines = 1)
                                }
                            } else {
                                Text("${primarySongs.size} 首收藏", color = p.contentSecondary, fontSize = 12.sp,
                                    overflow = TextOverflow.Ellipsis, maxLines = 1)
                                // The listen-together line appears only for a positive number of
                                // seconds; turning seconds into text is left to
                                // ListenTogetherTime.formatMinutes.
                                if (profile.listenTogetherSeconds > 0) {
                                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                        Icon(Icons.Rounded.Headphones, null, modifier = Modifier.size(12.dp),
                                            tint = p.contentSecondary)
                                        Text("已一起听 ${ListenTogetherTime.formatMinutes(profile.listenTogetherSeconds)}",
                                            color = p.contentSecondary, fontSize = 12.sp,
                                            overflow = TextOverflow.Ellipsis, maxLines = 1)
                                    }
                                }
                            }
                        }

                        // The chip passes only the first song's title and artist of the current
                        // list to onPlaySong; with the list ["A", "B"] it calls onPlaySong for
                        // "A".
                        if (primarySongs.isNotEmpty()) {
                            val first = primarySongs.first()
                            GlassChip("播放歌单", selected = true, onClick = { onPlaySong(first.title, first.artist) }, emphasized = true)
                        }
                    }

                    if (isMyPhone) {
                        Row(
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // The tab chips only change myTab, which recomputes primarySongs on
                            // the next composition; their labels show the size of each list.
                            GlassChip("我喜欢的音乐 (${myLikedSongs.size})", selected = myTab == 0, onClick = { myTab = 0 }, emphasized = true)
                            GlassChip("最近一起听 (${recentTogetherSongs.size})", selected = myTab == 1, onClick = { myTab = 1 }, emphasized = true)
                        }
                    }
                }
            }
        }

        // An empty current list replaces the rows with one explanatory card whose text depends on
        // whose phone this is.
        if (primarySongs.isEmpty()) {
            item(key = "music_empty") {
                GlassSurface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = GlassShape.Rounded(24.dp),
                    contentPadding = PaddingValues(horizontal = 20.dp, vertical = 32.dp),
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Icon(Icons.Rounded.MusicNote, null, modifier = Modifier.size(28.dp), tint = p.contentSecondary)
                        Text("歌单还空着", color = p.content, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                        Text(
                            if (isMyPhone) "在「一起听」里点亮红心或点右上角「+」即可把喜欢的歌收进歌单。"
                            else "一起听歌时，${taName}遇到真正喜欢的曲子会收进这里。",
                            color = p.contentSecondary, fontSize = 13.sp,
                        )
                    }
                }
            }
        } else {
            // Keys join title, artist and likedAt, so they must be unique within the list and each
            // entry must differ from the others in at least one of the three; removal is offered
            // only on the own view's liked tab, which leaves the recent list read-only.
            items(primarySongs, key = { "${it.title}|${it.artist}|${it.likedAt}" }) { song ->
                LikedSongCard(
                    song = song,
                    tint = panelTint,
                    canRemove = isMyPhone && myTab == 0,
                    onPlay = { onPlaySong(song.title, song.artist) },
                    onRemove = { onRemoveMySong(song.title, song.artist) },
                )
            }
        }
    }
    }

    // The dialog lives outside GlassPage and only while addingSong is true; because its inputs are
    // remembered inside this branch, they leave composition when it closes and start empty the
    // next time it opens.
    if (addingSong) {
        var songInput by rememberSaveable { mutableStateOf("") }
        var artistInput by rememberSaveable { mutableStateOf("") }
        var noteInput by rememberSaveable { mutableStateOf("") }
        // Dismissing or pressing cancel only clears the flag, so onAddMySong is never called
        // unless confirm is pressed; confirm stays disabled while the title is blank.
        GlassAlertDialog(
            onDismissRequest = { addingSong = false },
            confirmButton = {
                GlassDialogPill("加入歌单", onClick = {
                    val cleanTitle = songInput.trim()
                    if (cleanTitle.isNotEmpty()) {
                        // The title is re-checked after trimming, and artist and note are passed
                        // trimmed and may be empty; the dialog closes only after a successful add.
                        onAddMySong(cleanTitle, artistInput.trim(), noteInput.trim())
                        addingSong = false
                    }
                }, enabled = songInput.isNotBlank(), primary = true)
            },
            dismissButton = { GlassDialogPill("取消", onClick = { addingSong = false }) },
            title = { Text("添加歌曲到我的歌单", color = p.content, fontSize = 18.sp, fontWeight = FontWeight.SemiBold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    GlassTextField(songInput, { songInput = it }, modifier = Modifier.fillMaxWidth(),
                        label = { Text("歌曲名") }, singleLine = true)
                    GlassTextField(artistInput, { artistInput = it }, modifier = Modifier.fillMaxWidth(),
                        label = { Text("歌手") }, singleLine = true)
                    GlassTextField(noteInput, { noteInput = it }, modifier = Modifier.fillMaxWidth(),
                        label = { Text("备注") }, singleLine = true)
                }
            },
        )
    }
}

/** 单个喜欢的音乐卡片。点击卡片唤醒播放器播放。 */
@Composable
private fun LikedSongCard(
    song: LikedSong,
    tint: Color,
    canRemove: Boolean = false,
    onPlay: () -> Unit,
    onRemove: () -> Unit = {},
) {
    val p = LocalGlassPalette.current
    // The whole card is one button that calls onPlay, and its click label names the song for
    // accessibility services.
    GlassSurface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                role = Role.Button,
                onClickLabel = "在播放器中打开 ${song.title}",
                onClick = onPlay,
            ),
        shape = GlassShape.Rounded(22.dp),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The circle uses the caller's tint at 0.22 alpha in dark mode and 0.12 otherwise,
                // with the note icon drawn in the full tint.
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(tint.copy(alpha = if (p.dark) 0.22f else 0.12f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Rounded.MusicNote, null, modifier = Modifier.size(20.dp), tint = tint)
                }

                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(
                        song.title,
                        color = p.content, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis, maxLines = 1,
                    )
                    // Artist and time are joined with " · ", skipping a blank artist and a likedAt
                    // of zero or less; artist "Adele" with likedAt 0 gives "Adele", and both
                    // missing give an empty string, which hides the line.
                    val meta = buildList {
                        if (song.artist.isNotBlank()) add(song.artist)
                        if (song.likedAt > 0L) add(Dates.chatStamp(song.likedAt))
                    }.joinToString(" · ")
                    if (meta.isNotEmpty()) {
                        Text(
                            meta,
                            color = p.contentSecondary, fontSize = 12.sp,
                            overflow = TextOverflow.Ellipsis, maxLines = 1,
                        )
                    }
                }

                // The remove target has its own clickable inside the clickable card, so taps on it
                // are handled by this clickable and call onRemove.
                if (canRemove) {
                    Box(
                        modifier = Modifier
                            .size(32.dp)
                            .clip(CircleShape)
                            .clickable(
                                role = Role.Button,
                                onClickLabel = "移除歌曲",
                                onClick = onRemove,
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            Icons.Rounded.DeleteOutline,
                            "移除",
                            modifier = Modifier.size(18.dp),
                            tint = p.contentSecondary,
                        )
                    }
                }

                // The play circle has no click handler of its own; taps on it fall through to the
                // card's onPlay.
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .clip(CircleShape)
                        .background(if (p.dark) Color.White.copy(alpha = 0.14f) else Color.White.copy(alpha = 0.85f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Rounded.PlayArrow, "播放", modifier = Modifier.size(19.dp), tint = p.content)
                }
            }

            // A non-blank note gets its own line in corner brackets, and the 1dp spacer adds to
            // the column's 8dp spacing to set it slightly further from the row above.
            if (song.note.isNotBlank()) {
                Spacer(modifier = Modifier.height(1.dp))
                Text(
                    "「${song.note}」",
                    color = p.contentSecondary,
                    fontSize = 13.sp,
                    lineHeight = 19.sp,
                )
            }
        }
    }
}
