/*
 * Stand-in for com.jmedeisis.draglinearlayout.DragLinearLayout, which no registry serves: a
 * LinearLayout whose rows move by a handle. Dragging a row by its handle past the middle of a
 * neighbour swaps the two rows at once (no animation) and reports both positions to the swap
 * listener.
 */
package com.jmedeisis.draglinearlayout

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout

class DragLinearLayout @JvmOverloads constructor(aContext: Context, someAttributes: AttributeSet? = null) :
    LinearLayout(aContext, someAttributes)
{
    fun interface OnViewSwapListener
    {
        fun onSwap(firstView: View?, firstPosition: Int, secondView: View?, secondPosition: Int)
    }

    private var swapListener: OnViewSwapListener? = null
    private var dragStartY = 0f

    fun setOnViewSwapListener(aListener: OnViewSwapListener)
    {
        swapListener = aListener
    }

    fun setViewDraggable(aChild: View, aHandle: View)
    {
        aHandle.setOnTouchListener { _, anEvent ->
            when (anEvent.actionMasked)
            {
                MotionEvent.ACTION_DOWN ->
                {
                    dragStartY = anEvent.rawY
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
                MotionEvent.ACTION_MOVE -> dragBy(aChild, anEvent.rawY)
            }
            true
        }
    }

    // Each swap moves the dragged row's slot by the neighbour's height, so the start moves too.
    private fun dragBy(aChild: View, aY: Float)
    {
        while (true)
        {
            val thePosition = indexOfChild(aChild)
            val theOffset = aY - dragStartY
            val theNext = getChildAt(thePosition + 1)
            val thePrevious = getChildAt(thePosition - 1)

            if (theNext != null && theOffset > theNext.height / 2f)
            {
                swap(aChild, thePosition, theNext, thePosition + 1)
                dragStartY += theNext.height
            }
            else if (thePrevious != null && theOffset < -thePrevious.height / 2f)
            {
                swap(aChild, thePosition, thePrevious, thePosition - 1)
                dragStartY -= thePrevious.height
            }
            else
            {
                return
            }
        }
    }

    // The neighbour moves, not the dragged row, so the handle keeps its touch stream.
    private fun swap(aChild: View, aPosition: Int, aNeighbour: View, aNeighbourPosition: Int)
    {
        swapListener?.onSwap(aChild, aPosition, aNeighbour, aNeighbourPosition)
        removeViewAt(aNeighbourPosition)
        addView(aNeighbour, aPosition)
    }
}
