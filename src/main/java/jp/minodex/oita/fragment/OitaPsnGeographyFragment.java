/*
 * A two-level picker for PSN areas fetched from the network. With no city_identifier argument the
 * fragment lists cities, and tapping one pushes a nested instance that has that city's identifier
 * and name. In the nested instance, tapping an area adds or removes its OitaPsnSetting record in
 * Realm and redraws the check marks. onResume fetches the list for the current identifier when
 * online. The listener parses the JSON with Gson, rejects an empty array, stores the result in
 * areas and rebuilds the list. The caller fragment is handed down to each nested instance so the
 * cancel button can refresh it before going back.
 */
package jp.minodex.oita.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.fragment.NetFragment;
import jp.minodex.core.json.psn.Area;
import jp.minodex.core.list.AmazingListView;
import jp.minodex.core.list.CoreAdapter;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.oita.model.NetworkResourceManager;
import jp.minodex.oita.model.realm.OitaPsnSetting;
import jp.talsaren.pref.bousai.R;

public class OitaPsnGeographyFragment extends NetFragment {

	/**
	 * A null value marks the top (city) level; a non-null value marks a nested area level for that
	 * city.
	 */
	private String cityIdentifier;
	private String cityName;
	private OitaPsnFragment callerFragment;
	private OitaPsnGeographyAdapter adapter;
	private AmazingListView listView;
	/**
	 * The last successful, non-empty response; setupList passes it to the adapter.
	 */
	private Area[] areas;

	public static OitaPsnGeographyFragment newInstance() {
		return new OitaPsnGeographyFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// At the top level there are no arguments, so both values stay null.
		if (getArguments() != null) {
			this.cityIdentifier = getArguments().getString("city_identifier", null);
			this.cityName = getArguments().getString("city_name", null);
		}
		this.view = inflater.inflate(R.layout.preference_psn_geography_fragment, null);
		setupNavigation(true);
		return this.view;
	}

	@Override
	public void onResume() {
		super.onResume();
		final boolean connected = AppConfig.getInstance().getMainActivity() != null && AppConfig.getInstance().getMainActivity().isNetworkConnected();
		if (connected) {
			// At the top level the identifier is null and the query is built from null.
			final String query = URLStringFactory.URLForOitaPsnGeography(this.cityIdentifier);
			fetch(query, new OitaPsnGeographyListListener());
		} else {
			setupOffline();
		}
	}

	private void setupNavigation(Boolean enabled) {
		final LinearLayout navigationBar = this.view.findViewById(jp.minodex.java.ui.R.id.navigation);
		final View titleContainer = navigationBar.findViewById(R.id.navigation_title);
		final TextView titleView = titleContainer.findViewById(androidx.media.R.id.title);
		titleView.setText(R.string.title_psn_geography_initial);
		// Only a nested instance gets a back label and a back action. That action removes this
		// fragment through the manager that holds it.
		if (this.cityIdentifier != null) {
			final View leftButton = navigationBar.findViewById(R.id.left_button);
			final TextView backLabel = leftButton.findViewById(androidx.media.R.id.title);
			backLabel.setText(getString(R.string.navigation_back_button_label));
			leftButton.setOnClickListener(v -> {
				final FragmentTransaction manager = getFragmentManager().beginTransaction();
				manager.remove(this);
				manager.commit();
			});
			final ImageView image = leftButton.findViewById(androidx.preference.R.id.image);
			image.setImageResource(R.drawable.navigation_back_indicator);
		}
		final View rightButton = navigationBar.findViewById(R.id.right_button);
		final TextView rightTitle = rightButton.findViewById(androidx.media.R.id.title);
		rightTitle.setText(R.string.title_preference_psn_geography_cancel);
		// Refreshes the caller list first so it picks up any added or removed settings, then goes
		// back through the main activity.
		rightButton.setOnClickListener(v -> {
			if (OitaPsnGeographyFragment.this.callerFragment != null) {
				OitaPsnGeographyFragment.this.callerFragment.onResume();
			}
			AppConfig.getInstance().getMainActivity().onBackPressed();
		});
	}

	private void setupList() {
		final LinearLayout listLayout = this.view.findViewById(R.id.list_layout);
		if (this.adapter != null && this.listView != null) {
			listLayout.removeView(this.listView);
			this.listView = null;
			this.adapter = null;
		}
		final ColorDrawable sectionColor = new ColorDrawable(getResources().getColor(R.color.light_gray));
		this.adapter = new OitaPsnGeographyAdapter(this);
		this.adapter.setAreas(this.areas);
		this.listView = new AmazingListView(getActivity());
		this.listView.setDivider(sectionColor);
		this.listView.setDividerHeight(1);
		this.listView.setPinnedHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.table_section_view_orange, this.listView, false));
		this.listView.setItemsCanFocus(true);
		this.listView.setAdapter(this.adapter);
		listLayout.addView(this.listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void setupOffline() {
		setupNavigation(false);
	}

	public void presentOitaPsnGeographyFragment(final String identifier, final String name) {
		final Bundle args = new Bundle();
		// Absent values are left out of the bundle, so the nested instance reads them back as
		// null.
		if (identifier != null) {
			args.putString("city_identifier", identifier);
		}
		if (name != null) {
			args.putString("city_name", name);
		}
		final OitaPsnGeographyFragment criteria = OitaPsnGeographyFragment.newInstance();
		criteria.setArguments(args);
		// Passes the same caller along so the cancel button works at every level.
		criteria.setCallerFragment(this.callerFragment);
		pushFragment(criteria, R.id.fragment_container, true);
	}

	@Override
	public void pushFragment(final Fragment subFragment, final int resId, final boolean shouldAdd2BackStack) {
		// Uses this fragment's child manager, so nested levels are placed inside this one's
		// fragment_container.
		final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		if (shouldAdd2BackStack) {
			transaction.addToBackStack(null);
		}
		transaction.replace(resId, subFragment);
		transaction.commit();
		// Runs the commit at once instead of waiting for it to be scheduled.
		getChildFragmentManager().executePendingTransactions();
	}

	public OitaPsnFragment getCallerFragment() {
		return this.callerFragment;
	}

	public void setCallerFragment(final OitaPsnFragment callerFragment) {
		this.callerFragment = callerFragment;
	}

	private class OitaPsnGeographyListListener implements StringListener {

		@Override
		public void onSucceeded(String response) {
			try {
				Log.e(AppUtil.getTag(), response);
				Gson gson = new Gson();
				// Parse errors and an empty array both end in onFailed through the catch. For
				// example, "[]" gives a length of 0, validate throws InvalidResponseException, and
				// the settings error message is shown.
				Area[] areas = gson.fromJson(response, Area[].class);
				validate(areas);
				OitaPsnGeographyFragment.this.areas = areas;
				setupList();
			} catch (Exception e) {
				onFailed(e);
			}
		}

		@Override
		public void onFailed(Exception e) {
			String message = getString(R.string.error_message_when_getting_psn_settings);
			// A null exception or an InvalidResponseException keeps the settings error message;
			// any other exception, such as a parse failure, shows the unexpected-error message.
			if (e != null && !(e instanceof InvalidResponseException)) {
				message = getString(R.string.error_message_unexpected);
			}
			if (e != null) {
				Log.e(AppUtil.getTag(), "----", e);
			}
			Toast.makeText(OitaPsnGeographyFragment.this.getActivity(), message, Toast.LENGTH_SHORT).show();
		}

		private void validate(final Area[] areas) throws Exception {
			final int count = areas.length;
			// Zero areas is treated as an invalid response.
			if (0 >= count) {
				throw new InvalidResponseException();
			}
		}

		private class InvalidResponseException extends Exception {
		}
	}

	private class OitaPsnGeographyAdapter extends CoreAdapter {

		/**
		 * The adapter keeps its own reference to the array that the fragment supplies.
		 */
		private Area[] areas;

		public OitaPsnGeographyAdapter(Fragment fragment) {
			super(fragment);
		}

		public void setAreas(final Area[] targets) {
			this.areas = targets;
			// Setting the areas rebuilds the rows at once.
			reloadData();
		}

		public void reloadData() {
			generateDataSource();
			notifyDataSetChanged();
		}

		/**
		 * Rebuilds the single section and recomputes each area's selected flag from Realm: an area
		 * is selected only when a setting with its derived primary key exists. setupList runs only
		 * after validate passes, so areas is non-empty here.
		 */
		private void generateDataSource() {
			this.dataSource.clear();
			final Realm r = Realm.getDefaultInstance();
			for (Area area : this.areas) {
				area.setSelected(false);
				final String key = OitaPsnSetting.primaryKeyWithArea(area);
				final OitaPsnSetting setting = r.where(OitaPsnSetting.class).equalTo("primaryKey", key).findFirst();
				if (setting != null) {
					area.setSelected(true);
				}
			}
			final List<Area> list = new ArrayList<Area>();
			Collections.addAll(list, this.areas);
			final Pair<String, List<?>> section = new Pair<String, List<?>>("null", list);
			this.dataSource.add(section);
		}

		@Override
		public void configurePinnedHeader(View header, int position, int alpha) {
			final TextView headerView = (TextView) header;
			headerView.setBackgroundColor(0);
			headerView.setTextColor(0);
		}

		@Override
		public View getAmazingView(int sec, View view, ViewGroup parent) {
			final OitaPsnGeographyFragment oitaPsnGeographyFragment = (OitaPsnGeographyFragment) this.fragment;
			final Area geography = (Area) getItem(sec);
			if (view == null) {
				view = this.fragment.getActivity().getLayoutInflater().inflate(R.layout.table_cell_view_psn_geographies, null);
			}
			initializeCell(view);
			if (geography != null) {
				final View content = view.findViewById(R.id.content_view);
				final TextView title = content.findViewById(androidx.media.R.id.title);
				title.setText(geography.getName());
				// initializeCell shows the unavailable label, and it is hidden here only for
				// available areas.
				if (geography.isAvailable()) {
					final TextView unavailable = content.findViewById(R.id.unavailable);
					unavailable.setVisibility(View.GONE);
				}
				// Only a nested (area) level swaps the disclosure arrow for a check mark.
				// INVISIBLE keeps the check mark's space so unchecked rows line up with checked
				// ones.
				if (oitaPsnGeographyFragment.cityIdentifier != null) {
					final ImageView disclosureIndicator = content.findViewById(R.id.accessory_disclosure_indicator);
					disclosureIndicator.setVisibility(View.GONE);
					final ImageView checkMark = content.findViewById(R.id.accessory_checkmark);
					checkMark.setVisibility(View.INVISIBLE);
					if (geography.isSelected()) {
						checkMark.setVisibility(View.VISIBLE);
					}
				}
			}
			view.setTag(Integer.valueOf(sec));
			// The position is read back from the tag at click time, so a recycled row reports the
			// position it currently shows.
			view.setOnClickListener(v -> selectedAtPosition((Integer)v.getTag()));
			return view;
		}

		private void selectedAtPosition(final int sec) {
			final OitaPsnGeographyFragment oitaPsnGeographyFragment = (OitaPsnGeographyFragment) this.fragment;
			final Area geography = (Area) getItem(sec);
			Log.e(TAG, "selectedAtPosition: " + geography.toJSON());
			// At the top level a tap opens that city's area list. At a nested level the tap adds
			// the setting when none exists (using this level's cityName) or deletes it when one
			// does. Either way it clears the cached radio data source and reloads, so the check
			// mark follows Realm.
			if (oitaPsnGeographyFragment.cityIdentifier == null) {
				oitaPsnGeographyFragment.presentOitaPsnGeographyFragment(geography.getCity_id(), geography.getName());
			} else {
				final String key = OitaPsnSetting.primaryKeyWithArea(geography);
				final OitaPsnSetting setting = Realm.getDefaultInstance().where(OitaPsnSetting.class).equalTo("primaryKey", key).findFirst();
				if (setting == null) {
					OitaPsnSetting.addOrUpdate(key, cityName, geography);
					NetworkResourceManager.getInstance().radioDataSource = null;
					reloadData();
				} else {
					OitaPsnSetting.delete(key);
					NetworkResourceManager.getInstance().radioDataSource = null;
					reloadData();
				}
			}
		}

		private void initializeCell(View view) {
			// Recycled rows keep visibility from earlier use, so each one is reset to this default
			// before the row is filled in.
			view.findViewById(jp.minodex.java.ui.R.id.section).setVisibility(View.GONE);
			final View content = view.findViewById(R.id.content_view);
			content.findViewById(androidx.media.R.id.title).setVisibility(View.VISIBLE);
			content.findViewById(R.id.unavailable).setVisibility(View.VISIBLE);
			content.findViewById(R.id.accessory_disclosure_indicator).setVisibility(View.VISIBLE);
			content.findViewById(R.id.accessory_checkmark).setVisibility(View.GONE);
		}
	}
}
