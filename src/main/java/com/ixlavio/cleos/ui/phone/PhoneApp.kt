/*
 * Lists the phone's apps, each pairing a display title with a short subtitle.
 */
package com.ixlavio.cleos.ui.phone

enum class PhoneApp(val title: String, val subtitle: String) {
    Diary("日记", "日常与私密随想"),
    Todo("待办", "共同清单与专注"),
    Outside("浏览器", "搜索与浏览记录"),
    Album("相册", "照片与回忆"),
    Music("音乐", "喜欢的歌与听歌记录"),
    Permissions("权限管家", "管理哪个 AI 能看我的手机"),
}
