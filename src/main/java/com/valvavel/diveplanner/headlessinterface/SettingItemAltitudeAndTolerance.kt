/*
 * Keeps a setting whose value is a JSON object with an "altitude" and a "tolerance" in SI units,
 * and maps it to a two-wheel altitude picker and a 0–100 tolerance slider in user units.
 * fromRepresentation loads the unit factor and limits that every conversion divides by, so it must
 * run first. An altitude splits into a thousands index and a step index within that thousand.
 * setTargetAltitudeFromIndices rebuilds SI from the pair, and each setter puts one key into the
 * JSON value and passes it back through setSettingValue.
 */
package com.valvavel.diveplanner.headlessinterface

import kotlin.math.truncate
import org.json.JSONObject

class SettingItemAltitudeAndTolerance : SettingItem() {
    // Formulated for altitudes; values are shown in user units and converted with userToSIFactor.
    var userUnit: String = "m"
    /**
     * Multiplying a user-unit value by this gives SI; it stays 0.0 until fromRepresentation runs,
     * so divisions by it before then give infinity or NaN.
     */
    var userToSIFactor: Double = 0.0

    // Representation limits
    var maxAltitude: Double = 0.0
    var altitudeStep: Double = 0.0
    var maxTolerance : Double = 0.0
    var toleranceStep : Double = 0.0

    override fun fromRepresentation(aRepresentation: JSONObject) {
        super.fromRepresentation(aRepresentation);
        userUnit = aRepresentation.getString("unit_label")
        userToSIFactor = aRepresentation.getDouble("unit_factor")
        maxAltitude = aRepresentation.getDouble("altitude_max")
        altitudeStep = aRepresentation.getDouble("altitude_step")
        maxTolerance = aRepresentation.getDouble("tolerance_max")
        toleranceStep = aRepresentation.getDouble("tolerance_step")
    }

    fun getValueAsJSON() : JSONObject {
        // The cast fails unless the value is a JSONObject, so every getter and setter below needs
        // one stored.
        return getSettingValue() as JSONObject
    }

    fun getTargetAltitude() : Double {
        return getValueAsJSON().getDouble("altitude")
    }

    fun getTolerance() : Double {
        return getValueAsJSON().getDouble("tolerance")
    }

    fun getToleranceInUnit() : Double {
        return getTolerance() / userToSIFactor
    }

    fun getAltitudeStepInUnit(): Double {
        return altitudeStep / userToSIFactor
    }

    fun getHundredValues() : Array<String?> {
        val step = getAltitudeStepInUnit()
        // With a step of 100 units, 1000 / 100 gives 10, plus one for zero, so 11 labels from
        // "000" to "1000".
        val count = (1000.0 / step).toInt() + 1

        val result = arrayOfNulls<String>(count)
        for (i in 0 until count) {
            result[i] = String.format("%03d", (i * step).toInt())
        }
        return result
    }

    fun getThousandValues() : Array<String?> {
        val maxInUnit = maxAltitude / userToSIFactor
        val maxThousands = (maxInUnit / 1000.0).toInt()
        val count = maxThousands + 1

        val result = arrayOfNulls<String>(count)
        for (i in 0 until count) {
            result[i] = i.toString()
        }
        return result
    }

    fun getHundredIndex() : Int {
        return getHundredIndexFor(getTargetAltitude())
    }

    fun getThousandIndex() : Int {
        return getThousandIndexFor(getTargetAltitude())
    }

    fun getHundredIndexFor(anAltitude: Double) : Int {
        val valueInUnit = anAltitude / userToSIFactor
        val thousandsIndex = getThousandIndexFor(anAltitude)
        // With factor 1.0 and step 50, 2350 gives thousands index 2, remainder 350 and index 7.
        val remainderInUnit = Math.rint(valueInUnit - (thousandsIndex * 1000.0))
        val stepInUnit = Math.rint(altitudeStep / userToSIFactor)
        return (remainderInUnit / stepInUnit).toInt()
    }

    fun getThousandIndexFor(anAltitude: Double) : Int {
        val valueInUnit = anAltitude / userToSIFactor
        return (valueInUnit / 1000.0).toInt()
    }

    // GUI interface

    fun getToleranceProgress() : Int {
        val tolerance = getTolerance()
        val scaleMax = maxTolerance
        // With tolerance 150 and maxTolerance 500 this gives 30; fractions are truncated.
        return (tolerance / scaleMax * 100.0).toInt()
    }

    fun setToleranceProgress(aValue: Int) {
        val preliminaryTolerance = (aValue.toDouble() * maxTolerance / 100.0)
        // Progress 37 with maxTolerance 500 gives 185, which a step of 50 cuts down to 150, never
        // up.
        val steppedTolerance = truncate(preliminaryTolerance / toleranceStep) * toleranceStep
        val newValue = getValueAsJSON()
        newValue.put("tolerance", steppedTolerance)
        setSettingValue(newValue)
    }

    fun setTargetAltitudeFromIndices(aThousandsIndex: Int, aHundredsIndex: Int) {
        val baseAltitudeInUnit = (aThousandsIndex * 1000.0)
        val multiplicator = userToSIFactor
        // Thousands are converted from user units, but the step index scales the SI step directly;
        // (2, 7) with factor 1.0 and step 50 gives 2350.
        val resultInSI = (baseAltitudeInUnit * multiplicator) + (aHundredsIndex.toDouble() * altitudeStep)
        val jsonValue = getValueAsJSON()
        jsonValue.put("altitude", resultInSI)
        setSettingValue(jsonValue)
    }

    fun setTargetAltitudeFromSI(anAltitude: Double) {
        // Snaps an SI altitude onto the picker grid before storing it.
        setTargetAltitudeFromIndices(getThousandIndexFor(anAltitude), getHundredIndexFor(anAltitude))
    }
}
