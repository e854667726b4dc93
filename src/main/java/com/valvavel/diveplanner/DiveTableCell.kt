/*
 * Shows one body cell of the dive table from a JSON object that supplies the decompression value,
 * a background color string and a safety-stop flag. init() reads those keys and runs the base
 * init. It then replaces the label's bold font with a normal one and, when a safety stop is
 * advised, adds a smaller second label. onLayout splits the height so the main text takes the top
 * 65 % and the second label takes the rest.
 */
package com.valvavel.diveplanner

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import com.valvavel.diveplanner.utility.Localize
import org.json.JSONObject

/**
 * A cell of the diving table
 */

class DiveTableCell(  context: Context, someContent: JSONObject ) : DiveCell( context ) {
    val content = someContent
    private val detailedTextLabel: TextView

    init {
        detailedTextLabel = TextView( context )
    }

    /**
     * Keys longer than three characters are looked up with Localize; shorter ones, such as "12",
     * are shown as they are.
     */
    private fun getLocalizedString( aKey: String ) : String {
        var result: String

        if( aKey.length > 3 ) {
            result = Localize.get(aKey)
        }
        else {
            result = aKey
        }

        return result
    }

    override fun init() {
        val contentItem = this.content
        val contentLabel = contentItem.getString( "deco_value" )
        val colorString = contentItem.getString( "color" )
        val textFont = Typeface.create( "Roboto", Typeface.NORMAL )
        val recommendSafetyStop = contentItem.getBoolean("advise_safety_stop")

        // The base init sets a bold font, so the normal font has to be applied after this call.
        super.init()
        val primaryLabel = textLabel
        primaryLabel.text = getLocalizedString( contentLabel)
        primaryLabel.typeface = textFont

        setBackgroundColor( Color.parseColor( colorString ) )

        if( recommendSafetyStop ) {
            detailedTextLabel.text = getLocalizedString( "SAFETY_STOP" )
            detailedTextLabel.setTextSize( TypedValue.COMPLEX_UNIT_DIP, DiveCellFactory.subtitleFontSize )
            detailedTextLabel.setTextAlignment( View.TEXT_ALIGNMENT_CENTER )
            addView( detailedTextLabel )
        }
    }

    override fun onLayout(aChanged: Boolean, aLeft: Int, aTop: Int, aRight: Int, aBottom: Int) {
        super.onLayout( aChanged, aLeft, aTop, aRight, aBottom )
        val height = aBottom - aTop
        // Integer arithmetic: a cell 90 px tall gives 5850 / 100 = 58 px.
        val textSectionHeight  =  height * 65 / 100
        val textTopMargin = dpToPx( 5f ).toInt()
        val primaryLabel = textLabel

        primaryLabel.layout( 0, textTopMargin, aRight - aLeft, textSectionHeight)
        detailedTextLabel.layout( 0, textSectionHeight,  aRight - aLeft, height)
    }
}
