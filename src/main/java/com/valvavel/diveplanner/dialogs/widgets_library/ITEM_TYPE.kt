/*
 * Item kinds for header, footer and custom rows, each with a negative code.
 */
package com.valvavel.diveplanner.dialogs.widgets_library

enum class ITEM_TYPE(val type : Int) {
    HEADER(-1),
    FOOTER(-2),
    CUSTOM(-3)
}
