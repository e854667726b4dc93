package com.valvavel.diveplanner.dialogs.widgets_library

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Lets a row be swiped away, left or right, only where the delegate allows its deletion; the
 * delegate then deletes it.
 */
class SwipeToDeleteCallback(aDelegate: SwipeToDeleteInterface) :
    ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT)
{
	private val delegate: SwipeToDeleteInterface = aDelegate

	override fun getSwipeDirs(aRecyclerView: RecyclerView, aViewHolder: RecyclerView.ViewHolder): Int {
		if (!delegate.canDeleteItemAtPosition(aViewHolder.adapterPosition))
			return 0
		return super.getSwipeDirs(aRecyclerView, aViewHolder)
	}

	override fun onMove(aRecyclerView: RecyclerView, aViewHolder: RecyclerView.ViewHolder, aTarget: RecyclerView.ViewHolder): Boolean {
		return false
	}

	override fun onSwiped(aViewHolder: RecyclerView.ViewHolder, aDirection: Int) {
		delegate.deleteItemAtPosition(aViewHolder.adapterPosition)
	}
}
