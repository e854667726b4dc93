/*
 * Part of the stand-in for the native library "Diveplanner": computes one dive. It follows the
 * instructions (descents, levels, gas switches, then the ascent with decompression stops on the
 * stop grid under gradient factors), chooses the gases, sums oxygen exposure and gas use per
 * phase, and writes the dive in the shapes the app's ComputedDive, Phase and RequiredGasVolume
 * read, and its summary in the shape of ComputedDive.unusedDescription.
 */
package nativelib

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/** One phase as it is computed; a set point above 0 means the CCR loop with gas as its diluent. */
class PhaseResult(val type: String, val startTime: Double, val startDepth: Double, val gas: Blend, val setPoint: Double,
    val hasGasSwitch: Boolean, val ppo2Limit: Double)
{
    var duration = 0.0
    var endDepth = startDepth
    var ppo2Max = 0.0
    var ppo2Min = Double.MAX_VALUE
    var cns = 0.0
    var otu = 0.0
    /** Surface litres: the SAC of the work or deco phase at ambient pressure; on CCR the metabolic oxygen. */
    var volume = 0.0
}

class DiveComputer(private val settings: Settings, private val setup: DiveSetup, val body: Body, private val gfLow: Double,
    private val gfHigh: Double, private val sacFactor: Double = 1.0, private val isBailout: Boolean = false)
{
    private val environment = setup.environment
    private val isCCR = setup.isCCR && !isBailout
    val phases = ArrayList<PhaseResult>()
    private var time = 0.0
    private var depth = 0.0
    private var maxDepth = 0.0
    private var gas = setup.diluent
    private var setPoint = 0.0
    /** The deepest first stop so far: gfLow applies there, gfHigh at the surface. */
    private var gfLowDepth = 0.0
    private var isSwitching = false
    /** The PPO2 limit of the current level: the work phase's, or the deco phase's for a gas switch. */
    private var levelLimit = settings.ppo2Work
    private var bailoutGas = listOf<Pair<Blend, Double>>()
    /** The helium penalty, on unless the diver disables it: helium in the tissues counts heavier at the stops. */
    private val heliumWeight = if (settings.heliumPenalty) kHeliumPenalty else 1.0

    val decoTime: Double get() = phases.filter { it.type == "DECOSTOP" }.sumOf { it.duration }
    val hasGasSwitch: Boolean get() = phases.any { it.hasGasSwitch }
    val exceedsPPO2: Boolean get() = phases.any { it.ppo2Max > it.ppo2Limit + 1e-6 }
    /** A safety stop is advised for a dive without decompression stops. */
    private val hasSafetyStop: Boolean get() = phases.any { it.type == "SAFETYSTOP" } && decoTime == 0.0

    fun run(someInstructions: List<Instruction>): DiveComputer
    {
        // The first Surface instruction gives the starting gas; the dive ends at the next Surface one.
        val theLevels = someInstructions.drop(1).takeWhile { it.type != "Surface" }
        if (isCCR) setPoint = settings.setPointDescent
        else gas = someInstructions.firstOrNull()?.gas ?: theLevels.firstOrNull()?.let { bottomGas(it) } ?: Blend.air
        for (theInstruction in theLevels)
        {
            val theStart = time
            if (theInstruction.depth >= depth) travel("DESCENT", theInstruction.depth, settings.descentRate) else ascend(theInstruction.depth)
            levelLimit = limitFor(theInstruction)
            if (isCCR) setPoint = settings.setPointBottom else switchTo(bottomGas(theInstruction))
            // A level's duration counts from leaving the previous one, travel included.
            val theDuration = if (theInstruction.type == "Level") theInstruction.duration - (time - theStart) else theInstruction.duration
            advance("LEVEL", depth, max(0.0, Math.rint(theDuration)))
        }
        if (isCCR)
        {
            bailoutGas = bailout()
            setPoint = settings.setPointDeco
        }
        ascend(0.0)
        return this
    }

    private fun limitFor(anInstruction: Instruction) = if (anInstruction.type == "Gas_switch") settings.ppo2Deco else settings.ppo2Work

    private fun bottomGas(anInstruction: Instruction) = anInstruction.gas ?: bestGas(anInstruction.depth, limitFor(anInstruction), true)

    /** The richest available gas within aLimit at aDepth (among equals the most helium at the bottom, the least on the way up); the leanest when none fits. */
    private fun bestGas(aDepth: Double, aLimit: Double, atBottom: Boolean): Blend
    {
        val thePressure = environment.pressure(aDepth)
        val theFitting = setup.gases.filter { it.o2 * thePressure <= aLimit + 1e-9 }
        return theFitting.maxWithOrNull(compareBy({ it.o2 }, { if (atBottom) it.he else -it.he })) ?: setup.gases.minBy { it.o2 }
    }

    private fun switchTo(aGas: Blend)
    {
        if (aGas.identifier != gas.identifier)
        {
            gas = aGas
            isSwitching = true
        }
    }

    /** PPO2 and the inspired nitrogen and helium pressures at aPressure: open circuit, or the CCR loop at aSetPoint with aGas as diluent. */
    private fun breathing(aPressure: Double, aGas: Blend, aSetPoint: Double): DoubleArray
    {
        val theDry = aPressure - environment.vapour
        if (aSetPoint <= 0.0) return doubleArrayOf(aGas.o2 * aPressure, aGas.n2 * theDry, aGas.he * theDry)
        val thePPO2 = min(max(aSetPoint, aGas.o2 * theDry), theDry)
        val theInertShare = (theDry - thePPO2) / max(aGas.n2 + aGas.he, 1e-9)
        return doubleArrayOf(thePPO2, aGas.n2 * theInertShare, aGas.he * theInertShare)
    }

    private fun travel(aType: String, aTarget: Double, aRate: Double)
    {
        if (abs(aTarget - depth) > 1e-9) advance(aType, aTarget, max(1.0, Math.rint(abs(aTarget - depth) / aRate)))
    }

    /** Moves linearly to aTarget in aSeconds: tissues in pieces of at most 10 s, oxygen exposure and gas use. */
    private fun advance(aType: String, aTarget: Double, aSeconds: Double)
    {
        val thePhase = phaseFor(aType)
        val isWork = aType == "DESCENT" || aType == "LEVEL"
        val theSAC = if (isBailout) (if (isWork) settings.sacBailoutWork else settings.sacBailoutDeco) else (if (isWork) settings.sacWork else settings.sacDeco)
        val thePieces = max(1, ceil(aSeconds / 10.0).toInt())
        val theSeconds = aSeconds / thePieces
        for (i in 0 until thePieces)
        {
            val thePressure = environment.pressure(depth + (aTarget - depth) * (i + 0.5) / thePieces)
            val theBreath = breathing(thePressure, gas, setPoint)
            body.tissues.load(theBreath[1], theBreath[2], theSeconds)
            val theCNS = OxygenExposure.cns(theBreath[0], theSeconds)
            val theOTU = OxygenExposure.otu(theBreath[0], theSeconds)
            thePhase.cns += theCNS
            thePhase.otu += theOTU
            body.cns += theCNS
            body.otu += theOTU
            thePhase.volume += if (isCCR) settings.o2MetabolicRate * theSeconds else theSAC * sacFactor * thePressure / 1.01325 * theSeconds
        }
        thePhase.ppo2Max = max(thePhase.ppo2Max, breathing(environment.pressure(max(depth, aTarget)), gas, setPoint)[0])
        thePhase.ppo2Min = min(thePhase.ppo2Min, breathing(environment.pressure(min(depth, aTarget)), gas, setPoint)[0])
        thePhase.duration += aSeconds
        thePhase.endDepth = aTarget
        time += aSeconds
        depth = aTarget
        maxDepth = max(maxDepth, depth)
    }

    /** The last phase when this continues it (same type and breathing, no level, no switch), else a new one. */
    private fun phaseFor(aType: String): PhaseResult
    {
        val theLast = phases.lastOrNull()
        if (theLast != null && theLast.type == aType && aType != "LEVEL" && !isSwitching && theLast.gas === gas && theLast.setPoint == setPoint)
        {
            return theLast
        }
        val theLimit = when (aType) { "DESCENT" -> settings.ppo2Work; "LEVEL" -> levelLimit; else -> settings.ppo2Deco }
        val thePhase = PhaseResult(aType, time, depth, gas, setPoint, isSwitching, theLimit)
        isSwitching = false
        phases.add(thePhase)
        return thePhase
    }

    /** Up to aTarget, waiting whole minutes at each stop of the grid until the tissues tolerate the next depth. */
    private fun ascend(aTarget: Double)
    {
        gfLowDepth = max(gfLowDepth, stopAtOrBelow(environment.depth(body.tissues.tolerated(gfLow, heliumWeight))))
        var hasStopped = false
        while (depth > aTarget + 1e-9)
        {
            val theNext = max(aTarget, nextStopAbove(depth))
            var theMinutes = 0
            while (body.tissues.tolerated(gfAt(theNext), heliumWeight) > environment.pressure(theNext) + 1e-9 && theMinutes < kMaxStopMinutes)
            {
                // At a stop the diver switches to a richer gas only, never back to a leaner one.
                val theBest = bestGas(depth, settings.ppo2Deco, false)
                if (theMinutes == 0 && !isCCR && theBest.o2 > gas.o2) switchTo(theBest)
                advance("DECOSTOP", depth, 60.0)
                theMinutes++
                hasStopped = true
            }
            val theSafetyDepth = settings.safetyStopDepth
            if (aTarget == 0.0 && !hasStopped && maxDepth >= kSafetyStopFromDepth && theNext < theSafetyDepth && depth > theSafetyDepth && decoTime == 0.0)
            {
                travel("ASCENT", theSafetyDepth, settings.ascentRate)
                advance("SAFETYSTOP", theSafetyDepth, kSafetyStopSeconds)
                hasStopped = true
                continue
            }
            travel("ASCENT", theNext, if (!hasStopped) settings.ascentRate else if (theNext == 0.0) settings.ascentRateLast else settings.ascentRateStops)
        }
    }

    private fun gfAt(aDepth: Double) = if (gfLowDepth <= 0.0) gfHigh else gfHigh + (gfLow - gfHigh) * min(aDepth / gfLowDepth, 1.0)

    /** The stop grid: the last stop depth and every step below it. */
    private fun stopAtOrBelow(aDepth: Double): Double
    {
        return if (aDepth <= 0.0) 0.0 else settings.lastStop + max(0.0, ceil((aDepth - settings.lastStop) / settings.stopStep - 1e-9)) * settings.stopStep
    }

    private fun nextStopAbove(aDepth: Double): Double
    {
        return if (aDepth <= settings.lastStop + 1e-9) 0.0 else settings.lastStop + (ceil((aDepth - settings.lastStop) / settings.stopStep - 1e-9) - 1.0) * settings.stopStep
    }

    /** Open-circuit bailout from here to the surface, with the bailout gases and SAC rates: the volume of each gas. */
    private fun bailout(): List<Pair<Blend, Double>>
    {
        val theBailout = DiveComputer(settings, setup, body.copy(), gfLow, gfHigh, sacFactor, true)
        theBailout.time = time
        theBailout.depth = depth
        theBailout.maxDepth = maxDepth
        theBailout.gfLowDepth = gfLowDepth
        theBailout.gas = theBailout.bestGas(depth, settings.ppo2Work, true)
        theBailout.ascend(0.0)
        return theBailout.gasUse()
    }

    /** Surface litres per blend: the phases' gases on open circuit; on CCR the metabolic oxygen and the bailout gases. */
    private fun gasUse(): List<Pair<Blend, Double>>
    {
        val theUse = if (isCCR) listOf(Blend.oxygen to phases.sumOf { it.volume }) + bailoutGas else phases.map { it.gas to it.volume }
        return theUse.groupBy { it.first.identifier }.map { (_, theParts) -> theParts[0].first to theParts.sumOf { it.second } }
    }

    /** The dive in the shape ComputedDive reads; ALL_DIVES_CNS issues only after previous dives. */
    fun asRepresentation(anIdentifier: String, hasPreviousDives: Boolean): JSONObject
    {
        val thePhases = JSONArray()
        // Last_stop_time: the runtime at the end of the latest decompression stop so far, 0 before any.
        var theLastStop = 0.0
        for (thePhase in phases)
        {
            if (thePhase.type == "DECOSTOP") theLastStop = thePhase.startTime + thePhase.duration
            thePhases.put(phaseRepresentation(thePhase, theLastStop))
        }
        val theGas = JSONArray()
        for ((theBlend, theVolume) in gasUse()) theGas.put(gasRepresentation(theBlend, theVolume, theVolume * theBlend.density))
        val theIssues = JSONArray()
        addCNSIssue(theIssues, "THIS_DIVE_CNS_", phases.sumOf { it.cns })
        if (hasPreviousDives) addCNSIssue(theIssues, "ALL_DIVES_CNS_", body.cns)
        return JSONObject().put("identifier", anIdentifier).put("dive_phases", thePhases).put("gas_required", theGas)
            .put("CNS_end_of_dive", body.cns).put("OTU_end_of_dive", body.otu).put("SafetyStopRecommended", hasSafetyStop)
            .put("CCR_set_point", if (isCCR) settings.setPointBottom else 0.0).put("issues", JSONObject().put("messages_list", theIssues))
    }

    private fun addCNSIssue(someIssues: JSONArray, aPrefix: String, aCNS: Double)
    {
        if (aCNS >= 1.0) someIssues.put(issue(aPrefix + "WARNING", 3, aCNS * 100.0))
        else if (aCNS >= 0.8) someIssues.put(issue(aPrefix + "CAUTION", 2, aCNS * 100.0))
    }

    private fun phaseRepresentation(aPhase: PhaseResult, aLastStop: Double): JSONObject
    {
        val thePressure = environment.pressure(max(aPhase.startDepth, aPhase.endDepth))
        val theBreath = breathing(thePressure, aPhase.gas, aPhase.setPoint)
        val theDry = thePressure - environment.vapour
        val theEAD = max(0.0, environment.depth(thePressure * theBreath[1] / theDry / Blend.air.n2))
        // END: oxygen and nitrogen count as narcotic, as in air, and helium at 0.23 of nitrogen's narcotic potency.
        val theHelium = 0.23 * theBreath[2] / theDry
        val theEND = max(0.0, environment.depth(thePressure * (theBreath[0] / thePressure + theBreath[1] / theDry + theHelium)))
        val theIssues = JSONArray()
        if (aPhase.hasGasSwitch) theIssues.put(issue("GAS_SWITCH", 1, Localization.get(aPhase.gas.identifier)))
        if (aPhase.ppo2Max > aPhase.ppo2Limit + 1e-6) theIssues.put(issue("PPO2_HIGH", 3, aPhase.ppo2Max, aPhase.ppo2Limit))
        if (aPhase.ppo2Min < kMinPPO2) theIssues.put(issue("PPO2_LOW", 3, aPhase.ppo2Min))
        if (theEND > kMaxEND + 1e-6) theIssues.put(issue("END_HIGH", 2, theEND / settings.lengthFactor, settings.lengthLabel))
        val theMass = aPhase.volume * (if (aPhase.setPoint > 0.0) Blend.oxygen else aPhase.gas).density
        return JSONObject().put("Type", aPhase.type).put("Gas_blend_and_volume", gasRepresentation(aPhase.gas, aPhase.volume, theMass))
            .put("Start_time", unit(aPhase.startTime, "time")).put("Duration", unit(aPhase.duration, "time"))
            .put("Last_stop_time", unit(aLastStop, "time")).put("Start_depth", unit(aPhase.startDepth, "distance"))
            .put("End_depth", unit(aPhase.endDepth, "distance")).put("EAD", unit(theEAD, "distance")).put("END", unit(theEND, "distance"))
            .put("Surface_pressure", environment.surface * 1000.0).put("PPO2_max", aPhase.ppo2Max).put("CNS", aPhase.cns)
            .put("OTU", aPhase.otu).put("Has_gas_switch", aPhase.hasGasSwitch).put("issues", JSONObject().put("messages_list", theIssues))
    }

    private fun gasRepresentation(aGas: Blend, aVolume: Double, aMass: Double): JSONObject
    {
        return JSONObject().put("Gas_blend", aGas.asRepresentation()).put("Volume_required", unit(aVolume, "volume"))
            .put("Mass_of_gas_required", unit(aMass, "weight"))
    }

    private fun issue(aKey: String, aSeverity: Int, vararg someValues: Any): JSONObject
    {
        return JSONObject().put("_key", aKey).put("_sev", aSeverity).put("_message", String.format(Localization.get(aKey), *someValues))
    }

    /**
     * The summary in the shape of ComputedDive.unusedDescription: depths in the user's unit, stops from the last back to the first,
     * warning lines as keys; the PPO2 warning follows the dive's own limits, as the table's cell does.
     */
    fun summary(): JSONObject
    {
        val theStops = JSONArray()
        for (thePhase in phases.filter { it.type == "DECOSTOP" }.asReversed())
        {
            theStops.put(JSONObject().put("depth", Math.rint(thePhase.startDepth / settings.lengthFactor * 10.0) / 10.0)
                .put("duration", ceilMinutes(thePhase.duration)).put("gas", thePhase.gas.identifier))
        }
        // Like ComputedDive.levelsDuration: the first level's runtime, then the later levels' durations.
        val theLevels = phases.filter { it.type == "LEVEL" }
        val theDuration = ceilMinutes(if (theLevels.isEmpty()) 0.0 else theLevels[0].startTime + theLevels.sumOf { it.duration }).toInt()
        val theDepth = floor(maxDepth / settings.lengthFactor + 1e-6).toInt()
        val thePPO2 = theLevels.maxOfOrNull { it.ppo2Max } ?: 0.0
        val theCNS = phases.sumOf { it.cns }
        val theWarnings = listOfNotNull(
            if (exceedsPPO2) "SUMMARY_PPO2_WARNING" else if (thePPO2 > 1.44) "SUMMARY_PPO2_CAUTION" else null,
            if (theCNS > 1.0) "SUMMARY_CNS_WARNING" else if (theCNS > 0.8) "SUMMARY_CNS_CAUTION" else null)
        return JSONObject().put("title", "$theDuration min @ $theDepth ${settings.lengthLabel}").put("depth", theDepth)
            .put("duration", theDuration).put("total_duration", ceilMinutes(time)).put("decompression_duration", decoTime / 60.0)
            .put("decompression_stops", theStops).put("PPO2_max", thePPO2).put("CNS", theCNS).put("OTU", phases.sumOf { it.otu })
            .put("advise_safety_stop", hasSafetyStop).put("warning", theWarnings.joinToString("\n"))
    }

    private fun ceilMinutes(aSeconds: Double) = ceil(aSeconds / 60.0 - 1e-9)

    companion object
    {
        const val kMaxStopMinutes = 1000
        const val kSafetyStopFromDepth = 10.0
        const val kSafetyStopSeconds = 180.0
        const val kMinPPO2 = 0.16
        const val kMaxEND = 30.0
        const val kHeliumPenalty = 1.1
    }
}
