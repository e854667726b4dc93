/*
 * Callbacks for the start and the end of a touch interaction.
 */
package com.valvavel.diveplanner.dialogs.widgets_library

interface InteractionChangeListener {

    fun onInteractionStarted()

    fun onInteractionStopped()
}
