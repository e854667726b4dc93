/*
 * Holds an ordered list of options for one setting and tracks which of them are selected, in one
 * of several display and selection modes. In single-select modes the setting value is the chosen
 * option's identifier string. In the multi-select mode it is an ArrayList of identifiers, changed
 * in place and then passed back through setSettingValue. Each selection change also shows or hides
 * the option's linked layout through onOptionSelectionChanged. fromRepresentation rebuilds the
 * mode, flags and options from JSON, decodeValue and encodeValue convert the value between JSON
 * and these two shapes, and asRepresentation writes back only options that carry extra state.
 */
package com.valvavel.diveplanner.headlessinterface

import android.util.Log
import java.util.Collections
import org.json.JSONArray
import org.json.JSONObject

class SettingItemValueList : SettingItem {
    /**
     * Options in display order; indexes used throughout this class refer to positions in this
     * list.
     */
    protected val values = ArrayList<SettingOption>()
    protected var mode = MODE.VALUE_LIST_READ_ONLY_VERTICAL
    /**
     * When true, picking the already selected option in single-select mode clears the value
     * instead of keeping it.
     */
    protected var supportsEmptySelection = false
    protected var reorderable = false
    /**
     * In multi-select mode, makes the option at index 0 exclusive with all the other options.
     */
    protected var firstItemResets = false

    enum class MODE {
        VALUE_LIST_READ_ONLY_VERTICAL,
        VALUE_LIST_READ_ONLY_HORIZONTAL,
        VALUE_LIST_PICK_ONE_VERTICAL,
        VALUE_LIST_PICK_ONE_HORIZONTAL,
        /**
         * isSelectable compares ordinals, so every mode declared from VALUE_LIST_PICK_ONE_VERTICAL
         * onward counts as selectable, and reordering these entries changes that result.
         */
        VALUE_LIST_PICKER,
        VALUE_LIST_PICK_MANY_VERTICAL,
    }

    object ModeNames {
        /**
         * The index that decodeEnum returns for these names is used directly as a MODE ordinal, so
         * this order must match the MODE declaration.
         */
        val names = arrayOf("read_only_vertical",
                                     "read_only_horizontal",
                                     "pick_one_vertical",
                                     "pick_one_horizontal",
                                     "picker",
                                     "many",)
    }

    constructor()

    constructor(aMode : MODE, anIdentifier: String, aPrimaryLabel : String, isItemDisclosable : Boolean = false, isEmptySelectionAllowed : Boolean = false) : this() {
        mode = aMode
        identifier = anIdentifier
        primaryLabel = aPrimaryLabel
        isDiscloseable = isItemDisclosable
        supportsEmptySelection = isEmptySelectionAllowed
    }

    fun addOption(anIdentifier : String, aLabel : String, aSecondaryLabel : String? = null) {
        val option = SettingOption(anIdentifier, aLabel, aSecondaryLabel)
        values.add(option)
        // Only while there is no value: the option at index 0 is selected, which is not
        // necessarily the one just added.
        if (this.value == null) {
            selectOptionAtIndex(0)
        }
    }

    override fun hasChanged() : Boolean {
        // Any linked item that reports a change marks this item as changed too, before the base
        // flag is read.
        for (optionItem in values) {
            val optionalItem = optionItem.getOptionalSettingItem()
            if (optionalItem != null) {
                if (optionalItem.hasChanged()) {
                    setChanged()
                }
            }
        }
        return super.hasChanged()
    }

    override fun getValueDescription(): String? {
        var description : String? = null
        val settingValue = this.getSettingValue()
        if (settingValue is String) {
            val theOption = getOptionWithIdentifier(settingValue)
            if (theOption != null) {
                return theOption.itemPrimaryLabel
            }
        } else if (settingValue is ArrayList<*>) {
            // In multi-select mode the labels are joined with no separator, e.g. ["a","b"] with
            // labels "A" and "B" gives "AB".
            description = ""
            for (item in settingValue) {
                val theOption = getOptionWithIdentifier(item as String)
                description += theOption!!.itemPrimaryLabel
            }
        }
        return description;
    }

    fun canReorder() : Boolean {
        return reorderable
    }

    fun getValueListMode() : MODE = mode

    fun isPicker() : Boolean = mode == MODE.VALUE_LIST_PICKER

    fun isHorizontal() : Boolean = mode == MODE.VALUE_LIST_READ_ONLY_HORIZONTAL || mode == MODE.VALUE_LIST_PICK_ONE_HORIZONTAL

    /**
     * True for both pick-one modes, the picker and the multi-select mode; false for the two
     * read-only modes.
     */
    fun isSelectable() : Boolean = mode >= MODE.VALUE_LIST_PICK_ONE_VERTICAL

    fun isMultiSelect() : Boolean = mode == MODE.VALUE_LIST_PICK_MANY_VERTICAL

    fun isEmptySelectionAllowed() : Boolean = supportsEmptySelection

    fun setEmptySelectionAllowed(aFlag : Boolean) {
        supportsEmptySelection = aFlag
    }

    fun setFirstItemResetsOthers(aFlag : Boolean) {
        firstItemResets = aFlag
    }

    fun selectOptionAtIndex(anOptionIndex : Int) {
        // Throws if the index is outside the option list.
        val option = getPossibleValues()[anOptionIndex]
        selectOption(option)
    }

    fun selectOptionWithIdentifier(anIdentifier : String) {
        // Every option whose identifier matches is selected; when nothing matches, the value is
        // left unchanged.
        for (optionItem in getPossibleValues()) {
            if (optionItem.itemIdentifier == anIdentifier) {
                selectOption(optionItem)
            }
        }
    }

    fun selectOption(anOption: SettingOption) {
        val optionIdentifier = anOption.itemIdentifier
        if (isMultiSelect()) {
            // The new list is assigned directly, without setSettingValue; the call below reports
            // it once an identifier is added.
            if (this.value == null) {
                this.value = ArrayList<String>()
            }
            val oldValue = this.value as ArrayList<String>?
            if (oldValue != null) {
                // With options [none, a, b] and selection ["none"], picking a removes "none" and
                // gives ["a"]; picking none clears the list and gives ["none"].
                if (firstItemResets) {
                    val firstOption = values.get(0)
                    if (anOption == firstOption) {
                        oldValue.clear()
                    } else {
                        oldValue.remove(firstOption.itemIdentifier)
                    }
                }

                // Picking an identifier that is already in the list changes nothing and notifies
                // nothing.
                if (!oldValue.contains(optionIdentifier)) {
                    oldValue.add(optionIdentifier)
                    anOption.onOptionSelectionChanged(true)
                    setSettingValue(oldValue)
                }
            }
        } else {
            // Other options' linked layouts are hidden first, so at most one stays visible.
            for (otherOption in getPossibleValues()) {
                if (otherOption != anOption) {
                    otherOption.onOptionSelectionChanged(false)
                }
            }
            // Toggle off: with empty selection allowed and value "b", picking b again sets the
            // value to null; without that flag the value stays "b".
            if (supportsEmptySelection && anOption == this.getSelectedOption()) {
                anOption.onOptionSelectionChanged(false)
                setSettingValue(null)
            } else {
                anOption.onOptionSelectionChanged(true)
                setSettingValue(optionIdentifier)
            }
        }
    }

    /**
     * Has an effect only in multi-select mode; single-select values change only through
     * selectOption.
     */
    fun deselectOption(anOption: SettingOption) {
        if (isMultiSelect()) {
            val oldValue = this.value as ArrayList<String>?
            if (oldValue != null) {
                oldValue.remove(anOption.itemIdentifier)
                anOption.onOptionSelectionChanged(false)
                // Keeps the list from becoming empty, e.g. deselecting the last item "a" gives
                // ["none"] when index 0 holds the "none" option.
                if (firstItemResets && !isEmptySelectionAllowed() && oldValue.isEmpty()) {
                    val firstOption = values.get(0)
                    oldValue.add(firstOption.itemIdentifier)
                }
                setSettingValue(oldValue)
            }
        }
    }

    fun requestDeleteOption(anOption: SettingOption) {
        // The option is only flagged as deleted and stays in the list, so asRepresentation still
        // writes it out.
        anOption.setIsDeleted(true)
        setChanged()
        notifyObservers()
    }

    override fun isValid(): Boolean {
        var valid = true
        // A setting that is not mandatory is always valid; a mandatory one needs a non-empty list
        // or a non-empty identifier string.
        if (isMandatory) {
            if (isMultiSelect()) {
                val oldValue = this.value as ArrayList<*>?
                if (oldValue == null || oldValue.count() <= 0) {
                    valid = false
                }
            } else {
                val oldValue = this.value as String?
                if (oldValue == null || oldValue.length <= 0) {
                    valid = false
                }
            }
        }
        return valid
    }

    override fun updateValidity() {
        isDiscloseable
    }

    fun getSelectedOptionIndex() : Int {
        val foundOption = getSelectedOption()
        if (foundOption != null) {
            return values.indexOf(foundOption)
        } else {
            // Also returned in read-only and multi-select modes, because getSelectedOption yields
            // null there.
            return -1
        }
    }

    fun getSelectedOption() : SettingOption? {
        var foundOption : SettingOption? = null
        // Only single-select modes are considered, so read-only and multi-select modes always give
        // null.
        if (isSelectable() && !isMultiSelect()) {
            val selectedValue = this.getSettingValue() as String?
            if (selectedValue != null) {
                for (option in values) {
                    if (selectedValue == option.itemIdentifier) {
                        foundOption = option
                        break
                    }
                }
            }
        }
        return foundOption
    }

    fun getPossibleValues() : ArrayList<SettingOption> {
        // Returns the backing list itself, so callers that change it change this item's options.
        return values
    }

    fun swapValues(firstValueIndex : Int, secondValueIndex : Int) {
        // Collections.swap throws IndexOutOfBoundsException for an index outside the list.
        Collections.swap(values, firstValueIndex, secondValueIndex)
        setChanged()
        notifyObservers()
    }

    fun getOptionIndex(anOption: SettingOption) : Int {
        return values.indexOf(anOption)
    }

    fun getOptionWithIdentifier(anIdentifier: String) : SettingOption? {
        var foundOption : SettingOption? = null
        for (optionItem in values) {
            // The first option with a matching identifier wins; null when none matches.
            if (optionItem.itemIdentifier == anIdentifier) {
                foundOption = optionItem
                break
            }
        }
        return foundOption
    }

    fun getOptionIndexWithIdentifier(anIdentifier: String) : Int {
        // Gives -1 when the identifier is unknown, because indexOf finds no null entry.
        return values.indexOf(getOptionWithIdentifier(anIdentifier))
    }

    fun isOptionSelected(anOption : SettingOption) : Boolean {
        // The option must belong to this list; its position is looked up and passed on.
        val index = values.indexOf(anOption)
        return isOptionSelectedAtIndex(index)
    }

    fun isOptionSelectedAtIndex(anIndex : Int) : Boolean {
        var selected = false
        val theOption = values.get(anIndex)
        if (isMultiSelect()) {
            val oldValues = this.value as ArrayList<String>?
            if (oldValues != null) {
                selected = oldValues.contains(theOption.itemIdentifier)
            }
        } else {
            val oldValue = this.value as String?
            if (oldValue != null) {
                selected = (oldValue == theOption.itemIdentifier)
            }
        }
        return selected
    }

    override fun asRepresentation() : JSONObject {
        val representationToFill = super.asRepresentation()
        val array = JSONArray()
        for(optionItem in getPossibleValues()) {
            // When the list is reorderable, every option is written, so the array carries the
            // current order; otherwise only options with a linked item or a deletion flag are
            // written.
            if (optionItem.getOptionalSettingItem() != null || canReorder() || optionItem.getIsDeleted()) {
                array.put(optionItem.asRepresentation())
            }
        }
        // The "values" key is left out entirely when no option qualifies.
        if (array.length() > 0) {
            representationToFill.put("values", array)
        }
        return representationToFill
    }

    override fun fromRepresentation(aRepresentation : JSONObject) {
        // getString and getJSONArray throw JSONException when "reorder_mode" or "values" is
        // missing.
        val reOrderMode = aRepresentation.getString("reorder_mode")
        val valuesArray = aRepresentation.getJSONArray("values")
        val selectionMode = decodeEnum(aRepresentation, "selection_mode", ModeNames.names)
        mode = MODE.values()[selectionMode]
        reorderable = reOrderMode == "reorderable"
        supportsEmptySelection = aRepresentation.optBoolean("empty_selection_allowed")
        firstItemResets = aRepresentation.optBoolean("first_item_resets_selection")
        // Mode and flags are assigned before the base decoding runs; decodeValue and encodeValue
        // read mode, so any call to them from there depends on this order.
        super.fromRepresentation(aRepresentation)
        val count = valuesArray.length()
        for (i in 0 until count) {
            val theValue = valuesArray.getJSONObject(i)
            val content = SettingOption()
            content.fromRepresentation(theValue)
            // Decoded options are appended after any options already in the list.
            values.add(content)
        }
    }

    override fun decodeValue(aValue: Any): Any {
        if (aValue is JSONArray) {
            val jsonArray = aValue
            val value = ArrayList<String>()
            for (i in 0 until jsonArray.length()) {
                // Each array entry becomes one identifier string in the multi-select value.
                value.add(jsonArray.optString(i))
            }
            return value
        } else if (aValue is String) {
            return aValue
        } else {
            Log.w("SettingsItemValueList", "decodeValue : Invalid input value can't be decoded " + aValue)
            // Input that is neither shape falls back to an empty value of the shape the mode
            // expects: an empty list for multi-select, otherwise an empty string.
            if (mode == MODE.VALUE_LIST_PICK_MANY_VERTICAL) {
                return ArrayList<String>()
            }
            return ""
        }
    }

    override fun encodeValue(aValue: Any): Any {
        // In multi-select mode the identifier list is copied into a JSONArray, e.g. ["a","b"]
        // becomes ["a","b"] in JSON; in other modes the value is returned unchanged.
        return if (isMultiSelect()) {
            val refValue = aValue as ArrayList<String>;
            val jsonArray = JSONArray()
            for (item in refValue) {
                jsonArray.put(item)
            }
            jsonArray
        } else {
            aValue
        }
    }

    override fun registerObserver(aCollection : SettingsCollection) {
        super.registerObserver(aCollection)
        // Linked items are registered with the same collection, so their changes reach it as well.
        for (theOption in getPossibleValues()) {
            val theLinkedItem = theOption.getOptionalSettingItem()
            if (theLinkedItem != null) {
                theLinkedItem.registerObserver(aCollection)
            }
        }
    }
}
