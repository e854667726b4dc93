/*
 * Drives the DIVEPLANNER detail screen through its views at the free level, so only plans without
 * mandatory stops compute. Tests set the level instruction on the shared module, open the screen
 * with TestSupport.openDetail, then tap views or menu items and compare the texts collected from
 * the window. The plan table is found as a DivePlanTableView, and its content keeps the JSON the
 * screen drew from, so a test can also decode a plan from it. setUp and tearDown reset the module
 * because it outlives each activity.
 */
package com.valvavel.diveplanner

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.valvavel.diveplanner.dummy.Modules
import com.valvavel.diveplanner.model.ComputedDive
import com.valvavel.diveplanner.model.DIVE_INSTRUCTION
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The dive planner's screen (DIVEPLANNER), at the default licence FREE. */
@RunWith(RobolectricTestRunner::class)
class DivePlanScreenTest
{
    private val module get() = Modules.ITEM_MAP["DIVEPLANNER"]!!.moduleAdapter!!

    @Before
    fun setUp()
    {
        TestSupport.startApp()
        TestSupport.resetModules()
    }

    @After
    fun tearDown()
    {
        TestSupport.resetModules()
    }

    private fun setLevel(aDepth: Double, aMinutes: Int)
    {
        // Index 1 is the level instruction; minutes become seconds for setTypeAndDuration.
        module.diveParameters.diveInstructions[1].setTypeAndDuration(DIVE_INSTRUCTION.DI_LEVEL, aDepth, aMinutes * 60.0)
    }

    // Searches the whole window, because the table sits inside the screen's layout rather than at
    // its root; the !! fails the test if no plan table was drawn.
    private fun table(anActivity: ItemDetailActivity) = TestSupport.find(anActivity.window.decorView, DivePlanTableView::class.java)!!

    private fun texts(anActivity: ItemDetailActivity) = TestSupport.texts(anActivity.window.decorView)

    @Test
    fun rowOfTheListOpensThePlanWithPhasesGasAndOxygen()
    {
        val theList = TestSupport.startApp()
        // Row 1 is "Dive planner" in the list's order. The click only requests an activity, so the
        // intent is read back from the shadow and built by hand.
        theList.findViewById<RecyclerView>(R.id.item_list).getChildAt(1).performClick()
        val theIntent = shadowOf(theList).nextStartedActivity
        val theDetail = Robolectric.buildActivity(ItemDetailActivity::class.java, theIntent).setup().get()
        TestSupport.idle()

        val theTexts = texts(theDetail)
        assertTrue(theTexts.containsAll(listOf("Phase", "Depth", "Runtime", "Gas", "PPO2", "Plan", "Too deep", "Too long")))
        // "( 25 )" is the level's duration in minutes, as the runtime column shows it for the
        // default plan.
        assertTrue(theTexts.containsAll(listOf("Descent", "Level", "18 m", "( 25 )", "Safety stop", "5 m")))
        assertTrue(theTexts.containsAll(listOf("Gas requirement", "Volume", "Weight", "Air", "1517 l")))
        assertTrue(theTexts.containsAll(listOf("Oxygen toxicity", "CNS", "OTU", "This dive")))
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun rowOfTheListOpensThePlanInTheSecondPaneOnATablet()
    {
        val theList = TestSupport.startApp()
        val theRows = theList.findViewById<RecyclerView>(R.id.item_list)
        // The sw600dp qualifier gives the two-pane layout, so the click puts the detail fragment
        // beside the list instead of starting an activity.
        theRows.getChildAt(1).performClick()
        TestSupport.idle()
        // The rows attach again on a relayout; the module the user chose stays
        theRows.adapter!!.notifyDataSetChanged()
        // Measuring and laying out again rebinds the rows after notifyDataSetChanged, which is the
        // point where a rebinding could lose the chosen module.
        theRows.measure(0, 0)
        theRows.layout(0, 0, theRows.width, theRows.height)
        TestSupport.idle()

        val theFragment = theList.supportFragmentManager.findFragmentById(R.id.item_detail_container)!!
        // The fragment carries the module's identifier under "item_id", the same extra the phone's
        // intent uses.
        assertEquals("DIVEPLANNER", theFragment.requireArguments().getString("item_id"))
        assertTrue(TestSupport.texts(theList.window.decorView).containsAll(listOf("Dive planner", "Level", "Gas requirement")))
    }

    @Test
    fun pdfViewerActivityOpensTheModuleOfItsExtra()
    {
        // Only the "item_id" extra is given, and the activity must find its module from that extra
        // alone.
        val theIntent = Intent().putExtra("item_id", "DIVEPLANNER")
        val theActivity = Robolectric.buildActivity(PDFViewerActivity::class.java, theIntent).setup().get()
        TestSupport.idle()
        assertTrue(TestSupport.texts(theActivity.window.decorView).containsAll(listOf("Level", "( 25 )", "Gas requirement")))
    }

    @Test
    fun planButtonsSwitchTheTable()
    {
        val theDetail = TestSupport.openDetail("DIVEPLANNER")
        // Too long: the level lasts Contingency_time (3 min) longer
        theDetail.findViewById<LinearLayout>(R.id.diveplan_selector).getChildAt(2).performClick()
        // The "Too long" plan lengthens the 25 min level by 3 min, so its row shows 28 and no
        // longer 25.
        assertTrue(texts(theDetail).contains("( 28 )"))
        assertFalse(texts(theDetail).contains("( 25 )"))
    }

    @Test
    fun toggleShowsTheDetailedColumnsAndBack()
    {
        val theDetail = TestSupport.openDetail("DIVEPLANNER")
        val theMenu = theDetail.findViewById<Toolbar>(R.id.toolbar).menu
        val theDetailedTitles = listOf("Duration", "EAD", "END", "Volume")

        theMenu.performIdentifierAction(R.id.toggle_detailed, 0)
        // The detailed view adds duration, EAD, END and volume columns to the table.
        assertTrue(texts(theDetail).containsAll(theDetailedTitles))
        // The menu title names the view the table is in now, so it changes at each toggle.
        assertEquals("Detailed view", theMenu.findItem(R.id.toggle_detailed).title)

        theMenu.performIdentifierAction(R.id.toggle_detailed, 0)
        assertFalse(texts(theDetail).contains("EAD"))
        assertEquals("Normal view", theMenu.findItem(R.id.toggle_detailed).title)
    }

    @Test
    fun handleClosesAndOpensTheLegends()
    {
        val theDetail = TestSupport.openDetail("DIVEPLANNER")
        val theHandle = theDetail.findViewById<View>(R.id.drawer_handle)
        val theLegends = theDetail.findViewById<View>(R.id.legends_layout)
        // The legends panel holds one text.
        assertTrue(TestSupport.texts(theLegends).single().startsWith("Depths in the chosen unit"))

        theHandle.performClick()
        assertEquals(View.GONE, theLegends.visibility)
        theHandle.performClick()
        assertEquals(View.VISIBLE, theLegends.visibility)
    }

    @Test
    fun markedRowOpensItsIssuesUnderThePhaseTitle()
    {
        // 33 m on air: no stop in any plan, but a narcotic depth beyond 30 m
        setLevel(33.0, 10)
        val theDetail = TestSupport.openDetail("DIVEPLANNER")
        val theTable = table(theDetail)
        // Picks the DiveCell whose label reads "Level" among the table's children, whatever place
        // it holds in the table.
        val theLevel = (0 until theTable.childCount).map { theTable.getChildAt(it) }.filterIsInstance<DiveCell>().first { it.textLabel.text == "Level" }

        // TestSupport.tap goes through the table, so the table's own touch handling chooses the
        // cell.
        TestSupport.tap(theTable, theLevel)
        assertEquals(listOf("Level 33 m", "Equivalent narcotic depth of 33 m: risk of narcosis.", "OK"),
            TestSupport.dialogTexts(theDetail, "diveplan_issues"))
    }

    @Test
    fun firstColumnTitleAddsThePlanToThePreviousDives()
    {
        val theDetail = TestSupport.openDetail("DIVEPLANNER")
        // The badge is empty while the history holds no dive.
        assertEquals("", TestSupport.badge(theDetail))

        // The first column title works as the button that adds the shown plan to the history.
        TestSupport.tap(table(theDetail), table(theDetail).columnTitles.first())
        assertEquals(1, module.getNumberOfDivesInHistory())
        assertEquals("1", TestSupport.badge(theDetail))
        assertTrue(texts(theDetail).contains("All dives"))
    }

    @Test
    fun decompressionDiveShowsTheUpgradeLayoutAtTheFreeLevel()
    {
        // 40 m for 30 min needs stops, which the free level refuses.
        setLevel(40.0, 30)
        val theDetail = TestSupport.openDetail("DIVEPLANNER")
        val theUpgrade = theDetail.findViewById<View>(R.id.upgrade_button).parent as View

        assertEquals(listOf("This plan needs an upgrade:", "• Dives with mandatory decompression stops need the TEC BASIC level.",
            "Upgrade your licence to compute this dive.", "Upgrade now"), TestSupport.texts(theUpgrade))
        // No plan rows are drawn, so the "Level" label is absent.
        assertFalse(texts(theDetail).contains("Level"))
    }

    @Test
    fun unitChangeRecomputesThePlanInFeet()
    {
        val theDetail = TestSupport.openDetail("DIVEPLANNER")
        Units.selectUnitMode(UNIT_SET.IMPERIAL)
        TestSupport.idle()
        // The 18 m level shows as 59 ft, since 18 / 0.3048 ≈ 59.06; the gas volume is shown in
        // cubic feet.
        assertTrue(texts(theDetail).containsAll(listOf("59 ft", "15 ft", "53.4 cuft")))
        assertFalse(texts(theDetail).contains("18 m"))
        // The plan's summary gives its depth in feet too
        val thePlan = ComputedDive()
        thePlan.fromRepresentation(table(theDetail).content.getJSONArray("dive_plans").getJSONObject(0))
        // The summary's "depth" is a string in the displayed unit, not the depth in metres.
        assertEquals("59", thePlan.unusedDescription().getString("depth"))
    }
}
