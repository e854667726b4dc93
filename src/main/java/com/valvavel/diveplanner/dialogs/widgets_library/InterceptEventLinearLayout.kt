/*
 * A LinearLayout that watches every touch it dispatches and reports when a drag begins and when it
 * ends. ACTION_DOWN records the start point. A move of more than 10 px on either axis marks the
 * layout as interacting, and ACTION_UP or ACTION_CANCEL clears that state. The listener hears only
 * about changes of state, and events still reach the children through super.
 */
package com.valvavel.diveplanner.dialogs.widgets_library

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.LinearLayout

class InterceptEventLinearLayout(aContext: Context, attrs: AttributeSet) : LinearLayout(aContext, attrs) {

    private var isInteracting: Boolean = false

    private var initialX: Float = 0.0f
    private var initialY: Float = 0.0f
    /**
     * Compared against MotionEvent coordinates, so the unit is pixels.
     */
    private val interactionDelta: Float = 10f

    private var delegate: InteractionChangeListener? = null

    fun getIsInteracting(): Boolean {
        return isInteracting
    }

    fun setInteractionChangeListener(aListener: InteractionChangeListener?){
        delegate = aListener
    }

    /**
     * The listener is told only about real changes, so repeated moves past the threshold fire
     * onInteractionStarted once. isInteracting is updated after the check so that the check sees
     * the old value.
     */
    private fun setInteracting(aFlag: Boolean){
        delegate?.let { listener ->
            if(aFlag){
                if(!isInteracting)listener.onInteractionStarted()
            }else{
                if(isInteracting)listener.onInteractionStopped()
            }
        }
        isInteracting = aFlag
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {

        return if(this.isEnabled){

            when(ev.action){
                MotionEvent.ACTION_DOWN -> {
                    initialX = ev.x
                    initialY = ev.y
                }
                MotionEvent.ACTION_MOVE -> {
                    val deltaX = Math.abs(initialX - ev.x)
                    val deltaY = Math.abs(initialY - ev.y)

                    // Example: down at (0,0) and a move to (12,3) gives deltaX 12 > 10, so the
                    // interaction starts.
                    if (deltaX > interactionDelta || deltaY > interactionDelta) {
                        setInteracting(true)
                    }
                }
                MotionEvent.ACTION_UP -> {
                    setInteracting(false)
                }
                MotionEvent.ACTION_CANCEL -> {
                    setInteracting(false)
                }
            }

            super.dispatchTouchEvent(ev)

            // While enabled, it reports the event as handled whatever the children return. When
            // disabled, it does no tracking and returns what super returns.
            true
        }else{
            super.dispatchTouchEvent(ev)
        }
    }
}
