/*
 * Declares the Room DAO that reads, writes, clears and restores the per-companion world tables.
 * Most tables repeat one pattern: a Flow query the UI can observe, a matching suspend snapshot, an
 * all-rows read, a clear-all delete and a REPLACE bulk insert for restoring saved rows. Rows are
 * filtered by companionId, and most deletes by id also match the companion, so a wrong owner id
 * removes nothing. Tables read as one row per companion return a nullable entity. The recall
 * queries search text with LIKE, and recover removes bookmarks whose article is gone.
 */
package com.ixlavio.cleos.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/**
 * Room access to the local world tables: articles, reading state, shelf, pictures,
 * writings, wishes, schedules, journey, bookmarks and notes.
 */
@Dao interface WorldDao {
    // articles
    @Insert suspend fun add(a: WorldArticleEntity): Long
    @Update suspend fun update(a: WorldArticleEntity)
    /**
     * Room reruns this query and emits a new list whenever world_articles changes, newest
     * createdAt first; the suspend twin below returns one snapshot in the same order.
     */
    @Query("SELECT * FROM world_articles WHERE companionId=:cid ORDER BY createdAt DESC") fun observeArticles(cid: Long): Flow<List<WorldArticleEntity>>
    @Query("SELECT * FROM world_articles WHERE companionId=:cid ORDER BY createdAt DESC") suspend fun articles(cid: Long): List<WorldArticleEntity>
    /**
     * Matches on id alone with no companion filter, so the row may belong to any companion;
     * returns null when the id is absent.
     */
    @Query("SELECT * FROM world_articles WHERE id=:id") suspend fun article(id: Long): WorldArticleEntity?
    @Query("DELETE FROM world_articles WHERE id=:id AND companionId=:cid") suspend fun deleteArticle(id: Long, cid: Long)
    /**
     * Returns every companion's articles in no set order; together with clearArticles and
     * restoreArticles it covers whole-table export and restore.
     */
    @Query("SELECT * FROM world_articles") suspend fun allArticles(): List<WorldArticleEntity>
    @Query("DELETE FROM world_articles") suspend fun clearArticles()
    /**
     * With REPLACE, a row whose primary key already exists is deleted and the given row inserted
     * in its place, so a restore overwrites rather than failing on a clash.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun restoreArticles(items: List<WorldArticleEntity>)
    /** Removes the given articles of one companion and returns how many rows went. */
    @Query("DELETE FROM world_articles WHERE companionId=:cid AND id IN (:ids)") suspend fun deleteOutside(ids: List<Long>, cid: Long): Int

    // reading state (1:1 with companion)
    @Query("SELECT * FROM world_reading_state WHERE companionId=:cid") fun observeState(cid: Long): Flow<WorldReadingStateEntity?>
    /**
     * Null until a reading state has been put for this companion.
     */
    @Query("SELECT * FROM world_reading_state WHERE companionId=:cid") suspend fun state(cid: Long): WorldReadingStateEntity?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun put(s: WorldReadingStateEntity)
    /**
     * Clears reading state for every companion, not just one.
     */
    @Query("DELETE FROM world_reading_state") suspend fun clearStates()

    // shelf
    @Query("SELECT * FROM world_shelf WHERE companionId=:cid ORDER BY articleId DESC") fun observeShelf(cid: Long): Flow<List<WorldShelfEntity>>
    /**
     * Looks up by article id only; the companion is not checked.
     */
    @Query("SELECT * FROM world_shelf WHERE articleId=:article") suspend fun shelf(article: Long): WorldShelfEntity?
    @Query("SELECT * FROM world_shelf") suspend fun allShelf(): List<WorldShelfEntity>
    /**
     * put is overloaded by entity type, and Room takes the table from the parameter class, so this
     * overload writes world_shelf and overwrites a row with the same key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun put(e: WorldShelfEntity)
    @Query("DELETE FROM world_shelf") suspend fun clearShelf()
    /**
     * Bulk REPLACE insert, so restored shelf rows overwrite existing rows with the same key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun restoreShelf(items: List<WorldShelfEntity>)

    // pictures
    @Query("DELETE FROM world_pictures WHERE articleId=:article AND companionId=:ownerId") suspend fun deletePicture(article: Long, ownerId: Long)
    /**
     * The ownerId parameter binds to the companionId column, as in the other picture and look
     * queries.
     */
    @Query("SELECT * FROM world_pictures WHERE companionId=:ownerId") suspend fun pictures(ownerId: Long): List<WorldPictureEntity>
    @Query("SELECT * FROM world_pictures WHERE companionId=:ownerId") fun observePictures(ownerId: Long): Flow<List<WorldPictureEntity>>
    /**
     * Picture for an article regardless of owner; null if none.
     */
    @Query("SELECT * FROM world_pictures WHERE articleId=:article") suspend fun picture(article: Long): WorldPictureEntity?
    @Query("SELECT * FROM world_pictures WHERE articleId=:article") fun observePicture(article: Long): Flow<WorldPictureEntity?>
    @Query("SELECT * FROM world_pictures") suspend fun allPictures(): List<WorldPictureEntity>
    /**
     * Unlike the look insert below, this uses REPLACE and returns nothing, so adding a picture
     * whose key exists overwrites the old one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun add(entity: WorldPictureEntity)
    @Query("DELETE FROM world_pictures") suspend fun clearPictures()
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun restorePictures(items: List<WorldPictureEntity>)
    /**
     * Newest look first; observePictureLooks emits the same ordering as a Flow.
     */
    @Query("SELECT * FROM world_picture_looks WHERE companionId=:ownerId ORDER BY createdAt DESC") suspend fun pictureLooks(ownerId: Long): List<WorldPictureLookEntity>
    @Query("SELECT * FROM world_picture_looks WHERE companionId=:ownerId ORDER BY createdAt DESC") fun observePictureLooks(ownerId: Long): Flow<List<WorldPictureLookEntity>>
    @Query("SELECT * FROM world_picture_looks") suspend fun allPictureLooks(): List<WorldPictureLookEntity>
    @Insert suspend fun add(look: WorldPictureLookEntity): Long
    /**
     * Matches on id alone, with no owner check.
     */
    @Query("SELECT * FROM world_picture_looks WHERE id=:id") suspend fun pictureLook(id: Long): WorldPictureLookEntity?
    @Query("DELETE FROM world_picture_looks WHERE id=:id AND companionId=:ownerId") suspend fun deletePictureLook(id: Long, ownerId: Long)
    /**
     * Empties the looks table for all companions.
     */
    @Query("DELETE FROM world_picture_looks") suspend fun clearPictureLooks()
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun restorePictureLooks(items: List<WorldPictureLookEntity>)
    /**
     * Removes only looks made for a question; other looks of the companion stay.
     */
    @Query("DELETE FROM world_picture_looks WHERE companionId=:ownerId AND question<>''") suspend fun clearLookQuestions(ownerId: Long)

    // writings
    @Insert suspend fun add(writing: WorldWritingEntity): Long
    /**
     * Newest writing first, by createdAt.
     */
    @Query("SELECT * FROM world_writings WHERE companionId=:ownerId ORDER BY createdAt DESC") suspend fun writings(ownerId: Long): List<WorldWritingEntity>
    @Query("SELECT * FROM world_writings WHERE companionId=:ownerId ORDER BY createdAt DESC") fun observeWritings(ownerId: Long): Flow<List<WorldWritingEntity>>
    @Query("SELECT * FROM world_writings") suspend fun allWritings(): List<WorldWritingEntity>
    /**
     * Null when no writing has this id; the owner is not checked.
     */
    @Query("SELECT * FROM world_writings WHERE id=:id") suspend fun writing(id: Long): WorldWritingEntity?
    @Query("DELETE FROM world_writings WHERE id=:id AND companionId=:ownerId") suspend fun deleteWriting(id: Long, ownerId: Long)
    /**
     * Removes writings of every companion.
     */
    @Query("DELETE FROM world_writings") suspend fun clearWritings()
    /**
     * Restored writings overwrite rows with the same primary key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun restoreWritings(items: List<WorldWritingEntity>)

    // wishes
    @Insert suspend fun add(wish: WorldWishEntity): Long
    /**
     * Rewrites the wish whose primary key matches; an unknown id changes nothing.
     */
    @Update suspend fun update(wish: WorldWishEntity)
    /**
     * Newest wish first.
     */
    @Query("SELECT * FROM world_wishes WHERE companionId=:ownerId ORDER BY createdAt DESC") suspend fun wishes(ownerId: Long): List<WorldWishEntity>
    /**
     * Flow form of wishes, emitting again on any change to world_wishes.
     */
    @Query("SELECT * FROM world_wishes WHERE companionId=:ownerId ORDER BY createdAt DESC") fun observeWishes(ownerId: Long): Flow<List<WorldWishEntity>>
    @Query("SELECT * FROM world_wishes") suspend fun allWishes(): List<WorldWishEntity>
    /**
     * Null when the id is absent.
     */
    @Query("SELECT * FROM world_wishes WHERE id=:id") suspend fun wish(id: Long): WorldWishEntity?
    @Query("DELETE FROM world_wishes") suspend fun clearWishes()
    /**
     * REPLACE keeps a restore from failing on ids already present.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun restoreWishes(items: List<WorldWishEntity>)

    // schedules
    @Query("SELECT * FROM world_reading_schedules WHERE companionId=:cid") fun observeSchedule(cid: Long): Flow<WorldScheduleEntity?>
    /**
     * Nullable because a companion may have no reading schedule; null means none is set.
     */
    @Query("SELECT * FROM world_reading_schedules WHERE companionId=:cid") suspend fun schedule(cid: Long): WorldScheduleEntity?
    @Query("SELECT * FROM world_reading_schedules") suspend fun schedules(): List<WorldScheduleEntity>
    /**
     * Writes the reading schedule, replacing any row that has the same primary key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun put(s: WorldScheduleEntity)
    /**
     * Deletes only this companion's reading schedule; clearSchedules below removes all.
     */
    @Query("DELETE FROM world_reading_schedules WHERE companionId=:cid") suspend fun deleteSchedule(cid: Long)
    @Query("DELETE FROM world_reading_schedules") suspend fun clearSchedules()
    /**
     * Picture schedules live in the world_picture_schedules table.
     */
    @Query("SELECT * FROM world_picture_schedules WHERE companionId=:cid") fun observePictureSchedule(cid: Long): Flow<WorldPictureScheduleEntity?>
    /**
     * Snapshot form of observePictureSchedule; null when unset.
     */
    @Query("SELECT * FROM world_picture_schedules WHERE companionId=:cid") suspend fun pictureSchedule(cid: Long): WorldPictureScheduleEntity?
    @Query("SELECT * FROM world_picture_schedules") suspend fun pictureSchedules(): List<WorldPictureScheduleEntity>
    /**
     * Same REPLACE upsert as the reading schedule, aimed at world_picture_schedules by parameter
     * type.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun put(s: WorldPictureScheduleEntity)
    /**
     * Removes one companion's picture schedule.
     */
    @Query("DELETE FROM world_picture_schedules WHERE companionId=:cid") suspend fun deletePictureSchedule(cid: Long)
    @Query("DELETE FROM world_picture_schedules") suspend fun clearPictureSchedules()
    /**
     * Writing schedules follow the reading-schedule pattern: observe, snapshot, list, REPLACE put,
     * per-companion delete and clear-all.
     */
    @Query("SELECT * FROM world_writing_schedules WHERE companionId=:cid") fun observeWritingSchedule(cid: Long): Flow<WorldWritingScheduleEntity?>
    @Query("SELECT * FROM world_writing_schedules WHERE companionId=:cid") suspend fun writingSchedule(cid: Long): WorldWritingScheduleEntity?
    @Query("SELECT * FROM world_writing_schedules") suspend fun writingSchedules(): List<WorldWritingScheduleEntity>
    /**
     * Upsert by REPLACE into world_writing_schedules.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun put(s: WorldWritingScheduleEntity)
    @Query("DELETE FROM world_writing_schedules WHERE companionId=:cid") suspend fun deleteWritingSchedule(cid: Long)
    @Query("DELETE FROM world_writing_schedules") suspend fun clearWritingSchedules()
    /**
     * Topic schedules use the same five-part pattern against world_topic_schedules.
     */
    @Query("SELECT * FROM world_topic_schedules WHERE companionId=:cid") fun observeTopicSchedule(cid: Long): Flow<WorldTopicScheduleEntity?>
    @Query("SELECT * FROM world_topic_schedules WHERE companionId=:cid") suspend fun topicSchedule(cid: Long): WorldTopicScheduleEntity?
    @Query("SELECT * FROM world_topic_schedules") suspend fun topicSchedules(): List<WorldTopicScheduleEntity>
    /**
     * Upsert by REPLACE into world_topic_schedules.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun put(s: WorldTopicScheduleEntity)
    @Query("DELETE FROM world_topic_schedules WHERE companionId=:cid") suspend fun deleteTopicSchedule(cid: Long)
    @Query("DELETE FROM world_topic_schedules") suspend fun clearTopicSchedules()
    /**
     * Outside schedules name the parameter ownerId but filter the same companionId column.
     */
    @Query("SELECT * FROM world_outside_schedules WHERE companionId=:ownerId") fun observeOutsideSchedule(ownerId: Long): Flow<WorldOutsideScheduleEntity?>
    @Query("SELECT * FROM world_outside_schedules WHERE companionId=:ownerId") suspend fun outsideSchedule(ownerId: Long): WorldOutsideScheduleEntity?
    @Query("SELECT * FROM world_outside_schedules") suspend fun outsideSchedules(): List<WorldOutsideScheduleEntity>
    /**
     * Upsert by REPLACE into world_outside_schedules.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun put(schedule: WorldOutsideScheduleEntity)
    @Query("DELETE FROM world_outside_schedules WHERE companionId=:ownerId") suspend fun deleteOutsideSchedule(ownerId: Long)
    /**
     * Clears outside schedules for all companions.
     */
    @Query("DELETE FROM world_outside_schedules") suspend fun clearOutsideSchedules()

    // recall: scoped to one companion, matched by article id or by text terms
    @Query("SELECT * FROM world_notes WHERE companionId=:ownerId AND articleId IN (:articles) ORDER BY createdAt DESC LIMIT 8") suspend fun studyNotes(ownerId: Long, articles: List<Long>): List<WorldNoteEntity>
    /**
     * Only notes with a negative articleId are searched. With publicOnly true every negative id
     * passes; with it false only ids at or below -1000 do, so -5 is skipped and -1000 is kept. The
     * query text matches anywhere in content, quote or question.
     */
    @Query("SELECT * FROM world_notes WHERE companionId=:ownerId AND articleId<0 AND (:publicOnly=1 OR articleId<=-1000) AND (content LIKE '%' || :query || '%' OR quote LIKE '%' || :query || '%' OR question LIKE '%' || :query || '%') ORDER BY createdAt DESC LIMIT :limit") suspend fun recallNotes(ownerId: Long, publicOnly: Boolean, query: String, limit: Int): List<WorldNoteEntity>
    /**
     * Like recallNotes, the limit counts matches across both columns, newest createdAt first.
     */
    @Query("SELECT * FROM world_picture_looks WHERE companionId=:ownerId AND (content LIKE '%' || :query || '%' OR question LIKE '%' || :query || '%') ORDER BY createdAt DESC LIMIT :limit") suspend fun recallLooks(ownerId: Long, query: String, limit: Int): List<WorldPictureLookEntity>
    /**
     * Matches the query as a substring of title or content; SQLite LIKE ignores ASCII case, so
     * "sea" matches "The Sea Wall", and a % or _ inside the query acts as a wildcard.
     */
    @Query("SELECT * FROM world_writings WHERE companionId=:ownerId AND (title LIKE '%' || :query || '%' OR content LIKE '%' || :query || '%') ORDER BY createdAt DESC LIMIT :limit") suspend fun recallWritings(ownerId: Long, query: String, limit: Int): List<WorldWritingEntity>

    // journey (topics + their items)
    @Query("SELECT * FROM world_journey_topics WHERE companionId=:cid ORDER BY updatedAt DESC") fun observeJourneyTopics(cid: Long): Flow<List<WorldJourneyTopicEntity>>
    /**
     * Topic by id with no companion filter; null if missing.
     */
    @Query("SELECT * FROM world_journey_topics WHERE id=:id") suspend fun journeyTopic(id: Long): WorldJourneyTopicEntity?
    @Query("SELECT * FROM world_journey_topics") suspend fun allJourneyTopics(): List<WorldJourneyTopicEntity>
    /**
     * Default-ABORT insert that returns the new topic id.
     */
    @Insert suspend fun add(t: WorldJourneyTopicEntity): Long
    /**
     * Rewrites the topic with the matching primary key.
     */
    @Update suspend fun update(t: WorldJourneyTopicEntity)
    /**
     * Deletes the topic only when it belongs to the given companion.
     */
    @Query("DELETE FROM world_journey_topics WHERE id=:id AND companionId=:cid") suspend fun deleteJourneyTopic(id: Long, cid: Long)
    /**
     * Restores topics with REPLACE, overwriting rows that share an id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun restoreJourneyTopics(rows: List<WorldJourneyTopicEntity>)

    /**
     * Items come in ascending position order and are scoped by topic, not by companion.
     */
    @Query("SELECT * FROM world_journey_items WHERE topicId=:id ORDER BY position") fun observeJourneyItems(id: Long): Flow<List<WorldJourneyItemEntity>>
    /**
     * One-shot read of the same ordered items.
     */
    @Query("SELECT * FROM world_journey_items WHERE topicId=:id ORDER BY position") suspend fun journeyItems(id: Long): List<WorldJourneyItemEntity>
    /**
     * Every item of every topic, unordered, for export.
     */
    @Query("SELECT * FROM world_journey_items") suspend fun allJourneyItems(): List<WorldJourneyItemEntity>
    /**
     * Removes a topic's items only where they also belong to the companion.
     */
    @Query("DELETE FROM world_journey_items WHERE topicId=:id AND companionId=:cid") suspend fun clearJourneyItems(id: Long, cid: Long)
    /**
     * Restored items overwrite rows with the same primary key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun restoreJourneyItems(rows: List<WorldJourneyItemEntity>)

    // counts
    @Query("SELECT COUNT(*) FROM world_articles WHERE companionId=:cid") suspend fun recordCount(cid: Long): Int

    // bookmarks
    @Query("SELECT * FROM world_bookmarks WHERE companionId=:cid ORDER BY createdAt DESC") fun observeBookmarks(cid: Long): Flow<List<WorldBookmarkEntity>>
    /**
     * Snapshot of a companion's bookmarks, newest first.
     */
    @Query("SELECT * FROM world_bookmarks WHERE companionId=:cid ORDER BY createdAt DESC") suspend fun bookmarks(cid: Long): List<WorldBookmarkEntity>
    /**
     * All bookmarks of all companions.
     */
    @Query("SELECT * FROM world_bookmarks") suspend fun allBookmarks(): List<WorldBookmarkEntity>
    /**
     * Null when the id is absent; the companion is not checked.
     */
    @Query("SELECT * FROM world_bookmarks WHERE id=:id") suspend fun bookmark(id: Long): WorldBookmarkEntity?
    @Insert suspend fun add(b: WorldBookmarkEntity): Long
    /**
     * Rewrites the bookmark with the matching primary key.
     */
    @Update suspend fun update(b: WorldBookmarkEntity)
    /**
     * Deletes only when both id and companion match.
     */
    @Query("DELETE FROM world_bookmarks WHERE id=:id AND companionId=:cid") suspend fun deleteBookmark(id: Long, cid: Long)
    /**
     * Removes bookmarks of every companion.
     */
    @Query("DELETE FROM world_bookmarks") suspend fun clearBookmarks()
    /**
     * Restores bookmarks with REPLACE on primary key clashes.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun restoreBookmarks(items: List<WorldBookmarkEntity>)

    // notes
    @Query("SELECT * FROM world_notes WHERE companionId=:cid ORDER BY createdAt DESC") fun observeNotes(cid: Long): Flow<List<WorldNoteEntity>>
    /**
     * Full snapshot of a companion's notes, newest first.
     */
    @Query("SELECT * FROM world_notes WHERE companionId=:cid ORDER BY createdAt DESC") suspend fun notes(cid: Long): List<WorldNoteEntity>
    /**
     * At most the 20 newest notes; fewer when the companion has fewer.
     */
    @Query("SELECT * FROM world_notes WHERE companionId=:cid ORDER BY createdAt DESC LIMIT 20") suspend fun recentNotes(cid: Long): List<WorldNoteEntity>
    @Query("SELECT * FROM world_notes") suspend fun allNotes(): List<WorldNoteEntity>
    /**
     * Counts every note of the companion, including notes made for a question.
     */
    @Query("SELECT COUNT(*) FROM world_notes WHERE companionId=:cid") suspend fun noteCount(cid: Long): Int
    /**
     * Default-ABORT insert returning the new note id.
     */
    @Insert suspend fun add(n: WorldNoteEntity): Long
    /**
     * Deletes only when both id and companion match.
     */
    @Query("DELETE FROM world_notes WHERE id=:id AND companionId=:cid") suspend fun deleteNote(id: Long, cid: Long)
    /**
     * Removes only notes made for a question.
     */
    @Query("DELETE FROM world_notes WHERE companionId=:cid AND question<>''") suspend fun clearNoteQuestions(cid: Long)
    /**
     * Removes notes of every companion.
     */
    @Query("DELETE FROM world_notes") suspend fun clearNotes()
    /**
     * Restored notes overwrite rows with the same primary key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun restoreNotes(items: List<WorldNoteEntity>)

    // maintenance: drops bookmarks whose article no longer exists
    @Query("DELETE FROM world_bookmarks WHERE articleId NOT IN (SELECT id FROM world_articles)") suspend fun recover()
}
