/*
 * Receives the field's text when a TextInputDialog's OK button is pressed.
 */
package com.valvavel.diveplanner.dialogs.widgets_library

interface TextInputDelegate {

	fun onConfirmTextInput(aValue: String, aDialog: TextInputDialog)
}
