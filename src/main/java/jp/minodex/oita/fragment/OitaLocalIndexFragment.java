/*
 * Shows three fixed area cells (local_select_1 to local_select_3) filled from
 * NetworkResourceManager's shared localIdentifiersDataSource array, entry by index. Each resume
 * fetches the identifiers, then rebuilds the navigation bar and cells on the main thread. The
 * first filled cell gets a blue mark, and each later filled cell gets a delete button that calls
 * deleteLocal and then rebuilds the screen. Tapping any cell fetches regions and replaces the
 * activity's content with OitaLocalListFragment, passing the tapped entry when one exists.
 */
package jp.minodex.oita.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import icepick.Icepick;

import java.util.Locale;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.oita.model.NetworkResourceManager;
import jp.talsaren.pref.bousai.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class OitaLocalIndexFragment extends CoreFragment {
    public static final String TAG = "OitaLocalIndexFragment";

    private Handler handler;

    public static OitaLocalIndexFragment newInstance() {
        return new OitaLocalIndexFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Icepick.restoreInstanceState(this, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.view = inflater.inflate(R.layout.oita_local_index_fragment, null);
        return this.view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Created once and reused by every callback in this fragment, including delete and region
        // callbacks that post through it.
        if(this.handler == null) { this.handler = new Handler();}
        this.presentIndicator();
        NetworkResourceManager.getInstance().fetchLocalIdentifiers(() -> {
            this.handler.post(() -> {
                this.hideIndicator();
                this.setupNavigation();
                this.setupList();
            });
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void setupNavigation() {
        Log.e(TAG, "setupNavigation: ");
        // Network callbacks may arrive after the fragment is detached, when getString and
        // getResources would throw IllegalStateException.
        if(!this.isAdded()) {
            Log.e(TAG, "setupNavigation: not added");
            return;
        }
        LinearLayout layout = (LinearLayout) this.view.findViewById(jp.minodex.java.ui.R.id.navigation);
        View v = layout.findViewById(R.id.navigation_title);
        navigationTitleText = getString(R.string.oita_title_for_select_area);
        ((TextView)v.findViewById(androidx.media.R.id.title)).setText(navigationTitleText);
        layout.findViewById(R.id.left_button).setVisibility(View.GONE);
        v = layout.findViewById(R.id.right_button);
        ImageView image = (ImageView) v.findViewById(androidx.preference.R.id.image);
        image.setImageDrawable(getResources().getDrawable(R.drawable.modal_close));
        image.setVisibility(View.VISIBLE);
        // The close button goes back through the main activity's back handling.
        v.setOnClickListener(x -> AppConfig.getInstance().getMainActivity().onBackPressed());
        JSONArray array = NetworkResourceManager.getInstance().localIdentifiersDataSource;
        // The close button is enabled only when at least one area identifier exists.
        v.setEnabled(false);
        if(array != null && array.length() > 0) {v.setEnabled(true);}
    }

    private void setupList() {
        Log.e(TAG, "setupList: ");
        // The count of 3 matches the three cell ids local_select_1 to local_select_3 in the
        // layout.
        for (int i=0; i<3; i++) {
            this.setupCell(i);
        }
    }

    private void setupCell(int idx) {
        if(!this.isAdded()) {
            Log.e(TAG, "setupCell: not added");
            return;
        }
        JSONArray array = NetworkResourceManager.getInstance().localIdentifiersDataSource;
        // The id is resolved by name: idx 0 looks up local_select_1, and idx 2 looks up
        // local_select_3.
        int resId = getResources().getIdentifier(String.format(Locale.US, "local_select_%d", (idx+1)), "id", getActivity().getPackageName());
        LinearLayout layout = (LinearLayout) this.view.findViewById(resId);
        TextView text = layout.findViewById(androidx.media.R.id.text);
        // Placeholder state for an empty cell: the first cell shows the main-area prompt, and
        // later cells show the other prompt with a plus icon.
        text.setText(getString(idx==0 ? R.string.oita_select_main_area : R.string.oita_select_area_one));
        text.setTextColor(getResources().getColor(R.color.blue));
        ImageView image = layout.findViewById(R.id.plus);
        image.setVisibility(View.GONE);
        if(idx > 0) {image.setVisibility(View.VISIBLE);}
        Button button = layout.findViewById(R.id.delete);
        button.setVisibility(View.GONE);
        // A cell is filled only when the array has an entry at its index, so a two-entry array
        // leaves the third cell as a placeholder.
        if(array != null && array.length() > idx) {
            try {
                JSONObject data = array.getJSONObject(idx);
                String title = "";
                // The title is the prefecture name followed by the entry name, each used only if
                // it is a string. Prefecture "A" with name "B" gives "AB", and a missing
                // prefecture gives just "B".
                if(data.has("prefecture") && (data.get("prefecture") instanceof JSONObject)) {
                    JSONObject obj = data.getJSONObject("prefecture");
                    title = (obj.has("name") && obj.get("name") instanceof String) ? obj.getString("name") : "";
                }
                title = (data.has("name") && data.get("name") instanceof String) ? title+data.getString("name") : title;
                text.setText(title);
                text.setTextColor(getResources().getColor(R.color.black));
                TextView mark = layout.findViewById(R.id.blue_mark);
                mark.setVisibility(View.GONE);
                if(idx == 0) {mark.setVisibility(View.VISIBLE);}

                // Only later entries get a delete button; the first entry cannot be removed from
                // this screen.
                if(idx > 0) {
                    image.setVisibility(View.GONE);
                    button.setVisibility(View.VISIBLE);
                    button.setOnClickListener(x -> {
                        this.presentIndicator();
                        NetworkResourceManager.getInstance().deleteLocal(data, () -> {
                            this.handler.post(() -> {
                                this.hideIndicator();
                                this.setupNavigation();
                                this.setupList();
                            });
                        });
                    });
                }
            }
            catch(Exception e) {
                Log.e(TAG, "setupCell: ", e);
            }
        }
        // Every cell, filled or empty, opens the region list.
        layout.setOnClickListener(x -> this.presentRegion(idx));
    }

    private void presentRegion(int idx) {
        // The array is read before the fetch, and the callback uses this copy.
        JSONArray array = NetworkResourceManager.getInstance().localIdentifiersDataSource;
        this.presentIndicator();
        NetworkResourceManager.getInstance().fetchLocalRegions(() -> this.handler.post(() -> {
            this.hideIndicator();
            Bundle args = new Bundle();
            args.putInt("type", 0);
            // An empty cell passes no "local" argument, only type 0.
            if(array != null && array.length() > idx) {
                try {
                    JSONObject data = array.getJSONObject(idx);
                    args.putString("local", data.toString());
                }
                catch(Exception e){
                    Log.e(TAG, "presentRegion: ", e);
                }
            }
            OitaLocalListFragment fragment = OitaLocalListFragment.newInstance();
            fragment.setArguments(args);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            // This replaces the activity's root content view. The back-stack entry named TAG
            // returns here, and commitAllowingStateLoss lets the commit run even after the
            // activity has saved its state.
            transaction.replace(android.R.id.content, fragment);
            transaction.addToBackStack(TAG);
            transaction.commitAllowingStateLoss();
        }));
    }
}
