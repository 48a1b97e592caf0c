/*
 * Declares the Room database: the entity list fixes the tables, and version 73 is the current
 * schema. The autoMigrations chain lets Room upgrade an older database file one version at a time
 * until it reaches 73. Room implements each abstract accessor, and each one hands out the DAO for
 * one area of data. Two steps carry a spec whose onPostMigrate runs data fixes after Room has
 * applied that step's schema changes, so their UPDATE statements see the upgraded tables. Changing
 * an entity means raising the version and appending the next step to the chain.
 */
package com.ixlavio.cleos.data.db

import androidx.room.AutoMigration
import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.AutoMigrationSpec
import androidx.sqlite.db.SupportSQLiteDatabase
import com.ixlavio.cleos.focus.FocusDao
import com.ixlavio.cleos.focus.FocusSession

/**
 * The chain must stay unbroken because every step goes from N to N+1. A database at version 12 is
 * carried through 12→13, then 13→14, and so on in order up to 73. Removing a step would leave Room
 * without a path for databases still below it. A new entity has to be listed here and also needs a
 * step that creates its table.
 */
@Database(
    entities = [
        CompanionEntity::class,
        ConversationEntity::class,
        MessageEntity::class,
        DiaryEntryEntity::class,
        TodoEntity::class,
        FocusSession::class,
        LetterEntity::class,
        LetterDispatchEntity::class,
        MemoryEntity::class,
        MemoryChangeEntity::class,
        MemoryBlockEntity::class,
        LaterEntity::class,
        WakeEntity::class,
        WakeActivityEntity::class,
        StickerEntity::class,
        FavoriteEntity::class,
        LoreEntity::class,
        FreeTopicStateEntity::class,
        FeedVisitStateEntity::class,
        FeedPostEntity::class,
        ChatGroupEntity::class,
        GroupMemberEntity::class,
        GroupTurnEntity::class,
        GroupMessageEntity::class,
        GroupMemoryEntity::class,
        IncomingCallEntity::class,
        WorldArticleEntity::class,
        WorldNoteEntity::class,
        WorldReadingStateEntity::class,
        WorldScheduleEntity::class,
        WorldOutsideScheduleEntity::class,
        WorldTopicScheduleEntity::class,
        WorldBookmarkEntity::class,
        WorldShelfEntity::class,
        WorldPictureEntity::class,
        WorldPictureLookEntity::class,
        WorldAlbumPhotoEntity::class,
        WorldAlbumLookEntity::class,
        WorldAlbumScheduleEntity::class,
        WorldPictureScheduleEntity::class,
        WorldWishEntity::class,
        MessageTranslationEntity::class,
        WorldWritingEntity::class,
        WorldSerialEntity::class,
        WorldSerialChapterEntity::class,
        WorldWritingScheduleEntity::class,
        WorldJourneyTopicEntity::class,
        WorldJourneyItemEntity::class,
        ChatVersionEntity::class,
        ChatVersionMessageEntity::class,
    ],
    version = 73,
    autoMigrations = [
        AutoMigration(from = 1, to = 2),
        AutoMigration(from = 2, to = 3),
        AutoMigration(from = 3, to = 4),
        AutoMigration(from = 4, to = 5, spec = AppDatabase.OneTaBefore::class),
        AutoMigration(from = 5, to = 6),
        AutoMigration(from = 6, to = 7),
        AutoMigration(from = 7, to = 8),
        AutoMigration(from = 8, to = 9),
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
        AutoMigration(from = 19, to = 20),
        AutoMigration(from = 20, to = 21),
        AutoMigration(from = 21, to = 22),
        AutoMigration(from = 22, to = 23),
        AutoMigration(from = 23, to = 24),
        AutoMigration(from = 24, to = 25),
        AutoMigration(from = 25, to = 26),
        AutoMigration(from = 26, to = 27),
        AutoMigration(from = 27, to = 28),
        AutoMigration(from = 28, to = 29),
        AutoMigration(from = 29, to = 30),
        AutoMigration(from = 30, to = 31),
        AutoMigration(from = 31, to = 32),
        AutoMigration(from = 32, to = 33),
        AutoMigration(from = 33, to = 34),
        AutoMigration(from = 34, to = 35),
        AutoMigration(from = 35, to = 36),
        AutoMigration(from = 36, to = 37),
        AutoMigration(from = 37, to = 38),
        AutoMigration(from = 38, to = 39),
        AutoMigration(from = 39, to = 40),
        AutoMigration(from = 40, to = 41),
        AutoMigration(from = 41, to = 42),
        AutoMigration(from = 42, to = 43),
        AutoMigration(from = 43, to = 44),
        AutoMigration(from = 44, to = 45),
        AutoMigration(from = 45, to = 46, spec = AppDatabase.WorldRetryBudget::class),
        AutoMigration(from = 46, to = 47),
        AutoMigration(from = 47, to = 48),
        AutoMigration(from = 48, to = 49),
        AutoMigration(from = 49, to = 50),
        AutoMigration(from = 50, to = 51),
        AutoMigration(from = 51, to = 52),
        AutoMigration(from = 52, to = 53),
        AutoMigration(from = 53, to = 54),
        AutoMigration(from = 54, to = 55),
        AutoMigration(from = 55, to = 56),
        AutoMigration(from = 56, to = 57),
        AutoMigration(from = 57, to = 58),
        AutoMigration(from = 58, to = 59),
        AutoMigration(from = 59, to = 60),
        AutoMigration(from = 60, to = 61),
        AutoMigration(from = 61, to = 62),
        AutoMigration(from = 62, to = 63),
        AutoMigration(from = 63, to = 64),
        AutoMigration(from = 64, to = 65),
        AutoMigration(from = 65, to = 66),
        AutoMigration(from = 66, to = 67),
        AutoMigration(from = 67, to = 68),
        AutoMigration(from = 68, to = 69),
        AutoMigration(from = 69, to = 70),
        AutoMigration(from = 70, to = 71),
        AutoMigration(from = 71, to = 72),
        AutoMigration(from = 72, to = 73),
    ],
)
/**
 * Room supplies the implementation, and each accessor returns a DAO that runs its queries on this
 * database instance.
 */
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

    // Spec attached to the 45→46 step. Its cleanup only touches world_reading_state rows that
    // still hold a token or show one of three fixed status texts.
    class WorldRetryBudget : AutoMigrationSpec {
        override fun onPostMigrate(db: SupportSQLiteDatabase) {
            // Example: a row with attempts 3 and a token ends up with attempts 0, token NULL,
            // failureCode 'legacy' and the fixed replacement status. A row with a NULL token and
            // any other status keeps its values. A row that has already been reset is not matched
            // again, because its token is NULL and its new status is not in the list.
            db.execSQL(
                """UPDATE world_reading_state SET attempts = 0, token = NULL, failureCode = 'legacy',
                status = '旧版异常占用的阅读次数已重新计算，可以重试'
                WHERE token IS NOT NULL OR status IN (
                '这次阅读没有完成，进度未更新。可检查网络或模型后再试',
                '阅读已停止，未完成的片段没有计入进度', '上次阅读中断，进度没有向前移动')""",
            )
        }
    }

    // Spec attached to the 4→5 step; Room calls onPostMigrate once, after that step's schema
    // changes.
    class OneTaBefore : AutoMigrationSpec {
        override fun onPostMigrate(db: SupportSQLiteDatabase) {
            // Every diary entry whose author is 'ai' gets companionId 1 whatever it held before,
            // so an 'ai' entry with companionId 0 becomes 1. Entries by any other author are left
            // unchanged.
            db.execSQL("UPDATE diary_entries SET companionId = 1 WHERE author = 'ai'")
        }
    }
}
