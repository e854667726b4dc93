/*
 * Turns a gas name such as AIR, OXYGEN, EAN32, NITROX 32, TRIMIX 18/45, TRIOX 30/30, HELIOX 21/79
 * or HELIOX 21 into a GasBlend. Matching ignores case. The result is null for a null name, an
 * unknown prefix, an unparsable number or values out of range.
 */
package com.valvavel.diveplanner.model

object GasManager
{
    fun blendFromName(anIdentifier: String?): GasBlend?
    {
        if (anIdentifier == null)
        {
            return null
        }
        // Uppercasing lets "ean32" and "Trimix 18/45" match.
        val identifier = anIdentifier.toUpperCase()

        if (identifier == "AIR")
        {
            return GasBlend(0.21 , 0.0)
        }
        else if (identifier == "OXYGEN")
        {
            return GasBlend(1.0 , 0.0)
        }
        else if (identifier.startsWith("EAN") || identifier.startsWith("NITROX"))
        {
            // "EAN32" and "NITROX 32" both reduce to "32". The length check rejects single-digit
            // values.
            val numbers = identifier.replace("EAN","").replace("NITROX","").trim()

            if (numbers.length >= 2)
            {
                val o2PP = numbers.toDoubleOrNull() ?: return null

                // The range is inclusive, so 100 gives pure oxygen and values below 21 give null.
                if (o2PP in 21.0..100.0)
                {
                    return GasBlend(o2PP * 0.01, 0.0)
                }
            }
        }
        else if (identifier.startsWith("TRIMIX") || identifier.startsWith("TRIOX"))
        {
            val numbers = identifier.replace("TRIMIX","").replace("TRIOX","").trim()

            if (numbers.contains("/"))
            {
                // "18/45" splits into ["18", "45"]. Because "/" is present, a second element
                // always exists, and any further parts are ignored.
                val components = numbers.split("/")

                val o2PP = components[0].toDoubleOrNull() ?: return null
                val hePP = components[1].toDoubleOrNull() ?: return null

                // This only warns. A Triox with 21% O2 or less is still built if the ranges below
                // allow it, and its identifier then reads Trimix.
                if (identifier.startsWith("TRIOX") && o2PP <= 21.0)
                {
                    println("Warning. Triox must have an O2 value greater than 21")
                }

                // For example, 18/45 passes, and the constructor sets N2 to 0.37.
                if (o2PP in 3.0..99.0 && hePP in 1.0..97.0 && o2PP + hePP < 100.0)
                {
                    return GasBlend(o2PP * 0.01, hePP * 0.01)
                }
            }
        }
        else if (identifier.startsWith("HELIOX"))
        {
            val numbers = identifier.replace("HELIOX","").trim()

            if (numbers.contains("/"))
            {
                val components = numbers.split("/")

                val o2PP = components[0].toDoubleOrNull() ?: return null
                val hePP = components[1].toDoubleOrNull() ?: return null

                // A mismatch only warns, and N2 then takes the difference; above 100 no blend
                // matches.
                if (o2PP + hePP != 100.0)
                {
                    println("Warning. Blend components don't match 100")
                }

                if (o2PP + hePP <= 100.0)
                {
                    return GasBlend(o2PP * 0.01, hePP * 0.01)
                }
            }
            else
            {
                val o2PP = numbers.toDoubleOrNull() ?: return null
                if (o2PP <= 100.0)
                {
                    // With one number, the rest is helium, so "HELIOX 21" gives 0.21 O2 and 0.79
                    // He.
                    return GasBlend(o2PP * 0.01, (100.0 - o2PP) * 0.01)
                }
            }
        }

        return null
    }
}
