/*
 * Represents one identified, labelled entry of a value list that can carry a linked SettingItem.
 * The linked item's layout is shown or hidden as the option's selection changes, and the linked
 * item is serialized as a nested object under "optionalItem".
 */
package com.valvavel.diveplanner.headlessinterface

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import org.json.JSONObject

class SettingOption : SettingItemAbstract {
    protected var optionalItem : SettingItem? = null
    protected var optionalItemLayout : LinearLayout? = null

    constructor() : super()

    constructor(anIdentifier: String, aLabel: String, aSecondaryLabel: String? = null) : this() {
        identifier = anIdentifier
        primaryLabel = aLabel
        secondaryLabel = aSecondaryLabel
    }

    fun getOptionalSettingItem() : SettingItem? = optionalItem

    fun affectOptionalItem(anItem: SettingItem) {
        optionalItem = anItem
    }

    fun setOptionalSettingItemLayout(aLayout: LinearLayout?) {
        optionalItemLayout = aLayout
    }

    fun onOptionSelectionChanged(isSelected: Boolean) {
        // Without an attached layout, selection changes have no visible effect.
        val optionValueLayout = optionalItemLayout
        if (optionValueLayout != null) {
            if (isSelected) {
                optionValueLayout.visibility = View.VISIBLE
            } else {
                // GONE rather than INVISIBLE, so a hidden layout also takes no space.
                optionValueLayout.visibility = View.GONE
            }
        }
    }

    fun affectToImageView(anImageView : ImageView) : Boolean {
        val theImage = image
        // False when there is no image or when the image's own call does not return true.
        return theImage?.affectToImageView(anImageView) == true
    }

    override fun asRepresentation() : JSONObject {
        val representationToFill = super.asRepresentation()
        val linkedItem = getOptionalSettingItem()
        if (linkedItem != null) {
            // The linked item is nested in full, using its own representation.
            representationToFill.put("optionalItem", linkedItem.asRepresentation())
        }
        return representationToFill
    }

    override fun fromRepresentation(aRepresentation : JSONObject) {
        super.fromRepresentation(aRepresentation)
        // The linked item is rebuilt from the same "optionalItem" key that asRepresentation
        // writes.
        optionalItem = SettingsManager.decodeSettingFrom(aRepresentation, "optionalItem")
    }
}
