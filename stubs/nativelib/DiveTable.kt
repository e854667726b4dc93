/*
 * Part of the stand-in for the native library "Diveplanner": the api "divetable_multi". A grid of
 * dives, rows by depth and columns by bottom time, each cell one dive with the table's gas (AUTO
 * among the available gases, or CCR), conditions, diver settings and previous dives; the cells in
 * the shapes DiveTableView, DiveTableCell and DiveTableSummary read.
 */
package nativelib

import org.json.JSONArray
import org.json.JSONObject

object DiveTable
{
    private val kDepthsMetric = (9..60 step 3).toList()
    private val kDepthsImperial = (30..200 step 10).toList()
    private val kBottomTimes = listOf(10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60)
    private const val kShortDecoMinutes = 15
    private const val kColorNoStop = "#a5d6a7"
    private const val kColorShortDeco = "#fff59d"
    private const val kColorLongDeco = "#ffcc80"
    private const val kColorImpossible = "#ef9a9a"

    /** {Computation_parameters, Divetable_parameters, current_license_level} in; rows_titles, columns_titles and dives (row after row) out. */
    fun make(someParameters: JSONObject): JSONObject
    {
        val theSettings = Settings(someParameters.getJSONObject("Computation_parameters"))
        val theSetup = DiveSetup(theSettings, someParameters.getJSONObject("Divetable_parameters"))
        val theHistory = History(theSettings)
        val theDepths = if (theSettings.isImperial) kDepthsImperial else kDepthsMetric
        val theDives = JSONArray()
        var hasStops = false
        var hasGasSwitch = false
        for (theDepth in theDepths)
        {
            for (theTime in kBottomTimes)
            {
                val theInstructions = listOf(Instruction("Surface", 0.0, 0.0, null),
                    Instruction("Level", theDepth * theSettings.lengthFactor, theTime * 60.0, null), Instruction("Surface", 0.0, 0.0, null))
                val theDive = DiveComputer(theSettings, theSetup, theHistory.bodyBefore(theSetup), theSettings.gfLow, theSettings.gfHigh).run(theInstructions)
                val theDecoMinutes = Math.ceil(theDive.decoTime / 60.0 - 1e-9).toInt()
                hasStops = hasStops || theDecoMinutes > 0
                hasGasSwitch = hasGasSwitch || theDive.hasGasSwitch
                val theCell = theDive.summary().put("depth", theDepth).put("duration", theTime)
                when
                {
                    theDive.exceedsPPO2 -> theCell.put("deco_value", "PPO2_TOO_HIGH").put("color", kColorImpossible)
                    theDecoMinutes > 999 -> theCell.put("deco_value", "DECO_TOO_LONG").put("color", kColorImpossible)
                    theDecoMinutes == 0 -> theCell.put("deco_value", "0").put("color", kColorNoStop)
                    else -> theCell.put("deco_value", "$theDecoMinutes").put("color", if (theDecoMinutes <= kShortDecoMinutes) kColorShortDeco else kColorLongDeco)
                }
                theDives.put(theCell)
            }
        }
        val theResults = JSONObject().put("rows_titles", JSONArray(theDepths.map { "$it ${theSettings.lengthLabel}" }))
            .put("columns_titles", JSONArray(kBottomTimes.map { "$it min" })).put("dives", theDives)
            .put("legends", Localization.get("DIVETABLE_LEGENDS") + "\n" + DivePlan.modelLegend(theSettings))
            .put("previous_dives_computed", theHistory.computed).put("previous_dives", theHistory.summaries)
        // The cells count as the planner's plans do: stops or a gas switch in any of them need a level.
        Licence.check(theResults, someParameters.optString("current_license_level"), theSetup.usesHelium, theSetup.isCCR, hasStops, hasGasSwitch)
        return theResults
    }
}
