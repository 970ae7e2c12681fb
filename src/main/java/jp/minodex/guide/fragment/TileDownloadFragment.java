/*
 * Runs a staged download of offline map data and shows its progress as overlays. On each resume it
 * fetches file info from the TileDownloadManager singleton behind an indicator, then fills the
 * section, description and caution texts and adds a two-size download button. Tapping the button
 * starts a chain of alerts: confirm, then place download, archive download, decompression and
 * completion; a failure at a download or decompression stage swaps in a failure alert. Every alert
 * is added to the activity's content FrameLayout and tracked in the single alert field, and each
 * present method calls hideAlert first so only one overlay is attached. Stage alerts lock the main
 * activity's back button while shown, and their close buttons or step callbacks unlock it.
 */
package jp.minodex.guide.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.util.Locale;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.kihoku.model.TileDownloadManager;
import jp.talsaren.pref.bousai.MainActivity;
import jp.talsaren.pref.bousai.R;

public class TileDownloadFragment extends CoreFragment {

    private static final String TAG = TileDownloadFragment.class.getSimpleName();
    /**
     * The overlay currently attached to the activity content, or null; the place-download callback
     * compares against it to tell whether its alert is still showing.
     */
    private LinearLayout alert;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null parent, so the root's layout params from XML are not applied; this
        // is what the lint suppression covers.
        view = inflater.inflate(R.layout.tile_download_fragment, null);

        // Navigation is set here so the bar shows before file info arrives; the fetch success
        // callback runs it again.
        setupNavigation();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to the screen refetches file info and rebuilds the
        // list; on failure only the indicator is hidden and the texts stay as inflated.
        presentIndicator();
        TileDownloadManager.getInstance().fetchFileInfo(new TileDownloadManager.OnFetchedFileInfoListener() {
            @Override
            public void onSucceeded() {
                hideIndicator();
                setupNavigation();
                setupList();
            }

            @Override
            public void onFailed() {
                hideIndicator();
            }
        });
    }

    private void setupNavigation() {
        LinearLayout navigationLayout = view.findViewById(jp.minodex.java.ui.R.id.navigation);

        TextView titleTextView = navigationLayout.findViewById(R.id.navigation_title).findViewById(androidx.media.R.id.title);
        titleTextView.setText("地図ダウンロード");

        View leftButton = navigationLayout.findViewById(R.id.left_button);
        // Back is routed through the main activity held by AppConfig, not through this fragment's
        // host.
        leftButton.setOnClickListener(view -> AppConfig.getInstance().getMainActivity().onBackPressed());
        ((TextView) leftButton.findViewById(androidx.media.R.id.title)).setText(getString(R.string.navigation_back_button_label));
        ((ImageView) leftButton.findViewById(androidx.preference.R.id.image)).setImageResource(R.drawable.navigation_back_indicator);
    }

    private void setupList() {
        TextView section = view.findViewById(jp.minodex.java.ui.R.id.section);
        TextView description = view.findViewById(R.id.description);
        TextView caution = view.findViewById(R.id.caution);
        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        // 16 dp converted to pixels, e.g. density 2.0 gives 32 px, used both as the button's top
        // margin and as its padding on all four sides.
        int padding = (int) (metrics.density * 16);

        LinearLayout buttonLayout = view.findViewById(R.id.button_layout);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.topMargin = padding;

        // A new button is built on every call, but it is added only while button_layout is empty,
        // so a later call leaves the first button and its text in place.
        Button downloadButton = (Button) getActivity().getLayoutInflater().inflate(R.layout.kihoku_zone_button, null);
        downloadButton.setLayoutParams(params);
        downloadButton.setPadding(padding, padding, padding, padding);
        downloadButton.setVisibility(View.VISIBLE);
        downloadButton.setOnClickListener(view -> presentWillDownloadAlert());

        // Any exception from the manager's string or size lookups is logged and ends the method,
        // so a failure after the texts skips adding the button.
        try {
            section.setText(TileDownloadManager.getInstance().getViewString("section", "title"));
            description.setText(TileDownloadManager.getInstance().getFileString("description"));
            caution.setText(TileDownloadManager.getInstance().getFileString("caution"));

            SpannableStringBuilder builder = new SpannableStringBuilder();

            // Title line at 30 dp and size line at 18 dp, converted to pixels because
            // AbsoluteSizeSpan with one argument takes pixels.
            int buttonTextSize1 = (int) (metrics.density * 30);
            int buttonTextSize2 = (int) (metrics.density * 18);
            builder.append(TileDownloadManager.getInstance().getViewString("download_button", "title") + "\n");
            // The first span covers the title and its newline, and the second starts at
            // beforeLength so the spans don't overlap; e.g. title "X" gives "X\n" spanning 0..2,
            // then "12.3MB" spans 2..8.
            builder.setSpan(new AbsoluteSizeSpan(buttonTextSize1), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            int beforeLength = builder.length();
            // Locale.US keeps a dot as the decimal separator, and one decimal is kept, so 12.345
            // becomes "12.3MB".
            builder.append(String.format(Locale.US, "%.1fMB", TileDownloadManager.getInstance().getHumanReadableFileSize()));
            builder.setSpan(new AbsoluteSizeSpan(buttonTextSize2), beforeLength, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Multi-line with at most two lines so the title and the size sit on separate lines.
            downloadButton.setSingleLine(false);
            downloadButton.setMaxLines(2);
            downloadButton.setText(builder.subSequence(0, builder.length()));

            if (buttonLayout.getChildCount() < 1) {
                buttonLayout.addView(downloadButton);
            }

        } catch (Exception e) {
            Log.e(TAG, "setupList: ", e);
        }
    }

    private void presentWillDownloadAlert() {
        // Removes any earlier overlay before this one is inflated.
        hideAlert();
        alert = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.tile_download_will_download_alert, null);
        // If formatting the body fails, the error is logged and the alert is still shown with the
        // layout's own body text.
        try {
            ((TextView) alert.findViewById(R.id.body)).setText(
                    String.format(getString(R.string.tile_download_will_download_alert_body), TileDownloadManager.getInstance().getHumanReadableFileSize())
            );
        } catch (Exception e) {
            Log.e(TAG, "presentWillDownloadAlert: ", e);
        }

        Button positiveButton = alert.findViewById(R.id.positive_button);
        // Confirming goes straight to the place download, whose alert locks the back button again.
        positiveButton.setOnClickListener(view -> presentPlaceDownloadingAlert());

        Button negativeButton = alert.findViewById(R.id.negative_button);
        negativeButton.setOnClickListener(view -> {
            hideAlert();
            ((MainActivity) getActivity()).setLockBackButton(false);
        });

        ((MainActivity) getActivity()).setLockBackButton(true);

        // Added over the whole activity content, so the alert also covers the navigation bar.
        FrameLayout contentLayout = getActivity().findViewById(android.R.id.content);
        contentLayout.addView(alert);
    }

    private void presentPlaceDownloadingAlert() {
        hideAlert();

        alert = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.tile_download_place_downloading_alert, null);
        // Keeps this exact alert instance so the async callback can tell if it was dismissed or
        // replaced.
        final LinearLayout placeAlert = alert;
        TextView progressLabel = alert.findViewById(R.id.download_progress);
        ProgressBar progressBar = alert.findViewById(R.id.progress);

        Button negativeButton = alert.findViewById(R.id.negative_button);
        negativeButton.setOnClickListener(view -> {
            hideAlert();
            ((MainActivity) getActivity()).setLockBackButton(false);
        });

        ((MainActivity) getActivity()).setLockBackButton(true);

        FrameLayout contentLayout = getActivity().findViewById(android.R.id.content);
        contentLayout.addView(alert);

        // The manager updates the progress bar and label itself; the listener only chooses the
        // next stage.
        TileDownloadManager.getInstance().fetchPlace(getActivity(), progressBar, progressLabel, new TileDownloadManager.OnFetchedPlaceListener() {
            @Override
            public void onSucceeded() {
                // After a cancel, hideAlert has set alert to null, so this check stops the archive
                // download from starting.
                if (alert != placeAlert) {
                    return;
                }
                ((MainActivity) getActivity()).setLockBackButton(false);
                // Back is unlocked here and locked again by the archive alert.
                presentTileArchiveDownloadingAlert();
            }

            @Override
            public void onFailed() {
                hideAlert();
                ((MainActivity) getActivity()).setLockBackButton(false);
                // Each failure path closes the stage alert, unlocks back, then shows a
                // stage-specific failure message.
                presentPlaceDownloadingAlertWithException(new Exception("Download is failed."));
            }
        });
    }

    private void presentTileArchiveDownloadingAlert() {
        hideAlert();

        alert = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.tile_download_archive_downloading_alert, null);
        TextView progressLabel = alert.findViewById(R.id.download_progress);
        ProgressBar progressBar = alert.findViewById(R.id.progress);

        Button negativeButton = alert.findViewById(R.id.negative_button);
        negativeButton.setOnClickListener(view -> {
            hideAlert();
            ((MainActivity) getActivity()).setLockBackButton(false);
            // Cancelling also asks the manager to stop the archive fetch after the overlay is
            // removed.
            TileDownloadManager.getInstance().cancelFetchingTileArchive();
        });

        ((MainActivity) getActivity()).setLockBackButton(true);

        FrameLayout contentLayout = getActivity().findViewById(android.R.id.content);
        contentLayout.addView(alert);

        TileDownloadManager.getInstance().fetchTileArchive(getActivity(), progressBar, progressLabel, new TileDownloadManager.OnFetchedArchiveListener() {
            @Override
            public void onSucceeded() {
                ((MainActivity) getActivity()).setLockBackButton(false);
                // A finished archive download chains straight into decompression.
                presentTileArchiveDecompressingAlert();
            }

            @Override
            public void onFailed() {
                hideAlert();
                ((MainActivity) getActivity()).setLockBackButton(false);
                presentTileArchiveDownloadingAlertWithException(new Exception("Download is failed."));
            }
        });
    }

    private void presentTileArchiveDecompressingAlert() {
        hideAlert();

        alert = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.tile_download_archive_decompressing_alert, null);
        TextView progressLabel = alert.findViewById(R.id.download_progress);
        ProgressBar progressBar = alert.findViewById(R.id.progress);

        Button negativeButton = alert.findViewById(R.id.negative_button);
        negativeButton.setOnClickListener(view -> {
            hideAlert();
            ((MainActivity) getActivity()).setLockBackButton(false);
            // Cancelling also asks the manager to stop decompression.
            TileDownloadManager.getInstance().cancelDecompressingArchive();
        });

        ((MainActivity) getActivity()).setLockBackButton(true);

        FrameLayout contentLayout = getActivity().findViewById(android.R.id.content);
        contentLayout.addView(alert);

        TileDownloadManager.getInstance().decompressArchive(getActivity(), progressBar, progressLabel, new TileDownloadManager.OnDecompressedArchiveListener() {
            @Override
            public void onSucceeded() {
                ((MainActivity) getActivity()).setLockBackButton(false);
                // Decompression success shows the completion alert.
                presentDidDownloadAlert();
            }

            @Override
            public void onFailed() {
                hideAlert();
                ((MainActivity) getActivity()).setLockBackButton(false);
                presentTileArchiveDecompressingAlertWithException(new Exception("Decompress is failed."));
            }
        });
    }

    private void presentDidDownloadAlert() {
        hideAlert();

        // The completion alert keeps back locked until its close button is pressed.
        alert = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.tile_download_did_download_alert, null);

        Button negativeButton = alert.findViewById(R.id.negative_button);
        negativeButton.setOnClickListener(view -> {
            hideAlert();
            ((MainActivity) getActivity()).setLockBackButton(false);
        });

        ((MainActivity) getActivity()).setLockBackButton(true);

        FrameLayout contentLayout = getActivity().findViewById(android.R.id.content);
        contentLayout.addView(alert);
    }

    /**
     * Each stage maps to a fixed Japanese title and body, passed to presentFailureAlert.
     */
    private void presentPlaceDownloadingAlertWithException(Exception e) {
        presentFailureAlert("エラー", "避難所情報のダウンロードに失敗しました。");
    }

    private void presentTileArchiveDownloadingAlertWithException(Exception e) {
        presentFailureAlert("エラー", "オフライン地図のダウンロードに失敗しました。");
    }

    private void presentTileArchiveDecompressingAlertWithException(Exception e) {
        presentFailureAlert("エラー", "オフライン地図の展開に失敗しました。");
    }

    /**
     * The failure alert doesn't lock the back button, and its close button only removes it.
     */
    private void presentFailureAlert(String title, String body) {
        hideAlert();

        alert = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.tile_download_failure_alert, null);
        ((TextView) alert.findViewById(androidx.media.R.id.title)).setText(title);
        ((TextView) alert.findViewById(R.id.body)).setText(body);

        Button negativeButton = alert.findViewById(R.id.negative_button);
        negativeButton.setOnClickListener(view -> hideAlert());

        FrameLayout contentLayout = getActivity().findViewById(android.R.id.content);
        contentLayout.addView(alert);
    }

    /**
     * Does nothing when no alert is attached; otherwise it detaches the alert and clears the
     * field, which the place callback relies on.
     */
    private void hideAlert() {
        if (alert == null) {
            return;
        }

        FrameLayout contentLayout = getActivity().findViewById(android.R.id.content);
        contentLayout.removeView(alert);
        alert = null;
    }
}
