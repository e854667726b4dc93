package com.valvavel.diveplanner

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.valvavel.diveplanner.dummy.Modules
import com.valvavel.diveplanner.purchase.InappPurchaseInterface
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

    /** Sets the products the billing stand-in finds (none: FREE) and restores them, as Restore purchases does. */
    fun setOwned(vararg someProducts: String)
    {
        BillingClient.ownedPurchases.clear()
        someProducts.forEach { BillingClient.ownedPurchases.add(Purchase(it)) }
        InappPurchaseInterface.restorePurchases()
        idle()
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

    /** The first view of aClass under aView, depth first. */
    fun <T : View> find(aView: View, aClass: Class<T>): T?
    {
        if (aClass.isInstance(aView)) return aClass.cast(aView)
        if (aView is ViewGroup) for (i in 0 until aView.childCount) find(aView.getChildAt(i), aClass)?.let { return it }
        return null
    }

    /** A finger lifted at the centre of aView, a child of aTable: a tap as TableView reads it. */
    fun tap(aTable: TableView, aView: View)
    {
        val theRect = Rect()
        aView.getHitRect(theRect)
        aTable.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, theRect.exactCenterX(), theRect.exactCenterY(), 0))
        idle()
    }

    /** The texts of the dialog shown under aTag. */
    fun dialogTexts(anActivity: FragmentActivity, aTag: String): List<String>
    {
        val theDialog = anActivity.supportFragmentManager.findFragmentByTag(aTag) as DialogFragment
        return texts(theDialog.requireDialog().window!!.decorView)
    }

    /** The number of previous dives the toolbar's badge shows, or "" while it is hidden. */
    fun badge(anActivity: Activity): String
    {
        val theItem = anActivity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_history)
        val theBadge = theItem.actionView!!.findViewById<TextView>(R.id.badge_count)
        return if (theBadge.visibility == View.VISIBLE) theBadge.text.toString() else ""
    }

    /** The visible views of aClass under aView (aView included), in layout order. */
    fun <T : View> views(aView: View, aClass: Class<T>): List<T>
    {
        val theViews = ArrayList<T>()
        if (aView.visibility == View.VISIBLE)
        {
            if (aClass.isInstance(aView)) theViews.add(aClass.cast(aView))
            if (aView is ViewGroup) for (i in 0 until aView.childCount) theViews.addAll(views(aView.getChildAt(i), aClass))
        }
        return theViews
    }

    /** The visible text view showing aText under aView. */
    fun textView(aView: View, aText: String): TextView
    {
        return views(aView, TextView::class.java).first { it.text.toString() == aText }
    }

    /** The view that takes a tap on the visible text aText under aView: its text view or the nearest ancestor that takes clicks. */
    fun row(aView: View, aText: String): View
    {
        var theView: View = textView(aView, aText)
        while (!theView.hasOnClickListeners()) theView = theView.parent as View
        return theView
    }

    fun tap(aView: View, aText: String)
    {
        row(aView, aText).performClick()
        idle()
    }
}
