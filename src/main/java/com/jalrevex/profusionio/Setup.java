/*
 * Runs a multi-step device setup flow by swapping fragments into R.id.container and changing the
 * step icon through the start and finish methods. Getters and setters expose shared state: the
 * current step in fragmentPosition, the device IP and a saved Wi-Fi configuration list.
 * onBackPressed reads fragmentPosition to pick the previous screen, and loadWifiConfigurations
 * restores the saved list. Each pause dumps logcat and appends it to
 * PROFUSION_LOG/setup_new_profusion.txt on external storage. The app version and device info are
 * prefixed on the first save after creation.
 */
package com.jalrevex.profusionio;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.material.snackbar.Snackbar;
import com.jalrevex.profusionio.common.UIUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Setup extends AppCompatActivity {

    private static final String TAG = "Setup_Activity";

    private static final int PERMISSIONS_REQUEST_CODE_ACCESS_WRITE_EXTERNAL_STORAGE = 101;

    Button btnSetUpNew;
    TextView textViewCallSupport;
    LinearLayout topLayout;
    ImageView tabIcon;
    List<WifiConfiguration> wifiConfigurationSavedList;
    /**
     * Step number of the current screen; it stays 0 until setFragmentPosition is called, and 0
     * makes back navigation leave for Intro.
     */
    int fragmentPosition;
    /**
     * True until a log header has been written by this activity instance; saveLog stores the flag
     * it gets back.
     */
    boolean isVersionFlag;
    private SharedPreferences sharedPref;
    /**
     * Device address set by the flow; onBackPressed passes it as the "profusionIP" argument when
     * returning to the name step.
     */
    String profusionIP;
    private boolean isWiredSetup = false;
    public boolean isPandoraWebEnabled = false;  /*  Flag to Check For Pandora Web Enabled.*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);
        // Runs before any fragment is attached, so the provider update happens first;
        // installIfNeeded blocks this thread until it finishes.
        updateAndroidSecurityProvider(this);
        Log.d(TAG, "onCreate()");
        isVersionFlag = true;
        sharedPref = getSharedPreferences(getString(R.string.prefLibrary), Context.MODE_PRIVATE);


        topLayout = findViewById(R.id.topLayout);
        tabIcon = findViewById(R.id.tabIcon);
        // On recreation the FragmentManager restores its own fragments, so the first fragment is
        // added only on a fresh start to avoid a duplicate.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            // This is the top-level fragment of this activity
            Fragment f = Fragment.instantiate(this,
                    FragmentMainSetup.class.getName());
            fm.beginTransaction()
                    .replace(R.id.container, f, "mainsetup")
                    .commit();
        }
        /*
         * Mark the Shared Preference of Pandora Activation Process.
         * */
        SharedPreferences.Editor editor = sharedPref.edit();
        // Resets the activation marker and the last device name at each creation; commit writes
        // synchronously before the flow starts.
        editor.putBoolean("isPandoraActivationProcess", false);
        editor.putString("last_device_name", "");
        editor.commit();

        // First permission path: asks, or shows a rationale first, whenever write access is
        // missing, on any API level.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            requestWritePermission();
        }
        // For Android 6 Compatibility
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Second path on API 23 and later: asks again only while access is missing and the
            // stored flag shows it was never asked before; onRequestPermissionsResult sets that
            // flag.
            if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED && sharedPref.getBoolean("permission_write_external_log" , false) == false)
            {
               this.requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSIONS_REQUEST_CODE_ACCESS_WRITE_EXTERNAL_STORAGE);
            }
        }


    }

    private void requestWritePermission() {
        // When the user has denied before, the request waits for the OK action on an indefinite
        // Snackbar.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            Snackbar.make(topLayout, R.string.write_permission,
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ActivityCompat.requestPermissions(Setup.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    PERMISSIONS_REQUEST_CODE_ACCESS_WRITE_EXTERNAL_STORAGE);
                        }
                    })
                    .show();
        }

        else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_CODE_ACCESS_WRITE_EXTERNAL_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {



        if (requestCode == PERMISSIONS_REQUEST_CODE_ACCESS_WRITE_EXTERNAL_STORAGE) {
            // Remember that the permission was already asked for, whatever the answer
            SharedPreferences.Editor editor = sharedPref.edit();
            // Written for any outcome, so on later launches the second request in onCreate is
            // skipped even if access was refused.
            editor.putBoolean("permission_write_external_log", true);
            editor.commit();
        }
    }

    /**
     * Signs data with HMAC-SHA256 and returns Base64 text. For example, the 32-byte digest encodes
     * to 44 characters, and the DEFAULT flag also appends a line terminator. Key bytes come from
     * Base64-decoding the key, or from its UTF-8 bytes if decoding throws.
     */
    public static String encode(String key, String data) throws Exception {
        Mac hmacSha256 = Mac.getInstance("HmacSHA256");
        byte[] hmacKey;
        try {
            hmacKey = Base64.decode(key, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            // A key that isn't base64, such as a placeholder, signs with its own bytes.
            hmacKey = key.getBytes("UTF-8");
        }
        hmacSha256.init(new SecretKeySpec(hmacKey, "HmacSHA256"));
        return Base64.encodeToString(hmacSha256.doFinal(data.getBytes("UTF-8")), Base64.DEFAULT);
    }

    @Override
    public void onBackPressed() {
        Log.e(TAG, "Back Pressed");
        // Positions 1 and 2 go back one screen: 1 shows the main setup fragment and 2 shows the
        // wireless connect screen. 3 rebuilds the name screen with the stored IP, and 4 also shows
        // the connect screen. Any other value, including the default 0, opens Intro and finishes
        // this activity.
        if (fragmentPosition == 1) {
            // Each branch sets the step icon to match the fragment it shows, so the icon and
            // content stay in step.
            startConnect();
            FragmentManager fm = getSupportFragmentManager();
            Fragment f = Fragment.instantiate(this,
                    FragmentMainSetup.class.getName());
            fm.beginTransaction()
                    .replace(R.id.container, f, "mainsetup")
                    .commit();
        } else if (fragmentPosition == 2) {
            startConnect();
            FragmentManager fm = getSupportFragmentManager();
            Fragment f = Fragment.instantiate(this,
                    FragmentWirelessConnect.class.getName());
            fm.beginTransaction()
                    .replace(R.id.container, f, "profusionconnect")
                    .commit();
        } else if (fragmentPosition == 3) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentSetName fragmentSetName = (FragmentSetName) Fragment.instantiate(this,
                    FragmentSetName.class.getName());
            Bundle bundle = new Bundle();
            bundle.putString("profusionIP", profusionIP);
            fragmentSetName.setArguments(bundle);
            startSetName();
            fm.beginTransaction()
                    .replace(R.id.container, fragmentSetName, "setup_set_name")
                    .commit();
        } else if (fragmentPosition == 4) {
            startConnect();
            FragmentManager fm = getSupportFragmentManager();
            Fragment f = Fragment.instantiate(this,
                    FragmentWirelessConnect.class.getName());
            fm.beginTransaction()
                    .replace(R.id.container, f, "profusionconnect")
                    .commit();
        } else {
            startActivity(new Intent(Setup.this, Intro.class));
            finish();
        }
    }

    public boolean getIsWiredSetup() {
        return isWiredSetup;
    }

    public int getFragmentPosition() {
        return fragmentPosition;
    }

    public void setFragmentPosition(int fragmentPosition) {
        this.fragmentPosition = fragmentPosition;
    }

    public String getProfusionIP() {
        return profusionIP;
    }

    public void setProfusionIP(String profusionIP) {
        this.profusionIP = profusionIP;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
        // Every pause appends a fresh logcat dump, so the file keeps growing until writeToFile
        // deletes it past its size limit.
        saveLog();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop()");
    }

    public void saveWifiConfigurations(List wifiConfigurationSaved) {
        this.wifiConfigurationSavedList = wifiConfigurationSaved;
    }

    public List getWifiConfigurations() {
        return wifiConfigurationSavedList;
    }

    /**
     * Re-adds each saved configuration and enables it without disabling others. Then it removes
     * and disables the network it is currently connected to and calls reconnect. A null list skips
     * the re-adding, but the current network is still removed.
     */
    public void loadWifiConfigurations() {
        List<WifiConfiguration> localList = getWifiConfigurations();
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (localList != null) {
            for (WifiConfiguration wifiConfiguration : localList) {
                wifiManager.addNetwork(wifiConfiguration);
                wifiManager.enableNetwork(wifiConfiguration.networkId, false);
            }
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        wifiManager.removeNetwork(wifiInfo.getNetworkId());
        wifiManager.disableNetwork(wifiInfo.getNetworkId());
        wifiManager.reconnect();
    }

    public void saveLog() {
        Log.d(TAG, "savelog()");
        // Keeps the returned flag, so the version and device header is written only once per
        // activity instance.
        isVersionFlag = saveLog(this, "setup_new_profusion.txt", isVersionFlag);
    }

    /**
     * Appends the log to PROFUSION_LOG/fileName on external storage, the app version and the
     * phone first when isVersionFlag is set. Returns the flag to keep for the next save.
     */
    public static boolean saveLog(Context context, String fileName, boolean isVersionFlag) {
        Process process = null;
        try {
            // "logcat -d" dumps the current log buffer and exits, so readLine reaches end of
            // stream instead of blocking.
            process = Runtime.getRuntime().exec("logcat -d");
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            StringBuilder log = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {


                // The header goes in before the first line only; if logcat prints nothing, no
                // header is written and the flag comes back unchanged.
                if(isVersionFlag)
                {
                    isVersionFlag = false;
                    log.append("******AppVersion******++++++++++++++++++"+ UIUtil.getAppVersionName(context)+ "++++++++++++++++++");
                    log.append("******DEVICE INFO******++++++++++++++++++"+ UIUtil.deviceInformation()+ "++++++++++++++++");
                }
                // Each line gets a leading newline, so the dump starts on a new line after earlier
                // content in the file.
                log.append("\n").append(line);
            }
            writeToFile(log.toString(), fileName);
        } catch (IOException ex) {
            Log.e(TAG, ex.getLocalizedMessage());
        } finally {
            // Ends logcat and closes its streams.
            if (process != null)
                process.destroy();
        }
        return isVersionFlag;
    }



    private static void writeToFile(String data, String fileName) {

        String mPath = Environment.getExternalStorageDirectory().toString();
        File file = new File(mPath + "/PROFUSION_LOG/" + fileName);
        // A file over 14,000,000 bytes is deleted before writing. For example, at 14,000,001 bytes
        // the next dump starts a new file, while at 14,000,000 bytes it still appends.
        if(file.length() > 14000000){ //14 MB = 14000000 , 1 mb = 1000000
            file.delete();
        }
        File dir = new File(mPath + "/PROFUSION_LOG");
        // Creates PROFUSION_LOG when it is absent; the result is not checked, so a failed create
        // shows up as the write's IOException.
        dir.mkdirs();
        File outFile = new File(dir, fileName);

        // Opens in append mode, and try-with-resources closes the stream even when the write
        // fails.
        try (FileOutputStream outputStream = new FileOutputStream(outFile, true /*append*/)) {
            // getBytes with no argument uses the platform default charset.
            outputStream.write(data.getBytes());
        } catch (java.io.IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    public void startDiscovery() {
        // These step methods all use tabIcon, which is bound in onCreate, so they must not run
        // before it.
        tabIcon.setImageResource(R.drawable.tab_icon_1);
    }

    /**
     * Opens the dialer with the support number filled in; no call is placed, and a device with no
     * dialer only logs the stack trace.
     */
    public void callSupport() {

        try {
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:5550100123"));
            startActivity(callIntent);
        } catch (ActivityNotFoundException activityException) {
            activityException.printStackTrace();
        }



    }

    public void startConnect() {
        tabIcon.setImageResource(R.drawable.tab_icon_2);
    }

    public void startSetName() {
        tabIcon.setImageResource(R.drawable.tab_icon_3);
    }

    public void startWifi() {
        tabIcon.setImageResource(R.drawable.tab_icon_4);
    }

    public void startPandora() {
        tabIcon.setImageResource(R.drawable.tab_icon_5);
    }

    public void finishSetup() {
        tabIcon.setImageResource(R.drawable.tab_icon_6);
    }

    /**
     * ProviderInstaller updates the platform security provider through Play services. The
     * repairable case gets an error dialog for its status code, and the unavailable case is only
     * logged.
     */
    private void updateAndroidSecurityProvider(Activity callingActivity) {
        try {
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException e) {
            // Thrown when Google Play Services is not installed, up-to-date, or enabled
            // Show dialog to allow users to install, update, or otherwise enable Google Play services.
            GooglePlayServicesUtil.getErrorDialog(e.getConnectionStatusCode(), callingActivity, 0);
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e("SecurityException", "Google Play Services not available.");
        }
    }
}
