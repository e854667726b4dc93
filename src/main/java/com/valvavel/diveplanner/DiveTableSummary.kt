/*
 * Shows a dialog summarizing one computed dive held as JSON: total time, decompression stops,
 * oxygen exposure and remarks, each block appended in that order to one vertical layout. The dive
 * and the module are kept in the fragment arguments and read lazily, so a re-created dialog
 * rebuilds the same content. When a module is present, a neutral button turns the dive into a
 * single level segment and adds it to that module's history.
 */
package com.valvavel.diveplanner

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.valvavel.diveplanner.dummy.Modules
import com.valvavel.diveplanner.model.DIVE_INSTRUCTION
import com.valvavel.diveplanner.model.DiveInstruction
import com.valvavel.diveplanner.model.DiveParameters
import com.valvavel.diveplanner.utility.LayoutUtilities
import com.valvavel.diveplanner.utility.Localize
import org.json.JSONObject
import kotlin.math.roundToInt

/**
 * The empty constructor lets Android re-create the fragment; the summary itself is built only from
 * the arguments.
 */
class DiveTableSummary() : DialogFragment() {
    // Kept in the arguments, which Android hands back when it re-creates the dialog.
    constructor( aDive: JSONObject, aModule: ModuleAdapterAbstract? ) : this() {
        arguments = Modules.argumentsFor( aModule ).apply { putString( "dive", aDive.toString() ) }
    }
    /**
     * Parsed on first use; throws if the arguments or their "dive" string are missing.
     */
    val dive by lazy { JSONObject( requireArguments().getString( "dive" )!! ) }
    val module by lazy { Modules.moduleFor( arguments ) }
    val depth = Units.createDepth( 0.0 )
    private fun makeTitle() : String {
        return dive.getString( "title" );
    }

    @SuppressLint("InflateParams")
    fun addTitle( aString: String, aLayout: LinearLayout ) {
        val layoutInflater = requireActivity().layoutInflater
        val titleWithSeparatorView = layoutInflater.inflate(R.layout.summary_title_with_separator, null ) as LinearLayout
        val titleLabel = titleWithSeparatorView.findViewById<TextView>( R.id.title_with_separator )

        titleLabel.setText( Localize.get( aString ), TextView.BufferType.NORMAL )
        aLayout.addView( titleWithSeparatorView )
    }

    private fun addRemark( aString: String, aLayout: LinearLayout ) {
        val textView = TextView( context )
        val text = Localize.get( aString )

        textView.text = text;
        aLayout.addView( textView )
    }

    @SuppressLint("InflateParams")
    private fun addTitleValue(aTitle: String, aValue: String, aLayout: LinearLayout ) {
        val layoutInflater = requireActivity().layoutInflater
        // Inflated against the target layout without attaching, so its layout parameters are kept,
        // then added explicitly.
        val entryView = layoutInflater.inflate( R.layout.summary_oxygen_values, aLayout, false ) as LinearLayout
        val titleView = entryView.findViewById( R.id.row_label ) as TextView
        val valueView = entryView.findViewById( R.id.row_value ) as TextView

        titleView.text = Localize.get( aTitle )
        valueView.text = aValue
        aLayout.addView( entryView )
    }

    private fun assignText(aLayout: LinearLayout, anID: Int, aText: String ) {
        // The layout must contain a TextView with this ID, otherwise setting its text fails.
        val textView = aLayout.findViewById<TextView>( anID )

        textView.text = aText
    }

    @SuppressLint("InflateParams")
    fun addDecompressionStops( aLayout: LinearLayout ) {
        addTitle("DECOMPRESSIONSTOPS", aLayout )
        val decoStops = dive.getJSONArray( "decompression_stops" )

        // An empty stop list shows remarks instead of a table, and the safety-stop flag is only
        // checked in this case.
        if( decoStops.length() == 0 ) {
            addRemark("NODECOREQUIRED", aLayout )
            if( dive.getBoolean( "advise_safety_stop" ) ) {
                addRemark("SAFETYSTOPRECOMMENDED", aLayout)
            }
        }
        else {
            val layoutInflater = requireActivity().layoutInflater
            val layout = layoutInflater.inflate(R.layout.summary_stops_titles, null) as LinearLayout

            LayoutUtilities.affectText( "DEPTH", layout, R.id.depth_title)
            LayoutUtilities.affectText( "DURATION", layout, R.id.duration_title)
            LayoutUtilities.affectText( "GAS", layout, R.id.gas_title)
            aLayout.addView( layout )

            for( stopIndex in 0 until decoStops.length() ) {
                // Each entry must be a JSON object with depth, duration and gas; a missing key
                // throws.
                val decoStop = decoStops.get( stopIndex ) as JSONObject
                val stopLayout = layoutInflater.inflate(R.layout.summary_stops_values, null) as LinearLayout
                val depth = decoStop.getDouble( "depth" )
                val duration = decoStop.getDouble( "duration" )
                val gas = decoStop.getString( "gas" )
                var depthText: String
                // Rounds to whole units, so 2.6 becomes "3".
                val durationText = String.format( "%.0f", duration )

                // Depths with a fractional part over 0.05 keep one decimal. For example, 4.5 shows
                // "4.5" and 6.03 shows "6", while 6.98 passes the test and shows "7.0".
                if( ( depth % 1.0) > 0.05 ) { // Detect fractional part of digit
                    depthText = String.format("%.1f", depth)
                }
                else {
                    depthText = String.format("%.0f", depth)
                }

                assignText( stopLayout, R.id.depth_value, depthText )
                assignText( stopLayout, R.id.duration_value, durationText )
                assignText( stopLayout, R.id.gas_value, Localize.get( gas ) )
                aLayout.addView( stopLayout )
            }
        }
    }

    private fun addOxygenExposure( aLayout: LinearLayout ) {
        addTitle("OXYGENEXPOSURE", aLayout)
        val ppo2Max = String.format("%.2f", dive.getDouble( "PPO2_max" ) );
        addTitleValue("PPO2MAX", ppo2Max, aLayout)
        // CNS is stored as a fraction and shown as a percentage, so 0.123 becomes "12.3".
        val cnsPercentage = String.format("%.1f", dive.getDouble( "CNS" ) * 100 );
        addTitleValue( "CNS (%)", cnsPercentage, aLayout )
        val otu = String.format("%.1f", dive.getDouble( "OTU" ) );
        addTitleValue("OTU", otu, aLayout)
    }

    private fun addRemarks(aLayout: LinearLayout) {
        if( dive.has( "warning" ) ) {
            val warning = dive.getString("warning")
            val warningStrings = warning.split("\n")

            // A warning of one character or less shows nothing; otherwise each non-empty line
            // becomes a localized row with an empty value.
            if( warning.length > 1 && warningStrings.isNotEmpty() ) {
                addTitle("REMARKS", aLayout )

                for( warningLine in warningStrings ) {
                    if( warningLine.isNotEmpty() ) {
                        addTitleValue(warningLine, "", aLayout)
                    }
                }
            }
        }
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Stays null only when the fragment has no activity, which ends in the exception below.
        var result: AlertDialog? = null

        activity?.let {
            val builder = AlertDialog.Builder( it )
            var layoutInflater = requireActivity().layoutInflater
            val rootView = layoutInflater.inflate( R.layout.divetable_dive_summary, null ) as LinearLayout
            val summaryLayout = rootView.findViewById<LinearLayout>( R.id.dive_summary_layout )
            val summaryTitle = makeTitle()

            LayoutUtilities.affectText( "TOTALTIME", summaryLayout, R.id.total_time_label )
            LayoutUtilities.affectText("TOTALDURATIONLABEL", summaryLayout, R.id.total_time_remark )

            run {
                // roundToInt rounds ties upward, so 42.5 gives 43, and it throws on NaN.
                val totalTime = dive.getDouble("total_duration").roundToInt()
                val totalTimeString = String.format( "%d min", totalTime )
                assignText( summaryLayout, R.id.total_time_value, totalTimeString )
            }

            addDecompressionStops( summaryLayout )
            addOxygenExposure( summaryLayout )
            addRemarks( summaryLayout )
            // OK has an empty handler, so the button only dismisses the dialog.
            builder.setView( rootView ).setPositiveButton( Localize.get( "OK" ) ) {
                    _: DialogInterface, _: Int -> }.setTitle( summaryTitle )
            val module = module
            if( module != null ) {
                builder.setNeutralButton(Localize.get( "ADD_TO_HISTORY" ) ) { _, _ ->
                    var duration = dive.getDouble("duration")
                    var diveDepth = dive.getDouble("depth")
                    var parameters = DiveParameters()

                    // The stored depth is in the displayed unit; convert it to SI
                    val depthUnit = Units.createDepth(0.0)
                    var diveInstruction = DiveInstruction()
                    depthUnit.setDisplayedUnit(diveDepth, Units.currentUnitMode)
                    // The JSON duration is multiplied by 60, so 30 becomes 1800, and the depth is
                    // passed as its SI value.
                    diveInstruction.setTypeAndDuration(DIVE_INSTRUCTION.DI_LEVEL, depthUnit.valueInSI, duration * 60 )
                    // Starts from the module's current parameters, then replaces their whole
                    // instruction list.
                    parameters.fromRepresentation(module.diveParameters.asRepresentation())
                    var diveInstructions = parameters.diveInstructions
                    diveInstructions.clear()
                    // The list ends with exactly three entries: a default instruction, the level
                    // segment, and another default instruction.
                    diveInstructions.add(DiveInstruction())
                    diveInstructions.add(diveInstruction)
                    diveInstructions.add(DiveInstruction())
                    // The dive is added to the history before the module is asked to recompute and
                    // redraw.
                    module.addDiveToHistory( parameters )
                    module.requestRecomputeAndDisplay()
                }
            }
            result = builder.create()
        }

        if( result != null ) {
            return result
        }
        else {
            // Reached when onCreateDialog runs while the fragment is not attached to an activity.
            throw IllegalStateException("Activity cannot be null")
        }
    }
}
