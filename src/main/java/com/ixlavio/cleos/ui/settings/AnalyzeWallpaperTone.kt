/*
 * Analyzes the stored image's thumbnail, not the full file, to derive a wallpaper tone.
 */
package com.ixlavio.cleos.ui.settings

import com.ixlavio.cleos.data.StoredImage
import com.ixlavio.cleos.ui.wallpaper.WallpaperAnalyzer
import com.ixlavio.cleos.ui.wallpaper.WallpaperTone

/** 取一张壁纸图的缩略图，算出它的色调；取不到缩略图时返回 null。 */
internal suspend fun SettingsViewModel.analyzeWallpaperTone(stored: StoredImage): WallpaperTone? {
    // Without a thumbnail, analysis is skipped entirely.
    val thumb = c.images.thumbnail(stored.file) ?: return null
    return WallpaperAnalyzer.analyze(thumb)
}
