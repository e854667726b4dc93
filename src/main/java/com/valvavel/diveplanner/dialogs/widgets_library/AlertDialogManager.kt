/*
 * Builds and shows the app's plain alerts, toasts and confirmation dialogs on the activity from
 * ActivityHandler, and also serves as a NotificationReceiver for alert messages. Every dialog
 * starts from makeDialogBuilder, which sets only the title and message; callers then add their own
 * buttons. Confirmations that come from a notification read their title, message and button text
 * from fixed payload keys and pass them to showConfirmationDialog. Alerts carried by notifications
 * reach receiveMessage only after subscribeForAlerts has registered this object.
 */
package com.valvavel.diveplanner.dialogs.widgets_library

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.Toast
import com.valvavel.diveplanner.headlessinterface.NotificationReceiver
import com.valvavel.diveplanner.headlessinterface.NotificationsCenter
import com.valvavel.diveplanner.headlessinterface.getStringOrNull
import com.valvavel.diveplanner.utility.ActivityHandler
import com.valvavel.diveplanner.utility.Localize
import org.json.JSONObject

object AlertDialogManager : NotificationReceiver{
    /**
     * Requires a live activity; the caller adds the buttons and calls create and show.
     */
    private fun makeDialogBuilder(aTitle: String, aMessage: String): AlertDialog.Builder
    {
        val activity = ActivityHandler.requireActivity()
        val tDialogbuilder = AlertDialog.Builder(activity)

        tDialogbuilder.setTitle(aTitle)
        tDialogbuilder.setMessage(aMessage)

        return tDialogbuilder
    }

    fun showToast(aMessage: String)
    {
        val activity = ActivityHandler.requireActivity()
        val lTimeLength = Toast.LENGTH_LONG

        val tToast = Toast.makeText(activity, aMessage, lTimeLength)
        tToast.show()
    }

    fun show(aTitle: String, aMessage: String, aButton: String?)
    {
        val tDialogbuilder = makeDialogBuilder(aTitle, aMessage)

        // The empty listener only lets the click close the dialog.
        tDialogbuilder.setNeutralButton(aButton ?: "OK") { _, _ ->
        }

        val tDialog = tDialogbuilder.create()
        tDialog.show()
    }

    /**
     * The payload is also an output: confirming through the "do not show again" button writes
     * do_not_show into it before the confirmation listener runs.
     */
    fun showConfirmationFromNotification(
            somePayload: JSONObject,
            aConfirmationListener: DialogInterface.OnClickListener,
            aNeutralConfirmationListener: DialogInterface.OnClickListener? = null)
    {

        // optString yields an empty string for a missing key, so a sparse payload still builds a
        // dialog.
        val tTitle = somePayload.optString("_user_alert_title")
        val tMessage = somePayload.optString("_user_alert_message")
        val tButton = somePayload.optString("_user_alert_button")
        val tDoNotShowAgainButton = somePayload.getStringOrNull("_user_alert_button_confirm_and_do_not_show_again")

        // When the do-not-show key has a value, that text labels the neutral button and the
        // caller's own neutral listener is ignored.
        if (tDoNotShowAgainButton != null)
        {
            showConfirmationDialog(
                    aTitle = tTitle,
                    aMessage = tMessage,
                    aButton = tButton,
                    aConfirmationListener = aConfirmationListener,
                    aNeutralButton = tDoNotShowAgainButton,
                    aNeutralConfirmationListener = DialogInterface.OnClickListener
                    { dialog, id ->
                        somePayload.put("do_not_show", true)
                        // Reuses the confirmation listener, so that listener can tell the two
                        // confirming buttons apart only by reading do_not_show from the payload.
                        aConfirmationListener.onClick(dialog, id)
                    })
        }
        else
        {
            // Without that key, the neutral button is a localized "cancel" that uses the caller's
            // optional listener.
            showConfirmationDialog(
                    aTitle = tTitle,
                    aMessage = tMessage,
                    aButton = tButton,
                    aConfirmationListener = aConfirmationListener,
                    aNeutralButton = Localize.get("cancel"),
                    aNeutralConfirmationListener = aNeutralConfirmationListener)
        }
    }

    /**
     * aButton is a localization key, because it passes through Localize.get, while aNeutralButton
     * is shown as given. A null neutral label swaps in a negative "cancel" button instead.
     */
    fun showConfirmationDialog(
            aTitle: String,
            aMessage: String,
            aButton: String,
            aConfirmationListener: DialogInterface.OnClickListener,
            aNeutralButton: String?,
            aNeutralConfirmationListener: DialogInterface.OnClickListener?)

    {
        val tDialogbuilder = makeDialogBuilder(aTitle, aMessage)

        tDialogbuilder.setPositiveButton(Localize.get(aButton), aConfirmationListener)
        if (aNeutralButton != null) {

            tDialogbuilder.setNeutralButton(aNeutralButton, aNeutralConfirmationListener)
        }
        else
        {
            // The empty listener only lets the click close the dialog.
            tDialogbuilder.setNegativeButton(Localize.get("cancel"))
            { dialog, id ->

            }
        }

        val tDialog = tDialogbuilder.create()
        tDialog.show()
    }

// NotificationReceiver functionality

    override fun receiveMessage(aMessage: String, somePayload: JSONObject?) {

        // A null payload shows nothing.
        somePayload?.let { payload ->
            val tTitle = payload.optString("_user_alert_title")
            val tMessage = payload.optString("_user_alert_message")
            val tButton = payload.getStringOrNull("_user_alert_button")
            // A missing button key gives null, so show falls back to "OK".
            show(tTitle, tMessage, tButton)
        }
    }

    /**
     * Call once; after that, messages named _show_user_alert_notification arrive at
     * receiveMessage.
     */
    fun subscribeForAlerts(){
        NotificationsCenter.subscribe(this, "_show_user_alert_notification")
    }
}
