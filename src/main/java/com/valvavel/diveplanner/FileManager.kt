/*
 * Builds paths to the app's private, external and cache directories, and copies a bundled asset
 * into private storage once, returning the copy's path.
 */
package com.valvavel.diveplanner

import android.content.Context

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

object FileManager {

    private fun getStorageDirectory(aContext: Context) : String {
        return "${aContext.filesDir.absolutePath}/assets"
    }

    fun getExternalStorageDirectory(aContext: Context) : String {
        return "${aContext.getExternalFilesDir(null)}"
    }

    fun getCacheDirectoryPath(aContext: Context) : String {
        return aContext.cacheDir.toString()
    }

    @Throws(IOException::class)
    fun cacheAssetAndReturnPath(aFileName: String, aContext: Context) : String? {
        val directory = getStorageDirectory(aContext)
        val assets = aContext.assets
        val inputStream = assets.open(aFileName)
        // The copy lives at filesDir/assets/<name>. An existing file there is reused and never
        // overwritten, so a changed asset is not copied again.
        var path: String? = "$directory/$aFileName"
        if (!File(path).exists()) {
            if (!inputStream.use { FileOutputStream(path).use { out -> copyFile(it, out) } }) {
                path = null
            }
        } else {
            // The asset stream is opened before the existence check, so it must be closed here
            // when no copy is made.
            inputStream.close()
        }
        return path
    }

    @Throws(IOException::class)
    private fun copyFile(input : InputStream, out : FileOutputStream) : Boolean {
        val buffer = ByteArray(1024)
        var read = input.read(buffer)
        // Copies in chunks of up to 1024 bytes until read returns -1 at the end of the stream.
        while (read > 0) {
            out.write(buffer, 0, read)
            read = input.read(buffer)
        }
        out.flush()
        input.close()
        out.close()

        return true
    }

}
