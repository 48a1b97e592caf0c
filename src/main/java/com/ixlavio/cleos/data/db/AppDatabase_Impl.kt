/*
 * Room's concrete database class for this app. It builds every table, index and foreign key in
 * SQLite, checks an existing file's schema against the expected shape, and exposes one lazily
 * built DAO per accessor. On open, the library works through the delegate from createOpenDelegate.
 * A new file gets createAllTables. An older file at versions 1 to 72 is moved up by the
 * auto-migration chain and then checked by onValidateSchema. Every open then runs onOpen, which
 * turns on foreign keys and starts change tracking. The table list appears again in dropAllTables,
 * createInvalidationTracker and clearAllTables, and a table added to the schema must be added to
 * all of them.
 */
package com.ixlavio.cleos.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import com.ixlavio.cleos.focus.FocusDao
import com.ixlavio.cleos.focus.FocusDao_Impl
import kotlin.reflect.KClass

/**
 * Subclass of AppDatabase that the library instantiates as the real database object. Each DAO
 * field receives this instance, so every DAO runs its statements on this database's connections
 * and inside its transactions. The class keeps no mutable state of its own besides the lazy DAO
 * holders; schema knowledge lives in the delegate, and change notification lives in the tracker
 * built by createInvalidationTracker.
 */
@Suppress(names = ["CAST_NEVER_SUCCEEDS", "KotlinNoActualForExpect"])
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Holder for the DAO returned by translations(). Kotlin's lazy with no mode argument is
   * synchronized, so the first call to the accessor builds exactly one MessageTranslationDao_Impl
   * even if two threads race, and every later call returns that same object. Nothing is built
   * until some caller asks for it, so opening the database does not construct unused DAOs. The
   * same pattern, with the same guarantees, holds for every holder below.
   */
  private val _messageTranslationDao: Lazy<MessageTranslationDao> = lazy {
    MessageTranslationDao_Impl(this)
  }

  /**
   * Holder behind worldSerials(); built on first use and then reused for the life of this database
   * object.
   */
  private val _worldSerialDao: Lazy<WorldSerialDao> = lazy {
    WorldSerialDao_Impl(this)
  }

  /**
   * Holder behind world(); like the others, it is handed this database so its queries go through
   * this instance's connection pool.
   */
  private val _worldDao: Lazy<WorldDao> = lazy {
    WorldDao_Impl(this)
  }

  /**
   * Holder behind worldAlbum().
   */
  private val _worldAlbumDao: Lazy<WorldAlbumDao> = lazy {
    WorldAlbumDao_Impl(this)
  }

  /**
   * Holder behind incomingCalls().
   */
  private val _incomingCallDao: Lazy<IncomingCallDao> = lazy {
    IncomingCallDao_Impl(this)
  }

  /**
   * Holder behind groups().
   */
  private val _groupDao: Lazy<GroupDao> = lazy {
    GroupDao_Impl(this)
  }

  /**
   * Holder behind feed().
   */
  private val _feedDao: Lazy<FeedDao> = lazy {
    FeedDao_Impl(this)
  }

  /**
   * Holder behind freeTopics().
   */
  private val _freeTopicDao: Lazy<FreeTopicDao> = lazy {
    FreeTopicDao_Impl(this)
  }

  /**
   * Holder behind feedVisits().
   */
  private val _feedVisitDao: Lazy<FeedVisitDao> = lazy {
    FeedVisitDao_Impl(this)
  }

  /**
   * Holder behind companions().
   */
  private val _companionDao: Lazy<CompanionDao> = lazy {
    CompanionDao_Impl(this)
  }

  /**
   * Holder behind conversations().
   */
  private val _conversationDao: Lazy<ConversationDao> = lazy {
    ConversationDao_Impl(this)
  }

  /**
   * Holder behind messages().
   */
  private val _messageDao: Lazy<MessageDao> = lazy {
    MessageDao_Impl(this)
  }

  /**
   * Holder behind chatVersions().
   */
  private val _chatVersionDao: Lazy<ChatVersionDao> = lazy {
    ChatVersionDao_Impl(this)
  }

  /**
   * Holder behind diary().
   */
  private val _diaryDao: Lazy<DiaryDao> = lazy {
    DiaryDao_Impl(this)
  }

  /**
   * Holder behind focus(). Unlike the other DAOs, FocusDao and FocusDao_Impl are imported from the
   * com.ixlavio.cleos.focus package. The focus_sessions check in onValidateSchema likewise names
   * com.ixlavio.cleos.focus.FocusSession as its entity, so moving that package means updating the
   * imports here.
   */
  private val _focusDao: Lazy<FocusDao> = lazy {
    FocusDao_Impl(this)
  }

  private val _todoDao: Lazy<TodoDao> = lazy {
    TodoDao_Impl(this)
  }

  /**
   * Holder behind letters().
   */
  private val _letterDao: Lazy<LetterDao> = lazy {
    LetterDao_Impl(this)
  }

  /**
   * Holder behind letterDispatches().
   */
  private val _letterDispatchDao: Lazy<LetterDispatchDao> = lazy {
    LetterDispatchDao_Impl(this)
  }

  /**
   * Holder behind memories().
   */
  private val _memoryDao: Lazy<MemoryDao> = lazy {
    MemoryDao_Impl(this)
  }

  /**
   * Holder behind memoryChanges().
   */
  private val _memoryChangeDao: Lazy<MemoryChangeDao> = lazy {
    MemoryChangeDao_Impl(this)
  }

  /**
   * Holder behind later().
   */
  private val _laterDao: Lazy<LaterDao> = lazy {
    LaterDao_Impl(this)
  }

  /**
   * Holder behind wakes().
   */
  private val _wakeDao: Lazy<WakeDao> = lazy {
    WakeDao_Impl(this)
  }

  /**
   * Holder behind wakeActivities().
   */
  private val _wakeActivityDao: Lazy<WakeActivityDao> = lazy {
    WakeActivityDao_Impl(this)
  }

  /**
   * Holder behind stickers().
   */
  private val _stickerDao: Lazy<StickerDao> = lazy {
    StickerDao_Impl(this)
  }

  /**
   * Holder behind favorites().
   */
  private val _favoriteDao: Lazy<FavoriteDao> = lazy {
    FavoriteDao_Impl(this)
  }

  /**
   * Holder behind lore(), the last of the 26 DAO holders. getRequiredTypeConverterClasses has one
   * entry per holder, and a new DAO needs a holder, an accessor and a converter entry.
   */
  private val _loreDao: Lazy<LoreDao> = lazy {
    LoreDao_Impl(this)
  }

  /**
   * Builds the object the library consults whenever the file is opened. It is where the schema
   * version, the identity hashes, table creation, dropping, open-time setup and schema validation
   * meet. The library decides which hooks to call from the file's stored version. A new file gets
   * createAllTables and onCreate. An older file gets onPreMigrate, the migrations,
   * onValidateSchema and onPostMigrate. Every open ends with onOpen.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 73 must equal the target of the last auto-migration (72 to 73) in
    // createAutoMigrations, or an upgrade path from older files is missing. The first hash string
    // is the one createAllTables writes into room_master_table. The library compares the hash
    // stored in an existing file against these strings and accepts the file if either matches.
    // Changing any CREATE statement without changing the hash and version would let an old file
    // open under a schema it does not have.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(73,
        "3531aa45d1bd40cd81ad5ee1b0055846", "2c60d84921939aab2f11c467b5148fd8") {
      // Creates the full version-73 schema on a new file in one pass. Every statement uses IF NOT
      // EXISTS, so running it against a file that already holds some of these objects skips them
      // instead of failing. Each table is created before its indices, and the order lets a reader
      // see parents before children. SQLite only resolves a foreign key's parent when rows are
      // written, so the order is not required for correctness. The final two statements record the
      // identity hash that later opens check.
      public override fun createAllTables(connection: SQLiteConnection) {
        // Each column added after the first version carries a DEFAULT, so an INSERT listing only
        // the older columns still succeeds. An auto-migration that adds one of these NOT NULL
        // columns can also fill existing rows from the default. For example, a row inserted
        // without replyWaitSeconds gets 3, and one without voiceChoices gets the text {}. Many
        // tables point at companions(id) with ON DELETE CASCADE, so deleting one companion row
        // removes that companion's dispatches, memory changes and blocks, later items, wakes,
        // free-topic and feed-visit state, incoming calls and all its world rows.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `companions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `persona` TEXT NOT NULL, `apiBaseUrl` TEXT NOT NULL, `apiModel` TEXT NOT NULL, `avatar` TEXT, `userAvatar` TEXT DEFAULT NULL, `avatarEmoji` TEXT, `knownSince` INTEGER, `createdAt` INTEGER NOT NULL, `lastLetterTry` INTEGER, `deepThinking` INTEGER NOT NULL DEFAULT 0, `replyWaitSeconds` INTEGER NOT NULL DEFAULT 3, `messageStyle` TEXT NOT NULL DEFAULT 'natural', `followUpEnabled` INTEGER NOT NULL DEFAULT 0, `followUpDelaySeconds` INTEGER NOT NULL DEFAULT 60, `freeTopicEnabled` INTEGER NOT NULL DEFAULT 0, `incomingCallsEnabled` INTEGER NOT NULL DEFAULT 0, `incomingCallIntervalMinutes` INTEGER NOT NULL DEFAULT 120, `incomingCallDailyMax` INTEGER NOT NULL DEFAULT 4, `incomingCallMode` TEXT NOT NULL DEFAULT 'limited', `instantLetterMode` TEXT NOT NULL DEFAULT 'requested', `freeTopicLevel` INTEGER NOT NULL DEFAULT 1, `freeTopicQuietOn` INTEGER NOT NULL DEFAULT 1, `freeTopicQuietStart` INTEGER NOT NULL DEFAULT 1380, `freeTopicQuietEnd` INTEGER NOT NULL DEFAULT 480, `feedVisitEnabled` INTEGER NOT NULL DEFAULT 0, `feedVisitLevel` INTEGER NOT NULL DEFAULT 0, `feedVisitPosts` INTEGER NOT NULL DEFAULT 0, `feedVisitNews` INTEGER NOT NULL DEFAULT 0, `feedVisitQuietOn` INTEGER NOT NULL DEFAULT 1, `feedVisitQuietStart` INTEGER NOT NULL DEFAULT 1380, `feedVisitQuietEnd` INTEGER NOT NULL DEFAULT 480, `proactive` INTEGER NOT NULL DEFAULT 1, `spokenModelOn` INTEGER NOT NULL DEFAULT 0, `spokenApiBaseUrl` TEXT NOT NULL DEFAULT '', `spokenApiModel` TEXT NOT NULL DEFAULT '', `voiceChoices` TEXT NOT NULL DEFAULT '{}')")
        // companionId defaults to 1 when an insert omits it. There is no foreign key to
        // companions, so deleting a companion does not remove its conversations. Children of a
        // conversation are removed through their own foreign keys. messages, wake_activities,
        // incoming_calls and chat_versions cascade. In later, conversationId is set to NULL
        // instead of the row being deleted.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `conversations` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `companionId` INTEGER NOT NULL DEFAULT 1, `recap` TEXT, `recapUntilAt` INTEGER, `recapUntilId` INTEGER, `followUpMessageId` INTEGER, `followUpAt` INTEGER, `importSource` TEXT)")
        // Plain index so lookups of all conversations for one companion do not scan the table.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_conversations_companionId` ON `conversations` (`companionId`)")
        // Unique over (companionId, importSource). SQLite treats NULLs as distinct in a unique
        // index, so any number of conversations with a NULL importSource may share a companion.
        // Only two rows with the same non-null importSource for the same companion collide.
        // Example: (5, NULL) twice is allowed, but a second (5, 'x') fails with a constraint
        // error.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_conversations_companionId_importSource` ON `conversations` (`companionId`, `importSource`)")
        // Each message belongs to one conversation through a CASCADE key, so deleting a
        // conversation deletes its messages. That in turn deletes their message_translations
        // (CASCADE) and nulls recordId in any incoming_calls row that pointed at them (SET NULL).
        // letterId and diaryRequestId are plain integers with no foreign key, so deleting a letter
        // leaves letterId pointing at a missing row. usage and letterId are declared DEFAULT NULL,
        // which validation checks as the default text NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `conversationId` INTEGER NOT NULL, `role` TEXT NOT NULL, `content` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `error` TEXT, `toolCalls` TEXT, `reasoning` TEXT, `toolCallId` TEXT, `note` TEXT, `images` TEXT, `audio` TEXT, `thought` TEXT, `quote` TEXT, `proactive` INTEGER NOT NULL DEFAULT 0, `reactions` TEXT, `call` INTEGER, `diaryRequestId` INTEGER, `feedShare` TEXT, `usage` TEXT DEFAULT NULL, `letterId` INTEGER DEFAULT NULL, `letterRequested` INTEGER NOT NULL DEFAULT 0, FOREIGN KEY(`conversationId`) REFERENCES `conversations`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Index on the foreign-key column. Without it, every cascade from a deleted conversation
        // would scan all messages to find the children.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_conversationId` ON `messages` (`conversationId`)")
        // Index so messages can be found by letterId without a scan; it adds no constraint.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_letterId` ON `messages` (`letterId`)")
        // companionId is nullable and has no foreign key, so an entry may have no companion and
        // survives companion deletion. author defaults to me, secret and secretShared to 0, and
        // publicHint and sharedExcerpt to the empty string. An insert that omits them still
        // satisfies NOT NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `diary_entries` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `day` INTEGER NOT NULL, `title` TEXT NOT NULL, `blocks` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `author` TEXT NOT NULL DEFAULT 'me', `secret` INTEGER NOT NULL DEFAULT 0, `companionId` INTEGER, `publicHint` TEXT NOT NULL DEFAULT '', `secretShared` INTEGER NOT NULL DEFAULT 0, `sharedExcerpt` TEXT NOT NULL DEFAULT '')")
        // Non-unique index on day, so several entries may share a day while range and equality
        // queries on day stay indexed.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_diary_entries_day` ON `diary_entries` (`day`)")
        // No column here has a DEFAULT, so every NOT NULL column (title, note, done, createdAt)
        // must be supplied on insert. dueDay and doneAt may be NULL. The table has no foreign keys
        // and no secondary index.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `todos` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `note` TEXT NOT NULL, `done` INTEGER NOT NULL, `dueDay` INTEGER, `createdAt` INTEGER NOT NULL, `doneAt` INTEGER)")
        // The primary key is a caller-supplied TEXT id, not an autoincrement integer. Inserting a
        // second row with an existing id violates the key unless the insert uses a replace
        // strategy. companionId has no foreign key, so a session keeps its companionId and
        // companionName after the companion row is gone. Both reply status columns default to off,
        // and the reply texts default to NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `focus_sessions` (`id` TEXT NOT NULL, `taskId` INTEGER, `title` TEXT NOT NULL, `phase` TEXT NOT NULL, `status` TEXT NOT NULL, `plannedMs` INTEGER NOT NULL, `remainingMs` INTEGER NOT NULL, `segmentElapsed` INTEGER NOT NULL, `boot` INTEGER NOT NULL, `startedAt` INTEGER NOT NULL, `endedAt` INTEGER, `restMinutes` INTEGER NOT NULL, `companionId` INTEGER DEFAULT NULL, `companionName` TEXT NOT NULL DEFAULT '', `startReplyStatus` TEXT NOT NULL DEFAULT 'off', `startReply` TEXT DEFAULT NULL, `endReplyStatus` TEXT NOT NULL DEFAULT 'off', `endReply` TEXT DEFAULT NULL, PRIMARY KEY(`id`))")
        // companionId is indexed but has no foreign key, so letters outlive a deleted companion.
        // replyTo refers to another letter only by number, with no constraint. sourceType defaults
        // to retrospective, title to the empty string and envelope to NULL. deliverAt, readAt and
        // replyDueAt may all be NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `letters` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `companionId` INTEGER NOT NULL, `author` TEXT NOT NULL, `content` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `deliverAt` INTEGER, `readAt` INTEGER, `replyTo` INTEGER, `replyDueAt` INTEGER, `sourceType` TEXT NOT NULL DEFAULT 'retrospective', `title` TEXT NOT NULL DEFAULT '', `envelope` TEXT DEFAULT NULL)")
        // Index for per-companion letter queries.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_letters_companionId` ON `letters` (`companionId`)")
        // Keyed by the TEXT origin, so at most one dispatch row exists per origin. A second
        // dispatch for the same origin must replace or update the first rather than add a row.
        // Rows cascade away with their companion. letterId and requestMessageId have no foreign
        // keys, so deleting the letter or the request message leaves these numbers in place.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `letter_dispatches` (`origin` TEXT NOT NULL, `companionId` INTEGER NOT NULL, `letterId` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `requestMessageId` INTEGER, PRIMARY KEY(`origin`), FOREIGN KEY(`companionId`) REFERENCES `companions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Index on the foreign-key column, so the cascade from a companion delete finds its
        // dispatch rows without a scan.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_letter_dispatches_companionId` ON `letter_dispatches` (`companionId`)")
        // companionId is indexed but has no foreign key, so memories remain after their companion
        // is deleted. temporalState defaults to current, validFromDay and validUntilDay to NULL,
        // and provenance to the text [] for rows inserted without them.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `memories` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `companionId` INTEGER NOT NULL, `kind` TEXT NOT NULL, `name` TEXT NOT NULL, `summary` TEXT NOT NULL, `details` TEXT NOT NULL, `pinned` INTEGER NOT NULL, `source` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `temporalState` TEXT NOT NULL DEFAULT 'current', `validFromDay` INTEGER DEFAULT NULL, `validUntilDay` INTEGER DEFAULT NULL, `provenance` TEXT NOT NULL DEFAULT '[]')")
        // Per-companion lookup index on memories.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_memories_companionId` ON `memories` (`companionId`)")
        // Unlike memories, memory_changes does cascade from companions, so deleting a companion
        // removes its change log but not the memories the log describes. beforeRows and afterRows
        // are NOT NULL text columns with no default, so every change row must carry both.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `memory_changes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `companionId` INTEGER NOT NULL, `action` TEXT NOT NULL, `actor` TEXT NOT NULL, `state` TEXT NOT NULL, `reason` TEXT NOT NULL, `beforeRows` TEXT NOT NULL, `afterRows` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, FOREIGN KEY(`companionId`) REFERENCES `companions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Index on the cascading column, used when a companion is deleted and by per-companion
        // queries.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_memory_changes_companionId` ON `memory_changes` (`companionId`)")
        // Composite primary key (companionId, factHash): a companion can hold each factHash once,
        // while the same factHash may appear under different companions. The key's own index leads
        // with companionId, so it also serves lookups by companion alone. No separate index is
        // declared, and onValidateSchema expects none.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `memory_blocks` (`companionId` INTEGER NOT NULL, `factHash` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`companionId`, `factHash`), FOREIGN KEY(`companionId`) REFERENCES `companions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Two foreign keys with different actions. Deleting the companion deletes the row.
        // Deleting the conversation keeps the row but sets conversationId to NULL, which is why
        // that column is nullable. All schedule fields (dueAt, expiresAt, putOff) are NOT NULL
        // with no defaults.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `later` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `companionId` INTEGER NOT NULL, `conversationId` INTEGER, `what` TEXT NOT NULL, `why` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `dueAt` INTEGER NOT NULL, `expiresAt` INTEGER NOT NULL, `putOff` INTEGER NOT NULL, FOREIGN KEY(`companionId`) REFERENCES `companions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`conversationId`) REFERENCES `conversations`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL )")
        // Index for the companion cascade and per-companion queries.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_later_companionId` ON `later` (`companionId`)")
        // Index on conversationId, so the SET NULL action on conversation delete can find affected
        // rows without a scan.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_later_conversationId` ON `later` (`conversationId`)")
        // A log of wake records per companion; rows cascade away with the companion. at is an
        // INTEGER timestamp, and outcome and detail are required text.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `wakes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `companionId` INTEGER NOT NULL, `at` INTEGER NOT NULL, `outcome` TEXT NOT NULL, `detail` TEXT NOT NULL, FOREIGN KEY(`companionId`) REFERENCES `companions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Index on the cascade column.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_wakes_companionId` ON `wakes` (`companionId`)")
        // Compare with later: here conversationId also cascades, so deleting a conversation
        // deletes these activity rows instead of nulling the column. The column is still nullable,
        // so an activity may have no conversation at all. requests, toolCalls and sent are NOT
        // NULL integers with no defaults.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `wake_activities` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `companionId` INTEGER NOT NULL, `conversationId` INTEGER, `source` TEXT NOT NULL, `startedAt` INTEGER NOT NULL, `finishedAt` INTEGER, `status` TEXT NOT NULL, `phase` TEXT NOT NULL, `requests` INTEGER NOT NULL, `toolCalls` INTEGER NOT NULL, `toolSummary` TEXT NOT NULL, `sent` INTEGER NOT NULL, `detail` TEXT NOT NULL, FOREIGN KEY(`companionId`) REFERENCES `companions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`conversationId`) REFERENCES `conversations`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Index for companion cascade and lookups.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_wake_activities_companionId` ON `wake_activities` (`companionId`)")
        // Index for conversation cascade and lookups.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_wake_activities_conversationId` ON `wake_activities` (`conversationId`)")
        // Standalone table with no companion column, no foreign key and no secondary index.
        // Lookups by name or file scan the whole table. width, height and animated are required
        // integers.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `stickers` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `description` TEXT NOT NULL, `file` TEXT NOT NULL, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, `animated` INTEGER NOT NULL, `aliases` TEXT NOT NULL, `createdAt` INTEGER NOT NULL)")
        // No foreign keys: deleting the companion or conversation leaves favorites rows in place.
        // removedAt being nullable lets a row be marked removed while staying in the table. note
        // is NOT NULL with no default, so an empty note must be written as the empty string.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `favorites` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `companionId` INTEGER NOT NULL, `conversationId` INTEGER NOT NULL, `sourceKey` TEXT NOT NULL, `parts` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `note` TEXT NOT NULL, `removedAt` INTEGER)")
        // The only index on favorites; queries by conversationId or sourceKey are not indexed.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_favorites_companionId` ON `favorites` (`companionId`)")
        // Entries hold companionId without a foreign key, so lore stays after a companion is
        // deleted. enabled and position are required integers; position has no unique index, so
        // two entries may share a position.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `lore` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `companionId` INTEGER NOT NULL, `book` TEXT NOT NULL, `title` TEXT NOT NULL, `keys` TEXT NOT NULL, `content` TEXT NOT NULL, `enabled` INTEGER NOT NULL, `position` INTEGER NOT NULL, `source` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL)")
        // Per-companion index on lore.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_lore_companionId` ON `lore` (`companionId`)")
        // companionId is both primary key and foreign key, so there is at most one row per
        // companion and it is deleted with the companion. Writing state for a new companion
        // therefore needs an upsert or replace. A plain insert on an existing companionId fails.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `free_topics` (`companionId` INTEGER NOT NULL, `nextAt` INTEGER NOT NULL, `attemptDay` INTEGER, `attempts` INTEGER NOT NULL, PRIMARY KEY(`companionId`), FOREIGN KEY(`companionId`) REFERENCES `companions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Same one-row-per-companion shape as free_topics, with an extra required posts counter;
        // the row cascades away with its companion.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `feed_visits` (`companionId` INTEGER NOT NULL, `nextAt` INTEGER NOT NULL, `attemptDay` INTEGER, `attempts` INTEGER NOT NULL, `posts` INTEGER NOT NULL, PRIMARY KEY(`companionId`), FOREIGN KEY(`companionId`) REFERENCES `companions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // authorId has no foreign key, so posts keep their author number after that companion is
        // removed. kind defaults to moments. comments, images and interactions are nullable text,
        // and liked is a required integer.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `feed_posts` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `authorId` INTEGER NOT NULL, `content` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `liked` INTEGER NOT NULL, `comments` TEXT, `sourceUrl` TEXT, `sourceTitle` TEXT, `kind` TEXT NOT NULL DEFAULT 'moments', `images` TEXT, `interactions` TEXT)")
        // Group header table. draftImages and draftAudio are declared DEFAULT NULL, and
        // allowInterjections defaults to 0. Deleting a group cascades to group_members,
        // group_turns, group_messages and group_memories, all of which reference chat_groups(id)
        // with CASCADE.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chat_groups` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `nextSpeaker` INTEGER NOT NULL, `draft` TEXT NOT NULL, `mentions` TEXT NOT NULL, `draftImages` TEXT DEFAULT NULL, `draftAudio` TEXT DEFAULT NULL, `allowInterjections` INTEGER NOT NULL DEFAULT 0)")
        // Composite key (groupId, companionId): a companion appears once per group. Only groupId
        // has a foreign key, so deleting a companion leaves its membership rows and their copied
        // name, avatar and emoji. active defaults to 1, sharePrivateMemories to 0 and
        // privateMemoryGrants to the text [].
        connection.execSQL("CREATE TABLE IF NOT EXISTS `group_members` (`groupId` INTEGER NOT NULL, `companionId` INTEGER NOT NULL, `position` INTEGER NOT NULL, `name` TEXT NOT NULL, `avatar` TEXT, `emoji` TEXT, `active` INTEGER NOT NULL DEFAULT 1, `sharePrivateMemories` INTEGER NOT NULL DEFAULT 0, `privateMemoryGrants` TEXT NOT NULL DEFAULT '[]', PRIMARY KEY(`groupId`, `companionId`), FOREIGN KEY(`groupId`) REFERENCES `chat_groups`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Turns belong to a group and cascade with it. Messages of a turn cascade from here in
        // turn, so deleting a turn deletes its group_messages. userMessageId has no foreign key,
        // and targets is required text.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `group_turns` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `groupId` INTEGER NOT NULL, `userMessageId` INTEGER NOT NULL, `targets` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `status` TEXT NOT NULL, FOREIGN KEY(`groupId`) REFERENCES `chat_groups`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Index on groupId for the group cascade and per-group queries.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_group_turns_groupId` ON `group_turns` (`groupId`)")
        // Two cascading parents: deleting the group or the message's turn deletes the message. A
        // message's deletion then removes its translations (CASCADE from message_translations) and
        // nulls sourceMessageId in group_memories (SET NULL). speakerId has no foreign key.
        // toolTrace defaults to the text {}, and images and audio default to NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `group_messages` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `groupId` INTEGER NOT NULL, `role` TEXT NOT NULL, `content` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `speakerId` INTEGER, `speakerName` TEXT NOT NULL, `speakerAvatar` TEXT, `speakerEmoji` TEXT, `turnId` INTEGER, `status` TEXT NOT NULL, `error` TEXT, `mentions` TEXT NOT NULL, `toolTrace` TEXT NOT NULL DEFAULT '{}', `images` TEXT DEFAULT NULL, `audio` TEXT DEFAULT NULL, FOREIGN KEY(`groupId`) REFERENCES `chat_groups`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`turnId`) REFERENCES `group_turns`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Index for group cascade and listing a group's messages.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_group_messages_groupId` ON `group_messages` (`groupId`)")
        // Index for turn cascade and listing a turn's messages.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_group_messages_turnId` ON `group_messages` (`turnId`)")
        // Unique over (turnId, speakerId), so one speaker has at most one message per turn.
        // Because NULLs are distinct in a unique index, rows with a NULL turnId or NULL speakerId
        // are never blocked. Example: turn 7 with speaker 3 twice fails, but two rows with turnId
        // 7 and speakerId NULL are both accepted.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_group_messages_turnId_speakerId` ON `group_messages` (`turnId`, `speakerId`)")
        // Memories are deleted with their group but only lose their link when the source message
        // is deleted, since sourceMessageId uses SET NULL. sourceKind is required text.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `group_memories` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `groupId` INTEGER NOT NULL, `title` TEXT NOT NULL, `content` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `sourceMessageId` INTEGER, `sourceKind` TEXT NOT NULL, FOREIGN KEY(`groupId`) REFERENCES `chat_groups`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`sourceMessageId`) REFERENCES `group_messages`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL )")
        // Index for group cascade and per-group queries.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_group_memories_groupId` ON `group_memories` (`groupId`)")
        // Index so the SET NULL action on message deletion finds dependent memories without a
        // scan.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_group_memories_sourceMessageId` ON `group_memories` (`sourceMessageId`)")
        // Unique per (groupId, sourceMessageId): one memory per source message within a group.
        // Once a source message is deleted and the column becomes NULL, several memories in the
        // same group can share NULL without conflict.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_group_memories_groupId_sourceMessageId` ON `group_memories` (`groupId`, `sourceMessageId`)")
        // Keyed by a caller-supplied TEXT id. Deleting the companion or the conversation deletes
        // the call row. Deleting the message in recordId only sets recordId to NULL. Because the
        // row also cascades with its conversation, and messages cascade from the same
        // conversation, a conversation delete removes the call row outright.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `incoming_calls` (`id` TEXT NOT NULL, `companionId` INTEGER NOT NULL, `companionCreatedAt` INTEGER NOT NULL, `conversationId` INTEGER NOT NULL, `conversationCreatedAt` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `expiresAt` INTEGER NOT NULL, `reason` TEXT NOT NULL, `recordId` INTEGER, `status` TEXT NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`companionId`) REFERENCES `companions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`conversationId`) REFERENCES `conversations`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`recordId`) REFERENCES `messages`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL )")
        // Index for companion cascade.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_incoming_calls_companionId` ON `incoming_calls` (`companionId`)")
        // Index for conversation cascade.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_incoming_calls_conversationId` ON `incoming_calls` (`conversationId`)")
        // Index so the SET NULL action on message deletion can locate referencing calls.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_incoming_calls_recordId` ON `incoming_calls` (`recordId`)")
        // Article table that many world tables hang from. Deleting an article cascades to
        // world_notes, world_bookmarks, world_shelf, world_pictures (and from there
        // world_picture_looks) and world_journey_items. world_wishes only gets its articleId set
        // to NULL. space defaults to study, and originUrl, published and searchQuery to the empty
        // string.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `world_articles` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `companionId` INTEGER NOT NULL, `title` TEXT NOT NULL, `source` TEXT NOT NULL, `content` TEXT NOT NULL, `fingerprint` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `readOffset` INTEGER NOT NULL, `readAt` INTEGER, `space` TEXT NOT NULL DEFAULT 'study', `originUrl` TEXT NOT NULL DEFAULT '', `published` TEXT NOT NULL DEFAULT '', `searchQuery` TEXT NOT NULL DEFAULT '', FOREIGN KEY(`companionId`) REFERENCES `companions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Per-companion article index.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_world_articles_companionId` ON `world_articles` (`companionId`)")
        // Unique per (companionId, fingerprint): a companion cannot store the same fingerprint
        // twice, while two companions may each hold it. Inserting a duplicate fails unless the
        // insert ignores or replaces on conflict.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_world_articles_companionId_fingerprint` ON `world_articles` (`companionId`, `fingerprint`)")
        // id alone is already the key, so this unique index adds no new restriction on rows.
        // SQLite requires the parent columns of a foreign key to be a primary key or carry a
        // unique index. world_journey_items references world_articles(id, companionId) as a pair,
        // and that key only works while this index exists.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_world_articles_id_companionId` ON `world_articles` (`id`, `companionId`)")
        // Notes cascade from both their companion and their article. runId is unique, so recording
        // the same run twice is rejected. quoteStart may be NULL, while fromOffset and toOffset
        // are required integers.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `world_notes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `companionId` INTEGER NOT NULL, `articleId` INTEGER NOT NULL, `runId` TEXT NOT NULL, `content` TEXT NOT NULL, `question` TEXT NOT NULL, `quote` TEXT NOT NULL, `quoteStart` INTEGER, `fromOffset` INTEGER NOT NULL, `toOffset` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, FOREIGN KEY(`companionId`) REFERENCES `companions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`articleId`) REFERENCES `world_articles`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Index for companion cascade on notes.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_world_notes_companionId` ON `world_notes` (`companionId`)")
        // Index for article cascade and per-article note listing.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_world_notes_articleId` ON `world_notes` (`articleId`)")
        // Unique runId across all notes of all companions; a repeated runId insert fails.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_world_notes_runId` ON `world_notes` (`runId`)")
        // One row per companion (companionId is the key) that cascades with it. token,
        // pictureArticleId and albumPhotoId are nullable and have no foreign keys. Deleting the
        // article or photo they name leaves the number in place. failureCode defaults to the empty
        // string and space to study.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `world_reading_state` (`companionId` INTEGER NOT NULL, `day` INTEGER NOT NULL, `attempts` INTEGER NOT NULL, `token` TEXT, `status` TEXT NOT NULL, `failureCode` TEXT NOT NULL DEFAULT '', `space` TEXT NOT NULL DEFAULT 'study', `pictureArticleId` INTEGER, `albumPhotoId` INTEGER, PRIMARY KEY(`companionId`), FOREIGN KEY(`companionId`) REFERENCES `companions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // One reading schedule per companion, deleted with it. companionCreatedAt, revision and
        // nextAt are required and have no defaults.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `world_reading_schedules` (`companionId` INTEGER NOT NULL, `companionCreatedAt` INTEGER NOT NULL, `revision` TEXT NOT NULL, `nextAt` INTEGER NOT NULL, PRIMARY KEY(`companionId`), FOREIGN KEY(`companionId`) REFERENCES `companions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // One outside schedule per companion with a required sourceId; same key and cascade shape
        // as the reading schedule.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `world_outside_schedules` (`companionId` INTEGER NOT NULL, `companionCreatedAt` INTEGER NOT NULL, `sourceId` TEXT NOT NULL, `revision` TEXT NOT NULL, `nextAt` INTEGER NOT NULL, PRIMARY KEY(`companionId`), FOREIGN KEY(`companionId`) REFERENCES `companions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // One topic schedule per companion; lastQuery and lastQueryAt are required, so a fresh row
        // must supply an empty string and some timestamp.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `world_topic_schedules` (`companionId` INTEGER NOT NULL, `companionCreatedAt` INTEGER NOT NULL, `revision` TEXT NOT NULL, `nextAt` INTEGER NOT NULL, `lastQuery` TEXT NOT NULL, `lastQueryAt` INTEGER NOT NULL, PRIMARY KEY(`companionId`), FOREIGN KEY(`companionId`) REFERENCES `companions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Bookmarks cascade with both their companion and their article. The fingerprint is stored
        // alongside the article reference with no constraint tying it to
        // world_articles.fingerprint.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `world_bookmarks` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `companionId` INTEGER NOT NULL, `articleId` INTEGER NOT NULL, `fingerprint` TEXT NOT NULL, `offset` INTEGER NOT NULL, `label` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, FOREIGN KEY(`companionId`) REFERENCES `companions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`articleId`) REFERENCES `world_articles`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Index for companion cascade on bookmarks.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_world_bookmarks_companionId` ON `world_bookmarks` (`companionId`)")
        // Index for article cascade on bookmarks.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_world_bookmarks_articleId` ON `world_bookmarks` (`articleId`)")
        // Unique per (articleId, offset): one bookmark per position in an article. Adding a second
        // bookmark at the same offset fails, and moving one onto an occupied offset fails too.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_world_bookmarks_articleId_offset` ON `world_bookmarks` (`articleId`, `offset`)")
        // Keyed by articleId, so an article has at most one shelf row; it cascades with both the
        // article and the companion. kind, series and issue are required text.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `world_shelf` (`articleId` INTEGER NOT NULL, `companionId` INTEGER NOT NULL, `kind` TEXT NOT NULL, `series` TEXT NOT NULL, `issue` TEXT NOT NULL, PRIMARY KEY(`articleId`), FOREIGN KEY(`companionId`) REFERENCES `companions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`articleId`) REFERENCES `world_articles`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Index for companion cascade on the shelf.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_world_shelf_companionId` ON `world_shelf` (`companionId`)")
        // Keyed by articleId, so each article has at most one picture record; deleted with the
        // article or the companion. All descriptive columns are required, so missing credit or
        // license text must be stored as empty strings.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `world_pictures` (`articleId` INTEGER NOT NULL, `companionId` INTEGER NOT NULL, `fingerprint` TEXT NOT NULL, `file` TEXT NOT NULL, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, `title` TEXT NOT NULL, `author` TEXT NOT NULL, `credit` TEXT NOT NULL, `description` TEXT NOT NULL, `license` TEXT NOT NULL, `licenseUrl` TEXT NOT NULL, `sourceUrl` TEXT NOT NULL, `imageUrl` TEXT NOT NULL, `fetchedAt` INTEGER NOT NULL, `sha256` TEXT NOT NULL, PRIMARY KEY(`articleId`), FOREIGN KEY(`companionId`) REFERENCES `companions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`articleId`) REFERENCES `world_articles`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Index for companion cascade on pictures.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_world_pictures_companionId` ON `world_pictures` (`companionId`)")
        // The parent here is world_pictures(articleId), its primary key, not world_articles.
        // Deleting the picture row removes its looks even if the article stays. Deleting the
        // article removes the picture, which then removes the looks. runId is unique across all
        // looks.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `world_picture_looks` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `companionId` INTEGER NOT NULL, `articleId` INTEGER NOT NULL, `pictureSha256` TEXT NOT NULL, `runId` TEXT NOT NULL, `content` TEXT NOT NULL, `question` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, FOREIGN KEY(`companionId`) REFERENCES `companions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`articleId`) REFERENCES `world_pictures`(`articleId`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Index for companion cascade on picture looks.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_world_picture_looks_companionId` ON `world_picture_looks` (`companionId`)")
        // Index for the picture cascade on looks.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_world_picture_looks_articleId` ON `world_picture_looks` (`articleId`)")
        // Unique runId for picture looks; a duplicate run insert fails.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_world_picture_looks_runId` ON `world_picture_looks` (`runId`)")
        // Album photos cascade with their companion. fromGallery defaults to 0, and the file path
        // must be unique across all companions.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `world_album_photos` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `companionId` INTEGER NOT NULL, `file` TEXT NOT NULL, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, `sha256` TEXT NOT NULL, `caption` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `fromGallery` INTEGER NOT NULL DEFAULT 0, FOREIGN KEY(`companionId`) REFERENCES `companions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Index for companion cascade on album photos.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_world_album_photos_companionId` ON `world_album_photos` (`companionId`)")
        // Unique file across the whole table: two companions cannot reference the same stored
        // file. A second insert with an existing file value fails.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_world_album_photos_file` ON `world_album_photos` (`file`)")
        // Looks cascade with the companion and with the photo they describe; runId is unique
        // across all album looks.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `world_album_looks` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `companionId` INTEGER NOT NULL, `photoId` INTEGER NOT NULL, `photoSha256` TEXT NOT NULL, `runId` TEXT NOT NULL, `content` TEXT NOT NULL, `question` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, FOREIGN KEY(`companionId`) REFERENCES `companions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`photoId`) REFERENCES `world_album_photos`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Index for companion cascade on album looks.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_world_album_looks_companionId` ON `world_album_looks` (`companionId`)")
        // Index for photo cascade on album looks.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_world_album_looks_photoId` ON `world_album_looks` (`photoId`)")
        // Unique runId for album looks.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_world_album_looks_runId` ON `world_album_looks` (`runId`)")
        // One album schedule per companion, removed with it; contextHash and revision are required
        // text.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `world_album_schedules` (`companionId` INTEGER NOT NULL, `companionCreatedAt` INTEGER NOT NULL, `revision` TEXT NOT NULL, `contextHash` TEXT NOT NULL, `nextAt` INTEGER NOT NULL, PRIMARY KEY(`companionId`), FOREIGN KEY(`companionId`) REFERENCES `companions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // One picture schedule per companion, same shape as the album schedule.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `world_picture_schedules` (`companionId` INTEGER NOT NULL, `companionCreatedAt` INTEGER NOT NULL, `revision` TEXT NOT NULL, `contextHash` TEXT NOT NULL, `nextAt` INTEGER NOT NULL, PRIMARY KEY(`companionId`), FOREIGN KEY(`companionId`) REFERENCES `companions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Wishes cascade with the companion. articleId uses SET NULL, so deleting the matched
        // article keeps the wish but clears the link. handledAt and verifiedAt may be NULL. The
        // three catalog columns are required, with no defaults.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `world_wishes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `companionId` INTEGER NOT NULL, `title` TEXT NOT NULL, `author` TEXT NOT NULL, `reason` TEXT NOT NULL, `identity` TEXT NOT NULL, `runId` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `status` TEXT NOT NULL, `handledAt` INTEGER, `articleId` INTEGER, `catalogKey` TEXT NOT NULL, `catalogTitle` TEXT NOT NULL, `catalogAuthor` TEXT NOT NULL, `verifiedAt` INTEGER, FOREIGN KEY(`companionId`) REFERENCES `companions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`articleId`) REFERENCES `world_articles`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL )")
        // Index for companion cascade on wishes.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_world_wishes_companionId` ON `world_wishes` (`companionId`)")
        // Index so the SET NULL action on article deletion finds referencing wishes.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_world_wishes_articleId` ON `world_wishes` (`articleId`)")
        // Unique per (companionId, identity): a companion cannot hold two wishes with the same
        // identity, while different companions can.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_world_wishes_companionId_identity` ON `world_wishes` (`companionId`, `identity`)")
        // Unique runId across all wishes.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_world_wishes_runId` ON `world_wishes` (`runId`)")
        // A translation points at either a private message or a group message through two nullable
        // cascading keys. Deleting either parent deletes its translations. No check constraint
        // forces exactly one of the two to be set: both NULL or both filled are accepted by the
        // schema.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `message_translations` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `privateMessageId` INTEGER, `groupMessageId` INTEGER, `language` TEXT NOT NULL, `sourceStamp` TEXT NOT NULL, `text` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, FOREIGN KEY(`privateMessageId`) REFERENCES `messages`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`groupMessageId`) REFERENCES `group_messages`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Unique per (privateMessageId, language): one translation per language per private
        // message. Rows with a NULL privateMessageId, such as group translations, are never
        // blocked by this index.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_message_translations_privateMessageId_language` ON `message_translations` (`privateMessageId`, `language`)")
        // Same rule for group messages. A private-message row has groupMessageId NULL and so never
        // collides here. Example: (NULL, en) can repeat freely, but (9, en) twice fails.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_message_translations_groupMessageId_language` ON `message_translations` (`groupMessageId`, `language`)")
        // Writings cascade with the companion. runId is unique, and a writing may also be a serial
        // chapter through world_serial_chapters.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `world_writings` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `companionId` INTEGER NOT NULL, `runId` TEXT NOT NULL, `kind` TEXT NOT NULL, `title` TEXT NOT NULL, `content` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, FOREIGN KEY(`companionId`) REFERENCES `companions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Index for companion cascade on writings.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_world_writings_companionId` ON `world_writings` (`companionId`)")
        // Unique runId across all writings.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_world_writings_runId` ON `world_writings` (`runId`)")
        // Serial header per companion; deleting it cascades to its chapter rows, and deleting the
        // companion cascades to it.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `world_serials` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `companionId` INTEGER NOT NULL, `title` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, FOREIGN KEY(`companionId`) REFERENCES `companions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Index for companion cascade on serials.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_world_serials_companionId` ON `world_serials` (`companionId`)")
        // The key is writingId, so a writing can be a chapter of at most one serial. Chapter rows
        // cascade from both the serial and the writing. Deleting a serial deletes only its chapter
        // rows; the writings stay in world_writings.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `world_serial_chapters` (`writingId` INTEGER NOT NULL, `serialId` INTEGER NOT NULL, `position` INTEGER NOT NULL, PRIMARY KEY(`writingId`), FOREIGN KEY(`serialId`) REFERENCES `world_serials`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`writingId`) REFERENCES `world_writings`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Index for serial cascade and chapter listing.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_world_serial_chapters_serialId` ON `world_serial_chapters` (`serialId`)")
        // Unique per (serialId, position). Two chapters of one serial cannot share a position, and
        // the check runs per statement. Swapping positions 1 and 2 with two plain updates fails on
        // the first one, so one chapter must first move to an unused position.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_world_serial_chapters_serialId_position` ON `world_serial_chapters` (`serialId`, `position`)")
        // One writing schedule per companion, same shape as the album and picture schedules.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `world_writing_schedules` (`companionId` INTEGER NOT NULL, `companionCreatedAt` INTEGER NOT NULL, `revision` TEXT NOT NULL, `contextHash` TEXT NOT NULL, `nextAt` INTEGER NOT NULL, PRIMARY KEY(`companionId`), FOREIGN KEY(`companionId`) REFERENCES `companions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Topic header per companion; deleting it cascades to world_journey_items through the
        // composite key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `world_journey_topics` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `companionId` INTEGER NOT NULL, `title` TEXT NOT NULL, `kind` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, FOREIGN KEY(`companionId`) REFERENCES `companions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Index for companion cascade on topics.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_world_journey_topics_companionId` ON `world_journey_topics` (`companionId`)")
        // As with world_articles, id alone is already unique. This index exists so the pair (id,
        // companionId) can act as the parent key of world_journey_items' composite foreign key,
        // which SQLite requires to be unique.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_world_journey_topics_id_companionId` ON `world_journey_topics` (`id`, `companionId`)")
        // Both foreign keys include companionId, so an item can only join a topic and an article
        // that belong to the same companion as the item. Example: topic 4 of companion 1 with
        // article 9 of companion 2 has no matching parent pair and is rejected. Deleting either
        // parent deletes the item.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `world_journey_items` (`topicId` INTEGER NOT NULL, `articleId` INTEGER NOT NULL, `companionId` INTEGER NOT NULL, `position` INTEGER NOT NULL, PRIMARY KEY(`topicId`, `articleId`), FOREIGN KEY(`topicId`, `companionId`) REFERENCES `world_journey_topics`(`id`, `companionId`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`articleId`, `companionId`) REFERENCES `world_articles`(`id`, `companionId`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Index matching the article-side composite key, used by that cascade.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_world_journey_items_articleId_companionId` ON `world_journey_items` (`articleId`, `companionId`)")
        // Index matching the topic-side composite key, used by that cascade.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_world_journey_items_topicId_companionId` ON `world_journey_items` (`topicId`, `companionId`)")
        // Index for per-companion item queries.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_world_journey_items_companionId` ON `world_journey_items` (`companionId`)")
        // Unique per (topicId, position): positions within a topic cannot repeat, so reordering
        // has the same swap constraint as serial chapters.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_world_journey_items_topicId_position` ON `world_journey_items` (`topicId`, `position`)")
        // Keyed by a caller-supplied rootId. Only conversationId has a foreign key (CASCADE);
        // groupId and displayId are required integers with indexes but no constraint. Deleting a
        // version cascades to its chat_version_messages.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chat_versions` (`rootId` INTEGER NOT NULL, `conversationId` INTEGER NOT NULL, `groupId` INTEGER NOT NULL, `displayId` INTEGER NOT NULL, `kind` TEXT NOT NULL, `preview` TEXT NOT NULL, `savedAt` INTEGER NOT NULL, PRIMARY KEY(`rootId`), FOREIGN KEY(`conversationId`) REFERENCES `conversations`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Index for conversation cascade on versions.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_chat_versions_conversationId` ON `chat_versions` (`conversationId`)")
        // Index for lookups by groupId; no constraint is attached.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_chat_versions_groupId` ON `chat_versions` (`groupId`)")
        // Index for lookups by displayId.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_chat_versions_displayId` ON `chat_versions` (`displayId`)")
        // Carries the same message columns and defaults as messages, plus versionRoot. id is the
        // primary key, not autoincrement, so a given id can be stored in at most one version's
        // snapshot. Storing two snapshots that share a message id fails unless one replaces the
        // other. Rows cascade with their chat_versions root.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chat_version_messages` (`versionRoot` INTEGER NOT NULL, `id` INTEGER NOT NULL, `conversationId` INTEGER NOT NULL, `role` TEXT NOT NULL, `content` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `error` TEXT, `toolCalls` TEXT, `reasoning` TEXT, `toolCallId` TEXT, `note` TEXT, `images` TEXT, `audio` TEXT, `thought` TEXT, `quote` TEXT, `proactive` INTEGER NOT NULL DEFAULT 0, `reactions` TEXT, `call` INTEGER, `diaryRequestId` INTEGER, `feedShare` TEXT, `usage` TEXT DEFAULT NULL, `letterId` INTEGER DEFAULT NULL, `letterRequested` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`), FOREIGN KEY(`versionRoot`) REFERENCES `chat_versions`(`rootId`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Index for version cascade and loading one snapshot.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_chat_version_messages_versionRoot` ON `chat_version_messages` (`versionRoot`)")
        // Index on conversationId; unlike chat_versions there is no foreign key here, so these
        // rows go away only through their version root.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_chat_version_messages_conversationId` ON `chat_version_messages` (`conversationId`)")
        // The library's bookkeeping table. It is created after the app tables so the hash is
        // recorded only once every app table exists.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Writes the identity hash under a fixed id. INSERT OR REPLACE overwrites any earlier row
        // with that id, so the table keeps one row. The value must equal the first hash passed to
        // RoomOpenDelegate, or the next open rejects the file.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3531aa45d1bd40cd81ad5ee1b0055846')")
      }

      // Removes every app table, for example when the file is rebuilt from scratch. IF EXISTS
      // keeps it from failing on a table that was never created. It lists the same 50 tables, in
      // the same order, as createAllTables, and does not drop room_master_table. A table added to
      // createAllTables but not here would survive a rebuild with its old contents.
      public override fun dropAllTables(connection: SQLiteConnection) {
        // With foreign keys on, dropping a parent first implicitly deletes its rows, which fires
        // CASCADE or SET NULL on children that still exist. Those children are then dropped a few
        // lines later.
        connection.execSQL("DROP TABLE IF EXISTS `companions`")
        connection.execSQL("DROP TABLE IF EXISTS `conversations`")
        connection.execSQL("DROP TABLE IF EXISTS `messages`")
        connection.execSQL("DROP TABLE IF EXISTS `diary_entries`")
        connection.execSQL("DROP TABLE IF EXISTS `todos`")
        connection.execSQL("DROP TABLE IF EXISTS `focus_sessions`")
        connection.execSQL("DROP TABLE IF EXISTS `letters`")
        connection.execSQL("DROP TABLE IF EXISTS `letter_dispatches`")
        connection.execSQL("DROP TABLE IF EXISTS `memories`")
        connection.execSQL("DROP TABLE IF EXISTS `memory_changes`")
        connection.execSQL("DROP TABLE IF EXISTS `memory_blocks`")
        connection.execSQL("DROP TABLE IF EXISTS `later`")
        connection.execSQL("DROP TABLE IF EXISTS `wakes`")
        connection.execSQL("DROP TABLE IF EXISTS `wake_activities`")
        connection.execSQL("DROP TABLE IF EXISTS `stickers`")
        connection.execSQL("DROP TABLE IF EXISTS `favorites`")
        connection.execSQL("DROP TABLE IF EXISTS `lore`")
        connection.execSQL("DROP TABLE IF EXISTS `free_topics`")
        connection.execSQL("DROP TABLE IF EXISTS `feed_visits`")
        connection.execSQL("DROP TABLE IF EXISTS `feed_posts`")
        connection.execSQL("DROP TABLE IF EXISTS `chat_groups`")
        connection.execSQL("DROP TABLE IF EXISTS `group_members`")
        connection.execSQL("DROP TABLE IF EXISTS `group_turns`")
        connection.execSQL("DROP TABLE IF EXISTS `group_messages`")
        connection.execSQL("DROP TABLE IF EXISTS `group_memories`")
        connection.execSQL("DROP TABLE IF EXISTS `incoming_calls`")
        connection.execSQL("DROP TABLE IF EXISTS `world_articles`")
        connection.execSQL("DROP TABLE IF EXISTS `world_notes`")
        connection.execSQL("DROP TABLE IF EXISTS `world_reading_state`")
        connection.execSQL("DROP TABLE IF EXISTS `world_reading_schedules`")
        connection.execSQL("DROP TABLE IF EXISTS `world_outside_schedules`")
        connection.execSQL("DROP TABLE IF EXISTS `world_topic_schedules`")
        connection.execSQL("DROP TABLE IF EXISTS `world_bookmarks`")
        connection.execSQL("DROP TABLE IF EXISTS `world_shelf`")
        connection.execSQL("DROP TABLE IF EXISTS `world_pictures`")
        connection.execSQL("DROP TABLE IF EXISTS `world_picture_looks`")
        connection.execSQL("DROP TABLE IF EXISTS `world_album_photos`")
        connection.execSQL("DROP TABLE IF EXISTS `world_album_looks`")
        connection.execSQL("DROP TABLE IF EXISTS `world_album_schedules`")
        connection.execSQL("DROP TABLE IF EXISTS `world_picture_schedules`")
        connection.execSQL("DROP TABLE IF EXISTS `world_wishes`")
        connection.execSQL("DROP TABLE IF EXISTS `message_translations`")
        connection.execSQL("DROP TABLE IF EXISTS `world_writings`")
        connection.execSQL("DROP TABLE IF EXISTS `world_serials`")
        connection.execSQL("DROP TABLE IF EXISTS `world_serial_chapters`")
        connection.execSQL("DROP TABLE IF EXISTS `world_writing_schedules`")
        connection.execSQL("DROP TABLE IF EXISTS `world_journey_topics`")
        connection.execSQL("DROP TABLE IF EXISTS `world_journey_items`")
        connection.execSQL("DROP TABLE IF EXISTS `chat_versions`")
        connection.execSQL("DROP TABLE IF EXISTS `chat_version_messages`")
      }

      // Runs after createAllTables on a new file; this delegate adds no seed rows, so a new
      // database starts with only the room_master_table row.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Runs on every open, after creation or migration. Both steps act on this connection only.
      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        // Prepares change tracking on this connection, so the InvalidationTracker from
        // createInvalidationTracker sees writes to the listed tables and can notify observers.
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration step. It removes FTS synchronisation triggers, so migration
      // statements run without them firing.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        // A library helper that drops the FTS sync triggers present on this connection.
        dropFtsSyncTriggers(connection)
      }

      // Runs after migrations; nothing extra is done, so the file's shape after migration is left
      // to onValidateSchema.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks, table by table, that the live schema equals the version-73 shape. For each table
      // it builds the expected TableInfo (columns, foreign keys, indices) and reads the real one
      // with read(connection, name). It compares the two with equals and returns a failed result
      // on the first mismatch. Tables after the failing one are not checked, so the message names
      // only the first bad table. A schema change must be mirrored here, in createAllTables and in
      // the migrations.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        // Expected columns for companions. Each Column takes name, declared type, not-null flag,
        // primary-key position (0 when not in the key), default text and a fixed final value. The
        // key and its order come from the primary-key position. The default is the SQL text
        // exactly as written in CREATE TABLE.
        val _columnsCompanions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Primary-key position 1 marks id as the sole key column; in tables with composite keys
        // the positions run 1, 2 in key order.
        _columnsCompanions.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsCompanions.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
        _columnsCompanions.put("persona", TableInfo.Column("persona", "TEXT", true, 0, null, 1))
        _columnsCompanions.put("apiBaseUrl", TableInfo.Column("apiBaseUrl", "TEXT", true, 0, null, 1))
        _columnsCompanions.put("apiModel", TableInfo.Column("apiModel", "TEXT", true, 0, null, 1))
        _columnsCompanions.put("avatar", TableInfo.Column("avatar", "TEXT", false, 0, null, 1))
        // The default is the text NULL, not a Kotlin null. A column declared DEFAULT NULL reports
        // that text back from SQLite, and a non-null expected default is compared with the live
        // one. A migrated column added as plain TEXT, with no DEFAULT clause, would fail this
        // check although it behaves the same.
        _columnsCompanions.put("userAvatar", TableInfo.Column("userAvatar", "TEXT", false, 0, "NULL", 1))
        _columnsCompanions.put("avatarEmoji", TableInfo.Column("avatarEmoji", "TEXT", false, 0, null, 1))
        _columnsCompanions.put("knownSince", TableInfo.Column("knownSince", "INTEGER", false, 0, null, 1))
        _columnsCompanions.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        _columnsCompanions.put("lastLetterTry", TableInfo.Column("lastLetterTry", "INTEGER", false, 0, null, 1))
        _columnsCompanions.put("deepThinking", TableInfo.Column("deepThinking", "INTEGER", true, 0, "0", 1))
        _columnsCompanions.put("replyWaitSeconds", TableInfo.Column("replyWaitSeconds", "INTEGER", true, 0, "3", 1))
        // Text defaults keep their SQL quotes, as in 'natural'. An unquoted or differently quoted
        // default in the live table makes the comparison fail.
        _columnsCompanions.put("messageStyle", TableInfo.Column("messageStyle", "TEXT", true, 0, "'natural'", 1))
        _columnsCompanions.put("followUpEnabled", TableInfo.Column("followUpEnabled", "INTEGER", true, 0, "0", 1))
        _columnsCompanions.put("followUpDelaySeconds", TableInfo.Column("followUpDelaySeconds", "INTEGER", true, 0, "60", 1))
        _columnsCompanions.put("freeTopicEnabled", TableInfo.Column("freeTopicEnabled", "INTEGER", true, 0, "0", 1))
        _columnsCompanions.put("incomingCallsEnabled", TableInfo.Column("incomingCallsEnabled", "INTEGER", true, 0, "0", 1))
        _columnsCompanions.put("incomingCallIntervalMinutes", TableInfo.Column("incomingCallIntervalMinutes", "INTEGER", true, 0, "120", 1))
        _columnsCompanions.put("incomingCallDailyMax", TableInfo.Column("incomingCallDailyMax", "INTEGER", true, 0, "4", 1))
        _columnsCompanions.put("incomingCallMode", TableInfo.Column("incomingCallMode", "TEXT", true, 0, "'limited'", 1))
        _columnsCompanions.put("instantLetterMode", TableInfo.Column("instantLetterMode", "TEXT", true, 0, "'requested'", 1))
        _columnsCompanions.put("freeTopicLevel", TableInfo.Column("freeTopicLevel", "INTEGER", true, 0, "1", 1))
        _columnsCompanions.put("freeTopicQuietOn", TableInfo.Column("freeTopicQuietOn", "INTEGER", true, 0, "1", 1))
        // The numeric defaults are compared as text too, so a live default of 1380 matches, while
        // a migration that wrote another value fails validation.
        _columnsCompanions.put("freeTopicQuietStart", TableInfo.Column("freeTopicQuietStart", "INTEGER", true, 0, "1380", 1))
        _columnsCompanions.put("freeTopicQuietEnd", TableInfo.Column("freeTopicQuietEnd", "INTEGER", true, 0, "480", 1))
        _columnsCompanions.put("feedVisitEnabled", TableInfo.Column("feedVisitEnabled", "INTEGER", true, 0, "0", 1))
        _columnsCompanions.put("feedVisitLevel", TableInfo.Column("feedVisitLevel", "INTEGER", true, 0, "0", 1))
        _columnsCompanions.put("feedVisitPosts", TableInfo.Column("feedVisitPosts", "INTEGER", true, 0, "0", 1))
        _columnsCompanions.put("feedVisitNews", TableInfo.Column("feedVisitNews", "INTEGER", true, 0, "0", 1))
        _columnsCompanions.put("feedVisitQuietOn", TableInfo.Column("feedVisitQuietOn", "INTEGER", true, 0, "1", 1))
        _columnsCompanions.put("feedVisitQuietStart", TableInfo.Column("feedVisitQuietStart", "INTEGER", true, 0, "1380", 1))
        _columnsCompanions.put("feedVisitQuietEnd", TableInfo.Column("feedVisitQuietEnd", "INTEGER", true, 0, "480", 1))
        _columnsCompanions.put("proactive", TableInfo.Column("proactive", "INTEGER", true, 0, "1", 1))
        _columnsCompanions.put("spokenModelOn", TableInfo.Column("spokenModelOn", "INTEGER", true, 0, "0", 1))
        _columnsCompanions.put("spokenApiBaseUrl", TableInfo.Column("spokenApiBaseUrl", "TEXT", true, 0, "''", 1))
        _columnsCompanions.put("spokenApiModel", TableInfo.Column("spokenApiModel", "TEXT", true, 0, "''", 1))
        // The quoted '{}' must match the DEFAULT '{}' in createAllTables character for character.
        _columnsCompanions.put("voiceChoices", TableInfo.Column("voiceChoices", "TEXT", true, 0, "'{}'", 1))
        // companions has no foreign keys and no secondary indices, so both sets stay empty. An
        // extra index created on the live table would make it differ from this expectation.
        val _foreignKeysCompanions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCompanions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCompanions: TableInfo = TableInfo("companions", _columnsCompanions,
            _foreignKeysCompanions, _indicesCompanions)
        // Reads the live table's columns, foreign keys and indices from SQLite for comparison.
        val _existingCompanions: TableInfo = read(connection, "companions")
        // TableInfo equality covers name, columns, foreign keys and indices. Column types are
        // compared by SQLite type affinity, not by exact spelling.
        if (!_infoCompanions.equals(_existingCompanions)) {
          // Fails the open with a message that names the table and its entity class, followed by
          // the expected TableInfo and the one found, separated by line breaks. trimMargin strips
          // the leading | markers and indentation from each literal piece.
          return RoomOpenDelegate.ValidationResult(false, """
              |companions(com.ixlavio.cleos.data.db.CompanionEntity).
              | Expected:
              |""".trimMargin() + _infoCompanions + """
              |
              | Found:
              |""".trimMargin() + _existingCompanions)
        }
        // Expected shape of conversations. companionId must default to 1 and importSource must be
        // nullable. Both indices must exist, and only the composite one may be unique, as the true
        // and false flags in the index entries show.
        val _columnsConversations: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsConversations.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsConversations.put("title", TableInfo.Column("title", "TEXT", true, 0, null, 1))
        _columnsConversations.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        _columnsConversations.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, 1))
        _columnsConversations.put("companionId", TableInfo.Column("companionId", "INTEGER", true, 0, "1", 1))
        _columnsConversations.put("recap", TableInfo.Column("recap", "TEXT", false, 0, null, 1))
        _columnsConversations.put("recapUntilAt", TableInfo.Column("recapUntilAt", "INTEGER", false, 0, null, 1))
        _columnsConversations.put("recapUntilId", TableInfo.Column("recapUntilId", "INTEGER", false, 0, null, 1))
        _columnsConversations.put("followUpMessageId", TableInfo.Column("followUpMessageId", "INTEGER", false, 0, null, 1))
        _columnsConversations.put("followUpAt", TableInfo.Column("followUpAt", "INTEGER", false, 0, null, 1))
        _columnsConversations.put("importSource", TableInfo.Column("importSource", "TEXT", false, 0, null, 1))
        val _foreignKeysConversations: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesConversations: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index entries take name, unique flag, columns and per-column sort order; every index
        // here sorts ascending.
        _indicesConversations.add(TableInfo.Index("index_conversations_companionId", false,
            listOf("companionId"), listOf("ASC")))
        // Composite unique index; columns and orders are listed in key order, so reversing them
        // would not match the live index.
        _indicesConversations.add(TableInfo.Index("index_conversations_companionId_importSource",
            true, listOf("companionId", "importSource"), listOf("ASC", "ASC")))
        val _infoConversations: TableInfo = TableInfo("conversations", _columnsConversations,
            _foreignKeysConversations, _indicesConversations)
        val _existingConversations: TableInfo = read(connection, "conversations")
        if (!_infoConversations.equals(_existingConversations)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |conversations(com.ixlavio.cleos.data.db.ConversationEntity).
              | Expected:
              |""".trimMargin() + _infoConversations + """
              |
              | Found:
              |""".trimMargin() + _existingConversations)
        }
        // Expected shape of messages. It repeats every column of the CREATE statement, including
        // DEFAULT NULL on usage and letterId and DEFAULT 0 on proactive and letterRequested.
        val _columnsMessages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMessages.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsMessages.put("conversationId", TableInfo.Column("conversationId", "INTEGER", true, 0, null, 1))
        _columnsMessages.put("role", TableInfo.Column("role", "TEXT", true, 0, null, 1))
        _columnsMessages.put("content", TableInfo.Column("content", "TEXT", true, 0, null, 1))
        _columnsMessages.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        _columnsMessages.put("error", TableInfo.Column("error", "TEXT", false, 0, null, 1))
        _columnsMessages.put("toolCalls", TableInfo.Column("toolCalls", "TEXT", false, 0, null, 1))
        _columnsMessages.put("reasoning", TableInfo.Column("reasoning", "TEXT", false, 0, null, 1))
        _columnsMessages.put("toolCallId", TableInfo.Column("toolCallId", "TEXT", false, 0, null, 1))
        _columnsMessages.put("note", TableInfo.Column("note", "TEXT", false, 0, null, 1))
        _columnsMessages.put("images", TableInfo.Column("images", "TEXT", false, 0, null, 1))
        _columnsMessages.put("audio", TableInfo.Column("audio", "TEXT", false, 0, null, 1))
        _columnsMessages.put("thought", TableInfo.Column("thought", "TEXT", false, 0, null, 1))
        _columnsMessages.put("quote", TableInfo.Column("quote", "TEXT", false, 0, null, 1))
        _columnsMessages.put("proactive", TableInfo.Column("proactive", "INTEGER", true, 0, "0", 1))
        _columnsMessages.put("reactions", TableInfo.Column("reactions", "TEXT", false, 0, null, 1))
        _columnsMessages.put("call", TableInfo.Column("call", "INTEGER", false, 0, null, 1))
        _columnsMessages.put("diaryRequestId", TableInfo.Column("diaryRequestId", "INTEGER", false, 0, null, 1))
        _columnsMessages.put("feedShare", TableInfo.Column("feedShare", "TEXT", false, 0, null, 1))
        _columnsMessages.put("usage", TableInfo.Column("usage", "TEXT", false, 0, "NULL", 1))
        _columnsMessages.put("letterId", TableInfo.Column("letterId", "INTEGER", false, 0, "NULL", 1))
        _columnsMessages.put("letterRequested", TableInfo.Column("letterRequested", "INTEGER", true, 0, "0", 1))
        // ForeignKey entries take parent table, ON DELETE action, ON UPDATE action, child columns
        // and parent columns. This one says deleting a conversation cascades to its messages and
        // updates do nothing.
        val _foreignKeysMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysMessages.add(TableInfo.ForeignKey("conversations", "CASCADE", "NO ACTION",
            listOf("conversationId"), listOf("id")))
        // Both indices of messages are non-unique; a unique index on letterId in the live file
        // would differ from this.
        val _indicesMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMessages.add(TableInfo.Index("index_messages_conversationId", false,
            listOf("conversationId"), listOf("ASC")))
        _indicesMessages.add(TableInfo.Index("index_messages_letterId", false, listOf("letterId"),
            listOf("ASC")))
        val _infoMessages: TableInfo = TableInfo("messages", _columnsMessages, _foreignKeysMessages,
            _indicesMessages)
        val _existingMessages: TableInfo = read(connection, "messages")
        if (!_infoMessages.equals(_existingMessages)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |messages(com.ixlavio.cleos.data.db.MessageEntity).
              | Expected:
              |""".trimMargin() + _infoMessages + """
              |
              | Found:
              |""".trimMargin() + _existingMessages)
        }
        // Expected shape of diary_entries: nullable companionId with no foreign key, five columns
        // with defaults, and the single day index.
        val _columnsDiaryEntries: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDiaryEntries.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsDiaryEntries.put("day", TableInfo.Column("day", "INTEGER", true, 0, null, 1))
        _columnsDiaryEntries.put("title", TableInfo.Column("title", "TEXT", true, 0, null, 1))
        _columnsDiaryEntries.put("blocks", TableInfo.Column("blocks", "TEXT", true, 0, null, 1))
        _columnsDiaryEntries.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        _columnsDiaryEntries.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, 1))
        _columnsDiaryEntries.put("author", TableInfo.Column("author", "TEXT", true, 0, "'me'", 1))
        _columnsDiaryEntries.put("secret", TableInfo.Column("secret", "INTEGER", true, 0, "0", 1))
        _columnsDiaryEntries.put("companionId", TableInfo.Column("companionId", "INTEGER", false, 0, null, 1))
        _columnsDiaryEntries.put("publicHint", TableInfo.Column("publicHint", "TEXT", true, 0, "''", 1))
        _columnsDiaryEntries.put("secretShared", TableInfo.Column("secretShared", "INTEGER", true, 0, "0", 1))
        _columnsDiaryEntries.put("sharedExcerpt", TableInfo.Column("sharedExcerpt", "TEXT", true, 0, "''", 1))
        val _foreignKeysDiaryEntries: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDiaryEntries: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesDiaryEntries.add(TableInfo.Index("index_diary_entries_day", false,
            listOf("day"), listOf("ASC")))
        val _infoDiaryEntries: TableInfo = TableInfo("diary_entries", _columnsDiaryEntries,
            _foreignKeysDiaryEntries, _indicesDiaryEntries)
        val _existingDiaryEntries: TableInfo = read(connection, "diary_entries")
        if (!_infoDiaryEntries.equals(_existingDiaryEntries)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |diary_entries(com.ixlavio.cleos.data.db.DiaryEntryEntity).
              | Expected:
              |""".trimMargin() + _infoDiaryEntries + """
              |
              | Found:
              |""".trimMargin() + _existingDiaryEntries)
        }
        val _columnsTodos: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTodos.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsTodos.put("title", TableInfo.Column("title", "TEXT", true, 0, null, 1))
        _columnsTodos.put("note", TableInfo.Column("note", "TEXT", true, 0, null, 1))
        _columnsTodos.put("done", TableInfo.Column("done", "INTEGER", true, 0, null, 1))
        _columnsTodos.put("dueDay", TableInfo.Column("dueDay", "INTEGER", false, 0, null, 1))
        _columnsTodos.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        _columnsTodos.put("doneAt", TableInfo.Column("doneAt", "INTEGER", false, 0, null, 1))
        val _foreignKeysTodos: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTodos: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTodos: TableInfo = TableInfo("todos", _columnsTodos, _foreignKeysTodos,
            _indicesTodos)
        val _existingTodos: TableInfo = read(connection, "todos")
        if (!_infoTodos.equals(_existingTodos)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |todos(com.ixlavio.cleos.data.db.TodoEntity).
              | Expected:
              |""".trimMargin() + _infoTodos + """
              |
              | Found:
              |""".trimMargin() + _existingTodos)
        }
        // Expected shape of focus_sessions. The key is the TEXT id at position 1. companionId,
        // startReply and endReply must be declared DEFAULT NULL, and both reply status columns
        // must default to 'off'.
        val _columnsFocusSessions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFocusSessions.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsFocusSessions.put("taskId", TableInfo.Column("taskId", "INTEGER", false, 0, null, 1))
        _columnsFocusSessions.put("title", TableInfo.Column("title", "TEXT", true, 0, null, 1))
        _columnsFocusSessions.put("phase", TableInfo.Column("phase", "TEXT", true, 0, null, 1))
        _columnsFocusSessions.put("status", TableInfo.Column("status", "TEXT", true, 0, null, 1))
        _columnsFocusSessions.put("plannedMs", TableInfo.Column("plannedMs", "INTEGER", true, 0, null, 1))
        _columnsFocusSessions.put("remainingMs", TableInfo.Column("remainingMs", "INTEGER", true, 0, null, 1))
        _columnsFocusSessions.put("segmentElapsed", TableInfo.Column("segmentElapsed", "INTEGER", true, 0, null, 1))
        _columnsFocusSessions.put("boot", TableInfo.Column("boot", "INTEGER", true, 0, null, 1))
        _columnsFocusSessions.put("startedAt", TableInfo.Column("startedAt", "INTEGER", true, 0, null, 1))
        _columnsFocusSessions.put("endedAt", TableInfo.Column("endedAt", "INTEGER", false, 0, null, 1))
        _columnsFocusSessions.put("restMinutes", TableInfo.Column("restMinutes", "INTEGER", true, 0, null, 1))
        _columnsFocusSessions.put("companionId", TableInfo.Column("companionId", "INTEGER", false, 0, "NULL", 1))
        _columnsFocusSessions.put("companionName", TableInfo.Column("companionName", "TEXT", true, 0, "''", 1))
        _columnsFocusSessions.put("startReplyStatus", TableInfo.Column("startReplyStatus", "TEXT", true, 0, "'off'", 1))
        _columnsFocusSessions.put("startReply", TableInfo.Column("startReply", "TEXT", false, 0, "NULL", 1))
        _columnsFocusSessions.put("endReplyStatus", TableInfo.Column("endReplyStatus", "TEXT", true, 0, "'off'", 1))
        _columnsFocusSessions.put("endReply", TableInfo.Column("endReply", "TEXT", false, 0, "NULL", 1))
        val _foreignKeysFocusSessions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFocusSessions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFocusSessions: TableInfo = TableInfo("focus_sessions", _columnsFocusSessions,
            _foreignKeysFocusSessions, _indicesFocusSessions)
        val _existingFocusSessions: TableInfo = read(connection, "focus_sessions")
        if (!_infoFocusSessions.equals(_existingFocusSessions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |focus_sessions(com.ixlavio.cleos.focus.FocusSession).
              | Expected:
              |""".trimMargin() + _infoFocusSessions + """
              |
              | Found:
              |""".trimMargin() + _existingFocusSessions)
        }
        // Expected shape of letters. sourceType, title and envelope carry defaults, and the
        // companion index is non-unique with no foreign key.
        val _columnsLetters: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLetters.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsLetters.put("companionId", TableInfo.Column("companionId", "INTEGER", true, 0, null, 1))
        _columnsLetters.put("author", TableInfo.Column("author", "TEXT", true, 0, null, 1))
        _columnsLetters.put("content", TableInfo.Column("content", "TEXT", true, 0, null, 1))
        _columnsLetters.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        _columnsLetters.put("deliverAt", TableInfo.Column("deliverAt", "INTEGER", false, 0, null, 1))
        _columnsLetters.put("readAt", TableInfo.Column("readAt", "INTEGER", false, 0, null, 1))
        _columnsLetters.put("replyTo", TableInfo.Column("replyTo", "INTEGER", false, 0, null, 1))
        _columnsLetters.put("replyDueAt", TableInfo.Column("replyDueAt", "INTEGER", false, 0, null, 1))
        _columnsLetters.put("sourceType", TableInfo.Column("sourceType", "TEXT", true, 0, "'retrospective'", 1))
        _columnsLetters.put("title", TableInfo.Column("title", "TEXT", true, 0, "''", 1))
        _columnsLetters.put("envelope", TableInfo.Column("envelope", "TEXT", false, 0, "NULL", 1))
        val _foreignKeysLetters: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLetters: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesLetters.add(TableInfo.Index("index_letters_companionId", false,
            listOf("companionId"), listOf("ASC")))
        val _infoLetters: TableInfo = TableInfo("letters", _columnsLetters, _foreignKeysLetters,
            _indicesLetters)
        val _existingLetters: TableInfo = read(connection, "letters")
        if (!_infoLetters.equals(_existingLetters)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |letters(com.ixlavio.cleos.data.db.LetterEntity).
              | Expected:
              |""".trimMargin() + _infoLetters + """
              |
              | Found:
              |""".trimMargin() + _existingLetters)
        }
        // Expected shape of letter_dispatches. The TEXT origin is the whole primary key, and one
        // CASCADE key points at companions.
        val _columnsLetterDispatches: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLetterDispatches.put("origin", TableInfo.Column("origin", "TEXT", true, 1, null, 1))
        _columnsLetterDispatches.put("companionId", TableInfo.Column("companionId", "INTEGER", true, 0, null, 1))
        _columnsLetterDispatches.put("letterId", TableInfo.Column("letterId", "INTEGER", true, 0, null, 1))
        _columnsLetterDispatches.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        _columnsLetterDispatches.put("requestMessageId", TableInfo.Column("requestMessageId", "INTEGER", false, 0, null, 1))
        val _foreignKeysLetterDispatches: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysLetterDispatches.add(TableInfo.ForeignKey("companions", "CASCADE", "NO ACTION",
            listOf("companionId"), listOf("id")))
        val _indicesLetterDispatches: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesLetterDispatches.add(TableInfo.Index("index_letter_dispatches_companionId", false,
            listOf("companionId"), listOf("ASC")))
        val _infoLetterDispatches: TableInfo = TableInfo("letter_dispatches",
            _columnsLetterDispatches, _foreignKeysLetterDispatches, _indicesLetterDispatches)
        val _existingLetterDispatches: TableInfo = read(connection, "letter_dispatches")
        if (!_infoLetterDispatches.equals(_existingLetterDispatches)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |letter_dispatches(com.ixlavio.cleos.data.db.LetterDispatchEntity).
              | Expected:
              |""".trimMargin() + _infoLetterDispatches + """
              |
              | Found:
              |""".trimMargin() + _existingLetterDispatches)
        }
        // Expected shape of memories: four defaulted columns, the last being provenance with the
        // text '[]', and a single non-unique companion index.
        val _columnsMemories: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMemories.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsMemories.put("companionId", TableInfo.Column("companionId", "INTEGER", true, 0, null, 1))
        _columnsMemories.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, 1))
        _columnsMemories.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
        _columnsMemories.put("summary", TableInfo.Column("summary", "TEXT", true, 0, null, 1))
        _columnsMemories.put("details", TableInfo.Column("details", "TEXT", true, 0, null, 1))
        _columnsMemories.put("pinned", TableInfo.Column("pinned", "INTEGER", true, 0, null, 1))
        _columnsMemories.put("source", TableInfo.Column("source", "TEXT", true, 0, null, 1))
        _columnsMemories.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        _columnsMemories.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, 1))
        _columnsMemories.put("temporalState", TableInfo.Column("temporalState", "TEXT", true, 0, "'current'", 1))
        _columnsMemories.put("validFromDay", TableInfo.Column("validFromDay", "INTEGER", false, 0, "NULL", 1))
        _columnsMemories.put("validUntilDay", TableInfo.Column("validUntilDay", "INTEGER", false, 0, "NULL", 1))
        _columnsMemories.put("provenance", TableInfo.Column("provenance", "TEXT", true, 0, "'[]'", 1))
        val _foreignKeysMemories: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMemories: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMemories.add(TableInfo.Index("index_memories_companionId", false,
            listOf("companionId"), listOf("ASC")))
        val _infoMemories: TableInfo = TableInfo("memories", _columnsMemories, _foreignKeysMemories,
            _indicesMemories)
        val _existingMemories: TableInfo = read(connection, "memories")
        if (!_infoMemories.equals(_existingMemories)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |memories(com.ixlavio.cleos.data.db.MemoryEntity).
              | Expected:
              |""".trimMargin() + _infoMemories + """
              |
              | Found:
              |""".trimMargin() + _existingMemories)
        }
        // Expected shape of memory_changes: nine required columns, one CASCADE key to companions
        // and its index.
        val _columnsMemoryChanges: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMemoryChanges.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsMemoryChanges.put("companionId", TableInfo.Column("companionId", "INTEGER", true, 0, null, 1))
        _columnsMemoryChanges.put("action", TableInfo.Column("action", "TEXT", true, 0, null, 1))
        _columnsMemoryChanges.put("actor", TableInfo.Column("actor", "TEXT", true, 0, null, 1))
        _columnsMemoryChanges.put("state", TableInfo.Column("state", "TEXT", true, 0, null, 1))
        _columnsMemoryChanges.put("reason", TableInfo.Column("reason", "TEXT", true, 0, null, 1))
        _columnsMemoryChanges.put("beforeRows", TableInfo.Column("beforeRows", "TEXT", true, 0, null, 1))
        _columnsMemoryChanges.put("afterRows", TableInfo.Column("afterRows", "TEXT", true, 0, null, 1))
        _columnsMemoryChanges.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        val _foreignKeysMemoryChanges: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysMemoryChanges.add(TableInfo.ForeignKey("companions", "CASCADE", "NO ACTION",
            listOf("companionId"), listOf("id")))
        val _indicesMemoryChanges: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMemoryChanges.add(TableInfo.Index("index_memory_changes_companionId", false,
            listOf("companionId"), listOf("ASC")))
        val _infoMemoryChanges: TableInfo = TableInfo("memory_changes", _columnsMemoryChanges,
            _foreignKeysMemoryChanges, _indicesMemoryChanges)
        val _existingMemoryChanges: TableInfo = read(connection, "memory_changes")
        if (!_infoMemoryChanges.equals(_existingMemoryChanges)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |memory_changes(com.ixlavio.cleos.data.db.MemoryChangeEntity).
              | Expected:
              |""".trimMargin() + _infoMemoryChanges + """
              |
              | Found:
              |""".trimMargin() + _existingMemoryChanges)
        }
        // Expected shape of memory_blocks. Positions 1 and 2 give the key order (companionId,
        // factHash). A live table keyed in the opposite order fails even though it holds the same
        // columns.
        val _columnsMemoryBlocks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMemoryBlocks.put("companionId", TableInfo.Column("companionId", "INTEGER", true, 1, null, 1))
        _columnsMemoryBlocks.put("factHash", TableInfo.Column("factHash", "TEXT", true, 2, null, 1))
        _columnsMemoryBlocks.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        val _foreignKeysMemoryBlocks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysMemoryBlocks.add(TableInfo.ForeignKey("companions", "CASCADE", "NO ACTION",
            listOf("companionId"), listOf("id")))
        val _indicesMemoryBlocks: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMemoryBlocks: TableInfo = TableInfo("memory_blocks", _columnsMemoryBlocks,
            _foreignKeysMemoryBlocks, _indicesMemoryBlocks)
        val _existingMemoryBlocks: TableInfo = read(connection, "memory_blocks")
        if (!_infoMemoryBlocks.equals(_existingMemoryBlocks)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |memory_blocks(com.ixlavio.cleos.data.db.MemoryBlockEntity).
              | Expected:
              |""".trimMargin() + _infoMemoryBlocks + """
              |
              | Found:
              |""".trimMargin() + _existingMemoryBlocks)
        }
        // Expected shape of later. It has two foreign keys with different delete actions, CASCADE
        // for companions and SET NULL for conversations, and both must match the live table's
        // actions exactly.
        val _columnsLater: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLater.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsLater.put("companionId", TableInfo.Column("companionId", "INTEGER", true, 0, null, 1))
        _columnsLater.put("conversationId", TableInfo.Column("conversationId", "INTEGER", false, 0, null, 1))
        _columnsLater.put("what", TableInfo.Column("what", "TEXT", true, 0, null, 1))
        _columnsLater.put("why", TableInfo.Column("why", "TEXT", true, 0, null, 1))
        _columnsLater.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        _columnsLater.put("dueAt", TableInfo.Column("dueAt", "INTEGER", true, 0, null, 1))
        _columnsLater.put("expiresAt", TableInfo.Column("expiresAt", "INTEGER", true, 0, null, 1))
        _columnsLater.put("putOff", TableInfo.Column("putOff", "INTEGER", true, 0, null, 1))
        val _foreignKeysLater: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysLater.add(TableInfo.ForeignKey("companions", "CASCADE", "NO ACTION",
            listOf("companionId"), listOf("id")))
        _foreignKeysLater.add(TableInfo.ForeignKey("conversations", "SET NULL", "NO ACTION",
            listOf("conversationId"), listOf("id")))
        val _indicesLater: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesLater.add(TableInfo.Index("index_later_companionId", false, listOf("companionId"),
            listOf("ASC")))
        _indicesLater.add(TableInfo.Index("index_later_conversationId", false,
            listOf("conversationId"), listOf("ASC")))
        val _infoLater: TableInfo = TableInfo("later", _columnsLater, _foreignKeysLater, _indicesLater)
        val _existingLater: TableInfo = read(connection, "later")
        if (!_infoLater.equals(_existingLater)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |later(com.ixlavio.cleos.data.db.LaterEntity).
              | Expected:
              |""".trimMargin() + _infoLater + """
              |
              | Found:
              |""".trimMargin() + _existingLater)
        }
        // Expected shape of wakes: five required columns, one CASCADE key and one index.
        val _columnsWakes: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWakes.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsWakes.put("companionId", TableInfo.Column("companionId", "INTEGER", true, 0, null, 1))
        _columnsWakes.put("at", TableInfo.Column("at", "INTEGER", true, 0, null, 1))
        _columnsWakes.put("outcome", TableInfo.Column("outcome", "TEXT", true, 0, null, 1))
        _columnsWakes.put("detail", TableInfo.Column("detail", "TEXT", true, 0, null, 1))
        val _foreignKeysWakes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysWakes.add(TableInfo.ForeignKey("companions", "CASCADE", "NO ACTION",
            listOf("companionId"), listOf("id")))
        val _indicesWakes: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesWakes.add(TableInfo.Index("index_wakes_companionId", false, listOf("companionId"),
            listOf("ASC")))
        val _infoWakes: TableInfo = TableInfo("wakes", _columnsWakes, _foreignKeysWakes,
            _indicesWakes)
        val _existingWakes: TableInfo = read(connection, "wakes")
        if (!_infoWakes.equals(_existingWakes)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |wakes(com.ixlavio.cleos.data.db.WakeEntity).
              | Expected:
              |""".trimMargin() + _infoWakes + """
              |
              | Found:
              |""".trimMargin() + _existingWakes)
        }
        // Expected shape of wake_activities. Both foreign keys cascade, unlike later, and each
        // referencing column has its own index.
        val _columnsWakeActivities: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWakeActivities.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsWakeActivities.put("companionId", TableInfo.Column("companionId", "INTEGER", true, 0, null, 1))
        _columnsWakeActivities.put("conversationId", TableInfo.Column("conversationId", "INTEGER", false, 0, null, 1))
        _columnsWakeActivities.put("source", TableInfo.Column("source", "TEXT", true, 0, null, 1))
        _columnsWakeActivities.put("startedAt", TableInfo.Column("startedAt", "INTEGER", true, 0, null, 1))
        _columnsWakeActivities.put("finishedAt", TableInfo.Column("finishedAt", "INTEGER", false, 0, null, 1))
        _columnsWakeActivities.put("status", TableInfo.Column("status", "TEXT", true, 0, null, 1))
        _columnsWakeActivities.put("phase", TableInfo.Column("phase", "TEXT", true, 0, null, 1))
        _columnsWakeActivities.put("requests", TableInfo.Column("requests", "INTEGER", true, 0, null, 1))
        _columnsWakeActivities.put("toolCalls", TableInfo.Column("toolCalls", "INTEGER", true, 0, null, 1))
        _columnsWakeActivities.put("toolSummary", TableInfo.Column("toolSummary", "TEXT", true, 0, null, 1))
        _columnsWakeActivities.put("sent", TableInfo.Column("sent", "INTEGER", true, 0, null, 1))
        _columnsWakeActivities.put("detail", TableInfo.Column("detail", "TEXT", true, 0, null, 1))
        val _foreignKeysWakeActivities: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysWakeActivities.add(TableInfo.ForeignKey("companions", "CASCADE", "NO ACTION",
            listOf("companionId"), listOf("id")))
        _foreignKeysWakeActivities.add(TableInfo.ForeignKey("conversations", "CASCADE",
            "NO ACTION", listOf("conversationId"), listOf("id")))
        val _indicesWakeActivities: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesWakeActivities.add(TableInfo.Index("index_wake_activities_companionId", false,
            listOf("companionId"), listOf("ASC")))
        _indicesWakeActivities.add(TableInfo.Index("index_wake_activities_conversationId", false,
            listOf("conversationId"), listOf("ASC")))
        val _infoWakeActivities: TableInfo = TableInfo("wake_activities", _columnsWakeActivities,
            _foreignKeysWakeActivities, _indicesWakeActivities)
        val _existingWakeActivities: TableInfo = read(connection, "wake_activities")
        if (!_infoWakeActivities.equals(_existingWakeActivities)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |wake_activities(com.ixlavio.cleos.data.db.WakeActivityEntity).
              | Expected:
              |""".trimMargin() + _infoWakeActivities + """
              |
              | Found:
              |""".trimMargin() + _existingWakeActivities)
        }
        // Expected shape of stickers: required columns only, and empty key and index sets.
        val _columnsStickers: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsStickers.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsStickers.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
        _columnsStickers.put("description", TableInfo.Column("description", "TEXT", true, 0, null, 1))
        _columnsStickers.put("file", TableInfo.Column("file", "TEXT", true, 0, null, 1))
        _columnsStickers.put("width", TableInfo.Column("width", "INTEGER", true, 0, null, 1))
        _columnsStickers.put("height", TableInfo.Column("height", "INTEGER", true, 0, null, 1))
        _columnsStickers.put("animated", TableInfo.Column("animated", "INTEGER", true, 0, null, 1))
        _columnsStickers.put("aliases", TableInfo.Column("aliases", "TEXT", true, 0, null, 1))
        _columnsStickers.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        val _foreignKeysStickers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesStickers: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoStickers: TableInfo = TableInfo("stickers", _columnsStickers, _foreignKeysStickers,
            _indicesStickers)
        val _existingStickers: TableInfo = read(connection, "stickers")
        if (!_infoStickers.equals(_existingStickers)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |stickers(com.ixlavio.cleos.data.db.StickerEntity).
              | Expected:
              |""".trimMargin() + _infoStickers + """
              |
              | Found:
              |""".trimMargin() + _existingStickers)
        }
        // Expected shape of favorites. There are no foreign keys, so deleting a companion or
        // conversation never removes favorites. removedAt is the only nullable column.
        val _columnsFavorites: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFavorites.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsFavorites.put("companionId", TableInfo.Column("companionId", "INTEGER", true, 0, null, 1))
        _columnsFavorites.put("conversationId", TableInfo.Column("conversationId", "INTEGER", true, 0, null, 1))
        _columnsFavorites.put("sourceKey", TableInfo.Column("sourceKey", "TEXT", true, 0, null, 1))
        _columnsFavorites.put("parts", TableInfo.Column("parts", "TEXT", true, 0, null, 1))
        _columnsFavorites.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        _columnsFavorites.put("note", TableInfo.Column("note", "TEXT", true, 0, null, 1))
        _columnsFavorites.put("removedAt", TableInfo.Column("removedAt", "INTEGER", false, 0, null, 1))
        val _foreignKeysFavorites: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFavorites: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesFavorites.add(TableInfo.Index("index_favorites_companionId", false,
            listOf("companionId"), listOf("ASC")))
        val _infoFavorites: TableInfo = TableInfo("favorites", _columnsFavorites,
            _foreignKeysFavorites, _indicesFavorites)
        val _existingFavorites: TableInfo = read(connection, "favorites")
        if (!_infoFavorites.equals(_existingFavorites)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |favorites(com.ixlavio.cleos.data.db.FavoriteEntity).
              | Expected:
              |""".trimMargin() + _infoFavorites + """
              |
              | Found:
              |""".trimMargin() + _existingFavorites)
        }
        // Expected shape of lore: required columns, no foreign key and the single companion index.
        val _columnsLore: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLore.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsLore.put("companionId", TableInfo.Column("companionId", "INTEGER", true, 0, null, 1))
        _columnsLore.put("book", TableInfo.Column("book", "TEXT", true, 0, null, 1))
        _columnsLore.put("title", TableInfo.Column("title", "TEXT", true, 0, null, 1))
        _columnsLore.put("keys", TableInfo.Column("keys", "TEXT", true, 0, null, 1))
        _columnsLore.put("content", TableInfo.Column("content", "TEXT", true, 0, null, 1))
        _columnsLore.put("enabled", TableInfo.Column("enabled", "INTEGER", true, 0, null, 1))
        _columnsLore.put("position", TableInfo.Column("position", "INTEGER", true, 0, null, 1))
        _columnsLore.put("source", TableInfo.Column("source", "TEXT", true, 0, null, 1))
        _columnsLore.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        _columnsLore.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, 1))
        val _foreignKeysLore: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLore: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesLore.add(TableInfo.Index("index_lore_companionId", false, listOf("companionId"),
            listOf("ASC")))
        val _infoLore: TableInfo = TableInfo("lore", _columnsLore, _foreignKeysLore, _indicesLore)
        val _existingLore: TableInfo = read(connection, "lore")
        if (!_infoLore.equals(_existingLore)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |lore(com.ixlavio.cleos.data.db.LoreEntity).
              | Expected:
              |""".trimMargin() + _infoLore + """
              |
              | Found:
              |""".trimMargin() + _existingLore)
        }
        // Expected shape of free_topics. companionId is both the key (position 1) and a CASCADE
        // child column, and attemptDay is the only nullable column.
        val _columnsFreeTopics: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFreeTopics.put("companionId", TableInfo.Column("companionId", "INTEGER", true, 1, null, 1))
        _columnsFreeTopics.put("nextAt", TableInfo.Column("nextAt", "INTEGER", true, 0, null, 1))
        _columnsFreeTopics.put("attemptDay", TableInfo.Column("attemptDay", "INTEGER", false, 0, null, 1))
        _columnsFreeTopics.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0, null, 1))
        val _foreignKeysFreeTopics: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysFreeTopics.add(TableInfo.ForeignKey("companions", "CASCADE", "NO ACTION",
            listOf("companionId"), listOf("id")))
        val _indicesFreeTopics: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFreeTopics: TableInfo = TableInfo("free_topics", _columnsFreeTopics,
            _foreignKeysFreeTopics, _indicesFreeTopics)
        val _existingFreeTopics: TableInfo = read(connection, "free_topics")
        if (!_infoFreeTopics.equals(_existingFreeTopics)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |free_topics(com.ixlavio.cleos.data.db.FreeTopicStateEntity).
              | Expected:
              |""".trimMargin() + _infoFreeTopics + """
              |
              | Found:
              |""".trimMargin() + _existingFreeTopics)
        }
        // Expected shape of feed_visits: the same layout as free_topics plus the required posts
        // column.
        val _columnsFeedVisits: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFeedVisits.put("companionId", TableInfo.Column("companionId", "INTEGER", true, 1, null, 1))
        _columnsFeedVisits.put("nextAt", TableInfo.Column("nextAt", "INTEGER", true, 0, null, 1))
        _columnsFeedVisits.put("attemptDay", TableInfo.Column("attemptDay", "INTEGER", false, 0, null, 1))
        _columnsFeedVisits.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0, null, 1))
        _columnsFeedVisits.put("posts", TableInfo.Column("posts", "INTEGER", true, 0, null, 1))
        val _foreignKeysFeedVisits: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysFeedVisits.add(TableInfo.ForeignKey("companions", "CASCADE", "NO ACTION",
            listOf("companionId"), listOf("id")))
        val _indicesFeedVisits: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFeedVisits: TableInfo = TableInfo("feed_visits", _columnsFeedVisits,
            _foreignKeysFeedVisits, _indicesFeedVisits)
        val _existingFeedVisits: TableInfo = read(connection, "feed_visits")
        if (!_infoFeedVisits.equals(_existingFeedVisits)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |feed_visits(com.ixlavio.cleos.data.db.FeedVisitStateEntity).
              | Expected:
              |""".trimMargin() + _infoFeedVisits + """
              |
              | Found:
              |""".trimMargin() + _existingFeedVisits)
        }
        // Expected shape of feed_posts. The only default is kind = 'moments', and there are no
        // keys besides id and no indices.
        val _columnsFeedPosts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFeedPosts.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsFeedPosts.put("authorId", TableInfo.Column("authorId", "INTEGER", true, 0, null, 1))
        _columnsFeedPosts.put("content", TableInfo.Column("content", "TEXT", true, 0, null, 1))
        _columnsFeedPosts.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        _columnsFeedPosts.put("liked", TableInfo.Column("liked", "INTEGER", true, 0, null, 1))
        _columnsFeedPosts.put("comments", TableInfo.Column("comments", "TEXT", false, 0, null, 1))
        _columnsFeedPosts.put("sourceUrl", TableInfo.Column("sourceUrl", "TEXT", false, 0, null, 1))
        _columnsFeedPosts.put("sourceTitle", TableInfo.Column("sourceTitle", "TEXT", false, 0, null, 1))
        _columnsFeedPosts.put("kind", TableInfo.Column("kind", "TEXT", true, 0, "'moments'", 1))
        _columnsFeedPosts.put("images", TableInfo.Column("images", "TEXT", false, 0, null, 1))
        _columnsFeedPosts.put("interactions", TableInfo.Column("interactions", "TEXT", false, 0, null, 1))
        val _foreignKeysFeedPosts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFeedPosts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFeedPosts: TableInfo = TableInfo("feed_posts", _columnsFeedPosts,
            _foreignKeysFeedPosts, _indicesFeedPosts)
        val _existingFeedPosts: TableInfo = read(connection, "feed_posts")
        if (!_infoFeedPosts.equals(_existingFeedPosts)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |feed_posts(com.ixlavio.cleos.data.db.FeedPostEntity).
              | Expected:
              |""".trimMargin() + _infoFeedPosts + """
              |
              | Found:
              |""".trimMargin() + _existingFeedPosts)
        }
        // Expected shape of chat_groups. draftImages and draftAudio must be DEFAULT NULL, and
        // allowInterjections must default to 0.
        val _columnsChatGroups: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsChatGroups.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsChatGroups.put("title", TableInfo.Column("title", "TEXT", true, 0, null, 1))
        _columnsChatGroups.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        _columnsChatGroups.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, 1))
        _columnsChatGroups.put("nextSpeaker", TableInfo.Column("nextSpeaker", "INTEGER", true, 0, null, 1))
        _columnsChatGroups.put("draft", TableInfo.Column("draft", "TEXT", true, 0, null, 1))
        _columnsChatGroups.put("mentions", TableInfo.Column("mentions", "TEXT", true, 0, null, 1))
        _columnsChatGroups.put("draftImages", TableInfo.Column("draftImages", "TEXT", false, 0, "NULL", 1))
        _columnsChatGroups.put("draftAudio", TableInfo.Column("draftAudio", "TEXT", false, 0, "NULL", 1))
        _columnsChatGroups.put("allowInterjections", TableInfo.Column("allowInterjections", "INTEGER", true, 0, "0", 1))
        val _foreignKeysChatGroups: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChatGroups: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoChatGroups: TableInfo = TableInfo("chat_groups", _columnsChatGroups,
            _foreignKeysChatGroups, _indicesChatGroups)
        val _existingChatGroups: TableInfo = read(connection, "chat_groups")
        if (!_infoChatGroups.equals(_existingChatGroups)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |chat_groups(com.ixlavio.cleos.data.db.ChatGroupEntity).
              | Expected:
              |""".trimMargin() + _infoChatGroups + """
              |
              | Found:
              |""".trimMargin() + _existingChatGroups)
        }
        // Expected shape of group_members. The key is (groupId, companionId) in that order; only
        // groupId has a foreign key, and three columns carry defaults.
        val _columnsGroupMembers: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsGroupMembers.put("groupId", TableInfo.Column("groupId", "INTEGER", true, 1, null, 1))
        _columnsGroupMembers.put("companionId", TableInfo.Column("companionId", "INTEGER", true, 2, null, 1))
        _columnsGroupMembers.put("position", TableInfo.Column("position", "INTEGER", true, 0, null, 1))
        _columnsGroupMembers.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
        _columnsGroupMembers.put("avatar", TableInfo.Column("avatar", "TEXT", false, 0, null, 1))
        _columnsGroupMembers.put("emoji", TableInfo.Column("emoji", "TEXT", false, 0, null, 1))
        _columnsGroupMembers.put("active", TableInfo.Column("active", "INTEGER", true, 0, "1", 1))
        _columnsGroupMembers.put("sharePrivateMemories", TableInfo.Column("sharePrivateMemories", "INTEGER", true, 0, "0", 1))
        _columnsGroupMembers.put("privateMemoryGrants", TableInfo.Column("privateMemoryGrants", "TEXT", true, 0, "'[]'", 1))
        val _foreignKeysGroupMembers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysGroupMembers.add(TableInfo.ForeignKey("chat_groups", "CASCADE", "NO ACTION",
            listOf("groupId"), listOf("id")))
        val _indicesGroupMembers: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoGroupMembers: TableInfo = TableInfo("group_members", _columnsGroupMembers,
            _foreignKeysGroupMembers, _indicesGroupMembers)
        val _existingGroupMembers: TableInfo = read(connection, "group_members")
        if (!_infoGroupMembers.equals(_existingGroupMembers)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |group_members(com.ixlavio.cleos.data.db.GroupMemberEntity).
              | Expected:
              |""".trimMargin() + _infoGroupMembers + """
              |
              | Found:
              |""".trimMargin() + _existingGroupMembers)
        }
        // Expected shape of group_turns: one CASCADE key to chat_groups and the groupId index.
        val _columnsGroupTurns: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsGroupTurns.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsGroupTurns.put("groupId", TableInfo.Column("groupId", "INTEGER", true, 0, null, 1))
        _columnsGroupTurns.put("userMessageId", TableInfo.Column("userMessageId", "INTEGER", true, 0, null, 1))
        _columnsGroupTurns.put("targets", TableInfo.Column("targets", "TEXT", true, 0, null, 1))
        _columnsGroupTurns.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        _columnsGroupTurns.put("status", TableInfo.Column("status", "TEXT", true, 0, null, 1))
        val _foreignKeysGroupTurns: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysGroupTurns.add(TableInfo.ForeignKey("chat_groups", "CASCADE", "NO ACTION",
            listOf("groupId"), listOf("id")))
        val _indicesGroupTurns: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesGroupTurns.add(TableInfo.Index("index_group_turns_groupId", false,
            listOf("groupId"), listOf("ASC")))
        val _infoGroupTurns: TableInfo = TableInfo("group_turns", _columnsGroupTurns,
            _foreignKeysGroupTurns, _indicesGroupTurns)
        val _existingGroupTurns: TableInfo = read(connection, "group_turns")
        if (!_infoGroupTurns.equals(_existingGroupTurns)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |group_turns(com.ixlavio.cleos.data.db.GroupTurnEntity).
              | Expected:
              |""".trimMargin() + _infoGroupTurns + """
              |
              | Found:
              |""".trimMargin() + _existingGroupTurns)
        }
        // Expected shape of group_messages: two CASCADE keys, two plain indices and the unique
        // (turnId, speakerId) index. toolTrace must default to the text '{}'.
        val _columnsGroupMessages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsGroupMessages.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsGroupMessages.put("groupId", TableInfo.Column("groupId", "INTEGER", true, 0, null, 1))
        _columnsGroupMessages.put("role", TableInfo.Column("role", "TEXT", true, 0, null, 1))
        _columnsGroupMessages.put("content", TableInfo.Column("content", "TEXT", true, 0, null, 1))
        _columnsGroupMessages.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        _columnsGroupMessages.put("speakerId", TableInfo.Column("speakerId", "INTEGER", false, 0, null, 1))
        _columnsGroupMessages.put("speakerName", TableInfo.Column("speakerName", "TEXT", true, 0, null, 1))
        _columnsGroupMessages.put("speakerAvatar", TableInfo.Column("speakerAvatar", "TEXT", false, 0, null, 1))
        _columnsGroupMessages.put("speakerEmoji", TableInfo.Column("speakerEmoji", "TEXT", false, 0, null, 1))
        _columnsGroupMessages.put("turnId", TableInfo.Column("turnId", "INTEGER", false, 0, null, 1))
        _columnsGroupMessages.put("status", TableInfo.Column("status", "TEXT", true, 0, null, 1))
        _columnsGroupMessages.put("error", TableInfo.Column("error", "TEXT", false, 0, null, 1))
        _columnsGroupMessages.put("mentions", TableInfo.Column("mentions", "TEXT", true, 0, null, 1))
        _columnsGroupMessages.put("toolTrace", TableInfo.Column("toolTrace", "TEXT", true, 0, "'{}'", 1))
        _columnsGroupMessages.put("images", TableInfo.Column("images", "TEXT", false, 0, "NULL", 1))
        _columnsGroupMessages.put("audio", TableInfo.Column("audio", "TEXT", false, 0, "NULL", 1))
        val _foreignKeysGroupMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysGroupMessages.add(TableInfo.ForeignKey("chat_groups", "CASCADE", "NO ACTION",
            listOf("groupId"), listOf("id")))
        _foreignKeysGroupMessages.add(TableInfo.ForeignKey("group_turns", "CASCADE", "NO ACTION",
            listOf("turnId"), listOf("id")))
        val _indicesGroupMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesGroupMessages.add(TableInfo.Index("index_group_messages_groupId", false,
            listOf("groupId"), listOf("ASC")))
        _indicesGroupMessages.add(TableInfo.Index("index_group_messages_turnId", false,
            listOf("turnId"), listOf("ASC")))
        _indicesGroupMessages.add(TableInfo.Index("index_group_messages_turnId_speakerId", true,
            listOf("turnId", "speakerId"), listOf("ASC", "ASC")))
        val _infoGroupMessages: TableInfo = TableInfo("group_messages", _columnsGroupMessages,
            _foreignKeysGroupMessages, _indicesGroupMessages)
        val _existingGroupMessages: TableInfo = read(connection, "group_messages")
        if (!_infoGroupMessages.equals(_existingGroupMessages)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |group_messages(com.ixlavio.cleos.data.db.GroupMessageEntity).
              | Expected:
              |""".trimMargin() + _infoGroupMessages + """
              |
              | Found:
              |""".trimMargin() + _existingGroupMessages)
        }
        // Expected shape of group_memories. The group key cascades and the source-message key uses
        // SET NULL, and the composite unique index must list groupId before sourceMessageId.
        val _columnsGroupMemories: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsGroupMemories.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsGroupMemories.put("groupId", TableInfo.Column("groupId", "INTEGER", true, 0, null, 1))
        _columnsGroupMemories.put("title", TableInfo.Column("title", "TEXT", true, 0, null, 1))
        _columnsGroupMemories.put("content", TableInfo.Column("content", "TEXT", true, 0, null, 1))
        _columnsGroupMemories.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        _columnsGroupMemories.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, 1))
        _columnsGroupMemories.put("sourceMessageId", TableInfo.Column("sourceMessageId", "INTEGER", false, 0, null, 1))
        _columnsGroupMemories.put("sourceKind", TableInfo.Column("sourceKind", "TEXT", true, 0, null, 1))
        val _foreignKeysGroupMemories: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysGroupMemories.add(TableInfo.ForeignKey("chat_groups", "CASCADE", "NO ACTION",
            listOf("groupId"), listOf("id")))
        _foreignKeysGroupMemories.add(TableInfo.ForeignKey("group_messages", "SET NULL", "NO ACTION",
            listOf("sourceMessageId"), listOf("id")))
        val _indicesGroupMemories: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesGroupMemories.add(TableInfo.Index("index_group_memories_groupId", false,
            listOf("groupId"), listOf("ASC")))
        _indicesGroupMemories.add(TableInfo.Index("index_group_memories_sourceMessageId", false,
            listOf("sourceMessageId"), listOf("ASC")))
        _indicesGroupMemories.add(TableInfo.Index("index_group_memories_groupId_sourceMessageId",
            true, listOf("groupId", "sourceMessageId"), listOf("ASC", "ASC")))
        val _infoGroupMemories: TableInfo = TableInfo("group_memories", _columnsGroupMemories,
            _foreignKeysGroupMemories, _indicesGroupMemories)
        val _existingGroupMemories: TableInfo = read(connection, "group_memories")
        if (!_infoGroupMemories.equals(_existingGroupMemories)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |group_memories(com.ixlavio.cleos.data.db.GroupMemoryEntity).
              | Expected:
              |""".trimMargin() + _infoGroupMemories + """
              |
              | Found:
              |""".trimMargin() + _existingGroupMemories)
        }
        // Expected shape of incoming_calls. The key is a TEXT id. There are three foreign keys,
        // two with CASCADE and recordId with SET NULL, and an index per referencing column.
        val _columnsIncomingCalls: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsIncomingCalls.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsIncomingCalls.put("companionId", TableInfo.Column("companionId", "INTEGER", true, 0, null, 1))
        _columnsIncomingCalls.put("companionCreatedAt", TableInfo.Column("companionCreatedAt", "INTEGER", true, 0, null, 1))
        _columnsIncomingCalls.put("conversationId", TableInfo.Column("conversationId", "INTEGER", true, 0, null, 1))
        _columnsIncomingCalls.put("conversationCreatedAt", TableInfo.Column("conversationCreatedAt", "INTEGER", true, 0, null, 1))
        _columnsIncomingCalls.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        _columnsIncomingCalls.put("expiresAt", TableInfo.Column("expiresAt", "INTEGER", true, 0, null, 1))
        _columnsIncomingCalls.put("reason", TableInfo.Column("reason", "TEXT", true, 0, null, 1))
        _columnsIncomingCalls.put("recordId", TableInfo.Column("recordId", "INTEGER", false, 0, null, 1))
        _columnsIncomingCalls.put("status", TableInfo.Column("status", "TEXT", true, 0, null, 1))
        val _foreignKeysIncomingCalls: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysIncomingCalls.add(TableInfo.ForeignKey("companions", "CASCADE", "NO ACTION",
            listOf("companionId"), listOf("id")))
        _foreignKeysIncomingCalls.add(TableInfo.ForeignKey("conversations", "CASCADE", "NO ACTION",
            listOf("conversationId"), listOf("id")))
        _foreignKeysIncomingCalls.add(TableInfo.ForeignKey("messages", "SET NULL", "NO ACTION",
            listOf("recordId"), listOf("id")))
        val _indicesIncomingCalls: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesIncomingCalls.add(TableInfo.Index("index_incoming_calls_companionId", false,
            listOf("companionId"), listOf("ASC")))
        _indicesIncomingCalls.add(TableInfo.Index("index_incoming_calls_conversationId", false,
            listOf("conversationId"), listOf("ASC")))
        _indicesIncomingCalls.add(TableInfo.Index("index_incoming_calls_recordId", false,
            listOf("recordId"), listOf("ASC")))
        val _infoIncomingCalls: TableInfo = TableInfo("incoming_calls", _columnsIncomingCalls,
            _foreignKeysIncomingCalls, _indicesIncomingCalls)
        val _existingIncomingCalls: TableInfo = read(connection, "incoming_calls")
        if (!_infoIncomingCalls.equals(_existingIncomingCalls)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |incoming_calls(com.ixlavio.cleos.data.db.IncomingCallEntity).
              | Expected:
              |""".trimMargin() + _infoIncomingCalls + """
              |
              | Found:
              |""".trimMargin() + _existingIncomingCalls)
        }
        // Expected shape of world_articles. Besides the companion index, the two unique indices
        // are both required: fingerprint per companion, and (id, companionId), which journey items
        // rely on as a parent key.
        val _columnsWorldArticles: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWorldArticles.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsWorldArticles.put("companionId", TableInfo.Column("companionId", "INTEGER", true, 0, null, 1))
        _columnsWorldArticles.put("title", TableInfo.Column("title", "TEXT", true, 0, null, 1))
        _columnsWorldArticles.put("source", TableInfo.Column("source", "TEXT", true, 0, null, 1))
        _columnsWorldArticles.put("content", TableInfo.Column("content", "TEXT", true, 0, null, 1))
        _columnsWorldArticles.put("fingerprint", TableInfo.Column("fingerprint", "TEXT", true, 0, null, 1))
        _columnsWorldArticles.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        _columnsWorldArticles.put("readOffset", TableInfo.Column("readOffset", "INTEGER", true, 0, null, 1))
        _columnsWorldArticles.put("readAt", TableInfo.Column("readAt", "INTEGER", false, 0, null, 1))
        _columnsWorldArticles.put("space", TableInfo.Column("space", "TEXT", true, 0, "'study'", 1))
        _columnsWorldArticles.put("originUrl", TableInfo.Column("originUrl", "TEXT", true, 0, "''", 1))
        _columnsWorldArticles.put("published", TableInfo.Column("published", "TEXT", true, 0, "''", 1))
        _columnsWorldArticles.put("searchQuery", TableInfo.Column("searchQuery", "TEXT", true, 0, "''", 1))
        val _foreignKeysWorldArticles: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysWorldArticles.add(TableInfo.ForeignKey("companions", "CASCADE", "NO ACTION",
            listOf("companionId"), listOf("id")))
        val _indicesWorldArticles: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesWorldArticles.add(TableInfo.Index("index_world_articles_companionId", false,
            listOf("companionId"), listOf("ASC")))
        _indicesWorldArticles.add(TableInfo.Index("index_world_articles_companionId_fingerprint",
            true, listOf("companionId", "fingerprint"), listOf("ASC", "ASC")))
        _indicesWorldArticles.add(TableInfo.Index("index_world_articles_id_companionId", true,
            listOf("id", "companionId"), listOf("ASC", "ASC")))
        val _infoWorldArticles: TableInfo = TableInfo("world_articles", _columnsWorldArticles,
            _foreignKeysWorldArticles, _indicesWorldArticles)
        val _existingWorldArticles: TableInfo = read(connection, "world_articles")
        if (!_infoWorldArticles.equals(_existingWorldArticles)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |world_articles(com.ixlavio.cleos.data.db.WorldArticleEntity).
              | Expected:
              |""".trimMargin() + _infoWorldArticles + """
              |
              | Found:
              |""".trimMargin() + _existingWorldArticles)
        }
        // Expected shape of world_notes: cascading keys to companions and articles, their indices,
        // and the unique runId index.
        val _columnsWorldNotes: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWorldNotes.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsWorldNotes.put("companionId", TableInfo.Column("companionId", "INTEGER", true, 0, null, 1))
        _columnsWorldNotes.put("articleId", TableInfo.Column("articleId", "INTEGER", true, 0, null, 1))
        _columnsWorldNotes.put("runId", TableInfo.Column("runId", "TEXT", true, 0, null, 1))
        _columnsWorldNotes.put("content", TableInfo.Column("content", "TEXT", true, 0, null, 1))
        _columnsWorldNotes.put("question", TableInfo.Column("question", "TEXT", true, 0, null, 1))
        _columnsWorldNotes.put("quote", TableInfo.Column("quote", "TEXT", true, 0, null, 1))
        _columnsWorldNotes.put("quoteStart", TableInfo.Column("quoteStart", "INTEGER", false, 0, null, 1))
        _columnsWorldNotes.put("fromOffset", TableInfo.Column("fromOffset", "INTEGER", true, 0, null, 1))
        _columnsWorldNotes.put("toOffset", TableInfo.Column("toOffset", "INTEGER", true, 0, null, 1))
        _columnsWorldNotes.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        val _foreignKeysWorldNotes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysWorldNotes.add(TableInfo.ForeignKey("companions", "CASCADE", "NO ACTION",
            listOf("companionId"), listOf("id")))
        _foreignKeysWorldNotes.add(TableInfo.ForeignKey("world_articles", "CASCADE", "NO ACTION",
            listOf("articleId"), listOf("id")))
        val _indicesWorldNotes: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesWorldNotes.add(TableInfo.Index("index_world_notes_companionId", false,
            listOf("companionId"), listOf("ASC")))
        _indicesWorldNotes.add(TableInfo.Index("index_world_notes_articleId", false,
            listOf("articleId"), listOf("ASC")))
        _indicesWorldNotes.add(TableInfo.Index("index_world_notes_runId", true, listOf("runId"),
            listOf("ASC")))
        val _infoWorldNotes: TableInfo = TableInfo("world_notes", _columnsWorldNotes,
            _foreignKeysWorldNotes, _indicesWorldNotes)
        val _existingWorldNotes: TableInfo = read(connection, "world_notes")
        if (!_infoWorldNotes.equals(_existingWorldNotes)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |world_notes(com.ixlavio.cleos.data.db.WorldNoteEntity).
              | Expected:
              |""".trimMargin() + _infoWorldNotes + """
              |
              | Found:
              |""".trimMargin() + _existingWorldNotes)
        }
        // Expected shape of world_reading_state. companionId is the key, failureCode and space
        // have defaults, and token, pictureArticleId and albumPhotoId are nullable with no keys.
        val _columnsWorldReadingState: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWorldReadingState.put("companionId", TableInfo.Column("companionId", "INTEGER", true, 1, null, 1))
        _columnsWorldReadingState.put("day", TableInfo.Column("day", "INTEGER", true, 0, null, 1))
        _columnsWorldReadingState.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0, null, 1))
        _columnsWorldReadingState.put("token", TableInfo.Column("token", "TEXT", false, 0, null, 1))
        _columnsWorldReadingState.put("status", TableInfo.Column("status", "TEXT", true, 0, null, 1))
        _columnsWorldReadingState.put("failureCode", TableInfo.Column("failureCode", "TEXT", true, 0, "''", 1))
        _columnsWorldReadingState.put("space", TableInfo.Column("space", "TEXT", true, 0, "'study'", 1))
        _columnsWorldReadingState.put("pictureArticleId", TableInfo.Column("pictureArticleId", "INTEGER", false, 0, null, 1))
        _columnsWorldReadingState.put("albumPhotoId", TableInfo.Column("albumPhotoId", "INTEGER", false, 0, null, 1))
        val _foreignKeysWorldReadingState: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysWorldReadingState.add(TableInfo.ForeignKey("companions", "CASCADE", "NO ACTION",
            listOf("companionId"), listOf("id")))
        val _indicesWorldReadingState: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoWorldReadingState: TableInfo = TableInfo("world_reading_state",
            _columnsWorldReadingState, _foreignKeysWorldReadingState, _indicesWorldReadingState)
        val _existingWorldReadingState: TableInfo = read(connection, "world_reading_state")
        if (!_infoWorldReadingState.equals(_existingWorldReadingState)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |world_reading_state(com.ixlavio.cleos.data.db.WorldReadingStateEntity).
              | Expected:
              |""".trimMargin() + _infoWorldReadingState + """
              |
              | Found:
              |""".trimMargin() + _existingWorldReadingState)
        }
        // Expected shape of world_reading_schedules. Its failure message names
        // WorldScheduleEntity, which is the entity for this table.
        val _columnsWorldReadingSchedules: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWorldReadingSchedules.put("companionId", TableInfo.Column("companionId", "INTEGER", true, 1, null, 1))
        _columnsWorldReadingSchedules.put("companionCreatedAt", TableInfo.Column("companionCreatedAt", "INTEGER", true, 0, null, 1))
        _columnsWorldReadingSchedules.put("revision", TableInfo.Column("revision", "TEXT", true, 0, null, 1))
        _columnsWorldReadingSchedules.put("nextAt", TableInfo.Column("nextAt", "INTEGER", true, 0, null, 1))
        val _foreignKeysWorldReadingSchedules: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysWorldReadingSchedules.add(TableInfo.ForeignKey("companions", "CASCADE",
            "NO ACTION", listOf("companionId"), listOf("id")))
        val _indicesWorldReadingSchedules: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoWorldReadingSchedules: TableInfo = TableInfo("world_reading_schedules",
            _columnsWorldReadingSchedules, _foreignKeysWorldReadingSchedules,
            _indicesWorldReadingSchedules)
        val _existingWorldReadingSchedules: TableInfo = read(connection,
            "world_reading_schedules")
        if (!_infoWorldReadingSchedules.equals(_existingWorldReadingSchedules)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |world_reading_schedules(com.ixlavio.cleos.data.db.WorldScheduleEntity).
              | Expected:
              |""".trimMargin() + _infoWorldReadingSchedules + """
              |
              | Found:
              |""".trimMargin() + _existingWorldReadingSchedules)
        }
        // Expected shape of world_outside_schedules: the same layout as the reading schedule plus
        // the required sourceId.
        val _columnsWorldOutsideSchedules: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWorldOutsideSchedules.put("companionId", TableInfo.Column("companionId", "INTEGER", true, 1, null, 1))
        _columnsWorldOutsideSchedules.put("companionCreatedAt", TableInfo.Column("companionCreatedAt", "INTEGER", true, 0, null, 1))
        _columnsWorldOutsideSchedules.put("sourceId", TableInfo.Column("sourceId", "TEXT", true, 0, null, 1))
        _columnsWorldOutsideSchedules.put("revision", TableInfo.Column("revision", "TEXT", true, 0, null, 1))
        _columnsWorldOutsideSchedules.put("nextAt", TableInfo.Column("nextAt", "INTEGER", true, 0, null, 1))
        val _foreignKeysWorldOutsideSchedules: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysWorldOutsideSchedules.add(TableInfo.ForeignKey("companions", "CASCADE",
            "NO ACTION", listOf("companionId"), listOf("id")))
        val _indicesWorldOutsideSchedules: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoWorldOutsideSchedules: TableInfo = TableInfo("world_outside_schedules",
            _columnsWorldOutsideSchedules, _foreignKeysWorldOutsideSchedules,
            _indicesWorldOutsideSchedules)
        val _existingWorldOutsideSchedules: TableInfo = read(connection,
            "world_outside_schedules")
        if (!_infoWorldOutsideSchedules.equals(_existingWorldOutsideSchedules)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |world_outside_schedules(com.ixlavio.cleos.data.db.WorldOutsideScheduleEntity).
              | Expected:
              |""".trimMargin() + _infoWorldOutsideSchedules + """
              |
              | Found:
              |""".trimMargin() + _existingWorldOutsideSchedules)
        }
        // Expected shape of world_topic_schedules: the same layout plus lastQuery and lastQueryAt.
        val _columnsWorldTopicSchedules: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWorldTopicSchedules.put("companionId", TableInfo.Column("companionId", "INTEGER", true, 1, null, 1))
        _columnsWorldTopicSchedules.put("companionCreatedAt", TableInfo.Column("companionCreatedAt", "INTEGER", true, 0, null, 1))
        _columnsWorldTopicSchedules.put("revision", TableInfo.Column("revision", "TEXT", true, 0, null, 1))
        _columnsWorldTopicSchedules.put("nextAt", TableInfo.Column("nextAt", "INTEGER", true, 0, null, 1))
        _columnsWorldTopicSchedules.put("lastQuery", TableInfo.Column("lastQuery", "TEXT", true, 0, null, 1))
        _columnsWorldTopicSchedules.put("lastQueryAt", TableInfo.Column("lastQueryAt", "INTEGER", true, 0, null, 1))
        val _foreignKeysWorldTopicSchedules: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysWorldTopicSchedules.add(TableInfo.ForeignKey("companions", "CASCADE",
            "NO ACTION", listOf("companionId"), listOf("id")))
        val _indicesWorldTopicSchedules: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoWorldTopicSchedules: TableInfo = TableInfo("world_topic_schedules",
            _columnsWorldTopicSchedules, _foreignKeysWorldTopicSchedules,
            _indicesWorldTopicSchedules)
        val _existingWorldTopicSchedules: TableInfo = read(connection,
            "world_topic_schedules")
        if (!_infoWorldTopicSchedules.equals(_existingWorldTopicSchedules)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |world_topic_schedules(com.ixlavio.cleos.data.db.WorldTopicScheduleEntity).
              | Expected:
              |""".trimMargin() + _infoWorldTopicSchedules + """
              |
              | Found:
              |""".trimMargin() + _existingWorldTopicSchedules)
        }
        // Expected shape of world_bookmarks: two cascading keys, their indices, and the unique
        // (articleId, offset) index in that column order.
        val _columnsWorldBookmarks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWorldBookmarks.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsWorldBookmarks.put("companionId", TableInfo.Column("companionId", "INTEGER", true, 0, null, 1))
        _columnsWorldBookmarks.put("articleId", TableInfo.Column("articleId", "INTEGER", true, 0, null, 1))
        _columnsWorldBookmarks.put("fingerprint", TableInfo.Column("fingerprint", "TEXT", true, 0, null, 1))
        _columnsWorldBookmarks.put("offset", TableInfo.Column("offset", "INTEGER", true, 0, null, 1))
        _columnsWorldBookmarks.put("label", TableInfo.Column("label", "TEXT", true, 0, null, 1))
        _columnsWorldBookmarks.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        val _foreignKeysWorldBookmarks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysWorldBookmarks.add(TableInfo.ForeignKey("companions", "CASCADE", "NO ACTION",
            listOf("companionId"), listOf("id")))
        _foreignKeysWorldBookmarks.add(TableInfo.ForeignKey("world_articles", "CASCADE",
            "NO ACTION", listOf("articleId"), listOf("id")))
        val _indicesWorldBookmarks: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesWorldBookmarks.add(TableInfo.Index("index_world_bookmarks_companionId", false,
            listOf("companionId"), listOf("ASC")))
        _indicesWorldBookmarks.add(TableInfo.Index("index_world_bookmarks_articleId", false,
            listOf("articleId"), listOf("ASC")))
        _indicesWorldBookmarks.add(TableInfo.Index("index_world_bookmarks_articleId_offset", true,
            listOf("articleId", "offset"), listOf("ASC", "ASC")))
        val _infoWorldBookmarks: TableInfo = TableInfo("world_bookmarks", _columnsWorldBookmarks,
            _foreignKeysWorldBookmarks, _indicesWorldBookmarks)
        val _existingWorldBookmarks: TableInfo = read(connection, "world_bookmarks")
        if (!_infoWorldBookmarks.equals(_existingWorldBookmarks)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |world_bookmarks(com.ixlavio.cleos.data.db.WorldBookmarkEntity).
              | Expected:
              |""".trimMargin() + _infoWorldBookmarks + """
              |
              | Found:
              |""".trimMargin() + _existingWorldBookmarks)
        }
        // Expected shape of world_shelf. articleId is the key and also a CASCADE child column of
        // world_articles, alongside the companion key.
        val _columnsWorldShelf: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWorldShelf.put("articleId", TableInfo.Column("articleId", "INTEGER", true, 1, null, 1))
        _columnsWorldShelf.put("companionId", TableInfo.Column("companionId", "INTEGER", true, 0, null, 1))
        _columnsWorldShelf.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, 1))
        _columnsWorldShelf.put("series", TableInfo.Column("series", "TEXT", true, 0, null, 1))
        _columnsWorldShelf.put("issue", TableInfo.Column("issue", "TEXT", true, 0, null, 1))
        val _foreignKeysWorldShelf: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysWorldShelf.add(TableInfo.ForeignKey("companions", "CASCADE", "NO ACTION",
            listOf("companionId"), listOf("id")))
        _foreignKeysWorldShelf.add(TableInfo.ForeignKey("world_articles", "CASCADE", "NO ACTION",
            listOf("articleId"), listOf("id")))
        val _indicesWorldShelf: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesWorldShelf.add(TableInfo.Index("index_world_shelf_companionId", false,
            listOf("companionId"), listOf("ASC")))
        val _infoWorldShelf: TableInfo = TableInfo("world_shelf", _columnsWorldShelf,
            _foreignKeysWorldShelf, _indicesWorldShelf)
        val _existingWorldShelf: TableInfo = read(connection, "world_shelf")
        if (!_infoWorldShelf.equals(_existingWorldShelf)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |world_shelf(com.ixlavio.cleos.data.db.WorldShelfEntity).
              | Expected:
              |""".trimMargin() + _infoWorldShelf + """
              |
              | Found:
              |""".trimMargin() + _existingWorldShelf)
        }
        // Expected shape of world_pictures: sixteen columns, all required, keyed by articleId with
        // cascades from companion and article.
        val _columnsWorldPictures: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWorldPictures.put("articleId", TableInfo.Column("articleId", "INTEGER", true, 1, null, 1))
        _columnsWorldPictures.put("companionId", TableInfo.Column("companionId", "INTEGER", true, 0, null, 1))
        _columnsWorldPictures.put("fingerprint", TableInfo.Column("fingerprint", "TEXT", true, 0, null, 1))
        _columnsWorldPictures.put("file", TableInfo.Column("file", "TEXT", true, 0, null, 1))
        _columnsWorldPictures.put("width", TableInfo.Column("width", "INTEGER", true, 0, null, 1))
        _columnsWorldPictures.put("height", TableInfo.Column("height", "INTEGER", true, 0, null, 1))
        _columnsWorldPictures.put("title", TableInfo.Column("title", "TEXT", true, 0, null, 1))
        _columnsWorldPictures.put("author", TableInfo.Column("author", "TEXT", true, 0, null, 1))
        _columnsWorldPictures.put("credit", TableInfo.Column("credit", "TEXT", true, 0, null, 1))
        _columnsWorldPictures.put("description", TableInfo.Column("description", "TEXT", true, 0, null, 1))
        _columnsWorldPictures.put("license", TableInfo.Column("license", "TEXT", true, 0, null, 1))
        _columnsWorldPictures.put("licenseUrl", TableInfo.Column("licenseUrl", "TEXT", true, 0, null, 1))
        _columnsWorldPictures.put("sourceUrl", TableInfo.Column("sourceUrl", "TEXT", true, 0, null, 1))
        _columnsWorldPictures.put("imageUrl", TableInfo.Column("imageUrl", "TEXT", true, 0, null, 1))
        _columnsWorldPictures.put("fetchedAt", TableInfo.Column("fetchedAt", "INTEGER", true, 0, null, 1))
        _columnsWorldPictures.put("sha256", TableInfo.Column("sha256", "TEXT", true, 0, null, 1))
        val _foreignKeysWorldPictures: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysWorldPictures.add(TableInfo.ForeignKey("companions", "CASCADE", "NO ACTION",
            listOf("companionId"), listOf("id")))
        _foreignKeysWorldPictures.add(TableInfo.ForeignKey("world_articles", "CASCADE",
            "NO ACTION", listOf("articleId"), listOf("id")))
        val _indicesWorldPictures: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesWorldPictures.add(TableInfo.Index("index_world_pictures_companionId", false,
            listOf("companionId"), listOf("ASC")))
        val _infoWorldPictures: TableInfo = TableInfo("world_pictures", _columnsWorldPictures,
            _foreignKeysWorldPictures, _indicesWorldPictures)
        val _existingWorldPictures: TableInfo = read(connection, "world_pictures")
        if (!_infoWorldPictures.equals(_existingWorldPictures)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |world_pictures(com.ixlavio.cleos.data.db.WorldPictureEntity).
              | Expected:
              |""".trimMargin() + _infoWorldPictures + """
              |
              | Found:
              |""".trimMargin() + _existingWorldPictures)
        }
        // Expected shape of world_picture_looks. The second key's parent column is articleId on
        // world_pictures, not id, and must be listed that way to match.
        val _columnsWorldPictureLooks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWorldPictureLooks.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsWorldPictureLooks.put("companionId", TableInfo.Column("companionId", "INTEGER", true, 0, null, 1))
        _columnsWorldPictureLooks.put("articleId", TableInfo.Column("articleId", "INTEGER", true, 0, null, 1))
        _columnsWorldPictureLooks.put("pictureSha256", TableInfo.Column("pictureSha256", "TEXT", true, 0, null, 1))
        _columnsWorldPictureLooks.put("runId", TableInfo.Column("runId", "TEXT", true, 0, null, 1))
        _columnsWorldPictureLooks.put("content", TableInfo.Column("content", "TEXT", true, 0, null, 1))
        _columnsWorldPictureLooks.put("question", TableInfo.Column("question", "TEXT", true, 0, null, 1))
        _columnsWorldPictureLooks.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        val _foreignKeysWorldPictureLooks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysWorldPictureLooks.add(TableInfo.ForeignKey("companions", "CASCADE", "NO ACTION",
            listOf("companionId"), listOf("id")))
        _foreignKeysWorldPictureLooks.add(TableInfo.ForeignKey("world_pictures", "CASCADE",
            "NO ACTION", listOf("articleId"), listOf("articleId")))
        val _indicesWorldPictureLooks: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesWorldPictureLooks.add(TableInfo.Index("index_world_picture_looks_companionId",
            false, listOf("companionId"), listOf("ASC")))
        _indicesWorldPictureLooks.add(TableInfo.Index("index_world_picture_looks_articleId",
            false, listOf("articleId"), listOf("ASC")))
        _indicesWorldPictureLooks.add(TableInfo.Index("index_world_picture_looks_runId", true,
            listOf("runId"), listOf("ASC")))
        val _infoWorldPictureLooks: TableInfo = TableInfo("world_picture_looks",
            _columnsWorldPictureLooks, _foreignKeysWorldPictureLooks, _indicesWorldPictureLooks)
        val _existingWorldPictureLooks: TableInfo = read(connection, "world_picture_looks")
        if (!_infoWorldPictureLooks.equals(_existingWorldPictureLooks)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |world_picture_looks(com.ixlavio.cleos.data.db.WorldPictureLookEntity).
              | Expected:
              |""".trimMargin() + _infoWorldPictureLooks + """
              |
              | Found:
              |""".trimMargin() + _existingWorldPictureLooks)
        }
        // Expected shape of world_album_photos. fromGallery defaults to 0, and the index on file
        // is unique.
        val _columnsWorldAlbumPhotos: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWorldAlbumPhotos.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsWorldAlbumPhotos.put("companionId", TableInfo.Column("companionId", "INTEGER", true, 0, null, 1))
        _columnsWorldAlbumPhotos.put("file", TableInfo.Column("file", "TEXT", true, 0, null, 1))
        _columnsWorldAlbumPhotos.put("width", TableInfo.Column("width", "INTEGER", true, 0, null, 1))
        _columnsWorldAlbumPhotos.put("height", TableInfo.Column("height", "INTEGER", true, 0, null, 1))
        _columnsWorldAlbumPhotos.put("sha256", TableInfo.Column("sha256", "TEXT", true, 0, null, 1))
        _columnsWorldAlbumPhotos.put("caption", TableInfo.Column("caption", "TEXT", true, 0, null, 1))
        _columnsWorldAlbumPhotos.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        _columnsWorldAlbumPhotos.put("fromGallery", TableInfo.Column("fromGallery", "INTEGER", true, 0, "0", 1))
        val _foreignKeysWorldAlbumPhotos: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysWorldAlbumPhotos.add(TableInfo.ForeignKey("companions", "CASCADE", "NO ACTION",
            listOf("companionId"), listOf("id")))
        val _indicesWorldAlbumPhotos: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesWorldAlbumPhotos.add(TableInfo.Index("index_world_album_photos_companionId", false,
            listOf("companionId"), listOf("ASC")))
        _indicesWorldAlbumPhotos.add(TableInfo.Index("index_world_album_photos_file", true,
            listOf("file"), listOf("ASC")))
        val _infoWorldAlbumPhotos: TableInfo = TableInfo("world_album_photos",
            _columnsWorldAlbumPhotos, _foreignKeysWorldAlbumPhotos, _indicesWorldAlbumPhotos)
        val _existingWorldAlbumPhotos: TableInfo = read(connection, "world_album_photos")
        if (!_infoWorldAlbumPhotos.equals(_existingWorldAlbumPhotos)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |world_album_photos(com.ixlavio.cleos.data.db.WorldAlbumPhotoEntity).
              | Expected:
              |""".trimMargin() + _infoWorldAlbumPhotos + """
              |
              | Found:
              |""".trimMargin() + _existingWorldAlbumPhotos)
        }
        // Expected shape of world_album_looks: cascades from companion and photo, plus the unique
        // runId index.
        val _columnsWorldAlbumLooks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWorldAlbumLooks.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsWorldAlbumLooks.put("companionId", TableInfo.Column("companionId", "INTEGER", true, 0, null, 1))
        _columnsWorldAlbumLooks.put("photoId", TableInfo.Column("photoId", "INTEGER", true, 0, null, 1))
        _columnsWorldAlbumLooks.put("photoSha256", TableInfo.Column("photoSha256", "TEXT", true, 0, null, 1))
        _columnsWorldAlbumLooks.put("runId", TableInfo.Column("runId", "TEXT", true, 0, null, 1))
        _columnsWorldAlbumLooks.put("content", TableInfo.Column("content", "TEXT", true, 0, null, 1))
        _columnsWorldAlbumLooks.put("question", TableInfo.Column("question", "TEXT", true, 0, null, 1))
        _columnsWorldAlbumLooks.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        val _foreignKeysWorldAlbumLooks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysWorldAlbumLooks.add(TableInfo.ForeignKey("companions", "CASCADE", "NO ACTION",
            listOf("companionId"), listOf("id")))
        _foreignKeysWorldAlbumLooks.add(TableInfo.ForeignKey("world_album_photos", "CASCADE",
            "NO ACTION", listOf("photoId"), listOf("id")))
        val _indicesWorldAlbumLooks: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesWorldAlbumLooks.add(TableInfo.Index("index_world_album_looks_companionId", false,
            listOf("companionId"), listOf("ASC")))
        _indicesWorldAlbumLooks.add(TableInfo.Index("index_world_album_looks_photoId", false,
            listOf("photoId"), listOf("ASC")))
        _indicesWorldAlbumLooks.add(TableInfo.Index("index_world_album_looks_runId", true,
            listOf("runId"), listOf("ASC")))
        val _infoWorldAlbumLooks: TableInfo = TableInfo("world_album_looks",
            _columnsWorldAlbumLooks, _foreignKeysWorldAlbumLooks, _indicesWorldAlbumLooks)
        val _existingWorldAlbumLooks: TableInfo = read(connection, "world_album_looks")
        if (!_infoWorldAlbumLooks.equals(_existingWorldAlbumLooks)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |world_album_looks(com.ixlavio.cleos.data.db.WorldAlbumLookEntity).
              | Expected:
              |""".trimMargin() + _infoWorldAlbumLooks + """
              |
              | Found:
              |""".trimMargin() + _existingWorldAlbumLooks)
        }
        // Expected shape of world_album_schedules: keyed by companionId, with a required
        // contextHash.
        val _columnsWorldAlbumSchedules: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWorldAlbumSchedules.put("companionId", TableInfo.Column("companionId", "INTEGER", true, 1, null, 1))
        _columnsWorldAlbumSchedules.put("companionCreatedAt", TableInfo.Column("companionCreatedAt", "INTEGER", true, 0, null, 1))
        _columnsWorldAlbumSchedules.put("revision", TableInfo.Column("revision", "TEXT", true, 0, null, 1))
        _columnsWorldAlbumSchedules.put("contextHash", TableInfo.Column("contextHash", "TEXT", true, 0, null, 1))
        _columnsWorldAlbumSchedules.put("nextAt", TableInfo.Column("nextAt", "INTEGER", true, 0, null, 1))
        val _foreignKeysWorldAlbumSchedules: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysWorldAlbumSchedules.add(TableInfo.ForeignKey("companions", "CASCADE",
            "NO ACTION", listOf("companionId"), listOf("id")))
        val _indicesWorldAlbumSchedules: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoWorldAlbumSchedules: TableInfo = TableInfo("world_album_schedules",
            _columnsWorldAlbumSchedules, _foreignKeysWorldAlbumSchedules,
            _indicesWorldAlbumSchedules)
        val _existingWorldAlbumSchedules: TableInfo = read(connection,
            "world_album_schedules")
        if (!_infoWorldAlbumSchedules.equals(_existingWorldAlbumSchedules)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |world_album_schedules(com.ixlavio.cleos.data.db.WorldAlbumScheduleEntity).
              | Expected:
              |""".trimMargin() + _infoWorldAlbumSchedules + """
              |
              | Found:
              |""".trimMargin() + _existingWorldAlbumSchedules)
        }
        // Expected shape of world_picture_schedules, identical in layout to the album schedule.
        val _columnsWorldPictureSchedules: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWorldPictureSchedules.put("companionId", TableInfo.Column("companionId", "INTEGER", true, 1, null, 1))
        _columnsWorldPictureSchedules.put("companionCreatedAt", TableInfo.Column("companionCreatedAt", "INTEGER", true, 0, null, 1))
        _columnsWorldPictureSchedules.put("revision", TableInfo.Column("revision", "TEXT", true, 0, null, 1))
        _columnsWorldPictureSchedules.put("contextHash", TableInfo.Column("contextHash", "TEXT", true, 0, null, 1))
        _columnsWorldPictureSchedules.put("nextAt", TableInfo.Column("nextAt", "INTEGER", true, 0, null, 1))
        val _foreignKeysWorldPictureSchedules: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysWorldPictureSchedules.add(TableInfo.ForeignKey("companions", "CASCADE",
            "NO ACTION", listOf("companionId"), listOf("id")))
        val _indicesWorldPictureSchedules: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoWorldPictureSchedules: TableInfo = TableInfo("world_picture_schedules",
            _columnsWorldPictureSchedules, _foreignKeysWorldPictureSchedules,
            _indicesWorldPictureSchedules)
        val _existingWorldPictureSchedules: TableInfo = read(connection,
            "world_picture_schedules")
        if (!_infoWorldPictureSchedules.equals(_existingWorldPictureSchedules)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |world_picture_schedules(com.ixlavio.cleos.data.db.WorldPictureScheduleEntity).
              | Expected:
              |""".trimMargin() + _infoWorldPictureSchedules + """
              |
              | Found:
              |""".trimMargin() + _existingWorldPictureSchedules)
        }
        // Expected shape of world_wishes. The companion key cascades and the article key uses SET
        // NULL, and two of the four indices are unique.
        val _columnsWorldWishes: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWorldWishes.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsWorldWishes.put("companionId", TableInfo.Column("companionId", "INTEGER", true, 0, null, 1))
        _columnsWorldWishes.put("title", TableInfo.Column("title", "TEXT", true, 0, null, 1))
        _columnsWorldWishes.put("author", TableInfo.Column("author", "TEXT", true, 0, null, 1))
        _columnsWorldWishes.put("reason", TableInfo.Column("reason", "TEXT", true, 0, null, 1))
        _columnsWorldWishes.put("identity", TableInfo.Column("identity", "TEXT", true, 0, null, 1))
        _columnsWorldWishes.put("runId", TableInfo.Column("runId", "TEXT", true, 0, null, 1))
        _columnsWorldWishes.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        _columnsWorldWishes.put("status", TableInfo.Column("status", "TEXT", true, 0, null, 1))
        _columnsWorldWishes.put("handledAt", TableInfo.Column("handledAt", "INTEGER", false, 0, null, 1))
        _columnsWorldWishes.put("articleId", TableInfo.Column("articleId", "INTEGER", false, 0, null, 1))
        _columnsWorldWishes.put("catalogKey", TableInfo.Column("catalogKey", "TEXT", true, 0, null, 1))
        _columnsWorldWishes.put("catalogTitle", TableInfo.Column("catalogTitle", "TEXT", true, 0, null, 1))
        _columnsWorldWishes.put("catalogAuthor", TableInfo.Column("catalogAuthor", "TEXT", true, 0, null, 1))
        _columnsWorldWishes.put("verifiedAt", TableInfo.Column("verifiedAt", "INTEGER", false, 0, null, 1))
        val _foreignKeysWorldWishes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysWorldWishes.add(TableInfo.ForeignKey("companions", "CASCADE", "NO ACTION",
            listOf("companionId"), listOf("id")))
        _foreignKeysWorldWishes.add(TableInfo.ForeignKey("world_articles", "SET NULL",
            "NO ACTION", listOf("articleId"), listOf("id")))
        val _indicesWorldWishes: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesWorldWishes.add(TableInfo.Index("index_world_wishes_companionId", false,
            listOf("companionId"), listOf("ASC")))
        _indicesWorldWishes.add(TableInfo.Index("index_world_wishes_articleId", false,
            listOf("articleId"), listOf("ASC")))
        _indicesWorldWishes.add(TableInfo.Index("index_world_wishes_companionId_identity", true,
            listOf("companionId", "identity"), listOf("ASC", "ASC")))
        _indicesWorldWishes.add(TableInfo.Index("index_world_wishes_runId", true, listOf("runId"),
            listOf("ASC")))
        val _infoWorldWishes: TableInfo = TableInfo("world_wishes", _columnsWorldWishes,
            _foreignKeysWorldWishes, _indicesWorldWishes)
        val _existingWorldWishes: TableInfo = read(connection, "world_wishes")
        if (!_infoWorldWishes.equals(_existingWorldWishes)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |world_wishes(com.ixlavio.cleos.data.db.WorldWishEntity).
              | Expected:
              |""".trimMargin() + _infoWorldWishes + """
              |
              | Found:
              |""".trimMargin() + _existingWorldWishes)
        }
        // Expected shape of message_translations. Both parent columns are nullable with CASCADE
        // keys, and each sits in its own unique index together with language.
        val _columnsMessageTranslations: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMessageTranslations.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsMessageTranslations.put("privateMessageId", TableInfo.Column("privateMessageId", "INTEGER", false, 0, null, 1))
        _columnsMessageTranslations.put("groupMessageId", TableInfo.Column("groupMessageId", "INTEGER", false, 0, null, 1))
        _columnsMessageTranslations.put("language", TableInfo.Column("language", "TEXT", true, 0, null, 1))
        _columnsMessageTranslations.put("sourceStamp", TableInfo.Column("sourceStamp", "TEXT", true, 0, null, 1))
        _columnsMessageTranslations.put("text", TableInfo.Column("text", "TEXT", true, 0, null, 1))
        _columnsMessageTranslations.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        val _foreignKeysMessageTranslations: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysMessageTranslations.add(TableInfo.ForeignKey("messages", "CASCADE",
            "NO ACTION", listOf("privateMessageId"), listOf("id")))
        _foreignKeysMessageTranslations.add(TableInfo.ForeignKey("group_messages", "CASCADE",
            "NO ACTION", listOf("groupMessageId"), listOf("id")))
        val _indicesMessageTranslations: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMessageTranslations.add(TableInfo.Index("index_message_translations_privateMessageId_language",
            true, listOf("privateMessageId", "language"), listOf("ASC", "ASC")))
        _indicesMessageTranslations.add(TableInfo.Index("index_message_translations_groupMessageId_language",
            true, listOf("groupMessageId", "language"), listOf("ASC", "ASC")))
        val _infoMessageTranslations: TableInfo = TableInfo("message_translations",
            _columnsMessageTranslations, _foreignKeysMessageTranslations,
            _indicesMessageTranslations)
        val _existingMessageTranslations: TableInfo = read(connection, "message_translations")
        if (!_infoMessageTranslations.equals(_existingMessageTranslations)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |message_translations(com.ixlavio.cleos.data.db.MessageTranslationEntity).
              | Expected:
              |""".trimMargin() + _infoMessageTranslations + """
              |
              | Found:
              |""".trimMargin() + _existingMessageTranslations)
        }
        // Expected shape of world_writings: one CASCADE key, the companion index and the unique
        // runId index.
        val _columnsWorldWritings: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWorldWritings.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsWorldWritings.put("companionId", TableInfo.Column("companionId", "INTEGER", true, 0, null, 1))
        _columnsWorldWritings.put("runId", TableInfo.Column("runId", "TEXT", true, 0, null, 1))
        _columnsWorldWritings.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, 1))
        _columnsWorldWritings.put("title", TableInfo.Column("title", "TEXT", true, 0, null, 1))
        _columnsWorldWritings.put("content", TableInfo.Column("content", "TEXT", true, 0, null, 1))
        _columnsWorldWritings.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        val _foreignKeysWorldWritings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysWorldWritings.add(TableInfo.ForeignKey("companions", "CASCADE", "NO ACTION",
            listOf("companionId"), listOf("id")))
        val _indicesWorldWritings: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesWorldWritings.add(TableInfo.Index("index_world_writings_companionId", false,
            listOf("companionId"), listOf("ASC")))
        _indicesWorldWritings.add(TableInfo.Index("index_world_writings_runId", true,
            listOf("runId"), listOf("ASC")))
        val _infoWorldWritings: TableInfo = TableInfo("world_writings", _columnsWorldWritings,
            _foreignKeysWorldWritings, _indicesWorldWritings)
        val _existingWorldWritings: TableInfo = read(connection, "world_writings")
        if (!_infoWorldWritings.equals(_existingWorldWritings)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |world_writings(com.ixlavio.cleos.data.db.WorldWritingEntity).
              | Expected:
              |""".trimMargin() + _infoWorldWritings + """
              |
              | Found:
              |""".trimMargin() + _existingWorldWritings)
        }
        // Expected shape of world_serials: one CASCADE key to companions and its index.
        val _columnsWorldSerials: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWorldSerials.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsWorldSerials.put("companionId", TableInfo.Column("companionId", "INTEGER", true, 0, null, 1))
        _columnsWorldSerials.put("title", TableInfo.Column("title", "TEXT", true, 0, null, 1))
        _columnsWorldSerials.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        _columnsWorldSerials.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, 1))
        val _foreignKeysWorldSerials: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysWorldSerials.add(TableInfo.ForeignKey("companions", "CASCADE", "NO ACTION",
            listOf("companionId"), listOf("id")))
        val _indicesWorldSerials: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesWorldSerials.add(TableInfo.Index("index_world_serials_companionId", false,
            listOf("companionId"), listOf("ASC")))
        val _infoWorldSerials: TableInfo = TableInfo("world_serials", _columnsWorldSerials,
            _foreignKeysWorldSerials, _indicesWorldSerials)
        val _existingWorldSerials: TableInfo = read(connection, "world_serials")
        if (!_infoWorldSerials.equals(_existingWorldSerials)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |world_serials(com.ixlavio.cleos.data.db.WorldSerialEntity).
              | Expected:
              |""".trimMargin() + _infoWorldSerials + """
              |
              | Found:
              |""".trimMargin() + _existingWorldSerials)
        }
        // Expected shape of world_serial_chapters. writingId alone is the key, with cascades from
        // both the serial and the writing, and the (serialId, position) index is unique.
        val _columnsWorldSerialChapters: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWorldSerialChapters.put("writingId", TableInfo.Column("writingId", "INTEGER", true, 1, null, 1))
        _columnsWorldSerialChapters.put("serialId", TableInfo.Column("serialId", "INTEGER", true, 0, null, 1))
        _columnsWorldSerialChapters.put("position", TableInfo.Column("position", "INTEGER", true, 0, null, 1))
        val _foreignKeysWorldSerialChapters: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysWorldSerialChapters.add(TableInfo.ForeignKey("world_serials", "CASCADE",
            "NO ACTION", listOf("serialId"), listOf("id")))
        _foreignKeysWorldSerialChapters.add(TableInfo.ForeignKey("world_writings", "CASCADE",
            "NO ACTION", listOf("writingId"), listOf("id")))
        val _indicesWorldSerialChapters: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesWorldSerialChapters.add(TableInfo.Index("index_world_serial_chapters_serialId",
            false, listOf("serialId"), listOf("ASC")))
        _indicesWorldSerialChapters.add(TableInfo.Index("index_world_serial_chapters_serialId_position",
            true, listOf("serialId", "position"), listOf("ASC", "ASC")))
        val _infoWorldSerialChapters: TableInfo = TableInfo("world_serial_chapters",
            _columnsWorldSerialChapters, _foreignKeysWorldSerialChapters,
            _indicesWorldSerialChapters)
        val _existingWorldSerialChapters: TableInfo = read(connection, "world_serial_chapters")
        if (!_infoWorldSerialChapters.equals(_existingWorldSerialChapters)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |world_serial_chapters(com.ixlavio.cleos.data.db.WorldSerialChapterEntity).
              | Expected:
              |""".trimMargin() + _infoWorldSerialChapters + """
              |
              | Found:
              |""".trimMargin() + _existingWorldSerialChapters)
        }
        // Expected shape of world_writing_schedules, the same layout as the album and picture
        // schedules.
        val _columnsWorldWritingSchedules: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWorldWritingSchedules.put("companionId", TableInfo.Column("companionId", "INTEGER", true, 1, null, 1))
        _columnsWorldWritingSchedules.put("companionCreatedAt", TableInfo.Column("companionCreatedAt", "INTEGER", true, 0, null, 1))
        _columnsWorldWritingSchedules.put("revision", TableInfo.Column("revision", "TEXT", true, 0, null, 1))
        _columnsWorldWritingSchedules.put("contextHash", TableInfo.Column("contextHash", "TEXT", true, 0, null, 1))
        _columnsWorldWritingSchedules.put("nextAt", TableInfo.Column("nextAt", "INTEGER", true, 0, null, 1))
        val _foreignKeysWorldWritingSchedules: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysWorldWritingSchedules.add(TableInfo.ForeignKey("companions", "CASCADE",
            "NO ACTION", listOf("companionId"), listOf("id")))
        val _indicesWorldWritingSchedules: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoWorldWritingSchedules: TableInfo = TableInfo("world_writing_schedules",
            _columnsWorldWritingSchedules, _foreignKeysWorldWritingSchedules,
            _indicesWorldWritingSchedules)
        val _existingWorldWritingSchedules: TableInfo = read(connection,
            "world_writing_schedules")
        if (!_infoWorldWritingSchedules.equals(_existingWorldWritingSchedules)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |world_writing_schedules(com.ixlavio.cleos.data.db.WorldWritingScheduleEntity).
              | Expected:
              |""".trimMargin() + _infoWorldWritingSchedules + """
              |
              | Found:
              |""".trimMargin() + _existingWorldWritingSchedules)
        }
        // Expected shape of world_journey_topics, including the unique (id, companionId) index
        // that backs the journey items' composite key.
        val _columnsWorldJourneyTopics: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWorldJourneyTopics.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsWorldJourneyTopics.put("companionId", TableInfo.Column("companionId", "INTEGER", true, 0, null, 1))
        _columnsWorldJourneyTopics.put("title", TableInfo.Column("title", "TEXT", true, 0, null, 1))
        _columnsWorldJourneyTopics.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, 1))
        _columnsWorldJourneyTopics.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        _columnsWorldJourneyTopics.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, 1))
        val _foreignKeysWorldJourneyTopics: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysWorldJourneyTopics.add(TableInfo.ForeignKey("companions", "CASCADE",
            "NO ACTION", listOf("companionId"), listOf("id")))
        val _indicesWorldJourneyTopics: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesWorldJourneyTopics.add(TableInfo.Index("index_world_journey_topics_companionId",
            false, listOf("companionId"), listOf("ASC")))
        _indicesWorldJourneyTopics.add(TableInfo.Index("index_world_journey_topics_id_companionId",
            true, listOf("id", "companionId"), listOf("ASC", "ASC")))
        val _infoWorldJourneyTopics: TableInfo = TableInfo("world_journey_topics",
            _columnsWorldJourneyTopics, _foreignKeysWorldJourneyTopics, _indicesWorldJourneyTopics)
        val _existingWorldJourneyTopics: TableInfo = read(connection, "world_journey_topics")
        if (!_infoWorldJourneyTopics.equals(_existingWorldJourneyTopics)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |world_journey_topics(com.ixlavio.cleos.data.db.WorldJourneyTopicEntity).
              | Expected:
              |""".trimMargin() + _infoWorldJourneyTopics + """
              |
              | Found:
              |""".trimMargin() + _existingWorldJourneyTopics)
        }
        // Expected shape of world_journey_items. The key is (topicId, articleId) at positions 1
        // and 2, while companionId is required but outside the key.
        val _columnsWorldJourneyItems: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWorldJourneyItems.put("topicId", TableInfo.Column("topicId", "INTEGER", true, 1, null, 1))
        _columnsWorldJourneyItems.put("articleId", TableInfo.Column("articleId", "INTEGER", true, 2, null, 1))
        _columnsWorldJourneyItems.put("companionId", TableInfo.Column("companionId", "INTEGER", true, 0, null, 1))
        _columnsWorldJourneyItems.put("position", TableInfo.Column("position", "INTEGER", true, 0, null, 1))
        val _foreignKeysWorldJourneyItems: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // A composite foreign key: child columns (topicId, companionId) map in order to parent
        // columns (id, companionId). Listing them in another order would not match the live key.
        _foreignKeysWorldJourneyItems.add(TableInfo.ForeignKey("world_journey_topics",
            "CASCADE", "NO ACTION", listOf("topicId", "companionId"),
            listOf("id", "companionId")))
        _foreignKeysWorldJourneyItems.add(TableInfo.ForeignKey("world_articles", "CASCADE",
            "NO ACTION", listOf("articleId", "companionId"), listOf("id", "companionId")))
        val _indicesWorldJourneyItems: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesWorldJourneyItems.add(TableInfo.Index("index_world_journey_items_articleId_companionId",
            false, listOf("articleId", "companionId"), listOf("ASC", "ASC")))
        _indicesWorldJourneyItems.add(TableInfo.Index("index_world_journey_items_topicId_companionId",
            false, listOf("topicId", "companionId"), listOf("ASC", "ASC")))
        _indicesWorldJourneyItems.add(TableInfo.Index("index_world_journey_items_companionId",
            false, listOf("companionId"), listOf("ASC")))
        _indicesWorldJourneyItems.add(TableInfo.Index("index_world_journey_items_topicId_position",
            true, listOf("topicId", "position"), listOf("ASC", "ASC")))
        val _infoWorldJourneyItems: TableInfo = TableInfo("world_journey_items",
            _columnsWorldJourneyItems, _foreignKeysWorldJourneyItems, _indicesWorldJourneyItems)
        val _existingWorldJourneyItems: TableInfo = read(connection, "world_journey_items")
        if (!_infoWorldJourneyItems.equals(_existingWorldJourneyItems)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |world_journey_items(com.ixlavio.cleos.data.db.WorldJourneyItemEntity).
              | Expected:
              |""".trimMargin() + _infoWorldJourneyItems + """
              |
              | Found:
              |""".trimMargin() + _existingWorldJourneyItems)
        }
        // Expected shape of chat_versions: rootId as key, one CASCADE key to conversations, and
        // three non-unique indices.
        val _columnsChatVersions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsChatVersions.put("rootId", TableInfo.Column("rootId", "INTEGER", true, 1, null, 1))
        _columnsChatVersions.put("conversationId", TableInfo.Column("conversationId", "INTEGER", true, 0, null, 1))
        _columnsChatVersions.put("groupId", TableInfo.Column("groupId", "INTEGER", true, 0, null, 1))
        _columnsChatVersions.put("displayId", TableInfo.Column("displayId", "INTEGER", true, 0, null, 1))
        _columnsChatVersions.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, 1))
        _columnsChatVersions.put("preview", TableInfo.Column("preview", "TEXT", true, 0, null, 1))
        _columnsChatVersions.put("savedAt", TableInfo.Column("savedAt", "INTEGER", true, 0, null, 1))
        val _foreignKeysChatVersions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysChatVersions.add(TableInfo.ForeignKey("conversations", "CASCADE", "NO ACTION",
            listOf("conversationId"), listOf("id")))
        val _indicesChatVersions: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesChatVersions.add(TableInfo.Index("index_chat_versions_conversationId", false,
            listOf("conversationId"), listOf("ASC")))
        _indicesChatVersions.add(TableInfo.Index("index_chat_versions_groupId", false,
            listOf("groupId"), listOf("ASC")))
        _indicesChatVersions.add(TableInfo.Index("index_chat_versions_displayId", false,
            listOf("displayId"), listOf("ASC")))
        val _infoChatVersions: TableInfo = TableInfo("chat_versions", _columnsChatVersions,
            _foreignKeysChatVersions, _indicesChatVersions)
        val _existingChatVersions: TableInfo = read(connection, "chat_versions")
        if (!_infoChatVersions.equals(_existingChatVersions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |chat_versions(com.ixlavio.cleos.data.db.ChatVersionEntity).
              | Expected:
              |""".trimMargin() + _infoChatVersions + """
              |
              | Found:
              |""".trimMargin() + _existingChatVersions)
        }
        // Expected shape of chat_version_messages. versionRoot comes first in the map but has
        // position 0; id at position 1 is the only key column. Its columns and defaults mirror
        // messages.
        val _columnsChatVersionMessages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsChatVersionMessages.put("versionRoot", TableInfo.Column("versionRoot", "INTEGER", true, 0, null, 1))
        _columnsChatVersionMessages.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsChatVersionMessages.put("conversationId", TableInfo.Column("conversationId", "INTEGER", true, 0, null, 1))
        _columnsChatVersionMessages.put("role", TableInfo.Column("role", "TEXT", true, 0, null, 1))
        _columnsChatVersionMessages.put("content", TableInfo.Column("content", "TEXT", true, 0, null, 1))
        _columnsChatVersionMessages.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        _columnsChatVersionMessages.put("error", TableInfo.Column("error", "TEXT", false, 0, null, 1))
        _columnsChatVersionMessages.put("toolCalls", TableInfo.Column("toolCalls", "TEXT", false, 0, null, 1))
        _columnsChatVersionMessages.put("reasoning", TableInfo.Column("reasoning", "TEXT", false, 0, null, 1))
        _columnsChatVersionMessages.put("toolCallId", TableInfo.Column("toolCallId", "TEXT", false, 0, null, 1))
        _columnsChatVersionMessages.put("note", TableInfo.Column("note", "TEXT", false, 0, null, 1))
        _columnsChatVersionMessages.put("images", TableInfo.Column("images", "TEXT", false, 0, null, 1))
        _columnsChatVersionMessages.put("audio", TableInfo.Column("audio", "TEXT", false, 0, null, 1))
        _columnsChatVersionMessages.put("thought", TableInfo.Column("thought", "TEXT", false, 0, null, 1))
        _columnsChatVersionMessages.put("quote", TableInfo.Column("quote", "TEXT", false, 0, null, 1))
        _columnsChatVersionMessages.put("proactive", TableInfo.Column("proactive", "INTEGER", true, 0, "0", 1))
        _columnsChatVersionMessages.put("reactions", TableInfo.Column("reactions", "TEXT", false, 0, null, 1))
        _columnsChatVersionMessages.put("call", TableInfo.Column("call", "INTEGER", false, 0, null, 1))
        _columnsChatVersionMessages.put("diaryRequestId", TableInfo.Column("diaryRequestId", "INTEGER", false, 0, null, 1))
        _columnsChatVersionMessages.put("feedShare", TableInfo.Column("feedShare", "TEXT", false, 0, null, 1))
        _columnsChatVersionMessages.put("usage", TableInfo.Column("usage", "TEXT", false, 0, "NULL", 1))
        _columnsChatVersionMessages.put("letterId", TableInfo.Column("letterId", "INTEGER", false, 0, "NULL", 1))
        _columnsChatVersionMessages.put("letterRequested", TableInfo.Column("letterRequested", "INTEGER", true, 0, "0", 1))
        val _foreignKeysChatVersionMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysChatVersionMessages.add(TableInfo.ForeignKey("chat_versions", "CASCADE",
            "NO ACTION", listOf("versionRoot"), listOf("rootId")))
        val _indicesChatVersionMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesChatVersionMessages.add(TableInfo.Index("index_chat_version_messages_versionRoot",
            false, listOf("versionRoot"), listOf("ASC")))
        _indicesChatVersionMessages.add(TableInfo.Index("index_chat_version_messages_conversationId",
            false, listOf("conversationId"), listOf("ASC")))
        val _infoChatVersionMessages: TableInfo = TableInfo("chat_version_messages",
            _columnsChatVersionMessages, _foreignKeysChatVersionMessages,
            _indicesChatVersionMessages)
        val _existingChatVersionMessages: TableInfo = read(connection, "chat_version_messages")
        if (!_infoChatVersionMessages.equals(_existingChatVersionMessages)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |chat_version_messages(com.ixlavio.cleos.data.db.ChatVersionMessageEntity).
              | Expected:
              |""".trimMargin() + _infoChatVersionMessages + """
              |
              | Found:
              |""".trimMargin() + _existingChatVersionMessages)
        }
        // Reached only when all 50 tables matched; a success result with no message lets the open
        // continue.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    // The library keeps this delegate and calls its hooks as the file's version requires.
    return _openDelegate
  }

  /**
   * Tells the invalidation tracker which tables to watch. Observers registered on any of these
   * names are notified after writes to them. Both maps are empty: no FTS shadow tables are mapped
   * and no views are declared. A table left out of this list would be written without notifying
   * anyone watching it.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap = mutableMapOf<String, String>()
    val _viewTables = mutableMapOf<String, MutableSet<String>>()
    // The list names the same 50 tables, in the same order, as dropAllTables and clearAllTables.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "companions",
        "conversations", "messages", "diary_entries", "todos", 
        "focus_sessions", "letters", "letter_dispatches", 
        "memories", "memory_changes", "memory_blocks", "later", 
        "wakes", "wake_activities", "stickers", "favorites",
        "lore", "free_topics", "feed_visits", "feed_posts", "chat_groups",
        "group_members", "group_turns", "group_messages",
        "group_memories", "incoming_calls", "world_articles",
        "world_notes", "world_reading_state", "world_reading_schedules",
        "world_outside_schedules", "world_topic_schedules",
        "world_bookmarks", "world_shelf", "world_pictures", "world_picture_looks",
        "world_album_photos", "world_album_looks", "world_album_schedules",
        "world_picture_schedules", "world_wishes", "message_translations",
        "world_writings", "world_serials", "world_serial_chapters",
        "world_writing_schedules", "world_journey_topics",
        "world_journey_items", "chat_versions", "chat_version_messages")
  }

  /**
   * Deletes all rows from every app table while keeping the schema and room_master_table.
   */
  public override fun clearAllTables() {
    // The true flag tells the base class the schema has foreign keys, so constraint checks are
    // deferred until its clearing transaction ends. That lets parents such as companions be
    // emptied before children later in the list without failures partway through.
    super.performClear(true, "companions", "conversations", "messages", "diary_entries", "todos",
        "focus_sessions", "letters", "letter_dispatches", "memories", "memory_changes",
        "memory_blocks", "later", "wakes", "wake_activities", "stickers", "favorites", "lore",
        "free_topics", "feed_visits", "feed_posts", "chat_groups", "group_members", "group_turns",
        "group_messages", "group_memories", "incoming_calls", "world_articles", "world_notes",
        "world_reading_state", "world_reading_schedules", "world_outside_schedules",
        "world_topic_schedules", "world_bookmarks", "world_shelf", "world_pictures",
        "world_picture_looks", "world_album_photos", "world_album_looks",
        "world_album_schedules", "world_picture_schedules", "world_wishes",
        "message_translations", "world_writings", "world_serials", "world_serial_chapters",
        "world_writing_schedules", "world_journey_topics", "world_journey_items",
        "chat_versions", "chat_version_messages")
  }

  /**
   * Maps each DAO interface to the type converter classes its implementation needs, as reported by
   * that implementation. There is one entry for each of the 26 DAOs, and a new DAO needs a line
   * here as well as a holder and accessor.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap = mutableMapOf<KClass<*>, List<KClass<*>>>()
    _typeConvertersMap.put(MessageTranslationDao::class, MessageTranslationDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(WorldSerialDao::class, WorldSerialDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(WorldDao::class, WorldDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(WorldAlbumDao::class, WorldAlbumDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(IncomingCallDao::class, IncomingCallDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(GroupDao::class, GroupDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(FeedDao::class, FeedDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(FreeTopicDao::class, FreeTopicDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(FeedVisitDao::class, FeedVisitDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CompanionDao::class, CompanionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ConversationDao::class, ConversationDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MessageDao::class, MessageDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ChatVersionDao::class, ChatVersionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DiaryDao::class, DiaryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(FocusDao::class, FocusDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(TodoDao::class, TodoDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(LetterDao::class, LetterDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(LetterDispatchDao::class, LetterDispatchDao_Impl.getRequiredConverters())
    // MemoryDao_Impl is read through requiredConverters rather than a getRequiredConverters()
    // call; the value is stored under MemoryDao like the others.
    _typeConvertersMap.put(MemoryDao::class, MemoryDao_Impl.requiredConverters)
    _typeConvertersMap.put(MemoryChangeDao::class, MemoryChangeDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(LaterDao::class, LaterDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(WakeDao::class, WakeDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(WakeActivityDao::class, WakeActivityDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(StickerDao::class, StickerDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(FavoriteDao::class, FavoriteDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(LoreDao::class, LoreDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set, so none of the auto-migrations below needs a spec class, and the map
   * passed to createAutoMigrations is not used.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet = mutableSetOf<KClass<out AutoMigrationSpec>>()
    return _autoMigrationSpecsSet
  }

  public override
      /**
       * Returns the chain of automatic migrations that moves an older file up to version 73 one
       * step at a time.
       */
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    // Each entry moves the schema by exactly one version. A gap would leave files at the missing
    // version with no path forward.
    val _autoMigrations = mutableListOf<Migration>()
    // The chain starts at version 1, so a file created at any version from 1 through 72 can be
    // upgraded by running the steps in order. For example, a version-70 file runs 70 to 71, 71 to
    // 72 and 72 to 73, and then onValidateSchema checks the result.
    _autoMigrations.add(AppDatabase_AutoMigration_1_2_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_2_3_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_3_4_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_4_5_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_5_6_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_6_7_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_7_8_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_8_9_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_9_10_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_10_11_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_11_12_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_12_13_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_13_14_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_14_15_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_15_16_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_16_17_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_17_18_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_18_19_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_19_20_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_20_21_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_21_22_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_22_23_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_23_24_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_24_25_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_25_26_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_26_27_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_27_28_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_28_29_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_29_30_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_30_31_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_31_32_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_32_33_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_33_34_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_34_35_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_35_36_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_36_37_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_37_38_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_38_39_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_39_40_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_40_41_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_41_42_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_42_43_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_43_44_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_44_45_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_45_46_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_46_47_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_47_48_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_48_49_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_49_50_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_50_51_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_51_52_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_52_53_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_53_54_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_54_55_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_55_56_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_56_57_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_57_58_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_58_59_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_59_60_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_60_61_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_61_62_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_62_63_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_63_64_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_64_65_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_65_66_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_66_67_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_67_68_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_68_69_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_69_70_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_70_71_Impl())
    _autoMigrations.add(AppDatabase_AutoMigration_71_72_Impl())
    // The last step ends at 73, the version passed to RoomOpenDelegate; adding version 74 means
    // adding a 73-to-74 step here and changing that number.
    _autoMigrations.add(AppDatabase_AutoMigration_72_73_Impl())
    // Order in the list does not pick the path; the library chooses steps by their start and end
    // versions.
    return _autoMigrations
  }

  /**
   * Each accessor returns the value of its lazy holder, so the first call builds the DAO and later
   * calls return that same instance.
   */
  public override fun translations(): MessageTranslationDao = _messageTranslationDao.value

  /**
   * Same instance on every call after the first, built with this database.
   */
  public override fun worldSerials(): WorldSerialDao = _worldSerialDao.value

  public override fun world(): WorldDao = _worldDao.value

  public override fun worldAlbum(): WorldAlbumDao = _worldAlbumDao.value

  public override fun incomingCalls(): IncomingCallDao = _incomingCallDao.value

  public override fun groups(): GroupDao = _groupDao.value

  public override fun feed(): FeedDao = _feedDao.value

  public override fun freeTopics(): FreeTopicDao = _freeTopicDao.value

  public override fun feedVisits(): FeedVisitDao = _feedVisitDao.value

  public override fun companions(): CompanionDao = _companionDao.value

  public override fun conversations(): ConversationDao = _conversationDao.value

  public override fun messages(): MessageDao = _messageDao.value

  public override fun chatVersions(): ChatVersionDao = _chatVersionDao.value

  public override fun diary(): DiaryDao = _diaryDao.value

  /**
   * Returns the FocusDao from the com.ixlavio.cleos.focus package, built on first use like the
   * rest.
   */
  public override fun focus(): FocusDao = _focusDao.value

  public override fun todos(): TodoDao = _todoDao.value

  public override fun letters(): LetterDao = _letterDao.value

  public override fun letterDispatches(): LetterDispatchDao = _letterDispatchDao.value

  public override fun memories(): MemoryDao = _memoryDao.value

  public override fun memoryChanges(): MemoryChangeDao = _memoryChangeDao.value

  public override fun later(): LaterDao = _laterDao.value

  public override fun wakes(): WakeDao = _wakeDao.value

  public override fun wakeActivities(): WakeActivityDao = _wakeActivityDao.value

  public override fun stickers(): StickerDao = _stickerDao.value

  public override fun favorites(): FavoriteDao = _favoriteDao.value

  /**
   * The last of the 26 accessors; each one reads the holder declared for it at the top of the
   * class.
   */
  public override fun lore(): LoreDao = _loreDao.value
}
