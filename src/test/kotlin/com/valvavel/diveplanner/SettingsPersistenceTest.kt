/*
 * Checks that the dive planner module's settings round-trip through its JSON files. One
 * ModuleAdapterDivePlan saves changes and a fresh instance loads them. A file missing a key that
 * the template has is filled from the template, while its other values stay.
 */
package com.valvavel.diveplanner

import com.valvavel.diveplanner.model.WATER_TYPE
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsPersistenceTest
{
    @Test
    fun settingsSurviveARestartAndOldFilesAreUpgraded()
    {
        // The app is started first so the module has a files directory to persist to.
        TestSupport.startApp()
        // The first run writes the template; the user's changes are then saved
        val theModule = ModuleAdapterDivePlan()
        theModule.loadPersistentSettings()
        theModule.diveParameters.water = WATER_TYPE.FRESH
        theModule.generalParameters.setGradientFactors(0.3, 0.7)
        theModule.generalParameters.finalStopDepth[UNIT_SET.METRIC.value].valueInSI = 4.5
        theModule.addGas("Nitrox 28")
        theModule.generalParameters.units = UNIT_SET.SI
        theModule.persistSettings()

        val theRestarted = ModuleAdapterDivePlan()
        theRestarted.loadPersistentSettings()
        assertEquals(WATER_TYPE.FRESH, theRestarted.diveParameters.water)
        // gfHi is the second argument of setGradientFactors, so 0.7 is expected back exactly.
        assertEquals(0.7, theRestarted.generalParameters.gfHi, 0.0)
        assertEquals(UNIT_SET.SI, theRestarted.generalParameters.units)
        assertTrue((0 until theRestarted.getNumberOfGasBlends()).any { theRestarted.getGasBlendAtIndex(it).identifier == "Nitrox 28" })
        assertEquals("4.5 m", theRestarted.generalParameters.finalStopDepth[UNIT_SET.METRIC.value].getDisplayedUnitStringWithUnit(UNIT_SET.METRIC))

        // A file written before a template key existed gets the key and keeps its values
        val theFile = File(APIAdapter.makePersistencePath("dive_plan"), "generalParameters.json")
        val theStored = JSONObject(theFile.readText())
        // Only the metric entry of O2_metabolic_rate is dropped. The reload must restore its
        // template value, 1/60, while gfHi stays at 0.7.
        theStored.getJSONObject("Diver_parameters").getJSONObject("Parameters_M").remove("O2_metabolic_rate")
        theFile.writeText(theStored.toString())
        val theUpgraded = ModuleAdapterDivePlan()
        theUpgraded.loadPersistentSettings()
        assertEquals(0.7, theUpgraded.generalParameters.gfHi, 0.0)
        assertEquals(1.0 / 60.0, theUpgraded.generalParameters.o2MetabolicRate[UNIT_SET.METRIC.value].valueInSI, 1e-12)
    }
}
