/*
 * Lists Local entries fetched from baseURLString and caches the raw JSON for each URL in the
 * Geography table through ActiveAndroid. fetch(1) first tries the cached response; when one exists
 * it builds the list right away on the calling thread. Otherwise, and for later pages, a worker
 * thread downloads the URL, and fetchSuccess parses the response, stores it and posts the list
 * rebuild to the inherited handler. Tapping a row opens a CommonsMoreFragment for a city when this
 * adapter holds a local and a prefecture, and otherwise pushes another CommonsOtherLocalFragment
 * for the tapped local.
 */
package jp.minodex.guide.list.adapter;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import com.activeandroid.query.Select;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.json.commons.Local;
import jp.minodex.core.list.CoreAdapter;
import jp.minodex.core.net.HttpClient;
import jp.minodex.guide.db.Geography;
import jp.minodex.guide.fragment.CommonsMoreFragment;
import jp.minodex.guide.fragment.CommonsOtherLocalFragment;
import jp.minodex.guide.list.item.CommonsOtherLocalItem;
import jp.talsaren.pref.bousai.R;

import org.json.JSONException;

public class CommonsOtherLocalAdapter extends CoreAdapter {

	/**
	 * Request URL, and also the key for the cached row in the Geography table.
	 */
	private String baseURLString;

	/**
	 * When this and prefecture are both set, rows open city warning lists instead of another list
	 * of locals.
	 */
	private Local local;
	private Local[] locals;
	private String prefecture;

	/**
	 * Stores no URL and starts no fetch.
	 */
	public CommonsOtherLocalAdapter(Fragment fragment) {
		super(fragment);
	}

	public CommonsOtherLocalAdapter(CommonsOtherLocalFragment fragment, String baseURLString, Local local, String prefecture) {
		super(fragment);
		this.baseURLString = baseURLString;
		this.local = local;
		this.prefecture = prefecture;
		fetch(1);
	}

	private String loadFromDB() throws JSONException {
		// Returns the cached raw JSON for baseURLString, or null when nothing has been stored for
		// it.
		List<Geography> geographies = new Select().from(Geography.class).where("URL = ?", baseURLString).limit(1).execute();
		if (geographies.size() == 0) {
			return null;
		}

		Geography geography = geographies.get(0);
		return geography.result;
	}

	private void saveToDB(String response) {
		// Updates the row for this URL if one exists and inserts one otherwise, so repeated saves
		// keep one row per URL.
		List<Geography> geographies = new Select().from(Geography.class).where("URL = ?", baseURLString).limit(1).execute();
		Geography geography = null;
		if (geographies.size() == 0) {
			geography = new Geography();
		}
		else {
			geography = geographies.get(0);
		}

		geography.URL = baseURLString;
		geography.result = response;
		geography.save();
	}

	private void increaseInternalPageOfJSONPage() throws JSONException {
		resetPage();
		// For example, a "page" of 2 resets the counter and then calls nextPage twice. org.json
		// throws JSONException when the key is missing.
		int page = jsonObject.getInt("page");
		for (int i = 0; i < page; i++) {
			nextPage();
		}
	}

	private void fetch(final int page) {

		((CommonsOtherLocalFragment) fragment).presentIndicator();

		// The first page is served from the local cache when available
		if (page == 1) {
			try {
				String response = loadFromDB();
				if (response != null) {

					Gson gson = new Gson();
					this.locals = gson.fromJson(response, Local[].class);

					((CommonsOtherLocalFragment) fragment).hideIndicator();
					// The cached path rebuilds the list on the calling thread without going
					// through the handler.
					generateDataSource();
					// Advances the paging counter from the "page" value in jsonObject when present,
					// otherwise resets it, so the next onNextPageRequested continues after it.
					if (jsonObject != null) {
						increaseInternalPageOfJSONPage();
					}
					else {
						resetPage();
					}
					notifyDataSetChanged();

					return;
				}
			}
			catch (Exception e) {
			}
		}

		// Any cache miss or cache error falls through to here, so the network also serves page 1
		// when needed.
		try {
			final String URLString = baseURLString;
			if (page == 1) {
				// Page 1 restarts the paging counter, and any other page advances it by one before
				// the request.
				resetPage();
			}
			else {
				nextPage();
			}

			Log.e(AppUtil.getTag(), URLString);
			new Thread(new Runnable() {
				@Override
				public void run() {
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
			// If parsing throws, saveToDB is skipped, so only responses that Gson accepted reach
			// the cache.
			this.locals = gson.fromJson(response, Local[].class);

			saveToDB(response);

			handler.post(new Runnable() {
				@Override
				public void run() {
					((CommonsOtherLocalFragment) fragment).hideIndicator();
					generateDataSource();
					notifyDataSetChanged();
				}
			});
		}
		catch (Exception e) {
			fetchFailure(e);
		}
	}

	private void generateDataSource() {
		try {
			// A null locals throws inside this try. The exception is printed and the list is left
			// empty.
			dataSource.clear();
			List array = new ArrayList<>();
			for (Local local : locals) {
				CommonsOtherLocalItem item = new CommonsOtherLocalItem();
				item.setLocal(local);
				array.add(item);
			}
			// All locals go into one section titled with the literal string "null".
			Pair section = new Pair<>("null", array);
			dataSource.add(section);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onNextPageRequested(int nextPageNumber) {
		// Paging from the base adapter goes through fetch, so every page other than 1 bypasses the
		// cache.
		fetch(nextPageNumber);
	}

	@Override
	public View getAmazingView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			LayoutInflater inflater = fragment.getActivity().getLayoutInflater();
			convertView = inflater.inflate(R.layout.table_cell_view_blue, null);
		}

		CommonsOtherLocalItem item = (CommonsOtherLocalItem) getItem(position);

		TextView title = (TextView) convertView.findViewById(androidx.media.R.id.title);

		if (item != null) {
			if (item.getLocal().getName() != null) {
				title.setText(item.getLocal().getName());
			}
			// When both name and city are set, the city wins because it is applied second.
			if (item.getLocal().getCity() != null) {
				title.setText(item.getLocal().getCity());
			}
		}

		TextView description = (TextView) convertView.findViewById(R.id.description);
		description.setVisibility(View.GONE);

		// Every row gets a listener, and the tag set below maps the click back to the row's
		// current position.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int i = ((Integer) view.getTag()).intValue();
				selectedAtPosition(i);
			}
		});

		convertView.setTag(position);

		return convertView;
	}

	private void selectedAtPosition(int position) {
		CommonsOtherLocalItem item = (CommonsOtherLocalItem) getItem(position);

		Bundle arguments = new Bundle();

		arguments.putString("navigation_back_text", ((CommonsOtherLocalFragment) fragment).getNavigationTitleText());

		// In this branch the tap opens the warnings list for the tapped city, under the fixed
		// category and this adapter's prefecture.
		if (local != null && prefecture != null) {
			arguments.putString("category", "WeatherEmergencyWarningsAndWarningsAndAdvisories");
			arguments.putString("prefecture", prefecture);
			arguments.putString("city", item.getLocal().getCity());

			CommonsMoreFragment fragment = new CommonsMoreFragment();
			fragment.setArguments(arguments);

			((BaseContainerFragment) this.fragment.getParentFragment()).pushFragment(fragment, true);
		}
		else {

			// Otherwise the next screen receives the tapped local, and the local's name is passed
			// as its prefecture.
			arguments.putParcelable("local", item.getLocal());
			arguments.putString("prefecture", item.getLocal().getName());

			CommonsOtherLocalFragment fragment = new CommonsOtherLocalFragment();
			fragment.setArguments(arguments);

			((BaseContainerFragment) this.fragment.getParentFragment()).pushFragment(fragment, true);
		}
	}
}
