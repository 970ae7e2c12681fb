/*
 * Shows a web page or an HTML string under a navigation bar, driven by the arguments url_string,
 * html, navigation_title_text and navigation_back_text. onCreateView reads the arguments and sets
 * up navigation; each onResume builds a fresh WebView, replaces any earlier one found by its tag,
 * and loads the URL and/or the HTML. A WebViewClient runs the activity indicator, starting it on
 * page start unless the last followed link was a file URL and stopping it on finish or error, and
 * it records the first URL seen.
 */
package jp.minodex.guide.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.view.ActivityIndicatorView;
import jp.talsaren.pref.bousai.R;

public class TwitterBrowserFragment extends BrowserFragment {

    /**
     * Marks the WebView inside web_layout so the next setupWebView can find and remove it.
     */
    static private final String WEB_VIEW_TAG = "web_view_tag";

    protected WebView webView;

    /**
     * Set to false when a followed link starts with "file", which hides the spinner for local
     * pages; reset to true in onCreateView.
     */
    private Boolean canDisplayProgress;
    /**
     * The first URL reported by onPageFinished or by a new history entry; once set, it is never
     * changed here.
     */
    private String firstLoadedURLString;

    private String URLString;


    private String html;

    private String navigationBackText;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.browser_fragment, null);

        // Without arguments only the title is set, to empty; the URL and HTML stay null, so
        // nothing is loaded.
        if (getArguments() == null) {

            navigationTitleText = "";

        } else {
            URLString = getArguments().getString("url_string");
            html = getArguments().getString("html");
            navigationTitleText = getArguments().getString("navigation_title_text");
            navigationBackText = getArguments().getString("navigation_back_text");
        }

        canDisplayProgress = true;

        setupNavigation();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setupWebView();
    }

    @Override
    protected void setupNavigation() {
        LinearLayout navigationLayout = view.findViewById(jp.minodex.java.ui.R.id.navigation);
        TextView titleTextView = (TextView) navigationLayout.findViewById(R.id.navigation_title).findViewById(androidx.media.R.id.title);

        titleTextView.setText(navigationTitleText);

        View leftButton = navigationLayout.findViewById(R.id.left_button);

        ((ImageView) leftButton.findViewById(androidx.preference.R.id.image)).setImageResource(R.drawable.navigation_back_indicator);
        TextView leftButtonTitleTextView = leftButton.findViewById(androidx.media.R.id.title);
        // The custom back label is used only when it is shorter than 6 characters; e.g. 5
        // characters are shown, while 6 or more, or null, fall back to the default label.
        if (navigationBackText != null && navigationBackText.length() < 6) {
            leftButtonTitleTextView.setText(navigationBackText);
        } else {
            leftButtonTitleTextView.setText(getString(R.string.navigation_back_button_label));
        }
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppConfig.getInstance().getMainActivity().onBackPressed();
            }
        });

        // This screen has no right-side action.
        navigationLayout.findViewById(R.id.right_button).setVisibility(View.GONE);

    }

    @Override
    protected void setupWebView() {
        final ActivityIndicatorView activityIndicatorView = view.findViewById(R.id.activity_indicator_view);

        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Returning false lets the WebView load the URL itself; the flag only affects the
                // following onPageStarted.
                canDisplayProgress = !url.startsWith("file");
                return false;
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                if (canDisplayProgress && activityIndicatorView != null) {
                    activityIndicatorView.start();
                }
            }

            @Override
            public void onPageFinished(WebView webView, String url) {

                // Only the first finished page is recorded.
                if (firstLoadedURLString == null) {
                    firstLoadedURLString = url;
                }
                if (activityIndicatorView != null) {
                    activityIndicatorView.stop();

                }

            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingURLString) {
                if (activityIndicatorView != null) {
                    activityIndicatorView.stop();

                }

            }

            @Override
            public void doUpdateVisitedHistory(WebView webView, String url, boolean r) {

                // Records a new, non-reload history entry that differs from the starting URL, if
                // nothing has been recorded yet.
                if (!url.equals(URLString) && !r && firstLoadedURLString == null) {
                    firstLoadedURLString = url;
                }

                super.doUpdateVisitedHistory(webView, url, r);
            }
        };

        LinearLayout webLayout = view.findViewById(R.id.web_layout);
        // Removing the previous WebView keeps repeated resumes from stacking one WebView per
        // resume.
        if (webLayout.findViewWithTag(WEB_VIEW_TAG) != null) {
            webLayout.removeView(webLayout.findViewWithTag(WEB_VIEW_TAG));
        }

        webView = new WebView(getActivity());
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setBuiltInZoomControls(true);
        // Transparent so the layout's background shows through while content loads.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebViewClient(webViewClient);
        webView.setTag(WEB_VIEW_TAG);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        webLayout.addView(webView, params);

        // Both loads can run; if both arguments are given, the HTML load is issued after the URL
        // load on the same WebView.
        if (URLString != null) {
            webView.loadUrl(URLString);
        }

        if (html != null) {
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF8", null);
        }
    }
}
