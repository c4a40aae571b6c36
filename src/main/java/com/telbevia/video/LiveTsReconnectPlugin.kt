package com.telbevia.video

import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.ExoPlayer
import com.brentvatne.common.api.Source
import com.brentvatne.exoplayer.RNVExoplayerPlugin

/**
 * Wraps the data source of raw MPEG-TS live streams in a [ReconnectingTsDataSource].
 * Other URLs keep the default data source factory.
 */
object LiveTsReconnectPlugin : RNVExoplayerPlugin {
  override fun overrideMediaDataSourceFactory(
    source: Source,
    mediaDataSourceFactory: DataSource.Factory,
  ): DataSource.Factory? {
    // Without a URI or path segment, returning null leaves the default factory in place.
    val uri = source.uri ?: return null
    val lastSegment = uri.lastPathSegment ?: return null
    if (!shouldWrap(lastSegment) { uri.getQueryParameter(it) }) return null
    // Each created source wraps a fresh upstream from the default factory, so wrappers never share
    // one.
    return DataSource.Factory {
      ReconnectingTsDataSource(mediaDataSourceFactory.createDataSource())
    }
  }

  internal fun shouldWrap(lastSegment: String, queryParameter: (String) -> String?): Boolean {
    // `/live/user/pass/ID.ts` style URLs.
    if (lastSegment.endsWith(".ts", ignoreCase = true)) return true

    // Segments without an extension are wrapped as well.
    if (!lastSegment.contains('.')) return true

    // `live.php?...&extension=ts&play_token=...` routes.
    val isLivePhp = lastSegment.equals("live.php", ignoreCase = true)
    // A missing parameter yields null, which the comparison turns into false.
    val isTs = queryParameter("extension")?.equals("ts", ignoreCase = true) == true
    // Only presence is checked, so an empty play_token value still counts.
    val hasPlayToken = queryParameter("play_token") != null
    return isLivePhp && isTs && hasPlayToken
  }

  override fun onInstanceCreated(id: String, player: ExoPlayer) {}
  override fun onInstanceRemoved(id: String, player: ExoPlayer) {}
}
