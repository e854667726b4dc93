/*
 * Tests the remaining dialog widgets under Robolectric: the text input dialog and its validators,
 * the popover action menu, AlertDialogManager's alerts, confirmations and toasts, the
 * master-detail dialog at phone and tablet sizes, the sectioned table and its adapter, and the
 * settings datasource renderer. GasTable and SettingsMasterDetail are small fixtures. showInDialog
 * wraps any pushable layout in a navigation controller dialog, so that one page can be tested
 * alone. The chosen list collects what delegates, listeners and taps report, so its contents and
 * order show which callbacks ran. Swipes are built from raw MotionEvents with advancing
 * timestamps.
 */
package com.valvavel.diveplanner.widgets

import android.content.DialogInterface
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.valvavel.diveplanner.R
import com.valvavel.diveplanner.TestSupport
import com.valvavel.diveplanner.TestSupport.tap
import com.valvavel.diveplanner.TestSupport.texts
import com.valvavel.diveplanner.TestSupport.views
import com.valvavel.diveplanner.dialogs.widgets_library.ActionPopoverDelegate
import com.valvavel.diveplanner.dialogs.widgets_library.AlertDialogManager
import com.valvavel.diveplanner.dialogs.widgets_library.ITEM_TYPE
import com.valvavel.diveplanner.dialogs.widgets_library.MasterDetailDialog
import com.valvavel.diveplanner.dialogs.widgets_library.NavigationControllerDialog
import com.valvavel.diveplanner.dialogs.widgets_library.PopoverDialog
import com.valvavel.diveplanner.dialogs.widgets_library.PushableLayoutAbstract
import com.valvavel.diveplanner.dialogs.widgets_library.PushableSettingsCollection
import com.valvavel.diveplanner.dialogs.widgets_library.PushableTableView
import com.valvavel.diveplanner.dialogs.widgets_library.RecyclerViewWithSectionsAdapter
import com.valvavel.diveplanner.dialogs.widgets_library.SettingsTableDatasourceRenderer
import com.valvavel.diveplanner.dialogs.widgets_library.TextInputDelegate
import com.valvavel.diveplanner.dialogs.widgets_library.TextInputDialog
import com.valvavel.diveplanner.dialogs.widgets_library.text_input_validators.TextInputValidatorDoubleRange
import com.valvavel.diveplanner.dialogs.widgets_library.text_input_validators.TextInputValidatorIntRange
import com.valvavel.diveplanner.headlessinterface.SETTING_COLLECTION_MODE
import com.valvavel.diveplanner.headlessinterface.SettingItemBoolean
import com.valvavel.diveplanner.headlessinterface.SettingItemNonEditableText
import com.valvavel.diveplanner.headlessinterface.SettingItemValueList
import com.valvavel.diveplanner.headlessinterface.SettingsCollection
import com.valvavel.diveplanner.utility.LayoutUtilities
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Text input, popover, alerts, master-detail and the sectioned table. */
@RunWith(RobolectricTestRunner::class)
class WidgetsDialogsTest
{
    // Runs once per test instance, so each test gets a fresh activity and an empty chosen list.
    private val activity = TestSupport.startApp()
    private val chosen = ArrayList<String>()

    // The getter looks the colour up on every use, and it is compared with a field's
    // currentTextColor.
    private val invalidColour get() = LayoutUtilities.getColorByID(R.color.hdui_text_invalid)

    /** Two sections of gases; the deco gases may be swiped away. */
    class GasTable(private val aChoices: ArrayList<String>) : PushableTableView()
    {
        // The lists are mutable because a delete removes an entry from them.
        val gases = arrayListOf(arrayListOf("Air", "Nitrox 32"), arrayListOf("Oxygen"))

        override fun numberOfSections() = gases.size
        override fun numberOfRows(aSectionIndex: Int) = gases[aSectionIndex].size
        override fun sectionHeaderForSection(aSectionIndex: Int) = listOf("Bottom gases", "Deco gases")[aSectionIndex]
        override fun rowLayoutIDForRowAtIndexPath(aSectionIndex: Int, aRowIndex: Int) = R.layout.hdui_action_row
        override fun willDisplayRow(aSectionIndex: Int, aRowIndex: Int, aRow: ViewGroup)
        {
            aRow.findViewById<TextView>(R.id.action_label).text = gases[aSectionIndex][aRowIndex]
        }
        // Only the deco section can be deleted, so a swipe on a bottom gas leaves that row in
        // place.
        override fun canDeleteRowAtIndexPath(aSectionIndex: Int, aRowIndex: Int) = aSectionIndex == 1
        override fun didDeleteRowAtIndexPath(aSectionIndex: Int, aRowIndex: Int)
        {
            // Removes the gas from the backing list, so numberOfRows reports one fewer row
            // afterwards.
            gases[aSectionIndex].removeAt(aRowIndex)
        }
        override fun didSelectRowAtIndexPath(aSectionIndex: Int, aRowIndex: Int)
        {
            // Records "section/row", for example "0/1" for Nitrox 32.
            aChoices.add("$aSectionIndex/$aRowIndex")
        }
    }

    /** Shows a local collection with a disclosed sub collection in its detail pane. */
    class SettingsMasterDetail : MasterDetailDialog()
    {
        override fun prepareContent()
        {
            val theCollection = SettingsCollection("local", "Local", null, null)
            val theMore = SettingsCollection("more", "More settings", null, null)
            theMore.layoutMode = SETTING_COLLECTION_MODE.SETTINGS_COLLECTION_DISCLOSE
            theMore.setCollectionRowTitle("More")
            theCollection.addItem(theMore)
            // The local collection becomes the first page of the detail pane.
            detailNavigationController.pushView(PushableSettingsCollection(theCollection))
        }
    }

    private fun showInDialog(aLayout: PushableLayoutAbstract): View
    {
        // An anonymous dialog whose root page is whatever layout the caller passes in.
        val theDialog = object : NavigationControllerDialog()
        {
            override fun makeRootPushableLayout() = aLayout
        }
        theDialog.showFrom(activity.window.decorView)
        TestSupport.idle()
        return aLayout.getRootLayout().rootView
    }

    @Test
    fun textInputDialogShowsItsValueAndHandsItOnOnlyOnOK()
    {
        val theDelegate = object : TextInputDelegate
        {
            override fun onConfirmTextInput(aValue: String, aDialog: TextInputDialog)
            {
                chosen.add(aDialog.tag + "=" + aValue)
            }
        }
        // Cancel runs first, then OK, each on a new dialog tagged "depth". Only OK reaches the
        // delegate, and "4a5" is filtered to "45", so chosen ends as ["depth=45"].
        for (theButton in listOf(DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE))
        {
            val theDialog = TextInputDialog("Depth", "30", "metres", theDelegate)
            theDialog.show(activity.supportFragmentManager, "depth")
            TestSupport.idle()
            val theAlert = theDialog.requireDialog() as AlertDialog
            val theField = theAlert.findViewById<EditText>(R.id.input_field)!!
            // The dialog shows its title, the initial value and both buttons, with the unit as the
            // field's hint.
            assertEquals(listOf("Depth", "30", "Cancel", "OK"), texts(theAlert.window!!.decorView))
            assertEquals("metres", theField.hint)

            val theValidator = TextInputValidatorIntRange(0, 100)
            theValidator.setRelatedInputField(theField)
            theField.addTextChangedListener(theValidator)
            theField.setText("4a5")
            theAlert.getButton(theButton).performClick()
            TestSupport.idle()
            // Either button removes the dialog fragment.
            assertFalse(theDialog.isAdded)
        }
        assertEquals(listOf("depth=45"), chosen)
    }

    @Test
    fun validatorsFilterCharactersAndLengthAndColourInvalidText()
    {
        val theField = EditText(activity)
        // Worked cases: with 0..100, "1a-2.34" drops the letter, minus and dot and leaves "123",
        // which is out of range. With -50..100 the minus is kept, so "-7" is valid. With
        // 0.0..10.0, "-3.14159" loses its minus and is cut to "3.141", while "12.5" stays as typed
        // but lies above 10.
        val theCases = listOf(
            Triple(TextInputValidatorIntRange(0, 100), "1a-2.34", Pair("123", true)),
            Triple(TextInputValidatorIntRange(-50, 100), "-7x", Pair("-7", false)),
            Triple(TextInputValidatorDoubleRange(0.0, 10.0), "-3.14159", Pair("3.141", false)),
            Triple(TextInputValidatorDoubleRange(0.0, 10.0), "12.5", Pair("12.5", true)))
        for ((theValidator, theInput, theResult) in theCases)
        {
            theValidator.setRelatedInputField(theField)
            theField.addTextChangedListener(theValidator)
            theField.setText(theInput)
            assertEquals(theResult.first, theField.text.toString())
            assertEquals(theResult.second, theField.currentTextColor == invalidColour)
            // Removing the validator keeps each case's validator as the only listener on the
            // shared field.
            theField.removeTextChangedListener(theValidator)
        }
    }

    @Test
    fun popoverActionsReachTheirListenerOrDelegateThenClose()
    {
        val thePopover = PopoverDialog()
        // Edit reports through a plain click listener, while Delete reports through the delegate.
        thePopover.addAction("Edit", null, View.OnClickListener { chosen.add("edit") })
        thePopover.addAction("Delete", "row_delete", object : ActionPopoverDelegate
        {
            override fun onSelectOption(anIdentifier: String, anIndex: Int, aDialog: PopoverDialog)
            {
                chosen.add("$anIdentifier $anIndex")
            }
        })
        // The popover is shown twice, and each tap on an action closes it. Delete is at index 1,
        // so it records "Delete 1".
        for (theAction in listOf("Delete", "Edit"))
        {
            thePopover.showFrom(activity.window.decorView)
            TestSupport.idle()
            assertEquals(listOf("Edit", "Delete"), texts(thePopover.containerView))
            tap(thePopover.containerView, theAction)
            assertFalse(thePopover.isShowing)
        }
        assertEquals(listOf("Delete 1", "edit"), chosen)

        val theCollection = SettingsCollection("local", "Local", null, null)
        // Giving the collection an action menu puts a "•••" button on the page's top bar, and that
        // button opens this popover.
        theCollection.actionMenu = thePopover
        val theRoot = showInDialog(PushableSettingsCollection(theCollection))
        val theRightButton = theRoot.findViewById<Button>(R.id.topbar_right_button)
        assertEquals("•••", theRightButton.text)
        theRightButton.performClick()
        assertTrue(thePopover.isShowing)
    }

    @Test
    fun alertDialogManagerShowsAlertsConfirmationsAndToasts()
    {
        val theListener = DialogInterface.OnClickListener { _, _ -> chosen.add("confirmed") }
        // A plain alert comes with a single neutral OK button.
        AlertDialogManager.show("Gas", "Check the mix", null)
        val theAlert = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(listOf("Gas", "Check the mix"), listOf(shadowOf(theAlert).title, shadowOf(theAlert).message))
        assertEquals("OK", theAlert.getButton(DialogInterface.BUTTON_NEUTRAL).text)

        // The confirmation gets a positive OK button and a negative Cancel button, and the
        // positive button calls the listener.
        AlertDialogManager.showConfirmationDialog("Delete", "Delete this gas?", "ok", theListener, null, null)
        val theConfirmation = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(listOf("OK", "Cancel"), listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE).map { theConfirmation.getButton(it).text })
        theConfirmation.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.idle()

        // The keys prefixed with _user_alert_ supply the title, message and buttons of the alert.
        val thePayload = JSONObject().put("_user_alert_title", "Update").put("_user_alert_message", "A new version is out")
            .put("_user_alert_button", "ok").put("_user_alert_button_confirm_and_do_not_show_again", "Do not show again")
        AlertDialogManager.showConfirmationFromNotification(thePayload, theListener)
        val theNotification = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("A new version is out", shadowOf(theNotification).message)
        // The neutral "Do not show again" button also calls the listener, and it writes
        // do_not_show as true into the payload object that was passed in.
        theNotification.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        TestSupport.idle()
        // One "confirmed" comes from each of the two confirmations.
        assertEquals(listOf("confirmed", "confirmed"), chosen)
        assertTrue(thePayload.getBoolean("do_not_show"))

        AlertDialogManager.showToast("Saved")
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    fun masterDetailDialogHidesItsMasterOnPhonesAndItsDetailPushesAndPops()
    {
        val theDialog = SettingsMasterDetail()
        theDialog.show()
        TestSupport.idle()
        val theRoot = theDialog.requireView()
        assertEquals(View.GONE, theRoot.findViewById<View>(R.id.master_layout).visibility)
        assertEquals(listOf("Done", "Local", "Local", "More", ">"), texts(theRoot))

        tap(theRoot, "More")
        assertEquals(listOf("< Back", "More settings", "More settings"), texts(theRoot))
        // Going back before tapping Done returns to the root page, whose Done button removes the
        // dialog.
        tap(theRoot, "< Back")
        tap(theRoot, "Done")
        assertFalse(theDialog.isAdded)
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp")
    fun masterDetailDialogShowsItsMasterOnTabletsAndItsLeftButtonClosesIt()
    {
        val theDialog = SettingsMasterDetail()
        theDialog.show()
        TestSupport.idle()
        val theMaster = theDialog.requireView().findViewById<View>(R.id.master_layout)
        assertEquals(View.VISIBLE, theMaster.visibility)
        theMaster.findViewById<View>(R.id.master_topbar_left_button).performClick()
        TestSupport.idle()
        assertFalse(theDialog.isAdded)
    }

    @Test
    fun tableViewShowsItsSectionsReportsTapsAndSwipesADeletableRowAway()
    {
        val theTable = GasTable(chosen)
        val theRoot = showInDialog(theTable)
        val theList = views(theRoot, RecyclerView::class.java).single()
        // Section headers are interleaved with the rows of their sections in the same list.
        assertEquals(listOf("Bottom gases", "Air", "Nitrox 32", "Deco gases", "Oxygen"), texts(theList))

        tap(theList, "Nitrox 32")
        assertEquals(listOf("0/1"), chosen)

        // Air sits in a section that cannot be deleted, so only Oxygen disappears. The Deco gases
        // header stays even though its section is now empty.
        for (theGas in listOf("Air", "Oxygen")) swipe(theList, TestSupport.row(theList, theGas))
        assertEquals(listOf("Bottom gases", "Air", "Nitrox 32", "Deco gases"), texts(theList))
    }

    private fun swipe(aList: RecyclerView, aRow: View)
    {
        // Aims at the vertical middle of the row, measured in the list's coordinates.
        val theY = aRow.top + aRow.height / 2f
        var theTime = SystemClock.uptimeMillis()
        aList.dispatchTouchEvent(MotionEvent.obtain(theTime, theTime, MotionEvent.ACTION_DOWN, 10f, theY, 0))
        // The finger moves right in steps 20 ms apart until it reaches the full width of the list,
        // then lifts there.
        for (theX in listOf(40f, 100f, 200f, aList.width.toFloat()))
        {
            theTime += 20
            aList.dispatchTouchEvent(MotionEvent.obtain(theTime, theTime, MotionEvent.ACTION_MOVE, theX, theY, 0))
        }
        aList.dispatchTouchEvent(MotionEvent.obtain(theTime, theTime + 20, MotionEvent.ACTION_UP, aList.width.toFloat(), theY, 0))
        // Running the looper for a second lets the swipe animation and the row removal finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun sectionedAdapterMapsPositionsToSectionsAndRows()
    {
        val theTable = object : PushableTableView()
        {
            override fun numberOfSections() = 3
            override fun numberOfRows(aSectionIndex: Int) = listOf(2, 0, 3)[aSectionIndex]
            // Each row's view type is its layout ID, 100 times the section plus the row, which
            // makes the mapping visible.
            override fun rowLayoutIDForRowAtIndexPath(aSectionIndex: Int, aRowIndex: Int) = 100 * aSectionIndex + aRowIndex
        }
        val theAdapter = RecyclerViewWithSectionsAdapter(theTable)
        val theHeader = ITEM_TYPE.HEADER.type
        // Sections of 2, 0 and 3 rows give 8 positions: a header and types 0 and 1, a header alone
        // for the empty section, then a header and types 200 to 202.
        assertEquals(listOf(theHeader, 0, 1, theHeader, theHeader, 200, 201, 202), (0 until theAdapter.itemCount).map { theAdapter.getItemViewType(it) })
    }

    @Test
    fun datasourceRendererGivesTheRowsOfEachSection()
    {
        val theCollection = SettingsCollection("diver", "Diver", null, null)
        theCollection.addItem(SettingItemNonEditableText("name", "Name", "Alex", null))
        val theGear = SettingsCollection("gear", "Gear", null, null)
        val theLights = SettingItemBoolean("lights", "Lights")
        theLights.setSettingValue(true, true)
        theGear.addItem(theLights)
        theCollection.addItem(theGear)
        val theMore = SettingsCollection("more", "More settings", null, null)
        theMore.layoutMode = SETTING_COLLECTION_MODE.SETTINGS_COLLECTION_DISCLOSE
        theMore.setCollectionRowTitle("More")
        theCollection.addItem(theMore)

        // Sections are keyed by collection identifier. The inline sub collection gear forms its
        // own section, while the disclosed more collection stays a "More >" row inside diver.
        val theSections = SettingsTableDatasourceRenderer.renderSettingsDatasource(theCollection, null)
        assertEquals(mapOf("diver" to listOf(listOf("Name", "Alex"), listOf("More", ">")), "gear" to listOf(listOf("Lights"))),
            theSections.mapValues { theRows -> theRows.value.map { texts(it) } })
        // Every returned row has no parent, so the caller is free to add it to its own layout.
        assertTrue(theSections.values.flatten().all { it.parent == null })
    }

    @Test
    fun datasourceRendererPushesDisclosedRowsThroughItsController()
    {
        // controller() is called only after the page has been shown, because the !! needs the
        // owner that showing the page gives it.
        val thePage = object : PushableSettingsCollection(SettingsCollection("root", "Root", null, null)) { fun controller() = owner!! }
        val theRoot = showInDialog(thePage)
        val theCollection = SettingsCollection("diver", "Diver", null, null)
        val theMore = SettingsCollection("more", "More settings", null, null)
        theMore.layoutMode = SETTING_COLLECTION_MODE.SETTINGS_COLLECTION_DISCLOSE
        theMore.setCollectionRowTitle("More")
        theMore.addItem(SettingItemNonEditableText("owner", "Owner", "Alex", null))
        theCollection.addItem(theMore)
        val theWater = SettingItemValueList(SettingItemValueList.MODE.VALUE_LIST_PICK_ONE_VERTICAL, "water", "Water", true)
        theWater.addOption("salt", "Salt")
        theCollection.addItem(theWater)
        // Passing the controller lets the rows push pages through it. Row 0 is More and row 1 is
        // the Water list.
        val theRows = SettingsTableDatasourceRenderer.renderSettingsDatasource(theCollection, thePage.controller())["diver"]!!

        theRows[0].performClick()
        TestSupport.idle()
        assertEquals(listOf("< Back", "More settings", "More settings", "Owner", "Alex"), texts(theRoot))
        // Popping back to the root before the second click keeps the next expected texts free of
        // the More page.
        thePage.controller().popView()
        theRows[1].performClick()
        TestSupport.idle()
        assertEquals(listOf("< Back", "Water", "Water", "Salt"), texts(theRoot))
    }
}
