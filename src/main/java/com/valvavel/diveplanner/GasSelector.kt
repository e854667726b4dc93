/*
 * Builds and runs the dialog where the user picks the dive mode, edits the dive instructions, sees
 * the diluent, switches gases on or off and sets contingency plans for one module. onCreateDialog
 * registers the fragment as an observer of the module, inflates the layout and builds the
 * dive-mode checkboxes and the diluent row once. It then calls update, which rebuilds all five
 * sections; update runs again when the module notifies its observers and after each dive-mode
 * change. Every edit writes into module.diveParameters or the module's gas state and then calls
 * requestRecomputeAndDisplay. Detailed edits open further dialogs through parentFragmentManager,
 * and onDismiss removes the observer.
 */
package com.valvavel.diveplanner

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import com.valvavel.diveplanner.dummy.Modules
import com.valvavel.diveplanner.model.DIVE_MODE
import com.valvavel.diveplanner.model.DiveInstruction
import com.valvavel.diveplanner.model.GasBlend
import com.valvavel.diveplanner.utility.LayoutUtilities
import com.valvavel.diveplanner.utility.Localize
import java.util.Observable
import java.util.Observer

/**
 * Android needs the public no-argument constructor to re-create the fragment, so every piece of
 * state is rebuilt from arguments or from the module rather than carried in constructor fields.
 */
class GasSelector() : DialogFragment(), Observer {
    // The module is named in the arguments, which Android hands back when it re-creates the dialog.
    constructor(aModule: ModuleAdapterAbstract) : this() { arguments = Modules.argumentsFor(aModule) }
    /**
     * The module is resolved on first use, which is the addObserver call in onCreateDialog. The !!
     * throws if Modules finds no module for the arguments.
     */
    private val module by lazy { Modules.moduleFor(arguments)!! }
    /**
     * Holds the switch of the first gas row. It is replaced each time buildGasList runs and stays
     * null until the gas list has been built once.
     */
    private var airSwitch : Switch? = null;
    /**
     * A box's position in this list is the dive-mode index. updateDiveMode uses it as a
     * DIVE_MODE.values() position, and updateCheckboxes compares it with diveMode.value, so the
     * two numberings must agree.
     */
    private val diveModeCheckboxes : ArrayList<CheckBox> = ArrayList<CheckBox>()
    /**
     * These five section containers are assigned in onCreateDialog before any build method reads
     * them.
     */
    private lateinit var diveModeLayout : LinearLayout
    private lateinit var instructionsLayout : LinearLayout
    private lateinit var diluentLayout : LinearLayout
    private lateinit var gasLayout : LinearLayout
    private lateinit var contingencyLayout : LinearLayout

    private fun isCCR() : Boolean {
        return (module.diveParameters.diveMode == DIVE_MODE.CLOSED_CIRCUIT_REBREATHER);
    }

    /**
     * Every module other than a ModuleAdapterDiveTable counts as a dive plan. For a table, the
     * instruction and contingency sections are hidden.
     */
    private fun isDivePlan() : Boolean {
        return (module !is ModuleAdapterDiveTable);
    }

    /**
     * Sets the mode first so that the checkboxes and every rebuilt section read the new value. For
     * example, checking the CCR box (index 1) stores DIVE_MODE.values()[1], shows the diluent and
     * relabels the gas list before the recompute is requested.
     */
    private fun updateDiveMode(aDiveMode : Int) {
        module.diveParameters.diveMode = DIVE_MODE.values()[aDiveMode]
        updateCheckboxes();
        update(null,null);
        module.requestRecomputeAndDisplay();
    }

    /**
     * Gives the dive-mode boxes exclusive checking. Each box's listener is removed before
     * isChecked is set, so this programmatic change does not call updateDiveMode again. Because
     * any change calls updateDiveMode with the box's own index, unchecking the selected box
     * selects the same mode again and it is re-checked.
     */
    private fun updateCheckboxes() {
        var diveModeIndex = module.diveParameters.diveMode.value
        for (checkbox in diveModeCheckboxes) {
            val checkboxIndex = diveModeCheckboxes.indexOf(checkbox)
            checkbox.setOnCheckedChangeListener(null);
            checkbox.isChecked = checkboxIndex == diveModeIndex;
            checkbox.setOnCheckedChangeListener { _, _ -> updateDiveMode(checkboxIndex) };
        }
    }

    /**
     * The editor works on the module and this instruction object directly; the list shown here is
     * rebuilt by the next update or buildInstructions call.
     */
    private fun editInstruction(anInstruction : DiveInstruction) {
        var instructionEditor = InstructionEditor(module,anInstruction);
        instructionEditor.show(parentFragmentManager, "instruction_editor");
    }

    /**
     * Only the instruction rows are rebuilt; the other sections do not depend on the instruction
     * list.
     */
    private fun removeInstruction(anInstruction: DiveInstruction) {
        module.diveParameters.diveInstructions.remove(anInstruction);
        buildInstructions();
        module.requestRecomputeAndDisplay();
    }

    /**
     * Both arguments are ignored. A notification and a direct update(null, null) call do the same
     * thing: a full rebuild of every section.
     */
    override fun update(o: Observable?, arg: Any?) {
// Build the UI
        buildDiveMode();
        buildInstructions();
        buildDiluent();
        buildGasList();
        buildContingencyPlans();
    }

    private fun buildDiveMode() {
        updateCheckboxes();
    }

    /**
     * diluentTitle is created in makeDiluentRow, so that method must have run before this one, or
     * the lateinit access throws. The layout is only hidden, never removed, so switching back to
     * CCR shows the same row again.
     */
    private fun buildDiluent() {
        if (isCCR()) {
// Show the diluent gas
            val diluentGasBlend = module.diveParameters.diluentGasBlend;
            diluentTitle.text = Localize.get(diluentGasBlend.identifier);
            diluentLayout.visibility = View.VISIBLE;
        }
        else {
            diluentLayout.visibility = View.GONE;
        }
    }

    /**
     * Copies the second-to-last instruction through its representation and inserts the copy just
     * before the last one, so the final instruction stays last. For example, with four
     * instructions a copy of index 2 goes in at index 3, and the old last moves to index 4. The
     * list needs at least two instructions, or the index lookup throws.
     */
    private fun insertInstruction() {
        var diveInstructions = module.diveParameters.diveInstructions;
        var instruction = diveInstructions[diveInstructions.size - 2];
        var newInstruction = DiveInstruction();
        newInstruction.fromRepresentation(instruction.asRepresentation());
        diveInstructions.add(diveInstructions.size - 1,newInstruction);
        buildInstructions();
        module.requestRecomputeAndDisplay();
    }

    /**
     * The gas is made inactive before it is removed from the module.
     */
    private fun removeGas(aGas : GasBlend) {
            module.setGasActive(aGas.identifier,false);
            module.removeGas(aGas.identifier);
            buildGasList();
            module.requestRecomputeAndDisplay();
        }

    /**
     * No blend is passed to the editor, which differs from the diluent row, where the existing
     * diluent blend is handed over for editing.
     */
    private fun insertGas() {
            var gasEditor = GasEditor(module);
            gasEditor.show(parentFragmentManager, "gas_editor");
    }

    /**
     * Rows are rebuilt from scratch on every call. Each row's controls depend on its position.
     * Index 0 can only be opened for editing. Index 1 also gets the insert button. Later rows get
     * a delete button. The last row shows its type only and has no actions. With four
     * instructions, rows 0 to 2 can be edited, only row 2 can be deleted, and row 3 is for display
     * only.
     */
    private fun buildInstructions() {
        if (isDivePlan()) {
            var instructionsList : LinearLayout? = instructionsLayout.findViewById(R.id.instructions_list);
            instructionsLayout.visibility = View.VISIBLE;
            // The section is made visible even when its list view is missing; in that case no rows
            // are drawn.
            if (instructionsList == null) return;
            var diveInstructions = module.diveParameters.diveInstructions;
            var inflater = requireActivity().layoutInflater;
            instructionsList.removeAllViews()
            for (instruction in diveInstructions) {
                val instructionRow: LinearLayout = inflater.inflate(R.layout.instruction_row, null) as LinearLayout
                val instructionType: TextView = instructionRow.findViewById(R.id.instruction_type);
                val instructionValues: TextView = instructionRow.findViewById(R.id.instruction_values);
                val insertDelete: ImageView = instructionRow.findViewById(R.id.insert_delete);
                val disclose: TextView = instructionRow.findViewById(R.id.disclose);
                disclose.visibility = View.INVISIBLE;
                insertDelete.setImageDrawable(null);
                instructionType.text = instruction.getInstructionType()
                // This check compares the row with the list's final element using equals, so the
                // last instruction gets no values text and no click handler.
                if (diveInstructions.last() == instruction) {
                    instructionValues.text = "";
                } else {
                    val instructionIndex = diveInstructions.indexOf(instruction);
                    // Rows 0 and 1 get no delete button, so the list can never shrink below its
                    // first two rows plus the last row.
                    if (instructionIndex > 1) {
                        insertDelete.setImageResource(R.drawable.delete);
                        insertDelete.setOnClickListener(View.OnClickListener { removeInstruction(instruction); });
                        disclose.visibility = View.VISIBLE;
                        instructionRow.setOnClickListener { editInstruction(instruction) };
                    } else if (instructionIndex == 1) {
                        disclose.visibility = View.VISIBLE;
                        insertDelete.setImageResource(R.drawable.insert);
                        insertDelete.setOnClickListener(View.OnClickListener { insertInstruction(); });
                        instructionRow.setOnClickListener { editInstruction(instruction) };
                    } else {
                        disclose.visibility = View.VISIBLE;
                        instructionRow.setOnClickListener { editInstruction(instruction) };
                    }
                    instructionValues.text = instruction.getInstructionDescription();
                }
                instructionsList.addView(instructionRow);
            }
        }
        else {
            instructionsLayout.visibility = View.GONE
        }
    }

    private fun buildGasList() {
        // The list is hidden only for a CCR dive table. In a CCR dive plan it is shown as the
        // bailout gases, without the detail text.
        var hideGasList = isCCR() and !isDivePlan();
        if (!hideGasList) {
            var gasList = gasLayout.findViewById<LinearLayout>(R.id.gas_selection_list);
            var inflater = requireActivity().getLayoutInflater();
// Examine all the known gases
            var gasSelectionTitle = Localize.get("GAS_AVAILABLE")
            var gasSelectionDetailText = Localize.get("GAS_AVAILABLE_DETAIL")
            if (isCCR()) {
                gasSelectionTitle = Localize.get("BAILOUT_GAS_AVAILABLE")
                gasSelectionDetailText = ""
            }
            gasLayout.visibility = View.VISIBLE
            LayoutUtilities.affectText(gasSelectionTitle, gasLayout, R.id.gas_label)
            LayoutUtilities.affectText(gasSelectionDetailText, gasLayout, R.id.gas_selection_title)

            gasList.removeAllViews()
            var numberOfGases = module.getNumberOfGasBlends()
            // Rows are rebuilt from the module's current gas order on every call, so indexes
            // stored in switch tags match only the list that is on screen.
            for (gasIndex in 0 until numberOfGases) {
                var gasBlend = module.getGasBlendAtIndex(gasIndex);
                var gasRow = inflater.inflate(R.layout.gas_row,null) as LinearLayout;
                val gasLabel: TextView = gasRow.findViewById(R.id.gas_name);
                val gasActSwitch: Switch = gasRow.findViewById(R.id.gas_switch);
                val gasInsertDelete: ImageView = gasRow.findViewById(R.id.gas_insert_delete);
                gasActSwitch.isChecked = module.getGasActive(gasBlend.identifier)
                // The listener looks up the blend through this tag when the switch is toggled, not
                // through the gasBlend captured when the row was built.
                gasActSwitch.tag = gasIndex;
                gasActSwitch.showText = false;
                gasLabel.text = Localize.get(gasBlend.identifier)
                gasActSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
                    val selectedSwitch: Switch = buttonView as Switch;
                    val selectedGasBlend: GasBlend =
                        module.getGasBlendAtIndex(selectedSwitch.tag as Int);
                    module.setGasActive(selectedGasBlend.identifier, isChecked);
                    // After any toggle, the first row's switch is re-read from the module's "AIR"
                    // state. This keeps it matching whatever the module reports after the change.
                    if (airSwitch != null) {
                        airSwitch!!.isChecked = module.getGasActive("AIR");
                    }
                    module.requestRecomputeAndDisplay();
                };
                // The first row takes the insert button instead of delete, so the first gas cannot
                // be removed from this list. Its switch becomes airSwitch, which every toggle
                // re-syncs.
                if (gasIndex == 0) {
                    airSwitch = gasActSwitch;
                    gasInsertDelete.setImageResource(R.drawable.insert);
                    gasInsertDelete.setOnClickListener(View.OnClickListener { insertGas(); });
                } else {
                    gasInsertDelete.setImageResource(R.drawable.delete);
                    gasInsertDelete.setOnClickListener {
                        // This closure captures the blend of this particular row, so the delete
                        // button removes that gas even though the switch uses an index.
                        removeGas(gasBlend);
                    };
                }
                gasList.addView(gasRow)
            }
        }else {
            gasLayout.visibility = View.GONE
        }
    }

    /**
     * The value is formatted with the unit mode current when the row is built. The selector edits
     * this same CompositeUnit object, and the row text changes only when the section is rebuilt.
     */
    private fun makeOneContingencyRowWithUnit(anInflater : LayoutInflater, aContingencyLayout : LinearLayout,aTitle : String,aUnit : CompositeUnit) {
        var rowLayout : LinearLayout = anInflater.inflate(R.layout.unit_edition_row,null) as LinearLayout;
        val rowLabel : TextView = rowLayout.findViewById(R.id.unit_label)
        val rowValue : TextView = rowLayout.findViewById(R.id.unit_value)
        rowLabel.text = Localize.get(aTitle);
        rowValue.text = aUnit.getDisplayedUnitStringWithUnit(Units.currentUnitMode);
        rowLayout.setOnClickListener(View.OnClickListener { _ : View? ->

// Push a quantity selector dialog onto the stack
            var unitValueSelector = UnitValueSelector(module,aUnit,Localize.get(aTitle));
            unitValueSelector.show(parentFragmentManager, "unit_value_selector");
        });
        aContingencyLayout.addView(rowLayout);
    }

    /**
     * Adds two unit rows (depth and time offsets) and one GF100 toggle. The whole list is cleared
     * first, so repeated updates do not pile up rows.
     */
    private fun buildContingencyPlans() {
        if (isDivePlan()) {
            var inflater = requireActivity().layoutInflater
            var contingencyList = contingencyLayout.findViewById<LinearLayout>(R.id.contingency_plans_list);
            contingencyLayout.visibility = View.VISIBLE;
            if (contingencyList != null) {
                contingencyList.removeAllViews();
                makeOneContingencyRowWithUnit(
                    inflater,
                    contingencyList,
                    "TOO_DEEP",
                    module.diveParameters.contingencyPlanDepthOffset
                )
                makeOneContingencyRowWithUnit(
                    inflater,
                    contingencyList,
                    "TOO_LONG",
                    module.diveParameters.contingencyPlanTimeOffset
                )
                var baseContingencyLayout: LinearLayout = inflater.inflate(R.layout.boolean_edition_row, null) as LinearLayout;
                val gf100Label: TextView = baseContingencyLayout.findViewById(R.id.unit_label)
                val gf100Switch: SwitchCompat = baseContingencyLayout.findViewById(R.id.toggle)
                val gf100Subtitle: TextView = baseContingencyLayout.findViewById(R.id.unit_subtitle)
                gf100Label.text = Localize.get("GF100");
                gf100Subtitle.text = ""
                gf100Subtitle.visibility = View.INVISIBLE;
                gf100Switch.isChecked = module.diveParameters.generatesGF100;
                // The listener is attached after isChecked is set from the parameters, so filling
                // in the initial state does not start a recompute. The listener reads the switch
                // state instead of its callback argument.
                gf100Switch.setOnCheckedChangeListener { _, _ ->
                    module.diveParameters.generatesGF100 = gf100Switch.isChecked;
                    module.requestRecomputeAndDisplay()
                }
                contingencyList.addView(baseContingencyLayout);
            }
        }
        else {
            contingencyLayout.visibility = View.GONE
        }
    }


    /**
     * This pairs with the addObserver call in onCreateDialog; without it the module would keep
     * notifying a dismissed fragment.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        module.deleteObserver(this)
    }

    /**
     * Called once per dialog creation; a second call would append a second diluent row. Its value
     * field is hidden, and the label TextView is kept as diluentTitle so that buildDiluent can
     * show the current blend's name.
     */
    private fun makeDiluentRow() {
        var inflater = requireActivity().layoutInflater
        var diluentList = diluentLayout.findViewById<LinearLayout>(R.id.diluent_list)
// Create a new row in the list
        var gasRow: LinearLayout = inflater.inflate(R.layout.unit_edition_row, null) as LinearLayout
        val diluentRowValue: TextView = gasRow.findViewById(R.id.unit_value)
        LayoutUtilities.affectText("DILUENT_GAS", diluentLayout, R.id.diluent_label)
        diluentRowValue.visibility = View.INVISIBLE;
        diluentTitle = gasRow.findViewById<TextView>(R.id.unit_label) ;
        diluentList.addView(gasRow)

        // Create a selector row and hook it to the listener
        gasRow.setOnClickListener { _: View? ->

// Open the gas editor for the diluent
            var gasEditor = GasEditor(module, module.diveParameters.diluentGasBlend);
            gasEditor.show(parentFragmentManager, "gas_editor");
        }
    }

    /**
     * Assigned in makeDiluentRow and read in buildDiluent.
     */
    private lateinit var diluentTitle : TextView;

    /**
     * Open circuit is added first and CCR second, which gives them indexes 0 and 1. Calling this
     * again would append duplicate boxes with higher indexes.
     */
    private fun makeDiveModeSelector() {
        val openCircuit = diveModeLayout.findViewById<CheckBox>(R.id.open_circuit)
        val ccr = diveModeLayout.findViewById<CheckBox>(R.id.ccr)
        openCircuit.text = Localize.get("Open_Circuit")
        ccr.text = Localize.get("Closed_Circuit_Rebreather")
        diveModeCheckboxes.add(openCircuit)
        diveModeCheckboxes.add(ccr)
        updateCheckboxes()
    }


    /**
     * The order matters here. The container fields are assigned first, then the static labels are
     * set, then the one-time checkbox and diluent rows are built, and last update(null, null)
     * fills the variable sections, which rely on all of these. The OK button only closes the
     * dialog, because every edit is already applied to the module when it is made.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
// Registering as observer
        module.addObserver(this)
        // With no attached activity, the elvis branch throws IllegalStateException. By then the
        // observer has already been registered.
        return activity?.let {
            val builder = AlertDialog.Builder(it)
// Get the layout inflater from the main activity
            val inflater = requireActivity().layoutInflater;
            var gasSelectionLayout = inflater.inflate(R.layout.gas_selection, null) as LinearLayout
            var title = Localize.get("INSTRUCTIONSANDGAS");


            diveModeLayout = gasSelectionLayout.findViewById(R.id.dive_mode)
            instructionsLayout = gasSelectionLayout.findViewById(R.id.instructions);
            diluentLayout = gasSelectionLayout.findViewById(R.id.diluent);
            gasLayout = gasSelectionLayout.findViewById(R.id.gas_selection);
            contingencyLayout = gasSelectionLayout.findViewById(R.id.contingency_plans);

            LayoutUtilities.affectText("DIVEINSTRUCTIONS", instructionsLayout, R.id.instructions_label);
            LayoutUtilities.affectText("GAS_AVAILABLE", gasLayout, R.id.gas_label);
            LayoutUtilities.affectText(
                "GAS_AVAILABLE_DETAIL",
                gasLayout,
                R.id.gas_selection_title
            );
            LayoutUtilities.affectText(
                "CONTINGENCY_PLANS",
                contingencyLayout,
                R.id.contingency_plans_label
            );

            makeDiveModeSelector();
            makeDiluentRow();
            update(null, null);

// Set the layout for the dialog
            builder.setView(gasSelectionLayout)
// Add action buttons
                .setPositiveButton( Localize.get("OK"),
                    DialogInterface.OnClickListener { dialog, id ->
                    })
                .setTitle(title);
            builder.create();

        }  ?: throw IllegalStateException("Activity cannot be null");

    }
}
