/*
 * Stand-in for ExoPlayer's StyledPlayerView (com.google.android.exoplayer2:exoplayer-ui): a media
 * renderer's view, which is not rebuilt here. A plain FrameLayout that holds its player.
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ExoPlayer;

/**
 * A view showing a player's video and controls.
 */
public class StyledPlayerView extends FrameLayout {

    private ExoPlayer player;

    public StyledPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the player the view shows.
     */
    public void setPlayer(ExoPlayer player) {
        // Only kept; the real view attaches the player's video output and controls.
        this.player = player;
    }
}
