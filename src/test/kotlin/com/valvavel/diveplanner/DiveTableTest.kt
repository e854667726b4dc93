/*
 * Checks the DIVETABLE module, a grid that plans one dive for each depth and bottom time. setUp
 * grants TEC BASIC, because cells with stops only compute at that level. Some tests read the grid
 * as drawn: a DiveTableView whose DiveTableCell children follow one another row by row. Others
 * call computeAndReturnResults() and read its "rows_titles", "columns_titles" and "dives" arrays,
 * where dive r, c sits at r × 11 + c. Tapping a cell opens a summary dialog; its neutral button
 * adds that dive to the module's history, and the grid is then recomputed.
 */
package com.valvavel.diveplanner

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.valvavel.diveplanner.dummy.Modules
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The dive table (DIVETABLE): rows of depths from 9 to 60 m by 3 m, columns of bottom times from 10 to 60 min by 5 min. */
@RunWith(RobolectricTestRunner::class)
class DiveTableTest
{
    private val module get() = Modules.ITEM_MAP["DIVETABLE"]!!.moduleAdapter!!

    /** The table has stops in its cells: TEC_BASIC owned (set here, by test code only) shows them. */
    @Before
    fun setUp()
    {
        TestSupport.startApp()
        TestSupport.resetModules()
        TestSupport.setOwned("online.diveplanner.tecbasic")
    }

    @After
    fun tearDown()
    {
        TestSupport.setOwned()
        TestSupport.resetModules()
    }

    private fun table(anActivity: ItemDetailActivity) = TestSupport.find(anActivity.window.decorView, DiveTableView::class.java)!!

    /** The cell of aRow and aColumn (from 0) as the screen shows it. */
    private fun cell(anActivity: ItemDetailActivity, aRow: Int, aColumn: Int): DiveTableCell
    {
        val theTable = table(anActivity)
        // Eleven cells per row, counted among the DiveTableCell children only, so the titles do
        // not shift the index; row 5, column 6 is child 5 × 11 + 6 = 61.
        return (0 until theTable.childCount).map { theTable.getChildAt(it) }.filterIsInstance<DiveTableCell>()[aRow * 11 + aColumn]
    }

    private fun tapCell(anActivity: ItemDetailActivity, aRow: Int, aColumn: Int): List<String>
    {
        TestSupport.tap(table(anActivity), cell(anActivity, aRow, aColumn))
        // The summary is read, then dismissed, so the next tap opens a fresh one under the same
        // tag.
        val theTexts = TestSupport.dialogTexts(anActivity, "diver_settings_selector")
        (anActivity.supportFragmentManager.findFragmentByTag("diver_settings_selector") as DialogFragment).dismiss()
        TestSupport.idle()
        return theTexts
    }

    @Test
    fun gridShowsItsCornerColumnAndRowTitles()
    {
        val theDetail = TestSupport.openDetail("DIVETABLE")
        val theTexts = TestSupport.texts(table(theDetail))
        assertTrue(theTexts.containsAll(listOf("Dives", "10 min", "35 min", "60 min", "9 m", "30 m", "60 m")))
        // The top left cell, 9 m for 10 min, shows 0 minutes of stops.
        assertEquals("0", cell(theDetail, 0, 0).textLabel.text)
    }

    @Test
    fun freeLevelShowsTheUpgradeLayoutInsteadOfTheGrid()
    {
        // Called with no product, it drops the TEC BASIC that setUp granted, leaving the free
        // level.
        TestSupport.setOwned()
        val theDetail = TestSupport.openDetail("DIVETABLE")
        val theUpgrade = theDetail.findViewById<View>(R.id.upgrade_button).parent as View
        assertEquals(listOf("This plan needs an upgrade:", "• Dives with mandatory decompression stops need the TEC BASIC level.",
            "Upgrade your licence to compute this dive.", "Upgrade now"), TestSupport.texts(theUpgrade))
        assertFalse(TestSupport.texts(theDetail.window.decorView).contains("10 min"))
    }

    @Test
    fun tapOnACellShowsItsSummary()
    {
        // Row 17 is 9 + 17 × 3 = 60 m and row 3 is 9 + 3 × 3 = 18 m, both in the 10 min column.
        val theDetail = TestSupport.openDetail("DIVETABLE")
        // 60 m for 10 min: stops, and a PPO2 beyond the limit of 1.35 bar, as the cell says
        assertEquals(listOf("10 min @ 60 m", "Total time", "35 min", "Descent, bottom time, ascent and stops.",
            "Decompression stops", "Depth", "Duration", "Gas", "3", "8", "Air", "6", "4", "Air", "9", "1", "Air", "12", "1", "Air", "15", "1", "Air",
            "Oxygen exposure", "PPO2 max", "1.48", "CNS (%)", "8.0", "OTU", "19.0", "Remarks", "Warning: PPO2 above the dive's limit", "Add to history", "OK"),
            tapCell(theDetail, 17, 0))
        // 18 m for 10 min: no stop
        assertEquals(listOf("10 min @ 18 m", "Total time", "16 min", "Descent, bottom time, ascent and stops.",
            "Decompression stops", "No decompression required.", "A safety stop is recommended.",
            "Oxygen exposure", "PPO2 max", "0.59", "CNS (%)", "0.0", "OTU", "2.3", "Add to history", "OK"), tapCell(theDetail, 3, 0))
    }

    @Test
    fun addToHistoryRecomputesTheTableWithThatDive()
    {
        val theDetail = TestSupport.openDetail("DIVETABLE")
        // Row 5, column 6 is 24 m for 10 + 6 × 5 = 40 min.
        TestSupport.tap(table(theDetail), cell(theDetail, 5, 6))
        val theSummary = theDetail.supportFragmentManager.findFragmentByTag("diver_settings_selector") as DialogFragment
        (theSummary.requireDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        // The neutral button is the summary's "Add to history".
        TestSupport.idle()

        assertEquals("1", TestSupport.badge(theDetail))
        assertEquals(1, module.getNumberOfDivesInHistory())
        // The same cell showed 19 minutes of stops alone, so any value above 19 shows the earlier
        // dive's loading.
        assertTrue(cell(theDetail, 5, 6).textLabel.text.toString().toInt() > 19)
    }

    @Test
    fun unitChangeRecomputesTheGridInFeet()
    {
        val theDetail = TestSupport.openDetail("DIVETABLE")
        Units.selectUnitMode(UNIT_SET.IMPERIAL)
        TestSupport.idle()
        // 30, 100 and 200 ft are shown as depth titles in feet.
        assertTrue(TestSupport.texts(table(theDetail)).containsAll(listOf("30 ft", "100 ft", "200 ft")))
    }

    @Test
    fun gridHasOneDiveByDepthAndTime()
    {
        val theResults = module.computeAndReturnResults()
        // 18 rows from 9 to 60 m and 11 columns from 10 to 60 min give 198 dives.
        assertEquals(18, theResults.getJSONArray("rows_titles").length())
        assertEquals(11, theResults.getJSONArray("columns_titles").length())
        val theDives = theResults.getJSONArray("dives")
        assertEquals(18 * 11, theDives.length())

        // Index 5 × 11 + 6 = 61 is 24 m for 40 min, whose stops add up to the 19 minutes that
        // "deco_value" shows.
        val theCell = theDives.getJSONObject(5 * 11 + 6)
        assertEquals(24, theCell.getInt("depth"))
        assertEquals(40, theCell.getInt("duration"))
        assertEquals("19", theCell.getString("deco_value"))
        val theStops = theCell.getJSONArray("decompression_stops")
        assertEquals(19.0, (0 until theStops.length()).sumOf { theStops.getJSONObject(it).getDouble("duration") }, 1e-9)
    }

    @Test
    fun deeperOrLongerCellsDecompressMore()
    {
        // A deco_value that is not an integer makes toIntOrNull return null, and so does a cell
        // past the last row or column.
        val theDives = module.computeAndReturnResults().getJSONArray("dives")
        // A cell's minutes of stops; null past the grid and for a dive that cannot be done
        fun deco(aRow: Int, aColumn: Int) = if (aRow < 18 && aColumn < 11) theDives.getJSONObject(aRow * 11 + aColumn).getString("deco_value").toIntOrNull() else null

        for (theRow in 0 until 18) for (theColumn in 0 until 11)
        {
            // Only cells whose stops are a number are compared, and each is compared with the cell
            // below it and the one to its right.
            val theDeco = deco(theRow, theColumn) ?: continue
            for (theNext in listOfNotNull(deco(theRow + 1, theColumn), deco(theRow, theColumn + 1)))
            {
                // A deeper or longer neighbour must show strictly more stop time; the only
                // equality allowed is two cells that both need none.
                assertTrue(theNext > theDeco || theNext == 0 && theDeco == 0)
            }
        }
    }
}
