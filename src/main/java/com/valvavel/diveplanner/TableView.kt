/*
 * A ViewGroup shows a table of DiveCell children built from a JSON object. setTableContent stores
 * the JSON, and refresh then clears all children, runs the overridable refreshInternal hook, and
 * sizes the layout params from the computed width and height. Refresh is skipped until the view
 * has layout params. The base class places only header cells, through layoutTableHeader, and
 * onLayout does nothing. A touch release hit-tests the children and hands the DiveCell under the
 * finger to clickedOnCell, which is empty here and meant to be overridden.
 */
package com.valvavel.diveplanner

import android.content.Context
import android.graphics.Rect
import android.view.MotionEvent
import android.view.ViewGroup

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

open class TableView constructor(context: Context, aParent: ItemDetailFragment, aModule: ModuleAdapterAbstract) : ViewGroup(context) {
    var parentFragment : ItemDetailFragment = aParent
    /**
     * Scroll offsets. In this class only offsetY affects placement, moving the header row
     * vertically.
     */
    var offsetX: Int = 0
    var offsetY: Int = 0
    var module: ModuleAdapterAbstract = aModule

    /**
     * One dp in pixels, used as the gap around and between cells.
     */
    val cellsPadding = DiveCellFactory.dpToPx(1.0f, context).toInt()
    /**
     * Header cells in left-to-right order. They drive both header layout and the computed width.
     */
    val columnTitles: ArrayList<DiveCell> = ArrayList<DiveCell>()
    var content: JSONObject = JSONObject()

    open fun makeTableHeader() {
        // optJSONArray yields null when the key is missing or not an array, and then no header is
        // built.
        val headerData: JSONArray? = content.optJSONArray("columns_titles")
        if (headerData != null) {
            val headerLen = headerData.length()
            for (i in 0 until headerLen) {
                val cellText = headerData.getString(i)
                val headerCell = DiveCellFactory.makeColumnTitleCell(context, cellText, DiveCellFactory.defaultColumnWidth)
                addView(headerCell)
                columnTitles.add(headerCell)
            }
        }
    }

    fun makeHeaderCell(aTitle: String, aWidth: Int, aStorage: ArrayList<DiveCell>) {
        val headerCell = DiveCellFactory.makeColumnTitleCell(context, aTitle, aWidth)
        addView(headerCell)
        aStorage.add(headerCell)
    }


    /**
     * Returns the first DiveCell, in child order, whose hit rect contains the point. A hit on a
     * child of another type is skipped and the search goes on.
     */
    private fun cellAtPosition(x: Int, y: Int) : DiveCell? {
        val childCount = getChildCount()
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val hitRect = Rect(0, 0, 0, 0)
            child.getHitRect(hitRect)
            if (hitRect.contains(x, y))
                if (child is DiveCell) {
                    return child
                }
        }
        return null
    }

    open fun clickedOnCell(aCell: DiveCell) {

    }

    /**
     * Returning true for every event keeps the touch stream, including the ACTION_UP, coming to
     * this view. Only ACTION_UP acts.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.getX().toInt()
        val y = event.getY().toInt()
        when (event.action) {
            MotionEvent.ACTION_UP -> {
                val cell = cellAtPosition(x, y)
                if (cell != null) {
                    clickedOnCell(cell)
                }
            }
        }
        return true
    }

    /**
     * A negative argument leaves that axis unchanged, so (-1, y) updates only the vertical offset.
     */
    fun setScrollOffsets(anOffsetX: Int, anOffsetY: Int) {
        if (anOffsetX >= 0) {
            offsetX = anOffsetX
        }
        if (anOffsetY >= 0) {
            offsetY = anOffsetY
        }
        requestLayout()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    }

    public open fun getComputedLayoutWidth() : Int {
        // With 3 columns, width W and padding p: 3 × (W + p) + p, one gap before each column plus
        // a closing gap.
        return columnTitles.size * (DiveCellFactory.defaultColumnWidth + cellsPadding) + cellsPadding;
    }

    public open fun getComputedLayoutHeight() : Int {
        // One row plus padding above and below.
        return DiveCellFactory.defaultRowHeight + 2 * cellsPadding;
    }

    private fun refresh() {
        val layoutParams = layoutParams
        if (layoutParams == null) {
            return
        }
        clearAll()
        refreshInternal()

        // Sized after refreshInternal so that the overridable size methods see the rebuilt cells.
        layoutParams.width = getComputedLayoutWidth()
        layoutParams.height = getComputedLayoutHeight()
    }

    open fun getHeaderOffset() : Int {
        return 0
    }

    open public fun refreshInternal() {}

    open public fun clearAll() {
        // columnTitles is cleared together with the children so that it never holds views that
        // have been removed.
        columnTitles.clear()
        removeAllViews()
    }

    public fun setTableContent(someContent: JSONObject) {
        content = someContent
        refresh()
    }

    public fun layoutTableHeader() {
        var x : Int = getHeaderOffset() + cellsPadding
        var y : Int = offsetY + cellsPadding
        columnTitles.forEach { childView ->
            childView.measure(0, 0)
            childView.layout(x, y, x + childView.measuredWidth, y + childView.measuredHeight)
            x += (childView.measuredWidth + cellsPadding)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The parent's measure specs are ignored, and the computed size is always used.
        setMeasuredDimension(getComputedLayoutWidth(), getComputedLayoutHeight())
    }

}
