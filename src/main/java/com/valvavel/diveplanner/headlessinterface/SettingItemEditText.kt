/*
 * Holds a text or numeric entry setting with an optional regex check. setValueFromString stores
 * the typed text, or a locale-parsed number for NUMBER fields, then recomputes a cached validity
 * flag that isValid combines with the base check. getValueAsString and getValueAsNumber read the
 * stored value back in either form. fromRepresentation restores the input type that
 * asRepresentation writes, plus placeholder and regex.
 */
package com.valvavel.diveplanner.headlessinterface

import java.text.NumberFormat
import java.text.ParsePosition
import java.util.Locale
import org.json.JSONObject

class SettingItemEditText : SettingItem {

    var inputType: INPUT_TYPE = INPUT_TYPE.TEXT
        private set
    private var validator: Regex? = null
    /**
     * Result of the last updateValidity; stays true while no regex is set.
     */
    private var valid: Boolean = true
    var placeholderString: String? = null
    var informationString: String? = null

    constructor(
        anInputType: INPUT_TYPE,
        anIdentifier: String,
        aLabel: String,
        aCurrentValue: String,
        aSecondaryLabel: String? = null
    ) {
        identifier = anIdentifier
        primaryLabel = aLabel
        secondaryLabel = aSecondaryLabel
        inputType = anInputType
        value = aCurrentValue
    }

    constructor()

    fun setValidationRegex(aValidation: String?) {
        if (aValidation != null) {
            // Regex.matches tests the whole string, so the pattern must cover the entire value;
            // validity is recomputed at once against the current value.
            validator = Regex(aValidation)
            updateValidity()
        } else {
            validator = null
            valid = true
        }
    }

    override fun updateValidity() {
        val localValidator = validator
        if (localValidator != null) {
            val valueAsString = getValueAsString()
            // With the pattern "[0-9]+", an empty optional field is valid, while an empty
            // mandatory one fails.
            if (!isMandatory && (valueAsString.isEmpty())) {
                // Not checking validity if the field is optional and empty - it's fine!
                valid = true
            } else {
                valid = localValidator.matches(valueAsString)
            }
        } else {
            valid = true
        }
    }

    override fun isValid(): Boolean {
        return valid && super.isValid()
    }

    fun getValueAsString(): String {
        val rawValue = getSettingValue()
        if (rawValue != null) {
            if (rawValue is String) {
                return rawValue
            } else if ((rawValue is Int) || (rawValue is Long)) {
                return java.lang.String.format("%d", rawValue)
            } else if ((rawValue is Float) || (rawValue is Double)) {
                // Uses the default locale, so 3.14 becomes "3.1", or "3,1" where a comma is the
                // decimal sign.
                return java.lang.String.format("%.1f", rawValue)
            }
        }
        return ""
    }

    fun setValueFromString(aValue: String) {
        if (inputType == INPUT_TYPE.NUMBER) {
            // Parse with the user's locale; an emptied field leaves the number unset, and text that
            // is no number is kept as typed for the validation to judge.
            val decimalValue = if (aValue.isEmpty()) null else NumberFormat.getInstance(Locale.getDefault()).parse(aValue, ParsePosition(0)) ?: aValue
            setSettingValue(decimalValue)
        } else {
            setSettingValue(aValue)
        }
        updateValidity()
    }

    fun getValueAsNumber(): Double {
        val settingValue = getSettingValue()
        if (settingValue != null) {
            if (settingValue is Double) {
                return settingValue
            } else if (settingValue is String) {
                // Throws NumberFormatException when the stored text is not a number, such as
                // unparsed input in a NUMBER field.
                return settingValue.toDouble()
            } else if (settingValue is Float) {
                return settingValue.toDouble()
            } else if (settingValue is Int) {
                return settingValue.toDouble()
            } else if (settingValue is Long) {
                return settingValue.toDouble()
            }
        }
        // Null and any other type read as 0.0.
        return 0.0
    }

    enum class INPUT_TYPE {
        TEXT,
        NUMBER,
        ICAO_CODE,
        ATC_FLIGHTPLAN_TEXT,
        ATC_FLIGHTPLAN_NUMBERS,
    }

    override fun asRepresentation(): JSONObject {
        val result = super.asRepresentation()
        result.put("edit_text_type", inputType.name)
        return result
    }

    override fun fromRepresentation(aRepresentation: JSONObject) {
        super.fromRepresentation(aRepresentation)
        val editTextTypeString = aRepresentation.getString("edit_text_type")
        // Throws if the key is missing or names no INPUT_TYPE constant.
        inputType = INPUT_TYPE.valueOf(editTextTypeString)
        placeholderString = aRepresentation.getStringOrNull("placeholder")
        setValidationRegex(aRepresentation.getStringOrNull("validation_regex"))
    }
}
