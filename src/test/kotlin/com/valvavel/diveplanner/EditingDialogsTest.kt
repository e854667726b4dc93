/*
 * Works each dialog of the DIVEPLANNER detail screen as a user does, then checks both the dialog's
 * views and the plan the screen recomputed. Dialogs are opened through the activity's menu or by
 * tapping rows, found again by their fragment tags, moved with scroll and closed with ok. The plan
 * is decoded from the content of the TableView found in the window. The module is shared with
 * later tests, so setup and teardown reset it. Teardown also clears both purchase lists, and setup
 * puts TEC Advanced in the BillingClient's list of owned purchases before the screen opens.
 */
package com.valvavel.diveplanner

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.valvavel.diveplanner.dummy.Modules
import com.valvavel.diveplanner.model.ComputedDive
import com.valvavel.diveplanner.model.DIVE_MODE
import com.valvavel.diveplanner.model.DIVE_PHASE
import com.valvavel.diveplanner.model.WATER_TYPE
import com.valvavel.diveplanner.purchase.InappPurchaseInterface
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Each editing dialog opened from the dive planner's menu, worked as a user does, and the plan the
 * table shows afterwards. The user owns TEC Advanced, so plans with stops, helium or CCR compute.
 */
@RunWith(RobolectricTestRunner::class)
class EditingDialogsTest
{
    // Reassigned when the recreate test rebuilds the screen, so the helpers always work on the
    // current activity.
    private lateinit var activity: ItemDetailActivity
    private val module get() = Modules.ITEM_MAP["DIVEPLANNER"]!!.moduleAdapter!!

    @Before
    fun openThePlanner()
    {
        // The purchase is added before the screen opens, so the screen's first computation already
        // sees TEC Advanced.
        BillingClient.ownedPurchases.add(Purchase(InappPurchaseInterface.tecAdvanced))
        activity = TestSupport.openDetail("DIVEPLANNER")
        TestSupport.resetModules()
        // After the reset, this call makes the screen show the default plan before any test reads
        // it.
        module.requestRecomputeAndDisplay()
    }

    @After
    fun undo()
    {
        // Open dialogs observe the module, which outlives this activity
        activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().forEach { it.dismiss() }
        TestSupport.idle()
        // Both the billing side and the app's record of purchased items are cleared, so no level
        // carries into the next test.
        BillingClient.ownedPurchases.clear()
        InappPurchaseInterface.purchasedItems.clear()
        TestSupport.resetModules()
    }

    private fun dialog(aTag: String): AlertDialog
    {
        // Lets the fragment's pending show run first, then reads the AlertDialog it holds.
        TestSupport.idle()
        return (activity.supportFragmentManager.findFragmentByTag(aTag) as DialogFragment).requireDialog() as AlertDialog
    }

    /** Opens a dialog the way the detail screen's menu does. */
    private fun menu(anItemID: Int, aTag: String): AlertDialog
    {
        // Goes through the shadow, so the activity's own menu handling opens the dialog.
        shadowOf(activity).clickMenuItem(anItemID)
        return dialog(aTag)
    }

    private fun ok(aDialog: AlertDialog)
    {
        aDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.idle()
    }

    /** Moves a picker as a user's scroll does: the new value, then its listener. */
    private fun scroll(aPicker: NumberPicker, aValue: Int)
    {
        // Setting value from code does not call the picker's listener, so the listener Robolectric
        // recorded is called by hand with the old and new values.
        val theOldValue = aPicker.value
        aPicker.value = aValue
        shadowOf(aPicker).onValueChangeListener.onValueChange(aPicker, theOldValue, aValue)
    }

    private fun picker(aDialog: AlertDialog, anID: Int): NumberPicker = aDialog.findViewById(anID)!!

    // Takes value as an index into the labels, so this only holds for pickers whose labels start
    // at index 0.
    private fun shown(aPicker: NumberPicker): String = aPicker.displayedValues[aPicker.value]

    /** The row of aList whose first text is aTitle. */
    private fun row(aList: ViewGroup, aTitle: String): View
    {
        // Compares the first text of each row, so a title that only appears further in a row does
        // not match.
        return (0 until aList.childCount).map { aList.getChildAt(it) }.first { TestSupport.texts(it).firstOrNull() == aTitle }
    }

    private fun findTable(aView: View): TableView?
    {
        // Depth-first search over the view tree; the first TableView found is used.
        if (aView is TableView) return aView
        if (aView is ViewGroup) for (i in 0 until aView.childCount) findTable(aView.getChildAt(i))?.let { return it }
        return null
    }

    /** The plan at anIndex (0: main plan) that the table shows. */
    private fun plan(anIndex: Int = 0): ComputedDive
    {
        val theDive = ComputedDive()
        // Index 0 is the main plan; the other indices are the contingency plans.
        theDive.fromRepresentation(findTable(activity.window.decorView)!!.content.getJSONArray("dive_plans").getJSONObject(anIndex))
        return theDive
    }

    @Test
    fun instructionsAreEditedInsertedAndDeleted()
    {
        val theDialog = menu(R.id.action_gas, "gas_selector")
        val theList = theDialog.findViewById<LinearLayout>(R.id.instructions_list)!!
        // Each instruction row shows a title and a summary, with a ">" after each of the first two
        // rows.
        assertEquals(listOf("Surface", "Auto", ">", "Level", "25 min @ 18 m, Auto", ">", "Surface"), TestSupport.texts(theList))
        val theRuntime = plan().totalDuration

        theList.getChildAt(1).performClick()
        val theEditor = dialog("instruction_editor")
        assertEquals(listOf("18 m", "25 min", "Auto"), listOf(R.id.depth_picker, R.id.duration_picker, R.id.gas_picker).map { shown(picker(theEditor, it)) })
        // Duration picker value 30 shows "30 min", and gas index 1 shows Air in place of Auto.
        scroll(picker(theEditor, R.id.duration_picker), 30)
        scroll(picker(theEditor, R.id.gas_picker), 1)
        ok(theEditor)
        assertEquals("30 min @ 18 m, Air", TestSupport.texts(theList.getChildAt(1))[1])
        // 5 more minutes at the level add 300 s to the runtime; the 0.5 s tolerance absorbs
        // rounding.
        assertEquals(theRuntime + 300.0, plan().totalDuration, 0.5)

        // Row 1's icon inserts a copy of the level after it, so the new row 2 shows the same
        // summary.
        theList.getChildAt(1).findViewById<ImageView>(R.id.insert_delete).performClick()
        assertEquals(4, theList.childCount)
        assertEquals("30 min @ 18 m, Air", TestSupport.texts(theList.getChildAt(2))[1])
        // The copy adds another 1800 s at 18 m and some stop time on top, hence the strict
        // inequality.
        assertTrue(plan().totalDuration > theRuntime + 300.0 + 1800.0)
        theList.getChildAt(2).findViewById<ImageView>(R.id.insert_delete).performClick()
        // Deleting the copy leaves three instructions and the runtime it had before the insert.
        assertEquals(3, module.diveParameters.diveInstructions.size)
        assertEquals(theRuntime + 300.0, plan().totalDuration, 0.5)
    }

    @Test
    fun gasesAreSwitchedAddedAndDeleted()
    {
        val theDialog = menu(R.id.action_gas, "gas_selector")
        val theList = theDialog.findViewById<LinearLayout>(R.id.gas_selection_list)!!
        // One row per gas blend the module knows.
        assertEquals(12, theList.childCount)
        assertTrue(row(theList, "Air").findViewById<Switch>(R.id.gas_switch).isChecked)

        // Switching another gas on keeps Air on
        row(theList, "Nitrox 32").findViewById<Switch>(R.id.gas_switch).performClick()
        TestSupport.idle()
        // Activating a gas appends it after AIR in the plan's blends.
        assertEquals(listOf("AIR", "Nitrox 32"), module.diveParameters.gasBlends.map { it.identifier })
        assertTrue(row(theList, "Air").findViewById<Switch>(R.id.gas_switch).isChecked)

        // Add: the editor starts from Air; each picker keeps the three summing to 100
        row(theList, "Air").findViewById<ImageView>(R.id.gas_insert_delete).performClick()
        val theEditor = dialog("gas_editor")
        val thePickers = listOf(R.id.O2_picker, R.id.He_picker, R.id.N2_picker).map { picker(theEditor, it) }
        // The editor starts from Air as 21/0/79. Each change makes nitrogen take up the rest: 100
        // − 32 − 0 = 68, then 100 − 32 − 20 = 48.
        assertEquals(listOf(21, 0, 79), thePickers.map { it.value })
        scroll(thePickers[0], 32)
        assertEquals(listOf(32, 0, 68), thePickers.map { it.value })
        scroll(thePickers[1], 20)
        assertEquals(listOf(32, 20, 48), thePickers.map { it.value })
        ok(theEditor)
        // The new blend gets its own row, named "Triox 32/20" from its oxygen and helium
        // fractions.
        assertEquals(13, theList.childCount)

        // Delete, and Air cannot be deleted
        row(theList, "Triox 32/20").findViewById<ImageView>(R.id.gas_insert_delete).performClick()
        // The row's icon deletes the blend this time, because it is not Air.
        assertEquals(12, module.getNumberOfGasBlends())
        assertFalse(TestSupport.texts(theList).contains("Triox 32/20"))
        // The module refuses to remove AIR by throwing, so no gas row can take it away.
        assertThrows(Exception::class.java) { module.removeGas("AIR") }
    }

    @Test
    fun ccrTakesADiluentAndContingencyPlansFollowTheirRows()
    {
        val theDialog = menu(R.id.action_gas, "gas_selector")
        // The CCR and open-circuit checkboxes act as a pair: checking one unchecks the other.
        theDialog.findViewById<CheckBox>(R.id.ccr)!!.performClick()
        TestSupport.idle()
        assertEquals(DIVE_MODE.CLOSED_CIRCUIT_REBREATHER, module.diveParameters.diveMode)
        assertFalse(theDialog.findViewById<CheckBox>(R.id.open_circuit)!!.isChecked)
        assertTrue(TestSupport.texts(theDialog.findViewById(R.id.gas_selection)!!).contains("Bailout gases available"))
        // The default CCR set point is 1.3 bar.
        assertEquals(1.3, plan().ccrSetPoint, 1e-9)

        val theDiluent = theDialog.findViewById<LinearLayout>(R.id.diluent_list)!!
        assertEquals(listOf("Air"), TestSupport.texts(theDiluent))
        theDiluent.getChildAt(0).performClick()
        val theEditor = dialog("gas_editor")
        // 35 % helium on Air's 21 % oxygen makes the diluent Trimix 21/35.
        scroll(picker(theEditor, R.id.He_picker), 35)
        ok(theEditor)
        assertEquals("Trimix 21/35", module.diveParameters.diluentGasBlend.identifier)
        assertEquals(listOf("Trimix 21/35"), TestSupport.texts(theDiluent))

        val theContingencies = theDialog.findViewById<LinearLayout>(R.id.contingency_plans_list)!!
        row(theContingencies, "Too deep").performClick()
        val theSelector = dialog("unit_value_selector")
        assertEquals("3 m", shown(picker(theSelector, R.id.unit_picker)))
        // Index 6 shows "6 m", so the "Too deep" plan goes 6 m deeper than the level.
        scroll(picker(theSelector, R.id.unit_picker), 6)
        ok(theSelector)
        assertEquals(listOf("Too deep", "6 m"), TestSupport.texts(row(theContingencies, "Too deep")))
        // Plan 1 is the "Too deep" contingency, at 18 + 6 = 24 m.
        assertEquals(listOf("CONTINGENCY_TOO_DEEP", "24.0"), plan(1).let { listOf(it.identifier, it.maxDepth.toString()) })

        row(theContingencies, "Plan at GF 100/100").findViewById<SwitchCompat>(R.id.toggle).performClick()
        TestSupport.idle()
        // With the GF 100/100 plan switched on, it comes after the other contingency plans, at
        // index 3.
        assertEquals("CONTINGENCY_GF100", plan(3).identifier)
    }

    @Test
    fun conditionsChangeTheStops()
    {
        // A high factor of 0.4 puts stops into the 18 m plan, so the water and altitude changes
        // have stops to change.
        module.generalParameters.gfHi = 0.4
        module.requestRecomputeAndDisplay()
        val theStops = plan().decoStopsTime
        val theDialog = menu(R.id.action_conditions, "condition_selector")
        // The three water checkboxes act as one choice; salt water is checked by default.
        assertEquals(listOf(false, true, false), listOf(R.id.salted_1030_checkbox, R.id.salted_checkbox, R.id.fresh_checkbox).map { theDialog.findViewById<CheckBox>(it)!!.isChecked })

        theDialog.findViewById<CheckBox>(R.id.fresh_checkbox)!!.performClick()
        TestSupport.idle()
        assertEquals(WATER_TYPE.FRESH, module.diveParameters.water)
        assertFalse(theDialog.findViewById<CheckBox>(R.id.salted_checkbox)!!.isChecked)
        // Fresh water is less dense, so the same depth means less pressure and shorter stops.
        assertTrue(plan().decoStopsTime < theStops)

        val theRows = theDialog.findViewById<LinearLayout>(R.id.altitude_conditions)!!
        assertEquals(listOf("Pressure at sea level", "1013 mbar", "Altitude", "0 m"), TestSupport.texts(theRows))
        row(theRows, "Altitude").performClick()
        val theSelector = dialog("unit_value_selector")
        val thePicker = picker(theSelector, R.id.unit_picker)
        assertEquals("0 m", shown(thePicker))
        // The index is looked up by label, so the test does not depend on the picker's step.
        scroll(thePicker, thePicker.displayedValues.indexOf("2000 m"))
        ok(theSelector)
        assertEquals(listOf("Altitude", "2000 m"), TestSupport.texts(row(theRows, "Altitude")))
        // Lower surface pressure at 2000 m lengthens the stops compared with sea level in salt
        // water.
        assertTrue(plan().decoStopsTime > theStops)
    }

    @Test
    fun diverSettingsChangeThePlan()
    {
        val theDialog = menu(R.id.action_settings, "diver_settings_selector")
        val theTexts = TestSupport.texts(theDialog.window!!.decorView)
        // The assertion message is the missing text, so a failure names it.
        for (theShown in listOf("35/75", "3.0 m", "20 l/min", "15 l/min", "30 l/min", "25 l/min", "1.00 l/min", "0.70 bar", "1.30 bar", "20 m/min", "-10 m/min", "-3 m/min"))
        {
            assertTrue(theShown, theTexts.contains(theShown))
        }
        // At 35/75 the default 18 m plan has no stops.
        assertEquals(0.0, plan().decoStopsTime, 0.0)

        val theConservatism = theDialog.findViewById<LinearLayout>(R.id.GradientFactors)!!
        row(theConservatism, "Gradient factors").performClick()
        val theEditor = dialog("conservatism_value_selector")
        assertEquals(listOf("35", "75"), listOf(R.id.GF_Low_picker, R.id.GF_High_picker).map { shown(picker(theEditor, it)) })
        // The value at index 6 is shown as 40, so the factors become 35/40 and the plan gets
        // stops.
        scroll(picker(theEditor, R.id.GF_High_picker), 6)
        ok(theEditor)
        assertEquals(listOf("Gradient factors", "35/40"), TestSupport.texts(row(theConservatism, "Gradient factors")))
        assertTrue(plan().decoStopsTime > 0.0)

        val theLastStop = theDialog.findViewById<LinearLayout>(R.id.last_stop_list_layout)!!
        theLastStop.getChildAt(0).performClick()
        val theSelector = dialog("unit_value_selector")
        val thePicker = picker(theSelector, R.id.unit_picker)
        // Nine labels from 3 to 7 m by 0.5 m, so index 3 is 3 + 3 × 0.5 = 4.5 m.
        assertEquals(listOf("3 m", "3.5 m", "4 m", "4.5 m", "5 m", "5.5 m", "6 m", "6.5 m", "7 m"), thePicker.displayedValues.toList())
        scroll(thePicker, 3)
        ok(theSelector)
        assertEquals(listOf("Last stop depth", "4.5 m"), TestSupport.texts(theLastStop))
        // The last stop of the recomputed plan sits at the chosen 4.5 m.
        assertEquals(4.5, plan().divePhases.last { it.type == DIVE_PHASE.DecoStop }.startDepth, 1e-9)

        val theRates = theDialog.findViewById<LinearLayout>(R.id.gas_consumption_list_layout)!!
        // The volume across all blends is kept, so a higher breathing rate at the bottom must
        // raise it.
        val theVolume = plan().requiredGasByBlend.sumOf { it.volumeRequired }
        row(theRates, "Bottom phase").performClick()
        val theRate = dialog("unit_value_selector")
        scroll(picker(theRate, R.id.unit_picker), picker(theRate, R.id.unit_picker).displayedValues.indexOf("25 l/min"))
        ok(theRate)
        assertTrue(plan().requiredGasByBlend.sumOf { it.volumeRequired } > theVolume)
    }

    @Test
    fun previousDivesAreListedEditedAndRemoved()
    {
        // The earlier dive's loading lengthens the same dive's stops an hour later
        module.generalParameters.gfHi = 0.5
        module.requestRecomputeAndDisplay()
        // A high factor of 0.5 gives the plan stops, so the earlier dive's loading can lengthen
        // them.
        val theStops = plan().decoStopsTime
        module.addDiveToHistory(module.diveParameters)
        module.requestRecomputeAndDisplay()
        assertTrue(plan().decoStopsTime > theStops)
        val theBadge = activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_history).actionView!!
        assertEquals("1", theBadge.findViewById<TextView>(R.id.badge_count).text)
        theBadge.performClick()
        val theDialog = dialog("consecutive_dives_editor")
        val theRow = theDialog.findViewById<LinearLayout>(R.id.summary_interval_layout)!!
        // The earlier dive's row shows its plan, its oxygen exposure and the default 1 h surface
        // interval.
        assertEquals(listOf("DIVE 1", "25 min @ 18 m", "CNS 0.0 %\nOTU 6.0", "Surface interval", "1 h"),
            TestSupport.texts(theRow.parent as View).map { it.trim() })

        theRow.getChildAt(0).performClick()
        val theSummary = dialog("diver_settings_selector")
        // The summary opens with the earlier dive's title and its 33 min total time.
        assertEquals(listOf("25 min @ 18 m", "Total time", "33 min"), TestSupport.texts(theSummary.window!!.decorView).take(3))
        ok(theSummary)

        theRow.getChildAt(1).performClick()
        val theEditor = dialog("diver_settings_selector")
        assertEquals(listOf("days", "0 d", "Hours", "1 h", "Minutes", "0 min"), TestSupport.texts(theEditor.window!!.decorView).drop(1).take(6))
        // One day added to the 1 h interval gives 25 h, shown as "1 day 1 h".
        scroll(picker(theEditor, R.id.days_picker), 1)
        ok(theEditor)
        assertTrue(TestSupport.texts(theDialog.window!!.decorView).contains("1 day 1 h"))
        // After 25 h the earlier dive no longer changes the stops, which must equal the lone
        // dive's exactly.
        assertEquals(theStops, plan().decoStopsTime, 0.0)

        theDialog.findViewById<ImageView>(R.id.delete_icon)!!.performClick()
        TestSupport.idle()
        assertEquals(0, module.getNumberOfDivesInHistory())
        // With the history empty, the dialog keeps only its title and OK.
        assertEquals(listOf("Previous dives", "OK"), TestSupport.texts(theDialog.window!!.decorView))

        // A seventh dive is refused with a message; the plan's header button adds and recomputes
        repeat(6)
        {
            // addDiveToHistory returns whether the dive went in; six are accepted.
            assertTrue(module.addDiveToHistory(module.diveParameters))
            module.requestRecomputeAndDisplay()
        }
        assertFalse(module.addDiveToHistory(module.diveParameters))
        // The refusal shows a toast as well as returning false.
        assertEquals("The history holds at most 6 dives.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun openDialogsComeBackWithTheirContentWhenTheScreenIsRecreated()
    {
        module.addDiveToHistory(module.diveParameters)
        module.requestRecomputeAndDisplay()
        // A second controller over the same intent gives an activity whose recreate() this test
        // drives.
        val theController = Robolectric.buildActivity(ItemDetailActivity::class.java, activity.intent).setup()
        activity = theController.get()
        val theDialogs = mapOf(
            "gas_selector" to GasSelector(module),
            "gas_editor" to GasEditor(module, module.diveParameters.diluentGasBlend),
            "instruction_editor" to InstructionEditor(module, module.diveParameters.diveInstructions[1]),
            "diver_settings_selector" to DiverSettingsSelector(module),
            "conservatism_value_selector" to ConservatismEditor(module),
            "condition_selector" to ConditionsSelector(module),
            "consecutive_dives_editor" to HistoryEditor(module),
            "surface_interval_editor" to SurfaceIntervalEditor(module, 0),
            "dive_summary" to DiveTableSummary(module.getComputedDiveAtIndex(0).description, module),
            "diveplan_issues" to IssuesPopup("Level 33 m", JSONArray("[{\"_sev\": 2, \"_message\": \"Narcosis\"}]")))
        // The history was filled first, so the history and surface interval dialogs have a dive to
        // show.
        theDialogs.forEach { (theTag, theDialog) -> theDialog.show(activity.supportFragmentManager, theTag) }
        TestSupport.idle()
        val theTexts = theDialogs.keys.associateWith { TestSupport.dialogTexts(activity, it) }

        // recreate() destroys the activity and builds it again, so each dialog must rebuild its
        // views from saved state and show the same texts.
        theController.recreate()
        activity = theController.get()
        TestSupport.idle()
        assertEquals(theTexts, theDialogs.keys.associateWith { TestSupport.dialogTexts(activity, it) })
    }
}
