/*
 * Stand-in for ExoPlayer (com.google.android.exoplayer2:exoplayer-core): a media renderer, which
 * is not rebuilt here. The item a player is given to play.
 */
package com.google.android.exoplayer2;

import android.net.Uri;

/**
 * A piece of media to play.
 */
public final class MediaItem {

    private final Uri uri;

    private MediaItem(Uri uri) {
        this.uri = uri;
    }

    /**
     * The item playing the uri.
     */
    public static MediaItem fromUri(Uri uri) {
        return new MediaItem(uri);
    }

    @Override
    public String toString() {
        return String.valueOf(this.uri);
    }
}
