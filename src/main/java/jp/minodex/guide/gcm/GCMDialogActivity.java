/*
 * Shows a push message as a dialog that can appear over the lock screen and wake the device.
 * onCreate reads the message extras, disables the keyguard, takes a wake lock for at most 30
 * seconds and shows the dialog. Either button releases the wake lock and finishes the activity,
 * and OK also reopens the main activity with the same extras. onDestroy re-enables the keyguard
 * that onCreate disabled, so the two must stay paired.
 */
package jp.minodex.guide.gcm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import jp.minodex.core.application.AppConfig;
import jp.talsaren.pref.bousai.MainActivity;
import jp.talsaren.pref.bousai.R;

public class GCMDialogActivity extends Activity {

    /**
     * Extras copied from the launching intent; presentMainActivity forwards them unchanged.
     */
    private String title;
    private String body;
    private String id;
    private String notification_id;
    private String action;

    /**
     * Held from onCreate until onDestroy so the keyguard can be re-enabled.
     */
    private KeyguardManager.KeyguardLock keyguardLock;

    /**
     * Upper bound, in milliseconds, on how long the wake lock is held if neither button is
     * pressed.
     */
    private static long wakeLockTimeout = 30000;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extract Data from Intent.
        final Intent intent = getIntent();
        title = intent.getStringExtra(getString(R.string.gcm_key_for_title));
        body = intent.getStringExtra(getString(R.string.gcm_key_for_body));
        id = intent.getStringExtra(getString(R.string.gcm_key_for_id));
        notification_id = intent.getStringExtra(getString(R.string.gcm_key_for_kihoku_notification_id));
        action = intent.getStringExtra(getString(R.string.gcm_key_for_kihoku_action));

        // Disable the keyguard so the dialog is visible.
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Activity.KEYGUARD_SERVICE);
        keyguardLock = keyguardManager.newKeyguardLock(getString(R.string.app_google_api_project_number));
        keyguardLock.disableKeyguard();

        // Acquire the wake lock
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the screen lit, ACQUIRE_CAUSES_WAKEUP turns the screen on when the
        // lock is acquired, and ON_AFTER_RELEASE keeps it on briefly after release.
        int wakeLockType = PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE;
        final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(wakeLockType,
                getString(R.string.app_google_api_project_number));

        // Release wake lock after specified amount of time
        wakeLock.acquire(wakeLockTimeout);

        // Create Dialog
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name)) //
                .setMessage(title + "\n" + body) //
                .setPositiveButton("OK", (final DialogInterface dialog, final int which) -> {
                    // Releases the lock early if it is still held; the isHeld check skips a lock
                    // that the 30-second timeout already dropped. cancel also fires the cancel
                    // listener set below.
                    dialog.cancel();
                    // Release wake lock
                    if (wakeLock != null && wakeLock.isHeld()) try {
                        wakeLock.release();
                    } catch (final Exception ex) {
                        // Do nothing
                    }
                    // Finishing first does not stop the start that follows, because finish takes
                    // effect only after this handler returns.
                    finish();
                    this.presentMainActivity();
                }).setNegativeButton(getString(R.string.cancel), (final DialogInterface dialog, final int which) -> {
                    dialog.cancel();
                    // Release wake lock
                    if (wakeLock != null && wakeLock.isHeld()) try {
                        wakeLock.release();
                    } catch (final Exception ex) {
                        // Do nothing
                    }
                    finish();
                });
        final AlertDialog dialog = builder.create();
        // Back or a touch outside cancels the dialog without a button press; this closes the
        // activity and leaves the wake lock to its timeout.
        dialog.setOnCancelListener((final DialogInterface d) -> finish());
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        keyguardLock.reenableKeyguard();
    }


    /**
     * Replaces any running main activity with a fresh one that carries the push extras plus a type
     * marker. CLEAR_TOP removes activities above an existing instance in its task, and NO_HISTORY
     * drops the new one from the back stack once the user leaves it.
     */
    private void presentMainActivity() {
        if (AppConfig.getInstance().getMainActivity() != null) {
            AppConfig.getInstance().getMainActivity().finish();
        }
        final Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(getString(R.string.gcm_key_for_type), getString(R.string.gcm_value_for_type));
        intent.putExtra(getString(R.string.gcm_key_for_title), title);
        intent.putExtra(getString(R.string.gcm_key_for_body), body);
        intent.putExtra(getString(R.string.gcm_key_for_kihoku_notification_id), notification_id);
        intent.putExtra(getString(R.string.gcm_key_for_kihoku_action), action);
        intent.putExtra(getString(R.string.gcm_key_for_id), id);
        this.startActivity(intent);
    }

}
