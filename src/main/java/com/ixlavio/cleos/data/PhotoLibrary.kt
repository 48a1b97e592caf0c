package com.ixlavio.cleos.data

/** Photo sources that can be searched. */
enum class PhotoLibrary(val title: String) {
    Web("全网搜图"),
    Openverse("Openverse"),
    WordPress("WordPress 照片库");

    /**
     * Matches the constant's name, not its title; null also yields Web.
     */
    companion object {
        /** Looks up a library by its name, falling back to [Web]. */
        fun decode(value: String?): PhotoLibrary =
            entries.firstOrNull { it.name == value } ?: Web
    }
}
