/*
 * Process-wide holder of the MediaPlayer used for push-notification sounds, so the worker and the
 * stop receiver act on the same player. play opens the file, creates a new player wired with the
 * caller's listeners and prepares it. It does not start playback, which is left to the prepared
 * listener. Failures are logged, not thrown.
 */
package jp.talsaren.pref.bousai.model;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;

public class PushNotificationSoundManager {
    private static final String TAG = PushNotificationSoundManager.class.getSimpleName();
    private static PushNotificationSoundManager instance;

    private MediaPlayer mp;
    private MediaPlayer.OnCompletionListener onCompletion;

    private PushNotificationSoundManager() {}

    public static PushNotificationSoundManager getInstance() {
        if(instance == null) {
            instance = new PushNotificationSoundManager();
        }
        return instance;
    }

    public void play(File file, MediaPlayer.OnPreparedListener onPrepared, MediaPlayer.OnCompletionListener onCompletion) {
        try{
            FileInputStream fis = new FileInputStream(file);
            mp = new MediaPlayer();
            mp.setDataSource(fis.getFD());
            mp.setOnPreparedListener(onPrepared);
            mp.setOnCompletionListener(onCompletion);
            // Kept so stop can run the same completion handling when it cuts a sound short.
            this.onCompletion = onCompletion;
            mp.prepare();
        } catch(Exception e) {
            Log.e(TAG, "play: ", e);
        }
    }

    /**
     * No-op before the first play. The player is stopped, not released. A sound that is still
     * playing gets its completion listener, as if it had ended.
     */
    public void stop() {
        if(mp == null) {
            return;
        }
        try {
            boolean playing = mp.isPlaying();
            mp.stop();
            if(playing) onCompletion.onCompletion(mp);
        } catch(IllegalStateException e) {
            Log.e(TAG, "stop: ", e);
        }
    }
}
