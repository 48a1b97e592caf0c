package com.ixlavio.cleos.ai

/** The music and video players whose playback counts as "what the phone plays". */
object MusicApps {
    /** Players in the order a song is opened with when several are installed. */
    val players = listOf(
        "com.netease.cloudmusic",
        "com.tencent.qqmusic",
        "com.kugou.android",
        "cn.kuwo.player",
        "com.luna.music",
        "com.spotify.music",
        "com.apple.android.music",
        "com.google.android.apps.youtube.music",
        "com.ximalaya.ting.android",
        "tv.danmaku.bili",
        "com.google.android.youtube",
    )

    fun counts(pkg: String): Boolean = pkg in players
}
