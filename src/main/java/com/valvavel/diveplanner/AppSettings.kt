/*
 * Shows the app preferences as an alert dialog built on an inflated layout: localized labels, the
 * installed app version, a metric/imperial unit choice and a row that opens the premium features
 * list. onCreateDialog inflates the layout and fills the labels, then calls buildSettingsOptions,
 * which wires the listeners and ends by syncing the checkboxes from Units.currentUnitMode. A
 * checkbox change asks for confirmation before Units.selectUnitMode is called, and cancelling
 * re-syncs the boxes from the mode that is still current. The flag disableConfirmationMessage is
 * shared by these methods so that checkbox changes made by code re-sync instead of prompting.
 */
package com.valvavel.diveplanner

import android.app.Dialog
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.valvavel.diveplanner.dialogs.widgets_library.AlertDialogManager
import com.valvavel.diveplanner.utility.LayoutUtilities
import com.valvavel.diveplanner.utility.Localize

/**
 * AppSettings
 *
 * A view showing the available application setting choices
 */
class AppSettings: DialogFragment() {

    // MARK: - Instance variables

    private lateinit var settingsLayout: LinearLayout
    // UI References
    private lateinit var metric: CheckBox
    private lateinit var imperial: CheckBox

    // internal records
    private var disableConfirmationMessage = false
    /**
     * Unit asked for by the last checkbox change, read only when the user confirms; true means
     * metric.
     */
    private var metricRequested = false

    /**
     * Builds the settings dialog.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog
    {
        // Use the Builder class for convenient dialog construction
        val builder = activity?.let { AlertDialog.Builder(it) }
        // activity is null when the fragment is not attached, and that case falls through to the
        // exception at the end.
        if (builder != null)
        {
            // Get the layout inflater
            val inflater = requireActivity().layoutInflater
            // Inflated with no parent because the dialog supplies the container; the view is kept
            // in settingsLayout for buildSettingsOptions and the update methods.
            settingsLayout = inflater.inflate(R.layout.application_setting, null) as LinearLayout
            val lViewHierarchy: ViewGroup = settingsLayout
            LayoutUtilities.affectText("UNIT", lViewHierarchy, R.id.units_label)
            settingsLayout.findViewById<CheckBox>(R.id.metric_checkbox).text = Localize.get("METRIC")
            settingsLayout.findViewById<CheckBox>(R.id.imperial_checkbox).text = Localize.get("IMPERIAL")

            LayoutUtilities.affectText("PREMIUM_FEATURES", lViewHierarchy, R.id.inapp_label)
            LayoutUtilities.affectText("LIST_PREMIUM_FEATURES", lViewHierarchy, R.id.premium_features_label)
            LayoutUtilities.affectText("AND_RESTORE", lViewHierarchy, R.id.premium_features_detail)

            LayoutUtilities.affectText("APPLICATION_INFORMATION", lViewHierarchy, R.id.app_information_label)
            LayoutUtilities.affectText("APP_VERSION", lViewHierarchy, R.id.app_version_label)

            val lTitle = Localize.get("PREFERENCES")
            // Must run after the layout is inflated, since it looks up the checkboxes and rows
            // inside settingsLayout.
            buildSettingsOptions()

            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            builder.setView(settingsLayout)
                // Add action buttons
                .setPositiveButton(Localize.get("OK"))
                { dialog, id ->
                }
                .setTitle(lTitle)

            return builder.create()
        }

        throw IllegalStateException("Activity cannot be null")
    }

    /**
     * buildSettingsOptions()
     *
     * Set the visible elements of the interface, set the values, and add call backs to the
     * different interactive elements
     */
    private fun buildSettingsOptions()
    {
        val lPremiumSection = settingsLayout.findViewById<LinearLayout>(R.id.premium_row)
        val lAppVersion = settingsLayout.findViewById<TextView>(R.id.app_version_value)

        try
        {
            val pInfo = requireContext().packageManager.getPackageInfo(requireContext().packageName, 0)

            // %S upper-cases the version name, so a name "1.2b" with code 7 shows as "1.2B (7)".
            val value = String.format("%S (%d)", pInfo.versionName, pInfo.versionCode)
            lAppVersion.text = value
        }
        catch(ex: PackageManager.NameNotFoundException)
        {
            ex.printStackTrace()
            // Shown when the package manager cannot find this app's own package.
            lAppVersion.text = "n/a"
        }

        // Unit sections
        metric = settingsLayout.findViewById(R.id.metric_checkbox)
        imperial = settingsLayout.findViewById(R.id.imperial_checkbox)

        // The flag is raised while the listeners are attached and cleared again; updateCheckboxes
        // at the end raises it on its own.
        disableConfirmationMessage = true
        metric.setOnCheckedChangeListener { _, isChecked -> updateUnit(isChecked)}
        // Imperial passes the inverse of its state, so checking imperial or unchecking metric both
        // ask for imperial, and unchecking imperial asks for metric.
        imperial.setOnCheckedChangeListener { _, isChecked -> updateUnit(!isChecked)}
        disableConfirmationMessage = false

        // Premium features
        lPremiumSection.setOnClickListener {
            // Opened as a separate dialog fragment on the activity's fragment manager, tagged
            // "premium_features".
            val purchaseStatusList = PurchaseStatusList()
            purchaseStatusList.show(requireActivity().supportFragmentManager, "premium_features")
        }

        // finalize
        updateCheckboxes()
    }

    private fun updateCheckboxes()
    {
        // Setting isChecked below can fire the listeners; with the flag raised, updateUnit
        // re-syncs instead of asking for confirmation.
        disableConfirmationMessage = true
        val currentUnits = Units.currentUnitMode

        // Each box is checked only when its own mode is current, so a mode other than these two
        // leaves both unchecked.
        metric.isChecked = (currentUnits == UNIT_SET.METRIC)
        imperial.isChecked = (currentUnits == UNIT_SET.IMPERIAL)
        disableConfirmationMessage = false
    }

    private fun updateUnit(aFlag: Boolean)
    {
        // Stored before the prompt so the OK callback knows which mode was asked for.
        metricRequested = aFlag
        if (disableConfirmationMessage == false)
        {
            // OK applies the requested mode; Cancel sets the boxes back to match the mode that is
            // still current, undoing the user's click.
            AlertDialogManager.showConfirmationDialog(
                Localize.get("CONFIRM_UNITS_CHANGE"),
                Localize.get("CONFIRM_UNITS_CHANGE_DETAILS"),
                "OK",
                { dialog, which -> confirmUpdateUnits() },
                Localize.get("CANCEL"),
                { dialog, which -> updateCheckboxes() })
        }
        else
        {
            updateCheckboxes()
        }
    }

    private fun confirmUpdateUnits()
    {
        // false covers any request that was not metric, so it selects imperial.
        if (metricRequested)
        {
            Units.selectUnitMode(UNIT_SET.METRIC)
        }
        else
        {
            Units.selectUnitMode(UNIT_SET.IMPERIAL)
        }

        // Re-sync after the switch so both boxes show the new mode.
        updateCheckboxes()
    }
}
