/*
 * Shows a dialog with three 0–100 percent pickers for the oxygen, helium and nitrogen parts of a
 * gas blend. The blend is either a new one that starts from Air or a copy rebuilt from JSON passed
 * in the arguments. onCreate chooses that blend before onCreateDialog builds the pickers. Each
 * picker listener writes its change into the blend and reads all three fractions back onto the
 * pickers. OK either adds the blend's identifier to the module or makes the blend the module's
 * diluent, then asks the module to recompute and save its settings.
 */
package com.valvavel.diveplanner

import android.app.Dialog
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.NumberPicker

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.valvavel.diveplanner.dummy.Modules
import com.valvavel.diveplanner.model.GasBlend
import com.valvavel.diveplanner.model.GasManager
import com.valvavel.diveplanner.utility.Localize

import kotlin.math.round

import org.json.JSONObject

class GasEditor() : DialogFragment() {
    // The module and the edited blend's representation are kept in the arguments, which Android
    // hands back when it re-creates the dialog.
    constructor(aModule: ModuleAdapterAbstract, editingGas: GasBlend? = null) : this() {
        // A null blend stores a null string, which onCreate reads as adding a new gas.
        arguments = Modules.argumentsFor(aModule).apply { putString("editing_gas", editingGas?.asRepresentation()?.toString()) }
    }
    private var isAddingGas: Boolean = true
    private lateinit var gasBlend: GasBlend
    /**
     * Resolved on first use, which is in the OK handler; the !! throws if the arguments name no
     * module.
     */
    private val module by lazy { Modules.moduleFor(arguments)!! }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val editingGas = requireArguments().getString("editing_gas")
        if (editingGas == null) {
            gasBlend = GasManager.blendFromName("Air")!!
            isAddingGas = true
        }
        else {
            // Editing works on a fresh object rebuilt from the JSON, so the module sees the edits
            // only through OK.
            gasBlend = GasBlend()
            gasBlend.fromRepresentation(JSONObject(editingGas))
            isAddingGas = false
        }
    }

    private lateinit var o2Picker: NumberPicker
    private lateinit var hePicker: NumberPicker
    private lateinit var n2Picker: NumberPicker

    private fun buildPickerValues(layout: LinearLayout) {
        // Entry i reads as the number i. The pickers keep their default minimum of 0, so a
        // picker's value equals the percentage it shows.
        val s = Array(101) { "" }
        for (i in 0..100) {
            s[i] = i.toString()
        }
        o2Picker = layout.findViewById(R.id.O2_picker)
        hePicker = layout.findViewById(R.id.He_picker)
        n2Picker = layout.findViewById(R.id.N2_picker)
        o2Picker.maxValue = 100
        hePicker.maxValue = 100
        n2Picker.maxValue = 100
        o2Picker.displayedValues  = s
        hePicker.displayedValues  = s
        n2Picker.displayedValues  = s
        // Without wrapping, scrolling stops at 100 instead of jumping to 0.
        o2Picker.wrapSelectorWheel = false
        hePicker.wrapSelectorWheel = false
        n2Picker.wrapSelectorWheel = false
        o2Picker.setOnValueChangedListener {
            picker: NumberPicker?,
            oldVal: Int,
            newVal: Int ->
            val percentage = picker!!.value
            // A value of 32 becomes the fraction 0.32.
            val newO2Fraction = percentage*0.01
            gasBlend.setO2(newO2Fraction)
            // Reading all three fractions back lets the other pickers show whatever the blend now
            // holds. Setting a picker's value from code does not call these listeners, so this
            // does not loop.
            this.refreshPickers()
        }
        hePicker.setOnValueChangedListener {
            picker: NumberPicker?,
            oldVal: Int,
            newVal: Int ->
            val percentage = picker!!.value
            val newHeFraction = percentage*0.01
            gasBlend.setHe(newHeFraction)
            this.refreshPickers()
        }
        n2Picker.setOnValueChangedListener {
            picker: NumberPicker?,
            oldVal: Int,
            newVal: Int ->
            val percentage = picker!!.value
            val newN2Fraction = percentage*0.01
            gasBlend.setN2(newN2Fraction)
            this.refreshPickers()
        }
        refreshPickers()
    }

    private fun refreshPickers() {
        val o2 = gasBlend.O2PP
        val he = gasBlend.HePP
        val n2 = gasBlend.N2PP
        // Rounding before toInt keeps a product that lands just under a whole number, say 28.9999,
        // from being cut to 28.
        val newO2Percentage = round(100.0*o2).toInt()
        val newHePercentage = round(100.0*he).toInt()
        val newN2Percentage = round(100.0*n2).toInt()
        o2Picker.value = newO2Percentage
        hePicker.value = newHePercentage
        n2Picker.value = newN2Percentage
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Throws if the fragment is not attached to an activity.
        return activity?.let {
            val builder = AlertDialog.Builder(it)
            val inflater = requireActivity().layoutInflater
            val layout = inflater.inflate(R.layout.gas_editor, null) as LinearLayout
            val title = Localize.get("GASEDITOR")
            // Relies on gasBlend, which onCreate has already set.
            buildPickerValues(layout)
            builder
                .setView(layout)
                .setPositiveButton("OK",
                    { dialog, id ->
                        if (isAddingGas) {
                            module.addGas(gasBlend.identifier)
                        }
                        else {
                            module.diveParameters.diluentGasBlend = gasBlend
                        }
                        module.requestRecomputeAndDisplay()
                        module.persistSettings()
                    }
                )
                .setNegativeButton(
                    Localize.get("CANCEL"),
                    {
                        // No action: the dialog just closes, and the module is changed only from
                        // the OK handler.
                        dialog, id ->
                    }
                )
                .setTitle(title)
            builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }
}
