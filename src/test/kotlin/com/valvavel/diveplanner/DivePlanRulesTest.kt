/*
 * Checks the decompression rules through the DIVEPLANNER module. Each test edits the level
 * instruction and the general parameters, then decodes the first entry of
 * computeAndReturnResults()'s "dive_plans" array into a ComputedDive, or reads the licence issues
 * the module records when it refuses a plan. Tests unlock levels with TestSupport.setOwned.
 * Because the module lives on between tests, setUp and tearDown reset it, and tearDown also drops
 * every owned product, so each test starts at the free level with default settings.
 */
package com.valvavel.diveplanner

import android.view.View
import com.valvavel.diveplanner.dummy.Modules
import com.valvavel.diveplanner.model.ComputedDive
import com.valvavel.diveplanner.model.DIVE_INSTRUCTION
import com.valvavel.diveplanner.model.DIVE_MODE
import com.valvavel.diveplanner.model.DIVE_PHASE
import com.valvavel.diveplanner.model.GasBlend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The rules the plan rests on, through the planner's module as its screen and dialogs use it:
 * settings changed as the dialogs change them, then computeAndReturnResults.
 */
@RunWith(RobolectricTestRunner::class)
class DivePlanRulesTest
{
    // The module is looked up again on each access, so every test reaches the instance held in
    // Modules.ITEM_MAP rather than a copy.
    private val module get() = Modules.ITEM_MAP["DIVEPLANNER"]!!.moduleAdapter!!

    @Before
    fun setUp()
    {
        // The screen is the module's parent, which a purchase makes recompute.
        TestSupport.openDetail("DIVEPLANNER")
        // The reset comes after the screen opens, so each test starts from default settings
        // whatever the screen changed while opening.
        TestSupport.resetModules()
    }

    @After
    fun tearDown()
    {
        // Called with no product, it leaves the next test at the free level.
        TestSupport.setOwned()
        TestSupport.resetModules()
    }

    /** The main plan with its level at aDepth (m) for aMinutes, descent included. */
    private fun plan(aDepth: Double, aMinutes: Int): ComputedDive
    {
        // Index 1 is the level between the surface instructions; minutes become seconds, so 25 min
        // gives 1500.0.
        module.diveParameters.diveInstructions[1].setTypeAndDuration(DIVE_INSTRUCTION.DI_LEVEL, aDepth, aMinutes * 60.0)
        val theDive = ComputedDive()
        // Index 0 of "dive_plans" is the main plan; the other entries are the contingency plans.
        theDive.fromRepresentation(module.computeAndReturnResults().getJSONArray("dive_plans").getJSONObject(0))
        return theDive
    }

    // Only DecoStop phases count, so a safety stop never shows up as a stop here.
    private fun stopDepths(aDive: ComputedDive) = aDive.divePhases.filter { it.type == DIVE_PHASE.DecoStop }.map { it.startDepth }

    /** The reasons the licence refuses the plan, the general message last; empty when it computes. */
    private fun licenceIssues(): List<String>
    {
        // A refused plan may throw, so the failure is ignored and the issues the module recorded
        // are read afterwards.
        try
        {
            module.computeAndReturnResults()
        }
        catch (e: Exception)
        {
        }
        return module.getLicenseIssues().toList()
    }

    @Test
    fun stopsComeOnThreeMetreStepsDownToTheLastStopDepth()
    {
        // 18 m for 25 min stays within no-stop limits, so even the free level computes it, with no
        // stops.
        assertEquals(listOf<Double>(), stopDepths(plan(18.0, 25)))

        TestSupport.setOwned("online.diveplanner.tecbasic")
        val theStops = stopDepths(plan(40.0, 30))
        assertEquals(3.0, theStops.last(), 1e-9)
        // With more than two stops, each one lies 3 m above the one before it, for example 9, 6
        // and 3 m; the tolerance absorbs floating-point rounding.
        assertTrue(theStops.size > 2 && theStops.zipWithNext { a, b -> a - b }.all { Math.abs(it - 3.0) < 1e-9 })

        // finalStopDepth holds one value per unit set, indexed by UNIT_SET's value; raising the
        // metric one to 6 m moves the last stop up to 6 m.
        module.generalParameters.finalStopDepth[UNIT_SET.METRIC.value].valueInSI = 6.0
        assertEquals(6.0, stopDepths(plan(40.0, 30)).last(), 1e-9)
    }

    @Test
    fun lowerGFHighLengthensTheStopsAndARicherDecoGasShortensThem()
    {
        TestSupport.setOwned("online.diveplanner.tecbasic")
        val theStops = plan(40.0, 30).decoStopsTime

        // The default gradient factors are 35/75, so a high factor of 0.6 leaves less margin and
        // lengthens the stops.
        module.generalParameters.setGradientFactors(0.35, 0.6)
        assertTrue(plan(40.0, 30).decoStopsTime > theStops)

        // The factors go back to the default, so the only change left is the active Nitrox 50. The
        // plan must switch to it in some phase, and the shorter stops come from that switch.
        module.generalParameters.setGradientFactors(0.35, 0.75)
        module.setGasActive("Nitrox 50", true)
        val theDive = plan(40.0, 30)
        assertTrue(theDive.decoStopsTime < theStops)
        assertTrue(theDive.divePhases.any { it.hasGasSwitch && it.gasForPhase.gasBlend.identifier == "Nitrox 50" })
    }

    @Test
    fun heliumPenaltyLengthensATrimixPlan()
    {
        TestSupport.setOwned("online.diveplanner.tecadvanced")
        module.setGasActive("Trimix 21/35", true)
        module.diveParameters.diveInstructions[1].gas = GasBlend(0.21, 0.35)
        // The level itself breathes Trimix 21/35 here, so helium loading is part of the stops
        // being compared.
        val theWithPenalty = plan(50.0, 25).decoStopsTime
        module.generalParameters.disableHeliumPenalty = true
        assertTrue(plan(50.0, 25).decoStopsTime < theWithPenalty)
    }

    @Test
    fun repetitiveDiveDecompressesLongerThanTheSameDiveAlone()
    {
        TestSupport.setOwned("online.diveplanner.tecbasic")
        val theAlone = plan(40.0, 30).decoStopsTime
        // The current plan goes into the history, so the next computation treats it as an earlier
        // dive whose loading remains.
        module.addDiveToHistory(module.diveParameters)
        assertTrue(plan(40.0, 30).decoStopsTime > theAlone)
    }

    @Test
    fun cnsAndOtuRiseWithPPO2AndTime()
    {
        val theLevel = module.diveParameters.diveInstructions[1]
        // At 18 m the ambient pressure is about 2.8 bar, so 32 % oxygen gives about 0.9 bar PPO2
        // and 36 % about 1.0 bar. The exposure grows both with the longer time and with the richer
        // blend.
        theLevel.gas = GasBlend(0.32, 0.0)
        val theShort = plan(18.0, 25)
        val theLong = plan(18.0, 40)
        theLevel.gas = GasBlend(0.36, 0.0)
        val theRicher = plan(18.0, 25)

        assertTrue(theLong.cNSForThisDive > theShort.cNSForThisDive && theRicher.cNSForThisDive > theShort.cNSForThisDive)
        assertTrue(theLong.oTUForThisDive > theShort.oTUForThisDive && theRicher.oTUForThisDive > theShort.oTUForThisDive)
    }

    @Test
    fun eachLicenceLevelUnlocksItsDives()
    {
        val theUpgrade = "Upgrade your licence to compute this dive."
        val theHelium = "Gas blends with helium need the TEC ADVANCED level."
        val theCCR = "Closed circuit rebreather dives need the TEC ADVANCED level."
        // The default 18 m, 25 min plan needs nothing beyond the free level.
        assertEquals(listOf<String>(), licenceIssues())
        module.diveParameters.diveInstructions[1].setTypeAndDuration(DIVE_INSTRUCTION.DI_LEVEL, 40.0, 1800.0)
        module.setGasActive("Nitrox 50", true)
        // One reason per feature the level lacks, in the order stops first and then the gas
        // switch, with the general message last.
        assertEquals(listOf("Dives with mandatory decompression stops need the TEC BASIC level.",
            "Dives with a gas switch need the TEC BASIC level.", theUpgrade), licenceIssues())

        TestSupport.setOwned("online.diveplanner.tecbasic")
        assertEquals(listOf<String>(), licenceIssues())
        // Activating a helium blend is enough to raise the helium issue, even though the level
        // still uses its own gas.
        module.setGasActive("Trimix 21/35", true)
        assertEquals(listOf(theHelium, theUpgrade), licenceIssues())
        module.diveParameters.diveMode = DIVE_MODE.CLOSED_CIRCUIT_REBREATHER
        // The CCR reason joins the helium one, so the issues add up rather than replace one
        // another.
        assertEquals(listOf(theHelium, theCCR, theUpgrade), licenceIssues())

        TestSupport.setOwned("online.diveplanner.tecadvanced")
        assertEquals(listOf<String>(), licenceIssues())
    }

    @Test
    fun contingencyPlanWithStopsShowsTheUpgradeLayoutUntilTecBasic()
    {
        // 16 m for 42 min: no stop, but the "too deep" plan at 19 m has stops
        module.diveParameters.diveInstructions[1].setTypeAndDuration(DIVE_INSTRUCTION.DI_LEVEL, 16.0, 42 * 60.0)
        // The screen is opened after the level is set, so its first computation already sees 16 m
        // for 42 min.
        val theDetail = TestSupport.openDetail("DIVEPLANNER")
        val theUpgrade = theDetail.findViewById<View>(R.id.upgrade_button).parent as View
        assertEquals(listOf("This plan needs an upgrade:", "• Dives with mandatory decompression stops need the TEC BASIC level.",
            "Upgrade your licence to compute this dive.", "Upgrade now"), TestSupport.texts(theUpgrade))

        TestSupport.setOwned("online.diveplanner.tecbasic")
        // The screen recomputes without being reopened, and the plan rows replace the upgrade
        // layout.
        assertTrue(TestSupport.texts(theDetail.window.decorView).containsAll(listOf("Level", "Too deep")))
        val theTooDeep = ComputedDive()
        // Index 1 of "dive_plans" is the "Too deep" plan, at 16 + 3 = 19 m.
        theTooDeep.fromRepresentation(module.computeAndReturnResults().getJSONArray("dive_plans").getJSONObject(1))
        assertTrue(stopDepths(theTooDeep).isNotEmpty())
    }
}
