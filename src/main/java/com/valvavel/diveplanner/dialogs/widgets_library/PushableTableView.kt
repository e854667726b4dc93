/*
 * Default pushable table that acts as its own datasource: it finds the RecyclerView in the
 * inflated layout and binds a sectioned adapter to it. Until a subclass overrides the datasource
 * methods, it shows an empty table whose callbacks do nothing.
 */
package com.valvavel.diveplanner.dialogs.widgets_library

import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.valvavel.diveplanner.R

open class PushableTableView: PushableLayoutAbstract(), TableViewDatasource {
    /**
     * This runs after the superclass constructor, so root_layout must already hold the inflated
     * layout; the !! throws if that layout lacks R.id.tableview.
     */
    protected val tableView = root_layout.findViewById<RecyclerView>(R.id.tableview)!!
    protected val adapter: RecyclerViewWithSectionsAdapter = RecyclerViewWithSectionsAdapter(this)
    init {
        adapter.setRecyclerView(tableView)
    }

    override fun getLayoutResourceIdentifier(): Int {
        return R.layout.hdui_tableview_layout
    }

    override fun getContentLayout(): ViewGroup {
        return tableView
    }

    /**
     * Zero sections gives an item count of zero, so nothing is shown by default.
     */
    override fun numberOfSections(): Int {
        return 0
    }

    override fun numberOfRows(aSectionIndex: Int): Int {
        return 0
    }

    override fun sectionHeaderForSection(aSectionIndex: Int): String? {
        return null
    }

    override fun rowLayoutIDForRowAtIndexPath(aSectionIndex: Int, aRowIndex: Int): Int {
        return 0
    }

    override fun rowLayoutForRowAtIndexPath(aSectionIndex: Int, aRowIndex: Int): LinearLayout? {
        return null
    }

    override fun willDisplayRow(aSectionIndex: Int, aRowIndex: Int, aRow: ViewGroup) {

    }

    override fun canDeleteRowAtIndexPath(aSectionIndex: Int, aRowIndex: Int): Boolean {
        return false
    }

    override fun didDeleteRowAtIndexPath(aSectionIndex: Int, aRowIndex: Int) {

    }

    override fun didSelectRowAtIndexPath(aSectionIndex: Int, aRowIndex: Int) {

    }
}
