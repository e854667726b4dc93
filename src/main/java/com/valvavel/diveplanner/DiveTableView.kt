/*
 * Lays out a dive table as a grid: a corner cell, column titles held by the base table, row titles
 * from the content's "rows_titles" array and one cell per entry of its "dives" array.
 * refreshInternal creates the dive cells, header and row titles, then adds the corner. onLayout
 * positions the corner, header, row titles and dive cells, in that order. Clicking a dive cell
 * opens a summary dialog for that cell's content.
 */
package com.valvavel.diveplanner

import android.content.Context
import org.json.JSONArray

class DiveTableView(context: Context, aParent: ItemDetailFragment, aModule: ModuleAdapterAbstract) :
    TableView(context, aParent, aModule) {

    private var tableCorner: DiveCell = DiveCellFactory.makeColumnTitleCell(context, "Dives", DiveCellFactory.defaultColumnWidth)
    private val rowTitles = ArrayList<DiveCell>()
    private val dives = ArrayList<DiveTableCell>()

    /**
     * Only dive cells react to clicks; the summary dialog is shown through the parent fragment's
     * fragment manager.
     */
    override fun clickedOnCell(aCell: DiveCell) {
        if (aCell is DiveTableCell) {
            val content = aCell.content
            DiveTableSummary(content, module).show(parentFragment.parentFragmentManager, "diver_settings_selector")

        }
    }

    override fun getComputedLayoutWidth(): Int {
        // One extra column holds the row titles; with column width 100, padding 4 and three column
        // titles the width is (100+4)*4+4 = 420.
        return (DiveCellFactory.defaultColumnWidth + cellsPadding) * (columnTitles.size+1) + cellsPadding
    }

    override fun getComputedLayoutHeight(): Int {
        // One extra row holds the column header.
        return (DiveCellFactory.defaultRowHeight + cellsPadding) * (rowTitles.size+1) + cellsPadding
    }

    override fun clearAll() {
        // The local lists are emptied so that the next refresh does not append to the previous
        // cells.
        rowTitles.clear()
        dives.clear()
        super.clearAll()
    }

    override fun refreshInternal() {
        makeTableContent()
        makeTableHeader()
        makeTableRowTitles()

        addView(tableCorner)
    }

    private fun layoutRowsHeader() {

           // Row titles start one row height below the top padding, under the header row;
           // measure(0, 0) lets each cell take its own size.
           var curTop = cellsPadding + DiveCellFactory.defaultRowHeight
           val curLeft = cellsPadding + offsetX

        rowTitles.forEach { childView ->
                childView.measure(0, 0)

                childView.layout(curLeft, curTop, curLeft + childView!!.measuredWidth,
                    curTop + childView.measuredHeight)

                curTop += (childView!!.measuredHeight + cellsPadding)
            }
    }

    private fun layoutDives() {
        var curTop = cellsPadding + DiveCellFactory.defaultRowHeight
        var startLeft : Int = cellsPadding + DiveCellFactory.defaultColumnWidth

        val colCount = (columnTitles.size+1)
        val rowCount = rowTitles.size

        // The dive list must hold at least rows times columns cells, or get throws; with three
        // columns, row 1 column 2 reads index 2 + 1*3 = 5.
        for (row in 0 until rowCount) {
            var curLeft = startLeft
            for(col in 0 until colCount-1) {
                // Dive cells are stored row by row, one per data column
                val childView: DiveTableCell? = dives.get(col + row * (colCount - 1))
                childView!!.measure(0, 0)

                childView.layout(
                    curLeft, curTop, curLeft + childView!!.measuredWidth,
                    curTop + childView.measuredHeight
                )
                curLeft += (cellsPadding + DiveCellFactory.defaultColumnWidth)

            }
            curTop += (cellsPadding + DiveCellFactory.defaultRowHeight)
        }
    }
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var curLeft : Int = cellsPadding + offsetX
        var curTop : Int = cellsPadding + offsetY

                tableCorner.measure(0, 0)

                tableCorner.layout(
                    curLeft, curTop, curLeft + tableCorner.measuredWidth,
                    curTop + tableCorner.measuredHeight
                );
        layoutTableHeader()
        layoutRowsHeader()
        layoutDives()
    }


    /**
     * Returns one column width, the same left offset from which the dive cells start.
     */
    override fun getHeaderOffset(): Int {
        return DiveCellFactory.defaultColumnWidth
    }

   private fun makeTableRowTitles() {
        // If "rows_titles" is missing or not an array, optJSONArray gives null and no row titles
        // are made.
        val arrayRows : JSONArray? = content.optJSONArray("rows_titles")

        if (arrayRows != null) {
            for (index in 0 until arrayRows.length()) {
                var text = arrayRows.getString(index)
                val cell = DiveCellFactory.makeRowTitleCell(context, text, index)
                addView(cell)
                rowTitles.add(cell)
            }
        }
     }
    private fun makeTableContent() {
        // If "dives" is missing or not an array, no dive cells are made.
        val arrayDives : JSONArray? = content.optJSONArray("dives")

        if (arrayDives != null) {
            for (index in 0 until arrayDives.length()) {
                var theDive = arrayDives.getJSONObject(index)
                val cell = DiveCellFactory.makeDiveTableCell(context, theDive)
                addView(cell)
                dives.add(cell)
            }
        }
    }

}
