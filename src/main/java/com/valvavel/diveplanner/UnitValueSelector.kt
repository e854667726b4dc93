/*
 * Shows a dialog with one number picker that lists every selectable value of a composite unit in
 * the current unit mode. Creating the dialog builds the entries from the unit's displayed bounds
 * and starts the picker near the unit's current value. Each scroll writes the chosen entry back
 * into the unit, and OK asks the module to recompute and redisplay.
 */
package com.valvavel.diveplanner

import android.app.Dialog
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.NumberPicker

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.valvavel.diveplanner.utility.Localize

open class UnitValueSelector(val module: ModuleAdapterAbstract, val unit: CompositeUnit, val title: String) : DialogFragment() {

    private lateinit var valuePicker: NumberPicker
    /**
     * Filled by buildPickerValues before findPickerIndex reads it; because it is lateinit, reading
     * it earlier throws.
     */
    lateinit var values: Array<String>

    open fun makePickerValues(): Array<String> {
        val unitValues = unit.getDisplayedUnit(Units.currentUnitMode)
        // Bounds are inclusive, so metric depth from 0 to 300 with step 1 gives an entryCount of
        // 300 and 301 entries.
        var entryCount = ((unitValues.max - unitValues.min) / unitValues.step).toInt()
        val result = Array(entryCount + 1) { "0" }
        var currentValue = unitValues.min
        for (i in 0..entryCount) {
            result[i] = unit.formatAsString(currentValue, false)
            currentValue += unitValues.step
        }
        return result
    }

    open fun findPickerIndex(): Int {
        val currentValue = unit.valueInUserUnit
        var index = 0
        for (value in this.values) {
            // Returns the first entry whose number is at least the current value, so a value that
            // falls between two steps selects the higher one.
            if (parseAnyLocalDouble(value) >= currentValue) {
                return index
            }
            index++
        }
        return index
    }

    private fun parseAnyLocalDouble(anInputValue: String): Double {
        // Keeps only the text before the first space and accepts a comma as the decimal separator,
        // so "12,5 m" parses to 12.5.
        val separatorRemoved = anInputValue.split(" ").first()
        val string = separatorRemoved.replace(",", ".")
        return string.toDouble()
    }

    private fun buildPickerValues(aLayout: LinearLayout) {
        values = makePickerValues()
        valuePicker = aLayout.findViewById<NumberPicker>(R.id.unit_picker)
        valuePicker.maxValue = values.size - 1
        valuePicker.displayedValues = values
        // Must come after values is assigned, since findPickerIndex scans that array.
        valuePicker.value = findPickerIndex()
        valuePicker.setOnValueChangedListener { picker, oldVal, newVal ->
            val value = picker.displayedValues[picker.value]
            val number = parseAnyLocalDouble(value)
            // The unit changes on every scroll step, not only when OK is pressed; the OK button
            // only triggers recomputation.
            unit.setDisplayedUnit(number, Units.currentUnitMode)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return activity?.let { ac ->
            val builder = AlertDialog.Builder(ac)
            val inflater = requireActivity().layoutInflater
            val layout = inflater.inflate(R.layout.unit_editor, null) as LinearLayout
            val titleValue = Localize.get(title)
            buildPickerValues(layout)
            builder
                .setView(layout)
                .setPositiveButton(Localize.get("OK")) {
                        _, _-> module.requestRecomputeAndDisplay()
                }
                .setTitle(titleValue)
            builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }
}
