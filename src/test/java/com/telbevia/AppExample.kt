package com.telbevia

import androidx.media3.datasource.DefaultHttpDataSource
import com.brentvatne.common.api.Source
import com.brentvatne.react.ReactNativeVideoManager
import com.facebook.react.bridge.BaseJavaModule
import com.facebook.react.bridge.JavaOnlyMap
import com.telbevia.host.HostContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The README's example, outside the test run: AppPackage started as React Native starts it, with
 * the host stand-in, printing what it hands to JS. `mvn -q test -Dtest=AppExample`
 */
@RunWith(RobolectricTestRunner::class)
class AppExample {
  @Test
  fun printWhatThePackageGivesReactNative() {
    val app = RuntimeEnvironment.getApplication()
    val host = HostContext(app)
    val appPackage = AppPackage()

    val module = appPackage.createNativeModules(host).single() as BaseJavaModule
    println("native module ${module.name}, constants ${module.constants}")
    val manager = appPackage.createViewManagers(host).single()
    println("view manager ${manager.name}, events ${manager.exportedCustomDirectEventTypeConstants}")

    val liveTs = Source.parse(JavaOnlyMap.of("uri", "http://tv.example/live/u/p/42.ts"), app)
    val factory = ReactNativeVideoManager.getInstance()
      .overrideMediaDataSourceFactory(liveTs, DefaultHttpDataSource.Factory())
    println("live .ts data source: ${factory?.createDataSource()?.javaClass?.simpleName ?: "default"}")
  }
}
