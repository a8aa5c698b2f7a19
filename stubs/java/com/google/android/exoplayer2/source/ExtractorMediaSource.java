// Stand-in for ExtractorMediaSource (gone from the served ExoPlayer 2.14.2): written from this app's callers; its Factory builds 2.14.2's ProgressiveMediaSource for the uri.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.upstream.DataSource;

public final class ExtractorMediaSource {

    private ExtractorMediaSource() {
    }

    public static final class Factory {
        private final ProgressiveMediaSource.Factory mFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            mFactory = new ProgressiveMediaSource.Factory(dataSourceFactory);
        }

        public MediaSource createMediaSource(Uri uri) {
            return mFactory.createMediaSource(MediaItem.fromUri(uri));
        }
    }
}
