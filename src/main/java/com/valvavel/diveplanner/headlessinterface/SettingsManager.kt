/*
 * Links settings collections to the headless interface. It fetches a collection's JSON with the
 * "get" call and loads it, sends changed values with the "set" call, and maps setting JSON to the
 * SettingItem subclass named by its "type". The only state it holds is constant keys.
 */
package com.valvavel.diveplanner.headlessinterface

import org.json.JSONObject

object SettingsManager
{ // Contains general functions only (ie, does not keep state)

    private const val kSettings = "Settings"
    private const val kGetCollection = "get"
    private const val kSetCollection = "set"
    private const val kCollectionID = "collection_identifier"

    // Builds a non-local collection that carries only the identifier. If the fetch yields nothing
    // usable, an empty collection is returned.
    fun getSettingsCollection(requestedCollectionID: String): SettingsCollection
    {
        val aCollection = SettingsCollection() // NB: created here but filled from outside
        aCollection.setItemIdentifier(requestedCollectionID)
        refreshSettingsCollection(aCollection)
        return aCollection
    }

    fun refreshSettingsCollection(aCollection: SettingsCollection)
    {
        val collectionIdentifier = aCollection.collectionIdentifier
        val argRepresentation = JSONObject()
        argRepresentation.put(kCollectionID, collectionIdentifier)
        val result = HeadlessAPI.callInterface(kSettings, kGetCollection, argRepresentation)
        // An empty reply, or one whose "id" names another collection, leaves aCollection
        // untouched.
        if (result.length() > 0)
        {
            if (result.optString("id", "") == collectionIdentifier)
                aCollection.fromRepresentation(result)
        }
    }

    fun setSettingCollection(aCollection: SettingsCollection)
    {
        val settingRepresentation = JSONObject()
        val collectionRepresentation = aCollection.asRepresentation()
        settingRepresentation.put(kCollectionID, aCollection.collectionIdentifier)
        // The changed-values delta is wrapped under "collection_values" next to the identifier. A
        // failed set is only printed and not reported to the caller.
        settingRepresentation.put("collection_values", collectionRepresentation)
        val result = HeadlessAPI.callInterface(kSettings, kSetCollection, settingRepresentation)
        if (result.length() == 0) // NB: an empty result means the values were not set
            println("ERROR, unable to set new values for collection")
    }

    fun decodeSetting(aRepresentation: JSONObject): SettingItem
    {
        val typeString = aRepresentation.getString("type")

        // "custom" and unknown types both fall back to the base SettingItem, so unrecognised types
        // do not throw. A missing "type" throws from getString.
        val aSetting = when (typeString) {
            "values_list" -> SettingItemValueList()
            "editable_text" -> SettingItemEditText()
            "editable_multi_text" -> SettingItemMultiEditText()
            "action" -> SettingItemAction()
            "boolean" -> SettingItemBoolean()
            "status" -> SettingItemStatus()
            "custom" -> SettingItem()
            else -> SettingItem()
        }

        aSetting.fromRepresentation(aRepresentation)

        return aSetting
    }

    fun decodeSettingFrom(aRepresentation: JSONObject, aKey: String): SettingItem?
    {
        // Gives null when the key is absent or does not hold a JSON object.
        val aSettingRepresentation = aRepresentation.optJSONObject(aKey)
        return if (aSettingRepresentation != null) decodeSetting(aSettingRepresentation) else null
    }

    fun decodeSettingImage(aRepresentation: JSONObject): SettingImage?
    {
        val aJSONImage = aRepresentation.optJSONObject("image")
        if (aJSONImage != null)
        {
            val aSettingImage = SettingImage()
            aSettingImage.fromRepresentation(aJSONImage)
            return aSettingImage
        }
        return null
    }

    // Each access issues a new fetch and builds a new collection, with no caching.
    val mapStyleSettings: SettingsCollection?
        get() = getSettingsCollection("map_styles")

    val mapOptionsSettings: SettingsCollection?
        get() = getSettingsCollection("map_options")
}
