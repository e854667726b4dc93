/*
 * Starts the app's list screen under Robolectric and checks what a user sees first: a disclaimer
 * on the first launch of a process only, the four module rows with their icons, labels that follow
 * the device locale, and the unit templates converting between metric and imperial display. Each
 * test builds its own ItemListActivity. The disclaimer test clears
 * DiveplannerApplication.didShowDisclaimer itself, because every activity in the run reads that
 * one flag.
 */
package com.valvavel.diveplanner

import android.widget.Button
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class AppStartTest
{
    // Reads the label of each row the list has laid out, in screen order; single() fails the test
    // if a row shows anything other than exactly one text.
    private fun moduleLabels(anActivity: ItemListActivity): List<String>
    {
        val theList = anActivity.findViewById<RecyclerView>(R.id.item_list)
        return (0 until theList.childCount).map { TestSupport.texts(theList.getChildAt(it)).single() }
    }

    @Test
    fun startShowsTheDisclaimerOnceThenTheModules()
    {
        // A new process: the flag lives in memory only.
        DiveplannerApplication.didShowDisclaimer = false
        // setup() drives the activity to resumed, so the disclaimer fragment can then be looked up
        // by the tag it was shown under.
        val theActivity = Robolectric.buildActivity(ItemListActivity::class.java).setup().get()
        TestSupport.idle()

        val theDisclaimer = theActivity.supportFragmentManager.findFragmentByTag("disclaimer_view") as DialogFragment
        val theTexts = TestSupport.texts(theDisclaimer.requireDialog().window!!.decorView)
        assertTrue(theTexts.containsAll(listOf("Disclaimer", "OK")))
        assertTrue(theTexts.any { it.contains("planning aid") })
        // Tapping OK must remove the fragment, which isAdded confirms once the pending work has
        // run.
        theDisclaimer.requireDialog().findViewById<Button>(R.id.agree_button).performClick()
        TestSupport.idle()
        assertFalse(theDisclaimer.isAdded)

        assertEquals(listOf("Dive table", "Dive planner", "Preferences", "User manual"), moduleLabels(theActivity))
        val theList = theActivity.findViewById<RecyclerView>(R.id.item_list)
        for (i in 0 until theList.childCount)
        {
            assertNotNull(theList.getChildAt(i).findViewById<ImageView>(R.id.id_image).drawable)
        }

        // A second activity in the same process finds the flag already set by the first, so no
        // disclaimer fragment is added this time.
        val theSecond = Robolectric.buildActivity(ItemListActivity::class.java).setup().get()
        TestSupport.idle()
        assertNull(theSecond.supportFragmentManager.findFragmentByTag("disclaimer_view"))
    }

    @Test
    @Config(qualifiers = "fr")
    fun frenchLocaleGivesFrenchLabels()
    {
        val theActivity = TestSupport.startApp()
        assertEquals("Table de plongée", moduleLabels(theActivity)[0])
    }

    @Test
    fun unitTemplatesConvertBetweenFeetAndMetres()
    {
        TestSupport.startApp()
        val theDepth = Units.createDepth(0.0)
        // 100 ft entered in imperial is stored as 100 × 0.3048 = 30.48 m, which the metric display
        // rounds to 30 m.
        theDepth.setDisplayedUnit(100.0, UNIT_SET.IMPERIAL)
        assertEquals(30.48, theDepth.valueInSI, 1e-9)
        assertEquals("30 m", theDepth.getDisplayedUnitStringWithUnit(UNIT_SET.METRIC))
        assertEquals("100 ft", theDepth.getDisplayedUnitStringWithUnit(UNIT_SET.IMPERIAL))
        // 20 m/min in metres per second, shown back in ft/min
        val theSpeed = Units.createVerticalSpeed(20.0 / 60.0, true)
        // 20 / 60 ≈ 0.333 m/s, and 0.333 / 0.3048 × 60 ≈ 65.6 ft/min, which the display rounds to
        // 66.
        assertEquals("66 ft/min", theSpeed.getDisplayedUnitStringWithUnit(UNIT_SET.IMPERIAL))
    }
}
