/*
 * Shows one Person passed in the arguments, with an optional photo bitmap, as text and on a map.
 * onCreateView fills the navigation bar and the text first, then sets up the CoreMapView by hand.
 * It calls the view's onCreate, and the lifecycle overrides forward onResume, onPause, onDestroy
 * and onLowMemory to it. getMapAsync later calls onMapReady, which gives the map to the view and,
 * once the view is laid out, adds one marker per note location and joins them with lines.
 */
package jp.minodex.guide.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.OneShotPreDrawListener;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.json.google.component.Note;
import jp.minodex.core.json.google.component.Person;
import jp.minodex.core.map.CoreMapView;
import jp.talsaren.pref.bousai.R;

/**
 * 安否情報の詳細画面
 *
 * Shows one person found by the safety search: photo, name, sex and age, entry date, the notes
 * with their dates, and the notes' last known locations joined on a map.
 */
public class SafetyReadFragment extends CoreFragment implements OnMapReadyCallback {

    /** 人物 */
    private Person person;

    /** 写真 */
    private Bitmap profileImage;

    /** 地図 */
    private CoreMapView mapView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both arguments are optional. Without a person, only the photo or its placeholder is
        // shown, the default title is used and the map gets no markers.
        if (getArguments() != null) {
            this.person = getArguments().getParcelable("person");
            this.profileImage = getArguments().getParcelable("profile_image");
        }

        this.view = inflater.inflate(R.layout.safety_read_fragment, null);
        this.setupNavigation();
        this.setupContent();

        // The Maps classes are initialized before the map view is used.
        MapsInitializer.initialize(getActivity());
        this.mapView = this.view.findViewById(R.id.map);
        this.mapView.onCreate(savedInstanceState);
        this.mapView.setFragment(this);
        // onMapReady is called back later, so nothing may use the map before then.
        this.mapView.getMapAsync(this);

        return this.view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // mapView is set only in onCreateView, so each forward is skipped while it is still null.
        if (this.mapView != null) {
            this.mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.mapView != null) {
            this.mapView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.mapView != null) {
            this.mapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (this.mapView != null) {
            this.mapView.onLowMemory();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map is given to the view and initialized before any marker or line is added.
        this.mapView.setMap(googleMap);
        this.mapView.initializeMap();
        if (this.person != null && this.person.getNotes() != null) {
            // Each note's last known location gets a marker, and the locations are joined in order.
            // The camera is fitted to the markers, which needs the map's size: so after its layout.
            Runnable addMarkers = () -> {
                this.mapView.addMarkers(this.person);
                this.mapView.drawPolylines(this.person);
            };
            // If layout is already done the markers go on at once. Otherwise
            // OneShotPreDrawListener runs them once, just before the next draw, after layout has
            // given the view its size, and then removes itself.
            if (this.mapView.isLaidOut()) {
                addMarkers.run();
            } else {
                OneShotPreDrawListener.add(this.mapView, addMarkers);
            }
        }
    }

    /**
     * ナビゲーションの設定
     */
    private void setupNavigation() {
        LinearLayout navigation = this.view.findViewById(jp.minodex.java.ui.R.id.navigation);

        // The title is the person's full name, or the search screen's title when no person was
        // given.
        this.navigationTitleText = this.person != null ? this.person.getFullName() : getString(R.string.kihoku_safety_confirm_title);
        ((TextView) navigation.findViewById(R.id.navigation_title).findViewById(androidx.media.R.id.title)).setText(this.navigationTitleText);

        View leftButton = navigation.findViewById(R.id.left_button);
        ((ImageView) leftButton.findViewById(androidx.preference.R.id.image)).setImageResource(R.drawable.navigation_back_indicator);
        ((TextView) leftButton.findViewById(androidx.media.R.id.title)).setText(R.string.navigation_back_button_label);
        // Back to the search result list in the parent's container.
        leftButton.setOnClickListener(v -> ((BaseContainerFragment) getParentFragment()).popFragment());

        navigation.findViewById(R.id.right_button).setVisibility(View.GONE);
    }

    /**
     * 写真と詳細を表示
     */
    private void setupContent() {
        ImageView imageView = this.view.findViewById(R.id.image);
        // Without a bitmap a placeholder image is shown.
        if (this.profileImage != null) {
            imageView.setImageBitmap(this.profileImage);
        } else {
            imageView.setImageResource(R.drawable.safety_result_no_photo);
        }

        if (this.person == null) {
            return;
        }

        String name = this.person.getFullName();
        // Calling length() on these getters relies on them never being null. pfifToJSON fills them
        // with "" when an element is absent.
        if (this.person.getAlternateNames().length() > 0) {
            name = String.format(getString(R.string.safety_result_name_template), this.person.getFullName(), this.person.getAlternateNames());
        }
        ((TextView) this.view.findViewById(androidx.media.R.id.title)).setText(name);

        // Sex, age and entry date, then each note: its date and text.
        StringBuilder description = new StringBuilder();
        if (this.person.getSex().length() > 0) {
            description.append(String.format(getString(R.string.safety_result_sex_template),
                    getString(this.person.getSex().equals("female") ? R.string.safety_result_gender_female : R.string.safety_result_gender_male))).append('\n');
        }
        if (this.person.getAge().length() > 0) {
            description.append(String.format(getString(R.string.safety_result_age_template), this.person.getAge())).append('\n');
        }
        if (this.person.getEntryDate().length() > 0) {
            // The entry date is shown in the form that AppUtil.parseEntryDate gives it.
            description.append(AppUtil.parseEntryDate(this.person.getEntryDate())).append('\n');
        }
        // Each note starts after a blank line, with its date and then its text if there is any.
        // The final trim removes the trailing newline, and the leading one when there is nothing
        // above the notes.
        if (this.person.getNotes() != null) {
            for (Note note : this.person.getNotes()) {
                description.append('\n').append(AppUtil.parseEntryDate(note.getEntryDate())).append('\n');
                if (note.getText() != null) {
                    description.append(note.getText()).append('\n');
                }
            }
        }
        ((TextView) this.view.findViewById(R.id.description)).setText(description.toString().trim());
    }
}
