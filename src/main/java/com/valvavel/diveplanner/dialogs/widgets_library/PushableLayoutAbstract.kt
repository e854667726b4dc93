/*
 * Base class for a screen that a NavigationController can push. It inflates its root view at
 * construction, reaches its controller through owner for navigation and top-bar refreshes, and
 * gets lifecycle callbacks. willDisplay runs each time it is shown. willDisappear runs when it is
 * popped or replaced. willUnloadLayout runs only when it is popped.
 */
package com.valvavel.diveplanner.dialogs.widgets_library

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.valvavel.diveplanner.R
import com.valvavel.diveplanner.utility.LayoutUtilities

abstract class PushableLayoutAbstract {
    protected var owner: NavigationController? = null
    protected lateinit var root_layout: LinearLayout
    protected var title = ""
    /**
     * Setting the title refreshes the owner's top bar. Before the screen is attached the refresh
     * does nothing.
     */
    var topbarTitle: String
        get() = title
        set(aTitle) {
            title = aTitle
            refreshTopBar()
        }

    protected var actionMenu: PopoverDialog? = null
    protected var accessoryLayout: FrameLayout? = null

    init {
        // This calls the open members getLayoutResourceIdentifier and didLoadLayout during base
        // construction, before subclass property initializers run. Overrides must not rely on
        // subclass state.
        loadRootLayoutFromResource(getLayoutResourceIdentifier())
        // Stays null when the inflated resource has no accessory_layout view.
        accessoryLayout = root_layout.findViewById(R.id.accessory_layout)
    }

    fun setSize(aWidth: Float, aHeight: Float) {
        val widthPx: Int = LayoutUtilities.dpToPxI(aWidth)
        val heightPx: Int = LayoutUtilities.dpToPxI(aHeight)
        // The sizes are converted from dp to pixels and replace the MATCH_PARENT parameters set at
        // load.
        root_layout.layoutParams = LinearLayout.LayoutParams(widthPx, heightPx)
    }

    fun setNavigationController(aParent: NavigationController) {
        owner = aParent
    }

    // for subclasses
    protected open fun getLayoutResourceIdentifier() = R.layout.hdui_vertical_scroll_layout

    protected fun loadRootLayoutFromResource(anID: Int) {
        val layoutInflater: LayoutInflater = LayoutUtilities.layoutInflater
        root_layout = layoutInflater.inflate(anID, null) as LinearLayout
        root_layout.setLayoutParams(
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
        )
        didLoadLayout(root_layout)
    }

    open fun getRootLayout(): LinearLayout {
        return root_layout
    }

    open fun getContentLayout(): ViewGroup {
        // The cast throws if the inflated resource has no content_layout view.
        return root_layout.findViewById<View>(R.id.content_layout) as ViewGroup
    }

    // life cycle

    protected open fun didLoadLayout(aLayout: LinearLayout) {
    }

    open fun willDisplay() {
    }

    open fun willDisappear() {
    }

    open fun willUnloadLayout() {
    }

    // api

    protected fun pushLayout(aPushableLayoutAbstract: PushableLayoutAbstract) {
        owner?.pushView(aPushableLayoutAbstract)
    }

    protected fun popLayout() {
        owner?.popView()
    }

    protected fun popToRootLayout() {
        owner?.popToRoot()
    }

    protected fun dismiss() {
        owner?.dismiss()
    }

    protected fun refreshTopBar() {
        owner?.updateTopBar()
    }

    /**
     * A right button appears only when an action menu is set. Pressing it opens that menu as a
     * drop-down.
     */
    open fun getRightButtonName(): String? = actionMenu?.title

    open fun onRightButtonPressed(aView: View) {
        actionMenu?.showFrom(aView, false)
    }

    open fun getLeftButtonName(): String? {
        return null
    }

    open fun onLeftButtonPressed(aView: View) {}
}
