/*
 * Part of the stand-in for the native library "Diveplanner": the decompression model. Gas blends,
 * the surface and water conditions that turn depths into pressures, Bühlmann ZHL-16 tissues
 * (nitrogen and helium compartments, coefficient sets A, B and C) with gradient factors, and the
 * oxygen exposure (CNS from the NOAA limits, OTU).
 */
package nativelib

import kotlin.math.max
import kotlin.math.pow
import org.json.JSONObject

/** A breathing gas by its fractions; the identifiers follow the app's GasBlend naming. */
class Blend(val o2: Double, val he: Double)
{
    val n2: Double get() = 1.0 - o2 - he

    val identifier: String
        get()
        {
            val theO2 = Math.rint(o2 * 100.0).toInt()
            val theHe = Math.rint(he * 100.0).toInt()
            return when
            {
                theHe > 0 && Math.rint(n2 * 100.0) > 0.0 -> (if (theO2 > 21) "Triox" else "Trimix") + " $theO2/$theHe"
                theHe > 0 -> "Heliox $theO2/$theHe"
                theO2 == 100 -> "OXYGEN"
                theO2 > 21 -> "Nitrox $theO2"
                else -> "AIR"
            }
        }

    /** kg per litre at 0 °C and 1 atm. */
    val density: Double get() = (o2 * 1.429 + n2 * 1.2506 + he * 0.1786) / 1000.0

    fun asRepresentation(): JSONObject = JSONObject().put("O2_PP", o2).put("N2_PP", n2).put("He_PP", he)

    companion object
    {
        val air = Blend(0.21, 0.0)
        val oxygen = Blend(1.0, 0.0)

        fun from(aRepresentation: JSONObject) = Blend(aRepresentation.getDouble("O2_PP"), aRepresentation.getDouble("He_PP"))

        /** "AIR", "OXYGEN", "Nitrox 32", "EAN32", "Trimix 18/45", "Triox 30/30", "Heliox 21/79" or "Heliox 21". */
        fun named(aName: String): Blend
        {
            val theName = aName.uppercase()
            val theNumbers = Regex("[0-9.]+").findAll(theName).map { it.value.toDouble() / 100.0 }.toList()
            return when
            {
                theName == "AIR" -> air
                theName == "OXYGEN" -> oxygen
                theName.startsWith("HELIOX") && theNumbers.size == 1 -> Blend(theNumbers[0], 1.0 - theNumbers[0])
                else -> Blend(theNumbers[0], theNumbers.getOrElse(1) { 0.0 })
            }
        }
    }
}

/** Pressures in bar: the surface from the sea-level pressure (mbar) and the altitude, the water column by its density. */
class Environment(aSeaLevelPressure: Double, anAltitude: Double, private val waterDensity: Double, val vapour: Double)
{
    val surface = aSeaLevelPressure / 1000.0 * (1.0 - 2.25577e-5 * anAltitude).pow(5.25588)

    fun pressure(aDepth: Double) = surface + waterDensity * kGravity * aDepth / 1.0e5

    fun depth(aPressure: Double) = (aPressure - surface) * 1.0e5 / (waterDensity * kGravity)

    companion object
    {
        const val kGravity = 9.80665
    }
}

/** The 16 compartments of ZHL-16 for nitrogen and helium, inert gas pressures in bar. */
class Tissues(private val model: String)
{
    val n2 = DoubleArray(16)
    val he = DoubleArray(16)

    private val n2HalfTimes = kN2HalfTimes.copyOf()
    private val n2A = when (model) { "DM_ZH16_A" -> kN2AsetA; "DM_ZH16_B" -> kN2AsetB; else -> kN2AsetC }.copyOf()
    private val n2B = kN2B.copyOf()
    private val heHalfTimes = kHeHalfTimes.copyOf()
    private val heA = kHeA.copyOf()
    private val heB = kHeB.copyOf()

    init
    {
        // Set A keeps Bühlmann's first compartment of 4 min; B and C use compartment 1b.
        if (model == "DM_ZH16_A")
        {
            n2HalfTimes[0] = 4.0
            n2B[0] = 0.5050
            heHalfTimes[0] = 1.51
            heA[0] = 1.7424
            heB[0] = 0.4245
        }
    }

    fun copy(): Tissues
    {
        val theCopy = Tissues(model)
        n2.copyInto(theCopy.n2)
        he.copyInto(theCopy.he)
        return theCopy
    }

    /** Haldane's equation for aSeconds at constant inspired inert pressures. */
    fun load(aPN2: Double, aPHe: Double, aSeconds: Double)
    {
        for (i in 0 until 16)
        {
            n2[i] += (aPN2 - n2[i]) * (1.0 - 0.5.pow(aSeconds / 60.0 / n2HalfTimes[i]))
            he[i] += (aPHe - he[i]) * (1.0 - 0.5.pow(aSeconds / 60.0 / heHalfTimes[i]))
        }
    }

    /** The lowest ambient pressure every compartment tolerates at gradient factor aGF (Baker), helium counted aHeliumWeight times. */
    fun tolerated(aGF: Double, aHeliumWeight: Double = 1.0): Double
    {
        var theResult = 0.0
        for (i in 0 until 16)
        {
            val theHe = he[i] * aHeliumWeight
            val theInert = n2[i] + theHe
            val a = (n2A[i] * n2[i] + heA[i] * theHe) / theInert
            val b = (n2B[i] * n2[i] + heB[i] * theHe) / theInert
            theResult = max(theResult, (theInert - a * aGF) / (aGF / b + 1.0 - aGF))
        }
        return theResult
    }

    companion object
    {
        private val kN2HalfTimes = doubleArrayOf(5.0, 8.0, 12.5, 18.5, 27.0, 38.3, 54.3, 77.0, 109.0, 146.0, 187.0, 239.0, 305.0, 390.0, 498.0, 635.0)
        private val kN2AsetA = doubleArrayOf(1.2599, 1.0, 0.8618, 0.7562, 0.6667, 0.5933, 0.5282, 0.4701, 0.4187, 0.3798, 0.3497, 0.3223, 0.2971, 0.2737, 0.2523, 0.2327)
        private val kN2AsetB = doubleArrayOf(1.1696, 1.0, 0.8618, 0.7562, 0.6667, 0.5600, 0.4947, 0.4500, 0.4187, 0.3798, 0.3497, 0.3223, 0.2850, 0.2737, 0.2523, 0.2327)
        private val kN2AsetC = doubleArrayOf(1.1696, 1.0, 0.8618, 0.7562, 0.6200, 0.5043, 0.4410, 0.4000, 0.3750, 0.3500, 0.3295, 0.3065, 0.2835, 0.2610, 0.2480, 0.2327)
        private val kN2B = doubleArrayOf(0.5578, 0.6514, 0.7222, 0.7825, 0.8126, 0.8434, 0.8693, 0.8910, 0.9092, 0.9222, 0.9319, 0.9403, 0.9477, 0.9544, 0.9602, 0.9653)
        private val kHeHalfTimes = doubleArrayOf(1.88, 3.02, 4.72, 6.99, 10.21, 14.48, 20.53, 29.11, 41.20, 55.19, 70.69, 90.34, 115.29, 147.42, 188.24, 240.03)
        private val kHeA = doubleArrayOf(1.6189, 1.3830, 1.1919, 1.0458, 0.9220, 0.8205, 0.7305, 0.6502, 0.5950, 0.5545, 0.5333, 0.5189, 0.5181, 0.5176, 0.5172, 0.5119)
        private val kHeB = doubleArrayOf(0.4770, 0.5747, 0.6527, 0.7223, 0.7582, 0.7957, 0.8279, 0.8553, 0.8757, 0.8903, 0.8997, 0.9073, 0.9122, 0.9171, 0.9217, 0.9267)
    }
}

/** What a diver carries from dive to dive: tissues, CNS (a fraction) and OTU. */
class Body(val tissues: Tissues, var cns: Double, var otu: Double)
{
    fun copy() = Body(tissues.copy(), cns, otu)

    /** Breathing air at the surface of anEnvironment for aSeconds; CNS halves every 90 minutes. */
    fun afterInterval(anEnvironment: Environment, aSeconds: Double): Body
    {
        val theBody = copy()
        theBody.tissues.load(Blend.air.n2 * (anEnvironment.surface - anEnvironment.vapour), 0.0, aSeconds)
        theBody.cns *= 0.5.pow(aSeconds / 5400.0)
        return theBody
    }

    companion object
    {
        /** A diver saturated with air at the surface. */
        fun rested(aModel: String, anEnvironment: Environment) = Body(Tissues(aModel), 0.0, 0.0).afterInterval(anEnvironment, 1.0e7)
    }
}

object OxygenExposure
{
    /** NOAA single-exposure limits: PPO2 (bar) to minutes. */
    private val kCNSLimits = arrayOf(0.6 to 720.0, 0.7 to 570.0, 0.8 to 450.0, 0.9 to 360.0, 1.0 to 300.0, 1.1 to 240.0,
        1.2 to 210.0, 1.3 to 180.0, 1.4 to 150.0, 1.5 to 120.0, 1.6 to 45.0)

    /** The CNS fraction of aSeconds at aPPO2. NOAA gives no limit beyond 1.6 bar: there it halves every 0.1 bar. */
    fun cns(aPPO2: Double, aSeconds: Double): Double
    {
        if (aPPO2 < kCNSLimits.first().first) return 0.0
        val theUpper = kCNSLimits.indexOfFirst { it.first >= aPPO2 }
        val theLimit = if (theUpper < 0)
        {
            45.0 * 0.5.pow((aPPO2 - 1.6) / 0.1)
        }
        else if (theUpper == 0)
        {
            kCNSLimits[0].second
        }
        else
        {
            val (p0, t0) = kCNSLimits[theUpper - 1]
            val (p1, t1) = kCNSLimits[theUpper]
            t0 + (t1 - t0) * (aPPO2 - p0) / (p1 - p0)
        }
        return aSeconds / 60.0 / theLimit
    }

    /** Oxygen tolerance units of aSeconds at aPPO2 (Lambertsen). */
    fun otu(aPPO2: Double, aSeconds: Double): Double
    {
        return if (aPPO2 <= 0.5) 0.0 else aSeconds / 60.0 * ((aPPO2 - 0.5) / 0.5).pow(5.0 / 6.0)
    }
}
