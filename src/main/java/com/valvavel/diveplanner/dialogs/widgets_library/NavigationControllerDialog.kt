/*
 * Puts a NavigationController inside a PopoverDialog. The subclass supplies the root screen, which
 * is built lazily on the first showFrom.
 */
package com.valvavel.diveplanner.dialogs.widgets_library

import android.view.View

/**
 * Base class for integrating popover holding `PushableLayouts` using a NavigationController
 */
abstract class NavigationControllerDialog {
    private val dialog = PopoverDialog()

    private val controller = NavigationController()

    var rootPushableLayout: PushableLayoutAbstract? = null
        private set

    init {
        controller.embedIn(dialog.containerView)
        // Registering this object makes the controller's dismiss close the popover, and makes
        // isModalDialog false.
        controller.navigationDialog = this
    }
    abstract fun makeRootPushableLayout(): PushableLayoutAbstract

    fun showFrom(aView: View, asModal: Boolean = false) {
        if (rootPushableLayout == null) {
            rootPushableLayout = makeRootPushableLayout()
        }

        // On the first show the root screen is pushed, which calls willDisplay through
        // displayLayout. On later shows nothing is pushed again.
        if (controller.getStackCount() == 0) {
            controller.pushView(rootPushableLayout!!)
        } else {
            // refresh the layout currently on top before showing again
            if (rootPushableLayout == controller.getTopLayout()) {
                rootPushableLayout!!.willDisplay()
            } else {
                controller.getTopLayout().willDisplay()
            }
        }
        dialog.showFrom(aView, asModal)
    }

    fun dismiss() {
        dialog.dismiss()
    }
}
