/*
 * Sends four kinds of Mixpanel analytics events, each carrying one "Type" property. It also saves
 * and reads the user's name in the package-named private shared preferences. Each tracking method
 * swallows any Exception, so a failure while building or tracking an event never reaches the
 * caller.
 */
package custom.mamager;

import android.content.Context;
import android.content.SharedPreferences;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONObject;

public class Utils {

    private static SharedPreferences sharedpreferences;

    private static String KEY_USERNAME = "user_name";

    public static void setNameEvent(MixpanelAPI mixpanel, String type)
    {
        try{
            JSONObject props = new JSONObject();
            props.put("Type",type);
            // The event name is fixed per method, and only the caller-supplied Type value varies
            // between calls.
            mixpanel.track("SetNameClicked",props);
        }catch (Exception ex){

        }
    }

    public static void wifiSetUp(MixpanelAPI mixpanel, String type)
    {
        try{
            JSONObject props = new JSONObject();
            props.put("Type",type);
            mixpanel.track("WifiSetup",props);
        }catch (Exception ex){

        }
    }

    public static void wiredSetUp(MixpanelAPI mixpanel, String type)
    {
        try{
            JSONObject props = new JSONObject();
            props.put("Type",type);
            mixpanel.track("WiredSetup",props);
        }catch (Exception ex){

        }
    }

    public static void connectTOWifi(MixpanelAPI mixpanel, String type)
    {
        try{
            JSONObject props = new JSONObject();
            props.put("Type",type);
            mixpanel.track("ConnectToWifi",props);
        }catch (Exception ex){

        }
    }

    public static void setUsername(Context context, String username) {
        sharedpreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(KEY_USERNAME, username);
        // apply writes to disk in the background but updates the in-memory values at once, so an
        // immediate getUsername already sees the new name.
        editor.apply();
    }

    public static String getUsername(Context context) {
        sharedpreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // Returns an empty string until setUsername has stored a name.
        return sharedpreferences.getString(KEY_USERNAME, "");
    }

}
