// Stand-in for the React Native host, whose JS engine and native bridge can't run on the JVM:
// a ReactApplicationContext that records what the app sends to JS. Tests and the example only.
package com.telbevia.host

import android.content.Context
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.uimanager.events.BatchEventDispatchedListener
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.EventDispatcher
import com.facebook.react.uimanager.events.EventDispatcherListener
import com.facebook.react.uimanager.events.EventDispatcherProvider
import com.facebook.react.uimanager.events.RCTEventEmitter
import java.util.concurrent.CopyOnWriteArrayList

/** One message that reached JS: an emitted event, or a view event with its view's tag. */
data class JsMessage(val name: String, val data: Any?, val viewTag: Int = -1)

/**
 * Bridgeless, so that view managers take their event dispatcher from it as
 * [EventDispatcherProvider]; emitted events and dispatched view events land in [messages].
 */
class HostContext(base: Context) : BridgeReactContext(base), EventDispatcherProvider {
  val messages = CopyOnWriteArrayList<JsMessage>()

  // Named in full: BridgeReactContext has a nested interface of the same name.
  private val deviceEvents = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
    override fun emit(eventName: String, data: Any?) {
      messages.add(JsMessage(eventName, data))
    }
  }

  // Each event hands its name and payload over as it would to React Native's JS side.
  private val viewEvents = object : RCTEventEmitter {
    override fun receiveEvent(targetTag: Int, eventName: String, params: WritableMap?) {
      messages.add(JsMessage(eventName, params, targetTag))
    }

    override fun receiveTouches(name: String, touches: WritableArray, changed: WritableArray) {}
  }

  private val dispatcher = object : EventDispatcher {
    override fun dispatchEvent(event: Event<*>) = event.dispatch(viewEvents)
    override fun dispatchAllEvents() {}
    override fun addListener(listener: EventDispatcherListener) {}
    override fun removeListener(listener: EventDispatcherListener) {}
    override fun addBatchEventDispatchedListener(listener: BatchEventDispatchedListener) {}
    override fun removeBatchEventDispatchedListener(listener: BatchEventDispatchedListener) {}
    override fun onCatalystInstanceDestroyed() {}
  }

  override fun isBridgeless(): Boolean = true

  override fun getEventDispatcher(): EventDispatcher = dispatcher

  override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
    jsInterface.cast(deviceEvents)
}
