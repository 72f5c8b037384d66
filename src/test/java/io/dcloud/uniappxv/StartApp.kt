/*
 * Runs the main activity and forces a pre-draw pass. It then walks the decor view depth first,
 * printing each view's class and any TextView text with two spaces of indent per level. Next it
 * prints captured logs except the LifecycleMonitor ones. Finally it draws the decor view into a
 * bitmap of the same size and saves it as a PNG.
 */
package io.dcloud.uniappxv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import java.io.File

/**
 * The README's start command (mvn -q test -Dtest=StartApp): starts the app from its launcher
 * activity, prints what the screen holds and the runtime's log, and writes
 * target/start-screen.png. Left out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val activity = launchMain().get()
        val decor = activity.window.decorView
        // A pre-draw pass runs before the tree is printed and drawn, so pending pre-draw work has
        // taken effect.
        decor.viewTreeObserver.dispatchOnPreDraw()
        println("== Screen of ${activity.javaClass.simpleName}, page ${activity.getPage()?.route}")
        printViews(decor, "")
        println("== Runtime log")
        // Lifecycle monitor messages are dropped so the runtime's own log lines stand out.
        ShadowLog.getLogs().filter { !it.tag.startsWith("LifecycleMonitor") }.forEach { println("${it.tag}: ${it.msg}") }
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val file = File("target/start-screen.png")
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== Screen written to ${file.absolutePath}")
    }

    private fun printViews(view: View, indent: String) {
        val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
        println("$indent${view.javaClass.simpleName}$text")
        // Each child is printed one level deeper, so the output's indentation mirrors the view
        // hierarchy.
        if (view is ViewGroup) for (i in 0 until view.childCount) printViews(view.getChildAt(i), "$indent  ")
    }
}
