package com.selbetix.android.viewmodel;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.selbetix.android.repository.Net;
import com.selbetix.android.view.IAppBackendTasks;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The app's state and settings, and its calls to the portal.
 */
public class MainViewModal {
    public static String webViewProtocol = "https://";
    public static String deviceType = "phone";
    public static String pushToken;
    /**
     * Static, so a deeplink set before any instance exists is kept until read.
     */
    private static String pnDeeplinkUrlToLoad;

    // Hosts whose links stay in the web view, from the portal's settings; ".example.com" also matches sub-domains.
    public List<String> whiteListDomains = new ArrayList<>();

    private final Context mContext;
    private String mHost;
    private String mAppProfileId;
    private boolean mNotificationsEnabled;

    public MainViewModal(Context context) {
        // The application context, so the worker threads never hold an activity.
        mContext = context.getApplicationContext();
    }

    public static String getPNDeeplinkUrlToLoad() {
        return pnDeeplinkUrlToLoad;
    }

    public static void setPNDeeplinkUrlToLoad(String url) {
        pnDeeplinkUrlToLoad = url;
    }

    public String getHost() {
        return mHost;
    }

    public void setHost(String host) {
        mHost = host;
    }

    // The host's authority (host and port) of the url loaded as host.
    public String getUriHost() {
        return Uri.parse(mHost).getAuthority();
    }

    public String getAppProfileId() {
        return mAppProfileId;
    }

    public void setAppProfileId(String appProfileId) {
        mAppProfileId = appProfileId;
    }

    public boolean isNotificationsEnabled() {
        return mNotificationsEnabled;
    }

    public void setNotificationsEnabled(boolean notificationsEnabled) {
        mNotificationsEnabled = notificationsEnabled;
    }

    public String getKey(Context context, String key) {
        // Null when never stored; then no app_unique_id is sent to the portal.
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString(key, null);
    }

    public void setKey(Context context, String key, String value) {
        // apply writes to disk in the background; later reads through the same preferences see the
        // value at once.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /**
     * Off the UI thread: fetches the app's settings for the app profile id from the portal and keeps its
     * app_unique_id and white list, then calls back completed, or error with the HTTP status.
     */
    public void initAppBackendTasks(final IAppBackendTasks callback) {
        new Thread(() -> {
            // mHost and mAppProfileId are read when the thread runs, not when it is started.
            String url = webViewProtocol + getUriHost() + "/pz/app_settings?app_profile_id=" + Uri.encode(mAppProfileId);
            String appUniqueId = getKey(mContext, "appUniqueId");
            if (appUniqueId != null) url += "&app_unique_id=" + Uri.encode(appUniqueId);

            StringBuilder answer = new StringBuilder();
            int code = Net.request(url, null, answer);
            // Only 200 counts; any other 2xx status is an error too.
            if (code == 200) {
                try {
                    JSONObject settings = new JSONObject(answer.toString());
                    List<String> domains = new ArrayList<>();
                    JSONArray list = settings.optJSONArray("white_list_domains");
                    // A missing white_list_domains leaves the list empty.
                    for (int i = 0; list != null && i < list.length(); i++) {
                        domains.add(list.getString(i));
                    }
                    // Throws before the list is replaced when app_unique_id is missing, so a bad
                    // answer changes neither the stored id nor the white list.
                    setKey(mContext, "appUniqueId", settings.getString("app_unique_id"));
                    // Replaced whole, so a reader gets the old or the new list, never a
                    // half-filled one.
                    whiteListDomains = domains;
                    // Runs on this worker thread; the callback must post UI work itself.
                    callback.initAppBackendTasksCompleted();
                    return;
                } catch (JSONException e) {
                    // an answer without the settings is an error too
                }
            }
            // Reached for non-200 statuses, for 0 when unreachable and for 200 with an answer
            // lacking the settings.
            callback.initAppBackendTasksError(code);
        }).start();
    }

    /**
     * Off the UI thread: posts a log message with its level and error data to the portal.
     */
    public void sendLogMessage(Activity activity, String level, LinkedHashMap<String, String> errorData) {
        // Read before the thread starts, so the lambda captures the id and not the activity.
        final String appUniqueId = getKey(activity, "appUniqueId");
        new Thread(() -> {
            try {
                JSONObject message = new JSONObject();
                message.put("level", level);
                // JSONObject.put with null removes the key, so a null profile id or unique id is
                // left out of the message.
                message.put("app_profile_id", mAppProfileId);
                message.put("app_unique_id", appUniqueId);
                message.put("data", new JSONObject(errorData));
                // Status and answer are ignored; a failed send is dropped, not retried.
                Net.request(webViewProtocol + getUriHost() + "/pz/app_log", message.toString(), new StringBuilder());
            } catch (JSONException e) {
                // nothing to send
            }
        }).start();
    }
}
