/*
 * Turns a setting whose value is a JSON array of strings into a single horizontal row of inputs,
 * with one input per entry of its components definition. fromRepresentation loads the definition,
 * and buildEditorRow then walks it in order, calling makeInput for each component. makeInput
 * builds an integer, real or single-character edit field, or a fixed label, and appends it to the
 * row. setupEditTextWithValidator wires each edit field so that a valid entry is written back
 * through updateComponentValue into the matching slot of the setting value. The setting value
 * array must have exactly as many entries as the definition.
 */
package com.valvavel.diveplanner.headlessinterface

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.View.OnClickListener
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.TextView.OnEditorActionListener

import com.valvavel.diveplanner.R
import com.valvavel.diveplanner.dialogs.widgets_library.text_input_validators.TextInputValidator
import com.valvavel.diveplanner.dialogs.widgets_library.text_input_validators.TextInputValidatorDoubleRange
import com.valvavel.diveplanner.dialogs.widgets_library.text_input_validators.TextInputValidatorIntRange
import com.valvavel.diveplanner.utility.LayoutUtilities

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SettingItemMultiEditText : SettingItem() {
    /**
     * Component definitions, each an object with a "type" and, depending on the type, "min"/"max"
     * or "set".
     */
    private var components = JSONArray()


    val componentsCount: Int
        get() = components.length()

    @Throws(JSONException::class)
    fun getComponentAtIndex(anIndex: Int): JSONObject {
        return components.getJSONObject(anIndex)
    }


    /**
     * getJSONArray throws if "components_definition" is absent, in which case the previous
     * definition stays and the superclass is not called.
     */
    @Throws(JSONException::class)
    override fun fromRepresentation(aRepresentation: JSONObject) {
        components = aRepresentation.getJSONArray("components_definition")
        super.fromRepresentation(aRepresentation)
    }

    fun buildEditorRow(): LinearLayout {
        // The inflated layout supplies the info button; removeAllViews detaches it so it can be
        // re-added after the inputs, as the last child.
        val toReturn = LayoutUtilities.layoutInflater.inflate(R.layout.hdui_edit_text_row, null, false) as LinearLayout
        val infoButton = toReturn.findViewById<ImageView>(R.id.setting_info_button)
        toReturn.removeAllViews()
        var weightSum = 0.0f
        for (currentID in 0 until components.length()) {
            val currentComponentDefinition = components.getJSONObject(currentID)
            // Each input adds its weight, so an integer, a constant and a real give a weightSum of
            // 3 + 1 + 3 = 7, and the integer field then takes 3/7 of the width.
            weightSum += makeInput(currentComponentDefinition, toReturn, currentID)
        }
        // Add info button
        run {
            // Without a subtitle the info button is left out entirely, so the row holds only the
            // component views.
            if (subtitleLabel != null) {
                infoButton.visibility = View.VISIBLE
                infoButton.setOnClickListener(OnClickListener { v -> LayoutUtilities.displayToast(subtitleLabel!!) })
                toReturn.addView(infoButton)
            }
        }
        toReturn.weightSum = weightSum
        return toReturn
    }

    /**
     * Returns the layout weight of the added view: 3 for integer and real fields, 1 for character
     * fields and constants.
     */
    @Throws(Exception::class)
    private fun makeInput(
        someParameters: JSONObject,
        aParentLayout: LinearLayout,
        anIndex: Int
    ): Float {
        var weight = 1.0f
        val currentSettingValue = getSettingValue() as JSONArray
        // Checked on every call, so a value array of 2 entries against 3 definitions fails on the
        // first component.
        if (currentSettingValue.length() != components.length()) {
            throw Exception("The number of string components doesn't match the number of components definition")
        }
        val currentComponentValue = currentSettingValue.getString(anIndex)


        val currentComponentType = someParameters.getString("type")
        val view: View
        val context: Context = LayoutUtilities.context
        when (currentComponentType) {
            "integer" -> {
                val currentEditText = EditText(context)
                currentEditText.setText(currentComponentValue)
                val currentValidator: TextInputValidatorIntRange = TextInputValidatorIntRange(
                    someParameters.getInt("min"),
                    someParameters.getInt("max")
                )
                weight = 3f
                setupEditTextWithValidator(
                    currentEditText,
                    currentValidator,
                    aParentLayout,
                    anIndex,
                    weight
                )
                view = currentEditText
            }
            "character" -> {
                val currentEditText: EditText = EditText(context)
                currentEditText.setText(currentComponentValue)
                val currentValidator: TextInputValidator = TextInputValidator()
                // A character field accepts one character, taken from the definition's "set"
                // string.
                currentValidator.setMaxStringLength(1)
                currentValidator.setValidCharacters(someParameters.getString("set"))
                setupEditTextWithValidator(
                    currentEditText,
                    currentValidator,
                    aParentLayout,
                    anIndex,
                    weight
                )
                view = currentEditText
            }
            "real" -> {
                val currentEditText: EditText = EditText(context)
                currentEditText.setText(currentComponentValue)
                val currentValidator: TextInputValidatorDoubleRange = TextInputValidatorDoubleRange(
                    someParameters.getDouble("min"),
                    someParameters.getDouble("max")
                )
                weight = 3f
                setupEditTextWithValidator(
                    currentEditText,
                    currentValidator,
                    aParentLayout,
                    anIndex,
                    weight
                )
                view = currentEditText
            }
            "constant" -> {
                // A constant is shown but never edited, so its slot in the value array is never
                // rewritten here.
                val textView = TextView(context)
                textView.text = currentComponentValue
                textView.setTextColor(Color.WHITE)
                // Edit fields get their layout parameters (with margins) while being set up
                val layoutParams: LinearLayout.LayoutParams =
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, weight)
                textView.setLayoutParams(layoutParams)
                view = textView
            }
            else -> {
                // Any type other than the four above aborts building the row.
                throw Exception("Unknown component type")
            }
        }

        // Views are appended in definition order, so a field's child index in the row equals its
        // component index.
        aParentLayout.addView(view)

        return weight
    }
    @Throws(Exception::class)
    private fun setupEditTextWithValidator(
        aField: EditText,
        aFieldValidator: TextInputValidator?,
        aParentLayout: LinearLayout,
        anIndex: Int,
        aWeight: Float
    ) {
        val fieldMarginDPs = 2f
        val fieldMarginPixels: Int =
            LayoutUtilities.dpToPxI(fieldMarginDPs)
        aFieldValidator!!.setRelatedInputField(aField)
        val layoutParams: LinearLayout.LayoutParams =
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, aWeight)
        layoutParams.setMargins(
            fieldMarginPixels,
            fieldMarginPixels,
            fieldMarginPixels,
            fieldMarginPixels
        )
        aField.setLayoutParams(layoutParams)
        aField.setTextColor(Color.WHITE)
        aField.setBackgroundColor(LayoutUtilities.getColorByID(R.color.hdui_editor_background))
        // The validator is attached as a text watcher and also decides the keyboard input type.
        aField.addTextChangedListener(aFieldValidator)
        aField.setInputType(aFieldValidator.getInputType())
        aField.setGravity(Gravity.CENTER_HORIZONTAL)
        aField.setOnEditorActionListener(object : OnEditorActionListener {
            override fun onEditorAction(
                textView: TextView,
                actionId: Int,
                event: KeyEvent?
            ): Boolean {
                // The text is read before endEditingField runs.
                val currentComponentValueString = aField.text.toString()
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    LayoutUtilities.endEditingField(aField)
                }
                // Invalid text is not stored; the setting keeps its previous value for that
                // component.
                if (aFieldValidator!!.isValid(currentComponentValueString)) {
                    // The slot is found from the field's position among the row's children, which
                    // matches the component index.
                    updateComponentValue(
                        currentComponentValueString,
                        aParentLayout.indexOfChild(textView)
                    )
                }
                // Consumes only the Done action; other editor actions fall through to default
                // handling.
                return (actionId == EditorInfo.IME_ACTION_DONE)
            }
        })
    }


    /**
     * Replaces one string in the array returned by getSettingValue, then passes the array to
     * setSettingValue.
     */
    @Throws(Exception::class)
    private fun updateComponentValue(aValue: String, anIndex: Int) {
        val currentSettingValue = getSettingValue() as JSONArray
        currentSettingValue.put(anIndex, aValue)
        setSettingValue(currentSettingValue)
    }
}
