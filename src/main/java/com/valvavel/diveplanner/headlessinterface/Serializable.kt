/*
 * Base for observable objects that convert to and from JSON. The defaults produce an empty object
 * and ignore input, and both are open for subclasses to override.
 */
package com.valvavel.diveplanner.headlessinterface

import android.graphics.Bitmap
import java.util.Observable
import org.json.JSONException
import org.json.JSONObject

open class Serializable : Observable() {

    @Throws(JSONException::class)
    open fun asRepresentation(): JSONObject {
        return JSONObject()
    }

    @Throws(JSONException::class)
    fun decodeEnum(
        aStorageObject: JSONObject,
        aKey: String,
        someEnumValues: Array<String>
        ): Int {
        // Example: with values ["INLINE","DISCLOSE"] and a stored "DISCLOSE", the result is 1. An
        // unknown value throws a plain Exception rather than JSONException, and a missing key
        // throws JSONException from getString.
        val value: String = aStorageObject.getString(aKey)
        val index: Int = someEnumValues.indexOf(value)
        if (index < 0) {
            throw Exception("Enum value not found")
        }
        return index
    }

    fun decodeImage(
        aRepresentation: JSONObject,
        aKey: String
    ): Bitmap? {
        val base64BitmapRepresentation: String = aRepresentation.optString(aKey)
        return ImageDecoder.decodeFromBase64Representation(base64BitmapRepresentation)
    }

    @Throws(JSONException::class)
    open fun fromRepresentation(aRepresentation: JSONObject) {
    }
}
