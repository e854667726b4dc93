/*
 * Drives the unit switch in the preferences dialog under Robolectric. A tap on a unit box asks for
 * confirmation. Cancel restores the boxes and keeps the unit mode. OK switches Units, stores the
 * choice in the default shared preferences under "Unit" and recomputes the dive plan already open
 * in its detail window.
 */
package com.valvavel.diveplanner

import android.content.DialogInterface
import android.widget.CheckBox
import androidx.preference.PreferenceManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class PreferencesTest
{
    // Units keeps its mode in a shared object for the whole test JVM, so metric is restored after
    // each test; otherwise later tests would read imperial values.
    @After
    fun backToMetric()
    {
        Units.selectUnitMode(UNIT_SET.METRIC)
    }

    @Test
    fun switchingUnitsAsksThenSavesAndRecomputesTheOpenPlan()
    {
        val theActivity = TestSupport.startApp()
        TestSupport.resetModules()
        // The detail is opened before the preferences, so the test can check that a plan already
        // on screen is redrawn in the new units.
        val theDetail = TestSupport.openDetail("DIVEPLANNER")
        TestSupport.openModuleRow(theActivity, "PREFERENCES")
        val theDialog = theActivity.supportFragmentManager.fragments.filterIsInstance<AppSettings>().single().requireDialog()
        assertTrue(TestSupport.texts(theDialog.window!!.decorView).containsAll(listOf("Preferences", "Metric", "Imperial", "1.0.0 (1)")))
        val theMetric = theDialog.findViewById<CheckBox>(R.id.metric_checkbox)
        val theImperial = theDialog.findViewById<CheckBox>(R.id.imperial_checkbox)

        // CANCEL puts the boxes back
        theImperial.performClick()
        var theConfirmation = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Change units?", shadowOf(theConfirmation).title)
        assertEquals("Cancel", theConfirmation.getButton(DialogInterface.BUTTON_NEUTRAL).text)
        // Cancel sits on the neutral button. idle lets the dialog's posted work run before the
        // boxes are checked.
        theConfirmation.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        TestSupport.idle()
        assertTrue(theMetric.isChecked)
        assertFalse(theImperial.isChecked)
        assertEquals(UNIT_SET.METRIC, Units.currentUnitMode)

        // OK switches, saves and recomputes the plan on screen
        theImperial.performClick()
        theConfirmation = ShadowAlertDialog.getLatestAlertDialog()
        theConfirmation.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.idle()
        assertFalse(theMetric.isChecked)
        assertTrue(theImperial.isChecked)
        assertEquals(UNIT_SET.IMPERIAL, Units.currentUnitMode)
        assertEquals(UNIT_SET.IMPERIAL.value, PreferenceManager.getDefaultSharedPreferences(theActivity).getInt("Unit", -1))
        assertTrue(TestSupport.texts(theDetail.window.decorView).any { it.contains("59 ft") })
    }
}
