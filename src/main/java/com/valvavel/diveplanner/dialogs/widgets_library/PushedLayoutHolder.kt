/*
 * A concrete pushable layout that only stores an optional action menu.
 */
package com.valvavel.diveplanner.dialogs.widgets_library

class PushedLayoutHolder(anActionMenu: PopoverDialog?= null): PushableLayoutAbstract() {
    init {
        actionMenu = anActionMenu
    }
}
