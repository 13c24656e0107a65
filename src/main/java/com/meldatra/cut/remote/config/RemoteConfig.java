/*
 * Downloads a JSON object of settings and stores each entry as a string in the private
 * remote_config preferences file. update starts a fetch thread, and its callback posts the text to
 * the UI thread, where updateParams writes the values. The static getters then read those stored
 * strings. A key prefixed with default_ takes precedence over the plain key.
 */
package com.meldatra.cut.remote.config;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.meldatra.cut.remote.util.ReadRemoteTextThread;

import java.util.Iterator;

import org.json.JSONObject;

public class RemoteConfig {

    private static final String PREF_NAME = "remote_config";

    private static final String TRUE = "true";

    private static final String TAG = RemoteConfig.class.getSimpleName();

    public static final String APP_ID = "app_id";
    public static final String ALL_BUTTON_NEED_REWARD = "all_butoon_need_reward";
    public static final String BANNER_ENABLE = "banner_enable";
    public static final String BANNER_ID = "banner_id";
    public static final String POPUP_ENABLE = "interstitia_enable";
    public static final String POPUP_ID = "interstitial_id";
    public static final String REWARD_ENABLE = "reward_enable";
    public static final String REWARD_ID = "reward_id";
    public static final String SPLASH_ENABLE = "splash_enable";

    private Activity mActivity;
    private Context mContext;

    public RemoteConfig(Activity activity) {
        mActivity = activity;
        mContext = mActivity.getApplicationContext();
    }

    public void update() {
        // With endpoint E and package p, the URL becomes E/p/default/remote_config.txt. The
        // endpoint can be overridden through a system property.
        String endpoint = System.getProperty("remote_config.endpoint", "https://remoteconfig.example");
        String packageName = mContext.getPackageName();
        String user = "default";
        String url = String.format("%s/%s/%s/remote_config.txt",
                endpoint, packageName, user);
        new ReadRemoteTextThread(mContext, url, new ReadRemoteTextThread.CallBack() {

            @Override
            public void onTaskDone(final String text) {
                // The fetch thread delivers the text off the main thread, and posting it keeps the
                // preference write on the UI thread.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateParams(text);
                    }
                });
            }
        }).start();
    }

    private void updateParams(String text) {
        // The fetcher returns empty text on any failure, so a failed fetch leaves the stored
        // values untouched.
        if (TextUtils.isEmpty(text)) {
            return;
        }

        SharedPreferences.Editor editor = mContext.getApplicationContext()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit();
        try {
            JSONObject jsonObject = new JSONObject(text);
            Iterator<String> it = jsonObject.keys();
            while (it.hasNext()) {
                String key = it.next();
                // getString coerces non-string values, so a JSON boolean true is stored as the
                // string true.
                String value = jsonObject.getString(key);
                editor.putString(key, value);
                Log.d(TAG, "update key: " + key + ", value: " + value);
            }
        } catch (Exception e) {
        }
        // The commit runs after the catch, so keys written before a parse error are still saved.
        // Keys absent from the new text keep their old values.
        editor.commit();
    }

    public static boolean isParamTrue(Context context, String key) {
        return isParamTrue(context, key, false);
    }

    public static boolean isParamTrue(Context context, String key, boolean defVal) {
        String value = getConfigParams(context, key);
        if (TextUtils.isEmpty(value)) {
            return defVal;
        }

        // The match is exact and case-sensitive, so True or 1 yields false rather than the
        // default.
        return TRUE.equals(value);
    }

    public static String getConfigParams(Context context, String key) {
        SharedPreferences preferences =
                context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // A default_ prefixed entry wins over the plain key, so default_banner_enable=false with
        // banner_enable=true gives false. Empty strings count as missing, and null means neither
        // key holds a value.
        String value = preferences.getString("default_" + key, "");
        if (!TextUtils.isEmpty(value))
            return value;

        value = preferences.getString(key, "");
        if (!TextUtils.isEmpty(value))
            return value;

        return null;
    }

    public static String getConfigParams(Context context, String key, String defVal) {
        String params = getConfigParams(context, key);
        if (TextUtils.isEmpty(params)) {
            return defVal;
        }
        return params;
    }
}
