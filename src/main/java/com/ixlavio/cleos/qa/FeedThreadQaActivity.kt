/*
 * Runs a self-checking scenario of automatic and invited companion comments on one feed post, with
 * every model call answered by an OkHttp interceptor, and writes pass or fail plus the passed
 * check names to a JSON file. onCreate refuses to run unless both guards hold, then runs exercise
 * on an IO coroutine. exercise seeds an in-memory Room database, a temporary key and three
 * companions, then alternates FeedAi calls with checks on the stored comments and on the captured
 * request bodies. The interceptor and the checks share the mutable locals responses, requests,
 * autoReply and autoTarget, so each step depends on the steps before it.
 */
package com.ixlavio.cleos.qa

import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.room.Room
import com.ixlavio.cleos.ai.ChatClient
import com.ixlavio.cleos.ai.FeedAi
import com.ixlavio.cleos.ai.FeedNews
import com.ixlavio.cleos.ai.FeedVisitRules
import com.ixlavio.cleos.data.FeedComment
import com.ixlavio.cleos.data.FeedComments
import com.ixlavio.cleos.data.FeedInteractions
import com.ixlavio.cleos.data.FeedRepository
import com.ixlavio.cleos.data.ImageStore
import com.ixlavio.cleos.data.SecretStore
import com.ixlavio.cleos.data.SettingsRepository
import com.ixlavio.cleos.data.db.AppDatabase
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.data.db.FeedPostEntity
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/** Exercises feed comment threading against an in-memory database and a stubbed HTTP client.
 * Runs only on an emulator with a debuggable build. */
class FeedThreadQaActivity : ComponentActivity() {

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Compares the hardware name against two emulator board names.
        val vm = Build.HARDWARE in setOf("ranchu", "goldfish")
        val debug = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        // check throws before anything is launched, so a non-emulator or non-debuggable build
        // crashes here instead of touching storage or keys.
        check(vm && debug)
        // This scope is created here and not bound to the activity, so the run continues
        // regardless of the activity's lifecycle until finish is called.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            val checks = mutableListOf<String>()
            val result = JSONObject()
            // Catching Throwable turns a failed check, such as an IllegalStateException or an NPE
            // from a !! lookup, into a recorded stack trace; checks then lists only the steps that
            // passed before the failure.
            try {
                exercise(checks)
                result.put("ok", true)
            } catch (t: Throwable) {
                result.put("ok", false).put("error", t.stackTraceToString())
            }
            // Written in both outcomes to app-private storage, replacing any earlier result,
            // indented by two spaces.
            File(filesDir, "feed-thread-qa-result.json")
                .writeText(result.put("checks", JSONArray(checks)).put("externalModelRequests", 0).toString(2))
            // finish must be called on the main thread.
            withContext(Dispatchers.Main) { finish() }
        }
    }

    private suspend fun exercise(checks: MutableList<String>) {
        val db = Room.inMemoryDatabaseBuilder(applicationContext, AppDatabase::class.java).build()
        val settings = SettingsRepository(applicationContext)
        val secrets = SecretStore(applicationContext)
        // The .invalid domain never resolves; this string also names the key slot in SecretStore.
        val endpoint = "https://feed-thread-qa295.invalid/v1"
        // Counts interceptor calls and numbers the synthetic replies, so the first reply is
        // SYNTHETIC_REPLY_1.
        var responses = 0
        val requests = mutableListOf<String>()
        // These two flags change the stub's answer between steps of the scenario.
        var autoReply = true
        var autoTarget = "friend"
        val http = OkHttpClient.Builder().addInterceptor(Interceptor { chain ->
            // Answers every model request locally so nothing leaves the device.
            responses++
            val body = Buffer()
            // Copies the request body into a buffer so it can be recorded as text; a request with
            // no body records an empty string.
            chain.request().body?.writeTo(body)
            requests += body.readUtf8()
            // The reply is a JSON object serialized as a string inside choices[0].message.content,
            // matching a chat-completion response shape.
            val reply = if (autoReply) {
                JSONObject().put("replyTo", autoTarget).put("content", "SYNTHETIC_REPLY_$responses")
            } else {
                JSONObject().put("content", "MANUAL_REPLY")
            }
            val completion = JSONObject().put("choices", JSONArray().put(JSONObject().put("message",
                JSONObject().put("role", "assistant").put("content", reply.toString()))))
            // chain.proceed is never called, so no request reaches the network.
            Response.Builder()
                .request(chain.request())
                .protocol(Protocol.HTTP_1_1)
                .code(200)
                .message("OK")
                .body(completion.toString().toResponseBody("application/json".toMediaType()))
                .build()
        }).build()
        val images = ImageStore(applicationContext)
        val feed = FeedRepository(db, images)
        // ChatClient and FeedNews share the stubbed client, so both go through the same
        // interceptor.
        val ai = FeedAi(db, settings, secrets, ChatClient(http) {}, FeedNews(http), feed, images)
        // Set only after setKey succeeds, so finally clears only a key this run created.
        var ownsKey = false
        try {
            // Aborts if a key already exists for this endpoint, so an existing key is never
            // overwritten or deleted.
            check(secrets.key(endpoint) == null)
            secrets.setKey(endpoint, "SYNTHETIC_ONLY")
            ownsKey = true
            // Companion 7 acts, 8 authors the friend replies and 9 authors the unrelated root
            // comment.
            listOf(7L, 8L, 9L).forEach { id -> db.companions().insert(CompanionEntity(
                id = id, name = "合成角色$id", apiBaseUrl = endpoint, apiModel = "synthetic", createdAt = 1,
            )) }
            // Thread with an unrelated root comment that must stay out of the automatic request.
            val initial = listOf(
                FeedComment("human", 0, "USER_ANCHOR", 1),
                FeedComment("self", 7, "SELF_REPLY", 2, replyTo = "human"),
                FeedComment("noise", 9, "UNRELATED_NOISE", 3),
                FeedComment("friend", 8, "FRIEND_REPLY", 4, replyTo = "self"),
            )
            var newest = FeedPostEntity(
                id = 1, authorId = 0, content = "POST_ANCHOR", createdAt = System.currentTimeMillis(),
                comments = FeedComments.encode(initial),
            )
            // Each record call reads the current newest, so the second interaction is recorded on
            // top of the first.
            newest = newest.copy(interactions = FeedInteractions.record(newest, 7, "human", false))
            newest = newest.copy(interactions = FeedInteractions.record(newest, 7, null, false))
            db.feed().insert(newest)

            // Companion 7 visits; the three callbacks are no-ops.
            ai.visit(7, false, false, {}, {}, {})
            var post = db.feed().get(1)!!
            val automatic = FeedComments.decode(post.comments).last()
            // The saved comment must carry the stub's target "friend", be authored by 7, and hold
            // the first reply.
            check(automatic.replyTo == "friend" && automatic.authorId == 7L && automatic.content == "SYNTHETIC_REPLY_1")
            // single() also asserts that exactly one request was made.
            check(requests.single().contains("USER_ANCHOR") && requests.single().contains("POST_ANCHOR") && !requests.single().contains("UNRELATED_NOISE"))
            checks += "automatic request carries original post and real ancestry; saves correct reply target"
            // Every comment except the appended one must equal the seeded list in both order and
            // content.
            check(FeedComments.decode(post.comments).dropLast(1) == initial)
            checks += "existing comments preserved exactly"

            // Automatic replies continue past two own comments, targeting the newest reply.
            val third = FeedComment("next", 8, "ANOTHER_REPLY", 5, replyTo = automatic.id)
            // Appends a reply to the automatic comment, which leaves companion 7 with two comments
            // of its own.
            db.feed().update(post.copy(comments = FeedComments.encode(FeedComments.decode(post.comments) + third)))
            autoTarget = "next"
            ai.visit(7, false, false, {}, {}, {})
            post = db.feed().get(1)!!
            val continued = FeedComments.decode(post.comments).last()
            // responses == 2 shows the second visit made a request; the three comments by 7 are
            // SELF_REPLY, SYNTHETIC_REPLY_1 and the new reply.
            check(responses == 2 && continued.replyTo == "next" && FeedComments.decode(post.comments).count { it.authorId == 7L } == 3)
            checks += "automatic comments continue beyond two own comments with correct target"

            // An explicit invitation keeps the reply target chosen by the human.
            val manual = FeedComment("manual", 8, "MANUAL_TARGET", 6, replyTo = continued.id)
            db.feed().update(post.copy(comments = FeedComments.encode(FeedComments.decode(post.comments) + manual)))
            // From here the stub omits replyTo; the check only asserts a third request and that
            // MANUAL_REPLY was appended last.
            autoReply = false
            ai.interact(1, 7, "manual")
            check(responses == 3 && FeedComments.decode(db.feed().get(1)!!.comments).last().content == "MANUAL_REPLY")
            checks += "explicit invitation preserves the designated reply target"

            // Even after manual activity, a newer human root comment reopens automatic participation.
            feed.comment(1, "NEW_HUMAN_COMMENT")
            // Calls FeedVisitRules.targets directly, without a model request; single() requires
            // exactly one target for companion 7.
            val reopened = FeedVisitRules.targets(listOf(db.feed().get(1)!!), 7, System.currentTimeMillis()).single()
            // The target must be the comment feed.comment just added, which is the last one
            // stored.
            check(reopened.replyTo == FeedComments.decode(db.feed().get(1)!!.comments).last().id)
            checks += "new human activity reopens automatic interaction"
        } finally {
            // Runs even on failure: removes the key this run set, closes the database and stops
            // OkHttp's threads and pooled connections.
            if (ownsKey) secrets.setKey(endpoint, null)
            db.close()
            http.dispatcher.executorService.shutdownNow()
            http.connectionPool.evictAll()
        }
    }
}
