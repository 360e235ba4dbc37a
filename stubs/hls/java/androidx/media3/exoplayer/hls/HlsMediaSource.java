/*
 * Stand-in for media3's HLS module (androidx.media3:media3-exoplayer-hls), which no registry here
 * serves. DefaultMediaSourceFactory finds this Factory by name for HLS items, as it finds the real
 * one. It reads the playlist's media segments and plays them one after another as progressive
 * media: no variant streams, encryption or live window refreshes.
 */
package androidx.media3.exoplayer.hls;

import android.net.Uri;
import android.os.Handler;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceUtil;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.source.CompositeMediaSource;
import androidx.media3.exoplayer.source.ConcatenatingMediaSource2;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.upstream.Allocator;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the playlist on its own thread, then on the thread that prepared this source builds a
 * concatenation of every non-blank line not starting with '#', resolved against the playlist URI,
 * and forwards periods and timelines to it; a failure while fetching or parsing is kept and thrown
 * from maybeThrowSourceInfoRefreshError.
 */
public final class HlsMediaSource extends CompositeMediaSource<Void> {

    public static final class Factory implements MediaSource.Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        /**
         * The provider is dropped, unlike media3's Factory, which applies it to the sources it
         * creates.
         */
        @Override
        public Factory setDrmSessionManagerProvider(DrmSessionManagerProvider provider) {
            return this;
        }

        /**
         * The policy is dropped too, unlike media3, which uses it for playlist and segment loads.
         */
        @Override
        public Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy policy) {
            return this;
        }

        @Override
        public int[] getSupportedTypes() {
            return new int[] {C.CONTENT_TYPE_HLS};
        }

        @Override
        public MediaSource createMediaSource(MediaItem mediaItem) {
            return new HlsMediaSource(mediaItem, dataSourceFactory);
        }
    }

    private final MediaItem mediaItem;
    private final DataSource.Factory dataSourceFactory;
    private MediaSource segments;
    private IOException playlistError;

    private HlsMediaSource(MediaItem mediaItem, DataSource.Factory dataSourceFactory) {
        this.mediaItem = mediaItem;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public MediaItem getMediaItem() {
        return mediaItem;
    }

    @Override
    protected void prepareSourceInternal(TransferListener mediaTransferListener) {
        super.prepareSourceInternal(mediaTransferListener);
        Handler handler = Util.createHandlerForCurrentLooper();
        Uri playlistUri = mediaItem.localConfiguration.uri;
        new Thread(() -> {
            DataSource dataSource = dataSourceFactory.createDataSource();
            try {
                dataSource.open(new DataSpec(playlistUri));
                String playlist = new String(DataSourceUtil.readToEnd(dataSource), StandardCharsets.UTF_8);
                ConcatenatingMediaSource2.Builder builder = new ConcatenatingMediaSource2.Builder()
                        .setMediaItem(mediaItem)
                        .setMediaSourceFactory(new ProgressiveMediaSource.Factory(dataSourceFactory));
                for (String line : playlist.split("\n")) {
                    line = line.trim();
                    if (!line.isEmpty() && !line.startsWith("#")) {
                        builder.add(MediaItem.fromUri(URI.create(playlistUri.toString()).resolve(line).toString()));
                    }
                }
                MediaSource source = builder.build();
                handler.post(() -> {
                    segments = source;
                    prepareChildSource(null, source);
                });
            } catch (IOException | RuntimeException e) {
                playlistError = e instanceof IOException ? (IOException) e : new IOException(e);
            } finally {
                DataSourceUtil.closeQuietly(dataSource);
            }
        }, "HlsPlaylistLoader").start();
    }

    @Override
    public void maybeThrowSourceInfoRefreshError() throws IOException {
        if (playlistError != null) throw playlistError;
        super.maybeThrowSourceInfoRefreshError();
    }

    @Override
    protected void onChildSourceInfoRefreshed(Void id, MediaSource source, Timeline timeline) {
        refreshSourceInfo(timeline);
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        return segments.createPeriod(id, allocator, startPositionUs);
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
        segments.releasePeriod(mediaPeriod);
    }
}
