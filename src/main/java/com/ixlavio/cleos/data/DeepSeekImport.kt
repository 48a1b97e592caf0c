/*
 * Imports chosen chat sessions from a DeepSeek export ZIP into the Room database under one
 * companion. preview opens the archive, lists its sessions and pairs them with the import sources
 * that companion already has. run reopens the same URI, turns each picked session into message
 * rows, copies image attachments into ImageStore through temp files, and inserts the conversation
 * in its own transaction. Both methods reach the archive only through readZip, which closes it
 * when its block returns.
 */
package com.ixlavio.cleos.data

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import androidx.room.withTransaction
import com.ixlavio.cleos.data.db.AppDatabase
import com.ixlavio.cleos.data.db.ConversationEntity
import com.ixlavio.cleos.data.db.MessageEntity
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.zip.ZipException
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Keeps only the resolver and cache directory from the context, so separate calls share nothing
 * but the database and image store.
 */
class DeepSeekImport(
    context: Context,
    private val db: AppDatabase,
    private val images: ImageStore,
) {
    private val resolver: ContentResolver = context.contentResolver
    private val cache = context.cacheDir

    /**
     * Throws ImportException when the export has no sessions. The companion's recorded import
     * source keys come back as a set inside the preview.
     */
    suspend fun preview(uri: Uri, companionId: Long, name: String): DeepSeekPreview =
        withContext(Dispatchers.IO) {
            val sessions = readZip(uri) { it.sessions() }
            if (sessions.isEmpty()) throw ImportException("这份 DeepSeek 导出包里没有会话")
            DeepSeekPreview(
                uri, companionId, name, sessions,
                db.conversations().importSources(companionId).toSet(),
            )
        }

    /**
     * Progress is reported before each session and once more at the end, so 3 picked sessions give
     * 0/3, 1/3, 2/3, 3/3. Skipped and unreadable sessions still advance it.
     */
    suspend fun run(
        preview: DeepSeekPreview,
        selected: Set<String>,
        includeImages: Boolean,
        update: suspend (done: Int, total: Int) -> Unit,
    ): DeepSeekImportResult = withContext(Dispatchers.IO) {
        // Order follows preview.sessions, not the selected set, and ids that are not in the
        // preview are ignored.
        val picked = preview.sessions.filter { it.id in selected }
        if (picked.isEmpty()) throw ImportException("请先选要搬入的会话")
        val companionId = preview.companionId

        var importedCount = 0
        var messageCount = 0
        var imageCount = 0
        var missingImages = 0
        var skipped = 0
        var unreadable = 0

        readZip(preview.uri) { archive ->
            picked.forEachIndexed { index, session ->
                currentCoroutineContext().ensureActive()
                update(index, picked.size)
                // 已倒入过的会话跳过；事务内还会再查一次
                if (db.conversations().hasImport(companionId, session.sourceKey)) {
                    skipped++
                    return@forEachIndexed
                }
                // 这一个坏掉的会话只跳过自己，不影响其他人 —— 跑到最后会报
                val parsed = try {
                    archive.messages(session)
                } catch (e: ImportException) {
                    emptyList()
                } catch (e: ZipException) {
                    emptyList()
                }
                if (parsed.isEmpty()) {
                    unreadable++
                    return@forEachIndexed
                }
                // 图片先进库；若后续出错或事务未提交，finally 删除这些新文件，避免留下孤儿图。
                val importedFiles = mutableListOf<String>()
                val rows = mutableListOf<MessageEntity>()
                var messageMissingImages = 0
                var imported = false
                try {
                    // createdAt never goes backwards. Timestamps 100, 0, 250, 200 become 100, 100,
                    // 250, 250. If no message has a positive time, the clock at import time is the
                    // starting point.
                    var lastAt = parsed.firstOrNull { it.at > 0 }?.at ?: System.currentTimeMillis()
                    for (m in parsed) {
                        currentCoroutineContext().ensureActive()
                        val stored = mutableListOf<MessageImage>()
                        // An image attachment that has no entry path, or that readPhoto cannot
                        // store, adds to this message's missing count. That count reaches the
                        // total only if the session commits.
                        if (includeImages) for (a in m.attachments) {
                            if (!a.image) continue
                            val entryPath = a.path
                            val image = if (entryPath != null) readPhoto(archive, entryPath) else null
                            if (image == null) messageMissingImages++ else {
                                importedFiles += image.file
                                stored += image
                            }
                        }
                        lastAt = maxOf(lastAt, m.at)
                        // Blank text stays empty when images were stored. Otherwise it gets an
                        // image or attachment placeholder, and that includes image messages
                        // imported with includeImages off.
                        val content = m.text.ifBlank {
                            when {
                                stored.isNotEmpty() -> ""
                                m.attachments.any { it.image } -> "（原消息含图片）"
                                else -> "（原消息含附件）"
                            }
                        }
                        // The conversation id is filled in by copy once the conversation row has
                        // been inserted inside the transaction below.
                        rows += MessageEntity(
                            conversationId = 0L,
                            role = m.role,
                            content = content,
                            createdAt = lastAt,
                            images = MessageImages.encode(stored),
                        )
                    }
                    // NonCancellable lets a started transaction finish, so imported matches what
                    // was committed. An ImportException for a missing companion escapes run and
                    // ends the whole import. The finally block below still removes this session's
                    // new images.
                    imported = withContext(NonCancellable) {
                        db.withTransaction {
                            db.companions().get(companionId)
                                ?: throw ImportException("要接收聊天的 TA 已不存在")
                            if (db.conversations().hasImport(companionId, session.sourceKey)) return@withTransaction false
                            val conversationId = db.conversations().insert(ConversationEntity(
                                companionId = companionId,
                                title = session.title,
                                createdAt = rows.first().createdAt,
                                updatedAt = maxOf(session.updatedAt, rows.last().createdAt),
                                importSource = session.sourceKey,
                            ))
                            db.messages().insertAll(rows.map { it.copy(conversationId = conversationId) })
                            true
                        }
                    }
                    if (imported) {
                        importedCount++
                        messageCount += rows.size
                        imageCount += importedFiles.size
                        missingImages += messageMissingImages
                    } else {
                        skipped++
                    }
                } finally {
                    // Runs after a failure, a cancellation before the transaction, or a duplicate
                    // found inside it. Committed images are kept.
                    if (!imported) images.delete(importedFiles)
                }
            }
            update(picked.size, picked.size)
        }
        DeepSeekImportResult(importedCount, messageCount, imageCount, missingImages, skipped, unreadable)
    }

    /** 图不是必需件：解不出来就跳过，不拖垮整体导入 */
    private suspend fun readPhoto(archive: DeepSeekArchive, entryPath: String): MessageImage? {
        val entry = archive.image(entryPath) ?: return null
        // The entry is streamed into a temp file in cacheDir so ImageStore can read it through a
        // file URI. The temp file is removed on every path.
        val temp = File.createTempFile("deepseek-image-", ".tmp", cache)
        return try {
            temp.outputStream().use { archive.copyImage(entry, it) }
            val stored = images.import(Uri.fromFile(temp), prefix = "deepseek-")
            MessageImage(stored.file, stored.width, stored.height)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            null
        } finally {
            temp.delete()
        }
    }

    /**
     * 优先借原始 ZIP 的文件 FD，不复制整包、可 seek；借不到时才把整包复制到
     * cacheDir 再读，复制出的临时包在当前调用结束时删除。
     */
    @Suppress("NewApi", "SdCardPath", "AndroidAvoidPathConstruction")
    private suspend fun <T> readZip(uri: Uri, block: suspend (DeepSeekArchive) -> T): T {
        try {
            // Fast path. Exports larger than MAX_ZIP are rejected before any reading.
            resolver.openFileDescriptor(uri, "r")?.use { parcelDescriptor ->
                if (parcelDescriptor.statSize > MAX_ZIP) {
                    throw ImportException("这份 DeepSeek 导出包超过 4 GB")
                }
                // 虚拟/不可 seek 的 fd 会在 ZipFile 初始化时抛异常，随后改走复制路径。
                val linked = try {
                    // Opening the descriptor's /proc/self/fd path lets ZipFile seek in the
                    // caller's file without copying it.
                    ZipFile(File("/proc/self/fd/${parcelDescriptor.fd}"))
                } catch (e: IOException) {
                    null
                } catch (e: SecurityException) {
                    null
                }
                if (linked != null) {
                    // Returns from readZip directly. The descriptor is closed by the outer use
                    // once the block has finished.
                    return linked.use { zip -> block(DeepSeekArchive(zip)) }
                }
            }
            // Reached when no descriptor could be opened or ZipFile refused it. The job is
            // captured first because the copy callback is not a suspend function.
            val temp = File.createTempFile("deepseek-archive-", ".zip", cache)
            try {
                val job = currentCoroutineContext()
                resolver.openInputStream(uri)?.use { input ->
                    temp.outputStream().use { output ->
                        copyToBounded(input, output, MAX_ZIP) { job.ensureActive() }
                    }
                } ?: throw ImportException("打不开这份 DeepSeek 导出包")
                return ZipFile(temp).use { zip -> block(DeepSeekArchive(zip)) }
            } finally {
                temp.delete()
            }
        } catch (e: ZipException) {
            throw ImportException("打不开 ZIP，请选一份完整的 DeepSeek 导出包")
        } catch (e: IOException) {
            throw ImportException("读取失败，请检查文件或将 ZIP 保存到手机本地后再试")
        } catch (e: SecurityException) {
            throw ImportException("文件访问权限已失效，请重新选 ZIP")
        }
    }

    private companion object {
        /**
         * 4 × 1024³ = 4,294,967,296 bytes, the limit for both the descriptor size check and the
         * fallback copy.
         */
        const val MAX_ZIP = 4L * 1024 * 1024 * 1024
    }
}
