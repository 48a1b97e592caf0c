package com.ixlavio.cleos.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class WorldDao_Impl(
  __db: RoomDatabase,
) : WorldDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfWorldArticleEntity: EntityInsertAdapter<WorldArticleEntity>

  private val __updateAdapterOfWorldArticleEntity: EntityDeleteOrUpdateAdapter<WorldArticleEntity>

  private val __insertAdapterOfWorldArticleEntity_REPLACE: EntityInsertAdapter<WorldArticleEntity>

  private val __insertAdapterOfWorldReadingStateEntity_REPLACE: EntityInsertAdapter<WorldReadingStateEntity>

  private val __insertAdapterOfWorldShelfEntity_REPLACE: EntityInsertAdapter<WorldShelfEntity>

  private val __insertAdapterOfWorldPictureEntity_REPLACE: EntityInsertAdapter<WorldPictureEntity>

  private val __insertAdapterOfWorldPictureLookEntity: EntityInsertAdapter<WorldPictureLookEntity>

  private val __insertAdapterOfWorldPictureLookEntity_REPLACE: EntityInsertAdapter<WorldPictureLookEntity>

  private val __insertAdapterOfWorldWritingEntity: EntityInsertAdapter<WorldWritingEntity>

  private val __insertAdapterOfWorldWritingEntity_REPLACE: EntityInsertAdapter<WorldWritingEntity>

  private val __insertAdapterOfWorldWishEntity: EntityInsertAdapter<WorldWishEntity>

  private val __updateAdapterOfWorldWishEntity: EntityDeleteOrUpdateAdapter<WorldWishEntity>

  private val __insertAdapterOfWorldWishEntity_REPLACE: EntityInsertAdapter<WorldWishEntity>

  private val __insertAdapterOfWorldScheduleEntity_REPLACE: EntityInsertAdapter<WorldScheduleEntity>

  private val __insertAdapterOfWorldPictureScheduleEntity_REPLACE: EntityInsertAdapter<WorldPictureScheduleEntity>

  private val __insertAdapterOfWorldWritingScheduleEntity_REPLACE: EntityInsertAdapter<WorldWritingScheduleEntity>

  private val __insertAdapterOfWorldTopicScheduleEntity_REPLACE: EntityInsertAdapter<WorldTopicScheduleEntity>

  private val __insertAdapterOfWorldOutsideScheduleEntity_REPLACE: EntityInsertAdapter<WorldOutsideScheduleEntity>

  private val __insertAdapterOfWorldJourneyTopicEntity: EntityInsertAdapter<WorldJourneyTopicEntity>

  private val __updateAdapterOfWorldJourneyTopicEntity: EntityDeleteOrUpdateAdapter<WorldJourneyTopicEntity>

  private val __insertAdapterOfWorldJourneyTopicEntity_REPLACE: EntityInsertAdapter<WorldJourneyTopicEntity>

  private val __insertAdapterOfWorldJourneyItemEntity_REPLACE: EntityInsertAdapter<WorldJourneyItemEntity>

  private val __insertAdapterOfWorldBookmarkEntity: EntityInsertAdapter<WorldBookmarkEntity>

  private val __updateAdapterOfWorldBookmarkEntity: EntityDeleteOrUpdateAdapter<WorldBookmarkEntity>

  private val __insertAdapterOfWorldBookmarkEntity_REPLACE: EntityInsertAdapter<WorldBookmarkEntity>

  private val __insertAdapterOfWorldNoteEntity: EntityInsertAdapter<WorldNoteEntity>

  private val __insertAdapterOfWorldNoteEntity_REPLACE: EntityInsertAdapter<WorldNoteEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfWorldArticleEntity = object : EntityInsertAdapter<WorldArticleEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `world_articles` (`id`,`companionId`,`title`,`source`,`content`,`fingerprint`,`createdAt`,`readOffset`,`readAt`,`space`,`originUrl`,`published`,`searchQuery`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: WorldArticleEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.companionId)
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.source)
        statement.bindText(5, entity.content)
        statement.bindText(6, entity.fingerprint)
        statement.bindLong(7, entity.createdAt)
        statement.bindLong(8, entity.readOffset.toLong())
        val _tmpReadAt: Long? = entity.readAt
        if (_tmpReadAt == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpReadAt)
        }
        statement.bindText(10, entity.space)
        statement.bindText(11, entity.originUrl)
        statement.bindText(12, entity.published)
        statement.bindText(13, entity.searchQuery)
      }
    }
    this.__updateAdapterOfWorldArticleEntity = object : EntityDeleteOrUpdateAdapter<WorldArticleEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `world_articles` SET `id` = ?,`companionId` = ?,`title` = ?,`source` = ?,`content` = ?,`fingerprint` = ?,`createdAt` = ?,`readOffset` = ?,`readAt` = ?,`space` = ?,`originUrl` = ?,`published` = ?,`searchQuery` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: WorldArticleEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.companionId)
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.source)
        statement.bindText(5, entity.content)
        statement.bindText(6, entity.fingerprint)
        statement.bindLong(7, entity.createdAt)
        statement.bindLong(8, entity.readOffset.toLong())
        val _tmpReadAt: Long? = entity.readAt
        if (_tmpReadAt == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpReadAt)
        }
        statement.bindText(10, entity.space)
        statement.bindText(11, entity.originUrl)
        statement.bindText(12, entity.published)
        statement.bindText(13, entity.searchQuery)
        statement.bindLong(14, entity.id)
      }
    }
    this.__insertAdapterOfWorldArticleEntity_REPLACE = object : EntityInsertAdapter<WorldArticleEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `world_articles` (`id`,`companionId`,`title`,`source`,`content`,`fingerprint`,`createdAt`,`readOffset`,`readAt`,`space`,`originUrl`,`published`,`searchQuery`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: WorldArticleEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.companionId)
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.source)
        statement.bindText(5, entity.content)
        statement.bindText(6, entity.fingerprint)
        statement.bindLong(7, entity.createdAt)
        statement.bindLong(8, entity.readOffset.toLong())
        val _tmpReadAt: Long? = entity.readAt
        if (_tmpReadAt == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpReadAt)
        }
        statement.bindText(10, entity.space)
        statement.bindText(11, entity.originUrl)
        statement.bindText(12, entity.published)
        statement.bindText(13, entity.searchQuery)
      }
    }
    this.__insertAdapterOfWorldReadingStateEntity_REPLACE = object : EntityInsertAdapter<WorldReadingStateEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `world_reading_state` (`companionId`,`day`,`attempts`,`token`,`status`,`failureCode`,`space`,`pictureArticleId`,`albumPhotoId`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: WorldReadingStateEntity) {
        statement.bindLong(1, entity.companionId)
        statement.bindLong(2, entity.day)
        statement.bindLong(3, entity.attempts.toLong())
        val _tmpToken: String? = entity.token
        if (_tmpToken == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpToken)
        }
        statement.bindText(5, entity.status)
        statement.bindText(6, entity.failureCode)
        statement.bindText(7, entity.space)
        val _tmpPictureArticleId: Long? = entity.pictureArticleId
        if (_tmpPictureArticleId == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpPictureArticleId)
        }
        val _tmpAlbumPhotoId: Long? = entity.albumPhotoId
        if (_tmpAlbumPhotoId == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpAlbumPhotoId)
        }
      }
    }
    this.__insertAdapterOfWorldShelfEntity_REPLACE = object : EntityInsertAdapter<WorldShelfEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `world_shelf` (`articleId`,`companionId`,`kind`,`series`,`issue`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: WorldShelfEntity) {
        statement.bindLong(1, entity.articleId)
        statement.bindLong(2, entity.companionId)
        statement.bindText(3, entity.kind)
        statement.bindText(4, entity.series)
        statement.bindText(5, entity.issue)
      }
    }
    this.__insertAdapterOfWorldPictureEntity_REPLACE = object : EntityInsertAdapter<WorldPictureEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `world_pictures` (`articleId`,`companionId`,`fingerprint`,`file`,`width`,`height`,`title`,`author`,`credit`,`description`,`license`,`licenseUrl`,`sourceUrl`,`imageUrl`,`fetchedAt`,`sha256`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: WorldPictureEntity) {
        statement.bindLong(1, entity.articleId)
        statement.bindLong(2, entity.companionId)
        statement.bindText(3, entity.fingerprint)
        statement.bindText(4, entity.file)
        statement.bindLong(5, entity.width.toLong())
        statement.bindLong(6, entity.height.toLong())
        statement.bindText(7, entity.title)
        statement.bindText(8, entity.author)
        statement.bindText(9, entity.credit)
        statement.bindText(10, entity.description)
        statement.bindText(11, entity.license)
        statement.bindText(12, entity.licenseUrl)
        statement.bindText(13, entity.sourceUrl)
        statement.bindText(14, entity.imageUrl)
        statement.bindLong(15, entity.fetchedAt)
        statement.bindText(16, entity.sha256)
      }
    }
    this.__insertAdapterOfWorldPictureLookEntity = object : EntityInsertAdapter<WorldPictureLookEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `world_picture_looks` (`id`,`companionId`,`articleId`,`pictureSha256`,`runId`,`content`,`question`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: WorldPictureLookEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.companionId)
        statement.bindLong(3, entity.articleId)
        statement.bindText(4, entity.pictureSha256)
        statement.bindText(5, entity.runId)
        statement.bindText(6, entity.content)
        statement.bindText(7, entity.question)
        statement.bindLong(8, entity.createdAt)
      }
    }
    this.__insertAdapterOfWorldPictureLookEntity_REPLACE = object : EntityInsertAdapter<WorldPictureLookEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `world_picture_looks` (`id`,`companionId`,`articleId`,`pictureSha256`,`runId`,`content`,`question`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: WorldPictureLookEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.companionId)
        statement.bindLong(3, entity.articleId)
        statement.bindText(4, entity.pictureSha256)
        statement.bindText(5, entity.runId)
        statement.bindText(6, entity.content)
        statement.bindText(7, entity.question)
        statement.bindLong(8, entity.createdAt)
      }
    }
    this.__insertAdapterOfWorldWritingEntity = object : EntityInsertAdapter<WorldWritingEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `world_writings` (`id`,`companionId`,`runId`,`kind`,`title`,`content`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: WorldWritingEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.companionId)
        statement.bindText(3, entity.runId)
        statement.bindText(4, entity.kind)
        statement.bindText(5, entity.title)
        statement.bindText(6, entity.content)
        statement.bindLong(7, entity.createdAt)
      }
    }
    this.__insertAdapterOfWorldWritingEntity_REPLACE = object : EntityInsertAdapter<WorldWritingEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `world_writings` (`id`,`companionId`,`runId`,`kind`,`title`,`content`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: WorldWritingEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.companionId)
        statement.bindText(3, entity.runId)
        statement.bindText(4, entity.kind)
        statement.bindText(5, entity.title)
        statement.bindText(6, entity.content)
        statement.bindLong(7, entity.createdAt)
      }
    }
    this.__insertAdapterOfWorldWishEntity = object : EntityInsertAdapter<WorldWishEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `world_wishes` (`id`,`companionId`,`title`,`author`,`reason`,`identity`,`runId`,`createdAt`,`status`,`handledAt`,`articleId`,`catalogKey`,`catalogTitle`,`catalogAuthor`,`verifiedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: WorldWishEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.companionId)
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.author)
        statement.bindText(5, entity.reason)
        statement.bindText(6, entity.identity)
        statement.bindText(7, entity.runId)
        statement.bindLong(8, entity.createdAt)
        statement.bindText(9, entity.status)
        val _tmpHandledAt: Long? = entity.handledAt
        if (_tmpHandledAt == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpHandledAt)
        }
        val _tmpArticleId: Long? = entity.articleId
        if (_tmpArticleId == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpArticleId)
        }
        statement.bindText(12, entity.catalogKey)
        statement.bindText(13, entity.catalogTitle)
        statement.bindText(14, entity.catalogAuthor)
        val _tmpVerifiedAt: Long? = entity.verifiedAt
        if (_tmpVerifiedAt == null) {
          statement.bindNull(15)
        } else {
          statement.bindLong(15, _tmpVerifiedAt)
        }
      }
    }
    this.__updateAdapterOfWorldWishEntity = object : EntityDeleteOrUpdateAdapter<WorldWishEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `world_wishes` SET `id` = ?,`companionId` = ?,`title` = ?,`author` = ?,`reason` = ?,`identity` = ?,`runId` = ?,`createdAt` = ?,`status` = ?,`handledAt` = ?,`articleId` = ?,`catalogKey` = ?,`catalogTitle` = ?,`catalogAuthor` = ?,`verifiedAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: WorldWishEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.companionId)
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.author)
        statement.bindText(5, entity.reason)
        statement.bindText(6, entity.identity)
        statement.bindText(7, entity.runId)
        statement.bindLong(8, entity.createdAt)
        statement.bindText(9, entity.status)
        val _tmpHandledAt: Long? = entity.handledAt
        if (_tmpHandledAt == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpHandledAt)
        }
        val _tmpArticleId: Long? = entity.articleId
        if (_tmpArticleId == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpArticleId)
        }
        statement.bindText(12, entity.catalogKey)
        statement.bindText(13, entity.catalogTitle)
        statement.bindText(14, entity.catalogAuthor)
        val _tmpVerifiedAt: Long? = entity.verifiedAt
        if (_tmpVerifiedAt == null) {
          statement.bindNull(15)
        } else {
          statement.bindLong(15, _tmpVerifiedAt)
        }
        statement.bindLong(16, entity.id)
      }
    }
    this.__insertAdapterOfWorldWishEntity_REPLACE = object : EntityInsertAdapter<WorldWishEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `world_wishes` (`id`,`companionId`,`title`,`author`,`reason`,`identity`,`runId`,`createdAt`,`status`,`handledAt`,`articleId`,`catalogKey`,`catalogTitle`,`catalogAuthor`,`verifiedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: WorldWishEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.companionId)
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.author)
        statement.bindText(5, entity.reason)
        statement.bindText(6, entity.identity)
        statement.bindText(7, entity.runId)
        statement.bindLong(8, entity.createdAt)
        statement.bindText(9, entity.status)
        val _tmpHandledAt: Long? = entity.handledAt
        if (_tmpHandledAt == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpHandledAt)
        }
        val _tmpArticleId: Long? = entity.articleId
        if (_tmpArticleId == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpArticleId)
        }
        statement.bindText(12, entity.catalogKey)
        statement.bindText(13, entity.catalogTitle)
        statement.bindText(14, entity.catalogAuthor)
        val _tmpVerifiedAt: Long? = entity.verifiedAt
        if (_tmpVerifiedAt == null) {
          statement.bindNull(15)
        } else {
          statement.bindLong(15, _tmpVerifiedAt)
        }
      }
    }
    this.__insertAdapterOfWorldScheduleEntity_REPLACE = object : EntityInsertAdapter<WorldScheduleEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `world_reading_schedules` (`companionId`,`companionCreatedAt`,`revision`,`nextAt`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: WorldScheduleEntity) {
        statement.bindLong(1, entity.companionId)
        statement.bindLong(2, entity.companionCreatedAt)
        statement.bindText(3, entity.revision)
        statement.bindLong(4, entity.nextAt)
      }
    }
    this.__insertAdapterOfWorldPictureScheduleEntity_REPLACE = object : EntityInsertAdapter<WorldPictureScheduleEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `world_picture_schedules` (`companionId`,`companionCreatedAt`,`revision`,`contextHash`,`nextAt`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: WorldPictureScheduleEntity) {
        statement.bindLong(1, entity.companionId)
        statement.bindLong(2, entity.companionCreatedAt)
        statement.bindText(3, entity.revision)
        statement.bindText(4, entity.contextHash)
        statement.bindLong(5, entity.nextAt)
      }
    }
    this.__insertAdapterOfWorldWritingScheduleEntity_REPLACE = object : EntityInsertAdapter<WorldWritingScheduleEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `world_writing_schedules` (`companionId`,`companionCreatedAt`,`revision`,`contextHash`,`nextAt`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: WorldWritingScheduleEntity) {
        statement.bindLong(1, entity.companionId)
        statement.bindLong(2, entity.companionCreatedAt)
        statement.bindText(3, entity.revision)
        statement.bindText(4, entity.contextHash)
        statement.bindLong(5, entity.nextAt)
      }
    }
    this.__insertAdapterOfWorldTopicScheduleEntity_REPLACE = object : EntityInsertAdapter<WorldTopicScheduleEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `world_topic_schedules` (`companionId`,`companionCreatedAt`,`revision`,`nextAt`,`lastQuery`,`lastQueryAt`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: WorldTopicScheduleEntity) {
        statement.bindLong(1, entity.companionId)
        statement.bindLong(2, entity.companionCreatedAt)
        statement.bindText(3, entity.revision)
        statement.bindLong(4, entity.nextAt)
        statement.bindText(5, entity.lastQuery)
        statement.bindLong(6, entity.lastQueryAt)
      }
    }
    this.__insertAdapterOfWorldOutsideScheduleEntity_REPLACE = object : EntityInsertAdapter<WorldOutsideScheduleEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `world_outside_schedules` (`companionId`,`companionCreatedAt`,`sourceId`,`revision`,`nextAt`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: WorldOutsideScheduleEntity) {
        statement.bindLong(1, entity.companionId)
        statement.bindLong(2, entity.companionCreatedAt)
        statement.bindText(3, entity.sourceId)
        statement.bindText(4, entity.revision)
        statement.bindLong(5, entity.nextAt)
      }
    }
    this.__insertAdapterOfWorldJourneyTopicEntity = object : EntityInsertAdapter<WorldJourneyTopicEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `world_journey_topics` (`id`,`companionId`,`title`,`kind`,`createdAt`,`updatedAt`) VALUES (nullif(?, 0),?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: WorldJourneyTopicEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.companionId)
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.kind)
        statement.bindLong(5, entity.createdAt)
        statement.bindLong(6, entity.updatedAt)
      }
    }
    this.__updateAdapterOfWorldJourneyTopicEntity = object : EntityDeleteOrUpdateAdapter<WorldJourneyTopicEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `world_journey_topics` SET `id` = ?,`companionId` = ?,`title` = ?,`kind` = ?,`createdAt` = ?,`updatedAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: WorldJourneyTopicEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.companionId)
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.kind)
        statement.bindLong(5, entity.createdAt)
        statement.bindLong(6, entity.updatedAt)
        statement.bindLong(7, entity.id)
      }
    }
    this.__insertAdapterOfWorldJourneyTopicEntity_REPLACE = object : EntityInsertAdapter<WorldJourneyTopicEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `world_journey_topics` (`id`,`companionId`,`title`,`kind`,`createdAt`,`updatedAt`) VALUES (nullif(?, 0),?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: WorldJourneyTopicEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.companionId)
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.kind)
        statement.bindLong(5, entity.createdAt)
        statement.bindLong(6, entity.updatedAt)
      }
    }
    this.__insertAdapterOfWorldJourneyItemEntity_REPLACE = object : EntityInsertAdapter<WorldJourneyItemEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `world_journey_items` (`topicId`,`articleId`,`companionId`,`position`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: WorldJourneyItemEntity) {
        statement.bindLong(1, entity.topicId)
        statement.bindLong(2, entity.articleId)
        statement.bindLong(3, entity.companionId)
        statement.bindLong(4, entity.position.toLong())
      }
    }
    this.__insertAdapterOfWorldBookmarkEntity = object : EntityInsertAdapter<WorldBookmarkEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `world_bookmarks` (`id`,`companionId`,`articleId`,`fingerprint`,`offset`,`label`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: WorldBookmarkEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.companionId)
        statement.bindLong(3, entity.articleId)
        statement.bindText(4, entity.fingerprint)
        statement.bindLong(5, entity.offset.toLong())
        statement.bindText(6, entity.label)
        statement.bindLong(7, entity.createdAt)
      }
    }
    this.__updateAdapterOfWorldBookmarkEntity = object : EntityDeleteOrUpdateAdapter<WorldBookmarkEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `world_bookmarks` SET `id` = ?,`companionId` = ?,`articleId` = ?,`fingerprint` = ?,`offset` = ?,`label` = ?,`createdAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: WorldBookmarkEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.companionId)
        statement.bindLong(3, entity.articleId)
        statement.bindText(4, entity.fingerprint)
        statement.bindLong(5, entity.offset.toLong())
        statement.bindText(6, entity.label)
        statement.bindLong(7, entity.createdAt)
        statement.bindLong(8, entity.id)
      }
    }
    this.__insertAdapterOfWorldBookmarkEntity_REPLACE = object : EntityInsertAdapter<WorldBookmarkEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `world_bookmarks` (`id`,`companionId`,`articleId`,`fingerprint`,`offset`,`label`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: WorldBookmarkEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.companionId)
        statement.bindLong(3, entity.articleId)
        statement.bindText(4, entity.fingerprint)
        statement.bindLong(5, entity.offset.toLong())
        statement.bindText(6, entity.label)
        statement.bindLong(7, entity.createdAt)
      }
    }
    this.__insertAdapterOfWorldNoteEntity = object : EntityInsertAdapter<WorldNoteEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `world_notes` (`id`,`companionId`,`articleId`,`runId`,`content`,`question`,`quote`,`quoteStart`,`fromOffset`,`toOffset`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: WorldNoteEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.companionId)
        statement.bindLong(3, entity.articleId)
        statement.bindText(4, entity.runId)
        statement.bindText(5, entity.content)
        statement.bindText(6, entity.question)
        statement.bindText(7, entity.quote)
        val _tmpQuoteStart: Int? = entity.quoteStart
        if (_tmpQuoteStart == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpQuoteStart.toLong())
        }
        statement.bindLong(9, entity.fromOffset.toLong())
        statement.bindLong(10, entity.toOffset.toLong())
        statement.bindLong(11, entity.createdAt)
      }
    }
    this.__insertAdapterOfWorldNoteEntity_REPLACE = object : EntityInsertAdapter<WorldNoteEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `world_notes` (`id`,`companionId`,`articleId`,`runId`,`content`,`question`,`quote`,`quoteStart`,`fromOffset`,`toOffset`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: WorldNoteEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.companionId)
        statement.bindLong(3, entity.articleId)
        statement.bindText(4, entity.runId)
        statement.bindText(5, entity.content)
        statement.bindText(6, entity.question)
        statement.bindText(7, entity.quote)
        val _tmpQuoteStart: Int? = entity.quoteStart
        if (_tmpQuoteStart == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpQuoteStart.toLong())
        }
        statement.bindLong(9, entity.fromOffset.toLong())
        statement.bindLong(10, entity.toOffset.toLong())
        statement.bindLong(11, entity.createdAt)
      }
    }
  }

  public override suspend fun add(a: WorldArticleEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfWorldArticleEntity.insertAndReturnId(_connection, a)
    _result
  }

  public override suspend fun update(a: WorldArticleEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfWorldArticleEntity.handle(_connection, a)
  }

  public override fun observeArticles(cid: Long): Flow<List<WorldArticleEntity>> {
    val _sql: String = "SELECT * FROM world_articles WHERE companionId=? ORDER BY createdAt DESC"
    return createFlow(__db, false, arrayOf("world_articles")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, cid)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfFingerprint: Int = getColumnIndexOrThrow(_stmt, "fingerprint")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfReadOffset: Int = getColumnIndexOrThrow(_stmt, "readOffset")
        val _columnIndexOfReadAt: Int = getColumnIndexOrThrow(_stmt, "readAt")
        val _columnIndexOfSpace: Int = getColumnIndexOrThrow(_stmt, "space")
        val _columnIndexOfOriginUrl: Int = getColumnIndexOrThrow(_stmt, "originUrl")
        val _columnIndexOfPublished: Int = getColumnIndexOrThrow(_stmt, "published")
        val _columnIndexOfSearchQuery: Int = getColumnIndexOrThrow(_stmt, "searchQuery")
        val _result: MutableList<WorldArticleEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WorldArticleEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpFingerprint: String
          _tmpFingerprint = _stmt.getText(_columnIndexOfFingerprint)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpReadOffset: Int
          _tmpReadOffset = _stmt.getLong(_columnIndexOfReadOffset).toInt()
          val _tmpReadAt: Long?
          if (_stmt.isNull(_columnIndexOfReadAt)) {
            _tmpReadAt = null
          } else {
            _tmpReadAt = _stmt.getLong(_columnIndexOfReadAt)
          }
          val _tmpSpace: String
          _tmpSpace = _stmt.getText(_columnIndexOfSpace)
          val _tmpOriginUrl: String
          _tmpOriginUrl = _stmt.getText(_columnIndexOfOriginUrl)
          val _tmpPublished: String
          _tmpPublished = _stmt.getText(_columnIndexOfPublished)
          val _tmpSearchQuery: String
          _tmpSearchQuery = _stmt.getText(_columnIndexOfSearchQuery)
          _item = WorldArticleEntity(_tmpId,_tmpCompanionId,_tmpTitle,_tmpSource,_tmpContent,_tmpFingerprint,_tmpCreatedAt,_tmpReadOffset,_tmpReadAt,_tmpSpace,_tmpOriginUrl,_tmpPublished,_tmpSearchQuery)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun articles(cid: Long): List<WorldArticleEntity> {
    val _sql: String = "SELECT * FROM world_articles WHERE companionId=? ORDER BY createdAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, cid)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfFingerprint: Int = getColumnIndexOrThrow(_stmt, "fingerprint")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfReadOffset: Int = getColumnIndexOrThrow(_stmt, "readOffset")
        val _columnIndexOfReadAt: Int = getColumnIndexOrThrow(_stmt, "readAt")
        val _columnIndexOfSpace: Int = getColumnIndexOrThrow(_stmt, "space")
        val _columnIndexOfOriginUrl: Int = getColumnIndexOrThrow(_stmt, "originUrl")
        val _columnIndexOfPublished: Int = getColumnIndexOrThrow(_stmt, "published")
        val _columnIndexOfSearchQuery: Int = getColumnIndexOrThrow(_stmt, "searchQuery")
        val _result: MutableList<WorldArticleEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WorldArticleEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpFingerprint: String
          _tmpFingerprint = _stmt.getText(_columnIndexOfFingerprint)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpReadOffset: Int
          _tmpReadOffset = _stmt.getLong(_columnIndexOfReadOffset).toInt()
          val _tmpReadAt: Long?
          if (_stmt.isNull(_columnIndexOfReadAt)) {
            _tmpReadAt = null
          } else {
            _tmpReadAt = _stmt.getLong(_columnIndexOfReadAt)
          }
          val _tmpSpace: String
          _tmpSpace = _stmt.getText(_columnIndexOfSpace)
          val _tmpOriginUrl: String
          _tmpOriginUrl = _stmt.getText(_columnIndexOfOriginUrl)
          val _tmpPublished: String
          _tmpPublished = _stmt.getText(_columnIndexOfPublished)
          val _tmpSearchQuery: String
          _tmpSearchQuery = _stmt.getText(_columnIndexOfSearchQuery)
          _item = WorldArticleEntity(_tmpId,_tmpCompanionId,_tmpTitle,_tmpSource,_tmpContent,_tmpFingerprint,_tmpCreatedAt,_tmpReadOffset,_tmpReadAt,_tmpSpace,_tmpOriginUrl,_tmpPublished,_tmpSearchQuery)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun article(id: Long): WorldArticleEntity? {
    val _sql: String = "SELECT * FROM world_articles WHERE id=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfFingerprint: Int = getColumnIndexOrThrow(_stmt, "fingerprint")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfReadOffset: Int = getColumnIndexOrThrow(_stmt, "readOffset")
        val _columnIndexOfReadAt: Int = getColumnIndexOrThrow(_stmt, "readAt")
        val _columnIndexOfSpace: Int = getColumnIndexOrThrow(_stmt, "space")
        val _columnIndexOfOriginUrl: Int = getColumnIndexOrThrow(_stmt, "originUrl")
        val _columnIndexOfPublished: Int = getColumnIndexOrThrow(_stmt, "published")
        val _columnIndexOfSearchQuery: Int = getColumnIndexOrThrow(_stmt, "searchQuery")
        val _result: WorldArticleEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpFingerprint: String
          _tmpFingerprint = _stmt.getText(_columnIndexOfFingerprint)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpReadOffset: Int
          _tmpReadOffset = _stmt.getLong(_columnIndexOfReadOffset).toInt()
          val _tmpReadAt: Long?
          if (_stmt.isNull(_columnIndexOfReadAt)) {
            _tmpReadAt = null
          } else {
            _tmpReadAt = _stmt.getLong(_columnIndexOfReadAt)
          }
          val _tmpSpace: String
          _tmpSpace = _stmt.getText(_columnIndexOfSpace)
          val _tmpOriginUrl: String
          _tmpOriginUrl = _stmt.getText(_columnIndexOfOriginUrl)
          val _tmpPublished: String
          _tmpPublished = _stmt.getText(_columnIndexOfPublished)
          val _tmpSearchQuery: String
          _tmpSearchQuery = _stmt.getText(_columnIndexOfSearchQuery)
          _result = WorldArticleEntity(_tmpId,_tmpCompanionId,_tmpTitle,_tmpSource,_tmpContent,_tmpFingerprint,_tmpCreatedAt,_tmpReadOffset,_tmpReadAt,_tmpSpace,_tmpOriginUrl,_tmpPublished,_tmpSearchQuery)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteArticle(id: Long, cid: Long): Unit {
    val _sql: String = "DELETE FROM world_articles WHERE id=? AND companionId=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _argIndex = 2
        _stmt.bindLong(_argIndex, cid)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun allArticles(): List<WorldArticleEntity> {
    val _sql: String = "SELECT * FROM world_articles"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfFingerprint: Int = getColumnIndexOrThrow(_stmt, "fingerprint")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfReadOffset: Int = getColumnIndexOrThrow(_stmt, "readOffset")
        val _columnIndexOfReadAt: Int = getColumnIndexOrThrow(_stmt, "readAt")
        val _columnIndexOfSpace: Int = getColumnIndexOrThrow(_stmt, "space")
        val _columnIndexOfOriginUrl: Int = getColumnIndexOrThrow(_stmt, "originUrl")
        val _columnIndexOfPublished: Int = getColumnIndexOrThrow(_stmt, "published")
        val _columnIndexOfSearchQuery: Int = getColumnIndexOrThrow(_stmt, "searchQuery")
        val _result: MutableList<WorldArticleEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WorldArticleEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpFingerprint: String
          _tmpFingerprint = _stmt.getText(_columnIndexOfFingerprint)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpReadOffset: Int
          _tmpReadOffset = _stmt.getLong(_columnIndexOfReadOffset).toInt()
          val _tmpReadAt: Long?
          if (_stmt.isNull(_columnIndexOfReadAt)) {
            _tmpReadAt = null
          } else {
            _tmpReadAt = _stmt.getLong(_columnIndexOfReadAt)
          }
          val _tmpSpace: String
          _tmpSpace = _stmt.getText(_columnIndexOfSpace)
          val _tmpOriginUrl: String
          _tmpOriginUrl = _stmt.getText(_columnIndexOfOriginUrl)
          val _tmpPublished: String
          _tmpPublished = _stmt.getText(_columnIndexOfPublished)
          val _tmpSearchQuery: String
          _tmpSearchQuery = _stmt.getText(_columnIndexOfSearchQuery)
          _item = WorldArticleEntity(_tmpId,_tmpCompanionId,_tmpTitle,_tmpSource,_tmpContent,_tmpFingerprint,_tmpCreatedAt,_tmpReadOffset,_tmpReadAt,_tmpSpace,_tmpOriginUrl,_tmpPublished,_tmpSearchQuery)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearArticles(): Unit {
    val _sql: String = "DELETE FROM world_articles"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun restoreArticles(items: List<WorldArticleEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWorldArticleEntity_REPLACE.insert(_connection, items)
  }

  public override suspend fun deleteOutside(ids: List<Long>, cid: Long): Int {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM world_articles WHERE companionId=")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND id IN (")
    val _inputSizeIds: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSizeIds)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, cid)
        _argIndex++
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeState(cid: Long): Flow<WorldReadingStateEntity?> {
    val _sql: String = "SELECT * FROM world_reading_state WHERE companionId=?"
    return createFlow(__db, false, arrayOf("world_reading_state")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, cid)
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfToken: Int = getColumnIndexOrThrow(_stmt, "token")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfFailureCode: Int = getColumnIndexOrThrow(_stmt, "failureCode")
        val _columnIndexOfSpace: Int = getColumnIndexOrThrow(_stmt, "space")
        val _columnIndexOfPictureArticleId: Int = getColumnIndexOrThrow(_stmt, "pictureArticleId")
        val _columnIndexOfAlbumPhotoId: Int = getColumnIndexOrThrow(_stmt, "albumPhotoId")
        val _result: WorldReadingStateEntity?
        if (_stmt.step()) {
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpDay: Long
          _tmpDay = _stmt.getLong(_columnIndexOfDay)
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpToken: String?
          if (_stmt.isNull(_columnIndexOfToken)) {
            _tmpToken = null
          } else {
            _tmpToken = _stmt.getText(_columnIndexOfToken)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpFailureCode: String
          _tmpFailureCode = _stmt.getText(_columnIndexOfFailureCode)
          val _tmpSpace: String
          _tmpSpace = _stmt.getText(_columnIndexOfSpace)
          val _tmpPictureArticleId: Long?
          if (_stmt.isNull(_columnIndexOfPictureArticleId)) {
            _tmpPictureArticleId = null
          } else {
            _tmpPictureArticleId = _stmt.getLong(_columnIndexOfPictureArticleId)
          }
          val _tmpAlbumPhotoId: Long?
          if (_stmt.isNull(_columnIndexOfAlbumPhotoId)) {
            _tmpAlbumPhotoId = null
          } else {
            _tmpAlbumPhotoId = _stmt.getLong(_columnIndexOfAlbumPhotoId)
          }
          _result = WorldReadingStateEntity(_tmpCompanionId,_tmpDay,_tmpAttempts,_tmpToken,_tmpStatus,_tmpFailureCode,_tmpSpace,_tmpPictureArticleId,_tmpAlbumPhotoId)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun state(cid: Long): WorldReadingStateEntity? {
    val _sql: String = "SELECT * FROM world_reading_state WHERE companionId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, cid)
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfToken: Int = getColumnIndexOrThrow(_stmt, "token")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfFailureCode: Int = getColumnIndexOrThrow(_stmt, "failureCode")
        val _columnIndexOfSpace: Int = getColumnIndexOrThrow(_stmt, "space")
        val _columnIndexOfPictureArticleId: Int = getColumnIndexOrThrow(_stmt, "pictureArticleId")
        val _columnIndexOfAlbumPhotoId: Int = getColumnIndexOrThrow(_stmt, "albumPhotoId")
        val _result: WorldReadingStateEntity?
        if (_stmt.step()) {
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpDay: Long
          _tmpDay = _stmt.getLong(_columnIndexOfDay)
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpToken: String?
          if (_stmt.isNull(_columnIndexOfToken)) {
            _tmpToken = null
          } else {
            _tmpToken = _stmt.getText(_columnIndexOfToken)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpFailureCode: String
          _tmpFailureCode = _stmt.getText(_columnIndexOfFailureCode)
          val _tmpSpace: String
          _tmpSpace = _stmt.getText(_columnIndexOfSpace)
          val _tmpPictureArticleId: Long?
          if (_stmt.isNull(_columnIndexOfPictureArticleId)) {
            _tmpPictureArticleId = null
          } else {
            _tmpPictureArticleId = _stmt.getLong(_columnIndexOfPictureArticleId)
          }
          val _tmpAlbumPhotoId: Long?
          if (_stmt.isNull(_columnIndexOfAlbumPhotoId)) {
            _tmpAlbumPhotoId = null
          } else {
            _tmpAlbumPhotoId = _stmt.getLong(_columnIndexOfAlbumPhotoId)
          }
          _result = WorldReadingStateEntity(_tmpCompanionId,_tmpDay,_tmpAttempts,_tmpToken,_tmpStatus,_tmpFailureCode,_tmpSpace,_tmpPictureArticleId,_tmpAlbumPhotoId)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun put(s: WorldReadingStateEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWorldReadingStateEntity_REPLACE.insert(_connection, s)
  }

  public override suspend fun clearStates(): Unit {
    val _sql: String = "DELETE FROM world_reading_state"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeShelf(cid: Long): Flow<List<WorldShelfEntity>> {
    val _sql: String = "SELECT * FROM world_shelf WHERE companionId=? ORDER BY articleId DESC"
    return createFlow(__db, false, arrayOf("world_shelf")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, cid)
        val _columnIndexOfArticleId: Int = getColumnIndexOrThrow(_stmt, "articleId")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSeries: Int = getColumnIndexOrThrow(_stmt, "series")
        val _columnIndexOfIssue: Int = getColumnIndexOrThrow(_stmt, "issue")
        val _result: MutableList<WorldShelfEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WorldShelfEntity
          val _tmpArticleId: Long
          _tmpArticleId = _stmt.getLong(_columnIndexOfArticleId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpSeries: String
          _tmpSeries = _stmt.getText(_columnIndexOfSeries)
          val _tmpIssue: String
          _tmpIssue = _stmt.getText(_columnIndexOfIssue)
          _item = WorldShelfEntity(_tmpArticleId,_tmpCompanionId,_tmpKind,_tmpSeries,_tmpIssue)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun shelf(article: Long): WorldShelfEntity? {
    val _sql: String = "SELECT * FROM world_shelf WHERE articleId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, article)
        val _columnIndexOfArticleId: Int = getColumnIndexOrThrow(_stmt, "articleId")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSeries: Int = getColumnIndexOrThrow(_stmt, "series")
        val _columnIndexOfIssue: Int = getColumnIndexOrThrow(_stmt, "issue")
        val _result: WorldShelfEntity?
        if (_stmt.step()) {
          val _tmpArticleId: Long
          _tmpArticleId = _stmt.getLong(_columnIndexOfArticleId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpSeries: String
          _tmpSeries = _stmt.getText(_columnIndexOfSeries)
          val _tmpIssue: String
          _tmpIssue = _stmt.getText(_columnIndexOfIssue)
          _result = WorldShelfEntity(_tmpArticleId,_tmpCompanionId,_tmpKind,_tmpSeries,_tmpIssue)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun allShelf(): List<WorldShelfEntity> {
    val _sql: String = "SELECT * FROM world_shelf"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfArticleId: Int = getColumnIndexOrThrow(_stmt, "articleId")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSeries: Int = getColumnIndexOrThrow(_stmt, "series")
        val _columnIndexOfIssue: Int = getColumnIndexOrThrow(_stmt, "issue")
        val _result: MutableList<WorldShelfEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WorldShelfEntity
          val _tmpArticleId: Long
          _tmpArticleId = _stmt.getLong(_columnIndexOfArticleId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpSeries: String
          _tmpSeries = _stmt.getText(_columnIndexOfSeries)
          val _tmpIssue: String
          _tmpIssue = _stmt.getText(_columnIndexOfIssue)
          _item = WorldShelfEntity(_tmpArticleId,_tmpCompanionId,_tmpKind,_tmpSeries,_tmpIssue)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun put(e: WorldShelfEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWorldShelfEntity_REPLACE.insert(_connection, e)
  }

  public override suspend fun clearShelf(): Unit {
    val _sql: String = "DELETE FROM world_shelf"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun restoreShelf(items: List<WorldShelfEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWorldShelfEntity_REPLACE.insert(_connection, items)
  }

  public override suspend fun deletePicture(article: Long, ownerId: Long): Unit {
    val _sql: String = "DELETE FROM world_pictures WHERE articleId=? AND companionId=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, article)
        _argIndex = 2
        _stmt.bindLong(_argIndex, ownerId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun pictures(ownerId: Long): List<WorldPictureEntity> {
    val _sql: String = "SELECT * FROM world_pictures WHERE companionId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ownerId)
        val _columnIndexOfArticleId: Int = getColumnIndexOrThrow(_stmt, "articleId")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfFingerprint: Int = getColumnIndexOrThrow(_stmt, "fingerprint")
        val _columnIndexOfFile: Int = getColumnIndexOrThrow(_stmt, "file")
        val _columnIndexOfWidth: Int = getColumnIndexOrThrow(_stmt, "width")
        val _columnIndexOfHeight: Int = getColumnIndexOrThrow(_stmt, "height")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAuthor: Int = getColumnIndexOrThrow(_stmt, "author")
        val _columnIndexOfCredit: Int = getColumnIndexOrThrow(_stmt, "credit")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfLicense: Int = getColumnIndexOrThrow(_stmt, "license")
        val _columnIndexOfLicenseUrl: Int = getColumnIndexOrThrow(_stmt, "licenseUrl")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "sourceUrl")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfFetchedAt: Int = getColumnIndexOrThrow(_stmt, "fetchedAt")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _result: MutableList<WorldPictureEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WorldPictureEntity
          val _tmpArticleId: Long
          _tmpArticleId = _stmt.getLong(_columnIndexOfArticleId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpFingerprint: String
          _tmpFingerprint = _stmt.getText(_columnIndexOfFingerprint)
          val _tmpFile: String
          _tmpFile = _stmt.getText(_columnIndexOfFile)
          val _tmpWidth: Int
          _tmpWidth = _stmt.getLong(_columnIndexOfWidth).toInt()
          val _tmpHeight: Int
          _tmpHeight = _stmt.getLong(_columnIndexOfHeight).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpAuthor: String
          _tmpAuthor = _stmt.getText(_columnIndexOfAuthor)
          val _tmpCredit: String
          _tmpCredit = _stmt.getText(_columnIndexOfCredit)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpLicense: String
          _tmpLicense = _stmt.getText(_columnIndexOfLicense)
          val _tmpLicenseUrl: String
          _tmpLicenseUrl = _stmt.getText(_columnIndexOfLicenseUrl)
          val _tmpSourceUrl: String
          _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
          val _tmpImageUrl: String
          _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          val _tmpFetchedAt: Long
          _tmpFetchedAt = _stmt.getLong(_columnIndexOfFetchedAt)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          _item = WorldPictureEntity(_tmpArticleId,_tmpCompanionId,_tmpFingerprint,_tmpFile,_tmpWidth,_tmpHeight,_tmpTitle,_tmpAuthor,_tmpCredit,_tmpDescription,_tmpLicense,_tmpLicenseUrl,_tmpSourceUrl,_tmpImageUrl,_tmpFetchedAt,_tmpSha256)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observePictures(ownerId: Long): Flow<List<WorldPictureEntity>> {
    val _sql: String = "SELECT * FROM world_pictures WHERE companionId=?"
    return createFlow(__db, false, arrayOf("world_pictures")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ownerId)
        val _columnIndexOfArticleId: Int = getColumnIndexOrThrow(_stmt, "articleId")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfFingerprint: Int = getColumnIndexOrThrow(_stmt, "fingerprint")
        val _columnIndexOfFile: Int = getColumnIndexOrThrow(_stmt, "file")
        val _columnIndexOfWidth: Int = getColumnIndexOrThrow(_stmt, "width")
        val _columnIndexOfHeight: Int = getColumnIndexOrThrow(_stmt, "height")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAuthor: Int = getColumnIndexOrThrow(_stmt, "author")
        val _columnIndexOfCredit: Int = getColumnIndexOrThrow(_stmt, "credit")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfLicense: Int = getColumnIndexOrThrow(_stmt, "license")
        val _columnIndexOfLicenseUrl: Int = getColumnIndexOrThrow(_stmt, "licenseUrl")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "sourceUrl")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfFetchedAt: Int = getColumnIndexOrThrow(_stmt, "fetchedAt")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _result: MutableList<WorldPictureEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WorldPictureEntity
          val _tmpArticleId: Long
          _tmpArticleId = _stmt.getLong(_columnIndexOfArticleId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpFingerprint: String
          _tmpFingerprint = _stmt.getText(_columnIndexOfFingerprint)
          val _tmpFile: String
          _tmpFile = _stmt.getText(_columnIndexOfFile)
          val _tmpWidth: Int
          _tmpWidth = _stmt.getLong(_columnIndexOfWidth).toInt()
          val _tmpHeight: Int
          _tmpHeight = _stmt.getLong(_columnIndexOfHeight).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpAuthor: String
          _tmpAuthor = _stmt.getText(_columnIndexOfAuthor)
          val _tmpCredit: String
          _tmpCredit = _stmt.getText(_columnIndexOfCredit)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpLicense: String
          _tmpLicense = _stmt.getText(_columnIndexOfLicense)
          val _tmpLicenseUrl: String
          _tmpLicenseUrl = _stmt.getText(_columnIndexOfLicenseUrl)
          val _tmpSourceUrl: String
          _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
          val _tmpImageUrl: String
          _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          val _tmpFetchedAt: Long
          _tmpFetchedAt = _stmt.getLong(_columnIndexOfFetchedAt)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          _item = WorldPictureEntity(_tmpArticleId,_tmpCompanionId,_tmpFingerprint,_tmpFile,_tmpWidth,_tmpHeight,_tmpTitle,_tmpAuthor,_tmpCredit,_tmpDescription,_tmpLicense,_tmpLicenseUrl,_tmpSourceUrl,_tmpImageUrl,_tmpFetchedAt,_tmpSha256)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun picture(article: Long): WorldPictureEntity? {
    val _sql: String = "SELECT * FROM world_pictures WHERE articleId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, article)
        val _columnIndexOfArticleId: Int = getColumnIndexOrThrow(_stmt, "articleId")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfFingerprint: Int = getColumnIndexOrThrow(_stmt, "fingerprint")
        val _columnIndexOfFile: Int = getColumnIndexOrThrow(_stmt, "file")
        val _columnIndexOfWidth: Int = getColumnIndexOrThrow(_stmt, "width")
        val _columnIndexOfHeight: Int = getColumnIndexOrThrow(_stmt, "height")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAuthor: Int = getColumnIndexOrThrow(_stmt, "author")
        val _columnIndexOfCredit: Int = getColumnIndexOrThrow(_stmt, "credit")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfLicense: Int = getColumnIndexOrThrow(_stmt, "license")
        val _columnIndexOfLicenseUrl: Int = getColumnIndexOrThrow(_stmt, "licenseUrl")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "sourceUrl")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfFetchedAt: Int = getColumnIndexOrThrow(_stmt, "fetchedAt")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _result: WorldPictureEntity?
        if (_stmt.step()) {
          val _tmpArticleId: Long
          _tmpArticleId = _stmt.getLong(_columnIndexOfArticleId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpFingerprint: String
          _tmpFingerprint = _stmt.getText(_columnIndexOfFingerprint)
          val _tmpFile: String
          _tmpFile = _stmt.getText(_columnIndexOfFile)
          val _tmpWidth: Int
          _tmpWidth = _stmt.getLong(_columnIndexOfWidth).toInt()
          val _tmpHeight: Int
          _tmpHeight = _stmt.getLong(_columnIndexOfHeight).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpAuthor: String
          _tmpAuthor = _stmt.getText(_columnIndexOfAuthor)
          val _tmpCredit: String
          _tmpCredit = _stmt.getText(_columnIndexOfCredit)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpLicense: String
          _tmpLicense = _stmt.getText(_columnIndexOfLicense)
          val _tmpLicenseUrl: String
          _tmpLicenseUrl = _stmt.getText(_columnIndexOfLicenseUrl)
          val _tmpSourceUrl: String
          _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
          val _tmpImageUrl: String
          _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          val _tmpFetchedAt: Long
          _tmpFetchedAt = _stmt.getLong(_columnIndexOfFetchedAt)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          _result = WorldPictureEntity(_tmpArticleId,_tmpCompanionId,_tmpFingerprint,_tmpFile,_tmpWidth,_tmpHeight,_tmpTitle,_tmpAuthor,_tmpCredit,_tmpDescription,_tmpLicense,_tmpLicenseUrl,_tmpSourceUrl,_tmpImageUrl,_tmpFetchedAt,_tmpSha256)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observePicture(article: Long): Flow<WorldPictureEntity?> {
    val _sql: String = "SELECT * FROM world_pictures WHERE articleId=?"
    return createFlow(__db, false, arrayOf("world_pictures")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, article)
        val _columnIndexOfArticleId: Int = getColumnIndexOrThrow(_stmt, "articleId")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfFingerprint: Int = getColumnIndexOrThrow(_stmt, "fingerprint")
        val _columnIndexOfFile: Int = getColumnIndexOrThrow(_stmt, "file")
        val _columnIndexOfWidth: Int = getColumnIndexOrThrow(_stmt, "width")
        val _columnIndexOfHeight: Int = getColumnIndexOrThrow(_stmt, "height")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAuthor: Int = getColumnIndexOrThrow(_stmt, "author")
        val _columnIndexOfCredit: Int = getColumnIndexOrThrow(_stmt, "credit")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfLicense: Int = getColumnIndexOrThrow(_stmt, "license")
        val _columnIndexOfLicenseUrl: Int = getColumnIndexOrThrow(_stmt, "licenseUrl")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "sourceUrl")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfFetchedAt: Int = getColumnIndexOrThrow(_stmt, "fetchedAt")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _result: WorldPictureEntity?
        if (_stmt.step()) {
          val _tmpArticleId: Long
          _tmpArticleId = _stmt.getLong(_columnIndexOfArticleId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpFingerprint: String
          _tmpFingerprint = _stmt.getText(_columnIndexOfFingerprint)
          val _tmpFile: String
          _tmpFile = _stmt.getText(_columnIndexOfFile)
          val _tmpWidth: Int
          _tmpWidth = _stmt.getLong(_columnIndexOfWidth).toInt()
          val _tmpHeight: Int
          _tmpHeight = _stmt.getLong(_columnIndexOfHeight).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpAuthor: String
          _tmpAuthor = _stmt.getText(_columnIndexOfAuthor)
          val _tmpCredit: String
          _tmpCredit = _stmt.getText(_columnIndexOfCredit)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpLicense: String
          _tmpLicense = _stmt.getText(_columnIndexOfLicense)
          val _tmpLicenseUrl: String
          _tmpLicenseUrl = _stmt.getText(_columnIndexOfLicenseUrl)
          val _tmpSourceUrl: String
          _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
          val _tmpImageUrl: String
          _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          val _tmpFetchedAt: Long
          _tmpFetchedAt = _stmt.getLong(_columnIndexOfFetchedAt)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          _result = WorldPictureEntity(_tmpArticleId,_tmpCompanionId,_tmpFingerprint,_tmpFile,_tmpWidth,_tmpHeight,_tmpTitle,_tmpAuthor,_tmpCredit,_tmpDescription,_tmpLicense,_tmpLicenseUrl,_tmpSourceUrl,_tmpImageUrl,_tmpFetchedAt,_tmpSha256)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun allPictures(): List<WorldPictureEntity> {
    val _sql: String = "SELECT * FROM world_pictures"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfArticleId: Int = getColumnIndexOrThrow(_stmt, "articleId")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfFingerprint: Int = getColumnIndexOrThrow(_stmt, "fingerprint")
        val _columnIndexOfFile: Int = getColumnIndexOrThrow(_stmt, "file")
        val _columnIndexOfWidth: Int = getColumnIndexOrThrow(_stmt, "width")
        val _columnIndexOfHeight: Int = getColumnIndexOrThrow(_stmt, "height")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAuthor: Int = getColumnIndexOrThrow(_stmt, "author")
        val _columnIndexOfCredit: Int = getColumnIndexOrThrow(_stmt, "credit")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfLicense: Int = getColumnIndexOrThrow(_stmt, "license")
        val _columnIndexOfLicenseUrl: Int = getColumnIndexOrThrow(_stmt, "licenseUrl")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "sourceUrl")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfFetchedAt: Int = getColumnIndexOrThrow(_stmt, "fetchedAt")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _result: MutableList<WorldPictureEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WorldPictureEntity
          val _tmpArticleId: Long
          _tmpArticleId = _stmt.getLong(_columnIndexOfArticleId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpFingerprint: String
          _tmpFingerprint = _stmt.getText(_columnIndexOfFingerprint)
          val _tmpFile: String
          _tmpFile = _stmt.getText(_columnIndexOfFile)
          val _tmpWidth: Int
          _tmpWidth = _stmt.getLong(_columnIndexOfWidth).toInt()
          val _tmpHeight: Int
          _tmpHeight = _stmt.getLong(_columnIndexOfHeight).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpAuthor: String
          _tmpAuthor = _stmt.getText(_columnIndexOfAuthor)
          val _tmpCredit: String
          _tmpCredit = _stmt.getText(_columnIndexOfCredit)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpLicense: String
          _tmpLicense = _stmt.getText(_columnIndexOfLicense)
          val _tmpLicenseUrl: String
          _tmpLicenseUrl = _stmt.getText(_columnIndexOfLicenseUrl)
          val _tmpSourceUrl: String
          _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
          val _tmpImageUrl: String
          _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          val _tmpFetchedAt: Long
          _tmpFetchedAt = _stmt.getLong(_columnIndexOfFetchedAt)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          _item = WorldPictureEntity(_tmpArticleId,_tmpCompanionId,_tmpFingerprint,_tmpFile,_tmpWidth,_tmpHeight,_tmpTitle,_tmpAuthor,_tmpCredit,_tmpDescription,_tmpLicense,_tmpLicenseUrl,_tmpSourceUrl,_tmpImageUrl,_tmpFetchedAt,_tmpSha256)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun add(entity: WorldPictureEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWorldPictureEntity_REPLACE.insert(_connection, entity)
  }

  public override suspend fun clearPictures(): Unit {
    val _sql: String = "DELETE FROM world_pictures"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun restorePictures(items: List<WorldPictureEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWorldPictureEntity_REPLACE.insert(_connection, items)
  }

  public override suspend fun pictureLooks(ownerId: Long): List<WorldPictureLookEntity> {
    val _sql: String = "SELECT * FROM world_picture_looks WHERE companionId=? ORDER BY createdAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ownerId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfArticleId: Int = getColumnIndexOrThrow(_stmt, "articleId")
        val _columnIndexOfPictureSha256: Int = getColumnIndexOrThrow(_stmt, "pictureSha256")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfQuestion: Int = getColumnIndexOrThrow(_stmt, "question")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<WorldPictureLookEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WorldPictureLookEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpArticleId: Long
          _tmpArticleId = _stmt.getLong(_columnIndexOfArticleId)
          val _tmpPictureSha256: String
          _tmpPictureSha256 = _stmt.getText(_columnIndexOfPictureSha256)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpQuestion: String
          _tmpQuestion = _stmt.getText(_columnIndexOfQuestion)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = WorldPictureLookEntity(_tmpId,_tmpCompanionId,_tmpArticleId,_tmpPictureSha256,_tmpRunId,_tmpContent,_tmpQuestion,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observePictureLooks(ownerId: Long): Flow<List<WorldPictureLookEntity>> {
    val _sql: String = "SELECT * FROM world_picture_looks WHERE companionId=? ORDER BY createdAt DESC"
    return createFlow(__db, false, arrayOf("world_picture_looks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ownerId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfArticleId: Int = getColumnIndexOrThrow(_stmt, "articleId")
        val _columnIndexOfPictureSha256: Int = getColumnIndexOrThrow(_stmt, "pictureSha256")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfQuestion: Int = getColumnIndexOrThrow(_stmt, "question")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<WorldPictureLookEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WorldPictureLookEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpArticleId: Long
          _tmpArticleId = _stmt.getLong(_columnIndexOfArticleId)
          val _tmpPictureSha256: String
          _tmpPictureSha256 = _stmt.getText(_columnIndexOfPictureSha256)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpQuestion: String
          _tmpQuestion = _stmt.getText(_columnIndexOfQuestion)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = WorldPictureLookEntity(_tmpId,_tmpCompanionId,_tmpArticleId,_tmpPictureSha256,_tmpRunId,_tmpContent,_tmpQuestion,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun allPictureLooks(): List<WorldPictureLookEntity> {
    val _sql: String = "SELECT * FROM world_picture_looks"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfArticleId: Int = getColumnIndexOrThrow(_stmt, "articleId")
        val _columnIndexOfPictureSha256: Int = getColumnIndexOrThrow(_stmt, "pictureSha256")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfQuestion: Int = getColumnIndexOrThrow(_stmt, "question")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<WorldPictureLookEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WorldPictureLookEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpArticleId: Long
          _tmpArticleId = _stmt.getLong(_columnIndexOfArticleId)
          val _tmpPictureSha256: String
          _tmpPictureSha256 = _stmt.getText(_columnIndexOfPictureSha256)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpQuestion: String
          _tmpQuestion = _stmt.getText(_columnIndexOfQuestion)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = WorldPictureLookEntity(_tmpId,_tmpCompanionId,_tmpArticleId,_tmpPictureSha256,_tmpRunId,_tmpContent,_tmpQuestion,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun add(look: WorldPictureLookEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfWorldPictureLookEntity.insertAndReturnId(_connection, look)
    _result
  }

  public override suspend fun pictureLook(id: Long): WorldPictureLookEntity? {
    val _sql: String = "SELECT * FROM world_picture_looks WHERE id=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfArticleId: Int = getColumnIndexOrThrow(_stmt, "articleId")
        val _columnIndexOfPictureSha256: Int = getColumnIndexOrThrow(_stmt, "pictureSha256")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfQuestion: Int = getColumnIndexOrThrow(_stmt, "question")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: WorldPictureLookEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpArticleId: Long
          _tmpArticleId = _stmt.getLong(_columnIndexOfArticleId)
          val _tmpPictureSha256: String
          _tmpPictureSha256 = _stmt.getText(_columnIndexOfPictureSha256)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpQuestion: String
          _tmpQuestion = _stmt.getText(_columnIndexOfQuestion)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = WorldPictureLookEntity(_tmpId,_tmpCompanionId,_tmpArticleId,_tmpPictureSha256,_tmpRunId,_tmpContent,_tmpQuestion,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deletePictureLook(id: Long, ownerId: Long): Unit {
    val _sql: String = "DELETE FROM world_picture_looks WHERE id=? AND companionId=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _argIndex = 2
        _stmt.bindLong(_argIndex, ownerId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearPictureLooks(): Unit {
    val _sql: String = "DELETE FROM world_picture_looks"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun restorePictureLooks(items: List<WorldPictureLookEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWorldPictureLookEntity_REPLACE.insert(_connection, items)
  }

  public override suspend fun clearLookQuestions(ownerId: Long): Unit {
    val _sql: String = "DELETE FROM world_picture_looks WHERE companionId=? AND question<>''"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ownerId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun add(writing: WorldWritingEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfWorldWritingEntity.insertAndReturnId(_connection, writing)
    _result
  }

  public override suspend fun writings(ownerId: Long): List<WorldWritingEntity> {
    val _sql: String = "SELECT * FROM world_writings WHERE companionId=? ORDER BY createdAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ownerId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<WorldWritingEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WorldWritingEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = WorldWritingEntity(_tmpId,_tmpCompanionId,_tmpRunId,_tmpKind,_tmpTitle,_tmpContent,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeWritings(ownerId: Long): Flow<List<WorldWritingEntity>> {
    val _sql: String = "SELECT * FROM world_writings WHERE companionId=? ORDER BY createdAt DESC"
    return createFlow(__db, false, arrayOf("world_writings")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ownerId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<WorldWritingEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WorldWritingEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = WorldWritingEntity(_tmpId,_tmpCompanionId,_tmpRunId,_tmpKind,_tmpTitle,_tmpContent,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun allWritings(): List<WorldWritingEntity> {
    val _sql: String = "SELECT * FROM world_writings"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<WorldWritingEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WorldWritingEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = WorldWritingEntity(_tmpId,_tmpCompanionId,_tmpRunId,_tmpKind,_tmpTitle,_tmpContent,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun writing(id: Long): WorldWritingEntity? {
    val _sql: String = "SELECT * FROM world_writings WHERE id=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: WorldWritingEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = WorldWritingEntity(_tmpId,_tmpCompanionId,_tmpRunId,_tmpKind,_tmpTitle,_tmpContent,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteWriting(id: Long, ownerId: Long): Unit {
    val _sql: String = "DELETE FROM world_writings WHERE id=? AND companionId=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _argIndex = 2
        _stmt.bindLong(_argIndex, ownerId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearWritings(): Unit {
    val _sql: String = "DELETE FROM world_writings"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun restoreWritings(items: List<WorldWritingEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWorldWritingEntity_REPLACE.insert(_connection, items)
  }

  public override suspend fun add(wish: WorldWishEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfWorldWishEntity.insertAndReturnId(_connection, wish)
    _result
  }

  public override suspend fun update(wish: WorldWishEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfWorldWishEntity.handle(_connection, wish)
  }

  public override suspend fun wishes(ownerId: Long): List<WorldWishEntity> {
    val _sql: String = "SELECT * FROM world_wishes WHERE companionId=? ORDER BY createdAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ownerId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAuthor: Int = getColumnIndexOrThrow(_stmt, "author")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfIdentity: Int = getColumnIndexOrThrow(_stmt, "identity")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfHandledAt: Int = getColumnIndexOrThrow(_stmt, "handledAt")
        val _columnIndexOfArticleId: Int = getColumnIndexOrThrow(_stmt, "articleId")
        val _columnIndexOfCatalogKey: Int = getColumnIndexOrThrow(_stmt, "catalogKey")
        val _columnIndexOfCatalogTitle: Int = getColumnIndexOrThrow(_stmt, "catalogTitle")
        val _columnIndexOfCatalogAuthor: Int = getColumnIndexOrThrow(_stmt, "catalogAuthor")
        val _columnIndexOfVerifiedAt: Int = getColumnIndexOrThrow(_stmt, "verifiedAt")
        val _result: MutableList<WorldWishEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WorldWishEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpAuthor: String
          _tmpAuthor = _stmt.getText(_columnIndexOfAuthor)
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpIdentity: String
          _tmpIdentity = _stmt.getText(_columnIndexOfIdentity)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpHandledAt: Long?
          if (_stmt.isNull(_columnIndexOfHandledAt)) {
            _tmpHandledAt = null
          } else {
            _tmpHandledAt = _stmt.getLong(_columnIndexOfHandledAt)
          }
          val _tmpArticleId: Long?
          if (_stmt.isNull(_columnIndexOfArticleId)) {
            _tmpArticleId = null
          } else {
            _tmpArticleId = _stmt.getLong(_columnIndexOfArticleId)
          }
          val _tmpCatalogKey: String
          _tmpCatalogKey = _stmt.getText(_columnIndexOfCatalogKey)
          val _tmpCatalogTitle: String
          _tmpCatalogTitle = _stmt.getText(_columnIndexOfCatalogTitle)
          val _tmpCatalogAuthor: String
          _tmpCatalogAuthor = _stmt.getText(_columnIndexOfCatalogAuthor)
          val _tmpVerifiedAt: Long?
          if (_stmt.isNull(_columnIndexOfVerifiedAt)) {
            _tmpVerifiedAt = null
          } else {
            _tmpVerifiedAt = _stmt.getLong(_columnIndexOfVerifiedAt)
          }
          _item = WorldWishEntity(_tmpId,_tmpCompanionId,_tmpTitle,_tmpAuthor,_tmpReason,_tmpIdentity,_tmpRunId,_tmpCreatedAt,_tmpStatus,_tmpHandledAt,_tmpArticleId,_tmpCatalogKey,_tmpCatalogTitle,_tmpCatalogAuthor,_tmpVerifiedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeWishes(ownerId: Long): Flow<List<WorldWishEntity>> {
    val _sql: String = "SELECT * FROM world_wishes WHERE companionId=? ORDER BY createdAt DESC"
    return createFlow(__db, false, arrayOf("world_wishes")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ownerId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAuthor: Int = getColumnIndexOrThrow(_stmt, "author")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfIdentity: Int = getColumnIndexOrThrow(_stmt, "identity")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfHandledAt: Int = getColumnIndexOrThrow(_stmt, "handledAt")
        val _columnIndexOfArticleId: Int = getColumnIndexOrThrow(_stmt, "articleId")
        val _columnIndexOfCatalogKey: Int = getColumnIndexOrThrow(_stmt, "catalogKey")
        val _columnIndexOfCatalogTitle: Int = getColumnIndexOrThrow(_stmt, "catalogTitle")
        val _columnIndexOfCatalogAuthor: Int = getColumnIndexOrThrow(_stmt, "catalogAuthor")
        val _columnIndexOfVerifiedAt: Int = getColumnIndexOrThrow(_stmt, "verifiedAt")
        val _result: MutableList<WorldWishEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WorldWishEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpAuthor: String
          _tmpAuthor = _stmt.getText(_columnIndexOfAuthor)
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpIdentity: String
          _tmpIdentity = _stmt.getText(_columnIndexOfIdentity)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpHandledAt: Long?
          if (_stmt.isNull(_columnIndexOfHandledAt)) {
            _tmpHandledAt = null
          } else {
            _tmpHandledAt = _stmt.getLong(_columnIndexOfHandledAt)
          }
          val _tmpArticleId: Long?
          if (_stmt.isNull(_columnIndexOfArticleId)) {
            _tmpArticleId = null
          } else {
            _tmpArticleId = _stmt.getLong(_columnIndexOfArticleId)
          }
          val _tmpCatalogKey: String
          _tmpCatalogKey = _stmt.getText(_columnIndexOfCatalogKey)
          val _tmpCatalogTitle: String
          _tmpCatalogTitle = _stmt.getText(_columnIndexOfCatalogTitle)
          val _tmpCatalogAuthor: String
          _tmpCatalogAuthor = _stmt.getText(_columnIndexOfCatalogAuthor)
          val _tmpVerifiedAt: Long?
          if (_stmt.isNull(_columnIndexOfVerifiedAt)) {
            _tmpVerifiedAt = null
          } else {
            _tmpVerifiedAt = _stmt.getLong(_columnIndexOfVerifiedAt)
          }
          _item = WorldWishEntity(_tmpId,_tmpCompanionId,_tmpTitle,_tmpAuthor,_tmpReason,_tmpIdentity,_tmpRunId,_tmpCreatedAt,_tmpStatus,_tmpHandledAt,_tmpArticleId,_tmpCatalogKey,_tmpCatalogTitle,_tmpCatalogAuthor,_tmpVerifiedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun allWishes(): List<WorldWishEntity> {
    val _sql: String = "SELECT * FROM world_wishes"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAuthor: Int = getColumnIndexOrThrow(_stmt, "author")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfIdentity: Int = getColumnIndexOrThrow(_stmt, "identity")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfHandledAt: Int = getColumnIndexOrThrow(_stmt, "handledAt")
        val _columnIndexOfArticleId: Int = getColumnIndexOrThrow(_stmt, "articleId")
        val _columnIndexOfCatalogKey: Int = getColumnIndexOrThrow(_stmt, "catalogKey")
        val _columnIndexOfCatalogTitle: Int = getColumnIndexOrThrow(_stmt, "catalogTitle")
        val _columnIndexOfCatalogAuthor: Int = getColumnIndexOrThrow(_stmt, "catalogAuthor")
        val _columnIndexOfVerifiedAt: Int = getColumnIndexOrThrow(_stmt, "verifiedAt")
        val _result: MutableList<WorldWishEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WorldWishEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpAuthor: String
          _tmpAuthor = _stmt.getText(_columnIndexOfAuthor)
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpIdentity: String
          _tmpIdentity = _stmt.getText(_columnIndexOfIdentity)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpHandledAt: Long?
          if (_stmt.isNull(_columnIndexOfHandledAt)) {
            _tmpHandledAt = null
          } else {
            _tmpHandledAt = _stmt.getLong(_columnIndexOfHandledAt)
          }
          val _tmpArticleId: Long?
          if (_stmt.isNull(_columnIndexOfArticleId)) {
            _tmpArticleId = null
          } else {
            _tmpArticleId = _stmt.getLong(_columnIndexOfArticleId)
          }
          val _tmpCatalogKey: String
          _tmpCatalogKey = _stmt.getText(_columnIndexOfCatalogKey)
          val _tmpCatalogTitle: String
          _tmpCatalogTitle = _stmt.getText(_columnIndexOfCatalogTitle)
          val _tmpCatalogAuthor: String
          _tmpCatalogAuthor = _stmt.getText(_columnIndexOfCatalogAuthor)
          val _tmpVerifiedAt: Long?
          if (_stmt.isNull(_columnIndexOfVerifiedAt)) {
            _tmpVerifiedAt = null
          } else {
            _tmpVerifiedAt = _stmt.getLong(_columnIndexOfVerifiedAt)
          }
          _item = WorldWishEntity(_tmpId,_tmpCompanionId,_tmpTitle,_tmpAuthor,_tmpReason,_tmpIdentity,_tmpRunId,_tmpCreatedAt,_tmpStatus,_tmpHandledAt,_tmpArticleId,_tmpCatalogKey,_tmpCatalogTitle,_tmpCatalogAuthor,_tmpVerifiedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun wish(id: Long): WorldWishEntity? {
    val _sql: String = "SELECT * FROM world_wishes WHERE id=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAuthor: Int = getColumnIndexOrThrow(_stmt, "author")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfIdentity: Int = getColumnIndexOrThrow(_stmt, "identity")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfHandledAt: Int = getColumnIndexOrThrow(_stmt, "handledAt")
        val _columnIndexOfArticleId: Int = getColumnIndexOrThrow(_stmt, "articleId")
        val _columnIndexOfCatalogKey: Int = getColumnIndexOrThrow(_stmt, "catalogKey")
        val _columnIndexOfCatalogTitle: Int = getColumnIndexOrThrow(_stmt, "catalogTitle")
        val _columnIndexOfCatalogAuthor: Int = getColumnIndexOrThrow(_stmt, "catalogAuthor")
        val _columnIndexOfVerifiedAt: Int = getColumnIndexOrThrow(_stmt, "verifiedAt")
        val _result: WorldWishEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpAuthor: String
          _tmpAuthor = _stmt.getText(_columnIndexOfAuthor)
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpIdentity: String
          _tmpIdentity = _stmt.getText(_columnIndexOfIdentity)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpHandledAt: Long?
          if (_stmt.isNull(_columnIndexOfHandledAt)) {
            _tmpHandledAt = null
          } else {
            _tmpHandledAt = _stmt.getLong(_columnIndexOfHandledAt)
          }
          val _tmpArticleId: Long?
          if (_stmt.isNull(_columnIndexOfArticleId)) {
            _tmpArticleId = null
          } else {
            _tmpArticleId = _stmt.getLong(_columnIndexOfArticleId)
          }
          val _tmpCatalogKey: String
          _tmpCatalogKey = _stmt.getText(_columnIndexOfCatalogKey)
          val _tmpCatalogTitle: String
          _tmpCatalogTitle = _stmt.getText(_columnIndexOfCatalogTitle)
          val _tmpCatalogAuthor: String
          _tmpCatalogAuthor = _stmt.getText(_columnIndexOfCatalogAuthor)
          val _tmpVerifiedAt: Long?
          if (_stmt.isNull(_columnIndexOfVerifiedAt)) {
            _tmpVerifiedAt = null
          } else {
            _tmpVerifiedAt = _stmt.getLong(_columnIndexOfVerifiedAt)
          }
          _result = WorldWishEntity(_tmpId,_tmpCompanionId,_tmpTitle,_tmpAuthor,_tmpReason,_tmpIdentity,_tmpRunId,_tmpCreatedAt,_tmpStatus,_tmpHandledAt,_tmpArticleId,_tmpCatalogKey,_tmpCatalogTitle,_tmpCatalogAuthor,_tmpVerifiedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearWishes(): Unit {
    val _sql: String = "DELETE FROM world_wishes"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun restoreWishes(items: List<WorldWishEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWorldWishEntity_REPLACE.insert(_connection, items)
  }

  public override fun observeSchedule(cid: Long): Flow<WorldScheduleEntity?> {
    val _sql: String = "SELECT * FROM world_reading_schedules WHERE companionId=?"
    return createFlow(__db, false, arrayOf("world_reading_schedules")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, cid)
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfCompanionCreatedAt: Int = getColumnIndexOrThrow(_stmt, "companionCreatedAt")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfNextAt: Int = getColumnIndexOrThrow(_stmt, "nextAt")
        val _result: WorldScheduleEntity?
        if (_stmt.step()) {
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpCompanionCreatedAt: Long
          _tmpCompanionCreatedAt = _stmt.getLong(_columnIndexOfCompanionCreatedAt)
          val _tmpRevision: String
          _tmpRevision = _stmt.getText(_columnIndexOfRevision)
          val _tmpNextAt: Long
          _tmpNextAt = _stmt.getLong(_columnIndexOfNextAt)
          _result = WorldScheduleEntity(_tmpCompanionId,_tmpCompanionCreatedAt,_tmpRevision,_tmpNextAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun schedule(cid: Long): WorldScheduleEntity? {
    val _sql: String = "SELECT * FROM world_reading_schedules WHERE companionId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, cid)
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfCompanionCreatedAt: Int = getColumnIndexOrThrow(_stmt, "companionCreatedAt")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfNextAt: Int = getColumnIndexOrThrow(_stmt, "nextAt")
        val _result: WorldScheduleEntity?
        if (_stmt.step()) {
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpCompanionCreatedAt: Long
          _tmpCompanionCreatedAt = _stmt.getLong(_columnIndexOfCompanionCreatedAt)
          val _tmpRevision: String
          _tmpRevision = _stmt.getText(_columnIndexOfRevision)
          val _tmpNextAt: Long
          _tmpNextAt = _stmt.getLong(_columnIndexOfNextAt)
          _result = WorldScheduleEntity(_tmpCompanionId,_tmpCompanionCreatedAt,_tmpRevision,_tmpNextAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun schedules(): List<WorldScheduleEntity> {
    val _sql: String = "SELECT * FROM world_reading_schedules"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfCompanionCreatedAt: Int = getColumnIndexOrThrow(_stmt, "companionCreatedAt")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfNextAt: Int = getColumnIndexOrThrow(_stmt, "nextAt")
        val _result: MutableList<WorldScheduleEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WorldScheduleEntity
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpCompanionCreatedAt: Long
          _tmpCompanionCreatedAt = _stmt.getLong(_columnIndexOfCompanionCreatedAt)
          val _tmpRevision: String
          _tmpRevision = _stmt.getText(_columnIndexOfRevision)
          val _tmpNextAt: Long
          _tmpNextAt = _stmt.getLong(_columnIndexOfNextAt)
          _item = WorldScheduleEntity(_tmpCompanionId,_tmpCompanionCreatedAt,_tmpRevision,_tmpNextAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun put(s: WorldScheduleEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWorldScheduleEntity_REPLACE.insert(_connection, s)
  }

  public override suspend fun deleteSchedule(cid: Long): Unit {
    val _sql: String = "DELETE FROM world_reading_schedules WHERE companionId=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, cid)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearSchedules(): Unit {
    val _sql: String = "DELETE FROM world_reading_schedules"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observePictureSchedule(cid: Long): Flow<WorldPictureScheduleEntity?> {
    val _sql: String = "SELECT * FROM world_picture_schedules WHERE companionId=?"
    return createFlow(__db, false, arrayOf("world_picture_schedules")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, cid)
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfCompanionCreatedAt: Int = getColumnIndexOrThrow(_stmt, "companionCreatedAt")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfContextHash: Int = getColumnIndexOrThrow(_stmt, "contextHash")
        val _columnIndexOfNextAt: Int = getColumnIndexOrThrow(_stmt, "nextAt")
        val _result: WorldPictureScheduleEntity?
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
          _result = WorldPictureScheduleEntity(_tmpCompanionId,_tmpCompanionCreatedAt,_tmpRevision,_tmpContextHash,_tmpNextAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun pictureSchedule(cid: Long): WorldPictureScheduleEntity? {
    val _sql: String = "SELECT * FROM world_picture_schedules WHERE companionId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, cid)
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfCompanionCreatedAt: Int = getColumnIndexOrThrow(_stmt, "companionCreatedAt")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfContextHash: Int = getColumnIndexOrThrow(_stmt, "contextHash")
        val _columnIndexOfNextAt: Int = getColumnIndexOrThrow(_stmt, "nextAt")
        val _result: WorldPictureScheduleEntity?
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
          _result = WorldPictureScheduleEntity(_tmpCompanionId,_tmpCompanionCreatedAt,_tmpRevision,_tmpContextHash,_tmpNextAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun pictureSchedules(): List<WorldPictureScheduleEntity> {
    val _sql: String = "SELECT * FROM world_picture_schedules"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfCompanionCreatedAt: Int = getColumnIndexOrThrow(_stmt, "companionCreatedAt")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfContextHash: Int = getColumnIndexOrThrow(_stmt, "contextHash")
        val _columnIndexOfNextAt: Int = getColumnIndexOrThrow(_stmt, "nextAt")
        val _result: MutableList<WorldPictureScheduleEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WorldPictureScheduleEntity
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
          _item = WorldPictureScheduleEntity(_tmpCompanionId,_tmpCompanionCreatedAt,_tmpRevision,_tmpContextHash,_tmpNextAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun put(s: WorldPictureScheduleEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWorldPictureScheduleEntity_REPLACE.insert(_connection, s)
  }

  public override suspend fun deletePictureSchedule(cid: Long): Unit {
    val _sql: String = "DELETE FROM world_picture_schedules WHERE companionId=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, cid)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearPictureSchedules(): Unit {
    val _sql: String = "DELETE FROM world_picture_schedules"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeWritingSchedule(cid: Long): Flow<WorldWritingScheduleEntity?> {
    val _sql: String = "SELECT * FROM world_writing_schedules WHERE companionId=?"
    return createFlow(__db, false, arrayOf("world_writing_schedules")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, cid)
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfCompanionCreatedAt: Int = getColumnIndexOrThrow(_stmt, "companionCreatedAt")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfContextHash: Int = getColumnIndexOrThrow(_stmt, "contextHash")
        val _columnIndexOfNextAt: Int = getColumnIndexOrThrow(_stmt, "nextAt")
        val _result: WorldWritingScheduleEntity?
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
          _result = WorldWritingScheduleEntity(_tmpCompanionId,_tmpCompanionCreatedAt,_tmpRevision,_tmpContextHash,_tmpNextAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun writingSchedule(cid: Long): WorldWritingScheduleEntity? {
    val _sql: String = "SELECT * FROM world_writing_schedules WHERE companionId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, cid)
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfCompanionCreatedAt: Int = getColumnIndexOrThrow(_stmt, "companionCreatedAt")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfContextHash: Int = getColumnIndexOrThrow(_stmt, "contextHash")
        val _columnIndexOfNextAt: Int = getColumnIndexOrThrow(_stmt, "nextAt")
        val _result: WorldWritingScheduleEntity?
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
          _result = WorldWritingScheduleEntity(_tmpCompanionId,_tmpCompanionCreatedAt,_tmpRevision,_tmpContextHash,_tmpNextAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun writingSchedules(): List<WorldWritingScheduleEntity> {
    val _sql: String = "SELECT * FROM world_writing_schedules"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfCompanionCreatedAt: Int = getColumnIndexOrThrow(_stmt, "companionCreatedAt")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfContextHash: Int = getColumnIndexOrThrow(_stmt, "contextHash")
        val _columnIndexOfNextAt: Int = getColumnIndexOrThrow(_stmt, "nextAt")
        val _result: MutableList<WorldWritingScheduleEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WorldWritingScheduleEntity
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
          _item = WorldWritingScheduleEntity(_tmpCompanionId,_tmpCompanionCreatedAt,_tmpRevision,_tmpContextHash,_tmpNextAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun put(s: WorldWritingScheduleEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWorldWritingScheduleEntity_REPLACE.insert(_connection, s)
  }

  public override suspend fun deleteWritingSchedule(cid: Long): Unit {
    val _sql: String = "DELETE FROM world_writing_schedules WHERE companionId=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, cid)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearWritingSchedules(): Unit {
    val _sql: String = "DELETE FROM world_writing_schedules"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeTopicSchedule(cid: Long): Flow<WorldTopicScheduleEntity?> {
    val _sql: String = "SELECT * FROM world_topic_schedules WHERE companionId=?"
    return createFlow(__db, false, arrayOf("world_topic_schedules")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, cid)
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfCompanionCreatedAt: Int = getColumnIndexOrThrow(_stmt, "companionCreatedAt")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfNextAt: Int = getColumnIndexOrThrow(_stmt, "nextAt")
        val _columnIndexOfLastQuery: Int = getColumnIndexOrThrow(_stmt, "lastQuery")
        val _columnIndexOfLastQueryAt: Int = getColumnIndexOrThrow(_stmt, "lastQueryAt")
        val _result: WorldTopicScheduleEntity?
        if (_stmt.step()) {
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpCompanionCreatedAt: Long
          _tmpCompanionCreatedAt = _stmt.getLong(_columnIndexOfCompanionCreatedAt)
          val _tmpRevision: String
          _tmpRevision = _stmt.getText(_columnIndexOfRevision)
          val _tmpNextAt: Long
          _tmpNextAt = _stmt.getLong(_columnIndexOfNextAt)
          val _tmpLastQuery: String
          _tmpLastQuery = _stmt.getText(_columnIndexOfLastQuery)
          val _tmpLastQueryAt: Long
          _tmpLastQueryAt = _stmt.getLong(_columnIndexOfLastQueryAt)
          _result = WorldTopicScheduleEntity(_tmpCompanionId,_tmpCompanionCreatedAt,_tmpRevision,_tmpNextAt,_tmpLastQuery,_tmpLastQueryAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun topicSchedule(cid: Long): WorldTopicScheduleEntity? {
    val _sql: String = "SELECT * FROM world_topic_schedules WHERE companionId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, cid)
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfCompanionCreatedAt: Int = getColumnIndexOrThrow(_stmt, "companionCreatedAt")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfNextAt: Int = getColumnIndexOrThrow(_stmt, "nextAt")
        val _columnIndexOfLastQuery: Int = getColumnIndexOrThrow(_stmt, "lastQuery")
        val _columnIndexOfLastQueryAt: Int = getColumnIndexOrThrow(_stmt, "lastQueryAt")
        val _result: WorldTopicScheduleEntity?
        if (_stmt.step()) {
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpCompanionCreatedAt: Long
          _tmpCompanionCreatedAt = _stmt.getLong(_columnIndexOfCompanionCreatedAt)
          val _tmpRevision: String
          _tmpRevision = _stmt.getText(_columnIndexOfRevision)
          val _tmpNextAt: Long
          _tmpNextAt = _stmt.getLong(_columnIndexOfNextAt)
          val _tmpLastQuery: String
          _tmpLastQuery = _stmt.getText(_columnIndexOfLastQuery)
          val _tmpLastQueryAt: Long
          _tmpLastQueryAt = _stmt.getLong(_columnIndexOfLastQueryAt)
          _result = WorldTopicScheduleEntity(_tmpCompanionId,_tmpCompanionCreatedAt,_tmpRevision,_tmpNextAt,_tmpLastQuery,_tmpLastQueryAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun topicSchedules(): List<WorldTopicScheduleEntity> {
    val _sql: String = "SELECT * FROM world_topic_schedules"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfCompanionCreatedAt: Int = getColumnIndexOrThrow(_stmt, "companionCreatedAt")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfNextAt: Int = getColumnIndexOrThrow(_stmt, "nextAt")
        val _columnIndexOfLastQuery: Int = getColumnIndexOrThrow(_stmt, "lastQuery")
        val _columnIndexOfLastQueryAt: Int = getColumnIndexOrThrow(_stmt, "lastQueryAt")
        val _result: MutableList<WorldTopicScheduleEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WorldTopicScheduleEntity
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpCompanionCreatedAt: Long
          _tmpCompanionCreatedAt = _stmt.getLong(_columnIndexOfCompanionCreatedAt)
          val _tmpRevision: String
          _tmpRevision = _stmt.getText(_columnIndexOfRevision)
          val _tmpNextAt: Long
          _tmpNextAt = _stmt.getLong(_columnIndexOfNextAt)
          val _tmpLastQuery: String
          _tmpLastQuery = _stmt.getText(_columnIndexOfLastQuery)
          val _tmpLastQueryAt: Long
          _tmpLastQueryAt = _stmt.getLong(_columnIndexOfLastQueryAt)
          _item = WorldTopicScheduleEntity(_tmpCompanionId,_tmpCompanionCreatedAt,_tmpRevision,_tmpNextAt,_tmpLastQuery,_tmpLastQueryAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun put(s: WorldTopicScheduleEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWorldTopicScheduleEntity_REPLACE.insert(_connection, s)
  }

  public override suspend fun deleteTopicSchedule(cid: Long): Unit {
    val _sql: String = "DELETE FROM world_topic_schedules WHERE companionId=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, cid)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearTopicSchedules(): Unit {
    val _sql: String = "DELETE FROM world_topic_schedules"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeOutsideSchedule(ownerId: Long): Flow<WorldOutsideScheduleEntity?> {
    val _sql: String = "SELECT * FROM world_outside_schedules WHERE companionId=?"
    return createFlow(__db, false, arrayOf("world_outside_schedules")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ownerId)
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfCompanionCreatedAt: Int = getColumnIndexOrThrow(_stmt, "companionCreatedAt")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfNextAt: Int = getColumnIndexOrThrow(_stmt, "nextAt")
        val _result: WorldOutsideScheduleEntity?
        if (_stmt.step()) {
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpCompanionCreatedAt: Long
          _tmpCompanionCreatedAt = _stmt.getLong(_columnIndexOfCompanionCreatedAt)
          val _tmpSourceId: String
          _tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
          val _tmpRevision: String
          _tmpRevision = _stmt.getText(_columnIndexOfRevision)
          val _tmpNextAt: Long
          _tmpNextAt = _stmt.getLong(_columnIndexOfNextAt)
          _result = WorldOutsideScheduleEntity(_tmpCompanionId,_tmpCompanionCreatedAt,_tmpSourceId,_tmpRevision,_tmpNextAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun outsideSchedule(ownerId: Long): WorldOutsideScheduleEntity? {
    val _sql: String = "SELECT * FROM world_outside_schedules WHERE companionId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ownerId)
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfCompanionCreatedAt: Int = getColumnIndexOrThrow(_stmt, "companionCreatedAt")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfNextAt: Int = getColumnIndexOrThrow(_stmt, "nextAt")
        val _result: WorldOutsideScheduleEntity?
        if (_stmt.step()) {
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpCompanionCreatedAt: Long
          _tmpCompanionCreatedAt = _stmt.getLong(_columnIndexOfCompanionCreatedAt)
          val _tmpSourceId: String
          _tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
          val _tmpRevision: String
          _tmpRevision = _stmt.getText(_columnIndexOfRevision)
          val _tmpNextAt: Long
          _tmpNextAt = _stmt.getLong(_columnIndexOfNextAt)
          _result = WorldOutsideScheduleEntity(_tmpCompanionId,_tmpCompanionCreatedAt,_tmpSourceId,_tmpRevision,_tmpNextAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun outsideSchedules(): List<WorldOutsideScheduleEntity> {
    val _sql: String = "SELECT * FROM world_outside_schedules"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfCompanionCreatedAt: Int = getColumnIndexOrThrow(_stmt, "companionCreatedAt")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfNextAt: Int = getColumnIndexOrThrow(_stmt, "nextAt")
        val _result: MutableList<WorldOutsideScheduleEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WorldOutsideScheduleEntity
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpCompanionCreatedAt: Long
          _tmpCompanionCreatedAt = _stmt.getLong(_columnIndexOfCompanionCreatedAt)
          val _tmpSourceId: String
          _tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
          val _tmpRevision: String
          _tmpRevision = _stmt.getText(_columnIndexOfRevision)
          val _tmpNextAt: Long
          _tmpNextAt = _stmt.getLong(_columnIndexOfNextAt)
          _item = WorldOutsideScheduleEntity(_tmpCompanionId,_tmpCompanionCreatedAt,_tmpSourceId,_tmpRevision,_tmpNextAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun put(schedule: WorldOutsideScheduleEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWorldOutsideScheduleEntity_REPLACE.insert(_connection, schedule)
  }

  public override suspend fun deleteOutsideSchedule(ownerId: Long): Unit {
    val _sql: String = "DELETE FROM world_outside_schedules WHERE companionId=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ownerId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearOutsideSchedules(): Unit {
    val _sql: String = "DELETE FROM world_outside_schedules"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun studyNotes(ownerId: Long, articles: List<Long>): List<WorldNoteEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM world_notes WHERE companionId=")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND articleId IN (")
    val _inputSizeArticles: Int = articles.size
    appendPlaceholders(_stringBuilder, _inputSizeArticles)
    _stringBuilder.append(") ORDER BY createdAt DESC LIMIT 8")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ownerId)
        _argIndex++
        for (_item: Long in articles) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfArticleId: Int = getColumnIndexOrThrow(_stmt, "articleId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfQuestion: Int = getColumnIndexOrThrow(_stmt, "question")
        val _columnIndexOfQuote: Int = getColumnIndexOrThrow(_stmt, "quote")
        val _columnIndexOfQuoteStart: Int = getColumnIndexOrThrow(_stmt, "quoteStart")
        val _columnIndexOfFromOffset: Int = getColumnIndexOrThrow(_stmt, "fromOffset")
        val _columnIndexOfToOffset: Int = getColumnIndexOrThrow(_stmt, "toOffset")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<WorldNoteEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WorldNoteEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpArticleId: Long
          _tmpArticleId = _stmt.getLong(_columnIndexOfArticleId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpQuestion: String
          _tmpQuestion = _stmt.getText(_columnIndexOfQuestion)
          val _tmpQuote: String
          _tmpQuote = _stmt.getText(_columnIndexOfQuote)
          val _tmpQuoteStart: Int?
          if (_stmt.isNull(_columnIndexOfQuoteStart)) {
            _tmpQuoteStart = null
          } else {
            _tmpQuoteStart = _stmt.getLong(_columnIndexOfQuoteStart).toInt()
          }
          val _tmpFromOffset: Int
          _tmpFromOffset = _stmt.getLong(_columnIndexOfFromOffset).toInt()
          val _tmpToOffset: Int
          _tmpToOffset = _stmt.getLong(_columnIndexOfToOffset).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = WorldNoteEntity(_tmpId,_tmpCompanionId,_tmpArticleId,_tmpRunId,_tmpContent,_tmpQuestion,_tmpQuote,_tmpQuoteStart,_tmpFromOffset,_tmpToOffset,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun recallNotes(ownerId: Long, publicOnly: Boolean, query: String, limit: Int): List<WorldNoteEntity> {
    val _sql: String = "SELECT * FROM world_notes WHERE companionId=? AND articleId<0 AND (?=1 OR articleId<=-1000) AND (content LIKE '%' || ? || '%' OR quote LIKE '%' || ? || '%' OR question LIKE '%' || ? || '%') ORDER BY createdAt DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ownerId)
        _argIndex = 2
        val _tmpPublicOnlyInt: Int = if (publicOnly) 1 else 0
        _stmt.bindLong(_argIndex, _tmpPublicOnlyInt.toLong())
        _argIndex = 3
        _stmt.bindText(_argIndex, query)
        _argIndex = 4
        _stmt.bindText(_argIndex, query)
        _argIndex = 5
        _stmt.bindText(_argIndex, query)
        _argIndex = 6
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfArticleId: Int = getColumnIndexOrThrow(_stmt, "articleId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfQuestion: Int = getColumnIndexOrThrow(_stmt, "question")
        val _columnIndexOfQuote: Int = getColumnIndexOrThrow(_stmt, "quote")
        val _columnIndexOfQuoteStart: Int = getColumnIndexOrThrow(_stmt, "quoteStart")
        val _columnIndexOfFromOffset: Int = getColumnIndexOrThrow(_stmt, "fromOffset")
        val _columnIndexOfToOffset: Int = getColumnIndexOrThrow(_stmt, "toOffset")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<WorldNoteEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WorldNoteEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpArticleId: Long
          _tmpArticleId = _stmt.getLong(_columnIndexOfArticleId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpQuestion: String
          _tmpQuestion = _stmt.getText(_columnIndexOfQuestion)
          val _tmpQuote: String
          _tmpQuote = _stmt.getText(_columnIndexOfQuote)
          val _tmpQuoteStart: Int?
          if (_stmt.isNull(_columnIndexOfQuoteStart)) {
            _tmpQuoteStart = null
          } else {
            _tmpQuoteStart = _stmt.getLong(_columnIndexOfQuoteStart).toInt()
          }
          val _tmpFromOffset: Int
          _tmpFromOffset = _stmt.getLong(_columnIndexOfFromOffset).toInt()
          val _tmpToOffset: Int
          _tmpToOffset = _stmt.getLong(_columnIndexOfToOffset).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = WorldNoteEntity(_tmpId,_tmpCompanionId,_tmpArticleId,_tmpRunId,_tmpContent,_tmpQuestion,_tmpQuote,_tmpQuoteStart,_tmpFromOffset,_tmpToOffset,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun recallLooks(ownerId: Long, query: String, limit: Int): List<WorldPictureLookEntity> {
    val _sql: String = "SELECT * FROM world_picture_looks WHERE companionId=? AND (content LIKE '%' || ? || '%' OR question LIKE '%' || ? || '%') ORDER BY createdAt DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ownerId)
        _argIndex = 2
        _stmt.bindText(_argIndex, query)
        _argIndex = 3
        _stmt.bindText(_argIndex, query)
        _argIndex = 4
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfArticleId: Int = getColumnIndexOrThrow(_stmt, "articleId")
        val _columnIndexOfPictureSha256: Int = getColumnIndexOrThrow(_stmt, "pictureSha256")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfQuestion: Int = getColumnIndexOrThrow(_stmt, "question")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<WorldPictureLookEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WorldPictureLookEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpArticleId: Long
          _tmpArticleId = _stmt.getLong(_columnIndexOfArticleId)
          val _tmpPictureSha256: String
          _tmpPictureSha256 = _stmt.getText(_columnIndexOfPictureSha256)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpQuestion: String
          _tmpQuestion = _stmt.getText(_columnIndexOfQuestion)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = WorldPictureLookEntity(_tmpId,_tmpCompanionId,_tmpArticleId,_tmpPictureSha256,_tmpRunId,_tmpContent,_tmpQuestion,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun recallWritings(ownerId: Long, query: String, limit: Int): List<WorldWritingEntity> {
    val _sql: String = "SELECT * FROM world_writings WHERE companionId=? AND (title LIKE '%' || ? || '%' OR content LIKE '%' || ? || '%') ORDER BY createdAt DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ownerId)
        _argIndex = 2
        _stmt.bindText(_argIndex, query)
        _argIndex = 3
        _stmt.bindText(_argIndex, query)
        _argIndex = 4
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<WorldWritingEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WorldWritingEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = WorldWritingEntity(_tmpId,_tmpCompanionId,_tmpRunId,_tmpKind,_tmpTitle,_tmpContent,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeJourneyTopics(cid: Long): Flow<List<WorldJourneyTopicEntity>> {
    val _sql: String = "SELECT * FROM world_journey_topics WHERE companionId=? ORDER BY updatedAt DESC"
    return createFlow(__db, false, arrayOf("world_journey_topics")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, cid)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<WorldJourneyTopicEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WorldJourneyTopicEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = WorldJourneyTopicEntity(_tmpId,_tmpCompanionId,_tmpTitle,_tmpKind,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun journeyTopic(id: Long): WorldJourneyTopicEntity? {
    val _sql: String = "SELECT * FROM world_journey_topics WHERE id=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: WorldJourneyTopicEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = WorldJourneyTopicEntity(_tmpId,_tmpCompanionId,_tmpTitle,_tmpKind,_tmpCreatedAt,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun allJourneyTopics(): List<WorldJourneyTopicEntity> {
    val _sql: String = "SELECT * FROM world_journey_topics"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<WorldJourneyTopicEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WorldJourneyTopicEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = WorldJourneyTopicEntity(_tmpId,_tmpCompanionId,_tmpTitle,_tmpKind,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun add(t: WorldJourneyTopicEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfWorldJourneyTopicEntity.insertAndReturnId(_connection, t)
    _result
  }

  public override suspend fun update(t: WorldJourneyTopicEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfWorldJourneyTopicEntity.handle(_connection, t)
  }

  public override suspend fun deleteJourneyTopic(id: Long, cid: Long): Unit {
    val _sql: String = "DELETE FROM world_journey_topics WHERE id=? AND companionId=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _argIndex = 2
        _stmt.bindLong(_argIndex, cid)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun restoreJourneyTopics(rows: List<WorldJourneyTopicEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWorldJourneyTopicEntity_REPLACE.insert(_connection, rows)
  }

  public override fun observeJourneyItems(id: Long): Flow<List<WorldJourneyItemEntity>> {
    val _sql: String = "SELECT * FROM world_journey_items WHERE topicId=? ORDER BY position"
    return createFlow(__db, false, arrayOf("world_journey_items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfTopicId: Int = getColumnIndexOrThrow(_stmt, "topicId")
        val _columnIndexOfArticleId: Int = getColumnIndexOrThrow(_stmt, "articleId")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _result: MutableList<WorldJourneyItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WorldJourneyItemEntity
          val _tmpTopicId: Long
          _tmpTopicId = _stmt.getLong(_columnIndexOfTopicId)
          val _tmpArticleId: Long
          _tmpArticleId = _stmt.getLong(_columnIndexOfArticleId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          _item = WorldJourneyItemEntity(_tmpTopicId,_tmpArticleId,_tmpCompanionId,_tmpPosition)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun journeyItems(id: Long): List<WorldJourneyItemEntity> {
    val _sql: String = "SELECT * FROM world_journey_items WHERE topicId=? ORDER BY position"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfTopicId: Int = getColumnIndexOrThrow(_stmt, "topicId")
        val _columnIndexOfArticleId: Int = getColumnIndexOrThrow(_stmt, "articleId")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _result: MutableList<WorldJourneyItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WorldJourneyItemEntity
          val _tmpTopicId: Long
          _tmpTopicId = _stmt.getLong(_columnIndexOfTopicId)
          val _tmpArticleId: Long
          _tmpArticleId = _stmt.getLong(_columnIndexOfArticleId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          _item = WorldJourneyItemEntity(_tmpTopicId,_tmpArticleId,_tmpCompanionId,_tmpPosition)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun allJourneyItems(): List<WorldJourneyItemEntity> {
    val _sql: String = "SELECT * FROM world_journey_items"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfTopicId: Int = getColumnIndexOrThrow(_stmt, "topicId")
        val _columnIndexOfArticleId: Int = getColumnIndexOrThrow(_stmt, "articleId")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _result: MutableList<WorldJourneyItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WorldJourneyItemEntity
          val _tmpTopicId: Long
          _tmpTopicId = _stmt.getLong(_columnIndexOfTopicId)
          val _tmpArticleId: Long
          _tmpArticleId = _stmt.getLong(_columnIndexOfArticleId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          _item = WorldJourneyItemEntity(_tmpTopicId,_tmpArticleId,_tmpCompanionId,_tmpPosition)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearJourneyItems(id: Long, cid: Long): Unit {
    val _sql: String = "DELETE FROM world_journey_items WHERE topicId=? AND companionId=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _argIndex = 2
        _stmt.bindLong(_argIndex, cid)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun restoreJourneyItems(rows: List<WorldJourneyItemEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWorldJourneyItemEntity_REPLACE.insert(_connection, rows)
  }

  public override suspend fun recordCount(cid: Long): Int {
    val _sql: String = "SELECT COUNT(*) FROM world_articles WHERE companionId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, cid)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeBookmarks(cid: Long): Flow<List<WorldBookmarkEntity>> {
    val _sql: String = "SELECT * FROM world_bookmarks WHERE companionId=? ORDER BY createdAt DESC"
    return createFlow(__db, false, arrayOf("world_bookmarks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, cid)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfArticleId: Int = getColumnIndexOrThrow(_stmt, "articleId")
        val _columnIndexOfFingerprint: Int = getColumnIndexOrThrow(_stmt, "fingerprint")
        val _columnIndexOfOffset: Int = getColumnIndexOrThrow(_stmt, "offset")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<WorldBookmarkEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WorldBookmarkEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpArticleId: Long
          _tmpArticleId = _stmt.getLong(_columnIndexOfArticleId)
          val _tmpFingerprint: String
          _tmpFingerprint = _stmt.getText(_columnIndexOfFingerprint)
          val _tmpOffset: Int
          _tmpOffset = _stmt.getLong(_columnIndexOfOffset).toInt()
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = WorldBookmarkEntity(_tmpId,_tmpCompanionId,_tmpArticleId,_tmpFingerprint,_tmpOffset,_tmpLabel,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun bookmarks(cid: Long): List<WorldBookmarkEntity> {
    val _sql: String = "SELECT * FROM world_bookmarks WHERE companionId=? ORDER BY createdAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, cid)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfArticleId: Int = getColumnIndexOrThrow(_stmt, "articleId")
        val _columnIndexOfFingerprint: Int = getColumnIndexOrThrow(_stmt, "fingerprint")
        val _columnIndexOfOffset: Int = getColumnIndexOrThrow(_stmt, "offset")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<WorldBookmarkEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WorldBookmarkEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpArticleId: Long
          _tmpArticleId = _stmt.getLong(_columnIndexOfArticleId)
          val _tmpFingerprint: String
          _tmpFingerprint = _stmt.getText(_columnIndexOfFingerprint)
          val _tmpOffset: Int
          _tmpOffset = _stmt.getLong(_columnIndexOfOffset).toInt()
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = WorldBookmarkEntity(_tmpId,_tmpCompanionId,_tmpArticleId,_tmpFingerprint,_tmpOffset,_tmpLabel,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun allBookmarks(): List<WorldBookmarkEntity> {
    val _sql: String = "SELECT * FROM world_bookmarks"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfArticleId: Int = getColumnIndexOrThrow(_stmt, "articleId")
        val _columnIndexOfFingerprint: Int = getColumnIndexOrThrow(_stmt, "fingerprint")
        val _columnIndexOfOffset: Int = getColumnIndexOrThrow(_stmt, "offset")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<WorldBookmarkEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WorldBookmarkEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpArticleId: Long
          _tmpArticleId = _stmt.getLong(_columnIndexOfArticleId)
          val _tmpFingerprint: String
          _tmpFingerprint = _stmt.getText(_columnIndexOfFingerprint)
          val _tmpOffset: Int
          _tmpOffset = _stmt.getLong(_columnIndexOfOffset).toInt()
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = WorldBookmarkEntity(_tmpId,_tmpCompanionId,_tmpArticleId,_tmpFingerprint,_tmpOffset,_tmpLabel,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun bookmark(id: Long): WorldBookmarkEntity? {
    val _sql: String = "SELECT * FROM world_bookmarks WHERE id=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfArticleId: Int = getColumnIndexOrThrow(_stmt, "articleId")
        val _columnIndexOfFingerprint: Int = getColumnIndexOrThrow(_stmt, "fingerprint")
        val _columnIndexOfOffset: Int = getColumnIndexOrThrow(_stmt, "offset")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: WorldBookmarkEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpArticleId: Long
          _tmpArticleId = _stmt.getLong(_columnIndexOfArticleId)
          val _tmpFingerprint: String
          _tmpFingerprint = _stmt.getText(_columnIndexOfFingerprint)
          val _tmpOffset: Int
          _tmpOffset = _stmt.getLong(_columnIndexOfOffset).toInt()
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = WorldBookmarkEntity(_tmpId,_tmpCompanionId,_tmpArticleId,_tmpFingerprint,_tmpOffset,_tmpLabel,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun add(b: WorldBookmarkEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfWorldBookmarkEntity.insertAndReturnId(_connection, b)
    _result
  }

  public override suspend fun update(b: WorldBookmarkEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfWorldBookmarkEntity.handle(_connection, b)
  }

  public override suspend fun deleteBookmark(id: Long, cid: Long): Unit {
    val _sql: String = "DELETE FROM world_bookmarks WHERE id=? AND companionId=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _argIndex = 2
        _stmt.bindLong(_argIndex, cid)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearBookmarks(): Unit {
    val _sql: String = "DELETE FROM world_bookmarks"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun restoreBookmarks(items: List<WorldBookmarkEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWorldBookmarkEntity_REPLACE.insert(_connection, items)
  }

  public override fun observeNotes(cid: Long): Flow<List<WorldNoteEntity>> {
    val _sql: String = "SELECT * FROM world_notes WHERE companionId=? ORDER BY createdAt DESC"
    return createFlow(__db, false, arrayOf("world_notes")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, cid)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfArticleId: Int = getColumnIndexOrThrow(_stmt, "articleId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfQuestion: Int = getColumnIndexOrThrow(_stmt, "question")
        val _columnIndexOfQuote: Int = getColumnIndexOrThrow(_stmt, "quote")
        val _columnIndexOfQuoteStart: Int = getColumnIndexOrThrow(_stmt, "quoteStart")
        val _columnIndexOfFromOffset: Int = getColumnIndexOrThrow(_stmt, "fromOffset")
        val _columnIndexOfToOffset: Int = getColumnIndexOrThrow(_stmt, "toOffset")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<WorldNoteEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WorldNoteEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpArticleId: Long
          _tmpArticleId = _stmt.getLong(_columnIndexOfArticleId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpQuestion: String
          _tmpQuestion = _stmt.getText(_columnIndexOfQuestion)
          val _tmpQuote: String
          _tmpQuote = _stmt.getText(_columnIndexOfQuote)
          val _tmpQuoteStart: Int?
          if (_stmt.isNull(_columnIndexOfQuoteStart)) {
            _tmpQuoteStart = null
          } else {
            _tmpQuoteStart = _stmt.getLong(_columnIndexOfQuoteStart).toInt()
          }
          val _tmpFromOffset: Int
          _tmpFromOffset = _stmt.getLong(_columnIndexOfFromOffset).toInt()
          val _tmpToOffset: Int
          _tmpToOffset = _stmt.getLong(_columnIndexOfToOffset).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = WorldNoteEntity(_tmpId,_tmpCompanionId,_tmpArticleId,_tmpRunId,_tmpContent,_tmpQuestion,_tmpQuote,_tmpQuoteStart,_tmpFromOffset,_tmpToOffset,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun notes(cid: Long): List<WorldNoteEntity> {
    val _sql: String = "SELECT * FROM world_notes WHERE companionId=? ORDER BY createdAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, cid)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfArticleId: Int = getColumnIndexOrThrow(_stmt, "articleId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfQuestion: Int = getColumnIndexOrThrow(_stmt, "question")
        val _columnIndexOfQuote: Int = getColumnIndexOrThrow(_stmt, "quote")
        val _columnIndexOfQuoteStart: Int = getColumnIndexOrThrow(_stmt, "quoteStart")
        val _columnIndexOfFromOffset: Int = getColumnIndexOrThrow(_stmt, "fromOffset")
        val _columnIndexOfToOffset: Int = getColumnIndexOrThrow(_stmt, "toOffset")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<WorldNoteEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WorldNoteEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpArticleId: Long
          _tmpArticleId = _stmt.getLong(_columnIndexOfArticleId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpQuestion: String
          _tmpQuestion = _stmt.getText(_columnIndexOfQuestion)
          val _tmpQuote: String
          _tmpQuote = _stmt.getText(_columnIndexOfQuote)
          val _tmpQuoteStart: Int?
          if (_stmt.isNull(_columnIndexOfQuoteStart)) {
            _tmpQuoteStart = null
          } else {
            _tmpQuoteStart = _stmt.getLong(_columnIndexOfQuoteStart).toInt()
          }
          val _tmpFromOffset: Int
          _tmpFromOffset = _stmt.getLong(_columnIndexOfFromOffset).toInt()
          val _tmpToOffset: Int
          _tmpToOffset = _stmt.getLong(_columnIndexOfToOffset).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = WorldNoteEntity(_tmpId,_tmpCompanionId,_tmpArticleId,_tmpRunId,_tmpContent,_tmpQuestion,_tmpQuote,_tmpQuoteStart,_tmpFromOffset,_tmpToOffset,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun recentNotes(cid: Long): List<WorldNoteEntity> {
    val _sql: String = "SELECT * FROM world_notes WHERE companionId=? ORDER BY createdAt DESC LIMIT 20"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, cid)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfArticleId: Int = getColumnIndexOrThrow(_stmt, "articleId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfQuestion: Int = getColumnIndexOrThrow(_stmt, "question")
        val _columnIndexOfQuote: Int = getColumnIndexOrThrow(_stmt, "quote")
        val _columnIndexOfQuoteStart: Int = getColumnIndexOrThrow(_stmt, "quoteStart")
        val _columnIndexOfFromOffset: Int = getColumnIndexOrThrow(_stmt, "fromOffset")
        val _columnIndexOfToOffset: Int = getColumnIndexOrThrow(_stmt, "toOffset")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<WorldNoteEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WorldNoteEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpArticleId: Long
          _tmpArticleId = _stmt.getLong(_columnIndexOfArticleId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpQuestion: String
          _tmpQuestion = _stmt.getText(_columnIndexOfQuestion)
          val _tmpQuote: String
          _tmpQuote = _stmt.getText(_columnIndexOfQuote)
          val _tmpQuoteStart: Int?
          if (_stmt.isNull(_columnIndexOfQuoteStart)) {
            _tmpQuoteStart = null
          } else {
            _tmpQuoteStart = _stmt.getLong(_columnIndexOfQuoteStart).toInt()
          }
          val _tmpFromOffset: Int
          _tmpFromOffset = _stmt.getLong(_columnIndexOfFromOffset).toInt()
          val _tmpToOffset: Int
          _tmpToOffset = _stmt.getLong(_columnIndexOfToOffset).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = WorldNoteEntity(_tmpId,_tmpCompanionId,_tmpArticleId,_tmpRunId,_tmpContent,_tmpQuestion,_tmpQuote,_tmpQuoteStart,_tmpFromOffset,_tmpToOffset,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun allNotes(): List<WorldNoteEntity> {
    val _sql: String = "SELECT * FROM world_notes"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCompanionId: Int = getColumnIndexOrThrow(_stmt, "companionId")
        val _columnIndexOfArticleId: Int = getColumnIndexOrThrow(_stmt, "articleId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfQuestion: Int = getColumnIndexOrThrow(_stmt, "question")
        val _columnIndexOfQuote: Int = getColumnIndexOrThrow(_stmt, "quote")
        val _columnIndexOfQuoteStart: Int = getColumnIndexOrThrow(_stmt, "quoteStart")
        val _columnIndexOfFromOffset: Int = getColumnIndexOrThrow(_stmt, "fromOffset")
        val _columnIndexOfToOffset: Int = getColumnIndexOrThrow(_stmt, "toOffset")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<WorldNoteEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WorldNoteEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCompanionId: Long
          _tmpCompanionId = _stmt.getLong(_columnIndexOfCompanionId)
          val _tmpArticleId: Long
          _tmpArticleId = _stmt.getLong(_columnIndexOfArticleId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpQuestion: String
          _tmpQuestion = _stmt.getText(_columnIndexOfQuestion)
          val _tmpQuote: String
          _tmpQuote = _stmt.getText(_columnIndexOfQuote)
          val _tmpQuoteStart: Int?
          if (_stmt.isNull(_columnIndexOfQuoteStart)) {
            _tmpQuoteStart = null
          } else {
            _tmpQuoteStart = _stmt.getLong(_columnIndexOfQuoteStart).toInt()
          }
          val _tmpFromOffset: Int
          _tmpFromOffset = _stmt.getLong(_columnIndexOfFromOffset).toInt()
          val _tmpToOffset: Int
          _tmpToOffset = _stmt.getLong(_columnIndexOfToOffset).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = WorldNoteEntity(_tmpId,_tmpCompanionId,_tmpArticleId,_tmpRunId,_tmpContent,_tmpQuestion,_tmpQuote,_tmpQuoteStart,_tmpFromOffset,_tmpToOffset,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun noteCount(cid: Long): Int {
    val _sql: String = "SELECT COUNT(*) FROM world_notes WHERE companionId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, cid)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun add(n: WorldNoteEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfWorldNoteEntity.insertAndReturnId(_connection, n)
    _result
  }

  public override suspend fun deleteNote(id: Long, cid: Long): Unit {
    val _sql: String = "DELETE FROM world_notes WHERE id=? AND companionId=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _argIndex = 2
        _stmt.bindLong(_argIndex, cid)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearNoteQuestions(cid: Long): Unit {
    val _sql: String = "DELETE FROM world_notes WHERE companionId=? AND question<>''"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, cid)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearNotes(): Unit {
    val _sql: String = "DELETE FROM world_notes"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun restoreNotes(items: List<WorldNoteEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWorldNoteEntity_REPLACE.insert(_connection, items)
  }

  public override suspend fun recover(): Unit {
    val _sql: String = "DELETE FROM world_bookmarks WHERE articleId NOT IN (SELECT id FROM world_articles)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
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
