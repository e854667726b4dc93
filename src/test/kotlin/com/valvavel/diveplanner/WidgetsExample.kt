/*
 * Drives the widgets library end to end under Robolectric and prints the texts each widget shows,
 * so one run serves as a demonstration. A single test method walks through several stages in
 * order: a settings collection built in code, the same collection rendered as table rows, a
 * backend-served collection with a screenshot and an action whose alert comes back through the
 * notification centre, a text input dialog with a validator, and a master-detail dialog made from
 * the two nested classes. Each stage shows a widget, calls TestSupport.idle, then reads texts out
 * of the view tree. The companion main runs the test through JUnitCore and turns its result into
 * the process exit code.
 */
package com.valvavel.diveplanner

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.valvavel.diveplanner.dialogs.widgets_library.AlertDialogManager
import com.valvavel.diveplanner.dialogs.widgets_library.MasterDetailDialog
import com.valvavel.diveplanner.dialogs.widgets_library.PopoverDialog
import com.valvavel.diveplanner.dialogs.widgets_library.PushableTableView
import com.valvavel.diveplanner.dialogs.widgets_library.SettingsCollectionDialog
import com.valvavel.diveplanner.dialogs.widgets_library.SettingsTableDatasourceRenderer
import com.valvavel.diveplanner.dialogs.widgets_library.TextInputDelegate
import com.valvavel.diveplanner.dialogs.widgets_library.TextInputDialog
import com.valvavel.diveplanner.dialogs.widgets_library.text_input_validators.TextInputValidatorIntRange
import com.valvavel.diveplanner.headlessinterface.NotificationsCenter
import com.valvavel.diveplanner.headlessinterface.SettingItem
import com.valvavel.diveplanner.headlessinterface.SettingItemBoolean
import com.valvavel.diveplanner.headlessinterface.SettingItemNonEditableText
import com.valvavel.diveplanner.headlessinterface.SettingItemValueList
import com.valvavel.diveplanner.headlessinterface.SettingValueChangeListener
import com.valvavel.diveplanner.headlessinterface.SettingsCollection
import java.io.File
import java.io.FileOutputStream
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/**
 * The widgets library's example: starts the app for its activity, shows a settings collection
 * dialog built in code (a tap reaches its listener) and its rows for a table, then one served by
 * the headless backend (stubs/nativelib), writes a screenshot of it to target/widgets.png and taps
 * its Reset action, whose alert comes back from the backend; then a text input dialog with a
 * validator, and a master-detail dialog whose sectioned table pushes a page with an action menu.
 * Prints the texts of each. Run by `mvn -q test-compile exec:exec@example`.
 */
@RunWith(RobolectricTestRunner::class)
class WidgetsExample
{
    @Test
    fun example()
    {
        // The decor view of the started activity's window is the anchor that both settings dialogs
        // are shown from.
        val activity = TestSupport.startApp()
        val anchor = activity.window.decorView

        // Uses safe calls, so a null setting prints "null" rather than throwing.
        val listener = object : SettingValueChangeListener
        {
            override fun onSettingValueChanged(aCollection: SettingsCollection?, aSetting: SettingItem?)
            {
                println("Listener: " + aSetting?.itemIdentifier + " = " + aSetting?.getSettingValue())
            }
        }
        val local = SettingsCollection("local", "Built in code", "Changes go to a listener", listener)
        local.addItem(SettingItemNonEditableText("owner", "Owner", "Diver", null))
        val lights = SettingItemBoolean("lights", "Lights")
        // The value is set before the item joins the collection.
        lights.setSettingValue(true, true)
        local.addItem(lights)
        val list = SettingItemValueList(SettingItemValueList.MODE.VALUE_LIST_PICK_ONE_VERTICAL, "water", "Water")
        list.addOption("salt", "Salt")
        list.addOption("fresh", "Fresh")
        local.addItem(list)

        val localDialog = SettingsCollectionDialog(local)
        localDialog.showFrom(anchor)
        TestSupport.idle()
        // The rendered page is read through the root pushable layout, and the !! expects showFrom
        // plus idle to have created that layout.
        val localView = localDialog.rootPushableLayout!!.getRootLayout().rootView
        printTexts("Built in code", localView)
        // Tapping Fresh in the pick-one list is the change that the listener above prints.
        TestSupport.tap(localView, "Fresh")
        localDialog.dismiss()
        println("--- Its rows for a table, by section ---")
        // The renderer returns a map of section key to row views, and each row is printed as the
        // list of texts inside it. No controller is passed here, whereas WidgetsDialogsTest passes
        // one so that disclosed rows can push pages.
        SettingsTableDatasourceRenderer.renderSettingsDatasource(local, null).forEach { println(it.key + ": " + it.value.map { row -> TestSupport.texts(row) }) }

        // The centre must be running and the alert manager subscribed before Reset is tapped, so
        // the backend's alert has a receiver when it arrives.
        NotificationsCenter.start()
        AlertDialogManager.subscribeForAlerts()
        // Built from an identifier, this dialog takes its collection from the backend instead of
        // from an object made here.
        val backendDialog = SettingsCollectionDialog("example_settings")
        backendDialog.showFrom(anchor)
        TestSupport.idle()
        val backendView = backendDialog.rootPushableLayout!!.getRootLayout().rootView
        printTexts("Served by the backend", backendView)
        // The screenshot is taken after idle, when the view has a laid-out size.
        screenshot(backendView, "target/widgets.png")
        TestSupport.tap(backendView, "Reset")
        // The sleep gives the backend's reply time to arrive before idle lets the alert be shown.
        Thread.sleep(500)
        TestSupport.idle()
        printTexts("Alert from the backend", ShadowAlertDialog.getLatestAlertDialog().window!!.decorView)
        NotificationsCenter.stop()
        backendDialog.dismiss()

        // The delegate prints only when the input is confirmed, which happens below through the
        // positive button.
        val input = TextInputDialog("Maximum depth", "40", "metres", object : TextInputDelegate
        {
            override fun onConfirmTextInput(aValue: String, aDialog: TextInputDialog)
            {
                println("Text input: $aValue")
            }
        })
        input.show(activity.supportFragmentManager, "max_depth")
        TestSupport.idle()
        // The field can be looked up only after show has committed and idle has run, because the
        // dialog does not exist before that.
        val field = input.requireDialog().findViewById<EditText>(R.id.input_field)
        val validator = TextInputValidatorIntRange(0, 200)
        validator.setRelatedInputField(field)
        field.addTextChangedListener(validator)
        // As in WidgetsDialogsTest, where "4a5" yields "45", the letter is filtered out and "55"
        // remains, which lies inside 0..200.
        field.setText("5a5")
        printTexts("Text input (letters filtered out)", input.requireDialog().window!!.decorView)
        (input.requireDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.idle()

        val masterDetail = GasesMasterDetail()
        masterDetail.show()
        TestSupport.idle()
        printTexts("Master-detail with a sectioned table", masterDetail.requireView())
        // The tap reaches didSelectRowAtIndexPath with section 0 and row 1, which pushes the page
        // for Nitrox 32 with the shared menu.
        TestSupport.tap(masterDetail.requireView(), "Nitrox 32")
        printTexts("Page pushed by a tap", masterDetail.requireView())
        // The right top-bar button of the pushed page opens the menu that was handed to
        // makeDetailsAndPush.
        masterDetail.requireView().findViewById<View>(R.id.topbar_right_button).performClick()
        printTexts("Its action menu", masterDetail.table.menu.containerView)
        // The Share action's listener shows the toast "Shared", which is read back through
        // ShadowToast.
        TestSupport.tap(masterDetail.table.menu.containerView, "Share")
        println("Toast: " + ShadowToast.getTextOfLatestToast())
    }

    private fun printTexts(aTitle: String, aView: View)
    {
        println("--- $aTitle ---")
        TestSupport.texts(aView).forEach { println(it) }
    }

    private fun screenshot(aView: View, aPath: String)
    {
        // The view must already have a non-zero width and height, because createBitmap rejects
        // zero sizes.
        val bitmap = Bitmap.createBitmap(aView.width, aView.height, Bitmap.Config.ARGB_8888)
        aView.draw(Canvas(bitmap))
        // Creates the parent directory, target for the path used above, so that opening the file
        // does not fail.
        File(aPath).parentFile.mkdirs()
        // use closes the stream even if compress throws. PNG is lossless, so the quality argument
        // of 100 has no effect.
        FileOutputStream(aPath).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $aPath")
    }

    /** The detail pane: gases in two sections; a tap pushes the gas's page, whose ••• button opens menu. */
    class GasesTable : PushableTableView()
    {
        /**
         * The outer index is the section and the inner index is the row, so this gives two rows in
         * section 0 and one in section 1.
         */
        private val gases = listOf(listOf("Air", "Nitrox 32"), listOf("Oxygen"))
        /**
         * A single popover is shared by every page that a tap pushes.
         */
        val menu = PopoverDialog()

        init
        {
            menu.addAction("Share", null, View.OnClickListener { AlertDialogManager.showToast("Shared") })
        }

        override fun numberOfSections() = gases.size
        override fun numberOfRows(aSectionIndex: Int) = gases[aSectionIndex].size
        /**
         * The header list has one entry per section, so a third section in gases would throw an
         * index error here.
         */
        override fun sectionHeaderForSection(aSectionIndex: Int) = listOf("Bottom gases", "Deco gases")[aSectionIndex]
        override fun rowLayoutIDForRowAtIndexPath(aSectionIndex: Int, aRowIndex: Int) = R.layout.hdui_action_row
        override fun willDisplayRow(aSectionIndex: Int, aRowIndex: Int, aRow: ViewGroup)
        {
            aRow.findViewById<TextView>(R.id.action_label).text = gases[aSectionIndex][aRowIndex]
        }
        override fun didSelectRowAtIndexPath(aSectionIndex: Int, aRowIndex: Int)
        {
            // The !! expects the table to have an owner, which it gains by being pushed into a
            // controller, before any row can be tapped.
            owner!!.makeDetailsAndPush(gases[aSectionIndex][aRowIndex], menu)
        }
    }

    class GasesMasterDetail : MasterDetailDialog()
    {
        /**
         * The table is a public field so that the example can reach its menu.
         */
        val table = GasesTable()

        override fun prepareContent()
        {
            // prepareContent makes the table the first page of the detail pane.
            detailNavigationController.pushView(table)
        }
    }

    companion object
    {

        @JvmStatic
        fun main(args: Array<String>)
        {
            val result = JUnitCore.runClasses(WidgetsExample::class.java)
            result.failures.forEach { println(it.trace) }
            // The process exits with 0 when every test passed and with 1 otherwise, after the
            // failure traces have been printed.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
