package com.valvavel.diveplanner.headlessinterface

import org.json.JSONException
import org.json.JSONObject

/**
 * Represents a setting item
 * This is the common base class of any item
 */
open class SettingItem : SettingItemAbstract() {
    enum class TYPE { UNDEFINED_SETTING, NON_EDITABLE_TEXT, STATUS, ACTION_BUTTON, EDITABLE_TEXT, EDITABLE_MULTI_TEXT, BOOLEAN, VALUES_LIST, DATE, DURATION, RANGE, CUSTOM}

    /**
     * Native type names matching the TYPE enum
     */
    object TypeNames {
        /**
         * Order must match TYPE, because fromRepresentation indexes TYPE.values() with the decoded
         * position.
         */
        val names : Array<String> = arrayOf("undefined", "text", "status", "action", "editable_text", "editable_multi_text", "boolean", "values_list", "date", "duration", "range", "custom")
    }

    protected var value : Any? = null
    protected var type: TYPE = TYPE.UNDEFINED_SETTING
    protected var customType : String? = null
    protected var isDisabled : Boolean = false
    protected var isMandatory : Boolean = false
    protected var isDiscloseable : Boolean = false

    /**
     * Sets whether the settings must have a value
     */
    fun setIsMandatory(aFlag : Boolean) {
        isMandatory = aFlag
    }

    /**
     * Checks if a value is set
     */
    open fun isValid() : Boolean {
        // Only mandatory items can be invalid: a null value fails, a String must be non-empty, and
        // any other non-null value passes.
        if (isMandatory) {
            if (value == null) { return false }
            if (value is String) { return (value as String).isNotEmpty() }
        }
        return true
    }

    /**
     * Affects the setting type
     */
    fun setSettingType(aType : TYPE) {
        type = aType
    }
    /**
     * Returns the setting type
     * @return a TYPE value
     */
    fun getSettingType() : TYPE {
        return type
    }
    /**
     * Returns the setting custom type,
     * to be used to interpret the setting value
     */
    fun getItemCustomType() : String? {
        return customType
    }
    /**
     * Returns the setting value
     * @return a value
     */
    fun getSettingValue() : Any? {
        return value
    }
    /**
     * Returns the label associated to the value
     */
    open fun getValueDescription() : String? {
        value?.let {
            if (it is String) {
                return it
            }
            else if (it is Int) {
                // Only String and Int values have a description; every other type yields null.
                return java.lang.String.format("%d", it)
            }
        }
        return null
    }
    /**
     * Checks whether the setting is disabled
     */
    fun getDisabled() : Boolean {
        return isDisabled
    }
    /**
     * Checks whether the setting present the disclose indicator (arrow)
     */
    fun getDisclosable() : Boolean {
        return isDiscloseable
    }

    /**
     * Marks the item to be removed
     */
    fun requestDelete() {
        // After this, asRepresentation omits the value and the parent writes the deleted flag.
        deleted = true
        setChanged()
        notifyObservers()
    }

    /**
     * Sets the setting value
     *
     * @param aValue value to affect
     * @param disableNotification if true, will not raise observers notification
     */
    open fun setSettingValue(aValue : Any?, disableNotification : Boolean = false) {
        // Stores the value first, then runs the validity hook, so observers notified below see the
        // updated state.
        value = aValue
        updateValidity()
        if (!disableNotification) {
            setChanged()
            notifyObservers()
        }
    }

    /**
     * Registers to be notified of setting changes
     *
     * @param aCollection settings manager to notify whenever the value is changed
     */
    open fun registerObserver(aCollection :SettingsCollection) {
        addObserver(aCollection)
    }

    /**
     * Exposes the setting properties as a dict
     */
    @Throws(JSONException::class)
    override fun asRepresentation() : JSONObject {
        val representation = super.asRepresentation()

        if (!deleted) {
            value?.let {
                val encodedValue = encodeValue(it)
                representation.put("value", encodedValue)
            }
        }
        return representation
    }

    /**
     * Decodes the setting value
     */
    open fun decodeValue(aValue : Any) : Any {
        return aValue
    }
    /**
     * Encodes the setting value
     */
    open fun encodeValue(aValue: Any) : Any {
        return aValue
    }

    /**
     * Called whenever the setting value is set
     */
    open fun updateValidity() {

    }

    /**
     * Intepretes the keys of the represented setting
     */
    @Throws(JSONException::class)
    override fun fromRepresentation(aRepresentation: JSONObject) {
        val t = decodeEnum(aRepresentation, "type", TypeNames.names)
        val decodedValue = aRepresentation.opt("value")

        super.fromRepresentation(aRepresentation)

        // Replaces the type derived in init with the one from the representation.
        type = TYPE.values()[t]

        if (type == TYPE.CUSTOM) {
            // getString throws JSONException if a CUSTOM item lacks "custom-type".
            customType = aRepresentation.getString("custom-type")
        }
        // An absent value leaves the current one unchanged. This path neither calls updateValidity
        // nor notifies observers.
        decodedValue?.let {
            value = decodeValue(it)
        }
        // Missing flags read as false.
        isDisabled = aRepresentation.optBoolean("disabled")
        isDiscloseable = aRepresentation.optBoolean("disclosable")
    }

    /**
     * Sets whether the setting must be updated with the root object
     *
     * @param aFlag if true, marks the setting as changed
     */
    fun markForUpdate(aFlag: Boolean) {
        // Only sets or clears the changed flag. Observers are reached at the next notifyObservers
        // call, and only if the flag is still set.
        if (aFlag) {
            setChanged()
        }
        else {
            clearChanged()
        }
    }

    /**
     * Method called after the settings layout update is completed
     * This method can be redefined and called when the layout is updated.
     */
    open fun onRenderingDidComplete() {
    }

    /**
     * Runs in the base constructor and checks the runtime class. Subclasses not listed keep
     * UNDEFINED_SETTING until fromRepresentation sets the type.
     */
    init {
        // Derives the setting type from the concrete subclass
        if (this is SettingItemStatus) { type = TYPE.STATUS }
        else if (this is SettingItemAction) { type = TYPE.ACTION_BUTTON }
        else if (this is SettingItemEditText) { type = TYPE.EDITABLE_TEXT }
        else if (this is SettingItemMultiEditText) { type = TYPE.EDITABLE_MULTI_TEXT }
        else if (this is SettingItemBoolean) { type = TYPE.BOOLEAN }
        else if (this is SettingItemValueList) { type = TYPE.VALUES_LIST }
        else if (this is SettingItemDate) { type = TYPE.DATE }
        else if (this is SettingItemNonEditableText) { type = TYPE.NON_EDITABLE_TEXT }
    }
}
