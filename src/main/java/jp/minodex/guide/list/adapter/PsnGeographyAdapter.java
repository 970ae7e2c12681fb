/*
 * Shows one level of the area hierarchy held by PreferencePsnGeographyFragment as a single
 * section. On each reload, every area's selected flag is recomputed by matching its id against the
 * settings saved in UserDefaults. The check marks therefore follow add and delete once reloadData
 * runs again. The fragment's hasPrefecture and hasCity tell which level is shown, and they decide
 * both how a row looks and what a tap does.
 */
package jp.minodex.guide.list.adapter;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.json.psn.Area;
import jp.minodex.core.json.psn.Setting;
import jp.minodex.core.list.CoreAdapter;
import jp.minodex.guide.fragment.PreferencePsnGeographyFragment;
import jp.talsaren.pref.bousai.R;

/**
 * Lists the areas of one level of the broadcast-area hierarchy. Above the city level a tap opens
 * the next level; at the city level a tap registers the area, or removes it when it is already
 * among the saved settings, which get a check mark.
 */
public class PsnGeographyAdapter extends CoreAdapter {

	/**
	 * Replaced through setAreas; a null array gives an empty list.
	 */
	private Area[] areas;

	/** False while offline: the rows are shown but cannot be tapped. */
	private final Boolean enabled;

	public PsnGeographyAdapter(PreferencePsnGeographyFragment fragment, Area[] areas, Boolean enabled) {
		super(fragment);
		this.areas = areas;
		this.enabled = enabled;
		// enabled is unboxed when rows are bound, so it must not be null.
		reloadData();
	}

	public void setAreas(Area[] areas) {
		// Only swaps the array; the list changes at the next reloadData.
		this.areas = areas;
	}

	public void reloadData() {
		generateDataSource();
		notifyDataSetChanged();
	}

	/**
	 * The selected flags are recomputed from the saved settings on every reload.
	 */
	private void generateDataSource() {
		dataSource.clear();
		if (areas == null) {
			return;
		}
		Setting[] settings = UserDefaults.getInstance().getPsnSettings();
		for (Area area : areas) {
			// Cleared first, so an area whose setting was removed loses its mark.
			area.setSelected(false);
			if (settings == null) {
				continue;
			}
			for (Setting setting : settings) {
				// A setting with a null id never matches an area.
				if (setting.getId() != null && setting.getId().equals(area.getId())) {
					area.setSelected(true);
					break;
				}
			}
		}
		List<Area> list = new ArrayList<>();
		Collections.addAll(list, areas);
		// The single section is titled with the literal text "null"; configurePinnedHeader makes
		// its header transparent, so the text never shows.
		dataSource.add(new Pair<>("null", list));
	}

	@Override
	public void configurePinnedHeader(View header, int position, int alpha) {
		TextView headerView = (TextView) header;
		headerView.setBackgroundColor(Color.TRANSPARENT);
		headerView.setTextColor(Color.TRANSPARENT);
	}

	@Override
	public View getAmazingView(int position, View view, ViewGroup parent) {
		final PreferencePsnGeographyFragment geographyFragment = (PreferencePsnGeographyFragment) fragment;
		final Area area = (Area) getItem(position);
		if (view == null) {
			view = fragment.getActivity().getLayoutInflater().inflate(R.layout.table_cell_view_psn_geographies, null);
		}
		// Rows are recycled, so every visibility is reset first.
		view.findViewById(jp.minodex.java.ui.R.id.section).setVisibility(View.GONE);
		View content = view.findViewById(R.id.content_view);
		TextView title = content.findViewById(androidx.media.R.id.title);
		TextView unavailable = content.findViewById(R.id.unavailable);
		ImageView disclosureIndicator = content.findViewById(R.id.accessory_disclosure_indicator);
		ImageView checkMark = content.findViewById(R.id.accessory_checkmark);
		// Defaults for every bind: the unavailable label and the disclosure indicator are shown
		// and the check mark is gone.
		unavailable.setVisibility(View.VISIBLE);
		disclosureIndicator.setVisibility(View.VISIBLE);
		checkMark.setVisibility(View.GONE);

		if (area != null) {
			title.setText(area.getName());
			if (area.isAvailable()) {
				unavailable.setVisibility(View.GONE);
			}
			if (geographyFragment.hasCity()) {
				disclosureIndicator.setVisibility(View.GONE);
				// INVISIBLE keeps the check mark's space in the layout, unlike GONE.
				checkMark.setVisibility(area.isSelected() ? View.VISIBLE : View.INVISIBLE);
			}
		}
		view.setTag(position);
		// A row is tappable only while enabled, and only when its area exists and is available.
		view.setOnClickListener(enabled && area != null && area.isAvailable() ? v -> selectedAtPosition((Integer) v.getTag()) : null);
		return view;
	}

	private void selectedAtPosition(int position) {
		PreferencePsnGeographyFragment geographyFragment = (PreferencePsnGeographyFragment) fragment;
		Area area = (Area) getItem(position);
		// At the top level a tap opens the prefecture with the area's id; at the prefecture level
		// it opens the city with the kept prefecture id and the area's city_id; at the city level
		// it deletes or adds the area by its selected flag.
		if (!geographyFragment.hasPrefecture()) {
			geographyFragment.presentGeographyFragment(area.getId(), null, area.getName());
		} else if (!geographyFragment.hasCity()) {
			geographyFragment.presentGeographyFragment(geographyFragment.getPrefectureIdentifier(), area.getCity_id(), area.getName());
		} else if (area.isSelected()) {
			geographyFragment.delete(area.getId());
		} else {
			geographyFragment.add(area.getId());
		}
	}
}
