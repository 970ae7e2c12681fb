/*
 * Builds the top screen: a weather panel that becomes a pair of evacuation buttons during an
 * emergency, a disaster-timeline entry with an unread badge, and tappable rows for shelter search,
 * COVID-19 notices, my timeline, safety and family group. All data comes from the
 * NetworkResourceManager singleton. Network completions are posted through the handler made in
 * onCreate, so view changes run on the main thread. onCreateView must run before onResume, which
 * rebuilds every section on each resume, because all lookups go through view and weatherLayout.
 * Per-section loading spinners are toggled by id through presentIndicator and hideIndicator.
 */
package jp.minodex.kihoku.fragment;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.json.commons.Commons;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.core.view.ActivityIndicatorView;
import jp.minodex.guide.fragment.CommonsDetailFragment;
import jp.minodex.guide.fragment.HomeFragment;
import jp.minodex.guide.model.PushNotificationContent;
import jp.minodex.oita.fragment.OitaTimelineFragment;
import jp.minodex.oita.model.NetworkResourceManager;
import jp.talsaren.pref.bousai.MainActivity;
import jp.talsaren.pref.bousai.R;

import org.json.JSONException;

public class KihokuTopFragment extends CoreFragment {
    private static final String TAG = "KihokuTopFragment";

    /**
     * Created in onCreate on the main thread; every fetch callback below re-posts its view work
     * through it, whatever thread the callback arrives on.
     */
    private Handler handler;
    /**
     * Set in onCreateView; the weather methods look up their child views through it rather than
     * the whole view.
     */
    private FrameLayout weatherLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-argument Handler binds to the looper of the calling thread, which is the main
        // thread in onCreate.
        this.handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout attributes are not resolved against
        // container; stored in the view field that every later findViewById relies on.
        this.view = inflater.inflate(R.layout.kihoku_top_fragment, null);
        this.weatherLayout = this.view.findViewById(R.id.weather_layout);

        return this.view;
    }

    @Override
    public void onResume() {
        Log.e(TAG, "onResume: ");
        AppUtil.gaiSend(getActivity(), "トップ");

        super.onResume();
        // Reads COVID-19 data already held by the manager and starts no fetch, so it runs before
        // the network-driven sections; if that data is not loaded yet the button stays hidden
        // until a later resume.
        this.setupCovid19Info();

        // Each resume redraws the placeholders; the weather fetch is skipped once cached data
        // exists, while the timeline is fetched again each time.
        this.updateWeather();
        this.updateTimeline();
        this.setupSearch();
        this.setupMyTimeline();
        this.setupSafety();
        this.setupGroup();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    ////////////////////////////////////////////////////

    private void updateWeather() {
        // Placeholders go in first so the panel has its layout while loading; real values replace
        // them either at once from cache or after the fetch completes.
        this.initializeWeatherViews();

        // A non-null data source means weather was fetched earlier, so the cached result is drawn
        // without a network call.
        if (NetworkResourceManager.getInstance().weatherDataSource != null) {
            try {
                this.updateWeatherViews();
            } catch (Exception e) {
                Log.e(AppUtil.getTag(), "updateWeather: ", e);
            }
        } else {
            this.presentIndicator(R.id.weather_layout);
            // The fetch callback is re-posted to the handler so the indicator and views are
            // touched only on the main thread.
            NetworkResourceManager.getInstance().fetchWeather(() -> this.handler.post(() -> {
                this.hideIndicator(R.id.weather_layout);
                try {
                    this.updateWeatherViews();
                } catch (Exception e) {
                    Log.e(AppUtil.getTag(), "updateWeather: ", e);
                }
            }));
        }
    }

    /**
     * Fills the panel with the date, the weather-service link and placeholder icon, label and "0"
     * temperatures, then hides the value views so nothing stale is shown while loading.
     */
    private void initializeWeatherViews() {
        LinearLayout edgeInfoLayout = this.weatherLayout.findViewById(R.id.edge_info_content_layout);

        TextView dateLabel = this.weatherLayout.findViewById(R.id.date_label);
        dateLabel.setText(this.dateString());

        LinearLayout jmaButton = this.weatherLayout.findViewById(R.id.jma_button);
        jmaButton.setOnClickListener(v -> {
            Bundle data = new Bundle();
            data.putString("href", URLStringFactory.URLForJMA());
            MainActivity activity = (MainActivity)this.requireActivity();
            activity.presentKihokuWebBrowser(data);
        });

        LinearLayout weatherContentLayout = this.weatherLayout.findViewById(R.id.weather_content_layout);
        ImageView weatherIcon = weatherContentLayout.findViewById(R.id.weather_icon);
        weatherIcon.setImageResource(R.drawable.kihoku_top_weather_icon_100);
        TextView weatherLabel = weatherContentLayout.findViewById(R.id.weather_label);
        weatherLabel.setText("晴れ");
        TextView temperatureMaxLabel = weatherContentLayout.findViewById(R.id.temperature_max_label);
        temperatureMaxLabel.setText(this.tempratureString(true, "0"));
        TextView temperatureMinLabel = weatherContentLayout.findViewById(R.id.temperature_min_label);
        temperatureMinLabel.setText(this.tempratureString(false, "0"));

        // INVISIBLE rather than GONE keeps each view's space, so the panel does not change size
        // when updateWeatherViews makes them VISIBLE again.
        edgeInfoLayout.setVisibility(View.INVISIBLE);
        weatherIcon.setVisibility(View.INVISIBLE);
        weatherLabel.setVisibility(View.INVISIBLE);
        temperatureMaxLabel.setVisibility(View.INVISIBLE);
        temperatureMinLabel.setVisibility(View.INVISIBLE);
    }

    /**
     * Replaces the placeholders with the manager's values, then picks normal or emergency content.
     * Any exception is caught and logged by the callers, leaving whatever views were already set.
     */
    private void updateWeatherViews() throws Exception {

        LinearLayout weatherContentLayout = this.weatherLayout.findViewById(R.id.weather_content_layout);
        LinearLayout edgeInfoLayout = this.weatherLayout.findViewById(R.id.edge_info_content_layout);

        TextView dateLabel = this.weatherLayout.findViewById(R.id.date_label);
        dateLabel.setText(this.dateString());

        LinearLayout jmaButton = this.weatherLayout.findViewById(R.id.jma_button);
        jmaButton.setOnClickListener(v -> {
            Bundle data = new Bundle();
            data.putString("href", URLStringFactory.URLForJMA());
            MainActivity activity = (MainActivity)this.requireActivity();
            activity.presentKihokuWebBrowser(data);
        });

        ImageView weatherIcon = weatherContentLayout.findViewById(R.id.weather_icon);
        // The drawable name is built from the manager's identifier string; an identifier "200"
        // would give kihoku_top_weather_icon_200.
        String weatherIconName = "kihoku_top_weather_icon_" + NetworkResourceManager.getInstance().getWeatherIdentifierString();
        // getIdentifier looks the name up at run time and returns 0 when no drawable has that
        // name.
        weatherIcon.setImageResource(this.getResources().getIdentifier(weatherIconName, "drawable", this.getActivity().getPackageName()));
        TextView weatherLabel = weatherContentLayout.findViewById(R.id.weather_label);
        weatherLabel.setText(NetworkResourceManager.getInstance().getWeatherNameString());
        TextView temperatureMaxLabel = weatherContentLayout.findViewById(R.id.temperature_max_label);
        temperatureMaxLabel.setText(this.tempratureString(true, NetworkResourceManager.getInstance().getWeatherMaxTemperatureString()));
        TextView temperatureMinLabel = weatherContentLayout.findViewById(R.id.temperature_min_label);
        temperatureMinLabel.setText(this.tempratureString(false, NetworkResourceManager.getInstance().getWeatherMinTemperatureString()));

        edgeInfoLayout.setVisibility(View.VISIBLE);
        weatherIcon.setVisibility(View.VISIBLE);
        weatherLabel.setVisibility(View.VISIBLE);
        temperatureMaxLabel.setVisibility(View.VISIBLE);
        temperatureMinLabel.setVisibility(View.VISIBLE);

        // Without an emergency, the weather content is shown and the evacuation layout is hidden.
        if (!NetworkResourceManager.getInstance().isEmergency()) {
            weatherContentLayout.setVisibility(View.VISIBLE);
            this.weatherLayout.findViewById(R.id.evacuation_content_layout).setVisibility(View.GONE);
            return;
        }

        // During an emergency the weather content is removed from the layout and the evacuation
        // layout takes its place.
        weatherContentLayout.setVisibility(View.GONE);
        LinearLayout evacuationLayout = this.weatherLayout.findViewById(R.id.evacuation_content_layout);
        evacuationLayout.setVisibility(View.VISIBLE);

        ImageButton jmxButton = evacuationLayout.findViewById(R.id.jmx_button);
        ImageButton commonsButton = evacuationLayout.findViewById(R.id.commons_button);

        if (NetworkResourceManager.getInstance().hasJMXEmergency()) {
            jmxButton.setImageResource(NetworkResourceManager.getInstance().jmxButtonImageIdentifier());
            jmxButton.setOnClickListener(v -> {
                // The manager's emergency node is converted to a Commons, passed as a parcelable
                // with isPushed true, and the detail screen is pushed onto the parent, which must
                // be a BaseContainerFragment or the cast fails.
                Commons commons = NetworkResourceManager.commonsFromTimlineNode(NetworkResourceManager.getInstance().jmxEmergency());

                Bundle data = new Bundle();
                data.putParcelable("commons", commons);
                data.putBoolean("isPushed", true);

                CommonsDetailFragment fragment = new CommonsDetailFragment();
                fragment.setArguments(data);

                BaseContainerFragment parent = (BaseContainerFragment)this.getParentFragment();
                parent.pushFragment(fragment, true);
            });
        }

        if (NetworkResourceManager.getInstance().hasCommonsEmergency()) {
            commonsButton.setImageResource(NetworkResourceManager.getInstance().commonsButtonImageIdentifier());
            commonsButton.setOnClickListener(v -> {
                Commons commons = NetworkResourceManager.commonsFromTimlineNode(NetworkResourceManager.getInstance().commonsEmergency());

                Bundle data = new Bundle();
                data.putParcelable("commons", commons);
                data.putBoolean("isPushed", true);

                CommonsDetailFragment fragment = new CommonsDetailFragment();
                fragment.setArguments(data);

                BaseContainerFragment parent = (BaseContainerFragment)this.getParentFragment();
                parent.pushFragment(fragment, true);
            });
        }

        // Edge info is hidden only when both buttons are shown: JMX and Commons both present gives
        // GONE, while just one present gives VISIBLE.
        int displayEdgeInfo = NetworkResourceManager.getInstance().hasJMXEmergency() && NetworkResourceManager.getInstance().hasCommonsEmergency() ? View.GONE : View.VISIBLE;
        jmxButton.setVisibility(NetworkResourceManager.getInstance().hasJMXEmergency() ? View.VISIBLE : View.GONE);
        commonsButton.setVisibility(NetworkResourceManager.getInstance().hasCommonsEmergency() ? View.VISIBLE : View.GONE);
        edgeInfoLayout.setVisibility(displayEdgeInfo);
    }

    /**
     * Loads the disaster timeline unless push-notification data is pending. The chain fetches
     * water-level history, then the timeline; of fetchTimeline's two callbacks, the first hides
     * the spinner and the second rebuilds the views, both posted through the handler.
     */
    private void updateTimeline() {
        if (PushNotificationContent.getInstance().getData() != null) {
            // プッシュ通知のデータがある場合は何もしない
            return;
        }

        LinearLayout layout = this.view.findViewById(R.id.disaster_layout);
        // The old listener is removed so the timeline cannot be opened while loading;
        // updateTimelineViews attaches a new one.
        layout.setOnClickListener(null);
        this.presentIndicator(R.id.timeline_layout);

        NetworkResourceManager.getInstance().fetchWaterLevelHistory(this.requireContext(), () ->
            NetworkResourceManager.getInstance().fetchTimeline(() -> {
                this.handler.post(() -> {
                    this.hideIndicator(R.id.timeline_layout);
                });
            }, () -> {
                this.handler.post(() -> {
                    this.updateTimelineViews();
                });
            }, this.getContext())
        );
    }

    private void updateTimelineViews() {
        // A posted runnable can run after the fragment is removed; without a host, getResources
        // and getParentFragment below would fail.
        if (!this.isAdded()) {
            return;
        }

        if (NetworkResourceManager.getInstance().isEmergency()) {
            // 避難発令中
            this.view.findViewById(R.id.top_layout).setBackgroundColor(getResources().getColor(R.color.oita_evacuation_background_color));

            LinearLayout container = this.view.findViewById(R.id.shelter_search_container);
            container.setBackgroundDrawable(getResources().getDrawable(R.drawable.kihoku_top_orange_frame));
            // Padding is zeroed after the new background is applied, so the container's content
            // keeps no padding whatever the orange frame drawable supplies.
            container.setPadding(0, 0, 0, 0);
            ((ImageView)container.findViewById(R.id.search_image)).setImageDrawable(getResources().getDrawable(R.drawable.oita_top_list_icon_shelter_search_white));
            ((TextView)container.findViewById(R.id.search_text)).setTextColor(getResources().getColor(R.color.white));
        }

        // The badge shows only for a positive unread count: 0 gives GONE, 3 gives VISIBLE.
        this.view.findViewById(R.id.disaster_badge).setVisibility(NetworkResourceManager.getInstance().timlineUnreadCount > 0 ? View.VISIBLE : View.GONE);

        LinearLayout layout = this.view.findViewById(R.id.disaster_layout);
        layout.setOnClickListener(v -> {
            AppUtil.gaiSend(this.getActivity(), "防災情報・お知らせ");

            OitaTimelineFragment fragment = new OitaTimelineFragment();

            BaseContainerFragment parent = (BaseContainerFragment)this.getParentFragment();
            parent.pushFragment(fragment, true);
        });

        try {
            // The weather panel is redrawn so that it reflects whatever emergency state the
            // manager holds after these fetches.
            this.updateWeatherViews();
        } catch (Exception e) {
            Log.e(TAG, "updateTimeline: ", e);
        }
    }

    /**
     * A tap shows the screen-wide spinner and runs three fetches in strict order, each started
     * from the previous callback; only after the last one does it choose the map's opening mode
     * and present the map on the main thread.
     */
    private void setupSearch() {
        LinearLayout layout = this.view.findViewById(R.id.search_layout);
        layout.setOnClickListener(v -> {
            this.presentIndicator();

            NetworkResourceManager.getInstance().fetchEmergency(() -> {
                NetworkResourceManager.getInstance().fetchOpenedShelter(() -> {
                    NetworkResourceManager.getInstance().fetchSedimentWarningMesh(() -> {
                        this.handler.post(() -> {
                            this.hideIndicator();

                            // SEARCH is the default; only the three listed category strings change
                            // it, so a null, unknown or throwing category keeps SEARCH.
                            HomeFragment.InitialActionMode mode = HomeFragment.InitialActionMode.SEARCH;
                            try {
                                String hazardCategory = NetworkResourceManager.getInstance().hazardCategoryWhenOpenMap();
                                if (hazardCategory != null) {
                                    if (hazardCategory.equals("SedimentDisastersWarningFromJMA")) {
                                        mode = HomeFragment.InitialActionMode.SEDIMENT_DISASTERS_WARNING_FROM_JMA;
                                    }
                                    if (hazardCategory.equals("TsunamiForecast")) {
                                        mode = HomeFragment.InitialActionMode.TSUNAMI_FORCAST;
                                    }
                                    if (hazardCategory.equals("SedimentWarningMesh")) {
                                        mode = HomeFragment.InitialActionMode.SEDIMENT_WARNING_MESH;
                                    }
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "setupSearch: ", e);
                            }

                            // The chain can finish after the fragment has left its activity, and
                            // the navigation is then dropped instead of casting null.
                            if (this.getActivity() == null) {
                                return;
                            }
                            AppUtil.gaiSend(this.getActivity(), "避難所・ハザードマップ");
                            MainActivity activity = (MainActivity)this.getActivity();
                            activity.presentHomeFragment(mode);
                        });
                    });
                });
            });
        });
    }

    /**
     * The button and its top spacer are hidden unless both title and href resolve to strings;
     * otherwise the title is set and a tap opens the href in the in-app browser.
     */
    private void setupCovid19Info() {
        LinearLayout covid19InfoButton = this.view.findViewById(R.id.covid19_info_button);
        View covid19InfoButtonTopMarin = this.view.findViewById(R.id.covid19_info_button_top_margin);
        TextView covid19InfoTitle = this.view.findViewById(R.id.covid19_info_title);

        String title = this.getCovid19InfoTitle();
        String url = this.getCovid19InfoURLString();

        if (title == null || url == null) {
            covid19InfoButton.setVisibility(View.GONE);
            covid19InfoButtonTopMarin.setVisibility(View.GONE);
            return;
        }
        covid19InfoTitle.setText(title);
        covid19InfoButton.setOnClickListener(v -> {
            AppUtil.gaiSend(this.getActivity(), "新型コロナウィルスに関するお知らせ");

            Bundle data = new Bundle();
            data.putString("href", url);
            MainActivity activity = (MainActivity)this.requireActivity();
            activity.presentKihokuWebBrowser(data);
        });
    }

    /**
     * Returns a value only when the source is loaded, the key exists, it is not JSON null and it
     * is a String. For example, {"title": 5} and {"title": null} both give null. A JSONException
     * is logged and also yields null.
     */
    private String getCovid19InfoString(String key) {
        try {
            if (NetworkResourceManager.getInstance().covid19InfoDataSource != null &&
                NetworkResourceManager.getInstance().covid19InfoDataSource.has(key) &&
                !NetworkResourceManager.getInstance().covid19InfoDataSource.isNull(key) &&
                NetworkResourceManager.getInstance().covid19InfoDataSource.get(key) instanceof String) {

                return NetworkResourceManager.getInstance().covid19InfoDataSource.getString(key);
            }
        } catch (JSONException e) {
            Log.e(TAG, "getCovid19InfoString: ", e);
        }
        return null;
    }

    private String getCovid19InfoTitle() {
        return this.getCovid19InfoString("title");
    }

    private String getCovid19InfoURLString() {
        return this.getCovid19InfoString("href");
    }

    /**
     * A tap waits for fetchUUID to complete before the spinner is hidden and the my-timeline URL
     * is opened in the in-app browser.
     */
    private void setupMyTimeline() {
        LinearLayout layout = this.view.findViewById(R.id.my_timeline_layout);
        layout.setOnClickListener(v -> {
            this.presentIndicator();

            NetworkResourceManager.getInstance().fetchUUID(() -> {
                this.handler.post(() -> {
                    this.hideIndicator();

                    AppUtil.gaiSend(this.getActivity(), "マイ・タイムライン");

                    Bundle data = new Bundle();
                    data.putString("href", URLStringFactory.URLForMyTimeline());
                    MainActivity activity = (MainActivity)this.requireActivity();
                    activity.presentKihokuWebBrowser(data);
                });
            });
        });
    }

    /**
     * Needs no fetch: a tap pushes the safety screen straight onto the parent container.
     */
    private void setupSafety() {
        LinearLayout layout = this.view.findViewById(R.id.safety_layout);
        layout.setOnClickListener(v -> {
            AppUtil.gaiSend(this.getActivity(), "安否登録・確認");

            KihokuSafetyFragment fragment = new KihokuSafetyFragment();

            BaseContainerFragment parent = (BaseContainerFragment)this.getParentFragment();
            parent.pushFragment(fragment, true);
        });
    }

    /**
     * Same pattern as setupMyTimeline: fetchUUID completes before the group screen is presented.
     */
    private void setupGroup() {
        LinearLayout layout = this.view.findViewById(R.id.group_layout);
        layout.setOnClickListener(v -> {
            this.presentIndicator();

            NetworkResourceManager.getInstance().fetchUUID(() -> {
                this.handler.post(() -> {
                    this.hideIndicator();

                    AppUtil.gaiSend(this.getActivity(), "家族グループ");

                    MainActivity activity = (MainActivity) this.requireActivity();
                    activity.presentGroup();
                });
            });
        });
    }


    ////////////////////////////////////////////////////

    public CharSequence dateString() {
        // Month and day numbers get the large size and separators the small one; for example, at
        // density 2.0 that is 56 px and 36 px. The whole string is then bolded, giving "4月12日（X）"
        // in Japanese or "4/12(X)" otherwise, where X is the weekday entry.
        DisplayMetrics metrics = this.getActivity().getResources().getDisplayMetrics();
        int largeTextSize = (int)(28.0f * metrics.density);
        int smallTextSize = (int)(18.0f * metrics.density);
        Calendar calendar = Calendar.getInstance();

        SpannableStringBuilder dateString = new SpannableStringBuilder();
        // 月
        dateString.append("" + (calendar.get(Calendar.MONTH) + 1));
        int sizeSpanFlag = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
        AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(largeTextSize);
        dateString.setSpan(sizeSpan, 0, dateString.length(), sizeSpanFlag);
        // 月テキスト
        int monthTextLength = dateString.length();
        dateString.append(!AppUtil.isJapanese() ? "/" : "月");
        sizeSpan = new AbsoluteSizeSpan(smallTextSize);
        dateString.setSpan(sizeSpan, monthTextLength, dateString.length(), sizeSpanFlag);
        // 日
        int dayLength = dateString.length();
        dateString.append(""+calendar.get(Calendar.DAY_OF_MONTH));
        sizeSpan = new AbsoluteSizeSpan(largeTextSize);
        dateString.setSpan(sizeSpan, dayLength, dateString.length(), sizeSpanFlag);
        // 日テキスト
        int dayTextLength = dateString.length();
        String format = !AppUtil.isJapanese() ? "(%s)" : "日（%s）";
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes the week
        // list from 0 for Sunday.
        dateString.append(String.format(format, AppUtil.getWeekList(this.getActivity())[calendar.get(Calendar.DAY_OF_WEEK)-1]));
        sizeSpan = new AbsoluteSizeSpan(smallTextSize);
        dateString.setSpan(sizeSpan, dayTextLength, dateString.length(), sizeSpanFlag);

        // SPAN_EXCLUSIVE_EXCLUSIVE on every span means none of them grow if text is later appended
        // at either end.
        dateString.setSpan(new StyleSpan(Typeface.BOLD), 0, dateString.length(), sizeSpanFlag);

        return dateString.subSequence(0, dateString.length());
    }

    /**
     * Builds title + value + ℃, where only the value is styled large (26 times density, e.g. 78 px
     * at 3.0), bold, and red for the maximum or blue for the minimum.
     */
    public CharSequence tempratureString(boolean isMax, String value) {
        DisplayMetrics metrics = this.getActivity().getResources().getDisplayMetrics();
        int textSize = (int)(26.0f * metrics.density);
        String titleString = this.getString(isMax ? R.string.oita_weather_max_temperature : R.string.oita_weather_min_temperature);

        // title + value + celsius
        SpannableStringBuilder tempratureString = new SpannableStringBuilder();
        tempratureString.append(titleString);
        int valueLength = tempratureString.length();
        tempratureString.append(value);
        tempratureString.setSpan(new AbsoluteSizeSpan(textSize), valueLength, tempratureString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tempratureString.setSpan(new ForegroundColorSpan(isMax ? Color.RED : Color.BLUE), valueLength, tempratureString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tempratureString.setSpan(new StyleSpan(Typeface.BOLD), valueLength, tempratureString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The unit is appended after the exclusive spans are set, so it keeps the title's plain
        // style.
        tempratureString.append("℃");

        return tempratureString.subSequence(0, tempratureString.length());
    }

    /**
     * Shows and starts the spinner inside the container with this id; a missing container,
     * indicator wrapper or indicator view makes the matching step a no-op.
     */
    private void presentIndicator(int id) {
        FrameLayout container = this.view.findViewById(id);
        if (container == null) {
            return;
        }

        FrameLayout indicatorLayout = container.findViewById(R.id.indicator);
        if (indicatorLayout != null) {
            indicatorLayout.setVisibility(View.VISIBLE);
            ActivityIndicatorView indicatorView = indicatorLayout.findViewById(R.id.indicator_view);

            if (indicatorView != null) {
                indicatorView.setVisibility(View.VISIBLE);
                indicatorView.start();
            }
        }
    }

    /**
     * Mirror of presentIndicator: the wrapper goes GONE, which hides it, and the indicator's
     * animation is stopped.
     */
    private void hideIndicator(int id) {
        FrameLayout container = this.view.findViewById(id);
        if (container == null) {
            return;
        }

        FrameLayout indicatorLayout = container.findViewById(R.id.indicator);
        if (indicatorLayout != null) {
            indicatorLayout.setVisibility(View.GONE);
            ActivityIndicatorView indicatorView = indicatorLayout.findViewById(R.id.indicator_view);

            if (indicatorView != null) {
                indicatorView.setVisibility(View.VISIBLE);
                indicatorView.stop();
            }
        }
    }
}
