/*
 * Holds the app-wide unit mode and the registered unit descriptors, and builds composite units
 * with a metric and an imperial range for each kind of dive quantity. loadUnits must run first: it
 * restores the mode from the default shared preferences and keeps the context that selectUnitMode
 * later needs to save a change. Observers are notified only when the mode actually changes. The
 * remaining helpers turn seconds into short display strings.
 */
package com.valvavel.diveplanner

import android.content.Context

import androidx.preference.PreferenceManager

import com.valvavel.diveplanner.utility.Localize

import java.util.Observable

import kotlin.math.truncate

import org.json.JSONObject

object Units : Observable() {

    /**
     * Stays METRIC until loadUnits reads the saved choice.
     */
    private var unitMode: UNIT_SET = UNIT_SET.METRIC

    val currentUnitMode get() = unitMode

    fun selectUnitMode(someUnits: UNIT_SET) {
        if (unitMode != someUnits) {
            unitMode = someUnits
            this.setChanged()
            this.notifyObservers()
            // Uses the context stored by loadUnits, so this fails on the lateinit property if
            // loadUnits has not run yet.
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            sharedPreferences.edit().putInt("Unit", unitMode.value).apply()
        }
    }

    fun decodeUnit(aRepresentation: JSONObject) : UNIT_SET {
        val unitString = aRepresentation.getString("Units_mode")
        val index = unitsListStrings.indexOf(unitString)
        // Relies on unitsListStrings being in the same order as the UNIT_SET entries, which
        // encodeUnit also assumes when it indexes with the entry's value.
        return UNIT_SET.values()[index]
    }

    fun encodeUnit(aRepresentation: JSONObject, someUnits: UNIT_SET) {
        aRepresentation.put("Units_mode", unitsListStrings[someUnits.value])
    }

    fun loadUnits(aContext: Context) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(aContext)
        val unitIndex = sharedPreferences.getInt("Unit", UNIT_SET.METRIC.value)
        // The saved int is used as a position in UNIT_SET.values(), so the value written by
        // selectUnitMode maps back to the same mode only while each entry's value equals its
        // position.
        unitMode = UNIT_SET.values()[unitIndex]
        context = aContext
    }

    private lateinit var context: Context

    /**
     * Keyed by unit type and filled by registerUnitsTemplate.
     */
    private val unitsList = HashMap<String,CompositeUnitDescriptor>()
    private val unitsListStrings = arrayOf("Metric","Imperial","SI")

    /**
     * Each factory gives the unit a minimum, maximum and step for each system, and
     * UnitValueSelector turns these bounds into picker entries.
     */
    fun createDepth(aValue: Double) : CompositeUnit {
        val result = CompositeUnit("distance", aValue)
        result.metric.bounds = UnitValuesBounds(0.0, 300.0, 1.0)
        result.imperial.bounds = UnitValuesBounds(0.0, 985.0, 5.0)
        return result
    }

    fun createAltitude(aValue: Double) : CompositeUnit {
        val result = CompositeUnit("distance", aValue)
        result.metric.bounds = UnitValuesBounds(-500.0, 4000.0, 10.0)
        result.imperial.bounds = UnitValuesBounds(-1600.0, 13100.0, 100.0)
        return result
    }

    fun createPressure(aValue: Double) : CompositeUnit {
        val result = CompositeUnit("pressure", aValue)
        result.metric.bounds = UnitValuesBounds(870.0, 1050.0, 1.0)
        result.imperial.bounds = UnitValuesBounds(25.68, 31.0, 0.01)
        return result
    }

    fun createSetPoint(aValue: Double) : CompositeUnit {
        val result = CompositeUnit("setpoint", aValue)
        result.metric.bounds = UnitValuesBounds(0.4, 1.9, 0.1)
        result.imperial.bounds = UnitValuesBounds(0.4, 1.9, 0.1)
        return result
    }

    fun createVerticalSpeed(aValue: Double, isDescent: Boolean) : CompositeUnit {
        val result = CompositeUnit("speed", aValue)
        // Descent speeds are positive and ascent speeds are negative, so the sign of the value
        // carries the direction.
        if (isDescent) {
            result.metric.bounds = UnitValuesBounds(1.0, 80.0, 1.0)
            result.imperial.bounds = UnitValuesBounds(3.0, 264.0, 3.0)
        } else {
            result.metric.bounds = UnitValuesBounds(-80.0, -1.0, 1.0)
            result.imperial.bounds = UnitValuesBounds(-264.0, -3.0, 3.0)
        }
        return result
    }

    fun createDuration(aValue: Double) : CompositeUnit {
        val result = CompositeUnit("time", aValue)
        result.metric.bounds = UnitValuesBounds(0.0, 720.0, 1.0)
        result.imperial.bounds = UnitValuesBounds(0.0, 720.0, 1.0)
        return result
    }

    fun createDiveLevelDuration(aValue: Double) : CompositeUnit {
        val result = CompositeUnit("time", aValue)
        result.metric.bounds = UnitValuesBounds(0.0, 120.0, 1.0)
        result.imperial.bounds = UnitValuesBounds(0.0, 120.0, 1.0)
        return result
    }

    fun createVolumeFlow(aValue: Double) : CompositeUnit {
        val result = CompositeUnit("volume_flow", aValue)
        result.metric.bounds = UnitValuesBounds(5.0, 50.0, 1.0)
        result.imperial.bounds = UnitValuesBounds(0.176, 1.77, 0.05)
        return result
    }

    fun createMetabolicRate(aValue: Double) : CompositeUnit {
        val result = CompositeUnit("metabolic_rate", aValue)
        result.metric.bounds = UnitValuesBounds(0.5, 5.0, 0.05)
        result.imperial.bounds = UnitValuesBounds(0.017, 0.17, 0.001)
        return result
    }

    fun createVolume(aValue: Double) : CompositeUnit {
        val result = CompositeUnit("volume", aValue)
        result.metric.bounds = UnitValuesBounds(0.0, 999999.0, 1.0)
        result.imperial.bounds = UnitValuesBounds(0.0, 999999.0, 1.0/2.0)
        return result
    }

    fun createWeight(aValue: Double) : CompositeUnit {
        val result = CompositeUnit("weight", aValue)
        result.metric.bounds = UnitValuesBounds(0.0, 999999.0, 10.0/100.0)
        result.imperial.bounds = UnitValuesBounds(0.0, 999999.0, 10.0/100.0)
        return result
    }

     fun convertSecondsToHHMM(aValue: Double) : String {
        val wholeHours = truncate(aValue / 3600.0)
        // Example: 3725 s gives 1 hour and 2 minutes and returns "01:02", while 125 s has no whole
        // hour and returns just "2".
        val wholeMinutes = truncate((aValue % 3600.0) / 60.0)
        if (wholeHours > 0.0) {
            val h = wholeHours.toInt().toString().padStart(2, '0')
            val m = wholeMinutes.toInt().toString().padStart(2, '0')
            return (String.format("$h:$m"))
        }
        return wholeMinutes.toInt().toString()
    }

    fun convertSecondsToMMSS(aValue: Double) : String {
        // Minutes are not wrapped at 60, so 3725 s gives "62:05".
        val min = truncate(aValue / 60.0).toInt()
        val rest = truncate(aValue % 60.0).toInt()
        return String.format("%02d:%02d", min, rest)
    }

    fun registerUnitsTemplate(someUnits: JSONObject) {
        for (key in someUnits.keys()) {
            // For a key such as distance_M, the part after the last underscore picks the system
            // and dropping the last two characters gives the type.
            val parts = key.split("_")
            val unitSystem = parts.last()
            val unitType = key.substring(0 , key.length - 2)
            val unit = someUnits.getJSONObject(key)
            val factor = unit.getDouble("factor")
            val unitName = unit.getString("unit")
            var descriptor = descriptorForType(unitType)
            if (descriptor == null) {
                descriptor = CompositeUnitDescriptor(unitType)
                unitsList[unitType] = descriptor
            }
            if (unitSystem == "I")
                descriptor.setFactorAndSuffixI(factor, unitName)
            else if (unitSystem == "M")
                descriptor.setFactorAndSuffixM(factor, unitName)
            else {
                println("Failed to parse unit template object $key")
                // An unknown system suffix ends the loop, so any keys after it are not registered.
                break
            }
        }
    }

    fun descriptorForType(aType: String): CompositeUnitDescriptor? {
        return unitsList[aType]
    }

     fun formattedDuration(aDuration: Double) : String {
        // Example: 90061 s gives 1501 whole minutes, which is 1 day, 1 hour and 1 minute, so the
        // result is "1", the localized DAY text, then "1 h 01 min".
        val minutes = truncate(aDuration / 60.0)
        val days = truncate(minutes / (60 * 24))
        val hours = truncate((minutes - (days * 60 * 24)) / 60)
        val min = (minutes - (days * 60 * 24) - (hours * 60))
        var result: String = ""
        // More than one day uses the DAYS key, and exactly one day uses DAY.
        if (days > 1) {
            result += String.format("%d %s ", days.toInt(), Localize.get("DAYS"))
        } else if (days > 0) {
            result += String.format("%d %s ", days.toInt(), Localize.get("DAY"))
        }
        if (hours > 0) result += String.format("%d h ", hours.toInt())
        if (min > 0) {
            // Minutes are padded to two digits only when an hour part comes before them.
            if (hours > 0) {
                result += String.format("%02d min", min.toInt())
            } else {
                result += String.format("%d min", min.toInt())
            }
        }
        // trim drops the trailing space left by a day or hour part; a duration under one minute
        // gives an empty string.
        return result.trim()
    }
}
