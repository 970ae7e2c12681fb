/*
 * Builds a sectioned list of disaster notices for the device's current prefecture and city. The
 * constructor starts fetch, which reverse-geocodes, requests the index on a worker thread and
 * parses it with Gson. It then posts the result to the main thread through handler, where the
 * state is reset and the list rebuilt. The fragment's checked segment picks the JMX or the L-alert
 * categories each time generateDataSource runs. doTranslation keeps its own translated-string
 * cache and flag for each segment, so each segment keeps its own original or translated state.
 */
package jp.minodex.guide.list.adapter;

import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.util.Pair;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.Translation;
import jp.minodex.core.json.commons.Commons;
import jp.minodex.core.json.commons.IndexResponse;
import jp.minodex.core.list.CoreAdapter;
import jp.minodex.core.net.HttpClient;
import jp.minodex.core.net.ReverseGeocoder;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.guide.fragment.CommonsFragment;
import jp.talsaren.pref.bousai.R;

/**
 * Lists the disaster information (Commons) of the current location's prefecture and city, one
 * section per category: the L-alert list or the JMA (JMX) list, as the fragment's segment is
 * checked. Each list can be shown translated.
 */
public class CommonsAdapter extends CoreAdapter {

	/** Whether the L-alert list is shown translated. */
	public boolean didTranslateLAlert = false;

	/** Whether the JMX list is shown translated. */
	public boolean didTranslateJmx = false;

	/**
	 * Latest parsed index; it stays null until the first fetch succeeds, and meanwhile
	 * generateDataSource leaves the list empty.
	 */
	private IndexResponse indexResponse;

	/** Translated pn_title and pn_body pairs, in the order of IndexResponse.getSortedTranslateSources. */
	private List<String> stringsForTranslatedLAlert;
	/**
	 * Same layout for the JMX list; each cache stays null until its translation arrives and is
	 * cleared whenever a new index arrives.
	 */
	private List<String> stringsForTranslatedJmx;

	public CommonsAdapter(CommonsFragment fragment) {
		super(fragment);
		// The fetch starts from the constructor, so the fragment must already be able to show its
		// indicator when the adapter is created.
		fetch();
	}

	/**
	 * Finds the prefecture and city of the current location, then fetches their index.
	 */
	private void fetch() {
		((CommonsFragment) fragment).presentIndicator();
		ReverseGeocoder.getInstance().doReverseGeocode(new ReverseGeocoder.ReverseGeocoderCallback() {
			@Override
			public void reverseGeocodingSuccess(String prefecture, String city) {
				// If either name is missing, no URL is built and the null sends the request down
				// the failure path below.
				final String URLString = prefecture == null || city == null ? null : URLStringFactory.URLStringForCommonsIndex(prefecture, city);
				if (URLString == null) {
					fetchFailure(new Exception("URLString is null."));
					return;
				}
				Log.e(AppUtil.getTag(), URLString);
				// HTTP runs off the main thread; both outcomes end in fetchSuccess or
				// fetchFailure, which post their view work back through handler.
				new Thread(() -> {
					try {
						String response = HttpClient.getString(URLString);
						fetchSuccess(response);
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
	private void fetchSuccess(String response) {
		// Parsing happens on the worker thread, inside the caller's try, so malformed JSON ends in
		// fetchFailure rather than reaching the list.
		final IndexResponse indexResponse = new Gson().fromJson(response, IndexResponse.class);
		handler.post(() -> {
			// All fields are replaced together in one posted task, so getAmazingView never sees a
			// new index with old translations.
			this.indexResponse = indexResponse;
			// Old translations are dropped because their title/body pairs followed the previous
			// index's order.
			this.stringsForTranslatedLAlert = null;
			this.stringsForTranslatedJmx = null;
			this.didTranslateLAlert = false;
			this.didTranslateJmx = false;
			((CommonsFragment) fragment).hideIndicator();
			// The flags are reset before setupTranslationButton runs, so the button is refreshed
			// against the untranslated state.
			reloadData();
			((CommonsFragment) fragment).setupTranslationButton();
		});
	}

	@Override
	public void fetchFailure(Exception e) {
		super.fetchFailure(e);
		// The indicator is hidden through handler because failures arrive from the geocoder
		// callback or from the worker thread.
		handler.post(() -> ((CommonsFragment) fragment).hideIndicator());
	}

	private IndexResponse.IndexType getIndexType() {
		// Any checked id other than button_jmx, including none, selects the L-alert (COMMONS)
		// list.
		return ((CommonsFragment) fragment).getCheckedRadioButtonId() == R.id.button_jmx ? IndexResponse.IndexType.JMX : IndexResponse.IndexType.COMMONS;
	}

	/**
	 * Shows the checked list in its original text.
	 */
	public void reloadData() {
		// Passing null makes every row use its item's own pn_title and pn_body.
		generateDataSource(null);
		notifyDataSetChanged();
	}

	/**
	 * Shows the checked list translated.
	 */
	public void reloadTranslatedData() {
		// If the checked segment's cache is still null, this gives the same rows as reloadData.
		generateDataSource(getIndexType() == IndexResponse.IndexType.JMX ? stringsForTranslatedJmx : stringsForTranslatedLAlert);
		notifyDataSetChanged();
	}

	/**
	 * One section per category, in IndexResponse's order. A category without items gets one
	 * empty row that shows the no-data text.
	 *
	 * @param translations translated title and body pairs, or null for the original text
	 */
	private void generateDataSource(List<String> translations) {
		dataSource.clear();
		// Both lists must be present; otherwise the list stays empty instead of showing one half.
		if (indexResponse == null || indexResponse.getCommons() == null || indexResponse.getJmx() == null) {
			return;
		}
		IndexResponse.IndexType type = getIndexType();
		// The index walk below assumes the translation list follows this same category and item
		// order, as produced by getSortedTranslateSources.
		List<String> categories = type == IndexResponse.IndexType.JMX ? indexResponse.getSortedJmxCategories() : indexResponse.getSortedCommonsCategories();
		// Runs across all sections, two strings per item: the title at the even position and the
		// body at the next one.
		int translationIndex = 0;
		for (String category : categories) {
			List<Commons> items = indexResponse.getCommonsList(category);
			// Categories whose getter could not be resolved have no translation sources either.
			if (items == null) {
				// A skipped category adds no section and advances no translation index.
				continue;
			}
			List array = new ArrayList<>();
			for (Commons commons : items) {
				// Example: with three items and five translated strings, items 0 and 1 use 0–1 and
				// 2–3; item 2 fails 4 + 1 < 5 and falls back to its original text.
				if (translations != null && translationIndex + 1 < translations.size()) {
					array.add(new Pair<>(commons, new String[] { translations.get(translationIndex), translations.get(translationIndex + 1) }));
				} else {
					array.add(new Pair<>(commons, new String[] { commons.getPn_title(), commons.getPn_body() }));
				}
				// Advances on the fallback too, so later items stay aligned with their pairs.
				translationIndex += 2;
			}
			if (array.isEmpty()) {
				// The (null, null) pair is the no-data row, which getAmazingView shows without a
				// click action.
				array.add(new Pair<Commons, String[]>(null, null));
			}
			dataSource.add(new Pair<>(indexResponse.getSectionTitle(fragment.getActivity(), category), array));
		}
	}

	/**
	 * Toggles the checked list between its original and translated text. A translation already
	 * received is reused.
	 */
	public void doTranslation() {
		final IndexResponse.IndexType type = getIndexType();
		final boolean isJmx = type == IndexResponse.IndexType.JMX;
		// Already translated: switch back to the original text but keep the cache for the next
		// toggle.
		if (isJmx ? didTranslateJmx : didTranslateLAlert) {
			setDidTranslate(isJmx, false);
			reloadData();
			((CommonsFragment) fragment).setupTranslationButton();
			return;
		}
		// A cached translation is shown again without a new request.
		if ((isJmx ? stringsForTranslatedJmx : stringsForTranslatedLAlert) != null) {
			setDidTranslate(isJmx, true);
			reloadTranslatedData();
			((CommonsFragment) fragment).setupTranslationButton();
			return;
		}
		// Nothing has been loaded yet, so there is nothing to translate.
		if (indexResponse == null) {
			return;
		}
		((CommonsFragment) fragment).presentIndicator();
		// Translates from Japanese into the app's configured language; the result is cached for
		// the segment captured in type.
		Translation.translateArray(new Translation.TranslationTranslateArrayListener() {
			@Override
			public void onSucceeded(List<String> list) {
				handler.post(() -> {
					((CommonsFragment) fragment).hideIndicator();
					if (isJmx) {
						// Stored under the captured segment, not the one checked now.
						stringsForTranslatedJmx = list;
					} else {
						stringsForTranslatedLAlert = list;
					}
					setDidTranslate(isJmx, true);
					// The other segment may have been checked while the translation ran.
					if (getIndexType() == type) {
						reloadTranslatedData();
					}
					((CommonsFragment) fragment).setupTranslationButton();
				});
			}

			@Override
			public void onFailed(Exception e) {
				Log.e(AppUtil.getTag(), "onFailed: ", e);
				// The flag stays false and the cache stays null, so the next tap sends the request
				// again.
				handler.post(() -> {
					((CommonsFragment) fragment).hideIndicator();
					Toast.makeText(fragment.getActivity(), fragment.getString(R.string.translation_failure), Toast.LENGTH_LONG).show();
				});
			}
		}, indexResponse.getSortedTranslateSources(type), "ja", AppUtil.getMSTextTranslateLanguage(), false);
	}

	private void setDidTranslate(boolean isJmx, boolean didTranslate) {
		if (isJmx) {
			didTranslateJmx = didTranslate;
		} else {
			didTranslateLAlert = didTranslate;
		}
	}

	@Override
	public View getAmazingView(int position, View convertView, ViewGroup parent) {
		// The pair built in generateDataSource: first is the Commons (null for the no-data row),
		// second is the title and body to show.
		final Pair<Commons, String[]> item = (Pair<Commons, String[]>) getItem(position);

		if (convertView == null) {
			LayoutInflater inflater = fragment.getActivity().getLayoutInflater();
			convertView = inflater.inflate(R.layout.table_cell_view_orange, null);
		}

		// Recycled views may come from the no-data row, so every property is reset here.
		TextView title = (TextView) convertView.findViewById(androidx.media.R.id.title);
		title.setTypeface(Typeface.DEFAULT_BOLD);
		title.setTextSize(16);
		title.setGravity(Gravity.LEFT);

		TextView description = (TextView) convertView.findViewById(R.id.description);
		description.setTypeface(Typeface.DEFAULT);
		description.setTextSize(14);
		description.setGravity(Gravity.LEFT);
		description.setVisibility(View.VISIBLE);

		ImageView indicator = (ImageView) convertView.findViewById(R.id.accessory_disclosure_indicator);
		indicator.setVisibility(View.VISIBLE);

		if (item != null && item.first != null) {
			// second already holds either the translated or the original text, as chosen in
			// generateDataSource.
			title.setText(item.second[0]);
			description.setText(item.second[1]);
			// The position is read from the tag at click time, because the tag is rewritten on
			// every bind of a recycled view.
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

	/**
	 * Fetches the chosen item's detail and opens it.
	 */
	private void selectedAtPosition(int position) {
		// Reached only from rows with a Commons, since the no-data row has its listener cleared.
		Pair<Commons, String[]> item = (Pair<Commons, String[]>) getItem(position);
		((CommonsFragment) fragment).tryToPresentDetail(item.first.getId());
	}
}
