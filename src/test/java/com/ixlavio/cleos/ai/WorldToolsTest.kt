package com.ixlavio.cleos.ai

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.ixlavio.cleos.data.Companions
import com.ixlavio.cleos.data.DiaryBlock
import com.ixlavio.cleos.data.DiaryBlocks
import com.ixlavio.cleos.data.FeedComments
import com.ixlavio.cleos.data.FeedInteractions
import com.ixlavio.cleos.data.FeedRepository
import com.ixlavio.cleos.data.HttpPermissions
import com.ixlavio.cleos.data.ImageStore
import com.ixlavio.cleos.data.MessageImage
import com.ixlavio.cleos.data.MessageImages
import com.ixlavio.cleos.data.MessageReactions
import com.ixlavio.cleos.data.Pats
import com.ixlavio.cleos.data.SecretStore
import com.ixlavio.cleos.data.SettingsRepository
import com.ixlavio.cleos.data.TaPhoneProfiles
import com.ixlavio.cleos.data.db.AppDatabase
import com.ixlavio.cleos.data.db.CompanionEntity
import com.ixlavio.cleos.data.db.DiaryEntryEntity
import com.ixlavio.cleos.data.db.FeedPostEntity
import com.ixlavio.cleos.data.db.MessageEntity
import com.ixlavio.cleos.data.db.StickerEntity
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The companion's own world, each family driven by a chat message that names its tool to the model stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WorldToolsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val db = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).build()
    private val secrets = SecretStore(app)
    private val settings = SettingsRepository(app)
    private val images = ImageStore(app)
    /** The body of the last request to the model. */
    private var sent = ""
    private val chat = ChatRepository(db, settings, secrets,
        ChatClient(OkHttpClient(), prepare = { r, _ -> r.also { sent = Buffer().apply { it.body!!.writeTo(this) }.readUtf8() } }), images,
        ToolBox(db, settingsStore = settings, feed = FeedRepository(db, images), images = images,
            companions = Companions(db, settings, secrets, images)))

    @After
    fun close() = db.close()

    /** A conversation with Cleo ([ta] changes her row). */
    private suspend fun conversation(ta: (CompanionEntity) -> CompanionEntity = { it }): Long {
        val base = "http://127.0.0.1:${StandIn.port}/v1"
        secrets.setKey(base, "key")
        HttpPermissions(secrets).set("http://127.0.0.1:${StandIn.port}", true)
        val id = db.companions().insert(ta(CompanionEntity(name = "Cleo", apiBaseUrl = base, apiModel = "stand-in-chat",
            createdAt = 0, replyWaitSeconds = 1, messageStyle = "plain")))
        return chat.newConversation(id)
    }

    /** Sends [text], waits for the reply after its tool call and gives the tool row's result. */
    private suspend fun say(conv: Long, text: String): String {
        val before = db.messages().forFavorite(conv).size
        chat.send(conv, text)
        withTimeout(20_000) {
            while (chat.busy(conv) || chat.streaming.value[conv]?.finished != true ||
                db.messages().forFavorite(conv).drop(before).none { it.role == "tool" }) delay(50)
        }
        return db.messages().forFavorite(conv).last { it.role == "tool" }.content
    }

    private fun diary(title: String, secret: Boolean = false, author: String = "me", ta: Long? = null) = DiaryEntryEntity(
        day = 20_000, title = title, blocks = DiaryBlocks.encode(listOf(DiaryBlock("海风很大"))), createdAt = 1, updatedAt = 1,
        author = author, secret = secret, companionId = ta)

    @Test
    fun diaryReadsTheUsersEntriesButNotTheirSecrets() = runBlocking {
        val conv = conversation()
        db.diary().save(diary("去看海"))
        db.diary().save(diary("不能说的事", secret = true))
        val read = say(conv, "帮我看看你的日记 diary")
        assertTrue(read, "去看海" in read && "不能说的事" !in read)

        // Her own entry lands in the diary store the phone's diary app shows (author ai, her id).
        say(conv, "diary write 今天陪对方看了海")
        val mine = db.diary().all().single { it.author == "ai" }
        assertEquals(db.conversations().get(conv)!!.companionId, mine.companionId)
        assertTrue("今天陪对方看了海" in DiaryBlocks.plainText(DiaryBlocks.decode(mine.blocks)))
    }

    @Test
    fun userSecretListsNumbersOnly() = runBlocking {
        val conv = conversation()
        val id = db.diary().save(diary("不能说的事", secret = true))
        val listed = say(conv, "你看看 user_secret")
        assertTrue(listed, "#$id" in listed && "不能说的事" !in listed)

        // The request (the stand-in gives id 1, this secret) becomes the bubble the user answers.
        say(conv, "user_secret request")
        val asked = db.messages().forFavorite(conv).single { it.role == "request" }
        assertEquals(id, SecretRequests.decode(asked.content)!!.diaryId)
    }

    @Test
    fun feedReadsTheUsersPostsWithTheirComments() = runBlocking {
        val conv = conversation()
        val post = db.feed().insert(FeedPostEntity(content = "今天的晚霞", createdAt = 1))
        FeedRepository(db, images).comment(post, "真好看", authorId = db.conversations().get(conv)!!.companionId)
        val read = say(conv, "feed 看看朋友圈")
        assertTrue(read, "今天的晚霞" in read && "你：真好看" in read)

        // As herself: a post, her like and a comment on the user's post (the stand-in gives post_id 1, that post).
        val cleo = db.conversations().get(conv)!!.companionId
        say(conv, "feed publish 海边的风")
        say(conv, "feed like")
        say(conv, "feed comment 我也想去")
        assertEquals("海边的风", db.feed().all().single { it.authorId == cleo }.content)
        val mine = db.feed().get(post)!!
        assertEquals(listOf(cleo), FeedInteractions.decode(mine.interactions).filter { it.liked }.map { it.taId })
        assertEquals("我也想去", FeedComments.decode(mine.comments).last().content)

        // The group chat's read_feed runs through the same tool box; the stand-in answers with the result.
        val group = GroupChatRepository(db, settings, secrets, ChatClient(OkHttpClient()), Transcriber(OkHttpClient(), secrets), images,
            CoroutineScope(SupervisorJob() + Dispatchers.IO))
        val id = group.create("周末", listOf(cleo, db.companions().insert(db.companions().get(cleo)!!.copy(id = 0, name = "Mira"))))
        group.send(id, "read_feed 看看", emptyList(), group.generation.value)
        withTimeout(30_000) { while (db.groups().history(id, Long.MAX_VALUE, 10).none { it.role == "assistant" && it.status == "sent" }) delay(50) }
        val answer = db.groups().history(id, Long.MAX_VALUE, 10).first { it.role == "assistant" }.content
        assertTrue(answer, "今天的晚霞" in answer)
    }

    @Test
    fun loreNeedsAWordAvatarIsASentPicturesCentreAndAStolenStickerJoinsHerOwn() = runBlocking {
        val conv = conversation()
        assertEquals("search 要给 query：要查的那个词。", say(conv, "查一下 lore"))
        assertEquals("image 和 emoji 给一个。", say(conv, "set_my_avatar"))
        // A picture the user sent becomes her avatar, its centre square.
        val photo = images.import(ByteArrayOutputStream().also { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
            .compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray(), "image/png", 960)
        db.messages().insert(MessageEntity(conversationId = conv, role = "user", content = "看", createdAt = 1,
            images = MessageImages.encode(listOf(MessageImage(photo.file, 64, 48)))))
        say(conv, "set_my_avatar image=latest")
        val avatar = BitmapFactory.decodeFile(images.file(db.companions().get(db.conversations().get(conv)!!.companionId)!!.avatar!!).path)
        assertEquals(48 to 48, avatar.width to avatar.height)
        val cat = db.stickers().insert(StickerEntity(name = "猫猫", description = "", file = "cat.png", width = 1, height = 1,
            animated = false, aliases = "", createdAt = 1))
        db.messages().insert(MessageEntity(conversationId = conv, role = "user", content = "[表情：猫猫]", createdAt = 2))
        say(conv, "steal_sticker 猫猫")
        val ta = db.conversations().get(conv)!!.companionId
        assertEquals(setOf(cat), TaPhoneProfiles.forTa(settings.current().taPhones, ta).ownedStickerIds)
    }

    @Test
    fun patLineAndReactionLandInTheChat() = runBlocking {
        val conv = conversation()
        say(conv, "pat_user 一下")
        val pat = db.messages().forFavorite(conv).single { it.role == "pat" }
        assertEquals(Pats.FROM_AI, Pats.decode(pat.content)?.who)
        // The stand-in puts 1 in message_id: the first message of the chat, the user's.
        say(conv, "react_message")
        val first = db.messages().get(1)!!
        assertEquals(listOf("assistant"), MessageReactions.decode(first.reactions).map { it.role })
    }

    @Test
    fun moodIsOfferedAtTheFreestLevelAndKeptOnTheCompanionsPhone() = runBlocking {
        val conv = conversation { it.copy(freeTopicEnabled = true, freeTopicLevel = 3) }
        val ta = db.conversations().get(conv)!!.companionId
        say(conv, "update_mood_state 有点困")
        assertEquals("有点困", TaPhoneProfiles.forTa(settings.current().taPhones, ta).moodState)
        // No screen shows it; the next request's prompt holds it (here the one that hands back the tool's result).
        assertTrue(sent, "你此刻的心境：有点困" in sent)
    }
}
