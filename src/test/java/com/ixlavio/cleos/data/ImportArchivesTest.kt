package com.ixlavio.cleos.data

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ImportArchivesTest {
    @get:Rule val folder = TemporaryFolder()

    private fun zip(vararg entries: Pair<String, String>): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { zip ->
            entries.forEach { (name, text) -> zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()); zip.closeEntry() }
        }
    }.toByteArray()

    @Test
    fun deepSeekExportGivesSessionsAndTheLastBranch() {
        val conversations = """[{"id":"c1","title":"旅行计划","inserted_at":"2025-03-30T04:49:36.505000+08:00",
            "updated_at":"2025-03-30T04:50:29.156000+08:00","mapping":{
            "root":{"id":"root","parent":null,"children":["1"],"message":null},
            "1":{"id":"1","parent":"root","children":["2","3"],"message":{"files":[{"file_name":"map.png"}],
              "inserted_at":"2025-03-30T04:49:37.018000+08:00","fragments":[{"type":"REQUEST","content":"去哪儿？"}]}},
            "2":{"id":"2","parent":"1","children":[],"message":{"fragments":[{"type":"RESPONSE","content":"旧回答"}]}},
            "3":{"id":"3","parent":"1","children":[],"message":{"inserted_at":"2025-03-30T04:50:29.156000+08:00",
              "fragments":[{"type":"THINK","content":"想想"},{"type":"RESPONSE","content":"去海边"}]}}}}]"""
        val file = folder.newFile("deepseek.zip").apply { writeBytes(zip("conversations.json" to conversations, "map.png" to "png")) }
        ZipFile(file).use { zipFile ->
            val archive = DeepSeekArchive(zipFile)
            val session = archive.sessions().single()
            assertEquals(listOf("c1", "旅行计划", 2), listOf(session.id, session.title, session.count))
            assertEquals("deepseek:c1", session.sourceKey)
            val messages = archive.messages(session)
            assertEquals(listOf("user" to "去哪儿？", "assistant" to "去海边"), messages.map { it.role to it.text })
            assertEquals(1743281377018L, messages[0].at)
            val picture = messages[0].attachments.single()
            assertTrue(picture.image)
            val out = ByteArrayOutputStream()
            archive.copyImage(archive.image(picture.path!!)!!, out)
            assertEquals("png", out.toString())
            assertNull(archive.image("../etc/passwd"))
        }
    }

    @Test
    fun chatboxRowsBackupGivesItsActiveThread() {
        val session = listOf(
            """{"type":"session","session":{"id":"s1","name":"旅行","activeThreadId":"t1"}}""",
            """{"type":"thread","thread":{"sessionId":"s1","threadId":"t1","rootMessageId":"m1"}}""",
            """{"type":"message","message":{"sessionId":"s1","threadId":"t1","messageId":"m1","activeChildId":"m2",""" +
                """"message":{"role":"user","contentParts":[{"type":"text","text":"你好"}],"timestamp":1000}}}""",
            """{"type":"message","message":{"sessionId":"s1","threadId":"t1","messageId":"m2","parentMessageId":"m1",""" +
                """"message":{"role":"assistant","content":"嗨","timestamp":2000}}}""",
        ).joinToString("\n")
        val bytes = zip(
            "manifest.json" to """{"format":"chatbox-backup","formatVersion":3,"layout":"rows","archiveId":"a1"}""",
            "complete.json" to """{"archiveId":"a1"}""",
            "sessions/s1.jsonl" to session,
        )
        val chat = ChatboxArchive.readIfPresent(bytes, folder.root)!!.single()
        assertEquals("旅行", chat.title)
        assertEquals(listOf(ImportedMessage(true, "你好", 1000), ImportedMessage(false, "嗨", 2000)), chat.messages)
        assertTrue(chat.sourceKey.startsWith("chatbox:"))
        assertNull(ChatboxArchive.readIfPresent(zip("notes.txt" to "x"), folder.root))
        assertNull(ChatboxArchive.readIfPresent("not a zip".toByteArray(), folder.root))
        assertEquals(emptyList<File>(), folder.root.listFiles().orEmpty().filter { it.name.startsWith("foreign-import-") })
    }
}
