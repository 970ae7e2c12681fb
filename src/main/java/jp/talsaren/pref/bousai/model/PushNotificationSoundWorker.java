/*
 * WorkManager job that plays a bundled alert sound for a push payload and shows the matching
 * notification. The constructor parses the "json" input; doWork fails only when no data was
 * parsed. doSomeWork copies the raw resource named by "sound" to a cache file, stops any earlier
 * sound and plays the new one. Once it is prepared on API 26 or later, it posts the notification.
 * In normal ringer mode it then raises the music stream to full, starts playback and keeps a
 * refreshed foreground notification until completion restores the saved volume.
 */
package jp.talsaren.pref.bousai.model;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.ForegroundInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.minodex.java.util.AutoIncrementID;
import jp.minodex.java.util.wrapper.JSONWrapper;
import jp.talsaren.pref.bousai.R;

import org.json.JSONObject;

public class PushNotificationSoundWorker extends Worker {
    public static final String TAG = PushNotificationSoundWorker.class.getSimpleName();
    public static final String KEY_DATA_JSON = "json";
    public static final String KEY_SOUND = "sound";
    public static final String KEY_TITLE = "title";
    public static final String KEY_SUBTITLE = "subtitle";
    public static final String KEY_BODY = "body";
    
    
    private int notificationId;
    private int foregroundInfoId;
    private Context context;
    private JSONWrapper data;
    private int currentVolume;
    private NotificationChannel channel;
    private MediaObserver observer;
    
    public PushNotificationSoundWorker(Context context, WorkerParameters params) {
        super(context, params);
        this.context = context;
        // Two separate ids keep the alert notification and the foreground notification from
        // replacing each other.
        notificationId = AutoIncrementID.getID();
        foregroundInfoId = AutoIncrementID.getID();
        try {
            // On a missing or unparseable input, data stays null and doWork returns failure.
            data = new JSONWrapper(new JSONObject(Objects.requireNonNull(getInputData().getString(KEY_DATA_JSON))));
        } catch (Exception e) {
            Log.e(TAG, "PushNotificationCriticalAlertWorker: ", e);
        }       
    }

    @Override
    public Result doWork() {
        if(context == null || data == null) { return Result.failure(); }
        Log.e(TAG, "doWork: " + data);
        try {
            doSomeWork();
            return Result.success();
        } catch (Exception e) {
            Log.e(TAG, "doWork: ", e);
            // Playback errors still report success, so WorkManager does not retry the job.
            return Result.success();
        } finally {
            Log.e(TAG, "doWork: finally");
        }
    }
    
    private void doSomeWork() {
        // Example: sound "alarm.mp3" is looked up as raw resource "alarm"; getIdentifier returns 0
        // when no such resource exists.
        File file = copySoundFile(context.getResources().getIdentifier(getNameWithoutExtension(data.getStr(KEY_SOUND)), "raw", context.getPackageName()));
        Log.e(TAG, "dispose: " + file);
        // Stopping first runs the previous sound's completion handler if it was playing. That
        // restores the volume before the new sound saves it again in setVolume.
        PushNotificationSoundManager.getInstance().stop();
        PushNotificationSoundManager.getInstance().play(
            file,
            mediaPlayer -> {
                Log.e(TAG, "playSound: Prepared.");
                // Below API 26 the prepared sound is never started and no notification is shown.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    createChannel();
                    presentNotification();
                    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    // In silent or vibrate mode the notification is still posted, but the sound is
                    // not started and the volume is left alone.
                    if(audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) { return; }
                    // setVolume saves the current level first, which the completion handler later
                    // restores.
                    setVolume(1.0f);
                    mediaPlayer.start();
                    // Relies on channel, which createChannel set just above.
                    updateForegroundInfo();
                    observer = new MediaObserver();
                    new Thread(observer).start();
                }
            },
            mediaPlayer -> {
                Log.e(TAG, "playSound: Done.");
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                // Matches the check in the prepared listener, which neither raised the volume nor
                // started playback outside normal mode.
                if(audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) { return; }
                // Restore the volume saved before playback
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
                // Ends the 200 ms refresh loop started in the prepared listener.
                observer.stop();
                mediaPlayer.stop();
            }
        );
    }

    public File copySoundFile(int resid) {
        File tempfile = null;
        FileOutputStream fos = null;
        InputStream is = null;
        try {
            // Each call makes a new, uniquely named temp file in the external cache and copies the
            // resource into it in 1 KB chunks.
            tempfile = File.createTempFile("temporary", ".mp3", context.getExternalCacheDir());
            is = context.getResources().openRawResource(resid);
            fos = new FileOutputStream(tempfile);
            byte[] buf = new byte[1024];
            int read = 0;
            while((read = is.read(buf)) > 0) {
                fos.write(buf, 0, read);
            }
        } catch(IOException e) {
            Log.e(TAG, "copySoundFile: ", e);
        } finally {
            try{
                is.close();
                fos.close();
            } catch(IOException e) {
                Log.e(TAG, "copySoundFile: ", e);
            }
        }
        return tempfile;
    }

    /**
     * Cuts at the last dot only: "a.b.mp3" gives "a.b", and a name without a dot is returned
     * unchanged.
     */
    public static String getNameWithoutExtension(String file) {
        int dotPosition = file.lastIndexOf('.');
        if (-1 == dotPosition) return file;
        else return file.substring(0, dotPosition);
    }

    private void setVolume(float scalar) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The product is truncated to an int. Example: with a maximum of 15, a scalar of 1.0 gives
        // 15 and 0.5 gives 7.
        final float volume = ((int)(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * scalar));
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)volume, 0);
    }

    private void presentNotification() {
        // Posts nothing until createChannel has run.
        if(channel == null) { return; }
        NotificationUtil.presentNotification(
            new NotificationMeta(
                context, this, channel, notificationId, R.drawable.notification_small_icon, data
            )
        );
    }
    
    private void createChannel() {
        // The channel id is fixed, so every run posts to and re-registers the same channel.
        channel = new NotificationChannel("jp.talsaren.pref.bousai.notification.normal", context.getString(R.string.title_push_notification_initial), NotificationManager.IMPORTANCE_HIGH);
        channel.enableLights(true);
        channel.enableVibration(true);
        channel.setBypassDnd(false);
        channel.setShowBadge(true);
        channel.setLightColor(Color.WHITE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }
    
    public void updateForegroundInfo() {
        // Tapping the notification or its action cancels this work request through WorkManager.
        PendingIntent cancelIntent = WorkManager.getInstance(context).createCancelPendingIntent(getId());
        String title = data.getStr(KEY_TITLE, "");
        String subtitle = data.getStr(KEY_SUBTITLE, "");
        String body = data.getStr(KEY_BODY, "");
        Notification notification = new NotificationCompat.Builder(context, channel.getId())
                .setTicker(title)
                .setContentTitle(subtitle)
                .setContentText(body)
                .setContentIntent(cancelIntent)
                .setSmallIcon(R.drawable.notification_small_icon)
                .setOngoing(true)
                .addAction(android.R.drawable.ic_delete, "キャンセル", cancelIntent)
                .build();
        notification.flags = Notification.FLAG_FOREGROUND_SERVICE;

        // Runs from the prepared listener and then every 200 ms from MediaObserver. It reuses the
        // same id each time, so the foreground notification is replaced rather than added again.
        setForegroundAsync(new ForegroundInfo(foregroundInfoId, notification));
    }
    
    /**
     * Loop that refreshes the foreground info every 200 ms on its own thread until stop sets the
     * flag. AtomicBoolean makes the flag, set from the completion callback, visible to this
     * thread. An interrupt is logged and the loop goes on.
     */
    private class MediaObserver implements Runnable {

        private AtomicBoolean stop = new AtomicBoolean(false);

        public void stop() {
            stop.set(true);
        }

        @Override
        public void run() {
            while(!stop.get()) {
                try {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        updateForegroundInfo();
                    }
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    Log.e(PushNotificationSoundWorker.TAG, "run: ", e);
                }
            }
        }
    }
}
