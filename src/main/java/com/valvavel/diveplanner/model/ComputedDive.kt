package com.valvavel.diveplanner.model

import com.valvavel.diveplanner.Serializable
import com.valvavel.diveplanner.UNIT_SET
import com.valvavel.diveplanner.Units

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Result of a planned dive read from JSON. The getters below compute their totals from divePhases
 * each time they are called.
 */
class ComputedDive : Serializable() {
	var identifier: String = ""

	/** The individual phases of the dive
	 */
	var divePhases: ArrayList<Phase> = arrayListOf()

	/** CNS at the end of the dive.
	 */
	var cnsEnd: Double = 0.0

	/** OTU at the end of the dive.
	 */
	var otuEnd: Double = 0.0

	/** Whether or not a safety stop is recommended.
	 */
	var adviseSafetyStop: Boolean = false

	/** CCR set point.
	 */
	var ccrSetPoint: Double = 0.0

	var requiredGasByBlend: ArrayList<RequiredGasVolume> = arrayListOf()

	var diveDescription: JSONObject = JSONObject()
	val description: JSONObject
		get() = diveDescription

	/**
	 * PPO2 margins above kMaxPPO2: caution above 1.44, warning above 1.604.
	 */
	private val kMaxPPO2DiffForCaution    = 0.04
	private val kMaxPPO2DiffForWarning    = 0.204
	private val kMaxPPO2 = 1.4
	/**
	 * Compared with CNS as a fraction (0.80 is 80 %), not as a percent.
	 */
	private val kMaxCNSForCaution    = 0.80
	private val kMaxCNSForWarning    = 1.0

	@Throws(ClassNotFoundException::class, IllegalAccessException::class, InstantiationException::class, JSONException::class)
	override fun fromRepresentation(aRepresentation: JSONObject) {
		super.fromRepresentation(aRepresentation)
		identifier = aRepresentation.getString("identifier")
		divePhases = this.decodeArray(aRepresentation, "dive_phases", "com.valvavel.diveplanner.model.Phase") as ArrayList<Phase>
		requiredGasByBlend = this.decodeArray(aRepresentation, "gas_required", "com.valvavel.diveplanner.model.RequiredGasVolume") as ArrayList<RequiredGasVolume>
		// getDouble throws JSONException if the key is missing. optBoolean gives false and
		// optDouble gives NaN when absent.
		cnsEnd = aRepresentation.getDouble("CNS_end_of_dive")
		otuEnd = aRepresentation.getDouble("OTU_end_of_dive")
		adviseSafetyStop = aRepresentation.optBoolean("SafetyStopRecommended")
		ccrSetPoint = aRepresentation.optDouble("CCR_set_point")
	}

	@Throws(JSONException::class)
	fun unusedDescription(): JSONObject {
		val description = JSONObject()

		val decoStops = JSONArray()
		var depth = Units.createDepth(0.0)
		val formatString = "%d"
		// In the user's unit; toInt truncates, so 35.7 m gives "35".
		depth.valueInSI = maxDepth
		val ceiledDepth = String.format(formatString, depth.valueInUserUnit.toInt())
		// Rounded up to whole minutes, so 1501 s gives 26.
		val ceiledRuntime = String.format(formatString, Math.ceil(levelsDuration / 60.0).toInt())
		val maxPPO2 = maxPPO2
		val ppO2Over14 = maxPPO2 - kMaxPPO2
		val cns = cNSForThisDive * 0.01
		val decoStopsDuration = decoStopsTime / 60.0
		val unit = if (Units.currentUnitMode == UNIT_SET.IMPERIAL) "ft" else "m"

		if (decoStopsDuration > 0.0) {
			// Stops are listed from the last in the dive back to the first.
			for (phase in divePhases.asReversed()) {
				if (phase.type == DIVE_PHASE.DecoStop) {
					// Each stop is rounded up to whole minutes here. The total put under
					// "decompression_duration" stays fractional.
					val stopDuration = Math.ceil(phase.duration / 60.0)

					val stop = JSONObject()
					depth.valueInSI = phase.startDepth
					// Rounds to one decimal in user units, for example 9.8425 ft gives 9.8.
					stop.put("depth", Math.rint(depth.valueInUserUnit * 10.0) * 0.1)
					stop.put("duration", stopDuration)
					stop.put("gas", phase.gasForPhase.gasBlend.identifier)

					decoStops.put(stop)
				}
			}
		}

		description.put("decompression_stops", decoStops)
		description.put("depth", ceiledDepth)
		description.put("duration", ceiledRuntime)

		val title = String.format("%s min @ %s %s", ceiledRuntime, ceiledDepth, unit)
		description.put("title", title)
		description.put("total_duration", Math.ceil(totalDuration / 60.0))
		description.put("decompression_duration", decoStopsDuration)
		description.put("PPO2_max", maxPPO2)
		description.put("OTU", oTUForThisDive)
		description.put("CNS", cns)
		description.put("advise_safety_stop", adviseSafetyStop)

		var warnings = ""
		// The else means only the warning or the caution is added, never both.
		if (ppO2Over14 > kMaxPPO2DiffForWarning) {
			warnings += String.format("Warning PPO2 %.2f > 1.6\n", maxPPO2)
		} else if (ppO2Over14 > kMaxPPO2DiffForCaution) {
			warnings += String.format("Caution PPO2 %.2f > 1.4\n", maxPPO2)
		}
		if (cns > kMaxCNSForWarning) {
			warnings += String.format("Warning CNS %.2f %% > 100 %%", cNSForThisDive)
		} else if (cns > kMaxCNSForCaution) {
			warnings += String.format("Caution CNS %.2f %% > 80 %%", cNSForThisDive)
		}
		description.put("warning", warnings)

		return description
	}

	/* Maximum partial pressure of oxygen among the level phases. */
	val maxPPO2: Double
		get() {
			// Only Level phases count. The result is 0.0 if there are none.
			var maxPpO2MOD = 0.0
			for (phase in divePhases) {
				if (phase.type == DIVE_PHASE.Level) {
					if (maxPpO2MOD < phase.maxPPO2)
						maxPpO2MOD = phase.maxPPO2
				}
			}
			return maxPpO2MOD
		}

	/* Depth (in meters) of the deepest point of  the dive. */
	val maxDepth: Double
		get() {
			var depth = 0.0
			for(phase in divePhases) {
				val maxDepth = Math.max(phase.startDepth, phase.endDepth)
				if (depth < maxDepth)
					depth = maxDepth
			}
			return depth
		}

	/* Duration of the entire dive, in seconds. */
	val totalDuration: Double
		get() {
			// Throws NoSuchElementException when divePhases is empty.
			return divePhases.last().runtime
		}

	/* Runtime at the end of the first level phase plus the durations
 * of the following level phases, in seconds.
*/
	val levelsDuration: Double
		get() {
			var time = 0.0
			for (phase in divePhases) {
				if (phase.type == DIVE_PHASE.Level) {
					// The first level contributes its runtime, which includes any earlier descent.
					// Later levels add only their duration. With levels ending at runtime 1500 and
					// lasting 600, the result is 2100.
					if (time == 0.0)
						time = phase.runtime
					else
						time += phase.duration
				}
			}
			return time
		}

	/* Sum time of all phases of type DECO STOP. */
	val decoStopsTime: Double
		get() {
			var decoTime = 0.0
			for(phase in divePhases) {
				if (phase.type == DIVE_PHASE.DecoStop) {
					// Each stop is rounded up to whole seconds before it is summed.
					decoTime += Math.ceil(phase.duration)
				}
			}
			return decoTime
		}

	/* Sum of individual CNS values for all phases of this dive, expressed as %. */
	val cNSForThisDive: Double
		get() {
			var sum = 0.0;
			for (phase in divePhases) {
				sum += phase.cns
			}
			// A summed fraction of 0.25 gives 25.
			return sum * 100.0
		}

	/* CNS value at the end of this dive, expressed as %. */
	val cNSEndOfThisDive: Double
		get() {
			return cnsEnd * 100.0;
		}

	/* Sum of individual OTU values for all phases of this dive. */
	val oTUForThisDive: Double
		get() {
			var sum = 0.0;
			for (phase in divePhases) {
				sum += phase.otu;
			}
			return sum;
		}

	/* OTU value at the end of this dive. */
	val oTUEndOfThisDive: Double
		get() {
			return otuEnd;
		}


}
