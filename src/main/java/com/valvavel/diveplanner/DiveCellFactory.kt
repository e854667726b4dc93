package com.valvavel.diveplanner

import android.content.Context
import android.graphics.Color
import com.valvavel.diveplanner.utility.Localize
import org.json.JSONObject

/**
 * Create cells for the diving tables
 */
object DiveCellFactory {
    /**
     * These sizes are in pixels once setContext has run. Until then they hold the dp defaults,
     * used as raw pixels.
     */
    var defaultRowHeight = kDefaultRowHeight.toInt()
    var defaultColumnWidth = kDefaultColumnWidth.toInt()
    /**
     * Font sizes stay in dp; the cells apply them with COMPLEX_UNIT_DIP.
     */
    var mainFontSize = 16f
    var subtitleFontSize = 11f

    val columnTitleDefaultColor = Color.parseColor( "black" )
    private val columnTitleDefaultTextColor = Color.parseColor( "white" )
    private val rowTitleDefaultColorOdd = Color.parseColor("#cccccc")
    private val rowTitleDefaultColorEven = Color.parseColor("#e6e6e6")

    /**
     * Call before making any cell, otherwise rows and columns use unscaled sizes. Example: density
     * 2 gives rows of 90 px and columns of 170 px.
     */
    fun setContext( aContext: Context ) {
        defaultRowHeight = dpToPx( kDefaultRowHeight, aContext).toInt()
        defaultColumnWidth = dpToPx( kDefaultColumnWidth, aContext).toInt()
    }
    /**
     * The function to make cells for the dive table column titles.
     * Each cell controls a column title label  and is responsible for drawing itself and placing
     * the title inside of its boundaries.
     */
    fun makeColumnTitleCell(aContext: Context, aTitle: String, aWidth: Int ): DiveCell {
        val result = DiveCell( aContext )
        // Column titles go through Localize.get. Value and row titles are shown as given.
        val title = Localize.get( aTitle )

        result.init()
        result.setSize( aWidth, defaultRowHeight )
        result.setTitle( title )
        result.setBackgroundColor( columnTitleDefaultColor )
        result.setTextColor( columnTitleDefaultTextColor )
        return result
    }

    /**
     * The function to make cells for the values of the cells of the dive planning table view.
     * Each cell controls a column title label  and is responsible for drawing itself and placing
     * the title inside of its boundaries.
     */
    fun makeValueCell( aContext: Context, aTitle: String, aWidth: Int, anIndex: Int ): DiveCell {
        val result = DiveCell( aContext )
        result.init()
        result.setSize( aWidth, defaultRowHeight )
        result.setTitle( aTitle )
        // Odd indexes take the darker grey and even ones the lighter, so rows alternate.
        if( ( anIndex % 2 ) == 1 ) {
            result.setBackgroundColor(rowTitleDefaultColorOdd)
        }
        else {
            result.setBackgroundColor(rowTitleDefaultColorEven)
        }
        result.setTextColor( columnTitleDefaultColor )
        return result
    }


    /**
     * The function to make cells for the row title part on the dive table view.
     * Each cell controls a drawing canvas that is responsible for drawing itself and
     * displaying the text.
     */
    fun makeRowTitleCell( aContext: Context, aTitle: String, anIndex: Int ) : DiveCell {
        val result = DiveCell( aContext )
        result.init()
        result.setSize( defaultColumnWidth, defaultRowHeight )
        result.setTitle( aTitle )
        if( ( anIndex % 2 ) == 1 ) {
            result.setBackgroundColor(rowTitleDefaultColorOdd)
        }
        else {
            result.setBackgroundColor(rowTitleDefaultColorEven)
        }

        result.setTextColor( columnTitleDefaultColor )
        return result
    }

    /**
     * The function to make cells for the body of the dive planning table.
     * Each cell controls a drawing canvas that is responsible for drawing itself and
     * displaying the corresponding body information.
     */
    fun makeDiveTableCell( aContext: Context, someContent: JSONObject ) : DiveTableCell {
        // The constructor only stores the JSON. init reads it and throws if a required key is
        // missing or the color cannot be parsed.
        val result = DiveTableCell( aContext, someContent )
        result.init()
        result.setSize( defaultColumnWidth, defaultRowHeight )
        return result
    }

    /**
     * Multiplies by the display density without rounding; callers truncate the result with toInt.
     */
    fun dpToPx( aSize: Float, aContext: Context) : Float {
        val density = aContext.resources.displayMetrics.density
        return aSize * density
    }
}
