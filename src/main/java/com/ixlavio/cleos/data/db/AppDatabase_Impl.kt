package com.ixlavio.cleos.data.db

import com.ixlavio.cleos.focus.FocusDao
import com.ixlavio.cleos.focus.FocusDao_Impl

/**
 * Every DAO below is constructed with this database instance. A new DAO needs both a lazy field
 * here and an override that returns that field's value.
 */
@Suppress(names = ["CAST_NEVER_SUCCEEDS", "KotlinNoActualForExpect"])
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Each DAO is built on first use rather than when the database is created, so opening the
   * database does no per-DAO work. Kotlin's default lazy mode is synchronized, so concurrent first
   * calls from several threads still get a single instance.
   */
  private val _messageTranslationDao: Lazy<MessageTranslationDao> = lazy {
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

  /**
   * FocusDao comes from the focus package but is created and cached here like the others, against
   * this same database.
   */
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
   * Repeated calls return the same cached object, so callers may keep a DAO or fetch it again
   * freely. Only the first call pays for construction.
   */
  public override fun companionDao(): CompanionDao = _companionDao.value

  public override fun conversationDao(): ConversationDao = _conversationDao.value

  public override fun messageDao(): MessageDao = _messageDao.value

  public override fun chatVersionDao(): ChatVersionDao = _chatVersionDao.value

  public override fun messageTranslationDao(): MessageTranslationDao = _messageTranslationDao.value

  public override fun diaryDao(): DiaryDao = _diaryDao.value

  public override fun focusDao(): FocusDao = _focusDao.value

  public override fun todoDao(): TodoDao = _todoDao.value

  public override fun letterDao(): LetterDao = _letterDao.value

  public override fun letterDispatchDao(): LetterDispatchDao = _letterDispatchDao.value

  public override fun memoryDao(): MemoryDao = _memoryDao.value

  public override fun memoryChangeDao(): MemoryChangeDao = _memoryChangeDao.value

  public override fun laterDao(): LaterDao = _laterDao.value

  public override fun wakeDao(): WakeDao = _wakeDao.value

  public override fun wakeActivityDao(): WakeActivityDao = _wakeActivityDao.value

  public override fun stickerDao(): StickerDao = _stickerDao.value

  public override fun favoriteDao(): FavoriteDao = _favoriteDao.value

  public override fun loreDao(): LoreDao = _loreDao.value

  public override fun groupDao(): GroupDao = _groupDao.value

  public override fun feedDao(): FeedDao = _feedDao.value

  public override fun feedVisitDao(): FeedVisitDao = _feedVisitDao.value

  public override fun freeTopicDao(): FreeTopicDao = _freeTopicDao.value

  public override fun worldDao(): WorldDao = _worldDao.value

  public override fun worldAlbumDao(): WorldAlbumDao = _worldAlbumDao.value

  public override fun worldSerialDao(): WorldSerialDao = _worldSerialDao.value

  public override fun incomingCallDao(): IncomingCallDao = _incomingCallDao.value
}
