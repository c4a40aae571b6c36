/*
 * Creates NativeListView instances, turns their callbacks into React Native direct events, and
 * forwards JS commands to view methods. Each prop setter only writes a staged field on the view.
 * onAfterUpdateTransaction then calls commitProps once, after every setter in that update has run,
 * so the view can apply the staged values together.
 */
package com.telbevia.nativelist

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.uimanager.events.Event

/**
 * View manager that bridges the JS-side `<NativeListView>` component to the
 * Android native implementation.
 */
class NativeListManager : SimpleViewManager<NativeListView>() {
    override fun getName(): String = "NativeListView"

    override fun createViewInstance(reactContext: ThemedReactContext): NativeListView {
        val view = NativeListView(reactContext)
        // Each callback captures this view and context, and reads view.id when it fires, not when
        // it is created.
        view.onItemFocus = { index ->
            dispatch(reactContext, view) { surfaceId ->
                IndexEvent(surfaceId, view.id, "topItemFocus", index)
            }
        }
        view.onItemSelect = { index ->
            dispatch(reactContext, view) { surfaceId ->
                IndexEvent(surfaceId, view.id, "topItemSelect", index)
            }
        }
        view.onItemLongPress = { index ->
            dispatch(reactContext, view) { surfaceId ->
                IndexEvent(surfaceId, view.id, "topItemLongPress", index)
            }
        }
        view.onEndReached = {
            dispatch(reactContext, view) { surfaceId ->
                EndReachedEvent(surfaceId, view.id)
            }
        }
        return view
    }

    private fun dispatch(
        context: ThemedReactContext,
        view: NativeListView,
        eventFactory: (surfaceId: Int) -> Event<*>,
    ) {
        // If no dispatcher is found for the view's tag, the safe call skips dispatchEvent and
        // never runs eventFactory, so the event is dropped.
        val dispatcher = UIManagerHelper.getEventDispatcherForReactTag(context, view.id)
        dispatcher?.dispatchEvent(eventFactory(UIManagerHelper.getSurfaceId(context)))
    }

    // ---- Props ----

    @ReactProp(name = "rowType")
    fun setRowType(view: NativeListView, value: String?) {
        view.stagedRowType = value
    }

    @ReactProp(name = "rowTheme")
    fun setRowTheme(view: NativeListView, value: String?) {
        view.stagedTheme = value
    }

    @ReactProp(name = "initialItems")
    fun setInitialItems(view: NativeListView, value: String?) {
        view.stagedInitialItems = value
    }

    /**
     * When JS leaves this prop unset or removes it, the setter receives -1.
     */
    @ReactProp(name = "initialScrollIndex", defaultInt = -1)
    fun setInitialScrollIndex(view: NativeListView, value: Int) {
        view.stagedInitialScrollIndex = value
    }

    @ReactProp(name = "focusInitialIndex", defaultBoolean = false)
    fun setFocusInitialIndex(view: NativeListView, value: Boolean) {
        view.stagedFocusInitialIndex = value
    }

    @ReactProp(name = "spanCount", defaultInt = 1)
    fun setSpanCount(view: NativeListView, value: Int) {
        // Zero or negative span counts are raised to 1; for example, 0 becomes 1 and -3 becomes 1.
        view.stagedSpanCount = value.coerceAtLeast(1)
    }

    @ReactProp(name = "horizontal", defaultBoolean = false)
    fun setHorizontal(view: NativeListView, value: Boolean) {
        view.stagedHorizontal = value
    }

    override fun onAfterUpdateTransaction(view: NativeListView) {
        super.onAfterUpdateTransaction(view)
        // super runs first, then commitProps applies the staged values the setters wrote during
        // this update.
        view.commitProps()
    }

    // ---- Direct events ----

    override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any>? {
        // The keys must match the event names given to IndexEvent in createViewInstance. Each
        // registrationName is the JS prop that receives that event.
        return MapBuilder.of(
            "topItemFocus", MapBuilder.of("registrationName", "onItemFocus"),
            "topItemSelect", MapBuilder.of("registrationName", "onItemSelect"),
            "topItemLongPress", MapBuilder.of("registrationName", "onItemLongPress"),
            "topEndReached", MapBuilder.of("registrationName", "onEndReached"),
        )
    }

    // ---- Commands ----

    override fun receiveCommand(view: NativeListView, commandId: String, args: ReadableArray?) {
        // Unknown command ids are ignored. When args is null, no command runs. selectIndex reads
        // an int at position 0 and a boolean at position 1, while the other commands read only
        // position 0.
        when (commandId) {
            "setItems" -> args?.getString(0)?.let { view.setItems(it) }
            "appendItems" -> args?.getString(0)?.let { view.appendItems(it) }
            "updateItems" -> args?.getString(0)?.let { view.updateItems(it) }
            "selectIndex" -> args?.let {
                view.selectIndex(it.getInt(0), focus = it.getBoolean(1))
            }
            "requestFocusAtIndex" -> args?.let { view.focusIndex(it.getInt(0)) }
        }
    }
}
