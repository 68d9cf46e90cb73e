package com.jalrevex.profusionio.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class UIUtil {

    /**
     * Returns the app's version name, or an empty string when the package can't be read.
     */
    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The phone's make, model and Android version, for the top of the saved logs.
     */
    public static String deviceInformation() {
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE;
    }
}
