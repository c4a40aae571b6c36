package com.telbevia

import com.brentvatne.react.ReactNativeVideoManager
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.telbevia.nativelist.NativeListManager
import com.telbevia.video.LiveTsReconnectPlugin

/**
 * The app's own native package: React Native loads it and takes the self-update module and the
 * D-pad list's view manager from it.
 */
class AppPackage : ReactPackage {
  init {
    // react-native-video asks its registered plug-ins for each player's data source. Removing it
    // first keeps one registration when React Native creates the package again.
    ReactNativeVideoManager.getInstance().apply {
      unregisterPlugin(LiveTsReconnectPlugin)
      registerPlugin(LiveTsReconnectPlugin)
    }
  }

  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(ApkInstallerModule(reactContext))

  override fun createViewManagers(
    reactContext: ReactApplicationContext,
  ): List<ViewManager<*, *>> = listOf(NativeListManager())
}
