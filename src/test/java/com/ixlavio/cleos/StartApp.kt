package com.ixlavio.cleos

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.startup.AppInitializer
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManagerInitializer
import java.io.File
import java.time.Duration
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README start command (`./start [ARG...]`), not a test: launches CleosApp and MainActivity under
 * Robolectric as Android creates them, lets the first screen settle and saves target/screens/start.png.
 * Runs only when -Dcleos.start is given (its value: the arguments, space-separated):
 * `letter=ID`, `conversation=ID`, `open_focus`, `open_call`, `incoming_invitation=ID`, `answer_incoming`
 * (intent extras), `cleos://…` (intent data, e.g. a redeem link), `route=letter:ID|diary:ID|focus|subscription|chat:ID`
 * (an in-app opening request once the app is up), `name=FILE` (the screenshot's name).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w390dp-h844dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val args = System.getProperty("cleos.start")?.split(' ')?.filter { it.isNotBlank() }
        assumeTrue("runs only from ./start", args != null)
        val app: CleosApp = ApplicationProvider.getApplicationContext()
        // the manifest's androidx.startup provider, which Robolectric does not run
        AppInitializer.getInstance(app).initializeComponent(WorkManagerInitializer::class.java)
        val intent = requireNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName))
        var route: String? = null
        var name = "start"
        for (a in args!!) {
            val (key, value) = a.split('=', limit = 2).let { it[0] to it.getOrNull(1) }
            when {
                a.startsWith("cleos://") -> intent.data = Uri.parse(a)
                key == "letter" || key == "conversation" -> intent.putExtra(key, value!!.toLong())
                key == "incoming_invitation" -> intent.putExtra(key, value)
                key == "route" -> route = value
                key == "name" -> name = value!!
                else -> intent.putExtra(key, true)
            }
        }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(requireNotNull(intent.component).className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        settle()
        route?.let {
            val (what, id) = it.split(':', limit = 2).let { p -> p[0] to p.getOrNull(1)?.toLong() }
            app.container.opening.value = when (what) {
                "letter" -> Opening.Letter(id!!)
                "diary" -> Opening.Diary(id!!)
                "focus" -> Opening.Focus(id)
                "subscription" -> Opening.Subscription()
                else -> Opening.Chat(id!!)
            }
            settle()
        }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(System.getProperty("screens.dir") ?: "target/screens", "$name.png")
        file.parentFile!!.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("start: screenshot ${file.absolutePath}")
    }

    /** About 4 s of app time, with real time in between for the work on background threads (DataStore, Room). */
    private fun settle() {
        repeat(40) {
            Thread.sleep(25)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }
}
