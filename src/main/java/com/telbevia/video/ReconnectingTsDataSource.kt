package com.telbevia.video

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import java.io.IOException

/**
 * Reads a raw MPEG-TS live stream from [upstream] and, when the connection ends or drops after
 * giving data, opens it again with the same [DataSpec], so the player sees one unbroken stream.
 */
class ReconnectingTsDataSource(private val upstream: DataSource) : DataSource {
  private var dataSpec: DataSpec? = null

  // Whether the current connection has given any byte; one that gives none ends the stream.
  private var hasReadSinceOpen = false

  override fun open(dataSpec: DataSpec): Long {
    this.dataSpec = dataSpec
    upstream.open(dataSpec)
    hasReadSinceOpen = false
    // A live stream has no known length, whatever the first response says.
    return C.LENGTH_UNSET.toLong()
  }

  override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
    if (length == 0) return 0
    while (true) {
      val read = try {
        upstream.read(buffer, offset, length)
      } catch (error: IOException) {
        // Before any byte the failure is the player's to retry.
        if (!hasReadSinceOpen) throw error
        C.RESULT_END_OF_INPUT
      }
      if (read != C.RESULT_END_OF_INPUT) {
        hasReadSinceOpen = true
        return read
      }
      if (!hasReadSinceOpen) return C.RESULT_END_OF_INPUT
      reconnect()
    }
  }

  private fun reconnect() {
    try {
      upstream.close()
    } catch (error: IOException) {
      // The dropped connection has nothing left to release.
    }
    // A failed reopen passes its IOException on to the player.
    open(dataSpec!!)
  }

  override fun close() = upstream.close()

  override fun getUri(): Uri? = upstream.uri

  override fun addTransferListener(transferListener: TransferListener) =
    upstream.addTransferListener(transferListener)

  override fun getResponseHeaders(): Map<String, List<String>> = upstream.responseHeaders
}
