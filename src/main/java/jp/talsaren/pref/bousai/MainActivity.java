/*
 * Runs the app's single main screen. It registers receivers for screen-off, app-replaced and
 * connectivity broadcasts, then asks for runtime permissions along a chain picked by SDK level;
 * once location is allowed it migrates an old SQLite database, starts the location and motion
 * managers, fetches network resources and builds the tabs before fading out the boot view. Other
 * fragments appear as overlays added to android.R.id.content under fixed tags, and onBackPressed
 * removes them in a set order before falling back to the tab stacks and a finish dialog. The flags
 * isGranted and isShowingRuntimePermissionAlert decide what onStart and onResume do, and onPause
 * clears both, so each new start checks permissions again. Leaving the screen starts a
 * location-change service that keeps running while the UI is gone.
 */
package jp.talsaren.pref.bousai;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTabHost;
import androidx.fragment.app.FragmentTransaction;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.tbruyelle.rxpermissions3.RxPermissions;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.MainApplication;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.json.commons.Commons;
import jp.minodex.core.json.minodex.Place;
import jp.minodex.core.log.LogFileWriter;
import jp.minodex.core.net.Fetcher;
import jp.minodex.core.net.HttpClient;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.core.sensor.CoreMotionManager;
import jp.minodex.core.view.ActivityIndicatorView;
import jp.minodex.core.view.ViewAnimation;
import jp.minodex.guide.db.Additional;
import jp.minodex.guide.db.Geography;
import jp.minodex.guide.event.PushNotificationEvent;
import jp.minodex.guide.event.PushNotificationListener;
import jp.minodex.guide.fragment.BrowserFragment;
import jp.minodex.guide.fragment.CommonsDetailFragment;
import jp.minodex.guide.fragment.HomeFragment;
import jp.minodex.guide.fragment.PreferenceFixedUserLocationFragment;
import jp.minodex.guide.fragment.PreferenceHomeFragment;
import jp.minodex.guide.fragment.PreferencePsnGeographyFragment;
import jp.minodex.guide.fragment.SafetyEditFragment;
import jp.minodex.guide.fragment.SafetyEnrollFragment;
import jp.minodex.guide.fragment.SafetySearchFragment;
import jp.minodex.guide.fragment.VolcanoLegendFragment;
import jp.minodex.guide.log.ErrorReport;
import jp.minodex.guide.model.PushNotificationContent;
import jp.minodex.guide.model.URLSchemeContent;
import jp.minodex.java.ui.event.AlertEvent;
import jp.minodex.java.ui.event.AlertListener;
import jp.minodex.java.ui.model.Alert;
import jp.minodex.java.ui.model.StatusBar;
import jp.minodex.java.util.wrapper.JSONWrapper;
import jp.minodex.kihoku.container.KihokuMenuContainerFragment;
import jp.minodex.kihoku.container.KihokuTopContainerFragment;
import jp.minodex.kihoku.fragment.KihokuTopFragment;
import jp.minodex.kihoku.fragment.KihokuWebBrowserFragment;
import jp.minodex.kihoku.model.CommonsManager;
import jp.minodex.kihoku.model.realm.DisasterTimeline;
import jp.minodex.oita.container.OitaLinksContainer;
import jp.minodex.oita.fragment.GroupFragment;
import jp.minodex.oita.fragment.OitaLocalIndexFragment;
import jp.minodex.oita.fragment.OitaPsnFragment;
import jp.minodex.oita.fragment.OitaPsnGeographyFragment;
import jp.minodex.oita.fragment.OitaTimelineListFragment;
import jp.minodex.oita.fragment.WaterLevelHistoryDetailFragment;
import jp.minodex.oita.fragment.WaterLevelPushNotificationFragment;
import jp.minodex.oita.model.NetworkResourceManager;
import jp.minodex.oita.model.OitaPostArticle;
import jp.minodex.oita.model.Pinpoint;
import jp.talsaren.pref.bousai.service.SignificantLocationChangeService;

import rx.Observable;

public class MainActivity extends AppCompatActivity implements AlertListener, PushNotificationListener {
    /**
     * On screen-off, stops the sensors, shows the boot view and finishes the activity registered
     * in AppConfig, which need not be this instance. It starts the location-change service first,
     * so turning the screen off ends the UI session and leaves only the service running.
     */
    BroadcastReceiver screenStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                CoreLocationManager.getInstance().stop();
                CoreMotionManager.getInstance().stop();
                FrameLayout bootView = (FrameLayout)AppConfig.getInstance().getMainActivity().masterLayout.findViewById(R.id.boot_view);
                bootView.setVisibility(View.VISIBLE);
                startSignificantLocationChangeService();
                AppConfig.getInstance().getMainActivity().finish();
            }
        }
    };
    /**
     * Recomputes isNetworkConnected from the active network, where a null NetworkInfo counts as
     * offline. The UI update is posted through the handler, so it runs after this onReceive call
     * returns, on the handler's looper.
     */
    BroadcastReceiver connectivityActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            isNetworkConnected = (networkInfo != null && networkInfo.isConnected());

            handler.post(() -> {
                onNetworkConnectionChanged();
            });
        }
    };
    /**
     * The filter carries the "package" scheme, so the data string has the form "package:<name>".
     * Only a replacement of this app's own package restarts the location-change service; updates
     * to other apps are ignored.
     */
    BroadcastReceiver updateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String dataString = intent.getDataString();

            if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                if (dataString.equals("package:" + context.getPackageName())) {
                    startSignificantLocationChangeService();
                }
            }
        }
    };
    /**
     * Static so that migratePlace, migrateGeography and migrateAdditional can read the old
     * database that migrateDatabaseToEncrypted opens. Those three must run only after it has been
     * assigned.
     */
    private static SQLiteDatabase oldDB;
    /**
     * The name of the old database file. migrateDatabaseToEncrypted checks for this file, opens it
     * and deletes it, so the migration finds nothing on later runs.
     */
    private static final String DB_NAME = "GGShelter_v5.db";
    /**
     * OldSQLiteOpenHelper opens the old file at this version, and its onCreate and onUpgrade
     * bodies are empty, so an existing version-1 file keeps its schema as it is.
     */
    private static final int DB_VERSION = 1;
    private boolean isDetectingHostname = false;
    private boolean isTimeoutHostname = false;
    /**
     * The runtime-permission overlay while it is shown. hideAlert removes it from the content view
     * and sets this back to null.
     */
    private LinearLayout alert;
    /**
     * Null until setupTabView runs. launch builds the tabs only while this is null, and
     * onNetworkConnectionChanged does nothing until it is set.
     */
    public FragmentTabHost tabHost;
    /**
     * hideModal calls this fragment's onResume whenever it closes a modal, so the top screen
     * refreshes after an overlay goes away.
     */
    public KihokuTopFragment topFragment;
    /**
     * Created when the activity is constructed, so it is bound to the main looper. Worker threads
     * and callbacks post UI work back through it.
     */
    public Handler handler = new Handler();
    /**
     * Stops a second finish dialog from stacking on the first. Both dialog buttons clear it, and
     * so does every back press that gets past lockBackButton.
     */
    private boolean isFinishDialogPresenting = false;
    /**
     * True once fine and coarse location are confirmed. It gates the launch in onResume and the
     * teardown in onPause and onDestroy. onPause clears it unless canShowBootViewOnPause is false,
     * and onDestroy always clears it.
     */
    private boolean isGranted = false;
    /**
     * Set while the runtime-permission overlay is up, so that onStart and onResume neither
     * validate again nor launch under it. onPause and onDestroy reset it.
     */
    public boolean isShowingRuntimePermissionAlert = false;
    /**
     * Set when the user accepts the background-location policy dialog, so validatePermissions does
     * not show that dialog again during the same instance.
     */
    public boolean isShowingPoliciesOfPermissionsAlert = false;
    /**
     * Cleared while an AR or phone permission request is open, so the pause caused by the system
     * dialog skips teardown and keeps isGranted. It is restored 1000 ms after the answer.
     */
    public boolean canShowBootViewOnPause = true;
    /**
     * Set by popTabFragmentsToFirst: true for a touch on the tab tagged TAB_TAG_PREFIX + 4, and
     * false when the touch re-taps the tab already shown.
     */
    public boolean canFetchCommonsIndex = false;
    private boolean lockBackButton = false;
    /**
     * Tracks whether registerReceivers has run since the last unregister in onPause. onResume uses
     * it to register again only when needed.
     */
    private boolean areReceiversRegistered = false;
    /**
     * Holds the result of the latest bindService call. onDestroy and stopService unbind only while
     * it is true.
     */
    private boolean isSignificantLocationChangeServiceBound = false;
    /**
     * Once bound, keeps a reference to the service and calls schedule() on it. The reference is
     * dropped when the system reports a disconnect.
     */
    private ServiceConnection significantLocationChangeServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            significantLocationChangeService = ((SignificantLocationChangeService.SignificantLocationChangeServiceBinder)service).getService();
            significantLocationChangeService.schedule();
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            significantLocationChangeService = null;
        }
    };
    private SignificantLocationChangeService significantLocationChangeService;
    /**
     * Taken from the "code" query parameter of a VIEW intent in onGranted. boot then opens safety
     * enrollment, and presentSafetyEnroll passes the code on and clears it so it is used once.
     */
    private String receivedGroupCode;
    /**
     * Inflated in onCreate and set as the content view. It holds the boot view, the tab host, the
     * activity indicator and the offline banner that the other methods look up.
     */
    private FrameLayout masterLayout;
    /**
     * The tab shown before the current touch is handled. popTabFragmentsToFirst compares against
     * it to detect a tap on the tab that is already selected.
     */
    private String selectedTabTag;
    /**
     * Chooses how boot hides the boot view: Reboot fades it out with an animation, and NotReboot
     * hides it at once.
     */
    enum AfterHostnameDetectingMode {
        NotReboot,
        Reboot
    }
    /**
     * Non-null while the local-index fragment opened by firstLaunch is on screen. It also blocks a
     * second firstLaunch. Backing out of that fragment fires onLooped, which clears the listener
     * and runs launch again.
     */
    private MainActivity.OnLoopLaunchListener loopLaunchListener = null;
    /**
     * Written by each permission path that grants and by the connectivity receiver. presentTab and
     * onNetworkConnectionChanged read it to show the offline banner.
     */
    private boolean isNetworkConnected;
    /**
     * The starting intent, kept when its "type" extra equals the GCM type string. onPause clears
     * it.
     */
    private Intent gcmIntent;

    /**
     * Tag of the overlay added by presentFragmentAsModal; hideModal and setSoftInputMode find the
     * overlay by this tag.
     */
    public static final String MODAL_TAG = "modal";
    /**
     * Tag of the HomeFragment map that presentHomeFragment shows; onBackPressed handles it before
     * any other overlay.
     */
    public static final String MODAL_MAP_TAG = "modal_map";
    /**
     * Tag of the local-index fragment that firstLaunch shows; backing out of it triggers the
     * loop-launch listener.
     */
    public static final String MODAL_LOOP_LAUNCH_TAG = "modal_loop_launch";
    /**
     * Prefix of the tab tags: setupTabView builds "tab_1" to "tab_3" and tags each tab view the
     * same way.
     */
    public static final String TAB_TAG_PREFIX = "tab_";

    /**
     * Request codes for the two camera activities. onActivityResult acts only on codes 1 and 2, so
     * results for these codes get only the superclass handling.
     */
    private static final int CAMERA_PHOTO_REQUEST_CODE = 1003;
    private static final int CAMERA_VIDEO_REQUEST_CODE = 1004;

    @Override
    public void onNewIntent(Intent intent) {
        // Stores the push payload and the URI of the new intent in their shared holders, and boot
        // shows them on the next launch. getIntent() is not replaced here, so onGranted still
        // reads the group code and the GCM type from the intent that started the activity.
        super.onNewIntent(intent);

        Log.e(AppUtil.getTag(), "onNewIntent: ");

        disposeIntent(intent);
    }

    /**
     * Method called from activity.onCreate lifecycle event
     * @param savedInstanceState Bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e(AppUtil.getTag(), "onCreate: ");

        // Registered before super.onCreate. onPause unregisters them only when isGranted is true,
        // inside a try because unregistering a receiver that is not registered throws; onResume
        // registers them again after that.
        this.registerReceivers();

        // Raises the java.util.logging level of the logger with that name to FINEST, so its most
        // detailed records are no longer filtered out by level.
        Logger logger = Logger.getLogger("com.amazonaws");
        logger.setLevel(Level.FINEST);
        super.onCreate(savedInstanceState);

        // Called after super.onCreate but before setContentView, because a window feature has to
        // be requested before any content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        StatusBar.asignDefaultColor(this);

        /**
         * Application Wide Gobal-Var
         */
        AppConfig.getInstance().setMainActivity(this);

        UserDefaults.getInstance().setPushNotificationDefaults();

        LayoutInflater inflater = getLayoutInflater();
        this.masterLayout = (FrameLayout) inflater.inflate(R.layout.main_activity, null);

        // Stores any push payload or deep-link URI before the layout is shown. The content is
        // shown only later, when boot runs after a successful launch.
        disposeIntent(getIntent());

        setContentView(masterLayout);
    }

    /**
     * Method called from activity.onStart lifecycle event
     */
    @Override
    protected void onStart() {
        Log.e(AppUtil.getTag(), "onStart: ");

        super.onStart();

        // Example of the normal path: on a first start both flags are false, so validation runs.
        // If every permission is already granted, the request chain sets isGranted synchronously,
        // and the onResume that follows goes on to launch.
        if (!this.isGranted && !this.isShowingRuntimePermissionAlert) {
            Log.e(AppUtil.getTag(), "validatePermissions");

            validatePermissions();
        }
    }

    /**
     * The screen-off, app-update and connectivity receivers.
     */
    private void registerReceivers() {
        registerReceiver(this.screenStatusReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        IntentFilter updateFilter = new IntentFilter(Intent.ACTION_PACKAGE_REPLACED);
        updateFilter.addDataScheme("package");
        registerReceiver(this.updateBroadcastReceiver, updateFilter);
        registerReceiver(this.connectivityActionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        this.areReceiversRegistered = true;
    }

    /**
     * Method called from activity.onResume lifecycle event
     */
    @Override
    protected void onResume() {
        Log.e(AppUtil.getTag(), "onResume: ");
        Log.e(AppUtil.getTag(), "onResume: isGranted = " + (this.isGranted ? "YES" : "NO"));
        Log.e(AppUtil.getTag(), "onResume: isShowingRuntimePermissionAlert = " + (!this.isShowingRuntimePermissionAlert ? "NO" : "YES"));

        super.onResume();

        // onPause unregisters the receivers only when permissions were granted, so this registers
        // them again only after such a pause.
        if (!this.areReceiversRegistered) {
            this.registerReceivers();
        }

        // The launch needs both a granted state and no open permission overlay. onPause clears
        // isGranted, so a pause followed by a resume without a new onStart does not launch again.
        if (this.isGranted && !this.isShowingRuntimePermissionAlert) {
            Log.e(AppUtil.getTag(), "launch");

            // Foreground notices to the two resource singletons. They pair with the background
            // notices that onPause sends after a granted session.
            NetworkResourceManager.getInstance().applicationWillEnterForeground(this);
            OitaPostArticle.getInstance().applicationWillEnterForeground(this);

            this.launch();

            Pinpoint.getInstance().update();
        }
    }

    /**
     * Method called from activity.onPause lifecycle event
     */
    @Override
    protected void onPause() {
        Log.e(AppUtil.getTag(), "onPause: ");

        // While an AR or phone permission dialog is open, the pause is let through untouched, so
        // isGranted, the receivers and the pending intent survive until the user answers.
        if (!this.canShowBootViewOnPause) {
            super.onPause();

            return;
        }

        // Teardown for a granted session: the sensors stop, the background service starts, and the
        // boot view covers the screen until the next launch fades it out again.
        if (this.isGranted) {
            CoreLocationManager.getInstance().stop();
            CoreMotionManager.getInstance().stop();

            this.startSignificantLocationChangeService();

            /**
             * Present BootView
             */
            FrameLayout bootView = (FrameLayout)this.masterLayout.findViewById(R.id.boot_view);
            bootView.setVisibility(View.VISIBLE);

            /**
             * ブロードキャストレシーバーの登録を解除
             */
            try {
                if (this.screenStatusReceiver != null) {
                    unregisterReceiver(this.screenStatusReceiver);
                }
                if (this.updateBroadcastReceiver != null) {
                    unregisterReceiver(this.updateBroadcastReceiver);
                }
                if (this.connectivityActionReceiver != null) {
                    unregisterReceiver(this.connectivityActionReceiver);
                }
            } catch (Exception e) {
                Log.e(AppUtil.getTag(), "onPause: ", e);
            }
            // Cleared even if unregistering threw, so that onResume registers all three receivers
            // again.
            this.areReceiversRegistered = false;

            NetworkResourceManager.getInstance().applicationDidEnterBackground(this);
            OitaPostArticle.getInstance().applicationDidEnterBackground(this);
        }

        // Reset on every ordinary pause, whether or not permissions were granted, so the next
        // onStart runs the full permission check.
        this.isGranted = false;

        this.isShowingRuntimePermissionAlert = false;

        // Drops the pending GCM intent and both data sources of the commons manager, so the next
        // launch starts without them.
        this.setGcmIntent(null);

        CommonsManager.getInstance().setWeatherDataSource(null);
        CommonsManager.getInstance().setLabelDataSource(null);

        super.onPause();
    }

    /**
     * Method called from activity.onStop lifecycle event
     */
    @Override
    protected void onStop() {
        Log.e(AppUtil.getTag(), "onStop: ");

        super.onStop();
    }

    /**
     * Method called from activity.onDestroy event
     */
    @Override
    public void onDestroy() {
        Log.e(AppUtil.getTag(), "onDestroy: ");

        // Unbinds only if this session was granted and the last bind succeeded, because unbinding
        // a connection that is not bound throws.
        if (this.isGranted) {
            /**
             * ServiceConnection を解除
             */
            if (this.significantLocationChangeServiceConnection != null && this.isSignificantLocationChangeServiceBound) {
                unbindService(this.significantLocationChangeServiceConnection);
            }
        }

        this.isGranted = false;

        this.isShowingRuntimePermissionAlert = false;

        // Clears the pending push and URL-scheme payloads so a later instance of the activity does
        // not show them again.
        PushNotificationContent.getInstance().setData(null);
        URLSchemeContent.getInstance().setData(null);

        super.onDestroy();;
    }

    /**
     * Method called from activity.onBackPressed event
     */
    @Override
    public void onBackPressed() {
        // While the lock is set, back presses are ignored completely, including hiding the
        // keyboard and closing overlays.
        if (this.lockBackButton) {
            return;
        }

        this.isFinishDialogPresenting = false;

        /**
         * Hide softkeyboard
         */
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden before any overlay is removed, so it does not stay up over the
        // screen that comes back.
        imm.hideSoftInputFromWindow(this.masterLayout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        FragmentTabHost fragmentTabHost = (FragmentTabHost) this.masterLayout.findViewById(R.id.tabhost);

        // [memo] Map Fragment
        Fragment mapFragment = getSupportFragmentManager().findFragmentByTag(MainActivity.MODAL_MAP_TAG);
        // The map is handled first. With more than one back-stack entry, one entry is popped.
        // Otherwise the map is removed and its entry popped; for example, one presentHomeFragment
        // call leaves a count of 1, so one back press closes the map.
        if (mapFragment != null) {
            if (mapFragment.getFragmentManager().getBackStackEntryCount() > 1) {
                mapFragment.getFragmentManager().popBackStack();

                return;
            }
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.remove(mapFragment);
            fragmentTransaction.commit();
            mapFragment.getFragmentManager().popBackStack();

            return;
        }

        // [memo] Modal
        boolean isModalHidden = hideModal();  // [memo] Hidden modal if exists modal.

        if (!isModalHidden) {
            Fragment launchFragment = getSupportFragmentManager().findFragmentByTag(MainActivity.MODAL_LOOP_LAUNCH_TAG);

            /**
             * Remove LocalIndexFragment
             */
            if (launchFragment != null) {
                // Same stack rule as for the map. When the index fragment itself is removed, the
                // listener's onLooped runs launch again, so backing out of the first-launch screen
                // retries the launch.
                if (launchFragment.getFragmentManager().getBackStackEntryCount() > 1) {
                    launchFragment.getFragmentManager().popBackStack();

                    return;
                }
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.remove(launchFragment);
                fragmentTransaction.detach(launchFragment);
                fragmentTransaction.commit();
                launchFragment.getFragmentManager().popBackStack();

                if (this.loopLaunchListener != null) {
                    this.loopLaunchListener.onLooped();
                }

                return;
            }

            String fragmentTag = fragmentTabHost.getCurrentTabTag();
            // A current tab tag outside "tab_1" to "tab_5" stops the sensors, finishes the
            // activity and starts the background service. Execution then continues to the pop
            // below.
            if (fragmentTag != null && !fragmentTag.equals("tab_1") && !fragmentTag.equals("tab_2") && !fragmentTag.equals("tab_3") && !fragmentTag.equals("tab_4") && !fragmentTag.equals("tab_5")) {
                CoreLocationManager.getInstance().stop();
                CoreMotionManager.getInstance().stop();

                finish();
                startSignificantLocationChangeService();
            }

            Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
            BaseContainerFragment existFragment = (BaseContainerFragment) fragment;

            // The tab's container pops its own stack and returns false when it is already at its
            // root. That case, or a missing container, ends in the finish dialog.
            if (existFragment == null || !existFragment.popFragment()) {
                presentFinishDialog();
            }
        }
    }

    /**
     * Method called from activity.onUserLeaveHint event
     */
    @Override
    public void onUserLeaveHint() {
        // Runs when the user leaves with Home, before onPause, so the sensors stop as soon as the
        // app leaves the screen.
        if (this.isGranted) {
            CoreLocationManager.getInstance().stop();
            CoreMotionManager.getInstance().stop();
        }
    }

    /**
     * Present FinishDialog
     */
    private void presentFinishDialog() {
        if (!isFinishDialogPresenting) {
            // Takes the top activity of the first running task and shows the dialog only while it
            // belongs to this app's package, so the dialog does not appear over another app.
            ComponentName topActivity = ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getRunningTasks(1).get(0).topActivity;

            if (topActivity.getPackageName().equals(getApplicationContext().getPackageName())) {
                this.isFinishDialogPresenting = true;

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.app_finish_dialog_title));
                builder.setMessage(getString(R.string.app_finish_dialog_body));
                // Confirming stops the sensors, finishes the activity and then starts the
                // background service, as the screen-off path does.
                builder.setPositiveButton(getString(R.string.app_finish_yes), (dialog, id) -> {
                    isFinishDialogPresenting = false;

                    CoreLocationManager.getInstance().stop();
                    CoreMotionManager.getInstance().stop();

                    MainActivity.this.finish();
                    MainActivity.this.startSignificantLocationChangeService();
                });
                builder.setNegativeButton(getString(R.string.app_finish_no), (dialog, id) -> isFinishDialogPresenting = false);
                builder.setCancelable(true);
                builder.create().show();
            }
        }
    }

    /**
     * Validate permissions
     */
    private void validatePermissions() {
        // Three cases. Background location granted: request directly. Background missing but fine
        // and coarse granted: request directly. Both missing: show the policy dialog first, unless
        // it was already accepted. Example: on a fresh install nothing is granted, so the policy
        // dialog appears, and its OK button starts the requests.
        if (checkSelfPermission("android.permission.ACCESS_BACKGROUND_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                this.requestPermissions();

                return;
            }

            if (!this.isShowingPoliciesOfPermissionsAlert) {
                this.presentPoliciesOfPermissions();
            }

            return;
        }

        this.requestPermissions();
    }

    /**
     * Validate permissions under M
     * @param index requested count
     */
    private void validatePermissionsForUnderM(int index) {
        // The condition reads (provider is neither the local-government name nor "fixed") or index
        // >= 3. Example: starting at 0 with such a provider, indexes 0, 1 and 2 each wait 3 s, and
        // index 3 proceeds to onGranted after about 9 s.
        if (!CoreLocationManager.getInstance().getLocation().getProvider().equals(AppConfig.LOCAL_GOVERNMENT_LOCATION_NAME) && !CoreLocationManager.getInstance().getLocation().getProvider().equals("fixed") || index >= 3) {
            if (UserDefaults.getInstance().getFixedUserLocation() != null)  {
                UserDefaults.getInstance().getUseFixedUserLocationAsPresentation();
            }

            this.onGranted();
        } else {
            int next = index + 1;

            Runnable runnable = () -> {
                try {
                    // The wait runs on a separate thread so the main thread is not blocked. The
                    // next check is posted back through the handler, so onGranted runs on the main
                    // looper.
                    Thread.sleep(3000);
                    handler.post(() -> validatePermissionsForUnderM(next));
                } catch (Exception e) {
                }
            };

            new Thread(runnable).start();
        }
    }

    /**
     * Request permissions
     * This is the important step for Android
     */
    private void requestPermissions() {
        // [memo] [Tiramisu-or-later]
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.requestBasePermissionsForTIRAMISU();

            return;
        }
        // [memo] [R-S]
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            this.requestLocationPermissionsForR();

            return;
        }
        // [memo] [Q]
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this.requestLocationPermissionsForQ();

            return;
        }
        // [memo] [M-P]
        else {
            String[] permissions = {
                    Manifest.permission.CAMERA,
                    Manifest.permission.GET_ACCOUNTS,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };

            // The not-granted subset is collected synchronously through a blocking list. When
            // nothing is missing, no dialog is shown and the grant path runs at once.
            List<String> notGrantedPermissions = Observable.from(permissions).filter((permission) -> {
                return (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED);
            }).toList().toBlocking().single();

            if (notGrantedPermissions.size() <= 0) {
                ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

                this.isNetworkConnected = (networkInfo != null && networkInfo.isConnected());
                this.isGranted = true;

                CoreLocationManager.getInstance().prepare(this);
                CoreLocationManager.getInstance().start();

                this.onPreGranted(0);

                return;
            }

            String[] notGrantedPermissionsStrings = notGrantedPermissions.toArray(new String[notGrantedPermissions.size()]);

            RxPermissions rxPermissions = new RxPermissions(this);

            // The combined request reports one result for the whole set. Only fine and coarse
            // location decide the outcome: a denied camera, account, phone or storage permission
            // still continues to onPreGranted.
            rxPermissions.requestEachCombined(notGrantedPermissionsStrings).subscribe((permission) -> {
                try {
                    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        this.presentRuntimePermissionAlert();

                        return;
                    }
                    ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

                    this.isNetworkConnected = (networkInfo != null && networkInfo.isConnected());
                    this.isGranted = true;

                    CoreLocationManager.getInstance().prepare(this);
                    CoreLocationManager.getInstance().start();

                    this.onPreGranted(0);
                } catch (Exception e) {
                    Log.e(AppUtil.getTag(), "Exception occured.", e);
                }
            });
        }
    }

    /**
     * Request base permissions for Android(Q+)
     */
    // [memo] [Q+]
    @SuppressLint("InlinedApi")
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private void requestBasePermissionsForQ() {
        // Asks for the non-location permissions first. When all are already granted it goes
        // straight on to requestLocationPermissionsForQ.
        String[] permissions = {
                Manifest.permission.CAMERA,
                Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        List<String> notGrantedPermissions = Observable.from(permissions).filter((permission) -> {
            return (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED);
        }).toList().toBlocking().single();

        if (notGrantedPermissions.size() <= 0) {
            this.requestLocationPermissionsForQ();
        } else {
            String[] notGrantedPermissionsStrings = notGrantedPermissions.toArray(new String[notGrantedPermissions.size()]);

            RxPermissions rxPermissions = new RxPermissions(this);

            rxPermissions.requestEachCombined(notGrantedPermissionsStrings).subscribe((permission) -> {
                try {
                    // The combined result is granted only when every requested permission was
                    // granted. Any denial shows the runtime-permission overlay instead of the
                    // location step.
                    if (permission.granted) {
                        this.requestLocationPermissionsForQ();
                    } else {
                        this.presentRuntimePermissionAlert();
                    }
                } catch (Exception e) {
                    Log.e(AppUtil.getTag(), "Exception occured.", e);
                }
            });
        }
    }

    /**
     * Request location permissions for Android(Q+)
     */
    // [memo] [Q+]
    @SuppressLint("InlinedApi")
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private void requestLocationPermissionsForQ() {
        // Background location is requested along with fine and coarse, but only fine and coarse
        // are checked afterwards, so a user who refuses background access still continues to
        // onPreGranted.
        String[] permissions = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
        };

        List<String> notGrantedPermissions = Observable.from(permissions).filter((permission) -> {
            return (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED);
        }).toList().toBlocking().single();

        if (notGrantedPermissions.size() <= 0) {
            ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            this.isNetworkConnected = (networkInfo != null && networkInfo.isConnected());
            this.isGranted = true;

            CoreLocationManager.getInstance().prepare(this);
            CoreLocationManager.getInstance().start();

            this.onPreGranted(0);
        } else {
            String[] notGrantedPermissionsStrings = notGrantedPermissions.toArray(new String[notGrantedPermissions.size()]);

            RxPermissions rxPermissions = new RxPermissions(this);

            rxPermissions.requestEachCombined(notGrantedPermissionsStrings).subscribe((permission) -> {
                try {
                    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        this.presentRuntimePermissionAlert();

                        return;
                    }
                    ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

                    this.isNetworkConnected = (networkInfo != null && networkInfo.isConnected());
                    this.isGranted = true;

                    CoreLocationManager.getInstance().prepare(this);
                    CoreLocationManager.getInstance().start();

                    this.onPreGranted(0);
                } catch (Exception e) {
                    Log.e(AppUtil.getTag(), "Exception occured.", e);
                }
            });
        }
    }

    /**
     * Request base permissions for Android(R+)
     */
    // [memo] [R+]
    @SuppressLint("InlinedApi")
    @RequiresApi(api = Build.VERSION_CODES.R)
    private void requestBasePermissionsForR() {
        // Same two-step chain as the Q variant: the non-location permissions first, then
        // requestLocationPermissionsForR.
        String[] permissions = {
                Manifest.permission.CAMERA,
                Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        List<String> notGrantedPermissions = Observable.from(permissions).filter((permission) -> {
            return (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED);
        }).toList().toBlocking().single();

        if (notGrantedPermissions.size() <= 0) {
            this.requestLocationPermissionsForR();
        } else {
            String[] notGrantedPermissionsStrings = notGrantedPermissions.toArray(new String[notGrantedPermissions.size()]);

            RxPermissions rxPermissions = new RxPermissions(this);

            rxPermissions.requestEachCombined(notGrantedPermissionsStrings).subscribe((permission) -> {
                try {
                    if (permission.granted) {
                        this.requestLocationPermissionsForR();
                    } else {
                        this.presentRuntimePermissionAlert();
                    }
                } catch (Exception e) {
                    Log.e(AppUtil.getTag(), "Exception occured.", e);
                }
            });
        }
    }

    /**
     * Request location permissions for Android(R+)
     */
    // [memo] [R+]
    @SuppressLint("InlinedApi")
    @RequiresApi(api = Build.VERSION_CODES.R)
    private void requestLocationPermissionsForR() {
        // From level 30 on, only fine and coarse are asked for here; the background permission is
        // checked separately by validatePermissions and by startSignificantLocationChangeService.
        String[] permissions = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };

        List<String> notGrantedPermissions = Observable.from(permissions).filter((permission) -> {
            return (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED);
        }).toList().toBlocking().single();

        if (notGrantedPermissions.size() <= 0) {
            ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            this.isNetworkConnected = (networkInfo != null && networkInfo.isConnected());
            this.isGranted = true;

            CoreLocationManager.getInstance().prepare(this);
            CoreLocationManager.getInstance().start();

            this.onPreGranted(0);
        } else {
            String[] notGrantedPermissionsStrings = notGrantedPermissions.toArray(new String[notGrantedPermissions.size()]);

            RxPermissions rxPermissions = new RxPermissions(this);

            rxPermissions.requestEachCombined(notGrantedPermissionsStrings).subscribe((permission) -> {
                try {
                    if (permission.granted) {
                        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
                        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

                        this.isNetworkConnected = (networkInfo != null && networkInfo.isConnected());
                        this.isGranted = true;

                        CoreLocationManager.getInstance().prepare(this);
                        CoreLocationManager.getInstance().start();

                        this.onPreGranted(0);

                        return;
                    }

                    // After a partial denial, recomputes which of the two location permissions are
                    // still missing before choosing between going on and showing the
                    // runtime-permission overlay.
                    List<String> deniedPermissions = Observable.from(permissions).filter((p) -> {
                        return (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED);
                    }).toList().toBlocking().single();

                    if (deniedPermissions.size() == 1 && deniedPermissions.get(0).equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
                        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

                        this.isNetworkConnected = (networkInfo != null && networkInfo.isConnected());
                        this.isGranted = true;

                        CoreLocationManager.getInstance().prepare(this);
                        CoreLocationManager.getInstance().start();

                        this.onPreGranted(0);
                    } else {
                        this.presentRuntimePermissionAlert();
                    }
                } catch (Exception e) {
                    Log.e(AppUtil.getTag(), "Exception occured.", e);
                }
            });
        }
    }

    /**
     * Request base permissions for Android(TIRAMISU+)
     */
    // [memo] [TIRAMISU+]
    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    private void requestBasePermissionsForTIRAMISU() {
        // Asks for notification posting first. The callback moves on to location whatever the
        // answer, so refusing notifications does not stop the launch.
        String[] permissions = {
                Manifest.permission.POST_NOTIFICATIONS,
        };

        List<String> notGrantedPermissions = Observable.from(permissions).filter((permission) -> {
            return (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED);
        }).toList().toBlocking().single();

        if (notGrantedPermissions.size() <= 0) {
            this.requestLocationPermissionsForTIRAMISU();
        } else {
            String[] notGrantedPermissionsStrings = notGrantedPermissions.toArray(new String[notGrantedPermissions.size()]);

            RxPermissions rxPermissions = new RxPermissions(this);

            rxPermissions.requestEachCombined(notGrantedPermissionsStrings).subscribe((permission) -> {
                try {
                    this.requestLocationPermissionsForTIRAMISU();
                } catch (Exception e) {
                    Log.e(AppUtil.getTag(), "Exception occured.", e);
                }
            });
        }
    }

    /**
     * Request location permissions for Android(TIRAMISU+)
     */
    // [memo] [TIRAMISU+]
    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    private void requestLocationPermissionsForTIRAMISU() {
        // Same location step as for level 30, run after the notification request. A full grant
        // moves on to onPreGranted(0).
        String[] permissions = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };

        List<String> notGrantedPermissions = Observable.from(permissions).filter((permission) -> {
            return (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED);
        }).toList().toBlocking().single();

        if (notGrantedPermissions.size() <= 0) {
            ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            this.isNetworkConnected = (networkInfo != null && networkInfo.isConnected());
            this.isGranted = true;

            CoreLocationManager.getInstance().prepare(this);
            CoreLocationManager.getInstance().start();

            this.onPreGranted(0);
        } else {
            String[] notGrantedPermissionsStrings = notGrantedPermissions.toArray(new String[notGrantedPermissions.size()]);

            RxPermissions rxPermissions = new RxPermissions(this);

            rxPermissions.requestEachCombined(notGrantedPermissionsStrings).subscribe((permission) -> {
                try {
                    if (permission.granted) {
                        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
                        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

                        this.isNetworkConnected = (networkInfo != null && networkInfo.isConnected());
                        this.isGranted = true;

                        CoreLocationManager.getInstance().prepare(this);
                        CoreLocationManager.getInstance().start();

                        this.onPreGranted(0);

                        return;
                    }

                    List<String> deniedPermissions = Observable.from(permissions).filter((p) -> {
                        return (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED);
                    }).toList().toBlocking().single();

                    if (deniedPermissions.size() == 1 && deniedPermissions.get(0).equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
                        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

                        this.isNetworkConnected = (networkInfo != null && networkInfo.isConnected());
                        this.isGranted = true;

                        CoreLocationManager.getInstance().prepare(this);
                        CoreLocationManager.getInstance().start();

                        this.onPreGranted(0);
                    } else {
                        this.presentRuntimePermissionAlert();
                    }
                } catch (Exception e) {
                    Log.e(AppUtil.getTag(), "Exception occured.", e);
                }
            });
        }
    }

    /**
     * Method called after the permission requests, retrying while the location is not yet known
     * @param index Int
     */
    private void onPreGranted(int index) {
        // Waits while the current location's provider still equals LOCAL_GOVERNMENT_LOCATION_NAME,
        // checking every 3 s for at most three retries, then continues regardless. Example: a
        // provider that changes by the second check leads to onGranted after about 3 s, and one
        // that never changes leads there after about 9 s.
        if (CoreLocationManager.getInstance().getLocation().getProvider().equals(AppConfig.LOCAL_GOVERNMENT_LOCATION_NAME) && index < 3) {
            int next = index + 1;

            Runnable runnable = () -> {
                try {
                    Thread.sleep(3000);
                    handler.post(() -> onPreGranted(next));
                } catch (Exception e) {
                }
            };

            new Thread(runnable).start();
        } else {
            if (ActivityCompat.checkSelfPermission(AppConfig.getInstance().getMainActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(AppConfig.getInstance().getMainActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                boolean hasLastKnownLocation = !CoreLocationManager.getInstance().getLocation().getProvider().equals(AppConfig.LOCAL_GOVERNMENT_LOCATION_NAME);
            }

            if (UserDefaults.getInstance().getFixedUserLocation() != null) {
                UserDefaults.getInstance().getUseFixedUserLocationAsPresentation();
            }

            this.onGranted();
        }
    }

    /**
     * Present policies of permissions
     */
    private void presentPoliciesOfPermissions() {
        // The negative button finishes the activity and removes its task. The positive button
        // records acceptance and requests the permissions. Cancelling with Back does neither, so
        // the dialog appears again on the next start.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.title_for_policy_of_background_location));
        builder.setMessage(getString(R.string.message_for_policy_of_background_location));
        builder.setNegativeButton(getString(R.string.title_for_policy_of_background_location_ng), (dialog, id) -> finishAndRemoveTask());
        builder.setPositiveButton(getString(R.string.title_for_policy_of_background_location_ok), (dialog, id) -> {
            this.isShowingPoliciesOfPermissionsAlert = true;

            this.requestPermissions();
        });
        builder.setCancelable(true);
        builder.create().show();
    }

    /**
     * Present runtime permission alert
     */
    private void presentRuntimePermissionAlert() {
        // The flag is set first, so a pause and resume during the overlay does not trigger a
        // launch.
        this.isShowingRuntimePermissionAlert = true;

        LayoutInflater inflater = getLayoutInflater();
        // The overlay is inflated with no parent and added straight onto android.R.id.content, so
        // it sits above every fragment. Its OK button removes it and finishes the activity.
        this.alert = (LinearLayout) inflater.inflate(R.layout.runtime_permission_alert, null);

        Button okButton = (Button) this.alert.findViewById(R.id.ok_button);

        okButton.setOnClickListener(v -> {
            MainActivity.this.hideAlert();
            MainActivity.this.finish();
        });

        /**
         * Android上に直接描画
         */
        FrameLayout container = (FrameLayout) findViewById(android.R.id.content);
        if (container != null) {
            container.addView(this.alert);
        }
    }

    /**
     * Method to hide alert
     */
    private void hideAlert() {
        // Does nothing when no overlay is shown, so calling it twice is harmless.
        if (this.alert == null) {
            return;
        }
        FrameLayout container = (FrameLayout) findViewById(android.R.id.content);
        if (container != null) {
            container.removeView(this.alert);
        }

        this.alert = null;
    }

    /**
     * Called once the permissions are granted
     */
    private void onGranted() {
        // Runs once location is settled. It sets up error reporting, reads a deep-link group code
        // and a GCM intent, migrates the old database, starts the maps, motion and location
        // services, and enrolls the device token.
        ErrorReport.setup(this);
        ErrorReport.bugreport(this);

        AppConfig.getInstance().setMainApplication((MainApplication) this.getApplication());

        Intent intent = getIntent();
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = getIntent().getData();
            if (uri != null) {
                try {
                    // Only the "code" query parameter is read. A parse failure is logged and
                    // leaves receivedGroupCode as it was.
                    this.receivedGroupCode = uri.getQueryParameter("code");
                } catch (Exception e) {
                    Log.e(AppUtil.getTag(), "Exception occured.", e);
                }
            }
        }

        String gcmDataForType = intent.getStringExtra("type");
        // The intent is kept only when no GCM intent is stored yet, so the first matching intent
        // wins until onPause clears it.
        if (this.gcmIntent == null && gcmDataForType != null && gcmDataForType.equals(getString(R.string.gcm_value_for_type))) {
            Log.e(AppUtil.getTag(), "onGranted: GCM Intent alive.");

            this.gcmIntent = intent;
        }

        // The migration runs every time permissions are granted, but it returns at once once the
        // old file has been deleted, so rows are copied only once.
        this.migrateDatabaseToEncrypted();

        MapsInitializer.initialize(getApplicationContext());
        CoreMotionManager.getInstance().prepare(this);
        CoreLocationManager.getInstance().prepare(this);
        CoreLocationManager.getInstance().start();

        String deviceToken = UserDefaults.getInstance().getDeviceToken();

        // With a stored token, the token is enrolled with the current location, or with the
        // possibly stale one when the current location is null. If both are null, nothing is sent.
        if (deviceToken == null) {
            gcmRegisterInBackground();
        } else{
            LogFileWriter.getInstance().putString(AppUtil.getTag(), "Device token is registered.");

            if (CoreLocationManager.getInstance().getLocation() != null) {
                SignificantLocationChangeService.enrollDeviceToken(CoreLocationManager.getInstance().getLocation());
            } else if (CoreLocationManager.getInstance().getPossiblyStaleLocation() != null) {
                SignificantLocationChangeService.enrollDeviceToken(CoreLocationManager.getInstance().getPossiblyStaleLocation());
            }
        }
    }

    /**
     * launch
     */
    private void launch() {
        // Fixes the hostname to the first entry of AppConfig.HOSTNAMES. With no UUID in the
        // resource manager or in UserDefaults the launch goes to firstLaunch; otherwise it fetches
        // COVID info and then the local identifiers, and finishes on the handler.
        this.isTimeoutHostname = true;
        this.isDetectingHostname = false;

        String hostname = AppConfig.HOSTNAMES.get(0);

        AppConfig.getInstance().setHostname(hostname);

        String uuid = NetworkResourceManager.getInstance().uuid;

        if (uuid == null) {
            uuid = UserDefaults.getInstance().getUUID();
        }

        if (uuid == null) {
            this.firstLaunch();

            return;
        }

        this.presentIndicator();

        NetworkResourceManager.getInstance().fetchCovid19Info(() -> {
            NetworkResourceManager.getInstance().fetchLocalIdentifiers(() -> {
                this.handler.post(() -> {
                    this.hideIndicator();

                    // Example: a non-null identifier list of length 0 goes to firstLaunch. A null
                    // list or a non-empty one continues: the tabs are built once, and boot fades
                    // out the boot view.
                    if (NetworkResourceManager.getInstance().localIdentifiersDataSource != null && NetworkResourceManager.getInstance().localIdentifiersDataSource.length() == 0) {
                        // [memo] First launch
                        this.firstLaunch();

                        return;
                    }

                    if (this.tabHost == null) {
                        this.setupTabView();
                    }

                    this.boot(AfterHostnameDetectingMode.Reboot);
                });
            });
        });
    }

    /**
     * first launch
     */
    private void firstLaunch() {
        // The listener doubles as a guard. While the index fragment is up, further launches return
        // here instead of adding a second copy of it.
        if (this.loopLaunchListener != null) {
            return;
        }

        // The listener clears itself before calling launch, so if that launch reaches firstLaunch
        // again, the index fragment is shown again instead of being blocked by the guard.
        this.loopLaunchListener = () -> {
            this.loopLaunchListener = null;

            this.launch();
        };

        this.presentLocalIndexFragment();
    }

    /**
     * Method called from this.launch after finished launch
     * @param mode launch mode for reboot
     */
    private void boot(AfterHostnameDetectingMode mode) {
        this.hideIndicator();

        FrameLayout bootView = (FrameLayout)this.masterLayout.findViewById(R.id.boot_view);

        // Reboot fades the boot view out and stops the indicator when the animation ends. The
        // other mode hides it and stops the indicator at once.
        if (mode == AfterHostnameDetectingMode.Reboot) {
            ViewAnimation.transitionCrossDissolveOut(this, bootView, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    bootView.setVisibility(View.GONE);
                    ActivityIndicatorView indicatorView = (ActivityIndicatorView) MainActivity.this.masterLayout.findViewById(R.id.activity_indicator_view);
                    indicatorView.stop();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } else {
            bootView.setVisibility(View.GONE);
            ActivityIndicatorView indicatorView = (ActivityIndicatorView) this.masterLayout.findViewById(R.id.activity_indicator_view);
            indicatorView.stop();
        }

        // Payloads stored earlier are shown only after the boot view is gone: the deep-link group
        // code opens safety enrollment, followed by any URL-scheme content and push-notification
        // content.
        if (this.receivedGroupCode != null) {
            this.presentSafetyEnroll(false, null, null);
        }

        if (URLSchemeContent.getInstance().getData() != null) {
            URLSchemeContent.getInstance().dispose(this);
        }

        if (PushNotificationContent.getInstance().getData() != null) {
            PushNotificationContent.getInstance().dispose(this);
        }
    }

    /**
     * Method to setup tabview
     */
    public void setupTabView() {
        // [memo] Calculate basic size(10% of device height)
        int s = getResources().getDisplayMetrics().heightPixels;
        int basicSize = s / 10;

        this.tabHost = (FragmentTabHost) this.masterLayout.findViewById(R.id.tabhost);
        // setup has to come before addTab. The fragments of each tab are placed into
        // realtabcontent.
        this.tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

        // Removes the tabs of an earlier setup so that calling this again does not add duplicates.
        if (this.tabHost.getChildCount() > 0) {
            this.tabHost.clearAllTabs();
        }
        this.tabHost.setBackgroundColor(getResources().getColor(R.color.kihoku_bar_color));

        // [memo] [1] トップ
        this.tabHost.addTab(this.tabHost.newTabSpec(MainActivity.TAB_TAG_PREFIX + 1).setIndicator("", getResources().getDrawable(R.drawable.kihoku_tab_top)), KihokuTopContainerFragment.class, null);
        // [memo] [2] リンク
        this.tabHost.addTab(this.tabHost.newTabSpec(MainActivity.TAB_TAG_PREFIX + 2).setIndicator("", getResources().getDrawable(R.drawable.kihoku_tab_local)), OitaLinksContainer.class, null);
        // [memo] [3] メニュー
        this.tabHost.addTab(this.tabHost.newTabSpec(MainActivity.TAB_TAG_PREFIX + 3).setIndicator("", getResources().getDrawable(R.drawable.kihoku_tab_menu)), KihokuMenuContainerFragment.class, null);

        this.tabHost.getTabWidget().setStripEnabled(false);
        this.tabHost.getTabWidget().setDividerDrawable(null);
        this.tabHost.getLayoutParams().height = basicSize;

        // Each tab view gets the same tag as its tab spec, so popTabFragmentsToFirst can tell
        // which tab was touched. The listener returns false, so the tab still switches as usual.
        for (int i = 0; i < this.tabHost.getTabWidget().getTabCount(); i++) {
            LinearLayout linearLayout = (LinearLayout) this.tabHost.getTabWidget().getChildAt(i);
            linearLayout.setBackgroundColor(getResources().getColor(R.color.kihoku_bar_color));
            linearLayout.setTag(MainActivity.TAB_TAG_PREFIX + (i + 1));

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) linearLayout.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.gravity = Gravity.CENTER;
            linearLayout.setLayoutParams(layoutParams);
            linearLayout.setOnTouchListener((view, motionEvent) -> {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    popTabFragmentsToFirst(view);
                }
                return false;
            });
        }
        // Starts at "tab_1" and follows tab changes. The touch listener runs before the tab widget
        // handles the tap, so at ACTION_UP this still names the previous tab.
        this.selectedTabTag = MainActivity.TAB_TAG_PREFIX + 1;
        this.tabHost.setOnTabChangedListener((tabTag) -> {
            this.selectedTabTag = tabTag;
        });
    }

    /**
     * Method called to pop tab fragments to first from view
     * @param view to fetch
     */
    private void popTabFragmentsToFirst(View view) {
        String tabTag = (String) view.getTag();

        // Example: the first tap on an unselected "tab_4" leaves this true. A repeat tap on the
        // selected tab clears it below and pops that tab's stack to its root.
        this.canFetchCommonsIndex = (tabTag != null && tabTag.equals(TAB_TAG_PREFIX + 4));

        if (this.selectedTabTag != null && this.selectedTabTag.equals(tabTag) && this.selectedTabTag.equals(tabTag) && this.getSupportFragmentManager() != null && this.getSupportFragmentManager().findFragmentByTag(tabTag) != null && this.getSupportFragmentManager().findFragmentByTag(tabTag) instanceof BaseContainerFragment) {
            this.canFetchCommonsIndex = false;

            BaseContainerFragment containerFragment = (BaseContainerFragment)this.getSupportFragmentManager().findFragmentByTag(tabTag);
            containerFragment.popAllFragment();
        }
    }

    /**
     * Present tab
     */
    public void presentTab() {
        // The offline banner appears only together with the tabs. hideTab also hides it, which
        // keeps it from showing over other screens.
        this.tabHost.setVisibility(View.VISIBLE);

        if (!this.isNetworkConnected) {
            TextView view = (TextView) this.masterLayout.findViewById(R.id.network_status_view);
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hide tab
     */
    public void hideTab() {
        this.tabHost.setVisibility(View.GONE);

        TextView view = (TextView) this.masterLayout.findViewById(R.id.network_status_view);
        if (view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the offline banner while the tabs are up and the network is gone, hides it otherwise,
     * and lets the shown tab's first fragment redraw for the new state, and the presented map switch
     * its base map.
     */
    private void onNetworkConnectionChanged() {
        // Returns before the layout and the tabs exist, for example when a broadcast arrives
        // before the first launch. Fragments without a view are skipped.
        if (this.masterLayout == null || this.tabHost == null) {
            return;
        }
        TextView view = (TextView) this.masterLayout.findViewById(R.id.network_status_view);
        view.setVisibility(!this.isNetworkConnected && this.tabHost.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
        Fragment fragment = this.getSupportFragmentManager().findFragmentByTag(this.tabHost.getCurrentTabTag());
        if (fragment instanceof BaseContainerFragment && fragment.getView() != null) {
            ((BaseContainerFragment) fragment).sendNetworkConnectivityChangedFlagToFirstFragment(this.isNetworkConnected);
        }
        Fragment map = this.getSupportFragmentManager().findFragmentByTag(MODAL_MAP_TAG);
        if (map instanceof HomeFragment && map.getView() != null) {
            ((HomeFragment) map).didNetworkConnectivityChanged(this.isNetworkConnected);
        }
    }

    /**
     * Present indicator
     */
    private void presentIndicator() {
        // Looks for the indicator inside the boot view and does nothing when there is no layout or
        // no indicator. hideIndicator follows the same lookup.
        if (this.masterLayout != null) {
            FrameLayout bootView = (FrameLayout) masterLayout.findViewById(R.id.boot_view);
            ActivityIndicatorView activityIndicatorView = (ActivityIndicatorView) bootView.findViewById(R.id.activity_indicator_view);

            if (activityIndicatorView != null) {
                activityIndicatorView.start();
            }
        }
    }

    /**
     * Hide indicator
     */
    private void hideIndicator() {
        if (this.masterLayout != null) {
            FrameLayout bootView = (FrameLayout) masterLayout.findViewById(R.id.boot_view);
            ActivityIndicatorView activityIndicatorView = (ActivityIndicatorView) bootView.findViewById(R.id.activity_indicator_view);

            if (activityIndicatorView != null) {
                activityIndicatorView.stop();
            }
        }
    }

    /**
     * Set appwide softInputMode
     */
    private void setSoftInputMode(int softInputMode) {
        // When an overlay tagged MODAL_TAG exists, onBackPressed runs first. It removes a shown
        // map before it reaches that overlay, and it does nothing while the back button is locked.
        if (getSupportFragmentManager().findFragmentByTag(MODAL_TAG) != null) {
            AppConfig.getInstance().getMainActivity().onBackPressed();
        }
        getWindow().setSoftInputMode(softInputMode);
    }

    /**
     * Method to present fragment as modal
     * @param fragment to present
     */
    private void presentFragmentAsModal(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The overlay is added rather than replacing what is there, and it is not put on the back
        // stack. commitAllowingStateLoss lets this run even after the state has been saved, at the
        // cost of losing the overlay on restore.
        transaction.add(android.R.id.content, fragment, MainActivity.MODAL_TAG);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Hide modal if exists modal.
     * @return Boolean
     */
    public boolean hideModal() {
        // Returns true whenever an overlay tagged MODAL_TAG is found. A PreferenceHomeFragment is
        // closed through its own cancel(). Any other overlay is removed, the back stack is popped,
        // the keyboard mode is reset to ADJUST_NOTHING and a "modal_hidden" broadcast is sent.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(MainActivity.MODAL_TAG);
        if (fragment != null) {
            if (this.topFragment != null) {
                this.topFragment.onResume();
            }

            if (fragment instanceof PreferenceHomeFragment) {
                PreferenceHomeFragment preferenceFragment = (PreferenceHomeFragment) fragment;

                preferenceFragment.cancel();

                return true;
            }

            FragmentManager fm = getSupportFragmentManager();

            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(fragment);
            transaction.detach(fragment);
            transaction.commitAllowingStateLoss();

            fm.popBackStack();

            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

            this.sendBroadcast(new Intent("jp.minodex.intent.modal_hidden"));

            return true;
        }

        return false;
    }

    /**
     * Method to present modal web
     * @param urlString to browser
     * @param navigationTitle to navigation
     */
    public void presentModalWeb(String urlString, String navigationTitle) {
        // Keyboard mode ADJUST_RESIZE lets the web page shrink above the keyboard. The three
        // bundle keys carry the URL, the title and the label of the back button.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        Bundle bundle = new Bundle();
        bundle.putString("url_string", urlString);
        bundle.putString("navigation_title_text", navigationTitle);
        bundle.putString("navigation_back_text", getString(R.string.navigation_back_button_label));

        BrowserFragment fragment = new BrowserFragment();
        fragment.setArguments(bundle);

        this.presentFragmentAsModal(fragment);
    }

    /**
     * Method called to preset modal home
     */
    public void presentPreferenceHome(MainActivity.OnModalCloseListener onModalCloseListener) {
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        PreferenceHomeFragment fragment = new PreferenceHomeFragment();
        double latitude = UserDefaults.getInstance().getHomeLatitude();
        double longitude = UserDefaults.getInstance().getHomeLongitude();
        // -1 marks an unset home position. If either coordinate equals -1, the fragment gets no
        // "lat_lng" argument.
        if (latitude != -1 && longitude != -1) {
            Bundle bundle = new Bundle();
            LatLng latLng = new LatLng(UserDefaults.getInstance().getHomeLatitude(), UserDefaults.getInstance().getHomeLongitude());
            bundle.putParcelable("lat_lng", latLng);
            fragment.setArguments(bundle);
        }
        // The caller's listener is wrapped, so passing null is allowed and closing then notifies
        // nobody.
        fragment.setCloseListener(() -> {
            if (onModalCloseListener != null) {
                onModalCloseListener.onModalClose();
            }
        });

        this.presentFragmentAsModal(fragment);
    }

    /**
     * Method to preset modal fixed-user-location preference
     */
    public void presentPreferenceFixedUserLocation(MainActivity.OnModalCloseListener onModalCloseListener) {
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        PreferenceFixedUserLocationFragment fragment = new PreferenceFixedUserLocationFragment();

        // Passes "lat_lng" only when a fixed user location is stored; otherwise the fragment gets
        // no arguments.
        if (UserDefaults.getInstance().getFixedUserLocation() != null) {
            Bundle bundle = new Bundle();

            LatLng latLng = new LatLng(UserDefaults.getInstance().getFixedUserLocation().getLat(), UserDefaults.getInstance().getFixedUserLocation().getLng());
            bundle.putParcelable("lat_lng", latLng);

            fragment.setArguments(bundle);
        }

        fragment.setCloseListener(() -> {
            if (onModalCloseListener != null) {
                onModalCloseListener.onModalClose();
            }
        });

        this.presentFragmentAsModal(fragment);
    }

    /**
     * Method to present modal with intention of search enrolled safety place.
     */
    public void presentSafetySearch() {
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        SafetySearchFragment fragment = new SafetySearchFragment();
        this.presentFragmentAsModal(fragment);
    }

    /**
     * Method to present modal with intention of enroll safety place.
     * @param sectionString Section Identifier
     * @param place Found Place
     */
    public void presentSafetyEnroll(String sectionString, Place place) {
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        Bundle bundle = new Bundle();
        // This overload always opens SafetyEditFragment with the callback flag set to true, adding
        // the section and the place only when they are non-null.
        bundle.putBoolean("will_callback_present_safety_enroll", true);
        if (sectionString != null) {
            bundle.putString("section_string", sectionString);
        }
        if (place != null) {
            bundle.putParcelable("place", place);
        }

        Fragment fragment = new SafetyEditFragment();
        fragment.setArguments(bundle);

        this.presentFragmentAsModal(fragment);
    }

    /**
     * Method to present modal with intention of editing safety information.
     */
    public void presentSafetyEdit() {
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        Bundle bundle = new Bundle();
        bundle.putBoolean("will_callback_present_safety_enroll", false);

        Fragment fragment = new SafetyEditFragment();
        fragment.setArguments(bundle);

        this.presentFragmentAsModal(fragment);
    }

    /**
     * @param willCallbackPresentSafetyEnroll Whether will callback present safety enroll.
     * @param sectionString Section Identifier
     * @param place Found Place
     */
    public void presentSafetyEnroll(boolean willCallbackPresentSafetyEnroll, String sectionString, Place place) {
        // Records an analytics event and then chooses the fragment. A pending group code wins: an
        // edit screen carrying the code, after which the code is cleared. Otherwise
        // SafetyEnrollFragment is used when both safety names are stored, and SafetyEditFragment
        // when they are not.
        AppUtil.gaiSend(this, "安否登録");
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        Bundle bundle = new Bundle();
        bundle.putBoolean("will_callback_present_safety_enroll", willCallbackPresentSafetyEnroll);
        if (sectionString != null) {
            bundle.putString("section_string", sectionString);
        }
        if (place != null) {
            bundle.putParcelable("place", place);
        }

        if (this.receivedGroupCode != null) {
            bundle.putString("received_group_code", this.receivedGroupCode);

            Fragment fragment = new SafetyEditFragment();
            fragment.setArguments(bundle);
            this.presentFragmentAsModal(fragment);

            this.receivedGroupCode = null;

            return;
        }

        Fragment fragment = new SafetyEditFragment();
        fragment.setArguments(bundle);
        if (UserDefaults.getInstance().getSafetyFamilyName() != null && UserDefaults.getInstance().getSafetyGivenName() != null) {
            fragment = new SafetyEnrollFragment();
            fragment.setArguments(bundle);
        }
        this.presentFragmentAsModal(fragment);
    }

    /**
     * Method to present modal top with intention of find geography cordinates.
     */
    public void presentPsnGeography() {
        // Closes any current overlay directly rather than through setSoftInputMode, so the
        // keyboard mode is left unchanged.
        this.hideModal();

        PreferencePsnGeographyFragment fragment = PreferencePsnGeographyFragment.newInstance();
        this.presentFragmentAsModal(fragment);
    }

    /**
     * Method to present modal top with intention of find geography cordinates.
     */
    public void presentOitaPsnGeography(OitaPsnFragment oitaPsnFragment) {
        this.hideModal();

        OitaPsnGeographyFragment fragment = OitaPsnGeographyFragment.newInstance();
        // The geography picker gets a reference to the calling fragment, through which it can
        // report back.
        fragment.setCallerFragment(oitaPsnFragment);

        this.presentFragmentAsModal(fragment);
    }

    /**
     * Method display volcano legend web by the asset.
     * @param path String
     */
    public void presentVolcanoLegend(String path) {
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        Bundle bundle = new Bundle();
        // The path is resolved under the app's asset folder.
        bundle.putString("asset_url", "file:///android_asset/" + path);

        Fragment fragment = new VolcanoLegendFragment();
        fragment.setArguments(bundle);

        this.presentFragmentAsModal(fragment);
    }

    /**
     * Method displays kihoku browser
     */
    public void presentKihokuWebBrowser(String urlString) {
        Bundle bundle = new Bundle();
        bundle.putString("href", urlString);

        // Wraps the URL in a bundle under "href", the key that the bundle overload passes on to
        // the browser.
        this.presentKihokuWebBrowser(bundle);
    }

    /**
     * Method displays kihoku browser
     */
    public void presentKihokuWebBrowser(final Bundle bundle) {
        Fragment fragment = new KihokuWebBrowserFragment();
        fragment.setArguments(bundle);

        this.presentFragmentAsModal(fragment);
    }

    /**
     * Method displays group web
     */
    public void presentGroup() {
        GroupFragment fragment = new GroupFragment();

        this.presentFragmentAsModal(fragment);
    }

    /**
     * Method displays group web
     */
    public void presentGroup(String href) {
        Bundle bundle = new Bundle();
        bundle.putString("href", href);

        Fragment fragment = new GroupFragment();
        fragment.setArguments(bundle);

        this.presentFragmentAsModal(fragment);
    }

    /**
     * Method present WaterLevelPushNotification
     */
    public void presentWaterLevelPushNotification() {
        WaterLevelPushNotificationFragment fragment = new WaterLevelPushNotificationFragment();

        this.presentFragmentAsModal(fragment);
    }

    /**
     * Method present HomeFragment
     */
    public void presentHomeFragment(final Bundle bundle) {
        // replace removes every fragment currently in android.R.id.content, overlays included. The
        // map is added to the back stack under MODAL_MAP_TAG, and onBackPressed pops it.
        HomeFragment homeFragment = new HomeFragment();
        homeFragment.setArguments(bundle);

        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.replace(android.R.id.content, homeFragment, MODAL_MAP_TAG);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Method present HomeFragment
     */
    public void presentHomeFragment(HomeFragment.InitialActionMode mode) {
        Bundle bundle = new Bundle();
        // Opens the map layout with the given initial action.
        bundle.putSerializable("layout_mode", HomeFragment.LayoutMode.MAP);
        bundle.putSerializable("initial_action_mode", mode);

        this.presentHomeFragment(bundle);
    }

    public void presentLocalIndexFragment() {
        OitaLocalIndexFragment oitaLocalIndexFragment = OitaLocalIndexFragment.newInstance();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Added without a back-stack entry under the loop-launch tag. onBackPressed removes it and
        // then fires loopLaunchListener.
        transaction.add(android.R.id.content, oitaLocalIndexFragment, MODAL_LOOP_LAUNCH_TAG);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Method display assets html.
     */
    public void presentAssetBrowser(String path) {
        String assetUrlString = "file:///android_asset/" + path;

        // The asset URL goes through AppUtil.i18nAssetURL before being opened in the browser.
        String localizedUrlString = AppUtil.i18nAssetURL(assetUrlString, this);

        Bundle bundle = new Bundle();

        bundle.putString("href", localizedUrlString);

        KihokuWebBrowserFragment fragment = new KihokuWebBrowserFragment();
        fragment.setArguments(bundle);

        this.presentFragmentAsModal(fragment);
    }

    /**
     * Method display assets html.
     */
    public void presentHazardLegendBrowser() {
        // The asset path includes the default language, so the legend page is chosen per language.
        String assetUrlString = URLStringFactory.URLForAssetsWithPath("/oita/html/" + AppUtil.getDefaultLanguage() + "/about_hazard.html");

        Bundle bundle = new Bundle();
        bundle.putString("url_string", assetUrlString);

        BrowserFragment fragment = new BrowserFragment();
        fragment.setArguments(bundle);

        this.presentFragmentAsModal(fragment);
    }

    /**
     * Method pass values to CommonsDetailFragment.
     * @param commons Commons
     * @param index int
     * @param position int
     * @param listFragment Fragment
     */
    public void presentCommonsDetail(Commons commons, int index, int position, OitaTimelineListFragment listFragment) {
        // A null item opens nothing. An index or position of -1 is left out of the bundle, so the
        // fragment sees that key as missing.
        if (commons == null) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putParcelable("commons", commons);

        if  (index != -1) {
            bundle.putInt("index", index);
        }

        if  (position != -1) {
            bundle.putInt("position", position);
        }

        CommonsDetailFragment fragment = new CommonsDetailFragment();
        fragment.setListFragment(listFragment);
        fragment.setArguments(bundle);

        this.presentFragmentAsModal(fragment);
    }

    /**
     * Method pass values to WaterLevelHistoryDetailFragment.
     * @param commons Commons
     * @param position int
     */
    public void presentWaterLevelHistoryDetail(Commons commons, int position) {
        // Same rules as presentCommonsDetail: null opens nothing, and a position of -1 is left
        // out.
        if (commons == null) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putParcelable("commons", commons);

        if  (position != -1) {
            bundle.putInt("position", position);
        }

        WaterLevelHistoryDetailFragment fragment = new WaterLevelHistoryDetailFragment();
        fragment.setArguments(bundle);

        this.presentFragmentAsModal(fragment);
    }

    /**
     * Method pass values to PhotoViewActivity.
     */
    public void presentOitaPostPhoto(String urlString, String filepath) {
        Application application = this.getApplication();
        AppCompatActivity activity = MainActivity.this;
        // The photo viewer is started with the URL and the local file path as extras.
        Intent intent = new Intent(application, PhotoViewActivity.class);
        intent.putExtra("url_string", urlString);
        intent.putExtra("filepath", filepath);
        activity.startActivity(intent);
    }

    /**
     * Method pass values to VideoPlayerActivity.
     */
    public void presentOitaPostVideo(String media) {
        Application application = this.getApplication();
        AppCompatActivity activity = MainActivity.this;
        Intent intent = new Intent(application, VideoPlayerActivity.class);
        intent.putExtra("media_string", media);
        activity.startActivity(intent);
    }

    public void presentOitaPostPhotoCamera() {
        Application application = this.getApplication();
        Intent intent = new Intent(application, CameraPhotoActivity.class);
        // Started for a result under the camera request codes declared above.
        this.startActivityForResult(intent, CAMERA_PHOTO_REQUEST_CODE);
    }

    public void presentOitaPostVideoCamera() {
        Application application = this.getApplication();
        Intent intent = new Intent(application, CameraVideoActivity.class);
        this.startActivityForResult(intent, CAMERA_VIDEO_REQUEST_CODE);
    }

    // region SignificantLocationChangeService

    public void startSignificantLocationChangeService() {
        // Returns early when the service is already running or monitoring is turned off in
        // UserDefaults. Otherwise, after the permission check, it starts the service, binds to it,
        // and if that bind succeeds unbinds and binds once more; the flag keeps the second result.
        if (this.isSignificantLocationChangeServiceRunning()) {
            return;
        }

        if (!UserDefaults.getInstance().getUseSignificantLocationChangeMonitoring()) {
            return;
        }

        // From Q on, the service needs fine, coarse and background location plus, from
        // UPSIDE_DOWN_CAKE on, FOREGROUND_SERVICE_LOCATION. If any is missing it is not started
        // and only a log line is written.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int fineLocationState = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            int coarseLocationState = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
            int backgroundLocationState = ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
            );
            int foregroundLocationState = Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? PackageManager.PERMISSION_GRANTED : ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.FOREGROUND_SERVICE_LOCATION
            );

            if (
                fineLocationState != PackageManager.PERMISSION_GRANTED ||
                coarseLocationState != PackageManager.PERMISSION_GRANTED ||
                backgroundLocationState != PackageManager.PERMISSION_GRANTED ||
                foregroundLocationState != PackageManager.PERMISSION_GRANTED
            ) {
                Log.e(AppUtil.getTag(), "startSignificantLocationChangeService: Can't start foreground service.");

                return;
            }
        }

        Intent intent = new Intent(this, SignificantLocationChangeService.class);
        // Starting the service before binding keeps it alive after the connection is unbound.
        this.startService(intent);

        this.isSignificantLocationChangeServiceBound = bindService(
                intent,
                this.significantLocationChangeServiceConnection,
                Context.BIND_AUTO_CREATE
        );

        if (this.isSignificantLocationChangeServiceBound) {
            unbindService(this.significantLocationChangeServiceConnection);

            this.isSignificantLocationChangeServiceBound = bindService(
                    intent,
                    this.significantLocationChangeServiceConnection,
                    Context.BIND_AUTO_CREATE
            );
        }
    }

    /**
     * Unbinds first, and only while bound, then stops the service with the Context overload that
     * takes an Intent.
     */
    public void stopService() {
        Intent intent = new Intent(this, SignificantLocationChangeService.class);

        if (this.isSignificantLocationChangeServiceBound) {
            unbindService(this.significantLocationChangeServiceConnection);
            this.isSignificantLocationChangeServiceBound = false;
        }

        this.stopService(intent);
    }

    public boolean isSignificantLocationChangeServiceRunning() {
        ActivityManager manager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);

        // Scans the running services for this service's class name. Any match counts as running.
        for (ActivityManager.RunningServiceInfo runningServiceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (SignificantLocationChangeService.class.getName().equals(runningServiceInfo.service.getClassName())) {
                return true;
            }
        }

        return false;
    }

    // endregion SignificantLocationChangeService

    public void tryToPresentDetail(String id) {
        // Closes the current overlay, then fetches the item with this id off the main thread.
        this.hideModal();

        CommonsDetailFetcher fetcher = new CommonsDetailFetcher();
        fetcher.setId(id);
        fetcher.fetch();
    }

    // region CommonsDetailFetcher
    private class CommonsDetailFetcher extends Fetcher {

        private String id;
        public CommonsDetailFetcher() {
            // The no-argument constructor passes a null fragment; the indicator methods below cast
            // this fragment to KihokuTopFragment.
            super(null);
        }
        public CommonsDetailFetcher(Fragment fragment) {
            super(fragment);
        }

        @Override
        public void fetch() {
            // A null URL fails at once. Otherwise the GET runs on a new thread, and fetchSuccess
            // or fetchFailure is called on that thread.
            try {
                final String urlString = URLStringFactory.URLStringForCommonsDetail(this.id);
                if (urlString == null) {
                    this.fetchFailure(new Exception("URLString is null."));

                    return;
                }

                Log.e(AppUtil.getTag(), urlString);

                Runnable runnable = () -> {
                    try {
                        String json = HttpClient.getString(urlString);
                        this.fetchSuccess(json);
                    } catch (Exception e) {
                        this.fetchFailure(e);
                    }
                };

                new Thread(runnable).start();
            } catch (Exception e) {
                this.fetchFailure(e);
            }
        }

        @Override
        public void fetchSuccess(String json) {
            // Parses the response and refreshes the timeline. In the second callback, every
            // DisasterTimeline row whose identifier equals the numeric id is marked read in one
            // Realm transaction, and then the detail is posted to the main thread. An id that is
            // not numeric makes parseInt throw.
            final Commons commons = new Gson().fromJson(json, Commons.class);

            NetworkResourceManager.getInstance().fetchTimeline(() -> {

            }, () -> {
                Realm realm = Realm.getDefaultInstance();
                realm.beginTransaction();
                RealmResults<DisasterTimeline> timelines = realm.where(DisasterTimeline.class).equalTo("identifier", Integer.parseInt(this.id)).findAll();
                for (DisasterTimeline timeline : timelines) {
                    timeline.setRead(true);
                }
                realm.commitTransaction();

                handler.post(() -> {
                    MainActivity.this.presentCommonsDetail(commons, -1, -1, null);
                });
            }, MainActivity.this);
        }

        @Override
        public void presentIndicator() {
            // Forwards to the KihokuTopFragment that this fetcher was created with. hideIndicator
            // uses the same cast.
            KihokuTopFragment baseFragment = (KihokuTopFragment)this.fragment;
            baseFragment.presentIndicator();
        }
        @Override
        public void hideIndicator() {
            KihokuTopFragment baseFragment = (KihokuTopFragment)this.fragment;
            baseFragment.hideIndicator();
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }
    }
    // endregion CommonsDetailFetcher

    // region GCM methods

    @Override
    public void onDispatchEvent(PushNotificationEvent event, JSONWrapper content) {
        // The event runs against this activity with the push content it carries.
        event.execute(this, content);
    }

    @Override
    public void onDispatchEvent(AlertEvent event, Alert alert) {
        // Alert events also get the handler, so they can post work to the main looper.
        event.execute(this, this.handler, alert);
    }

    /**
     * GCM Register (currently does nothing)
     */
    private void gcmRegisterInBackground() {
    }

    /**
     * getGcmIntent
     * @return Returns gcmIntent
     */
    public Intent getGcmIntent() {
        return this.gcmIntent;
    }

    /**
     * setGcmIntent
     * @param data Intent
     */
    public void setGcmIntent(Intent data) {
        this.gcmIntent = data;
    }

    // endregion GCM methods

    public void requestPermisionForAR(final PermissionOfARListener permissionOfARListener) {
        // With the camera already granted, onSucceeded is called at once. Otherwise the permission
        // dialog is shown with boot-view teardown switched off. A grant calls onSucceeded after
        // 1000 ms; a denial shows an explanation whose OK button calls onFailed after the same
        // delay. Both paths restart location first.
        String[] permissions = {
                Manifest.permission.CAMERA
        };

        List<String> notGrantedPermissions = Observable.from(permissions).filter((permission) -> {
            return (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED);
        }).toList().toBlocking().single();

        if (notGrantedPermissions.size() <= 0) {
            permissionOfARListener.onSucceeded();

            return;
        }

        // The system dialog pauses the activity, and this flag keeps onPause from tearing down the
        // session in the meantime.
        this.canShowBootViewOnPause = false;

        String[] notGrantedPermissionsStrings = notGrantedPermissions.toArray(new String[notGrantedPermissions.size()]);

        RxPermissions rxPermissions = new RxPermissions(this);

        rxPermissions.requestEachCombined(notGrantedPermissionsStrings).subscribe((permission) -> {
            if (permission.granted) {
                this.handler.postDelayed(() -> {
                    // Restored only inside the delayed task, so a pause during that second also
                    // skips teardown. Cancelling the denial dialog with Back leaves the flag
                    // cleared.
                    this.canShowBootViewOnPause = true;

                    CoreLocationManager.getInstance().prepare(this);
                    CoreLocationManager.getInstance().start();

                    permissionOfARListener.onSucceeded();
                }, 1000);

                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.alert_title_for_permission_of_ar));
            builder.setMessage(getString(R.string.alert_description_for_permission_of_ar));
            builder.setPositiveButton(getString(R.string.title_for_policy_of_background_location_ok), (dialog, id) -> {
                this.handler.postDelayed(() -> {
                    this.canShowBootViewOnPause = true;

                    CoreLocationManager.getInstance().prepare(this);
                    CoreLocationManager.getInstance().start();

                    permissionOfARListener.onFailed();
                }, 1000);
            });
            builder.setCancelable(true);
            builder.create().show();
        });
    }

    /**
     * Same flow as requestPermisionForAR, but for READ_PHONE_STATE and with the phone-specific
     * explanation strings.
     */
    public void requestPermisionForPhone(final PermissionOfPhoneListener permissionOfPhoneListener) {
        String[] permissions = {
                Manifest.permission.READ_PHONE_STATE
        };

        List<String> notGrantedPermissions = Observable.from(permissions).filter((permission) -> {
            return (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED);
        }).toList().toBlocking().single();

        if (notGrantedPermissions.size() <= 0) {
            permissionOfPhoneListener.onSucceeded();

            return;
        }

        this.canShowBootViewOnPause = false;

        String[] notGrantedPermissionsStrings = notGrantedPermissions.toArray(new String[notGrantedPermissions.size()]);

        RxPermissions rxPermissions = new RxPermissions(this);

        rxPermissions.requestEachCombined(notGrantedPermissionsStrings).subscribe((permission) -> {
            if (permission.granted) {
                this.handler.postDelayed(() -> {
                    this.canShowBootViewOnPause = true;

                    CoreLocationManager.getInstance().prepare(this);
                    CoreLocationManager.getInstance().start();

                    permissionOfPhoneListener.onSucceeded();
                }, 1000);

                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.alert_title_for_permission_of_phone));
            builder.setMessage(getString(R.string.alert_description_for_permission_of_phone));
            builder.setPositiveButton(getString(R.string.title_for_policy_of_background_location_ok), (dialog, id) -> {
                this.handler.postDelayed(() -> {
                    this.canShowBootViewOnPause = true;

                    CoreLocationManager.getInstance().prepare(this);
                    CoreLocationManager.getInstance().start();

                    permissionOfPhoneListener.onFailed();
                }, 1000);
            });
            builder.setCancelable(true);
            builder.create().show();
        });
    }

    /**
     * Result callbacks for the camera permission: exactly one of the two runs, after the request
     * is answered.
     */
    public interface PermissionOfARListener {
        void onSucceeded();
        void onFailed();
    }

    public interface PermissionOfPhoneListener {
        void onSucceeded();
        void onFailed();
    }

    /**
     * Fired when the loop-launch fragment is removed with Back.
     */
    public interface OnLoopLaunchListener {
        void onLooped();
    }

    /**
     * Fired when a preference overlay closes.
     */
    public interface OnModalCloseListener {
        void onModalClose();
    }

    public boolean isNetworkConnected() {
        return this.isNetworkConnected;
    }

    /**
     * Method called from onGranted.
     * Migrate database from old version.
     */
    private void migrateDatabaseToEncrypted() {
        // Runs only when the old database file exists. Place is copied before Geography and
        // Additional because Additional looks its place up among the copied Place rows. The file
        // is deleted afterwards, so the next call returns at the existence check.
        File oldDBFile = getDatabasePath(MainActivity.DB_NAME);
        // [memo] old DB not exists
        if (oldDBFile == null || !oldDBFile.exists()) {
            return;
        }

        SQLiteOpenHelper oldHelper = new OldSQLiteOpenHelper(getApplicationContext());
        oldDB = oldHelper.getWritableDatabase();

        this.migratePlace();
        this.migrateGeography();
        this.migrateAdditional();

        deleteDatabase(MainActivity.DB_NAME);
    }

    /**
     * Method to migrate Place assets.
     */
    private void migratePlace() {
        // All rows come back oldest id first. Each row is copied into a new ActiveAndroid Place,
        // and the whole table is written inside one transaction.
        Cursor cursor = oldDB.query("Place", null, null, null, null, null, "id ASC");

        ActiveAndroid.beginTransaction();
        try {
            // Each cursor column is matched by name, and columns with other names are ignored. An
            // SQLiteException on one column is logged and skipped, so the rest of the row is still
            // saved.
            for (boolean isNext = cursor.moveToFirst(); isNext; isNext = cursor.moveToNext()) {
                jp.minodex.guide.db.Place place = new jp.minodex.guide.db.Place();

                String[] columnNames = cursor.getColumnNames();
                for (int i = 0; i < columnNames.length; i++) {
                    try {
                        String columnName = columnNames[i];

                        if (columnName.equals("identifier")) {
                            place.identifier = cursor.getString(i);
                        }
                        if (columnName.equals("latitude")) {
                            place.latitude = cursor.getString(i);
                        }
                        if (columnName.equals("longitude")) {
                            place.longitude = cursor.getString(i);
                        }
                        if (columnName.equals("altitude")) {
                            place.altitude = cursor.getString(i);
                        }
                        if (columnName.equals("title")) {
                            place.title = cursor.getString(i);
                        }
                        if (columnName.equals("zipCode")) {
                            place.zipCode = cursor.getString(i);
                        }
                        if (columnName.equals("address")) {
                            place.address = cursor.getString(i);
                        }
                        if (columnName.equals("tel")) {
                            place.tel = cursor.getString(i);
                        }
                        if (columnName.equals("facility")) {
                            place.facility = cursor.getString(i);
                        }
                        if (columnName.equals("facilityType")) {
                            place.facilityType = cursor.getString(i);
                        }
                        if (columnName.equals("href")) {
                            place.href = cursor.getString(i);
                        }
                        if (columnName.equals("storm_level")) {
                            place.storm_level = cursor.getString(i);
                        }
                        if (columnName.equals("strom_level")) {
                            place.strom_level = cursor.getString(i);
                        }
                        if (columnName.equals("tsunami_level")) {
                            place.tsunami_level = cursor.getString(i);
                        }
                        if (columnName.equals("annotationId")) {
                            place.annotationId = cursor.getString(i);
                        }
                        if (columnName.equals("annotationImage")) {
                            place.annotationImage = cursor.getString(i);
                        }
                        if (columnName.equals("equipment")) {
                            place.equipment = cursor.getString(i);
                        }
                    } catch (SQLiteException e) {
                        Log.e(AppUtil.getTag(), "Exception occured.", e);
                    }
                }

                place.save();
            }

            // Marked successful only after every row has been saved. Any other exception skips
            // this line, so endTransaction rolls back all rows of the table.
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Method to migrate Additional assets.
     */
    private void migrateAdditional() {
        // Rows are read newest id first. The "place" column is read as an integer and matched
        // against the Id of the migrated Place rows; if no row matches, the Additional is saved
        // without a place.
        Cursor cursor = oldDB.query("Additional", null, null, null, null, null, "id DESC");

        ActiveAndroid.beginTransaction();

        try {
            for (boolean isNext = cursor.moveToFirst(); isNext; isNext = cursor.moveToNext()) {
                Additional additional = new Additional();

                String[] columnNames = cursor.getColumnNames();
                for (int i = 0; i < columnNames.length; i++) {
                    try {
                        String columnName = columnNames[i];

                        if (columnName.equals("title")) {
                            additional.title = cursor.getString(i);
                        }
                        if (columnName.equals("description")) {
                            additional.description = cursor.getString(i);
                        }
                        if (columnName.equals("place")) {
                            List<jp.minodex.guide.db.Place> places = new Select().from(jp.minodex.guide.db.Place.class).where("Id == ?", cursor.getInt(i)).limit(1).execute();

                            if (places != null) {
                                if (places.size() >= 1) {
                                    additional.place = places.get(0);
                                }
                            }
                        }
                    } catch (SQLiteException e) {
                        Log.e(AppUtil.getTag(), "Exception occured.", e);
                    }
                }

                additional.save();
            }

            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Method to migrate Geography assets.
     */
    private void migrateGeography() {
        // Only the "URL" and "result" columns are copied; each row becomes one Geography saved in
        // a single transaction.
        Cursor cursor = oldDB.query("Geography", null, null, null, null, null, "id DESC");

        ActiveAndroid.beginTransaction();

        try {
            for (boolean isNext = cursor.moveToFirst(); isNext; isNext = cursor.moveToNext()) {
                Geography geography = new Geography();

                String[] columnNames = cursor.getColumnNames();
                for (int i = 0; i < columnNames.length; i++) {
                    try {
                        String columnName = columnNames[i];

                        if (columnName.equals("URL")) {
                            geography.URL = cursor.getString(i);
                        }
                        if (columnName.equals("result")) {
                            geography.result = cursor.getString(i);
                        }
                    } catch (SQLiteException e) {
                        Log.e(AppUtil.getTag(), "Exception occured.", e);
                    }
                }

                geography.save();
            }

            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Opens the existing old file only. onCreate and onUpgrade are empty, so no schema is created
     * or changed.
     */
    private static class OldSQLiteOpenHelper extends SQLiteOpenHelper {
        public OldSQLiteOpenHelper(Context context) {
            super(context, MainActivity.DB_NAME, null, MainActivity.DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {

        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int a, int b) {

        }
    }

    /**
     * Method to present mailer choserCall
     * @param body mail body contents
     * @throws Exception Exception
     */
    public void presentGroupCodeMailerChooser(String body) throws Exception {
        String template = AppUtil.loadTextAsset("send_group_code_template.html", this);
        String safetyGroupCode = UserDefaults.getInstance().getSafetyGroupCode();

        // Nine format arguments fill the template under Locale.US. URLEncoder turns spaces into
        // "+", which is then replaced with "%20"; for example, "a b" becomes "a+b" and then
        // "a%20b".
        String finalHtml = String.format(Locale.US, template, body, "oitabousai", safetyGroupCode, URLEncoder.encode(body, "utf-8").replace("+", "%20"), AppUtil.getDefaultLanguage(), "oitabousai", safetyGroupCode, URLEncoder.encode(body, "utf-8").replace("+", "%20"), AppUtil.getDefaultLanguage());

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/html");
        intent.putExtra(Intent.EXTRA_SUBJECT, MainActivity.this.getString(R.string.safety_edit_title_for_mail_composer));
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(finalHtml));
        // Request code 1 makes onActivityResult finish the activity once the chooser returns.
        startActivityForResult(Intent.createChooser(intent, MainActivity.this.getString(R.string.safety_edit_title_for_mailer_chooser)), 1);
    }

    public void presentErrorReportMailerChooser(String subject, String body) {
        // Opens a mail composer for the error-report address. Request code 2 also finishes the
        // activity on return.
        startActivityForResult(new Intent(Intent.ACTION_SENDTO, Uri.parse( "mailto:" + AppConfig.ERROR_REPORT_MAIL)).putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, body.toString()), 2);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both mail request codes finish the activity whatever the result code; other codes only
        // reach the superclass.
        if (requestCode == 1) {
            this.finish();
        }

        if (requestCode == 2) {
            this.finish();
        }
    }

    public void setLockBackButton(boolean lockBackButton) {
        this.lockBackButton = lockBackButton;
    }

    private void disposeIntent(Intent intent) {
        if (intent != null) {
            Bundle bundle = intent.getExtras();

            // The push payload is stored only when the "push_notification_content_data" extra is a
            // JSONWrapper, and any data URI goes to the URL-scheme holder. boot shows both later.
            if (bundle != null && bundle.getSerializable("push_notification_content_data") instanceof JSONWrapper) {
                PushNotificationContent.getInstance().setData((JSONWrapper) bundle.getSerializable("push_notification_content_data"));
            }
            Uri data = intent.getData();
            if (data != null) {
                URLSchemeContent.getInstance().setData(data);
            }
        }
    }
}
