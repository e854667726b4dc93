/*
 * Turns Base64 text into an Android Bitmap. It returns null when the input is null, when the text
 * is not valid Base64 (the exception is printed), or when BitmapFactory cannot decode the bytes.
 */
package com.valvavel.diveplanner.headlessinterface

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

object ImageDecoder {

    fun decodeFromBase64Representation(aBase64BitmapRepresentation: String?): Bitmap? {
        if (aBase64BitmapRepresentation != null) {
            try {
                val imageData = Base64.decode(
                    aBase64BitmapRepresentation,
                    Base64.DEFAULT
                )
                return BitmapFactory.decodeByteArray(
                    imageData,
                    0,
                    imageData.size
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return null
    }
}
