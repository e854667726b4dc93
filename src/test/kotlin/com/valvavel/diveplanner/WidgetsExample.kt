package com.valvavel.diveplanner

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.valvavel.diveplanner.dialogs.widgets_library.AlertDialogManager
import com.valvavel.diveplanner.dialogs.widgets_library.SettingsCollectionDialog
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

/**
 * The widgets library's example: starts the app for its activity, shows a settings collection
 * dialog built in code (a tap reaches its listener), then one served by the headless backend
 * (stubs/nativelib), prints the texts of each, writes a screenshot of the second to
 * target/widgets.png, and taps its Reset action, whose alert comes back from the backend. Run by
 * `mvn -q test-compile exec:exec@example`.
 */
@RunWith(RobolectricTestRunner::class)
class WidgetsExample
{
    @Test
    fun example()
    {
        val activity = TestSupport.startApp()
        val anchor = activity.window.decorView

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
        lights.setSettingValue(true, true)
        local.addItem(lights)
        val list = SettingItemValueList(SettingItemValueList.MODE.VALUE_LIST_PICK_ONE_VERTICAL, "water", "Water")
        list.addOption("salt", "Salt")
        list.addOption("fresh", "Fresh")
        local.addItem(list)

        val localDialog = SettingsCollectionDialog(local)
        localDialog.showFrom(anchor)
        TestSupport.idle()
        println("--- Built in code ---")
        val localView = localDialog.rootPushableLayout!!.getRootLayout().rootView
        TestSupport.texts(localView).forEach { println(it) }
        TestSupport.tap(localView, "Fresh")
        localDialog.dismiss()

        NotificationsCenter.start()
        AlertDialogManager.subscribeForAlerts()
        val backendDialog = SettingsCollectionDialog("example_settings")
        backendDialog.showFrom(anchor)
        TestSupport.idle()
        println("--- Served by the backend ---")
        val backendView = backendDialog.rootPushableLayout!!.getRootLayout().rootView
        TestSupport.texts(backendView).forEach { println(it) }
        screenshot(backendView, "target/widgets.png")
        TestSupport.tap(backendView, "Reset")
        Thread.sleep(500)
        TestSupport.idle()
        println("--- Alert from the backend ---")
        TestSupport.texts(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView).forEach { println(it) }
        NotificationsCenter.stop()
    }

    private fun screenshot(aView: View, aPath: String)
    {
        val bitmap = Bitmap.createBitmap(aView.width, aView.height, Bitmap.Config.ARGB_8888)
        aView.draw(Canvas(bitmap))
        File(aPath).parentFile.mkdirs()
        FileOutputStream(aPath).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $aPath")
    }

    companion object
    {
        @JvmStatic
        fun main(args: Array<String>)
        {
            val result = JUnitCore.runClasses(WidgetsExample::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
