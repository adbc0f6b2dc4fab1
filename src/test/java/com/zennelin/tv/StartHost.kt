package com.zennelin.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's host for the README's start command (not a test: surefire runs it only when named):
 * starts the stand-in bridge on 127.0.0.1, starts MainActivity as a user does, runs the main
 * looper a few seconds, then prints the texts on screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class StartHost : AppTest() {
    @Test
    fun run() {
        println("stand-in bridge: ${Bridge.origin}")
        controller = org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup()
        val seconds = System.getProperty("host.seconds", "5").toLong()
        val until = System.currentTimeMillis() + seconds * 1000
        waitFor(seconds * 1000 + 5_000, 100) { System.currentTimeMillis() > until }
        println("screen: ${activity.screen}")
        shownTexts(root).filter { it.isNotBlank() }.forEach { println("  $it") }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/screen.png")
    }
}
