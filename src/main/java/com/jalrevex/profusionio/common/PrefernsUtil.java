/*
 * Stores the user's mobile number as a string in the private shared-preferences file named after
 * the app's package, and reads it back under the same key.
 */
package com.jalrevex.profusionio.common;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefernsUtil {

    private static SharedPreferences sharedpreferences;

    private static String KEY_MOBILE_NUMBER = "key_mobile_number";

    public static void setUserMobileNumber(Context context, String mobileNumber) {
        sharedpreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(KEY_MOBILE_NUMBER, mobileNumber);
        editor.apply();
    }

    public static String getUserMobileNumber(Context context) {
        sharedpreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // Yields an empty string, not null, until a number has been saved.
        return sharedpreferences.getString(KEY_MOBILE_NUMBER, "");
    }


}
