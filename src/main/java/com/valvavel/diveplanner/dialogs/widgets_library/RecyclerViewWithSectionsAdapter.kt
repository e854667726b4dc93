/*
 * Adapts a sectioned datasource to a RecyclerView by flattening it into one list, where each
 * section gives a header position followed by its rows. Every adapter call turns a flat position
 * back into a section and a row with getSectionForPosition and getRowForPosition; a row of -1
 * marks the header. Row view types are the datasource's layout resource IDs, which
 * onCreateViewHolder inflates directly, while the header and custom types get their own views.
 * setRecyclerView must be called before any row is clicked, because the click handler reads the
 * stored RecyclerView.
 */
package com.valvavel.diveplanner.dialogs.widgets_library

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.valvavel.diveplanner.R
import com.valvavel.diveplanner.utility.LayoutUtilities

class RecyclerViewWithSectionsAdapter(aDataSource: TableViewDatasource) :
    RecyclerView.Adapter<RecyclerViewWithSectionsAdapter.RowAndSectionsViewHolder>(),
    SwipeToDeleteInterface
{
    private val datasource: TableViewDatasource = aDataSource
    private var recyclerView: RecyclerView? = null

    fun reloadData() {
        notifyDataSetChanged()
    }

    private val separator: DividerItemDecoration

    init {
        val context = LayoutUtilities.context
        separator = DividerItemDecoration(context, RecyclerView.VERTICAL)
        val itemDecorator = ContextCompat.getDrawable(context, R.drawable.hdui_separator)!!
        separator.setDrawable(itemDecorator)
    }

    // Wires up swipe-to-delete, this adapter, the table layout manager and the divider. It then
    // keeps the RecyclerView so row click handlers can look up positions.
    fun setRecyclerView(aRecyclerView: RecyclerView) {
        ItemTouchHelper(SwipeToDeleteCallback(this)).attachToRecyclerView(aRecyclerView)
        aRecyclerView.adapter = this
        aRecyclerView.layoutManager = TableViewLayoutManager()
        aRecyclerView.addItemDecoration(separator)
        recyclerView = aRecyclerView
    }

    // 0-based index of the section containing the position
    private fun getSectionForPosition(aPosition: Int): Int {
        val numberOfSections = datasource.numberOfSections()
        var currentRow = 0
        var selectedSection = 0

        for (section in 0 until numberOfSections) {
            currentRow += datasource.numberOfRows(section)
            // Positions 0..n0 belong to section 0, its header plus n0 rows. For example, with
            // sections of 2 and 3 rows, position 2 returns 0 and position 3 returns 1.
            if (aPosition <= currentRow)
                return section

            currentRow += 1
            selectedSection = section
        }
        // Positions past the end map to the last section, and with no sections the result is 0.
        return selectedSection
    }

    // 0-based index of row within its section
    private fun getRowForPosition(aPosition: Int): Int {
        var position = aPosition
        val section = getSectionForPosition(position)
        // Removes each earlier section's rows plus its header. With sections of 2 and 3 rows,
        // position 4 becomes 4 - 3 - 1 = 0, the first row of section 1, while position 3 gives -1,
        // its header.
        for (previousSection in (0 until section)) {
            position -= datasource.numberOfRows(previousSection)
            position -= 1
        }

        // Subtract the header
        return position - 1
    }

    override fun deleteItemAtPosition(aPosition: Int) {
        val section = getSectionForPosition(aPosition)
        val row = getRowForPosition(aPosition)
        datasource.didDeleteRowAtIndexPath(section, row)
        // Reloads the whole list, because removing one row shifts every later position.
        notifyDataSetChanged()
    }

    override fun getItemViewType(aPosition: Int): Int {
        val section = getSectionForPosition(aPosition)
        val row = getRowForPosition(aPosition)

        if (row == -1)
            return ITEM_TYPE.HEADER.type

        // The layout ID doubles as the view type, so onCreateViewHolder can inflate it directly.
        return datasource.rowLayoutIDForRowAtIndexPath(section, row)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowAndSectionsViewHolder {
        val row_layout: View = when (viewType) {
            ITEM_TYPE.HEADER.type -> LayoutInflater.from(parent.context).inflate(R.layout.hdui_section_header, parent, false)
            // A custom row starts as an empty full-width frame and is filled in at bind time.
            ITEM_TYPE.CUSTOM.type -> {
                val layout = FrameLayout(LayoutUtilities.context)
                layout.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
                layout
            }

            else -> {
                val newView = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
                // Only rows inflated from a layout ID get a selection listener; headers and custom
                // rows do not.
                newView.setOnClickListener {
                    val position = recyclerView!!.getChildLayoutPosition(it)
                    val section = getSectionForPosition(position)
                    val row = getRowForPosition(position)
                    datasource.didSelectRowAtIndexPath(section, row)
                }
                newView
            }
        }
        return RowAndSectionsViewHolder(row_layout, viewType)
    }

    override fun onBindViewHolder(holder: RowAndSectionsViewHolder, position: Int) {
        val row = holder.itemView as ViewGroup

        if (holder.itemViewType == ITEM_TYPE.HEADER.type) {
            val section = getSectionForPosition(position)
            val headerTitleString = datasource.sectionHeaderForSection(section) ?: ""
            LayoutUtilities.affectText(headerTitleString, row as LinearLayout, R.id.section_label, true)
            return
        }

        val section = getSectionForPosition(position)
        val rowInSection = getRowForPosition(position)
        if (holder.itemViewType == ITEM_TYPE.CUSTOM.type) {
            val provided_row = datasource.rowLayoutForRowAtIndexPath(section, rowInSection)
            // Clears whatever a recycled holder still contains before adding the datasource's row.
            row.removeAllViews()
            row.addView(provided_row)
            // Subclasses are responsible to update the content
        }

        // Called for every non-header row, custom ones included, after any custom content is in
        // place.
        datasource.willDisplayRow(section, rowInSection, row)
    }

    override fun getItemCount(): Int {
        val numberOfSections = datasource.numberOfSections()
        var totalRows = 0

        for (section in 0 until numberOfSections) {
            totalRows += 1 // + 1 for the header
            totalRows += datasource.numberOfRows(section)
        }
        // For example, sections with 2 and 3 rows give 2 + 3 + 2 headers = 7 items.
        return totalRows
    }

    override fun canDeleteItemAtPosition(position: Int): Boolean {
        val section = getSectionForPosition(position)
        val row = getRowForPosition(position)
        // Headers, with a row of -1, can never be swiped away.
        if (row < 0)
            return false
        return datasource.canDeleteRowAtIndexPath(section, row)
    }

    class RowAndSectionsViewHolder(view: View, type: Int) : RecyclerView.ViewHolder(view)
}
