/*
 * Base screen fragment that starts and stops an activity indicator in its view and lays full-size
 * status panels over that view. One panel is for a failed reverse geocoding lookup and one is for
 * being offline. Subclasses must assign view, and it must be a FrameLayout for the panels to
 * appear. setupOnline removes both panels and runs onResume again.
 */
package jp.minodex.core.fragment;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.view.ActivityIndicatorView;
import jp.talsaren.pref.bousai.R;

public class CoreFragment extends Fragment {
    /**
     * Root view set by subclasses; the methods below look up children in it and log or do nothing
     * while it is null.
     */
    public View view;
    public Fragment callerFragment;
    public String title;
    public String navigationTitleText;
    public FrameLayout failedReverseGeocoding;
    public FrameLayout offline;

    public void presentIndicator() {
        if (view == null) {
            Log.e(AppUtil.getTag(), "View is null.");
            return;
        }
        // Finds the indicator by id; a layout without one makes this a no-op.
        ActivityIndicatorView indicatorView = view.findViewById(R.id.activity_indicator_view);
        if (indicatorView != null) {
            indicatorView.start();
        }
    }

    public void hideIndicator() {
        if (view == null) {
            Log.e(AppUtil.getTag(), "View is null.");
            return;
        }
        ActivityIndicatorView indicatorView = view.findViewById(R.id.activity_indicator_view);
        if (indicatorView != null) {
            indicatorView.stop();
        }
    }

    public String getNavigationTitleText() {
        return navigationTitleText;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void removeFailedReverseGeocodingIfNeeded() {
        if (failedReverseGeocoding != null) {
            ((FrameLayout) view).removeView(failedReverseGeocoding);
        }
    }

    public void setupFailedReverseGeocoding(String errorMessage) {
        if (!(view instanceof FrameLayout)) return;
        if (getActivity() == null) return;
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        if (layoutInflater == null) return;
        // Inflated without a parent, so when added it takes FrameLayout's default params and fills
        // the frame.
        failedReverseGeocoding = (FrameLayout) layoutInflater.inflate(R.layout.failed_reverse_geocoding, null);
        // The panel's title bar shows this screen's navigationTitleText.
        TextView textView = failedReverseGeocoding.findViewById(R.id.navigation_title).findViewById(R.id.title);
        textView.setText(navigationTitleText);
        // Generic image, kept for a null status or any string not matched below; for example,
        // "ZERO_RESULTS" swaps in its own image instead.
        int resourceId = R.drawable.failed_reverse_geocoding;
        if (errorMessage != null) {
            if (errorMessage.equals("ZERO_RESULTS")) {
                resourceId = R.drawable.failed_reverse_geocoding_zero_results;
            } else if (errorMessage.equals("OVER_QUERY_LIMIT")) {
                resourceId = R.drawable.failed_reverse_geocoding_over_query_limit;
            } else if (errorMessage.equals("REQUEST_DENIED")) {
                resourceId = R.drawable.failed_reverse_geocoding_request_denied;
            } else if (errorMessage.equals("INVALID_REQUEST")) {
                resourceId = R.drawable.failed_reverse_geocoding_invalid_request;
            }
        }
        ((ImageView) failedReverseGeocoding.findViewById(R.id.error_image)).setImageResource(resourceId);
        ((FrameLayout) view).addView(failedReverseGeocoding);
    }

    public void setupOffline() {
        if (!(view instanceof FrameLayout)) return;
        // Each call inflates and adds a new panel, and the field keeps only the latest one.
        offline = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.core_fragment_offline, null);
        ((FrameLayout) view).addView(offline);
    }

    public void setupOnline() {
        if (!(view instanceof FrameLayout)) return;
        if (offline != null) {
            ((FrameLayout) view).removeView(offline);
        }
        removeFailedReverseGeocodingIfNeeded();
        // Calls onResume directly so the screen's resume work runs again once the panels are gone.
        onResume();
    }
}
