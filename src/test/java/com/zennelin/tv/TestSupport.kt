/*
 * Shared harness for the Robolectric tests. It brings up the local bridge server on demand, runs
 * the main looper until a condition holds, and launches MainActivity with a chosen backend
 * address. AppTest subclasses call start, then use the view helpers to read shown texts, click
 * buttons and send keys. The Before and After hooks reset the storage singletons and shut the
 * activity down between tests.
 */
package com.zennelin.tv

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The stand-in bridge and sync server (stubs/bridge/server.js), started once on its default port. */
object Bridge {
    const val KEY = "tv-sync"
    /**
     * Evaluated once per JVM on first use. If something already answers the health check on port
     * 8788, it is reused; otherwise node is spawned with the sync key and polled until it answers.
     */
    val origin: String by lazy {
        val origin = "http://127.0.0.1:8788"
        if (!answers("$origin/health")) {
            val process = ProcessBuilder("node", "stubs/bridge/server.js", "--port", "8788", "--key", KEY)
                .redirectErrorStream(true).redirectOutput(File("target/bridge.log")).start()
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            val until = System.currentTimeMillis() + 10_000
            while (!answers("$origin/health")) {
                // Gives up with the server log if ten seconds pass or the process exits first.
                check(System.currentTimeMillis() < until && process.isAlive) { "stand-in bridge did not start: " + File("target/bridge.log").readText() }
                Thread.sleep(50)
            }
        }
        origin
    }

    /**
     * Any failure, such as a refused connection, counts as not answering, and connecting waits at
     * most 300 ms.
     */
    private fun answers(address: String) = runCatching {
        (URL(address).openConnection() as HttpURLConnection).run { connectTimeout = 300; responseCode == 200 }
    }.getOrDefault(false)
}

/** Runs the main looper, letting background work land, until [done] holds. */
fun waitFor(timeoutMs: Long = 15_000, stepMs: Long = 0, done: () -> Boolean) {
    val until = System.currentTimeMillis() + timeoutMs
    while (true) {
        // With a step, the clock moves forward by stepMs each round so delayed posts fire; without
        // one, only tasks already due run.
        if (stepMs > 0) shadowOf(Looper.getMainLooper()).idleFor(stepMs, TimeUnit.MILLISECONDS) else shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < until) { "timed out" }
        // The pause gives background threads time to post their results back.
        Thread.sleep(20)
    }
}

@Suppress("UNCHECKED_CAST")
fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T
/**
 * Sends only a key-down event, with repeat as its repeat count.
 */
fun key(activity: MainActivity, code: Int, repeat: Int = 0) = activity.dispatchKeyEvent(android.view.KeyEvent(0, 0, android.view.KeyEvent.ACTION_DOWN, code, repeat))

fun views(view: View): List<View> = listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()
fun shownTexts(view: View): List<String> = views(view).filter { it.isShown && it is TextView }.map { (it as TextView).text.toString() }
/**
 * Takes the last shown match and throws if no shown button has that text.
 */
fun button(view: View, text: String): Button = views(view).filterIsInstance<Button>().last { it.isShown && it.text.toString() == text }

/** Starts the app as a user does, on the given backend address (blank: the built-in content). */
abstract class AppTest {
    lateinit var controller: ActivityController<MainActivity>
    val started get() = ::controller.isInitialized
    val activity get() = controller.get()
    val root get() = activity.window.decorView

    @Before
    fun resetSingletons() {
        for (type in listOf(TvLibrary::class.java, HistorySync::class.java)) {
            val field = type.getDeclaredField("singleton").apply { isAccessible = true }
            (field.get(null) as? TvLibrary)?.close()
            field.set(null, null)
        }
        // Every media source reports a 60-second duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(60_000, 0) }
    }

    @After
    fun closeApp() {
        if (started) controller.pause().stop().destroy()
        HistorySync.get(org.robolectric.RuntimeEnvironment.getApplication()).close()
    }

    fun start(baseUrl: String = Bridge.origin): MainActivity {
        // commit writes synchronously, so the address is stored before setup creates the activity.
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("zennelin_tv_v1", 0).edit().putString("baseUrl", baseUrl).commit()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return activity
    }

    fun toast(): String? = org.robolectric.shadows.ShadowToast.getTextOfLatestToast()
    fun inputs() = views(root).filterIsInstance<android.widget.EditText>()

    fun click(text: String) {
        button(root, text).performClick()
        // An always-true condition runs the main looper once, letting the click's posted work
        // finish.
        waitFor { true }
    }
}
