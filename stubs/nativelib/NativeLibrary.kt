/*
 * Stand-in for the native library "Diveplanner" (no registry serves it). The JNI shim in
 * stubs/native/diveplanner.c hands every external fun of the app to these entry points; the work
 * itself is done by the other classes of this package.
 */
package nativelib

import org.json.JSONObject

object NativeLibrary
{
    /** {"api", "parameters"} in; {"Results": {...}} or "Error N" out (N indexes the app's error list). */
    @JvmStatic
    fun callLibrary(aRequest: String): String
    {
        try
        {
            val theRequest = JSONObject(aRequest)
            val theParameters = theRequest.optJSONObject("parameters") ?: return "Error 4"
            val theResults = when (theRequest.optString("api"))
            {
                "informations" -> Informations.make()
                "dive_plan" -> DivePlan.make(theParameters)
                "divetable_multi" -> DiveTable.make(theParameters)
                else -> return "Error 3"
            }
            return JSONObject().put("Results", theResults).toString()
        }
        catch (e: Exception)
        {
            e.printStackTrace()
            return "Error 8"
        }
    }

    /** {"target", "api", "parameters"} in; {"ResultCode": 0, "Results": {...}} or "Error N" out. */
    @JvmStatic
    fun callInterface(aRequest: String): String
    {
        try
        {
            val theRequest = JSONObject(aRequest)
            val theResults = when (theRequest.optString("target") + "/" + theRequest.optString("api"))
            {
                "utility/information" -> JSONObject().put("name", "Diveplanner engine stand-in").put("version", Informations.VERSION)
                "Settings/get" -> HeadlessBackend.get(theRequest.getJSONObject("parameters")) ?: return "Error 5"
                "Settings/set" -> HeadlessBackend.set(theRequest.getJSONObject("parameters")) ?: return "Error 5"
                else -> return "Error 2"
            }
            return JSONObject().put("ResultCode", 0).put("Results", theResults).toString()
        }
        catch (e: Exception)
        {
            e.printStackTrace()
            return "Error 8"
        }
    }

    @JvmStatic
    fun setResourcesPath(aPath: String)
    {
        Localization.resourcesPath = aPath
    }

    @JvmStatic
    fun loadLanguage(aLanguage: String)
    {
        Localization.load(aLanguage)
    }

    @JvmStatic
    fun getLocalizedString(aKey: String): String
    {
        return Localization.get(aKey)
    }

    @JvmStatic
    fun subscribeForMessage(aMessage: String)
    {
        HeadlessBackend.subscribe(aMessage)
    }

    @JvmStatic
    fun unsubscribeForMessage(aMessage: String)
    {
        HeadlessBackend.unsubscribe(aMessage)
    }

    @JvmStatic
    fun runEventLoopOnce()
    {
        HeadlessBackend.runEventLoopOnce()
    }
}
