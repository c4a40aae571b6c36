package com.telbevia.nativelist

import android.content.Context
import android.view.View
import android.view.ViewGroup
import org.json.JSONObject

/**
 * Creates, parses and binds the rows of one row type for [NativeListView]. Items are whatever
 * [parseItem] returns; the list only stores them and hands them back to [bind].
 */
abstract class RowPresenter {
  abstract fun setTheme(theme: JSONObject)

  abstract fun parseItem(json: JSONObject): Any

  abstract fun createView(parent: ViewGroup): View

  /** The view inside [row] that takes focus, clicks and long presses. */
  abstract fun focusView(row: View): View

  abstract fun bind(row: View, item: Any, index: Int, count: Int, spanCount: Int, origin: PixelOrigin)

  companion object {
    /** Null for a null or unknown type, which leaves the list unapplied. */
    fun forType(type: String?, context: Context): RowPresenter? = when (type) {
      "text" -> TextRowPresenter(context)
      else -> null
    }
  }
}

/** Where the list's rows start, in pixels, and how wide the list is. */
data class PixelOrigin(val x: Double, val y: Double, val width: Int)
