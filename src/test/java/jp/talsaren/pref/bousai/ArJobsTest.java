/*
 * Drives the AR finder, the home-location picker and the citizen-post viewer end to end through
 * AppHost, on a fresh app with a fix in Oita and a fake compass. Each test launches as a
 * registered user, opens the map from the Top tab, then steers the app only by taps, map touches
 * and compass events, running the main looper in real time between steps. The camera is never
 * granted up front: allowTheCamera answers the request the app makes, so it must follow the tap
 * that asks. Compass events are sent only after the AR container shows.
 */
package jp.talsaren.pref.bousai;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.util.List;

import jp.minodex.core.map.CoreMapView;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.guide.fragment.HomeFragment;
import jp.minodex.guide.fragment.PlaceFragment;
import jp.minodex.guide.fragment.PreferenceHomeFragment;
import jp.minodex.oita.fragment.OitaPostDetailFragment.OitaPostDetailMediaFragment;
import jp.minodex.oita.model.OitaPostArticle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The AR finder, the home location set from it, and the citizen posts on the map. Native graphics, as
 * on a phone: the AR indicators size their bitmaps by measuring their text.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArJobsTest {

    /**
     * Made afresh in setUp, so each test gets renewed singletons and its own server registration.
     */
    private AppHost host;
    /**
     * Set by openMap, or inline by the post test; null until then.
     */
    private HomeFragment map;

    @Before
    public void setUp() {
        this.host = new AppHost();
        this.host.grantLocationAndNotifications();
        // The same point is the city hall fix the expected distances below are measured from.
        this.host.locate(33.2396, 131.6093);
        // the phone's compass
        SensorManager sensors = (SensorManager) this.host.application.getSystemService(Context.SENSOR_SERVICE);
        // Without this sensor getDefaultSensor in turnTo finds no compass to send from.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
    }

    /** Launches for a registered user in Oita. */
    private MainActivity launch() throws Exception {
        // Stores the new UUID in the settings before launch, so the app starts as a returning user
        // and goes to the Top tab rather than the area picker.
        this.host.register("44201");
        return this.host.launchToTop();
    }

    /**
     * Launches too, so it can be called only once per test; the post test repeats its steps after
     * its own launch.
     */
    private void openMap() throws Exception {
        MainActivity activity = this.launch();
        this.host.runUntil(() -> !this.host.findText("避難所・ハザードマップ").isEmpty(), 20000);
        this.host.tap("避難所・ハザードマップ");
        this.host.runUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("modal_map") != null
                && activity.getSupportFragmentManager().findFragmentByTag("modal_map").getView() != null, 20000);
        this.map = (HomeFragment) activity.getSupportFragmentManager().findFragmentByTag("modal_map");
        CoreMapView mapView = this.map.getView().findViewById(R.id.map);
        // Two markers mean the first shelter search has come back and its pins are drawn.
        this.host.runUntil(() -> mapView.getMarkers().size() >= 2, 20000);
        this.host.runFor(1500);
    }

    /** The phone turns to the heading (azimuth), at the pitch (-90: held upright). */
    private void turnTo(float azimuth, float pitch) {
        SensorManager sensors = (SensorManager) this.host.application.getSystemService(Context.SENSOR_SERVICE);
        Sensor compass = sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        // Values are azimuth, pitch and roll in degrees, roll kept at 0.
        SensorEvent event = SensorEventBuilder.newBuilder().setSensor(compass).setValues(new float[] {azimuth, pitch, 0}).setTimestamp(System.nanoTime()).build();
        // Reaches only listeners registered at this moment, so the AR view must already be shown.
        shadowOf(sensors).sendSensorEventToListeners(event);
    }

    /** The system asks for the camera; the user allows it. */
    private void allowTheCamera() throws Exception {
        MainActivity activity = this.host.controller.get();
        // Lets the posted permission request be made before it is read.
        this.host.runFor(300);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.CAMERA), List.of(request.requestedPermissions));
        // Granted on the shadow before the callback, so a permission check made inside it sees the
        // camera allowed.
        this.host.grant(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
    }

    private Fragment content() {
        // Null while nothing is in the content container; callers test the type first.
        return this.host.controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the map where the point is drawn, or holds it there. */
    private void touch(CoreMapView mapView, LatLng latLng, int holdMillis) throws Exception {
        // Screen position depends on the map's current camera, so the map must have settled first.
        Point point = mapView.getMap().getProjection().toScreenLocation(latLng);
        long now = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        // A hold above zero keeps the finger down in real time, long enough to count as a long
        // press; zero gives a plain tap.
        if (holdMillis > 0) this.host.runFor(holdMillis);
        // The up event's time is taken after the hold, so the gesture's length matches the time
        // waited.
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, point.x, point.y, 0));
    }

    @Test
    public void theArFinderShowsTheWayToAShelter() throws Exception {
        this.openMap();
        CoreMapView mapView = this.map.getView().findViewById(R.id.map);
        // From the fix, this point is about 833 m south and 307 m west, a bearing near 200° and
        // about 887 m away, matching the heading and distance checked below.
        this.touch(mapView, new LatLng(33.2321, 131.6060), 0);
        this.host.runUntil(() -> !this.host.findText("詳細").isEmpty(), 5000);
        this.host.tap("詳細");
        this.host.runUntil(() -> this.content() instanceof PlaceFragment && this.content().getView() != null, 10000);

        this.content().getView().findViewById(R.id.place_ar_button).performClick();
        // The AR button asks for the camera, so the permission dialog is answered here.
        this.allowTheCamera();
        this.host.runUntil(() -> this.content() instanceof HomeFragment && this.content().getView() != null
                && this.content().getView().findViewById(R.id.ar_container).isShown(), 10000);
        // the phone held up, facing the shelter (south-south-west)
        this.turnTo(200, -90);
        TextView title = this.content().getView().findViewById(R.id.ar_information_title);
        TextView description = this.content().getView().findViewById(R.id.ar_information_description);
        // The title fills once the compass heading points at the shelter; the text needs no
        // trailing spaces to match.
        this.host.runUntil(() -> "大分市立碩田学園".contentEquals(title.getText()), 10000);
        assertEquals("標高 8.0m 距離 887m", description.getText().toString());
    }

    @Test
    public void theHomeIsSetFromTheArView() throws Exception {
        this.openMap();
        this.map.getView().findViewById(R.id.map_button_ar).performClick();
        this.allowTheCamera();
        this.host.runUntil(() -> this.map.getView().findViewById(R.id.ar_container).isShown(), 10000);

        this.map.getView().findViewById(R.id.map_button_home).performClick();
        this.host.runUntil(() -> this.modal() instanceof PreferenceHomeFragment && this.modal().getView() != null, 10000);
        CoreMapView homeMap = this.modal().getView().findViewById(R.id.map);
        this.host.runFor(1500);
        // a long press on the map 1.2 km north of the user, then save
        this.touch(homeMap, new LatLng(33.2504, 131.6093), 800);
        this.host.runUntil(() -> !this.host.findText("保存").isEmpty(), 5000);
        // Lets the save button finish appearing before it is tapped.
        this.host.runFor(1000);
        this.host.tap("保存");
        // Waiting on the stored latitude proves the save reached the settings, not just closed the
        // dialog.
        this.host.runUntil(() -> UserDefaults.getInstance().getHomeLatitude() > 33.25, 5000);
        this.host.runUntil(() -> this.map.getView().findViewById(R.id.ar_container).isShown(), 10000);
        // Azimuth 0 faces north, towards the new home.
        this.turnTo(0, -90);
        TextView title = this.map.getView().findViewById(R.id.ar_information_title);
        this.host.runUntil(() -> "自宅".contentEquals(title.getText()), 10000);
        assertFalse(this.host.findText("距離 1.2km").isEmpty());
    }

    private Fragment modal() {
        // The home picker opens under this tag, apart from the map's modal_map.
        return this.host.controller.get().getSupportFragmentManager().findFragmentByTag("modal");
    }

    @Test
    public void aCitizenPostOpensWithItsPhotoAndVideo() throws Exception {
        // Not openMap, whose launch would come before the posts could be awaited.
        this.launch();
        // the posts are fetched as the app comes to the front
        this.host.runUntil(() -> OitaPostArticle.getInstance().threadDataSource != null, 10000);
        this.host.runFor(1000);
        this.host.tap("避難所・ハザードマップ");
        MainActivity activity = this.host.controller.get();
        this.host.runUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("modal_map") != null
                && activity.getSupportFragmentManager().findFragmentByTag("modal_map").getView() != null, 20000);
        this.map = (HomeFragment) activity.getSupportFragmentManager().findFragmentByTag("modal_map");
        CoreMapView mapView = this.map.getView().findViewById(R.id.map);
        this.host.runUntil(() -> mapView.getMarkers().size() >= 2, 20000);
        this.host.runFor(1500);

        // Touches where the post's marker is drawn, bringing up its callout.
        this.touch(mapView, new LatLng(33.235, 131.616), 0);
        this.host.runUntil(() -> !this.host.findText("被害状況").isEmpty(), 5000);
        this.host.tap("被害状況");
        this.host.runUntil(() -> !this.host.findText("道路").isEmpty(), 10000);
        assertFalse(this.host.findText("被害の程度").isEmpty());

        // a tap on the post's picture opens the photo viewer with it
        Fragment media = this.content().getChildFragmentManager().getFragments().stream().filter(f -> f instanceof OitaPostDetailMediaFragment).findFirst().get();
        media.getView().performClick();
        // Taking the next started activity removes it, so the later call sees only the video
        // intent.
        Intent photo = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), photo.getComponent().getClassName());
        assertEquals("https://asset.example/oita/post/8101.png", photo.getStringExtra("url_string"));
        // setup runs the viewer's whole lifecycle so it starts loading the picture at the given
        // URL.
        PhotoViewActivity viewer = Robolectric.buildActivity(PhotoViewActivity.class, photo).setup().get();
        android.widget.ImageView picture = viewer.findViewById(R.id.photo_view);
        this.host.runUntil(() -> picture.getDrawable() != null, 10000);

        // the next page is the post's video: a tap plays it
        Fragment detail = this.content();
        // the photo shows no video mark
        assertFalse(detail.getView().findViewById(R.id.video).isShown());
        detail.getView().findViewById(R.id.button_right).performClick();
        this.host.runFor(500);
        androidx.viewpager.widget.ViewPager pager = detail.getView().findViewById(R.id.viewpager);
        // One press of the right button moves the pager from page 0 to page 1.
        assertEquals(1, pager.getCurrentItem());
        pager.getChildAt(1).performClick();
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        // The player gets its media as a JSON string whose url field names the file.
        assertEquals("https://asset.example/oita/post/8102.mp4", new org.json.JSONObject(video.getStringExtra("media_string")).getString("url"));
        // Runs the player's lifecycle to show it starts from this intent without throwing.
        Robolectric.buildActivity(VideoPlayerActivity.class, video).setup();
    }
}
