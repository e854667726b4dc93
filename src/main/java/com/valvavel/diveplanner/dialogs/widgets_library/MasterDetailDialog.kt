/*
 * A DialogFragment with a master pane and a detail pane, where a NavigationController hosts the
 * detail pane's content. onCreateView inflates the layout, binds the views through affectWidgets,
 * hides the master pane on non-tablets and stores rootLayout, then calls the prepareContent hook
 * for subclasses. onCreateDialog removes the title, keeps the screen on and turns off the
 * background dim. A size given in dp through setSize is applied at once if the dialog exists, and
 * applied again on each onResume. show() opens the dialog through the shared fragment manager
 * under the tag "master_detail".
 */
package com.valvavel.diveplanner.dialogs.widgets_library

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentTransaction
import com.valvavel.diveplanner.R
import com.valvavel.diveplanner.utility.LayoutUtilities

open class MasterDetailDialog : DialogFragment(){

    protected lateinit var masterLeftButton: Button
    protected lateinit var masterRightButton: Button
    protected lateinit var masterTitle: TextView

    protected lateinit var masterLayout: LinearLayout
    protected lateinit var detailLayout: LinearLayout

    protected lateinit var masterContainer: LinearLayout
    protected lateinit var detailContainer: LinearLayout

    /**
     * Read once, when the fragment is constructed.
     */
    protected val isTablet = LayoutUtilities.getIsTablet()

    /**
     * Sizes in dp; both stay -1 until setSize is called.
     */
    protected var width : Float = -1F
    protected var height : Float = -1F

    protected lateinit var centralVerticalSeparator : View

    protected val detailNavigationController = NavigationController()

    fun setSize(aWidthInDP : Float, aHeightInDP : Float){
        width = aWidthInDP
        height = aHeightInDP
        // Before the dialog exists this does nothing, and onResume applies the stored size later.
        refreshSize()
    }

    private fun refreshSize(){

        dialog?.let {
            // Convert the requested size from dp to pixels
            val tWidth = LayoutUtilities.dpToPxI(width)
            val tHeight = LayoutUtilities.dpToPxI(height)

            it.window?.setLayout(tWidth, tHeight)
        }
    }

    /**
     * Must run before any of the lateinit view fields are read; onCreateView calls it first.
     */
    protected fun affectWidgets(aMainLayout : LinearLayout){
        masterLayout = aMainLayout.findViewById(R.id.master_layout)
        detailLayout = aMainLayout.findViewById(R.id.detail_layout)

        masterTitle = aMainLayout.findViewById(R.id.master_topbar_title_label)

        masterLeftButton = aMainLayout.findViewById(R.id.master_topbar_left_button)
        masterRightButton = aMainLayout.findViewById(R.id.master_topbar_right_button)

        masterContainer = aMainLayout.findViewById(R.id.master_container_layout)
        centralVerticalSeparator = aMainLayout.findViewById(R.id.vertical_divider)
        detailContainer = aMainLayout.findViewById(R.id.detail_layout)

        // INVISIBLE keeps the button's space in the top bar, so the title stays where it is.
        masterRightButton.visibility = View.INVISIBLE

        // Empties the container before it is handed to the navigation controller.
        detailContainer.removeAllViews()

        detailNavigationController.embedIn(detailContainer)

        // On phones the master pane is gone, so this button cannot be reached there.
        masterLeftButton.setOnClickListener {
            dismiss()
        }

        detailNavigationController.navigationDialog = this

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val tRootLayout = inflater.inflate(R.layout.hdui_master_detail_dialog, null) as LinearLayout

        affectWidgets(tRootLayout)

        if(!isTablet){
            //hide the master
            masterLayout.visibility = View.GONE
        }

        // Assigned before prepareContent so that overrides can use rootLayout.
        rootLayout = tRootLayout

        prepareContent()

        return tRootLayout
    }

    /**
     * Subclasses fill the panes here; the views are bound by then, but the dialog's window may not
     * be sized yet.
     */
    open fun prepareContent() {

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val tDialog = super.onCreateDialog(savedInstanceState)

        val window = tDialog.window
        // Done in onCreateDialog, before the fragment sets the content view, which
        // requestWindowFeature needs.
        tDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

        return tDialog
    }

    override fun onResume() {
        super.onResume()

        // The window is present by now, so a size set before showing is applied here and again
        // after each resume.
        refreshSize()
    }

    fun show(){
        val tFragmentManager = LayoutUtilities.fragmentManager

        val tFragmentTransaction = tFragmentManager.beginTransaction()

        tFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)

        val tTag: String = "master_detail"

        // DialogFragment.show(transaction, tag) adds the fragment and commits the transaction.
        show(tFragmentTransaction, tTag)
    }

    /**
     * Set in onCreateView; reading it before then throws.
     */
    protected lateinit var rootLayout : LinearLayout
}
