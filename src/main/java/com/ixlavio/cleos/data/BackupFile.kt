package com.ixlavio.cleos.data

import com.ixlavio.cleos.data.db.ChatGroupEntity
import com.ixlavio.cleos.data.db.ChatVersionEntity
import com.ixlavio.cleos.data.db.ChatVersionMessageEntity
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.data.db.ConversationEntity
import com.ixlavio.cleos.data.db.DiaryEntryEntity
import com.ixlavio.cleos.data.db.FavoriteEntity
import com.ixlavio.cleos.data.db.FeedPostEntity
import com.ixlavio.cleos.data.db.GroupMemberEntity
import com.ixlavio.cleos.data.db.GroupMemoryEntity
import com.ixlavio.cleos.data.db.GroupMessageEntity
import com.ixlavio.cleos.data.db.GroupTurnEntity
import com.ixlavio.cleos.data.db.LetterDispatchEntity
import com.ixlavio.cleos.data.db.LetterEntity
import com.ixlavio.cleos.data.db.LoreEntity
import com.ixlavio.cleos.data.db.MemoryBlockEntity
import com.ixlavio.cleos.data.db.MemoryChangeEntity
import com.ixlavio.cleos.data.db.MemoryEntity
import com.ixlavio.cleos.data.db.MessageEntity
import com.ixlavio.cleos.data.db.StickerEntity
import com.ixlavio.cleos.data.db.TodoEntity
import com.ixlavio.cleos.data.db.WorldAlbumLookEntity
import com.ixlavio.cleos.data.db.WorldAlbumPhotoEntity
import com.ixlavio.cleos.data.db.WorldArticleEntity
import com.ixlavio.cleos.data.db.WorldBookmarkEntity
import com.ixlavio.cleos.data.db.WorldJourneyItemEntity
import com.ixlavio.cleos.data.db.WorldJourneyTopicEntity
import com.ixlavio.cleos.data.db.WorldNoteEntity
import com.ixlavio.cleos.data.db.WorldPictureEntity
import com.ixlavio.cleos.data.db.WorldPictureLookEntity
import com.ixlavio.cleos.data.db.WorldSerialChapterEntity
import com.ixlavio.cleos.data.db.WorldSerialEntity
import com.ixlavio.cleos.data.db.WorldShelfEntity
import com.ixlavio.cleos.data.db.WorldWishEntity
import com.ixlavio.cleos.data.db.WorldWritingEntity
import com.ixlavio.cleos.focus.FocusSession
import kotlinx.serialization.Serializable

@Serializable
data class BackupFile(
    val format: String,
    val version: Int,
    val exportedAt: Long,
    val settings: BackupSettings,
    val conversations: List<ConversationEntity>,
    val messages: List<MessageEntity>,
    val diary: List<DiaryEntryEntity>,
    val todos: List<TodoEntity>,
    val focusSessions: List<FocusSession> = emptyList(),
    val companions: List<CompanionEntity> = emptyList(),
    val letters: List<LetterEntity> = emptyList(),
    val letterDispatches: List<LetterDispatchEntity> = emptyList(),
    val memories: List<MemoryEntity> = emptyList(),
    val memoryChanges: List<MemoryChangeEntity> = emptyList(),
    val memoryBlocks: List<MemoryBlockEntity> = emptyList(),
    val stickers: List<StickerEntity> = emptyList(),
    val favorites: List<FavoriteEntity> = emptyList(),
    val lore: List<LoreEntity> = emptyList(),
    val feedPosts: List<FeedPostEntity> = emptyList(),
    val groups: List<ChatGroupEntity> = emptyList(),
    val groupMembers: List<GroupMemberEntity> = emptyList(),
    val groupTurns: List<GroupTurnEntity> = emptyList(),
    val groupMessages: List<GroupMessageEntity> = emptyList(),
    val groupMemories: List<GroupMemoryEntity> = emptyList(),
    val worldArticles: List<WorldArticleEntity> = emptyList(),
    val worldNotes: List<WorldNoteEntity> = emptyList(),
    val worldWritings: List<WorldWritingEntity> = emptyList(),
    val worldSerials: List<WorldSerialEntity> = emptyList(),
    val worldSerialChapters: List<WorldSerialChapterEntity> = emptyList(),
    val worldJourneyTopics: List<WorldJourneyTopicEntity> = emptyList(),
    val worldJourneyItems: List<WorldJourneyItemEntity> = emptyList(),
    val worldWishes: List<WorldWishEntity> = emptyList(),
    val worldBookmarks: List<WorldBookmarkEntity> = emptyList(),
    val worldShelf: List<WorldShelfEntity> = emptyList(),
    val worldPictures: List<WorldPictureEntity> = emptyList(),
    val worldPictureLooks: List<WorldPictureLookEntity> = emptyList(),
    val worldAlbumPhotos: List<WorldAlbumPhotoEntity> = emptyList(),
    val worldAlbumLooks: List<WorldAlbumLookEntity> = emptyList(),
    val chatVersions: List<ChatVersionEntity> = emptyList(),
    val chatVersionMessages: List<ChatVersionMessageEntity> = emptyList(),
) {
    // FORMAT and VERSION are compile-time constants for the code that builds or reads a
    // BackupFile. This class never compares a decoded format or version against them, so nothing
    // here rejects a foreign or newer file.
    companion object {
        const val FORMAT = "cleos-backup"
        /**
         * As a const val, this Int is copied into each class that reads it at compile time, so
         * those classes only see a new value after they are recompiled.
         */
        const val VERSION = 36
    }
}
