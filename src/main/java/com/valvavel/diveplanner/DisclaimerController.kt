/*
 * Shows the disclaimer in a dialog styled with the disclaimer theme and without a title bar. Its
 * labels and its agree button are filled with localized text. The builder gets no buttons of its
 * own; the layout's agree button closes the dialog through a click listener.
 */
package com.valvavel.diveplanner

import android.app.Dialog
import android.os.Bundle
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.valvavel.diveplanner.utility.LayoutUtilities
import com.valvavel.diveplanner.utility.Localize

class DisclaimerController : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return activity?.let {
            val builder = AlertDialog.Builder(it, R.style.Theme_Disclaimer)

            // Get the layout inflater.
            val inflater = requireActivity().layoutInflater;
            val linearLayout =  inflater.inflate(R.layout.disclaimer, null) as LinearLayout
            // Pass null as the parent view because its going in the dialog layout.
            builder.setView(linearLayout)
            // Created before the button is wired so that the click listener below can capture the
            // dialog and dismiss it.
            val dialog = builder.create()
            val dismissButton = linearLayout.findViewById<Button>(R.id.agree_button)

            LayoutUtilities.affectText("DISCLAIMER", linearLayout, R.id.warning_label)
            LayoutUtilities.affectText("LOGONAME", linearLayout, R.id.diveplanner_label)
            LayoutUtilities.affectText("DISCLAIMER1", linearLayout, R.id.welcome_label)
            LayoutUtilities.affectText("DISCLAIMER2", linearLayout, R.id.warning_general_label)
            LayoutUtilities.affectText("DISCLAIMER3", linearLayout, R.id.disclaimer_text)

            dismissButton.text = Localize.get("OK")

            // Called before the fragment shows the dialog, because window features must be
            // requested before the dialog sets its content.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

            dismissButton.setOnClickListener {
                dialog.dismiss()
            }
            dialog
        } ?: throw IllegalStateException("Activity cannot be null")
    }
}
