/*
 * Lists the dives in the module's history in a dialog, one row per dive. Each row shows the dive's
 * length, maximum depth, CNS and OTU figures and its stored surface interval. The dialog registers
 * as an observer of the module once it is built and unregisters on dismissal, and each
 * notification rebuilds every row from the module. Taps on a row remove the dive, open its details
 * in a DiveTableSummary, or open a SurfaceIntervalEditor for that dive's index; OK asks the module
 * to recompute.
 */
package com.valvavel.diveplanner

import android.app.Dialog
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.valvavel.diveplanner.dummy.Modules
import com.valvavel.diveplanner.model.ComputedDive
import com.valvavel.diveplanner.utility.Localize

import java.util.Observable
import java.util.Observer

import android.content.DialogInterface

import kotlin.math.ceil

class HistoryEditor() : DialogFragment(),
    Observer
{
    // The module is named in the arguments, which Android hands back when it re-creates the dialog.
    constructor(aModule: ModuleAdapterAbstract) : this() { arguments = Modules.argumentsFor(aModule) }
    private val module: ModuleAdapterAbstract by lazy { Modules.moduleFor(arguments)!! }
    // Used only to format each dive's maximum depth.
    private val depth: CompositeUnit = Units.createDepth(0.0)
    private lateinit var divesList: LinearLayout

    // Runs when the module notifies its observers, and rebuilds the rows from scratch.
    override fun update(o: Observable?, arg: Any?) {
        buildConsecutiveDives()
    }
    // Only tells the module; the rows on screen change when the list is rebuilt, as update does.
    private fun removeDive(aDive: ComputedDive) {
        module.removeDiveFromHistory(aDive)
        module.requestRecomputeAndDisplay()
    }

    private fun displayDiveDetails(aDive: ComputedDive) {
        val tableDisplayer = DiveTableSummary(aDive.description, null)
        tableDisplayer.show(
            parentFragmentManager,
            "diver_settings_selector"
        )
    }

    // The index lets the editor act on the interval of that dive in the history.
    private fun editSurfaceInterval(aDiveIndex: Int) {
        val surfaceIntervalEditor = SurfaceIntervalEditor(module, aDiveIndex)
        surfaceIntervalEditor.show(
            parentFragmentManager,
            "diver_settings_selector"
        )
    }

    // A row combines three inflated layouts: the outer row with its label and delete icon, plus a
    // details row and a surface-interval row added inside its summary layout.
    fun makeOneConsecutiveDiveRowWithDive(
        aDive: ComputedDive,
        anIndex: Int
    ): LinearLayout {
        val inflater = this.requireActivity().layoutInflater
        val layout =
            inflater.inflate(R.layout.successive_dive_row, null) as LinearLayout
        val diveLabel = layout.findViewById(R.id.dive_label) as TextView
        val diveLayout = inflater.inflate(
            R.layout.successive_dive_details_row,
            null
        )
        val unitRow = inflater.inflate(
            R.layout.unit_edition_row,
            null
        )
        val deleteIcon = layout.findViewById(R.id.delete_icon) as ImageView
        val summaryLayout =
            layout.findViewById(R.id.summary_interval_layout) as LinearLayout
        val summary =
            diveLayout.findViewById(R.id.dive_title) as TextView
        val parameters =
            diveLayout.findViewById(R.id.dive_cns_otu) as TextView
        // The duration is divided as seconds and rounded up to whole minutes, so 1830 s shows as
        // 31 min.
        val durationPlusDeco: Double = ceil(aDive.levelsDuration / 60.0)
        val durationMinutes: Int = durationPlusDeco.toInt()
        val unitLabel = unitRow.findViewById(R.id.unit_label) as TextView
        val unitValue = unitRow.findViewById(R.id.unit_value) as TextView
        // A positive set point appends ", CCR" to the summary.
        val ccrSpec =
            if (aDive.ccrSetPoint > 0.0) ", CCR" else ""
        unitLabel.text = Localize.get("SURFACE_INTERVAL")
        unitValue.text = Units.formattedDuration(module.getSurfaceIntervalForDiveAtIndex(anIndex).valueInSI)
        // %S upper-cases the localized word, and the index is shown from 1, so index 0 reads as
        // dive 1.
        String.format("%S %d", Localize.get("DIVE"), anIndex + 1)
            .also { diveLabel.text = it }
        String.format("%d min @ %s %s", durationMinutes, depth.formatAsString(
            aDive.maxDepth,
            true
        ), ccrSpec)
            .also {
            summary.text = it
        }
        "CNS ${"%.1f".format(aDive.cNSForThisDive)} %\nOTU ${"%.1f".format(aDive.oTUForThisDive)}"
            .also {
                parameters.text = it
            }
        summaryLayout.addView(diveLayout)
        summaryLayout.addView(unitRow)
        deleteIcon.setOnClickListener() { removeDive(aDive) }
        diveLayout.setOnClickListener() { displayDiveDetails(aDive) }
        unitRow.setOnClickListener() { editSurfaceInterval(anIndex) }
        return layout
    }
    private fun buildConsecutiveDives() {
        // Clearing first keeps a rebuild from adding duplicate rows. With no dives the range 0..-1
        // is empty, so the list stays blank.
        divesList.removeAllViews()
        val numberOfDives = module.getNumberOfDivesInHistory()
        for (i in 0..numberOfDives - 1) {
            val aDive = module.getComputedDiveAtIndex(i)

            val diveRow =
                makeOneConsecutiveDiveRowWithDive(aDive, i)
            divesList.addView(diveRow)
        }
    }
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        // Unregisters so the module stops calling update on a dismissed dialog.
        module.deleteObserver(this)
    }
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = activity?.let {
            val builder = AlertDialog.Builder(it)
            // Created before buildConsecutiveDives runs, because that call fills this lateinit
            // list.
            divesList =
                LinearLayout(it)
            val layoutParameters =
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            divesList.layoutParams = layoutParameters
            divesList.orientation = LinearLayout.VERTICAL
            val title = Localize.get("PREVIOUS_DIVES")
            buildConsecutiveDives()
            builder
                .setView(divesList)
                .setPositiveButton(
                    Localize.get("OK"),
                    { dialog, id -> module.requestRecomputeAndDisplay() })
                .setTitle(title)
            builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
        // Registering only after the list exists means update never runs against an uninitialized
        // divesList.
        module.addObserver(this)
        return dialog
    }
}
