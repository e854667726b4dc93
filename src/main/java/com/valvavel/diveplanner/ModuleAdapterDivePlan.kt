/*
 * Adapts the shared module adapter to dive plans and extends its request. Before sending, it makes
 * sure the instruction list holds a usable plan, and when renderPDF is set it adds the cached
 * schedule data path, the cache directory and the user's language.
 */
package com.valvavel.diveplanner

import com.valvavel.diveplanner.model.DiveInstruction

import org.json.JSONObject

class ModuleAdapterDivePlan : ModuleAdapterAbstract(aPersistenceKey = "dive_plan", aParametersKey = "Diveplan_parameters") {

    var renderPDF: Boolean = false

    override fun makeParameters(): JSONObject {
        val theInstructions = diveParameters.diveInstructions

        // An empty or single-entry list becomes three entries, with a default-initialized segment
        // between two blank instructions.
        if (theInstructions.size <= 1) {
            val theSegment = DiveInstruction()
            theSegment.initDefaultInstruction()
            theInstructions.clear()

            theInstructions.add(DiveInstruction())
            theInstructions.add(theSegment)
            theInstructions.add(DiveInstruction())
        }

        val theParameters: JSONObject = super.makeParameters()

        if (this.renderPDF) {
            val theContext = theParent.requireContext()
            val theDataFile = FileManager.cacheAssetAndReturnPath("DiveSchedules.json", theContext)
            // Takes the first two characters of the primary locale, so "fr_FR" yields "fr"; the
            // language is sent even when the data file could not be cached.
            val theLocale = theParent.requireContext().resources.configuration.locales.get(0).toString().substring(0, 2)

            if (theDataFile != null) {
                val theCacheDir = FileManager.getCacheDirectoryPath(theContext)
                theParameters.put("IncludesPDF", theDataFile)
                theParameters.put("IncludesPDFDestination", theCacheDir)
            }

            theParameters.put("User_language", theLocale)
        }

        return theParameters
    }


}
