package com.valvavel.diveplanner.dialogs.widgets_library

public interface SwipeToDeleteInterface {
	// If you EVER need a warning before deleting a value then
	// please delegate this task to a new method such as shouldIssueWarningBeforeDeletingItemAtPosition
	fun canDeleteItemAtPosition(position: Int): Boolean
	/**
	 * Kept separate from canDeleteItemAtPosition so that a refusal happens before anything is
	 * removed.
	 */
	fun deleteItemAtPosition(aPosition: Int)
}
