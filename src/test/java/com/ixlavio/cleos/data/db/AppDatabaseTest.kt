package com.ixlavio.cleos.data.db

import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import com.ixlavio.cleos.data.ChatSearch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(org.robolectric.RobolectricTestRunner::class)
class AppDatabaseTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun versionOneFileMigratesThroughEveryStepAndValidates() = runBlocking {
        val file = app.getDatabasePath("v1.db").apply { parentFile?.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            listOf(
                "CREATE TABLE `conversations` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL)",
                "CREATE TABLE `messages` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `conversationId` INTEGER NOT NULL, `role` TEXT NOT NULL, `content` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `error` TEXT, FOREIGN KEY(`conversationId`) REFERENCES `conversations`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
                "CREATE INDEX `index_messages_conversationId` ON `messages` (`conversationId`)",
                "CREATE TABLE `diary_entries` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `day` INTEGER NOT NULL, `title` TEXT NOT NULL, `blocks` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL)",
                "CREATE INDEX `index_diary_entries_day` ON `diary_entries` (`day`)",
                "CREATE TABLE `todos` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `note` TEXT NOT NULL, `done` INTEGER NOT NULL, `dueDay` INTEGER, `createdAt` INTEGER NOT NULL, `doneAt` INTEGER)",
                "INSERT INTO conversations VALUES (1, 'old', 5, 6)",
                "INSERT INTO messages VALUES (1, 1, 'user', 'hello', 5, NULL)",
                "INSERT INTO diary_entries VALUES (1, 20000, 'd', '[]', 5, 6)",
            ).forEach(old::execSQL)
            old.version = 1
        }
        val db = Room.databaseBuilder(app, AppDatabase::class.java, "v1.db").build()
        // Opening runs 1 -> 73 and Room's schema validation; a mismatch throws here.
        assertEquals("hello", db.messages().get(1)!!.content)
        assertEquals(1L, db.conversations().get(1)!!.companionId)
        assertEquals("me", db.diary().get(1)!!.author)
        assertEquals(listOf(1L), db.conversations().idsFor(1))
        db.close()
    }

    @Test
    fun freshDatabaseRoundTripsThroughEachDao() = runBlocking {
        val db = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).build()
        val ta = db.companions().insert(CompanionEntity(name = "A", apiBaseUrl = "u", apiModel = "m", createdAt = 1))
        val convo = db.conversations().insert(ConversationEntity(title = "t", createdAt = 1, updatedAt = 1, companionId = ta, importSource = "deepseek:1"))
        db.conversations().touch(convo, 9)
        assertEquals(9L, db.conversations().latestFor(ta)!!.updatedAt)
        assertTrue(db.conversations().hasImport(ta, "deepseek:1"))
        assertEquals(listOf("deepseek:1"), db.conversations().importSources(ta))

        val ids = listOf("早上好", "50%_off", "晚安").mapIndexed { i, text ->
            db.messages().insert(MessageEntity(conversationId = convo, role = if (i == 1) "assistant" else "user", content = text, createdAt = 10L + i, toolCalls = "[]"))
        }
        assertEquals(ids.drop(1), db.messages().tail(convo, 11, ids[1]).map { it.id })
        // LIKE wildcards in the query match literally.
        assertEquals(listOf(ids[1]), db.messages().recall(ta, ChatSearch.pattern("%_"), 0, 100, null, 10).map { it.id })
        assertEquals(emptyList<MessageEntity>(), db.messages().recall(ta, ChatSearch.pattern("50"), 0, 100, "user", 10))
        assertNull(db.messages().recallMessage(ta + 1, ids[0]))
        assertEquals(listOf(ids[0]), db.messages().recallBefore(convo, 11, ids[1]).map { it.id })
        db.messages().clearToolCalls(listOf(ids[0]))
        assertNull(db.messages().get(ids[0])!!.toolCalls)
        db.messages().deleteTail(convo, 11, ids[1])
        assertEquals(listOf(ids[0]), db.messages().observe(convo).first().map { it.id })

        val memory = db.memories().insert(MemoryEntity(companionId = ta, kind = "fact", name = "n", summary = "s", details = "", pinned = false, source = "chat", createdAt = 1, updatedAt = 1))
        assertNull(db.memories().get(ta + 1, memory))
        assertEquals(memory, db.memories().get(ta, memory)!!.id)

        val sql = db.openHelper.writableDatabase
        sql.execSQL("INSERT INTO diary_entries (day, title, blocks, createdAt, updatedAt) VALUES (1, 'me', '[]', 1, 1)")
        sql.execSQL("INSERT INTO diary_entries (day, title, blocks, createdAt, updatedAt, author, secret, companionId) VALUES (1, 'ai', '[]', 1, 1, 'ai', 1, $ta)")
        assertEquals(listOf("ai"), db.diary().recent(false, ta, 5).map { it.title })
        assertEquals(2, db.diary().recent(true, ta, 5).size)
        assertTrue(db.diary().observeAll().first().single { it.author == "ai" }.lockedForUser)
        db.diary().deleteWrittenBy(ta)
        assertEquals(listOf("me"), db.diary().all().map { it.title })

        val todo = TodoEntity(id = 7, title = "x", createdAt = 1)
        db.todos().upsert(todo)
        db.todos().upsert(todo.copy(done = true))
        assertEquals(listOf(true), db.todos().observeAll().first().map { it.done })

        val post = db.feed().insert(FeedPostEntity(content = "p", createdAt = 1))
        db.feed().update(db.feed().get(post)!!.copy(liked = true))
        assertTrue(db.feed().observe().first().single().liked)

        val sticker = db.stickers().insert(StickerEntity(name = "s", description = "", file = "f", width = 1, height = 1, animated = false, aliases = "", createdAt = 1))
        assertEquals("f", db.stickers().get(sticker)!!.file)
        db.favorites().run {
            sql.execSQL("INSERT INTO favorites (companionId, conversationId, sourceKey, parts, createdAt, note) VALUES ($ta, $convo, 'k', '[]', 1, '')")
            assertEquals(1, forCompanion(ta).size)
            deleteFor(ta)
            assertEquals(0, all().size)
        }

        val article = db.world().add(WorldArticleEntity(companionId = ta, title = "a", source = "s", content = "c", fingerprint = "f", createdAt = 1))
        db.world().add(WorldNoteEntity(companionId = ta, articleId = article, runId = "r", content = "银杏", question = "", quote = "", quoteStart = null, fromOffset = 0, toOffset = 1, createdAt = 1))
        assertEquals(1, db.world().noteCount(ta))
        db.world().put(WorldScheduleEntity(ta, 1, "r1", 5))
        assertEquals("r1", db.world().observeSchedule(ta).first()!!.revision)
        val serial = db.worldSerials().add(WorldSerialEntity(companionId = ta, title = "s", createdAt = 1, updatedAt = 1))
        val writing = db.world().add(WorldWritingEntity(companionId = ta, runId = "w", kind = "story", title = "w", content = "c", createdAt = 1))
        db.worldSerials().insertChapters(listOf(WorldSerialChapterEntity(writing, serial, 0)))
        assertEquals(listOf(writing), db.worldSerials().observeChapters(ta).first().map { it.writingId })

        db.conversations().delete(convo)
        assertFalse(db.conversations().hasImport(ta, "deepseek:1"))
        assertEquals(emptyList<MessageEntity>(), db.messages().all())
        db.close()
    }
}
