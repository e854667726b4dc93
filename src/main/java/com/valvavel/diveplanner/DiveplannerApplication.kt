/*
 * Holds a process-wide flag that resets to false whenever the process restarts.
 */
package com.valvavel.diveplanner

import android.app.Application

class DiveplannerApplication : Application() {
    companion object {
        var didShowDisclaimer = false

    }
}
