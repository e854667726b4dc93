/*
 * Lets the user edit one dive instruction's depth, duration and gas on three NumberPicker wheels
 * inside an AlertDialog. The module and the instruction are looked up lazily from the fragment
 * arguments. onCreateDialog inflates the layout and calls buildPickerValues, which fills each
 * wheel's labels, wires its listener and sets the starting positions. Each listener writes its
 * wheel's value straight into the instruction, then calls refreshPickers to resync every wheel
 * from it. The OK button only asks the module to recompute and redisplay, because the edits are
 * already applied.
 */
package com.valvavel.diveplanner

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.NumberPicker

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.valvavel.diveplanner.dummy.Modules
import com.valvavel.diveplanner.model.DIVE_INSTRUCTION
import com.valvavel.diveplanner.model.DIVE_MODE
import com.valvavel.diveplanner.model.DiveInstruction
import com.valvavel.diveplanner.model.GasBlend
import com.valvavel.diveplanner.utility.Localize

import kotlin.math.min
import kotlin.math.round

class InstructionEditor(): DialogFragment() {
    // The module and the instruction's index in its list are kept in the arguments, which Android
    // hands back when it re-creates the dialog.
    constructor(aModule: ModuleAdapterAbstract, anInstruction: DiveInstruction) : this() {
        // indexOf compares with equals, so the dialog edits the first equal instruction in the
        // module's list.
        arguments = Modules.argumentsFor(aModule).apply { putInt("instruction_index", aModule.diveParameters.diveInstructions.indexOf(anInstruction)) }
    }
    private val module by lazy { Modules.moduleFor(arguments)!! }
    private val instruction by lazy { module.diveParameters.diveInstructions[requireArguments().getInt("instruction_index")] }
    private lateinit var depthPicker : NumberPicker
    private lateinit var durationPicker : NumberPicker
    private lateinit var gasPicker : NumberPicker
    /**
     * Filled by makeGasList. Wheel position i (from 1) maps to availableGas[i-1], so this list
     * must be set before refreshPickers or the gas listener runs.
     */
    private lateinit var availableGas : ArrayList<GasBlend>


    /**
     * Each label is its wheel position times the step. Imperial gives 985/5+1 = 198 entries, from
     * "0 ft" to "985 ft"; metric gives 301 entries, from "0 m" to "300 m".
     */
    private fun makeDepths(): Array<String> {
        val unit: String
        val depthStep :Int
        val depthMax :Int
        if (Units.currentUnitMode == UNIT_SET.IMPERIAL) {
            unit = "ft"
            depthStep = 5
            depthMax = 985
        } else {
            unit = "m"
            depthStep = 1
            depthMax = 300
        }
        val count = depthMax/depthStep+1
        return Array(count){i-> String.format("%d %s", i*depthStep, unit)}
    }

    /**
     * Position 0 is always AUTO. In open circuit each blend follows in list order; in any other
     * mode AUTO is the only choice.
     */
    private fun makeGasList(): Array<String> {
        availableGas = module.diveParameters.gasBlends
        val diveMode = module.diveParameters.diveMode
        if (diveMode == DIVE_MODE.OPEN_CIRCUIT) {
            val count = availableGas.size+1
            val arr = Array(count){ Localize.get("AUTO") }
            var i = 1
            for (gas in availableGas) {
                arr[i] = gas.identifier
                i++
            }
            return arr
        } else {
            return Array(1){ Localize.get("AUTO") }
        }
    }

    /**
     * Snaps a user-unit depth to the nearest step and caps it at the wheel's maximum, e.g. 47.3 ft
     * becomes round(9.46)*5 = 45 ft. The steps and limits must match makeDepths.
     */
    private fun depthAdjustedToStep(aDepth: Double): Double {
        val depthStep :Double
        val depthMax :Double
        if (Units.currentUnitMode == UNIT_SET.IMPERIAL) {
            depthStep = 5.0
            depthMax = 985.0
        } else {
            depthStep = 1.0
            depthMax = 300.0
        }
        return min(round(aDepth / depthStep) * depthStep, depthMax)
    }

    /**
     * Turns a depth into a wheel position, e.g. 45 ft gives 45/5 = 9, which is the "45 ft" label.
     */
    private fun indexForDepth(aDepth: Double): Int {
        val depthStep : Double = if (Units.currentUnitMode == UNIT_SET.IMPERIAL) 5.0 else 1.0
        return (depthAdjustedToStep(aDepth)/depthStep).toInt()
    }

    private fun refreshPickers() {
        // Surface instructions have no depth or duration to edit, so those wheels are hidden.
        if (instruction.type == DIVE_INSTRUCTION.DI_SURFACE) {
            depthPicker.visibility = View.GONE
            durationPicker.visibility = View.GONE
        } else {
            depthPicker.value = indexForDepth(instruction.depth.valueInUserUnit)
            // Seconds are truncated to whole minutes, e.g. 150 s shows as 2 min.
            durationPicker.value = (instruction.duration.valueInSI/60.0).toInt()
        }
        if (instruction.gas == null) {
            gasPicker.value = 0
        } else {
            // A blend that is not in availableGas gives indexOf -1, so the wheel lands on position
            // 0, which is AUTO.
            gasPicker.value = 1 + availableGas.indexOf(instruction.gas!!)
        }
    }

    private fun buildPickerValues(layout: LinearLayout) {
        val depthValues = makeDepths()
        val durationValues = Array(100+1){i-> String.format("%d min", i)}
        val gasList = makeGasList()

        depthPicker = layout.findViewById<View>(R.id.depth_picker) as NumberPicker
        durationPicker = layout.findViewById<View>(R.id.duration_picker) as NumberPicker
        gasPicker = layout.findViewById<View>(R.id.gas_picker) as NumberPicker

        depthPicker.maxValue = depthValues.size-1
        depthPicker.displayedValues = depthValues
        durationPicker.maxValue = 100
        durationPicker.displayedValues = durationValues
        gasPicker.maxValue = gasList.size-1
        gasPicker.displayedValues = gasList

        depthPicker.setOnValueChangedListener {picker, _, _ ->
            val depthStep : Double = if (Units.currentUnitMode == UNIT_SET.IMPERIAL) 5.0 else 1.0
            // The position times the step gives the depth in user units, e.g. position 9 in
            // imperial stores 45 ft.
            val newValue = picker.value.toDouble() * depthStep
            instruction.depth.setDisplayedUnit(newValue,Units.currentUnitMode)
            refreshPickers()
        }
        durationPicker.setOnValueChangedListener {picker, _, _ ->
            instruction.duration.valueInSI = picker.value.toDouble()*60.0
            refreshPickers()
        }
        gasPicker.setOnValueChangedListener {picker, _, _ ->
            val idx = picker.value-1
            if (idx < 0) {
                instruction.gas = null
            } else {
                instruction.gas = availableGas[idx]
            }
            refreshPickers()
        }

        // The starting positions are set only after all wheels are found and their ranges are set,
        // since refreshPickers reads every wheel.
        refreshPickers()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        activity?.let { it ->
            val builder = AlertDialog.Builder(it)
            val inflater = requireActivity().layoutInflater

            val layout = inflater.inflate(R.layout.instruction_editor,null) as LinearLayout
            val title = Localize.get("DIVEINSTRUCTIONS")

            buildPickerValues(layout)

            return builder
                .setView(layout)
                .setPositiveButton(Localize.get("OK")) { dialog, id ->
                    module.requestRecomputeAndDisplay()
                }
                .setTitle(title)
                .create()

        } ?: throw IllegalStateException("Activity cannot be null")

    }


}
