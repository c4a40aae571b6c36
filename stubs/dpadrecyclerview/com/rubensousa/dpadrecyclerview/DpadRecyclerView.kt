// Stand-in for the DpadRecyclerView library (com.rubensousa.dpadrecyclerview), which no registry
// here serves: a RecyclerView grid that keeps a selected position and follows focus, with only
// the members NativeListView calls.
package com.rubensousa.dpadrecyclerview

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** Told when the selection moves to another item. */
interface OnViewHolderSelectedListener {
  fun onViewHolderSelected(
    parent: DpadRecyclerView,
    child: RecyclerView.ViewHolder?,
    position: Int,
    subPosition: Int,
  )

  fun onViewHolderSelectedAndAligned(
    parent: DpadRecyclerView,
    child: RecyclerView.ViewHolder?,
    position: Int,
    subPosition: Int,
  )
}

open class DpadRecyclerView(context: Context) : RecyclerView(context) {

  private val grid = GridLayoutManager(context, 1, VERTICAL, false)
  private val selectedListeners = mutableListOf<OnViewHolderSelectedListener>()

  init {
    layoutManager = grid
  }

  var spanCount: Int
    get() = grid.spanCount
    set(value) {
      grid.spanCount = value
    }

  var orientation: Int
    get() = grid.orientation
    set(value) {
      grid.orientation = value
    }

  /** Setting it selects that item, scrolls to it and tells the listeners. */
  var selectedPosition: Int = 0
    set(value) {
      field = value
      scrollToPosition(value)
      val holder = findViewHolderForAdapterPosition(value)
      selectedListeners.toList().forEach {
        it.onViewHolderSelected(this, holder, value, 0)
        it.onViewHolderSelectedAndAligned(this, holder, value, 0)
      }
    }

  fun addOnViewHolderSelectedListener(listener: OnViewHolderSelectedListener) {
    selectedListeners.add(listener)
  }

  override fun requestChildFocus(child: View, focused: View?) {
    super.requestChildFocus(child, focused)
    // A child that gains focus becomes the selection.
    val position = getChildAdapterPosition(child)
    if (position != NO_POSITION && position != selectedPosition) selectedPosition = position
  }

  override fun requestFocus(direction: Int, previouslyFocusedRect: Rect?): Boolean {
    // The list hands focus to its selected item when that item is laid out.
    val holder = findViewHolderForAdapterPosition(selectedPosition)
    return holder?.itemView?.requestFocus() ?: super.requestFocus(direction, previouslyFocusedRect)
  }
}
