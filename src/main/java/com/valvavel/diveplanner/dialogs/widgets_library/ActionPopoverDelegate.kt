/*
 * Callback contract that reports a chosen option's identifier and index, with the PopoverDialog it
 * came from.
 */
package com.valvavel.diveplanner.dialogs.widgets_library

interface ActionPopoverDelegate{
    fun onSelectOption(anIdentifier: String, anIndex: Int, aDialog: PopoverDialog)
}
