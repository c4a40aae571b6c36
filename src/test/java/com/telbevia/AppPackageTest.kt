/*
 * Checks that constructing AppPackage registers the live .ts plug-in with react-native-video. It
 * also checks that the package hands out one module and one view manager under the names React
 * Native looks up.
 */
package com.telbevia

import androidx.media3.datasource.DefaultHttpDataSource
import com.brentvatne.common.api.Source
import com.brentvatne.react.ReactNativeVideoManager
import com.facebook.react.bridge.JavaOnlyMap
import com.telbevia.host.HostContext
import com.telbevia.video.LiveTsReconnectPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppPackageTest {
  @Test
  fun packageHandsOutTheModuleAndViewManagerAndRegistersThePlugin() {
    val app = RuntimeEnvironment.getApplication()
    val videoManager = ReactNativeVideoManager.getInstance()
    val liveTs = Source.parse(JavaOnlyMap.of("uri", "http://tv.test/live/u/p/42.ts"), app)
    // Unregistering first makes the null below show no override until AppPackage's constructor
    // registers the plug-in again.
    videoManager.unregisterPlugin(LiveTsReconnectPlugin)
    assertNull(videoManager.overrideMediaDataSourceFactory(liveTs, DefaultHttpDataSource.Factory()))

    val appPackage = AppPackage()
    val host = HostContext(app)

    assertEquals(listOf("ApkInstallerModule"), appPackage.createNativeModules(host).map { it.name })
    assertEquals(listOf("NativeListView"), appPackage.createViewManagers(host).map { it.name })
    // Non-null: the plug-in supplies a factory in place of the default one.
    assertNotNull(videoManager.overrideMediaDataSourceFactory(liveTs, DefaultHttpDataSource.Factory()))
  }
}
