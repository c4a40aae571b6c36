package com.telbevia.nativelist

import android.content.Context
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.rubensousa.dpadrecyclerview.DpadRecyclerView
import com.rubensousa.dpadrecyclerview.OnViewHolderSelectedListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * A D-pad navigable list of rows whose items are parsed and bound by a [RowPresenter] chosen
 * from the staged row type. Props are staged first and applied together by [commitProps].
 */
class NativeListView(context: Context) : DpadRecyclerView(context) {

  // Staged by the prop setters and applied together by `commitProps()`.
  internal var stagedRowType: String? = null
  internal var stagedInitialItems: String? = null
  internal var stagedInitialScrollIndex: Int = -1
  internal var stagedSpanCount: Int = 1
  internal var stagedHorizontal: Boolean = false
  internal var stagedTheme: String? = null
  internal var stagedFocusInitialIndex: Boolean = false

  private var appliedRowType: String? = null
  private var appliedTheme: String? = null
  private var initialItemsApplied: Boolean = false
  private var isFocusPending: Boolean = false

  private var presenter: RowPresenter? = null
  private val items = mutableListOf<Any>()
  /**
   * -1 means the end-reached callback has not fired for any size yet; setItems resets it so the
   * same count can trigger it again.
   */
  private var lastEndReachedCount = -1
  private var isLayoutPassScheduled = false

  // Item and paging callbacks.
  var onItemSelect: ((Int) -> Unit)? = null
  var onItemFocus: ((Int) -> Unit)? = null
  var onItemLongPress: ((Int) -> Unit)? = null
  var onEndReached: (() -> Unit)? = null

  private val listAdapter = ListAdapter()
  // Reused for every `scheduleLayoutPass` call: forces a measure and layout at the current size.
  private val layoutPass = Runnable {
    // Cleared before the pass runs, so a request made during it schedules another.
    isLayoutPassScheduled = false
    measure(
      MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
      MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
    )
    layout(left, top, right, bottom)
  }

  init {
    adapter = listAdapter
    itemAnimator = null
    isVerticalScrollBarEnabled = false
    overScrollMode = OVER_SCROLL_NEVER
    // Children may draw outside their own bounds; dispatchDraw still clips them to this list.
    clipChildren = false

    addOnViewHolderSelectedListener(object : OnViewHolderSelectedListener {
      override fun onViewHolderSelected(
        parent: DpadRecyclerView,
        child: ViewHolder?,
        position: Int,
        subPosition: Int,
      ) {
        val total = items.size
        if (position < 0 || total == 0) return

        // Request more items once the selection is within five lines of the end, once per size.
        if (position >= total - spanCount * 5 && lastEndReachedCount != total) {
          // With 30 items and spanCount 3, selecting position 15 or later fires the callback; it
          // fires again only after the item count changes.
          lastEndReachedCount = total
          onEndReached?.invoke()
        }
      }

      override fun onViewHolderSelectedAndAligned(
        parent: DpadRecyclerView,
        child: ViewHolder?,
        position: Int,
        subPosition: Int,
      ) {
      }
    })
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    pinMatchParent()
  }

  /** Keeps the layout params at `MATCH_PARENT` in both dimensions. */
  private fun pinMatchParent() {
    val params = layoutParams ?: return
    params.width = LayoutParams.MATCH_PARENT
    params.height = LayoutParams.MATCH_PARENT
  }

  override fun dispatchDraw(canvas: Canvas) {
    // Clip the children's drawing to this view's own bounds.
    val saved = canvas.save()
    canvas.clipRect(0, 0, width, height)
    super.dispatchDraw(canvas)
    canvas.restoreToCount(saved)
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    // A change in height alone does not rebind.
    if (w == oldw || !isBindable()) return
    // Items are bound against the current width, so rebind them when it changes.
    listAdapter.notifyDataSetChanged()
  }

  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    pinMatchParent()
    super.onLayout(changed, l, t, r, b)
    // Grant a pending focus request once the selected item's view holder exists.
    if (isFocusPending && findViewHolderForAdapterPosition(selectedPosition) != null) {
      isFocusPending = false
      requestFocus()
    }
  }

  /** Coalesces layout requests into a single posted layout pass. */
  private fun scheduleLayoutPass() {
    if (isLayoutPassScheduled) return
    isLayoutPassScheduled = true
    post(layoutPass)
  }

  /**
   * Applies every staged prop in one transaction. Order matters: the presenter (and thus
   * `isBindable()`) has to exist before items/selection can be built, and the dataset has to be
   * swapped before the scroll position is set.
   */
  fun commitProps() {
    var datasetChanged = false

    if (stagedRowType != appliedRowType) {
      datasetChanged = true
      appliedRowType = stagedRowType
      presenter = RowPresenter.forType(stagedRowType, context)
      // Items parsed and rows made by the old presenter don't fit the new one: drop the items, and
      // set the adapter again so that its views, attached and pooled, are dropped too.
      items.clear()
      lastEndReachedCount = -1
      adapter = listAdapter
      // Force the theme below to be reapplied against the *new* presenter.
      appliedTheme = null
    }

    // Without a presenter, orientation, span count, theme and items stay unapplied until a later
    // commit.
    val presenter = presenter ?: return

    val wantOrientation = if (stagedHorizontal) {
      RecyclerView.HORIZONTAL
    } else {
      RecyclerView.VERTICAL
    }
    if (wantOrientation != orientation) {
      orientation = wantOrientation
      isHorizontalScrollBarEnabled = false
      datasetChanged = true
    }

    if (stagedSpanCount != spanCount) {
      spanCount = stagedSpanCount
      datasetChanged = true
    }

    // A null theme never clears the applied one.
    if (stagedTheme != appliedTheme && stagedTheme != null) {
      // Recorded before parsing, so malformed theme JSON that throws is not retried for the same
      // string.
      appliedTheme = stagedTheme
      presenter.setTheme(JSONObject(stagedTheme!!))
      datasetChanged = true
    }

    // Initial items are applied only once; later changes to stagedInitialItems are ignored, so use
    // setItems or appendItems instead.
    if (!initialItemsApplied && stagedInitialItems != null) {
      initialItemsApplied = true
      items.clear()
      items.addAll(parseItems(stagedInitialItems!!))
      listAdapter.notifyDataSetChanged()
      // Index 0 never sets the selection here, while the focus check below accepts it.
      if (stagedInitialScrollIndex in 1 until items.size) {
        selectedPosition = stagedInitialScrollIndex
      }
      // Focus the initial item once it has been laid out, if requested.
      if (stagedInitialScrollIndex in 0 until items.size && stagedFocusInitialIndex) {
        isFocusPending = true
      }
    } else if (datasetChanged) {
      listAdapter.notifyDataSetChanged()
    } else {
      // Nothing changed, so no layout pass is scheduled.
      return
    }
    scheduleLayoutPass()
  }

  /** Appends parsed items to the end of the dataset. */
  fun appendItems(json: String) {
    // Index of the previous last item, or -1 when the list was empty.
    val old = items.size - 1
    val new = parseItems(json)
    // parseItems returns nothing without a presenter, so no items are added in that case.
    if (new.isEmpty()) return
    items.addAll(new)
    if (!isBindable()) return
    if (old >= 0) {
      // Rebind the previously last line, whose items may depend on the total count.
      val start = old - (old % spanCount)
      listAdapter.notifyItemRangeChanged(start, old - start + 1)
    }
    listAdapter.notifyItemRangeInserted(items.size - new.size, new.size)
    scheduleLayoutPass()
  }

  /** Replaces the entire dataset. */
  fun setItems(json: String) {
    // Without a presenter this leaves the dataset empty.
    items.clear()
    items.addAll(parseItems(json))
    lastEndReachedCount = -1
    listAdapter.notifyDataSetChanged()
    scheduleLayoutPass()
  }

  /** Patches items in place by index without resetting the adapter. */
  fun updateItems(json: String) {
    // Malformed JSON throws here, even when there is no presenter.
    val array = JSONArray(json)
    val presenter = presenter ?: return

    var needsLayout = false
    for (i in 0 until array.length()) {
      val obj = array.getJSONObject(i)
      val index = obj.getInt("index")
      // Out-of-range indices are skipped, so updates never insert items.
      if (index < 0 || index >= items.size) continue
      items[index] = presenter.parseItem(obj.getJSONObject("item"))
      // Rebind a currently bound item directly; otherwise let the adapter rebind it.
      val holder = findViewHolderForAdapterPosition(index)
      if (holder != null) {
        presenter.bind(holder.itemView, items[index], index, items.size, spanCount, currentOrigin())
        // A bound item rebound in place schedules a layout only in horizontal orientation.
        if (orientation == HORIZONTAL) needsLayout = true
      } else {
        listAdapter.notifyItemChanged(index)
        needsLayout = true
      }
    }
    if (needsLayout) scheduleLayoutPass()
  }

  /** Moves the selection to an existing position, optionally requesting focus after layout. */
  fun selectIndex(index: Int, focus: Boolean) {
    if (index < 0 || index >= items.size) return
    selectedPosition = index
    if (focus) isFocusPending = true
    scheduleLayoutPass()
  }

  /**
   * Moves focus to an existing position: directly if it is already selected and bound,
   * otherwise by selecting it and marking focus pending, which [onLayout] grants once the item
   * has been laid out.
   */
  fun focusIndex(index: Int) {
    if (index < 0 || index >= items.size) return
    // Focus directly only when the item is both selected and bound.
    if (index == selectedPosition && findViewHolderForAdapterPosition(index) != null) {
      requestFocus()
    } else {
      selectIndex(index, focus = true)
    }
  }

  private fun parseItems(json: String): List<Any> {
    val presenter = presenter ?: return emptyList()
    val array = JSONArray(json)
    val result = mutableListOf<Any>()
    for (i in 0 until array.length()) {
      result.add(presenter.parseItem(array.getJSONObject(i)))
    }
    return result
  }

  private fun isBindable(): Boolean = presenter != null

  /** The pixel origin passed to the presenter when binding, using the current width. */
  private fun currentOrigin(): PixelOrigin = PixelOrigin(0.0, 0.0, width)

  private class RowHolder(row: View) : RecyclerView.ViewHolder(row)

  private inner class ListAdapter : RecyclerView.Adapter<RowHolder>() {

    // With no presenter the adapter reports no items, so onCreateViewHolder is not asked for views
    // without one.
    override fun getItemCount(): Int = if (isBindable()) items.size else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder {
      val presenter = presenter!!
      val holder = RowHolder(presenter.createView(parent))
      val focusView = presenter.focusView(holder.itemView)

      focusView.setOnClickListener {
        // Read at click time because holders are recycled; NO_POSITION while the holder has no
        // current position.
        val pos = holder.bindingAdapterPosition
        if (pos != RecyclerView.NO_POSITION) onItemSelect?.invoke(pos)
      }
      focusView.setOnLongClickListener {
        val pos = holder.bindingAdapterPosition
        if (pos != RecyclerView.NO_POSITION) onItemLongPress?.invoke(pos)
        // Returning true consumes the long press, so no click follows it.
        true
      }
      // Keep any focus listener the presenter installed and chain after it.
      val existing = focusView.onFocusChangeListener
      focusView.setOnFocusChangeListener { v, hasFocus ->
        existing?.onFocusChange(v, hasFocus)
        if (hasFocus) {
          val pos = holder.bindingAdapterPosition
          if (pos != RecyclerView.NO_POSITION) onItemFocus?.invoke(pos)
        }
      }
      return holder
    }

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
      presenter?.bind(holder.itemView, items[position], position, items.size, spanCount, currentOrigin())
    }
  }
}
