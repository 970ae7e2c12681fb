/*
 * Plays one video with ExoPlayer, described by a JSON string in the "media_string" extra. A "url"
 * key takes precedence. Only when it is absent is "filename" resolved inside the app's external
 * files directory and turned into a file URI. The player is built, given the item, prepared and
 * set to start once ready, then attached to the StyledPlayerView. onDestroy releases it. Malformed
 * JSON is logged and leaves the screen without a player.
 */
package jp.talsaren.pref.bousai;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ui.StyledPlayerView;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoPlayerActivity extends Activity {
    private static String TAG = VideoPlayerActivity.class.getSimpleName();
    Handler handler;
    ExoPlayer player;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new Handler();
        setContentView(R.layout.media_player_activity);

        Intent intent = getIntent();
        String jsonString = intent.getStringExtra("media_string");
        try {
            JSONObject json = new JSONObject(jsonString);

            String url = null;
            if(json.has("url")) {
                url = json.getString("url");
            }

            String filepath = null;
            if(url == null) {
                if(json.has("filename")) {
                    File file = new File(getExternalFilesDir(null), json.getString("filename"));
                    filepath = file.toURI().toString();
                }
            }

            final MediaItem mediaItem;
            if(url == null) {
                mediaItem = MediaItem.fromUri(Uri.parse(filepath));
            } else {
                mediaItem = MediaItem.fromUri(Uri.parse(url));
            }
            player = new ExoPlayer.Builder(this).build();
            player.setMediaItem(mediaItem);
            player.prepare();
            player.setPlayWhenReady(true);

            StyledPlayerView playerView = findViewById(R.id.player_view);
            playerView.setPlayer(player);
        } catch (JSONException e) {
            Log.e(TAG, "onCreate: ", e);
        }
    }

    @Override
    protected void onDestroy() {
        // Covers the case where onCreate stopped before building the player.
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
