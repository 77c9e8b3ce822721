/*
 * Runs the home screen on two seeded tasks, prints its title, the Today counts and each group
 * row's not-done count, then renders the window to a PNG. The tasks go in before the activity is
 * built, so its first load counts them.
 */
package com.belmemex.todo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app: `mvn -B test -Dtest=StartApp`. Two tasks are put in first so the counts show;
 * the home screen is printed and drawn to target/screens/home.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val ctx = RuntimeEnvironment.getApplication()
        insertTask(ctx, "Send the weekly report", todayAt(18), GROUP_WORK)
        insertTask(ctx, "Call the plumber", todayAt(9), GROUP_PERSONAL, Status.pending)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs posted main-thread work so the counts and rows are filled before they are read.
        shadowOf(Looper.getMainLooper()).idle()

        println("${activity.title}")
        println("Today: pending ${activity.findViewById<TextView>(R.id.tv_Pending).text}, done " +
                "${activity.findViewById<TextView>(R.id.tv_Done).text}, upcoming " +
                "${activity.findViewById<TextView>(R.id.tv_Upcoming).text}")
        val rows = activity.findViewById<RecyclerView>(R.id.rv_group)
        // Only rows the RecyclerView has laid out as children are printed.
        for (i in 0 until rows.childCount) {
            val row = rows.getChildAt(i)
            println("${row.findViewById<TextView>(R.id.tv_group_text).text}: " +
                    "${row.findViewById<TextView>(R.id.btn_cercle).text} not done")
        }

        val screen = activity.window.decorView
        // Sized from the laid-out decor view; a zero width or height would make createBitmap
        // throw.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        // Real pixels come from the NATIVE graphics mode set on the class.
        screen.draw(Canvas(bitmap))
        val file = File("target/screens/home.png")
        // Creates target/screens when missing; the result is not checked.
        file.parentFile.mkdirs()
        // use closes the stream; PNG is lossless, so 100 only fills the quality argument.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen drawn to ${file.absolutePath}")
    }
}
