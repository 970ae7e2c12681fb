/*
 * Lists the selectable zones as buttons and stores the user's choice. On each resume it fetches
 * the zones through AreaManager, with an indicator shown meanwhile, then rebuilds the buttons from
 * the zone list and tracks them in zoneButtons so the next rebuild removes exactly those. Zones
 * with an id below 900 open KihokuAreaFragment; ids of 900 or more show an overlay alert on the
 * activity's content view, and its confirm button registers the zone through Area and marks all
 * notifications read. The alert is removed on cancel, on confirm or on pause, and the navigation
 * bar's back button stays disabled until an area exists.
 */
package jp.minodex.kihoku.fragment;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import io.realm.Realm;
import io.realm.RealmResults;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.kihoku.model.AreaManager;
import jp.minodex.kihoku.model.realm.Area;
import jp.minodex.kihoku.model.realm.NotificationTimeline;
import jp.talsaren.pref.bousai.R;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class KihokuZoneFragment extends CoreFragment {

  private static final String TAG = "KihokuZoneFragment";

  /**
   * The overlay currently attached to the activity's content view, or null; hideAlert needs this
   * reference to remove the right view.
   */
  private LinearLayout alert;

  /**
   * Buttons added by addButton, kept so layoutSubviews removes only these and leaves other
   * children of button_layout alone.
   */
  private final List<Button> zoneButtons = new ArrayList<>();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflated without a parent, so the root layout params from the XML are not applied.
    this.view = inflater.inflate(R.layout.kihoku_zone_fragment, null);
    return this.view;
  }

  @Override
  public void onResume() {
    super.onResume();

    // Run on every resume so the left button reflects whether an area exists now.
    layoutNavigationBar();

    // Zones are fetched again on every resume; layoutSubviews runs only on success, and its
    // exceptions, such as a missing "zone" or "id" key, are logged rather than thrown.
    AreaManager.getInstance().fetch(new AreaManager.OnFetchedListener() {
      public void onStarting() {
        KihokuZoneFragment.this.presentIndicator();
      }
      public void onSucceeded() {
        KihokuZoneFragment.this.hideIndicator();
        try {
          layoutSubviews();
        } catch(Exception e) {
          Log.e(TAG, "onSucceeded: ", e);
        }
      }
      public void onFailed() {
        KihokuZoneFragment.this.hideIndicator();
      }
    });
  }

  @Override
  public void onPause() {
    super.onPause();

    hideAlert();
  }

  private void layoutNavigationBar() {
    LinearLayout navigation = (LinearLayout) view.findViewById(jp.minodex.java.ui.R.id.navigation);

    LinearLayout navigationTitle = (LinearLayout) navigation.findViewById(R.id.navigation_title);
    TextView text = (TextView) navigationTitle.findViewById(androidx.media.R.id.title);
    text.setText("地域選択");

    LinearLayout leftButton = navigation.findViewById(R.id.left_button);
    TextView leftButtonText = (TextView) leftButton.findViewById(androidx.media.R.id.title);
    leftButtonText.setText(getString(R.string.kihoku_home_navigation_left_label));
    // hasArea sets both the colour and the enabled state, so the button stays grey and ignores
    // taps until an area is registered.
    leftButtonText.setTextColor(getResources().getColor(AreaManager.getInstance().hasArea() ? R.color.blue : R.color.alpha_20_black));
    leftButton.setEnabled(AreaManager.getInstance().hasArea() ? true : false);
    leftButton.setOnClickListener(view -> AppConfig.getInstance().getMainActivity().onBackPressed());
  }

  private void layoutSubviews() throws Exception {
    LinearLayout layout = (LinearLayout) view.findViewById(R.id.button_layout);
    // The tracked buttons are removed before the list is cleared, so repeated resumes replace the
    // buttons instead of adding duplicates.
    for(Button button : zoneButtons) {
      layout.removeView(button);
    }
    zoneButtons.clear();
    for(JSONObject object : AreaManager.getInstance().getZoneList()) {
      addButton(object);
    }
  }

  private void addButton(JSONObject object) throws Exception {
    LinearLayout layout = (LinearLayout) view.findViewById(R.id.button_layout);
    // getString and getInt throw when a key is missing, which stops the rest of the rebuild in
    // layoutSubviews.
    final String zone = object.getString("zone");
    final int zoneId = object.getInt("id");

    DisplayMetrics metric = getActivity().getResources().getDisplayMetrics();
    // 16dp converted to pixels, for example 32 px at density 2.0, and used for both the top margin
    // and the padding.
    int margin__android = (int) (16.0f * metric.density);

    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT);
    layoutParams.topMargin = margin__android;

    Button button = (Button) getActivity().getLayoutInflater().inflate(R.layout.kihoku_zone_button, null);
    // Zone 901 alone gets this background; every other zone keeps the inflated default.
    if(zoneId == 901) button.setBackgroundResource(R.drawable.kihoku_top_white_frame);
    button.setLayoutParams(layoutParams);
    button.setPadding(margin__android, margin__android, margin__android, margin__android);
    button.setText(zone);
    button.setVisibility(View.VISIBLE);

    // ボタンをタップした時のアクション
    button.setOnClickListener(view -> {
      // Ids of 900 or more register in place after confirmation instead of opening a detail
      // screen.
      if(zoneId >= 900) {

        // 非選択エリアの場合の処理
        try {
          presentAlertForNoAreaZone(object);
        } catch (Exception e) {
          Log.e(TAG, "addButton: ", e);
        }

      } else {

        Bundle bundle = new Bundle();
        bundle.putString("zone", zone);

        // 地域詳細画面へ遷移
        KihokuAreaFragment fragment = new KihokuAreaFragment();
        fragment.setArguments(bundle);
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Added to the back stack so back returns to this list; commitAllowingStateLoss lets the
        // tap commit even after state has been saved.
        transaction.addToBackStack(null);
        transaction.replace(android.R.id.content, fragment);
        transaction.commitAllowingStateLoss();
      }
    });
    layout.addView(button);
    zoneButtons.add(button);
  }

  private void presentAlertForNoAreaZone(JSONObject object) throws Exception {
    int zoneId = object.getInt("id");

    // The 900 layout is inflated first and replaced only for zone 901, so any other id of 900 or
    // more also uses the 900 layout.
    alert = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.kihoku_area_alert_900, null);
    if(zoneId == 901) alert = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.kihoku_area_alert_901, null);

    // アラートのメッセージ書き換え

    TextView textView = (TextView) alert.findViewById(R.id.body);
    String msg = textView.getText().toString();

    // The confirm listener below captures this same Realm instance and reuses it.
    Realm realm = Realm.getDefaultInstance();
    RealmResults<Area> list = realm.where(Area.class).findAll();
    // When any Area is stored, the layout's text is replaced by a fixed message chosen by id (901
    // or not); when none is stored, the layout's own text stays.
    msg = (list.size() > 0) ? (zoneId == 901)
      ? "現在設定されている地域を削除し新たに「紀北町以外」を登録します。「紀北町からのお知らせ」と「防災情報」のプッシュ通知が届かなくなります。また現在ご利用の地域で未読のお知らせはすべて既読状態になりますが、よろしいですか？"
      : "現在設定されている地域を削除し新たに「紀北町全域」を登録します。また現在ご利用の地域で未読のお知らせはすべて既読状態になります。よろしいですか？"
    : msg;

    textView.setText(msg);

    // アラート閉じるボタン
    Button negativeButton = (Button) alert.findViewById(R.id.negative_button);
    negativeButton.setOnClickListener(v -> {
      hideAlert();
    });

    //登録ボタンタップ時
    Button positiveButton = (Button) alert.findViewById(R.id.positive_button);
    positiveButton.setOnClickListener(v -> {
      try {
        // Registration runs before the read-marking transaction; if it throws, the notifications
        // stay unread, but the bar is still refreshed and the alert still closes.
        Area.addAsZoneWithNode(object);

        realm.beginTransaction();

        // お知らせをすべて既読にする
        RealmResults<NotificationTimeline> target = realm.where(NotificationTimeline.class).findAll();
        // Every NotificationTimeline row is marked read in a single transaction, not only the rows
        // of the previous area.
        for(NotificationTimeline entry : target) {
          entry.setRead(true);
        }
        realm.commitTransaction();

      } catch (Exception e) {
        Log.e(TAG, "presentAlertForNoAreaZone: ", e);
      }
      // Refreshed so the left button becomes enabled now that an area exists.
      layoutNavigationBar();
      hideAlert();
    });

    // アラートの表示
    FrameLayout content = (FrameLayout) getActivity().findViewById(android.R.id.content);
    // The overlay sits above the whole activity content, outside this fragment's own view.
    content.addView(alert);
  }

  private void hideAlert() {
    // Does nothing when no alert is shown, so onPause and a second call have no effect.
    if(alert == null) return;

    FrameLayout content = (FrameLayout) getActivity().findViewById(android.R.id.content);
    content.removeView(alert);
    // Cleared so a later call does not try to remove the detached view again.
    this.alert = null;
  }

}
