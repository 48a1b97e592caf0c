package com.ixlavio.cleos.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class FeedDao_Impl(
  __db: RoomDatabase,
) : FeedDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfFeedPostEntity: EntityInsertAdapter<FeedPostEntity>

  private val __updateAdapterOfFeedPostEntity: EntityDeleteOrUpdateAdapter<FeedPostEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfFeedPostEntity = object : EntityInsertAdapter<FeedPostEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `feed_posts` (`id`,`authorId`,`content`,`createdAt`,`liked`,`comments`,`sourceUrl`,`sourceTitle`,`kind`,`images`,`interactions`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: FeedPostEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.authorId)
        statement.bindText(3, entity.content)
        statement.bindLong(4, entity.createdAt)
        val _tmpLikedInt: Int = if (entity.liked) 1 else 0
        statement.bindLong(5, _tmpLikedInt.toLong())
        val _tmpComments: String? = entity.comments
        if (_tmpComments == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpComments)
        }
        val _tmpSourceUrl: String? = entity.sourceUrl
        if (_tmpSourceUrl == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpSourceUrl)
        }
        val _tmpSourceTitle: String? = entity.sourceTitle
        if (_tmpSourceTitle == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpSourceTitle)
        }
        statement.bindText(9, entity.kind)
        val _tmpImages: String? = entity.images
        if (_tmpImages == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpImages)
        }
        val _tmpInteractions: String? = entity.interactions
        if (_tmpInteractions == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpInteractions)
        }
      }
    }
    this.__updateAdapterOfFeedPostEntity = object : EntityDeleteOrUpdateAdapter<FeedPostEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `feed_posts` SET `id` = ?,`authorId` = ?,`content` = ?,`createdAt` = ?,`liked` = ?,`comments` = ?,`sourceUrl` = ?,`sourceTitle` = ?,`kind` = ?,`images` = ?,`interactions` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: FeedPostEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.authorId)
        statement.bindText(3, entity.content)
        statement.bindLong(4, entity.createdAt)
        val _tmpLikedInt: Int = if (entity.liked) 1 else 0
        statement.bindLong(5, _tmpLikedInt.toLong())
        val _tmpComments: String? = entity.comments
        if (_tmpComments == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpComments)
        }
        val _tmpSourceUrl: String? = entity.sourceUrl
        if (_tmpSourceUrl == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpSourceUrl)
        }
        val _tmpSourceTitle: String? = entity.sourceTitle
        if (_tmpSourceTitle == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpSourceTitle)
        }
        statement.bindText(9, entity.kind)
        val _tmpImages: String? = entity.images
        if (_tmpImages == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpImages)
        }
        val _tmpInteractions: String? = entity.interactions
        if (_tmpInteractions == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpInteractions)
        }
        statement.bindLong(12, entity.id)
      }
    }
  }

  public override fun observe(): Flow<List<FeedPostEntity>> {
    val _sql: String = "SELECT * FROM feed_posts ORDER BY createdAt DESC, id DESC"
    return createFlow(__db, false, arrayOf("feed_posts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAuthorId: Int = getColumnIndexOrThrow(_stmt, "authorId")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLiked: Int = getColumnIndexOrThrow(_stmt, "liked")
        val _columnIndexOfComments: Int = getColumnIndexOrThrow(_stmt, "comments")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "sourceUrl")
        val _columnIndexOfSourceTitle: Int = getColumnIndexOrThrow(_stmt, "sourceTitle")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfImages: Int = getColumnIndexOrThrow(_stmt, "images")
        val _columnIndexOfInteractions: Int = getColumnIndexOrThrow(_stmt, "interactions")
        val _result: MutableList<FeedPostEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FeedPostEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpAuthorId: Long
          _tmpAuthorId = _stmt.getLong(_columnIndexOfAuthorId)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLiked: Boolean
          _tmpLiked = _stmt.getLong(_columnIndexOfLiked).toInt() != 0
          val _tmpComments: String?
          if (_stmt.isNull(_columnIndexOfComments)) {
            _tmpComments = null
          } else {
            _tmpComments = _stmt.getText(_columnIndexOfComments)
          }
          val _tmpSourceUrl: String?
          if (_stmt.isNull(_columnIndexOfSourceUrl)) {
            _tmpSourceUrl = null
          } else {
            _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
          }
          val _tmpSourceTitle: String?
          if (_stmt.isNull(_columnIndexOfSourceTitle)) {
            _tmpSourceTitle = null
          } else {
            _tmpSourceTitle = _stmt.getText(_columnIndexOfSourceTitle)
          }
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpImages: String?
          if (_stmt.isNull(_columnIndexOfImages)) {
            _tmpImages = null
          } else {
            _tmpImages = _stmt.getText(_columnIndexOfImages)
          }
          val _tmpInteractions: String?
          if (_stmt.isNull(_columnIndexOfInteractions)) {
            _tmpInteractions = null
          } else {
            _tmpInteractions = _stmt.getText(_columnIndexOfInteractions)
          }
          _item = FeedPostEntity(_tmpId,_tmpAuthorId,_tmpContent,_tmpCreatedAt,_tmpLiked,_tmpComments,_tmpSourceUrl,_tmpSourceTitle,_tmpKind,_tmpImages,_tmpInteractions)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun all(): List<FeedPostEntity> {
    val _sql: String = "SELECT * FROM feed_posts"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAuthorId: Int = getColumnIndexOrThrow(_stmt, "authorId")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLiked: Int = getColumnIndexOrThrow(_stmt, "liked")
        val _columnIndexOfComments: Int = getColumnIndexOrThrow(_stmt, "comments")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "sourceUrl")
        val _columnIndexOfSourceTitle: Int = getColumnIndexOrThrow(_stmt, "sourceTitle")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfImages: Int = getColumnIndexOrThrow(_stmt, "images")
        val _columnIndexOfInteractions: Int = getColumnIndexOrThrow(_stmt, "interactions")
        val _result: MutableList<FeedPostEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FeedPostEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpAuthorId: Long
          _tmpAuthorId = _stmt.getLong(_columnIndexOfAuthorId)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLiked: Boolean
          _tmpLiked = _stmt.getLong(_columnIndexOfLiked).toInt() != 0
          val _tmpComments: String?
          if (_stmt.isNull(_columnIndexOfComments)) {
            _tmpComments = null
          } else {
            _tmpComments = _stmt.getText(_columnIndexOfComments)
          }
          val _tmpSourceUrl: String?
          if (_stmt.isNull(_columnIndexOfSourceUrl)) {
            _tmpSourceUrl = null
          } else {
            _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
          }
          val _tmpSourceTitle: String?
          if (_stmt.isNull(_columnIndexOfSourceTitle)) {
            _tmpSourceTitle = null
          } else {
            _tmpSourceTitle = _stmt.getText(_columnIndexOfSourceTitle)
          }
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpImages: String?
          if (_stmt.isNull(_columnIndexOfImages)) {
            _tmpImages = null
          } else {
            _tmpImages = _stmt.getText(_columnIndexOfImages)
          }
          val _tmpInteractions: String?
          if (_stmt.isNull(_columnIndexOfInteractions)) {
            _tmpInteractions = null
          } else {
            _tmpInteractions = _stmt.getText(_columnIndexOfInteractions)
          }
          _item = FeedPostEntity(_tmpId,_tmpAuthorId,_tmpContent,_tmpCreatedAt,_tmpLiked,_tmpComments,_tmpSourceUrl,_tmpSourceTitle,_tmpKind,_tmpImages,_tmpInteractions)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun get(id: Long): FeedPostEntity? {
    val _sql: String = "SELECT * FROM feed_posts WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAuthorId: Int = getColumnIndexOrThrow(_stmt, "authorId")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLiked: Int = getColumnIndexOrThrow(_stmt, "liked")
        val _columnIndexOfComments: Int = getColumnIndexOrThrow(_stmt, "comments")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "sourceUrl")
        val _columnIndexOfSourceTitle: Int = getColumnIndexOrThrow(_stmt, "sourceTitle")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfImages: Int = getColumnIndexOrThrow(_stmt, "images")
        val _columnIndexOfInteractions: Int = getColumnIndexOrThrow(_stmt, "interactions")
        val _result: FeedPostEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpAuthorId: Long
          _tmpAuthorId = _stmt.getLong(_columnIndexOfAuthorId)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLiked: Boolean
          _tmpLiked = _stmt.getLong(_columnIndexOfLiked).toInt() != 0
          val _tmpComments: String?
          if (_stmt.isNull(_columnIndexOfComments)) {
            _tmpComments = null
          } else {
            _tmpComments = _stmt.getText(_columnIndexOfComments)
          }
          val _tmpSourceUrl: String?
          if (_stmt.isNull(_columnIndexOfSourceUrl)) {
            _tmpSourceUrl = null
          } else {
            _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
          }
          val _tmpSourceTitle: String?
          if (_stmt.isNull(_columnIndexOfSourceTitle)) {
            _tmpSourceTitle = null
          } else {
            _tmpSourceTitle = _stmt.getText(_columnIndexOfSourceTitle)
          }
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpImages: String?
          if (_stmt.isNull(_columnIndexOfImages)) {
            _tmpImages = null
          } else {
            _tmpImages = _stmt.getText(_columnIndexOfImages)
          }
          val _tmpInteractions: String?
          if (_stmt.isNull(_columnIndexOfInteractions)) {
            _tmpInteractions = null
          } else {
            _tmpInteractions = _stmt.getText(_columnIndexOfInteractions)
          }
          _result = FeedPostEntity(_tmpId,_tmpAuthorId,_tmpContent,_tmpCreatedAt,_tmpLiked,_tmpComments,_tmpSourceUrl,_tmpSourceTitle,_tmpKind,_tmpImages,_tmpInteractions)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun insert(post: FeedPostEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfFeedPostEntity.insertAndReturnId(_connection, post)
    _result
  }

  public override suspend fun update(post: FeedPostEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfFeedPostEntity.handle(_connection, post)
  }

  public override suspend fun delete(id: Long): Unit {
    val _sql: String = "DELETE FROM feed_posts WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
