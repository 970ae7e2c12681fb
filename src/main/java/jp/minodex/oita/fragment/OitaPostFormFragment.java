/*
 * Backs the article post form. It fills the form from a "post" JSON argument in edit mode, shows
 * up to three media thumbnails, and lets the user pick a camera or library viewer for each media
 * slot through an overlay action sheet. It then validates the input and either uploads and posts
 * the article or saves it as a local draft. The form's field values live in the dataSource JSON
 * array, which the restore and arrange methods read and write by position and index. Media live in
 * the shared OitaPostMedia singleton, and thread data lives in the shared OitaPostArticle
 * singleton.
 */
package jp.minodex.oita.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.guide.fragment.HomeFragment;
import jp.minodex.java.ui.R;
import jp.minodex.oita.model.OitaPostArticle;
import jp.minodex.oita.model.OitaPostMedia;
import jp.minodex.oita.model.realm.OitaPostLocalArticle;
import jp.talsaren.pref.bousai.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This fragment controls following views:
 * - form
 */
public class OitaPostFormFragment extends CoreFragment {

    /**
     * Log tag shared by every Log.e call in this class.
     */
    private static String TAG = "OitaPostFormFragment";
    /**
     * The currently attached media selector overlay, or null when none is shown; hideActionSheet
     * relies on this null check to make repeated closes harmless.
     */
    protected View actionSheet = null;
    /**
     * Theme number that selects the title resource, the form data source and the validation rules;
     * it is read here but assigned only outside the shown code.
     */
    protected Integer themeIdentifier = null;
    /**
     * Created in onCreateView on the thread running the fragment, so callbacks from uploads and
     * posts use it to run their toast and navigation work back on that thread.
     */
    protected Handler handler = null;
    /**
     * Key of the local draft being edited; it stays null for a new post, and that null decides
     * whether the delete button is shown and whether a draft is removed or overwritten.
     */
    protected String primaryKey = null;
    /**
     * Starts as the device location and is replaced by the draft's stored coordinates in edit
     * mode; it is passed to validation and to post data building.
     */
    protected Location location = null;
    /**
     * Form model: an array of items, each with a "values" array of objects carrying flags such as
     * "checked", "value" and "text", addressed by position and index.
     */
    protected JSONArray dataSource;

    /**
     * ビュー作成時の処理をオーバーライドします。
     *
     * @param inflater: inflater
     * @param container: container
     * @param savedInstanceState: savedInstanceState
     * @return view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // 親メソッドを呼び出します。
        super.onCreateView(inflater, container, savedInstanceState);

        // 投稿情報を削除します。
        OitaPostMedia.getInstance().initialize(null, this);

        // ハンドラーを設定します。
        this.handler = new Handler();

        // 位置情報を設定します。
        this.location = CoreLocationManager.getInstance().getLocation();

        // 編集モードで呼び出された場合...
        if (this.getArguments() != null) {

            // 投稿情報を取得します。
            String post = this.getArguments().getString("post");
            // Edit mode expects a JSON string with "lat", "lng" and "medias", and optionally
            // "primaryKey"; any parsing error is logged below and the view is still built.
            Log.e(TAG, "onCreateView: " + post);

            // 投稿情報の解析に成功したら...
            try {

                // 投稿情報を解析します。
                JSONObject data = new JSONObject(post);

                // PrimaryKeyが指定されている場合...
                if (data.has("primaryKey")) {
                    // The primary key is stored before the other fields are read, so it is kept
                    // even if a later field is missing and parsing stops.
                    this.primaryKey = data.getString("primaryKey");
                }

                // 投稿の位置情報を設定します。
                location = new Location("article");
                // The draft's saved coordinates replace the device location, so a draft is posted
                // from the place where it was written.
                location.setLatitude(data.getDouble("lat"));
                location.setLongitude(data.getDouble("lng"));

                // リソースを読み込みます。
                this.dataSource = OitaPostArticle.getDataSourceForForm(this.themeIdentifier, data);

                // マルチメディアを設定します。
                OitaPostMedia.getInstance().initialize(data.getJSONArray("medias"), this);

            // 投稿情報の解析に失敗したら...
            } catch (JSONException e) {

                // 例外を記録します。
                Log.e(TAG, "onCreateView: ", e);
            }
        }

        // ナビゲーションを初期化します。
        this.setupNavigation();

        // データを更新します。
        try {this.reloadData();} catch (Exception e) {
            Log.e(TAG, "onCreateView: ", e);
        }

        // ビューを返します。
        return this.view;
    }

    /**
     * ナビゲーションの初期化処理をオーバーライドします。
     */
    protected void setupNavigation(){

        // 特設ナビゲーションを取得します。
        LinearLayout navigation = this.view.findViewById(R.id.navigation);

        // タイトルを設定します。
        TextView title = navigation.findViewById(jp.talsaren.pref.bousai.R.id.navigation_title).findViewById(androidx.media.R.id.title);
        // The title resource is found by name at runtime, e.g. themeIdentifier 3 gives
        // "string/oita_post_title_for_theme03" in the app's package.
        title.setText(this.getString(this.getResources().getIdentifier("string/oita_post_title_for_theme0" + this.themeIdentifier, null, this.getContext().getPackageName())));

        // 左ボタンを初期化します。
        View leftItem = navigation.findViewById(jp.talsaren.pref.bousai.R.id.left_button);
        title = leftItem.findViewById(androidx.media.R.id.title);
        title.setText(this.getString(jp.talsaren.pref.bousai.R.string.navigation_back_button_label));
        ImageView image = leftItem.findViewById(androidx.preference.R.id.image);
        image.setImageResource(jp.talsaren.pref.bousai.R.drawable.navigation_back_indicator);
        // Back goes through the main activity's back handling, the same path that submit, save and
        // delete use to close the form.
        leftItem.setOnClickListener(view -> AppConfig.getInstance().getMainActivity().onBackPressed());

        // 右ボタンを初期化します。
        View rightItem = navigation.findViewById(jp.talsaren.pref.bousai.R.id.right_button);
        // The right button is hidden by default and is shown only for an existing draft, so this
        // method must run after onCreateView has set primaryKey.
        rightItem.setVisibility(View.GONE);

        // PrimaryKeyが指定されている場合...
        if (this.primaryKey != null) {

            // 右ボタンを初期化します。
            rightItem.setVisibility(View.VISIBLE);
            title = rightItem.findViewById(androidx.media.R.id.title);
            title.setText(this.getString(jp.talsaren.pref.bousai.R.string.oita_post_title_for_post_delete_button));
            // Tapping the button removes the draft immediately, without confirmation.
            rightItem.setOnClickListener(view -> {this.delete();});
        }
    }

    /**
     * データ更新処理をオーバーライドします。
     */
    public void reloadData() throws Exception {

        // マルチメディア たっち処理を設定します。
        ImageButton mediaButton = this.view.findViewById(jp.talsaren.pref.bousai.R.id.media_1);
        // The three buttons map to media indices 0, 1 and 2, and each reopens the selector for its
        // own slot.
        mediaButton.setOnClickListener(view -> this.presentMediaSelector(0));

        // マルチメディアが設定されている場合...
        if (OitaPostMedia.getInstance().getMedias().length() > 0) {

            // マルチメディア サムネイルを表示します。
            JSONObject media = OitaPostMedia.getInstance().getMedias().getJSONObject(0);
            // The "thumbnail" field is a path relative to the app's external files directory. With
            // two media, for example, slots 1 and 2 show bitmaps and slot 3 keeps the image from
            // its layout.
            File thumbnail = new File(getActivity().getExternalFilesDir(null), media.getString("thumbnail"));
            Bitmap bitmap = BitmapFactory.decodeFile(thumbnail.getAbsolutePath());
            mediaButton.setImageBitmap(bitmap);
        }

        // マルチメディア たっち処理を設定します。
        mediaButton = this.view.findViewById(jp.talsaren.pref.bousai.R.id.media_2);
        mediaButton.setOnClickListener(view -> this.presentMediaSelector(1));

        // マルチメディアが設定されている場合...
        if (OitaPostMedia.getInstance().getMedias().length() > 1) {

            // マルチメディア サムネイルを表示します。
            JSONObject media = OitaPostMedia.getInstance().getMedias().getJSONObject(1);
            File thumbnail = new File(getActivity().getExternalFilesDir(null), media.getString("thumbnail"));
            Bitmap bitmap = BitmapFactory.decodeFile(thumbnail.getAbsolutePath());
            mediaButton.setImageBitmap(bitmap);
        }

        // マルチメディア たっち処理を設定します。
        mediaButton = this.view.findViewById(jp.talsaren.pref.bousai.R.id.media_3);
        mediaButton.setOnClickListener(view -> this.presentMediaSelector(2));

        // マルチメディアが設定されている場合...
        if (OitaPostMedia.getInstance().getMedias().length() > 2) {

            // マルチメディア サムネイルを表示します。
            JSONObject media = OitaPostMedia.getInstance().getMedias().getJSONObject(2);
            File thumbnail = new File(getActivity().getExternalFilesDir(null), media.getString("thumbnail"));
            Bitmap bitmap = BitmapFactory.decodeFile(thumbnail.getAbsolutePath());
            mediaButton.setImageBitmap(bitmap);
        }
    }

    /**
     * アクションシートを閉じます。
     */
    protected void hideActionSheet(){

        // アクションシートが表示されていない場合...
        if (this.actionSheet == null) {
            // Nothing to remove when no sheet is attached.
            return;
        }

        // アクションシートをビューから削除します。
        FrameLayout frameLayout = getActivity().findViewById(android.R.id.content);
        // The sheet is attached to the activity's content frame, not to this fragment's view, so
        // it must be removed from there and the field cleared so a new one can be shown.
        frameLayout.removeView(this.actionSheet);
        this.actionSheet = null;
    }

    /**
     * マルチメディア セレクタを表示します。
     * @param index： 編集対象のインデックス
     */
    protected void presentMediaSelector(Integer index){

        // キーボードを閉じます。
        this.closeKeyboard();

        // アクションシートを表示済みの場合...
        if (this.actionSheet != null) {

            // アクションシートを閉じます。
            this.hideActionSheet();
        }

        // アクションシートを読み込みます。
        this.actionSheet = (LinearLayout)this.getActivity().getLayoutInflater().inflate(jp.talsaren.pref.bousai.R.layout.oita_post_form_media_selector, null);
        // Tapping the sheet's background dismisses it, just like the cancel button.
        this.actionSheet.setOnClickListener(view -> this.hideActionSheet());

        // 写真カメラ タップ処理を設定します。
        View button = this.actionSheet.findViewById(jp.talsaren.pref.bousai.R.id.camera_photo);
        button.setOnClickListener(view -> {
            this.presentPhotoCamera(index);
        });

        // ビデオカメラ タップ処理を設定します。
        button = this.actionSheet.findViewById(jp.talsaren.pref.bousai.R.id.camera_video);
        button.setOnClickListener(view -> {
            this.presentVideoCamera(index);
        });

        // キャンセルボタン タップ処理を設定します。
        button = this.actionSheet.findViewById(jp.talsaren.pref.bousai.R.id.cancel_button);
        button.setOnClickListener(view -> {
            this.hideActionSheet();
        });

        // 写真ライブラリ/ ビデオ ライブラリが設定されている場合...
        try {

            // 写真ライブラリ項目を表示します。
            LinearLayout layout = this.actionSheet.findViewById(jp.talsaren.pref.bousai.R.id.library_photo_layout);
            // The library entry for an image appears only when the slot already holds media whose
            // "mime_type" is "image/jpeg". An index at or beyond the media count skips it, and a
            // media without "mime_type" throws, which is logged while the sheet is still shown.
            if (OitaPostMedia.getInstance().getMedias() != null && OitaPostMedia.getInstance().getMedias().length() > index && OitaPostMedia.getInstance().getMedias().getJSONObject(index).getString("mime_type").equals("image/jpeg")) {
                layout.setVisibility(View.VISIBLE);

                // 写真ライブラリ タップ処理を設定します。
                button = this.actionSheet.findViewById(jp.talsaren.pref.bousai.R.id.library_photo);
                button.setOnClickListener(view -> {
                    this.presentPhoto(index);
                });
            }

            // ビデオライブラリ項目を表示します。
            layout = this.actionSheet.findViewById(jp.talsaren.pref.bousai.R.id.library_video_layout);
            if (OitaPostMedia.getInstance().getMedias() != null && OitaPostMedia.getInstance().getMedias().length() > index && OitaPostMedia.getInstance().getMedias().getJSONObject(index).getString("mime_type").equals("video/mp4")) {
                layout.setVisibility(View.VISIBLE);

                // ビデオライブラリ タップ処理を設定します。
                button = this.actionSheet.findViewById(jp.talsaren.pref.bousai.R.id.library_video);
                button.setOnClickListener(view -> {
                    this.presentVideo(index);
                });
            }

        // 例外が発生したら...
        } catch (JSONException e) {

            // 例外を記録します。
            Log.e(TAG, "presentMediaSelector: ", e);
        }

        // アクションシートを表示します。
        FrameLayout frameLayout = getActivity().findViewById(android.R.id.content);
        // Adding the sheet to the activity content frame places it over the whole screen, above
        // the fragment.
        frameLayout.addView(this.actionSheet);
    }

    /**
     * 写真カメラを表示します。
     */
    protected void presentPhotoCamera(Integer index){

        // アクションシートを閉じます。
        this.hideActionSheet();

        // The target slot is recorded in the shared OitaPostMedia before the activity opens the
        // camera, so that the result can be associated with this index. The cast requires the host
        // activity to be MainActivity.
        OitaPostMedia.getInstance().setEditingIndex(index);

        // 写真カメラを表示します。
        ((MainActivity)this.getActivity()).presentOitaPostPhotoCamera();
    }

    /**
     * ビデオカメラを表示します。
     */
    protected void presentVideoCamera(Integer index){

        // アクションシートを閉じます。
        this.hideActionSheet();

        // Same slot handoff as the photo camera, but with the activity's video capture screen.
        OitaPostMedia.getInstance().setEditingIndex(index);

        // ビデオカメラを表示します。
        ((MainActivity)this.getActivity()).presentOitaPostVideoCamera();
    }

    /**
     * 写真ライブラリを表示します。
     */
    protected void presentPhoto(Integer index){

        // アクションシートを閉じます。
        this.hideActionSheet();

        // The media's "filename" is resolved under the external files directory, and the absolute
        // path is handed to the activity's photo viewer with a null first argument.
        try {

            // 投稿対象データを取得します。
            JSONObject media = OitaPostMedia.getInstance().getMedias().getJSONObject(index);

            // ファイルを取得します。
            File file = new File(getActivity().getExternalFilesDir(null), media.getString("filename"));

            // 写真を表示します。
            ((MainActivity)getActivity()).presentOitaPostPhoto(null, file.getAbsolutePath());

        // 例外が発生したら...
        } catch (JSONException e) {

            // 例外を記録します。
            Log.e(TAG, "presentPhoto: ", e);
        }
    }

    /**
     * ビデオライブラリを表示します。
     */
    protected void presentVideo(Integer index){

        // アクションシートを閉じます。
        this.hideActionSheet();

        // The whole media entry is serialized and handed to the activity's video screen, rather
        // than a single file path.
        try {

            // 投稿対象データを取得します。
            JSONObject media = OitaPostMedia.getInstance().getMedias().getJSONObject(index);

            // ビデオを表示します。
            ((MainActivity)getActivity()).presentOitaPostVideo(media.toString());

        // 例外が発生したら...
        } catch (JSONException e) {

            // 例外を記録します。
            Log.e(TAG, "presentVideo: ", e);
        }
    }

    /**
     * 投稿します。
     */
    protected void submit() throws Exception {

        // キーボードを閉じます。
        this.closeKeyboard();

        // 入力内容が有効でない場合、処理を中断します。
        if (!this.validate()) {
            // validate has already shown the reason to the user, so it returns silently here.
            return;
        }

        // 投稿に必要な情報が設定されていない場合...
        if (OitaPostArticle.getInstance().threadDataSource == null || OitaPostArticle.getInstance().threadDataSource.length() <= 0 || !OitaPostArticle.getInstance().threadDataSource.getJSONObject(0).has("id")) {
            // Posting needs a thread id taken from the first entry of threadDataSource. When it is
            // null, empty or lacks "id", the method returns without any message.
            return;
        }

        // フォームの値を取得します。
        JSONObject data = OitaPostArticle.getPostData(this.location, this.themeIdentifier, dataSource, OitaPostMedia.getInstance().getMedias());

        // インジケータを表示します。
        this.presentIndicator();

        // マルチメディアをアップロードします。
        OitaPostArticle.getInstance().uploadMedias(OitaPostMedia.getInstance().getMedias(), (error) -> {

            // アップロードに失敗したら...
            if (error != null) {
                // Upload callbacks may arrive off the UI thread, so hiding the indicator and the
                // toast are posted through the handler.
                this.handler.post(() -> {
                    this.hideIndicator();
                    Toast.makeText(getActivity(), this.getString(jp.talsaren.pref.bousai.R.string.oita_post_error_message_for_submit), Toast.LENGTH_SHORT).show();
                });
                return;
            }

            // 投稿情報を生成します。
            JSONObject post = OitaPostArticle.getPostData(this.location, this.themeIdentifier, dataSource, OitaPostMedia.getInstance().getMedias());
            // The post data is built again after the upload completes, from the media list as it
            // stands at that point.
            Log.e(TAG, "reloadData: " + post.toString());

            // 投稿先スレッドIDを取得します。
            int threadId = OitaPostArticle.getInstance().threadDataSource.getJSONObject(0).getInt("id");

            // 投稿します。
            OitaPostArticle.getInstance().post(threadId, post, (error2) -> {

                // 投稿の実行に失敗したら...
                if (error2 != null) {

                    // 「締め切られたスレッド」の場合...
                    if (error2 instanceof OitaPostArticle.OitaPostArticleException && ((OitaPostArticle.OitaPostArticleException) error2).getCode().equals(OitaPostArticle.OitaPostArticleErrorCode.kOitaPostArticleErrorThreadHasBeenClosed.getCode())) {

                        // エラーメッセージを表示します。
                        this.handler.post(() -> {

                            // データ更新完了を通知します。
                            this.hideIndicator();

                            // エラーを表示します。
                            Toast.makeText(getActivity(), this.getString(jp.talsaren.pref.bousai.R.string.oita_post_error_message_for_thread_has_been_closed), Toast.LENGTH_SHORT).show();
                        });

                    // エラーが発生したら...
                    } else {

                        // エラーメッセージを表示します。
                        this.handler.post(() -> {

                            // データ更新完了を通知します。
                            this.hideIndicator();

                            // エラーを表示します。
                            Toast.makeText(getActivity(), this.getString(jp.talsaren.pref.bousai.R.string.oita_post_error_message_for_submit), Toast.LENGTH_SHORT).show();
                        });
                    }

                    // 処理を中断します。
                    return;
                }

                // 下書きを削除します。
                if (this.primaryKey != null) {
                    // A successful post removes the draft it came from. A new form has no key and
                    // so removes nothing.
                    OitaPostLocalArticle.delete(this.primaryKey);
                }

                // スレッドを再構成します。
                OitaPostArticle.getInstance().fetchThread((error3) -> {

                    // スレッド再構成完了を通知します。
                    this.handler.post(() -> {

                        // データ更新完了を通知します。
                        this.hideIndicator();

                        // フォームを終了します。
                        AppConfig.getInstance().getMainActivity().onBackPressed();

                        // TOP画面の場合...
                        if (this.callerFragment instanceof HomeFragment) {

                            // 投稿後処理を発行します。
                            ((HomeFragment) this.callerFragment).presentOitaPost();
                        }
                    });
                });
            });
        });
    }

    /**
     * 下書きを保存します。
     */
    protected void save() throws Exception {

        // キーボードを閉じます。
        this.closeKeyboard();

        // 入力内容が有効でない場合、処理を中断します。
        if (!this.validate()) {
            // Drafts pass the same validation as posts.
            return;
        }

        // 投稿に必要な情報が設定されていない場合...
        if (OitaPostArticle.getInstance().threadDataSource == null || OitaPostArticle.getInstance().threadDataSource.length() <= 0 || !OitaPostArticle.getInstance().threadDataSource.getJSONObject(0).has("id")) {
            // A draft is also tied to a thread, so saving needs the same thread id check as
            // posting.
            return;
        }

        // フォームの値を取得します。
        JSONObject data = OitaPostArticle.getPostData(this.location, this.themeIdentifier, this.dataSource, OitaPostMedia.getInstance().getMedias());

        // スレッドIDを取得します。
        int threadId = OitaPostArticle.getInstance().threadDataSource.getJSONObject(0).getInt("id");

        // ローカルデータを保存します。
        OitaPostLocalArticle.addOrUpdate(threadId, this.themeIdentifier, data.toString(), this.primaryKey);

        // フォームを終了します。
        AppConfig.getInstance().getMainActivity().onBackPressed();
    }

    /**
     * 入力内容が有効かを確認します。
     * @return 入力内容が有効な場合：true、無効な場合：false
     */
    protected boolean validate() {

        // テーマ毎の入力内容検証を行います。
        try {

            // フォームの値を取得します。
            JSONObject json = OitaPostArticle.getInstance().validatePostData(this.getActivity(), this.location, this.themeIdentifier, this.dataSource, OitaPostMedia.getInstance().getMedias());

            // 第4のテーマの場合...
            if (this.themeIdentifier == 4) {

                // 本文が未入力の場合...
                if (!json.has("contents") || !(json.get("contents") instanceof JSONArray) || json.getJSONArray("contents").length() <= 0) {

                    // マルチメディアが投稿されていなければエラーとします。
                    if (OitaPostMedia.getInstance().getMedias() == null || OitaPostMedia.getInstance().getMedias().length() <= 0) {

                        // エラーを表示します。
                        Toast.makeText(this.getActivity(), this.getString(jp.talsaren.pref.bousai.R.string.oita_post_error_message_for_post_form_invalid_contents_theme04), Toast.LENGTH_SHORT).show();
                        // Theme 4 accepts empty contents as long as at least one media is
                        // attached. For example, no contents and one photo passes, while no
                        // contents and no media ends up here.
                        return false;
                    }
                }

            // その他のテーマの場合...
            } else {

                // 本文が未入力の場合...
                if (!json.has("contents") || !(json.get("contents") instanceof JSONArray) || json.getJSONArray("contents").length() <= 0) {

                    // マルチメディアが投稿されている場合...
                    if (OitaPostMedia.getInstance().getMedias() != null && OitaPostMedia.getInstance().getMedias().length() > 0) {

                        // エラーを表示します。
                        Toast.makeText(this.getActivity(), this.getString(jp.talsaren.pref.bousai.R.string.oita_post_error_message_for_post_form_invalid_contents_with_medias), Toast.LENGTH_SHORT).show();
                    } else {

                        // エラーを表示します。
                        String message = String.format(this.getString(jp.talsaren.pref.bousai.R.string.oita_post_error_message_for_post_form_invalid_contents), OitaPostArticle.getTitleOfTheme(this.themeIdentifier));
                        Toast.makeText(this.getActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                    // All other themes require contents even when media exist, e.g. theme 2 with
                    // one photo but no contents fails, using the message variant for attached
                    // media.
                    return false;
                }
            }

            // 有効な場合
            return true;

        // 例外が発生したら...
        } catch (JSONException e) {

            // 例外を記録します。
            Log.e(TAG, "validate: ", e);
            // A JSON error while validating counts as invalid and is only logged, so the user sees
            // no message.
            return false;

        } catch (OitaPostArticle.OitaPostArticleException e) {

            // エラーを表示します。
            Toast.makeText(this.getActivity(), e.getErrorMessage(), Toast.LENGTH_SHORT).show();
            // Theme validation failures from OitaPostArticle carry their own user-facing message,
            // which is shown as is.
            return false;
        }
    }

    /**
     * 下書きを削除します。
     */
    protected void delete() {

        // PrimaryKeyが設定されていない場合、処理を中断します。
        if (this.primaryKey == null) {
            // Only a loaded draft can be deleted; for a new form this is a no-op.
            return;
        }

        // ローカルデータを削除します。
        OitaPostLocalArticle.delete(this.primaryKey);

        // フォームを終了します。
        AppConfig.getInstance().getMainActivity().onBackPressed();
    }

    /**
     * チェックボックス復元処理
     */
    protected void restoreCheckBox(CheckBox checkBox, EditText editText, int position, int index){

        // IDを取得します。
        try {

            // 第3のテーマだけ
            JSONObject id = dataSource.getJSONObject(position);
            // The "theme3_3" item has its own rule: a checkbox is restored only at position 3,
            // with index 0 or 1 matching its expected value string, and the text restore below is
            // skipped.
            if (id.has("id") && id.getString("id").equals("theme3_3")) {

                // 投稿データを取得します。
                JSONObject json = dataSource.getJSONObject(position).getJSONArray("values").getJSONObject(index);

                // チェックボックスの一つ目を設定します。
                Log.e(TAG, "restoreCheckBox: " + json.toString());

                // Index 0 must hold the first expected value and index 1 the second; any other
                // combination leaves the checkbox untouched.
                if (json.has("checked") && json.getString("value").equals(getString(jp.talsaren.pref.bousai.R.string.oita_post_value_for_theme03_02_01)) && position == 3 && index == 0) {
                    // チェックを反映します。
                    boolean checked = json.getBoolean("checked");
                    if (checked) {
                        checkBox.setChecked(true);
                    }
                }

                if (json.has("checked") && json.getString("value").equals(getString(jp.talsaren.pref.bousai.R.string.oita_post_value_for_theme03_02_02)) && position == 3 && index == 1) {
                    // チェックを反映します。
                    boolean checked = json.getBoolean("checked");
                    if (checked) {
                        checkBox.setChecked(true);
                    }
                }

                // Returning here keeps the "theme3_3" item out of the general restore path below.
                return;
            }

            // 投稿データを取得します。
            JSONObject json = dataSource.getJSONObject(position).getJSONArray("values").getJSONObject(index);

            // チェックボックスを設定します。
            if (json.has("checked")) {

                // チェックを反映します。
                boolean checked = json.getBoolean("checked");
                // Only a true flag is applied, so a stored false leaves the checkbox in the state
                // it already had.
                if (checked) {
                    checkBox.setChecked(true);
                }

                // テキストを反映します。
                if (editText != null && json.has("text")) {
                    editText.setText(json.getString("text"));
                    // The companion text field is filled only when the entry has a "checked" flag,
                    // whatever its value, and also has a "text" field.
                    return;
                }
            }

        // 例外が発生したら...
        } catch (JSONException e) {

            // 例外を記録します。
            Log.e(TAG, "checkboxCheckedChange: ", e);
        }
    }

    /**
     * テキストエリア復元処理
     */
    protected void restoreTextArea(EditText editText, int position, int index){

        // 投稿データを取得します。
        try {

            // 復元処理
            JSONObject json = dataSource.getJSONObject(position).getJSONArray("values").getJSONObject(index);
            // Text areas read the "value" field, while checkbox companions read "text";
            // setTextToDataSource must write the key the matching restore reads.
            if (json.has("value")) {

                // テキストを反映します。
                editText.setText(json.getString("value"));
                return;
            }

        // 例外が発生したら...
        } catch (JSONException e) {

            // 例外を記録します。
            Log.e(TAG, "checkboxCheckedChange: ", e);
        }
    }

    /**
     * ラジオボタン チェック状態変化時の処理
     */
    protected void arrangeDataSourceOnRadioButtonCheckedChange(boolean isChecked, int position, int index){

        // キーボードを閉じます。
        this.closeKeyboard();

        // 他のボタンのチェックを外します。
        try {
            // Every value of the group is cleared first, keeping at most one checked. For example,
            // with three values and index 1 checked, the flags become false, true, false. An
            // uncheck event leaves all of them false.
            for (int i = 0; i < dataSource.getJSONObject(position).getJSONArray("values").length(); i++) {
                dataSource.getJSONObject(position).getJSONArray("values").getJSONObject(i).put("checked", false);
            }

            // 投稿データを取得します。
            JSONObject json = dataSource.getJSONObject(position).getJSONArray("values").getJSONObject(index);

            // ラジオボタンを設定します。
            json.put("checked", isChecked);

        // 例外が発生したら...
        } catch (JSONException e) {

            // 例外を記録します。
            Log.e(TAG, "checkboxCheckedChange: ", e);
        }
    }

    /**
     * チェックボックス チェック状態変化時の処理
     */
    protected void arrangeDataSourceOnCheckBoxCheckedChange(boolean isChecked, int position, int index){

        // キーボードを閉じます。
        this.closeKeyboard();

        // 投稿データを取得します。
        try {

            // 投稿データを取得します。
            JSONObject json = dataSource.getJSONObject(position).getJSONArray("values").getJSONObject(index);

            // チェックボックスを設定します。
            json.put("checked", isChecked);

        // 例外が発生したら...
        } catch (JSONException e) {

            // 例外を記録します。
            Log.e(TAG, "checkboxCheckedChange: ", e);
        }
    }

    /**
     * データ格納処理
     */
    protected void setTextToDataSource(int position, int index, String name, String str){

        // 投稿データを取得します。
        try {

            // 投稿データを取得します。
            JSONObject json = dataSource.getJSONObject(position).getJSONArray("values").getJSONObject(index);

            // データを設定します。
            json.put(name, str);

        // 例外が発生したら...
        } catch (JSONException e) {

            // 例外を記録します。
            Log.e(TAG, "checkboxCheckedChange: ", e);
        }
    }

    /**
     * キーボードを閉じます
     */
    protected void closeKeyboard() {
        // Runs only when an activity and a focused view exist; otherwise there is no keyboard
        // window to hide.
        if (this.getActivity() != null && this.getActivity().getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(this.getActivity().getCurrentFocus().getWindowToken(),0);
            // Moving focus to the root view takes it away from the text field that had it.
            this.view.requestFocus();
        }
    }
}
