/*
 * Builds a PopupWindow whose content is a vertical LinearLayout. The layout is either filled with
 * tappable action rows or used as a host container, as NavigationControllerDialog does.
 */
package com.valvavel.diveplanner.dialogs.widgets_library

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupWindow
import androidx.core.content.ContextCompat
import com.valvavel.diveplanner.R
import com.valvavel.diveplanner.headlessinterface.SettingImage
import com.valvavel.diveplanner.utility.LayoutUtilities
import com.valvavel.diveplanner.utility.Localize

open class PopoverDialog : PopupWindow(LayoutUtilities.context) {
    private val mainLayout: LinearLayout

    val containerView get() = mainLayout
    /**
     * Used as the right-button label by PushableLayoutAbstract.getRightButtonName, so a screen
     * with an action menu shows this text.
     */
    val title = "•••"
    val icon : SettingImage? = null

    fun showFrom(aView: View, asModal: Boolean = false) {
        // On a tablet a non-modal show is anchored below the view. Every other case centres the
        // popup on the current root view.
        if (LayoutUtilities.getIsTablet() && asModal == false) {
            this.showAsDropDown(aView)
        } else {
            this.showAtLocation(LayoutUtilities.currentRootView, Gravity.CENTER, 0, 0)
        }
    }

    init {
        // 10 dp of top and bottom padding; the width is fixed at 320 dp.
        val padding = LayoutUtilities.dpToPx(10f).toInt()

        mainLayout = LinearLayout(LayoutUtilities.context)
        mainLayout.setLayoutParams(
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )
        mainLayout.setOrientation(LinearLayout.VERTICAL)
        mainLayout.setPadding(0, padding, 0, padding)

        this.setContentView(mainLayout)
        this.setAnimationStyle(-1)
        // Focusable together with outside-touchable lets a tap outside the popup dismiss it.
        this.setFocusable(true)
        this.setOutsideTouchable(true)
        this.setWidth(LayoutUtilities.dpToPx(320f).toInt())
        this.setBackgroundDrawable(ContextCompat.getDrawable(LayoutUtilities.context, R.drawable.hdui_round_corners_popup_background));
    }

    fun addAction(someText: String, someIcon: String?, aListener: View.OnClickListener) {
        try {
            // The row shows the localized text. A click runs the listener and then dismisses the
            // popup. If building the row throws, the row is left out.
            val menuRow: View = SettingsLayoutRenderer.getMenuRow(Localize.get(someText), someIcon) {
                aListener.onClick(it);
                dismiss()
            }

            mainLayout.addView(menuRow)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun addAction(someText: String, someIcon: String?, aDelegate: ActionPopoverDelegate?) {
        try {
            val menuRow: View = SettingsLayoutRenderer.getMenuRow(Localize.get(someText), someIcon) {
                // Passes the unlocalized key and the row's index among the layout's children; the
                // third row added gets index 2. The popup is dismissed even when there is no
                // delegate.
                aDelegate?.onSelectOption(someText, mainLayout.indexOfChild(it), this);
                dismiss();
            }
            mainLayout.addView(menuRow)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
