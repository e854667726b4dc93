/*
 * Sends JSON requests to a native backend and returns its results as JSON. callInterface wraps a
 * target, an api name and parameters into one object and passes its text through the native
 * jniCallInterface. It returns the Results object only when the reply's ResultCode is 0, and every
 * other outcome is printed and yields an empty object. On first use the singleton queries the
 * utility/information API and keeps the answer in interfaceInformation.
 */
package com.valvavel.diveplanner.headlessinterface

import org.json.JSONException
import org.json.JSONObject

external fun jniCallInterface(someParameters: String): String;

object HeadlessAPI {

    private val kTarget = "target";
    private val kAPI = "api";
    private val kAPIParameters = "parameters";

    /**
     * Indexed by the numeric codes the backend returns, either after an "Error " prefix or as
     * ResultCode.
     */
    private val errorMessages = arrayOf(
        "No error",
        "Unknown error",
        "Invalid target API",
        "API not implemented",
        "Missing or invalid parameters",
        "Invalid input",
        "Invalid output buffer",
        "Output buffer to small",
        "Exception occured while computing value"
    );

    var interfaceInformation: JSONObject private set;

    init {
        var info: JSONObject = callInterface("utility", "information", JSONObject());
        // An empty reply is what callInterface returns on any failure, so it is read as the
        // backend being unreachable.
        if (info.length() > 0) {
            interfaceInformation = info;
            println( info.toString() );
        } else {
            interfaceInformation = JSONObject();
            println("ERROR: Unable to communicate with headless backend");
        }
    }

    fun callInterface( target: String, api: String, parameters: JSONObject? = null): JSONObject {

        // Build input JSON object
        var jsonInput: JSONObject = JSONObject();
        var params: JSONObject = parameters ?: JSONObject();
        jsonInput.put(kTarget, target);
        jsonInput.put(kAPI, api);
        jsonInput.put(kAPIParameters, params);

        var request = jsonInput.toString();
        var response: String?;

        response = jniCallInterface(request);

        // Debug
        println("APIAdapter request:");
        println( request );
        println("APIAdapter response:");
        println( response );

        // Handle errors
        if ( response.startsWith("Error ")) {
            var errorCodeString: String = response.substring(6);
            var errorCode: Int = errorCodeString.toInt();
            println( errorMessages[errorCode] );
        } else {
            // Process result
            try {
                var jsonOutput: JSONObject = JSONObject(response);

                // A reply without ResultCode counts as code 1, not as success.
                var resultCode: Int = jsonOutput.optInt("ResultCode", 1);
                if ( resultCode == 0) {
                    return jsonOutput.getJSONObject("Results");

                } else {
                    println( errorMessages[resultCode] );
                }
            } catch (e: Exception) {
                e.printStackTrace();
            }
        }

        return JSONObject();
    }
}

@Throws(JSONException::class)
fun JSONObject.getStringOrNull(aKey: String): String? {
    if (has(aKey)) {
        return getString(aKey);
    }
    return null;
}
