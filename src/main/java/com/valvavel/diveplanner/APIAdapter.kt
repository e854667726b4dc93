package com.valvavel.diveplanner

import android.annotation.SuppressLint
import android.content.Context
import org.json.JSONObject

/**
 * APIAdapter
 *
 * This class is designed as acting as a bridge between Kotlin code and the native Diveplanner library.
 */
@SuppressLint("StaticFieldLeak")
object APIAdapter
{
    // Version number in "major.minor.patch.build" format
    val version:String
        get() = engineVersion

    var applicationContext: Context? = null

    // Inner variables
    private var engineVersion: String = "0.0.0.0"

    // Informations from Dive planner engine about supported features
    var templateParameters:JSONObject? = null

    init
    {
        // Loading native library
        println("APIAdapter initializing.")
        System.loadLibrary("Diveplanner")

        // Initialising output
        val lSerializedParameters = Serializable().asRepresentation()
        val lInformations = callLibrary("informations", lSerializedParameters)
        if(lInformations != null)
        {
            templateParameters = lInformations
            engineVersion = lInformations.getString("version")

            // Initialising units for templates
            Units.registerUnitsTemplate(lInformations.getJSONObject("units_description"))
        }
    }

    // MARK: - Utility functions

    fun makePersistencePath(aKey: String):String
    {
        return applicationContext?.filesDir?.path + "/" + aKey
    }

    fun callLibrary(api: String, parameters: JSONObject): JSONObject?
    {
        // Request sent to the engine as {"api": api, "parameters": parameters}.
        val requestPayload = JSONObject()

        val now = System.currentTimeMillis()

        requestPayload.put("api", api)
        requestPayload.put("parameters", parameters)

        val message = requestPayload.toString()

        val results: String = jniCallLibrary(message)

        println(String.format("Computation performed in %.1f seconds", (System.currentTimeMillis() - now) / 1000.0))

        // Failures arrive as "Error N". The six-character prefix is stripped and N indexes
        // errorCodes, so "Error 4" prints "Missing or invalid parameters".
        if (results.startsWith("Error "))
        {
            val errorCodes = arrayOf("No error", "Unknown error", "Invalid target API", "API not implemented", "Missing or invalid parameters", "Invalid input", "Invalid output buffer", "Output buffer to small", "Exception occurred while computing value")
            println(errorCodes[results.substring(6).toInt()])
            return null
        }

        return JSONObject(results).getJSONObject("Results")
    }
}
