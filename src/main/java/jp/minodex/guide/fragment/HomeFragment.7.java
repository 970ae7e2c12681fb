package jp.minodex.guide.fragment;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import com.cocoahero.android.geojson.FeatureCollection;
import com.cocoahero.android.geojson.GeoJSON;
import com.cocoahero.android.geojson.GeoJSONObject;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.maps.android.geojson.GeoJsonFeature;
import com.google.maps.android.geojson.GeoJsonLayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Scanner;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.MainApplication;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.json.commons.Commons;
import jp.minodex.core.json.commons.LabelResponse;
import jp.minodex.core.json.google.component.Elevation;
import jp.minodex.core.json.google.response.ElevationResponse;
import jp.minodex.core.json.gsi.GSIElevationResponse;
import jp.minodex.core.json.minodex.PlaceResponse;
import jp.minodex.core.map.CoreMapView;
import jp.minodex.core.net.HttpClient;
import jp.minodex.core.net.ReverseGeocoder;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.core.sensor.CoreMotionInterface;
import jp.minodex.core.view.ActivityIndicatorView;
import jp.minodex.guide.log.LogData;
import jp.minodex.guide.log.Logger;
import jp.minodex.java.util.Util;
import jp.minodex.java.util.wrapper.JSONWrapper;
import jp.minodex.oita.model.NetworkResourceManager;
import jp.talsaren.pref.bousai.R;
import org.json.JSONException;

public class HomeFragment extends Fragment implements CoreMapView.OnMapEventListener, CoreMotionInterface.CoreMotionUpdateListener, OnMapReadyCallback, GoogleMap.OnMapLoadedCallback {
    private LinearLayout alert;
    private String locationInformationTitle;
    private LinearLayout actionSheet;

    private View view;

    // Shows the action sheet for the given location and fills in places, elevation,
    // reverse geocoding, commons, hazards and sediment warnings from a background thread.
    private void presentInformation(Location location) {

        // Any open alert is hidden before the sheet is shown, so the two are never on screen
        // together.
        if (alert != null) {
            hideAlert();
        }

        // The sheet is inflated with no parent and is attached to android.R.id.content only at the
        // end of this method. Each call replaces the actionSheet field with a new view.
        actionSheet = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.map_information, null);

        // A tap anywhere on the sheet closes it, not only the close button.
        actionSheet.setOnClickListener(
                view -> hideActionSheet()
        );

        ImageButton closeButton = actionSheet.findViewById(R.id.close_button);
        closeButton.setOnClickListener(view -> hideActionSheet());

        TextView title = actionSheet.findViewById(R.id.title);
        title.setText(locationInformationTitle);

        ActivityIndicatorView indicatorView = actionSheet.findViewById(R.id.activity_indicator_view);

        LinearLayout locationNameRow = actionSheet.findViewById(R.id.location_name_row);
        LinearLayout latlngRow = actionSheet.findViewById(R.id.latlng_row);
        LinearLayout elevationRow = actionSheet.findViewById(R.id.elevation_row);

        LinearLayout commonsSectionTitle = actionSheet.findViewById(R.id.commons_section_title);
        LinearLayout jmxRow = actionSheet.findViewById(R.id.jmx_row);
        LinearLayout lAlertRow = actionSheet.findViewById(R.id.l_alert_row);

        LinearLayout hazardLandslideWarningSectionTitle = actionSheet.findViewById(R.id.hazard_landslide_warning_section_title);
        LinearLayout hazardLandslideWarningSteepTerrainRow = actionSheet.findViewById(R.id.hazard_landslide_warning_steep_terrain_row);
        LinearLayout hazardLandslideWarningSedimentRow = actionSheet.findViewById(R.id.hazard_landslide_warning_sediment_row);
        LinearLayout hazardLandslideWarningLandslideRow = actionSheet.findViewById(R.id.hazard_landslide_warning_landslide_row);

        LinearLayout hazardInundationSectionTitle = actionSheet.findViewById(R.id.hazard_inundation_section_title);
        LinearLayout hazardInundationRow = actionSheet.findViewById(R.id.hazard_inundation_row);

        LinearLayout hazardInundationL2SectionTitle = actionSheet.findViewById(R.id.hazard_inundation_l2_section_title);
        LinearLayout hazardInundationL2Row = actionSheet.findViewById(R.id.hazard_inundation_l2_row);

        LinearLayout hazardTsunamiSectionTitle = actionSheet.findViewById(R.id.hazard_tsunami_section_title);
        LinearLayout hazardTsunamiRow = actionSheet.findViewById(R.id.hazard_tsunami_row);

        LinearLayout hazardStormSurgeSectionTitle = actionSheet.findViewById(R.id.hazard_storm_surge_section_title);
        LinearLayout hazardStormSurgeRow = actionSheet.findViewById(R.id.hazard_storm_surge_row);

        LinearLayout hazardReservoirSectionTitle = actionSheet.findViewById(R.id.hazard_reservoir_section_title);
        LinearLayout hazardReservoirRow = actionSheet.findViewById(R.id.hazard_reservoir_row);

        LinearLayout hazardSedimentWarningSectionTitle = actionSheet.findViewById(R.id.hazard_sediment_warning_section_title);
        LinearLayout hazardSedimentWarningRow = actionSheet.findViewById(R.id.hazard_sediment_warning_row);

        TextView placeSummaryTextView = actionSheet.findViewById(R.id.place_summary_view);

        indicatorView.start();

        // All fetch state, including isGoogle, lives in this runnable. Each sheet starts with
        // every flag clear and with GSI chosen for elevation. Views are captured from this sheet
        // only, and the background code reaches them only through handler posts.
        Thread thread = new Thread(new Runnable() {
            private final int TIMEOUT_MILISEC = 5000;
            private boolean isGoogle = false;
            private boolean isFetchingPlace = false;
            private boolean isFetchingElevation = false;
            private boolean isFetchingCommons = false;
            private boolean isFetchingHazard = false;
            private boolean isFetchingSedimentWarningMesh = false;

            @Override
            public void run() {

                // All flags are raised before any fetch starts. Otherwise a fetch that finishes
                // early could call hideIndicator while the others are still running.
                isFetchingPlace = true;
                isFetchingElevation = true;
                isFetchingCommons = true;
                isFetchingHazard = true;
                isFetchingSedimentWarningMesh = true;

                // These fetches run one after another on this background thread. Each blocking
                // HTTP call delays the ones after it.
                fetchPlace(UserDefaults.getInstance().getRadius());
                fetchElevation();
                fetchReverseGeoCording();
                fetchHazard();
                fetchSedimentWarningMesh();
                // The lat/lng row needs no network. It is posted only after the blocking place,
                // elevation and hazard requests in run have returned or failed.
                activateVisiblityForLatLng();
            }

            private void fetchFailure(Exception exception) {

                // Callers clear their own isFetching flag before calling this. That order lets
                // hideIndicator see the finished fetch; reversing it would leave the indicator
                // running.
                hideIndicator();

                LogData data = new LogData();
                data.prettyFunction = AppUtil.getTag();

                // A null exception is logged with fixed placeholder text instead of a message.
                if (exception != null) {
                    data.message = "Error occured. See exception message in \"response\". ";
                    data.response = exception.getMessage();
                } else {
                    data.message = "Unknown error occured.";
                    data.response = "No exception message.";
                }

                Logger.getInstance().send(getActivity(), data);
            }

            public void fetchPlace(double radius) {
                try {

                    String urlString = URLStringFactory.URLStringForPlaces(location, radius, "6", true);

                    // A null URL counts as a failed fetch, so the place flag is still cleared.
                    if (urlString == null) {
                        isFetchingPlace = false;
                        fetchFailure(new Exception("URLString is null."));
                        return;
                    }

                    Log.e(AppUtil.getTag(), urlString);

                    String response = HttpClient.getString(urlString);

                    fetchPlaceSuccess(response, radius);

                } catch(Exception exception) {
                    isFetchingPlace = false;
                    fetchFailure(exception);
                }
            }

            private void fetchElevation() {

                Location locationToGetElevation = location;

                fetchElevation(locationToGetElevation);
            }

            private void fetchElevation(Location location) {

                String urlString = URLStringFactory.URLStringForElevation(location, isGoogle, getActivity());

                if (urlString == null) {
                    isFetchingElevation = false;
                    fetchFailure(new Exception("URLString is null."));
                    return;
                }

                Log.e(AppUtil.getTag(), urlString);

                String response;

                // The response is parsed here, inside the try, so a malformed GSI body falls back
                // to Google instead of reaching fetchElevationSuccess. fetchElevationSuccess
                // parses the same body again with the format chosen by isGoogle.
                try {

                    // Only the elevation request passes an explicit 5000 ms timeout. The other
                    // requests use HttpClient's defaults.
                    response = HttpClient.getString(urlString, TIMEOUT_MILISEC, false);

                    if (isGoogle) {
                        Gson gson;
                        gson = new Gson();
                        ElevationResponse elevationResponse = gson.fromJson(response, ElevationResponse.class);

                        // An empty Google result list counts as a failure, so the row is never
                        // filled from a missing element.
                        if (elevationResponse.getResults().size() <= 0) {
                            isFetchingElevation = false;
                            fetchFailure(new Exception("Invalid elevation response."));
                            return;
                        }

                        Double elevation = ((Elevation)elevationResponse.getResults().toArray()[0]).getElevation();
                    } else {
                        GSIElevationResponse elevationResponse;
                        Gson gson = new Gson();
                        elevationResponse = gson.fromJson(response, GSIElevationResponse.class);
                        Double elevation = elevationResponse.getElevation();
                    }
                } catch(Exception exception) {
                    if (isGoogle) {
                        isFetchingElevation = false;
                        fetchFailure(exception);
                    } else {
                        // The first attempt uses the GSI elevation service. Any exception,
                        // including a parse failure, switches this runnable to the Google service
                        // and retries once. A failure while isGoogle is already true ends the
                        // fetch, so there are at most two attempts per sheet.
                        isGoogle = true;
                        fetchElevation();
                    }
                    return;
                }

                fetchElevationSuccess(response);
            }

            private void fetchReverseGeoCording() {

                ReverseGeocoder.getInstance().doReverseGeocode(location, false, new ReverseGeocoder.ReverseGeocoderCallback() {
                    @Override
                    public void reverseGeocodingSuccess(String prefecture, String city) {
                        // An empty sublocality is passed rather than null, so the row uses the
                        // template with sublocality, with an empty third value.
                        activateVisiblityForLocationNameRow(prefecture, city, "");
                        // fetchCommons blocks on HTTP, so it runs on its own thread and not inside
                        // the geocoder callback. The commons flag is cleared either on that thread
                        // or by the failure callback.
                        Thread thread = new Thread(() -> fetchCommons(prefecture, city));
                        thread.start();
                    }

                    @Override
                    public void reverseGeocodingFailure(Exception exception) {
                        isFetchingCommons = false;
                        fetchFailure(exception);
                    }
                });
            }

            private void fetchCommons(String prefecture, String city) {
                try {

                    String urlString = URLStringFactory.URLStringForCommonsMap(prefecture, city);

                    if (urlString == null) {
                        isFetchingCommons = false;
                        fetchFailure(new Exception("URLString is null."));
                        return;
                    }

                    Log.e(AppUtil.getTag(), urlString);

                    String response = HttpClient.getString(urlString);

                    Log.e(AppUtil.getTag(), response);

                    fetchCommonsSuccess(response);

                } catch(Exception exception) {
                    exception.printStackTrace();
                    isFetchingCommons = false;
                    fetchFailure(exception);
                }
            }

            private void fetchHazard() {
                try {

                    String urlString;
                    urlString = URLStringFactory.URLForHazard(new LatLng(location.getLatitude(), location.getLongitude()));
                    Log.e(AppUtil.getTag(), urlString);

                    String response = HttpClient.getString(urlString);
                    GeoJSONObject geoJSONObject = GeoJSON.parse(response);

                    // Any parsed GeoJSON other than a FeatureCollection is treated as a failed
                    // hazard fetch.
                    if (!(geoJSONObject instanceof FeatureCollection)) {
                        Exception exception = new Exception("URLString is null.");
                        isFetchingHazard = false;
                        fetchFailure(exception);
                        return;
                    }

                    org.json.JSONObject jsonObject = geoJSONObject.toJSON();
                    fetchHazardSuccess(jsonObject);

                } catch(Exception exception) {
                    isFetchingHazard = false;
                    fetchFailure(exception);
                }
            }

            private void fetchSedimentWarningMesh() {

                NetworkResourceManager.getInstance().fetchSedimentWarningMesh(
                        () -> {

                            // The mesh flag is cleared as soon as the callback runs, before the
                            // text is scanned.
                            isFetchingSedimentWarningMesh = false;

                            // The mesh text is read from the shared NetworkResourceManager
                            // instance after it reports the fetch has finished.
                            Scanner scanner = new Scanner(NetworkResourceManager.getInstance().sedimentWarningMesh);
                            Integer lineCount = 0;
                            HazardInformation hazardInformation = null;

                            while (scanner.hasNextLine()) {
                                lineCount += 1;
                                if (lineCount < 8) {
                                    scanner.nextLine();
                                    continue;
                                }

                                String[] strings = scanner.nextLine().split(",");

                                if (strings.length < 2) {
                                    continue;
                                }

                                String leftBottomFaceCode = strings[0];
                                String leftSymbol = strings[1];

                                // A row is ignored if its mesh code is shorter than 8 characters
                                // or its symbol is "0" or "-2". Only rows that pass this test
                                // become a cell polygon.
                                if (leftBottomFaceCode.length() < 8 || leftSymbol.equals("0") || leftSymbol.equals("-2")) {
                                    continue;
                                }

                                // The other three corners are derived from the left-bottom mesh
                                // code. The polygon is then built in the order left-bottom,
                                // left-top, right-top, right-bottom.
                                String leftTopFaceCode = AppUtil.meshForLeftTopFromLeftBottom(leftBottomFaceCode);
                                String rightTopFaceCode = AppUtil.meshForRightTopFromLeftTop(leftTopFaceCode);
                                String rightBottomFaceCode = AppUtil.meshForRightBottomFromLeftBottom(leftBottomFaceCode);

                                LatLng leftBottom = AppUtil.coordinateByMesh(leftBottomFaceCode);
                                LatLng leftTop = AppUtil.coordinateByMesh(leftTopFaceCode);
                                LatLng rightTop = AppUtil.coordinateByMesh(rightTopFaceCode);
                                LatLng rightBottom = AppUtil.coordinateByMesh(rightBottomFaceCode);

                                List<LatLng> coordinates = new ArrayList<>();
                                coordinates.add(leftBottom);
                                coordinates.add(leftTop);
                                coordinates.add(rightTop);
                                coordinates.add(rightBottom);

                                // If it contains, break
                                if (AppUtil.coordinateInCoordinates(new LatLng(location.getLatitude(), location.getLongitude()), coordinates)) {
                                    hazardInformation = new HazardInformation();
                                    if (leftSymbol.equals("1")) {
                                        // The colors are ARGB values with full alpha, one per
                                        // warning level from "1" to "4".
                                        hazardInformation.setColor(0xFFFFFF00);
                                        hazardInformation.setTitle(getString(R.string.oita_desc_sediment_warning_mesh_level_01));
                                    }
                                    if (leftSymbol.equals("2")) {
                                        hazardInformation.setColor(0xFFFF0400);
                                        hazardInformation.setTitle(getString(R.string.oita_desc_sediment_warning_mesh_level_02));
                                    }
                                    if (leftSymbol.equals("3")) {
                                        hazardInformation.setColor(0xFFCC00FF);
                                        hazardInformation.setTitle(getString(R.string.oita_desc_sediment_warning_mesh_level_03));
                                    }
                                    if (leftSymbol.equals("4")) {
                                        hazardInformation.setColor(0xFF800080);
                                        hazardInformation.setTitle(getString(R.string.oita_desc_sediment_warning_mesh_level_04));
                                    }
                                    // Only the first cell containing the location is used, and
                                    // later rows are not read. A symbol outside "1" to "4" still
                                    // produces a HazardInformation, but no color or title is set
                                    // here.
                                    break;
                                }
                            }

                            if (hazardInformation != null) {
                                activateVisibilityForSedimentWarningRow(hazardInformation);
                            }

                           hideIndicator();
                        }
                );
            }

            private void fetchPlaceSuccess(String response, double radius) {

                isFetchingPlace = false;

                Gson gson;
                gson = new Gson();
                PlaceResponse placeResponse = gson.fromJson(response, PlaceResponse.class);

                // isFetchingPlace is already false when a retry starts. hideIndicator may stop the
                // indicator before the retried request returns.
                if (placeResponse.getPlaces().size() <= 0) {

                    // An empty result with a positive nearBy value retries with nearBy as the new
                    // radius. That reply goes through this method again, and the count and the
                    // radius it was found at are what the summary shows. If nearBy is zero or
                    // less, no summary is shown.
                    Integer nearby = placeResponse.getNearBy();
                    if (nearby > 0) {
                        fetchPlace(nearby);
                    }

                    return;
                }

                activateVisiblityForPlaceSummaryTextView(placeResponse.getPlaces().size(), radius);
            }

            private void fetchElevationSuccess(String response) {

                isFetchingElevation = false;

                if (isGoogle) {
                    Gson gson;
                    gson = new Gson();
                    ElevationResponse elevationResponse = gson.fromJson(response, ElevationResponse.class);

                    // An empty Google result leaves the elevation row hidden. The flag has already
                    // been cleared, so the indicator can still stop.
                    if (elevationResponse.getResults().size() <= 0) {
                        return;
                    }

                    Double elevation = ((Elevation)elevationResponse.getResults().toArray()[0]).getElevation();
                    activateVisiblityForElevationRow(elevation);
                } else {
                    GSIElevationResponse elevationResponse;
                    Gson gson = new Gson();
                    elevationResponse = gson.fromJson(response, GSIElevationResponse.class);
                    Double elevation = elevationResponse.getElevation();
                    activateVisiblityForElevationRow(elevation);
                }
            }

            private void fetchCommonsSuccess(String response) {

                isFetchingCommons = false;

                Gson gson;
                gson = new Gson();
                LabelResponse labelResponse = gson.fromJson(response, LabelResponse.class);

                // Only the first entry of each list is shown. The commons list feeds the L-alert
                // row, and the jmx list feeds the JMX row.
                if (labelResponse.getCommons().size() > 0) {
                    activateVisiblityForLAlertRow((Commons) labelResponse.getCommons().toArray()[0]);
                }

                if (labelResponse.getJmx().size() > 0) {
                    activateVisiblityForJmxRow((Commons) labelResponse.getJmx().toArray()[0]);
                }

                hideIndicator();
            }

            private void fetchHazardSuccess(org.json.JSONObject jsonObject) {

                JSONWrapper hazardConfigurationJsonWrapper;

                try {
                    // The hazard configuration is read from a bundled raw resource each time a
                    // hazard response arrives.
                    hazardConfigurationJsonWrapper = Util.readJSONObject(MainApplication.getContext(), R.raw.configuration_risk_info_hazard);
                } catch (JSONException exception) {
                    Log.e(AppUtil.getTag(), "fetchHazardSuccess: ", exception);
                    return;
                }

                JSONWrapper hazardJsonWrapper = new JSONWrapper(jsonObject);

                isFetchingHazard = false;

                GeoJsonLayer layer;
                // The layer is built with no map only to read the features out of the GeoJSON.
                layer = new GeoJsonLayer(null, jsonObject);

                if (layer.getFeatures() == null) {
                    hideIndicator();
                }

                List<GeoJsonFeature> hazardFeatures = Lists.newArrayList(layer.getFeatures());

                // Each lookup returns -1 when no matching feature exists. Insertion order decides
                // the order the rows are configured in, with landslide first.
                int index;
                List<HazardInformation> hazardInformations = new ArrayList<>();

                index = getRiskInfoViewHazardDataSourceOfLandSlideWarningIndexForMaxRank(hazardJsonWrapper);
                if (index != -1) {
                    // requireNonNull throws if no landslide information can be built. That
                    // exception, like any other in this method, is caught in fetchHazard, which
                    // clears the hazard flag and logs the failure.
                    hazardInformations.add(new HazardInformation(Objects.requireNonNull(
                            getRiskInfoViewHazardDataSourceOfLandSlideWarning(hazardJsonWrapper, hazardConfigurationJsonWrapper)
                    )));
                }

                index = getHazardMaxRankIndexForInundation(hazardFeatures);
                if (index != -1) {
                    hazardInformations.add(new HazardInformation(hazardFeatures.get(index)));
                }

                index = getHazardMaxRankIndexForInundationL2(hazardFeatures);
                if (index != -1) {
                    hazardInformations.add(new HazardInformation(hazardFeatures.get(index)));
                }

                index = getHazardIndexForTsunami(hazardFeatures);
                if (index != -1) {
                    hazardInformations.add(new HazardInformation(hazardFeatures.get(index)));
                }

                index = getHazardMaxRankIndexForStormSurge(hazardFeatures);
                if (index != -1) {
                    hazardInformations.add(new HazardInformation(hazardFeatures.get(index)));
                }

                index = getHazardIndexForReservoir(hazardFeatures);
                if (index != -1) {
                    hazardInformations.add(new HazardInformation(hazardFeatures.get(index)));
                }

                activateVisiblityForHazardRow(hazardInformations);
            }

            private void activateVisiblityForLatLng() {
                handler.post(
                        () -> {

                            TextView keyTextView = latlngRow.findViewById(R.id.key);
                            keyTextView.setText(getString(R.string.map_information_key_latlng));

                            TextView valueTextView = latlngRow.findViewById(R.id.value);
                            valueTextView.setText(String.format(getString(R.string.map_information_value_latlng_template), location.getLatitude(), location.getLongitude()));

                            View colorView = latlngRow.findViewById(R.id.annotation_color);
                            colorView.setVisibility(View.GONE);

                            ImageView disclosureImageView = latlngRow.findViewById(R.id.accessory_disclosure_indicator);
                            disclosureImageView.setVisibility(View.GONE);

                            latlngRow.setVisibility(View.VISIBLE);
                        }
                );
            }

            private void activateVisiblityForPlaceSummaryTextView(int places, double radius) {
                handler.post(
                        () -> {

                            hideIndicator();

                            // getString needs an attached fragment, and this post can run after
                            // the fragment has been detached.
                            if (!isAdded()) {
                                // fragment is no longer attached
                                return;
                            }

                            // Radii of 1 or more are truncated to whole numbers, so 2.7 shows as
                            // "2". Radii below 1 keep one decimal, so 0.5 shows as "0.5".
                            String radiusString = String.valueOf((int)radius);
                            if (radius < 1) {
                                radiusString = String.format(Locale.US, "%.1f", radius);
                            }

                            // Place Summary
                            placeSummaryTextView.setText(String.format(Locale.US, getString(R.string.map_information_place_summary_template), radiusString, places));
                            placeSummaryTextView.setVisibility(View.VISIBLE);
                        }
                );
            }

            private void activateVisiblityForLocationNameRow(String prefecture, String city, String sublocality) {
                handler.post(
                        () -> {

                            hideIndicator();

                            // Location Name
                            TextView keyTextView = locationNameRow.findViewById(R.id.key);
                            keyTextView.setText(getString(R.string.map_information_key_location_name));

                            TextView valueTextView = locationNameRow.findViewById(R.id.value);
                            valueTextView.setText(String.format(getString(R.string.map_information_value_location_name_template), prefecture, city));

                            // Because the sublocality argument is not null, this second setText
                            // replaces the text set just above it.
                            if (sublocality != null) {
                                valueTextView.setText(String.format(getString(R.string.map_information_value_location_name_with_sublocality_template), prefecture, city, sublocality));
                            }

                            View colorView = locationNameRow.findViewById(R.id.annotation_color);
                            colorView.setVisibility(View.GONE);

                            ImageView disclosureImageView = locationNameRow.findViewById(R.id.accessory_disclosure_indicator);
                            disclosureImageView.setVisibility(View.GONE);

                            locationNameRow.setVisibility(View.VISIBLE);
                        }
                );
            }

            private void activateVisiblityForElevationRow(double elevation) {
                handler.post(
                        () -> {

                            hideIndicator();

                            // Elevation
                            TextView keyTextView = elevationRow.findViewById(R.id.key);
                            keyTextView.setText(getString(R.string.map_information_key_elevation));

                            TextView valueTextView = elevationRow.findViewById(R.id.value);
                            valueTextView.setText(String.format(getString(R.string.map_information_value_elevation_template), elevation));

                            View annotationView = elevationRow.findViewById(R.id.annotation_color);
                            annotationView.setVisibility(View.GONE);

                            ImageView disclosureImageView = elevationRow.findViewById(R.id.accessory_disclosure_indicator);
                            disclosureImageView.setVisibility(View.GONE);

                            elevationRow.setVisibility(View.VISIBLE);
                        }
                );
            }

            private void activateVisiblityForJmxRow(Commons commons) {
                handler.post(
                        () -> {

                            // Only feed levels "200", "400" and "500" show the JMX row. Each level
                            // needs a color resource and a string resource named from it, such as
                            // map_information_jmx_400 and map_information_value_jmx_400.
                            // getIdentifier returns 0 when a name does not exist.
                            if (!commons.getFeed_level().equals("200")
                                    && !commons.getFeed_level().equals("400")
                                    && !commons.getFeed_level().equals("500")) {
                                return;
                            }

                            int levelColor = getResources().getIdentifier("map_information_jmx_" + commons.getFeed_level(), "color", getActivity().getPackageName());
                            int levelString = getResources().getIdentifier("map_information_value_jmx_" + commons.getFeed_level(), "string", getActivity().getPackageName());

                            TextView keyTextView = jmxRow.findViewById(R.id.key);
                            keyTextView.setText(getString(R.string.map_information_key_jmx));

                            Log.e(AppUtil.getTag(), "Level " + commons.getFeed_level());

                            TextView valueTextView = jmxRow.findViewById(R.id.value);
                            valueTextView.setText(getString(levelString));

                            View annotationView = jmxRow.findViewById(R.id.annotation_color);
                            annotationView.setBackgroundColor(getResources().getColor(levelColor));

                            jmxRow.setOnClickListener(
                                    view -> {
                                        hideActionSheet();

                                        Bundle bundle = new Bundle();
                                        // Prefecture and city are put as null. The detail screen
                                        // gets its data from the commons parcelable and the
                                        // category.
                                        bundle.putString("prefecture", null);
                                        bundle.putString("city", null);
                                        bundle.putString("category", commons.getCommons_category());
                                        bundle.putParcelable("commons", commons);
                                        bundle.putString("navigation_back_text", getString(R.string.navigation_back_button_label));

                                        CommonsDetailFragment commonsDetailFragment = new CommonsDetailFragment();
                                        commonsDetailFragment.setArguments(bundle);

                                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                        fragmentTransaction.addToBackStack(null);
                                        fragmentTransaction.replace(android.R.id.content, commonsDetailFragment);
                                        // commitAllowingStateLoss lets the transaction run even
                                        // after the activity has saved its state. In that case the
                                        // change may be lost if the activity is restored.
                                        // addToBackStack lets Back return to the map.
                                        fragmentTransaction.commitAllowingStateLoss();
                                    }
                            );

                            jmxRow.setVisibility(View.VISIBLE);

                            TextView titleTextView = commonsSectionTitle.findViewById(R.id.title);
                            titleTextView.setText(getString(R.string.commons_initial_title_label));

                            commonsSectionTitle.setVisibility(View.VISIBLE);
                        }
                );
            }

            private void activateVisiblityForLAlertRow(Commons commons) {
                handler.post(
                        () -> {

                            if (commons != null && commons.getFeed_level() != null) {
                                // The L-alert row accepts levels "200" to "600" in steps of 100.
                                // Each level needs a map_information_l_alert_<level> color and a
                                // value_location_analysis_commons_evacuation_order_<level> string.
                                if (commons.getFeed_level().equals("200")
                                        || commons.getFeed_level().equals("300")
                                        || commons.getFeed_level().equals("400")
                                        || commons.getFeed_level().equals("500")
                                        || commons.getFeed_level().equals("600")) {

                                    int levelColor = getResources().getIdentifier("map_information_l_alert_" + commons.getFeed_level(), "color", getActivity().getPackageName());
                                    int levelString = getResources().getIdentifier("value_location_analysis_commons_evacuation_order_" + commons.getFeed_level(), "string", getActivity().getPackageName());

                                    TextView keyTextView = lAlertRow.findViewById(R.id.key);
                                    keyTextView.setText(getString(R.string.map_information_key_l_alert));

                                    TextView valueTextView = lAlertRow.findViewById(R.id.value);
                                    valueTextView.setText(getString(levelString));

                                    View annotationView = lAlertRow.findViewById(R.id.annotation_color);
                                    annotationView.setBackgroundColor(getResources().getColor(levelColor));

                                    lAlertRow.setOnClickListener(
                                            view -> {
                                                hideActionSheet();

                                                Bundle bundle = new Bundle();
                                                bundle.putString("prefecture", null);
                                                bundle.putString("city", null);
                                                bundle.putString("category", commons.getCommons_category());
                                                bundle.putParcelable("commons", commons);
                                                bundle.putString("navigation_back_text", getString(R.string.navigation_back_button_label));

                                                CommonsDetailFragment commonsDetailFragment = new CommonsDetailFragment();
                                                commonsDetailFragment.setArguments(bundle);

                                                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                                fragmentTransaction.addToBackStack(null);
                                                fragmentTransaction.replace(android.R.id.content, commonsDetailFragment);
                                                fragmentTransaction.commitAllowingStateLoss();
                                            }
                                    );
                                    lAlertRow.setVisibility(View.VISIBLE);

                                    TextView titleTextView = commonsSectionTitle.findViewById(R.id.title);
                                    titleTextView.setText(getString(R.string.commons_initial_title_label));

                                    commonsSectionTitle.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                );
            }

            private void activateVisiblityForHazardRow(List<HazardInformation> hazardInformations) {
                handler.post(
                        () -> {

                            hideIndicator();

                            // visible is true only after a landslide row has been configured in
                            // this pass. Further landslide rows then leave their key text alone,
                            // so only the first landslide row gets the hazard key label. Every
                            // other hazard type resets visible to false.
                            boolean visible = false;

                            for (HazardInformation information : hazardInformations) {
                                if (information.getType() == null) {
                                    continue;
                                }

                                // Landslide
                                if (information.getType().equals("landslide_warning_steep_terrain")) {
                                    configureHazardRow(hazardLandslideWarningSteepTerrainRow, information, visible);
                                    TextView titleTextView = hazardLandslideWarningSectionTitle.findViewById(R.id.title);
                                    titleTextView.setText(getString(R.string.map_hazard_landslide_warning_title));
                                    hazardLandslideWarningSectionTitle.setVisibility(View.VISIBLE);
                                    visible = true;
                                }
                                if (information.getType().equals("landslide_warning_sediment")) {
                                    // Landslide
                                    configureHazardRow(hazardLandslideWarningSedimentRow, information, visible);
                                    TextView titleTextView = hazardLandslideWarningSectionTitle.findViewById(R.id.title);
                                    titleTextView.setText(getString(R.string.map_hazard_landslide_warning_title));
                                    hazardLandslideWarningSectionTitle.setVisibility(View.VISIBLE);
                                    visible = true;
                                }
                                if (information.getType().equals("landslide_warning_landslide") || information.getType().equals("hazard_landslide_warning")) {
                                    // Landslide
                                    configureHazardRow(hazardLandslideWarningLandslideRow, information, visible);
                                    TextView titleTextView = hazardLandslideWarningSectionTitle.findViewById(R.id.title);
                                    titleTextView.setText(getString(R.string.map_hazard_landslide_warning_title));
                                    hazardLandslideWarningSectionTitle.setVisibility(View.VISIBLE);
                                    visible = true;
                                }

                                // Inundation
                                if (information.getType().equals("inundation")) {
                                    configureHazardRow(hazardInundationRow, information, visible);
                                    TextView titleTextView = hazardInundationSectionTitle.findViewById(R.id.title);
                                    titleTextView.setText(getString(R.string.title_location_analysis_section_hazard_inundation));
                                    hazardInundationSectionTitle.setVisibility(View.VISIBLE);
                                    visible = false;
                                }

                                // Inundation L2
                                if (information.getType().equals("v2_inundation_l2")) {
                                    configureHazardRow(hazardInundationL2Row, information, visible);
                                    TextView titleTextView = hazardInundationL2SectionTitle.findViewById(R.id.title);
                                    titleTextView.setText(getString(R.string.title_location_analysis_section_hazard_inundation_l2));
                                    hazardInundationL2SectionTitle.setVisibility(View.VISIBLE);
                                    visible = false;
                                }

                                // Tsunami
                                if (information.getType().equals("tsunami_inundation_v3")) {
                                    configureHazardRow(hazardTsunamiRow, information, visible);
                                    TextView titleTextView = hazardTsunamiSectionTitle.findViewById(R.id.title);
                                    titleTextView.setText(getString(R.string.map_hazard_tsunami_inundation_section_title));
                                    hazardTsunamiSectionTitle.setVisibility(View.VISIBLE);
                                    visible = false;
                                }

                                // Storm Surge
                                if (information.getType().equals("a49_storm_surge")) {
                                    configureHazardRow(hazardStormSurgeRow, information, visible);
                                    TextView titleTextView = hazardStormSurgeSectionTitle.findViewById(R.id.title);
                                    titleTextView.setText(getString(R.string.title_location_analysis_section_hazard_storm_surge));
                                    hazardStormSurgeSectionTitle.setVisibility(View.VISIBLE);
                                    visible = false;
                                }

                                // Reservoir
                                if (information.getType().equals("oita_reservoir")) {
                                    configureHazardRow(hazardReservoirRow, information, visible);
                                    TextView titleTextView = hazardReservoirSectionTitle.findViewById(R.id.title);
                                    titleTextView.setText(getString(R.string.title_location_analysis_section_hazard_reservoir));
                                    hazardReservoirSectionTitle.setVisibility(View.VISIBLE);
                                    visible = false;
                                }
                            }
                        }
                );
            }

            private void activateVisibilityForSedimentWarningRow(HazardInformation information) {
                handler.post(
                        () -> {

                            hideIndicator();

                            // false is passed so the sediment row always shows the hazard key
                            // label.
                            configureHazardRow(hazardSedimentWarningRow, information, false);
                            TextView titleTextView = hazardSedimentWarningSectionTitle.findViewById(R.id.title);
                            titleTextView.setText(getString(R.string.map_hazard_sediment_warning_title));
                            hazardSedimentWarningSectionTitle.setVisibility(View.VISIBLE);
                        }
                );
            }

            private void configureHazardRow(LinearLayout hazardRow, HazardInformation information, boolean visible) {

                TextView valueTextView = hazardRow.findViewById(R.id.value);
                // The title and color come from HazardInformation as set by its caller. The color
                // chip is shown for every hazard row.
                valueTextView.setText(information.getTitle());

                View annotationColor = hazardRow.findViewById(R.id.annotation_color);
                annotationColor.setBackgroundColor(information.getColor());
                annotationColor.setVisibility(View.VISIBLE);

                // The key text is written only when visible is false. Rows that are skipped keep
                // the key text from their layout.
                if (!visible) {
                    TextView keyTextView = hazardRow.findViewById(R.id.key);
                    keyTextView.setText(getString(R.string.map_information_key_hazard));
                }

                ImageView disclosureImageView = hazardRow.findViewById(R.id.accessory_disclosure_indicator);
                disclosureImageView.setVisibility(View.GONE);

                hazardRow.setVisibility(View.VISIBLE);
            }

            private void hideIndicator() {

                // The indicator stops only after the place, elevation, commons and hazard flags
                // have all been cleared. Every path that ends one of those fetches calls this, so
                // whichever finishes last stops it. The sediment mesh flag is not part of this
                // check.
                if (isFetchingPlace || isFetchingElevation || isFetchingCommons || isFetchingHazard) {
                    return;
                }

                // indicatorView.stop is posted because hideIndicator is called from background
                // threads as well as from posted runnables.
                handler.post(
                        () -> indicatorView.stop()
                );
            }
        });
        thread.start();

        // Row updates reach the UI through handler posts, which run after this method returns on
        // the main thread. So the sheet is already attached when the first row fills in.
        FrameLayout frameLayout = getActivity().findViewById(android.R.id.content);
        frameLayout.addView(actionSheet);
    }

    /**
     * This Handler is bound to the looper of the thread that constructs the fragment. Every view
     * change from the background fetches goes through it.
     */
    private Handler handler = new Handler();
}
