/*
 * Holds the inputs for planning one dive: instructions, diluent and available gas blends, surface
 * conditions, contingency offsets, surface interval, water type and circuit mode. These are read
 * from and written to JSON through the Serializable helpers. The constructor sets per-unit-set
 * bounds on the contingency offsets. The mode setter clears every instruction's gas when switching
 * to closed circuit. The diluent is kept as a list so it goes through the same array encoding as
 * the other blends.
 */
package com.valvavel.diveplanner.model

import com.valvavel.diveplanner.CompositeUnit
import com.valvavel.diveplanner.Serializable
import com.valvavel.diveplanner.UNIT_SET
import com.valvavel.diveplanner.Units
import org.json.JSONObject

class DiveParameters : Serializable()
{
    /**
     * The list is only replaced wholesale, in fromRepresentation. Outside code can edit its
     * contents but cannot reassign it.
     */
    var diveInstructions = arrayListOf<DiveInstruction>()
        private set

    /**
     * The list starts empty. diluentGasBlend must not be read until fromRepresentation or the
     * setter has put an entry here.
     */
    private var diluentGas = arrayListOf<GasBlend>()

    var gasBlends = arrayListOf<GasBlend>()

    /**
     * The unit-valued fields are vals. Decoding changes their valueInSI in place rather than
     * replacing the objects.
     */
    val surfaceAltitude : CompositeUnit = Units.createAltitude(0.0)

    val surfacePressure : CompositeUnit = Units.createPressure(1013.25)

    val contingencyPlanDepthOffset : CompositeUnit = Units.createDepth(0.0)

    val contingencyPlanTimeOffset : CompositeUnit = Units.createDuration(0.0)

    var surfaceIntervalBeforeDive : CompositeUnit = Units.createDuration(3600.0)

    /**
     * This is stored under Contingency_GF100. On decode it becomes false when the key is absent.
     */
    var generatesGF100 : Boolean = false

    var water : WATER_TYPE = WATER_TYPE.SALTED

    var diveMode : DIVE_MODE = DIVE_MODE.OPEN_CIRCUIT
        /**
         * fromRepresentation sets diveMode before it replaces diveInstructions. This loop
         * therefore clears the old instructions, and freshly decoded instructions keep their gas.
         */
        set (aMode)
        {
            // if closed circuit all gas blends must be removed from instructions
            if (aMode == DIVE_MODE.CLOSED_CIRCUIT_REBREATHER)
            {
                for (instruction in diveInstructions)
                {
                    instruction.gas = null
                }
            }
            field = aMode
        }

    /**
     * The order of both arrays must match the enum order. Decoding maps a string to
     * values()[index], and encoding indexes these arrays with the enum's value.
     */
    private val waterTypeStrings = arrayOf("Salt_1030", "Salt", "Fresh")
    private val diveModesStrings = arrayOf("Open_Circuit", "Closed_Circuit_Rebreather", "Bailout")

    init
    {
        // The bounds are set once at construction, before any decode.
        adjustContingencyOffsets()
    }

    var diluentGasBlend : GasBlend
        get()
        {
            // Only the first entry counts as the diluent, even if the JSON held several.
            return diluentGas.first()
        }
        set (aGasBlend)
        {
            // Clearing before adding keeps exactly one diluent.
            diluentGas.clear()
            diluentGas.add(aGasBlend)
        }

    /**
     * Gives the largest instruction depth in SI units. Because max starts at 0.0, an empty list
     * gives 0.0. For example, depths 10, 30 and 20 give 30.
     */
    val deepestLevelInstruction : Double
        get()
        {
            var max = 0.0
            for (instruction in diveInstructions)
            {
                val candidate = instruction.depth.valueInSI
                if (candidate > max)
                {
                    max = candidate
                }
            }

            return max
        }

    fun adjustContingencyOffsets()
    {
        // The bounds object returned by getUnitBounds is changed in place. Depth gets 0–18 in
        // metric and 0–60 in imperial, both in steps of 1.
        var bound = contingencyPlanDepthOffset.getUnitBounds(UNIT_SET.METRIC)
        bound.min = 0.0
        bound.max = 18.0
        bound.step = 1.0
        bound = contingencyPlanDepthOffset.getUnitBounds(UNIT_SET.IMPERIAL)
        bound.min = 0.0
        bound.max = 60.0
        bound.step = 1.0

        // Time uses the same 0–15 range, step 1, in both unit sets.
        bound = contingencyPlanTimeOffset.getUnitBounds(UNIT_SET.METRIC)
        bound.min = 0.0
        bound.max = 15.0
        bound.step = 1.0
        bound = contingencyPlanTimeOffset.getUnitBounds(UNIT_SET.IMPERIAL)
        bound.min = 0.0
        bound.max = 15.0
        bound.step = 1.0
    }

    override fun fromRepresentation(aRepresentation: JSONObject)
    {
        // The base class decodes first, then the fields of this class.
        super.fromRepresentation(aRepresentation)

        if (aRepresentation.has("Water_type"))
        {
            var aValue = aRepresentation.getString("Water_type")
            val index = waterTypeStrings.indexOf(aValue)
            // This only works if waterTypeStrings and WATER_TYPE list their entries in the same
            // order.
            water = WATER_TYPE.values()[index]
        }
        else
        {
            // A missing key leaves the current value in place and only prints a message.
            println("Error. Water_type was not provided")
        }

        if (aRepresentation.has("Dive_mode"))
        {
            var aValue = aRepresentation.getString("Dive_mode")
            val index = diveModesStrings.indexOf(aValue)
            // This goes through the diveMode setter, so choosing closed circuit clears gases on
            // the instructions held before decoding.
            diveMode = DIVE_MODE.values()[index]
        }
        else
        {
            println("Error. Dive_mode was not provided")
        }

        diveInstructions = decodeArray(aRepresentation,"Instructions","com.valvavel.diveplanner.model.DiveInstruction") as ArrayList<DiveInstruction>
        diluentGas = decodeArray(aRepresentation,"Gas_blends_available_diluent","com.valvavel.diveplanner.model.GasBlend") as ArrayList<GasBlend>
        // An empty or missing diluent list falls back to the default GasBlend (21% O2, 79% N2).
        // This keeps diluentGasBlend readable after decoding.
        if (diluentGas.isEmpty())
        {
            diluentGas.add(GasBlend())
        }

        gasBlends = decodeArray(aRepresentation,"Gas_blends_available","com.valvavel.diveplanner.model.GasBlend") as ArrayList<GasBlend>
        // Sorting uses GasBlend.compareTo, which compares names as strings. For example, "AIR"
        // comes before "Nitrox 32", which comes before "Trimix 18/45".
        gasBlends.sort()

        surfaceAltitude.valueInSI = decodeUnit(aRepresentation, "Surface_altitude")
        surfacePressure.valueInSI = decodeUnit(aRepresentation, "Pressure_at_sea_level")

        contingencyPlanDepthOffset.valueInSI = decodeUnit(aRepresentation, "Contingency_depth")
        contingencyPlanTimeOffset.valueInSI = decodeUnit(aRepresentation,"Contingency_time")
        generatesGF100 = aRepresentation.optBoolean("Contingency_GF100")

        surfaceIntervalBeforeDive.valueInSI = decodeUnit(aRepresentation, "Surface_interval_duration")
    }

    override fun asRepresentation():JSONObject
    {
        val representation = super.asRepresentation()

        encodeArray(representation, "Instructions", diveInstructions)
        encodeArray(representation, "Gas_blends_available_diluent", diluentGas)
        encodeArray(representation, "Gas_blends_available", gasBlends)

        encodeUnit(representation, "Surface_altitude", surfaceAltitude)
        encodeUnit(representation, "Pressure_at_sea_level", surfacePressure)

        encodeUnit(representation, "Contingency_depth", contingencyPlanDepthOffset)
        encodeUnit(representation, "Contingency_time", contingencyPlanTimeOffset)
        representation.put("Contingency_GF100", generatesGF100)

        encodeUnit(representation, "Surface_interval_duration", surfaceIntervalBeforeDive)

        // water.value and diveMode.value must be valid indexes into the string arrays.
        representation.put("Water_type", waterTypeStrings[water.value])
        representation.put("Dive_mode", diveModesStrings[diveMode.value])

        return representation
    }
}
