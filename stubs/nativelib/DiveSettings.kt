/*
 * Part of the stand-in for the native library "Diveplanner": reads the callers' settings.
 * Settings holds Computation_parameters (the shape ComputationParameters writes: the diver's and
 * the advanced parameters of the user's unit system, the previous dives); DiveSetup holds one dive
 * (the shape DiveParameters writes: instructions, gases, conditions, contingency offsets). All
 * values are SI: m, mbar, bar, m/s, s, l/s, l, kg.
 */
package nativelib

import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/** The SI value of a unit representation {"value", "type"}. */
fun si(anObject: JSONObject, aKey: String): Double = anObject.getJSONObject(aKey).getDouble("value")

/** A unit representation {"value", "type"} as the app's Serializable.encodeUnit writes it. */
fun unit(aValue: Double, aType: String): JSONObject = JSONObject().put("value", aValue).put("type", aType)

class Settings(aComputation: JSONObject)
{
    private val diver = aComputation.getJSONObject("Diver_parameters")
    private val advanced = aComputation.getJSONObject("Advanced_parameters")
    val isImperial = diver.getString("Units_mode") == "Imperial"
    private val diverUnits = diver.getJSONObject(if (isImperial) "Parameters_I" else "Parameters_M")
    private val rates = advanced.getJSONObject(if (isImperial) "Parameters_I" else "Parameters_M")

    /** Metres per displayed length unit, and its label. */
    val lengthFactor = if (isImperial) Informations.kFoot else 1.0
    val lengthLabel = if (isImperial) "ft" else "m"
    val stopStep = if (isImperial) 10.0 * Informations.kFoot else 3.0
    val safetyStopDepth = if (isImperial) 15.0 * Informations.kFoot else 5.0

    val gfLow = diver.getDouble("GF_low")
    val gfHigh = diver.getDouble("GF_hi")
    val heliumPenalty = !diver.optBoolean("Disable_Helium_Penalty")
    val lastStop = si(diverUnits, "Decompression_last_stop_depth")
    val sacWork = si(diverUnits, "Surface_air_consumption_work_phase")
    val sacDeco = si(diverUnits, "Surface_air_consumption_deco_phase")
    val sacBailoutWork = si(diverUnits, "Surface_air_consumption_bailout_phase")
    val sacBailoutDeco = si(diverUnits, "Surface_air_consumption_bailout_deco_phase")
    val o2MetabolicRate = si(diverUnits, "O2_metabolic_rate")

    val model = advanced.getString("Decompression_model")
    val vapour = when (advanced.getString("WaterVapor_model"))
    {
        "Water_vapor_Schneider" -> 0.0493
        "Water_vapor_US_Navy" -> 0.0567
        "Water_vapor_Buhlmann" -> 0.0627
        else -> 0.0
    }
    val emergencyFactor = advanced.optDouble("Surface_air_consumption_factor_emergency", 1.0)
    val ppo2Work = advanced.getDouble("PPO2Max_work_phase")
    val ppo2Deco = advanced.getDouble("PPO2Max_deco_phase")
    val setPointDescent = advanced.optDouble("SetPointCCRFirstDescent", 0.7)
    val setPointBottom = advanced.optDouble("SetPointCCRBottom", 1.3)
    val setPointDeco = advanced.optDouble("SetPointCCRDeco", 1.3)

    // Ascent rates are stored negative; all rates here are positive speeds.
    val descentRate = abs(si(rates, "Descent_rate"))
    val ascentRate = abs(si(rates, "Ascent_rate"))
    val ascentRateStops = abs(si(rates, "Ascent_rate_between_deco_stops"))
    val ascentRateLast = abs(si(rates, "Ascent_rate_last_stop_to_surface"))

    /** The previous dives; like ComputationParameters, those with fewer than three instructions are dropped. */
    val dives: List<JSONObject> = (aComputation.optJSONArray("Dives") ?: JSONArray()).let { theDives ->
        (0 until theDives.length()).map { theDives.getJSONObject(it) }.filter { it.getJSONArray("Instructions").length() >= 3 }
    }
}

/** Instruction_type "Level", "Gas_switch" or "Surface"; a null gas is AUTO. */
class Instruction(val type: String, val depth: Double, val duration: Double, val gas: Blend?)

class DiveSetup(aSettings: Settings, aDive: JSONObject)
{
    val isCCR = aDive.getString("Dive_mode") == "Closed_Circuit_Rebreather"
    private val waterDensity = when (aDive.getString("Water_type")) { "Salt_1030" -> 1030.0; "Fresh" -> 1000.0; else -> 1025.0 }
    val environment = Environment(si(aDive, "Pressure_at_sea_level"), si(aDive, "Surface_altitude"), waterDensity, aSettings.vapour)
    val gases = blends(aDive, "Gas_blends_available").ifEmpty { listOf(Blend.air) }
    val diluent = blends(aDive, "Gas_blends_available_diluent").firstOrNull() ?: Blend.air
    val instructions = aDive.getJSONArray("Instructions").let { theList ->
        (0 until theList.length()).map { theList.getJSONObject(it) }.map {
            Instruction(it.getString("Instruction_type"), it.optJSONObject("Depth")?.getDouble("value") ?: 0.0,
                it.optJSONObject("Duration")?.getDouble("value") ?: 0.0, if (it.has("GasBlend")) Blend.named(it.getString("GasBlend")) else null)
        }
    }
    val contingencyDepth = si(aDive, "Contingency_depth")
    val contingencyTime = si(aDive, "Contingency_time")
    val contingencyGF100 = aDive.optBoolean("Contingency_GF100")
    val surfaceInterval = si(aDive, "Surface_interval_duration")

    val usesHelium: Boolean
        get() = gases.any { it.he > 0.0 } || instructions.any { (it.gas?.he ?: 0.0) > 0.0 } || (isCCR && diluent.he > 0.0)

    /** The instructions with the deepest level aDepth deeper and aDuration longer (contingency plans). */
    fun instructionsWithOffsets(aDepth: Double, aDuration: Double): List<Instruction>
    {
        val theDeepest = instructions.filter { it.type == "Level" }.maxByOrNull { it.depth }
        return instructions.map {
            if (it === theDeepest) Instruction(it.type, it.depth + aDepth, it.duration + aDuration, it.gas) else it
        }
    }

    private fun blends(aDive: JSONObject, aKey: String): List<Blend>
    {
        val theList = aDive.optJSONArray(aKey) ?: JSONArray()
        return (0 until theList.length()).map { Blend.from(theList.getJSONObject(it)) }
    }
}
