package ru.ralverex.passenger

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The host's part of a start by hand, left out of the test run:
 * mvn -B test -Dtest=AppRun -Dfortuna.base=URL. It starts MainActivity against the server at URL,
 * lets it run a few seconds, prints the texts on its screen and writes the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRun {
    @Test fun run() {
        RuntimeEnvironment.getApplication().getSharedPreferences("fortuna", Context.MODE_PRIVATE).edit()
            .putString("base_url", System.getProperty("fortuna.base", MainActivity.DEFAULT_BASE)).commit()
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(60) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(50) }
        val root = act.window.decorView
        fun show(v: View) {
            if (!v.isShown) return
            if (v is TextView && (v.text.isNotEmpty() || v.hint != null)) println("[${v.javaClass.simpleName}] " + v.text.ifEmpty { v.hint })
            if (v is ViewGroup) for (i in 0 until v.childCount) show(v.getChildAt(i))
        }
        show(root)
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("target/screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: target/screen.png")
    }
}
