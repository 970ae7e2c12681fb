/*
 * Turns the Place held by PlaceFragment into caption/value rows. The constructor builds the data
 * once: an information section of fixed fields, each added by addRow only when it is not blank,
 * then an optional section of additional notes. Each row carries an optional Runnable that points
 * back to a fragment method. getAmazingView uses it both as the click handler and to decide
 * whether the disclosure indicator shows.
 */
package jp.minodex.guide.list.adapter;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.List;

import jp.minodex.core.json.minodex.Additional;
import jp.minodex.core.json.minodex.Place;
import jp.minodex.core.list.CoreAdapter;
import jp.minodex.guide.fragment.PlaceFragment;
import jp.talsaren.pref.bousai.R;

/**
 * Lists the details of the shelter that PlaceFragment shows: address, phone, facility, equipment
 * and web page, then the place's additional notes. The address opens the map, the phone number the
 * call alert and the web row the page.
 */
public class PlaceAdapter extends CoreAdapter {

	public PlaceAdapter(PlaceFragment fragment) {
		super(fragment);
		// generateDataSource is private and called only here, so the rows reflect the place as it
		// was when the adapter was created.
		generateDataSource();
	}

	private void generateDataSource() {
		dataSource.clear();
		final PlaceFragment placeFragment = (PlaceFragment) fragment;
		Place place = placeFragment.getPlace();
		// Without a place, no sections are added at all.
		if (place == null) {
			return;
		}

		// Empty values get no row.
		List rows = new ArrayList<>();
		// Example: a zip code "123" and an address "A" give "〒123 A"; with no zip code only the
		// address remains, and with neither the value is "", which addRow drops.
		String address = place.getZipCode() != null && place.getZipCode().length() > 0 ? "〒" + place.getZipCode() + " " : "";
		address += place.getAddress() != null ? place.getAddress() : "";
		addRow(rows, R.string.place_title_address, address, placeFragment::presentPlaceMap);
		addRow(rows, R.string.place_title_tel, place.getTel(), placeFragment::presentPhoneAlert);
		addRow(rows, R.string.place_title_facility, place.getFacility(), null);
		addRow(rows, R.string.place_title_facility_type, place.getFacilityType(), null);
		addRow(rows, R.string.place_title_equipment, place.getEquipment(), null);
		addRow(rows, R.string.place_title_web, place.getHref(), placeFragment::presentWeb);
		// The information section is added even when every field was blank, leaving it without
		// rows.
		dataSource.add(new Pair<>(fragment.getString(R.string.place_section_information), rows));

		if (place.getAdditional() != null) {
			List additionalRows = new ArrayList<>();
			for (Additional additional : place.getAdditional()) {
				// Additional notes are added as they are, with no blank check and no tap action.
				additionalRows.add(new Row(additional.getTitle(), additional.getDescription(), null));
			}
			// The additional section is left out when the place's list is empty.
			if (!additionalRows.isEmpty()) {
				dataSource.add(new Pair<>(fragment.getString(R.string.place_section_additional), additionalRows));
			}
		}
	}

	private void addRow(List rows, int titleId, String value, Runnable action) {
		// Null or whitespace-only values add no row; kept values are stored trimmed.
		if (value == null || value.trim().length() == 0) {
			return;
		}
		rows.add(new Row(fragment.getString(titleId), value.trim(), action));
	}

	@Override
	public View getAmazingView(int position, View convertView, ViewGroup parent) {
		final Row row = (Row) getItem(position);

		if (convertView == null) {
			LayoutInflater inflater = fragment.getActivity().getLayoutInflater();
			convertView = inflater.inflate(R.layout.table_cell_view_blue, null);
		}

		TextView title = (TextView) convertView.findViewById(androidx.media.R.id.title);
		title.setTypeface(Typeface.DEFAULT_BOLD);
		title.setTextSize(14);
		title.setGravity(Gravity.LEFT);

		TextView description = (TextView) convertView.findViewById(R.id.description);
		description.setTypeface(Typeface.DEFAULT);
		description.setTextSize(16);
		description.setGravity(Gravity.LEFT);
		description.setVisibility(View.VISIBLE);

		ImageView image = (ImageView) convertView.findViewById(R.id.image);
		// This list never shows the cell's image.
		image.setVisibility(View.GONE);

		ImageView indicator = (ImageView) convertView.findViewById(R.id.accessory_disclosure_indicator);

		if (row != null) {
			title.setText(row.title);
			description.setText(row.value);
			// Only rows with an action can be tapped and show the disclosure indicator.
			indicator.setVisibility(row.action != null ? View.VISIBLE : View.GONE);
			// A recycled view still carries the previous row's listener, so it is reassigned or
			// cleared on every bind.
			convertView.setOnClickListener(row.action != null ? view -> row.action.run() : null);
		}

		return convertView;
	}

	/**
	 * One row: a caption, its value and what a tap does (or null).
	 */
	private static class Row {
		final String title;
		final String value;
		final Runnable action;

		/**
		 * action may be null, which makes the row inert and hides its indicator.
		 */
		Row(String title, String value, Runnable action) {
			this.title = title;
			this.value = value;
			this.action = action;
		}
	}
}
