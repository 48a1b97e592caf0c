package com.ixlavio.cleos.ai

import com.ixlavio.cleos.data.AppSettings
import com.ixlavio.cleos.data.FeedRepository
import com.ixlavio.cleos.data.ImageStore
import com.ixlavio.cleos.data.MessageImage
import com.ixlavio.cleos.data.SecretStore
import com.ixlavio.cleos.data.SettingsRepository
import com.ixlavio.cleos.data.db.AppDatabase
import com.ixlavio.cleos.data.db.CompanionEntity
import kotlinx.serialization.json.Json

/** Still allowed to go on (checked before each model request and write). */
typealias Allowed = suspend () -> Boolean
/** Told when a model request starts. */
typealias NotifyRequest = suspend () -> Unit
/** Told before a network retry, with its wait in ms. */
typealias LastResortRetry = suspend (Long) -> Unit

/**
 * A companion on the feed: [visit] answers what is meant for it ([FeedVisitRules.targets]) and, when
 * asked, writes a post of its own (on a news item, with a library photo); [interact] answers one
 * comment the user pointed it at.
 */
class FeedAi(
    internal val db: AppDatabase,
    internal val settings: SettingsRepository,
    private val secrets: SecretStore,
    internal val client: ChatClient,
    private val news: FeedNews,
    internal val feed: FeedRepository,
    private val images: ImageStore,
    private val photos: PhotoSource = PhotoLibraries(OpenversePhotos(client.http, "1"), WordPressPhotos(client.http, "1")) {
        settings.current().photoLibrary
    },
) {
    private val json = Json { ignoreUnknownKeys = true }
    private val writing = FeedWriting()

    suspend fun visit(
        taId: Long,
        post: Boolean,
        withNews: Boolean,
        begin: suspend () -> Unit,
        onRequest: NotifyRequest,
        onRetry: LastResortRetry,
        claimPost: suspend () -> Boolean = { true },
    ): FeedVisitResult = writing.once {
        val ta = db.companions().get(taId) ?: return@once FeedVisitResult(false)
        val key = secrets.key(ta.apiBaseUrl)?.takeIf { it.isNotBlank() } ?: return@once FeedVisitResult(false)
        val s = settings.current()
        val allowed: Allowed = { db.companions().get(taId) != null }
        val targets = FeedVisitRules.targets(db.feed().all(), taId, System.currentTimeMillis()).take(3)
        if (targets.isEmpty() && !post) return@once FeedVisitResult(false)
        begin()
        val background = BackgroundRequest()
        val reactions = targets.map { react(ta, key, s, it, background, allowed, onRequest, onRetry) }
        if (!post) return@once commit(FeedVisitDraft("react", reactions), targets, { false }, FeedPhotoPlan("", null), ta, allowed, s, emptyList())
        val sources = if (withNews) news.fetch(FeedNews.sources(s)).items.take(5) else emptyList()
        val withPhotos = FeedPhotoRules.enabled(s, taId)
        val written: FeedAiDraft = json.decodeFromString(
            ask(ta, key, s, FeedAiRules.draft(POST_MAXIMUM, sources, withPhotos), background, allowed, onRequest, onRetry),
        )
        val source = written.sourceIndex?.let(sources::getOrNull)
        val plan = FeedPhotoPlanner(photos)
            .prepare(written.content.trim().take(POST_MAXIMUM), written.photoQuery?.takeIf { withPhotos }, FeedAiVisitPlan(allowed, this, s, taId)::invoke) { candidates ->
                planPhotoChoice(s, ta, key, background, allowed, onRequest, onRetry, written.content, source, candidates, POST_MAXIMUM, this)
            }
        commit(FeedVisitDraft("post", reactions, written.sourceIndex.takeIf { source != null }), targets, claimPost, plan, ta, allowed, s, sources)
    }

    /** The user asked [taId] to answer comment [commentId] of post [postId]. */
    suspend fun interact(postId: Long, taId: Long, commentId: String?): FeedVisitResult = writing.once {
        val ta = db.companions().get(taId) ?: return@once FeedVisitResult(false)
        val key = secrets.key(ta.apiBaseUrl)?.takeIf { it.isNotBlank() } ?: error("TA 的接口还没有密钥")
        val post = db.feed().get(postId) ?: error("这条动态已删除")
        val s = settings.current()
        val allowed: Allowed = { db.companions().get(taId) != null }
        val target = FeedVisitTarget(post, commentId)
        val reaction = react(ta, key, s, target, null, allowed, {}, {})
        commit(FeedVisitDraft("react", listOf(reaction)), listOf(target), { false }, FeedPhotoPlan("", null), ta, allowed, s, emptyList())
    }

    private suspend fun commit(
        draft: FeedVisitDraft, targets: List<FeedVisitTarget>, claimPost: suspend () -> Boolean, plan: FeedPhotoPlan,
        ta: CompanionEntity, allowed: Allowed, s: AppSettings, sources: List<FeedNewsItem>,
    ): FeedVisitResult = FeedPhotoCommit.run(
        plan.photo,
        { bytes, mime -> images.import(bytes, mime, 1536, "feed-").let { MessageImage(it.file, it.width, it.height) } },
        images::delete,
        FeedAiVisitCommit(this, draft, targets, claimPost, plan, ta.id, ta, allowed, s, sources)::invoke,
    )

    private suspend fun react(
        ta: CompanionEntity, key: String, s: AppSettings, target: FeedVisitTarget, background: BackgroundRequest?,
        allowed: Allowed, onRequest: NotifyRequest, onRetry: LastResortRetry,
    ): FeedAiReaction {
        val names = db.companions().all().associate { it.id to it.name }
        val context = FeedThreadContext.render(target.post, ta.id, target.replyTo, names, s.userName.ifBlank { "用户" })
        return json.decodeFromString(ask(ta, key, s, FeedAiRules.reaction(context), background, allowed, onRequest, onRetry))
    }

    /** One model request; the reply with a Markdown fence taken off. */
    private suspend fun ask(
        ta: CompanionEntity, key: String, s: AppSettings, user: String, background: BackgroundRequest?,
        allowed: Allowed, onRequest: NotifyRequest, onRetry: LastResortRetry,
    ): String {
        val messages = listOf(ApiMessage("system", FeedAiRules.system(ta, s.feedInterests)), ApiMessage("user", user))
        fun events() = client.stream(ApiEndpoint(ta.apiBaseUrl, key, ta.apiModel), messages, thinking = ta.deepThinking)
        val text = StringBuilder()
        if (background != null) background.stream(::events, allowed, onRequest, onRetry).collect(FeedAiWriteCollector(text))
        else { onRequest(); events().collect(FeedAiWriteCollector(text)) }
        return text.toString().trim().removePrefix("```json").removePrefix("```").removeSuffix("```").trim()
    }

    private companion object {
        const val POST_MAXIMUM = 500
    }
}
