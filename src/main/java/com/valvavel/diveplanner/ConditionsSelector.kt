/*
 * A dialog for choosing the water type with three checkboxes and for opening editors for the
 * sea-level pressure and altitude values. It registers as an observer of the module when the
 * dialog is created and unregisters on dismiss. Each notification rebuilds the altitude rows, so
 * their displayed values follow whatever change the module reports. Ticking a box writes the
 * matching WATER_TYPE into the module's dive parameters, resyncs every box so one stays ticked,
 * and asks the module to recompute and redisplay.
 */
package com.valvavel.diveplanner

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.valvavel.diveplanner.dummy.Modules
import com.valvavel.diveplanner.model.DiveParameters
import com.valvavel.diveplanner.model.WATER_TYPE
import com.valvavel.diveplanner.utility.LayoutUtilities
import com.valvavel.diveplanner.utility.Localize

import java.util.Observable
import java.util.Observer

class ConditionsSelector() : DialogFragment(), Observer {
    // The module is named in the arguments, which Android hands back when it re-creates the dialog.
    constructor(aModule: ModuleAdapterAbstract) : this() { arguments = Modules.argumentsFor(aModule) }
    /**
     * Resolved on first use from the arguments, so it also works after Android re-creates the
     * fragment; the !! throws if the arguments name no module.
     */
    val module: ModuleAdapterAbstract by lazy { Modules.moduleFor(arguments)!! }
    private val diveParameters: DiveParameters by lazy { module.diveParameters }
    private lateinit var conditionsLayout: LinearLayout
    /**
     * The list index is used both as the WATER_TYPE ordinal when writing and as the value compared
     * against water.value when reading, so the add order in setupControls sets the mapping.
     */
    private val checkboxes = ArrayList<CheckBox>()

    private fun updateWaterType(aWaterType: Int) {
        // An index outside WATER_TYPE.values() throws here.
        diveParameters.water = WATER_TYPE.values()[aWaterType]
        updateCheckboxes()
        module.requestRecomputeAndDisplay()
    }

    private fun updateCheckboxes() {
        val currentWaterType = diveParameters.water.value

        for ((waterType, checkbox) in checkboxes.withIndex()) {
            // Detached first so that setting isChecked below does not fire updateWaterType;
            // otherwise choosing fresh (index 2) would untick salted and call updateWaterType(1)
            // in turn.
            checkbox.setOnCheckedChangeListener(null)
            checkbox.isChecked = waterType == currentWaterType
            // The listener ignores the new state, so a user unticking the ticked box calls
            // updateWaterType with that same index, which ticks it again.
            checkbox.setOnCheckedChangeListener { _, _ ->
                updateWaterType(waterType)
            }
        }
    }

    fun makeOneConditionRowWithUnit(anInflater: LayoutInflater,
                                    aConditionsListLayout: LinearLayout,
                                    aTitle: String,
                                    aUnit: CompositeUnit) {
        val newRow = anInflater.inflate(R.layout.unit_edition_row, null) as LinearLayout
        val titleLabel = newRow.findViewById<TextView>(R.id.unit_label)
        val unitValue = newRow.findViewById<TextView>(R.id.unit_value)

        titleLabel.text = Localize.get(aTitle)
        // The text is set once per row; it is refreshed only when update rebuilds the rows.
        unitValue.text = aUnit.getDisplayedUnitStringWithUnit(Units.currentUnitMode)

        // Each tap opens a new UnitValueSelector on the same CompositeUnit instance that belongs
        // to the dive parameters.
        newRow.setOnClickListener {
            val unitValueSelector = UnitValueSelector(module,
                                                      aUnit,
                                                      Localize.get(aTitle))
            unitValueSelector.show(parentFragmentManager, "unit_value_selector")
        }
        aConditionsListLayout.addView(newRow)
    }

    private fun buildAltitudeConditionsRows() {
        val inflater = requireActivity().layoutInflater
        val conditionsListLayout = conditionsLayout.findViewById<LinearLayout>(R.id.altitude_conditions)
        // Cleared first so that repeated notifications replace the rows instead of appending
        // duplicates.
        conditionsListLayout.removeAllViews()

        // Used as a localization key, both for the row label and for the selector's title.
        val pressureAtSeaLevelString = "PRESSUREATSEALEVEL"
        makeOneConditionRowWithUnit(anInflater = inflater,
                                    aConditionsListLayout = conditionsListLayout,
                                    aTitle = pressureAtSeaLevelString,
                                    aUnit = module.diveParameters.surfacePressure)

        val altitudeString = "ALTITUDE"
        makeOneConditionRowWithUnit(anInflater = inflater,
                                    aConditionsListLayout = conditionsListLayout,
                                    aTitle = altitudeString,
                                    aUnit = module.diveParameters.surfaceAltitude)
    }

    /**
     * Both arguments are ignored; any notification from the module rebuilds the rows.
     */
    override fun update(o: Observable?, arg: Any?) {
        buildAltitudeConditionsRows()
    }

    private fun setupControls(aLayout: LinearLayout) {
        // Added in index order 0, 1, 2, which must line up with the WATER_TYPE values.
        checkboxes.add(aLayout.findViewById(R.id.salted_1030_checkbox))
        checkboxes.add(aLayout.findViewById(R.id.salted_checkbox))
        checkboxes.add(aLayout.findViewById(R.id.fresh_checkbox))

        updateCheckboxes()

        buildAltitudeConditionsRows()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Pairs with addObserver in onCreateDialog, so the module stops calling update once the
        // dialog is gone.
        this.module.deleteObserver(this)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Registered before conditionsLayout is assigned below, which update needs when it
        // rebuilds the rows.
        this.module.addObserver(this)

        return activity?.let {
            val builder = AlertDialog.Builder(it)

            // Get the layout inflater
            val inflater = requireActivity().layoutInflater
            // Inflate the layout for the dialog.
            val conditionsSelectionLayout = inflater.inflate(R.layout.conditions_selection, null) as LinearLayout
            LayoutUtilities.affectText("WATER", conditionsSelectionLayout, R.id.water_title_with_separator)

            conditionsSelectionLayout.findViewById<CheckBox>(R.id.salted_1030_checkbox).text = Localize.get("SALT_1030")
            conditionsSelectionLayout.findViewById<CheckBox>(R.id.salted_checkbox).text = Localize.get("SALT")
            conditionsSelectionLayout.findViewById<CheckBox>(R.id.fresh_checkbox).text = Localize.get("FRESH")

            LayoutUtilities.affectText("CONDITIONS", conditionsSelectionLayout, R.id.title_with_separator)

            // Must be assigned before setupControls, because buildAltitudeConditionsRows looks up
            // its container through this field.
            this.conditionsLayout = conditionsSelectionLayout
            this.setupControls(conditionsSelectionLayout)

            // Set the layout for the dialog.
            builder.setView(conditionsSelectionLayout)
            // Changes are applied as they are made, so the OK button only closes the dialog.
            builder.setPositiveButton(Localize.get("OK")) { _, _ ->
                // Nothing to do
            }
            builder.setTitle(Localize.get("CONDITIONS"))

            // Return the dialog.
            builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }
}
