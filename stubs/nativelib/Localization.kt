/*
 * Part of the stand-in for the native library "Diveplanner": the language data. One JSON object
 * per language (strings_<code>.json, top-level assets that the app copies into files/assets)
 * maps each key to its text; an unknown key comes back as itself.
 */
package nativelib

import java.io.File
import org.json.JSONObject

object Localization
{
    var resourcesPath: String = ""
    var language: String = "en"
        private set
    private var strings = JSONObject()

    fun load(aLanguage: String)
    {
        language = aLanguage
        strings = read(aLanguage)
    }

    /** The strings of another language, for output that names its own (the shared PDF). */
    fun read(aLanguage: String): JSONObject
    {
        val theFile = File(resourcesPath, "strings_$aLanguage.json")
        return if (theFile.exists()) JSONObject(theFile.readText()) else JSONObject()
    }

    fun get(aKey: String): String
    {
        return strings.optString(aKey, aKey)
    }
}
