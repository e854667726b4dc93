/*
 * Exercises the in-app purchase screens: the premium list reached from the preferences, and the
 * upgrade prompt that a decompression plan shows in the planner's detail. Ownership is driven
 * through TestSupport.setOwned, which replaces the owned products and restores them. The second
 * test therefore undoes that and the module reset in finally, so the tests after it start clean.
 */
package com.valvavel.diveplanner

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import com.valvavel.diveplanner.dummy.Modules
import com.valvavel.diveplanner.model.DIVE_INSTRUCTION
import com.valvavel.diveplanner.purchase.InappPurchaseInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PremiumFeaturesTest
{
    @Test
    fun thePreferencesListTheLevelsAndNoPurchaseCompletes()
    {
        val theActivity = TestSupport.startApp()
        TestSupport.openModuleRow(theActivity, "PREFERENCES")
        val theSettings = theActivity.supportFragmentManager.fragments.filterIsInstance<AppSettings>().single()
        theSettings.requireDialog().findViewById<View>(R.id.premium_row).performClick()
        TestSupport.idle()
        val theDialog = theActivity.supportFragmentManager.fragments.filterIsInstance<PurchaseStatusList>().single().requireDialog()
        val theRows = theDialog.findViewById<LinearLayout>(R.id.inapp_products)
        // Row 0 is the level already included; rows 1 and 2 are priced products not yet owned.
        assertEquals(listOf("Included", "$9.99", "$19.99"),
            (0 until theRows.childCount).map { theRows.getChildAt(it).findViewById<Button>(R.id.price_status_button).text.toString() })

        // With nothing owned, a purchase attempt ends in the failure toast, and Restore purchases
        // leaves row 1 priced.
        theRows.getChildAt(1).findViewById<Button>(R.id.price_status_button).performClick()
        assertEquals("The purchase failed.", ShadowToast.getTextOfLatestToast())
        theDialog.findViewById<View>(R.id.restore_row).performClick()
        TestSupport.idle()
        assertEquals("$9.99", theRows.getChildAt(1).findViewById<Button>(R.id.price_status_button).text)
    }

    @Test
    fun aDecoDiveAsksForAnUpgradeThenAPurchaseComputesIt()
    {
        TestSupport.startApp()
        TestSupport.resetModules()
        val theModule = Modules.ITEM_MAP["DIVEPLANNER"]!!.moduleAdapter!!
        // The plan is changed after the reset and before the detail opens. The detail then
        // computes a plan that needs a deco stop and shows the upgrade prompt.
        theModule.diveParameters.diveInstructions[1].setTypeAndDuration(DIVE_INSTRUCTION.DI_LEVEL, 40.0, 1800.0)
        try
        {
            val theDetail = TestSupport.openDetail("DIVEPLANNER")
            val theUpgrade = theDetail.findViewById<Button>(R.id.upgrade_button)
            assertEquals(View.VISIBLE, (theUpgrade.parent as View).visibility)
            assertEquals("Upgrade now", theUpgrade.text)
            theUpgrade.performClick()
            TestSupport.idle()
            val theDialog = theDetail.supportFragmentManager.fragments.filterIsInstance<PurchaseStatusList>().single().requireDialog()

            // Owning this product refreshes the open list, hides the prompt's container and lets
            // the detail show the deco stop without being reopened.
            TestSupport.setOwned(InappPurchaseInterface.tecBasic)
            val theRows = theDialog.findViewById<LinearLayout>(R.id.inapp_products)
            assertEquals("Purchased", theRows.getChildAt(1).findViewById<Button>(R.id.price_status_button).text)
            assertEquals(View.GONE, (theUpgrade.parent as View).visibility)
            assertTrue(TestSupport.texts(theDetail.window.decorView).contains("Deco stop"))
        }
        finally
        {
            TestSupport.setOwned()
            TestSupport.resetModules()
        }
    }
}
