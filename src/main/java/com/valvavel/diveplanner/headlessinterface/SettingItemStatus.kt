/*
 * Maps a status setting's JSON to one of four states plus an in-progress flag, and supplies a
 * coloured status image when the representation provides none.
 */
package com.valvavel.diveplanner.headlessinterface

import org.json.JSONException
import org.json.JSONObject

class SettingItemStatus : SettingItem {
    /**
     * The order must match StatusNames and StatusImageNames, because all three are indexed by the
     * same position.
     */
    enum class STATUS {
        STATUS_DISABLED,
        STATUS_WARNING,
        STATUS_CAUTION,
        STATUS_OK
    }

    object StatusNames {
        val names =
            arrayOf<String>("disabled", "warning", "caution", "ok")
    }

    object StatusImageNames {
        val names =
            arrayOf<String>("st_gray", "st_red", "st_orange", "st_green")
    }

    // Field(s)
    private var status: STATUS = STATUS.STATUS_DISABLED
    private var inProgress = false

    // Constructor
    constructor()
    constructor(anIdentifier: String, aLabel: String) {
        identifier = anIdentifier
        primaryLabel = aLabel
    }

    // Access
    val isActive: Boolean
        get() = inProgress

    @Throws(JSONException::class)
    override fun fromRepresentation(aRepresentation: JSONObject) {
        // decodeEnum returns a position in the names array, e.g. "caution" → 2.
        val statusValue = decodeEnum(aRepresentation, "status", StatusNames.names)
        super.fromRepresentation(aRepresentation)

        // Position 2 maps to STATUS_CAUTION here.
        status = STATUS.values().get(statusValue)
        // "in_progress" might not be supplied -- we assume it is false then
        inProgress = aRepresentation.optBoolean("in_progress", false)

        // Automatically add an image based on the status, if none has been provided
        if (image == null) {
            val statusImage = SettingImage()
            // STATUS_CAUTION has ordinal 2, which selects "st_orange".
            statusImage.setImageIdentifier(StatusImageNames.names[status.ordinal])
            image = statusImage
        }
    }
}
