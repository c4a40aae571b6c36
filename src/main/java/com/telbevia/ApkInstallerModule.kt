package com.telbevia

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.modules.network.OkHttpClientProvider
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Native self-update for the TV build. Downloads an APK to the cache, verifies its SHA-256, and
 * hands it to the package installer.
 */
class ApkInstallerModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

  /**
   * One thread runs every download and cleanup in order, so removeInstalledUpdates never deletes a
   * file while a download is writing it.
   */
  private val downloadExecutor = Executors.newSingleThreadExecutor()

  override fun getName(): String = "ApkInstallerModule"

  override fun getConstants(): Map<String, Any?> {
    // Lets the JS layer see which flavor and versionCode are running and which event carries
    // download progress.
    return mapOf(
        "flavor" to BuildConfig.FLAVOR,
        "versionCode" to BuildConfig.VERSION_CODE,
        "progressEvent" to PROGRESS_EVENT)
  }

  /**
   * @param url download URL; must be https.
   * @param versionCode versionCode of the payload, used to name the cached file.
   * @param sha256 expected hex SHA-256 of the file, checked before install.
   * @resolves to the absolute path of the verified APK.
   * @rejects E_DOWNLOAD on a network/IO failure, E_HASH_MISMATCH when the file does not match.
   */
  @ReactMethod
  fun downloadApk(url: String, versionCode: Double, sha256: String, promise: Promise) {
    if (!url.startsWith("https://")) {
      promise.reject("E_DOWNLOAD", "Not an https URL: $url")
      return
    }

    downloadExecutor.execute {
      // JS numbers arrive as Double. toInt drops any fraction, so 21.0 names the file
      // update-21.apk.
      val target = File(reactContext.cacheDir, "update-${versionCode.toInt()}.apk")
      val partial = File(reactContext.cacheDir, target.name + ".part")
      // toHex produces lowercase digits, so an uppercase hash from the caller would otherwise
      // never match.
      val expected = sha256.lowercase()

      // Drop every other cached update file, including leftover partial downloads.
      updateFiles().filterNot { it == target }.forEach { it.delete() }

      // Reuse an already downloaded file only if its hash still matches.
      if (target.isFile && hashOf(target) == expected) {
        promise.resolve(target.absolutePath)
        return@execute
      }
      // A cached file whose hash no longer matches is removed before the new download replaces it.
      target.delete()

      try {
        // Streamed to disk rather than buffered in memory.
        val response = OkHttpClientProvider.getOkHttpClient().newBuilder()
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
            .newCall(Request.Builder().url(url).build())
            .execute()

        response.use { apk ->
          val body = apk.body
          if (!apk.isSuccessful || body == null) {
            // Non-2xx responses and missing bodies are reported as E_DOWNLOAD through the same
            // handler as network errors.
            throw IOException("HTTP ${apk.code}")
          }

          val total = body.contentLength()
          val digest = MessageDigest.getInstance("SHA-256")
          val buffer = ByteArray(64 * 1024)
          var received = 0L
          // Starts at -1 so the first chunk of a download with a known length always emits, even
          // at 0%.
          var lastEmitted = -1

          body.byteStream().use { input ->
            FileOutputStream(partial).use { output ->
              while (true) {
                val read = input.read(buffer)
                if (read == -1) break
                output.write(buffer, 0, read)
                digest.update(buffer, 0, read)
                received += read

                // Throttle: emit only when the percentage changes.
                val percent = if (total > 0) (received * 100 / total).toInt() else -1
                if (percent != lastEmitted) {
                  lastEmitted = percent
                  emitProgress(received, total)
                }
              }
            }
          }

          // Verify before renaming, so a mismatched APK never sits at the final path.
          if (digest.digest().toHex() != expected) {
            partial.delete()
            // This rejects and returns instead of throwing, so the IOException handler below does
            // not settle the promise a second time.
            promise.reject("E_HASH_MISMATCH", "Downloaded APK does not match its sha256")
            return@execute
          }

          // renameTo reports failure by returning false. Turning that into an IOException sends it
          // through the handler that deletes the .part file.
          if (!partial.renameTo(target)) {
            throw IOException("Could not rename ${partial.name}")
          }
          promise.resolve(target.absolutePath)
        }
      } catch (error: IOException) {
        // Removes a half-written file so the next attempt starts clean.
        partial.delete()
        promise.reject("E_DOWNLOAD", error)
      } catch (error: IllegalArgumentException) {
        // Request.Builder.url rejects a malformed URL before any network I/O.
        promise.reject("E_DOWNLOAD", error)
      }
    }
  }

  /**
   * Removes cached update APKs for every version this install is already at or ahead of, so the
   * cache does not accumulate releases.
   */
  @ReactMethod
  fun removeInstalledUpdates(promise: Promise) {
    downloadExecutor.execute {
      updateFiles()
          .filter { file ->
            (UPDATE_FILE.find(file.name)?.groupValues?.get(1)?.toIntOrNull() ?: 0) <=
                BuildConfig.VERSION_CODE
          }
          .forEach { it.delete() }
      promise.resolve(null)
    }
  }

  /**
   * Whether [installApk] can open the installer now. Lets the JS layer decide whether to send the
   * user to the permission screen before attempting an install.
   */
  @ReactMethod
  fun canInstallPackages(promise: Promise) {
    promise.resolve(canInstall())
  }

  /**
   * Hands the downloaded APK to the system package installer.
   *
   * @resolves to "installing" once the installer UI has been launched — not "installed", since the
   *   user still has to confirm. "permissionScreen" when the unknown-sources permission must be
   *   granted first (the permission screen is opened for them), "noPermissionScreen" when that
   *   screen could not be opened.
   * @rejects E_APK_NOT_FOUND if [filePath] does not exist.
   */
  @ReactMethod
  fun installApk(filePath: String, promise: Promise) {
    val file = File(filePath)
    if (!file.isFile) {
      promise.reject("E_APK_NOT_FOUND", "APK not found: $filePath")
      return
    }

    if (!canInstall()) {
      val opened = openPermissionScreen()
      // This resolves rather than rejects, so the JS layer can tell the user to grant the
      // permission and retry.
      promise.resolve(if (opened) "permissionScreen" else "noPermissionScreen")
      return
    }

    try {
      // The installer is a different app, so it cannot read package-private storage directly —
      // hence a FileProvider URI rather than a file:// URI.
      val uri = FileProvider.getUriForFile(
          reactContext, "${reactContext.packageName}.fileprovider", file)

      val intent = Intent(Intent.ACTION_VIEW)
          .setDataAndType(uri, "application/vnd.android.package-archive")
          // NEW_TASK because startActivity is called on the application context, not an Activity.
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
      reactContext.startActivity(intent)
      promise.resolve("installing")
    } catch (error: IllegalArgumentException) {
      // FileProvider.getUriForFile throws this when the file is outside the shared <paths>.
      promise.reject("E_APK_NOT_SHAREABLE", error)
    } catch (error: ActivityNotFoundException) {
      // Thrown when no activity handles ACTION_VIEW for the package-archive type.
      promise.reject("E_NO_INSTALLER", error)
    }
  }

  private fun canInstall(): Boolean {
    // Android 8.0+ gates this per-package (Settings > Apps > this app > Install unknown apps); the
    // legacy global toggle only exists on older releases.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      reactContext.packageManager.canRequestPackageInstalls()
    } else {
      Settings.Secure.getInt(
          reactContext.contentResolver, Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1
    }
  }

  private fun openPermissionScreen(): Boolean {
    val intent =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
              Uri.parse("package:${reactContext.packageName}"))
        } else {
          Intent(Settings.ACTION_SECURITY_SETTINGS)
        }

    return try {
      // NEW_TASK is needed because this starts from the application context.
      reactContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      true
    } catch (error: ActivityNotFoundException) {
      false
    }
  }

  private fun updateFiles(): List<File> {
    // listFiles returns null when the cache dir cannot be listed. That case becomes an empty list.
    return reactContext.cacheDir.listFiles { file -> UPDATE_FILE.matches(file.name) }?.toList()
        ?: emptyList()
  }

  private fun hashOf(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    val buffer = ByteArray(64 * 1024)
    file.inputStream().use { input ->
      while (true) {
        val read = input.read(buffer)
        if (read == -1) break
        digest.update(buffer, 0, read)
      }
    }
    return digest.digest().toHex()
  }

  /**
   * Each byte gives exactly two lowercase hex digits, and a negative byte is formatted as
   * unsigned, so -1 becomes "ff".
   */
  private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

  private fun emitProgress(received: Long, total: Long) {
    val params = Arguments.createMap().apply {
      // The bridge has no 64-bit integer type.
      putDouble("received", received.toDouble())
      // A Double holds whole byte counts exactly up to 2^53.
      putDouble("total", total.toDouble())
    }
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(PROGRESS_EVENT, params)
  }

  // Required by NativeEventEmitter; nothing to do here.
  @ReactMethod
  fun addListener(eventName: String) {}

  @ReactMethod
  fun removeListeners(count: Double) {}

  companion object {
    private const val PROGRESS_EVENT = "ApkDownloadProgress"

    // Only files named like downloaded updates are touched in the cache dir.
    private val UPDATE_FILE = Regex("""update-(\d+)\.apk(\.part)?""")
  }
}
