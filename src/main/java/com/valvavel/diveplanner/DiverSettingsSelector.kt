/*
 * A dialog that lists the diver's computation parameters in six sections and lets each value be
 * edited. Each row shows a value from one shared parameters object, read once from the module.
 * Tapping a row opens a selector or editor for that value. The helium-penalty switch writes its
 * change directly and asks the module to recompute. The dialog registers as an observer of the
 * module when it is built and unregisters when dismissed, and each notification rebuilds every
 * section from scratch.
 */
package com.valvavel.diveplanner

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment

import com.valvavel.diveplanner.dummy.Modules
import com.valvavel.diveplanner.model.ComputationParameters
import com.valvavel.diveplanner.utility.LayoutUtilities
import com.valvavel.diveplanner.utility.Localize

import java.util.Observable
import java.util.Observer

class DiverSettingsSelector () : DialogFragment(), Observer {
    // The module is named in the arguments, which Android hands back when it re-creates the dialog.
    constructor(aModule: ModuleAdapterAbstract) : this() { arguments = Modules.argumentsFor(aModule) }
    /**
     * Resolved lazily from the arguments bundle on first access; the !! makes a missing or
     * unresolvable module fail with NullPointerException at that point rather than at
     * construction.
     */
    val module : ModuleAdapterAbstract by lazy { Modules.moduleFor(arguments)!! }
    /**
     * Read once, on first use. Rows always read from this reference, not from
     * module.generalParameters.
     */
    private val diverParameters : ComputationParameters by lazy { module.generalParameters }
    /**
     * Six section containers, assigned in onCreateDialog. Every build method clears and refills
     * one of them, so none may run before that assignment.
     */
    private lateinit var conservatismLayout : LinearLayout
    private lateinit var lastStopLayout : LinearLayout
    private lateinit var ccrLayout : LinearLayout
    private lateinit var ccrSetPointLayout : LinearLayout
    private lateinit var gasConsumptionLayout : LinearLayout
    private lateinit var verticalSpeedsLayout : LinearLayout

    /**
     * Builds one tappable label/value row and appends it to the given section. The title is both
     * the localization key and the switch that picks which selector a tap opens.
     */
    private fun makeOneConditionRowWithUnit(inflater : LayoutInflater,
                                            conditionsListLayout : LinearLayout,
                                            title : String,
                                            unit : CompositeUnit) {
        // Inflated without a parent because the row is attached afterwards by addView.
        val rowView : ViewGroup = inflater.inflate(R.layout.unit_edition_row, null) as LinearLayout
        val titleTextView: TextView = rowView.findViewById(R.id.unit_label)
        val valueTextView : TextView = rowView.findViewById(R.id.unit_value)
        val unitMode = Units.currentUnitMode
        val localizedTitle = Localize.get(title)
        titleTextView.text =  localizedTitle
        // Formatted for the unit mode current at build time; the text changes only when update
        // rebuilds the row.
        valueTextView.text = unit.getDisplayedUnitStringWithUnit(unitMode)
        rowView.setOnClickListener {
            // Compared on the raw key, not the localized text, so the choice is the same in every
            // language; only the last-stop row opens LastStopSelector.
            val fragment =
                if (title != "LAST_STOP_DEPTH") UnitValueSelector(module, unit, localizedTitle) else
                    LastStopSelector(module, unit, localizedTitle)
            fragment.show(parentFragmentManager, "unit_value_selector")
        }
        conditionsListLayout.addView(rowView)
    }

    /**
     * Rebuilds the gradient-factor row and the helium-penalty switch, replacing whatever the
     * conservatism section held before.
     */
    fun buildConservatismRow() {
        val inflater = requireActivity().layoutInflater
        conservatismLayout.removeAllViews()
        val rowView: ViewGroup =
            inflater.inflate(R.layout.unit_edition_row, null) as LinearLayout
        val titleTextView: TextView = rowView.findViewById(R.id.unit_label)
        val valueTextView: TextView = rowView.findViewById(R.id.unit_value)
        // Fractions become whole percentages by truncation toward zero, so a gfLow of 0.305 is
        // shown as 30.
        val gfLow = (diverParameters.gfLow * 100.0).toInt()
        val gfHi = (diverParameters.gfHi * 100.0).toInt()
        titleTextView.text = Localize.get("gradient_factors")
        val text = String.format("%d/%d", gfLow, gfHi)
        valueTextView.text = text
        // The editor is given the module rather than the parameters object.
        rowView.setOnClickListener {
            val conservatismEditor =
                ConservatismEditor(module)
            conservatismEditor.show(parentFragmentManager, "conservatism_value_selector")
        }
        conservatismLayout.addView(rowView)

        // Now add deactivate helium penalty toggle
        val toggleRowView: ViewGroup =
            inflater.inflate(R.layout.boolean_edition_row, null) as LinearLayout
        val label: TextView = toggleRowView.findViewById(R.id.unit_label)
        val subtitle: TextView = toggleRowView.findViewById(R.id.unit_subtitle)
        val toggle: SwitchCompat = toggleRowView.findViewById(R.id.toggle)

        label.text = Localize.get("DISABLE_HELIUM_PENALTY")
        subtitle.text = Localize.get("DISABLE_HELIUM_PENALTY_EXPLANATION")

        // Set before the listener is attached, so restoring the stored state neither writes it
        // back nor triggers a recompute.
        toggle.isChecked = diverParameters.disableHeliumPenalty
        toggle.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                // Writes straight into the shared parameters object, then asks the module to
                // recompute.
                diverParameters.disableHeliumPenalty = isChecked
                module.requestRecomputeAndDisplay()
            }
        })

        conservatismLayout.addView(toggleRowView)
    }

    private fun buildLastStopRow() {
        val inflater = requireActivity().layoutInflater
        lastStopLayout.removeAllViews()
        // The final stop depth is held per unit mode and indexed by the current mode, so the row
        // edits the entry for the active unit system.
        makeOneConditionRowWithUnit(inflater, lastStopLayout,
            "LAST_STOP_DEPTH",
            diverParameters.finalStopDepth[Units.currentUnitMode.value])
    }

    private fun buildGasConsumptionRatesRows() {
        val inflater = requireActivity().layoutInflater
        val unitMode = Units.currentUnitMode
        gasConsumptionLayout.removeAllViews()
        makeOneConditionRowWithUnit(inflater, gasConsumptionLayout,
            "WORK_PHASE",
            diverParameters.sacRateLitersPerSecondWorkPhase[unitMode.value])
        makeOneConditionRowWithUnit(inflater, gasConsumptionLayout,
            "DECO_PHASE",
            diverParameters.sacRateLitersPerSecondDecoPhase[unitMode.value])
    }

    private fun buildCCRRows() {
        val inflater = requireActivity().layoutInflater
        val unitMode = Units.currentUnitMode
        ccrLayout.removeAllViews()
        makeOneConditionRowWithUnit(inflater, ccrLayout,
            "BAILOUT_PHASE_BAILOUT",
            diverParameters.sacRateLitersPerSecondWorkPhaseBailoutCCR[unitMode.value])
        makeOneConditionRowWithUnit(inflater, ccrLayout,
            "BAILOUT_DECO_PHASE",
            diverParameters.sacRateLitersPerSecondDecoPhaseBailoutCCR[unitMode.value])
        makeOneConditionRowWithUnit(inflater, ccrLayout,
            "O2_METABOLIC_RATE",
            diverParameters.o2MetabolicRate[unitMode.value])
    }

    /**
     * Unlike the other sections, the setpoints are single values that are not indexed by unit
     * mode.
     */
    private fun buildCCRSetPointRows() {
        val inflater = requireActivity().layoutInflater
        ccrSetPointLayout.removeAllViews()
        makeOneConditionRowWithUnit(inflater, ccrSetPointLayout,
            "SETPOINT_INITIAL",
            diverParameters.setPointCCRFirstDescent)
        makeOneConditionRowWithUnit(inflater, ccrSetPointLayout,
            "SETPOINT_DIVE",
            diverParameters.setPointCCRBottom)
        makeOneConditionRowWithUnit(inflater, ccrSetPointLayout,
            "SETPOINT_DECO",
            diverParameters.setPointCCRDeco)
    }

    private fun buildVerticalSpeedsRows() {
        val inflater = requireActivity().layoutInflater
        val unitMode = Units.currentUnitMode
        verticalSpeedsLayout.removeAllViews()
        makeOneConditionRowWithUnit(inflater, verticalSpeedsLayout,
            "DESCENT_RATE",
            diverParameters.descentRate[unitMode.value])
        makeOneConditionRowWithUnit(inflater, verticalSpeedsLayout,
            "ASCENT_RATE",
            diverParameters.ascentRate[unitMode.value])
        makeOneConditionRowWithUnit(inflater, verticalSpeedsLayout,
            "ASCENT_RATE_DECO",
            diverParameters.ascentRateDecoStops[unitMode.value])
        makeOneConditionRowWithUnit(inflater, verticalSpeedsLayout,
            "ASCENT_RATE_SFC",
            diverParameters.ascentRateLastStopToSfc[unitMode.value])
    }

    /**
     * Notify the diver parameters area that it should rebuild its various cells
     */
    override fun update(o: Observable?, arg: Any?) {
        // Each builder empties its own section before adding rows, so repeated notifications
        // replace rows instead of appending duplicates.
        buildConservatismRow()
        buildLastStopRow()
        buildGasConsumptionRatesRows()
        buildCCRRows()
        buildCCRSetPointRows()
        buildVerticalSpeedsRows()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Paired with addObserver in onCreateDialog, so the module stops calling update on a
        // dismissed dialog.
        module.deleteObserver(this)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Registered before the layouts exist; the first fill is the explicit update call below.
        module.addObserver(this)
        return activity?.let {
            val builder = AlertDialog.Builder(it)

            // Get the layout inflater
            val inflater = requireActivity().layoutInflater
            val view = inflater.inflate(R.layout.diver_settings_selection, null) as LinearLayout
            LayoutUtilities.affectText("CONSERVATISM", view, R.id.conservatism_title_with_separator)
            LayoutUtilities.affectText("DECOMPRESSIONSTOPS", view, R.id.decompression_title_with_separator)
            LayoutUtilities.affectText("SAC_RATE", view, R.id.gas_title_with_separator)
            LayoutUtilities.affectText("CCR_RMV", view, R.id.ccr_title)
            LayoutUtilities.affectText("CCR_SETPOINT", view, R.id.ccr_setpoint_title)
            LayoutUtilities.affectText("VERTICAL_SPEED", view, R.id.speeds_title_with_separator)

            // These assignments must come before the update call, or the lateinit layouts would
            // throw UninitializedPropertyAccessException.
            conservatismLayout = view.findViewById(R.id.GradientFactors)
            lastStopLayout = view.findViewById(R.id.last_stop_list_layout)
            ccrLayout = view.findViewById(R.id.ccr_list_layout)
            ccrSetPointLayout = view.findViewById(R.id.ccr_setpoint_layout)
            gasConsumptionLayout = view.findViewById(R.id.gas_consumption_list_layout)
            verticalSpeedsLayout = view.findViewById(R.id.vertical_speeds_list_layout)
            // Initial fill of all six sections, using the same path as later notifications.
            update(null, null)
            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            builder.setView(view)
                // Add action buttons
                .setPositiveButton(Localize.get("OK")
                ) { _, _ ->
                }
                .setTitle(Localize.get("ADVANCESETTINGS"))
            // Outside a hosting activity the let block is skipped and the elvis branch throws.
            builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }
}
