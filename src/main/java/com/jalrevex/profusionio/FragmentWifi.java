/*
 * Sets up Wi-Fi on a device reached over HTTPS at the address passed in the "profusionIP"
 * argument, then moves the phone onto the network the device was told to join. A chain of
 * AsyncTasks handles the device side: log in, take the edit lock, scan, save the chosen network,
 * poll status until the device reports an address on ra0, then read its config. Each task's
 * onPostExecute picks the task that starts next, so the order of calls lives in those callbacks
 * and not in one method. Fields shared across the chain hold the session flags, the retry
 * counters, the scan lists, the log text and the newest task of each kind. On the phone side the
 * current network is removed, the selected one is joined through WifiManager, and the phone is
 * polled for an address before FragmentPandora or PandoraWebViewActivity is opened, depending on
 * the device type.
 */
package com.jalrevex.profusionio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.CRC32;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Flags and counters here are read and written by the callbacks of several tasks. For example,
 * after three scans with no networks the next WriteLockTask sends a save with ra0Enabled "false"
 * instead of scanning, and a successful save then resets the counter and starts over from
 * LogInTask. Failed or unreadable replies mostly start a new instance of the same task at once.
 */
public class FragmentWifi extends Fragment {

    //Member declarations

    private static final String TAG = "Wifi_Fragment";



    /**
     * Set by SaveWifiTask when a save is refused for an invalid session or a missing lock, so that
     * the WriteLockTask after the re-login calls saveWifiSettings again instead of scanning.
     * SaveWifiTask.onPreExecute clears it at the start of every save.
     */
    boolean isSessionInvalidNotLocked;
    boolean isWriteLock;
    /**
     * Private preferences file named by R.string.prefLibrary. This fragment reads
     * "last_device_name" and "session_id", and writes "session_id", "profusionIPConnected" and
     * "setup_temp_devie_name".
     */
    private SharedPreferences sharedPref;

    /**
     * Address that every device request goes to. It comes from the fragment arguments and is
     * replaced only in onResume's manual mode, by the phone's own address once it has one.
     */
    String profusionIP = "";
    String networkPass = "";
    /**
     * Address the device reports for ra0 in a getStatus reply, stored by GetStatusTask here and in
     * preferences. webViewPandora and webViewNonPandora pass this value, not profusionIP, to the
     * next screen.
     */
    String profusionIPConnected = "";
    /**
     * Running log shown in editTextLog. The sendData methods append to it on background threads,
     * and each onPostExecute first copies it into the view, which is how errors caught off the
     * main thread become visible.
     */
    String logString = "";

    /**
     * Backed by wifiArray, so notifyDataSetChanged is needed whenever that list changes in place.
     */
    ArrayAdapter<String> wifiListAdapter;
    private ListView list;

    /**
     * Parallel lists that ScanWifiTask fills in reply order, one entry per network in each. Index
     * i of securityArray holds the "/"-separated security choices for the ESSID at index i of
     * wifiArray, and the list click handler relies on that pairing.
     */
    ArrayList<String> wifiArray;
    ArrayList<String> securityArray;

    ArrayAdapter<String> securitySpinnerAdapter;
    Spinner securitySpinner;
    Button btnWifi,btnManualWifi,btnNext,btnChangeWifi;
    Button btnStaticDynamicWifiSettings,btnPasswordEnter;
    CheckBox checkboxDevMode,checkBoxShowPassword;
    TextView textView1,textViewCallSupport,textProfusionInfo,textConnecting,textViewManual,textViewSecurityLevel;

    ProgressBar progressBarSearching,progressBarSearching2;
    EditText editTextLog;

    BroadcastReceiver wifiStateReceiver;
    String[] securityLevels;
    String selectedEssid,selectedSecurity;
    LinearLayout passwordLayout;
    EditText editTextPassword;
    /**
     * isManualWifiMode makes onResume poll for an address when the user comes back from the system
     * Wi-Fi settings. isPandora is set by GetConfigTask from the device type and picks the screen
     * opened once the phone is connected.
     */
    boolean isManualWifiMode=false,isPandora=false;
    /**
     * Checks made by the current phone-address poll. The WifiSwitchTask poll and the manual-mode
     * poll in onResume share it, and it goes back to 0 only when a poll gives up after its 21st
     * check.
     */
    int wifiSwitchRetries=0;
    //Boolean for knowing if the wifi switching asynctask is running
    boolean isWifiSwitching = false;
    boolean isWifiDisabled = false;
    //Counter of scans that returned no networks
    int scanNoNetworksCounter = 0;
    //Set number of tries
    int scanNoNetworksMaxSize = 3;

    //Set Boolean if more time is needed to get actual IP
    boolean isGetStatusTask = false;
    /**
     * Number of getStatus requests sent in the current polling run. GetStatusTask.doInBackground
     * raises it, and it resets to 0 when an address arrives or when polling gives up at 15.
     */
    int getStatusCounter = 0;

    //STATIC IP MODS
    LinearLayout staticWifiLayout;
    /**
     * True while the static IP fields are shown. saveWifiSettings sends "STATIC" and reads those
     * five fields only when it is set.
     */
    boolean isStatic;
    EditText staticIpAddressEditText,staticNetworkMaskEditText,staticGatewayEditText,staticPrimaryDNSEditText,staticSecondaryDNSEditText;

    /**
     * Newest instance of each task kind. Every start in this class assigns its handle, so onPause
     * can cancel whichever instance is current.
     */
    GetConfigTask getConfigTask;
    ProfusionWifiOffTask profusionWifiOffTask;
    LogInTask logInTask;
    WriteLockTask writeLockTask;
    ScanWifiTask scanWifiTask;
    SaveWifiTask saveWifiTask;
    GetStatusTask getStatusTask;
    WifiSwitchTask wifiSwitchTask;

    /**
     * Builds the screen, wires the handlers and starts LogInTask. The write lock and scan that
     * follow the login fill the network list created here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_wifi, container, false);
        sharedPref = getActivity().getSharedPreferences(getString(R.string.prefLibrary), Context.MODE_PRIVATE);
        ((Setup)getActivity()).startWifi();



        Typeface fontKorolevLight = Typeface.createFromAsset(getActivity().getAssets(),  "fonts/Korolev-Light.otf");
        Typeface fontKorolevMedium = Typeface.createFromAsset(getActivity().getAssets(),  "fonts/Korolev-Medium.otf");
        Typeface fontKorolevLightItalic = Typeface.createFromAsset(getActivity().getAssets(),  "fonts/Korolev-LightItalic.otf");
        Typeface fontAwesome = Typeface.createFromAsset(getActivity().getAssets(),  "fonts/FontAwesome.otf");
        //Set the typeface
        textView1 = (TextView) rootView.findViewById(R.id.textView1);
        textViewSecurityLevel = (TextView) rootView.findViewById(R.id.textViewSecurityLevel);
        textViewCallSupport = (TextView) rootView.findViewById(R.id.textViewCallSupport);
        btnManualWifi = (Button)rootView.findViewById(R.id.btnManualWifi);
        // Sends the user to the system Wi-Fi settings. isManualWifiMode is set first so that
        // onResume starts polling for the phone's address when they come back.
        btnManualWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isManualWifiMode=true;
                Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
            }
        });
        textViewManual = (TextView) rootView.findViewById(R.id.textViewManual);
        progressBarSearching = (ProgressBar)rootView.findViewById(R.id.progressBarSearching);
        textConnecting = (TextView) rootView.findViewById(R.id.textConnecting);
        progressBarSearching2 = (ProgressBar)rootView.findViewById(R.id.progressBarSearching2);
        editTextLog = (EditText)rootView.findViewById(R.id.editTextLog);
        //Get IP from bundle argument
        profusionIP = getArguments().getString("profusionIP");

        textProfusionInfo = (TextView) rootView.findViewById(R.id.textProfusionInfo);
        // The default is one space, not empty, so the medium span below still covers a character.
        // With no saved name the text is "Connect" followed by three spaces and "to your WiFi
        // network.", and the span runs from 8 to 9.
        String deviceName = sharedPref.getString("last_device_name", " ");
        String text=   "Connect " +deviceName+" to your WiFi network.";
        textView1.setTypeface(fontKorolevLight);
        textViewSecurityLevel.setTypeface(fontKorolevLight);
        textConnecting.setTypeface(fontKorolevLight);
        textViewCallSupport.setTypeface(fontKorolevLight);

        textViewCallSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((Setup)getActivity()).callSupport();
            }
        });
        //Spannable string to set the font of individual words
        SpannableStringBuilder str = new SpannableStringBuilder(text);
        // "Connect " is 8 characters, so the prefix span is 0 to 8 and the name starts at 8. For a
        // name of length 3 the spans are 0 to 8 light, 8 to 11 medium, and 11 to the end light.
        str.setSpan(new CustomTypefaceSpan("", fontKorolevLight), 0, 8, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        str.setSpan(new CustomTypefaceSpan("", fontKorolevMedium), 8, 8 + deviceName.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        str.setSpan(new CustomTypefaceSpan("", fontKorolevLight), 8+deviceName.length(), text.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        textProfusionInfo.setText(str);

        ////////////////////////////////////////////////////////////////
        // STATIC IP MODS
        ////////////////////////////////////////////////////////////////

        staticWifiLayout = (LinearLayout) rootView.findViewById(R.id.staticWifiLayout);
        staticIpAddressEditText = (EditText) rootView.findViewById(R.id.staticIpAddressEditText);
        staticNetworkMaskEditText = (EditText) rootView.findViewById(R.id.staticNetworkMaskEditText);
        staticGatewayEditText = (EditText) rootView.findViewById(R.id.staticGatewayEditText);
        staticPrimaryDNSEditText = (EditText) rootView.findViewById(R.id.staticPrimaryDNSEditText);
        staticSecondaryDNSEditText = (EditText) rootView.findViewById(R.id.staticSecondaryDNSEditText);

        btnStaticDynamicWifiSettings = (Button)rootView.findViewById(R.id.btnStaticDynamicWifiSettings);
        btnStaticDynamicWifiSettings.setTypeface(fontKorolevLight);
        // Toggles between DHCP and static entry. Switching back to dynamic empties all five
        // fields, so a later switch to static starts blank and no old values are sent.
        btnStaticDynamicWifiSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(!isStatic){

                    isStatic=true;
                    btnStaticDynamicWifiSettings.setText("Switch to Dynamic IP");
                    staticWifiLayout.setVisibility(View.VISIBLE);

                }else{

                    isStatic=false;
                    btnStaticDynamicWifiSettings.setText("Switch to Static IP");
                    staticWifiLayout.setVisibility(View.GONE);
                    staticIpAddressEditText.setText("");
                    staticNetworkMaskEditText.setText("");
                    staticGatewayEditText.setText("");
                    staticPrimaryDNSEditText.setText("");
                    staticSecondaryDNSEditText.setText("");

                }
            }
        });


        ////////////////////////////////////////////////////////////////
        // STATIC IP MODS END
        ////////////////////////////////////////////////////////////////


        passwordLayout = (LinearLayout) rootView.findViewById(R.id.passwordLayout);
        editTextPassword = (EditText) rootView.findViewById(R.id.editTextPassword);
        securitySpinner = (Spinner) rootView.findViewById(R.id.securitySpinner);
        checkBoxShowPassword = (CheckBox) rootView.findViewById(R.id.checkBoxShowPassword);
        checkBoxShowPassword.setTypeface(fontKorolevLight);
        checkBoxShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    editTextPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    editTextPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }


            }

        });
        editTextPassword.setTypeface(fontKorolevLightItalic);
        staticIpAddressEditText.setTypeface(fontKorolevLightItalic);
        staticNetworkMaskEditText.setTypeface(fontKorolevLightItalic);
        staticGatewayEditText.setTypeface(fontKorolevLightItalic);
        staticPrimaryDNSEditText.setTypeface(fontKorolevLightItalic);
        staticSecondaryDNSEditText.setTypeface(fontKorolevLightItalic);



        btnPasswordEnter = (Button)rootView.findViewById(R.id.btnPasswordEnter);
        // "Connect >" is 9 characters. The word takes 0 to 7 and the icon face covers " >" from 7
        // to 9.
        SpannableStringBuilder str3 = new SpannableStringBuilder("Connect >");
        str3.setSpan(new CustomTypefaceSpan("", fontKorolevLight), 0, 7, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        str3.setSpan(new CustomTypefaceSpan("", fontAwesome), 7, 9, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        btnPasswordEnter.setText(str3);
        btnPasswordEnter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The form reaches the device only through saveWifiSettings. The reply to that
                // save decides whether status polling, a re-login or another save follows.
                saveWifiSettings();
            }
        });

        btnChangeWifi = (Button)rootView.findViewById(R.id.btnChangeWifi);
        // "< " takes 0 to 2 in the icon face, and "Change WiFi Network" takes 2 to 21, the end of
        // the 21-character text.
        SpannableStringBuilder str2 = new SpannableStringBuilder("< Change WiFi Network");
        str2.setSpan(new CustomTypefaceSpan("", fontAwesome), 0, 2, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        str2.setSpan(new CustomTypefaceSpan("", fontKorolevLight), 2, 21, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        btnChangeWifi.setText(str2);
        // Returns from the password form to the network list and rebuilds the intro text with the
        // same spans as onCreateView, since the item click replaced it. selectedEssid and the form
        // fields keep their values.
        btnChangeWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                list.setVisibility(View.VISIBLE);
                passwordLayout.setVisibility(View.GONE);
                //Set info text to default
                String deviceName = sharedPref.getString("last_device_name", " ");
                String text=   "Connect " +deviceName+" to your WiFi network.";
                //Spannable string to set the font of individual words
                SpannableStringBuilder str = new SpannableStringBuilder(text);
                str.setSpan(new CustomTypefaceSpan("", fontKorolevLight), 0, 8, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                str.setSpan(new CustomTypefaceSpan("", fontKorolevMedium), 8, 8 + deviceName.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                str.setSpan(new CustomTypefaceSpan("", fontKorolevLight), 8+deviceName.length(), text.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                textProfusionInfo.setText(str);
            }
        });

        list = (ListView)rootView.findViewById(R.id.listView);

        wifiArray = new ArrayList<>();
        securityArray = new ArrayList<>();

        // The adapter shows wifiArray. ScanWifiTask clears and refills that same list object, so
        // the adapter is set only once.
        wifiListAdapter = new CustomListAdapter(getActivity(), R.layout.list_black_text, wifiArray);

        list.setAdapter(wifiListAdapter);

        // Starts the device chain. The login reply leads to the write lock and then to the scan
        // that fills the list.
        logInTask = new LogInTask();
        logInTask.execute(profusionIP);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // position indexes both parallel lists. A security entry such as "WPA/WPA2"
                // becomes two spinner choices, "WPA" and "WPA2".
                selectedEssid=wifiArray.get(position);
                securityLevels=securityArray.get(position).split("/");

                // A new adapter is built on each click from that network's choices. The spinner
                // then starts on the first choice, which saveWifiSettings reads unless the user
                // picks another.
                securitySpinnerAdapter = new ArrayAdapter<>(getActivity(),android.R.layout.simple_spinner_item,securityLevels);

                securitySpinner.setAdapter(securitySpinnerAdapter);

                //Show password layout
                passwordLayout.setVisibility(View.VISIBLE);

                //Hide list
                list.setVisibility(View.GONE);

                //Set info text
                String text = "Enter WiFi password for the " + selectedEssid + " network.";
                //Spannable string to set the font of individual words
                SpannableStringBuilder str = new SpannableStringBuilder(text);
                // "Enter WiFi password for the " is 28 characters. The ESSID span runs from 28 to
                // 28 plus the ESSID length, and the rest of the sentence is light again.
                str.setSpan(new CustomTypefaceSpan("", fontKorolevLight), 0, 28, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                str.setSpan(new CustomTypefaceSpan("", fontKorolevMedium), 28, 28+selectedEssid.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                str.setSpan(new CustomTypefaceSpan("", fontKorolevLight), 28+selectedEssid.length(), text.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                textProfusionInfo.setText(str);

            }
        });

        return  rootView;
    }

    /**
     * Reads the form and starts SaveWifiTask with the device enabled. It is also the retry path
     * for failed saves and session errors, so it always re-reads the current fields, except while
     * the disable save that follows repeated empty scans is pending: that one is sent again as it
     * was, since no network could be picked.
     */
    private void saveWifiSettings() {
        //Show progress bar and connecting text
        progressBarSearching.setVisibility(View.VISIBLE);
        textConnecting.setVisibility(View.VISIBLE);
        if (scanNoNetworksCounter == scanNoNetworksMaxSize) {
            saveWifiTask = new SaveWifiTask();
            saveWifiTask.execute(profusionIP,"false", "","", "","", "", "", "", "", "");
            return;
        }
        Log.e(TAG, "DEBUG saveWifiSettings 1 --> ");
        //Set dhcp or static settings
        networkPass = editTextPassword.getText().toString();

        String wifiType = "DHCP";
        String staticIp = "";
        String staticMask = "";
        String staticGateway = "";
        String staticPriDNS = "";
        String staticSecDNS = "";

        if (isStatic) {

            wifiType = "STATIC";
            staticIp = staticIpAddressEditText.getText().toString();
            staticMask = staticNetworkMaskEditText.getText().toString();
            staticGateway = staticGatewayEditText.getText().toString();
            staticPriDNS = staticPrimaryDNSEditText.getText().toString();
            staticSecDNS = staticSecondaryDNSEditText.getText().toString();
        }

        // The spinner holds the choices of the clicked network, so selectedSecurity is one part of
        // that network's "/"-split entry. WifiSwitchTask later reads this field and networkPass to
        // build the phone's own configuration.
        selectedSecurity=securitySpinner.getSelectedItem().toString();
        //Save WifiSettings
        Log.e(TAG, "Saving Wifi settings with password");
        logString += "\nSaving Wifi settings with password";
        editTextLog.setText(logString);
        saveWifiTask = new SaveWifiTask();
        // The eleven values are positional and must stay in the order SaveWifiTask.sendData takes
        // them: address, enabled flag, ESSID, security, password, IP type, then IP, mask, gateway
        // and the two DNS servers.
        saveWifiTask.execute(profusionIP,"true", selectedEssid, selectedSecurity, networkPass,wifiType,staticIp,staticMask,staticGateway,staticPriDNS,staticSecDNS);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {

    }

    @Override
    public void onResume() {
        Log.e(TAG, "OnResume");
        ((Setup)getActivity()).setFragmentPosition(3);

        super.onResume();

        // Runs only after the user went to the system settings, either from the manual button or
        // after an automatic switch gave up. The first check comes 1000 ms after resuming.
        if(isManualWifiMode){
            //Check for an IP address after returning from the Wi-Fi settings
            final Handler handlerCheckIP = new Handler();
            handlerCheckIP.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //Increment counter of retries
                    wifiSwitchRetries++;
                    // The callback can run after the fragment has left its activity. In that case
                    // it stops without scheduling another check.
                    if (getActivity() != null) {

                        Log.e(TAG, "Wifi Switching Timer 600ms");
                        logString += "\nWifi Switching Timer 600ms";
                        editTextLog.setText(logString);
                        WifiManager wifiMgr = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                        // This local variable shadows the field of the same name. Here only
                        // profusionIP takes the phone's address, while webViewPandora and
                        // webViewNonPandora pass on the field set by GetStatusTask.
                        String profusionIPConnected = intToIP(wifiInfo.getIpAddress());

                        if (!profusionIPConnected.equals("0.0.0.0")) {

                            Log.e(TAG, "Wifi Manual Switched with IP--> " + profusionIPConnected);
                            logString += "\nWifi Manual Switched with IP--> " + profusionIPConnected;
                            editTextLog.setText(logString);

                            profusionIP = profusionIPConnected;



                            if (isPandora) {
                                webViewPandora();

                            } else {
                                webViewNonPandora();

                            }
                        } else {

                            if (wifiSwitchRetries <= 20) {

                                handlerCheckIP.postDelayed(this, 600);
                            } else {
                                wifiSwitchRetries = 0;
                                Log.e(TAG, "Wifi Switching failed after 20 tries");
                                logString += "\nWifi Switching failed after 20 tries";
                                editTextLog.setText(logString);
                                textViewManual.setVisibility(View.VISIBLE);
                                btnManualWifi.setVisibility(View.VISIBLE);
                                // Stays set, so the next return from the system settings starts
                                // the poll again.
                                isManualWifiMode=true;
                            }
                        }

                    }
                }
            }, 1000);
    }

    }
    /**
     * Opens FragmentPandora in R.id.container with the address under the key
     * "profusionIPConnected". It is called from delayed Handler callbacks, and
     * commitAllowingStateLoss lets the replace go through even after the activity has saved its
     * state, where commit would throw.
     */
    private void webViewPandora(){

        ((Setup)getActivity()).startPandora();
        FragmentPandora fragmentPandora = (FragmentPandora) Fragment.instantiate(getActivity(), FragmentPandora.class.getName());
        Bundle bundle = new Bundle();
        bundle.putString("profusionIPConnected", profusionIPConnected);
        fragmentPandora.setArguments(bundle);

        //Hide the keyboard
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            view.clearFocus();
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        //Replace with the Pandora setup fragment
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragmentPandora, "setup_pandora")
                .commitAllowingStateLoss();
    }

    /**
     * Starts PandoraWebViewActivity with the address under the key "profusionIP", not the
     * "profusionIPConnected" key that webViewPandora uses. It then finishes the hosting activity,
     * which takes this setup screen off the back stack.
     */
    private void webViewNonPandora(){


        Intent pandoraWebViewIntent = new Intent(getActivity(), PandoraWebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("profusionIP",profusionIPConnected);
        pandoraWebViewIntent.putExtras(bundle);

        //Hide the keyboard
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            view.clearFocus();
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        startActivity(pandoraWebViewIntent);
        getActivity().finish();
    }

    @Override
    public void onPause() {
        Log.e(TAG, "OnPause");

        // Stop the async tasks
        if (writeLockTask != null) {
            // A cancelled AsyncTask does not run onPostExecute, so each retry chain, which
            // continues only from there, stops with the task cancelled here.
            writeLockTask.cancel(true);
        }
        if (scanWifiTask != null) {
            scanWifiTask.cancel(true);
        }
        if (saveWifiTask != null) {
            saveWifiTask.cancel(true);
        }
        if (logInTask != null) {
            logInTask.cancel(true);
        }
        if (getStatusTask != null) {
            getStatusTask.cancel(true);
        }
        if (getConfigTask != null) {
            getConfigTask.cancel(true);
        }
        if (wifiSwitchTask != null) {
            wifiSwitchTask.cancel(true);
        }
        if (profusionWifiOffTask != null) {
            profusionWifiOffTask.cancel(true);
        }
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. The exception is caught so that super.onPause still runs.
        try {
            getActivity().unregisterReceiver(wifiStateReceiver);
        }
        catch( IllegalArgumentException e ) {
            e.printStackTrace();
        }

        super.onPause();
    }

    /**
     * getIpAddress keeps the first octet in the lowest byte. When the native order is
     * little-endian the bytes are reversed, which makes the first octet the highest byte, the
     * order that getByAddress reads.
     */
    public String intToIP(int ip) {
        //Convert to network byte order
        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
            ip = Integer.reverseBytes(ip);
        }

        byte[] bytes = BigInteger.valueOf(ip).toByteArray();

        String ip_address ="0.0.0.0";
        try
        {
            ip_address =InetAddress.getByAddress(bytes).getHostAddress();

        } catch (UnknownHostException ex)
        {
            Log.e("INTToIP", "Unable to get host address.");

        }
        return ip_address;
    }

    /**
     * Runs on the main thread. It reads the current network id, disconnects, disables and removes
     * that network, then starts WifiSwitchTask to join selectedEssid.
     */
    private void loadWifiConfigurations() {

        isWifiSwitching = true;
        final WifiManager wifimanager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifimanager.getConnectionInfo();

        //Disconnect and forget the current wifi network so we can join the selected network
        wifimanager.disconnect();
        wifimanager.disableNetwork(info.getNetworkId());
        wifimanager.removeNetwork(info.getNetworkId());
        wifiSwitchTask = new WifiSwitchTask();
        wifiSwitchTask.execute();

    }



    //Async task to switch the phone to the selected wifi network
    private class WifiSwitchTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {

            try {
                return sendData();
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            editTextLog.setText(logString);

            if (result.equals("true")) {
                // sendData returns "true" on both of its paths, so the poll starts unless an
                // exception escaped. The first check comes 2500 ms later and then every 600 ms
                // while wifiSwitchRetries is at most 20. Counting from 0, the last check is at
                // 2500 + 20 × 600 = 14500 ms.
                final Handler handlerCheckIP = new Handler();
                handlerCheckIP.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //Increment counter of retries
                        wifiSwitchRetries++;
                        // The delayed callback can fire after the fragment has left its activity.
                        // It then ends without scheduling another check.
                        if (getActivity() != null) {
                            Log.e(TAG, "Wifi Switching Timer 600ms");
                            logString += "\nWifi Switching Timer 600ms";
                            editTextLog.setText(logString);
                            WifiManager wifiMgr = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                            String phoneIP = intToIP(wifiInfo.getIpAddress());

                            if (!phoneIP.equals("0.0.0.0")) {
                                Log.e(TAG, "Wifi Switched with IP--> " + phoneIP);
                                logString += "\nWifi Switched with IP--> " + phoneIP;
                                editTextLog.setText(logString);

                                if (isPandora) {
                                    webViewPandora();
                                } else {
                                    webViewNonPandora();
                                }
                            } else if (wifiSwitchRetries <= 20) {
                                handlerCheckIP.postDelayed(this, 600);
                            } else {
                                wifiSwitchRetries = 0;
                                Log.e(TAG, "Wifi Switching failed after 20 tries");
                                logString += "\nWifi Switching failed after 20 tries";
                                editTextLog.setText(logString);
                                Toast.makeText(getActivity(),
                                        "Unable to switch Wi-Fi automatically, please reconnect manually and return to app",
                                        Toast.LENGTH_LONG).show();
                                // Same unregister guard as in onPause; the catch covers a receiver
                                // that is not registered.
                                try {
                                    getActivity().unregisterReceiver(wifiStateReceiver);
                                }
                                catch( IllegalArgumentException e ) {
                                    e.printStackTrace();
                                }
                                //Let the user switch manually
                                progressBarSearching.setVisibility(View.GONE);
                                btnManualWifi.setVisibility(View.VISIBLE);
                                textViewManual.setVisibility(View.VISIBLE);
                                // With this set, onResume polls for an address when the user comes
                                // back from the Wi-Fi settings the toast points to.
                                isManualWifiMode = true;
                            }
                        }
                    }
                }, 2500);
            }
        }

        /**
         * Walks the saved configurations first and enables every one whose ESSID matches the
         * selected one once quotes are removed. Only when nothing matches does it build a new
         * configuration from selectedSecurity and networkPass, both set by saveWifiSettings.
         */
        private String sendData() throws IOException {
            WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
            // result starts at "true". On the saved path it takes savedResult, which is "true"
            // whenever isSavedConfig was set, so both paths return "true".
            String result = "true";
            String savedResult = "false";
            boolean isSavedConfig = false;

            //Connect with a saved configuration of the selected network if there is one
            if (configuredNetworks != null) {
                // Every saved network is walked. A config without a network id is added first so
                // there is an id to enable.
                for (WifiConfiguration config : configuredNetworks) {
                    int networkId = config.networkId;
                    if (networkId == WifiConfiguration.INVALID_NETWORK_ID) {
                        networkId = wifiManager.addNetwork(config);
                    }
                    // Saved SSIDs carry surrounding quotes, so quotes are stripped from both sides
                    // before comparing. A match does not end the loop, so each matching entry is
                    // enabled in turn.
                    String ssid = config.SSID.replace("\"", "");
                    if (selectedEssid.replace("\"", "").equals(ssid)) {
                        Log.e(TAG, "Wifi Switching --> Using Saved Wifi config");
                        logString += "\nWifi Switching --> Using Saved Wifi config";
                        wifiManager.disconnect();
                        wifiManager.enableNetwork(networkId, true);
                        savedResult = "true";
                        isSavedConfig = true;
                    }
                }
            }

            if (!isSavedConfig) {
                Log.e(TAG, "Wifi Switching --> Using New Wifi config");
                logString += "\nWifi Switching --> Using New Wifi config";
                String essid = selectedEssid.replace("\"", "");
                WifiConfiguration config = new WifiConfiguration();
                // Text SSIDs are given to WifiConfiguration in double quotes. The WPA pre-shared
                // key and the WEP key below use the same quoted form, which marks them as
                // passphrases rather than hex.
                config.SSID = "\"" + essid + "\"";
                // Matching is by lower-cased substring. A label containing "wpa" takes the
                // pre-shared-key path, one containing "wep" the WEP path, and any other label is
                // set up as an open network with KeyMgmt.NONE.
                if (selectedSecurity.toLowerCase().contains("wpa") || selectedSecurity.toLowerCase().contains("wpa2")) {
                    config.preSharedKey = "\"" + networkPass + "\"";
                } else if (selectedSecurity.toLowerCase().contains("wep")) {
                    config.wepKeys[0] = "\"" + networkPass + "\"";
                    config.wepTxKeyIndex = 0;
                    config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                } else {
                    config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                }

                //Reuse the network id if the network is already configured
                int networkId = WifiConfiguration.INVALID_NETWORK_ID;
                List<WifiConfiguration> existingNetworks = wifiManager.getConfiguredNetworks();
                if (existingNetworks != null) {
                    for (WifiConfiguration existing : existingNetworks) {
                        if (existing.SSID.replace("\"", "").equals(essid)) {
                            networkId = existing.networkId;
                            break;
                        }
                    }
                }
                if (networkId == WifiConfiguration.INVALID_NETWORK_ID) {
                    networkId = wifiManager.addNetwork(config);
                }
                // getSSID returns a text SSID in double quotes, the same form as config.SSID. The
                // phone therefore reconnects only when it is not already on that network.
                if (!wifiManager.getConnectionInfo().getSSID().equals(config.SSID)) {
                    wifiManager.disconnect();
                    wifiManager.enableNetwork(networkId, true);
                }
            } else {
                result = savedResult;
            }
            return result;
        }
    }

    //Async task to turn off profusion wifi
    private class ProfusionWifiOffTask extends AsyncTask<String, Void, String[]> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String[] doInBackground(String... params) {

            try {
                return sendData(params[0]);
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String[] result) {
            editTextLog.setText(logString);

            // A request that was sent yields null and ends here without logging. A failed one
            // yields two empty slots and reaches the IO-exception log.
            if(result!=null){
                if(result[0]==null||result[0].equals(""))
                {
                    Log.e(TAG,"ProfusionWifiOffTask Status False  --> IO Exception");
                }
                else{
                    Log.e(TAG,"ProfusionWifiOffTask Status Code --> " + result[0]);
                    Log.e(TAG, "ProfusionWifiOffTask  --> " + result[1]);
                    logString += "\nProfusionWifiOffTask --> " + result[1];
                    editTextLog.setText(logString);
                    //Check if OK
                    if(result[0].equals("CODE_OK")||result[0].equals("OK")) {
                    }
                    else{
                        Log.e(TAG, "ProfusionWifiOffTask Status False  --> " + result[1]);
                    }
                }

            }



        }
        private String[] sendData(String ip) throws IOException {

            //Send request to stop profusion wifi
            //Stays an empty array if the request fails, null once it is sent
            String[] statusData = new String[2];
            try {

                // The stop request is sent without reading its reply. Since it has no body, the
                // signed text has no CRC line.
                String url = "https://" + ip + "/api/v1/device/ism/stop";
                HttpClient client = CustomHttpClient.getNewHttpClient();
                HttpPost myConnection = new HttpPost(url);
                String sessionId = sharedPref.getString("session_id", "");

                // Create a local instance of cookie store
                CookieStore cookieStore = new BasicCookieStore();

                // Create a local instance of cookie
                BasicClientCookie cookie = new BasicClientCookie("sessionId", sessionId);
                // The cookie is scoped to the device address and path "/", so it matches this
                // request to that host.
                cookie.setDomain(ip);
                cookie.setPath("/");
                // Populate cookies if needed
                cookieStore.addCookie(cookie);

                // Create local HTTP context
                HttpContext localContext = new BasicHttpContext();
                // Bind custom cookie store to the local context
                localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

                //Create signed header from method, host, resource, timestamp and session id
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmssZ");
                // The pattern gives a compact date, 'T', the time and a numeric zone offset. The
                // same string goes into X-AUTH-Date and into the signed text, so both must come
                // from this one format call.
                String timeStamp = dateFormat.format(new Date());
                String requestString = "POST" + "\n" + ip + "\n" + "/api/v1/device/ism/stop" + "\n" + timeStamp;


                // The signed text is the method, host, path and timestamp on separate lines,
                // followed by the session id. Setup.encode turns it into the token, and line
                // breaks are removed from its output because a header value must be one line.
                String stringToSign = requestString + "\n" + sessionId;

                String hmacKey = "YOUR_HMAC_KEY_BASE64";
                 String token = Setup.encode(hmacKey, stringToSign).replace("\n", "");


                myConnection.setHeader("Accept", "application/json");


                myConnection.addHeader("X-AUTH-Date",timeStamp);
                myConnection.addHeader("Authorization", "HMAC-SHA256 token="+ token);

                client.execute(myConnection,localContext);
                statusData = null;


            } catch (final UnknownHostException e) {
                Log.e("ProfWifiOff_HTTP_tag", "error in UnkownHostException... "+e.toString());
                logString += "\nProfWifiOff_HTTP_tag --> error in UnkownHostException... "+e.toString();
            } catch (final IOException e) {
                Log.e("ProfWifiOff_HTTP_tag", "error in IO... "+e.toString());
                logString += "\nProfWifiOff_HTTP_tag --> error in IO... "+e.toString();
            } catch (final Exception e) {
                Log.e("ProfWifiOff_HTTP_tag", "error in http connection " + e.toString());
                logString += "\nProfWifiOff_HTTP_tag --> error in http connection... "+e.toString();
            }

            return statusData;}
    }



    //Async task to get API info
    private class GetConfigTask extends AsyncTask<String, Void, String[]> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String[] doInBackground(String... params) {

            try {
                return sendData(params[0]);
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String[] result) {
            editTextLog.setText(logString);

            // Any failure, whether a null result, a missing code or a non-OK code, starts a new
            // GetConfigTask at once, with no delay and no limit.
            if (result != null) {
                if (result[0] != null && !result[0].equals("")) {
                    Log.e(TAG, "GetConfigTask Status Code --> " + result[0]);
                    Log.e(TAG, "GetConfigTask  --> " + result[1]);
                    logString += "\nGetConfigTask --> " + result[1];
                    editTextLog.setText(logString);
                    //Check if OK
                    if (result[0].equals("CODE_OK") || result[0].equals("OK")) {
                        //Deserialize JSON
                        Gson gson = new GsonBuilder().create();
                        // The type in the reply decides the next screen: "TYPE_PANDORA" or
                        // "PANDORA" sets isPandora, which this class only ever sets to true. For
                        // other types the temporary device name is blanked and the device is asked
                        // to stop. The phone switches networks in both cases.
                        ResponseInit response = gson.fromJson(result[1], ResponseInit.class);
                        String profusionType = response.getData().getType();
                        if (profusionType.equals("TYPE_PANDORA") || profusionType.equals("PANDORA")) {
                            isPandora = true;
                        }
                        if (!isPandora) {

                            //Clear the temp device name
                            SharedPreferences.Editor editor = sharedPref.edit();

                            editor.putString("setup_temp_devie_name", "");
                            editor.commit();

                            //Disconnect profusion wifi
                            profusionWifiOffTask = new ProfusionWifiOffTask();
                            // The stop request goes to profusionIP, the address the setup started
                            // on. loadWifiConfigurations is called right after it without waiting
                            // for the reply.
                            profusionWifiOffTask.execute(profusionIP);
                        }
                        //Load the wifi configurations then start the wifi switch task
                        loadWifiConfigurations();

                    } else {
                        //Retry the config task
                        Log.e(TAG, "GetConfigTask Status False  --> " + result[1]);
                        getConfigTask = new GetConfigTask();
                        getConfigTask.execute(profusionIP);

                    }
                } else {
                    Log.e(TAG, "GetConfigTask Status False  --> IO Exception");
                    getConfigTask = new GetConfigTask();
                    getConfigTask.execute(profusionIP);

                }

            } else {

                getConfigTask = new GetConfigTask();
                getConfigTask.execute(profusionIP);
            }


        }
        private String[] sendData(String ip) throws IOException {
            //Pass in status and data as String array
            String[] statusData = new String[2];
            try {

                // /config is requested with no signature headers and no session cookie, using a
                // fresh, empty cookie store.
                String url = "https://" + ip + "/config";
                HttpClient client = CustomHttpClient.getNewHttpClient();
                HttpPost myConnection = new HttpPost(url);
                BasicCookieStore cookieStore = new BasicCookieStore();

                HttpContext localContext = new BasicHttpContext();
                // Bind custom cookie store to the local context
                localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

                HttpResponse response = client.execute(myConnection, localContext);
                //Getting response entity from HTTP response

                String data = EntityUtils.toString(response.getEntity());


                Gson gsonResponse = new GsonBuilder().create();

                ResponseInit responseInit = gsonResponse.fromJson(data, ResponseInit.class);
                // Slot 0 holds the status code and slot 1 the raw JSON. Callers check the code
                // first and parse slot 1 again for the fields they need.
                statusData[0] = responseInit.getStatus().getCode();
                statusData[1] = data;
                return statusData;

            } catch (final UnknownHostException e) {
                Log.e("GetConfig_HTTP_tag", "error in UnkownHostException... " + e.toString());
                logString += "\nGetConfig_HTTP_tag --> error in UnkownHostException... " + e.toString();
            } catch (final IOException e) {
                Log.e("GetConfig_HTTP_tag", "error in IO... " + e.toString());
                logString += "\nGetConfig_HTTP_tag --> error in IO... " + e.toString();
            } catch (final Exception e) {
                Log.e("GetConfig_HTTP_tag", "error in http connection " + e.toString());
                logString += "\nGetConfig_HTTP_tag --> error in http connection... " + e.toString();
            }

            // Any exception, including a reply Gson cannot map, is logged into logString and
            // yields null, which onPostExecute treats as a reason to retry.
            return null;
        }
    }


    //Async task to get the network status
    private class GetStatusTask extends AsyncTask<String, Void, String[]> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String[] doInBackground(String... params) {

            try {
                //Increment get status counter
                getStatusCounter++;
                //Set this to true to recall again if we are still waiting for IP
                isGetStatusTask = true;
                // The counter and flag change on the background thread before each request.
                // isGetStatusTask tells LogInTask to resume this polling after a re-login instead
                // of taking the write lock.
                return sendData(params[0]);
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String[] result) {
            editTextLog.setText(logString);

            if (result != null) {
                if (result[0] != null && !result[0].equals("")) {
                    Log.e(TAG, "GetStatus Status Code --> " + result[0]);
                    Log.e(TAG, "GetStatus  --> " + result[1]);
                    logString += "\nGetStatus --> " + result[1];
                    editTextLog.setText(logString);
                    //Check if OK
                    if (result[0].equals("CODE_OK") || result[0].equals("OK")) {
                        //Set the profusion IP address
                        //Deserialize JSON
                        Gson gson = new GsonBuilder().create();
                        ResponseInit response = gson.fromJson(result[1], ResponseInit.class);
                        // An address of "" or "Unavailable" means the device has no ra0 address
                        // yet. Once it has one, polling stops, the address is saved under
                        // "profusionIPConnected", and GetConfigTask is started against
                        // profusionIP.
                        profusionIPConnected = response.getData().getRa0().getIp().getAddress();
                        //Check if we have the ip connected
                        if ((!profusionIPConnected.equals("") )&& (!profusionIPConnected.equals("Unavailable"))) {

                            //No need to repoll the get status task since we now have the actual IP
                            isGetStatusTask = false;
                            //Save IPcollected to shared pref
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putString("profusionIPConnected", profusionIPConnected);
                            editor.commit();

                            //Reset counter
                            getStatusCounter = 0;
                            //Now Query the config
                            getConfigTask = new GetConfigTask();
                            getConfigTask.execute(profusionIP);
                        }else{
                            //This will cover getting result but having no ip yet, so we recall again
                            if(getStatusCounter<15){

                                // Retries after 300 ms while fewer than 15 requests have gone out.
                                // The counter rises before each request, so the 15th reply without
                                // an address ends polling and asks the user to check the password.
                                Handler handlerCheckIP = new Handler();
                                handlerCheckIP.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.e(TAG, "Rechecking GetStatusTask at 300 ms");
                                        logString += "\nGetStatus --> Rechecking GetStatusTask at 300 ms";
                                        editTextLog.setText(logString);
                                        getStatusTask = new GetStatusTask();
                                        getStatusTask.execute(profusionIP);
                                    }
                                }, 300);
                            }else{
                                //Clear the wifi edit text entry
                                editTextPassword.setText("");
                                //Stop polling and reset the counter
                                isGetStatusTask=false;
                                progressBarSearching.setVisibility(View.GONE);
                                textConnecting.setText("Please confirm password is correct");
                                getStatusCounter=0;
                                Log.e(TAG, "After 15 tries the device was not able to get an IP...wrong password?");
                            }
                        }
                    } else if (result[0].equals("CODE_SESSION_INVALID") || result[0].equals("CODE_NOT_LOCKED")
                            || result[0].equals("SESSION_INVALID") || result[0].equals("NOT_LOCKED")) {
                        //Relog in asynctask
                        logInTask = new LogInTask();
                        // Re-login for an invalid session or a missing lock. isGetStatusTask is
                        // still true, so the login reply restarts GetStatusTask instead of the
                        // write lock.
                        logInTask.execute(profusionIP);

                    } else {
                        // Any other code polls again at once, without the 300 ms delay. The
                        // counter still rises but is checked only on the no-address paths.
                        getStatusTask = new GetStatusTask();
                        getStatusTask.execute(profusionIP);
                        Log.e(TAG, "GetStatus  --> " + result[1]);
                    }
                } else {
                    //No status code yet, add a small delay and call the get status again

                    if(getStatusCounter<15){

                        // A reply without a status code gets the same 300 ms retry and the same
                        // limit of 15 as a reply without an address.
                        Handler handlerCheckIP = new Handler();
                        handlerCheckIP.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log.e(TAG, "Rechecking GetStatusTask at 300 ms");
                                logString += "\nGetStatus --> Rechecking GetStatusTask at 300 ms";
                                editTextLog.setText(logString);
                                getStatusTask = new GetStatusTask();
                                getStatusTask.execute(profusionIP);
                            }
                        }, 300);
                    }else{
                        //Clear the wifi edit text entry
                        editTextPassword.setText("");
                        //Stop polling and reset the counter
                        isGetStatusTask=false;
                        progressBarSearching.setVisibility(View.GONE);
                        textConnecting.setText("Please confirm password is correct");
                        getStatusCounter=0;
                        Log.e(TAG, "After 15 tries the device was not able to get an IP...wrong password?");
                    }
                }

            } else {

                // A null result, from any exception in sendData, polls again at once.
                getStatusTask = new GetStatusTask();
                getStatusTask.execute(profusionIP);
            }


        }
        private String[] sendData(String ip) throws IOException {


            String[] statusData = new String[2];
            try {

                String url = "https://" + ip + "/api/v1/config/network/getStatus";
                HttpClient client = CustomHttpClient.getNewHttpClient();
                HttpPost myConnection = new HttpPost(url);
                String sessionId = sharedPref.getString("session_id", "");

                // Create a local instance of cookie store
                CookieStore cookieStore = new BasicCookieStore();

                // Create a local instance of cookie
                BasicClientCookie cookie = new BasicClientCookie("sessionId", sessionId);
                cookie.setDomain(ip);
                cookie.setPath("/");
                // Populate cookies if needed
                cookieStore.addCookie(cookie);

                // Create local HTTP context
                HttpContext localContext = new BasicHttpContext();
                // Bind custom cookie store to the local context
                localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);


                // The form list is empty, so concat_str stays "" and no CRC line is added. The
                // body that UrlEncodedFormEntity sends is empty too, which matches the signed
                // text.
                List<NameValuePair> s = new ArrayList<NameValuePair>();

                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmssZ");
                String timeStamp = dateFormat.format(new Date());

                String requestString;
                String concat_str = "";
                int index = 0;

                requestString = "POST" + "\n" + ip + "\n" + "/api/v1/config/network/getStatus" + "\n" + timeStamp;
                for (NameValuePair pair : s) {
                    index++;
                    concat_str += pair.toString();
                    if (index < s.size()) {
                        concat_str += "&";
                    }
                }

                if (!concat_str.equals("")) {
                    CRC32 crc32 = new CRC32();
                    crc32.update(concat_str.getBytes());
                    requestString += "\n" + crc32.getValue();
                }

                String stringToSign = requestString + "\n" + sessionId;
                String hmacKey = "YOUR_HMAC_KEY_BASE64";
                String token = Setup.encode(hmacKey,stringToSign).replace("\n","");
                myConnection.setEntity(new UrlEncodedFormEntity(s));

                myConnection.setHeader("Accept", "application/json");
                myConnection.addHeader("X-AUTH-Date",timeStamp);
                myConnection.addHeader("Authorization", "HMAC-SHA256 token="+ token);
                HttpResponse response = client.execute(myConnection,localContext);

                String data = EntityUtils.toString(response.getEntity());

                Gson gsonResponse = new GsonBuilder().create();

                ResponseInit responseInit = gsonResponse.fromJson(data, ResponseInit.class);
                statusData[0] = responseInit.getStatus().getCode();
                statusData[1] = data;
                return statusData;


            } catch (final UnknownHostException e) {
                Log.e("GetStatus_HTTP_tag", "error in UnkownHostException... " + e.toString());
                logString += "\nGetStatus_HTTP_tag --> error in UnkownHostException... " + e.toString();
            } catch (final IOException e) {
                Log.e("GetStatus_HTTP_tag", "error in IO... " + e.toString());
                logString += "\nGetStatus_HTTP_tag --> error in IO... " + e.toString();
            } catch (final Exception e) {
                Log.e("GetStatus_HTTP_tag", "error in http connection " + e.toString());
                logString += "\nGetStatus_HTTP_tag --> error in http connection... " + e.toString();
            }

            return null;
        }
    }

    //Async task to save wifi and connect to profusion wifi
    private class SaveWifiTask extends AsyncTask<String, Void, String[]> {

        @Override
        protected void onPreExecute() {
            // Cleared at every save, so only a session or lock refusal of this save routes the
            // next WriteLockTask back into saveWifiSettings.
            isSessionInvalidNotLocked=false;
            textConnecting.setText("Saving Wi-Fi Settings...");
            Log.e(TAG, "DEBUG SaveWifiTask 1 --> ");
        }

        @Override
        protected String[] doInBackground(String... params) {

            try {
                // Parameters 0 to 10 are passed in the order saveWifiSettings and the disable save
                // supply them.
                return sendData(params[0], params[1], params[2], params[3], params[4], params[5], params[6], params[7], params[8], params[9], params[10]);
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String[] result) {
            editTextLog.setText(logString);

            if (result != null) {
                if (result[0] != null && !result[0].equals("")) {
                    Log.e(TAG, "Wifi Save Status Code --> " + result[0]);
                    Log.e(TAG, "Wifi Save  --> " + result[1]);
                    logString += "\nWifi Save --> " + result[1];
                    editTextLog.setText(logString);
                    //Check if OK
                    if (result[0].equals("CODE_OK") || result[0].equals("OK")) {
                        Log.e(TAG, "DEBUG SaveWifiTask 2 --> ");
                        //Log in again if the scans came up empty too often, otherwise poll the status
                        if (scanNoNetworksCounter == scanNoNetworksMaxSize) {
                            scanNoNetworksCounter = 0;

                            logInTask = new LogInTask();
                            logInTask.execute(profusionIP);

                            Log.e(TAG, "DEBUG SaveWifiTask 3 --> ");
                        } else {
                            Log.e(TAG, "DEBUG SaveWifiTask 4 --> ");
                            // For a normal save the first getStatus request goes out 500 ms later.
                            // GetStatusTask then keeps its own polling going.
                            final Handler handlerCheckIP = new Handler();
                                handlerCheckIP.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.e(TAG, "Checking GetStatusTask at 500 ms");
                                        logString += "\nWifi Save --> Checking GetStatusTask at 500 ms";
                                        editTextLog.setText(logString);
                                        getStatusTask = new GetStatusTask();
                                        getStatusTask.execute(profusionIP);
                                    }
                                }, 500);

                        }

                    } else if ((result[0].equals("CODE_SESSION_INVALID")) || (result[0].equals("CODE_NOT_LOCKED"))
                            || (result[0].equals("SESSION_INVALID")) || (result[0].equals("NOT_LOCKED"))) {
                        Log.e(TAG, "Wifi Save  --> SESSION_INVALID OR NOT_LOCKED");
                        Log.e(TAG, "Wifi Save  --> Retrying from Login task again");
                        logString += "\nWifi Save  --> SESSION_INVALID OR NOT_LOCKED";
                        logString += "\nWifi Save  --> Retrying from Login task again";
                        // Makes the WriteLockTask that follows the re-login call saveWifiSettings,
                        // so the form is submitted again once the session and lock are renewed.
                        isSessionInvalidNotLocked=true;
                        editTextLog.setText(logString);
                        logInTask = new LogInTask();
                        logInTask.execute(profusionIP);
                        Log.e(TAG, "DEBUG SaveWifiTask 5 --> ");
                    } else {
                        logString += "\nWifi Save --> No Status matches";
                        editTextLog.setText(logString);
                        //Push the save retry task
                        saveWifiSettings();
                        Log.e(TAG, "DEBUG SaveWifiTask 6 --> ");
                    }
                } else {
                    logString += "\nWifi Save --> Result is either null or empty";
                    editTextLog.setText(logString);
                    //Push the save retry task
                    saveWifiSettings();
                }

            } else {
                //Push the save retry task
                saveWifiSettings();

            }


        }
        private String[] sendData(String ip, String wifiStatus, String essid, String wifiSecurity, String wifiPass,String dhcp,String staticIp,String staticMask,String staticGateway,String staticPriDNS,String staticSecDNS) throws IOException {

            String[] statusData = new String[2];
            try {

                String url = "https://" + ip + "/api/v1/config/network/save";
                HttpClient client = CustomHttpClient.getNewHttpClient();
                HttpPost myConnection = new HttpPost(url);
                String sessionId = sharedPref.getString("session_id", "");
                // Create a local instance of cookie store
                CookieStore cookieStore = new BasicCookieStore();

                // Create a local instance of cookie
                BasicClientCookie cookie = new BasicClientCookie("sessionId", sessionId);
                cookie.setDomain(ip);
                cookie.setPath("/");
                // Populate cookies if needed
                cookieStore.addCookie(cookie);

                // Create local HTTP context
                HttpContext localContext = new BasicHttpContext();
                // Bind custom cookie store to the local context
                localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
                // The order of the pairs fixes the order in concat_str and therefore its CRC. Each
                // value is URL-encoded before it is stored, so the body is plain ASCII, such as
                // "webUiBroadcast=true&webUiSessionTimeout=1440&ra0Enabled=true&...".
                List<NameValuePair> s = new ArrayList<NameValuePair>();
                s.add(new BasicNameValuePair("webUiBroadcast", "true"));
                s.add(new BasicNameValuePair("webUiSessionTimeout", "1440"));
                s.add(new BasicNameValuePair("ra0Enabled", URLEncoder.encode(wifiStatus, "UTF-8")));
                s.add(new BasicNameValuePair("ra0IpType", URLEncoder.encode(dhcp, "UTF-8")));
                s.add(new BasicNameValuePair("ra0WirelessEssid", URLEncoder.encode(essid, "UTF-8")));
                s.add(new BasicNameValuePair("ra0WirelessSecurity", URLEncoder.encode(wifiSecurity, "UTF-8")));
                s.add(new BasicNameValuePair("ra0WirelessPassword", URLEncoder.encode(wifiPass, "UTF-8")));

                // Only "dhcp", in any case, skips the static fields. The disable save passes "" as
                // the type, so its body also carries the five static fields, all empty.
                if(!dhcp.toLowerCase().equals("dhcp")){
                    s.add(new BasicNameValuePair("ra0IpAddress", URLEncoder.encode(staticIp, "UTF-8")));
                    s.add(new BasicNameValuePair("ra0IpNetMask", URLEncoder.encode(staticMask, "UTF-8")));
                    s.add(new BasicNameValuePair("ra0IpGateway", URLEncoder.encode(staticGateway, "UTF-8")));
                    s.add(new BasicNameValuePair("ra0IpDnsPrimary", URLEncoder.encode(staticPriDNS, "UTF-8")));
                    s.add(new BasicNameValuePair("ra0IpDnsSecondary", URLEncoder.encode(staticSecDNS, "UTF-8")));

                }


                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmssZ");
                String timeStamp = dateFormat.format(new Date());


                Log.e(TAG, "Wifi Save TimeStamp  --> " + timeStamp);
                Log.e(TAG, "Wifi Save URL  --> " + ip);
                Log.e(TAG, "Wifi Save Dynamic  --> " + dhcp);
                Log.e(TAG, "Wifi Save SSID  --> " + essid);
                Log.e(TAG, "Wifi Save Security  --> " + wifiSecurity);

                String requestString;
                String concat_str = "";
                int index = 0;

                requestString = "POST" + "\n" + ip + "\n" + "/api/v1/config/network/save" + "\n" + timeStamp;
                // BasicNameValuePair.toString gives name=value, and the pairs are joined with "&"
                // with none after the last. Two pairs give "a=1&b=2".
                for (NameValuePair pair : s) {
                    index++;
                    concat_str += pair.toString();
                    if (index < s.size()) {
                        concat_str += "&";
                    }
                }
                // The encoded password is cut only from this logged copy; the body that is sent
                // and its CRC keep it.
                Log.e("Wifi_Fragment", "Wifi Save DATA_NoPass  --> " + concat_str.replace(URLEncoder.encode(wifiPass, "UTF-8"), ""));
                if (!concat_str.equals("")) {
                    CRC32 crc32 = new CRC32();
                    Log.e("Wifi_Fragment", "DATA_Bytes--->" + concat_str.getBytes());
                    crc32.update(concat_str.getBytes());
                    Log.e("Wifi_Fragment", "CRC--->" + crc32.getValue());
                    // CRC32.getValue is an unsigned 32-bit value, added in decimal as one more
                    // line of the signed text. Any change to the body, including a change in pair
                    // order, therefore changes the token.
                    requestString += "\n" + crc32.getValue();
                }

                String stringToSign = requestString + "\n" + sessionId;

                Log.e("Wifi_Fragment", "Wifi Save POSTDATA  --> " + requestString);
                String hmacKey = "YOUR_HMAC_KEY_BASE64";
                String token = Setup.encode(hmacKey,stringToSign).replace("\n","");

                // Every value was URL-encoded, so the body is ASCII and the bytes sent match the
                // bytes given to CRC32.
                myConnection.setEntity(new StringEntity(concat_str));
                myConnection.setHeader("Accept", "application/json");
                myConnection.addHeader("X-AUTH-Date",timeStamp);
                myConnection.addHeader("Authorization", "HMAC-SHA256 token="+ token);
                HttpResponse response = client.execute(myConnection,localContext);


                String data = EntityUtils.toString(response.getEntity());


                Gson gsonResponse = new GsonBuilder().create();

                ResponseInit responseInit = gsonResponse.fromJson(data, ResponseInit.class);
                statusData[0] = responseInit.getStatus().getCode();
                statusData[1] = data;
                return statusData;

            } catch (final UnknownHostException e) {
                Log.e("SaveWifi_HTTP_tag", "error in UnkownHostException... " + e.toString());
                logString += "\nSaveWifi_HTTP_tag --> error in UnkownHostException... " + e.toString();
            } catch (final IOException e) {
                Log.e("SaveWifi_HTTP_tag", "error in IO... " + e.toString());
                logString += "\nSaveWifi_HTTP_tag --> error in IO... " + e.toString();
            } catch (final Exception e) {
                Log.e("SaveWifi_HTTP_tag", "error in http connection " + e.toString());
                logString += "\nSaveWifi_HTTP_tag --> error in http connection... " + e.toString();
            }

            return null;
        }
    }

    //Async task to scan wifi networks
    private class ScanWifiTask extends AsyncTask<String, Void, String[]> {

        // The networks read in the background. onPostExecute puts them into the adapter's lists,
        // on the main thread.
        ArrayList<String> essids = new ArrayList<>(), securities = new ArrayList<>();

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String[] doInBackground(String... params) {

            try {
                return sendData(params[0]);
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String[] result) {
            editTextLog.setText(logString);

            if (result != null) {
                // The lists are replaced only when sendData returned a result, which requires its
                // networks loop to finish. The view shows the new set, possibly empty, before the
                // status code is checked.
                wifiArray.clear();
                wifiArray.addAll(essids);
                securityArray.clear();
                securityArray.addAll(securities);
                wifiListAdapter.notifyDataSetChanged();
                if (result[0] != null && !result[0].equals("")) {
                    Log.e(TAG, "Wifi Scan Status Code --> " + result[0]);
                    //Check if OK
                    if (result[0].equals("CODE_OK") || result[0].equals("OK")) {

                        //Make sure the array is greater than 0, if 0, retry from the login
                        if (wifiArray != null && wifiArray.size() > 0) {
                            wifiListAdapter.notifyDataSetChanged();
                            progressBarSearching.setVisibility(View.GONE);
                            progressBarSearching2.setVisibility(View.GONE);
                            Log.e(TAG, "DEBUG ScanWifiTask 1 --> ");
                        } else {
                            // Counts empty replies: three in a row raise it to 1, 2 and 3. Both
                            // branches below start a login. The difference shows afterwards, when
                            // WriteLockTask finds the counter at scanNoNetworksMaxSize and sends
                            // the disable save instead of another scan.
                            scanNoNetworksCounter++;
                            Log.e(TAG, "DEBUG ScanWifiTask 2 --> ");
                            if (scanNoNetworksCounter < scanNoNetworksMaxSize) {
                                Log.e(TAG, "scan networks array empty...Retry Scan from Login");
                                //Again to get the session valid id
                                logInTask = new LogInTask();
                                logInTask.execute(profusionIP);

                                Log.e(TAG, "DEBUG ScanWifiTask 2 --> ");

                            } else {
                                Log.e(TAG, "scan networks array empty after " + scanNoNetworksMaxSize + " tries");

                                logInTask = new LogInTask();
                                logInTask.execute(profusionIP);
                                Log.e(TAG, "DEBUG ScanWifiTask 2 --> ");
                            }

                        }



                    } else {
                        //Push again the logintask
                        Log.e(TAG, "ScanWifiTask ---> Session Code Invalid...login");
                        // Any code other than OK goes back to login, which takes the lock again
                        // and then scans.
                        logInTask = new LogInTask();
                        logInTask.execute(profusionIP);
                        Log.e(TAG, "DEBUG ScanWifiTask 4 --> ");

                    }
                } else {
                    // A reply without a status code scans again at once, as does a null result
                    // below.
                    scanWifiTask = new ScanWifiTask();
                    scanWifiTask.execute(profusionIP);
                    Log.e(TAG, "DEBUG ScanWifiTask 5 --> ");

                }

            } else {

                scanWifiTask = new ScanWifiTask();
                scanWifiTask.execute(profusionIP);
                Log.e(TAG, "DEBUG ScanWifiTask 6 --> ");
            }


        }
        private String[] sendData(String ip) throws IOException {
            String[] statusData = new String[2];
            try {


                String url = "https://" + ip + "/api/v1/config/network/scan";
                HttpClient client = CustomHttpClient.getNewHttpClient();
                HttpPost myConnection = new HttpPost(url);
                String sessionId = sharedPref.getString("session_id", "");

                // Create a local instance of cookie store
                CookieStore cookieStore = new BasicCookieStore();

                // Create a local instance of cookie
                BasicClientCookie cookie = new BasicClientCookie("sessionId", sessionId);
                cookie.setDomain(ip);
                cookie.setPath("/");
                // Populate cookies if needed
                cookieStore.addCookie(cookie);

                // Create local HTTP context
                HttpContext localContext = new BasicHttpContext();
                // Bind custom cookie store to the local context
                localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
                //Create signed header
                List<NameValuePair> s = new ArrayList<NameValuePair>();
                // The body is the single pair "device=ra0", so concat_str has no "&" and is never
                // empty, which means the CRC line is always added.
                s.add(new BasicNameValuePair("device", URLEncoder.encode("ra0", "UTF-8")));
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmssZ");
                String timeStamp = dateFormat.format(new Date());

                String requestString;
                String concat_str = "";
                int index = 0;

                requestString = "POST" + "\n" + ip + "\n" + "/api/v1/config/network/scan" + "\n" + timeStamp;
                for (NameValuePair pair : s) {
                    index++;
                    concat_str += pair.toString();
                    if (index < s.size()) {
                        concat_str += "&";
                    }
                }

                if (!concat_str.equals("")) {
                    CRC32 crc32 = new CRC32();
                    crc32.update(concat_str.getBytes());
                    requestString += "\n" + crc32.getValue();
                }

                String stringToSign = requestString + "\n" + sessionId;
                String hmacKey = "YOUR_HMAC_KEY_BASE64";
                String token = Setup.encode(hmacKey,stringToSign).replace("\n","");

                myConnection.setEntity(new StringEntity(concat_str));
                myConnection.setHeader("Accept", "application/json");
                myConnection.addHeader("X-AUTH-Date",timeStamp);
                myConnection.addHeader("Authorization", "HMAC-SHA256 token="+ token);
                HttpResponse response = client.execute(myConnection,localContext);

                String data = EntityUtils.toString(response.getEntity());
                Gson gsonResponse = new GsonBuilder().create();

                ResponseInit responseInit = gsonResponse.fromJson(data, ResponseInit.class);
                statusData[0] = responseInit.getStatus().getCode();
                statusData[1] = data;

                // A reply without a networks array throws inside the try, so the task returns null
                // and scans again, and the lists shown stay as they were.
                for (int i = 0; i < responseInit.getData().getNetworks().length; i++) {
                    Log.e(TAG, responseInit.getData().getNetworks()[i].essid);
                    Log.e(TAG, responseInit.getData().getNetworks()[i].security);
                    // Each network adds one entry to each list, which keeps the two lists
                    // parallel.
                    essids.add(responseInit.getData().getNetworks()[i].essid);
                    securities.add(responseInit.getData().getNetworks()[i].security);
                }

                return statusData;

            } catch (final UnknownHostException e) {
                Log.e("WifiScan_HTTP_tag", "error in UnkownHostException... " + e.toString());
                logString += "\nWifiScan_HTTP_tag --> error in UnkownHostException... " + e.toString();
            } catch (final IOException e) {
                Log.e("WifiScan_HTTP_tag", "error in IO... " + e.toString());
                logString += "\nWifiScan_HTTP_tag --> error in IO... " + e.toString();
            } catch (final Exception e) {
                Log.e("WifiScan_HTTP_tag", "error in http connection " + e.toString());
                logString += "\nWifiScan_HTTP_tag --> error in http connection... " + e.toString();
            }
            return null;


        }
    }

    //Async task to get the write lock for editing the network config
    private class WriteLockTask extends AsyncTask<String, Void, String[]> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String[] doInBackground(String... params) {

            try {
                return sendData(params[0]);
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String[] result) {
            editTextLog.setText(logString);

            if (result != null) {
                if (result[0] != null && !result[0].equals("")) {
                    Log.e(TAG, "Edit Status Code --> " + result[0]);
                    Log.e(TAG, "Edit  --> " + result[1]);
                    logString += "\nEdit --> " + result[1];
                    editTextLog.setText(logString);
                    //Check if OK
                    if (result[0].equals("CODE_OK") || result[0].equals("OK")) {
                        //Edit successful, now push scanWifiTask asynctask
                        if(isSessionInvalidNotLocked){
                            saveWifiSettings();
                            Log.e(TAG, "DEBUG saveWifiSettings --> ");

                        }else {
                            //Only scan if the counter has not hit the max size
                            if (scanNoNetworksCounter == scanNoNetworksMaxSize) {
                                // The disable save sends ra0Enabled "false" and an empty string
                                // for every other field. SaveWifiTask resets the counter when this
                                // save succeeds.
                                saveWifiTask = new SaveWifiTask();
                                saveWifiTask.execute(profusionIP,"false", "","", "","", "", "", "", "", "");
                                Log.e(TAG, "DEBUG saveWifiTask execute --> ");
                            } else {
                                scanWifiTask = new ScanWifiTask();
                                scanWifiTask.execute(profusionIP);
                                Log.e(TAG, "DEBUG scanWifiTask execute --> ");
                            }

                        }
                    } else if ((result[0].equals("CODE_SESSION_INVALID")) || (result[0].equals("SESSION_INVALID"))) {
                        //Re-login again, if the session is invalid
                        //Call sign in again
                        logInTask = new LogInTask();
                        // Only the two session-invalid codes lead back to login. Any other non-OK
                        // code, or a reply without a code, starts no further task from here.
                        logInTask.execute(profusionIP);

                    }
                }
            }
            else {
                //Push the edit retry task
                writeLockTask = new WriteLockTask();
                // A null result asks for the lock again at once.
                writeLockTask.execute(profusionIP);
            }


        }

        private String[] sendData(String ip) throws IOException {

            String[] statusData = new String[2];
            try {

                String url = "https://" + ip + "/api/v1/config/network/edit";
                HttpClient client = CustomHttpClient.getNewHttpClient();
                HttpPost myConnection = new HttpPost(url);
                String sessionId = sharedPref.getString("session_id", "");

                // Create a local instance of cookie store
                CookieStore cookieStore = new BasicCookieStore();

                // Create a local instance of cookie
                BasicClientCookie cookie = new BasicClientCookie("sessionId", sessionId);
                cookie.setDomain(ip);
                cookie.setPath("/");
                // Populate cookies if needed
                cookieStore.addCookie(cookie);

                // Create local HTTP context
                HttpContext localContext = new BasicHttpContext();
                // Bind custom cookie store to the local context
                localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
                //Create signed header
                List<NameValuePair> s = new ArrayList<NameValuePair>();

                // "force=true" is the only pair, so the body is never empty and the CRC is added
                // without the emptiness check used in the other tasks.
                s.add(new BasicNameValuePair("force", URLEncoder.encode("true", "UTF-8")));

                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmssZ");
                String timeStamp = dateFormat.format(new Date());


                String requestString;
                String concat_str = "";
                int index = 0;

                requestString = "POST" + "\n" + ip + "\n" + "/api/v1/config/network/edit" + "\n" + timeStamp;
                for (NameValuePair pair : s) {
                    index++;
                    concat_str += pair.toString();
                    if (index < s.size()) {
                        concat_str += "&";
                    }
                }

                CRC32 crc32 = new CRC32();
                crc32.update(concat_str.getBytes());
                requestString += "\n" + crc32.getValue();

                String stringToSign = requestString + "\n" + sessionId;
                String hmacKey = "YOUR_HMAC_KEY_BASE64";
                String token = Setup.encode(hmacKey,stringToSign).replace("\n","");


                myConnection.setEntity(new StringEntity(concat_str));

                myConnection.setHeader("Accept", "application/json");
                myConnection.addHeader("X-AUTH-Date",timeStamp);
                myConnection.addHeader("Authorization", "HMAC-SHA256 token="+ token);
                HttpResponse response = client.execute(myConnection,localContext);

                String data = EntityUtils.toString(response.getEntity());
                Gson gsonResponse = new GsonBuilder().create();

                ResponseInit responseInit = gsonResponse.fromJson(data, ResponseInit.class);
                statusData[0] = responseInit.getStatus().getCode();
                statusData[1] = data;
                return statusData;


            } catch (final UnknownHostException e) {
                Log.e("WriteLock_HTTP_tag", "error in UnkownHostException... " + e.toString());
                logString += "\nWriteLock_HTTP_tag --> error in UnkownHostException... " + e.toString();
            } catch (final IOException e) {
                Log.e("WriteLock_HTTP_tag", "error in IO... " + e.toString());
                logString += "\nWriteLock_HTTP_tag --> error in IO... " + e.toString();
            } catch (final Exception e) {
                Log.e("WriteLock_HTTP_tag", "error in http connection " + e.toString());
                logString += "\nWriteLock_HTTP_tag --> error in http connection... " + e.toString();
            }

            return null;
        }
    }

    //Async task for logging in
    private class LogInTask extends AsyncTask<String, Void, String[]> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String[] doInBackground(String... params) {

            try {
                return sendData(params[0]);
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String[] result) {
            editTextLog.setText(logString);

            if (result != null) {
                if (result[0] != null && !result[0].equals("")) {
                    Log.e(TAG, "Sign In Status Code --> " + result[0]);
                    Log.e(TAG, "Sign In  --> " + result[1]);
                    logString += "\nSign In --> " + result[1];
                    editTextLog.setText(logString);
                    //Check if OK
                    if (result[0].equals("CODE_OK") || result[0].equals("OK")) {
                        //Log in finished, now push writeLockTask asynctask
                        if (!isGetStatusTask) {
                            writeLockTask = new WriteLockTask();
                            writeLockTask.execute(profusionIP);
                        } else {

                            getStatusTask = new GetStatusTask();
                            getStatusTask.execute(profusionIP);

                        }

                    } else {
                        //push the login retry task
                        logInTask = new LogInTask();
                        // A reply with a code other than OK logs in again at once, with no delay
                        // and no limit.
                        logInTask.execute(profusionIP);
                    }

                }

            } else {
                //push the login retry task
                Log.e(TAG, "Retrying Login Task");
                // A null result, from any exception in sendData, retries the login at once.
                logInTask = new LogInTask();
                logInTask.execute(profusionIP);
            }


        }
        private String[] sendData(String ip) throws IOException {
            //Pass in status and data as String array
            String[] statusData = new String[2];
            try {

                String url = "https://" + ip + "/login";
                HttpClient client = CustomHttpClient.getNewHttpClient();
                HttpPost myConnection = new HttpPost(url);
                // A fresh cookie store collects only the cookies set by this login reply.
                BasicCookieStore cookieStore = new BasicCookieStore();

                HttpContext localContext = new BasicHttpContext();
                // Bind custom cookie store to the local context
                localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);


                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmssZ");
                String timeStamp = dateFormat.format(new Date());


                String requestString;

                // The login signature covers the method, host, path and timestamp only, with no
                // session id line, because the session id comes from this reply.
                requestString = "POST" + "\n" + ip + "\n" + "/login" + "\n" + timeStamp;
                String hmacKey = "YOUR_HMAC_KEY_BASE64";
                String token = Setup.encode(hmacKey,requestString).replace("\n","");
                List<NameValuePair> s = new ArrayList<NameValuePair>();

                myConnection.setEntity(new UrlEncodedFormEntity(s));
                myConnection.setHeader("Accept", "application/json");
                myConnection.addHeader("X-AUTH-Date",timeStamp);
                myConnection.addHeader("Authorization", "HMAC-SHA256 token="+ token);


                HttpResponse response = client.execute(myConnection, localContext);
                //Save the session id from the returned cookie
                List<Cookie> cookies = cookieStore.getCookies();
                // The first cookie set by the login reply is taken as the session id and saved
                // under "session_id", where every later signed request reads it. If the reply sets
                // no cookie, get(0) throws, the generic catch logs it and returns null, and
                // onPostExecute logs in again.
                String sessionId = cookies.get(0).getValue();
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("session_id", sessionId);
                editor.commit();


                String data = EntityUtils.toString(response.getEntity());


                Gson gsonResponse = new GsonBuilder().create();

                ResponseInit responseInit = gsonResponse.fromJson(data, ResponseInit.class);
                statusData[0] = responseInit.getStatus().getCode();
                statusData[1] = data;
                return statusData;

            } catch (final UnknownHostException e) {
                Log.e(TAG, "LogIn_HTTP_tag --> error in UnkownHostException... " + e.toString());
                logString += "\nLogIn_HTTP_tag --> error in UnkownHostException... " + e.toString();
            } catch (final IOException e) {
                Log.e(TAG, "LogIn_HTTP_tag --> error in IO... " + e.toString());
                logString += "\nLogIn_HTTP_tag --> error in IO... " + e.toString();
            } catch (final Exception e) {
                Log.e(TAG, "LogIn_HTTP_tag --> error in http connection " + e.toString());
                logString += "\nLogIn_HTTP_tag --> error in http connection " + e.toString();
            }

            return null;
        }
    }


}
