/*
 * Tests settings collection dialogs under Robolectric, covering both collections built in the test
 * and collections loaded by identifier from the headless backend through SettingsManager. Each
 * test shows a dialog from the activity's decor view, drives its views (clicks, text edits
 * committed with the Done action, pickers, drag touches), and then checks either the rendered
 * texts or the value the backend now holds, as read back by backendValue. The changes list
 * collects "collection/item=value" strings from the shared listener, so its order records the
 * order of notifications. One test uses NotificationsCenter directly, with receivers that
 * unsubscribe while a message is being delivered.
 */
package com.valvavel.diveplanner.widgets

import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.ProgressBar
import android.widget.Switch
import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker
import com.jmedeisis.draglinearlayout.DragLinearLayout
import com.valvavel.diveplanner.R
import com.valvavel.diveplanner.TestSupport
import com.valvavel.diveplanner.TestSupport.tap
import com.valvavel.diveplanner.TestSupport.texts
import com.valvavel.diveplanner.TestSupport.textView
import com.valvavel.diveplanner.TestSupport.views
import com.valvavel.diveplanner.dialogs.widgets_library.AlertDialogManager
import com.valvavel.diveplanner.dialogs.widgets_library.SettingsCollectionDialog
import com.valvavel.diveplanner.headlessinterface.NotificationReceiver
import com.valvavel.diveplanner.headlessinterface.NotificationsCenter
import com.valvavel.diveplanner.headlessinterface.SETTING_COLLECTION_MODE
import com.valvavel.diveplanner.headlessinterface.SettingItem
import com.valvavel.diveplanner.headlessinterface.SettingItemBoolean
import com.valvavel.diveplanner.headlessinterface.SettingItemNonEditableText
import com.valvavel.diveplanner.headlessinterface.SettingItemValueList
import com.valvavel.diveplanner.headlessinterface.SettingValueChangeListener
import com.valvavel.diveplanner.headlessinterface.SettingsCollection
import com.valvavel.diveplanner.headlessinterface.SettingsManager
import com.valvavel.diveplanner.utility.LayoutUtilities
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Settings collection dialogs, built in code or served by the headless backend. */
@RunWith(RobolectricTestRunner::class)
class SettingsCollectionDialogTest
{
    // JUnit creates a new instance for each test method, so every test starts with an empty list.
    private val changes = ArrayList<String>()
    private val listener = object : SettingValueChangeListener
    {
        override fun onSettingValueChanged(aCollection: SettingsCollection?, aSetting: SettingItem?)
        {
            // Records entries such as "local/lights=true". The !! makes a null collection or
            // setting throw inside the listener.
            changes.add(aCollection!!.collectionIdentifier + "/" + aSetting!!.itemIdentifier + "=" + aSetting.getSettingValue())
        }
    }

    // The field initialiser starts the app once per test instance, before the test method runs.
    private val activity = TestSupport.startApp()

    private fun show(aDialog: SettingsCollectionDialog): View
    {
        aDialog.showFrom(activity.window.decorView)
        TestSupport.idle()
        return aDialog.rootPushableLayout!!.getRootLayout().rootView
    }

    private fun backendValue(aCollectionID: String, anItemID: String): Any?
    {
        // Reads the value from SettingsManager rather than from the screen, so it shows what the
        // backend side holds. A missing item fails on the !!.
        return SettingsManager.getSettingsCollection(aCollectionID).getSettingWithIdentifier(anItemID)!!.getSettingValue()
    }

    private fun back(aRoot: View)
    {
        // The idle after the click lets the pop finish before the texts are read.
        aRoot.findViewById<View>(R.id.topbar_back_button).performClick()
        TestSupport.idle()
    }

    @Test
    fun localCollectionTellsItsListenerAndPushesItsDisclosedCollection()
    {
        val theCollection = SettingsCollection("local", "Local", null, listener)
        val theLights = SettingItemBoolean("lights", "Lights")
        theLights.setSettingValue(false, true)
        theCollection.addItem(theLights)
        val theMore = SettingsCollection("more", "More settings", null, listener)
        // In disclose mode the sub collection appears as a single row with the row title "More"
        // and a ">" marker, and tapping that row pushes a page for it.
        theMore.layoutMode = SETTING_COLLECTION_MODE.SETTINGS_COLLECTION_DISCLOSE
        theMore.setCollectionRowTitle("More")
        theMore.addItem(SettingItemNonEditableText("owner", "Owner", "Diver", null))
        theCollection.addItem(theMore)
        val theRoot = show(SettingsCollectionDialog(theCollection))
        assertEquals(listOf("Local", "Local", "Lights", "More", ">"), texts(theRoot))

        // The only Switch belongs to lights, which starts false, so the click produces
        // "local/lights=true".
        views(theRoot, Switch::class.java).single().performClick()
        assertEquals(listOf("local/lights=true"), changes)

        tap(theRoot, "More")
        // The pushed page shows a back button and the sub collection's own title rather than its
        // row title.
        assertEquals(listOf("< Back", "More settings", "More settings", "Owner", "Diver"), texts(theRoot))
        back(theRoot)
        assertEquals(listOf("Local", "Local", "Lights", "More", ">"), texts(theRoot))

        // The sub collections of a loaded representation tell the same listener.
        val theLoaded = SettingsCollection("loaded", "Loaded", null, listener)
        // The nested collection "sub" is loaded from the JSON. Toggling vibrate from false reports
        // the sub collection's identifier, which gives "sub/vibrate=true" rather than an entry
        // under "loaded".
        theLoaded.fromRepresentation(JSONObject("{\"id\": \"loaded\", \"mode\": \"inline\", \"items\": [{\"id\": \"sub\", \"mode\": \"inline\", \"items\": [{\"id\": \"vibrate\", \"type\": \"boolean\", \"value\": false}]}]}"))
        (theLoaded.getCollectionWithIdentifier("sub")!!.getSettingWithIdentifier("vibrate") as SettingItemBoolean).toggle()
        assertEquals(listOf("local/lights=true", "sub/vibrate=true"), changes)
    }

    @Test
    fun backendCollectionShowsEveryItemTypeAndSendsItsEdits()
    {
        val theRoot = show(SettingsCollectionDialog("example_settings"))
        assertTrue(texts(theRoot).containsAll(listOf("Backend settings", "Dive computer", "Firmware", "2.4", "Synchronising", "Served by the headless backend")))
        // The backend collection renders exactly one progress bar, and it is visible.
        assertEquals(View.VISIBLE, views(theRoot, ProgressBar::class.java).single().visibility)

        // The info button of the Battery row shows that item's information text as a toast.
        TestSupport.row(theRoot, "Battery").findViewById<View>(R.id.setting_info_button).performClick()
        assertEquals("Charge before each dive", ShadowToast.getTextOfLatestToast())

        // findViewById returns the first match in the tree, which here is the max_depth field.
        val theDepth = theRoot.findViewById<EditText>(R.id.setting_edit_value)
        theDepth.setText("41")
        // The Done action commits the text, and the backend stores it as the Int 41.
        theDepth.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(41, backendValue("example_settings", "max_depth"))
        theDepth.requestFocus()
        theDepth.setText("1234")
        // This time the edit ends by losing focus rather than by Done, and 1234 is marked with the
        // invalid text colour.
        theDepth.clearFocus()
        assertEquals(LayoutUtilities.getColorByID(R.color.hdui_text_invalid), theDepth.currentTextColor)
        // An emptied optional number is unset and valid.
        theDepth.requestFocus()
        theDepth.setText("")
        theDepth.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertNull(backendValue("example_settings", "max_depth"))
        assertTrue(SettingsManager.getSettingsCollection("example_settings").getSettingWithIdentifier("max_depth")!!.isValid())
        // Text that is no number is kept as typed and fails the validation.
        theDepth.setText("deep")
        theDepth.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertFalse(SettingsManager.getSettingsCollection("example_settings").getSettingWithIdentifier("max_depth")!!.isValid())

        // The surface interval row holds an hours field, the "h" label and a minutes field, so
        // child 2 of the label's parent is the minutes field. The stored value keeps all three
        // parts as strings.
        val theMinutes = (textView(theRoot, "h").parent as LinearLayout).getChildAt(2) as EditText
        theMinutes.setText("45")
        theMinutes.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals("[\"1\",\"h\",\"45\"]", backendValue("example_settings", "surface_interval").toString())

        // Reading the value first lets the check pass whichever state the backend starts in.
        val theVibrate = backendValue("example_settings", "vibrate") as Boolean
        tap(theRoot, "Vibrate")
        assertEquals(!theVibrate, backendValue("example_settings", "vibrate"))

        val thePicker = views(theRoot, NumberPicker::class.java).single()
        thePicker.value = 2
        // Setting value from code does not fire NumberPicker's listener, so the listener stored on
        // the shadow is called by hand with old index 1 and new index 2. Index 2 maps to "high".
        shadowOf(thePicker).onValueChangeListener.onValueChange(thePicker, 1, 2)
        assertEquals("high", backendValue("example_settings", "alarm_volume"))

        // DatePicker months are zero-based, so 0 is the first month, which appears as 01 in the
        // stored timestamp.
        views(views(theRoot, SingleDateAndTimePicker::class.java).single(), DatePicker::class.java).single().updateDate(2025, 0, 2)
        assertEquals("2025-01-02T09:30:00Z", backendValue("example_settings", "log_date"))

        // The Units row pushes a page of its options. Choosing Imperial stores "imperial", and
        // after going back the row shows the chosen label.
        tap(theRoot, "Units")
        assertEquals(listOf("< Back", "Units", "Units", "Metric", "Imperial"), texts(theRoot))
        tap(theRoot, "Imperial")
        assertEquals("imperial", backendValue("example_settings", "units"))
        back(theRoot)
        assertTrue(texts(theRoot).containsAll(listOf("Units", "Imperial")))
    }

    @Test
    fun backendUpdateRefreshesTheOpenDialogAndAnActionShowsItsAlert()
    {
        val theRoot = show(SettingsCollectionDialog("example_settings"))
        // The alert manager is subscribed after the dialog is shown. The finally block removes the
        // subscription because NotificationsCenter is shared by every test.
        AlertDialogManager.subscribeForAlerts()
        try
        {
            // Back from a pushed page the collection is rendered again, and that render is refreshed.
            tap(theRoot, "Units")
            back(theRoot)
            val theVibrate = textView(theRoot, "Vibrate")
            tap(theRoot, "Vibrate")
            tap(theRoot, "Reset")
            // The centre is started only after the taps, so the refresh and the alert those taps
            // caused are delivered once it runs. The sleep gives that delivery time.
            NotificationsCenter.start()
            Thread.sleep(500)
            TestSupport.idle()

            // An identity comparison proves that the row was rebuilt by the refresh, not just
            // updated in place.
            assertTrue(textView(theRoot, "Vibrate") !== theVibrate)
            val theAlert = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
            assertEquals("Reset", theAlert.title)
            assertEquals("The dive computer was reset", theAlert.message)
        }
        finally
        {
            NotificationsCenter.stop()
            NotificationsCenter.unsubscribe(AlertDialogManager, "_show_user_alert_notification")
        }
    }

    @Test
    fun aReceiverLeavingDuringDeliveryLetsTheNextOneReceiveTheMessage()
    {
        // Each receiver unsubscribes itself while the message is being delivered. The test checks
        // that removing the first one does not cause the second one to be skipped.
        for (theName in listOf("first", "second")) NotificationsCenter.subscribe(object : NotificationReceiver
        {
            override fun receiveMessage(aMessage: String, somePayload: JSONObject?)
            {
                changes.add(theName)
                NotificationsCenter.unsubscribe(this, aMessage)
            }
        }, "ping")
        // receiveMessageFromJNI hands the message over, and processNotifications delivers it on
        // this thread, so changes can be checked right away.
        NotificationsCenter.receiveMessageFromJNI("ping", null)
        NotificationsCenter.processNotifications()
        assertEquals(listOf("first", "second"), changes)
    }

    @Test
    fun backendValueListsTakeChoicesOptionalItemsImagesAndDeletions()
    {
        val theRoot = show(SettingsCollectionDialog("gases"))
        // Tapping an option of gas_order makes it the value. The Nitrox option then shows its
        // optional depth field, which is the only EditText in the tree.
        tap(theRoot, "Nitrox 32")
        assertEquals("nitrox", backendValue("gases", "gas_order"))
        val theDepth = views(theRoot, EditText::class.java).single()
        theDepth.setText("34")
        theDepth.onEditorAction(EditorInfo.IME_ACTION_DONE)
        // The depth is stored on the option's optional item, not as the list's value.
        assertEquals(34, gasOrder().getOptionWithIdentifier("nitrox")!!.getOptionalSettingItem()!!.getSettingValue())

        tap(theRoot, "Trimix")
        // gas_kinds picks many, so its value is a list, here holding only trimix.
        assertEquals(listOf("trimix"), backendValue("gases", "gas_kinds"))
        tap(theRoot, "Reef")
        assertEquals("reef", backendValue("gases", "theme"))
        // The delete button of the Oxygen row removes that option from the list itself.
        TestSupport.row(theRoot, "Oxygen").findViewById<View>(R.id.delete_button).performClick()
        assertNull(gasOrder().getOptionWithIdentifier("oxygen"))
    }

    private fun gasOrder(): SettingItemValueList
    {
        return SettingsManager.getSettingsCollection("gases").getSettingWithIdentifier("gas_order") as SettingItemValueList
    }

    private fun checked(aRoot: View, aLabel: String): Boolean
    {
        // A row counts as checked when its checkmark view is visible.
        return TestSupport.row(aRoot, aLabel).findViewById<View>(R.id.setting_checkmark).visibility == View.VISIBLE
    }

    @Test
    fun valueListsSelectOneOrManyAndMayBeEmptied()
    {
        val theCollection = SettingsCollection("local", "Local", null, listener)
        val theWater = SettingItemValueList(SettingItemValueList.MODE.VALUE_LIST_PICK_ONE_VERTICAL, "water", "Water", false, true)
        theWater.addOption("salt", "Salt")
        theWater.addOption("fresh", "Fresh")
        theCollection.addItem(theWater)
        val theKinds = SettingItemValueList(SettingItemValueList.MODE.VALUE_LIST_PICK_MANY_VERTICAL, "kinds", "Kinds")
        // Trace of the many-pick list: tapping Nitrox gives [nitrox], Trimix gives [nitrox,
        // trimix], Nitrox again gives [trimix], and Trimix again leaves nothing, after which the
        // value becomes [any], the first option.
        theKinds.setFirstItemResetsOthers(true)
        theKinds.addOption("any", "Any")
        theKinds.addOption("nitrox", "Nitrox")
        theKinds.addOption("trimix", "Trimix")
        theKinds.getOptionWithIdentifier("trimix")!!.affectOptionalItem(SettingItemNonEditableText("helium", "Helium", "35 %", null))
        theCollection.addItem(theKinds)
        val theRoot = show(SettingsCollectionDialog(theCollection))
        // Salt is checked before any tap.
        assertEquals(listOf(true, false), listOf(checked(theRoot, "Salt"), checked(theRoot, "Fresh")))

        tap(theRoot, "Fresh")
        assertEquals(listOf(false, true), listOf(checked(theRoot, "Salt"), checked(theRoot, "Fresh")))
        tap(theRoot, "Fresh")
        // Tapping the selected option a second time empties this pick-one list, and the listener
        // records null.
        assertEquals(listOf(false, false), listOf(checked(theRoot, "Salt"), checked(theRoot, "Fresh")))

        tap(theRoot, "Nitrox")
        tap(theRoot, "Trimix")
        assertEquals(listOf(false, true, true), listOf("Any", "Nitrox", "Trimix").map { checked(theRoot, it) })
        // Helium is the optional item attached to trimix, and it is shown while trimix is checked.
        assertTrue(texts(theRoot).contains("Helium"))
        tap(theRoot, "Nitrox")
        tap(theRoot, "Trimix")
        assertEquals(listOf(true, false, false), listOf("Any", "Nitrox", "Trimix").map { checked(theRoot, it) })
        assertEquals(listOf("local/water=fresh", "local/water=null", "local/kinds=[nitrox]", "local/kinds=[nitrox, trimix]",
            "local/kinds=[trimix]", "local/kinds=[any]"), changes)
    }

    @Test
    fun draggingAnOptionByItsHandleReordersTheList()
    {
        val theRoot = show(SettingsCollectionDialog("gases"))
        // The option order is captured before the drag so that the swap can be checked against
        // both the views and the backend.
        val theBefore = gasOrder().getPossibleValues().map { it.itemIdentifier }
        val theList = views(theRoot, DragLinearLayout::class.java).single()
        val theHandle = theList.getChildAt(0).findViewById<View>(R.id.setting_drag_handle)
        val theLabels = (0 until theList.childCount).map { texts(theList.getChildAt(it)).first() }
        // The drag starts with a press on the first row's handle.
        theHandle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        // The move goes down by three quarters of the second row's height, which is enough to swap
        // the first two rows while the rest keep their order.
        theHandle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0f, theList.getChildAt(1).height * 0.75f, 0))

        assertEquals(listOf(theLabels[1], theLabels[0]) + theLabels.drop(2), (0 until theList.childCount).map { texts(theList.getChildAt(it)).first() })
        assertEquals(listOf(theBefore[1], theBefore[0]) + theBefore.drop(2), gasOrder().getPossibleValues().map { it.itemIdentifier })
    }

    @Test
    fun aBooleanShowsAndHidesItsSiblings()
    {
        val theRoot = show(SettingsCollectionDialog("example_settings"))
        // example_settings renders exactly one Switch. The loop checks both states: checked shows
        // Volume, and unchecked shows "Alarms are off" instead.
        val theSwitch = views(theRoot, Switch::class.java).single()
        for (i in 0..1)
        {
            assertEquals(theSwitch.isChecked, texts(theRoot).contains("Volume"))
            assertEquals(!theSwitch.isChecked, texts(theRoot).contains("Alarms are off"))
            theSwitch.performClick()
        }
    }

    @Test
    fun aSetSendsOnlyTheChangedItems()
    {
        val theCollection = SettingsManager.getSettingsCollection("example_settings")
        // firmware is changed only in the local collection object, before vibrate is toggled.
        theCollection.getSettingWithIdentifier("firmware")!!.setSettingValue("9.9", true)
        val theVibrate = theCollection.getSettingWithIdentifier("vibrate") as SettingItemBoolean
        theVibrate.toggle()
        assertEquals(theVibrate.getSelected(), backendValue("example_settings", "vibrate"))
        // After the toggle the backend holds the new vibrate value but still has "2.4" for
        // firmware, although the local firmware was set to "9.9".
        assertEquals("2.4", backendValue("example_settings", "firmware"))
    }
}
