/*
 * Shows one evacuation place taken from the "marker_extra" argument, with a navigation bar, a
 * Street View panorama header, AR and route buttons, and a list built by PlaceAdapter. onCreate
 * reads the arguments and creates the panorama. onCreateView inflates the layout and wires the
 * header. onResume rebuilds the list. The panorama's lifecycle calls are forwarded while
 * panoramaView is non-null. Dialog-like alerts are inflated views added over the activity's
 * content frame; the single alert field tracks the one that hideAlert removes. Route, AR and map
 * screens replace the content frame through back-stack transactions.
 */
package jp.minodex.guide.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.StreetViewPanoramaOptions;
import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.json.minodex.Place;
import jp.minodex.core.list.AmazingListView;
import jp.minodex.core.map.MarkerExtra;
import jp.minodex.core.sensor.CoreMotionManager;
import jp.minodex.core.view.PanoramaView;
import jp.minodex.core.view.PlaceScrollView;
import jp.minodex.guide.list.adapter.PlaceAdapter;
import jp.talsaren.pref.bousai.MainActivity;
import jp.talsaren.pref.bousai.R;

/* 避難所・避難場所のプラグイン内画面 */
public class PlaceFragment extends CoreFragment{
    /* Viewのサイズ */
    private class MesuredListView extends AmazingListView{
        /**
         * Caps how many rows are inflated and measured when summing the list's height.
         */
        private static final int MAX_SIZE = 99;
        public MesuredListView(Context context){
            super(context);
        }
        public MesuredListView(Context context, AttributeSet attrs){
            super(context, attrs);
        }
        /* Viewのサイズ */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
            // Runs the normal measure first so getMeasuredWidth and, in the EXACTLY case,
            // getMeasuredHeight hold usable values; only the height is replaced below.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            //heightMeasureSpecのMode
            int mode = MeasureSpec.getMode(heightMeasureSpec);
            //親のView（ListView）から指定されたサイズ
            int specSize = MeasureSpec.getSize(heightMeasureSpec);
            int size = 0;
            //allocateHeight（指定されたサイズ）が固定値
            if(mode == MeasureSpec.EXACTLY){
                // An exact height from the parent is kept unchanged.
                size = getMeasuredHeight();
            }else{
                //アダプターが行う子ビュー
                ListAdapter adapter = getAdapter();
                // A missing or empty adapter gives a height of 0.
                if(adapter == null || adapter.isEmpty()){
                    size = 0;
                }else{
                    int adapterCount = adapter.getCount();
                    //itemを描画した場合の高さを取得（最大MAX_SIZE件）
                    int adapterTotalHeight = 0;
                    // i is declared outside the loop because after it ends it holds the number of
                    // rows measured, used for the divider total.
                    int i = 0;
                    for(; i < adapterCount && i < MAX_SIZE; i++){
                        // Each row is inflated without a recycled view just to measure it; these
                        // views are not added to the list.
                        View listItem = adapter.getView(i, null, this);
                        if(listItem instanceof ViewGroup){
                            // Rows that are ViewGroups get WRAP_CONTENT layout params in both
                            // directions before measuring.
                            String width = ViewGroup.LayoutParams.WRAP_CONTENT + "";
                            String height = ViewGroup.LayoutParams.WRAP_CONTENT + "";
                            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                                    Integer.parseInt(width),
                                    Integer.parseInt(height)
                            );
                            listItem.setLayoutParams(layoutParams);
                        }
                        // Rows are measured with the list's own width and height specs.
                        listItem.measure(widthMeasureSpec, heightMeasureSpec);
                        adapterTotalHeight += listItem.getMeasuredHeight();
                    }
                    //子itemの描画と区切り線を加算
                    size = adapterTotalHeight + (getDividerHeight() * i);
                }
                //adapterの高さが最大値を超えないようにする
                if(mode == MeasureSpec.AT_MOST && size > specSize){
                    // Only AT_MOST clamps to the parent's limit; under UNSPECIFIED the full summed
                    // height is kept. Example: a sum of 153 with an AT_MOST limit of 100 becomes
                    // 100.
                    if(size > specSize){
                        size = specSize;
                    }
                }
            }
            // Width stays as super.onMeasure computed it.
            setMeasuredDimension(getMeasuredWidth(), size);
        }
    }
    /**
     * Replaced with a new instance on every onResume by setupList.
     */
    private MesuredListView listView;
    /**
     * Null when onCreate returned early, or after the panorama callback reports it inactive; every
     * use checks for null.
     */
    private PanoramaView panoramaView;
    private MarkerExtra markerExtra;
    private String navigationBackText;
    private Place place;
    private LatLng latLng;
    /**
     * The overlay currently added to the content frame, or null; hideAlert removes and clears it.
     */
    private LinearLayout alert;
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        //valueCheck
        if(getArguments() == null) return;
        // Without arguments or without "marker_extra", the method returns before any field is set,
        // so place stays null and no panorama is created.
        markerExtra = getArguments().getParcelable("marker_extra");
        if(markerExtra == null) return;
        place = markerExtra.getPlace();
        this.latLng = markerExtra.getLatLng();
        navigationBackText = getArguments().getString("navigation_back_text");
        //Googleストリートビューパノラマを設置
        StreetViewPanoramaOptions streetViewPanoramaOptions = new StreetViewPanoramaOptions();
        // The panorama starts at the marker's coordinates.
        streetViewPanoramaOptions.position(latLng);
        panoramaView = new PanoramaView(getActivity(), streetViewPanoramaOptions);
        // Forwards the saved state so the panorama can restore itself, matching the other
        // lifecycle forwards below.
        panoramaView.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        //Viewを読み込む
        view = inflater.inflate(R.layout.place_fragment, null);
        //ナビゲーションバーの描写
        setupNavigation();
        //ページヘッダー機能の描写
        setupHeaderFunction();
        // setupNavigation and setupHeaderFunction run after view is assigned because both look up
        // children of it.
        return view;
    }
    @Override
    public void onResume(){
        super.onResume();
        // The list is rebuilt on each resume, so a new PlaceAdapter is created every time the
        // screen returns to the foreground.
        setupList();
        if(panoramaView != null){
            panoramaView.onResume();
        }
    }
    @Override
    public void onPause(){
        super.onPause();
        // Removes any open alert so it is not left over the content frame while the fragment is
        // paused.
        hideAlert();
        if(panoramaView != null){
            panoramaView.onPause();
        }
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        if(panoramaView != null){
            panoramaView.onDestroy();
        }
    }
    @Override
    public void onLowMemory(){
        super.onLowMemory();
        if(panoramaView != null){
            panoramaView.onLowMemory();
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        if(panoramaView != null){
            panoramaView.onSaveInstanceState(outState);
        }
    }
    //ナビゲーションバーの描写
    private void setupNavigation() {
        //navigationBarレイアウト
        LinearLayout navigation = (LinearLayout)view.findViewById(jp.minodex.java.ui.R.id.navigation);
        //titleViewの設定//
        final View titleView = navigation.findViewById(R.id.navigation_title);
        // The default title is used when place is null.
        navigationTitleText = getString(R.string.place_initial_title_label);
        if(place != null) navigationTitleText = place.getTitle();
        ((TextView)titleView.findViewById(androidx.media.R.id.title)).setText(navigationTitleText);
        //leftButtonの設定//
        final View leftButton = navigation.findViewById(R.id.left_button);
        ((ImageView)leftButton.findViewById(androidx.preference.R.id.image)).setImageResource(R.drawable.navigation_back_indicator);
        TextView leftButtonTitle = (TextView)leftButton.findViewById(androidx.media.R.id.title);
        // The default back label is used when no text was passed or when it has 6 or more
        // characters. For example, a 5-character label is shown as is and a 6-character one is
        // replaced.
        if(navigationBackText == null || navigationBackText.length() >= 6){
            leftButtonTitle.setText(R.string.navigation_back_button_label);
        }else{
            leftButtonTitle.setText(navigationBackText);
        }
        // Back is sent to the MainActivity held by AppConfig rather than to this fragment's own
        // host.
        leftButton.setOnClickListener(v -> {
            MainActivity mainActivity = AppConfig.getInstance().getMainActivity();
            mainActivity.onBackPressed();
        });
    }
    private void setupHeaderFunction(){
        // Guards against a call before onCreateView has inflated the layout.
        if(view == null) return;
        PlaceScrollView scrollView = (PlaceScrollView)view.findViewById(R.id.place_scroll_view);
        LinearLayout googleStreetView = (LinearLayout)view.findViewById(R.id.place_google_street_view);
        // Without a panorama, the header collapses to wrap its content and shows the not-available
        // text instead.
        if(panoramaView == null){
            googleStreetView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView notAvailable = (TextView)view.findViewById(R.id.place_google_street_view_not_available);
            notAvailable.setVisibility(View.VISIBLE);
        }else{
            // onCreate creates panoramaView once per fragment instance, but onCreateView can run
            // again for that instance. A view cannot be added under a second parent, so it is
            // detached from the old one first.
            if(panoramaView.getParent() != null){
                ((ViewGroup)panoramaView.getParent()).removeView(panoramaView);
            }
            // When the panorama reports it is not active, it is removed, the scroll view's height
            // hint is cleared, and panoramaView is nulled so lifecycle forwarding stops. The
            // header then falls back to the same not-available state as above.
            panoramaView.setCallback(isActive -> {
                if(isActive) return;
                scrollView.setPanoramaViewHeight(null);
                googleStreetView.removeView(panoramaView);
                panoramaView = null;
                googleStreetView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                TextView notAvailable = (TextView)view.findViewById(R.id.place_google_street_view_not_available);
                notAvailable.setVisibility(View.VISIBLE);
            });
            //panoramaViewの高さ
            int PANORAMA_VIEW_HEIGHT = AppUtil.displaySize(getActivity()).y / 3;
            // The scroll view is given the same height that the panorama's layout params use
            // below.
            scrollView.setPanoramaViewHeight(PANORAMA_VIEW_HEIGHT);
            googleStreetView.addView(panoramaView,
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, PANORAMA_VIEW_HEIGHT));
            // Called after the view has been added to the layout.
            panoramaView.ready();
        }
        //ARボタン
        ImageButton arButton = (ImageButton)view.findViewById(R.id.place_ar_button);
        arButton.setOnClickListener(v -> {
            // An analytics event is sent before the action runs; the route button does the same.
            AppUtil.gaiSend(getActivity(), "避難所：AR");
            presentAR();
        });
        //ルート案内ボタン
        ImageButton routeGuidanceButton = (ImageButton)view.findViewById(R.id.place_route_guidance_button);
        routeGuidanceButton.setOnClickListener(v -> {
            AppUtil.gaiSend(getActivity(), "避難所：ルート案内");
            presentRouteGuidanceAlert();
        });
    }
    private void setupList(){
        //listItemのデータを渡し配列を配置
        PlaceAdapter placeAdapter = new PlaceAdapter(this);
        //区切り線
        final ColorDrawable divider = new ColorDrawable(getResources().getColor(R.color.light_gray));
        LinearLayout listLayout = (LinearLayout)view.findViewById(R.id.list_layout);
        // Removes the list from the previous resume so only one list is in the layout.
        if(listView != null){
            listLayout.removeView(listView);
        }
        listView = new MesuredListView(getActivity());
        listView.setDivider(divider);
        listView.setDividerHeight(1);
        listView.setPinnedHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.table_section_view_blue, listView, false));
        // Lets focusable views inside rows receive focus.
        listView.setItemsCanFocus(true);
        listView.setAdapter(placeAdapter);
        // A WRAP_CONTENT child height is measured with AT_MOST or UNSPECIFIED, so the row-summing
        // branch of onMeasure sets the list's height.
        listLayout.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    //Placeを返却
    public Place getPlace(){
        return place;
    }
    //LatLngを返却
    public LatLng getLatLng(){
        return latLng;
    }
    //MarkerExtraを返却
    public MarkerExtra getMarkerExtra(){
        return markerExtra;
    }
    //ルート案内アラートを表示
    public void presentRouteGuidanceAlert(){
        // Overwrites alert with the new overlay; hideAlert removes only the view stored here.
        alert = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.place_route_guidance_alert, null);
        //ルートボタン
        Button routeButton = (Button)alert.findViewById(R.id.route_button);
        routeButton.setOnClickListener(v -> {
            hideAlert();
            //パラメーターのセット
            Bundle params = new Bundle();
            // The route screen gets the same marker_extra this screen received, plus the default
            // back label.
            params.putParcelable("marker_extra", markerExtra);
            params.putString("navigation_back_text", getString(R.string.navigation_back_button_label));
            //ルートフラグメントを作成
            RouteFragment routeFragment = new RouteFragment();
            routeFragment.setArguments(params);
            //フラグメントトランザクション
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            //ルート画面
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.replace(android.R.id.content, routeFragment);
            // commitAllowingStateLoss lets the commit run even after the activity has saved its
            // state, at the cost that the change may not be restored.
            fragmentTransaction.commitAllowingStateLoss();
        });
        //キャンセルボタン
        Button cancelButton = (Button)alert.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(v -> {
            hideAlert();
        });
        //アラートを表示
        FrameLayout layout = (FrameLayout)getActivity().findViewById(android.R.id.content);
        layout.addView(alert);
    }
    //電話アラートを表示
    public void presentPhoneAlert(){
        //valueCheck
        if(!(getActivity() instanceof MainActivity)) return;
        //電話権限のリクエスト
        MainActivity mainActivity = (MainActivity)getActivity();
        mainActivity.requestPermisionForPhone(new MainActivity.PermissionOfPhoneListener() {
            @Override
            public void onSucceeded(){          //許可
                //電話アラートを読み込む
                alert = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.place_phone_alert, null);
                TextView phoneAlertBody = (TextView)alert.findViewById(R.id.phone_alert_body);
                //フォーマットを作成
                String phoneAlertBodyFormat = getString(R.string.place_phone_alert_body_template);
                // Inserts the place's phone number into the template; Locale.US keeps number
                // formatting fixed regardless of the device locale.
                String phoneAlertBodyString = String.format(Locale.US, phoneAlertBodyFormat, getPlace().getTel());
                phoneAlertBody.setText(phoneAlertBodyString);
                //電話ボタン
                Button phoneButton = (Button)alert.findViewById(R.id.phone_button);
                phoneButton.setOnClickListener(v -> {
                    try{
                        hideAlert();
                        // ACTION_DIAL opens the dialer with the number filled in but does not
                        // place the call.
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + getPlace().getTel()));
                        startActivity(intent);
                    }catch(ActivityNotFoundException e){
                        Log.e(AppUtil.getTag(), "Call failed.", e);
                    }
                });
                //キャンセルボタン
                Button cancelButton = (Button)alert.findViewById(R.id.cancel_button);
                cancelButton.setOnClickListener(v -> {
                    hideAlert();
                });
                //アラートを表示
                FrameLayout layout = (FrameLayout)getActivity().findViewById(android.R.id.content);
                layout.addView(alert);
            }
            @Override
            public void onFailed(){             //拒否（処理なし）
            }
        });
    }
    //AR使用不能アラートを表示
    private void presentArUnavailableAlert(){
        //ARの使用不可能を通知するアラートを読み込む
        alert = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.home_ar_unavailable_alert, null);
        //OKボタン
        Button okButton = (Button)alert.findViewById(R.id.ok_button);
        okButton.setOnClickListener(v -> {
            hideAlert();
        });
        //アラート表示
        FrameLayout layout = (FrameLayout)getActivity().findViewById(android.R.id.content);
        layout.addView(alert);
    }
    //アラートを非表示
    public void hideAlert(){
        // Does nothing when no alert is shown, so repeated calls are harmless.
        if(alert == null) return;
        FrameLayout layout = (FrameLayout)getActivity().findViewById(android.R.id.content);
        layout.removeView(alert);
        alert = null;
    }
    //Webを表示
    public void presentWeb(){
        //パラメーターのセット
        Bundle params = new Bundle();
        // The browser opens the place's href, and its back button shows this screen's title.
        params.putString("url_string", place.getHref());
        params.putString("navigation_back_text", getNavigationTitleText());
        //ブラウザフラグメントを作成
        BrowserFragment browserFragment = new BrowserFragment();
        browserFragment.setArguments(params);
        //ブラウザ表示
        ((BaseContainerFragment)getParentFragment()).pushFragment(browserFragment, true);
    }
    //避難所・避難場所にAR表示する
    public void presentAR(){
        //valueCheck
        if (!(getActivity() instanceof MainActivity)) return;
        //端末のセンサーが使用可能かを返す
        CoreMotionManager coreMotionManager = CoreMotionManager.getInstance();
        // Sensor availability is checked before the permission request, so an unsupported device
        // gets the alert without being asked for permission.
        if (!coreMotionManager.enableSensor()) {
            //ARが使用不可能である旨を通知する
            presentArUnavailableAlert();
            return;
        }
        //利用権限リクエスト
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.requestPermisionForAR(new MainActivity.PermissionOfARListener() {
            @Override
            public void onSucceeded() {
                Bundle params = new Bundle();
                // HomeFragment starts in AR mode for this place, with no initial action.
                params.putParcelable("place", place);
                params.putString("navigation_back_text", getString(R.string.navigation_back_button_label));
                params.putSerializable("layout_mode", HomeFragment.LayoutMode.AR);
                params.putSerializable("initial_action_mode", HomeFragment.InitialActionMode.NONE);
                //フォアグラウンドフラグメント
                HomeFragment foregroundFragment = new HomeFragment();
                foregroundFragment.setArguments(params);
                //フラグメントマネージャー
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                //フラグメントトランザクション
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                //フラグメントの切り替え
                fragmentTransaction.addToBackStack(null);
                // Replaces the whole content frame and adds to the back stack, so Back returns
                // here.
                fragmentTransaction.replace(android.R.id.content, foregroundFragment);
                fragmentTransaction.commitAllowingStateLoss();
            }
            @Override
            public void onFailed() {
            }
        });
    }
    //指定された避難所・避難場所マップを表示
    public void presentPlaceMap(){
        //フラグメントマネージャー
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        //スタックフラグメントを削除
        fragmentManager.popBackStack();
        //パラメータ(ナビゲーションバーに表示される前画面へのテキスト)
        Bundle params = new Bundle();
        params.putParcelable("place", place);
        String navigationBackText = getString(R.string.navigation_back_button_label);
        params.putString("navigation_back_text", navigationBackText);
        params.putSerializable("layout_mode", HomeFragment.LayoutMode.MAP);
        params.putSerializable("initial_action_mode", HomeFragment.InitialActionMode.NONE);
        //フラグメントを作成
        HomeFragment placeMapFragment = new HomeFragment();
        placeMapFragment.setArguments(params);
        //フラグメントトランザクション
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        //避難所・避難場所マップ画面
        fragmentTransaction.addToBackStack(null);
        // The map is tagged "modal_map" so it can be found by tag in the fragment manager, and it
        // is added to the back stack like the other screens.
        fragmentTransaction.replace(android.R.id.content, placeMapFragment, "modal_map");
        fragmentTransaction.commitAllowingStateLoss();
    }
}
