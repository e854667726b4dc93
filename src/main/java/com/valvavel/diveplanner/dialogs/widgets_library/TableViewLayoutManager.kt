/*
 * A vertical linear layout manager for table rows that always allows vertical scrolling and sizes
 * itself from its measured children.
 */
package com.valvavel.diveplanner.dialogs.widgets_library

import androidx.recyclerview.widget.LinearLayoutManager
import com.valvavel.diveplanner.utility.LayoutUtilities

class TableViewLayoutManager: LinearLayoutManager(LayoutUtilities.context) {

	init {
		// Vertical Layout Manager
		orientation = LinearLayoutManager.VERTICAL
	}

	override fun canScrollVertically(): Boolean {
		return true
	}

	override fun isAutoMeasureEnabled(): Boolean {
		return true
	}
}
