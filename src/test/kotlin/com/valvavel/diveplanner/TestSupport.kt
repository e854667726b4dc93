package com.valvavel.diveplanner

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.valvavel.diveplanner.dummy.Modules
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Steps the tests share. The app's singletons (APIAdapter, Modules, Units, the purchase interface)
 * live for the whole test JVM, as they do for an app process; each test gets a new Application.
 */
object TestSupport
{
    fun idle()
    {
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Starts the app the way Android does; a disclaimer still showing is closed with its OK button. */
    fun startApp(): ItemListActivity
    {
        val theActivity = Robolectric.buildActivity(ItemListActivity::class.java).setup().get()
        idle()
        val theDisclaimer = theActivity.supportFragmentManager.findFragmentByTag("disclaimer_view") as DialogFragment?
        theDisclaimer?.dialog?.findViewById<Button>(R.id.agree_button)?.performClick()
        idle()
        return theActivity
    }

    /**
     * Puts both modules back to their templates, without previous dives, in metric units. Call it
     * once the app has started: modules first built before have no files directory to persist to.
     */
    fun resetModules()
    {
        Units.selectUnitMode(UNIT_SET.METRIC)
        val theTemplates = APIAdapter.templateParameters!!
        for (theItem in Modules.ITEMS)
        {
            theItem.moduleAdapter?.diveParameters?.fromRepresentation(theTemplates.getJSONObject("dive_parameters_template"))
            theItem.moduleAdapter?.generalParameters?.fromRepresentation(theTemplates.getJSONObject("computation_parameters_template"))
        }
    }

    /** Opens a module in one pane, as a tap on its row does on a phone. */
    fun openDetail(aModuleID: String): ItemDetailActivity
    {
        val theActivity = startApp()
        val theIntent = Intent(theActivity, ItemDetailActivity::class.java).putExtra("item_id", aModuleID)
        val theDetail = Robolectric.buildActivity(ItemDetailActivity::class.java, theIntent).setup().get()
        idle()
        return theDetail
    }

    /** Taps a row of the module list, as the user does. */
    fun openModuleRow(anActivity: ItemListActivity, aModuleID: String)
    {
        val theList = anActivity.findViewById<RecyclerView>(R.id.item_list)
        theList.getChildAt(Modules.ITEMS.indexOfFirst { it.id == aModuleID }).performClick()
        idle()
    }

    /** The texts of the visible text views under aView, in layout order. */
    fun texts(aView: View): List<String>
    {
        val theTexts = ArrayList<String>()
        if (aView.visibility == View.VISIBLE)
        {
            if (aView is TextView && aView.text.isNotBlank()) theTexts.add(aView.text.toString())
            if (aView is ViewGroup) for (i in 0 until aView.childCount) theTexts.addAll(texts(aView.getChildAt(i)))
        }
        return theTexts
    }
}
