/*
 * Stand-in for ExoPlayer (com.google.android.exoplayer2:exoplayer-core): a media renderer, which
 * is not rebuilt here. It keeps what it is told to play and plays nothing.
 */
package com.google.android.exoplayer2;

import android.content.Context;

/**
 * A media player.
 */
public class ExoPlayer {

    private MediaItem mediaItem;
    private boolean prepared;
    private boolean playWhenReady;

    private ExoPlayer() {
    }

    /**
     * Sets the item to play.
     */
    public void setMediaItem(MediaItem mediaItem) {
        this.mediaItem = mediaItem;
        this.prepared = false;
    }

    /**
     * Gets the item ready to play.
     */
    public void prepare() {
        this.prepared = true;
    }

    /**
     * Sets whether playing starts once the item is ready.
     */
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    /**
     * Lets go of the item; the player plays nothing more.
     */
    public void release() {
        this.mediaItem = null;
        this.prepared = false;
        this.playWhenReady = false;
    }

    /**
     * Builds a player.
     */
    public static final class Builder {

        public Builder(Context context) {
        }

        /**
         * The player.
         */
        public ExoPlayer build() {
            return new ExoPlayer();
        }
    }
}
