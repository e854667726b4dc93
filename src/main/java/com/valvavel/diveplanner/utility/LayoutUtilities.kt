/*
 * Gathers view helpers used across screens: inflating rows, separators and section headers into
 * layouts, filling labels and images, tinting icons, toggling the soft keyboard and converting dp.
 * It reaches the current activity through ActivityHandler and relies on the context and
 * fragmentManager that ActivityHandler.setActivity assigns, so those must be set before most
 * calls. Display queries refill one shared DisplayMetrics and recompute the tablet flag on each
 * call.
 */
package com.valvavel.diveplanner.utility

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.FragmentManager
import com.valvavel.diveplanner.R
import com.valvavel.diveplanner.dialogs.widgets_library.AlertDialogManager
import com.valvavel.diveplanner.headlessinterface.SettingImage
import java.io.File
import kotlin.io.nameWithoutExtension
import kotlin.math.min
import org.json.JSONObject

object LayoutUtilities {
    /**
     * A single instance that every refresh reuses; callers of displayMetrics hold this same
     * object, which later refreshes overwrite.
     */
    private val someDisplayMetrics = DisplayMetrics()
    private var isTablet : Boolean = false

    fun setIsTablet(aFlag: Boolean) {
        isTablet = aFlag
    }

    /**
     * Refreshes first, so the result is always recomputed from the display and replaces any value
     * given to setIsTablet.
     */
    fun getIsTablet(): Boolean {
        refreshDisplayMetrics()
        return isTablet
    }

    /**
     * Assigned by ActivityHandler.setActivity; reading them before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var context : Context
    lateinit var fragmentManager: FragmentManager

    val layoutInflater : LayoutInflater
        get() {
            // Looked up on every access, so it fails with NullPointerException when no activity is
            // held.
            return ActivityHandler.requireActivity().layoutInflater
        }

    fun getIsLandscape(): Boolean {
        refreshDisplayMetrics()

        // A 2340 by 1080 window gives true, and a square one gives false.
        return someDisplayMetrics.widthPixels > someDisplayMetrics.heightPixels
    }

    val currentRootView : View
        get() {
            return ActivityHandler.requireActivity().window.decorView.rootView
        }

    val displayMetrics: DisplayMetrics
        get() {
            refreshDisplayMetrics()
            return someDisplayMetrics
        }

    fun getColorByID(anId: Int): Int
    {
        return ContextCompat.getColor(context, anId)
    }

    fun displayToast(aString: String) {
        Toast.makeText(context, aString, Toast.LENGTH_LONG).show()
    }

    fun affectEncodedImage(anEncodedImage: String, aContainer: ViewGroup, anImageViewID: Int) {
        // Any exception is logged and otherwise ignored.
        try {
            val theImageView = aContainer.findViewById<ImageView>(anImageViewID)
            val theImage = SettingImage()
            theImage.setEncodedImage(anEncodedImage)
            theImage.affectToImageView(theImageView)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun affectImage(
        anImageID: String,
        aContainer: ViewGroup,
        anImageViewID: Int,
        aTintColorID: Int = 0,
        aCustomColor: String? = null
    ) {
        try {
            var theImageView: ImageView? = aContainer.findViewById(anImageViewID)
            // A missing view is skipped silently.
            if (theImageView != null) {
                affectImage(anImageID, theImageView, aTintColorID, aCustomColor)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun affectImage(
        anImageID: String,
        anImageView: ImageView,
        aTintColorID: Int = 0,
        aCustomColor: String? = null
    ) {
        try {
            val theImage = SettingImage()

            theImage.setImageIdentifier(anImageID)
            theImage.affectToImageView(anImageView)

            // A custom colour string wins over the tint ID, and an unparsable string throws inside
            // the try after the image is already set. SRC_ATOP paints the colour only where the
            // image has pixels.
            if (aCustomColor != null) {
                anImageView.setColorFilter(
                    Color.parseColor(aCustomColor), PorterDuff.Mode.SRC_ATOP
                )
            } else if (aTintColorID > 0) {
                anImageView.setColorFilter(
                    getColorByID(aTintColorID),
                    PorterDuff.Mode.SRC_ATOP
                )
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun affectText(aTextKey: String, aContainer: ViewGroup, aTextLabelID: Int, doNotTranslate: Boolean = false)
    {
        try {
            // A null result from findViewById fails the non-null declaration, and the catch then
            // handles it.
            val theLabel : TextView = aContainer.findViewById(aTextLabelID)

            if (doNotTranslate)
            {
                // The key itself is shown as the text.
                theLabel.text = aTextKey
            }
            else
            {
                val theText = Localize.get(aTextKey)
                theLabel.text = theText
            }
        }
        catch (ex : Exception) {
            ex.printStackTrace()
            return
        }
    }

    fun addSeparator(aLayout: LinearLayout, isIntermediate: Boolean = false) {
        val theResult : LinearLayout = if (isIntermediate)
            // Inflating with a null parent means the separator root's layout_ attributes are not
            // applied.
            layoutInflater.inflate(R.layout.hdui_separator_short, null) as LinearLayout
        else
            layoutInflater.inflate(R.layout.hdui_separator_long, null) as LinearLayout

        aLayout.addView(theResult)
    }

    fun notImplemented() {
        AlertDialogManager.showToast("Not implemented !")
    }

    private fun refreshDisplayMetrics() {
        val theDisplay = ActivityHandler.requireActivity().windowManager.defaultDisplay
        theDisplay.getMetrics(someDisplayMetrics)

        // The 600 threshold is in dp, as for sw600dp; e.g. a 1080 x 2340 display at density 3
        // gives a minimum of 360 dp, so isTablet stays false.
        isTablet = min(someDisplayMetrics.widthPixels, someDisplayMetrics.heightPixels) / someDisplayMetrics.density > 600
    }

    // dp to Pixels

    fun dpToPx(aSize: Float): Float {
        val scale = context.resources.displayMetrics.density

        // Uses the app density; e.g. 16 dp at density 3 gives 48 px.
        return (aSize * scale)
    }

    fun dpToPxI(aSize: Float): Int {
        // Truncates toward zero: 10.5 dp at density 1.5 gives 15.75, then 15.
        return dpToPx(aSize).toInt()
    }

    // Adapter-like

    fun addSection(aSectionTitle: String, aLayout: LinearLayout) {
        val theResult = layoutInflater.inflate(R.layout.hdui_section_header, null) as LinearLayout
        // The title is shown verbatim, and a long separator follows under the header.
        affectText(aSectionTitle, theResult, R.id.section_label, true)
        aLayout.addView(theResult)

        addSeparator(aLayout)
    }

    fun addRow(aLayoutID: Int, aLayout: ViewGroup): LinearLayout {
        // Passing the parent with attachToRoot false gives the row layout params suited to that
        // parent; the row is then added explicitly, after any existing children.
        val theResult = layoutInflater.inflate(aLayoutID, aLayout, false) as LinearLayout
        aLayout.addView(theResult)

        return theResult
    }

    fun addActionRow(aLabel: String, anIcon: Int, aLayout: ViewGroup,
                     disableAutomaticStyleIcon: Boolean, disableAutomaticStyleText: Boolean = true)
    : LinearLayout? {
        val theResult = addRow(R.layout.hdui_action_row, aLayout)

        if (theResult != null) {
            val theTextView = theResult.findViewById<TextView>(R.id.action_label)
            val theIcon = theResult.findViewById<ImageView>(R.id.action_icon)
            val theColor = getColorByID(R.color.hdui_action_color)

            // The text keeps its layout colour unless disableAutomaticStyleText is false, and the
            // default is true.
            if (!disableAutomaticStyleText) {
                theTextView.setTextColor(theColor)
            }
            theTextView.text = Localize.get(aLabel)

            // An icon ID of 0 or below hides the icon view.
            if (anIcon > 0) {
                if (!disableAutomaticStyleIcon) {
                    val theCurrentDrawable = ActivityHandler.requireActivity().getDrawable(anIcon)
                    val theImg = DrawableCompat.wrap(theCurrentDrawable!!)
                    // mutate() keeps the tint off other users of the same drawable resource.
                    theImg.mutate()

                    DrawableCompat.setTint(theImg, theColor)
                    theImg.setBounds(0, 0, theImg.intrinsicWidth, theImg.intrinsicHeight)
                    theIcon.setImageDrawable(theImg)
                }
                else {
                    // The resource is used untinted.
                    theIcon.setImageResource(anIcon)
                }
            }
            else {
                theIcon.visibility = View.GONE
            }
        }

        return theResult
    }

    fun addActionRow(aLabel: String, anIcon: Int, aLayout: ViewGroup,
                     disableAutomaticStyleIcon: Boolean, disableAutomaticStyleText: Boolean,
                     aListener: View.OnClickListener
     ): LinearLayout {
        // Builds the same row as the overload above and makes the whole row clickable.
        val theResult = addActionRow(aLabel, anIcon, aLayout, disableAutomaticStyleIcon, disableAutomaticStyleText)

        if (theResult != null) {
            theResult.setOnClickListener(aListener)
        }

        return theResult!!
    }

    // Fields effects

    fun startEditingField(aField: EditText) {
        // Move to the field:

        val theMethodManager = ActivityHandler.requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        aField.requestFocus()
        // SHOW_FORCED opens the keyboard even without an explicit user request for it.
        theMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
    }

    fun endEditingField(aField: EditText) {

        // Hide the keyboard:

        val theMethodManager = ActivityHandler.requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Hides the keyboard through the window token of the field's root view, then clears focus
        // if the field still holds it.
        theMethodManager.hideSoftInputFromWindow(aField.rootView.windowToken, 0)

        if (aField.isFocused) {
            aField.clearFocus()
        }
    }

    // Miscellaneous

    fun getBitmapFromResource(aResource: String): Bitmap? {
        // Tries the bare name, then @3x, then @2x under xample_resources, keeping the first that
        // opens; e.g. "icons/arrow.jpg" becomes "arrow" and first tries
        // xample_resources/arrow.png. Returns null if none loads.
        val SUFFIXES = arrayOf("", "@3x", "@2x")

        var anImageName = File(aResource).nameWithoutExtension

        var aDrawable: BitmapDrawable? = null

        for (theSuffix in SUFFIXES) {
            try {
                // use closes the stream, and a drawable that is not a BitmapDrawable throws on the
                // cast so the next suffix is tried.
                aDrawable = context.assets.open(String.format("xample_resources/%s%s.png", anImageName, theSuffix)).use {
                    Drawable.createFromStream(it, null)
                } as BitmapDrawable
                break
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return aDrawable?.bitmap
    }

    fun getResourceForStringIdentifier(anIdentifier: String): Int {

        try {
            // Looks up a generated R.id field by its name through reflection; an unknown name
            // yields -1.
            val field = R.id::class.java.getField(anIdentifier)
            return field.getInt(null)
        } catch (_: Exception) {}

        return -1
    }

    fun assignStringsToTextViews(someValues: JSONObject, aLayout: ViewGroup) {
        val anIterator = someValues.keys()

        while (anIterator.hasNext()) {
            val theKey = anIterator.next()
            val theResourceID = getResourceForStringIdentifier(theKey)

            // Only keys that match an R.id field are used, and unmatched keys and views missing
            // from the layout are skipped.
            if (theResourceID > 0) {
                try {
                    // getString turns a non-string value such as a number into its text.
                    val theValue: String = someValues.getString(theKey)
                    val theLabel = aLayout.findViewById<TextView>(theResourceID)

                    if (theLabel != null) {
                        theLabel.setText(theValue)
                    }
                } catch (_: Exception) {
                }
            }
        }
    }
}
