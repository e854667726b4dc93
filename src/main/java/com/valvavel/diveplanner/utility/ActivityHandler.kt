/*
 * Holds the current activity for the whole process; setting a non-null one also hands its
 * application context and fragment manager to LayoutUtilities.
 */
package com.valvavel.diveplanner.utility

import android.app.Activity
import androidx.fragment.app.FragmentActivity

object ActivityHandler {

    var activity: Activity? = null
        private set

    fun setActivity(anActivity: FragmentActivity?) {
        activity = anActivity
        if (anActivity != null) {
            LayoutUtilities.context = anActivity.applicationContext
            LayoutUtilities.fragmentManager = anActivity.supportFragmentManager
        }
    }

    fun requireActivity(): Activity {

        // Throws NullPointerException when no activity is held.
        return activity!!
    }
}
