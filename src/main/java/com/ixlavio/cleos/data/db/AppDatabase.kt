package com.ixlavio.cleos.data.db

import androidx.room.AutoMigration
import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.AutoMigrationSpec
import androidx.sqlite.db.SupportSQLiteDatabase
import com.ixlavio.cleos.focus.FocusDao

/**
 * Room checks the schema against these entities when the database opens. Changing any entity needs
 * a higher version and a migration from the previous one.
 */
@Database(
    entities = [
        Companion::class,
        Message::class,
        Memory::class,
        DiaryEntry::class,
        Todo::class,
        Conversation::class,
        MessageTranslation::class,
        ChatVersion::class,
        FreeTopic::class,
        WorldReading::class,
        WorldSerial::class,
        WorldSerialItem::class,
        WorldPhoto::class,
        Letter::class,
        Sticker::class,
        WakeActivity::class,
        WorldBookEntry::class,
        IncomingCall::class,
        FeedPost::class,
        FeedComment::class,
        FeedTaste::class,
        FeedPersonaEdit::class,
        ScheduledWake::class,
        WakeLog::class,
        GroupMeta::class,
        GroupMember::class,
        GroupMute::class,
        FocusPlan::class,
        MemoryChange::class,
        FeedVisit::class,
        LetterDispatch::class,
    ],
    version = 19,
    autoMigrations = [
        AutoMigration(from = 9, to = 10),
        // v10 → v11: adds messages.thought.
        AutoMigration(from = 10, to = 11),
        // v11 → v12: adds messages.quote.
        AutoMigration(from = 11, to = 12),
        // v12 → v13: companions.proactive / messages.proactive, plus the later and wakes tables.
        AutoMigration(from = 12, to = 13),
        // v13 → v14: messages.reactions and the stickers table.
        AutoMigration(from = 13, to = 14),
        // v14 → v15: adds messages.call.
        AutoMigration(from = 14, to = 15),
        // v15 → v16: the spoken model — its own on/off, API base URL and model.
        AutoMigration(from = 15, to = 16),
        // v16 → v17: the favorites table.
        AutoMigration(from = 16, to = 17),
        // v17 → v18: the lore table.
        AutoMigration(from = 17, to = 18),
        // v18 → v19: adds diary_entries.publicHint / secretShared.
        AutoMigration(from = 18, to = 19),
    ],
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun companions(): CompanionDao
    abstract fun messages(): MessageDao
    abstract fun memories(): MemoryDao
    abstract fun diary(): DiaryDao
    abstract fun todos(): TodoDao
    abstract fun conversations(): ConversationDao
    abstract fun translations(): MessageTranslationDao
    abstract fun chatVersions(): ChatVersionDao
    abstract fun stickers(): StickerDao
    abstract fun world(): WorldDao
    abstract fun worldSerials(): WorldSerialDao
    abstract fun worldAlbum(): WorldAlbumDao
    abstract fun freeTopics(): FreeTopicDao
    abstract fun letters(): LetterDao
    abstract fun wakeActivities(): WakeActivityDao
    abstract fun later(): LaterDao
    abstract fun wakes(): WakeDao
    abstract fun incomingCalls(): IncomingCallDao
    abstract fun feed(): FeedDao
    abstract fun feedVisits(): FeedVisitDao
    abstract fun groups(): GroupDao
    abstract fun focus(): FocusDao
    abstract fun memoryChanges(): MemoryChangeDao
    abstract fun letterDispatches(): LetterDispatchDao
    abstract fun favorites(): FavoriteDao
    abstract fun lore(): LoreDao

    /**
     * Run after an auto-migration that names it. It resets attempts, clears token and sets
     * failureCode 'legacy' and a new status on every world_reading_state row that still holds a
     * token or shows one of the three listed statuses. The new status is not in that list, so a
     * second run matches only rows that hold a token again.
     */
    class WorldRetryBudget : AutoMigrationSpec {
        override fun onPostMigrate(db: SupportSQLiteDatabase) {
            db.execSQL(
                """UPDATE world_reading_state SET attempts = 0, token = NULL, failureCode = 'legacy',
                status = '旧版异常占用的阅读次数已重新计算，可以重试'
                WHERE token IS NOT NULL OR status IN (
                '这次阅读没有完成，进度未更新。可检查网络或模型后再试',
                '阅读已停止，未完成的片段没有计入进度', '上次阅读中断，进度没有向前移动')""",
            )
        }
    }

    /**
     * Moves every diary entry with author 'ai' to companion 1. Entries by any other author keep
     * their companionId.
     */
    class OneTaBefore : AutoMigrationSpec {
        override fun onPostMigrate(db: SupportSQLiteDatabase) {
            db.execSQL("UPDATE diary_entries SET companionId = 1 WHERE author = 'ai'")
        }
    }
}
