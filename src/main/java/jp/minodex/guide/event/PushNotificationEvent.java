/*
 * Turns a push-notification payload, wrapped as a JSONWrapper, into screens. The single constant
 * WillDisposePushNotification asks the user through an alert whether to open the notification, and
 * on yes hands the payload to presentDetail. presentDetail routes on the payload's "action" value
 * to one private presenter. Each presenter drives the MainActivity held by AppConfig: it switches
 * to the first tab, fetches through the NetworkResourceManager singleton, or opens the group list.
 * Screen changes are posted on that activity's handler, usually after a 500 ms delay, so they run
 * after the preceding tab switch or fetch callback has returned.
 */
package jp.minodex.guide.event;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.json.commons.Commons;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.guide.model.PushNotificationContent;
import jp.minodex.java.ui.event.AlertEvent;
import jp.minodex.java.ui.model.Alert;
import jp.minodex.java.util.wrapper.JSONWrapper;
import jp.minodex.kihoku.container.KihokuTopContainerFragment;
import jp.minodex.kihoku.fragment.KihokuTopFragment;
import jp.minodex.oita.model.NetworkResourceManager;
import jp.talsaren.pref.bousai.MainActivity;
import jp.talsaren.pref.bousai.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public enum PushNotificationEvent {
    WillDisposePushNotification {
        @Override
        public void execute(final FragmentActivity activity, final JSONWrapper json) {
            // A payload without both "id" and "body" is ignored, as is one that arrives before
            // AppConfig holds a MainActivity; in both cases no alert appears.
            String id = json.getStr("id", null);
            String body = json.getStr("body", null);
            if(id == null || body == null) return;
            if(AppConfig.getInstance().getMainActivity() == null) return;
            MainActivity mainActivity = AppConfig.getInstance().getMainActivity();

            //
            // presentAlert
            //
            Alert alert = new Alert(activity.getString(R.string.app_name), body, Alert.Style.Alert);
            // The alert is not shown directly but dispatched as WillPresentAlert to MainActivity;
            // each action dispatches WillHideAlert, so the activity owns showing and hiding.
            alert.addAction(new Alert.Action(activity.getString(R.string.app_finish_no), () -> {
                mainActivity.onDispatchEvent(AlertEvent.WillHideAlert, null);
            }));
            alert.addAction(new Alert.Action(activity.getString(R.string.app_finish_yes), () -> {
                // The alert is hidden before presentDetail runs, so any tab switch or new screen
                // starts with the alert gone.
                mainActivity.onDispatchEvent(AlertEvent.WillHideAlert, null);
                presentDetail(mainActivity, json);
            }));
            mainActivity.onDispatchEvent(AlertEvent.WillPresentAlert, alert);
        }
    };

    /**
     * Log tag used by presentDetail, which logs the whole payload at error level.
     */
    private static final String TAG = "PushNotificationEvent";

    /**
     * Each constant implements this; activity is used only to resolve string resources, while UI
     * work goes through the MainActivity from AppConfig.
     */
    public abstract void execute(FragmentActivity activity, JSONWrapper json);

    /**
     * present detail
     */
    public static void presentDetail(MainActivity mainActivity, JSONWrapper json) {
        Log.e(TAG,"presentDetail: " + json);
        // With no "action" the payload is treated as a common detail keyed by "id"; an action that
        // matches none of the three values below does nothing.
        if(json.getStr("action", null) == null) {
            presentCommonsDetail(mainActivity, json);
            return;
        }

        if(json.getStr("action").equals("waterlevel_history")) {
            presentWaterLevelHistoryDetail(mainActivity, json);
        }

        if(json.getStr("action").equals("group_list")) {
            presentGroupListDetail(mainActivity, json);
        }

        if(json.getStr("action").equals("news_notification")) {
            presentNewsDetail(mainActivity, json);
        }

    }

    /**
     * present commons detail
     */
    private static void presentCommonsDetail(final MainActivity mainActivity, final JSONWrapper json) {
        // A missing id or an activity without a tabHost ends the request silently.
        if(json.getStr("id", null) == null) return;
        if(mainActivity.tabHost == null) return;

        //
        // switch tab
        //
        mainActivity.tabHost.setCurrentTab(0);
        // The request goes on only if the first tab's tag is "tab_1"; any other tab layout drops
        // it.
        final String tag = mainActivity.tabHost.getCurrentTabTag();
        if (!tag.equals("tab_1")) return;

        //
        // present detail
        //
        mainActivity.handler.postDelayed(() -> {
            // This runs 500 ms later; if no KihokuTopContainerFragment is found under the tag by
            // then, or its index fragment is not a KihokuTopFragment, the detail is not shown and
            // nothing retries.
            Fragment fragment = mainActivity.getSupportFragmentManager().findFragmentByTag(tag);
            if (fragment instanceof KihokuTopContainerFragment) {
                Fragment fragment2 = ((KihokuTopContainerFragment) fragment).getIndexFragment();
                if (!(fragment2 instanceof KihokuTopFragment)) return;
                mainActivity.tryToPresentDetail(json.getStr("id"));
            }
        }, 500);
    }

    /**
     * present waterlevel history detail
     */
    private static void presentWaterLevelHistoryDetail(MainActivity mainActivity, JSONWrapper json) {
        // The id must be a decimal integer string; otherwise Integer.parseInt throws a
        // NumberFormatException before any fetch starts.
        if(json.getStr("id", null) == null) return;
        // fetch detail
        NetworkResourceManager.getInstance().fetchWaterLevelHistoryDetail(Integer.parseInt(json.getStr("id")), () -> {
            // prepare detail
            NetworkResourceManager.getInstance().isFetchingWaterLevelHistory = false;
            // The fetching flag and the cached history list are cleared after the detail arrives
            // and before fetchWaterLevelHistory is called, so the list is requested again for this
            // notification.
            NetworkResourceManager.getInstance().waterLevelHistoryDataSource = null;
            // present detail
            NetworkResourceManager.getInstance().fetchWaterLevelHistory(mainActivity, () -> {
                // Commons is built from the detail data source filled by the first fetch, not from
                // the history list that was just reloaded.
                Commons commons = NetworkResourceManager.commonsFromTimlineNode(NetworkResourceManager.getInstance().waterLevelHistoryDetailDataSource);
                mainActivity.handler.postDelayed(() -> {
                    mainActivity.presentWaterLevelHistoryDetail(commons, -1);
                    // The pending notification content is cleared only after the detail screen has
                    // been requested; if any step fails earlier, it stays set.
                    PushNotificationContent.getInstance().setData(null);
                }, 500);
            });
        });
    }

    /**
     * present group list detail
     */
    private static void presentGroupListDetail(final MainActivity mainActivity, JSONWrapper json) {
        // get uuid
        NetworkResourceManager.getInstance().fetchUUID(() -> {
            // The group list opens only inside the fetchUUID callback, so its URL is built after
            // the UUID request has completed.
            mainActivity.presentGroup(URLStringFactory.URLForGroupList());
        });
    }

    /**
     * present news detail
     */
    private static void presentNewsDetail(final MainActivity mainActivity, JSONWrapper json) {
        // This follows the same path as presentCommonsDetail but keys the detail by
        // "notification_id" instead of "id".
        if(json.getStr("notification_id", null) == null) return;
        if(mainActivity.tabHost == null) return;

        //
        // switch tab
        //
        mainActivity.tabHost.setCurrentTab(0);
        final String tag = mainActivity.tabHost.getCurrentTabTag();
        if (!tag.equals("tab_1")) return;

        //
        // present detail
        //
        mainActivity.handler.postDelayed(() -> {
            Fragment fragment = mainActivity.getSupportFragmentManager().findFragmentByTag(tag);
            if (fragment instanceof KihokuTopContainerFragment) {
                Fragment fragment2 = ((KihokuTopContainerFragment) fragment).getIndexFragment();
                if (!(fragment2 instanceof KihokuTopFragment)) return;
                mainActivity.tryToPresentDetail(json.getStr("notification_id"));
            }
        }, 500);
    }

    /**
     * get data source
     */
    private static JSONWrapper getDataSource(JSONWrapper json) throws JSONException {
        JSONObject row = json.asObject();

        JSONArray rows = new JSONArray();
        rows.put(row);

        JSONObject section = new JSONObject();
        section.put("title", "null");
        section.put("rows", rows);

        JSONArray sections = new JSONArray();
        sections.put(section);

        return new JSONWrapper(sections);
    }

}
