/*
 * Shows a computed dive plan as a table of phase rows, a gas-requirement section and an
 * oxygen-toxicity section, with a row of buttons above it for switching between the plans in the
 * content JSON. refreshInternal reads the "dive_plans" array, rebuilds the selector buttons and
 * then calls clearAll, makeTableContent and makeTableHeader in that order. Selecting a plan or
 * toggling the detailed mode repeats the last three steps. Each row appends one entry to the
 * parallel issues and issuesByGroup lists, either an overlay with its JSON issues or a
 * placeholder, so clickedOnCell can pair an overlay with its issues by position and layoutIssues
 * can place each entry by counting rows. onLayout positions every cell itself, stacking header,
 * phases and the two sections at fixed row heights and advancing each column by its configured
 * width.
 */
package com.valvavel.diveplanner

import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat

import com.valvavel.diveplanner.model.ComputedDive
import com.valvavel.diveplanner.model.DIVE_PHASE
import com.valvavel.diveplanner.model.Phase
import com.valvavel.diveplanner.utility.Localize

import org.json.JSONArray
import org.json.JSONObject

/**
 * Creates its cells as direct children and positions them itself in onLayout; the plan selector
 * row is added to aMainView instead, aligned to that view's top.
 */
class DivePlanTableView(
    context: Context,
    aParent: ItemDetailFragment,
    aModule: ModuleAdapterAbstract,
    aMainView: RelativeLayout
) :
    TableView(context, aParent, aModule) {

    /**
     * Index into diveplans of the plan on screen; it is reset to 0 on every refresh and set from
     * the selector buttons.
     */
    private var selectedDivePlan = 0
    /**
     * Basic-mode widths, one per title of getBasicColumnTitles; init halves the raw numbers and
     * passes them through DiveCellFactory.dpToPx, so 350 becomes the pixel value for 175.
     */
    private val columnsSizes = arrayOf(350, 190, 240, 200, 170)
    /**
     * Detailed-mode widths, one per title of getDetailedColumnsTitles (eleven). The gas and oxygen
     * sections read the same arrays but use only their first three entries.
     */
    private val columnsSizesDetailed = arrayOf(350, 190, 170, 240, 200, 170,170,170,170,170, 170)

    /**
     * Rows of cells per section: phase rows hold five or eleven cells, section rows three, and the
     * section header is the first row of gasRequirements and of oxygenValues.
     */
    private val phases = ArrayList<ArrayList<DiveCell>>()
    private val gasRequirements = ArrayList<ArrayList<DiveCell>>()
    private val oxygenValues = ArrayList<ArrayList<DiveCell>>()
    /**
     * Kept the same length as issuesByGroup: each addIssues call appends to both, one entry per
     * laid-out row, so index i refers to row i in both lists.
     */
    private val issues = ArrayList<Any>() // Issue overlays (LinearLayouts) or placeholders
    private val issuesByGroup = ArrayList<Any>() // Issue arrays (JSONArray) or placeholders


    /**
     * The plans array from the content JSON; an element is parsed with
     * ComputedDive.fromRepresentation each time it is needed.
     */
    private var diveplans: JSONArray = JSONArray()

    /**
     * When true, phases use the eleven detailed columns and every phase is listed; toggleDetailed
     * flips it and rebuilds.
     */
    var detailed = false

    /**
     * Unit formatters, used here only for formatAsString on depths, gas volumes and gas weights.
     */
    val depth = Units.createDepth(0.0)
    private val volume = Units.createVolume(0.0)
    private val weight = Units.createWeight(0.0)

    private var diveplanSelector: LinearLayout

    /**
     * The selector is inflated without a parent and then attached to aMainView, so it sits above
     * the table rather than inside it.
     */
    init {
        diveplanSelector =
            aParent.layoutInflater.inflate(R.layout.diveplan_selector, null) as LinearLayout

        val layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)

        aMainView.addView(diveplanSelector, layoutParams)

        //Scale column sizes to screen
        for( i in 0 until columnsSizes.size ) {
            // Scaling is done in place, so from here on both arrays hold pixels; for example, 190
            // becomes the pixel value for 95.
            columnsSizes[i] = DiveCellFactory.dpToPx( 0.5f * columnsSizes[i], context ).toInt()
        }
        for( i in 0 until columnsSizesDetailed.size ) {
            columnsSizesDetailed[i] = DiveCellFactory.dpToPx( 0.5f * columnsSizesDetailed[i], context ).toInt()
        }
    }

    /**
     * Rebuilds the current plan's rows and header so the cell count and widths match the new mode;
     * the selected plan is kept.
     */
    fun toggleDetailed() { detailed = !detailed
        selectDiveplanAtIndex( selectedDivePlan )
    }

    /**
     * Parses the selected plan again and returns the localized phase type followed by its
     * formatted end depth; an index past the last phase gives the literal "Issues".
     */
    private fun makeTitleForPhaseAtIndex(anIndex: Int ): String{
        val dive = ComputedDive()
        dive.fromRepresentation(diveplans.getJSONObject(selectedDivePlan))

        if(dive.divePhases.size > anIndex)
        {
            val phase = dive.divePhases.get(anIndex)
            val phaseDepth = phase.endDepth
            val dep = Units.createDepth(0.0)

            return String.format("%s %s",Localize.get(phase.phaseTypeName),dep.formatAsString(phaseDepth, true))
        }


        return "Issues"
    }

    /**
     * Handles taps on the add button and on issue overlays; the position tested is the center of
     * the tapped cell's hit rectangle, not the touch point.
     */
    override fun clickedOnCell(aCell: DiveCell ) {

        val cellPosition = Rect()
        aCell.getHitRect(cellPosition)
        val clickedAt = Point(cellPosition.centerX(), cellPosition.centerY())

        // The first column title carries the image added in makeTableHeader and acts as the button
        // that stores the current dive parameters in the history and recomputes.
        if (aCell == columnTitles.first()) {
            // Button for adding to the plan
            module.addDiveToHistory(module.diveParameters)
            module.requestRecomputeAndDisplay()
            return
        }

        // Now find out if we clicked on an issues overlay.
        for (i in issues.indices) {
            // Placeholders are plain objects and are skipped, so only inflated overlays can be
            // hit.
            if (issues[i] is LinearLayout) {

                val issuesJSON = issuesByGroup[i]
                val issue = issues[i] as LinearLayout
                issue.getHitRect(cellPosition)
                // The first overlay that contains the cell center wins, and the method returns
                // even when the paired JSON entry is a placeholder, as it is for an overlay that
                // shows only a gas switch.
                if (cellPosition.contains(clickedAt.x, clickedAt.y)) {
                    // We clicked on this particular issues area. Extract and evaluate the JSON issues array.
                    if (issuesJSON is JSONArray) {
                        var issuesJSONArray: JSONArray = issuesJSON
                        val overlayName = issue.transitionName
                        var issueTitle = Localize.get( "CNS" )

                        // Phase overlays show the phase's own issues unfiltered, titled by the
                        // phase; the text after the six characters of PHASE_ is the index into
                        // divePhases, so PHASE_3 gives 3.
                        if( overlayName.startsWith( "PHASE_") )
                        {
                            val phaseIndex = overlayName.substring(6)
                            issueTitle = makeTitleForPhaseAtIndex(phaseIndex.toInt())
                        }
                        else
                        {
                            // Keys of the issues shown by this overlay start with its name.
                            val phaseKey : String = overlayName

                            // filter this issues list if it starts with the current phase
                            val filteredIssues = JSONArray()
                            // The CNS overlays are paired with the whole dive's issues, so only
                            // the issues whose _key starts with the overlay name, THIS_DIVE_CNS or
                            // ALL_DIVES_CNS, are kept.
                            for(i in 0 until issuesJSONArray.length()) {
                                val iss: JSONObject = issuesJSONArray.getJSONObject(i)
                                val key : String = iss.getString("_key")
                                if(key.startsWith( phaseKey ))
                                {
                                    // add this issue to the filteredIssues
                                    filteredIssues.put( iss )
                                }
                            }
                            issuesJSONArray = filteredIssues
                        }

                        val issuesList =
                            IssuesPopup(issueTitle, issuesJSONArray)

                        // Shown through the parent fragment's fragment manager under the tag
                        // diveplan_issues.
                        issuesList.show(parentFragment.parentFragmentManager, "diveplan_issues")
                    }
                    return
                }
            }
        }
    }

    /**
     * Empties every row and overlay list before the base class clears its own state; the builders
     * only append, so this has to run before makeTableContent.
     */
    override fun clearAll() {
        this.phases.clear()
        this.oxygenValues.clear()
        this.gasRequirements.clear()
        this.issues.clear()
        this.issuesByGroup.clear()
        super.clearAll()
    }

    /**
     * Sum of the current mode's column widths plus one padding before and after each column; five
     * columns give six paddings.
     */
    override fun getComputedLayoutWidth(): Int {
        var width = cellsPadding
        var widths = this.columnsSizes
        if(detailed)
            widths = this.columnsSizesDetailed
        widths.forEach { width += it + cellsPadding }
        return width
    }

    /**
     * Each row counts as row height plus padding; the three extra rows cover the header and the
     * blank gaps that layoutPhases leaves before the gas and oxygen sections.
     */
    override fun getComputedLayoutHeight(): Int {
        return (phases.size + gasRequirements.size + oxygenValues.size + 3 ) * (DiveCellFactory.defaultRowHeight + cellsPadding) + cellsPadding
    }

    override fun refreshInternal() {
        // Without this key the previous plans and rows stay as they were; with it the selection
        // goes back to the first plan.
        if(this.content.has("dive_plans")) { // If we have plans to show...
            this.diveplans = this.content.getJSONArray("dive_plans")
            this.selectedDivePlan = 0
            // Buttons are rebuilt first, then the lists are cleared and the content is built
            // before the header, the same order selectDiveplanAtIndex uses.
            this.makeDiveplanButtons()
            this.clearAll()
            makeTableContent()
            makeTableHeader()
        }
        super.refreshInternal()
    }

    /**
     * Eleven keys in the order produced by getPhaseValuesDetailed and sized by
     * columnsSizesDetailed.
     */
    private fun getDetailedColumnsTitles(): Array<String>{
        return arrayOf("PHASE", "DEPTH", "DURATION", "RUNTIME", "GAS", "PPO2", "EAD", "END",  "CNS", "OTU", "VOLUME")
    }

    /**
     * Five keys matching the values of getPhaseValues and the entries of columnsSizes.
     */
    private fun getBasicColumnTitles(): Array<String>{
        return arrayOf("PHASE", "DEPTH", "RUNTIME", "GAS", "PPO2")
    }

    /**
     * Creates a non-bold value cell, adds it as a child view and records it in the given row; the
     * row index is passed on to the factory.
     */
    private fun makeCellAndAddToArray( anArray : ArrayList<DiveCell>, aValue : String, aRowIndex  : Int, aWidth : Int ) {
        val valueCell = DiveCellFactory.makeValueCell(context, aValue, aWidth, aRowIndex )
        valueCell.setBoldTypeFace(false)
        this.addView(valueCell)
        anArray.add(valueCell)
    }


    /**
     * Produces the five basic values in title order: localized phase type, end depth, runtime in
     * minutes, localized gas name and maximum ppO2.
     */
    private fun getPhaseValues( aPhase: Phase ) : ArrayList<String> {
        val anArray = ArrayList<String>()
        var depthString = depth.formatAsString(aPhase.endDepth, true)
        val gas = Localize.get(aPhase.gasForPhase.gasBlend.identifier)

        // Metric depths that are not whole meters are shown with one decimal.
        if (Units.currentUnitMode == UNIT_SET.METRIC) {
            // The remainder of the depth in decimeters modulo 10 is the fractional part: 4.5 gives
            // 45 with remainder 5, so the text becomes "4.5 m", while 6.0 gives 60 and keeps the
            // formatter's text.
            val depthInDecimeters = aPhase.endDepth * 10
            if (depthInDecimeters % 10 > 0.0) {
                depthString = String.format("%.1f m", depthInDecimeters * 0.1)
            }
        }

        anArray.add(Localize.get(aPhase.phaseTypeName))
        anArray.add(depthString)

        // Runtime is held in seconds and shown as rounded minutes in parentheses; 1500 s gives "(
        // 25 )".
        val runtime = String.format("( %.0f )", aPhase.runtime / 60.0)
        anArray.add(runtime)
        anArray.add(gas)

        // Two decimals, so 1.4 shows as "1.40".
        val ppO2Formatted = String.format( "%.2f", aPhase.maxPPO2 )
        anArray.add(ppO2Formatted)

        return anArray
    }

    // Duration, EAD, END, CNS, OTU, Volume
    private fun getPhaseValuesDetailed(aPhase: Phase): ArrayList<String> {
        // Starts from the basic five values and inserts the duration at index 2, between depth and
        // runtime, as the detailed titles expect; the remaining values are appended after ppO2.
        val anArray = getPhaseValues( aPhase )


        val durationString = Units.convertSecondsToMMSS((aPhase.duration))
        anArray.add(2, durationString)

        val airDepthString = depth.formatAsString(aPhase.equivalentAirDepth, true)
        anArray.add(airDepthString)
        val narcosisDepthString = depth.formatAsString(aPhase.equivalentNarcosisDepth, true)
        anArray.add(narcosisDepthString)

        // CNS is multiplied by 100 here, so a value of 0.125 shows as "12.5".
        val cnsString = String.format("%.1f", aPhase.cns*100.0)
        anArray.add(cnsString)
        val otuString = String.format("%.1f", aPhase.otu)
        anArray.add(otuString)

        // Gas volume this phase requires, formatted with the volume unit.
        val volumeString = volume.formatAsString(aPhase.gasVolumeRequired, true)
        anArray.add(volumeString)

        return anArray
    }

    /**
     * Each call appends one entry to issues and one to issuesByGroup. An overlay is made when
     * there is any issue or a gas switch, otherwise both lists get placeholders. anIndex 0 or more
     * names a phase, -1 and -2 the dive's CNS rows, and other values leave the overlay unnamed.
     */
    private fun addIssues(someIssues: JSONArray, aSeverity: Int, anIndex: Int, hasGasSwitch : Boolean) {

        if (aSeverity > 0 || hasGasSwitch) {
            var color = R.color.transparent
            var iconResource = R.drawable.info
            val newElement =
                LayoutInflater.from(context).inflate(R.layout.issues_overlay, this, false) as LinearLayout

            val icon = newElement.findViewById<ImageView>(R.id.icon)
            val gasImage = newElement.findViewById<ImageView>(R.id.gas_switch_icon)
            if (hasGasSwitch) {
                gasImage.visibility = View.VISIBLE
            }

            // A gas switch without issues gets an overlay that shows only the gas icon; its
            // placeholder JSON makes a tap on it show nothing.
            if (aSeverity == 0) {
                icon.visibility = View.INVISIBLE
                this.issuesByGroup.add(Any()) // A placeholder for uniform processing
            } else {
                // clickedOnCell reads this name to choose the title and the filter, so the CNS
                // names have to match the _key prefixes of the dive's issues.
                if (anIndex >= 0) {
                    val transitionName = String.format("PHASE_%d", anIndex)
                    newElement.transitionName = transitionName
                } else if (anIndex == -1) {
                    newElement.transitionName = "THIS_DIVE_CNS"
                } else if (anIndex == -2) {
                    newElement.transitionName = "ALL_DIVES_CNS"
                }

                // Severity 1 keeps the info icon on a transparent background, 2 shows a warning on
                // yellow and 3 or more a warning on red.
                if (aSeverity > 1) {
                    if (aSeverity > 2) {
                        iconResource = R.drawable.warning
                        color = R.color.transparentRed
                    } else {
                        iconResource = R.drawable.warning
                        color = R.color.transparentYellow
                    }
                }

                this.issuesByGroup.add(someIssues)
            }

            icon.setImageResource(iconResource)
            newElement.setBackgroundColor(ContextCompat.getColor(context, color))
            // Added after the row's cells, so it is drawn on top of them.
            this.addView(newElement)
            this.issues.add(newElement)
        }
        else {
            this.issues.add(Any()) // A placeholder for uniform processing
            this.issuesByGroup.add(Any()) // A placeholder for uniform processing
        }
    }

    /**
     * Marks the button whose position equals selectedDivePlan as active and all others inactive;
     * every child of the selector is cast to Button and taken to be in plan order.
     */
    private fun updateSelectedButtonAppearance() {
        val diveplanSelector =
            this.diveplanSelector.findViewById<LinearLayout>(R.id.diveplan_selector)
        if (diveplanSelector != null) {
            for (i in 0 until diveplanSelector.childCount) {
                val buttonView = diveplanSelector.getChildAt(i) as Button
                if (i == this.selectedDivePlan) {
                    buttonView.setBackgroundResource(R.drawable.button_active)
                } else {
                    buttonView.setBackgroundResource(R.drawable.button_inactive)
                }
            }
        }
    }

    /**
     * Switches plans and rebuilds the table from scratch; the index comes from a button's
     * position, so it lies within diveplans.
     */
    private fun selectDiveplanAtIndex(anIndex: Int) {
        this.selectedDivePlan = anIndex
        this.updateSelectedButtonAppearance()
        this.clearAll()
        makeTableContent()
        makeTableHeader()
    }

    /**
     * Replaces the selector buttons with one per plan in array order, so a button's child index
     * equals its plan index.
     */
    private fun makeDiveplanButtons()
    {
        val diveplanSelector =
            this.diveplanSelector.findViewById<LinearLayout>(R.id.diveplan_selector)
        if (diveplanSelector != null) {
            val padding = DiveCellFactory.dpToPx(5F, context).toInt()
            // Clear the previous buttons
            diveplanSelector.removeAllViews()

            // Add buttons for every plan.
            for (i in 0 until diveplans.length()) {
                val dive = diveplans.getJSONObject(i)
                val diveName = dive.getString("identifier")

                var identifier = ""
                // Names containing Oxygen get only that word localized and keep the rest as it is;
                // other names are localized as a whole.
                if( diveName.contains("Oxygen") )
                    identifier = diveName.replace("Oxygen", Localize.get("Oxygen") )
                else
                    identifier = Localize.get( diveName )

                val button = Button(context)
                button.setSingleLine()
                button.text = identifier
                button.setTextColor(Color.parseColor("#ffffff"))
                button.setPadding(padding, padding, padding, padding)
                button.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                // The plan index is read from the button's position when it is clicked rather than
                // captured from the loop variable.
                button.setOnClickListener { v -> // The button of a Diveplan has been clicked.
                    if (v != null) {
                        val parent = v.parent as LinearLayout
                        val diveNumber = parent.indexOfChild(v)
                        this.selectDiveplanAtIndex(diveNumber)
                    }
                }
                diveplanSelector.addView(button)
            }
            this.updateSelectedButtonAppearance()
        }
    }

    /**
     * Parses the selected plan and appends its rows in display order: phases, gas requirements,
     * oxygen toxicity. Nothing happens if the selection is past the end of diveplans.
     */
    private fun makeTableContent() {
        if (diveplans.length() > selectedDivePlan) {
            val diveplanJSON = (this.diveplans[selectedDivePlan]) as JSONObject
            val dive = ComputedDive()
            // One widths array serves all three sections; the gas and oxygen rows use only its
            // first three entries.
            var widths = this.columnsSizes; if(detailed) widths = this.columnsSizesDetailed
            dive.fromRepresentation(diveplanJSON)
            var rowIndex = 0

            // Phases
            var encounteredDeco = false
            if(dive.divePhases.size > 0) {
                dive.divePhases.forEach { phase ->
                    val rowItems = ArrayList<DiveCell>()
                    var phaseValues = ArrayList<String>()
                    if(detailed) phaseValues = getPhaseValuesDetailed(phase)
                    else {
                        // Once a deco stop was shown, skip the ascents between the stops
                        if (encounteredDeco && phase.type == DIVE_PHASE.Ascent && phase.endDepth > 0.0) {
                            // A skipped row adds no issue entry either, so phases and issues stay
                            // aligned; an ascent that ends at the surface (end depth 0) is still
                            // shown.
                            return@forEach
                        }
                        phaseValues = getPhaseValues(phase)
                    }

                    for(i in phaseValues.indices)
                    {
                        // Cell i gets width i, so the value order must follow the title order of
                        // the current mode.
                        makeCellAndAddToArray(rowItems, phaseValues[i], rowIndex, widths[i] )
                    }

                    this.phases.add(rowItems)
                    // The index is the phase's position in divePhases, which
                    // makeTitleForPhaseAtIndex expects, even when earlier rows were skipped.
                    addIssues( phase.getIssuesArray(), phase.issuesSeverity, dive.divePhases.indexOf(phase), phase.hasGasSwitch )

                    // Set only after the row is added, so the first deco stop and the ascents
                    // before it are all shown.
                    if (phase.type == DIVE_PHASE.DecoStop)
                        encounteredDeco = true

                    rowIndex++
                }
            }

            // Gas Requirements
            val gasVolumes = dive.requiredGasByBlend
            val headerRow = ArrayList<DiveCell>()
            // Section headers take a row of cells but do not advance rowIndex.
            makeHeaderCell("GAS_REQUIREMENT",widths[0], headerRow)
            makeHeaderCell("VOLUME", widths[1], headerRow)
            makeHeaderCell("WEIGHT", widths[2], headerRow)

            this.gasRequirements.add( headerRow )

            // One row per gas blend with its localized name, required volume and required mass
            // formatted as weight.
            for( i in gasVolumes.indices ) {
                val gasVol = gasVolumes[i]
                val rowItems = ArrayList<DiveCell>()
                makeCellAndAddToArray(rowItems, Localize.get(gasVol.gasBlend.identifier), rowIndex, widths[0] ) // Gas Blend
                val vol = volume.formatAsString(gasVol.volumeRequired, true)
                makeCellAndAddToArray(rowItems, vol, rowIndex, widths[1] ) // Volume
                val wei = weight.formatAsString(gasVol.massRequired, true)
                makeCellAndAddToArray(rowItems, wei, rowIndex, widths[2] ) // Weight
                this.gasRequirements.add( rowItems )
                rowIndex++
            }

            // Oxygen toxicity
            val oxyRow = ArrayList<DiveCell>()
            makeHeaderCell("OXYGEN_TOXICITY",widths[0], oxyRow)
            makeHeaderCell("CNS", widths[1], oxyRow)
            makeHeaderCell("OTU", widths[2], oxyRow)
            this.oxygenValues.add( oxyRow )

            // Placeholders so the issue overlays stay aligned with their rows.
            repeat( this.gasRequirements.size + 3 ) {
                // Index -3 with severity 0 always takes the placeholder branch. There is one per
                // gasRequirements row, header included, plus three for the two section gaps and
                // the oxygen header; two blends give 3 + 3 = 6 placeholders before the this-dive
                // row.
                this.addIssues( JSONArray(),0,-3, false )
            }

            // CNS
            val thisDiveRow = ArrayList<DiveCell>()
            makeCellAndAddToArray(thisDiveRow, Localize.get("THIS_DIVE"), rowIndex, widths[0] )
            // cNSForThisDive is printed as given with a percent sign, while the phase CNS values
            // are multiplied by 100.
            val cnsThisDive = String.format("%.1f %%", dive.cNSForThisDive )
            makeCellAndAddToArray(thisDiveRow, cnsThisDive, rowIndex, widths[1] )
            val otuThisDive = String.format("%.1f", dive.oTUForThisDive )
            makeCellAndAddToArray(thisDiveRow, otuThisDive, rowIndex, widths[2] )
            this.oxygenValues.add( thisDiveRow )
            // Its overlay is named THIS_DIVE_CNS, and a tap on it filters the dive's issues by
            // that prefix.
            this.addIssues( dive.getIssuesArray(), dive.getIssueWithPrefixSeverity("THIS_DIVE_CNS_"), -1, false )
            rowIndex++

            // Only show if we already have some dives in our history.
            if( module.getNumberOfDivesInHistory() > 0 ) {
                val allDivesRow = ArrayList<DiveCell>()
                makeCellAndAddToArray(allDivesRow, Localize.get("ALL_DIVES"), rowIndex, widths[0] )
                // This row shows CNS and OTU at the end of this dive; with no dives in the history
                // the row and its overlay are left out, so it is always the last entry in issues
                // when present.
                val cnsAllDives = String.format("%.1f %%", dive.cNSEndOfThisDive )
                makeCellAndAddToArray(allDivesRow, cnsAllDives, rowIndex, widths[1] )
                val otuAllDives = String.format("%.1f", dive.oTUEndOfThisDive )
                makeCellAndAddToArray(allDivesRow, otuAllDives, rowIndex, widths[2] )
                this.oxygenValues.add( allDivesRow )
                this.addIssues( dive.getIssuesArray(), dive.getIssueWithPrefixSeverity("ALL_DIVES_CNS"), -2, false )
            }
        }
    }

    /**
     * Adds the titles of the current mode to columnTitles, each sized to its column width.
     */
    override fun makeTableHeader()
    {
        var headerTitles = this.getBasicColumnTitles()
        var widths = this.columnsSizes
        if(detailed) {
            headerTitles = this.getDetailedColumnsTitles()
            widths = this.columnsSizesDetailed
        }


        for(i in headerTitles.indices)
        {
            makeHeaderCell(headerTitles[i], widths[i], this.columnTitles )
            // The image goes on the first title cell, which clickedOnCell treats as the
            // add-to-history button.
            if( i == 0 ) {
                columnTitles.first().addImage() // Assume the first one is the button
            }
        }
    }

    /**
     * Ignores the bounds passed in; each helper works out positions from padding, row height and
     * column widths, and layoutPhases also places the gas and oxygen sections.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        this.layoutTableHeader()
        this.layoutPhases()
        this.layoutIssues()
    }
    /**
     * Lays out rows from the given top, each cell at its measured size but starting where its
     * column begins, so columns line up when cells differ in width. Returns the top of the row
     * after the last one.
     */
    private fun layoutSection( aSection : ArrayList<ArrayList<DiveCell>>, anYOffset : Int, someWidths : Array<Int> ) : Int
    {
        var yOffset = anYOffset
        aSection.forEach { item ->
            var accumulatedWidth = cellsPadding
            for (col in item.indices) {
                val view = item[col]
                view.measure(0,0)
                view.layout(accumulatedWidth, yOffset, accumulatedWidth + view.measuredWidth, yOffset + view.measuredHeight)
                // With a padding of 4 and a first width of 175, the second cell starts at 4 + 4 +
                // 175 = 183.
                accumulatedWidth = accumulatedWidth + cellsPadding + someWidths[col]
            }
            yOffset = yOffset + cellsPadding + DiveCellFactory.defaultRowHeight
        }
        return yOffset
    }
    /**
     * Places one entry per row, starting just below the header; placeholders also advance by a
     * full row, which is why addIssues must be called once per row and in row order.
     */
    private fun layoutIssues() {
        var yOffset = cellsPadding + DiveCellFactory.defaultRowHeight
        val fullRowRight = this.getComputedLayoutWidth() - this.cellsPadding

        var headerWidth = 0
        for (i in 0 until 3)
            // Sum of the first three column widths of the current mode, with no padding added.
            headerWidth = headerWidth + (if (detailed) this.columnsSizesDetailed else this.columnsSizes)[i]
        this.issues.forEach { element ->
            if (element is ViewGroup) {
                val itemTop = yOffset
                // Entries past the phase rows belong to the gas and oxygen sections. They are
                // narrowed to the first three column widths of the current mode, matching the
                // three columns those sections use.
                val adjustedRight = if (this.issues.indexOf(element) >= this.phases.size) {
                    headerWidth
                } else {
                    fullRowRight
                }
                element.measure(0,0)
                // Overlays start at the left padding and are one row height tall.
                element.layout(cellsPadding, itemTop, adjustedRight, itemTop + DiveCellFactory.defaultRowHeight)
            }
            yOffset = yOffset + cellsPadding + DiveCellFactory.defaultRowHeight
        }
    }

    /**
     * Lays out the phase rows below the header, then the gas and oxygen sections, each after a
     * blank gap of one row height.
     */
    private fun layoutPhases() {

        var accumulatedWidth = cellsPadding
        var yOffset = cellsPadding + DiveCellFactory.defaultRowHeight
        var widths = this.columnsSizes; if(detailed) widths = this.columnsSizesDetailed

        this.phases.forEach { phase ->
            accumulatedWidth = cellsPadding
            for (col in phase.indices) {
                val view = phase[col]
                view.measure(0,0)
                view.layout(accumulatedWidth, yOffset, accumulatedWidth + view.measuredWidth, yOffset + view.measuredHeight)
                accumulatedWidth += cellsPadding + widths[col]
            }
            yOffset = yOffset + cellsPadding + DiveCellFactory.defaultRowHeight
        }

        // The added defaultRowHeight is the blank gap before the gas section; layoutSection
        // returns the y from which the gap before the oxygen section is measured.
        yOffset = layoutSection( this.gasRequirements, yOffset + DiveCellFactory.defaultRowHeight, widths )
        this.layoutSection( this.oxygenValues, yOffset + DiveCellFactory.defaultRowHeight, widths )
    }
}
