/*
 * Fetches a JSON array of Twitter accounts from the URL given by URLStringFactory and hands the
 * parsed Account array to a FetchListener. The network call and Gson parsing run on a new thread
 * for each fetch call. Showing the fragment's indicator, each listener callback and hiding the
 * indicator are posted through a Handler bound to the looper of the thread that built the fetcher.
 * The fetcher must therefore be created on a thread with a looper, such as the main thread.
 */
package jp.minodex.guide.net.fetcher;

import android.os.Handler;

import com.google.gson.Gson;

import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.json.twitter.Account;
import jp.minodex.core.net.HttpClient;
import jp.minodex.core.net.URLStringFactory;

/**
 * Twitterのアカウント一覧を取得するJSONフェッチャ
 *
 */
public class TwitterFetcher {

    /** リスナ */
    private FetchListener listener;

    /** インジケータ表示用フラグメント */
    private CoreFragment fragment;

    /** ハンドラ */
    private Handler handler = new Handler();

    /**
     * コンストラクタ
     *
     * @param fragment フラグメント
     * @param listener リスナ
     */
    public TwitterFetcher(CoreFragment fragment, FetchListener listener) {
        this.fragment = fragment;
        this.listener = listener;
    }

    /**
     * フェッチ
     */
    public void fetch() {

        // Twitter URL を取得
        String urlString = URLStringFactory.URLForTwitter();

        // フラグメント未設定なら失敗を通知
        if (this.fragment == null) {
            // Without a fragment the failure is reported at once on the calling thread, and
            // neither the indicator nor the worker thread is started.
            if (this.listener != null) {
                this.listener.onFailed(new Exception("Fragment isn't set."));
            }
            return;
        }

        // インジゲータの開始
        this.handler.post(this.fragment::presentIndicator);

        // スレッド起動
        new Thread(() -> {
            // Any exception from the request or from parsing lands in the catch below and is
            // reported through onFailed on the handler's thread.
            try {
                // JSON文字列を取得
                String json = HttpClient.getString(urlString);
                // JSONをパース
                Account[] accounts = new Gson().fromJson(json, Account[].class);
                // 実行
                this.handler.post(() -> {
                    // リスナに通知
                    if (this.listener != null) {
                        this.listener.onSuccess(accounts);
                    }
                    // インジゲータの終了
                    this.fragment.hideIndicator();
                });

            } catch (Exception e) {
                // 実行
                this.handler.post(() -> {
                    // リスナに通知
                    if (this.listener != null) {
                        // Both branches notify the listener before hiding the indicator, so each
                        // presentIndicator posted above is matched by one hideIndicator.
                        this.listener.onFailed(e);
                    }
                    // インジゲータの終了
                    this.fragment.hideIndicator();
                });
            }
        }).start();
    }

    /**
     * フェッチリスナ
     */
    public interface FetchListener {
        /**
         * フェッチ成功時のコールバック
         *
         * @param accounts the accounts
         */
        void onSuccess(Account[] accounts);

        /**
         * フェッチ失敗時のコールバック
         *
         * @param e the e
         */
        void onFailed(Exception e);
    }
}
