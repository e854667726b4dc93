/*
 * Models a breathing gas as O2, N2 and He fractions with air as the default. The setters clamp the
 * new value, then rebalance through adjustN2AndReturnRemaining. That method lets N2 absorb the
 * difference first and returns what is left over for the setter to take from the other gas. The
 * identifier property builds a name from the fractions rounded to whole percent. Equality and
 * ordering both compare that name.
 */
package com.valvavel.diveplanner.model

import com.valvavel.diveplanner.Serializable
import org.json.JSONObject
import kotlin.math.min

class GasBlend : Serializable, Comparable<GasBlend>
{
    /**
     * The fractions range from 0 to 1 and are meant to sum to 1.
     */
    private var O2 : Double = 0.21
    private var N2 : Double = 0.79
    private var He : Double = 0.0

    /**
     * N2 is derived as the remainder, with no clamping. For example, (0.18, 0.45) gives N2 0.37.
     */
    constructor(anO2Value : Double, anHeValue : Double)
    {
        O2 = anO2Value
        He = anHeValue
        N2 = 1.0 - He - O2
    }

    constructor()
    {
        O2 = 0.21
        N2 = 0.79
        He = 0.0
    }

    override fun compareTo(other: GasBlend): Int
    {
        // The ordering is a plain string comparison of names, not of gas content.
        return this.identifier.compareTo(other.identifier)
    }

    val identifier:String
        get()
        {
            // The percentages are rounded to whole numbers, so 0.324 O2 reads as 32. Two blends
            // that differ only below one percent get the same name and so compare equal.
            val ppO2 = Math.rint(O2 * 100.0)
            val ppHe = Math.rint(He * 100.0)
            val ppN2 = Math.rint(N2 * 100.0)


            // With helium and nitrogen present, the name is Triox when O2 is above 21 and Trimix
            // otherwise. With helium and no nitrogen it is Heliox. Without helium: 100 gives
            // OXYGEN, above 21 gives Nitrox, exactly 21 gives AIR, and below 21 throws.
            if (ppHe > 0.0) // This blend contains helium
            {
                if (ppN2 > 0.0)
                {
                    if (ppO2 > 21.0)
                    {
                        return String.format("Triox %d/%d", ppO2.toInt(), ppHe.toInt())
                    }
                    else
                    {
                        return String.format("Trimix %d/%d", ppO2.toInt(), ppHe.toInt())
                    }
                }
                else // This is a heliox
                {
                    return String.format("Heliox %d/%d", ppO2.toInt(), ppHe.toInt())
                }
            }
            else if (ppO2 > 21.0) // This is a Nitrox
            {
                if (ppO2 == 100.0)
                {
                    return "OXYGEN"
                }
                else
                {
                    return String.format("Nitrox %d", ppO2.toInt())
                }
            }
            else if (ppO2 < 21.0) // Hypoxic blend without helium is not supported
            {
                // Because equals, compareTo and sorting all read identifier, they throw for such a
                // blend as well.
                throw Exception()
            }
            else
            {
                return "AIR"
            }
        }

    val O2PP : Double
        get() { return O2 }

    val HePP : Double
        get() { return He }

    val N2PP : Double
        get() { return N2 }

    /**
     * O2 is clamped to 0.01–1.0. N2 absorbs the change first and He takes the rest. For example,
     * air with setO2(0.32): the excess is 0.11, N2 drops to 0.68 and He stays 0. From 18/45/37,
     * setO2(0.60): the excess is 0.42, N2 falls to 0 and He drops 0.05 to 0.40.
     */
    fun setO2(aValue : Double)
    {
        var value = aValue

        if (value < 0.01)
        {
            value = 0.01
        }
        else if (value > 1.0)
        {
            value = 1.0
        }
        O2 = value
        val remaining = adjustN2AndReturnRemaining()
        He -= remaining
    }

    /**
     * He is clamped to 0–0.99, and whatever N2 cannot absorb comes off O2. For example, from
     * 18/45/37, setHe(0): N2 would rise to 0.82, so it is capped at 0.79 and O2 gains 0.03, giving
     * air.
     */
    fun setHe(aValue : Double)
    {
        var value = aValue

        if (value < 0.0)
        {
            value = 0.0
        }
        else if (value > 0.99)
        {
            value = 0.99
        }
        He = value
        val remaining = adjustN2AndReturnRemaining()
        O2 -= remaining
    }

    /**
     * N2 is clamped to 0–0.79. The difference is then taken from He or O2, and setHe or setO2
     * rebalances again. For example, air with setN2(0.50): leftOver is −0.29, He becomes 0.29, and
     * the result is 21/29/50.
     */
    fun setN2(aValue : Double)
    {
        var value = aValue

        if (value < 0.0)
        {
            value = 0.0
        }
        else if (value > 0.79)
        {
            value = 0.79
        }
        N2 = value
        val leftOver = O2 + He + value - 1.0
        // Adjust O2 and He as required
        if (He > leftOver)
        {
            He -= leftOver
            setHe(He)
        }
        else
        {
            O2 -= leftOver
            setO2(O2)
        }
    }

    /**
     * Returns the amount by which the sum still differs from 1 after N2 has adjusted. A positive
     * result means too much gas and a negative one means too little, so callers subtract it from
     * the other component. N2 stays within 0–0.79.
     */
    fun adjustN2AndReturnRemaining() : Double
    {
        var leftOver = O2 + He + N2 - 1.0

        if (leftOver < 0.0)
        {
            N2 -= leftOver
            if (N2 < 0.0)
            {
                leftOver = Math.abs(N2)
                N2 = 0.0
            }
            else if (N2 > 0.79)
            {
                // The negative result tells the caller to add back the part of the shortfall that
                // N2 could not take above 0.79.
                leftOver = -(N2 - 0.79)
                N2 = 0.79
            }
            else
            {
                leftOver = 0.0
            }
        }
        else if (leftOver > 0.0)
        {
            val compensation = min(N2, leftOver)
            N2 -= compensation
            leftOver -= compensation
        }
        // Rounding to hundredths drops tiny floating-point leftovers before the caller subtracts.
        return (Math.rint(leftOver*100.0)) * 0.01
    }

    override fun equals(other:Any?) :Boolean
    {
        if (other is GasBlend)
        {
            return this.identifier == other.identifier
        }
        else
        {
            return false
        }
    }

    override fun fromRepresentation(aRepresentation: JSONObject)
    {
        super.fromRepresentation(aRepresentation)
        // The values are taken as stored, without clamping or checking the sum.
        O2 = aRepresentation.getDouble("O2_PP")
        N2 = aRepresentation.getDouble("N2_PP")
        He = aRepresentation.getDouble("He_PP")
    }

    override fun asRepresentation():JSONObject
    {
        val representation = super.asRepresentation()
        representation.put("O2_PP",O2)
        representation.put("N2_PP",N2)
        representation.put("He_PP",He)
        return representation
    }
}
