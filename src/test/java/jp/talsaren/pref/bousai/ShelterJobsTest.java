/*
 * Drives the shelter flows under Robolectric, with every wait polled through the AppHost's
 * runUntil or runFor under a time limit. Each test first calls openMap to open the map modal from
 * the Top tab. It then picks a pin with tapPin, which touches the pin's projected screen point,
 * and follows the callout's "詳細" button into a PlaceFragment through openShelter. From the detail,
 * the tests check its rows and the address row, which re-opens a HomeFragment map holding that one
 * pin. They also check the phone row, which asks for READ_PHONE_STATE before a dial intent, and
 * the route button, which ends in a RouteFragment with one polyline.
 */
package jp.talsaren.pref.bousai;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.SystemClock;
import android.util.Pair;
import android.view.MotionEvent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.List;

import jp.minodex.core.map.CoreMapView;
import jp.minodex.core.map.MarkerExtra;
import jp.minodex.guide.fragment.HomeFragment;
import jp.minodex.guide.fragment.PlaceFragment;
import jp.minodex.guide.fragment.RouteFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The shelter jobs: a shelter's detail from its pin, calling it, the route to it, and the rules of the shelter search. */
@RunWith(RobolectricTestRunner.class)
public class ShelterJobsTest {

    /**
     * Built anew in setUp before each test; the helpers and tests read the launched activity
     * through its controller.
     */
    private AppHost host;

    @Before
    public void setUp() {
        this.host = new AppHost();
        // Permissions and the user's position are set before any launch, because openMap launches
        // only after setUp has run.
        this.host.grantLocationAndNotifications();
        this.host.locate(33.2396, 131.6093);
    }

    /** Opens the map from the Top tab and waits for the shelter pins. */
    private CoreMapView openMap() throws Exception {
        // Area "44201" is registered before the launch, so the app starts with that area kept for
        // the user.
        this.host.register("44201");
        MainActivity activity = this.host.launchToTop();
        // The 20 s limit covers the Top tab's loads; the entry text appears only once they are
        // done.
        this.host.runUntil(() -> !this.host.findText("避難所・ハザードマップ").isEmpty(), 20000);
        this.host.tap("避難所・ハザードマップ");
        // The condition checks both that the fragment is there and that its view exists; the &&
        // keeps getView from running on a fragment not yet added.
        this.host.runUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("modal_map") != null
                && activity.getSupportFragmentManager().findFragmentByTag("modal_map").getView() != null, 20000);
        CoreMapView mapView = activity.getSupportFragmentManager().findFragmentByTag("modal_map").getView().findViewById(R.id.map);
        // At least two pins are awaited, since anOpenedShelterPinOpensItsDetail taps one pin lying
        // over another.
        this.host.runUntil(() -> mapView.getMarkers().size() >= 2, 20000);
        // Keeps the looper running a fixed 1.5 s after the pins arrive, so work queued behind them
        // runs before a test reads the projection.
        this.host.runFor(1500);
        return mapView;
    }

    /** Taps the map where the pin of the given title is drawn. */
    private void tapPin(CoreMapView mapView, String title) {
        // Only the first pin whose MarkerExtra title matches is tapped; a later pin with the same
        // title is never reached.
        for (Pair<Marker, MarkerExtra> pair : mapView.getMarkers()) {
            if (title.equals(pair.second.getTitle())) {
                // The pin's position is turned into screen pixels through the map's projection, so
                // the touch lands where the pin is drawn.
                Point point = mapView.getMap().getProjection().toScreenLocation(pair.first.getPosition());
                long now = SystemClock.uptimeMillis();
                // DOWN and UP share the down time and the point, 50 ms apart, so together they
                // read as a tap and not a drag.
                mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
                mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
                return;
            }
        }
        // Fails the test when no pin carries the title.
        throw new AssertionError("no pin " + title);
    }

    /** Opens the detail of the shelter from its pin's callout. */
    private PlaceFragment openShelter(CoreMapView mapView, String title) throws Exception {
        this.tapPin(mapView, title);
        // The callout's "詳細" button is only shown after the map has handled the tap.
        this.host.runUntil(() -> !this.host.findText("詳細").isEmpty(), 5000);
        this.host.tap("詳細");
        // Waits for both the PlaceFragment in android.R.id.content and its title text, so the
        // fragment returned has its rows bound.
        this.host.runUntil(() -> this.host.controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof PlaceFragment
                && !this.host.findText(title).isEmpty(), 10000);
        return (PlaceFragment) this.host.controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void aShelterPinOpensItsDetailAndShowsItOnTheMap() throws Exception {
        CoreMapView mapView = this.openMap();

        this.openShelter(mapView, "大分市立碩田学園");
        assertFalse(this.host.findText("〒870-0031 大分県大分市勢家町").isEmpty());
        assertFalse(this.host.findText("097-532-2525").isEmpty());
        assertFalse(this.host.findText("毛布").isEmpty());

        // the address row shows the shelter alone on the map
        this.host.tap("〒870-0031 大分県大分市勢家町");
        // The view is awaited as well as the fragment, because the next line calls findViewById on
        // it.
        this.host.runUntil(() -> this.host.controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof HomeFragment
                && this.host.controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content).getView() != null, 10000);
        CoreMapView placeMap = this.host.controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content).getView().findViewById(R.id.map);
        // Exactly one marker is expected: the map opened from the address shows only this shelter.
        this.host.runUntil(() -> placeMap.getMarkers().size() == 1, 10000);
        assertEquals("大分市立碩田学園", placeMap.getMarkers().get(0).second.getTitle());
    }

    @Test
    public void callingAShelterAsksForThePhoneAndOpensTheDialer() throws Exception {
        CoreMapView mapView = this.openMap();
        MainActivity activity = this.host.controller.get();
        this.openShelter(mapView, "大分市立碩田学園");

        this.host.tap("097-532-2525");
        // Lets the tap's posted work run so that the permission request has been made before it is
        // read.
        this.host.runFor(300);
        // the system asks for the phone permission; the user allows it
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The tap asks for READ_PHONE_STATE alone.
        assertEquals(List.of(Manifest.permission.READ_PHONE_STATE), List.of(request.requestedPermissions));
        // The grant is recorded before the result is delivered, so a permission check made in the
        // callback finds it granted.
        this.host.grant(Manifest.permission.READ_PHONE_STATE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // The "電話をかける" button appears only after the permission result has been handled.
        this.host.runUntil(() -> !this.host.findText("電話をかける").isEmpty(), 5000);

        this.host.tap("電話をかける");
        // The dial intent carries a tel: URI of the number exactly as shown, hyphens kept.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:097-532-2525", dial.getDataString());
    }

    @Test
    public void theRouteToAShelterIsDrawn() throws Exception {
        CoreMapView mapView = this.openMap();
        PlaceFragment place = this.openShelter(mapView, "大分市立碩田学園");

        // The route button is clicked by id and not found by text.
        place.getView().findViewById(R.id.place_route_guidance_button).performClick();
        this.host.runUntil(() -> !this.host.findText("経路を表示").isEmpty(), 5000);
        this.host.tap("経路を表示");
        this.host.runUntil(() -> this.host.controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof RouteFragment
                && this.host.controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content).getView() != null, 10000);
        CoreMapView routeMap = this.host.controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content).getView().findViewById(R.id.map);
        // The route is drawn only after the host has counted at least one request to a path
        // holding "/directions/json".
        this.host.runUntil(() -> this.host.requests("/directions/json") > 0, 10000);
        // the walking route from the user to the shelter, 0.9 km away
        this.host.runUntil(() -> !this.host.findText("大分市方面 0.9 km").isEmpty(), 10000);
        // A single polyline on the route map means one route was drawn.
        assertEquals(1, this.shapes(routeMap, "polylines"));
    }

    @Test
    public void anOpenedShelterPinOpensItsDetail() throws Exception {
        CoreMapView mapView = this.openMap();
        // the opened shelter's pin lies over the city hall's shelter pin and is drawn on top
        this.tapPin(mapView, "大分市役所本庁舎");
        // The address awaited here belongs to the top pin, which proves which of the two stacked
        // pins received the tap.
        this.host.runUntil(() -> !this.host.findText("大分県大分市荷揚町2-31").isEmpty(), 5000);
        this.host.tap("詳細");
        this.host.runUntil(() -> this.host.controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof PlaceFragment
                && !this.host.findText("大分市役所本庁舎").isEmpty(), 10000);
        // the opening information's own rows
        assertFalse(this.host.findText("097-534-6111").isEmpty());
        assertFalse(this.host.findText("500人").isEmpty());
    }

    /** The shapes of a kind ("polylines", "markers") on the stand-in map. */
    private int shapes(CoreMapView mapView, String kind) throws ReflectiveOperationException {
        // Reads GoogleMap's private field named by kind through reflection; a name the class lacks
        // throws NoSuchFieldException, and a field that is not a List throws ClassCastException.
        Field field = GoogleMap.class.getDeclaredField(kind);
        field.setAccessible(true);
        return ((List<?>) field.get(mapView.getMap())).size();
    }
}
