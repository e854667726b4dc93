/*
 * Runs a stack of PushableLayoutAbstract screens inside one inflated view that has a top bar
 * (title, back, left and right buttons) and a content container. pushView, popView, popToRoot and
 * setRootView change the stack, and each one ends in displayLayout. displayLayout calls
 * willDisplay on the new top screen, puts its root view in the container and rebuilds the top bar.
 * Any method that reads the top of the stack throws when the stack is empty, so a root screen must
 * be pushed first.
 */
package com.valvavel.diveplanner.dialogs.widgets_library

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.valvavel.diveplanner.R
import com.valvavel.diveplanner.utility.LayoutUtilities

class NavigationController {
    /**
     * Only a NavigationControllerDialog or a DialogFragment is acted on by dismiss and
     * isModalDialog; any other value is ignored.
     */
    var navigationDialog: Any? = null

    /**
     * The last element is the screen on display and index 0 is the root.
     */
    private val layoutsStack: ArrayList<PushableLayoutAbstract> = ArrayList()

    protected var width = -1f
    protected var height = -1f

    protected val rootLayout: LinearLayout
    protected val title: TextView
    protected val backButton: TextView
    protected val leftButton: Button
    protected val rightButton: Button
    protected val container: LinearLayout

    /**
     * Returns true only for a DialogFragment holder, so a controller owned by a
     * NavigationControllerDialog popover reports false.
     */
    fun isModalDialog(): Boolean = navigationDialog?.let { it is DialogFragment } ?: false

    fun dismiss() {
        navigationDialog?.apply {
            when (this) {
                is NavigationControllerDialog -> this.dismiss()
                is DialogFragment -> this.dismiss()
                else -> {}
            }
        }
    }

    init {
        val layoutInflater: LayoutInflater = LayoutUtilities.layoutInflater

        // Inflated without a parent, so embedIn decides where the bar and container are attached.
        rootLayout = layoutInflater.inflate(R.layout.hdui_navigation_controller, null) as LinearLayout
        rootLayout.setLayoutParams(
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
        )

        title = rootLayout.findViewById(R.id.topbar_title_label)

        backButton = rootLayout.findViewById(R.id.topbar_back_button)
        leftButton = rootLayout.findViewById(R.id.topbar_left_button)
        rightButton = rootLayout.findViewById(R.id.topbar_right_button)

        container = rootLayout.findViewById(R.id.container_layout)

        backButton.setOnClickListener(View.OnClickListener { popView() })
    }

    fun getStackCount(): Int {
        return layoutsStack.size
    }

    fun getTopLayout(): PushableLayoutAbstract {
        // last() throws NoSuchElementException when the stack is empty.
        return layoutsStack.last()
    }

    fun embedIn(aContainer: ViewGroup) {
        // clear any previous parent that still holds rootLayout
        ((rootLayout.parent) as ViewGroup?)?.removeAllViews()

        // After this call rootLayout is the only child of the target container.
        aContainer.removeAllViews()
        aContainer.addView(this.rootLayout)
    }

    fun updateTopBar() {
        // The click listeners below capture this screen, so the bar must be rebuilt after every
        // stack change; displayLayout does this.
        val topLayout: PushableLayoutAbstract = layoutsStack.last()

        val rightButtonName: String? = topLayout.getRightButtonName()
        val leftButtonName: String? = topLayout.getLeftButtonName()

        leftButton.visibility = View.INVISIBLE
        rightButton.visibility = View.INVISIBLE

        // Above the root the back button replaces the left button, so a screen's left button
        // appears only when it is the root.
        if (layoutsStack.size > 1) {
            backButton.visibility = View.VISIBLE
            leftButton.visibility = View.INVISIBLE
        } else {
            backButton.visibility = View.INVISIBLE
            if (leftButtonName != null) {
                leftButton.text = leftButtonName
                leftButton.visibility = View.VISIBLE
                leftButton.setOnClickListener { topLayout.onLeftButtonPressed(it) }
            }
        }
        if (rightButtonName != null) {
            rightButton.text = rightButtonName
            rightButton.visibility = View.VISIBLE
            rightButton.setOnClickListener { topLayout.onRightButtonPressed(it) }
        }

        title.text = topLayout.topbarTitle
    }

    fun setSize(aWidthInDP: Float, aHeightInDP: Float) {
        width = aWidthInDP
        height = aHeightInDP
    }

    private fun displayLayout(aPushableLayout: PushableLayoutAbstract) {
        try {
            container.removeAllViews()

            // willDisplay runs before the view is attached, so the screen can refresh its contents
            // first.
            aPushableLayout.willDisplay()

            container.addView(aPushableLayout.getRootLayout())
        } catch (e: NoSuchElementException) {
            e.printStackTrace()
        }

        updateTopBar()
    }

    fun popView() {
        // With [A, B], B gets willDisappear and willUnloadLayout and is removed, then A is shown
        // again. With [A] nothing is removed and A is redisplayed.
        if (layoutsStack.size > 1) {
            layoutsStack.last().willDisappear()
            layoutsStack.last().willUnloadLayout()
            layoutsStack.removeLast()
        }
        displayLayout(layoutsStack.last())
    }

    fun popToRoot() {
        // With [A, B, C], C is popped and B is displayed, then B is popped and A is displayed.
        while (layoutsStack.size > 1) {
            popView()
        }
    }

    fun setRootView(aPushableLayout: PushableLayoutAbstract) {
        aPushableLayout.setNavigationController(this)
        // Only the top entry is replaced, and it gets willDisappear but not willUnloadLayout. [A,
        // B] becomes [A, new].
        if (layoutsStack.size > 0) {
            layoutsStack.last().willDisappear()
            layoutsStack.removeLast()
        }
        layoutsStack.add(aPushableLayout)
        displayLayout(aPushableLayout)
    }

    fun pushView(aPushableLayout: PushableLayoutAbstract) {
        // The previous top screen gets no willDisappear call, and it stays on the stack for a
        // later pop.
        aPushableLayout.setNavigationController(this)
        layoutsStack.add(aPushableLayout)
        displayLayout(aPushableLayout)
    }

    fun makeDetailsAndPush(aTitle: String, anActionMenu: PopoverDialog? = null): ViewGroup {
        val pushedLayoutHolder: PushedLayoutHolder = PushedLayoutHolder(anActionMenu)
        // The owner is still null here, so the setter's top-bar refresh does nothing; pushView
        // shows the title. The returned view is where the caller puts the pushed screen's content.
        pushedLayoutHolder.topbarTitle = aTitle
        pushView(pushedLayoutHolder)

        return pushedLayoutHolder.getContentLayout()
    }
}
