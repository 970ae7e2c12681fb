/*
 * Shows a sectioned list built from JSON whose "sections" each hold a title and "results". The
 * data is fetched page by page from baseURLString or replaced by a keyword search. fetch and
 * search both download on worker threads and end in fetchSuccess, which stores the result of
 * mergeResponse in the inherited jsonObject and posts the UI update to the inherited handler. That
 * update shows the search bar for shelter lists, rebuilds dataSource and redraws the list. Tapping
 * a row either drills into another GeographyFragment or hands the item to MainActivity's map
 * screen, depending on the response type and the item type.
 */
package jp.minodex.guide.list.adapter;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.list.CoreAdapter;
import jp.minodex.core.net.HttpClient;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.guide.db.Geography;
import jp.minodex.guide.fragment.GeographyFragment;
import jp.minodex.guide.fragment.HomeFragment;
import jp.minodex.guide.list.item.GeographyItem;
import jp.talsaren.pref.bousai.MainActivity;
import jp.talsaren.pref.bousai.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeographyAdapter extends CoreAdapter {

	private String baseURLString;

	/**
	 * Starts loading page 1 immediately. The fragment must be a GeographyFragment, because it is
	 * cast throughout.
	 */
	public GeographyAdapter(GeographyFragment fragment, String baseURLString) {
		super(fragment);
		this.baseURLString = baseURLString;
		fetch(1);
	}

	private JSONObject loadFromDB() throws JSONException {
		List<Geography> geographies = new Select().from(Geography.class).where("URL = ?", baseURLString).limit(1).execute();
		if (geographies.size() == 0) {
			return null;
		}

		Geography geography = geographies.get(0);
		return new JSONObject(geography.result);
	}

	private void saveToDB() throws JSONException {
		String responseType = jsonObject.getString("responseType");
		if (responseType.equals("shelterList")) {
			return;
		}

		List<Geography> geographies = new Select().from(Geography.class).where("URL = ?", baseURLString).limit(1).execute();
		Geography geography = null;
		if (geographies.size() == 0) {
			geography = new Geography();
		}
		else {
			geography = geographies.get(0);
		}

		geography.URL = baseURLString;
		geography.result = jsonObject.toString();
		geography.save();
	}

	private void increaseInternalPageOfJSONPage() throws JSONException {
		resetPage();
		if (jsonObject.has("page")) {
			int page = jsonObject.getInt("page");
			for (int i = 0; i < page; i++) {
				nextPage();
			}
		}
	}

	private void fetch(final int page) {

		((GeographyFragment) fragment).presentIndicator();

		new Thread(() -> {
			try {
				// Builds the page URL from baseURLString and the requested page number.
				String URLString = URLStringFactory.URLStringForPage(baseURLString, page);
				// The paging counter is updated on the worker thread before the request is made.
				if (page == 1) {
					resetPage();
				}
				else {
					nextPage();
				}

				Log.e(AppUtil.getTag(), URLString);

				String response = HttpClient.getString(URLString);
				fetchSuccess(response);
			}
			catch (Exception e) {
				Log.e(AppUtil.getTag(), "Exception occured.", e);
				fetchFailure(e);
			}
		}).start();
	}

	public void search(String searchWord) {
		// Search needs the fragment's item with a non-zero id. Otherwise nothing is sent and the
		// list stays as it is.
		if (((GeographyFragment) fragment).getItem() == null || ((GeographyFragment) fragment).getItem().getId() == 0) {
			return;
		}

		// The URL combines the search word with that item's id and its shelter sub-type id.
		final String URLString = URLStringFactory.URLStringForGeography(searchWord, ((GeographyFragment) fragment).getItem().getId(), ((GeographyFragment) fragment).getItem().getShelterSubTypeId());

		new Thread(() -> {
			try {
				String response = HttpClient.getString(URLString);

				// Search results replace the current response instead of being merged
				jsonObject = null;

				fetchSuccess(response);
			}
			catch (Exception e) {
				Log.e(AppUtil.getTag(), "Exception occured.", e);
				fetchFailure(e);
			}
		}).start();
	}

	private void fetchSuccess(String response) {
		try {
			// Runs on the worker thread. A merge failure is logged and passed to fetchFailure, and
			// no UI update is posted.
			this.jsonObject = mergeResponse(response);

			// View changes go through the inherited handler rather than being made on the worker
			// thread.
			handler.post(() -> {
				((GeographyFragment) fragment).hideIndicator();
				// Checked after every response, so any shelterList result shows the search bar.
				presentSearchBarIfNeeded();

				generateDataSource();
				notifyDataSetChanged();
			});
		}
		catch (Exception e) {
			Log.e(AppUtil.getTag(), "Exception occured.", e);
			fetchFailure(e);
		}
	}

	private void generateDataSource() {
		try {
			dataSource.clear();
			// Each element of "sections" becomes one Pair of its title and its list of
			// GeographyItem, in response order.
			JSONArray sections = jsonObject.getJSONArray("sections");
			for (int i = 0; i < sections.length(); i++) {
				JSONObject section = (JSONObject) sections.get(i);

				String title = section.getString("title");

				JSONArray results = section.getJSONArray("results");
				List array = new ArrayList<>();
				for (int j = 0; j < results.length(); j++) {
					JSONObject result = (JSONObject) results.get(j);

					GeographyItem item = new GeographyItem();
					// Every key is optional. A missing one leaves that item field unset.
					if (result.has("id")) {
						item.setId(result.getInt("id"));
					}

					if (result.has("title")) {
						item.setTitle(result.getString("title"));
					}

					if (result.has("href")) {
						item.setHref(result.getString("href"));
					}

					if (result.has("type")) {
						item.setType(result.getString("type"));
					}

					if (result.has("shelter_sub_type_id")) {
						item.setShelterSubTypeId(result.getInt("shelter_sub_type_id"));
					}

					if (result.has("providingStatus")) {
						item.setProvidingStatus(result.getString("providingStatus"));
					}

					array.add(item);
				}
				Pair pair = new Pair<>(title, array);
				dataSource.add(pair);
			}
		}
		catch (JSONException e) {
			// A JSONException stops the build midway and keeps the sections already added. A
			// missing "sections" key leaves dataSource empty.
			Log.e(AppUtil.getTag(), "Exception occured.", e);
		}
	}

	private void presentSearchBarIfNeeded() {
		try {
			// A missing responseType is logged and no search bar is shown.
			String responseType = jsonObject.getString("responseType");
			if (responseType.equals("shelterList")) {
				((GeographyFragment) fragment).presentSearchBar();
			}
		}
		catch (Exception e) {
			Log.e(AppUtil.getTag(), "Exception occured.", e);
		}
	}

	@Override
	protected void onNextPageRequested(int nextPageNumber) {
		// Requests from the base adapter for more rows load the next page and pass it through
		// fetchSuccess.
		fetch(nextPageNumber);
	}

	@Override
	public View getAmazingView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			LayoutInflater inflater = fragment.getActivity().getLayoutInflater();
			convertView = inflater.inflate(R.layout.table_cell_view_blue, null);
		}

		GeographyItem item = (GeographyItem) getItem(position);

		TextView title = (TextView) convertView.findViewById(androidx.media.R.id.title);

		if (item != null) {
			title.setText(item.getTitle());
		}

		TextView description = (TextView) convertView.findViewById(R.id.description);
		description.setVisibility(View.GONE);

		// The listener reads the tag set below, so a recycled view opens the item now at its
		// position.
		convertView.setOnClickListener(view -> {
			int i = (Integer) view.getTag();
			selectedAtPosition(i);
		});

		convertView.setTag(position);

		return convertView;
	}

	private void selectedAtPosition(int position) {
		GeographyItem item = (GeographyItem) getItem(position);

		Bundle arguments = new Bundle();
		// The whole GeographyItem goes to the next screen, whichever branch is taken.
		arguments.putParcelable("item", item);

		arguments.putString("navigation_back_text", ((GeographyFragment) fragment).getNavigationTitleText());

		try {
			// Shelters and government offices open on the map; everything else drills down
			String responseType = jsonObject.getString("responseType");
			// && binds tighter than ||, so any row of a shelterList response, or a
			// governmentOfficeDetail row of any response, goes to the map.
			if (responseType.equals("shelterList") || item.getType() != null && item.getType().equals("governmentOfficeDetail")) {
				arguments.putSerializable("layout_mode", HomeFragment.LayoutMode.MAP);
				arguments.putSerializable("initial_action_mode", HomeFragment.InitialActionMode.NONE);

				((MainActivity) fragment.getActivity()).presentHomeFragment(arguments);
			}
			else {
				// This local name shadows the field, hence this.fragment when pushing.
				GeographyFragment fragment = new GeographyFragment();
				fragment.setArguments(arguments);

				((BaseContainerFragment) this.fragment.getParentFragment()).pushFragment(fragment, true);
			}
		}
		catch (Exception e) {
			// A missing responseType lands here: the error is logged and no screen opens.
			Log.e(AppUtil.getTag(), "Exception occured.", e);
		}
	}
}
