/*
 * Sends translations through native code, which is given an assets folder under the app's files
 * directory and one language, or through Android string resources looked up by name. Call
 * setCurrentActivity first, because until then getR returns keys unchanged.
 */
package com.valvavel.diveplanner.utility

import android.app.Activity
import java.io.File

object Localize {
    private var activity: Activity? = null

    fun setCurrentActivity(anActivity: Activity) {
        // Extract the path where all translation data is present (at runtime)
        val filesPath = anActivity.filesDir

        val resourcesPath = File(filesPath, "assets").absolutePath
        val baseLanguage = anActivity.resources.configuration.locales[0].toString().substring(0, 2)
        // A locale such as fr_CA gives fr; any code outside these four falls back to en.
        val languageShortCode = if (arrayListOf("en", "fr", "de", "ko").contains(baseLanguage)) baseLanguage else "en"
        jniSetResourcesPath(resourcesPath)
        jniLoadLanguage(languageShortCode)
        activity = anActivity
    }

    fun get(aKey: String): String {
        return jniGetLocalizedString(aKey)
    }

    fun getR(aKey: String): String {
        if (activity == null) return aKey

        try {
            val r = activity!!.resources
            // An unknown name makes getIdentifier return 0 and getString throw, so the catch
            // returns the key itself.
            return r.getString(r.getIdentifier(aKey, "string", "com.valvavel.diveplanner"))
        }
        catch (anException: Exception) {
            println("WARNING. No translation found for $aKey")
            return aKey
        }
    }
}

external fun jniGetLocalizedString(aKey: String): String
external fun jniLoadLanguage(aLanguageCode: String)
external fun jniSetResourcesPath(aPath: String)
