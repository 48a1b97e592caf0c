package com.ixlavio.cleos.data

import android.content.ContentResolver
import android.content.Context
import com.ixlavio.cleos.ai.ReplyWhen
import com.ixlavio.cleos.ai.ToolGroup
import com.ixlavio.cleos.data.db.AppDatabase
import com.ixlavio.cleos.focus.FocusTimer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/**
 * Backup of the whole app as one ZIP: `backup.json` (a [BackupFile]: settings and every table)
 * plus the image store under `images/`. Restoring checks every table first, keeps the state it
 * replaces as a snapshot (so the restore can be undone), then replaces every table in one
 * transaction.
 */
class BackupService(
    context: Context,
    val db: AppDatabase,
    val settings: SettingsRepository,
    private val images: ImageStore,
) {
    val resolver: ContentResolver = context.contentResolver
    private val cache = context.cacheDir
    private val snapshot = File(context.noBackupFilesDir, "restore-undo.zip")
    private val lock = Mutex()
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /** A restore can still be undone. */
    val hasSnapshot: Boolean get() = snapshot.isFile

    /** Writes settings, every table and the image store to [output]; chat versions only when [includeVersions]. */
    suspend fun export(output: OutputStream, includeVersions: Boolean = false): BackupSummary =
        lock.withLock { write(output, includeVersions) }

    /** Replaces everything with the backup read from [input], keeping the current state for [undoRestore]. */
    suspend fun restore(input: InputStream): BackupSummary = lock.withLock {
        val staged = File(cache, "restore-images").apply { deleteRecursively(); mkdirs() }
        try {
            val file = read(input, staged)
            validate(file)
            val temporary = File(snapshot.path + ".tmp")
            snapshot.parentFile?.mkdirs()
            temporary.outputStream().use { write(it, includeVersions = true) }
            if (!temporary.renameTo(snapshot)) {
                snapshot.delete()
                check(temporary.renameTo(snapshot)) { "无法保存恢复前的快照" }
            }
            apply(file, staged)
        } finally {
            staged.deleteRecursively()
        }
    }

    /** Puts back what the last restore replaced. */
    suspend fun undoRestore(): BackupSummary = lock.withLock {
        if (!snapshot.isFile) throw BackupException("没有可以撤销的恢复")
        val staged = File(cache, "restore-images").apply { deleteRecursively(); mkdirs() }
        try {
            val file = snapshot.inputStream().use { read(it, staged) }
            apply(file, staged).also { snapshot.delete() }
        } finally {
            staged.deleteRecursively()
        }
    }

    /** Builds a full backup (with chat versions) in a temporary file for a transfer, then deletes it. */
    suspend fun withTransferBackup(onFile: (File) -> Unit) = lock.withLock {
        val temporary = withContext(Dispatchers.IO) { File.createTempFile("transfer-", ".zip", cache) }
        try {
            temporary.outputStream().use { write(it, includeVersions = true) }
            withContext(Dispatchers.IO) { onFile(temporary) }
        } finally {
            temporary.delete()
        }
    }

    private suspend fun write(output: OutputStream, includeVersions: Boolean): BackupSummary {
        val companions = db.companions().all()
        val current = settings.currentCompanion.first()
        val lead = companions.firstOrNull { it.id == current } ?: companions.firstOrNull()
        val file = BackupWriteData(includeVersions, this, lead, settings.current(), companions)()
        return withContext(Dispatchers.IO) {
            val files = images.dir.listFiles().orEmpty().filter { it.isFile }
            ZipOutputStream(output).let { zip ->
                zip.putNextEntry(ZipEntry(ENTRY))
                zip.write(json.encodeToString(BackupFile.serializer(), file).toByteArray())
                zip.closeEntry()
                files.forEach { image ->
                    zip.putNextEntry(ZipEntry("images/" + image.name))
                    image.inputStream().use { it.copyTo(zip) }
                    zip.closeEntry()
                }
                zip.finish()
            }
            summary(file, files.size)
        }
    }

    private suspend fun read(input: InputStream, staged: File): BackupFile = withContext(Dispatchers.IO) {
        var text: String? = null
        try {
            ZipInputStream(input).let { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    val name = entry.name
                    when {
                        entry.isDirectory -> Unit
                        name == ENTRY -> text = ByteArrayOutputStream().also { zip.copyToBounded(it, MAX_JSON) }.toString(Charsets.UTF_8.name())
                        name.startsWith("images/") -> UserAvatars.filename(name.removePrefix("images/"))?.let { file ->
                            File(staged, file).outputStream().use { zip.copyToBounded(it, MAX_IMAGE) }
                        }
                    }
                }
            }
        } catch (e: ImportException) {
            throw BackupException("备份文件过大或已损坏")
        } catch (e: java.io.IOException) {
            throw BackupException("读取备份失败：" + (e.message ?: e.javaClass.simpleName))
        }
        val raw = text ?: throw BackupException("这不是 Cleos 备份文件")
        val file = try {
            json.decodeFromString(BackupFile.serializer(), raw)
        } catch (e: IllegalArgumentException) {
            throw BackupException("备份文件已损坏，无法读取")
        }
        if (file.format != BackupFile.FORMAT) throw BackupException("这不是 Cleos 备份文件")
        if (file.version > BackupFile.VERSION) throw BackupException("这份备份来自更新版本的应用，请先更新")
        file
    }

    private fun validate(file: BackupFile) {
        try {
            val owners = file.companions.map { it.id }.toSet()
            ChatVersions.validateBackup(file.conversations.map { it.id }.toSet(), file.messages, file.chatVersions, file.chatVersionMessages)
            MemoryContext.validateBackup(file.memories, owners)
            MemoryRules.validateBackup(file.memoryChanges, file.memoryBlocks, owners)
            WorldAlbumData.validate(owners, file.worldAlbumPhotos, file.worldAlbumLooks, file.worldNotes, file.worldPictureLooks)
            WorldReading.validateOutsideBackup(owners, file.worldArticles)
            InstantLetterData.validate(file.letters, file.messages, file.conversations.associate { it.id to it.companionId })
            GroupBackupRules.validate(file.groups, file.groupMembers, file.groupTurns, file.groupMessages, file.groupMemories)
            file.focusSessions.forEach { FocusTimer.restored(it) }
        } catch (e: IllegalArgumentException) {
            throw BackupException(e.message ?: "备份内容不完整，未恢复")
        }
    }

    private suspend fun apply(file: BackupFile, staged: File): BackupSummary {
        // Work that was under way when the backup was made cannot resume: it comes back interrupted.
        val restored = file.copy(
            messages = file.messages.map { m ->
                if (m.role != "call") m else CallRecords.decode(m.content)
                    ?.let { m.copy(content = CallRecords.encode(CallRecords.restored(it, file.exportedAt))) } ?: m
            },
            focusSessions = file.focusSessions.map(FocusTimer::restored),
            groupMessages = file.groupMessages.map(GroupBackupRules::restored),
            groupTurns = file.groupTurns.map(GroupBackupRules::restored),
        )
        val tree = json.encodeToJsonElement(BackupFile.serializer(), restored).jsonObject
        withContext(Dispatchers.IO) {
            db.runInTransaction {
                val sql = db.openHelper.writableDatabase
                sql.execSQL("PRAGMA defer_foreign_keys = ON")
                val tables = sql.query("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite%' " +
                    "AND name NOT IN ('room_master_table', 'android_metadata')").use { c ->
                    generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
                }
                tables.forEach { sql.execSQL("DELETE FROM `$it`") }
                TABLES.forEach { (field, table) ->
                    val columns = sql.query("PRAGMA table_info(`$table`)").use { c ->
                        generateSequence { if (c.moveToNext()) c.getString(1) else null }.toSet()
                    }
                    tree[field]?.jsonArray?.forEach { element ->
                        val row = flatten(element.jsonObject).filterKeys { it in columns }
                        sql.execSQL(
                            "INSERT INTO `$table` (" + row.keys.joinToString(",") { "`$it`" } + ") VALUES (" +
                                row.keys.joinToString(",") { "?" } + ")",
                            row.values.toTypedArray(),
                        )
                    }
                }
            }
            staged.listFiles().orEmpty().forEach { it.copyTo(images.file(it.name), overwrite = true) }
        }
        val b = file.settings
        settings.update { s ->
            s.copy(
                userName = b.userName, historySize = b.historySize,
                photoLibrary = PhotoLibrary.decode(b.photoLibrary),
                feedInterests = b.feedInterests, feedRssUrl = b.feedRssUrl, feedNewsSources = b.feedNewsSources,
                feedCover = UserAvatars.restored(b.feedCover) { images.file(it).isFile }, feedBio = b.feedBio,
                feedPhotoTas = b.feedPhotoTas, weatherCity = b.weatherCity,
                wallpaper = UserAvatars.restored(b.wallpaper) { images.file(it).isFile },
                glassMode = GlassMode.entries.firstOrNull { it.name == b.glassMode } ?: s.glassMode,
                glassAutoTint = b.glassAutoTint, wallpaperDark = b.wallpaperDark, wallpaperHue = b.wallpaperHue,
                wallpaperChroma = b.wallpaperChroma, wallpaperTrough = b.wallpaperTrough, wallpaperPeak = b.wallpaperPeak,
                glassTuning = b.glassTuning?.let {
                    runCatching { settingsJson.decodeFromString(MapSerializer(String.serializer(), Float.serializer()), it) }.getOrNull()
                }.orEmpty(),
                tools = runCatching { settingsJson.decodeFromString(ListSerializer(String.serializer()), b.tools) }.getOrNull()
                    ?.mapNotNull { name -> ToolGroup.entries.firstOrNull { it.name == name } }?.toSet() ?: s.tools,
                userAvatar = UserAvatars.restored(b.userAvatar) { images.file(it).isFile },
                chatAvatars = b.chatAvatars, avatarEachMessage = b.avatarEachMessage,
                myBubble = b.myBubble, myBubbleTheme = b.myBubbleTheme,
                bubblePaddingX = b.bubblePaddingX, bubblePaddingY = b.bubblePaddingY, messageSpacing = b.messageSpacing,
                bubblePresets = b.bubblePresets, bubbleDecoration = b.bubbleDecoration,
                bubbleBackgrounds = b.bubbleBackgrounds, taBubbleThemes = b.taBubbleThemes,
                letterReply = ReplyWhen.of(b.letterReplyEvery), letterEveryDays = b.letterEveryDays,
                defaultEnvelopeTheme = b.defaultEnvelopeTheme.ifEmpty { s.defaultEnvelopeTheme },
                customEnvelopeThemes = b.customEnvelopeThemes, aiEnvelopeChoice = b.aiEnvelopeChoice,
                voiceBaseUrl = b.voiceBaseUrl, voiceModel = b.voiceModel, speechEngine = b.speechEngine,
                speechVoices = b.speechVoices, minimaxGlobal = b.minimaxGlobal, speechBaseUrl = b.speechBaseUrl,
                speechModel = b.speechModel, speechVoice = b.speechVoice, elevenVoice = b.elevenVoice,
                elevenModel = b.elevenModel, earVoice = b.earVoice, expandVoiceText = b.expandVoiceText,
                showThought = b.showThought, showTokenUsage = b.showTokenUsage,
                messageRichText = b.messageRichText, messageColors = b.messageColors,
            )
        }
        settings.setCurrentGroup(b.currentGroup?.takeIf { id -> file.groups.any { it.id == id } })
        return summary(file, staged.listFiles().orEmpty().size)
    }

    /** An entity's columns: embedded objects spread into their parent, lists and maps kept as JSON text. */
    private fun flatten(row: JsonObject): Map<String, Any?> = buildMap {
        row.forEach { (key, value) ->
            when (value) {
                is JsonObject -> putAll(flatten(value))
                is JsonArray -> put(key, value.toString())
                is JsonNull -> put(key, null)
                is JsonPrimitive -> put(key, when {
                    value.isString -> value.content
                    value.booleanOrNull != null -> if (value.booleanOrNull == true) 1L else 0L
                    else -> value.longOrNull ?: value.doubleOrNull
                })
            }
        }
    }

    private fun summary(file: BackupFile, images: Int) = BackupSummary(
        tas = file.companions.size, conversations = file.conversations.size, messages = file.messages.size,
        diary = file.diary.size, letters = file.letters.size, todos = file.todos.size, images = images,
        stickers = file.stickers.size, favorites = file.favorites.size, lore = file.lore.size,
        feedPosts = file.feedPosts.size, groups = file.groups.size, groupMessages = file.groupMessages.size,
        groupMemories = file.groupMemories.size, worldNotes = file.worldNotes.size,
        worldWritings = file.worldWritings.size, worldWishes = file.worldWishes.size,
        worldOutside = file.worldArticles.count { it.space == "outside" }, worldBookmarks = file.worldBookmarks.size,
        worldShelf = file.worldShelf.size, worldPictures = file.worldPictures.size,
        worldPictureLooks = file.worldPictureLooks.size, worldAlbumPhotos = file.worldAlbumPhotos.size,
        worldAlbumLooks = file.worldAlbumLooks.size, worldJourneyTopics = file.worldJourneyTopics.size,
        worldSerials = file.worldSerials.size,
    )

    private companion object {
        const val ENTRY = "backup.json"
        const val MAX_JSON = 1024 * 1024 * 1024
        const val MAX_IMAGE = 64 * 1024 * 1024

        /** Which table each list of a [BackupFile] fills. */
        val TABLES = listOf(
            "companions" to "companions", "conversations" to "conversations", "messages" to "messages",
            "diary" to "diary_entries", "todos" to "todos", "focusSessions" to "focus_sessions",
            "letters" to "letters", "letterDispatches" to "letter_dispatches", "memories" to "memories",
            "memoryChanges" to "memory_changes", "memoryBlocks" to "memory_blocks", "stickers" to "stickers",
            "favorites" to "favorites", "lore" to "lore", "feedPosts" to "feed_posts", "groups" to "chat_groups",
            "groupMembers" to "group_members", "groupTurns" to "group_turns", "groupMessages" to "group_messages",
            "groupMemories" to "group_memories", "worldArticles" to "world_articles", "worldNotes" to "world_notes",
            "worldWritings" to "world_writings", "worldSerials" to "world_serials",
            "worldSerialChapters" to "world_serial_chapters", "worldJourneyTopics" to "world_journey_topics",
            "worldJourneyItems" to "world_journey_items", "worldWishes" to "world_wishes",
            "worldBookmarks" to "world_bookmarks", "worldShelf" to "world_shelf", "worldPictures" to "world_pictures",
            "worldPictureLooks" to "world_picture_looks", "worldAlbumPhotos" to "world_album_photos",
            "worldAlbumLooks" to "world_album_looks", "chatVersions" to "chat_versions",
            "chatVersionMessages" to "chat_version_messages",
        )
    }
}
