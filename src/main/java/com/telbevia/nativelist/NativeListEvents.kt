package com.telbevia.nativelist

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

/** topItemFocus, topItemSelect or topItemLongPress for the item at [index]. */
class IndexEvent(
  surfaceId: Int,
  viewTag: Int,
  private val name: String,
  private val index: Int,
) : Event<IndexEvent>(surfaceId, viewTag) {
  override fun getEventName(): String = name

  override fun getEventData(): WritableMap = Arguments.createMap().apply { putInt("index", index) }
}

/** topEndReached: the selection came near the end of the list. */
class EndReachedEvent(surfaceId: Int, viewTag: Int) : Event<EndReachedEvent>(surfaceId, viewTag) {
  override fun getEventName(): String = "topEndReached"

  override fun getEventData(): WritableMap = Arguments.createMap()
}
