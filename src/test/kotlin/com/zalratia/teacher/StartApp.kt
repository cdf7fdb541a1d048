package com.zalratia.teacher

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubserver.StubServer

/**
 * The start command (README): starts the stub server on localhost:3000, the app's default base URL,
 * launches the launcher activity with the real App, follows it to the screen it reaches, prints that
 * screen's visible texts and writes target/start-screen.png. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val server = StubServer.start(3000)
        try {
            val activity = launchApp()
            println("Screen reached: " + activity.javaClass.name)
            visibleTexts(activity).forEach { println("  " + it) }
            val root = activity.window.decorView
            // createBitmap throws on a zero width or height, so this relies on the reached screen
            // having been laid out.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File("target/start-screen.png")
            // PNG ignores the quality argument. use closes the stream even if compress throws.
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: " + file.absolutePath)
        } finally {
            // Runs even when launch or drawing fails, so port 3000 is free for the next run.
            server.stop()
        }
    }
}
