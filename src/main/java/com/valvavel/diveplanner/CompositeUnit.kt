/*
 * Stores one quantity in SI and converts it to and from metric or imperial display values through
 * descriptors looked up by type in Units. Reading divides the SI value by the descriptor factor;
 * writing clamps the display value to that system's bounds and multiplies it back.
 * getDisplayedUnit bundles value, suffix, bounds, step and decimal count for a chosen system, and
 * formatAsString reuses it for any value by swapping the stored value in and out. Deserialization
 * only accepts data whose type matches.
 */
package com.valvavel.diveplanner

import org.json.JSONObject

/**
 * CompositeUnit
 *
 * Manages a single value that could be represented either as metric or imperial.
 */
class CompositeUnit(aType: String, aValue: Double): Serializable()
{
    val metric = DPUnit()
    val imperial = DPUnit()
    var valueInSI = aValue
    var type: String = aType
        set(aType)
        {
            field = aType
            // Setting type refreshes both descriptors from the Units registry; an unknown type
            // keeps the previous descriptors and only logs.
            val descriptor = Units.descriptorForType(type)
            if (descriptor != null)
            {
                metric.descriptor = descriptor.metricDescriptor
                imperial.descriptor = descriptor.imperialDescriptor
            }
            else
            {
                println("Error, attempt to create a unit with no matching descriptor")
            }
        }

    // MARK: - Initialisers

    init
    {
        // Assigned again so the custom setter runs; the property initializer above sets the field
        // without calling it.
        type = aType
    }

    // MARK: - Access to the different possible representation of the value

    fun toImperial(): Double
    {
        // With a factor of 2.0, an SI value of 10.0 reads as 5.0.
        return valueInSI / imperial.descriptor.factor
    }


    fun toMetric(): Double
    {
        return valueInSI / metric.descriptor.factor
    }

    val valueInUserUnit: Double
        get() {
            // Any mode other than imperial reads as metric.
            if (Units.currentUnitMode == UNIT_SET.IMPERIAL)
            {
                return toImperial()
            }
            else
            {
                return toMetric()
            }
        }

    fun setFromImperial(aValue: Double)
    {
        // Clamping happens in display units before conversion: 15 with bounds 0..10 and factor 2.0
        // stores 20.0 in SI.
        val lBounds = imperial.bounds

        var v =  aValue

        if (v < lBounds.min)
        {
            v = lBounds.min
        }
        else if (v > lBounds.max)
        {
            v = lBounds.max
        }

        valueInSI = v * imperial.descriptor.factor
    }

    fun setFromMetric(aValue: Double)
    {
        val lBounds = metric.bounds
        var v = aValue

        if (v < lBounds.min)
        {
            v = lBounds.min
        }
        else if (v > lBounds.max)
        {
            v = lBounds.max
        }
        valueInSI = v * metric.descriptor.factor
    }

    fun setDisplayedUnit(aValue: Double, aMode: UNIT_SET)
    {
        if (aMode == UNIT_SET.METRIC)
        {
            setFromMetric(aValue)
        }
        else if (aMode == UNIT_SET.IMPERIAL)
        {
            setFromImperial(aValue)
        }
    }

    fun ensureUnitsAreInBounds()
    {
        // Round-trips through both systems so the SI value ends inside the imperial bounds and
        // then the metric bounds; the metric pass runs last, so its bounds win if the two
        // disagree.
        setFromImperial(toImperial())
        // Rounded to ten decimals so tiny floating-point residue from the SI division is dropped
        // before the value is clamped and written back.
        val metricValue:Double = Math.rint(toMetric() * 1.0E10) / 1.0E10
        setFromMetric(metricValue)
    }

    fun getUnitBounds(aMode: UNIT_SET): UnitValuesBounds
    {
        if (aMode == UNIT_SET.IMPERIAL)
        {
            return imperial.bounds
        }
        else
        {
            return metric.bounds
        }
    }

    fun getDisplayedUnit(aMode: UNIT_SET): DisplayedUnit
    {
        val lUnit = DisplayedUnit()
        var lBoundsSource: DPUnit = metric
        // Clamps the stored value first, so asking for a display can change valueInSI.
        ensureUnitsAreInBounds()

        if (aMode == UNIT_SET.METRIC)
        {
            lUnit.value = toMetric()
        }
        else
        {
            lBoundsSource = imperial
            lUnit.value = toImperial()
        }

        lUnit.type = lBoundsSource.descriptor.suffix
        lUnit.min = lBoundsSource.bounds.min
        lUnit.max = lBoundsSource.bounds.max
        lUnit.step = lBoundsSource.bounds.step

        // A step below 0.5 gives two decimals, from 0.5 to below 1.0 gives one, 1.0 and above
        // none; a step of 0.1 shows two decimals.
        if (lUnit.step < 0.5)
        {
            lUnit.decimals = 2
        }
        else if (lUnit.step < 1.0)
        {
            lUnit.decimals = 1
        }
        else
        {
            lUnit.decimals = 0
        }

        return lUnit
    }

    fun getDisplayedUnitString(aMode: UNIT_SET): String
    {
        return getDisplayedUnit(aMode).valueAsString(false)
    }

    fun getDisplayedUnitStringWithUnit(aMode: UNIT_SET): String
    {
        return getDisplayedUnit(aMode).valueAsString(true)
    }

    val timeAsHHMM: String
        get() {
            // Only a time quantity is passed to the seconds converter; any other type returns the
            // marker "#err".
            if (type == "time")
            {
                return Units.convertSecondsToHHMM(valueInSI)
            }
            else
            {
                return "#err"
            }
        }

    val timeAsMMSS: String
        get() {
            if (type == "time")
            {
                return Units.convertSecondsToMMSS(valueInSI)
            }
            else
            {
                return "#err"
            }
        }

    fun formatAsString(aValue: Double, fromSIUnit: Boolean) : String
    {
        // The stored value is saved here and restored after formatting, so the object is left as
        // it was; when fromSIUnit is false the input is read in the current mode's units and
        // clamped first.
        val lValueCopy = valueInSI
        val lCurrentMode = Units.currentUnitMode

        if (fromSIUnit)
        {
            valueInSI = aValue
        }
        else
        {
            setDisplayedUnit(aValue, lCurrentMode)
        }

        // getDisplayedUnit clamps again, so a value outside the bounds prints as the nearest
        // bound.
        val lUnit = getDisplayedUnit(lCurrentMode)
        valueInSI = lValueCopy

        return lUnit.valueAsString(true)
    }

    override fun fromRepresentation(aRepresentation: JSONObject)
    {
        val lType =  aRepresentation.getString("type")
        val lValue =  aRepresentation.getDouble("value")
        // A representation of another type is ignored apart from a log line, leaving valueInSI
        // unchanged.
        if (lType == type)
        {
            valueInSI = lValue
        }
        else
        {
            println("Unit mismatch on deserialization")
        }
    }

    private fun createUnitForType(aType: String, aValue: Double) : CompositeUnit
    {
        return CompositeUnit(aType, aValue)
    }
}
