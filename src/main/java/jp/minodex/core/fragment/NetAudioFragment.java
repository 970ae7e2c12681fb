/*
 * Downloads an MP3 from a URL and plays it, driving one button that toggles between play and
 * pause. playNetMp3 first walks three confirm prompts through OverlayFragment: ringer mode, zero
 * volume and wired headset. It then fetches the bytes on a background thread through NetFragment,
 * writes them to a temporary file in the external cache and plays that file with a MediaPlayer.
 * The button's click listener is replaced as playback starts and ends. onPause stops the player,
 * deletes the file and restores a volume it raised.
 */
package jp.minodex.core.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import jp.minodex.core.application.MainApplication;
import jp.talsaren.pref.bousai.R;

public class NetAudioFragment extends NetFragment {

    /**
     * Temporary file holding the current download; replaced by each successful fetch and deleted
     * in onPause.
     */
    private File mp3;
    /**
     * Null whenever nothing is loaded; the button listeners use that to choose between resuming
     * and fetching again.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Set from outside; while it is null, playback still works but no button is updated.
     */
    private Button playingButton;
    /**
     * Each flag records that one check has passed; a "No" keeps it false, so the same prompt
     * returns on the next play.
     */
    private Boolean isHeadsetChecked = false;
    private Boolean isRingerModeChecked = false;
    private Boolean isAudioVolumeChecked = false;
    /**
     * True only after checkAudioVolume raised the volume itself, so onPause knows to set it back.
     */
    private Boolean isAudioVolumeChanged = false;
    private static int VOLUME_COEFFICIENT = 2;
    /**
     * Last URL played, reused when a button click must fetch again.
     */
    private String URL;

    public static NetAudioFragment newInstance() {
        return new NetAudioFragment();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops and releases the player and resets the button before the file it reads from is
        // deleted.
        stop();
        if (mp3 != null && mp3.exists()) {
            if (mp3.delete()) {
                Log.e("Snipet", "Temporary file is removed.");
            }
        }
        // The volume was raised only from 0 in checkAudioVolume, so leaving sets it back to 0
        // once, and the next play asks about the volume again.
        if (isAudioVolumeChanged) {
            AudioManager audio = (AudioManager) MainApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            isAudioVolumeChanged = false;
            isAudioVolumeChecked = false;
        }
    }

    private void checkHeadset(final String URL) {
        AudioManager audio = (AudioManager) MainApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
        // Only a wired headset triggers a prompt; without one the check passes at once and
        // playNetMp3 moves on to the download.
        if (audio.isWiredHeadsetOn()) {
            presentConfirm(R.layout.headset_confirm, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    isHeadsetChecked = true;
                    hideOverlayView();
                    // With this last flag set, playNetMp3 passes all three checks and starts the
                    // download.
                    playNetMp3(URL);
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    isHeadsetChecked = false;
                    hideOverlayView();
                }
            });
        } else {
            isHeadsetChecked = true;
            playNetMp3(URL);
        }
    }

    private void checkRingerMode(final String URL) {
        AudioManager audio = (AudioManager) MainApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audio.getRingerMode();
        // Silent and vibrate modes both prompt; in normal mode the check passes at once.
        if (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
            presentConfirm(R.layout.ringer_mode_confirm, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    isRingerModeChecked = true;
                    hideOverlayView();
                    playNetMp3(URL);
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    isRingerModeChecked = false;
                    hideOverlayView();
                }
            });
        } else {
            isRingerModeChecked = true;
            playNetMp3(URL);
        }
    }

    private void checkAudioVolume(final String URL) {
        final AudioManager audio = (AudioManager) MainApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
        // Only a volume of exactly 0 prompts; any other level is left as it is.
        if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
            presentConfirm(R.layout.audio_volume_confirm, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    isAudioVolumeChecked = true;
                    int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    // Sets half the maximum with integer division; for example, a maximum of 15
                    // gives 15 / 2 = 7.
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, max / VOLUME_COEFFICIENT, 0);
                    isAudioVolumeChanged = true;
                    hideOverlayView();
                    playNetMp3(URL);
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    isAudioVolumeChecked = false;
                    hideOverlayView();
                }
            });
        } else {
            isAudioVolumeChecked = true;
            playNetMp3(URL);
        }
    }

    /**
     * Checks run in order ringer mode, volume, headset. Each prompt's "Yes" calls back here to
     * reach the next check. The download starts only once all three flags are true; only onPause
     * resets one, the volume's, after setting the volume back to 0, so later plays skip the others.
     */
    public void playNetMp3(String URL) {
        if (!isRingerModeChecked) {
            checkRingerMode(URL);
            return;
        }
        if (!isAudioVolumeChecked) {
            checkAudioVolume(URL);
            return;
        }
        if (!isHeadsetChecked) {
            checkHeadset(URL);
            return;
        }
        // Kept for replays started from the button listeners.
        this.URL = URL;
        // onSucceeded and onFailed run through the application's handler, not on the download
        // thread.
        fetch(URL, new ByteArrayListener() {
            @Override
            public void onSucceeded(byte[] bytes) {
                // A download that ends after the screen was left is not played.
                if (!isResumed()) return;
                try {
                    // createTempFile makes an empty file with a unique name; it is deleted here
                    // and written again below, and a failed delete goes to onFailed.
                    mp3 = File.createTempFile("temporary", ".mp3", MainApplication.getContext().getExternalCacheDir());
                    if (mp3.exists()) {
                        if (!mp3.delete()) {
                            throw new Exception("Can't delete temporary file (" + mp3.getAbsolutePath() + ").");
                        }
                    }
                    Log.e("Snipet", mp3.getAbsolutePath());
                    // Any exception from writing or preparing ends in onFailed, which only prints
                    // the stack trace.
                    FileOutputStream fos = new FileOutputStream(mp3);
                    fos.write(bytes);
                    fos.close();
                    FileInputStream fis = new FileInputStream(mp3);
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(fis.getFD());
                    // Playback starts only once the player is prepared, and playing() then
                    // switches the button to its pause state.
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            mediaPlayer.start();
                            playing();
                        }
                    });
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            completed();
                        }
                    });
                    mediaPlayer.prepare();
                } catch (Exception e) {
                    onFailed(e);
                }
            }

            @Override
            public void onFailed(Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Also called by onPause; nulling the player makes the button listeners fetch again afterward.
     */
    public void stop() {
        if (playingButton != null) {
            Drawable play = getResources().getDrawable(R.drawable.audio_play);
            playingButton.setCompoundDrawablesWithIntrinsicBounds(play, null, null, null);
        }
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Switches the button to show pause and installs a listener that pauses or resumes the same
     * player, so one button serves both actions.
     */
    private void playing() {
        if (playingButton == null) return;
        final Drawable play = getResources().getDrawable(R.drawable.audio_play);
        final Drawable pause = getResources().getDrawable(R.drawable.audio_pause);
        playingButton.setText(getString(R.string.title_commons_audio_pause));
        playingButton.setCompoundDrawablesWithIntrinsicBounds(null, null, pause, null);
        playingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onPause released the player, so the sound is played anew.
                if (mediaPlayer == null) {
                    playNetMp3(URL);
                    return;
                }
                // Pauses or resumes in place, swapping the text and right-hand icon to offer the
                // opposite action.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playingButton.setText(getString(R.string.title_commons_audio_play));
                    playingButton.setCompoundDrawablesWithIntrinsicBounds(null, null, play, null);
                } else {
                    mediaPlayer.start();
                    playingButton.setText(getString(R.string.title_commons_audio_pause));
                    playingButton.setCompoundDrawablesWithIntrinsicBounds(null, null, pause, null);
                }
            }
        });
    }

    /**
     * After playback ends, a click rewinds the same player and starts it again, or plays the sound
     * anew once onPause has released the player.
     */
    private void completed() {
        if (playingButton == null) return;
        final Drawable play = getResources().getDrawable(R.drawable.audio_play);
        playingButton.setText(getString(R.string.title_commons_audio_play));
        playingButton.setCompoundDrawablesWithIntrinsicBounds(null, null, play, null);
        playingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mediaPlayer == null) {
                    playNetMp3(URL);
                    return;
                }
                // Rewinds to the start so the finished sound plays from its beginning.
                mediaPlayer.seekTo(0);
                mediaPlayer.start();
                // playing() replaces this replay listener with the pause and resume one.
                playing();
            }
        });
    }

    public Button getPlayingButton() {
        return playingButton;
    }

    /**
     * Must be set before playback for the button to change; playing and completed return early
     * while it is null.
     */
    public void setPlayingButton(Button playingButton) {
        this.playingButton = playingButton;
    }
}
