/*
 * Part of the stand-in for the native library "Diveplanner": the api "dive_plan". It computes the
 * previous dives (History), then the plan and its contingency plans (too deep, too long, GF
 * 100/100) from the tissues they leave, and checks every plan against the licence level (Licence).
 */
package nativelib

import org.json.JSONArray
import org.json.JSONObject

object DivePlan
{
    /** {Computation_parameters, Diveplan_parameters, current_license_level} in; the results the app's ModuleAdapterAbstract reads out. */
    fun make(someParameters: JSONObject): JSONObject
    {
        val theSettings = Settings(someParameters.getJSONObject("Computation_parameters"))
        val theSetup = DiveSetup(theSettings, someParameters.getJSONObject("Diveplan_parameters"))
        val theHistory = History(theSettings)

        fun compute(someInstructions: List<Instruction>, aGFLow: Double, aGFHigh: Double, aSACFactor: Double): DiveComputer
        {
            return DiveComputer(theSettings, theSetup, theHistory.bodyBefore(theSetup), aGFLow, aGFHigh, aSACFactor).run(someInstructions)
        }

        val theMain = compute(theSetup.instructions, theSettings.gfLow, theSettings.gfHigh, 1.0)
        val hasPreviousDives = theSettings.dives.isNotEmpty()
        val thePlans = JSONArray().put(theMain.asRepresentation("MAIN_PLAN", hasPreviousDives))
        val theComputed = arrayListOf(theMain)
        val theFactor = theSettings.emergencyFactor
        fun addPlan(aPlan: DiveComputer, anIdentifier: String)
        {
            thePlans.put(aPlan.asRepresentation(anIdentifier, hasPreviousDives))
            theComputed.add(aPlan)
        }
        if (theSetup.contingencyDepth > 0.0)
        {
            val thePlan = compute(theSetup.instructionsWithOffsets(theSetup.contingencyDepth, 0.0), theSettings.gfLow, theSettings.gfHigh, theFactor)
            addPlan(thePlan, "CONTINGENCY_TOO_DEEP")
        }
        if (theSetup.contingencyTime > 0.0)
        {
            val thePlan = compute(theSetup.instructionsWithOffsets(0.0, theSetup.contingencyTime), theSettings.gfLow, theSettings.gfHigh, theFactor)
            addPlan(thePlan, "CONTINGENCY_TOO_LONG")
        }
        if (theSetup.contingencyGF100)
        {
            addPlan(compute(theSetup.instructions, 1.0, 1.0, theFactor), "CONTINGENCY_GF100")
        }

        val theResults = JSONObject().put("dive_plans", thePlans)
            .put("legends", Localization.get("DIVEPLAN_LEGENDS") + "\n" + modelLegend(theSettings))
            .put("previous_dives_computed", theHistory.computed).put("previous_dives", theHistory.summaries)
        // Every plan the results hold counts: a contingency plan with stops needs the same level as a main plan with them.
        Licence.check(theResults, someParameters.optString("current_license_level"), theSetup.usesHelium, theSetup.isCCR,
            theComputed.any { it.decoTime > 0.0 }, theComputed.any { it.hasGasSwitch })
        // Shared plan: a request with IncludesPDF (the cached DiveSchedules.json asset),
        // IncludesPDFDestination (the cache directory) and User_language asks for the plan as a
        // PDF; a plan the licence allows is written there and its path put under "dive_schedules_pdf".
        if (someParameters.has("IncludesPDF") && theResults.getBoolean("license_compatible"))
        {
            theResults.put("dive_schedules_pdf", PlanPDF.write(theResults, someParameters, theSettings))
        }
        return theResults
    }

    /** The model and gradient factors, e.g. "ZHL-16C, GF 35/75". */
    fun modelLegend(aSettings: Settings): String
    {
        return String.format("ZHL-16%s, GF %.0f/%.0f", aSettings.model.takeLast(1), aSettings.gfLow * 100.0, aSettings.gfHigh * 100.0)
    }
}

/** The previous dives computed in order, each after its surface interval; the body they leave goes to the next dive. */
class History(private val settings: Settings)
{
    val computed = JSONArray()
    val summaries = JSONArray()
    private var body: Body? = null

    init
    {
        for (theDive in settings.dives)
        {
            val theSetup = DiveSetup(settings, theDive)
            val theComputer = DiveComputer(settings, theSetup, bodyBefore(theSetup), settings.gfLow, settings.gfHigh).run(theSetup.instructions)
            computed.put(theComputer.asRepresentation("DIVE", body != null))
            summaries.put(theComputer.summary())
            body = theComputer.body
        }
    }

    /** A new body for aSetup: rested before any dive, else the last dive's after aSetup's surface interval. */
    fun bodyBefore(aSetup: DiveSetup): Body
    {
        return body?.afterInterval(aSetup.environment, aSetup.surfaceInterval) ?: Body.rested(settings.model, aSetup.environment)
    }
}

/**
 * The licence levels FREE (REC), TEC_BASIC and TEC_ADVANCED: helium in any gas or CCR needs
 * TEC_ADVANCED, mandatory decompression stops or a gas switch (in any plan or table cell) TEC_BASIC.
 */
object Licence
{
    private val kLevels = listOf("FREE", "TEC_BASIC", "TEC_ADVANCED")

    /** Puts license_compatible and license_upgrade_info (the localized reasons, then the general message) into someResults. */
    fun check(someResults: JSONObject, aLevel: String, usesHelium: Boolean, isCCR: Boolean, hasStops: Boolean, hasGasSwitch: Boolean)
    {
        val theLevel = kLevels.indexOf(aLevel)
        val theNeeds = listOf(Triple(usesHelium, 2, "LICENSE_HELIUM"), Triple(isCCR, 2, "LICENSE_CCR"),
            Triple(hasStops, 1, "LICENSE_DECOMPRESSION"), Triple(hasGasSwitch, 1, "LICENSE_GAS_SWITCH"))
        val theReasons = theNeeds.filter { it.first && it.second > theLevel }.map { Localization.get(it.third) }
        val theInfo = JSONArray()
        if (theReasons.isNotEmpty()) (theReasons + Localization.get("LICENSE_UPGRADE")).forEach { theInfo.put(it) }
        someResults.put("license_compatible", theReasons.isEmpty()).put("license_upgrade_info", theInfo)
    }
}
