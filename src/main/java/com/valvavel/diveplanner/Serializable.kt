/*
 * Base for objects that convert to and from JSONObject: subclasses override asRepresentation and
 * fromRepresentation, while the helpers here encode nested lists, unit values and enums. The base
 * read step loads an issue list from issues.messages_list, which the severity queries then scan.
 * Lists are decoded by instantiating a named class reflectively and letting each instance read its
 * own JSON.
 */
package com.valvavel.diveplanner

import java.util.ArrayList
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

open class Serializable {

    private var issues: JSONArray = JSONArray()

    /**
     * Returns an empty object; encodeArray calls this on each element, so subclasses override it
     * to write their fields, and the issue list is not written here.
     */
    open fun asRepresentation(): JSONObject {
        return JSONObject();
    }

    @Throws(
        ClassNotFoundException::class,
        IllegalAccessException::class,
        InstantiationException::class,
        JSONException::class
    )
    /**
     * Loads issues only when the key is present, otherwise the previous array is kept; the nested
     * object must hold messages_list, or getJSONArray throws JSONException.
     */
    open fun fromRepresentation(aRepresentation: JSONObject) {
        if (aRepresentation.has("issues")) {
            var json_issues = aRepresentation.getJSONObject("issues")
            issues = json_issues.getJSONArray("messages_list");
        }
    }

    fun getIssuesArray() : JSONArray {
        return issues
    }

    val issuesSeverity: Int
        @Throws(JSONException::class)
        get() {
            // Starts at 0, so an empty list or all-negative severities give 0; for example _sev
            // values 1, 3, 2 give 3.
            var topSeverity = 0
            for (i in 0 until issues.length()) {
                val json_issue = issues[i] as JSONObject
                val aSeverity = json_issue.getInt("_sev")
                if (aSeverity > topSeverity) {
                    topSeverity = aSeverity
                }
            }
            return topSeverity
        }

    /**
     *  get the severity of the first issue whose key starts with a specific prefix
     */
    @Throws(JSONException::class)
    fun getIssueWithPrefixSeverity(aPrefix: String): Int {
        // Only the first matching issue counts: keys DECO_1 (2), GAS_LOW (1), GAS_HIGH (3) with
        // prefix GAS give 1, and no match gives 0.
        var refSeverity = 0
        for (i in 0 until issues.length()) {
            val json_issue = issues[i] as JSONObject
            val aKey = json_issue.getString("_key")
            if (aKey.startsWith(aPrefix)) {
                refSeverity = json_issue.getInt("_sev")
                break
            }
        }
        return refSeverity
    }
    /**
     *  Tools to help (de-) serialize arbitrary objects
     */
    fun encodeArray(
        aRepresentation: JSONObject,
        aKey: String,
        anArray: ArrayList<out Serializable>
    ) {
        val rep_array = JSONArray()
        for (obj in anArray) {
            rep_array.put(obj.asRepresentation())
        }
        aRepresentation.put(aKey, rep_array)
    }

    @Throws(
        JSONException::class,
        ClassNotFoundException::class,
        IllegalAccessException::class,
        InstantiationException::class
    )
    fun decodeArray(
        aRepresentation: JSONObject,
        aKey: String,
        aClassToInstantiate: String
    ): ArrayList<Serializable> {
        // A missing key gives an empty list rather than an error.
        val outArray = ArrayList<Serializable>()
        if (aRepresentation.has(aKey)) {
            val inArray = aRepresentation.getJSONArray(aKey)
            // The name must be fully qualified, and the class needs a no-argument constructor and
            // must extend Serializable, or the cast below fails.
            val outCls = Class.forName(aClassToInstantiate)
            for (i in 0 until inArray.length()) {
                val aRep = inArray.getJSONObject(i)
                val aObj: Serializable = outCls.newInstance() as Serializable
                aObj.fromRepresentation(aRep)
                outArray.add(aObj)
            }
        }
        return outArray
    }

    @Throws(JSONException::class)
    fun decodeUnit(
        aStorageObject: JSONObject,
        aKey: String
    ): Double {
        val aValueObj = aStorageObject.getJSONObject(aKey)
        return aValueObj?.getDouble("value") ?: Double.NaN
    }

    @Throws(JSONException::class)
    fun encodeUnit(
        aStorageObject: JSONObject,
        aKey: String,
        aUnit: CompositeUnit
    ) {
        // Stores the SI value alongside the unit type; decodeUnit reads back only the SI value.
        val valueInSI = aUnit.valueInSI
        val aValueObj = JSONObject()
        aValueObj.put("value", valueInSI)
        aValueObj.put("type", aUnit.type)
        aStorageObject.put(aKey, aValueObj)
    }

    @Throws(JSONException::class)
    fun decodeEnum(
        aStorageObject: JSONObject,
        aKey: String,
        someEnumValues: Array<String>
    ): Int {
        // enums stored by name (not ordinal)
        var stringValue = aStorageObject.getString(aKey)
        // Returns the position of the stored name in someEnumValues, e.g. NITROX in [AIR, NITROX,
        // TRIMIX] gives 1; an unknown name throws.
        val aValue = someEnumValues.indexOf(stringValue)
        if (aValue < 0) {
            throw(Exception("Enum value not found"))
        }
        return aValue
    }
}
