package com.valvavel.diveplanner

import android.app.Dialog
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.NumberPicker

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.valvavel.diveplanner.dummy.Modules
import com.valvavel.diveplanner.model.ComputationParameters
import com.valvavel.diveplanner.utility.LayoutUtilities
import com.valvavel.diveplanner.utility.Localize

import kotlin.math.roundToInt

/**
 * Edits gradient factor low and high through two pickers that share one index scale.
 */
class ConservatismEditor() : DialogFragment() {
    // The module is named in the arguments, which Android hands back when it re-creates the dialog.
    constructor(aModule: ModuleAdapterAbstract) : this() { arguments = Modules.argumentsFor(aModule) }
    val module: ModuleAdapterAbstract by lazy { Modules.moduleFor(arguments)!! }
    private val diverParameters: ComputationParameters by lazy { module.generalParameters }
    private lateinit var gfLowPicker: NumberPicker
    private lateinit var gfHighPicker: NumberPicker

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return activity?.let {
            val builder = AlertDialog.Builder(it)

            // Get the layout inflater
            val inflater = requireActivity().layoutInflater
            // Inflate the layout for the dialog.
            val layout = inflater.inflate(R.layout.conservatism_selector, null) as LinearLayout

            val modalTitle = Localize.get("CONSERVATISM")

            buildPickerValues(layout)
            LayoutUtilities.affectText("GFLOW", layout, R.id.GF_Low_label)
            LayoutUtilities.affectText("GFHIGH", layout, R.id.GF_High_label)
            LayoutUtilities.affectText("GRADIENT_FACTORS_LEGEND", layout, R.id.GF_legend)

            // Pass null as the parent view because its going in the dialog layout.
            builder.setView(layout)
            // Picker changes are stored as they happen; OK only asks the module to recompute.
            return builder.setPositiveButton(Localize.get("OK")) { _, _ ->
                module.requestRecomputeAndDisplay()
            }
                .setTitle(modalTitle)
                .create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }

    private fun refreshPickers() {
        // Inverse of updatePickers, e.g. a GF of 0.30 gives (0.30 - 0.1) * 20 = 4; rounded, since
        // 0.35 gives 4.999...
        val gfLowRange = ((diverParameters.gfLow - 0.1) * 20).roundToInt()
        val gfHighRange = ((diverParameters.gfHi - 0.1) * 20).roundToInt()

        gfLowPicker.value = gfLowRange
        gfHighPicker.value = gfHighRange
    }

    private fun updatePickers() {
        // The picker indexes range from 0 to 18 to represent 0.10 to 1.00
        val gfLowValue = 0.05 * (gfLowPicker.value + 2)
        val gfHighValue = 0.05 * (gfHighPicker.value + 2)

        module.generalParameters.setGradientFactors(gfLowValue, gfHighValue)
        // Re-read the stored factors so the pickers show what setGradientFactors kept.
        refreshPickers()
    }

    private fun buildPickerValues(layout: LinearLayout) {
        // Displayed values go from 10 to 100 in steps of 5
        val stringValues: Array<String> = Array(19) { a ->
            ((a + 2) * 5).toString()
        }

        this.gfLowPicker = layout.findViewById(R.id.GF_Low_picker)
        this.gfHighPicker = layout.findViewById(R.id.GF_High_picker)
        // With the default minimum of 0, a maximum of 18 gives 19 positions, one per displayed
        // string.
        this.gfLowPicker.maxValue = 18
        this.gfHighPicker.maxValue = 18
        this.gfLowPicker.displayedValues = stringValues
        this.gfHighPicker.displayedValues = stringValues

        this.gfLowPicker.setOnValueChangedListener { _, _, _ ->
            this.updatePickers()
        }
        this.gfHighPicker.setOnValueChangedListener { _, _, _ ->
            this.updatePickers()
        }
        this.refreshPickers()
    }
}
