/*
 * Keeps a companion's memory rows and a log of changes to them, each public operation running
 * inside one Room transaction. write either applies rows at once through writeRows or records them
 * as a pending suggestion; review records rows for an organizer, and apply, dismiss and undo move
 * a logged change between the states pending, review, applied, rejected and undone. checkBefore
 * makes callers pass the exact stored rows they mean to replace, so a stale copy fails instead of
 * overwriting. forget erases a memory together with every logged change linked to it and blocks
 * its fact hashes from being written back by non-user actors.
 */
package com.ixlavio.cleos.data

import androidx.room.withTransaction
import com.ixlavio.cleos.data.db.AppDatabase
import com.ixlavio.cleos.data.db.MemoryBlockEntity
import com.ixlavio.cleos.data.db.MemoryChangeEntity
import com.ixlavio.cleos.data.db.MemoryEntity

class MemoryStore(
    private val db: AppDatabase,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // A getter, so the DAO is fetched from db on every use rather than held.
    private val log get() = db.memoryChanges()

    // Optimistic check: the owner must exist, ids must be distinct, and each row must be owned by
    // the owner and equal the stored row field by field, so any edit made since the caller read it
    // fails here.
    private suspend fun checkBefore(owner: Long, rows: List<MemoryEntity>) {
        require(db.companions().get(owner) != null) { "这位 TA 已不存在" }
        require(rows.map { it.id }.distinct().size == rows.size && rows.all {
            it.companionId == owner && db.memories().get(it.id) == it
        }) { "记忆已被修改或移除，请重新打开后再操作" }
    }

    private suspend fun writeRows(
        owner: Long,
        before: List<MemoryEntity>,
        after: List<MemoryEntity>,
        actor: String,
    ): List<MemoryEntity> {
        checkBefore(owner, before)
        require(after.all { it.companionId == owner && MemoryRules.valid(it) }) { "记忆内容或时间无效" }
        // Rows with id 0 are new inserts; any other id must be one of the checked before rows.
        require(after.filter { it.id > 0 }.all { row -> before.any { it.id == row.id } }) {
            "不能覆盖未核对的记忆"
        }
        // A user write lifts blocks on its own hashes, which is the only way forgotten content may
        // return; every other actor is checked against the blocks instead.
        if (actor == "user") {
            log.unblock(owner, after.flatMap(MemoryRules::hashes))
        } else {
            require(before.none { it.pinned }) { "钉住的记忆不能自动修改" }
            val blocked = log.blocks(owner).map { it.factHash }.toSet()
            require(after.all { row -> MemoryRules.hashes(row).none { it in blocked } }) {
                "这项内容已被要求遗忘，不能原样自动记回；如需重新记住，请用户手动添加"
            }
            // Live rows this change does not replace; they act as the baseline for the duplicate
            // and capacity checks.
            val unchanged = db.memories().allFor(owner).filter { live -> before.none { it.id == live.id } }
            require(after.all { row ->
                row.id != 0L || unchanged.none {
                    it.kind == row.kind && MemoryRules.normalize(it.name) == MemoryRules.normalize(row.name)
                }
            }) { "同名话题已由另一轮写入，请重新打开已有记忆，不要重复创建" }
            // Per kind, the result may hold at most the larger of 10 and the current count: with 8
            // stored rows, replacing 1 with 4 gives 7 + 4 = 11 and fails.
            require((unchanged + after).groupBy { it.kind }.all { (kind, list) ->
                list.size <= maxOf(10, db.memories().allFor(owner).count { it.kind == kind })
            }) { "这一类记满了，请先整理" }
        }
        // Rows dropped from the change are deleted before the remaining rows are written.
        before.filter { prior -> after.none { it.id == prior.id } }.forEach { db.memories().delete(it.id) }
        return after.map { row ->
            val previous = before.firstOrNull { it.id == row.id }
            // updatedAt always rises past the prior value: clock 1000 with previous 1000 stamps
            // 1001.
            val stamped = row.copy(updatedAt = maxOf(clock(), row.updatedAt, (previous?.updatedAt ?: -1L) + 1))
            // The id returned by insert is copied in, so callers and the log see real ids.
            if (stamped.id == 0L) stamped.copy(id = db.memories().insert(stamped))
            else { db.memories().update(stamped); stamped }
        }
    }

    private suspend fun retain(owner: Long) {
        // Keeps only the first 100 entries forOwner returns and removes the rest.
        val stale = log.forOwner(owner).drop(100).takeIf { it.isNotEmpty() } ?: return
        log.remove(owner, stale.map { it.id })
    }

    suspend fun write(
        owner: Long,
        before: List<MemoryEntity>,
        after: List<MemoryEntity>,
        action: String,
        actor: String,
        reason: String = "",
        pending: Boolean = false,
    ): MemoryChangeEntity = db.withTransaction {
        // One size ceiling per change covers automatic and user writes.
        checkBefore(owner, before)
        // At most 5 rows on each side of a single change.
        require(before.size <= 5 && after.size <= 5 && after.all { it.companionId == owner && MemoryRules.valid(it) })
        if (actor != "user") require(before.none { it.pinned }) { "钉住的记忆不能自动修改" }
        // A pending change writes nothing; its snapshot borrows the prior row's updatedAt, or
        // createdAt for new rows.
        val current = if (pending) {
            after.map { row ->
                row.copy(updatedAt = before.firstOrNull { it.id == row.id }?.updatedAt ?: row.createdAt)
            }
        } else writeRows(owner, before, after, actor)
        val change = MemoryChangeEntity(
            companionId = owner,
            action = action,
            actor = actor,
            state = if (pending) "pending" else "applied",
            reason = reason.take(500),
            beforeRows = MemoryRules.encode(before),
            afterRows = MemoryRules.encode(current),
            createdAt = clock(),
        )
        // Equal state, action and snapshots count as a duplicate, but only a pending one is
        // reused; applied changes are always logged.
        val duplicate = log.forOwner(owner).firstOrNull {
            it.state == change.state && it.beforeRows == change.beforeRows &&
                it.afterRows == change.afterRows && it.action == change.action
        }
        if (pending && duplicate != null) return@withTransaction duplicate
        val saved = change.copy(id = log.insert(change))
        retain(owner)
        saved
    }

    suspend fun review(owner: Long, rows: List<MemoryEntity>, reason: String): MemoryChangeEntity =
        db.withTransaction {
            checkBefore(owner, rows)
            val change = MemoryChangeEntity(
                companionId = owner,
                action = "review",
                actor = "organizer",
                state = "review",
                reason = reason.take(500),
                beforeRows = MemoryRules.encode(rows),
                createdAt = clock(),
            )
            // A review with the same rows and reason is returned instead of logged twice.
            log.forOwner(owner).firstOrNull {
                it.state == "review" && it.beforeRows == change.beforeRows && it.reason == change.reason
            }?.let { return@withTransaction it }
            val saved = change.copy(id = log.insert(change))
            retain(owner)
            saved
        }

    suspend fun apply(owner: Long, id: Long): Unit = db.withTransaction {
        val change = requireNotNull(log.get(owner, id)) { "这条建议已移除" }
        require(change.state == "pending") { "这条建议已处理" }
        // Applying a suggestion never touches pinned rows.
        val before = MemoryRules.decode(change.beforeRows)
        require(before.none { it.pinned }) { "请先手动处理钉住的记忆" }
        // Runs as the user, so it clears blocks, and writeRows rejects the suggestion if its
        // before rows no longer match storage.
        val after = MemoryRules.decode(change.afterRows).map { it.copy(updatedAt = clock()) }
        val currentAfter = writeRows(owner, before, after, "user")
        log.update(change.copy(state = "applied", afterRows = MemoryRules.encode(currentAfter)))
    }

    suspend fun dismiss(owner: Long, id: Long): Unit = db.withTransaction {
        val change = requireNotNull(log.get(owner, id))
        // Only suggestions and reviews can be rejected; applied or undone changes cannot.
        require(change.state == "pending" || change.state == "review")
        log.update(change.copy(state = "rejected"))
    }

    suspend fun undo(owner: Long, id: Long): Unit = db.withTransaction {
        val change = requireNotNull(log.get(owner, id))
        require(change.state == "applied") { "只能撤销已采用的改动" }
        val after = MemoryRules.decode(change.afterRows)
        val before = MemoryRules.decode(change.beforeRows)
        // The rows the change produced must still be stored unchanged, or undo stops.
        checkBefore(owner, after)
        // Rows the change deleted are reinserted under their old ids, so those ids must still be
        // free.
        require(before.filter { prior -> after.none { it.id == prior.id } }.all { db.memories().get(it.id) == null }) {
            "原编号已被占用，未覆盖当前记忆"
        }
        // Rows the change created are removed.
        after.filter { stillCurrent -> before.none { it.id == stillCurrent.id } }
            .forEach { db.memories().delete(it.id) }
        before.forEach { prior ->
            val restored = prior.copy(updatedAt = maxOf(clock(), prior.updatedAt + 1, (after.maxOfOrNull { it.updatedAt } ?: -1L) + 1))
            if (db.memories().get(prior.id) == null) db.memories().insert(restored)
            else db.memories().update(restored)
        }
        // Restored content is the user's choice, so its hashes are unblocked.
        log.unblock(owner, before.flatMap(MemoryRules::hashes))
        log.update(change.copy(state = "undone"))
    }

    suspend fun forget(owner: Long, memory: MemoryEntity): Unit = db.withTransaction {
        checkBefore(owner, listOf(memory))
        val changes = log.forOwner(owner)
        val rows = mutableSetOf(memory.id)
        val facts = MemoryRules.hashes(memory).toMutableSet()
        val purge = mutableListOf<MemoryChangeEntity>()
        var changed = true
        // Repeats until no new change matches, following chains of changes linked by shared ids or
        // fact hashes.
        while (changed) {
            changed = false
            changes.filterNot { it in purge }.forEach { change ->
                val touched = MemoryRules.decode(change.beforeRows) + MemoryRules.decode(change.afterRows)
                if (touched.any { it.id in rows || MemoryRules.hashes(it).any { hash -> hash in facts } }) {
                    purge += change
                    // Id 0 marks an unsaved row and is never tracked.
                    rows += touched.map { it.id }.filter { it != 0L }
                    facts += touched.flatMap(MemoryRules::hashes)
                    changed = true
                }
            }
        }
        val touchedRows = listOf(memory) + purge.flatMap {
            MemoryRules.decode(it.beforeRows) + MemoryRules.decode(it.afterRows)
        }
        log.block(touchedRows.flatMap(MemoryRules::hashes).distinct().map {
            MemoryBlockEntity(owner, it, clock())
        })
        // Erase derivative snapshots before removing their source memory.
        log.remove(owner, purge.map { it.id })
        db.memories().delete(memory.id)
    }
}
