/*
 * Exercises ApkInstallerModule as React Native reaches it. The module comes from AppPackage, and
 * each @ReactMethod call gets a HostPromise whose first outcome the test waits for. Progress
 * events land in HostContext.messages. Downloads go over HTTPS to a local MockWebServer that React
 * Native's shared OkHttp client is made to trust, and checks read the update-* files left in the
 * app's cache directory. Installer checks steer Robolectric's package manager and read back the
 * activities the module starts.
 */
package com.telbevia

import android.content.Intent
import android.provider.Settings
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.network.OkHttpClientFactory
import com.facebook.react.modules.network.OkHttpClientProvider
import com.telbevia.host.HostContext
import com.telbevia.host.HostPromise
import com.telbevia.host.Outcome
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetAddress
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class ApkInstallerModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val host = HostContext(app)
  /**
   * single() fails the test unless the package hands out exactly one native module.
   */
  private val module = AppPackage().createNativeModules(host).single() as ApkInstallerModule
  /**
   * A fresh server for each test instance; stopServer shuts it down after each test.
   */
  private val server = MockWebServer()

  /**
   * Runs method with a new promise and blocks until resolve or reject; HostPromise gives up after
   * 20 seconds, so a call that never settles fails rather than hangs.
   */
  private fun call(method: (Promise) -> Unit): Outcome = HostPromise().also(method).await()

  /**
   * Sorted, so lists compare regardless of directory order; files without the update- prefix, such
   * as notes.txt, are left out.
   */
  private fun updateFiles() = app.cacheDir.list()!!.filter { it.startsWith("update-") }.sorted()

  /**
   * The factory is replaced before the module's request is made. All responses are queued before
   * start, and the URL names the loopback address that the test certificate lists.
   */
  private fun serveHttps(vararg responses: MockResponse): String {
    // React Native's shared client is the one the module downloads with; it trusts this server.
    OkHttpClientProvider.setOkHttpClientFactory(object : OkHttpClientFactory {
      override fun createNewNetworkModuleClient(): OkHttpClient = OkHttpClient.Builder()
        .sslSocketFactory(clientCertificates.sslSocketFactory(), clientCertificates.trustManager)
        .build()
    })
    // false: serve TLS directly, without a proxy tunnel first.
    server.useHttps(serverCertificates.sslSocketFactory(), false)
    responses.forEach(server::enqueue)
    // Port 0 lets the system pick a free port, read back through server.port.
    server.start(InetAddress.getByName("127.0.0.1"), 0)
    return "https://127.0.0.1:${server.port}/app.apk"
  }

  @After
  fun stopServer() = server.shutdown()

  @Test
  fun constantsNameFlavorVersionAndProgressEvent() {
    // The installed versionCode is 20, which is why 21 counts as an update below while 19 and 20
    // do not.
    assertEquals(
      mapOf("flavor" to "tv", "versionCode" to 20, "progressEvent" to "ApkDownloadProgress"),
      module.constants)
  }

  @Test
  fun downloadApkStreamsVerifiesAndReusesTheCachedFile() {
    // Bytes that vary by position, so a truncated or reordered copy fails the byte comparison.
    val apk = ByteArray(300_000) { (it % 251).toByte() }
    val url = serveHttps(MockResponse().setBody(Buffer().write(apk)))
    // Upper-case hex of the body's SHA-256, 64 characters long.
    val sha256 = MessageDigest.getInstance("SHA-256").digest(apk)
      .joinToString("") { "%02X".format(it) }

    // The JS number 21.0 names the saved file: update-21.apk in the cache directory.
    val downloaded = call { module.downloadApk(url, 21.0, sha256, it) }
    assertEquals(Outcome(null, File(app.cacheDir, "update-21.apk").absolutePath), downloaded)
    assertArrayEquals(apk, File(downloaded.value as String).readBytes())
    // The last progress event reports the full 300 000 bytes as both received and total.
    val last = host.messages.last { it.name == "ApkDownloadProgress" }.data as ReadableMap
    assertEquals(apk.size.toDouble(), last.getDouble("received"), 0.0)
    assertEquals(apk.size.toDouble(), last.getDouble("total"), 0.0)

    // Same hash again: the cached file is reused without a request.
    assertEquals(downloaded, call { module.downloadApk(url, 21.0, sha256, it) })
    // Only the first call reached the server.
    assertEquals(1, server.requestCount)
  }

  @Test
  fun downloadApkRejectsPlainHttpFailedRequestsAndWrongHashes() {
    // Responses are served in order: the 404 must answer the second call and "not it" the third,
    // so the plain-HTTP call must not take one.
    val url = serveHttps(MockResponse().setResponseCode(404), MockResponse().setBody("not it"))
    // A hash that the "not it" body does not match.
    val sha256 = "00".repeat(32)

    assertEquals("E_DOWNLOAD", call { module.downloadApk(url.replace("https", "http"), 21.0, sha256, it) }.code)
    assertEquals("E_DOWNLOAD", call { module.downloadApk(url, 21.0, sha256, it) }.code)
    assertEquals("E_HASH_MISMATCH", call { module.downloadApk(url, 21.0, sha256, it) }.code)
    // Failed downloads leave neither a finished file nor a .part file behind.
    assertEquals(emptyList<String>(), updateFiles())
  }

  @Test
  fun removeInstalledUpdatesKeepsOnlyNewerVersions() {
    // 19 and 20 are at or below the installed versionCode 20, the .part file belongs to 20, and
    // notes.txt lacks the update- prefix.
    listOf("update-19.apk", "update-20.apk", "update-20.apk.part", "update-21.apk", "notes.txt")
      .forEach { File(app.cacheDir, it).writeText("x") }

    // Resolves with null once the cleanup is done.
    assertEquals(Outcome(null, null), call { module.removeInstalledUpdates(it) })
    assertEquals(listOf("update-21.apk"), updateFiles())
    assertEquals(true, File(app.cacheDir, "notes.txt").exists())
  }

  @Test
  fun canInstallPackagesFollowsThePackageManager() {
    // Robolectric's package manager answers canRequestPackageInstalls with whatever is set here.
    shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
    assertEquals(false, call { module.canInstallPackages(it) }.value)
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    assertEquals(true, call { module.canInstallPackages(it) }.value)
  }

  @Test
  fun installApkOpensTheInstallerOrThePermissionScreen() {
    val apk = File(app.cacheDir, "update-21.apk").apply { writeText("apk") }
    // A missing file is rejected before any permission check.
    assertEquals("E_APK_NOT_FOUND", call { module.installApk(apk.path + ".gone", it) }.code)

    shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
    // Without install permission the module resolves "permissionScreen" and opens the
    // unknown-sources setting for this package.
    assertEquals("permissionScreen", call { module.installApk(apk.path, it) }.value)
    val settings = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
    assertEquals("package:com.telbevia", settings.dataString)

    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    assertEquals("installing", call { module.installApk(apk.path, it) }.value)
    val install = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, install.action)
    // The cache file reaches the installer as a content URI under the fileprovider authority and
    // its updates path, not as a file path.
    assertEquals("content://com.telbevia.fileprovider/updates/update-21.apk", install.dataString)
    assertEquals("application/vnd.android.package-archive", install.type)

    val private = File(app.filesDir, "update-21.apk").apply { writeText("apk") }
    // A file in filesDir is refused as not shareable.
    assertEquals("E_APK_NOT_SHAREABLE", call { module.installApk(private.path, it) }.code)
    // With activities checked, nothing here handles the package archive.
    shadowOf(app).checkActivities(true)
    // The same file that installed above is refused here, so only the activity check differs.
    assertEquals("E_NO_INSTALLER", call { module.installApk(apk.path, it) }.code)
  }

  companion object {
    /**
     * A self-signed certificate for the loopback address: the server presents it, and the client
     * trusts only it.
     */
    private val localhost = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build()
    private val serverCertificates = HandshakeCertificates.Builder().heldCertificate(localhost).build()
    private val clientCertificates =
      HandshakeCertificates.Builder().addTrustedCertificate(localhost.certificate).build()
  }
}
