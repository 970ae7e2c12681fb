package jp.minodex.guide.fragment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.geojson.GeoJsonFeature;
import java.util.List;
import java.util.Locale;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.map.CoreMapView;
import jp.minodex.core.sensor.CoreMotionInterface;
import jp.minodex.java.util.wrapper.JSONWrapper;
import jp.minodex.oita.model.NetworkResourceManager;
import jp.talsaren.pref.bousai.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment implements CoreMapView.OnMapEventListener, CoreMotionInterface.CoreMotionUpdateListener, OnMapReadyCallback, GoogleMap.OnMapLoadedCallback {
    /**
     * Bound to the looper of the thread that constructs the fragment; used to bring network
     * callbacks back to that thread.
     */
    private Handler handler = new Handler();

    private CoreMapView mapView;

    /**
     * Both views start null; the show and hide helpers do nothing while zoomMessageForHazard is
     * unset.
     */
    private LinearLayout zoomMessageForHazard = null;
    private ImageButton mapHazardLegendButton = null;

    /**
     * Shows or hides the hazard overlay for the current camera zoom and tells the user which way
     * to zoom. Bounds are inclusive: active fault needs 8 to 13, other tile modes 14 to 22. At
     * zoom 7.5 in active fault mode the overlay is removed and the zoom-up message is shown. At
     * 13.5 the zoom-down message is shown instead.
     */
    private void presentHazardZoomMessageIfNeeded() {
        // null check
        if (mapView.getHazardMode() == null || mapView.getMap() == null || mapView.getMap().getProjection() == null || mapView.getMap().getCameraPosition() == null) {
            // With no hazard mode only the message is hidden; the overlay is not removed here.
            hideZoomMessageForHazard();
            return;
        }

        // no zoom threshold
        if (mapView.getHazardMode().equals(AppConfig.MAP_HAZARD_MODE_VOLCANO) || mapView.getHazardMode().equals(AppConfig.MAP_HAZARD_MODE_SEDIMENT_WARNING)) {
            hideZoomMessageForHazard();
            return;
        }

        // zoom threshold
        float zoomThresholdLower = 0.0f;
        float zoomThresholdUpper = 0.0f;
        if (mapView.getHazardMode().equals(AppConfig.MAP_HAZARD_MODE_ACTIVE_FAULT)) {
            zoomThresholdLower = 8.0f;
            zoomThresholdUpper = 13.0f;
        } else {
            zoomThresholdLower = 14.0f;
            zoomThresholdUpper = 22.0f;
        }

        // get zoom factor
        final float zoomFactor = mapView.getMap().getCameraPosition().zoom;

        // present overlay where zoom factor is within threshold
        if (zoomThresholdLower <= zoomFactor && zoomFactor <= zoomThresholdUpper) {
            hideZoomMessageForHazard();
            mapView.addHazardOverlayIfNeeded();
            return;
        }

        // remove hazard overlay and show zoom message
        mapView.removeHazardOverlay();
        if (zoomFactor < zoomThresholdLower) {
            showZoomUpMessageForHazard();
        } else {
            showZoomDownMessageForHazard();
        }
    }

    private void hideZoomMessageForHazard() {
        if (zoomMessageForHazard == null) return;

        zoomMessageForHazard.setVisibility(View.GONE);
    }

    private void showZoomUpMessageForHazard() {
        if (zoomMessageForHazard == null) return;

        final TextView zoomMessageTextView = zoomMessageForHazard.findViewById(R.id.map_zoom_message_text_for_hazard);
        zoomMessageTextView.setText(getString(R.string.map_zoom_up_message_for_hazard));

        zoomMessageForHazard.setVisibility(View.VISIBLE);
    }

    private void showZoomDownMessageForHazard() {
        if (zoomMessageForHazard == null) return;

        final TextView zoomMessageTextView = zoomMessageForHazard.findViewById(R.id.map_zoom_message_text_for_hazard);
        zoomMessageTextView.setText(getString(R.string.map_zoom_down_message_for_hazard));

        zoomMessageForHazard.setVisibility(View.VISIBLE);
    }

    /**
     * index selects the mode in order 0 to 5; any other value does nothing. index is an Integer,
     * so a null index throws NullPointerException on the first comparison.
     */
    private void presentHazardWithIndex(Integer index) {
        if (index == 0) presentHazard(14.0f, 22.0f, AppConfig.MAP_HAZARD_MODE_SEDIMENT_WARNING);
        if (index == 1) presentHazard(14.0f, 22.0f, AppConfig.MAP_HAZARD_MODE_LANDSLIDE_WARNING);
        if (index == 2) presentHazard(14.0f, 22.0f, AppConfig.MAP_HAZARD_MODE_INUNDATION);
        if (index == 3) presentHazard(14.0f, 22.0f, AppConfig.MAP_HAZARD_MODE_TSUNAMI_INUNDATION);
        if (index == 4) presentHazard(14.0f, 22.0f, AppConfig.MAP_HAZARD_MODE_VOLCANO);
        if (index == 5) presentHazard(14.0f, 22.0f, AppConfig.MAP_HAZARD_MODE_ACTIVE_FAULT);
    }

    /**
     * Toggles a hazard mode. Choosing the active mode turns it off, and choosing another switches
     * to it. The existing overlay and mesh are removed first in both cases. mapHazardLegendButton
     * must already be set here, since it is used without a null check.
     */
    private void presentHazard(float zoomThresholdLower, float zoomThresholdUpper, String hazardTarget) {
        mapView.removeHazardOverlay();
        mapView.removeSedimentWarningMesh();

        // hide legend button
        mapHazardLegendButton.setVisibility(View.GONE);

        // hazard mode null or not used same mode
        if (mapView.getHazardMode() == null || !mapView.getHazardMode().equals(hazardTarget)) {
            // show legend button
            mapHazardLegendButton.setVisibility(View.VISIBLE);
        }

        // on -> off
        if (mapView.getHazardMode() != null && mapView.getHazardMode().equals(hazardTarget)) {
            // The legend button stays hidden in this branch, because the check above shows it only
            // for a different mode.
            mapView.setHazardMode(null);
            hideActionSheet();
            return;
        }

        // off -> on
        if (hazardTarget.equals(AppConfig.MAP_HAZARD_MODE_SEDIMENT_WARNING)) {
            // on sediment warning
            setupHazardSedimentWarning(hazardTarget);

        } else {
            // on hazard tile
            setupHazardTile(zoomThresholdLower, zoomThresholdUpper, hazardTarget);
        }
    }

    /**
     * Hazard mode is set only after the mesh fetch completes, so until then getHazardMode still
     * returns the previous mode. The result is posted through handler so the view work runs on the
     * thread the fragment was created on.
     */
    private void setupHazardSedimentWarning(String hazardTarget) {
        // show indicator
        presentMapIndicator();

        // update mesh
        NetworkResourceManager.getInstance().fetchSedimentWarningMesh(() -> handler.post(() -> {
            // hide indicator
            hideMapIndicator();

            // set hazard mode
            mapView.setHazardMode(hazardTarget);

            // show mesh
            mapView.addSedimentWarningMesh();

            // hide map action
            hideActionSheet();
        }));
    }

    /**
     * Clamps the zoom into the given range before enabling the mode, keeping target, tilt and
     * bearing. With the range 14 to 22, zoom 10 jumps to 14 and zoom 22 stays. moveCamera changes
     * the view at once, without animation.
     */
    private void setupHazardTile(float zoomThresholdLower, float zoomThresholdUpper, String hazardTarget) {
        final float zoomFactor = mapView.getMap().getCameraPosition().zoom;
        final float tiltFactor = mapView.getMap().getCameraPosition().tilt;
        final float bearingFactor = mapView.getMap().getCameraPosition().bearing;
        final LatLng targetFactor = mapView.getMap().getCameraPosition().target;

        // move camera if needed
        if (zoomFactor < zoomThresholdLower) {
            final CameraUpdate newCameraPosition = CameraUpdateFactory.newCameraPosition(new CameraPosition(targetFactor, zoomThresholdLower, tiltFactor, bearingFactor));
            mapView.getMap().moveCamera(newCameraPosition);
        }
        if (zoomFactor > zoomThresholdUpper) {
            final CameraUpdate newCameraPosition = CameraUpdateFactory.newCameraPosition(new CameraPosition(targetFactor, zoomThresholdUpper, tiltFactor, bearingFactor));
            mapView.getMap().moveCamera(newCameraPosition);
        }

        // set hazard mode
        mapView.setHazardMode(hazardTarget);

        // hide map action
        hideActionSheet();
    }

    /**
     * Returns the fill color for a hazard feature as ARGB. Every entry uses alpha 0x80, about half
     * opacity over the map. Checks run in a fixed order: the type-based ones first, then A31_001,
     * then A33_001. A feature whose type matches but whose level is not listed does not stop
     * there; it falls through to the later checks.
     */
    private int getHazardFeatureColor(GeoJsonFeature feature) {
        if (feature.hasProperty("type") && feature.getProperty("type").equals("a49_storm_surge")) {
            if (feature.hasProperty("level")) {
                switch (feature.getProperty("level")) {
                    case "61":
                        return 0x80ffff00;
                    case "62":
                        return 0x80e8e208;
                    case "63":
                        return 0x80eca900;
                    case "64":
                        return 0x80ff7d2d;
                    case "65":
                        return 0x80ff0d0d;
                    case "66":
                        return 0x80ff0000;
                    case "67":
                        return 0x80e4008e;
                    case "68":
                        return 0x80bb00bb;
                }
            }
        }
        if (feature.hasProperty("name") && feature.hasProperty("type") && feature.getProperty("type").equals("oita_reservoir")) {
            return 0x8064ffff;
        }
        if (feature.hasProperty("type") && feature.getProperty("type").equals("v2_inundation_l2")) {
            if (feature.hasProperty("level")) {
                switch (feature.getProperty("level")) {
                    case "32":
                        return 0x80f7f5a9;
                    case "34":
                        return 0x80ffd8c0;
                    case "35":
                        return 0x80ffb7b7;
                    case "36":
                        return 0x80ff9191;
                    case "37":
                        return 0x80f285c9;
                    case "38":
                        return 0x80dc7adc;
                }
            }
        }
        if (feature.hasProperty("type") && feature.getProperty("type").equals("tsunami_inundation_v3")) {
            if (feature.hasProperty("level")) {
                switch (feature.getProperty("level")) {
                    case "51":
                        return 0x80ffff00;
                    case "52":
                        return 0x80e8e208;
                    case "53":
                        return 0x80eca900;
                    case "54":
                        return 0x80ff7d2d;
                    case "55":
                        return 0x80ff0d0d;
                    case "56":
                        return 0x80ff0000;
                    case "57":
                        return 0x80e4008e;
                    case "58":
                        return 0x80bb00bb;
                }
            }
        }
        // A31_001 codes come in pairs that share a color, e.g. 11 and 21 both give 0x80ffff00.
        if (feature.hasProperty("A31_001")) {
            switch (feature.getProperty("A31_001")) {
                case "11":
                    return 0x80ffff00;
                case "21":
                    return 0x80ffff00;
                case "12":
                    return 0x807fff7f;
                case "22":
                    return 0x807fff7f;
                case "13":
                    return 0x807fffff;
                case "23":
                    return 0x807fffff;
                case "14":
                    return 0x8000ffff;
                case "24":
                    return 0x8000ffff;
                case "15":
                    return 0x807f007f;
                case "27":
                    return 0x807f007f;
                case "25":
                    return 0x807f7fff;
                case "26":
                    return 0x80ff7fff;
            }
        }
        // Returns 0, fully transparent, when A33_002 is absent. This is a different result from
        // the no-match value below.
        if (feature.hasProperty("A33_001")) {
            if (!feature.hasProperty("A33_002")) {
                 return 0;
            }
            // The key is A33_001 followed directly by A33_002, e.g. 3 and 5 give "35". There is no
            // separator, so a multi-digit part yields a key not listed here.
            switch (String.format("%s%s", feature.getProperty("A33_001"), feature.getProperty("A33_002"))) {
                case "11":
                case "13":
                    return 0x80ffed4c;
                case "12":
                case "14":
                    return 0x80fb684c;
                case "21":
                    return 0x80edd86f;
                case "22":
                    return 0x80c04c63;
                case "31":
                case "33":
                case "35":
                    return 0x80ffb74c;
                case "32":
                case "34":
                case "36":
                    return 0x80ca4c95;
            }
        }

        // Marks no match. Its bit pattern 0x80000000 also reads as half-transparent black, so it
        // can only be told apart by comparing with Integer.MIN_VALUE.
        return Integer.MIN_VALUE;
    }

    /**
     * Returns RGB hex strings without alpha, mirroring the tables in getHazardFeatureColor. A
     * change to one table needs the same change in the other. There is no A33_001 branch, so
     * landslide warning features give null here.
     */
    private String getHazardFeatureColorString(GeoJsonFeature feature) {
        if (feature.hasProperty("type") && feature.getProperty("type").equals("a49_storm_surge")) {
            if (feature.hasProperty("level")) {
                switch (feature.getProperty("level")) {
                    case "61":
                        return "ffff00";
                    case "62":
                        return "e8e208";
                    case "63":
                        return "eca900";
                    case "64":
                        return "ff7d2d";
                    case "65":
                        return "ff0d0d";
                    case "66":
                        return "ff0000";
                    case "67":
                        return "e4008e";
                    case "68":
                        return "bb00bb";
                }
            }
        }
        if (feature.hasProperty("name") && feature.hasProperty("type") && feature.getProperty("type").equals("oita_reservoir")) {
            return "64ffff";
        }
        if (feature.hasProperty("type") && feature.getProperty("type").equals("v2_inundation_l2")) {
            if (feature.hasProperty("level")) {
                switch (feature.getProperty("level")) {
                    case "32":
                        return "f7f5a9";
                    case "34":
                        return "ffd8c0";
                    case "35":
                        return "ffb7b7";
                    case "36":
                        return "ff9191";
                    case "37":
                        return "f285c9";
                    case "38":
                        return "dc7adc";
                }
            }
        }
        if (feature.hasProperty("type") && feature.getProperty("type").equals("tsunami_inundation_v3")) {
            if (feature.hasProperty("level")) {
                switch (feature.getProperty("level")) {
                    case "51":
                        return "ffff00";
                    case "52":
                        return "e8e208";
                    case "53":
                        return "eca900";
                    case "54":
                        return "ff7d2d";
                    case "55":
                        return "ff0d0d";
                    case "56":
                        return "ff0000";
                    case "57":
                        return "e4008e";
                    case "58":
                        return "bb00bb";
                }
            }
        }
        if (feature.hasProperty("A31_001")) {
            switch (feature.getProperty("A31_001")) {
                case "11":
                    return "ffff00";
                case "21":
                    return "ffff00";
                case "12":
                    return "7fff7f";
                case "22":
                    return "7fff7f";
                case "13":
                    return "7fffff";
                case "23":
                    return "7fffff";
                case "14":
                    return "00ffff";
                case "24":
                    return "00ffff";
                case "15":
                    return "7f007f";
                case "27":
                    return "7f007f";
                case "25":
                    return "7f7fff";
                case "26":
                    return "ff7fff";
            }
        }

        return null;
    }

    /**
     * Returns the display title for a feature, using the same check order as the color lookups.
     * Returns null when nothing matches or when A33_002 is missing.
     */
    private String getHazardFeatureTitle(GeoJsonFeature feature) {
        if (feature.hasProperty("type") && feature.getProperty("type").equals("a49_storm_surge")) {
            if (feature.hasProperty("level")) {
                switch (feature.getProperty("level")) {
                    case "61":
                        return getString(R.string.message_hazard_pip_storm_surge_61);
                    case "62":
                        return getString(R.string.message_hazard_pip_storm_surge_62);
                    case "63":
                        return getString(R.string.message_hazard_pip_storm_surge_63);
                    case "64":
                        return getString(R.string.message_hazard_pip_storm_surge_64);
                    case "65":
                        return getString(R.string.message_hazard_pip_storm_surge_65);
                    case "66":
                        return getString(R.string.message_hazard_pip_storm_surge_66);
                    case "67":
                        return getString(R.string.message_hazard_pip_storm_surge_67);
                    case "68":
                        return getString(R.string.message_hazard_pip_storm_surge_68);
                }
            }
        }
        if (feature.hasProperty("name") && feature.hasProperty("type") && feature.getProperty("type").equals("oita_reservoir")) {
            return String.format(Locale.US, getString(R.string.template_location_analysis_reservoir), feature.getProperty("name"));
        }
        if (feature.hasProperty("type") && feature.getProperty("type").equals("v2_inundation_l2")) {
            if (feature.hasProperty("level")) {
                switch (feature.getProperty("level")) {
                    case "32":
                        return getString(R.string.message_hazard_pip_inundation_l2_32);
                    case "34":
                        return getString(R.string.message_hazard_pip_inundation_l2_34);
                    case "35":
                        return getString(R.string.message_hazard_pip_inundation_l2_35);
                    case "36":
                        return getString(R.string.message_hazard_pip_inundation_l2_36);
                    case "37":
                        return getString(R.string.message_hazard_pip_inundation_l2_37);
                    case "38":
                        return getString(R.string.message_hazard_pip_inundation_l2_38);
                }
            }
        }
        if (feature.hasProperty("type") && feature.getProperty("type").equals("tsunami_inundation_v3")) {
            if (feature.hasProperty("level")) {
                switch (feature.getProperty("level")) {
                    case "51":
                        return getString(R.string.message_hazard_pip_tsunami_v3_51);
                    case "52":
                        return getString(R.string.message_hazard_pip_tsunami_v3_52);
                    case "53":
                        return getString(R.string.message_hazard_pip_tsunami_v3_53);
                    case "54":
                        return getString(R.string.message_hazard_pip_tsunami_v3_54);
                    case "55":
                        return getString(R.string.message_hazard_pip_tsunami_v3_55);
                    case "56":
                        return getString(R.string.message_hazard_pip_tsunami_v3_56);
                    case "57":
                        return getString(R.string.message_hazard_pip_tsunami_v3_57);
                    case "58":
                        return getString(R.string.message_hazard_pip_tsunami_v3_58);
                }
            }
        }
        if (feature.hasProperty("A31_001")) {
            switch (feature.getProperty("A31_001")) {
                case "11":
                    return getString(R.string.message_hazard_inundation_11);
                case "12":
                    return getString(R.string.message_hazard_inundation_12);
                case "13":
                    return getString(R.string.message_hazard_inundation_13);
                case "14":
                    return getString(R.string.message_hazard_inundation_14);
                case "15":
                    return getString(R.string.message_hazard_inundation_15);
                case "21":
                    return getString(R.string.message_hazard_inundation_21);
                case "22":
                    return getString(R.string.message_hazard_inundation_22);
                case "23":
                    return getString(R.string.message_hazard_inundation_23);
                case "24":
                    return getString(R.string.message_hazard_inundation_24);
                case "25":
                    return getString(R.string.message_hazard_inundation_25);
                case "26":
                    return getString(R.string.message_hazard_inundation_26);
                case "27":
                    return getString(R.string.message_hazard_inundation_27);
            }
        }
        if (feature.hasProperty("A33_001")) {
            if (!feature.hasProperty("A33_002")) {
                return null;
            }
            // Pairs share titles just as they share colors. 11 and 13 use the _11 text, 12 and 14
            // use _12, 31, 33 and 35 use _31, and 32, 34 and 36 use _32.
            switch (String.format("%s%s", feature.getProperty("A33_001"), feature.getProperty("A33_002"))) {
                case "11":
                    return getString(R.string.message_hazard_landslide_warning_11);
                case "13":
                    return getString(R.string.message_hazard_landslide_warning_11);
                case "12":
                    return getString(R.string.message_hazard_landslide_warning_12);
                case "14":
                    return getString(R.string.message_hazard_landslide_warning_12);
                case "21":
                    return getString(R.string.message_hazard_landslide_warning_21);
                case "22":
                    return getString(R.string.message_hazard_landslide_warning_22);
                case "31":
                    return getString(R.string.message_hazard_landslide_warning_31);
                case "33":
                    return getString(R.string.message_hazard_landslide_warning_31);
                case "35":
                    return getString(R.string.message_hazard_landslide_warning_31);
                case "32":
                    return getString(R.string.message_hazard_landslide_warning_32);
                case "34":
                    return getString(R.string.message_hazard_landslide_warning_32);
                case "36":
                    return getString(R.string.message_hazard_landslide_warning_32);
            }
        }

        return null;
    }

    /**
     * Maps a feature to a category string, checking in the same order as the color and title
     * lookups. A feature with a known type is classified by type before the A31_001 or A33_001
     * keys are consulted.
     */
    private String getHazardFeatureType(GeoJsonFeature feature) {
        // storm surge
        if (feature.hasProperty("type") && feature.getProperty("type").equals("a49_storm_surge")) {
            return "a49_storm_surge";
        }

        // reservoir
        if (feature.hasProperty("name") && feature.hasProperty("type") && feature.getProperty("type").equals("oita_reservoir")) {
            // Reached only when name is also present; a reservoir feature without a name falls
            // through to the later checks.
            return "oita_reservoir";
        }

        // v2_inundation_l2
        if (feature.hasProperty("type") && feature.getProperty("type").equals("v2_inundation_l2")) {
            return "v2_inundation_l2";
        }

        // feature for tsunami_inundation_v3
        if (feature.hasProperty("type") && feature.getProperty("type").equals("tsunami_inundation_v3")) {
            return "tsunami_inundation_v3";
        }

        // feature for a31_inundation
        if (feature.hasProperty("A31_001")) {
            return "inundation";
        }

        // feature for a33_landslide_warning
        if (feature.hasProperty("A33_001")) {
            // A33_001 values other than 1, 2 or 3 give null, as does a feature with none of the
            // known keys.
            if (feature.getProperty("A33_001").equals("3")) {
                return "landslide_warning_landslide";
            } else {
                switch (feature.getProperty("A33_001")) {
                    case "1":
                        return "landslide_warning_steep_terrain";
                    case "2":
                        return "landslide_warning_sediment";
                }
                return null;
            }
        }

        return null;
    }

    /**
     * These wrappers select A33_001 value 1 or 2, the same codes getHazardFeatureType maps to
     * steep terrain and sediment.
     */
    private int getHazardMaxRankIndexForSteepTerrain(List<GeoJsonFeature> features) {
        return getHazardMaxRankIndexForLandslideWarningWithValidateNumber(features, 1);
    }

    private int getHazardMaxRankIndexForSediment(List<GeoJsonFeature> features) {
        return getHazardMaxRankIndexForLandslideWarningWithValidateNumber(features, 2);
    }

    /**
     * Returns the position of the first feature whose type is landslide_warning and whose A33_001
     * is "3", or -1. The position counts every feature in the list, matching or not.
     */
    private int getHazardMaxRankIndexForLandslide(List<GeoJsonFeature> features) {
        int index = 0;
        // first landslide_warning feature with A33_001 == 3
        for (final GeoJsonFeature feature : features) {
            if (
                    (feature.hasProperty("A33_001"))
                            && (feature.getProperty("A33_001").equals("3"))
                            && (feature.hasProperty("type"))
                            && (feature.getProperty("type").equals("landslide_warning"))
            ) {
                // The string was already checked to equal "3", so parsing cannot fail and
                // valNumber is always 3 here.
                final int valNumber = Integer.valueOf(feature.getProperty("A33_001"));
                if (valNumber == 3) {
                    return index;
                }
            }
            index++;
        }
        // invalid index / not found
        return -1;
    }

    /**
     * Finds the position in features of the landslide_warning feature to show. It takes the first
     * feature whose A33_002 is 2; failing that, the last one with the highest A33_002. Features
     * lacking A33_001, A33_002 or type are skipped. Returns -1 when no feature qualifies.
     */
    private static int getRiskInfoViewHazardDataSourceOfLandSlideWarningIndexForMaxRank(JSONWrapper anInfoObj) {
        int maxIndex = -1;
        // Starting at 0 lets a rank of 0 be picked, but a negative rank never is. With no
        // qualifying feature the result stays -1.
        int maxRank = 0;
        int index = 0;

        final JSONWrapper featuresArray = anInfoObj.getArray("features", new JSONArray());
        for (final JSONWrapper featureObj : featuresArray) {
            // get property
            final JSONWrapper propertyObj = featureObj.getObject("properties", new JSONObject());

            // null check
            if (
                    (propertyObj.getInt("A33_001", null) == null) ||
                            (propertyObj.getInt("A33_002", null) == null) ||
                            (propertyObj.getStr("type", null) == null)
            ) {
                // Every skip still advances index, so the result stays a position in the features
                // array. The caller looks the feature up again by that position.
                index++;
                continue;
            }

            // only landslide_warning
            if (!propertyObj.getStr("type", null).equals("landslide_warning")) {
                index++;
                continue;
            }

            // The null check above guarantees A33_002 is present, so this unboxing cannot throw.
            final int rank = propertyObj.getInt("A33_002", null);

            // return rank 2
            if (rank == 2) {
                return index;
            }

            // keep the last feature with the highest rank so far
            if (maxRank <= rank) {
                maxRank = rank;
                maxIndex = index;
            }

            index++;
        }
        return maxIndex;
    }

    /**
     * Builds the landslide warning section from the feature chosen by rank. Returns null when no
     * feature qualifies or when building the section throws JSONException.
     */
    private static JSONWrapper getRiskInfoViewHazardDataSourceOfLandSlideWarning(JSONWrapper infoObj, JSONWrapper locationObj) {
        final int maxRankIndex = getRiskInfoViewHazardDataSourceOfLandSlideWarningIndexForMaxRank(infoObj);
        // not found maxRankIndex
        if (maxRankIndex == -1) {
            return null;
        }

        final JSONWrapper featuresArray = infoObj.getArray("features", new JSONArray());
        // maxRankIndex counts every feature in this same array, matching the ranking pass, so it
        // lines up with it.
        final JSONWrapper featureObj = featuresArray.getObjectAt(maxRankIndex, new JSONObject());
        final JSONWrapper propertyObj = featureObj.getObject("properties", new JSONObject());

        // each section
        try {
            return getRiskInfoViewHazardDataSourceSection(propertyObj, "landslide_warning", locationObj);
        } catch (JSONException e) {
            // error
            Log.e(AppUtil.getTag(), "getRiskInfoViewHazardDataSourceOfLandSlideWarning: ", e);
            return null;
        }
    }
}
