/*
 * Loads the Commons entries for one category, prefecture and city and shows them as a single list
 * section with no visible header. The four-argument constructor starts fetch, which shows the
 * fragment's indicator and downloads on a worker thread. fetchSuccess parses the JSON array into
 * moreResponse and posts hideIndicator and reloadData to the inherited handler. reloadData
 * rebuilds dataSource from moreResponse and then redraws the list. Each row's click opens a
 * CommonsDetailFragment through the parent container, so the fragment must be a
 * CommonsMoreFragment and its parent a BaseContainerFragment, since both are cast without checks.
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
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.json.commons.Commons;
import jp.minodex.core.list.CoreAdapter;
import jp.minodex.core.net.HttpClient;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.guide.fragment.CommonsDetailFragment;
import jp.minodex.guide.fragment.CommonsMoreFragment;
import jp.minodex.guide.list.item.CommonsMoreItem;
import jp.talsaren.pref.bousai.R;

public class CommonsMoreAdapter extends CoreAdapter {

	private String category;
	private String prefecture;
	private String city;

	/**
	 * Parsed response. It stays null until a fetch succeeds, and generateDataSource reads it.
	 */
	private Commons[] moreResponse;

	/**
	 * Leaves the three filters null, so no fetch ever starts from this constructor.
	 */
	public CommonsMoreAdapter(Fragment fragment) {
		super(fragment);
	}

	/**
	 * Stores the filters and fetches at once, so the fragment must already be a
	 * CommonsMoreFragment when this runs.
	 */
	public CommonsMoreAdapter(Fragment fragment, final String category, final String prefecture, final String city) {
		this(fragment);
		this.category = category;
		this.prefecture = prefecture;
		this.city = city;

		fetch();
	}

	private void fetch() {
		// All three filters are required. If any is null, the list is left untouched and the
		// indicator is never shown.
		if (category == null || prefecture == null || city == null) {
			return;
		}

		((CommonsMoreFragment) fragment).presentIndicator();

		try {
			// Always requests page 1 of the index for these filters.
			final String URLString = URLStringFactory.URLStringForCommonsIndex(category, prefecture, city, 1);
			if (URLString == null) {
				fetchFailure(new Exception("URLString is null."));
				return;
			}
			Log.e(AppUtil.getTag(), URLString);

			// The HTTP call runs off the calling thread, and both success and failure are reported
			// from that worker thread.
			new Thread(new Runnable() {
				@Override public void run() {
					try {
						String response = HttpClient.getString(URLString);
						fetchSuccess(response);
					}
					catch (Exception e) {
						fetchFailure(e);
					}
				}
			}).start();
		}
		catch (Exception e) {
			fetchFailure(e);
		}
	}

	private void fetchSuccess(String response) {
		try {

			Gson gson = new Gson();
			// Parsing happens on the worker thread. A parse error goes to fetchFailure, and the UI
			// update below is never posted.
			this.moreResponse = gson.fromJson(response, Commons[].class);

			// Indicator and list changes go through the inherited handler instead of touching
			// views from the worker thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					((CommonsMoreFragment) fragment).hideIndicator();
					reloadData();
				}
			});
		}
		catch (Exception e) {
			fetchFailure(e);
		}
	}

	public void reloadData() {
		// dataSource must be rebuilt before notifyDataSetChanged, or the list would redraw stale
		// rows.
		generateDataSource();
		notifyDataSetChanged();
	}

	private void generateDataSource() {
		dataSource.clear();
		try {
			// A null moreResponse throws here. The catch prints it, and dataSource stays empty
			// after the clear above.
			if (moreResponse.length == 0) {
				// A single empty item shows the "no data" cell
				List array = new ArrayList<>();
				CommonsMoreItem item = new CommonsMoreItem();
				array.add(item);
				Pair section = new Pair<>("null", array);
				dataSource.add(section);
			}
			else {
				List array = new ArrayList<>();
				for (Commons commons : moreResponse) {
					CommonsMoreItem item = new CommonsMoreItem();
					item.setCommons(commons);
					array.add(item);
				}
				// Everything goes into one section titled with the literal string "null", which
				// configurePinnedHeader never lets show.
				Pair section = new Pair<>("null", array);
				dataSource.add(section);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void configurePinnedHeader(View headerView, int section, int alpha) {
		TextView header = (TextView) headerView;
		// Background and text are both transparent, so the pinned header shows nothing.
		header.setBackgroundColor(Color.TRANSPARENT);
		header.setTextColor(Color.TRANSPARENT);
	}

	@Override
	public View getAmazingView(int position, View convertView, ViewGroup parent) {
		final CommonsMoreItem item = (CommonsMoreItem) getItem(position);

		if (convertView == null) {
			LayoutInflater inflater = fragment.getActivity().getLayoutInflater();
			convertView = inflater.inflate(R.layout.table_cell_view_orange, null);
		}

		// Views are recycled, which is why every visibility, text and listener below is set again
		// on each bind.
		View contentView = convertView.findViewById(R.id.content_view);
		contentView.setBackgroundColor(fragment.getResources().getColor(R.color.white));

		TextView title = (TextView) convertView.findViewById(androidx.media.R.id.title);
		title.setTypeface(Typeface.DEFAULT_BOLD);
		title.setTextSize(16);
		title.setGravity(Gravity.LEFT);
		title.setVisibility(View.VISIBLE);

		TextView description = (TextView) convertView.findViewById(R.id.description);
		description.setTypeface(Typeface.DEFAULT);
		description.setTextSize(14);
		description.setGravity(Gravity.LEFT);
		description.setVisibility(View.VISIBLE);

		ImageView indicator = (ImageView) convertView.findViewById(R.id.accessory_disclosure_indicator);
		indicator.setVisibility(View.VISIBLE);

		if (item != null) {
			if (item.getCommons() != null) {
				title.setText(item.getCommons().getPn_title());

				description.setText(item.getCommons().getPn_body());

				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The tag holds the row's position from the latest bind, so a recycled
						// view opens the entry now shown in it.
						int i = ((Integer) view.getTag()).intValue();
						selectedAtPosition(i);
					}
				});
			}
			else {
				// An item without Commons is the placeholder from generateDataSource. It shows a
				// title only, with no arrow and no click action.
				title.setText(fragment.getString(R.string.commons_no_data_title));

				description.setVisibility(View.GONE);

				indicator.setVisibility(View.GONE);

				convertView.setOnClickListener(null);
			}
		}

		convertView.setTag(position);

		return convertView;
	}

	private void selectedAtPosition(int position) {
		CommonsMoreItem item = (CommonsMoreItem) getItem(position);

		Bundle arguments = new Bundle();

		arguments.putString("prefecture", prefecture);
		arguments.putString("city", city);
		// The detail screen receives the Commons entry as a Parcelable together with the location.
		arguments.putParcelable("commons", item.getCommons());
		arguments.putString("navigation_back_text", ((CommonsMoreFragment) fragment).getNavigationTitleText());

		// This local name shadows the field, hence this.fragment when pushing.
		CommonsDetailFragment fragment = new CommonsDetailFragment();
		fragment.setArguments(arguments);

		((BaseContainerFragment) this.fragment.getParentFragment()).pushFragment(fragment, true);
	}
}
