/*
 * Checks the gas rules: parsing blend names into fractions and one canonical identifier, setters
 * that keep O2, N2 and He summing to one, and equality and sorting by that identifier.
 */
package com.valvavel.diveplanner

import com.valvavel.diveplanner.model.GasBlend
import com.valvavel.diveplanner.model.GasManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class GasRulesTest
{
    @Test
    fun namesParseIntoBlendsAndBack()
    {
        // Parsing ignores case and maps each spelling to the canonical identifier, so "ean32"
        // comes back as Nitrox 32.
        assertEquals(0.32, GasManager.blendFromName("EAN32")!!.O2PP, 1e-9)
        assertEquals("Nitrox 32", GasManager.blendFromName("ean32")!!.identifier)
        assertEquals("Trimix 18/45", GasManager.blendFromName("Trimix 18/45")!!.identifier)
        assertEquals("Triox 25/25", GasManager.blendFromName("TRIOX 25/25")!!.identifier)
        assertEquals("Heliox 21/79", GasManager.blendFromName("Heliox 21")!!.identifier)
        assertEquals("AIR", GasManager.blendFromName("Air")!!.identifier)
        assertEquals("OXYGEN", GasManager.blendFromName("oxygen")!!.identifier)
        // Too short, out of range, or unknown
        assertNull(GasManager.blendFromName("EAN5"))
        assertNull(GasManager.blendFromName("Trimix 50/60"))
        assertNull(GasManager.blendFromName("Argon"))
        assertNull(GasManager.blendFromName(null))
    }

    @Test
    fun settersKeepTheBlendSummingToOne()
    {
        val theBlend = GasBlend(0.18, 0.45)
        // N2 starts at 1 - 0.18 - 0.45 = 0.37. Raising O2 by 0.52 empties N2 first, then takes the
        // other 0.15 from helium, which drops from 0.45 to 0.30.
        theBlend.setO2(0.70)
        assertEquals(0.70, theBlend.O2PP, 1e-9)
        assertEquals(0.0, theBlend.N2PP, 1e-9)
        assertEquals(0.30, theBlend.HePP, 1e-9)

        val theAir = GasBlend()
        // From air, helium 0.35 comes out of N2 alone: 0.79 - 0.35 = 0.44.
        theAir.setHe(0.35)
        assertEquals(1.0, theAir.O2PP + theAir.N2PP + theAir.HePP, 1e-9)
        assertEquals(0.44, theAir.N2PP, 1e-9)

        // N2 is capped at 0.79; the rest comes off O2
        val theNitrox = GasBlend(0.32, 0.0)
        theNitrox.setN2(0.90)
        assertEquals("AIR", theNitrox.identifier)
    }

    @Test
    fun blendsCompareByIdentifier()
    {
        // Equality goes by identifier, so 0.321 and 0.32 both name Nitrox 32.
        assertEquals(GasBlend(0.321, 0.0), GasBlend(0.32, 0.0))
        val theBlends = arrayListOf(GasBlend(1.0, 0.0), GasBlend(0.18, 0.45), GasBlend(), GasBlend(0.32, 0.0))
        // Sorting compares identifiers as strings, so upper-case AIR comes first and OXYGEN comes
        // before Trimix.
        theBlends.sort()
        assertEquals(listOf("AIR", "Nitrox 32", "OXYGEN", "Trimix 18/45"), theBlends.map { it.identifier })
        // A hypoxic blend needs helium
        assertThrows(Exception::class.java) { GasBlend(0.18, 0.0).identifier }
    }
}
