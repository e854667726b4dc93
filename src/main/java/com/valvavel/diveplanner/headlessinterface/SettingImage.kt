package com.valvavel.diveplanner.headlessinterface

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.View
import android.widget.ImageView

import java.io.File

import org.json.JSONObject

/**
 * Represents an image of a setting occurrence
 */
class SettingImage : Serializable{
    protected var resourceIdentifier: String? = null
    protected var imageData: Bitmap? = null
    /**
     * Image associated legend/label (if any)
     */
    protected var imageAssociatedLabel : String? = null

    /**
     * Sets the identifier of the image
     */
    constructor(aResourceIdentifier: String) : this() {
        resourceIdentifier = aResourceIdentifier
    }

    /**
     * Constructs the image
     */
    constructor()

    /**
     * Sets the image identifier
     * @param anIdentifier identifier to encode
     */
    fun setImageIdentifier(anIdentifier : String) {
        resourceIdentifier = anIdentifier
        // Drops any decoded bitmap so the item holds only the named resource.
        imageData = null
    }

    /**
     * Sets the encoded image
     */
    fun setEncodedImage(someEncodedData : String) {
        imageData = ImageDecoder.decodeFromBase64Representation(someEncodedData)
    }
    /**
     * Returns the label associated to the image
     */
    fun getImageLabel() : String? {
        return imageAssociatedLabel
    }

    /**
     * Returns the Android Bitmap Image
     */
    fun getImageBitmap() : Bitmap? {
        return imageData
    }
    /**
     * Returns the image resource name
     * @return the resource name
     */
    fun getImageResourceName() : String? {
        return resourceIdentifier
    }

    /**
     * Checks if the image is a color sample
     */
    fun isColorSample() : Boolean {
        if (resourceIdentifier != null) {
            return resourceIdentifier!!.startsWith("#")
        }
        return false
    }

    /**
     * Affects the image to an image view
     * @param anImageView view to affect
     * @return true if an image was associated, false otherwise
     */
    fun affectToImageView(anImageView: ImageView) : Boolean
    {
        // The view is made visible even when no image is found and false is returned.
        anImageView.visibility = View.VISIBLE

        if (resourceIdentifier != null) {
            if (!resourceIdentifier!!.isEmpty()) {

                val context = anImageView.context

                // Resources are looked up by file name without extension, so "icons/gear.png" is
                // searched as the drawable "gear"; getIdentifier returns 0 when there is no match.
                var name = File(resourceIdentifier!!).nameWithoutExtension
                var resource = context.resources.getIdentifier(name,"drawable", context.packageName)
                if (resource != 0) {
                    anImageView.setImageResource(resource)
                    return true
                }
                else {
                    var drawable :Drawable? = null
                    // A "#" identifier is a color: the color is applied as a filter and the shared
                    // "color_tint_sample" asset is loaded to be tinted.
                    if (resourceIdentifier!!.startsWith("#")) {
                        anImageView.setColorFilter(Color.parseColor(resourceIdentifier))
                        name = "color_tint_sample"
                    }
                    try {
                        for (prefix in listOf("@3x", "@2x", "")) {
                            try {
                                val path = String.format("xample_resources/%s%s.png", name, prefix)
                                val assetIS = context.assets.open(path)
                                drawable =
                                    assetIS.use { Drawable.createFromStream(it, null) }
                                // Stops at the first asset that opens; a missing asset only logs
                                // and moves on to the next suffix.
                                break
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    } catch (e: Exception)
                    {
                        e.printStackTrace()
                    }
                    if (drawable != null) {
                        anImageView.setImageDrawable(drawable)
                        return true
                    }
                }
                // Reached only for a non-empty identifier that matched no drawable or asset; the
                // decoded bitmap is not tried as a fallback.
                Log.e("Settings", "Unable to locate resource $name")
                return false
            }
        }
        // Handle Loaded Base64 image
        if (imageData != null) {
            anImageView.setImageBitmap(imageData)
            return true
        }
        return false
    }

    /**
     * Constructs the image from a JSON Object
     * @param aRepresentation
     */
    @Throws
    override fun fromRepresentation(aRepresentation: JSONObject) {
        imageData = decodeImage(aRepresentation, "image_data_b64")
        // optString yields an empty string when "image_id" is absent, which sends
        // affectToImageView to the bitmap path.
        resourceIdentifier = aRepresentation.optString("image_id")
        imageAssociatedLabel = aRepresentation.optString("image_label")
    }
}
