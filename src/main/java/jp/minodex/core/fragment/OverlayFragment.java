/*
 * Shows one modal panel at a time over the whole activity: a confirm with yes and no buttons, or
 * an alert with one OK button. It removes the panel on request or when the fragment pauses. It
 * also replaces child fragments in a given container.
 */
package jp.minodex.core.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import jp.talsaren.pref.bousai.R;

public class OverlayFragment extends Fragment implements OverlayFragmentInterface {

    /**
     * The panel now shown, or null; at most one is kept because each present call hides the
     * previous one first.
     */
    private LinearLayout overlayView;
    public View view;

    public static OverlayFragment newInstance() {
        return new OverlayFragment();
    }

    @Override
    public void onPause() {
        super.onPause();
        hideOverlayView();
    }

    @Override
    public void presentConfirm(int resourceId, View.OnClickListener yClickListener, View.OnClickListener nClickListener) {
        hideOverlayView();
        // The layout's root must be a LinearLayout holding y_button and n_button. The panel stays
        // until a listener calls hideOverlayView, another present call replaces it, or onPause
        // runs.
        overlayView = (LinearLayout) getActivity().getLayoutInflater().inflate(resourceId, null);
        Button yButton = overlayView.findViewById(R.id.y_button);
        yButton.setOnClickListener(yClickListener);
        Button nButton = overlayView.findViewById(R.id.n_button);
        nButton.setOnClickListener(nClickListener);
        // Added to the activity's content frame, so the panel covers the whole screen, not only
        // this fragment's view.
        FrameLayout frameLayout = getActivity().findViewById(android.R.id.content);
        frameLayout.addView(overlayView);
    }

    @Override
    public void presentAlert(int resourceId, View.OnClickListener clickListener) {
        hideOverlayView();
        // The alert layout needs a LinearLayout root with an ok_button.
        overlayView = (LinearLayout) getActivity().getLayoutInflater().inflate(resourceId, null);
        Button button = overlayView.findViewById(R.id.ok_button);
        button.setOnClickListener(clickListener);
        FrameLayout frameLayout = getActivity().findViewById(android.R.id.content);
        frameLayout.addView(overlayView);
    }

    @Override
    public void hideOverlayView() {
        if (overlayView == null) return;
        FrameLayout frameLayout = getActivity().findViewById(android.R.id.content);
        frameLayout.removeView(overlayView);
        overlayView = null;
    }

    public void pushFragment(Fragment fragment, int containerId, boolean isAddToBackStack) {
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        if (isAddToBackStack) {
            fragmentTransaction.addToBackStack(null);
        }
        fragmentTransaction.replace(containerId, fragment);
        // Uses commit() rather than commitAllowingStateLoss as BaseContainerFragment does, so
        // pushing after the state was saved throws IllegalStateException;
        // executePendingTransactions then attaches the new child at once.
        fragmentTransaction.commit();
        getChildFragmentManager().executePendingTransactions();
    }
}
