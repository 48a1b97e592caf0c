package com.ixlavio.cleos.data.db

import androidx.room.InvalidationTracker
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import com.ixlavio.cleos.focus.FocusDao
import com.ixlavio.cleos.focus.FocusDao_Impl
import kotlin.reflect.KClass

// Holds the table-name and type-converter setup, the auto-migration list, and the
// accessors that return each DAO from its lazily created instance.
@Suppress("ktlint:standard:max-line-length")
internal class AppDatabase_Impl : AppDatabase() {
  /**
   * A lazy DAO is built on the first call to its accessor and then reused. The default lazy mode
   * is synchronized, so concurrent first calls still get one instance.
   */
  private val _messageTranslationDao: Lazy<MessageTranslationDao> = lazy {
    // Each DAO keeps a reference to this database and runs its queries through it.
    MessageTranslationDao_Impl(this)
  }

  private val _worldSerialDao: Lazy<WorldSerialDao> = lazy {
    WorldSerialDao_Impl(this)
  }

  private val _worldDao: Lazy<WorldDao> = lazy {
    WorldDao_Impl(this)
  }

  private val _worldAlbumDao: Lazy<WorldAlbumDao> = lazy {
    WorldAlbumDao_Impl(this)
  }

  private val _incomingCallDao: Lazy<IncomingCallDao> = lazy {
    IncomingCallDao_Impl(this)
  }

  private val _groupDao: Lazy<GroupDao> = lazy {
    GroupDao_Impl(this)
  }

  private val _feedDao: Lazy<FeedDao> = lazy {
    FeedDao_Impl(this)
  }

  private val _freeTopicDao: Lazy<FreeTopicDao> = lazy {
    FreeTopicDao_Impl(this)
  }

  private val _feedVisitDao: Lazy<FeedVisitDao> = lazy {
    FeedVisitDao_Impl(this)
  }

  private val _companionDao: Lazy<CompanionDao> = lazy {
    CompanionDao_Impl(this)
  }

  private val _conversationDao: Lazy<ConversationDao> = lazy {
    ConversationDao_Impl(this)
  }

  private val _messageDao: Lazy<MessageDao> = lazy {
    MessageDao_Impl(this)
  }

  private val _chatVersionDao: Lazy<ChatVersionDao> = lazy {
    ChatVersionDao_Impl(this)
  }

  private val _diaryDao: Lazy<DiaryDao> = lazy {
    DiaryDao_Impl(this)
  }

  private val _focusDao: Lazy<FocusDao> = lazy {
    FocusDao_Impl(this)
  }

  private val _todoDao: Lazy<TodoDao> = lazy {
    TodoDao_Impl(this)
  }

  private val _letterDao: Lazy<LetterDao> = lazy {
    LetterDao_Impl(this)
  }

  private val _letterDispatchDao: Lazy<LetterDispatchDao> = lazy {
    LetterDispatchDao_Impl(this)
  }

  private val _memoryDao: Lazy<MemoryDao> = lazy {
    MemoryDao_Impl(this)
  }

  private val _memoryChangeDao: Lazy<MemoryChangeDao> = lazy {
    MemoryChangeDao_Impl(this)
  }

  private val _laterDao: Lazy<LaterDao> = lazy {
    LaterDao_Impl(this)
  }

  private val _wakeDao: Lazy<WakeDao> = lazy {
    WakeDao_Impl(this)
  }

  private val _wakeActivityDao: Lazy<WakeActivityDao> = lazy {
    WakeActivityDao_Impl(this)
  }

  private val _stickerDao: Lazy<StickerDao> = lazy {
    StickerDao_Impl(this)
  }

  private val _favoriteDao: Lazy<FavoriteDao> = lazy {
    FavoriteDao_Impl(this)
  }

  private val _loreDao: Lazy<LoreDao> = lazy {
    LoreDao_Impl(this)
  }

  /**
   * Room reports changes to observable queries by these table names, so every entity table must be
   * listed; a write to a table left out would not notify observers of it.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Stays empty because no table here has a shadow table; Room uses this map for
    // full-text-search tables.
    val _shadowTablesMap = mutableMapOf<String, String>()
    // Stays empty because no database view is declared; views would map to the tables they read.
    val _viewTables = mutableMapOf<String, MutableSet<String>>()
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
   * Deletes the rows of every listed table but keeps the tables. A table left off this list keeps
   * its data after a clear.
   */
  public override fun clearAllTables() {
    // The true flag tells Room the schema uses foreign keys, so the checks are relaxed while rows
    // are removed and the tables can be emptied in any order.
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
   * Keyed by DAO interface. Room checks at startup that every converter listed for a DAO is in the
   * database configuration, and it fails there instead of at the first query.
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
    _typeConvertersMap.put(MemoryDao::class, MemoryDao_Impl.getRequiredConverters())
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
   * An empty set means no auto-migration needs a spec object for renames or deletions. The specs
   * map passed to createAutoMigrations therefore goes unused.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet = mutableSetOf<KClass<out AutoMigrationSpec>>()
    return _autoMigrationSpecsSet
  }

  /**
   * Each entry upgrades exactly one schema version, and Room chains them. A database at version 70
   * is brought to 73 by running 70->71, 71->72 and 72->73 in that order.
   */
  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    // The chain must have no gaps. Without one step, no path leads from any older version past it.
    val _autoMigrations = mutableListOf<Migration>()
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
    _autoMigrations.add(AppDatabase_AutoMigration_72_73_Impl())
    return _autoMigrations
  }

  /**
   * Returns the same instance on every call for the life of this database object. The other
   * accessors below do the same.
   */
  public override fun translations(): MessageTranslationDao = _messageTranslationDao.value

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

  public override fun lore(): LoreDao = _loreDao.value
}
