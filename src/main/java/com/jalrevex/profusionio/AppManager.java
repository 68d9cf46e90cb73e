package com.jalrevex.profusionio;

import android.app.Application;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application. It holds the one MixpanelAPI that both the screens' trackEvent calls and the
 * Utils helpers send their events to.
 */
public class AppManager extends Application {

    private static AppManager instance;

    private MixpanelAPI mixpanel;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        mixpanel = MixpanelAPI.getInstance(this, getString(R.string.mixpanel_token));
    }

    public static AppManager getContext() {
        return instance;
    }

    public static MixpanelAPI getMixPanelInstance() {
        return instance.mixpanel;
    }

    /**
     * Sends one event named after the action, with the category and the label as properties.
     */
    public void trackEvent(String category, String action, String label) {
        try {
            JSONObject props = new JSONObject();
            props.put("Category", category);
            props.put("Label", label);
            mixpanel.track(action, props);
        } catch (JSONException e) {
        }
    }
}
