/*
 * Records a batch of newly sent photos on a group reply slot, acting as a suspend function that
 * takes the added images. Inside one Room transaction it checks the companion's stored
 * configuration against the snapshot, validates the combined image list, and writes it. Only after
 * that transaction succeeds does it update the shared sent-photos reference and the delivered-id
 * set.
 */
package com.ixlavio.cleos.ai

import androidx.room.withTransaction
import com.ixlavio.cleos.data.MessageImage
import com.ixlavio.cleos.data.MessageImages
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.data.db.GroupMessageEntity
import com.ixlavio.cleos.data.db.GroupTurnEntity
import kotlin.jvm.internal.Ref

internal class SavePhotosStep(
    private val repository: GroupChatRepository,
    private val sentPhotos: Ref.ObjectRef<List<MessageImage>>,
    private val deliveredIds: MutableSet<String>,
    private val photo: DownloadedPhoto,
    private val target: Long,
    private val ta: CompanionEntity,
    private val slot: GroupMessageEntity,
    private val turn: GroupTurnEntity,
) : suspend (List<MessageImage>) -> Unit {
    override suspend fun invoke(added: List<MessageImage>) {
        repository.db.withTransaction {
            // Abort when the companion is gone or its configuration changed meanwhile.
            repository.db.companions()
                .get(target)
                ?.apply {
                    check(
                        apiBaseUrl == ta.apiBaseUrl &&
                            apiModel == ta.apiModel &&
                            persona == ta.persona &&
                            deepThinking == ta.deepThinking,
                    ) { "TA 的配置改变了，没有发送图片" }
                } ?: error("TA 的配置改变了，没有发送图片")
            // The encoding covers every photo sent so far plus this batch, not just the new
            // images.
            val next = sentPhotos.element + added
            check(GroupPhotoRules.valid(MessageImages.encode(next))) { "图片记录不完整" }
            // Anything but exactly one updated row throws, which rolls the transaction back.
            check(
                repository.dao.saveImages(
                    slot.id,
                    slot.groupId,
                    target,
                    turn.id,
                    requireNotNull(MessageImages.encode(next)),
                ) == 1,
            ) { "这一轮已结束，没有发送图片" }
        }
        // These updates run only after the commit, so any failed check leaves the shared list and
        // the delivered ids as they were.
        sentPhotos.element += added
        deliveredIds += photo.candidate.id
    }
}
