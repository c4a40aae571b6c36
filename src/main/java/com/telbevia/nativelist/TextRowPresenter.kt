package com.telbevia.nativelist

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject

/**
 * Row type "text": an item is `{"title": "…"}`, shown by one focusable TextView. The theme
 * `{"textColor": "#RRGGBB", "focusedColor": "#RRGGBB"}` colours the text and the focused row.
 */
class TextRowPresenter(private val context: Context) : RowPresenter() {
  private var textColor = Color.parseColor(DEFAULT_TEXT_COLOR)
  private var focusedColor = Color.parseColor(DEFAULT_FOCUSED_COLOR)
  private var list: RecyclerView? = null

  override fun setTheme(theme: JSONObject) {
    textColor = Color.parseColor(theme.optString("textColor", DEFAULT_TEXT_COLOR))
    focusedColor = Color.parseColor(theme.optString("focusedColor", DEFAULT_FOCUSED_COLOR))
  }

  override fun parseItem(json: JSONObject): Any = json.optString("title")

  override fun createView(parent: ViewGroup): View {
    list = parent as? RecyclerView
    return TextView(context).apply {
      isFocusable = true
      isClickable = true
      gravity = Gravity.CENTER_VERTICAL
      val padding = (12 * resources.displayMetrics.density).toInt()
      setPadding(padding, padding, padding, padding)
      layoutParams = RecyclerView.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
  }

  override fun focusView(row: View): View = row

  override fun bind(row: View, item: Any, index: Int, count: Int, spanCount: Int, origin: PixelOrigin) {
    row as TextView
    row.text = item as String
    row.setTextColor(textColor)
    row.background = StateListDrawable().apply {
      addState(intArrayOf(android.R.attr.state_focused), ColorDrawable(focusedColor))
      addState(intArrayOf(), ColorDrawable(UNFOCUSED_COLOR))
    }
    // A vertical grid splits the list's width between its columns; a horizontal one lets rows
    // take their text's width.
    val vertical = list?.layoutManager?.canScrollVertically() ?: true
    row.layoutParams.width = if (vertical && origin.width > 0) {
      origin.width / spanCount
    } else {
      ViewGroup.LayoutParams.WRAP_CONTENT
    }
    row.requestLayout()
  }

  private companion object {
    // White text on dark grey, and on blue once focused.
    const val DEFAULT_TEXT_COLOR = "#FFFFFF"
    const val DEFAULT_FOCUSED_COLOR = "#1565C0"
    const val UNFOCUSED_COLOR = 0xFF202020.toInt()
  }
}
