package io.solbenor.whohere

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.TextView
import java.io.FileOutputStream
import java.nio.file.Path
import java.util.concurrent.Executor
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowPausedAsyncTask
import stubs.QuestionServer

/**
 * The start command of the README, not a test (surefire runs it only when named with -Dtest):
 * starts the question server stand-in, launches MainActivity against it, prints the question
 * shown and writes a screenshot of the main screen to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val server = QuestionServer.start(0, Path.of("stubs/data.json"))
        System.setProperty("whohere.url", "http://127.0.0.1:${server.address.port}/api/v1/data")
        ShadowPausedAsyncTask.overrideExecutor(Executor { it.run() })
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        server.stop(0)

        println("Question shown: " + activity.findViewById<TextView>(R.id.tvQuestion).text)
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        FileOutputStream("target/main-screen.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
