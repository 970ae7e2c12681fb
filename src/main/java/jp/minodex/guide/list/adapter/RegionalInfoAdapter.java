/*
 * Fetches the area notices for the device's current prefecture and city and lists them in one
 * section. The constructor starts fetch: reverse geocoding stores the prefecture and city, and a
 * worker thread requests the URL. fetchSuccess parses the JSON array with Gson and posts the
 * result to the main thread through handler. A tap bundles the chosen Commons with the stored
 * prefecture and city and pushes a CommonsDetailFragment onto the parent container.
 */
package jp.minodex.guide.list.adapter;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.json.commons.Commons;
import jp.minodex.core.list.CoreAdapter;
import jp.minodex.core.net.HttpClient;
import jp.minodex.core.net.ReverseGeocoder;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.guide.fragment.CommonsDetailFragment;
import jp.minodex.guide.fragment.RegionalInfoFragment;
import jp.talsaren.pref.bousai.R;

/**
 * Lists the area information of the current location's prefecture and city (first page only). A
 * tap opens the item's detail.
 */
public class RegionalInfoAdapter extends CoreAdapter {

	/**
	 * Kept from the geocoder so the detail screen receives the same location.
	 */
	private String prefecture;
	private String city;

	/**
	 * Stays null until a fetch succeeds, and the list is empty until then.
	 */
	private Commons[] response;

	public RegionalInfoAdapter(RegionalInfoFragment fragment) {
		super(fragment);
		fetch();
	}

	/**
	 * Finds the prefecture and city of the current location, then fetches their area information.
	 */
	private void fetch() {
		((RegionalInfoFragment) fragment).presentIndicator();
		ReverseGeocoder.getInstance().doReverseGeocode(new ReverseGeocoder.ReverseGeocoderCallback() {
			@Override
			public void reverseGeocodingSuccess(String prefecture, String city) {
				// Stored before the URL check, so they are set even when the fetch then fails.
				RegionalInfoAdapter.this.prefecture = prefecture;
				RegionalInfoAdapter.this.city = city;
				// Names are passed as received, null included; a null URL is reported as a
				// failure.
				final String URLString = URLStringFactory.URLStringForRegionalInfo(prefecture, city);
				if (URLString == null) {
					fetchFailure(new Exception("URLString is null."));
					return;
				}
				Log.e(AppUtil.getTag(), URLString);
				new Thread(() -> {
					try {
						// The request runs off the main thread; errors from the request or the
						// parsing end in fetchFailure.
						String string = HttpClient.getString(URLString);
						fetchSuccess(string);
					}
					catch (Exception e) {
						fetchFailure(e);
					}
				}).start();
			}

			@Override
			public void reverseGeocodingFailure(Exception e) {
				fetchFailure(e);
			}
		});
	}

	/**
	 * Runs on the worker thread; the view updates are posted to the main thread.
	 */
	private void fetchSuccess(String string) {
		final Commons[] response = new Gson().fromJson(string, Commons[].class);
		handler.post(() -> {
			// Assigned on the main thread together with the reload, so binding always reads the
			// latest array.
			this.response = response;
			((RegionalInfoFragment) fragment).hideIndicator();
			reloadData();
		});
	}

	@Override
	public void fetchFailure(Exception e) {
		super.fetchFailure(e);
		// Posted because failures can arrive from the worker thread.
		handler.post(() -> ((RegionalInfoFragment) fragment).hideIndicator());
	}

	public void reloadData() {
		generateDataSource();
		notifyDataSetChanged();
	}

	/**
	 * One section; an empty answer gives one row with the no-data text.
	 */
	private void generateDataSource() {
		dataSource.clear();
		if (response == null) {
			return;
		}
		List array = new ArrayList<>();
		for (Commons commons : response) {
			// Copied into a raw list so that the null no-data marker can be added below.
			array.add(commons);
		}
		if (array.isEmpty()) {
			// A single null row shows the no-data text with no click action.
			array.add(null);
		}
		// The section title is the literal text "null", hidden by the transparent pinned header.
		dataSource.add(new Pair<>("null", array));
	}

	@Override
	public void configurePinnedHeader(View headerView, int section, int alpha) {
		TextView header = (TextView) headerView;
		header.setBackgroundColor(Color.TRANSPARENT);
		header.setTextColor(Color.TRANSPARENT);
	}

	@Override
	public View getAmazingView(int position, View convertView, ViewGroup parent) {
		final Commons commons = (Commons) getItem(position);

		if (convertView == null) {
			LayoutInflater inflater = fragment.getActivity().getLayoutInflater();
			convertView = inflater.inflate(R.layout.table_cell_view_blue, null);
		}

		TextView title = (TextView) convertView.findViewById(androidx.media.R.id.title);
		title.setTypeface(Typeface.DEFAULT_BOLD);
		title.setTextSize(16);
		title.setGravity(Gravity.LEFT);

		TextView description = (TextView) convertView.findViewById(R.id.description);
		description.setTypeface(Typeface.DEFAULT);
		description.setTextSize(14);
		description.setGravity(Gravity.LEFT);
		description.setVisibility(View.VISIBLE);

		ImageView image = (ImageView) convertView.findViewById(R.id.image);
		image.setVisibility(View.GONE);

		ImageView indicator = (ImageView) convertView.findViewById(R.id.accessory_disclosure_indicator);
		indicator.setVisibility(View.VISIBLE);

		if (commons != null) {
			title.setText(commons.getPn_title());
			description.setText(commons.getPn_body());
			// The position is read from the tag at click time, since the tag is rewritten on every
			// bind.
			convertView.setOnClickListener(view -> selectedAtPosition((Integer) view.getTag()));
		} else {
			title.setText(fragment.getString(R.string.commons_no_data_title));
			description.setVisibility(View.GONE);
			indicator.setVisibility(View.GONE);
			convertView.setOnClickListener(null);
		}

		convertView.setTag(position);

		return convertView;
	}

	private void selectedAtPosition(int position) {
		// Only rows with a Commons are clickable, so this is never the no-data row.
		Commons commons = (Commons) getItem(position);

		Bundle arguments = new Bundle();
		arguments.putString("prefecture", prefecture);
		arguments.putString("city", city);
		arguments.putParcelable("commons", commons);
		arguments.putString("navigation_back_text", ((RegionalInfoFragment) fragment).getNavigationTitleText());

		// The detail is built with these arguments and then pushed onto the fragment's parent,
		// which must be a BaseContainerFragment.
		CommonsDetailFragment detailFragment = new CommonsDetailFragment();
		detailFragment.setArguments(arguments);

		((BaseContainerFragment) fragment.getParentFragment()).pushFragment(detailFragment, true);
	}
}
