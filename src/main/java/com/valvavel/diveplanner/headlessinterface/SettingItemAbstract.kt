package com.valvavel.diveplanner.headlessinterface

import org.json.JSONException
import org.json.JSONObject

/**
 * Represents a setting item
 */
abstract class SettingItemAbstract : Serializable() {
    /**
     * Reading itemIdentifier or calling asRepresentation before setItemIdentifier or
     * fromRepresentation throws UninitializedPropertyAccessException.
     */
    protected lateinit var identifier: String
    protected var primaryLabel: String? = null
    protected var secondaryLabel: String? = null
    protected var subtitleLabel: String? = null

    protected var image: SettingImage? = null
    protected var deleted: Boolean = false
    protected var isDeletable : Boolean = false

    /**
     * Sets the setting item identifier
     *
     * @param anIdentifier identifier to affect
     */
    fun setItemIdentifier(anIdentifier: String) {
        identifier = anIdentifier
    }
    val itemIdentifier: String
        get() = identifier

    val itemPrimaryLabel: String?
        get() = primaryLabel

    /**
     * Sets the setting item primary label
     * This method is intended to be used by custom items
     *
     */
    fun setItemPrimaryLabel(aLabel: String) {
        primaryLabel = aLabel
    }

    val itemSecondaryLabel: String?
        get() = secondaryLabel

    val itemSubtitle: String?
        get() = subtitleLabel

    val itemImage: SettingImage?
        get() = image

    val deletable: Boolean
        get() = isDeletable

    /**
     * Sets whether the object must be deleted
     *
     * @param flag if true, will be deleted by the framework
     */
    fun setIsDeleted(flag: Boolean) {
        deleted = flag
    }

    /**
     * Checks if the setting has been deleted
     *
     * @return true if marked for deletion
     */
    fun getIsDeleted(): Boolean {
        return deleted
    }


    /**
     * Exposes the setting item as a value object
     */
    @Throws(JSONException::class)
    override fun asRepresentation(): JSONObject {
        val representation = super.asRepresentation().apply {
            put("id", identifier)
            // The flag is written only when true, so an absent "deleted" key means not deleted.
            if (deleted) {
                put("deleted", deleted)
            }
        }
        return representation
    }

    /**
     * Interprets a JSON object as a setting item
     *
     * @param aRepresentation representation of the item
     */
    @Throws(JSONException::class)
    override fun fromRepresentation(aRepresentation: JSONObject) {
        // "id" is required, and getString throws JSONException without it. The labels are optional
        // and may stay null.
        identifier = aRepresentation.getString("id")
        primaryLabel = aRepresentation.getStringOrNull("label_primary")
        secondaryLabel = aRepresentation.getStringOrNull("label_secondary")
        subtitleLabel = aRepresentation.getStringOrNull("label_subtitle")
        image = SettingsManager.decodeSettingImage(aRepresentation)
        // A missing "deletable" reads as false.
        isDeletable = aRepresentation.optBoolean("deletable")
    }

}
