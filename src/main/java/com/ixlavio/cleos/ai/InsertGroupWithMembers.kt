/*
 * Creates a group chat and its member rows inside one Room transaction, after confirming that
 * every chosen companion still exists in the database. The saved flag becomes true only after the
 * transaction returns the new group id, so a failure leaves it untouched.
 */
package com.ixlavio.cleos.ai

import androidx.room.withTransaction

import com.ixlavio.cleos.data.db.ChatGroupEntity
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.data.db.GroupMemberEntity

import kotlin.jvm.internal.Ref

internal suspend fun GroupChatRepository.insertGroupWithMembers(
    saved: Ref.BooleanRef,
    tas: List<CompanionEntity>,
    title: String,
    avatars: List<String?>,
): Long = db.withTransaction {
    // 每位 TA 在建群时都必须仍然存在。
    tas.forEach { ta -> checkNotNull(db.companions().get(ta.id)) { "有一位 TA 已不存在" } }
    val now = System.currentTimeMillis()
    val id = dao.insertGroup(
        ChatGroupEntity(title = title, createdAt = now, updatedAt = now),
    )
    // Position follows list order, so avatars needs at least as many entries as tas, and a blank
    // name becomes "TA".
    val members = tas.mapIndexed { i, ta ->
        GroupMemberEntity(
            groupId = id,
            companionId = ta.id,
            position = i,
            name = ta.name.ifBlank { "TA" },
            avatar = avatars[i],
            emoji = ta.avatarEmoji,
        )
    }
    dao.insertMembers(members)
    id
}.also { saved.element = true }
