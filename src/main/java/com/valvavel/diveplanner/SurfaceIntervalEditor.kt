/*
 * A dialog lets the user edit one dive's surface interval with three number pickers for days,
 * hours and minutes. onCreateDialog inflates the layout and sets its labels, then
 * buildPickerValues binds the pickers, sets their ranges and listeners, and loads the stored
 * interval through displayInterval. Every picker change goes through updateInterval, which writes
 * the combined total back to the module in seconds and asks it to recompute. The module and dive
 * index are read lazily from the fragment arguments, so they are only valid once those arguments
 * have been set.
 */
package com.valvavel.diveplanner

import android.app.Dialog
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.NumberPicker

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.valvavel.diveplanner.dummy.Modules
import com.valvavel.diveplanner.utility.LayoutUtilities
import com.valvavel.diveplanner.utility.Localize

import kotlin.math.truncate

class SurfaceIntervalEditor() : DialogFragment() {
    // The module and the dive's index are kept in the arguments, which Android hands back when it
    // re-creates the dialog.
    constructor(aModule: ModuleAdapterAbstract, aDiveIndex: Int) : this() {
        arguments = Modules.argumentsFor(aModule).apply { putInt("dive_index", aDiveIndex) }
    }
    /**
     * Resolved from the arguments on first use; the !! throws if Modules.moduleFor returns null.
     */
    val module: ModuleAdapterAbstract by lazy { Modules.moduleFor(arguments)!! }
    private val diveIndex by lazy { requireArguments().getInt("dive_index") }
    private lateinit var daysPicker: NumberPicker
    private lateinit var hoursPicker: NumberPicker
    private lateinit var minutesPicker: NumberPicker

    /**
     * All three pickers are read whichever one changed, so the stored interval is always the sum
     * of the values currently shown.
     */
    private fun updateInterval() {
        var days = daysPicker.value.toDouble()
        var hours = hoursPicker.value.toDouble()
        var minutes = minutesPicker.value.toDouble()

        // This total is in seconds: 1 d 2 h 30 min = 86400 + 7200 + 1800 = 95400.
        val totalSeconds = days * 24 * 3600 + hours * 3600 + minutes * 60
        module.getSurfaceIntervalForDiveAtIndex(diveIndex).valueInSI = totalSeconds
        module.requestRecomputeAndDisplay()
    }


    private fun displayInterval() {
        // Seconds are converted to whole minutes and split. For 95430 s: 1590.5 min is truncated
        // to 1590, 1590 / 1440 gives 1 day, 150 minutes remain, which gives 2 h and 30 min. Any
        // leftover seconds below a minute are dropped.
        var totalMinutes = module.getSurfaceIntervalForDiveAtIndex(diveIndex).valueInSI / 60.0
        totalMinutes = truncate(totalMinutes)
        var days = totalMinutes / (60 * 24)
        days = truncate(days)
        var rest = totalMinutes - (60 * 24 * days)
        var hours = rest / 60.0
        hours = truncate(hours)
        rest -= (60 * hours)

        daysPicker.value = days.toInt()
        hoursPicker.value = hours.toInt()
        minutesPicker.value = rest.toInt()
    }

    private fun buildPickerValues(layout: LinearLayout) {
        // Each label array has one entry per value from 0 to the maximum set below, matching the
        // default minimum of 0.
        val daysValues = Array(6) { i -> String.format("%d %s", i, Localize.get("d"))  }
        val hoursValues = Array(24) { i -> String.format("%d %s", i, Localize.get("h"))  }
        val minutesValues = Array(60) { i -> String.format("%d %s", i, Localize.get("min"))  }

        daysPicker = layout.findViewById(R.id.days_picker)
        hoursPicker = layout.findViewById(R.id.hours_picker)
        minutesPicker = layout.findViewById(R.id.minutes_picker)

        daysPicker.maxValue = 5
        hoursPicker.maxValue = 23
        minutesPicker.maxValue = 59

        daysPicker.displayedValues = daysValues
        hoursPicker.displayedValues = hoursValues
        minutesPicker.displayedValues = minutesValues

        daysPicker.setOnValueChangedListener { picker, oldVal, newVal -> updateInterval() }
        hoursPicker.setOnValueChangedListener { picker, oldVal, newVal -> updateInterval() }
        minutesPicker.setOnValueChangedListener { picker, oldVal, newVal -> updateInterval() }

        // This must come after the lateinit pickers are assigned, because displayInterval writes
        // into them.
        displayInterval()
    }



    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Throws IllegalStateException when the fragment is not attached to an activity.
        return activity?.let { ca ->
            val builder = AlertDialog.Builder(ca)
            val inflater = requireActivity().layoutInflater
            val layout = inflater.inflate(R.layout.surface_interval_editor, null) as LinearLayout
            val title = Localize.get("SURFACE_INTERVAL")
            LayoutUtilities.affectText("DAYS", layout, R.id.days_label)
            LayoutUtilities.affectText("HOURS", layout, R.id.hours_label)
            LayoutUtilities.affectText("MINUTES", layout, R.id.minutes_label)
            buildPickerValues(layout)

            builder.setView(layout)
                .setPositiveButton(Localize.get("OK")
                ) { dialog, id ->
                    module.requestRecomputeAndDisplay()
                }
                .setTitle(title)
            builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }
}
