/*
 * Keeps one module's computation parameters, the dive being planned and a list of gas blends,
 * stores them as three JSON files in a directory of their own, and sends them to the computation
 * library. Loading builds the directory from template defaults the first time, and after that
 * reads the files and fills in any keys the template has gained; any read or parse failure falls
 * back to the template. computeAndReturnResults builds the request through the overridable
 * makeParameters, checks the license flag in the result, rebuilds the computed dive history and
 * persists. It observes InappPurchaseInterface to trigger recomputes, and it notifies its own
 * observers after saves, gas additions, dive removals and at the start of each compute.
 */
package com.valvavel.diveplanner

import android.widget.Toast

import com.valvavel.diveplanner.model.ComputationParameters
import com.valvavel.diveplanner.model.ComputedDive
import com.valvavel.diveplanner.model.DiveParameters
import com.valvavel.diveplanner.model.GasBlend
import com.valvavel.diveplanner.model.GasManager
import com.valvavel.diveplanner.purchase.InappPurchaseInterface
import com.valvavel.diveplanner.utility.Localize

import java.io.File
import java.util.Observable
import java.util.Observer

import org.json.JSONArray
import org.json.JSONObject

open class ModuleAdapterAbstract(aPersistenceKey: String, aParametersKey: String) : Observable(), Observer {
    /**
     * Any notification from an observed object, whatever its argument, leads to a full recompute
     * through the parent fragment.
     */
    override fun update(o: Observable?, arg: Any?) {
        requestRecomputeAndDisplay()
    }

    private val persistenceKey = aPersistenceKey
    private val parametersKey = aParametersKey
    /**
     * Directory holding diveParameters.json, generalParameters.json and gasBlends.json;
     * loadPersistentSettings creates it when absent.
     */
    private val persistencePath = APIAdapter.makePersistencePath(aPersistenceKey)
    val generalParameters = ComputationParameters()
    val diveParameters = DiveParameters()
    /**
     * Replaced on each successful compute from the library result, so entry i pairs with stored
     * dive i in generalParameters.
     */
    private val computedDiveHistory = ArrayList<ComputedDive>()
    /**
     * Must be set through setParent before update, requestRecomputeAndDisplay or the history-limit
     * toast in addDiveToHistory run, or reading it throws UninitializedPropertyAccessException.
     */
    protected lateinit var theParent: ItemDetailFragment

    /**
     * The module's own list of known blends, separate from diveParameters.gasBlends, which
     * getGasActive and setGasActive work on.
     */
    private val gasBlends = ArrayList<GasBlend>()

    /**
     * Filled from license_upgrade_info only when the library reports an incompatible license;
     * getLicenseIssues hands out this same list.
     */
    private val validationMessages = ArrayList<String>()
    var generatedPDFPath: String? = null

    fun setParent(aParent: ItemDetailFragment) {
        theParent = aParent
        InappPurchaseInterface.addObserver(this)
    }

    fun requestRecomputeAndDisplay() {
        theParent.computeAndDisplayResults()
    }

    /**
     * Replaces the list rather than appending; each entry starts as a 0.21 O2, 0.0 He blend before
     * taking its fields from the JSON object.
     */
    private fun loadGasFromJSONArray(someGasBlends: JSONArray) {
        gasBlends.clear()

        for (i in 0 until someGasBlends.length()) {
            val theGasObject: JSONObject = someGasBlends.getJSONObject(i)
            val blend = GasBlend(anO2Value = 0.21, anHeValue = 0.0)
            blend.fromRepresentation(theGasObject)
            gasBlends.add(blend)
        }
    }

    /**
     * When no template is loaded nothing changes and the current values stay in place.
     */
    private fun loadSettingsFromTemplate() {
        val theLibraryParameters = APIAdapter.templateParameters
        if (theLibraryParameters != null) {
            val theDiveTemplate: JSONObject = theLibraryParameters.getJSONObject("dive_parameters_template")
            val theGeneralTemplate: JSONObject = theLibraryParameters.getJSONObject("computation_parameters_template")
            val theStandardGas: JSONArray = theLibraryParameters.getJSONArray("standard_gas_blends")

            diveParameters.fromRepresentation(theDiveTemplate)
            generalParameters.fromRepresentation(theGeneralTemplate)
            loadGasFromJSONArray(theStandardGas)
        }
    }

    /**
     * Overwrites all three files, then notifies observers; writeText throws if persistencePath
     * does not exist, which is why loadPersistentSettings creates it first.
     */
    fun persistSettings() {
        val theGasBlends: JSONArray = JSONArray()
        val theDivePlanDescription = diveParameters.asRepresentation().toString()
        val theGeneralParametersDescription = generalParameters.asRepresentation().toString()

        val theDiveParametersFile = File("${persistencePath}/diveParameters.json")
        val theGeneralParametersFile = File("${persistencePath}/generalParameters.json")
        val theGasBlendParametersFile = File("${persistencePath}/gasBlends.json")

        for (gasBlend in gasBlends) {
            theGasBlends.put(gasBlend.asRepresentation())
        }

        theDiveParametersFile.writeText(theDivePlanDescription)
        theGeneralParametersFile.writeText(theGeneralParametersDescription)
        theGasBlendParametersFile.writeText(theGasBlends.toString())

        setChanged()
        notifyObservers()

    }

    /**
     * Adds every template key the object lacks and keeps the values the object already has. For
     * example, template {"a":1,"b":{"c":2,"d":3}} and file {"b":{"c":5}} give
     * {"b":{"c":5,"d":3},"a":1}. A key holding JSONObject.NULL counts as present, because opt
     * returns null only for a missing key.
     */
    private fun compareAndUpgradeObject(anObjectToUpgrade: JSONObject, aTemplateObject: JSONObject) {
        val theKeys: MutableIterator<String> = aTemplateObject.keys()

        while (theKeys.hasNext()) {
            val theTemplateKey: String = theKeys.next()
            val theTemplateValue: Any = aTemplateObject.get(theTemplateKey)
            val theUpgradedObjectValue: Any? = anObjectToUpgrade.opt(theTemplateKey)

            if (theUpgradedObjectValue == null) {
                println(String.format("Upgrading value %s\n", theTemplateKey))
                anObjectToUpgrade.put(theTemplateKey, theTemplateValue)
            }
            else {
                // Differing plain values keep the file's version; only nested objects are walked,
                // and a non-object stored value there raises a ClassCastException that
                // loadPersistentSettings catches by resetting to the template.
                if (theTemplateValue != theUpgradedObjectValue) {
                    if (theTemplateValue is JSONObject) {
                        println(String.format("Comparing inner objects %s\n", theTemplateKey))
                        compareAndUpgradeObject(theUpgradedObjectValue as JSONObject, theTemplateValue) // Recurse into deeper object
                    }
                }
            }
        }
    }

    private fun upgradeFromTemplate(aFileContent: JSONObject, aTemplate: JSONObject) {
        compareAndUpgradeObject(aFileContent, aTemplate)
    }

    /**
     * The !! and each readText throw when the template or any file is absent, and
     * loadPersistentSettings handles that by resetting. Gas blends are read as they are, without
     * the template upgrade.
     */
    private fun loadSettingsFromFiles() {
        val theTemplateParameters: JSONObject = APIAdapter.templateParameters!!

        val theDiveParametersFile = File("${persistencePath}/diveParameters.json")
        val theGeneralParametersFile = File("${persistencePath}/generalParameters.json")
        val theGasBlendParametersFile = File("${persistencePath}/gasBlends.json")

        val theDivePlanDescription = theDiveParametersFile.readText()
        val theGeneralParametersDescription = theGeneralParametersFile.readText()
        val theGasBlendsDescription = theGasBlendParametersFile.readText()

        val theDiveParameters = JSONObject(theDivePlanDescription)
        val theGeneralParameters = JSONObject(theGeneralParametersDescription)
        val theGasBlends = JSONArray(theGasBlendsDescription)

        val theTemplateDiveParameters: JSONObject = theTemplateParameters.getJSONObject("dive_parameters_template")
        upgradeFromTemplate(theDiveParameters, theTemplateDiveParameters)

        val theTemplateGeneralParameters: JSONObject = theTemplateParameters.getJSONObject("computation_parameters_template")
        upgradeFromTemplate(theGeneralParameters, theTemplateGeneralParameters)

        diveParameters.fromRepresentation(theDiveParameters)
        generalParameters.fromRepresentation(theGeneralParameters)
        loadGasFromJSONArray(theGasBlends)

    }

    /**
     * Runs one of three paths: a new directory gets template defaults that are saved; existing
     * files are read and upgraded; any exception during reading discards them for the template and
     * rewrites them.
     */
    fun loadPersistentSettings() {
        val theDirectory = File(persistencePath)

        if (!theDirectory.exists()) {
            theDirectory.mkdirs()
            loadSettingsFromTemplate()
            persistSettings()
        }
        else {
            try {
                loadSettingsFromFiles()
            }
            catch (e: Exception) {
                e.printStackTrace()
                loadSettingsFromTemplate()
                persistSettings()
            }
        }
    }

    fun getNumberOfGasBlends(): Int {
        return gasBlends.size
    }

    fun getGasBlendAtIndex(anIndex: Int): GasBlend {
        return gasBlends[anIndex]
    }

    /**
     * Adds only when no blend with this identifier is present and GasManager knows the name; the
     * list is then re-sorted, which relies on GasBlend's natural ordering.
     */
    fun addGas(aGasID: String) {
        var theGasBlendID: Int = -1
        for (blend in gasBlends) {
            if (blend.identifier == aGasID) {
                theGasBlendID = gasBlends.indexOf(blend)
                break
            }
        }

        if (theGasBlendID == -1) {
            val blend: GasBlend? = GasManager.blendFromName(aGasID)

            if (blend != null) {
                gasBlends.add(blend)
                gasBlends.sort()
                setChanged()
                notifyObservers()
            }
        }
    }

    fun removeGas(aGasID: String) {
        // AIR can never be removed; the call throws before touching anything.
        if (aGasID == "AIR") throw Exception()

        var theGasBlendID: Int = -1
        for (blend in gasBlends) {
            if (blend.identifier == aGasID) {
                theGasBlendID = gasBlends.indexOf(blend)
                break
            }
        }

        if (theGasBlendID > -1) gasBlends.removeAt(theGasBlendID)
        // Instructions that used the removed gas are left with no gas, even when the blend was not
        // in the module list.
        for (anInstruction in diveParameters.diveInstructions) {
            val theGas = anInstruction.gas

            if (theGas != null) {
                if (theGas.identifier == aGasID) {
                    anInstruction.gas = null
                }
            }
        }
    }

    /**
     * Checks the gases selected for the current dive, not the module's blend list.
     */
    fun getGasActive(aGasID: String): Boolean {
        var theState: Boolean = false

        for (blend in diveParameters.gasBlends) {
            if (blend.identifier == aGasID) {
                theState = true
                break
            }
        }

        return theState
    }

    /**
     * Does nothing when the state already matches or GasManager does not know the name. Removal
     * relies on GasBlend equality to find the list entry.
     */
    fun setGasActive(aGasID: String, active: Boolean) {
        val theCurrentState = getGasActive(aGasID)

        if (theCurrentState != active) {
            var theGasBlend: GasBlend? = GasManager.blendFromName(aGasID)

            if (active) {
                if (theGasBlend != null) {
                    diveParameters.gasBlends.add(theGasBlend)
                }
            }
            else {
                if (theGasBlend != null) {
                    diveParameters.gasBlends.remove(theGasBlend)
                    for (anInstruction in diveParameters.diveInstructions) {
                        val theGas = anInstruction.gas
                        if (theGas != null) {
                            if (theGas.identifier == aGasID) {
                                anInstruction.gas = null
                            }
                        }
                    }
                }

                // Leaves the dive with at least one gas by inserting a default GasBlend when the
                // last one is removed.
                if (diveParameters.gasBlends.size == 0) {
                    diveParameters.gasBlends.add(GasBlend())
                }
            }
        }
    }

    fun getNumberOfDivesInHistory(): Int {
        return computedDiveHistory.size
    }

    fun getComputedDiveAtIndex(anIndex: Int): ComputedDive {
        return computedDiveHistory[anIndex]
    }

    /**
     * Returns the surface interval that follows the given dive. With 3 stored dives, index 0 reads
     * dive 1's interval and index 2 falls through to the dive being planned.
     */
    fun getSurfaceIntervalForDiveAtIndex(anIndex: Int): CompositeUnit {
        if (anIndex + 1 < getNumberOfDivesInHistory()) {
            return generalParameters.getDiveAtIndex(anIndex + 1).surfaceIntervalBeforeDive
        }
        else {
            return diveParameters.surfaceIntervalBeforeDive
        }
    }

    private fun getDiveParametersForDiveIndex(anIndex: Int): DiveParameters {
        val theNumberOfDives: Int = getNumberOfDivesInHistory()

        // Index equal to the history size stands for the dive currently being planned.
        if (anIndex < theNumberOfDives) {
            return generalParameters.getDiveAtIndex(anIndex)
        }
        else if (anIndex == theNumberOfDives) {
            return diveParameters
        }
        else {
            throw(Exception("Attempt to access an out of bounds dive"))
        }
    }

    fun addDiveToHistory(aDive: DiveParameters): Boolean {

        // At most 6 dives are stored. The copy is made through a representation round trip, and it
        // takes the current surface interval, while the current dive restarts at 3600 seconds.
        if (getNumberOfDivesInHistory() < 6) {
            val theDive = DiveParameters()
            theDive.fromRepresentation(aDive.asRepresentation())
            theDive.surfaceIntervalBeforeDive.valueInSI = diveParameters.surfaceIntervalBeforeDive.valueInSI
            generalParameters.addDive(theDive)
            diveParameters.surfaceIntervalBeforeDive.valueInSI = (60 * 60 * 1.0) // Reinitialize with 1 hour.
            persistSettings()
            return true
        }
        else {
            Toast.makeText(theParent.activity, Localize.get("DIVEHISTORYLIMIT"), Toast.LENGTH_LONG).show()
            return false
        }
    }

    fun removeDiveFromHistory(aDive: ComputedDive) {
        val theIndex: Int = computedDiveHistory.indexOf(aDive)

        // The following dive inherits the removed dive's surface interval, so removing dive 1 of 3
        // gives dive 2 the interval that preceded dive 1. Removing the last stored dive passes it
        // to the planned dive. Any exception leaves the history unchanged.
        if (theIndex < getNumberOfDivesInHistory()) {
            try {
                val theParameters: DiveParameters = getDiveParametersForDiveIndex(theIndex)
                val theFollowingDive: DiveParameters = getDiveParametersForDiveIndex(theIndex + 1)
                theFollowingDive.surfaceIntervalBeforeDive.valueInSI = theParameters.surfaceIntervalBeforeDive.valueInSI
                computedDiveHistory.removeAt(theIndex)
                generalParameters.removeDiveAtIndex(theIndex)
                setChanged()
                notifyObservers()
            }
            catch (e: Exception) {

            }
        }
    }

    /**
     * Request carries the computation parameters, the current dive under the module's own key, and
     * the license level; subclasses extend it.
     */
    open fun makeParameters(): JSONObject {
        val theRequest = JSONObject()
        theRequest.put("Computation_parameters", generalParameters.asRepresentation())
        theRequest.put(parametersKey, diveParameters.asRepresentation())

        theRequest.put("current_license_level", InappPurchaseInterface.getLicenseLevel())

        return theRequest
    }

    /**
     * Pairs the two arrays by position, so previous_dives must be at least as long as
     * previous_dives_computed. The count check runs after the history has already been replaced.
     */
    private fun updatePreviousDives(someResults: JSONObject) {
        val thePreviousDivesComputed: JSONArray = someResults.getJSONArray("previous_dives_computed")
        val thePreviousDivesSettings: JSONArray = someResults.getJSONArray("previous_dives")

        computedDiveHistory.clear()

        for (i in 0 until thePreviousDivesComputed.length()) {
            val theDiveComputed: JSONObject = thePreviousDivesComputed.getJSONObject(i)
            val theDiveDescription: JSONObject = thePreviousDivesSettings.getJSONObject(i)
            val theDive = ComputedDive()
            theDive.fromRepresentation(theDiveComputed)
            theDive.diveDescription = theDiveDescription

            computedDiveHistory.add(theDive)
        }

        if (generalParameters.getNumberOfDives() != computedDiveHistory.size) {
            throw(Exception("Previous dives instructions don't match computed previous dives"))
        }
    }

    fun getLicenseIssues(): ArrayList<String> {
        return validationMessages
    }

    /**
     * Order matters: observers are notified, messages are cleared, stored dives are dropped
     * whenever the unit mode differs, then the library runs. A null result or a failed license
     * check throws before the history and files change, leaving validationMessages filled for
     * getLicenseIssues.
     */
    fun computeAndReturnResults(): JSONObject {
        val currentUnits = Units.currentUnitMode

        setChanged()
        notifyObservers()

        validationMessages.clear()

        if (generalParameters.units != currentUnits) {
            generalParameters.units = currentUnits
            generalParameters.removeAllDives()
        }

        val theRequest: JSONObject = makeParameters()
        val theResult: JSONObject = APIAdapter.callLibrary(persistenceKey, theRequest) ?: throw Exception()
        val theLicenseApprovesResult = validateLimitsWithPurchaseFunctionalities(theResult)

        if (!theLicenseApprovesResult) throw Exception()

        // PDF path is reset to null when the result carries none, so a stale path never survives a
        // compute.
        generatedPDFPath = if (theResult.has("dive_schedules_pdf")) theResult.getString("dive_schedules_pdf") else null
        updatePreviousDives(theResult)
        persistSettings()
        return theResult
    }

    private fun validateLimitsWithPurchaseFunctionalities(someResults: JSONObject): Boolean {
        // getBoolean throws when license_compatible is missing, which propagates out of
        // computeAndReturnResults.
        val theLicenseApprovesResult: Boolean = someResults.getBoolean("license_compatible")

        validationMessages.clear()

        if (!theLicenseApprovesResult) {
            val theIssuesWithLicense: JSONArray = someResults.getJSONArray("license_upgrade_info")

            for (i in 0 until theIssuesWithLicense.length()) {
                validationMessages.add(theIssuesWithLicense.getString(i))
            }
        }

        return theLicenseApprovesResult
    }

}
