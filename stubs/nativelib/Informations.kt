/*
 * Part of the stand-in for the native library "Diveplanner": the api "informations". The engine's
 * version, the unit factors (SI = displayed * factor), the templates of the dive parameters and of
 * the computation parameters in the shapes DiveParameters and ComputationParameters read, and the
 * standard gas blends.
 */
package nativelib

import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the JSON answer of the "informations" api: the engine version, a metric and an imperial
 * factor and label for each quantity, templates for the dive and computation parameters, and
 * twelve standard gas blends. make() assembles these from private builders that each return a new
 * JSONObject, so calls share no state. The computation template gives each diver value and each
 * rate twice, once per unit system, multiplied by that system's factor from unitsDescription, with
 * the ascent rates negative.
 */
object Informations
{
    const val VERSION = "1.0.0.1"

    const val kCubicFoot = 28.316846592
    const val kFoot = 0.3048

    fun make(): JSONObject
    {
        val theGases = JSONArray()
        for (theName in listOf("AIR", "Nitrox 32", "Nitrox 36", "Nitrox 40", "Nitrox 50", "Nitrox 80", "OXYGEN",
            "Trimix 21/35", "Trimix 18/45", "Trimix 15/55", "Trimix 12/65", "Trimix 10/70"))
        {
            theGases.put(Blend.named(theName).asRepresentation())
        }
        return JSONObject().put("version", VERSION).put("units_description", unitsDescription())
            .put("dive_parameters_template", diveTemplate()).put("computation_parameters_template", computationTemplate())
            .put("standard_gas_blends", theGases)
    }

    private fun unitsDescription(): JSONObject
    {
        val theUnits = JSONObject()
        fun add(aType: String, aMetricFactor: Double, aMetric: String, anImperialFactor: Double, anImperial: String)
        {
            theUnits.put(aType + "_M", JSONObject().put("factor", aMetricFactor).put("unit", aMetric))
            theUnits.put(aType + "_I", JSONObject().put("factor", anImperialFactor).put("unit", anImperial))
        }
        add("distance", 1.0, "m", kFoot, "ft")
        add("pressure", 1.0, "mbar", 33.8639, "inHg")
        add("setpoint", 1.0, "bar", 1.0, "bar")
        add("speed", 1.0 / 60.0, "m/min", kFoot / 60.0, "ft/min")
        add("time", 60.0, "min", 60.0, "min")
        add("volume_flow", 1.0 / 60.0, "l/min", kCubicFoot / 60.0, "cuft/min")
        add("metabolic_rate", 1.0 / 60.0, "l/min", kCubicFoot / 60.0, "cuft/min")
        add("volume", 1.0, "l", kCubicFoot, "cuft")
        add("weight", 1.0, "kg", 0.45359237, "lb")
        return theUnits
    }

    private fun instruction(aType: String, aDepth: Double, aDuration: Double): JSONObject
    {
        return JSONObject().put("Instruction_type", aType).put("Depth", unit(aDepth, "distance")).put("Duration", unit(aDuration, "time"))
    }

    /** One open-circuit air dive, 18 m for 25 min with the gas on AUTO: no decompression at the template's gradient factors. */
    private fun diveTemplate(): JSONObject
    {
        return JSONObject().put("Water_type", "Salt").put("Dive_mode", "Open_Circuit")
            .put("Instructions", JSONArray().put(instruction("Surface", 0.0, 0.0)).put(instruction("Level", 18.0, 1500.0)).put(instruction("Surface", 0.0, 0.0)))
            .put("Gas_blends_available_diluent", JSONArray().put(Blend.air.asRepresentation()))
            .put("Gas_blends_available", JSONArray().put(Blend.air.asRepresentation()))
            .put("Surface_altitude", unit(0.0, "distance")).put("Pressure_at_sea_level", unit(1013.25, "pressure"))
            .put("Contingency_depth", unit(3.0, "distance")).put("Contingency_time", unit(180.0, "time"))
            .put("Contingency_GF100", false).put("Surface_interval_duration", unit(3600.0, "time"))
    }

    private fun computationTemplate(): JSONObject
    {
        // Each unit system keeps its own values, on the steps of its bounds in Units.kt: the last
        // stop in metres, the others in the displayed unit times aFactor.
        fun diver(aLastStop: Double, aWork: Double, aDeco: Double, aBailout: Double, aBailoutDeco: Double, aMetabolic: Double, aFactor: Double): JSONObject
        {
            return JSONObject().put("Decompression_last_stop_depth", unit(aLastStop, "distance"))
                .put("Surface_air_consumption_work_phase", unit(aWork * aFactor, "volume_flow"))
                .put("Surface_air_consumption_deco_phase", unit(aDeco * aFactor, "volume_flow"))
                .put("Surface_air_consumption_bailout_phase", unit(aBailout * aFactor, "volume_flow"))
                .put("Surface_air_consumption_bailout_deco_phase", unit(aBailoutDeco * aFactor, "volume_flow"))
                .put("O2_metabolic_rate", unit(aMetabolic * aFactor, "metabolic_rate"))
        }
        fun rates(aDescent: Double, anAscent: Double, aBetweenStops: Double, aLast: Double, aFactor: Double): JSONObject
        {
            return JSONObject().put("Descent_rate", unit(aDescent * aFactor, "speed")).put("Ascent_rate", unit(-anAscent * aFactor, "speed"))
                .put("Ascent_rate_between_deco_stops", unit(-aBetweenStops * aFactor, "speed"))
                .put("Ascent_rate_last_stop_to_surface", unit(-aLast * aFactor, "speed"))
        }
        val theDiver = JSONObject().put("GF_low", 0.35).put("GF_hi", 0.75).put("Disable_Helium_Penalty", false).put("Units_mode", "Metric")
            .put("Parameters_M", diver(3.0, 20.0, 15.0, 30.0, 25.0, 1.0, 1.0 / 60.0))
            .put("Parameters_I", diver(10.0 * kFoot, 0.7, 0.55, 1.05, 0.9, 0.035, kCubicFoot / 60.0))
        val theAdvanced = JSONObject().put("Surface_air_consumption_factor_emergency", 1.0).put("Decompression_model", "DM_ZH16_C")
            .put("WaterVapor_model", "Water_vapor_Buhlmann").put("PPO2Max_work_phase", 1.35).put("PPO2Max_deco_phase", 1.55)
            .put("SetPointCCRFirstDescent", 0.7).put("SetPointCCRBottom", 1.3).put("SetPointCCRDeco", 1.3)
            .put("Parameters_M", rates(20.0, 10.0, 3.0, 3.0, 1.0 / 60.0))
            .put("Parameters_I", rates(60.0, 30.0, 9.0, 9.0, kFoot / 60.0))
        return JSONObject().put("Dives", JSONArray()).put("Diver_parameters", theDiver).put("Advanced_parameters", theAdvanced)
    }
}
