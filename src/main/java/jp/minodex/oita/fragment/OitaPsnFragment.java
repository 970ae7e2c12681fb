/*
 * Lists the stored PSN settings from Realm, lets the user delete them, and opens the geography
 * picker through the add button. onResume calls reload, which checks connectivity. When online it
 * enables the add button and rebuilds the list; when offline it only disables the add button and
 * leaves any existing list in place. The inner adapter puts every OitaPsnSetting record into one
 * section. Each row's delete button removes that record, clears NetworkResourceManager's cached
 * radio data source, and reloads the rows.
 */
package jp.minodex.oita.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.list.AmazingListView;
import jp.minodex.core.list.CoreAdapter;
import jp.minodex.core.view.AutoShrinkTextView;
import jp.minodex.oita.model.NetworkResourceManager;
import jp.minodex.oita.model.realm.OitaPsnSetting;
import jp.talsaren.pref.bousai.R;

public class OitaPsnFragment extends CoreFragment {

	/**
	 * The adapter and list view are created and discarded together in setupList; both are null
	 * until the first online resume.
	 */
	private OitaPsnAdapter adapter;
	private AmazingListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.view = inflater.inflate(R.layout.oita_psn_fragment, null);
		// The add button starts enabled here, and reload then disables it if there is no
		// connection.
		setupNavigation(true);
		return this.view;
	}

	@Override
	public void onResume() {
		super.onResume();
		reload();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void reload() {
		// A missing main activity counts as offline.
		final boolean connected = AppConfig.getInstance().getMainActivity() != null && AppConfig.getInstance().getMainActivity().isNetworkConnected();
		if (connected) {
			setupNavigation(true);
			setupList();
		} else {
			setupOffline();
		}
	}

	@Override
	public void setupOffline() {
		setupNavigation(false);
	}

	private void setupNavigation(Boolean enabled) {
		final LinearLayout navigationBar = this.view.findViewById(jp.minodex.java.ui.R.id.navigation);
		final View titleContainer = navigationBar.findViewById(R.id.navigation_title);
		final TextView titleView = titleContainer.findViewById(androidx.media.R.id.title);
		titleView.setText(R.string.title_psn_settings_initial);
		final View leftButton = navigationBar.findViewById(R.id.left_button);
		final TextView backLabel = leftButton.findViewById(androidx.media.R.id.title);
		backLabel.setText(getString(R.string.navigation_back_button_label));
		leftButton.setOnClickListener(v -> AppConfig.getInstance().getMainActivity().onBackPressed());
		final ImageView image = leftButton.findViewById(androidx.preference.R.id.image);
		image.setImageResource(R.drawable.navigation_back_indicator);
		final View rightButton = navigationBar.findViewById(R.id.right_button);
		// Passes this fragment so the picker can refer back to it.
		rightButton.setOnClickListener(v -> AppConfig.getInstance().getMainActivity().presentOitaPsnGeography(this));
		final ImageView rightButtonImage = rightButton.findViewById(androidx.preference.R.id.image);
		rightButtonImage.setImageResource(R.drawable.add_button);
		rightButtonImage.setVisibility(View.VISIBLE);
		final AutoShrinkTextView rightButtonTitle = rightButton.findViewById(androidx.media.R.id.title);
		rightButtonTitle.setVisibility(View.GONE);
		// With enabled set to false, the add button cannot be used while offline.
		rightButton.setEnabled(enabled);
	}

	private void setupList() {
		final LinearLayout listLayout = this.view.findViewById(R.id.list_layout);
		// Removes the previous list view before adding a new one, so repeated resumes replace the
		// list instead of stacking copies in the layout.
		if (this.adapter != null && this.listView != null) {
			listLayout.removeView(this.listView);
			this.listView = null;
			this.adapter = null;
		}
		final ColorDrawable sectionColor = new ColorDrawable(getResources().getColor(R.color.light_gray));
		this.adapter = new OitaPsnAdapter(this);
		this.adapter.reloadData();
		this.listView = new AmazingListView(getActivity());
		this.listView.setDivider(sectionColor);
		this.listView.setDividerHeight(1);
		// The header is inflated with attachToRoot set to false; the list view owns it as a pinned
		// header.
		this.listView.setPinnedHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.table_section_view_orange, this.listView, false));
		this.listView.setItemsCanFocus(true);
		this.listView.setAdapter(this.adapter);
		listLayout.addView(this.listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Builds a single section holding every stored setting in the order Realm returns them.
	 */
	private class OitaPsnAdapter extends CoreAdapter {

		public OitaPsnAdapter(Fragment fragment) {
			super(fragment);
		}

		public void reloadData() {
			generateDataSource();
			notifyDataSetChanged();
		}

		private void generateDataSource() {
			final RealmResults<OitaPsnSetting> results = OitaPsnSetting.getAllObjects();
			this.dataSource.clear();
			final List<OitaPsnSetting> list = new ArrayList<OitaPsnSetting>();
			for (final OitaPsnSetting setting : results) {
				list.add(setting);
			}
			// The section title is the literal string "null". configurePinnedHeader makes the
			// header invisible, so the title never shows.
			final Pair<String, List<?>> section = new Pair<String, List<?>>("null", list);
			this.dataSource.add(section);
		}

		@Override
		public void configurePinnedHeader(View header, int position, int alpha) {
			final TextView headerView = (TextView) header;
			// Colour 0 is fully transparent ARGB, so both the header background and its text are
			// invisible.
			headerView.setBackgroundColor(0);
			headerView.setTextColor(0);
		}

		@Override
		public View getAmazingView(int position, View convertView, ViewGroup parent) {
			final OitaPsnSetting setting = (OitaPsnSetting) getItem(position);
			if (convertView == null) {
				// A view is inflated only when there is none to recycle; otherwise the old row is
				// reused.
				convertView = this.fragment.getActivity().getLayoutInflater().inflate(R.layout.table_cell_view_psn_settings, null);
			}
			// Recycled rows can carry earlier state, so the background is reset before filling in
			// the row.
			initializeCell(convertView);
			if (setting != null) {
				final View content = convertView.findViewById(R.id.content_view);
				final TextView title = content.findViewById(androidx.media.R.id.title);
				// City and name are joined with no separator.
				title.setText(setting.getCity() + setting.getName());
				final Button deleteButton = content.findViewById(R.id.deleteButton);
				deleteButton.setOnClickListener(v -> {
					OitaPsnSetting.delete(setting.getPrimaryKey());
					// Clears the cached radio data source after the delete, then rebuilds the rows
					// from Realm so the deleted setting disappears.
					NetworkResourceManager.getInstance().radioDataSource = null;
					reloadData();
				});
			}
			// Stores the row position as an Integer tag.
			convertView.setTag(Integer.valueOf(position));
			return convertView;
		}

		private void initializeCell(View view) {
			view.findViewById(R.id.content_view).setBackgroundColor(this.fragment.getResources().getColor(R.color.white));
		}
	}
}
