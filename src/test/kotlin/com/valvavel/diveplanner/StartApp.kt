/*
 * Launches the app once under Robolectric and dumps the visible texts of the disclaimer, then of
 * the module list. It then saves a PNG of the main window. A main method wraps the test so it can
 * run as a plain program. Each step idles the main looper so that posted UI work finishes before
 * the views are read.
 */
package com.valvavel.diveplanner

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import java.io.File
import java.io.FileOutputStream
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app the way Android does, with Robolectric as the host: builds ItemListActivity, lets
 * the main looper run, prints the texts on screen (the disclaimer, then the module list) and writes
 * a screenshot of the window to target/start.png. Run by `mvn -q test-compile exec:exec@start`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp
{
    @Test
    fun start()
    {
        val activity = Robolectric.buildActivity(ItemListActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        // The cast is not nullable, so the run fails if no fragment with this tag exists.
        val disclaimer = activity.supportFragmentManager.findFragmentByTag("disclaimer_view") as DialogFragment
        val disclaimerView = disclaimer.requireDialog().window!!.decorView
        println("--- Disclaimer ---")
        printTexts(disclaimerView)
        disclaimerView.findViewById<Button>(R.id.agree_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        println("--- Modules ---")
        val window = activity.window.decorView
        printTexts(window)

        // The bitmap takes the decor view's laid-out size. The target directory is made first
        // because FileOutputStream does not create it.
        val screenshot = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(screenshot))
        File("target").mkdirs()
        FileOutputStream("target/start.png").use { screenshot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start.png")
    }

    // Skips any subtree that is not visible, prints non-blank texts and recurses into groups depth
    // first, so texts come out in layout order.
    private fun printTexts(aView: View)
    {
        if (aView.visibility != View.VISIBLE) return
        if (aView is TextView && aView.text.isNotBlank()) println(aView.text)
        if (aView is ViewGroup) for (i in 0 until aView.childCount) printTexts(aView.getChildAt(i))
    }

    companion object
    {
        @JvmStatic
        fun main(args: Array<String>)
        {
            // The exit code is 0 only when the test passed; the failures' stack traces are printed
            // before exiting.
            val result = JUnitCore.runClasses(StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
