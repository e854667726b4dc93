/*
 * Holds a gas requirement read from JSON: the base class decodes its own fields first, then the
 * nested "Gas_blend" object fills the blend and decodeUnit reads the required volume and mass.
 */
package com.valvavel.diveplanner.model

import com.valvavel.diveplanner.Serializable

import org.json.JSONObject

class RequiredGasVolume: Serializable() {
    var volumeRequired:Double = 0.0
    var massRequired:Double = 0.0
    val gasBlend = GasBlend()

    override fun fromRepresentation(aRepresentation:JSONObject) {
        super.fromRepresentation(aRepresentation)

        gasBlend.fromRepresentation(aRepresentation.getJSONObject("Gas_blend"))

        volumeRequired = decodeUnit(aRepresentation, "Volume_required")
        massRequired = decodeUnit(aRepresentation, "Mass_of_gas_required")
    }
}
