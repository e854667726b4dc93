/*
 * Shows a list of issues, each a JSON object, as rows in an AlertDialog with a title and an OK
 * button. The title and the issues arrive as strings in the fragment arguments and are parsed
 * lazily on first use. onCreateDialog inflates the popup and adds one row per array entry through
 * addIssue, in array order.
 */
package com.valvavel.diveplanner

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.valvavel.diveplanner.utility.Localize

import org.json.JSONArray
import org.json.JSONObject

class IssuesPopup() : DialogFragment() {
    // Kept in the arguments, which Android hands back when it re-creates the popup.
    constructor(aTitle: String, someIssues: JSONArray) : this() {
        arguments = Bundle().apply { putString("title", aTitle); putString("issues", someIssues.toString()) }
    }
    /**
     * Parsed from the string form written by the constructor.
     */
    private val issues by lazy { JSONArray(requireArguments().getString("issues")) }
    val title by lazy { requireArguments().getString("title") }

    private fun addIssue(anIssue: JSONObject, inflater: LayoutInflater, addToLayout: LinearLayout) {
        val layout = inflater.inflate(R.layout.issue_row,null) as LinearLayout
        val icon = layout.findViewById<ImageView>(R.id.issue_icon)
        val message = layout.findViewById<TextView>(R.id.issue_text)
        val back = layout.findViewById<LinearLayout>(R.id.issue_background)
        // Each entry must carry "_sev" and "_message"; org.json's getInt and getString throw
        // JSONException when a key is missing.
        val level = anIssue.getInt("_sev")
        message.text = anIssue.getString("_message")
        // Level 1 gets the info icon and no background, and level 2 gets the rounded caution
        // background. Any other level keeps the row layout's defaults.
        when (level) {
            1 -> {
                icon.setImageResource(R.drawable.info)
                back.background = null
            }
            2 -> {
                back.setBackgroundResource(R.drawable.round_corner_caution)
            }
        }
        addToLayout.addView(layout)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        activity?.let {
            val builder = AlertDialog.Builder(it)
            val inflater = requireActivity().layoutInflater

            val layout = inflater.inflate(R.layout.issues_popup,null) as LinearLayout
            val issuesBox = layout.findViewById<LinearLayout>(R.id.issues_layout)
            for (i in 0 until issues.length()) {
                addIssue(issues.getJSONObject(i), inflater, issuesBox)
            }

            return builder
                .setView(layout)
                .setPositiveButton(Localize.get("OK")) { dialog, id ->
                    // do nothing
                }
                .setTitle(title)
                .create()

        } ?: throw IllegalStateException("Activity cannot be null")
    }


}
