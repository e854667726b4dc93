package com.valvavel.diveplanner.dialogs.widgets_library

import android.view.ViewGroup
import android.widget.LinearLayout

// Implement this protocol in any object that needs to act as a datasource to a TableView
// It provides a sectioned structure of callbacks so that really dynamic tables should be possible

interface TableViewDatasource {

	/// The section headers are merely labels at the top of each (usually vertical/linear) view
	/// They can be utilised for table separators etc too just as easily
	fun sectionHeaderForSection(aSectionIndex: Int): String?

	fun numberOfSections(): Int
	/**
	 * Row indices are relative to their own section, not to the whole table.
	 */
	fun numberOfRows(aSectionIndex: Int): Int

	fun rowLayoutForRowAtIndexPath(aSectionIndex: Int, aRowIndex: Int): LinearLayout?
	/**
	 * This ID lets rows with different layouts be told apart, independent of their position.
	 */
	fun rowLayoutIDForRowAtIndexPath(aSectionIndex: Int, aRowIndex: Int): Int

	fun willDisplayRow(aSectionIndex: Int, aRowIndex: Int, aRow: ViewGroup)

	fun didSelectRowAtIndexPath(aSectionIndex: Int, aRowIndex: Int)
	fun canDeleteRowAtIndexPath(aSectionIndex: Int, aRowIndex: Int): Boolean
	fun didDeleteRowAtIndexPath(aSectionIndex: Int, aRowIndex: Int)
}
