/*
 * Shows a web page in an embedded WebView beneath a navigation bar that has a title and a back
 * button. onCreateView reads the starting URL, the title and the back label from the fragment
 * arguments, builds the navigation bar and clears webView. onResume then creates the WebView once
 * for that view and loads the URL. The WebViewClient runs an activity indicator, fills in the
 * title from the page when none was given, and records the first loaded URL. The back button steps
 * back through WebView history and otherwise closes the fragment.
 */
package jp.minodex.guide.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.view.ActivityIndicatorView;
import jp.talsaren.pref.bousai.MainActivity;
import jp.talsaren.pref.bousai.R;

public class BrowserFragment extends CoreFragment {
    /**
     * Starting URL from the arguments; the back handler also compares it with the WebView's
     * original URL to decide whether to step back through history.
     */
    private String URLString;
    private String navigationBackText;

    /**
     * Set only once, by whichever of onPageFinished or doUpdateVisitedHistory sees a qualifying
     * URL first.
     */
    private String firstLoadedURLString;
    /**
     * Shared between shouldOverrideUrlLoading, which sets it per navigation, and onPageStarted,
     * which reads it to decide whether the indicator starts.
     */
    private Boolean canDisplayProgress;

    /**
     * Null until onResume calls setupWebView, and reset to null in onCreateView so each newly
     * inflated view gets its own WebView.
     */
    protected WebView webView;

    public BrowserFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        this.view = inflater.inflate(R.layout.browser_fragment, null);

        //
        // arguments
        //
        if(getArguments() == null) {
            // An empty title rather than null keeps onPageFinished from replacing it with the page
            // title.
            this.navigationTitleText = "";
        } else {
            this.URLString = getArguments().getString("url_string");
            // A missing key yields null here, which later lets onPageFinished use the loaded
            // page's title.
            this.navigationTitleText = getArguments().getString("navigation_title_text");
            this.navigationBackText = getArguments().getString("navigation_back_text");
        }
        // Progress is shown for the initial load until a file URL turns it off.
        this.canDisplayProgress = true;
        this.webView = null;

        // Must run after the view is inflated and the argument fields are read, since it uses
        // both.
        setupNavigation();
        return this.view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Creates the WebView only on the first resume after onCreateView, so a later pause and
        // resume keeps the current page.
        if (this.webView == null) {
            setupWebView();
        }
    }


    /*************************************************************************
     * Protected Method                                                      *
     *************************************************************************/
    /**
     * setup navigation
     */
    protected void setupNavigation() {
        // navigation
        LinearLayout navigation = (LinearLayout) this.view.findViewById(jp.minodex.java.ui.R.id.navigation);
        // title
        View header = navigation.findViewById(R.id.navigation_title);
        TextView title = (TextView) header.findViewById(androidx.media.R.id.title);
        title.setText(this.navigationTitleText);
        //
        // left button
        //
        View leftButton = navigation.findViewById(R.id.left_button);
        ImageView leftButtonImage = (ImageView) leftButton.findViewById(androidx.preference.R.id.image);
        leftButtonImage.setImageResource(R.drawable.navigation_back_indicator);
        TextView leftButtonTitle = (TextView) leftButton.findViewById(androidx.media.R.id.title);
        // Labels shorter than 6 characters are used, e.g. "Home" (4); "Settings" (8) or a null
        // label falls back to the string resource.
        if(this.navigationBackText != null && navigationBackText.length() < 6) {
            leftButtonTitle.setText(this.navigationBackText);
        } else {
            leftButtonTitle.setText(getString(R.string.navigation_back_button_label));
        }
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e(AppUtil.getTag(), "URLString:" + URLString);
                Log.e(AppUtil.getTag(), "WebView#getOriginalUrl():" + webView.getOriginalUrl());
                Log.e(AppUtil.getTag(), "WebView#getUrl():" + webView.getUrl());
                if (webView != null) {
                    // History is used only when there is no starting URL or the original URL
                    // differs from it; e.g. started at A and moved to B, B differs from A so
                    // goBack returns to A, and a second tap at A falls through to closing.
                    if(URLString == null || !URLString.equals(webView.getOriginalUrl())) {
                        if (webView.canGoBack()) {
                            webView.goBack();
                            return;
                        }
                    }
                }

                // Inside a modal the fragment removes itself; commitAllowingStateLoss lets this go
                // ahead even after state has been saved. Otherwise back handling goes to the main
                // activity.
                if(getActivity().getSupportFragmentManager().findFragmentByTag("modal") != null) {
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.remove(BrowserFragment.this);
                    transaction.commitAllowingStateLoss();
                } else {
                    MainActivity mainActivity = AppConfig.getInstance().getMainActivity();
                    mainActivity.onBackPressed();
                }
            }
        });
        // right button
        View rightButton = navigation.findViewById(R.id.right_button);
        // There is no right-hand action in this screen.
        rightButton.setVisibility(View.GONE);
    }

    /**
     * setup web view
     */
    protected void setupWebView() {
        //
        // indicator view
        //
        final ActivityIndicatorView activityIndicatorView = (ActivityIndicatorView) this.view.findViewById(R.id.activity_indicator_view);

        //
        // web view client
        //
        WebViewClient webViewClient = new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A "file" URL suppresses the indicator and any other URL turns it back on;
                // returning false lets the WebView load the URL itself.
                if (url.startsWith("file")) {
                    canDisplayProgress = false;
                } else {
                    canDisplayProgress = true;
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Skips only the start; onPageFinished still calls stop, which the indicator must
                // tolerate.
                if (!canDisplayProgress) {
                    return;
                }
                // present activity indicator
                if (activityIndicatorView != null) {
                    activityIndicatorView.start();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The page title fills in only while no title is set; once it is non-null, later
                // pages leave it unchanged.
                if(navigationTitleText == null) {
                    navigationTitleText = webView.getTitle();
                    // navigation
                    LinearLayout navigation = (LinearLayout) BrowserFragment.this.view.findViewById(jp.minodex.java.ui.R.id.navigation);
                    // title
                    View header = navigation.findViewById(R.id.navigation_title);
                    TextView title = (TextView) header.findViewById(androidx.media.R.id.title);
                    title.setText(navigationTitleText);
                }

                // Keeps the first finished URL, unless doUpdateVisitedHistory has already set it.
                if(firstLoadedURLString == null) {
                    firstLoadedURLString = url;
                }

                // remove activity indicator
                if (activityIndicatorView != null) {
                    activityIndicatorView.stop();
                }

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // remove activity indicator
                if (activityIndicatorView != null) {
                    // Stops the indicator on a failed load, since onPageFinished alone would leave
                    // the start unmatched in that case.
                    activityIndicatorView.stop();
                }
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                // Only a new URL other than the starting one counts, so reloads and the initial
                // URL are ignored here.
                if(!url.equals(URLString)) {
                    if (!isReload) {
                        if (firstLoadedURLString == null) {
                            firstLoadedURLString = url;
                        }
                    }
                }
                // The default handling still runs after the bookkeeping above.
                super.doUpdateVisitedHistory(view, url, isReload);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // a page with an invalid certificate is not opened, whichever button is tapped
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Message and button labels are literal escaped text, not string resources.
                builder.setMessage("SSL\u8a3c\u660e\u66f8\u304c\u6b63\u3057\u304f\u306a\u3044\u30da\u30fc\u30b8\u3067\u3059\u3002\u958b\u3044\u3066\u3082\u3088\u308d\u3057\u3044\u3067\u3059\u304b\uff1f");
                builder.setPositiveButton("\u306f\u3044", (dialog, which) -> {
                    handler.cancel(); // SSLエラーを無視しないで処理を中止する場合はこちらを呼ぶ
                });
                builder.setNegativeButton("\u3044\u3044\u3048", (dialog, which) -> {
                    handler.cancel(); // SSLエラーを無視しないで処理を中止する場合はこちらを呼ぶ
                });

                // Only the release of the back key is handled, so one press acts once; returning
                // true consumes it and the load is aborted just as with either button.
                DialogInterface.OnKeyListener dialogKeyListener = new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if ((event.getAction() == KeyEvent.ACTION_UP)
                                && (keyCode == KeyEvent.KEYCODE_BACK)) {

                            handler.cancel(); // SSLエラーを無視しないで処理を中止する場合はこちらを呼ぶ
                            dialog.dismiss();
                            return true;
                        }
                        return false;
                    }
                };
                builder.setOnKeyListener(dialogKeyListener);
                // The WebView holds the request until the handler is answered through the dialog.
                builder.create().show();
            }

        };

        // A fresh WebView is built from the activity context each time setup runs.
        this.webView = new WebView(getActivity());

        // set properties
        this.webView.getSettings().setLoadWithOverviewMode(true);
        // Together with overview mode, a wide viewport fits the page to the screen width.
        this.webView.getSettings().setUseWideViewPort(true);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setDomStorageEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        this.webView.getSettings().setBuiltInZoomControls(true);
        // Lets the layout background show through while a page loads.
        this.webView.setBackgroundColor(Color.TRANSPARENT);

        // set listener
        this.webView.setWebViewClient(webViewClient);

        // add to layout
        LinearLayout webLayout = (LinearLayout) this.view.findViewById(R.id.web_layout);
        // Fills the width and lets the height follow the content.
        webLayout.addView(this.webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // load
        this.webView.loadUrl(this.URLString);
    }

}
