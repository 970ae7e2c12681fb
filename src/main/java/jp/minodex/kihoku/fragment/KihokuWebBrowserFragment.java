/*
 * Shows a web page inside the app, loaded from either an "href" URL or an "html" string in the
 * fragment arguments, with a progress bar, a page title and back, forward and close buttons.
 * ViewClient refreshes those controls each time a page finishes and stores the finished URL in
 * currentURL. onResume uses currentURL to reload that page if the WebView is showing another one.
 * The chrome client asks the user before sharing location, drives the progress bar and answers
 * storage quota requests. Page JavaScript can call openShelter through the object registered as
 * "android", which switches to the home screen on the main thread.
 */
package jp.minodex.kihoku.fragment;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.guide.fragment.HomeFragment;
import jp.talsaren.pref.bousai.MainActivity;
import jp.talsaren.pref.bousai.R;

public class KihokuWebBrowserFragment extends CoreFragment {

  private static final String TAG = "KihokuWebBrowserFragment";

  private WebView kihokuWebView;
  private ProgressBar progressBar;
  private ImageButton backButton;
  private ImageButton forwardButton;
  private ImageButton closeButton;
  private TextView urlTitle;

  /**
   * Bound to the main looper, so work posted from the JavaScript bridge thread runs on the UI
   * thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Set in onPageFinished and null until the first page finishes, so onResume reloads nothing
   * before that.
   */
  private String currentURL;

  /**
   * When non-null, this string is rendered instead of loading a URL.
   */
  private String html;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // This default is kept only when the fragment has no arguments bundle; with a bundle, both
    // values come from its "href" and "html" keys.
    String urlString = "http://www.google.com";
    if (getArguments() != null) {
      urlString = getArguments().getString("href", null);
      html = getArguments().getString("html", null);
    }

    View view = inflater.inflate(R.layout.kihoku_web_browser_fragment, container, false);

    this.kihokuWebView = (WebView) view.findViewById(R.id.webview);
    kihokuWebView.setWebViewClient(new ViewClient());
    kihokuWebView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Cancelling the dialog counts as a refusal. The final false means the answer is not
        // retained, so the same origin can be asked again.
        new AlertDialog.Builder(getActivity())
          .setMessage(origin + " が位置情報を要求しています。許可しますか？")
          .setPositiveButton("はい", (dialog, which) -> callback.invoke(origin, true, false))
          .setNegativeButton("いいえ", (dialog, which) -> callback.invoke(origin, false, false))
          .setOnCancelListener(dialog -> callback.invoke(origin, false, false))
          .show();
      }

      @Override
      public void onProgressChanged(WebView view, int newProgress) {
        progressBar.setProgress(newProgress);
      }

      @Override
      public void onExceededDatabaseQuota(
        String url,
        String databaseIdentifier,
        long quota,
        long estimatedSize,
        long totalUsedQuota,
        WebStorage.QuotaUpdater quotaUpdater) {
        // 1024 * 1024 * 5 = 5,242,880 bytes, granted whatever estimatedSize the page asked for.
        final long five_MB = 1024 * 1024 * 5;
        quotaUpdater.updateQuota(five_MB);
      }
    });
    // Exposes this fragment's @JavascriptInterface methods to page scripts as window.android, for
    // example android.openShelter(...).
    kihokuWebView.addJavascriptInterface(this, "android");
    kihokuWebView.getSettings().setGeolocationEnabled(true);
    kihokuWebView.getSettings().setJavaScriptEnabled(true);
    kihokuWebView.getSettings().setDomStorageEnabled(true);

    // ズーム
    kihokuWebView.getSettings().setBuiltInZoomControls(true);
    kihokuWebView.getSettings().setUseWideViewPort(true);
    kihokuWebView.getSettings().setLoadWithOverviewMode(true);
    kihokuWebView.getSettings().setDisplayZoomControls(false);

    Log.e(TAG, "onCreateView: " + html);
    // If both arguments are given, the raw HTML takes priority over the URL; it is loaded with a
    // null base URL.
    if(html == null) {
      kihokuWebView.loadUrl(urlString);
    } else {
      kihokuWebView.loadDataWithBaseURL(null, html, "text/html", "UTF8", null);
    }

    this.progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
    this.backButton = (ImageButton) view.findViewById(R.id.back_button);
    // All three buttons start disabled, and onPageFinished enables them as the history allows.
    this.backButton.setEnabled(false);
    this.forwardButton = (ImageButton) view.findViewById(R.id.forward_button);
    this.forwardButton.setEnabled(false);
    this.closeButton = (ImageButton) view.findViewById(R.id.close_button);
    this.closeButton.setEnabled(false);
    this.urlTitle = (TextView) view.findViewById(R.id.url_title);
    // This is read right after the load is requested, and onPageFinished later replaces it with
    // the loaded page's title.
    this.urlTitle.setText(kihokuWebView.getTitle());

    return view;
  }

  @Override
  public void onResume() {
    super.onResume();

    // Reloads the last finished page only when the WebView now shows a different URL. about:blank
    // is skipped so a blank page is never requested again.
    if (currentURL != null && !"about:blank".equals(currentURL) && !currentURL.equals(kihokuWebView.getUrl())) {
      Log.e(TAG, "onResume: 20230306: " + currentURL);
      kihokuWebView.loadUrl(currentURL);
    }
  }

  public class ViewClient extends WebViewClient {

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
      progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      progressBar.setVisibility(View.GONE);
      urlTitle.setText(view.getTitle());

      // On each finish, the button is first reset to its off image with no listener and re-enabled
      // only if canGoBack is true, so no listener from an earlier page survives.
      backButton.setEnabled(false);
      backButton.setImageResource(R.drawable.leftbutton_off);
      backButton.setOnClickListener(null);
      if(view.canGoBack()) {
        backButton.setEnabled(true);
        backButton.setImageResource(R.drawable.leftbutton_on);
        backButton.setOnClickListener(view1 -> view.goBack());
      }

      forwardButton.setEnabled(false);
      forwardButton.setImageResource(R.drawable.rightbutton_off);
      forwardButton.setOnClickListener(null);
      // Same reset-then-enable pattern as the back button, driven by canGoForward.
      if(view.canGoForward()) {
        forwardButton.setEnabled(true);
        forwardButton.setImageResource(R.drawable.rightbutton_on);
        forwardButton.setOnClickListener(view1 -> view.goForward());
      }

      // Close becomes usable after the first finished page and is never disabled again.
      closeButton.setEnabled(true);
      closeButton.setImageResource(R.drawable.webview_close_on);
      closeButton.setOnClickListener(view1 -> close());

      // Read by onResume to restore this page.
      currentURL = url;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
      AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
      dlg.setMessage("SSL証明書が正しくないページです。開いてもよろしいですか？");
      dlg.setPositiveButton("はい", (dialog, which) -> handler.cancel());
      dlg.setNegativeButton("いいえ", (dialog, which) -> handler.cancel());
      // Releasing the back key cancels the request for the page with the certificate error and
      // closes the dialog. Returning true consumes the key event.
      dlg.setOnKeyListener((dialog, keyCode, event) -> {
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
          handler.cancel();
          dialog.dismiss();
          return true;
        }
        return false;
      });

      AlertDialog dialog = dlg.create();
      dialog.show();
    }

  }

  public void close() {
    // commit schedules the removal, so it takes effect on a later main-thread pass rather than
    // immediately.
    getFragmentManager().beginTransaction().remove(this).commit();
  }

  /**
   * Page scripts call this as android.openShelter(...). Bridge calls arrive off the UI thread, so
   * the switch to the home screen in SEARCH mode is posted to the main-looper handler, and the
   * host activity must be a MainActivity for the cast to succeed.
   */
  @JavascriptInterface // for Javascript のメソッドは、@JavascriptInterfaceアノテーションが必要となります。
  public void openShelter(String args) {
    // UI スレッド上で呼び出す必要がある
    handler.post(() -> {
      ((MainActivity) getActivity()).presentHomeFragment(HomeFragment.InitialActionMode.SEARCH);
    });
  }

}
