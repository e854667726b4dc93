/*
 * Copies every top-level APK asset into an assets folder under the app's files directory, but only
 * when a size fingerprint of those assets differs from the one saved in private preferences.
 * copyResourcesIfNeeded compares the two, copies, then stores the new fingerprint so later
 * launches skip the copy. The fingerprint is the summed byte length of the listed assets, so it
 * reacts only to changes in total size.
 */
package com.valvavel.diveplanner.startup

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.res.AssetManager
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object AppStartupCopyResourcesHelper {
    private const val applicationResourcesDir = "/assets"

    /**
     * The fingerprint is computed once inside the check and again here, and each computation is a
     * full pass over the assets.
     */
    fun copyResourcesIfNeeded(anActivity: Activity) {

        if (requireResourcesInstall(anActivity)) {
            val theResourcesCRC = getCurrentPackageResourcesCrc(anActivity)
            copyResources(anActivity)
            setResourcesCrcToPreferences(anActivity, theResourcesCRC)
        }
    }

    private fun requireResourcesInstall(anActivity: Activity): Boolean {
        // A missing stored value reads as 0, so a first launch copies unless the asset lengths sum
        // to 0.
        return getCurrentPackageResourcesCrc(anActivity) != getResourcesCrcFromPreferences(anActivity)
    }

    private fun getCurrentPackageResourcesCrc(anActivity: Activity): Int {

        // Sums lengths in an Int; e.g. assets of 100, 250 and 40 bytes give 390. An entry that
        // cannot be opened as a file adds 0.
        var theResult = 0
        val theAssetManager = anActivity.assets

        try {
            val theFilesList = theAssetManager.list("")
            if (theFilesList != null) {
                for (anAssetName in theFilesList) {
                    theResult += getFileLength(theAssetManager, anAssetName)
                }
            }
        } catch (e: IOException) {
            // If listing throws, the loop never runs and the result stays 0.
            e.printStackTrace()
        }

        return theResult
    }

    private fun getFileLength(anAssetManager: AssetManager, fileName: String): Int {
        /* Try with openFd() */ // will not work if compressed
        var theResult = -1
        try {
            val theFileDescriptor = anAssetManager.openFd(fileName)
            theResult = theFileDescriptor.length.toInt()
            theFileDescriptor.close()
        } catch (_: IOException) {
        }
        // -1 marks that openFd failed, so the asset is read through a stream and its bytes are
        // counted.
        if (theResult == -1) {
            val buffer = ByteArray(4 * 1024)
            var numBytesRead = 0
            theResult = 0

            try {
                val theInputStream = anAssetManager.open(fileName)
                while ((theInputStream.read(buffer).also { numBytesRead = it }) != -1) {
                    theResult += numBytesRead
                }
                theInputStream.close()
            } catch (e: IOException) {
                // Any read failure resets the count to -1, which the return maps to 0, so a
                // partial count is discarded.
                theResult = -1
            }
        }

        return if(theResult == -1) 0 else theResult
    }

    private fun copyResources(anActivity: Activity) {

        try {
            // The target is filesDir plus "/assets", and mkdirs also creates any missing parent
            // folders.
            val theApplicationDir = anActivity.filesDir.absolutePath + applicationResourcesDir
            val file = File("$theApplicationDir/")

            if (!file.exists()) {
                file.mkdirs()
            }

            val theAssetManager = anActivity.assets
            val theFiles = theAssetManager.list("")

            if (theFiles != null) {
                // Each asset is copied on its own, so one that fails to open or write is logged
                // and the loop moves on; a file of the same name is overwritten.
                for (filename in theFiles) {
                    var input: InputStream? = null
                    var output: OutputStream? = null
                    try {
                        input = theAssetManager.open(filename)
                        output = FileOutputStream("$theApplicationDir/$filename")
                        val buffer = ByteArray(4 * 1024)
                        var read: Int

                        while ((input.read(buffer).also { read = it }) != -1) {
                            output.write(buffer, 0, read)
                        }
                        input.close()
                        output.flush()
                        output.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    } finally {
                        // Closes the streams when open, read or write throws; on the normal path
                        // they are already closed, and a second close has no effect.
                        input?.close()
                        output?.close()
                    }
                }
            }
        } catch (ioe: IOException) {
            ioe.printStackTrace()
        }
    }

    private fun getAppSharedPreferences(anActivity: Activity): SharedPreferences {

        return anActivity.getSharedPreferences("startup", Context.MODE_PRIVATE)
    }

    private fun getResourcesCrcFromPreferences(anActivity: Activity): Int {

        return getAppSharedPreferences(anActivity).getInt("resourcesCrc", 0)
    }

    private fun setResourcesCrcToPreferences(anActivity: Activity, crc: Int) {

        // apply() updates the in-memory value at once and writes it to disk in the background.
        getAppSharedPreferences(anActivity).edit().putInt("resourcesCrc", crc).apply()
    }
}
