/*
 * Maps FocusSession objects to and from rows of the focus_sessions table through a RoomDatabase.
 * It covers batch insert, upsert, one-shot and observed reads, bulk deletes and guarded updates of
 * the reply status columns. Writes bind an entity's fields by position into prepared statements,
 * while reads look up each column by name, rebuild one FocusSession per row and turn SQL NULL into
 * Kotlin null for the nullable fields. Every write runs through performSuspending in a read-write
 * transaction, and the suspend reads run read-only outside a transaction. The two Flow methods
 * re-run their query whenever Room reports a change to focus_sessions, so saves and deletes made
 * here reach observers with no extra call.
 */
package com.ixlavio.cleos.focus

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements FocusDao over the RoomDatabase passed in; the adapters below are built once per
 * instance and reused for every insert or upsert call.
 */
@Suppress("ktlint:standard:max-line-length", "ktlint:standard:trailing-comma-on-call-site")
public class FocusDao_Impl(
    private val __db: RoomDatabase,
) : FocusDao {
    /**
     * Writes whole FocusSession rows with INSERT OR ABORT, so a row that conflicts with an
     * existing key fails the statement rather than replacing the stored row; insertAll is its only
     * user.
     */
    private val __insertAdapterOfFocusSession: EntityInsertAdapter<FocusSession> =
        object : EntityInsertAdapter<FocusSession>() {
            // The column order in this list fixes the positions 1 to 18 that bind fills, so adding
            // or moving a column means changing both together.
            protected override fun createQuery(): String =
                "INSERT OR ABORT INTO `focus_sessions` (`id`,`taskId`,`title`,`phase`,`status`,`plannedMs`,`remainingMs`,`segmentElapsed`,`boot`,`startedAt`,`endedAt`,`restMinutes`,`companionId`,`companionName`,`startReplyStatus`,`startReply`,`endReplyStatus`,`endReply`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

            // Binds all 18 fields by position. Nullable fields go through an explicit null check
            // because bindLong and bindText take non-null values, so a null taskId, endedAt,
            // companionId, startReply or endReply is stored as SQL NULL.
            protected override fun bind(
                statement: SQLiteStatement,
                entity: FocusSession,
            ) {
                // Position 1 is id, the value the update statement later matches on.
                statement.bindText(1, entity.id)
                // Copying the property into a local lets the null check smart-cast it to Long for
                // bindLong.
                val _tmpTaskId: Long? = entity.taskId
                if (_tmpTaskId == null) {
                    statement.bindNull(2)
                } else {
                    statement.bindLong(2, _tmpTaskId)
                }
                statement.bindText(3, entity.title)
                statement.bindText(4, entity.phase)
                statement.bindText(5, entity.status)
                statement.bindLong(6, entity.plannedMs)
                statement.bindLong(7, entity.remainingMs)
                statement.bindLong(8, entity.segmentElapsed)
                // boot and restMinutes are Int in the entity but stored as 64-bit integers; the
                // readers narrow them back with toInt, so any Int value round-trips unchanged,
                // e.g. restMinutes 5 is written as 5L and read back as 5.
                statement.bindLong(9, entity.boot.toLong())
                statement.bindLong(10, entity.startedAt)
                val _tmpEndedAt: Long? = entity.endedAt
                if (_tmpEndedAt == null) {
                    statement.bindNull(11)
                } else {
                    statement.bindLong(11, _tmpEndedAt)
                }
                statement.bindLong(12, entity.restMinutes.toLong())
                val _tmpCompanionId: Long? = entity.companionId
                if (_tmpCompanionId == null) {
                    statement.bindNull(13)
                } else {
                    statement.bindLong(13, _tmpCompanionId)
                }
                // companionName and the two reply status columns are bound as non-null text,
                // unlike the reply texts that follow them.
                statement.bindText(14, entity.companionName)
                statement.bindText(15, entity.startReplyStatus)
                val _tmpStartReply: String? = entity.startReply
                if (_tmpStartReply == null) {
                    statement.bindNull(16)
                } else {
                    statement.bindText(16, _tmpStartReply)
                }
                statement.bindText(17, entity.endReplyStatus)
                val _tmpEndReply: String? = entity.endReply
                if (_tmpEndReply == null) {
                    statement.bindNull(18)
                } else {
                    statement.bindText(18, _tmpEndReply)
                }
            }
        }

    /**
     * Backs save. The library first runs the insert side and, only when that fails with a
     * unique-constraint conflict, runs the update side for the same entity, so one call both
     * creates new sessions and overwrites existing ones. Because the fallback is an UPDATE rather
     * than a delete and insert, the row keeps its rowid and its place in observeRecent and all.
     */
    private val __upsertAdapterOfFocusSession: EntityUpsertAdapter<FocusSession> = EntityUpsertAdapter<FocusSession>(
        entityInsertAdapter = object : EntityInsertAdapter<FocusSession>() {
            // Plain INSERT with no conflict clause, so a duplicate raises the constraint error
            // that triggers the update fallback.
            protected override fun createQuery(): String =
                "INSERT INTO `focus_sessions` (`id`,`taskId`,`title`,`phase`,`status`,`plannedMs`,`remainingMs`,`segmentElapsed`,`boot`,`startedAt`,`endedAt`,`restMinutes`,`companionId`,`companionName`,`startReplyStatus`,`startReply`,`endReplyStatus`,`endReply`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

            // Same 18-position binding as the insert adapter above.
            protected override fun bind(
                statement: SQLiteStatement,
                entity: FocusSession,
            ) {
                // This insert side repeats the insert adapter's binding; if one changes, both
                // must, or save and insertAll would store different values for the same entity.
                statement.bindText(1, entity.id)
                val _tmpTaskId: Long? = entity.taskId
                if (_tmpTaskId == null) {
                    statement.bindNull(2)
                } else {
                    statement.bindLong(2, _tmpTaskId)
                }
                statement.bindText(3, entity.title)
                statement.bindText(4, entity.phase)
                statement.bindText(5, entity.status)
                statement.bindLong(6, entity.plannedMs)
                statement.bindLong(7, entity.remainingMs)
                statement.bindLong(8, entity.segmentElapsed)
                statement.bindLong(9, entity.boot.toLong())
                statement.bindLong(10, entity.startedAt)
                val _tmpEndedAt: Long? = entity.endedAt
                if (_tmpEndedAt == null) {
                    statement.bindNull(11)
                } else {
                    statement.bindLong(11, _tmpEndedAt)
                }
                statement.bindLong(12, entity.restMinutes.toLong())
                val _tmpCompanionId: Long? = entity.companionId
                if (_tmpCompanionId == null) {
                    statement.bindNull(13)
                } else {
                    statement.bindLong(13, _tmpCompanionId)
                }
                statement.bindText(14, entity.companionName)
                statement.bindText(15, entity.startReplyStatus)
                val _tmpStartReply: String? = entity.startReply
                if (_tmpStartReply == null) {
                    statement.bindNull(16)
                } else {
                    statement.bindText(16, _tmpStartReply)
                }
                statement.bindText(17, entity.endReplyStatus)
                val _tmpEndReply: String? = entity.endReply
                if (_tmpEndReply == null) {
                    statement.bindNull(18)
                } else {
                    statement.bindText(18, _tmpEndReply)
                }
            }
        },
        updateAdapter = object : EntityDeleteOrUpdateAdapter<FocusSession>() {
            // Overwrites every column of the row whose id matches. id is both set and matched, so
            // it cannot change through this path.
            protected override fun createQuery(): String =
                "UPDATE `focus_sessions` SET `id` = ?,`taskId` = ?,`title` = ?,`phase` = ?,`status` = ?,`plannedMs` = ?,`remainingMs` = ?,`segmentElapsed` = ?,`boot` = ?,`startedAt` = ?,`endedAt` = ?,`restMinutes` = ?,`companionId` = ?,`companionName` = ?,`startReplyStatus` = ?,`startReply` = ?,`endReplyStatus` = ?,`endReply` = ? WHERE `id` = ?"

            protected override fun bind(
                statement: SQLiteStatement,
                entity: FocusSession,
            ) {
                // Positions 1 to 18 fill the SET list in column order.
                statement.bindText(1, entity.id)
                val _tmpTaskId: Long? = entity.taskId
                if (_tmpTaskId == null) {
                    statement.bindNull(2)
                } else {
                    statement.bindLong(2, _tmpTaskId)
                }
                statement.bindText(3, entity.title)
                statement.bindText(4, entity.phase)
                statement.bindText(5, entity.status)
                statement.bindLong(6, entity.plannedMs)
                statement.bindLong(7, entity.remainingMs)
                statement.bindLong(8, entity.segmentElapsed)
                statement.bindLong(9, entity.boot.toLong())
                statement.bindLong(10, entity.startedAt)
                val _tmpEndedAt: Long? = entity.endedAt
                if (_tmpEndedAt == null) {
                    statement.bindNull(11)
                } else {
                    statement.bindLong(11, _tmpEndedAt)
                }
                statement.bindLong(12, entity.restMinutes.toLong())
                val _tmpCompanionId: Long? = entity.companionId
                if (_tmpCompanionId == null) {
                    statement.bindNull(13)
                } else {
                    statement.bindLong(13, _tmpCompanionId)
                }
                statement.bindText(14, entity.companionName)
                statement.bindText(15, entity.startReplyStatus)
                val _tmpStartReply: String? = entity.startReply
                if (_tmpStartReply == null) {
                    statement.bindNull(16)
                } else {
                    statement.bindText(16, _tmpStartReply)
                }
                statement.bindText(17, entity.endReplyStatus)
                val _tmpEndReply: String? = entity.endReply
                if (_tmpEndReply == null) {
                    statement.bindNull(18)
                } else {
                    statement.bindText(18, _tmpEndReply)
                }
                // Position 19 is the WHERE id = ? parameter, bound with the same id as position 1.
                statement.bindText(19, entity.id)
            }
        },
    )

    /**
     * Inserts the whole list inside one read-write transaction, so if any row conflicts the
     * exception propagates and none of the list is kept; an empty list changes nothing.
     */
    public override suspend fun insertAll(rows: List<FocusSession>): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfFocusSession.insert(_connection, rows)
    }

    /**
     * Inserts or overwrites a single session in its own transaction; any observer Flow on
     * focus_sessions then re-queries.
     */
    public override suspend fun save(s: FocusSession): Unit = performSuspending(__db, false, true) { _connection ->
        __upsertAdapterOfFocusSession.upsert(_connection, s)
    }

    /**
     * Emits up to the 100 most recently inserted sessions, newest first by rowid, and emits again
     * after each change to focus_sessions.
     */
    public override fun observeRecent(): Flow<List<FocusSession>> {
        val _sql: String = "SELECT * FROM focus_sessions ORDER BY rowid DESC LIMIT 100"
        // createFlow re-runs this block each time the listed table is invalidated; the false
        // argument means the read is not wrapped in a transaction.
        return createFlow(__db, false, arrayOf("focus_sessions")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            // The finally block closes the statement even when a column lookup or row read throws.
            try {
                // Columns are found by name because the query uses SELECT *; getColumnIndexOrThrow
                // throws if the table lacks one, so a renamed column fails here instead of reading
                // the wrong field.
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfTaskId: Int = getColumnIndexOrThrow(_stmt, "taskId")
                val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
                val _columnIndexOfPhase: Int = getColumnIndexOrThrow(_stmt, "phase")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _columnIndexOfPlannedMs: Int = getColumnIndexOrThrow(_stmt, "plannedMs")
                val _columnIndexOfRemainingMs: Int = getColumnIndexOrThrow(_stmt, "remainingMs")
                val _columnIndexOfSegmentElapsed: Int = getColumnIndexOrThrow(_stmt, "segmentElapsed")
                val _columnIndexOfBoot: Int = getColumnIndexOrThrow(_stmt, "boot")
                // startedAt is read with no null check, matching the non-null bindLong used when
                // it is written.
                val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
                val _columnIndexOfEndedAt: Int = getColumnIndexOrThrow(_stmt, "endedAt")
                val _columnIndexOfRestMinutes: Int = getColumnIndexOrThrow(_stmt, "restMinutes")
                val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
                val _columnIndexOfCompanionName: Int = getColumnIndexOrThrow(_stmt, "companionName")
                val _columnIndexOfStartReplyStatus: Int = getColumnIndexOrThrow(_stmt, "startReplyStatus")
                val _columnIndexOfStartReply: Int = getColumnIndexOrThrow(_stmt, "startReply")
                val _columnIndexOfEndReplyStatus: Int = getColumnIndexOrThrow(_stmt, "endReplyStatus")
                val _columnIndexOfEndReply: Int = getColumnIndexOrThrow(_stmt, "endReply")
                // An empty table yields an empty list, not null.
                val _result: MutableList<FocusSession> = mutableListOf()
                // step returns true while a row is available; each pass builds one FocusSession.
                while (_stmt.step()) {
                    val _item: FocusSession
                    val _tmpId: String
                    // id, title, phase and status are always bound as non-null text on the write
                    // side, so getText is used directly.
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    // isNull is checked before getLong because SQLite reads NULL as 0 through an
                    // integer getter, which would turn a missing taskId into 0.
                    val _tmpTaskId: Long?
                    if (_stmt.isNull(_columnIndexOfTaskId)) {
                        _tmpTaskId = null
                    } else {
                        _tmpTaskId = _stmt.getLong(_columnIndexOfTaskId)
                    }
                    val _tmpTitle: String
                    _tmpTitle = _stmt.getText(_columnIndexOfTitle)
                    val _tmpPhase: String
                    _tmpPhase = _stmt.getText(_columnIndexOfPhase)
                    val _tmpStatus: String
                    _tmpStatus = _stmt.getText(_columnIndexOfStatus)
                    val _tmpPlannedMs: Long
                    _tmpPlannedMs = _stmt.getLong(_columnIndexOfPlannedMs)
                    val _tmpRemainingMs: Long
                    _tmpRemainingMs = _stmt.getLong(_columnIndexOfRemainingMs)
                    val _tmpSegmentElapsed: Long
                    _tmpSegmentElapsed = _stmt.getLong(_columnIndexOfSegmentElapsed)
                    val _tmpBoot: Int
                    // Stored as a Long and narrowed back to the entity's Int type.
                    _tmpBoot = _stmt.getLong(_columnIndexOfBoot).toInt()
                    val _tmpStartedAt: Long
                    _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
                    // endedAt and companionId are nullable and follow the same isNull-then-read
                    // pattern as taskId.
                    val _tmpEndedAt: Long?
                    if (_stmt.isNull(_columnIndexOfEndedAt)) {
                        _tmpEndedAt = null
                    } else {
                        _tmpEndedAt = _stmt.getLong(_columnIndexOfEndedAt)
                    }
                    val _tmpRestMinutes: Int
                    _tmpRestMinutes = _stmt.getLong(_columnIndexOfRestMinutes).toInt()
                    val _tmpCompanionId: Long?
                    if (_stmt.isNull(_columnIndexOfCompanionId)) {
                        _tmpCompanionId = null
                    } else {
                        _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
                    }
                    val _tmpCompanionName: String
                    _tmpCompanionName = _stmt.getText(_columnIndexOfCompanionName)
                    val _tmpStartReplyStatus: String
                    _tmpStartReplyStatus = _stmt.getText(_columnIndexOfStartReplyStatus)
                    // The reply texts may be null even when their status columns hold a value,
                    // because startReply and endReply store a null text as SQL NULL.
                    val _tmpStartReply: String?
                    if (_stmt.isNull(_columnIndexOfStartReply)) {
                        _tmpStartReply = null
                    } else {
                        _tmpStartReply = _stmt.getText(_columnIndexOfStartReply)
                    }
                    val _tmpEndReplyStatus: String
                    _tmpEndReplyStatus = _stmt.getText(_columnIndexOfEndReplyStatus)
                    val _tmpEndReply: String?
                    if (_stmt.isNull(_columnIndexOfEndReply)) {
                        _tmpEndReply = null
                    } else {
                        _tmpEndReply = _stmt.getText(_columnIndexOfEndReply)
                    }
                    // Values are passed to the FocusSession constructor by position, so this order
                    // must match its parameter order.
                    _item =
                        FocusSession(_tmpId, _tmpTaskId, _tmpTitle, _tmpPhase, _tmpStatus, _tmpPlannedMs, _tmpRemainingMs, _tmpSegmentElapsed, _tmpBoot, _tmpStartedAt, _tmpEndedAt, _tmpRestMinutes, _tmpCompanionId, _tmpCompanionName, _tmpStartReplyStatus, _tmpStartReply, _tmpEndReplyStatus, _tmpEndReply)
                    _result.add(_item)
                }
                // This list is the value the Flow emits for this run of the query.
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Emits the session whose status is 'running' or 'paused', or null when none is, and re-emits
     * after each change to focus_sessions.
     */
    public override fun observeActive(): Flow<FocusSession?> {
        // LIMIT 1 with no ORDER BY: if several rows match, only one is emitted and SQLite decides
        // which.
        val _sql: String = "SELECT * FROM focus_sessions WHERE status IN ('running','paused') LIMIT 1"
        // Any write to focus_sessions, even to a row that is not active, triggers a re-query here.
        return createFlow(__db, false, arrayOf("focus_sessions")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfTaskId: Int = getColumnIndexOrThrow(_stmt, "taskId")
                val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
                val _columnIndexOfPhase: Int = getColumnIndexOrThrow(_stmt, "phase")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _columnIndexOfPlannedMs: Int = getColumnIndexOrThrow(_stmt, "plannedMs")
                val _columnIndexOfRemainingMs: Int = getColumnIndexOrThrow(_stmt, "remainingMs")
                val _columnIndexOfSegmentElapsed: Int = getColumnIndexOrThrow(_stmt, "segmentElapsed")
                val _columnIndexOfBoot: Int = getColumnIndexOrThrow(_stmt, "boot")
                val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
                val _columnIndexOfEndedAt: Int = getColumnIndexOrThrow(_stmt, "endedAt")
                val _columnIndexOfRestMinutes: Int = getColumnIndexOrThrow(_stmt, "restMinutes")
                val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
                val _columnIndexOfCompanionName: Int = getColumnIndexOrThrow(_stmt, "companionName")
                val _columnIndexOfStartReplyStatus: Int = getColumnIndexOrThrow(_stmt, "startReplyStatus")
                val _columnIndexOfStartReply: Int = getColumnIndexOrThrow(_stmt, "startReply")
                val _columnIndexOfEndReplyStatus: Int = getColumnIndexOrThrow(_stmt, "endReplyStatus")
                val _columnIndexOfEndReply: Int = getColumnIndexOrThrow(_stmt, "endReply")
                // Only the first row is read, so a single step is enough.
                val _result: FocusSession?
                if (_stmt.step()) {
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpTaskId: Long?
                    if (_stmt.isNull(_columnIndexOfTaskId)) {
                        _tmpTaskId = null
                    } else {
                        _tmpTaskId = _stmt.getLong(_columnIndexOfTaskId)
                    }
                    val _tmpTitle: String
                    _tmpTitle = _stmt.getText(_columnIndexOfTitle)
                    val _tmpPhase: String
                    _tmpPhase = _stmt.getText(_columnIndexOfPhase)
                    val _tmpStatus: String
                    _tmpStatus = _stmt.getText(_columnIndexOfStatus)
                    val _tmpPlannedMs: Long
                    _tmpPlannedMs = _stmt.getLong(_columnIndexOfPlannedMs)
                    val _tmpRemainingMs: Long
                    _tmpRemainingMs = _stmt.getLong(_columnIndexOfRemainingMs)
                    val _tmpSegmentElapsed: Long
                    _tmpSegmentElapsed = _stmt.getLong(_columnIndexOfSegmentElapsed)
                    val _tmpBoot: Int
                    _tmpBoot = _stmt.getLong(_columnIndexOfBoot).toInt()
                    val _tmpStartedAt: Long
                    _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
                    val _tmpEndedAt: Long?
                    if (_stmt.isNull(_columnIndexOfEndedAt)) {
                        _tmpEndedAt = null
                    } else {
                        _tmpEndedAt = _stmt.getLong(_columnIndexOfEndedAt)
                    }
                    val _tmpRestMinutes: Int
                    _tmpRestMinutes = _stmt.getLong(_columnIndexOfRestMinutes).toInt()
                    val _tmpCompanionId: Long?
                    if (_stmt.isNull(_columnIndexOfCompanionId)) {
                        _tmpCompanionId = null
                    } else {
                        _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
                    }
                    val _tmpCompanionName: String
                    _tmpCompanionName = _stmt.getText(_columnIndexOfCompanionName)
                    val _tmpStartReplyStatus: String
                    _tmpStartReplyStatus = _stmt.getText(_columnIndexOfStartReplyStatus)
                    val _tmpStartReply: String?
                    if (_stmt.isNull(_columnIndexOfStartReply)) {
                        _tmpStartReply = null
                    } else {
                        _tmpStartReply = _stmt.getText(_columnIndexOfStartReply)
                    }
                    val _tmpEndReplyStatus: String
                    _tmpEndReplyStatus = _stmt.getText(_columnIndexOfEndReplyStatus)
                    val _tmpEndReply: String?
                    if (_stmt.isNull(_columnIndexOfEndReply)) {
                        _tmpEndReply = null
                    } else {
                        _tmpEndReply = _stmt.getText(_columnIndexOfEndReply)
                    }
                    _result =
                        FocusSession(_tmpId, _tmpTaskId, _tmpTitle, _tmpPhase, _tmpStatus, _tmpPlannedMs, _tmpRemainingMs, _tmpSegmentElapsed, _tmpBoot, _tmpStartedAt, _tmpEndedAt, _tmpRestMinutes, _tmpCompanionId, _tmpCompanionName, _tmpStartReplyStatus, _tmpStartReply, _tmpEndReplyStatus, _tmpEndReply)
                } else {
                    _result = null
                }
                // Emits null when no row is running or paused.
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * One-shot form of observeActive using the same query and mapping.
     */
    public override suspend fun active(): FocusSession? {
        val _sql: String = "SELECT * FROM focus_sessions WHERE status IN ('running','paused') LIMIT 1"
        // The true and false arguments ask for a read-only connection with no transaction.
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfTaskId: Int = getColumnIndexOrThrow(_stmt, "taskId")
                val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
                val _columnIndexOfPhase: Int = getColumnIndexOrThrow(_stmt, "phase")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _columnIndexOfPlannedMs: Int = getColumnIndexOrThrow(_stmt, "plannedMs")
                val _columnIndexOfRemainingMs: Int = getColumnIndexOrThrow(_stmt, "remainingMs")
                val _columnIndexOfSegmentElapsed: Int = getColumnIndexOrThrow(_stmt, "segmentElapsed")
                val _columnIndexOfBoot: Int = getColumnIndexOrThrow(_stmt, "boot")
                val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
                val _columnIndexOfEndedAt: Int = getColumnIndexOrThrow(_stmt, "endedAt")
                val _columnIndexOfRestMinutes: Int = getColumnIndexOrThrow(_stmt, "restMinutes")
                val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
                val _columnIndexOfCompanionName: Int = getColumnIndexOrThrow(_stmt, "companionName")
                val _columnIndexOfStartReplyStatus: Int = getColumnIndexOrThrow(_stmt, "startReplyStatus")
                val _columnIndexOfStartReply: Int = getColumnIndexOrThrow(_stmt, "startReply")
                val _columnIndexOfEndReplyStatus: Int = getColumnIndexOrThrow(_stmt, "endReplyStatus")
                val _columnIndexOfEndReply: Int = getColumnIndexOrThrow(_stmt, "endReply")
                val _result: FocusSession?
                if (_stmt.step()) {
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpTaskId: Long?
                    if (_stmt.isNull(_columnIndexOfTaskId)) {
                        _tmpTaskId = null
                    } else {
                        _tmpTaskId = _stmt.getLong(_columnIndexOfTaskId)
                    }
                    val _tmpTitle: String
                    _tmpTitle = _stmt.getText(_columnIndexOfTitle)
                    val _tmpPhase: String
                    _tmpPhase = _stmt.getText(_columnIndexOfPhase)
                    val _tmpStatus: String
                    _tmpStatus = _stmt.getText(_columnIndexOfStatus)
                    val _tmpPlannedMs: Long
                    _tmpPlannedMs = _stmt.getLong(_columnIndexOfPlannedMs)
                    val _tmpRemainingMs: Long
                    _tmpRemainingMs = _stmt.getLong(_columnIndexOfRemainingMs)
                    val _tmpSegmentElapsed: Long
                    _tmpSegmentElapsed = _stmt.getLong(_columnIndexOfSegmentElapsed)
                    val _tmpBoot: Int
                    _tmpBoot = _stmt.getLong(_columnIndexOfBoot).toInt()
                    val _tmpStartedAt: Long
                    _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
                    val _tmpEndedAt: Long?
                    if (_stmt.isNull(_columnIndexOfEndedAt)) {
                        _tmpEndedAt = null
                    } else {
                        _tmpEndedAt = _stmt.getLong(_columnIndexOfEndedAt)
                    }
                    val _tmpRestMinutes: Int
                    _tmpRestMinutes = _stmt.getLong(_columnIndexOfRestMinutes).toInt()
                    val _tmpCompanionId: Long?
                    if (_stmt.isNull(_columnIndexOfCompanionId)) {
                        _tmpCompanionId = null
                    } else {
                        _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
                    }
                    val _tmpCompanionName: String
                    _tmpCompanionName = _stmt.getText(_columnIndexOfCompanionName)
                    val _tmpStartReplyStatus: String
                    _tmpStartReplyStatus = _stmt.getText(_columnIndexOfStartReplyStatus)
                    val _tmpStartReply: String?
                    if (_stmt.isNull(_columnIndexOfStartReply)) {
                        _tmpStartReply = null
                    } else {
                        _tmpStartReply = _stmt.getText(_columnIndexOfStartReply)
                    }
                    val _tmpEndReplyStatus: String
                    _tmpEndReplyStatus = _stmt.getText(_columnIndexOfEndReplyStatus)
                    val _tmpEndReply: String?
                    if (_stmt.isNull(_columnIndexOfEndReply)) {
                        _tmpEndReply = null
                    } else {
                        _tmpEndReply = _stmt.getText(_columnIndexOfEndReply)
                    }
                    _result =
                        FocusSession(_tmpId, _tmpTaskId, _tmpTitle, _tmpPhase, _tmpStatus, _tmpPlannedMs, _tmpRemainingMs, _tmpSegmentElapsed, _tmpBoot, _tmpStartedAt, _tmpEndedAt, _tmpRestMinutes, _tmpCompanionId, _tmpCompanionName, _tmpStartReplyStatus, _tmpStartReply, _tmpEndReplyStatus, _tmpEndReply)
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
     * Looks up one session by id and returns null when no row has that id.
     */
    public override suspend fun get(id: String): FocusSession? {
        val _sql: String = "SELECT * FROM focus_sessions WHERE id = ?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            // SQLite parameters are 1-based; the single id parameter sits at index 1.
            var _argIndex: Int = 1
            try {
                // The id is bound before the first step so the WHERE clause sees it.
                _stmt.bindText(_argIndex, id)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfTaskId: Int = getColumnIndexOrThrow(_stmt, "taskId")
                val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
                val _columnIndexOfPhase: Int = getColumnIndexOrThrow(_stmt, "phase")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _columnIndexOfPlannedMs: Int = getColumnIndexOrThrow(_stmt, "plannedMs")
                val _columnIndexOfRemainingMs: Int = getColumnIndexOrThrow(_stmt, "remainingMs")
                val _columnIndexOfSegmentElapsed: Int = getColumnIndexOrThrow(_stmt, "segmentElapsed")
                val _columnIndexOfBoot: Int = getColumnIndexOrThrow(_stmt, "boot")
                val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
                val _columnIndexOfEndedAt: Int = getColumnIndexOrThrow(_stmt, "endedAt")
                val _columnIndexOfRestMinutes: Int = getColumnIndexOrThrow(_stmt, "restMinutes")
                val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
                val _columnIndexOfCompanionName: Int = getColumnIndexOrThrow(_stmt, "companionName")
                val _columnIndexOfStartReplyStatus: Int = getColumnIndexOrThrow(_stmt, "startReplyStatus")
                val _columnIndexOfStartReply: Int = getColumnIndexOrThrow(_stmt, "startReply")
                val _columnIndexOfEndReplyStatus: Int = getColumnIndexOrThrow(_stmt, "endReplyStatus")
                val _columnIndexOfEndReply: Int = getColumnIndexOrThrow(_stmt, "endReply")
                // At most the first matching row is mapped.
                val _result: FocusSession?
                if (_stmt.step()) {
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpTaskId: Long?
                    if (_stmt.isNull(_columnIndexOfTaskId)) {
                        _tmpTaskId = null
                    } else {
                        _tmpTaskId = _stmt.getLong(_columnIndexOfTaskId)
                    }
                    val _tmpTitle: String
                    _tmpTitle = _stmt.getText(_columnIndexOfTitle)
                    val _tmpPhase: String
                    _tmpPhase = _stmt.getText(_columnIndexOfPhase)
                    val _tmpStatus: String
                    _tmpStatus = _stmt.getText(_columnIndexOfStatus)
                    val _tmpPlannedMs: Long
                    _tmpPlannedMs = _stmt.getLong(_columnIndexOfPlannedMs)
                    val _tmpRemainingMs: Long
                    _tmpRemainingMs = _stmt.getLong(_columnIndexOfRemainingMs)
                    val _tmpSegmentElapsed: Long
                    _tmpSegmentElapsed = _stmt.getLong(_columnIndexOfSegmentElapsed)
                    val _tmpBoot: Int
                    _tmpBoot = _stmt.getLong(_columnIndexOfBoot).toInt()
                    val _tmpStartedAt: Long
                    _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
                    val _tmpEndedAt: Long?
                    if (_stmt.isNull(_columnIndexOfEndedAt)) {
                        _tmpEndedAt = null
                    } else {
                        _tmpEndedAt = _stmt.getLong(_columnIndexOfEndedAt)
                    }
                    val _tmpRestMinutes: Int
                    _tmpRestMinutes = _stmt.getLong(_columnIndexOfRestMinutes).toInt()
                    val _tmpCompanionId: Long?
                    if (_stmt.isNull(_columnIndexOfCompanionId)) {
                        _tmpCompanionId = null
                    } else {
                        _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
                    }
                    val _tmpCompanionName: String
                    _tmpCompanionName = _stmt.getText(_columnIndexOfCompanionName)
                    val _tmpStartReplyStatus: String
                    _tmpStartReplyStatus = _stmt.getText(_columnIndexOfStartReplyStatus)
                    val _tmpStartReply: String?
                    if (_stmt.isNull(_columnIndexOfStartReply)) {
                        _tmpStartReply = null
                    } else {
                        _tmpStartReply = _stmt.getText(_columnIndexOfStartReply)
                    }
                    val _tmpEndReplyStatus: String
                    _tmpEndReplyStatus = _stmt.getText(_columnIndexOfEndReplyStatus)
                    val _tmpEndReply: String?
                    if (_stmt.isNull(_columnIndexOfEndReply)) {
                        _tmpEndReply = null
                    } else {
                        _tmpEndReply = _stmt.getText(_columnIndexOfEndReply)
                    }
                    _result =
                        FocusSession(_tmpId, _tmpTaskId, _tmpTitle, _tmpPhase, _tmpStatus, _tmpPlannedMs, _tmpRemainingMs, _tmpSegmentElapsed, _tmpBoot, _tmpStartedAt, _tmpEndedAt, _tmpRestMinutes, _tmpCompanionId, _tmpCompanionName, _tmpStartReplyStatus, _tmpStartReply, _tmpEndReplyStatus, _tmpEndReply)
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
     * Returns every session in insertion order, oldest first, with no row limit, unlike
     * observeRecent.
     */
    public override suspend fun all(): List<FocusSession> {
        val _sql: String = "SELECT * FROM focus_sessions ORDER BY rowid"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfTaskId: Int = getColumnIndexOrThrow(_stmt, "taskId")
                val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
                val _columnIndexOfPhase: Int = getColumnIndexOrThrow(_stmt, "phase")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _columnIndexOfPlannedMs: Int = getColumnIndexOrThrow(_stmt, "plannedMs")
                val _columnIndexOfRemainingMs: Int = getColumnIndexOrThrow(_stmt, "remainingMs")
                val _columnIndexOfSegmentElapsed: Int = getColumnIndexOrThrow(_stmt, "segmentElapsed")
                val _columnIndexOfBoot: Int = getColumnIndexOrThrow(_stmt, "boot")
                val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
                val _columnIndexOfEndedAt: Int = getColumnIndexOrThrow(_stmt, "endedAt")
                val _columnIndexOfRestMinutes: Int = getColumnIndexOrThrow(_stmt, "restMinutes")
                val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
                val _columnIndexOfCompanionName: Int = getColumnIndexOrThrow(_stmt, "companionName")
                val _columnIndexOfStartReplyStatus: Int = getColumnIndexOrThrow(_stmt, "startReplyStatus")
                val _columnIndexOfStartReply: Int = getColumnIndexOrThrow(_stmt, "startReply")
                val _columnIndexOfEndReplyStatus: Int = getColumnIndexOrThrow(_stmt, "endReplyStatus")
                val _columnIndexOfEndReply: Int = getColumnIndexOrThrow(_stmt, "endReply")
                // The rows are collected into a mutable list; with no rows the caller gets an
                // empty list.
                val _result: MutableList<FocusSession> = mutableListOf()
                while (_stmt.step()) {
                    val _item: FocusSession
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpTaskId: Long?
                    if (_stmt.isNull(_columnIndexOfTaskId)) {
                        _tmpTaskId = null
                    } else {
                        _tmpTaskId = _stmt.getLong(_columnIndexOfTaskId)
                    }
                    val _tmpTitle: String
                    _tmpTitle = _stmt.getText(_columnIndexOfTitle)
                    val _tmpPhase: String
                    _tmpPhase = _stmt.getText(_columnIndexOfPhase)
                    val _tmpStatus: String
                    _tmpStatus = _stmt.getText(_columnIndexOfStatus)
                    val _tmpPlannedMs: Long
                    _tmpPlannedMs = _stmt.getLong(_columnIndexOfPlannedMs)
                    val _tmpRemainingMs: Long
                    _tmpRemainingMs = _stmt.getLong(_columnIndexOfRemainingMs)
                    val _tmpSegmentElapsed: Long
                    _tmpSegmentElapsed = _stmt.getLong(_columnIndexOfSegmentElapsed)
                    val _tmpBoot: Int
                    _tmpBoot = _stmt.getLong(_columnIndexOfBoot).toInt()
                    val _tmpStartedAt: Long
                    _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
                    val _tmpEndedAt: Long?
                    if (_stmt.isNull(_columnIndexOfEndedAt)) {
                        _tmpEndedAt = null
                    } else {
                        _tmpEndedAt = _stmt.getLong(_columnIndexOfEndedAt)
                    }
                    val _tmpRestMinutes: Int
                    _tmpRestMinutes = _stmt.getLong(_columnIndexOfRestMinutes).toInt()
                    val _tmpCompanionId: Long?
                    if (_stmt.isNull(_columnIndexOfCompanionId)) {
                        _tmpCompanionId = null
                    } else {
                        _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
                    }
                    val _tmpCompanionName: String
                    _tmpCompanionName = _stmt.getText(_columnIndexOfCompanionName)
                    val _tmpStartReplyStatus: String
                    _tmpStartReplyStatus = _stmt.getText(_columnIndexOfStartReplyStatus)
                    val _tmpStartReply: String?
                    if (_stmt.isNull(_columnIndexOfStartReply)) {
                        _tmpStartReply = null
                    } else {
                        _tmpStartReply = _stmt.getText(_columnIndexOfStartReply)
                    }
                    val _tmpEndReplyStatus: String
                    _tmpEndReplyStatus = _stmt.getText(_columnIndexOfEndReplyStatus)
                    val _tmpEndReply: String?
                    if (_stmt.isNull(_columnIndexOfEndReply)) {
                        _tmpEndReply = null
                    } else {
                        _tmpEndReply = _stmt.getText(_columnIndexOfEndReply)
                    }
                    _item =
                        FocusSession(_tmpId, _tmpTaskId, _tmpTitle, _tmpPhase, _tmpStatus, _tmpPlannedMs, _tmpRemainingMs, _tmpSegmentElapsed, _tmpBoot, _tmpStartedAt, _tmpEndedAt, _tmpRestMinutes, _tmpCompanionId, _tmpCompanionName, _tmpStartReplyStatus, _tmpStartReply, _tmpEndReplyStatus, _tmpEndReply)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Deletes finished sessions only: rows whose status is 'running' or 'paused' are kept, so the
     * current session survives a history wipe.
     */
    public override suspend fun clearHistory(): Unit = performSuspending(__db, false, true) { _connection ->
        val _sql: String = "DELETE FROM focus_sessions WHERE status NOT IN ('running','paused')"
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
            // A single step runs the DELETE; it returns no rows, so its result is ignored.
            _stmt.step()
        } finally {
            _stmt.close()
        }
    }

    /**
     * Deletes every row, active ones included, after which observeActive emits null and
     * observeRecent an empty list.
     */
    public override suspend fun clear(): Unit = performSuspending(__db, false, true) { _connection ->
        val _sql: String = "DELETE FROM focus_sessions"
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
            _stmt.step()
        } finally {
            _stmt.close()
        }
    }

    /**
     * Compare-and-set on the start reply: writes state and text only if the row's startReplyStatus
     * still equals expected, and returns the number of rows changed, so 0 means the id is unknown
     * or the status has already moved on. For example, once recoverStartReplies has turned
     * 'running' into 'failed', a call with expected 'running' matches nothing and returns 0.
     */
    public override suspend fun startReply(
        id: String,
        expected: String,
        state: String,
        text: String?,
    ): Int = performSuspending(__db, false, true) { _connection ->
        val _sql: String = "UPDATE focus_sessions SET startReplyStatus=?, startReply=? WHERE id=? AND startReplyStatus=?"
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        // _argIndex follows the 1-based parameter order of the SQL: state, text, id, then
        // expected.
        var _argIndex: Int = 1
        try {
            _stmt.bindText(_argIndex, state)
            _argIndex = 2
            // A null text clears the stored reply by binding SQL NULL.
            if (text == null) {
                _stmt.bindNull(_argIndex)
            } else {
                _stmt.bindText(_argIndex, text)
            }
            _argIndex = 3
            // id and expected fill the WHERE clause; both must match for the row to change.
            _stmt.bindText(_argIndex, id)
            _argIndex = 4
            _stmt.bindText(_argIndex, expected)
            // step runs the UPDATE; its own return value is not used, and the change count is read
            // next.
            _stmt.step()
            // getTotalChangedRows reads SQLite's change count for the most recent statement on
            // this connection, which is this UPDATE.
            getTotalChangedRows(_connection)
        } finally {
            _stmt.close()
        }
    }

    /**
     * Same compare-and-set as startReply, applied to endReplyStatus and endReply; the start reply
     * columns are left untouched.
     */
    public override suspend fun endReply(
        id: String,
        expected: String,
        state: String,
        text: String?,
    ): Int = performSuspending(__db, false, true) { _connection ->
        val _sql: String = "UPDATE focus_sessions SET endReplyStatus=?, endReply=? WHERE id=? AND endReplyStatus=?"
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        var _argIndex: Int = 1
        try {
            _stmt.bindText(_argIndex, state)
            _argIndex = 2
            if (text == null) {
                _stmt.bindNull(_argIndex)
            } else {
                _stmt.bindText(_argIndex, text)
            }
            _argIndex = 3
            _stmt.bindText(_argIndex, id)
            _argIndex = 4
            _stmt.bindText(_argIndex, expected)
            _stmt.step()
            getTotalChangedRows(_connection)
        } finally {
            _stmt.close()
        }
    }

    /**
     * Marks every start reply still in 'running' as 'failed', across all rows, in one statement,
     * and returns no count; afterwards any startReply call that expects 'running' returns 0.
     */
    public override suspend fun recoverStartReplies(): Unit = performSuspending(__db, false, true) { _connection ->
        val _sql: String = "UPDATE focus_sessions SET startReplyStatus='failed' WHERE startReplyStatus='running'"
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
            _stmt.step()
        } finally {
            _stmt.close()
        }
    }

    /**
     * Same recovery for end replies; the start reply columns are not touched.
     */
    public override suspend fun recoverEndReplies(): Unit = performSuspending(__db, false, true) { _connection ->
        val _sql: String = "UPDATE focus_sessions SET endReplyStatus='failed' WHERE endReplyStatus='running'"
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
            _stmt.step()
        } finally {
            _stmt.close()
        }
    }

    /**
     * Reports the type converters this DAO relies on. The list is empty because every column maps
     * directly to String, Long or Int.
     */
    public companion object {
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
