/*
 * Holds an on/off setting that also shows or hides sibling layouts named by identifier, some when
 * it is true and others when it is false. fromRepresentation reads both identifier lists and the
 * checkmark flag, setLayoutsByIdentifierList supplies the views, and every value change applies
 * the visibility again. Until layouts are supplied, visibility updates do nothing.
 */
package com.valvavel.diveplanner.headlessinterface

import android.view.View
import android.widget.LinearLayout
import org.json.JSONObject

class SettingItemBoolean : SettingItem {

    private var asCheckmark: Boolean = false
    private val siblingsVisibleOnTrue = ArrayList<String>()
    private val siblingsVisibleOnFalse = ArrayList<String>()
    // Set through setLayoutsByIdentifierList
    private var siblingLayoutsByIdentifier : HashMap<String, LinearLayout>? = null

    constructor(anIdentifier: String, aLabel: String) {
        identifier = anIdentifier
        primaryLabel = aLabel
    }

    constructor()

    /**
     * A missing or non-array key leaves the destination unchanged; entries are appended, so
     * reading a second representation adds to the earlier ones.
     */
    private fun affectStringsFrom(aRepresentation: JSONObject, aKey: String, aDestination: ArrayList<String>) {
        val relevantRepresentation = aRepresentation.optJSONArray(aKey)
        if (relevantRepresentation != null) {
            for (i in 0 until relevantRepresentation.length()) {
                val element = relevantRepresentation.getString(i)
                aDestination.add(element)
            }
        }
    }

    fun hasInteractiveSiblings() : Boolean {
        return (siblingsVisibleOnTrue.count() + siblingsVisibleOnFalse.count()) > 0
    }

    fun setLayoutsByIdentifierList(someLayouts: HashMap<String, LinearLayout>) {
        siblingLayoutsByIdentifier = someLayouts
    }

    val useCheckmarks : Boolean
        get() = asCheckmark

    fun getSelected() : Boolean {
        val setting = getSettingValue()
        // Any value that is not a Boolean, null included, counts as false, so toggle on such a
        // value stores true.
        if (setting is Boolean) {
            return setting
        } else {
            return false
        }
    }

    fun toggle() {
        if (getSelected()) {
            setSettingValue(false)
        } else {
            setSettingValue(true)
        }
    }

    private fun setVisibleForIdentifiers(someIdentifiers: ArrayList<String>, visibility: Boolean) {
        val layouts = siblingLayoutsByIdentifier
        if (layouts != null) {
            for (siblingIdentifier in someIdentifiers) {
                val siblingView = layouts[siblingIdentifier]
                if (siblingView != null) {
                    if (visibility) {
                        siblingView.visibility = View.VISIBLE
                    } else {
                        siblingView.visibility = View.GONE
                    }
                }
            }
        }
    }

    override fun onRenderingDidComplete() {
        // Unlike getSelected, this cast fails unless the stored value is a Boolean.
        val myValue : Boolean = getSettingValue() as Boolean
        setVisibleForIdentifiers(siblingsVisibleOnTrue, myValue)
        setVisibleForIdentifiers(siblingsVisibleOnFalse, !myValue)
    }

    override fun setSettingValue(aValue: Any?, disableNotification : Boolean) {
        super.setSettingValue(aValue, disableNotification)
        // Reapplies sibling visibility after each stored change, since the new value decides which
        // layouts are shown.
        onRenderingDidComplete()
    }

    override fun fromRepresentation(aRepresentation: JSONObject) {
        affectStringsFrom(aRepresentation, "visible_siblings_when_true", siblingsVisibleOnTrue)
        affectStringsFrom(aRepresentation, "visible_siblings_when_false", siblingsVisibleOnFalse)
        asCheckmark = aRepresentation.optBoolean("as_checkmark")
        super.fromRepresentation(aRepresentation)
    }
}
