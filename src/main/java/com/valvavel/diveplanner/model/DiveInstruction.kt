/*
 * Holds one planner instruction with its gas, depth and duration, and converts it to and from JSON
 * and display text. fromRepresentation maps the type string by its position in typeStrings to a
 * DIVE_INSTRUCTION and finds the gas by name through GasManager; asRepresentation writes the same
 * keys back. The depth and duration objects are never replaced; only their SI values are
 * overwritten.
 */
package com.valvavel.diveplanner.model

import com.valvavel.diveplanner.CompositeUnit
import com.valvavel.diveplanner.Serializable
import com.valvavel.diveplanner.Units
import com.valvavel.diveplanner.utility.Localize

import org.json.JSONObject

class DiveInstruction: Serializable() {

	override fun fromRepresentation(aRepresentation: JSONObject) {
		val instructionTypeString = aRepresentation.getString("Instruction_type")
		// An unknown string gives -1, and values()[typeIndex] below then throws.
		var typeIndex = typeStrings.indexOf(instructionTypeString)

		super.fromRepresentation(aRepresentation)

		if (aRepresentation.has("GasBlend")) {
			val gasBlendName = aRepresentation.getString("GasBlend")
			this.gas = GasManager.blendFromName(gasBlendName)
		}
		if (aRepresentation.has("Depth"))
				this.depth.valueInSI = decodeUnit(aRepresentation, "Depth")

		if (aRepresentation.has("Duration"))
			this.duration.valueInSI = decodeUnit(aRepresentation, "Duration")

		// This relies on typeStrings listing names in the same order as the enum codes 0, 1, 2.
		this.type = DIVE_INSTRUCTION.values()[typeIndex]
	}

	override fun asRepresentation(): JSONObject {
		val result = super.asRepresentation()
		var gasBlendIdentifier : String? = gas?.identifier
		val theDepth = this.depth
		val theDuration = this.duration
		// A null gas omits the key, and fromRepresentation then leaves gas unchanged.
		if (gasBlendIdentifier != null)
			result.put("GasBlend", gasBlendIdentifier)
		result.put("Instruction_type", typeStrings[type.value])

		encodeUnit(result, "Depth",    theDepth)
		encodeUnit(result, "Duration", theDuration)

		return result
	}

	var gas: GasBlend? = null
	val depth: CompositeUnit = Units.createDepth(0.0)
	val duration: CompositeUnit = Units.createDuration(0.0)
	var type: DIVE_INSTRUCTION = DIVE_INSTRUCTION.DI_SURFACE
	val typeStrings: Array<String> = arrayOf("Level", "Gas_switch", "Surface")

	fun initDefaultInstruction() {
		this.type = DIVE_INSTRUCTION.DI_LEVEL
		// 1500 s is 25 minutes, here at a depth of 35 m.
		this.duration.valueInSI = 1500.0
		this.depth.valueInSI    = 35.0
	}

	fun setTypeAndDuration(aType: DIVE_INSTRUCTION, aDepth: Double, aDuration: Double) {
		type = aType
		duration.valueInSI = aDuration
		depth.valueInSI    = aDepth
	}


	/**
	 * Any type other than DI_SURFACE, including DI_GAS_SWITCH, is labelled LEVEL.
	 */
	fun getInstructionType():  String {
		if (type == DIVE_INSTRUCTION.DI_SURFACE)
			return Localize.get("SURFACE")
		return Localize.get("LEVEL")
	}

	fun getInstructionDescription(): String {
		val unitMode = Units.currentUnitMode
		// With no gas this shows the localized "AUTO" text; a gas identifier also passes through
		// Localize.get.
		var gasName = ((gas?.identifier) ?: "AUTO").let { Localize.get(it) }
		return if (type == DIVE_INSTRUCTION.DI_SURFACE) {
			gasName
		} else {
			val duration = duration.getDisplayedUnitStringWithUnit(unitMode)
			val depth = depth.getDisplayedUnitStringWithUnit(unitMode)
			String.format("%s @ %s, %s", duration, depth, gasName)
		}
	}

}
