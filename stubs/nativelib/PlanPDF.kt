/*
 * Part of the stand-in for the native library "Diveplanner": the shared plan as a PDF, written
 * with OpenPDF. IncludesPDF names the app's DiveSchedules.json (the document's titles and labels,
 * one object per language), User_language picks the language, IncludesPDFDestination is the
 * directory the file goes to. Only the standard Helvetica font is used (the machine has no font
 * for Hangul), so the labels are in Latin script: Korean has the English ones.
 */
package nativelib

import com.lowagie.text.Document
import com.lowagie.text.Font
import com.lowagie.text.Paragraph
import com.lowagie.text.Phrase
import com.lowagie.text.pdf.PdfPTable
import com.lowagie.text.pdf.PdfWriter
import java.io.File
import java.io.FileOutputStream
import org.json.JSONObject

object PlanPDF
{
    /** Writes the dive_plans of someResults in aSettings' units; returns the file's path. */
    fun write(someResults: JSONObject, someParameters: JSONObject, aSettings: Settings): String
    {
        // A language the file lacks gets English, as the app's own texts do.
        val theLanguages = JSONObject(File(someParameters.getString("IncludesPDF")).readText())
        val theLabels = theLanguages.optJSONObject(someParameters.getString("User_language")) ?: theLanguages.getJSONObject("en")
        fun label(aKey: String) = theLabels.optString(aKey, aKey)
        fun depth(aPhase: JSONObject) = String.format("%.0f %s", si(aPhase, "End_depth") / aSettings.lengthFactor, aSettings.lengthLabel)
        fun minutes(aSeconds: Double) = Math.rint(aSeconds).toInt().let { String.format("%d:%02d", it / 60, it % 60) }
        fun gas(aGas: JSONObject) = label(Blend.from(aGas.getJSONObject("Gas_blend")).identifier)
        val theVolumeFactor = if (aSettings.isImperial) Informations.kCubicFoot else 1.0
        val theVolumeLabel = if (aSettings.isImperial) "cuft" else "l"

        val theFile = File(someParameters.getString("IncludesPDFDestination"), label("TITLE") + ".pdf")
        val theDocument = Document()
        PdfWriter.getInstance(theDocument, FileOutputStream(theFile))
        theDocument.open()
        theDocument.add(Paragraph(label("TITLE"), Font(Font.HELVETICA, 18f, Font.BOLD)))
        theDocument.add(Paragraph(DivePlan.modelLegend(aSettings)))
        val thePlans = someResults.getJSONArray("dive_plans")
        for (i in 0 until thePlans.length())
        {
            val thePlan = thePlans.getJSONObject(i)
            val theTitle = Paragraph(label(thePlan.getString("identifier")), Font(Font.HELVETICA, 14f, Font.BOLD))
            theTitle.spacingBefore = 12f
            theDocument.add(theTitle)
            val thePhases = PdfPTable(5)
            thePhases.setSpacingBefore(6f)
            listOf("PHASE", "DEPTH", "DURATION", "RUNTIME", "GAS").forEach { thePhases.addCell(Phrase(label(it))) }
            val somePhases = thePlan.getJSONArray("dive_phases")
            for (j in 0 until somePhases.length())
            {
                val thePhase = somePhases.getJSONObject(j)
                val theDuration = si(thePhase, "Duration")
                listOf(label(thePhase.getString("Type")), depth(thePhase), minutes(theDuration),
                    minutes(si(thePhase, "Start_time") + theDuration), gas(thePhase.getJSONObject("Gas_blend_and_volume")))
                    .forEach { thePhases.addCell(Phrase(it)) }
            }
            theDocument.add(thePhases)
            val theGases = PdfPTable(2)
            theGases.setSpacingBefore(6f)
            theGases.addCell(Phrase(label("GAS_REQUIRED")))
            theGases.addCell(Phrase(label("VOLUME")))
            val someGases = thePlan.getJSONArray("gas_required")
            for (j in 0 until someGases.length())
            {
                val theGas = someGases.getJSONObject(j)
                theGases.addCell(Phrase(gas(theGas)))
                theGases.addCell(Phrase(String.format("%.0f %s", si(theGas, "Volume_required") / theVolumeFactor, theVolumeLabel)))
            }
            theDocument.add(theGases)
        }
        theDocument.close()
        return theFile.path
    }
}
