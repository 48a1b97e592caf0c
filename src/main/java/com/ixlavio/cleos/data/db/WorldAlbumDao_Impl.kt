/*
 * Persists three SQLite tables through a RoomDatabase: album photos, looks tied to a photo, and
 * one schedule row per companion, converting rows to entity objects and back. The init block
 * builds write adapters once; each pairs an SQL statement with a bind function that copies entity
 * fields into positional parameters, and every write method makes one adapter call, or one DELETE,
 * inside performSuspending with a writable connection in a transaction. One-shot reads run on a
 * read-only connection with no transaction. Each read prepares a SELECT, binds the id, resolves
 * column indices by name, steps rows into entities and closes the statement in a finally block.
 * The observe methods wrap the same reads in createFlow, which runs the query again each time its
 * named table changes.
 */
package com.ixlavio.cleos.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Implements WorldAlbumDao over a single RoomDatabase. Its only state is that database and the
 * four adapters assigned in init, none of which changes after construction. Every method builds
 * its own statement, and closes it before returning.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class WorldAlbumDao_Impl(
  __db: RoomDatabase,
) : WorldAlbumDao {
  /**
   * Database that every read, write and Flow in this class runs against; it is passed to
   * performSuspending and createFlow on each call.
   */
  private val __db: RoomDatabase

  /**
   * Writes one photo row per entity; shared by add(photo), which needs the new id back, and
   * restorePhotos, which writes a whole list.
   */
  private val __insertAdapterOfWorldAlbumPhotoEntity: EntityInsertAdapter<WorldAlbumPhotoEntity>

  /**
   * Writes one look row per entity; shared by add(look) and restoreLooks in the same way as the
   * photo adapter.
   */
  private val __insertAdapterOfWorldAlbumLookEntity: EntityInsertAdapter<WorldAlbumLookEntity>

  /**
   * Rewrites every column of the photo row whose id equals the entity's id; used only by update.
   */
  private val __updateAdapterOfWorldAlbumPhotoEntity: EntityDeleteOrUpdateAdapter<WorldAlbumPhotoEntity>

  /**
   * Inserts a schedule and, when the insert clashes with a uniqueness constraint, falls back to an
   * update keyed by companionId; used only by put.
   */
  private val __upsertAdapterOfWorldAlbumScheduleEntity: EntityUpsertAdapter<WorldAlbumScheduleEntity>

  init {
    this.__db = __db
    // Binding id 0 makes nullif pass NULL, so SQLite assigns a fresh key; any other id is stored
    // as given. With OR ABORT, an id that already exists makes the statement fail with an
    // exception rather than replace the row.
    this.__insertAdapterOfWorldAlbumPhotoEntity = object : EntityInsertAdapter<WorldAlbumPhotoEntity>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `world_album_photos` (`id`,`companionId`,`file`,`width`,`height`,`sha256`,`caption`,`createdAt`,`fromGallery`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: WorldAlbumPhotoEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.companionId)
        statement.bindText(3, entity.file)
        statement.bindLong(4, entity.width.toLong())
        statement.bindLong(5, entity.height.toLong())
        statement.bindText(6, entity.sha256)
        statement.bindText(7, entity.caption)
        statement.bindLong(8, entity.createdAt)
        // fromGallery is stored as an integer, 1 for true and 0 for false; the readers below turn
        // any nonzero value back into true.
        val _tmp: Int = if (entity.fromGallery) 1 else 0
        statement.bindLong(9, _tmp.toLong())
      }
    }
    this.__insertAdapterOfWorldAlbumLookEntity = object : EntityInsertAdapter<WorldAlbumLookEntity>() {
      // Same scheme as the photo insert: id 0 becomes NULL so SQLite assigns the key, and a clash
      // on an explicit id aborts. photoId and photoSha256 are written as given; nothing here
      // checks that the photo exists.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `world_album_looks` (`id`,`companionId`,`photoId`,`photoSha256`,`runId`,`content`,`question`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: WorldAlbumLookEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.companionId)
        statement.bindLong(3, entity.photoId)
        statement.bindText(4, entity.photoSha256)
        statement.bindText(5, entity.runId)
        statement.bindText(6, entity.content)
        statement.bindText(7, entity.question)
        statement.bindLong(8, entity.createdAt)
      }
    }
    this.__updateAdapterOfWorldAlbumPhotoEntity = object : EntityDeleteOrUpdateAdapter<WorldAlbumPhotoEntity>() {
      // The SET list includes id but binds it to the same value as the WHERE key, so the row keeps
      // its id. If no row has that id, nothing changes and no error is raised, since handle's
      // count is not used.
      protected override fun createQuery(): String = "UPDATE OR ABORT `world_album_photos` SET `id` = ?,`companionId` = ?,`file` = ?,`width` = ?,`height` = ?,`sha256` = ?,`caption` = ?,`createdAt` = ?,`fromGallery` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: WorldAlbumPhotoEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.companionId)
        statement.bindText(3, entity.file)
        statement.bindLong(4, entity.width.toLong())
        statement.bindLong(5, entity.height.toLong())
        statement.bindText(6, entity.sha256)
        statement.bindText(7, entity.caption)
        statement.bindLong(8, entity.createdAt)
        val _tmp: Int = if (entity.fromGallery) 1 else 0
        statement.bindLong(9, _tmp.toLong())
        // Parameter 10 feeds the WHERE clause, so the entity's current id selects the row that
        // parameters 1 to 9 overwrite.
        statement.bindLong(10, entity.id)
      }
    }
    // Room's upsert runs the plain INSERT first and, if it fails on a unique constraint, runs the
    // UPDATE below with the same entity. An existing schedule for a companion is therefore
    // rewritten in place rather than duplicated.
    this.__upsertAdapterOfWorldAlbumScheduleEntity = EntityUpsertAdapter<WorldAlbumScheduleEntity>(
        object : EntityInsertAdapter<WorldAlbumScheduleEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `world_album_schedules` (`companionId`,`companionCreatedAt`,`revision`,`contextHash`,`nextAt`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: WorldAlbumScheduleEntity) {
        statement.bindLong(1, entity.companionId)
        statement.bindLong(2, entity.companionCreatedAt)
        statement.bindText(3, entity.revision)
        statement.bindText(4, entity.contextHash)
        statement.bindLong(5, entity.nextAt)
      }
        }, object : EntityDeleteOrUpdateAdapter<WorldAlbumScheduleEntity>() {
      // Matches on companionId. Revision, contextHash, nextAt and companionCreatedAt of the
      // existing row are replaced with the entity's values.
      protected override fun createQuery(): String = "UPDATE `world_album_schedules` SET `companionId` = ?,`companionCreatedAt` = ?,`revision` = ?,`contextHash` = ?,`nextAt` = ? WHERE `companionId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: WorldAlbumScheduleEntity) {
        statement.bindLong(1, entity.companionId)
        statement.bindLong(2, entity.companionCreatedAt)
        statement.bindText(3, entity.revision)
        statement.bindText(4, entity.contextHash)
        statement.bindLong(5, entity.nextAt)
        statement.bindLong(6, entity.companionId)
      }
        })
  }

  /**
   * Runs in its own write transaction and returns the rowid SQLite gave the inserted row. When
   * photo.id was 0, this is the freshly assigned key that callers must use from then on.
   */
  public override suspend fun add(photo: WorldAlbumPhotoEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfWorldAlbumPhotoEntity.insertAndReturnId(_connection, photo)
    _result
  }

  /**
   * Same contract as add(photo): returns the rowid of the new look, which is the assigned key when
   * look.id was 0.
   */
  public override suspend fun add(look: WorldAlbumLookEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfWorldAlbumLookEntity.insertAndReturnId(_connection, look)
    _result
  }

  /**
   * Inserts the items with their own ids, in list order, inside one transaction. Any id that is
   * already taken throws on that row. Because the transaction does not complete, rows written
   * earlier in the same call are not kept. An empty list writes nothing.
   */
  public override suspend fun restorePhotos(items: List<WorldAlbumPhotoEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWorldAlbumPhotoEntity.insert(_connection, items)
  }

  /**
   * Same all-or-nothing behaviour as restorePhotos, applied to looks with their stored ids.
   */
  public override suspend fun restoreLooks(items: List<WorldAlbumLookEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWorldAlbumLookEntity.insert(_connection, items)
  }

  /**
   * Overwrites the stored photo with the same id; a photo that no longer exists is silently
   * ignored.
   */
  public override suspend fun update(photo: WorldAlbumPhotoEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfWorldAlbumPhotoEntity.handle(_connection, photo)
  }

  /**
   * Creates or replaces the schedule for schedule.companionId in one write transaction.
   */
  public override suspend fun put(schedule: WorldAlbumScheduleEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfWorldAlbumScheduleEntity.upsert(_connection, schedule)
  }

  /**
   * Emits the schedule for companion ta, or null when there is none. It emits again after any
   * write to world_album_schedules, including writes for other companions, so collectors may see
   * repeated equal values. Each emission runs the query on a fresh statement.
   */
  public override fun observeSchedule(ta: Long): Flow<WorldAlbumScheduleEntity?> {
    val _sql: String = "SELECT * FROM world_album_schedules WHERE companionId = ?"
    return createFlow(__db, false, arrayOf("world_album_schedules")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, ta)
        // Indices are looked up by name because the query is SELECT *. A column missing from the
        // result throws here, instead of reading the wrong field.
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfCompanionCreatedAt: Int = getColumnIndexOrThrow(_stmt, "companionCreatedAt")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfContextHash: Int = getColumnIndexOrThrow(_stmt, "contextHash")
        val _columnIndexOfNextAt: Int = getColumnIndexOrThrow(_stmt, "nextAt")
        // step() is called once: the first matching row becomes the entity, and an empty result
        // yields null rather than an exception.
        val _result: WorldAlbumScheduleEntity?
        if (_stmt.step()) {
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpCompanionCreatedAt: Long
          _tmpCompanionCreatedAt = _stmt.getLong(_columnIndexOfCompanionCreatedAt)
          val _tmpRevision: String
          _tmpRevision = _stmt.getText(_columnIndexOfRevision)
          val _tmpContextHash: String
          _tmpContextHash = _stmt.getText(_columnIndexOfContextHash)
          val _tmpNextAt: Long
          _tmpNextAt = _stmt.getLong(_columnIndexOfNextAt)
          _result = WorldAlbumScheduleEntity(_tmpCompanionId,_tmpCompanionCreatedAt,_tmpRevision,_tmpContextHash,_tmpNextAt)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or a read throws.
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read of the same query as observeSchedule, on a read-only connection outside a
   * transaction. It returns null when companion ta has no schedule.
   */
  public override suspend fun schedule(ta: Long): WorldAlbumScheduleEntity? {
    val _sql: String = "SELECT * FROM world_album_schedules WHERE companionId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, ta)
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfCompanionCreatedAt: Int = getColumnIndexOrThrow(_stmt, "companionCreatedAt")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfContextHash: Int = getColumnIndexOrThrow(_stmt, "contextHash")
        val _columnIndexOfNextAt: Int = getColumnIndexOrThrow(_stmt, "nextAt")
        val _result: WorldAlbumScheduleEntity?
        if (_stmt.step()) {
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpCompanionCreatedAt: Long
          _tmpCompanionCreatedAt = _stmt.getLong(_columnIndexOfCompanionCreatedAt)
          val _tmpRevision: String
          _tmpRevision = _stmt.getText(_columnIndexOfRevision)
          val _tmpContextHash: String
          _tmpContextHash = _stmt.getText(_columnIndexOfContextHash)
          val _tmpNextAt: Long
          _tmpNextAt = _stmt.getLong(_columnIndexOfNextAt)
          _result = WorldAlbumScheduleEntity(_tmpCompanionId,_tmpCompanionCreatedAt,_tmpRevision,_tmpContextHash,_tmpNextAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every schedule row in whatever order SQLite produces, since there is no ORDER BY; an
   * empty table gives an empty list.
   */
  public override suspend fun schedules(): List<WorldAlbumScheduleEntity> {
    val _sql: String = "SELECT * FROM world_album_schedules"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfCompanionCreatedAt: Int = getColumnIndexOrThrow(_stmt, "companionCreatedAt")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfContextHash: Int = getColumnIndexOrThrow(_stmt, "contextHash")
        val _columnIndexOfNextAt: Int = getColumnIndexOrThrow(_stmt, "nextAt")
        val _result: MutableList<WorldAlbumScheduleEntity> = mutableListOf()
        // Each step() advances one row, and the loop ends when step() returns false after the last
        // one.
        while (_stmt.step()) {
          val _item: WorldAlbumScheduleEntity
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpCompanionCreatedAt: Long
          _tmpCompanionCreatedAt = _stmt.getLong(_columnIndexOfCompanionCreatedAt)
          val _tmpRevision: String
          _tmpRevision = _stmt.getText(_columnIndexOfRevision)
          val _tmpContextHash: String
          _tmpContextHash = _stmt.getText(_columnIndexOfContextHash)
          val _tmpNextAt: Long
          _tmpNextAt = _stmt.getLong(_columnIndexOfNextAt)
          _item = WorldAlbumScheduleEntity(_tmpCompanionId,_tmpCompanionCreatedAt,_tmpRevision,_tmpContextHash,_tmpNextAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Newest photos first for companion ta. Photos sharing a createdAt fall back to id DESC, so
   * createdAt 200 with id 2, then createdAt 100 with ids 5 and 3, comes out as 2, 5, 3. The list
   * is emitted again after each change to world_album_photos.
   */
  public override fun observePhotos(ta: Long): Flow<List<WorldAlbumPhotoEntity>> {
    val _sql: String = "SELECT * FROM world_album_photos WHERE companionId = ? ORDER BY createdAt DESC, id DESC"
    return createFlow(__db, false, arrayOf("world_album_photos")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ta)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfFile: Int = getColumnIndexOrThrow(_stmt, "file")
        val _columnIndexOfWidth: Int = getColumnIndexOrThrow(_stmt, "width")
        val _columnIndexOfHeight: Int = getColumnIndexOrThrow(_stmt, "height")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfCaption: Int = getColumnIndexOrThrow(_stmt, "caption")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfFromGallery: Int = getColumnIndexOrThrow(_stmt, "fromGallery")
        val _result: MutableList<WorldAlbumPhotoEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WorldAlbumPhotoEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpFile: String
          _tmpFile = _stmt.getText(_columnIndexOfFile)
          val _tmpWidth: Int
          // Width and height are read as Long and narrowed to Int. Values written by this class
          // come from Int fields, so they round-trip unchanged.
          _tmpWidth = _stmt.getLong(_columnIndexOfWidth).toInt()
          val _tmpHeight: Int
          _tmpHeight = _stmt.getLong(_columnIndexOfHeight).toInt()
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          val _tmpCaption: String
          _tmpCaption = _stmt.getText(_columnIndexOfCaption)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpFromGallery: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfFromGallery).toInt()
          // Any nonzero stored value reads as true, matching the 1 and 0 written by the insert and
          // update adapters.
          _tmpFromGallery = _tmp != 0
          _item = WorldAlbumPhotoEntity(_tmpId,_tmpCompanionId,_tmpFile,_tmpWidth,_tmpHeight,_tmpSha256,_tmpCaption,_tmpCreatedAt,_tmpFromGallery)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot counterpart of observePhotos. It runs once on a read-only connection and returns an
   * empty list when companion ta has no photos.
   */
  public override suspend fun photos(ta: Long): List<WorldAlbumPhotoEntity> {
    // Newest first, with id DESC ordering photos that share a createdAt, as observePhotos does.
    val _sql: String = "SELECT * FROM world_album_photos WHERE companionId = ? ORDER BY createdAt DESC, id DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ta)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfFile: Int = getColumnIndexOrThrow(_stmt, "file")
        val _columnIndexOfWidth: Int = getColumnIndexOrThrow(_stmt, "width")
        val _columnIndexOfHeight: Int = getColumnIndexOrThrow(_stmt, "height")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfCaption: Int = getColumnIndexOrThrow(_stmt, "caption")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfFromGallery: Int = getColumnIndexOrThrow(_stmt, "fromGallery")
        val _result: MutableList<WorldAlbumPhotoEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WorldAlbumPhotoEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpFile: String
          _tmpFile = _stmt.getText(_columnIndexOfFile)
          val _tmpWidth: Int
          _tmpWidth = _stmt.getLong(_columnIndexOfWidth).toInt()
          val _tmpHeight: Int
          _tmpHeight = _stmt.getLong(_columnIndexOfHeight).toInt()
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          val _tmpCaption: String
          _tmpCaption = _stmt.getText(_columnIndexOfCaption)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpFromGallery: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfFromGallery).toInt()
          _tmpFromGallery = _tmp != 0
          _item = WorldAlbumPhotoEntity(_tmpId,_tmpCompanionId,_tmpFile,_tmpWidth,_tmpHeight,_tmpSha256,_tmpCaption,_tmpCreatedAt,_tmpFromGallery)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Every photo of every companion, with no ORDER BY, so the order is whatever SQLite yields. Row
   * mapping is the same as in photos.
   */
  public override suspend fun allPhotos(): List<WorldAlbumPhotoEntity> {
    val _sql: String = "SELECT * FROM world_album_photos"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfFile: Int = getColumnIndexOrThrow(_stmt, "file")
        val _columnIndexOfWidth: Int = getColumnIndexOrThrow(_stmt, "width")
        val _columnIndexOfHeight: Int = getColumnIndexOrThrow(_stmt, "height")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfCaption: Int = getColumnIndexOrThrow(_stmt, "caption")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfFromGallery: Int = getColumnIndexOrThrow(_stmt, "fromGallery")
        val _result: MutableList<WorldAlbumPhotoEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WorldAlbumPhotoEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpFile: String
          _tmpFile = _stmt.getText(_columnIndexOfFile)
          val _tmpWidth: Int
          _tmpWidth = _stmt.getLong(_columnIndexOfWidth).toInt()
          val _tmpHeight: Int
          _tmpHeight = _stmt.getLong(_columnIndexOfHeight).toInt()
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          val _tmpCaption: String
          _tmpCaption = _stmt.getText(_columnIndexOfCaption)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpFromGallery: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfFromGallery).toInt()
          _tmpFromGallery = _tmp != 0
          _item = WorldAlbumPhotoEntity(_tmpId,_tmpCompanionId,_tmpFile,_tmpWidth,_tmpHeight,_tmpSha256,_tmpCaption,_tmpCreatedAt,_tmpFromGallery)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up a single photo by its key alone, without a companion filter. It returns null when no
   * row has that id.
   */
  public override suspend fun photo(id: Long): WorldAlbumPhotoEntity? {
    val _sql: String = "SELECT * FROM world_album_photos WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfFile: Int = getColumnIndexOrThrow(_stmt, "file")
        val _columnIndexOfWidth: Int = getColumnIndexOrThrow(_stmt, "width")
        val _columnIndexOfHeight: Int = getColumnIndexOrThrow(_stmt, "height")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfCaption: Int = getColumnIndexOrThrow(_stmt, "caption")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfFromGallery: Int = getColumnIndexOrThrow(_stmt, "fromGallery")
        val _result: WorldAlbumPhotoEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpFile: String
          _tmpFile = _stmt.getText(_columnIndexOfFile)
          val _tmpWidth: Int
          _tmpWidth = _stmt.getLong(_columnIndexOfWidth).toInt()
          val _tmpHeight: Int
          _tmpHeight = _stmt.getLong(_columnIndexOfHeight).toInt()
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          val _tmpCaption: String
          _tmpCaption = _stmt.getText(_columnIndexOfCaption)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpFromGallery: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfFromGallery).toInt()
          _tmpFromGallery = _tmp != 0
          _result = WorldAlbumPhotoEntity(_tmpId,_tmpCompanionId,_tmpFile,_tmpWidth,_tmpHeight,_tmpSha256,_tmpCaption,_tmpCreatedAt,_tmpFromGallery)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks for companion ta, newest first, with id DESC breaking ties on createdAt. The Flow reruns
   * after any change to world_album_looks, but not after photo changes, even though looks
   * reference photoId.
   */
  public override fun observeLooks(ta: Long): Flow<List<WorldAlbumLookEntity>> {
    val _sql: String = "SELECT * FROM world_album_looks WHERE companionId = ? ORDER BY createdAt DESC, id DESC"
    return createFlow(__db, false, arrayOf("world_album_looks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, ta)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfPhotoId: Int = getColumnIndexOrThrow(_stmt, "photoId")
        val _columnIndexOfPhotoSha256: Int = getColumnIndexOrThrow(_stmt, "photoSha256")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfQuestion: Int = getColumnIndexOrThrow(_stmt, "question")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<WorldAlbumLookEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WorldAlbumLookEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpPhotoId: Long
          _tmpPhotoId = _stmt.getLong(_columnIndexOfPhotoId)
          val _tmpPhotoSha256: String
          _tmpPhotoSha256 = _stmt.getText(_columnIndexOfPhotoSha256)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpQuestion: String
          _tmpQuestion = _stmt.getText(_columnIndexOfQuestion)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = WorldAlbumLookEntity(_tmpId,_tmpCompanionId,_tmpPhotoId,_tmpPhotoSha256,_tmpRunId,_tmpContent,_tmpQuestion,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Every stored look, in unspecified order, mapped field by field like looks.
   */
  public override suspend fun allLooks(): List<WorldAlbumLookEntity> {
    val _sql: String = "SELECT * FROM world_album_looks"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfPhotoId: Int = getColumnIndexOrThrow(_stmt, "photoId")
        val _columnIndexOfPhotoSha256: Int = getColumnIndexOrThrow(_stmt, "photoSha256")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfQuestion: Int = getColumnIndexOrThrow(_stmt, "question")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<WorldAlbumLookEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WorldAlbumLookEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpPhotoId: Long
          _tmpPhotoId = _stmt.getLong(_columnIndexOfPhotoId)
          val _tmpPhotoSha256: String
          _tmpPhotoSha256 = _stmt.getText(_columnIndexOfPhotoSha256)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpQuestion: String
          _tmpQuestion = _stmt.getText(_columnIndexOfQuestion)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = WorldAlbumLookEntity(_tmpId,_tmpCompanionId,_tmpPhotoId,_tmpPhotoSha256,_tmpRunId,_tmpContent,_tmpQuestion,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot version of observeLooks with the same filter and ordering; an empty list means
   * companion ta has no looks.
   */
  public override suspend fun looks(ta: Long): List<WorldAlbumLookEntity> {
    val _sql: String = "SELECT * FROM world_album_looks WHERE companionId = ? ORDER BY createdAt DESC, id DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ta)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfPhotoId: Int = getColumnIndexOrThrow(_stmt, "photoId")
        val _columnIndexOfPhotoSha256: Int = getColumnIndexOrThrow(_stmt, "photoSha256")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfQuestion: Int = getColumnIndexOrThrow(_stmt, "question")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<WorldAlbumLookEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WorldAlbumLookEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpPhotoId: Long
          _tmpPhotoId = _stmt.getLong(_columnIndexOfPhotoId)
          val _tmpPhotoSha256: String
          _tmpPhotoSha256 = _stmt.getText(_columnIndexOfPhotoSha256)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpQuestion: String
          _tmpQuestion = _stmt.getText(_columnIndexOfQuestion)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = WorldAlbumLookEntity(_tmpId,_tmpCompanionId,_tmpPhotoId,_tmpPhotoSha256,_tmpRunId,_tmpContent,_tmpQuestion,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches a look by key alone; it returns null when the id is absent.
   */
  public override suspend fun look(id: Long): WorldAlbumLookEntity? {
    val _sql: String = "SELECT * FROM world_album_looks WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfPhotoId: Int = getColumnIndexOrThrow(_stmt, "photoId")
        val _columnIndexOfPhotoSha256: Int = getColumnIndexOrThrow(_stmt, "photoSha256")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfQuestion: Int = getColumnIndexOrThrow(_stmt, "question")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: WorldAlbumLookEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpPhotoId: Long
          _tmpPhotoId = _stmt.getLong(_columnIndexOfPhotoId)
          val _tmpPhotoSha256: String
          _tmpPhotoSha256 = _stmt.getText(_columnIndexOfPhotoSha256)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpQuestion: String
          _tmpQuestion = _stmt.getText(_columnIndexOfQuestion)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = WorldAlbumLookEntity(_tmpId,_tmpCompanionId,_tmpPhotoId,_tmpPhotoSha256,_tmpRunId,_tmpContent,_tmpQuestion,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the schedule of companion ta inside a write transaction; a companion without a
   * schedule leaves the table unchanged.
   */
  public override suspend fun deleteSchedule(ta: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM world_album_schedules WHERE companionId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindLong(_argIndex, ta)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Empties world_album_schedules in one statement; any observeSchedule collectors then receive
   * null.
   */
  public override suspend fun clearSchedules(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM world_album_schedules"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * The row is removed only when both the id and the companion match. A photo id that belongs to
   * another companion deletes nothing and raises no error. Looks that reference the photo are not
   * touched by this statement.
   */
  public override suspend fun deletePhoto(id: Long, ta: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM world_album_photos WHERE id = ? AND companionId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindLong(_argIndex, id)
      // The second placeholder takes the companion id, so the index moves to 2 before binding ta.
      _argIndex = 2
      _stmt.bindLong(_argIndex, ta)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes every photo of every companion in one statement; observePhotos collectors then receive
   * empty lists.
   */
  public override suspend fun clearPhotos(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM world_album_photos"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes the look only when its id and companion both match, otherwise nothing happens.
   */
  public override suspend fun deleteLook(id: Long, ta: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM world_album_looks WHERE id = ? AND companionId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindLong(_argIndex, id)
      _argIndex = 2
      _stmt.bindLong(_argIndex, ta)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes all looks for all companions in one write transaction.
   */
  public override suspend fun clearLooks(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM world_album_looks"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Every column maps directly to Long, Int, String or Boolean, so no type converters have to be
   * registered for this DAO.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
