/*
 * Draws one fixed-size cell of the dive table: a ViewGroup holding a centered text label and,
 * optionally, an image at its left edge. A caller constructs the cell, calls init() once to style
 * and attach the label, then calls setSize() to fix its pixel size. onMeasure reports that size
 * whatever the parent asks, and onLayout places the children inside it. Until setSize() is called
 * the cell measures as 0 by 0.
 */
package com.valvavel.diveplanner

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

/**
 * Sizes in dp; DiveCellFactory.setContext converts them to pixels using the screen density.
 */
const val kDefaultColumnWidth = 85.0f
const val kDefaultRowHeight =  45.0f

/**
 * The base class for the  cells of the 'dive table' view.
 */
 open class DiveCell( aContext: Context ) : ViewGroup( aContext )  {
    /**
     * The text control at the center of the dive cell
     */
    val textLabel : TextView
        get() {
            return _textLabel
        }

    /**
     * Multiplies by the display density, so 2.5 dp on a density-2 screen gives 5 px.
     */
    fun dpToPx( aSize: Float ) : Float {
        return DiveCellFactory.dpToPx( aSize, this.context )
    }

    private val _textLabel : TextView
    private var cellWidth = 0
    private var cellHeight = 0
    private var imageView: ImageView? = null

    init {
        _textLabel = TextView( aContext )
    }

    /**
     * Call once per cell, because a second call would add a label that already has a parent, and
     * that fails.
     */
    open fun init() {
        val textFont = Typeface.create("Roboto", Typeface.BOLD )
        val borderSize = dpToPx(2.5f).toInt()

        _textLabel.setPadding( borderSize, borderSize, borderSize, -borderSize )
        _textLabel.text = ""
        _textLabel.setTextSize( TypedValue.COMPLEX_UNIT_DIP, DiveCellFactory.mainFontSize )
        _textLabel.typeface = textFont
        _textLabel.setTextColor( DiveCellFactory.columnTitleDefaultColor )
        _textLabel.gravity = Gravity.CENTER
        addView( _textLabel )
    }

    fun addImage() {
        val imageView = ImageView( context )
        imageView.setBackgroundResource( R.drawable.add_to_history )
        addView( imageView )
        this.imageView = imageView
    }

    /**
     * Set the size of the cell in pixels.
     */
    fun setSize( aWidth: Int, anHeight: Int ) {
        // Creates layout params when none are attached yet, so the width and height have somewhere
        // to be stored.
        var layoutParams = layoutParams
        if( layoutParams == null ) {
            layoutParams = LayoutParams( 0, 0 )
            setLayoutParams( layoutParams )
        }

        cellWidth = aWidth
        cellHeight = anHeight

        layoutParams.width = cellWidth
        layoutParams.height = cellHeight
    }

    /**
     * Set the cell's main text.
     */
    fun setTitle( aTitle : String ) {
        _textLabel.text = aTitle
    }

    /**
     * Set the cell's main's text color.
     */
    fun setTextColor( aColor : Int ) {
        _textLabel.setTextColor( aColor )
    }

    /**
     * Set the cell's text font
     */
    fun setBoldTypeFace ( aFlag: Boolean ) {
        val style = if( aFlag ) Typeface.BOLD else Typeface.NORMAL
        val typeFace = Typeface.create("Roboto", style)
        _textLabel.typeface = typeFace
    }

    /**
     * Ignores the parent's measure specs and always reports the size given to setSize.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension( cellWidth, cellHeight );
    }

    override fun onLayout(aChanged: Boolean, aLeft: Int, aTop: Int, aRight: Int, aBottom: Int) {
        val width = aRight - aLeft
        val height = aBottom - aTop
        val imageView = imageView
        // Half the main font size in dp: with 16 that is 8 dp, or 16 px at density 2.
        val textTopMargin = (dpToPx(0.5f * DiveCellFactory.mainFontSize).toInt() )

        /*
         * The image is displayed to the left of the text
         */
        if( imageView != null ) {
            val margin = dpToPx( 5f ).toInt()
            // The image is a square that fills the height minus a margin on each side. A 90 px
            // cell at density 2 gives a 10 px margin and a 70 px image from 10 to 80.
            val imageSize  = height - margin - margin
            imageView.layout( margin, margin, margin + imageSize, margin + imageSize )
        }

        _textLabel.layout( 0, textTopMargin, width, height )
    }
}
