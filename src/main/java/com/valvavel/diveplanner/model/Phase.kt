/*
 * Represents one segment of a computed dive plan: its type, timing, depth range, equivalent
 * depths, oxygen exposure and the gas volume it needs. Only decoding from JSON appears here.
 * runtime adds duration to startTime, so a phase starting at 600 with duration 120 ends at 720.
 */
package com.valvavel.diveplanner.model

import com.valvavel.diveplanner.Serializable
import org.json.JSONObject

class Phase : Serializable()
{
    /**
     * This is a val; decoding fills it in place from "Gas_blend_and_volume".
     */
    val gasForPhase = RequiredGasVolume()

    var type = DIVE_PHASE.Level

    var startTime : Double = 0.0

    var duration : Double = 0.0

    var lastStopTime : Double = 0.0

    var startDepth : Double = 0.0

    var endDepth : Double = 0.0

    var equivalentAirDepth : Double = 0.0

    var equivalentNarcosisDepth : Double = 0.0

    var surfacePressure : Double = 1013.25

    var maxPPO2 : Double = 0.0

    var cns : Double = 0.0

    var otu : Double = 0.0

    var hasGasSwitch : Boolean = false

    val phaseTypeName : String
        get() { return PhaseNames.names[type.value] }

    val runtime : Double
        get()
        {
            return startTime+duration
        }

    val gasVolumeRequired : Double
        get()
        {
            return gasForPhase.volumeRequired
        }

    override fun fromRepresentation(aRepresentation: JSONObject)
    {
        // The type index is decoded before the base class runs but only assigned at the end.
        // DIVE_PHASE.values() must be ordered like PhaseNames.names.
        val phaseType = decodeEnum(aRepresentation, "Type", PhaseNames.names)

        super.fromRepresentation(aRepresentation)

        // With org.json, getJSONObject and getDouble throw when the key is missing, so these keys
        // are required. Only Has_gas_switch is optional and defaults to false.
        val gasObject = aRepresentation.getJSONObject("Gas_blend_and_volume")
        gasForPhase.fromRepresentation(gasObject)

        startTime = decodeUnit(aRepresentation, "Start_time")
        duration = decodeUnit(aRepresentation, "Duration")
        lastStopTime = decodeUnit(aRepresentation, "Last_stop_time")
        startDepth = decodeUnit(aRepresentation, "Start_depth")
        endDepth = decodeUnit(aRepresentation, "End_depth")
        equivalentAirDepth = decodeUnit(aRepresentation, "EAD")
        equivalentNarcosisDepth= decodeUnit(aRepresentation, "END")
        // These four values are plain numbers, not unit-encoded like the fields above them.
        surfacePressure = aRepresentation.getDouble("Surface_pressure")
        maxPPO2 = aRepresentation.getDouble("PPO2_max")
        cns = aRepresentation.getDouble("CNS")
        otu = aRepresentation.getDouble("OTU")
        type = DIVE_PHASE.values()[phaseType]
        hasGasSwitch = aRepresentation.optBoolean("Has_gas_switch")
    }
}
