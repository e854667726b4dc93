/*
 * Holds the planner's settings (the dive list, gradient factors, gas and PPO2 limits, CCR set
 * points and per-unit-set rates) and converts them to and from a JSONObject. fromRepresentation
 * lets the base class read its part first. It then has initValues fill each per-unit array with
 * defaults, and three decoders overwrite the metric and imperial entries from "Dives",
 * "Diver_parameters" and "Advanced_parameters". asRepresentation mirrors this with three encoders
 * that write the same keys, so a written object can be read back. Per-unit values sit in arrays
 * indexed by UNIT_SET.value, and keyToUnit builds the names of the per-unit sub-objects.
 */
package com.valvavel.diveplanner.model

import com.valvavel.diveplanner.CompositeUnit
import com.valvavel.diveplanner.Serializable
import com.valvavel.diveplanner.UNIT_SET
import com.valvavel.diveplanner.Units
import org.json.JSONObject

class ComputationParameters : Serializable() {
    /**
     * Only dives with at least three instructions end up here, whether added through addDive or
     * decoded from JSON.
     */
    private var dives = ArrayList<DiveParameters>()

    /**
     * Saved under "Disable_Helium_Penalty"; a missing key decodes as false through optBoolean.
     */
    var disableHeliumPenalty = false


    /* ADVANCED PARAMETERS */

    // Models used for decompression and water vapor pressure
    private var decompressionModel = DECOMPRESION_MODEL.DM_ZH16_C;
    /**
     * Both models are written to JSON as names taken from decompressionModelsStrings and
     * waterVaporStrings at the enum's value, and read back by looking that name up again.
     */
    private var waterVaporModel = WATER_VAPOR.WV_NONE;

    // Gradient factors (low / high)
    var gfLow = 0.35
    /**
     * Assigning these directly bypasses the 0.2 to 1.0 clamping of setGradientFactors, and
     * decodeDiverParameters assigns them this way.
     */
    var gfHi = 0.75

    // Maximum PPO2 during the work and deco phases
    private var workPhaseMaxPPO2 = 1.35; 	// 1.35
    private var decoPhaseMaxPPO2	= 1.55;	// 1.55

    // Factor for SAC during emergency phase
    private var sacRateEmergencyFactor = 1.0;

    /* DIVER PARAMETERS */
    var units = UNIT_SET.METRIC

    // One entry per unit set
    var sacRateLitersPerSecondWorkPhase = arrayOf<CompositeUnit>()
    var sacRateLitersPerSecondDecoPhase = arrayOf<CompositeUnit>()
    var sacRateLitersPerSecondWorkPhaseBailoutCCR = arrayOf<CompositeUnit>()
    var sacRateLitersPerSecondDecoPhaseBailoutCCR = arrayOf<CompositeUnit>()
    var o2MetabolicRate = arrayOf<CompositeUnit>()
    var finalStopDepth = arrayOf<CompositeUnit>()
    private var decoLevelSteps = arrayOf<CompositeUnit>()

    // CCR set points
    var setPointCCRFirstDescent = Units.createSetPoint(0.7)
    var setPointCCRBottom = Units.createSetPoint(1.3)
    var setPointCCRDeco = Units.createSetPoint(1.3)

    // Dive profile rates, one entry per unit set
    var descentRate = arrayOf<CompositeUnit>()
    /**
     * Ascent defaults, here and in the two arrays below, are negative speeds, while descentRate
     * starts positive (see initValues).
     */
    var ascentRate = arrayOf<CompositeUnit>()
    var ascentRateDecoStops = arrayOf<CompositeUnit>()
    var ascentRateLastStopToSfc = arrayOf<CompositeUnit>()

    /**
     * A dive with fewer than three instructions is only reported on the console, not thrown, so
     * the caller gets no error; the same object can be added more than once.
     */
    fun addDive(aDive: DiveParameters) {
        if (aDive.diveInstructions.size < 3) {
            println("Attempt to add an invalid dive to history")
        } else {
            dives.add(aDive)
        }
    }

    fun getNumberOfDives(): Int {
        return dives.size
    }

    /**
     * Later dives shift down by one; an index outside 0 until getNumberOfDives() throws
     * IndexOutOfBoundsException.
     */
    fun removeDiveAtIndex(anIndex: Int) {
        dives.removeAt(anIndex)
    }

    fun removeAllDives() {
        dives.clear()
    }

    /**
     * Returns the held object itself, so edits to it change the stored dive.
     */
    fun getDiveAtIndex(anIndex: Int): DiveParameters {
        return dives.get(anIndex)
    }

    /**
     * Fills every per-unit array with defaults. Until this runs the arrays are empty, so indexing
     * them, as the decoders and encoders do, throws; fromRepresentation calls it before decoding.
     */
    private fun initValues() {
        // One pass per unit-set value below UNIT_SET_MAX.value, so entry i of each array belongs
        // to the unit set whose value is i.
        for (index in 0..UNIT_SET.UNIT_SET_MAX.value-1) {
            // += builds a new array one element longer, so entries are appended after whatever the
            // array already holds.
            sacRateLitersPerSecondWorkPhase += Units.createVolumeFlow(0.333)
            sacRateLitersPerSecondDecoPhase += Units.createVolumeFlow(0.333)
            sacRateLitersPerSecondWorkPhaseBailoutCCR += Units.createVolumeFlow(0.667)
            sacRateLitersPerSecondDecoPhaseBailoutCCR += Units.createVolumeFlow(0.667)
            o2MetabolicRate += Units.createMetabolicRate(0.016)

            // Metric last stops go by 0.5 m (LastStopSelector), so 4.5 m shows as such.
            finalStopDepth += Units.createDepth(3.0).also { it.getUnitBounds(UNIT_SET.METRIC).step = 0.5 }

            descentRate += Units.createVerticalSpeed(0.1666, true)
            ascentRate += Units.createVerticalSpeed(-0.1666, false)
            ascentRateDecoStops += Units.createVerticalSpeed(-0.1666, false)
            ascentRateLastStopToSfc += Units.createVerticalSpeed(-0.1666, false)

            decoLevelSteps += Units.createDepth(3.0)
        }
    }

    // Controls the gradients factors between 0.2 and 1.0
    fun setGradientFactors(inGFLow: Double, inGFHigh: Double) {
        // Locals shadow the properties, so the properties change only at the two assignments at
        // the end.
        var gfLow = inGFLow
        var gfHi = inGFHigh

        if (gfLow < 0.2)
            gfLow = 0.2

        if (gfLow > 1.0)
            gfLow = 1.0

        if (gfHi < 0.2)
            gfHi = 0.2

        if (gfHi > 1.0)
            gfHi = 1.0

        // Runs after both clamps, so gfLow never ends above gfHi: (0.9, 0.5) stores 0.5 and 0.5.
        if (gfLow > gfHi)
            gfLow = gfHi

        this.gfLow = gfLow
        this.gfHi = gfHi
    }

    /**
     * initValues must come before the decoders because they write into existing array entries by
     * index. Any missing required key stops decoding part-way with a JSONException.
     */
    override fun fromRepresentation(aRepresentation: JSONObject) {
        super.fromRepresentation(aRepresentation)
        initValues()
        decodeDiveParameters(aRepresentation)
        decodeDiverParameters(aRepresentation)
        decodeAdvancedParameters(aRepresentation)
    }

    /**
     * The base class builds the object, and the three encoders add "Dives", "Diver_parameters" and
     * "Advanced_parameters" to it.
     */
    override fun asRepresentation() : JSONObject {
        val anObject = super.asRepresentation()
        encodeDiveParameters(anObject)
        encodeDiverParameters(anObject)
        encodeAdvancedParameters(anObject)
        return anObject
    }

    /**
     * A name's position here is what encoding looks up by enum value and what decoding passes to
     * values(), so the order must match the enums.
     */
    private val decompressionModelsStrings = arrayOf("DM_ZH16_C", "DM_ZH16_B", "DM_ZH16_A")
    private val waterVaporStrings = arrayOf("No_water_vapor","Water_vapor_Schneider","Water_vapor_US_Navy","Water_vapor_Buhlmann")

    private fun decodeDiveParameters(aRepresentation: JSONObject) {
        // The base decodeArray is given the fully qualified class name for the elements; the
        // result is cast unchecked to a list of DiveParameters.
        dives = decodeArray(aRepresentation, "Dives", "com.valvavel.diveplanner.model.DiveParameters") as ArrayList<DiveParameters>
        // Drop dives with too few instructions
        var index = 0
        while (index < dives.size) {
            val aDive = dives.get(index)
            if (aDive.diveInstructions.size < 3) {
                dives.removeAt(index)
                // Undoes the increment below so the dive that shifted into this slot is checked
                // too. Sizes [2, 5, 1] give: remove at 0, index goes -1 then 0, keep the 5, then
                // remove the 1.
                index--
            }
            index++
        }
    }

    private fun decodeDiverParameters(aRepresentation: JSONObject) {
        // getJSONObject and getDouble throw JSONException when a key is absent, so these fields
        // are required.
        val diverParams : JSONObject = aRepresentation.getJSONObject("Diver_parameters")
        var currentUnit = UNIT_SET.METRIC
        var params = diverParams.getJSONObject(keyToUnit("Parameters", currentUnit))
        // Stored as read, without setGradientFactors' clamping.
        gfLow = diverParams.getDouble("GF_low")
        gfHi = diverParams.getDouble("GF_hi")
        disableHeliumPenalty = diverParams.optBoolean("Disable_Helium_Penalty")
        sacRateLitersPerSecondWorkPhase[currentUnit.value].valueInSI = decodeUnit(params, "Surface_air_consumption_work_phase")
        sacRateLitersPerSecondDecoPhase[currentUnit.value].valueInSI = decodeUnit(params, "Surface_air_consumption_deco_phase")
        sacRateLitersPerSecondWorkPhaseBailoutCCR[currentUnit.value].valueInSI = decodeUnit(params, "Surface_air_consumption_bailout_phase")
        sacRateLitersPerSecondDecoPhaseBailoutCCR[currentUnit.value].valueInSI = decodeUnit(params, "Surface_air_consumption_bailout_deco_phase")
        o2MetabolicRate[currentUnit.value].valueInSI = decodeUnit(params, "O2_metabolic_rate")
        // Only valueInSI is replaced, so the 0.5 step set on the metric bounds in initValues
        // survives decoding.
        finalStopDepth[currentUnit.value].valueInSI = decodeUnit(params, "Decompression_last_stop_depth")

        currentUnit = UNIT_SET.IMPERIAL
        params = diverParams.getJSONObject(keyToUnit("Parameters", currentUnit))
        sacRateLitersPerSecondWorkPhase[currentUnit.value].valueInSI = decodeUnit(params, "Surface_air_consumption_work_phase")
        sacRateLitersPerSecondDecoPhase[currentUnit.value].valueInSI = decodeUnit(params, "Surface_air_consumption_deco_phase")
        sacRateLitersPerSecondWorkPhaseBailoutCCR[currentUnit.value].valueInSI = decodeUnit(params, "Surface_air_consumption_bailout_phase")
        sacRateLitersPerSecondDecoPhaseBailoutCCR[currentUnit.value].valueInSI = decodeUnit(params, "Surface_air_consumption_bailout_deco_phase")
        o2MetabolicRate[currentUnit.value].valueInSI = decodeUnit(params, "O2_metabolic_rate")
        finalStopDepth[currentUnit.value].valueInSI = decodeUnit(params, "Decompression_last_stop_depth")
        // The unit set is decoded from the same object that Units.encodeUnit writes it into in
        // encodeDiverParameters.
        units = Units.decodeUnit(diverParams)
    }

    private fun decodeAdvancedParameters(aRepresentation: JSONObject) {
        val advancedParams : JSONObject = aRepresentation.getJSONObject("Advanced_parameters")
        val decompressionModelString = advancedParams.getString("Decompression_model")
        val waterVaporString = advancedParams.getString("WaterVapor_model")
        // indexOf returns -1 for an unknown name, and indexing values() with -1 then throws
        // ArrayIndexOutOfBoundsException.
        val decompressionModelIndex = decompressionModelsStrings.indexOf(decompressionModelString)
        val waterVaporIndex = waterVaporStrings.indexOf(waterVaporString)

        var currentUnit = UNIT_SET.METRIC
        var params = advancedParams.getJSONObject(keyToUnit("Parameters", currentUnit))
        sacRateEmergencyFactor = advancedParams.getDouble("Surface_air_consumption_factor_emergency")
        decompressionModel = DECOMPRESION_MODEL.values()[decompressionModelIndex]
        waterVaporModel = WATER_VAPOR.values()[waterVaporIndex]
        workPhaseMaxPPO2 = advancedParams.getDouble("PPO2Max_work_phase")
        decoPhaseMaxPPO2 = advancedParams.getDouble("PPO2Max_deco_phase")
        // Set points are optional; an absent key keeps the 0.7, 1.3 and 1.3 the properties start
        // with.
        setPointCCRFirstDescent.valueInSI = advancedParams.optDouble("SetPointCCRFirstDescent", 0.7)	// .7
        setPointCCRBottom.valueInSI = advancedParams.optDouble("SetPointCCRBottom", 1.3)        // 1.3
        setPointCCRDeco.valueInSI = advancedParams.optDouble("SetPointCCRDeco", 1.3)

        descentRate[currentUnit.value].valueInSI = decodeUnit(params, "Descent_rate")
        ascentRate[currentUnit.value].valueInSI = decodeUnit(params, "Ascent_rate")
        ascentRateDecoStops[currentUnit.value].valueInSI = decodeUnit(params, "Ascent_rate_between_deco_stops")
        ascentRateLastStopToSfc[currentUnit.value].valueInSI = decodeUnit(params, "Ascent_rate_last_stop_to_surface")

        currentUnit = UNIT_SET.IMPERIAL
        params = advancedParams.getJSONObject(keyToUnit("Parameters", currentUnit));
        descentRate[currentUnit.value].valueInSI = decodeUnit(params, "Descent_rate")
        ascentRate[currentUnit.value].valueInSI = decodeUnit(params, "Ascent_rate")
        ascentRateDecoStops[currentUnit.value].valueInSI = decodeUnit(params, "Ascent_rate_between_deco_stops")
        ascentRateLastStopToSfc[currentUnit.value].valueInSI = decodeUnit(params, "Ascent_rate_last_stop_to_surface")
    }

    private fun encodeDiveParameters(someRepresentation: JSONObject) {
        // The dive list is written whole, including any dive with few instructions; the decoder
        // filters those out on reading.
        encodeArray(someRepresentation, "Dives", dives)
    }

    private fun encodeDiverParameters(someRepresentation: JSONObject) {
        val diverParams = JSONObject()

        var currentUnit = UNIT_SET.METRIC
        var params = JSONObject()
        diverParams.put("GF_low", gfLow)
        diverParams.put("GF_hi", gfHi)
        diverParams.put("Disable_Helium_Penalty", disableHeliumPenalty)
        encodeUnit(params, "Decompression_last_stop_depth", finalStopDepth[currentUnit.value])
        encodeUnit(params, "Surface_air_consumption_work_phase", sacRateLitersPerSecondWorkPhase[currentUnit.value])
        encodeUnit(params, "Surface_air_consumption_deco_phase", sacRateLitersPerSecondDecoPhase[currentUnit.value])
        encodeUnit(params, "Surface_air_consumption_bailout_phase", sacRateLitersPerSecondWorkPhaseBailoutCCR[currentUnit.value])
        encodeUnit(params, "Surface_air_consumption_bailout_deco_phase", sacRateLitersPerSecondDecoPhaseBailoutCCR[currentUnit.value])
        encodeUnit(params, "O2_metabolic_rate", o2MetabolicRate[currentUnit.value])
        // The sub-object's name comes from keyToUnit, so decodeDiverParameters finds it under the
        // same key.
        diverParams.put(keyToUnit("Parameters", currentUnit), params)

        currentUnit = UNIT_SET.IMPERIAL
        params = JSONObject()
        encodeUnit(params, "Decompression_last_stop_depth", finalStopDepth[currentUnit.value])
        encodeUnit(params, "Surface_air_consumption_work_phase", sacRateLitersPerSecondWorkPhase[currentUnit.value])
        encodeUnit(params, "Surface_air_consumption_deco_phase", sacRateLitersPerSecondDecoPhase[currentUnit.value])
        encodeUnit(params, "Surface_air_consumption_bailout_phase", sacRateLitersPerSecondWorkPhaseBailoutCCR[currentUnit.value])
        encodeUnit(params, "Surface_air_consumption_bailout_deco_phase", sacRateLitersPerSecondDecoPhaseBailoutCCR[currentUnit.value])
        encodeUnit(params, "O2_metabolic_rate", o2MetabolicRate[currentUnit.value])
        diverParams.put(keyToUnit("Parameters", currentUnit), params)

        // Writes the chosen unit set into diverParams, alongside GF_low, GF_hi and the per-unit
        // sub-objects.
        Units.encodeUnit(diverParams, units)
        someRepresentation.put("Diver_parameters", diverParams)
    }

    private fun encodeAdvancedParameters(someRepresentation: JSONObject) {
        val advancedParams = JSONObject()

        var currentUnit = UNIT_SET.METRIC
        var params = JSONObject()
        advancedParams.put("Surface_air_consumption_factor_emergency", sacRateEmergencyFactor)
        // Writes the model name, not a number; decodeAdvancedParameters turns it back into the
        // enum through the same list.
        advancedParams.put("Decompression_model", decompressionModelsStrings[decompressionModel.value])
        advancedParams.put("WaterVapor_model", waterVaporStrings[waterVaporModel.value])
        advancedParams.put("PPO2Max_work_phase", workPhaseMaxPPO2)
        advancedParams.put("PPO2Max_deco_phase", decoPhaseMaxPPO2)
        advancedParams.put("SetPointCCRFirstDescent", setPointCCRFirstDescent.valueInSI)
        advancedParams.put("SetPointCCRBottom", setPointCCRBottom.valueInSI)
        advancedParams.put("SetPointCCRDeco", setPointCCRDeco.valueInSI)
        encodeUnit(params, "Descent_rate", descentRate[currentUnit.value])
        encodeUnit(params, "Ascent_rate", ascentRate[currentUnit.value])
        encodeUnit(params, "Ascent_rate_between_deco_stops", ascentRateDecoStops[currentUnit.value])
        encodeUnit(params, "Ascent_rate_last_stop_to_surface", ascentRateLastStopToSfc[currentUnit.value])
        advancedParams.put(keyToUnit("Parameters", currentUnit), params)

        currentUnit = UNIT_SET.IMPERIAL
        params = JSONObject()
        encodeUnit(params, "Descent_rate", descentRate[currentUnit.value])
        encodeUnit(params, "Ascent_rate", ascentRate[currentUnit.value])
        encodeUnit(params, "Ascent_rate_between_deco_stops", ascentRateDecoStops[currentUnit.value])
        encodeUnit(params, "Ascent_rate_last_stop_to_surface", ascentRateLastStopToSfc[currentUnit.value])
        advancedParams.put(keyToUnit("Parameters", currentUnit), params)
        someRepresentation.put("Advanced_parameters", advancedParams)
    }

    /**
     * Indexed by UNIT_SET.value, so the order must follow the enum's values.
     */
    private val kUnitSuffixes = arrayOf("M", "I", "SI")

    private fun keyToUnit(aKey: String, aUnit: UNIT_SET): String {
        val unitSuffix = kUnitSuffixes[aUnit.value]
        val theKey = aKey + "_" + unitSuffix
        // With no arguments, String.format returns theKey as it is for these keys, which contain
        // no format specifiers. A unit whose value picks "I" gives "Parameters_I".
        return String.format(theKey)
    }
}
