package jp.talsaren.pref.bousai;

import android.graphics.Point;
import android.os.SystemClock;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import com.activeandroid.query.Select;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.map.CoreMapView;
import jp.minodex.core.map.MarkerExtra;
import jp.minodex.guide.fragment.BrowserFragment;
import jp.minodex.guide.fragment.CommonsDetailFragment;
import jp.minodex.guide.fragment.HomeFragment;
import jp.minodex.kihoku.fragment.KihokuWebBrowserFragment;
import jp.minodex.oita.model.NetworkResourceManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The map jobs: the shelter and hazard map from the Top tab and what its buttons do. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {

    private AppHost host;
    private HomeFragment map;
    private CoreMapView mapView;

    @Before
    public void setUp() {
        this.host = new AppHost();
        this.host.grantLocationAndNotifications();
    }

    /** A user in Oita (registered there) at the given place opens the map from the Top tab and waits for its first search. */
    private void openMapAt(double latitude, double longitude) throws Exception {
        this.host.locate(latitude, longitude);
        this.host.register("44201");
        MainActivity activity = this.host.launchToTop();
        // the Top tab has read its timeline, which tells the map which hazard to open on
        this.host.runUntil(() -> !this.host.findText("避難所・ハザードマップ").isEmpty()
                && NetworkResourceManager.getInstance().analizedTimelineDataSource != null, 20000);
        this.openMap(activity);
        this.host.runUntil(() -> this.host.requests("/shelter/index/") > 0 && this.host.requests("/label/") > 0, 20000);
        this.host.runFor(1500);
    }

    /** The user taps the map button of the Top tab and the map comes up. */
    private void openMap(MainActivity activity) throws InterruptedException {
        this.host.tap("避難所・ハザードマップ");
        this.host.runUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("modal_map") != null
                && activity.getSupportFragmentManager().findFragmentByTag("modal_map").getView() != null, 20000);
        this.map = (HomeFragment) activity.getSupportFragmentManager().findFragmentByTag("modal_map");
        this.mapView = this.map.getView().findViewById(R.id.map);
    }

    private void click(int id) {
        this.map.getView().findViewById(id).performClick();
    }

    /** The titles of the shelter pins. */
    private List<String> pins() {
        List<String> titles = new ArrayList<>();
        for (Pair<Marker, MarkerExtra> pair : this.mapView.getMarkers()) {
            titles.add(pair.second.getTitle());
        }
        return titles;
    }

    /** Every marker on the map: shelter pins and the layers' own. */
    @SuppressWarnings("unchecked")
    private List<Marker> allMarkers() throws ReflectiveOperationException {
        Field markers = GoogleMap.class.getDeclaredField("markers");
        markers.setAccessible(true);
        return new ArrayList<>((List<Marker>) markers.get(this.mapView.getMap()));
    }

    /** Taps the map where the point is drawn. */
    private void tapMap(LatLng latLng) {
        Point point = this.mapView.getMap().getProjection().toScreenLocation(latLng);
        long now = SystemClock.uptimeMillis();
        this.mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        this.mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
    }

    private Fragment modal() {
        return this.host.controller.get().getSupportFragmentManager().findFragmentByTag("modal");
    }

    @Test
    public void theMapShowsTheSheltersNearTheUser() throws Exception {
        this.openMapAt(33.2396, 131.6093);

        // within the 1 km radius, nearest first; the tsunami building 1.4 km off is left out
        assertEquals(List.of("大分市役所本庁舎", "大分市立碩田学園"), this.pins());
        assertEquals("標高：5.2m", this.mapView.getMarkers().get(0).second.getSnippet());
        // no warning here: no hazard layer is preset
        assertEquals(null, this.mapView.getHazardMode());
        // the opened city hall gets its own pin beside the shelter pin
        LatLng cityHall = new LatLng(33.2396, 131.6093);
        assertEquals(2, this.allMarkers().stream().filter(marker -> marker.getPosition().equals(cityHall)).count());
        // the shelters are kept in the app's database for use offline
        List<String> kept = new ArrayList<>();
        for (jp.minodex.guide.db.Place place : new Select().from(jp.minodex.guide.db.Place.class).<jp.minodex.guide.db.Place>execute()) {
            kept.add(place.title);
        }
        assertTrue(kept.containsAll(List.of("大分市役所本庁舎", "大分市立碩田学園")));
        // the labels of the area's alert and weather stand on the map
        assertEquals(View.VISIBLE, this.map.getView().findViewById(R.id.map_button_l_alert).getVisibility());
        // offline, a map opened again shows the kept shelters; the school's kept note quotes its gate
        MainActivity activity = this.host.controller.get();
        long searches = this.host.requests("/shelter/index/");
        this.host.setOnline(false);
        activity.onBackPressed();
        this.host.runUntil(() -> !this.host.findText("避難所・ハザードマップ").isEmpty(), 5000);
        this.openMap(activity);
        assertEquals(List.of("大分市役所本庁舎", "大分市立碩田学園"), this.pins());
        // the map searches as well; its answer is awaited before the test ends
        this.host.runUntil(() -> this.host.requests("/shelter/index/") > searches, 20000);
        this.host.runFor(1500);
    }

    @Test
    public void theWeatherLabelOpensItsDetail() throws Exception {
        this.openMapAt(33.2396, 131.6093);

        this.click(R.id.map_button_weather);
        this.host.runUntil(() -> !this.host.findText("別府市に大雨警報が発表されました。").isEmpty(), 20000);
        assertTrue(this.host.controller.get().getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof CommonsDetailFragment));
    }

    @Test
    public void theBaseMapSwitchesToAerialPhotos() throws Exception {
        this.openMapAt(33.2396, 131.6093);
        String before = this.mapView.getTileMode();

        this.click(R.id.map_button_tile);
        this.host.runUntil(() -> !this.host.findText("航空写真").isEmpty(), 5000);
        this.host.tap("航空写真");
        this.host.runFor(500);
        assertNotEquals(before, this.mapView.getTileMode());
    }

    @Test
    public void theBaseMapTurnsToGsiTilesWhileOffline() throws Exception {
        this.openMapAt(33.2396, 131.6093);

        this.host.setOnline(false);
        this.host.runUntil(() -> AppConfig.MAP_TILE_MODE_GSI_STD.equals(this.mapView.getTileMode()), 5000);

        this.host.setOnline(true);
        this.host.runUntil(() -> AppConfig.MAP_TILE_MODE_GOOGLE_NORMAL.equals(this.mapView.getTileMode()), 5000);
    }

    @Test
    public void aFilterHidesItsShelters() throws Exception {
        this.openMapAt(33.2396, 131.6093);

        this.click(R.id.map_button_filter);
        this.host.runUntil(() -> !this.host.findText("指定避難所").isEmpty(), 5000);
        this.host.tap("指定避難所");
        this.host.runFor(1000);
        // both shelters near the user are designated shelters (filter key ShelterPin)
        assertEquals(List.of(), this.pins());
    }

    @Test
    public void aHazardLayerShowsWithItsLegend() throws Exception {
        this.openMapAt(33.2396, 131.6093);

        this.click(R.id.map_button_hazard);
        this.host.runUntil(() -> !this.host.findText("洪水浸水想定区域(計画規模)").isEmpty(), 5000);
        this.host.tap("洪水浸水想定区域(計画規模)");
        this.host.runFor(1000);
        assertTrue(this.mapView.getHazardMode() != null);
        View legend = this.map.getView().findViewById(R.id.map_button_legend);
        assertEquals(View.VISIBLE, legend.getVisibility());

        legend.performClick();
        this.host.runUntil(() -> this.modal() instanceof BrowserFragment, 10000);
        android.webkit.WebView page = this.findWebView(this.modal().getView());
        this.host.runUntil(() -> org.robolectric.Shadows.shadowOf(page).getLastLoadedUrl() != null, 10000);
        assertTrue(org.robolectric.Shadows.shadowOf(page).getLastLoadedUrl().endsWith("/about_hazard.html"));
    }

    @Test
    public void theInformationSheetTellsOfTheUsersPlace() throws Exception {
        this.openMapAt(33.2396, 131.6093);

        this.click(R.id.map_button_information);
        this.host.runUntil(() -> !this.host.findText("大分県大分市").isEmpty() && !this.host.findText("浸水深 3.0m以上5.0m未満").isEmpty(), 20000);
        assertFalse(this.host.findText("現在地の情報").isEmpty());
        assertFalse(this.host.findText("約10.6m").isEmpty());
        assertFalse(this.host.findText("半径1km以内の避難所 3件").isEmpty());
    }

    @Test
    public void theCameraLayerOpensACamerasPage() throws Exception {
        this.openMapAt(33.2396, 131.6093);
        int before = this.allMarkers().size();

        this.click(R.id.map_button_camera);
        this.host.runUntil(() -> this.allMarkersOrEmpty().size() > before, 10000);
        this.host.runFor(1000);
        this.tapMap(new LatLng(33.2400, 131.6000));
        this.host.runUntil(() -> !this.host.findText("大分市府内町[大分川 府内大橋]").isEmpty(), 10000);
        this.host.tap("大分市府内町[大分川 府内大橋]");
        this.host.runUntil(() -> this.modal() instanceof KihokuWebBrowserFragment && this.modal().getView() != null, 10000);
        android.webkit.WebView page = this.findWebView(this.modal().getView());
        // the camera's page shows its latest picture
        assertTrue(org.robolectric.Shadows.shadowOf(page).getLastLoadDataWithBaseURL().data.contains("https://api-cdn.example/oita/camera/11.png"));
    }

    private android.webkit.WebView findWebView(View view) {
        if (view instanceof android.webkit.WebView) return (android.webkit.WebView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.webkit.WebView found = this.findWebView(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private List<Marker> allMarkersOrEmpty() {
        try {
            return this.allMarkers();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void searchingAgainFromTheMapCentre() throws Exception {
        this.openMapAt(33.2396, 131.6093);

        // the user drags the harbour to the middle of the map
        Point from = this.mapView.getMap().getProjection().toScreenLocation(new LatLng(33.2450, 131.6200));
        float toX = this.mapView.getWidth() / 2f;
        float toY = this.mapView.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        this.mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from.x, from.y, 0));
        for (int step = 1; step <= 4; step++) {
            this.mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 20, MotionEvent.ACTION_MOVE, from.x + (toX - from.x) * step / 4, from.y + (toY - from.y) * step / 4, 0));
        }
        this.mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, toY, 0));
        this.host.runFor(500);
        this.host.tap("再検索");
        this.host.runUntil(() -> !this.host.findText("地図の中心から再検索").isEmpty(), 5000);
        this.host.tap("地図の中心から再検索");
        // the search runs again around the map's centre, where the server has only a yellow (tsunami) place
        this.host.runUntil(() -> this.host.requests("/shelter/index/lat/33.24") == 1 && this.host.requests("/rgeo/33.24") > 0, 10000);
        this.host.runUntil(() -> this.pins().isEmpty(), 10000);
    }

    @Test
    public void theHazardRanksFollowThePlace() throws Exception {
        // in Beppu, inside a landslide warning area and outside every inundation area
        this.openMapAt(33.2846, 131.4950);

        this.click(R.id.map_button_information);
        this.host.runUntil(() -> !this.host.findText("大分県別府市").isEmpty() && !this.host.findText("土砂災害警戒区域").isEmpty(), 20000);
        assertFalse(this.host.findText("急傾斜地の崩壊 特別警戒区域").isEmpty());
        assertTrue(this.host.texts().stream().noneMatch(text -> text.startsWith("浸水深")));
        // a section with nothing to say stays hidden
        assertFalse(this.host.controller.get().findViewById(R.id.hazard_inundation_section_title).isShown());
    }

    @Test
    public void anAreaWithNoSheltersCentresOnTheUser() throws Exception {
        // in Sapporo, where the server's data has no shelter
        this.openMapAt(43.0621, 141.3544);

        assertEquals(List.of(), this.pins());
        assertEquals(new LatLng(43.0621, 141.3544), this.mapView.getCenterLatLng());
    }

    @Test
    public void theAedFilterShowsAedsWithTheirDistance() throws Exception {
        this.openMapAt(33.2396, 131.6093);

        this.click(R.id.map_button_filter);
        this.host.runUntil(() -> !this.host.findText("AED").isEmpty(), 5000);
        this.host.tap("AED");
        this.host.runFor(1000);
        // the AED (filter key ShelterPinAed) joins the pins in the server's order, nearest first,
        // captioned with its distance from the user rather than its elevation
        assertEquals(List.of("大分市役所本庁舎", "大分駅AED", "大分市立碩田学園"), this.pins());
        assertEquals("距離：416m", this.mapView.getMarkers().get(1).second.getSnippet());
    }

    @Test
    public void theMapOpensOnTheSedimentWarningWhereItIsIssued() throws Exception {
        // inside mesh 49310662, where the server's sediment warning mesh has level 2
        this.openMapAt(32.7208, 131.7812);

        // the warning mesh is fetched after the first search: a loaded machine may take longer
        this.host.runUntil(() -> "sediment_warning".equals(this.mapView.getHazardMode()), 10000);
        assertEquals(View.VISIBLE, this.map.getView().findViewById(R.id.map_button_legend).getVisibility());
    }
}
