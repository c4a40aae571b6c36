/*
 * Checks the live .ts plug-in that AppPackage registers. A stream whose connection drops partway
 * reads on through new requests to the same URL, and a reconnect that fails is thrown to the
 * caller. Data sources come from react-native-video's manager as the player would get them,
 * against a local MockWebServer.
 */
package com.telbevia.video

import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSourceUtil
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import com.brentvatne.common.api.Source
import com.brentvatne.react.ReactNativeVideoManager
import com.facebook.react.bridge.JavaOnlyMap
import com.telbevia.AppPackage
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class LiveTsReconnectPluginTest {
  private val server = MockWebServer()
  /**
   * Twenty and thirty 188-byte blocks, each starting with 0x47 and filled with 1s or 2s, so the
   * two parts can be told apart in the result.
   */
  private val firstPart = ByteArray(188 * 20) { if (it % 188 == 0) 0x47 else 1 }
  private val rest = ByteArray(188 * 30) { if (it % 188 == 0) 0x47 else 2 }

  init {
    // Constructing the package registers the plug-in; nothing else of it is used.
    AppPackage()
  }

  private fun url(path: String) = "http://127.0.0.1:${server.port}$path"

  /** The data source react-native-video would get for [path], or null for its default one. */
  private fun dataSourceFor(path: String): DataSource? {
    val source = Source.parse(JavaOnlyMap.of("uri", url(path)), RuntimeEnvironment.getApplication())
    return ReactNativeVideoManager.getInstance()
      .overrideMediaDataSourceFactory(source, DefaultHttpDataSource.Factory())
      ?.createDataSource()
  }

  private fun openLiveTs(): DataSource {
    // The first connection drops halfway through its body, after the first part.
    server.enqueue(MockResponse().setBody(Buffer().write(firstPart + ByteArray(firstPart.size)))
      .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))
    server.start(InetAddress.getByName("127.0.0.1"), 0)
    return dataSourceFor("/live/u/p/42.ts")!!.apply { open(DataSpec(Uri.parse(url("/live/u/p/42.ts")))) }
  }

  @After
  fun stopServer() = server.shutdown()

  @Test
  fun liveTsReadsOnAcrossADroppedConnection() {
    val dataSource = openLiveTs()
    server.enqueue(MockResponse().setBody(Buffer().write(rest)))
    // A reconnection that gives nothing ends the stream.
    server.enqueue(MockResponse())

    assertArrayEquals(firstPart + rest, DataSourceUtil.readToEnd(dataSource))
    // Three requests: the first dropped after firstPart, the second served rest, and the third
    // gave an empty body that ended the stream.
    assertEquals(3, server.requestCount)

    // Paths with no extension, or with extension ts in either case, get the plug-in's source; m3u8
    // paths keep the default.
    assertEquals(
      listOf(true, true, true, false, false),
      listOf("/live/u/p/42", "/live.php?extension=ts&play_token=", "/live.php?extension=TS&play_token=a",
        "/live.php?extension=m3u8&play_token=a", "/hls/index.m3u8").map { dataSourceFor(it) != null })
  }

  @Test
  fun failedReconnectionIsThePlayersToRetry() {
    val dataSource = openLiveTs()
    // The first connection has already given data, so the reconnect's 503 is thrown out of read
    // instead of ending the stream quietly.
    server.enqueue(MockResponse().setResponseCode(503))

    assertThrows(HttpDataSource.InvalidResponseCodeException::class.java) {
      DataSourceUtil.readToEnd(dataSource)
    }
  }
}
