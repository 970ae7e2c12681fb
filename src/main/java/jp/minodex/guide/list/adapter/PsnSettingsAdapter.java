/*
 * Shows the saved broadcast-area settings as one section. Each row holds the setting's name and a
 * delete button that calls PreferencePsnSettingsFragment.delete with the setting's id. setSettings
 * only swaps the array; reloadData rebuilds the section and notifies the list.
 */
package jp.minodex.guide.list.adapter;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.minodex.core.json.psn.Setting;
import jp.minodex.core.list.CoreAdapter;
import jp.minodex.guide.fragment.PreferencePsnSettingsFragment;
import jp.talsaren.pref.bousai.R;

/**
 * Lists the registered broadcast areas, each with a delete button, which is disabled offline.
 */
public class PsnSettingsAdapter extends CoreAdapter {

	/**
	 * A null array gives an empty list.
	 */
	private Setting[] settings;

	/** False while offline: the rows are shown but cannot be deleted. */
	private final Boolean enabled;

	public PsnSettingsAdapter(PreferencePsnSettingsFragment fragment, Setting[] settings, Boolean enabled) {
		super(fragment);
		this.settings = settings;
		this.enabled = enabled;
		// enabled is unboxed on every bind, so it must not be null.
		reloadData();
	}

	public void setSettings(Setting[] settings) {
		this.settings = settings;
	}

	public void reloadData() {
		dataSource.clear();
		if (settings != null) {
			List<Setting> list = new ArrayList<>();
			Collections.addAll(list, settings);
			// The section title is the literal text "null", and configurePinnedHeader makes the
			// header transparent.
			dataSource.add(new Pair<>("null", list));
		}
		notifyDataSetChanged();
	}

	@Override
	public void configurePinnedHeader(View header, int position, int alpha) {
		TextView headerView = (TextView) header;
		headerView.setBackgroundColor(Color.TRANSPARENT);
		headerView.setTextColor(Color.TRANSPARENT);
	}

	@Override
	public View getAmazingView(int position, View view, ViewGroup parent) {
		final Setting setting = (Setting) getItem(position);
		if (view == null) {
			view = fragment.getActivity().getLayoutInflater().inflate(R.layout.table_cell_view_psn_settings, null);
		}
		View content = view.findViewById(R.id.content_view);
		Button deleteButton = content.findViewById(R.id.deleteButton);
		if (setting != null) {
			((TextView) content.findViewById(androidx.media.R.id.title)).setText(setting.getName());
			// Set again on every bind, so a recycled row deletes the setting it now shows.
			deleteButton.setOnClickListener(v -> ((PreferencePsnSettingsFragment) fragment).delete(setting.getId()));
		}
		// Applied to every row, including one without a setting.
		deleteButton.setEnabled(enabled);
		view.setTag(position);
		return view;
	}
}
