/*
 * Drives NativeListView through NativeListManager the way React Native does. Props come on
 * creation and through updateProperties, commands through receiveCommand, and events are read back
 * from HostContext.messages for view tag 11. Items are JSON text rows, and each step that lays out
 * or posts work idles the main looper before rows are checked. The checks cover grid layout and
 * theme, row type changes, item commands, and the focus, select, long-press and end-reached
 * events.
 */
package com.telbevia.nativelist

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.telbevia.AppPackage
import com.telbevia.host.HostContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeListTest {
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val host = HostContext(activity.application)
  private val manager = AppPackage().createViewManagers(host).single() as NativeListManager

  /**
   * A JSON array of count text items titled upward from from; items(2, from = 20) gives Item 20
   * and Item 21.
   */
  private fun items(count: Int, from: Int = 0) =
    (from until from + count).joinToString(",", "[", "]") { """{"title":"Item $it"}""" }

  /**
   * Runs posted layout and focus work, so the asserts see its result.
   */
  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** Created and laid out as React Native does it: createView with the first props, then attached. */
  private fun show(vararg props: Any): NativeListView {
    val context = ThemedReactContext(host, activity, null, 1)
    // 11 is the view tag that events must carry for events() to find them.
    val list = manager.createView(11, context, ReactStylesDiffMap(JavaOnlyMap.of(*props)), null, null)
    activity.setContentView(list)
    idle()
    return list
  }

  /**
   * Only laid-out rows have a view holder; !! fails the test for any other.
   */
  private fun row(list: NativeListView, index: Int) =
    list.findViewHolderForAdapterPosition(index)!!.itemView as TextView

  private fun command(list: NativeListView, name: String, vararg args: Any) {
    manager.receiveCommand(list, name, JavaOnlyArray.of(*args))
    idle()
  }

  private fun events(name: String) = host.messages.filter { it.name == name && it.viewTag == 11 }

  private fun indexes(name: String) = events(name).map { (it.data as ReadableMap).getInt("index") }

  @Test
  fun propsShowTheRowsInAGridOfSpanCount() {
    val list = show(
      "rowType", "text", "rowTheme", """{"textColor":"#FFEB3B"}""", "initialItems", items(30),
      "spanCount", 3.0, "initialScrollIndex", 4.0, "focusInitialIndex", true)

    assertEquals(30, list.adapter!!.itemCount)
    assertEquals("Item 4", row(list, 4).text.toString())
    assertEquals(0xFFFFEB3B.toInt(), row(list, 4).currentTextColor)
    // With three spans, each row is bound to a third of the list's width.
    assertEquals(list.width / 3, row(list, 4).width)
    // Rows 3, 4 and 5 fill the second line of three, so 3 and 5 share a top.
    assertEquals(row(list, 3).top, row(list, 5).top)
    assertEquals(4, list.selectedPosition)
    assertTrue(row(list, 4).isFocused)

    manager.updateProperties(list, ReactStylesDiffMap(JavaOnlyMap.of("horizontal", true)))
    idle()
    assertEquals(RecyclerView.HORIZONTAL, list.orientation)
    // Horizontal with three spans: rows 0, 1 and 2 stack in the first column and share its left
    // edge.
    assertEquals(row(list, 0).left, row(list, 2).left)

    // No presenter for the type: nothing is applied.
    assertEquals(0, show("rowType", "poster", "initialItems", items(3)).childCount)
  }

  @Test
  fun rowTypeChangeDropsTheOldPresentersItemsAndRows() {
    val list = show("rowType", "text", "horizontal", true, "initialItems", items(3))
    // Switching to an unknown type and back must keep neither the first presenter's three items
    // nor its rows.
    for (type in listOf("poster", "text")) {
      manager.updateProperties(list, ReactStylesDiffMap(JavaOnlyMap.of("rowType", type)))
      idle()
    }
    assertEquals(0, list.adapter!!.itemCount)
    command(list, "setItems", items(2))
    // Rows made by the new presenter: a horizontal row takes its text's width.
    assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, row(list, 0).layoutParams.width)
    assertEquals(2, list.childCount)
  }

  @Test
  fun commandsReplaceAppendPatchSelectAndFocus() {
    val list = show("rowType", "text", "initialItems", items(3))

    command(list, "setItems", items(5, from = 10))
    command(list, "appendItems", items(2, from = 20))
    // setItems replaced the three items with Item 10 to 14, and appendItems put 20 and 21 after
    // them at indexes 5 and 6.
    assertEquals(listOf("Item 10", "Item 14", "Item 20", "Item 21"),
      listOf(0, 4, 5, 6).map { row(list, it).text.toString() })

    // Index 9 lies past the seven items, so it is dropped instead of growing the list.
    command(list, "updateItems", """[{"index":1,"item":{"title":"New"}},{"index":9,"item":{"title":"Lost"}}]""")
    assertEquals("New", row(list, 1).text.toString())
    assertEquals(7, list.adapter!!.itemCount)

    // false selects the row without moving focus to it.
    command(list, "selectIndex", 5.0, false)
    assertEquals(5, list.selectedPosition)
    assertFalse(list.hasFocus())

    command(list, "requestFocusAtIndex", 2.0)
    assertEquals(2, list.selectedPosition)
    assertTrue(row(list, 2).isFocused)
  }

  @Test
  fun rowsDispatchFocusSelectLongPressAndEndReached() {
    val list = show("rowType", "text", "initialItems", items(30), "spanCount", 3.0)

    row(list, 7).requestFocus()
    row(list, 7).performClick()
    row(list, 7).performLongClick()
    // Focus, click and long click on row 7 each give exactly one event carrying index 7.
    assertEquals(listOf(7), indexes("topItemFocus"))
    assertEquals(listOf(7), indexes("topItemSelect"))
    assertEquals(listOf(7), indexes("topItemLongPress"))

    // Within five lines of the end: once for this item count.
    command(list, "selectIndex", 14.0, false)
    assertEquals(0, events("topEndReached").size)
    command(list, "selectIndex", 15.0, false)
    command(list, "selectIndex", 16.0, false)
    assertEquals(1, events("topEndReached").size)
  }
}
