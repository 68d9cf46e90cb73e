/*
 * Drives a device's wired (eth0) setup over its HTTPS API and then puts the phone back on an
 * ordinary Wi-Fi network. On creation LogInTask stores a session id and WriteLockTask posts an
 * edit request before the form is shown, while a Wi-Fi scan fills the network spinner. Continue
 * runs SaveWiredTask; GetStatusTask then polls until eth0 reports an address, GetConfigTask reads
 * the device type, ProfusionWifiOffTask posts a stop request, and WifiSwitchTask joins the chosen
 * network before webViewPandora or webViewNonPandora takes over. Each task's result handler starts
 * the next task, and the tasks share the session id in SharedPreferences, the device address
 * fields and the chosen network. Most requests carry the session cookie and an HMAC-SHA256 token
 * from Setup.encode over the method, host, path, timestamp, an optional CRC32 of the form body and
 * the session id.
 */
package com.jalrevex.profusionio;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Typeface;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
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
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * The host activity must be Setup, because several methods cast getActivity() to it. The arguments
 * must hold "profusionIP", the device address that every request is sent to.
 */
public class FragmentWiredSettings extends Fragment {
	TextView textConnecting,textViewSelectWifiNetwork,textView1,textViewSuccess,textViewCallSupport,textViewManual;

	/**
	 * Each running task is kept in a field so that onPause can cancel it. Retries assign a new
	 * instance to the same field, so the field refers to the latest run.
	 */
	GetStatusTask getStatusTask;
	GetConfigTask getConfigTask;
	ProfusionWifiOffTask profusionWifiOffTask;
	WifiSwitchTask wifiSwitchTask;
	LogInTask logInTask;
	SaveWiredTask saveWiredTask;
	WriteLockTask writeLockTask;

    Button btnPasswordEnter,btnManualWifi,btnStaticDynamicWifiSettings;
    ProgressBar progressBarSearching;

    /**
     * Device address read from the arguments. The poll in onResume replaces it with the phone's
     * own Wi-Fi address once one is assigned.
     */
    String profusionIP = "";
	/**
	 * eth0 address that the device reports through getStatus. It is handed on to the Pandora
	 * fragment or the web view and is not used for requests here.
	 */
	String profusionIPConnected = "";
    /**
     * SSID and capabilities string of the network chosen when Continue was pressed. WifiSwitchTask
     * reads both later, on its background thread.
     */
    String selectedSSID = "";
    String selectedSecurity = "";
    /**
     * Set when the user opens the system Wi-Fi settings, or when automatic switching gives up. The
     * next onResume then polls for a Wi-Fi address itself.
     */
    boolean isManualWifiMode = false;
    /**
     * Set by GetConfigTask when the device type is TYPE_PANDORA or PANDORA. It chooses between the
     * two exits and decides whether the temporary device name is cleared.
     */
    boolean isPandora = false;
    /**
     * Shared by the poll in onResume and the one in WifiSwitchTask.onPostExecute. Only a poll that
     * gives up resets it to 0.
     */
    int wifiSwitchRetries = 0;
    boolean isWifiSwitching = false;
    boolean isWifiDisabled = false;
    private static final String TAG = "WiredSettings_Fragment";
    private SharedPreferences sharedPref;
	/**
	 * Toggled by the static/dynamic button. True sends "STATIC" together with the five address
	 * fields; false sends "DHCP" alone.
	 */
	boolean isStatic;
    boolean isWriteLock;

    EditText editTextPassword,staticIpAddressEditText,staticNetworkMaskEditText,
            staticGatewayEditText,staticPrimaryDNSEditText, staticSecondaryDNSEditText;
    LinearLayout linearLayoutSuccess, passwordLayout, staticWiredLayout;


	/**
	 * Counts GetStatusTask runs. It is incremented in doInBackground and reset only when the
	 * 20-run limit is reached, so a successful poll leaves it at its last value.
	 */
	int getStatusCounter = 0;
	// Failed save requests in a row; see SaveWiredTask.onPostExecute.
	int saveRetries = 0;
	WifiManager wifiManager;
	/**
	 * Parallel lists filled by the scan receiver: securityArray.get(i) is the capabilities string
	 * of SSIDArray.get(i). Every reorder therefore moves both lists together.
	 */
	ArrayList<String> SSIDArray,securityArray;
	ArrayAdapter<String> SSIDSpinnerAdapter;
	Spinner spinnerWifiSelection;
	/**
	 * Registered in getWifiNetworksList and unregistered in onPause. It rebuilds the spinner on
	 * every scan-results broadcast it receives.
	 */
	BroadcastReceiver wirelessScanResultsReceiver;
	CheckBox checkBoxShowPassword;
	BroadcastReceiver wifiStateReceiver;

    @Override
    public View onCreateView(
    		LayoutInflater inflater, 
    		ViewGroup container,
            Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_wired_settings, container, false);
        // The request tasks read and write "session_id" in this preferences file.
        sharedPref = getActivity().getSharedPreferences(getString(R.string.prefLibrary), Context.MODE_PRIVATE);
        ((Setup) getActivity()).startWifi();

        // getArguments() must not be null here. The value becomes the host part of every request
        // URL.
        profusionIP = getArguments().getString("profusionIP");
        
    	Typeface moodFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Korolev-Light.otf");
    	Typeface moodFontItalic = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Korolev-LightItalic.otf");
    	Typeface moodIconFonts = Typeface.createFromAsset(getActivity().getAssets(), "fonts/FontAwesome.otf");

		linearLayoutSuccess = (LinearLayout) view.findViewById(R.id.linearLayoutSuccess);

        editTextPassword = (EditText) view.findViewById(R.id.editTextPassword);

        checkBoxShowPassword = (CheckBox) view.findViewById(R.id.checkBoxShowPassword);
        checkBoxShowPassword.setTypeface(moodFont);
        // Checked sets the password variation with no input class; unchecked sets the text class
        // combined with the password variation.
        checkBoxShowPassword.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editTextPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    editTextPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

        btnManualWifi = (Button) view.findViewById(R.id.btnManualWifi);
        // Opening the system Wi-Fi settings leaves the fragment. The flag makes the next onResume
        // poll for an address and move on once one appears.
        btnManualWifi.setOnClickListener(new View.OnClickListener() {
            @Override
        	public void onClick(View v) {
               isManualWifiMode = true;
               startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			}
        });
    	textViewManual = (TextView) view.findViewById(R.id.textViewManual);
    	textConnecting = (TextView) view.findViewById(R.id.textConnecting);
    	textView1 = (TextView) view.findViewById(R.id.textView1);
    	textViewSelectWifiNetwork = (TextView) view.findViewById(R.id.textViewSelectWifiNetwork);
    	textViewSuccess = (TextView) view.findViewById(R.id.textViewSuccess);
		textViewCallSupport = (TextView) view.findViewById(R.id.textViewCallSupport);
		
		textConnecting.setTypeface(moodFont);
		textView1.setTypeface(moodFont);
		textViewSelectWifiNetwork.setTypeface(moodFont);
		textViewSuccess.setTypeface(moodFont);
		textViewCallSupport.setTypeface(moodFont);

		textViewCallSupport.setOnClickListener(new View.OnClickListener() {
    		@Override
            public void onClick(View v) {
                ((Setup) getActivity()).callSupport();
            }
		});
    	spinnerWifiSelection = (Spinner) view.findViewById(R.id.spinnerWifiSelection);
        // The chosen network decides the password fields: one with a saved configuration is
        // joined with it, any other needs its password.
        spinnerWifiSelection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selected, int position, long id) {
                int visibility = View.VISIBLE;
                List<WifiConfiguration> netDevices = wifiManager.getConfiguredNetworks();
                if (netDevices != null) {
                    for (WifiConfiguration wifi : netDevices) {
                        // Saved SSIDs are stored in double quotes, so the quotes are stripped
                        // before comparing with the plain scan SSID. position indexes SSIDArray
                        // because the adapter is built from that list.
                        if (wifi.SSID.replace("\"", "").equals(SSIDArray.get(position)))
                            visibility = View.GONE;
                    }
                }
                editTextPassword.setVisibility(visibility);
                checkBoxShowPassword.setVisibility(visibility);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    	progressBarSearching = (ProgressBar) view.findViewById(R.id.progressBarSearching);


        staticWiredLayout = (LinearLayout) view.findViewById(R.id.staticWiredLayout);
        staticIpAddressEditText  = (EditText) view.findViewById(R.id.staticIpAddressEditText);
        staticNetworkMaskEditText  = (EditText) view.findViewById(R.id.staticNetworkMaskEditText);
        staticGatewayEditText  = (EditText) view.findViewById(R.id.staticGatewayEditText);
        staticPrimaryDNSEditText = (EditText) view.findViewById(R.id.staticPrimaryDNSEditText);
        staticSecondaryDNSEditText  = (EditText) view.findViewById(R.id.staticSecondaryDNSEditText);

        staticIpAddressEditText.setTypeface(moodFontItalic);
        staticNetworkMaskEditText.setTypeface(moodFontItalic);
        staticGatewayEditText.setTypeface(moodFontItalic);
        staticPrimaryDNSEditText.setTypeface(moodFontItalic);
        staticSecondaryDNSEditText.setTypeface(moodFontItalic);

        btnStaticDynamicWifiSettings = (Button) view.findViewById(R.id.btnStaticDynamicWifiSettings);
        btnStaticDynamicWifiSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button flips isStatic and its own label, and shows or hides the five static
                // fields.
                if(!isStatic){
                    isStatic = true;
                    btnStaticDynamicWifiSettings.setText("Switch to Dynamic IP");
                    staticWiredLayout.setVisibility(View.VISIBLE);
                }
                else{
                    // Returning to dynamic clears all five fields, so turning static on again
                    // starts from empty text.
                    isStatic = false;
                    btnStaticDynamicWifiSettings.setText("Switch to Static IP");
                    staticWiredLayout.setVisibility(View.GONE);
                    staticIpAddressEditText.setText("");
                    staticNetworkMaskEditText.setText("");
                    staticGatewayEditText.setText("");
                    staticPrimaryDNSEditText.setText("");
                    staticSecondaryDNSEditText.setText("");
                }
            }
        });

		passwordLayout = (LinearLayout) view.findViewById(R.id.passwordLayout);
        btnPasswordEnter = (Button) view.findViewById(R.id.btnPasswordEnter);
        // "Continue >" has 10 characters. Span 0–8 covers "Continue" in the light font, and span
        // 8–10 covers " >" in the icon font.
        SpannableStringBuilder enterText = new SpannableStringBuilder("Continue >");
        enterText.setSpan (new CustomTypefaceSpan("", moodFont), 0,  8, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        enterText.setSpan (new CustomTypefaceSpan("", moodIconFonts), 8,  10, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        btnPasswordEnter.setText(enterText);
        btnPasswordEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveWiredSettings();
            }
        });

        // Login and the Wi-Fi scan start together. The form in passwordLayout becomes visible only
        // after WriteLockTask gets an OK code.
        logInTask = new LogInTask();
        logInTask.execute(profusionIP);

        getWifiNetworksList();

        return view;

    }

    /**
     * Reads the form and the chosen network, then starts SaveWiredTask with seven strings in the
     * order its doInBackground expects: device address, IP type, address, mask, gateway, primary
     * DNS and secondary DNS.
     */
    private void saveWiredSettings(){

        // The scan has not listed a network to return to yet.
        if (spinnerWifiSelection.getSelectedItem() == null) {
            Toast.makeText(getActivity(), "Please wait for the Wi-Fi networks to be listed", Toast.LENGTH_SHORT).show();
            return;
        }

        // The progress bar and connecting text stay visible until a later step hides them or the
        // fragment moves on.
        progressBarSearching.setVisibility(View.VISIBLE);
        textConnecting.setVisibility(View.VISIBLE);

        String ipType = isStatic?"STATIC":"DHCP";
        // The static fields are read even in DHCP mode. sendData leaves them out of the request
        // when the type is DHCP.
        String ipAddress = staticIpAddressEditText.getText().toString();
        String netMask = staticNetworkMaskEditText.getText().toString();
        String gateway = staticGatewayEditText.getText().toString();
        String dnsPrimary = staticPrimaryDNSEditText.getText().toString();
        String dnsSecondary = staticSecondaryDNSEditText.getText().toString();

        // Stored in fields because WifiSwitchTask uses the network name and security much later,
        // after the device steps have finished.
        selectedSSID = spinnerWifiSelection.getSelectedItem().toString();
        // indexOf returns the first match, so when an SSID appears several times in the scan, the
        // security string of its first entry is used.
        int selectedSSIDPos = SSIDArray.indexOf(selectedSSID);
        selectedSecurity = securityArray.get(selectedSSIDPos);

        saveWiredTask = new SaveWiredTask();
        saveWiredTask.execute(profusionIP,ipType,ipAddress,netMask,gateway,
								dnsPrimary,dnsSecondary);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }
    
    @Override
    public void onResume() {
        ((Setup) getActivity()).setFragmentPosition(3);
    	super.onResume();

        if(isManualWifiMode){
            // A Handler made here uses the main thread's looper, so the posted runnable can update
            // views directly.
            final Handler handlerCheckIP = new Handler();
            handlerCheckIP.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The first check runs 1000 ms after resuming, then every 600 ms while the
                    // counter is at most 20. Giving up resets it, so the next return polls afresh.
                    wifiSwitchRetries++;
                    if(getActivity()!=null){
                        WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        String ipAddress = intToIP(wifiInfo.getIpAddress());

                        if(!ipAddress.equals("0.0.0.0")){
                            // profusionIP now holds the phone's own address. The exit methods pass
                            // on profusionIPConnected, the address reported earlier by getStatus.
                            profusionIP = ipAddress;
                            if(isPandora)
                                webViewPandora();
                            else
                                webViewNonPandora();
                        }
                        else{
                            if(wifiSwitchRetries <= 20){
                                handlerCheckIP.postDelayed(this, 600);
                            }
                            else{
                                // After giving up, the manual controls are shown again and the
                                // flag stays set, so the next return from the settings screen
                                // starts a fresh poll.
                                wifiSwitchRetries = 0;
                                textViewManual.setVisibility(View.VISIBLE);
                                btnManualWifi.setVisibility(View.VISIBLE);
                                isManualWifiMode = true;
                            }
                        }
                    }
                }
            }, 1000);
        }
    }

	@Override
	public void onPause() {

        // cancel(true) interrupts doInBackground, and AsyncTask calls onCancelled instead of
        // onPostExecute. A cancelled task therefore starts none of the follow-up tasks chained
        // from its result.
        if (logInTask != null) {
            logInTask.cancel(true);
        }
        if (writeLockTask != null) {
            writeLockTask.cancel(true);
        }
        if (saveWiredTask != null) {
        	saveWiredTask.cancel(true);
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
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not currently
        // registered. That exception is caught and printed so onPause can still finish.
        try {
            getActivity().unregisterReceiver(wirelessScanResultsReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        try {
            getActivity().unregisterReceiver(wifiStateReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
		super.onPause();

	}

    /**
     * Results arrive asynchronously: this only sets up the receiver and asks for a scan.
     */
    private void getWifiNetworksList() {
        wirelessScanResultsReceiver = new BroadcastReceiver() {
            @SuppressLint("UseValueOf")
            @Override
            public void onReceive(Context c, Intent intent) {
                List<WifiConfiguration> netDevices = wifiManager.getConfiguredNetworks();
                List<ScanResult> scanResults = wifiManager.getScanResults();
                ArrayList<String> SSID = new ArrayList<String>();
                ArrayList<String> security = new ArrayList<String>();
                boolean savedNetworkFound = false;

                for (int i = 0; i < scanResults.size(); i++) {
                    // Entries with an empty SSID, and any SSID containing "profusion" in any
                    // letter case, are left out of the list.
                    if(!scanResults.get(i).SSID.equals("") && !scanResults.get(i).SSID.toLowerCase().contains("profusion")){
                        SSID.add(scanResults.get(i).SSID);
                        security.add(scanResults.get(i).capabilities);
                    }

                    // After each scan result, the current last entry is compared with every saved
                    // configuration, and a match moves it and its security string to index 0. For
                    // example, [Home, Cafe] with Cafe saved becomes [Cafe, Home], so the saved
                    // network is at the spinner's first position.
                    if(netDevices != null){
                        for (WifiConfiguration wifi : netDevices) {
                            String currentSSID = wifi.SSID.replace("\"", "");
                            if(SSID.size() > 0){
                                if(SSID.get(SSID.size() - 1).replace("\"", "").equals(currentSSID)){
                                    Log.e(TAG, "Wifi Spinner --> Moving network to the top of the list as it has been used before");
                                    SSID.add(0, SSID.remove(SSID.size() - 1));
                                    security.add(0, security.remove(security.size() - 1));
                                    savedNetworkFound = true;
                                }
                            }
                        }
                    }
                }

                SSIDArray = SSID;
                securityArray = security;
                // Because the receiver stays registered until onPause, every later scan broadcast
                // replaces the adapter with a freshly built list.
                SSIDSpinnerAdapter = new CustomSpinnerAdapter(getActivity(), R.layout.spinner_item, SSIDArray);
                spinnerWifiSelection.setAdapter(SSIDSpinnerAdapter);

                // The password fields are shown when no scanned network matched a saved
                // configuration; the spinner's listener then follows the network chosen.
                if(!savedNetworkFound){
                    editTextPassword.setVisibility(View.VISIBLE);
                    checkBoxShowPassword.setVisibility(View.VISIBLE);
                }

            }
        };

        wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // If Wi-Fi is off, the progress bar is hidden and Wi-Fi is switched on before the scan is
        // requested.
        if (!wifiManager.isWifiEnabled()){
            progressBarSearching.setVisibility(View.GONE);
            wifiManager.setWifiEnabled(true);
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        getActivity().registerReceiver(wirelessScanResultsReceiver, intentFilter);
        // Until the first broadcast arrives, SSIDArray is null and the spinner has no adapter.
        // This is why saveWiredSettings checks for a selection first.
        wifiManager.startScan();
    }

    public String intToIP(int ip){
        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN))
            ip = Integer.reverseBytes(ip);

        byte[] ipByte = BigInteger.valueOf(ip).toByteArray();
        String ipAddress ="";
        try {
            InetAddress myaddr = InetAddress.getByAddress(ipByte);
            ipAddress = myaddr.getHostAddress();
        } catch (UnknownHostException e) {
            Log.e("INTToIP", "Unable to get host address.");
            ipAddress = "0.0.0.0";
        }

        return ipAddress;
    }

    /**
     * Passes the connected eth0 address to FragmentPandora and replaces this fragment in
     * R.id.container under the tag "setup_pandora". If a view has focus, the keyboard is hidden
     * first.
     */
    private void webViewPandora() {

    	((Setup) getActivity()).startPandora();
			FragmentPandora fragmentPandora = (FragmentPandora) Fragment.instantiate(getActivity(), FragmentPandora.class.getName());
            Bundle fragArgs = new Bundle();
            fragArgs.putString("profusionIPConnected", profusionIPConnected);
            fragmentPandora.setArguments(fragArgs);

            View view = getActivity().getCurrentFocus();
            if (view != null) {
                view.clearFocus();
                InputMethodManager imm = (InputMethodManager)getActivity(). getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
			getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, fragmentPandora, "setup_pandora").commit();


    }

    /**
     * Starts PandoraWebViewActivity with profusionIPConnected under the "profusionIP" key, then
     * finishes the host activity so it is removed from the back stack.
     */
    private void webViewNonPandora() {

		Intent intent = new Intent(getActivity(), PandoraWebViewActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("profusionIP", profusionIPConnected);
		intent.putExtras(bundle);

        View view = getActivity().getCurrentFocus();
        if (view != null) {
            view.clearFocus();
            InputMethodManager imm = (InputMethodManager)getActivity(). getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
		startActivity(intent);
		getActivity().finish();

    }

    /**
     * Disconnects from the current Wi-Fi network, disables it and removes its saved configuration,
     * then lets WifiSwitchTask join selectedSSID.
     */
    private void loadWifiConfigurations(boolean isSwitch){

    	isWifiSwitching = true;

    	WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		WifiInfo oldNetwork = wifiManager.getConnectionInfo();
        wifiManager.disconnect();
        wifiManager.disableNetwork(oldNetwork.getNetworkId());
        wifiManager.removeNetwork(oldNetwork.getNetworkId());
    		
        wifiSwitchTask = new WifiSwitchTask();
        wifiSwitchTask.execute();

    }
    
	/**
	 * Runs the join request off the main thread. A "true" result starts polling the phone's Wi-Fi
	 * address until it is connected or the poll gives up.
	 */
	private class WifiSwitchTask extends AsyncTask<String, Void, String> {
		 
	    @Override
	    protected void onPreExecute() {
	    }
	 
	    @Override
	    protected String doInBackground(String... params) {
	 
	        try {
	            return sendData();
	        } catch (IOException ex) {
	            return null;
	        }
	    }
	 
	    @Override
	    protected void onPostExecute(String result) {
	 
	        // The first check runs 2500 ms after the join request, then every 600 ms.
	        // wifiSwitchRetries rises before each check, so a counter starting at 0 allows at most
	        // 21 checks before the give-up branch.
	        if(result.equals("true")){
	        	final Handler handlerCheckIP = new Handler();
	             handlerCheckIP.postDelayed(new Runnable() {
	                  @Override
	                  public void run() {
	                	  wifiSwitchRetries++;
		                	if(getActivity()!=null){
                                Log.e(TAG,"Wifi Switching Timer " + "600ms");
                                WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		                		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		                		String ipAddress = intToIP(wifiInfo.getIpAddress());
		                		// Any assigned address counts as connected, and the flow leaves
		                		// through the exit chosen by isPandora.
		                		if(!ipAddress.equals("0.0.0.0")){
		                			Log.e(TAG,"Wifi Switched with IP--> " + ipAddress);
		                            if(isPandora)
		                                webViewPandora();
		                            else
		                            	webViewNonPandora();
		                		}else{
		                			if(wifiSwitchRetries<=20){
		                				handlerCheckIP.postDelayed(this, 600);
		                			}
		                			else{
		                				// Giving up resets the counter, unregisters the state
		                				// receiver and shows the manual controls. isManualWifiMode
		                				// makes onResume poll again after the user returns from
		                				// the system settings.
		                				wifiSwitchRetries = 0;
		                				Log.e(TAG,"Wifi Switching failed after 20 tries");
		                                Toast.makeText(getActivity(), "Unable to switch Wi-Fi automatically, please reconnect manually and return to app" , Toast.LENGTH_LONG).show();
                                        try {
                                             getActivity().unregisterReceiver(wifiStateReceiver);
                                         } catch (IllegalArgumentException e) {
                                             e.printStackTrace();
                                         }
                                        progressBarSearching.setVisibility(View.GONE);
                                        btnManualWifi.setVisibility(View.VISIBLE);
                                        textViewManual.setVisibility(View.VISIBLE);
                                        isManualWifiMode = true;
		                			}
		                		}
	                        }
	                  }
	             }, 2500);

		}
	 
	    }
	 
	    /**
	     * Saved configurations are checked first, and a match on SSID with quotes removed is
	     * enabled. If none matches, a new configuration is built from selectedSecurity and the
	     * typed password.
	     */
	    private String sendData() throws IOException {
	    	String results = "false";
	    	boolean isNetworkSaved = false;
	    	int netId = WifiConfiguration.INVALID_NETWORK_ID;
	        WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	        List<WifiConfiguration> netDevices = wifiManager.getConfiguredNetworks();
	        String newSSID = selectedSSID.replace("\"", "");
	       
	        if(netDevices != null){
		        for (WifiConfiguration wifi : netDevices) {

		        // A saved entry whose networkId is INVALID_NETWORK_ID is added again so that
		        // enableNetwork receives a usable id.
		        int netConfigId = wifi.networkId;

                if(netConfigId == WifiConfiguration.INVALID_NETWORK_ID)
                    netConfigId = wifiManager.addNetwork(wifi);


                String currentSSID = wifi.SSID.replace("\"", "");
		        	// Every matching entry is enabled, not only the first. With several matches,
		        	// the last enableNetwork call is the latest one issued.
		        	if(newSSID.equals(currentSSID)){
		            	Log.e(TAG,"Wifi Switching --> Using Saved Wifi config");

                        results = "true";
                        isNetworkSaved = true;
                        wifiManager.disconnect();
                        wifiManager.enableNetwork(netConfigId, true);
		        	}
		        }

	        }
	       	
	       	if(!isNetworkSaved){

                String capabilities = selectedSecurity;
		       	String newPassword = editTextPassword.getText().toString();
		       	Log.e(TAG,"Wifi Switching --> Using New Wifi config");
		        WifiConfiguration conf = new WifiConfiguration();
		        // WifiConfiguration takes a text SSID and passphrase wrapped in double quotes, so
		        // both are quoted here.
		        conf.SSID = "\"" + newSSID + "\"";

                // Any capabilities text containing "wpa", such as "[WPA2-PSK-CCMP][ESS]", gets a
                // pre-shared key. Text containing "wep" gets WEP key slot 0 with the WEP40 group
                // cipher, and anything else is joined as an open network.
                if(capabilities.toLowerCase().contains("wpa") || capabilities.toLowerCase().contains("wpa2")) {
                    conf.preSharedKey = "\""+ newPassword +"\"";
                }
                else if(capabilities.toLowerCase().contains("wep")) {
                    conf.wepKeys[0] = "\"" + newPassword + "\"";
                    conf.wepTxKeyIndex = 0;
                    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                }
                else {
                    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                }

                // An existing configuration with the same SSID is reused instead of adding a
                // duplicate. addNetwork is called only when none is found, i.e. netId is still
                // INVALID_NETWORK_ID.
                List<WifiConfiguration> existingNetworks = wifiManager.getConfiguredNetworks();
                // The list is read again after the loop above, and the first entry with the same
                // SSID supplies netId.
                if(existingNetworks != null) {
                    for (WifiConfiguration existing : existingNetworks) {
                        String currentSSID = existing.SSID.replace("\"", "");
                        if (currentSSID.equals(newSSID)) {
                            netId = existing.networkId;
                            break;
                        }
                    }
                }
                if(netId == WifiConfiguration.INVALID_NETWORK_ID)
                    netId = wifiManager.addNetwork(conf);

                // getSSID reports the current network in double quotes, so it is compared with the
                // quoted conf.SSID. When the phone is already on that network, no reconnect is
                // issued.
                if(!wifiManager.getConnectionInfo().getSSID().equals(conf.SSID)){
	                wifiManager.disconnect();
                    wifiManager.enableNetwork(netId, true);
                }

                results = "true";
	       	}
	       	
	       	return results;


		}

	}

	/**
	 * Posts a signed stop request to the device, then moves on to switching the phone's Wi-Fi
	 * whatever the outcome.
	 */
	private class ProfusionWifiOffTask extends AsyncTask<String, Void, String[]> {
		 
	    @Override
	    protected void onPreExecute() {
	    }
	 
	    @Override
	    protected String[] doInBackground(String... params) {
	 
	        try {
	            return sendData(params[0]);
	        } catch (IOException ex) {
	            return null;
	        }
	    }
	 
	    @Override
	    protected void onPostExecute(String[] results) {
	 
	    	// Switching starts before the response is logged. For a non-Pandora device, the
	    	// "setup_temp_devie_name" preference is first blanked with a synchronous commit.
	    	if(isPandora){
                loadWifiConfigurations(true);
            }
	    	else{
				Editor editorInit = sharedPref.edit();
				editorInit.putString("setup_temp_devie_name", "");
				editorInit.commit();
                loadWifiConfigurations(false);
            }
			// sendData returns null after a request is sent and an empty array after an exception.
			// Only a failure therefore reaches the logging below, where it appears as "IO
			// Exception".
			if(results != null){
				if(results[0] != null && !results[0].equals("")){
					Log.e(TAG, "ProfusionWifiOffTask Status Code --> " + results[0]);
					Log.e(TAG, "ProfusionWifiOffTask  --> " + results[1]);
					
					if(results[0].equals("CODE_OK") || results[0].equals("OK")){
						
					}
					else{
                        Log.e(TAG, "ProfusionWifiOffTask Status False  --> " + results[1]);
					}
				
				}
				else{
                    Log.e(TAG, "ProfusionWifiOffTask Status False  --> IO Exception");
				}
			}

	 
	    }
	 
	    private String[] sendData(String ip) throws IOException {
	        // Returned empty on failure so that onPostExecute logs the error
	        String[] result = new String[2];

	        try{
	         
		        String url="https://" + ip + "/api/v1/device/ism/stop";
		        HttpClient client = CustomHttpClient.getNewHttpClient();
		        HttpPost xchange = new HttpPost(url);

                String session_id = sharedPref.getString("session_id", "");
                CookieStore cookieStore = new BasicCookieStore();
                BasicClientCookie cookie = new BasicClientCookie("sessionId", session_id);
                cookie.setDomain(ip);
                cookie.setPath("/");
                cookieStore.addCookie(cookie);
                HttpContext localContext = new BasicHttpContext();
                localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

                String timeStamp = new SimpleDateFormat("yyyyMMdd'T'HHmmssZ").format(new Date());
                // The request has no body, so the signed text has no CRC line: "POST", host, path,
                // timestamp and session id, one per line. The same timeStamp string goes into
                // X-AUTH-Date.
                String signature = "POST" + "\n" + ip + "\n" + "/api/v1/device/ism/stop" + "\n" + timeStamp;
                signature = signature + "\n" + session_id;
                // Line breaks in the encoded token are removed so the token fits in a single
                // header value.
                String encryptedSignature = Setup.encode("HMAC_KEY_PLACEHOLDER", signature).replace("\n", "");
                xchange.setHeader("Accept", "application/json");
                xchange.addHeader("X-AUTH-Date", timeStamp);
                xchange.addHeader("Authorization", "HMAC-SHA256 token=" + encryptedSignature);

				// The response is not read; a request that completes is reported as null.
				client.execute(xchange, localContext);
                return null;

            } catch (UnknownHostException e) {
				Log.e("ProfWifiOff_HTTP_tag", "error in UnkownHostException... " + e.toString());
				return result;
			} catch (IOException e) {
				Log.e("ProfWifiOff_HTTP_tag", "error in IO... " + e.toString());
		        return result;
			} catch(Exception e){
		        Log.e("ProfWifiOff_HTTP_tag", "error in http connection "+e.toString());
		        return result;
		    }
	         
	    }

	}

	/**
	 * Reads the device's /config with a POST that has no signature and no session cookie. It
	 * starts ProfusionWifiOffTask once the device type is known.
	 */
	private class GetConfigTask extends AsyncTask<String, Void, String[]> {
		 
	    @Override
	    protected void onPreExecute() {
	    }
	 
	    @Override
	    protected String[] doInBackground(String... params) {
	 
	        try {
	            return sendData(params[0]);
	        } catch (IOException ex) {
	            return null;
	        }
	    }
	 
	    @Override
	    protected void onPostExecute(String[] results) {

	    	if(results != null){
	    		if(results[0] != null && !results[0].equals("")){
	    			Log.e(TAG, "GetConfigTask Status Code --> " + results[0]);
	    			Log.e(TAG, "GetConfigTask  --> " + results[1]);
	    			
	    			if(results[0].equals("CODE_OK") || results[0].equals("OK")){

	    				Gson gson = new GsonBuilder().create();
	    				ResponseInit responseInit = gson.fromJson(results[1], ResponseInit.class);
	    				// Only the two listed type names set isPandora. Any other type leaves it
	    				// unchanged.
	    				String deviceType = responseInit.getData().getType();
	    				if(deviceType.equals("TYPE_PANDORA") || deviceType.equals("PANDORA"))
	    				    isPandora = true;

	    				profusionWifiOffTask = new ProfusionWifiOffTask();
	    				profusionWifiOffTask.execute(profusionIP);

	    			}
	    			else {
                        Log.e(TAG, "GetConfigTask  --> Status False");
	    			}
	    		}
	    	}
	    	else{
	    		// A null result restarts the task at once, with no delay and no retry limit. A
	    		// non-OK code is only logged, and the flow stops at this step.
	    		getConfigTask = new GetConfigTask();
				getConfigTask.execute(profusionIP);
	    	}

	    }
	 
	    private String[] sendData(String ip) throws IOException {

	        try{
	        	
		        String url="https://" + ip + "/config";
						
		        HttpClient client = CustomHttpClient.getNewHttpClient();
		        HttpPost xchange = new HttpPost(url);

                CookieStore cookieStore = new BasicCookieStore();
                HttpContext localContext = new BasicHttpContext();
                localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);


		        HttpResponse response = client.execute(xchange, localContext);
                String initStatus = EntityUtils.toString(response.getEntity());

                String[] result = new String[2];
                Gson gson = new GsonBuilder().create();
                ResponseInit responseInit = gson.fromJson(initStatus, ResponseInit.class);
                result[0] = responseInit.getStatus().getCode();
                result[1] = initStatus;
                return result;

		    } catch (UnknownHostException e) {
				Log.e("GetConfig_HTTP_tag", "error in UnkownHostException... " + e.toString());
				return null;
			} catch (IOException e) {
				Log.e("GetConfig_HTTP_tag", "error in IO... " + e.toString());
				return null;
			} catch(Exception e){
		        Log.e("GetConfig_HTTP_tag", "error in http connection "+e.toString());
		        return null;
		    }
	         
	    }
	}

	/**
	 * Each run posts edit and, if that succeeds, getStatus. The handler repeats a second later
	 * until eth0 has an address or the 20-run limit is hit.
	 */
	private class GetStatusTask extends AsyncTask<String, Void, String[]> {
		 
	    @Override
	    protected void onPreExecute() {
	    }
	 
	    @Override
	    protected String[] doInBackground(String... params) {
	 
	        try {
	        	// The counter rises before sending, so failed runs count too. Runs 1 to 19 can
	        	// reschedule; a failure on run 20 (counter 20, not below 20) hides the progress
	        	// and shows the toast.
	        	getStatusCounter++;
	            return sendData(params[0]);
	        } catch (IOException ex) {
	            return null;
	        }
	    }
	 
	    @Override
	    protected void onPostExecute(String[] results) {
	    	if(results != null){
				if(results[0] != null && !results[0].equals("")){
					Log.e(TAG, "GetStatus Status Code --> " + results[0]);
					Log.e(TAG, "GetStatus  --> " + results[1]);
	    			
	    			if(results[0].equals("CODE_OK") || results[0].equals("OK")){
						
						Gson gson = new GsonBuilder().create();
						ResponseInit responseInit = gson.fromJson(results[1], ResponseInit.class);

						// Gson fills the nested data.eth0.ip.address from the getStatus body.
						profusionIPConnected = responseInit.getData().getEth0().getIp().getAddress();

						// An empty string or "Unavailable" means eth0 has no address yet, and this
						// case follows the same retry rule as a failed request.
						if(profusionIPConnected.equals("") || profusionIPConnected.equals("Unavailable")){
                            if(getStatusCounter < 20){
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.e(TAG,"Rechecking GetStatusTask at " + 1000 + " ms");
                                        getStatusTask = new GetStatusTask();
                                        getStatusTask.execute(profusionIP);
                                    }
                                }, 1000);
                            }
                            else{
                            	progressBarSearching.setVisibility(View.GONE);
                                textConnecting.setVisibility(View.GONE);
                            	getStatusCounter = 0;
                                Log.e(TAG,"After 20 tries the device was not able to get an IP");
                                Toast.makeText(getActivity(), "Unable to save wired settings" , Toast.LENGTH_SHORT).show();
                            }

						}
						else{
							// A usable address shows the success layout and moves on to reading
							// the device type.
							linearLayoutSuccess.setVisibility(View.VISIBLE);
			    			getConfigTask = new GetConfigTask();
			    			getConfigTask.execute(profusionIP);
						}
	    			}
	    			else{
	    				// Session or lock codes start a new login. That chain continues with
	    				// WriteLockTask and does not resume this poll. Other codes end the flow
	    				// with the progress bar still shown.
	    				if(results[0].equals("CODE_SESSION_INVALID") || results[0].equals("CODE_NOT_LOCKED") || results[0].equals("SESSION_INVALID") || results[0].equals("NOT_LOCKED")){
	    					logInTask = new LogInTask();
		    				logInTask.execute(profusionIP);
	    				}

	    			}
	    		}
	    		else{
                    if(getStatusCounter < 20){
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log.e(TAG,"Rechecking GetStatusTask at " + 1000 + " ms");
                                getStatusTask = new GetStatusTask();
                                getStatusTask.execute(profusionIP);
                            }
                        }, 1000);
                    }
                    else{
                    	progressBarSearching.setVisibility(View.GONE);
                        textConnecting.setVisibility(View.GONE);
                    	getStatusCounter = 0;
                        Log.e(TAG,"After 20 tries the device was not able to get an IP");
                        Toast.makeText(getActivity(), "Unable to save wired settings" , Toast.LENGTH_SHORT).show();
                    }
	    		}
			}
			else{
				// A null result (request failure) is retried like a reply without a code: a
				// second later, within the 20-try limit.
				onPostExecute(new String[2]);
			}
	    }
	 
	    /**
	     * Both requests carry the session cookie and a signature. edit repeats the force=true
	     * request that WriteLockTask makes, and getStatus is sent only after edit returns an OK
	     * code; its code and body become the result.
	     */
	    private String[] sendData(String ip) throws IOException {

	        try{
		        String url="https://" + ip + "/api/v1/config/network/edit";
		        HttpClient client = CustomHttpClient.getNewHttpClient();
		        HttpPost xchange = new HttpPost(url);

                String session_id = sharedPref.getString("session_id", "");
                CookieStore cookieStore = new BasicCookieStore();
                BasicClientCookie cookie = new BasicClientCookie("sessionId", session_id);
                cookie.setDomain(ip);
                cookie.setPath("/");
                cookieStore.addCookie(cookie);
                HttpContext localContext = new BasicHttpContext();
                localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);


                List<NameValuePair> postReq = new ArrayList<NameValuePair>();
                postReq.add(new BasicNameValuePair("force","true"));

                String timeStamp = new SimpleDateFormat("yyyyMMdd'T'HHmmssZ").format(new Date());
                String signature = "POST" + "\n" + ip + "\n" + "/api/v1/config/network/edit" + "\n" + timeStamp;

                // BasicNameValuePair prints as name=value, and pairs are joined with "&", so here
                // allParams is "force=true".
                int i=0;
                String allParams = "";
                for (NameValuePair nm : postReq) {
                    i++;
                    allParams = allParams + nm;
                    if(i < postReq.size()) allParams = allParams + "&";
                }

                CRC32 crc = new CRC32();
                crc.update(allParams.getBytes());
                // The CRC line is added only for a non-empty body. For this edit request it is
                // always present.
                if(!allParams.equals("")){
                    signature = signature + "\n" + crc.getValue();
                }
                signature = signature + "\n" + session_id;
                String encryptedSignature = Setup.encode("HMAC_KEY_PLACEHOLDER", signature).replace("\n", "");

                xchange.setEntity(new UrlEncodedFormEntity(postReq));
                xchange.setHeader("Accept", "application/json");
                xchange.addHeader("X-AUTH-Date", timeStamp);
                xchange.addHeader("Authorization", "HMAC-SHA256 token=" + encryptedSignature);

		        HttpResponse response = client.execute(xchange, localContext);
                String responseBody = EntityUtils.toString(response.getEntity());

                Gson gson = new GsonBuilder().create();
                ResponseInit responseInit = gson.fromJson(responseBody, ResponseInit.class);

                String code = responseInit.getStatus().getCode();

                // A session-invalid code on edit starts a new login from here. Every non-OK code
                // ends in the empty array returned below.
                if (!code.equals("CODE_OK") && !code.equals("OK")) {
                    if (code.equals("CODE_SESSION_INVALID") || code.equals("SESSION_INVALID")) {
                        logInTask = new LogInTask();
                        logInTask.execute(profusionIP);
                    }
                }
                else{
                    // getStatus is sent with no parameters, so statusAllParams stays empty and its
                    // signature skips the CRC line: "POST", host, path, timestamp and session id.
                    // It uses its own fresh timestamp and a fresh read of session_id.
                    String statusUrl = "https://" + ip + "/api/v1/config/network/getStatus";
                    HttpClient statusClient = CustomHttpClient.getNewHttpClient();
                    HttpPost statusXchange = new HttpPost(statusUrl);

                    String statusSessionId = sharedPref.getString("session_id", "");
                    CookieStore statusCookieStore = new BasicCookieStore();
                    BasicClientCookie statusCookie = new BasicClientCookie("sessionId", statusSessionId);
                    statusCookie.setDomain(ip);
                    statusCookie.setPath("/");
                    statusCookieStore.addCookie(statusCookie);
                    HttpContext statusContext = new BasicHttpContext();
                    statusContext.setAttribute(ClientContext.COOKIE_STORE, statusCookieStore);


                    List<NameValuePair> statusPostReq = new ArrayList<NameValuePair>();

                    String statusTimeStamp = new SimpleDateFormat("yyyyMMdd'T'HHmmssZ").format(new Date());
                    String statusSignature = "POST" + "\n" + ip + "\n" + "/api/v1/config/network/getStatus" + "\n" + statusTimeStamp;

                    int statusIndex = 0;
                    String statusAllParams = "";
                    for (NameValuePair nm : statusPostReq) {
                        statusIndex++;
                        statusAllParams = statusAllParams + nm;
                        if (statusIndex < statusPostReq.size()) statusAllParams = statusAllParams + "&";
                    }
                    if (!statusAllParams.equals("")) {
                        CRC32 statusCrc = new CRC32();
                        statusCrc.update(statusAllParams.getBytes());
                        statusSignature = statusSignature + "\n" + statusCrc.getValue();
                    }
                    statusSignature = statusSignature + "\n" + statusSessionId;
                    String statusEncryptedSignature = Setup.encode("HMAC_KEY_PLACEHOLDER", statusSignature).replace("\n", "");

                    statusXchange.setEntity(new UrlEncodedFormEntity(statusPostReq));
                    statusXchange.setHeader("Accept", "application/json");
                    statusXchange.addHeader("X-AUTH-Date", statusTimeStamp);
                    statusXchange.addHeader("Authorization", "HMAC-SHA256 token=" + statusEncryptedSignature);

                    HttpResponse statusResponse = statusClient.execute(statusXchange, statusContext);
                    String statusBody = EntityUtils.toString(statusResponse.getEntity());

                    String[] result = new String[2];
                    Gson statusGson = new GsonBuilder().create();
                    ResponseInit statusResponseInit = statusGson.fromJson(statusBody, ResponseInit.class);
                    result[0] = statusResponseInit.getStatus().getCode();
                    result[1] = statusBody;
                    return result;
                }

                // An empty result makes onPostExecute schedule a recheck
                return new String[2];

				
		    } catch (UnknownHostException e) {
				Log.e("GetStatus_HTTP_tag", "error in UnkownHostException... " + e.toString());
				return null;
			} catch (IOException e) {
				Log.e("GetStatus_HTTP_tag", "error in IO... " + e.toString());
				return null;
			} catch(Exception e){
		        Log.e("GetStatus_HTTP_tag", "error in http connection "+e.toString());
                return null;
		    }
	         
	    }
	}

	/**
	 * Posts the wired settings. An OK code starts polling, session or lock codes restart login,
	 * and a null result reruns the whole save.
	 */
	private class SaveWiredTask extends AsyncTask<String, Void, String[]> {
		 
	    @Override
	    protected void onPreExecute() {
	    }
	 
	    @Override
	    protected String[] doInBackground(String... postData) {
	 
	        try {
	            return sendData(postData[0], postData[1], postData[2], postData[3], postData[4],
                        postData[5], postData[6]);
	        } catch (IOException ex) {
	            return null;
	        }
	    }
	 
	    @Override
	    protected void onPostExecute(String[] results) {

	    	if(results != null){
				if(results[0] != null && !results[0].equals("")){
					Log.e(TAG, "Wired Save Status Code --> " + results[0]);
					Log.e(TAG, "Wired Save  --> " + results[1]);
	    			
	    			if(results[0].equals("CODE_OK") || results[0].equals("OK")){

					    // The counter is reset on success, so a later save gets the full 20
					    // retries.
					    saveRetries = 0;
					    // GetStatusTask starts 500 ms after the OK response.
					    new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getStatusTask = new GetStatusTask();
                                getStatusTask.execute(profusionIP);
                            }
                        }, 500);

	    			}
	    			else{
	    				// Any other non-OK code stops here with the progress bar still visible.
	    				if(results[0].equals("CODE_SESSION_INVALID") || results[0].equals("CODE_NOT_LOCKED") || results[0].equals("SESSION_INVALID") || results[0].equals("NOT_LOCKED")){
	    					logInTask = new LogInTask();
		    				logInTask.execute(profusionIP);
	    				}

	    			}
	    		}
					
			}
			else if(++saveRetries <= 20){
                // A failed save request reruns the whole save a second later, rereading the form
                // and spinner, up to 20 times in a row.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(getActivity() != null)
                            saveWiredSettings();
                    }
                }, 1000);
			}
			else{
                saveRetries = 0;
                progressBarSearching.setVisibility(View.GONE);
                textConnecting.setVisibility(View.GONE);
                Toast.makeText(getActivity(), "Unable to save wired settings" , Toast.LENGTH_SHORT).show();
			}
	 
	    }
	 
	    private String[] sendData(String ip,String ipType,String ipAddress,String netMask,String gateway,
                                  String dnsPrimary,String dnsSecondary) throws IOException {

	        try{
		        String url= "https://" + ip + "/api/v1/config/network/save";
		        HttpClient client = CustomHttpClient.getNewHttpClient();
		        HttpPost xchange = new HttpPost(url);

                String session_id = sharedPref.getString("session_id", "");
                CookieStore cookieStore = new BasicCookieStore();
                BasicClientCookie cookie = new BasicClientCookie("sessionId", session_id);
                cookie.setDomain(ip);
                cookie.setPath("/");
                cookieStore.addCookie(cookie);
                HttpContext localContext = new BasicHttpContext();
                localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);


                // Every save sends the IP type, webUiBroadcast=true and webUiSessionTimeout=1440.
                List<NameValuePair> postReq = new ArrayList<NameValuePair>();
                postReq.add(new BasicNameValuePair("eth0IpType",ipType));
                postReq.add(new BasicNameValuePair("webUiBroadcast","true"));
                postReq.add(new BasicNameValuePair("webUiSessionTimeout","1440"));

                // saveWiredSettings passes "STATIC" or "DHCP". Only STATIC adds the five address
                // fields, so the body has either 3 or 8 pairs.
                if(!ipType.toLowerCase().equals("dhcp")){
                    postReq.add(new BasicNameValuePair("eth0IpAddress",ipAddress));
                    postReq.add(new BasicNameValuePair("eth0IpNetMask",netMask));
                    postReq.add(new BasicNameValuePair("eth0IpGateway",gateway));
                    postReq.add(new BasicNameValuePair("eth0IpDnsPrimary",dnsPrimary));
                    postReq.add(new BasicNameValuePair("eth0IpDnsSecondary",dnsSecondary));
                }

                String timeStamp = new SimpleDateFormat("yyyyMMdd'T'HHmmssZ").format(new Date());
                // The signed text is "POST", host, path, timestamp, CRC and session id, each on
                // its own line. The timestamp pattern gives text such as "yyyyMMddTHHmmss+hhmm",
                // for example 15 characters plus a 5-character zone offset like "+0100". The same
                // timeStamp string must go into the X-AUTH-Date header, so both come from this one
                // variable.
                String signature = "POST" + "\n" + ip + "\n" + "/api/v1/config/network/save" + "\n" + timeStamp;

                // For DHCP, allParams is
                // "eth0IpType=DHCP&webUiBroadcast=true&webUiSessionTimeout=1440", with "&" after
                // every pair but the last. The CRC32 of its bytes in the platform default charset
                // is then appended as an unsigned decimal.
                int i=0;
                String allParams = "";
                for (NameValuePair nm : postReq) {
                    i++;
                    allParams = allParams + nm;
                    if(i < postReq.size()) allParams = allParams + "&";
                }

                CRC32 crc = new CRC32();
                crc.update(allParams.getBytes());
                // Unlike GetStatusTask, this adds the CRC line without an emptiness check; the
                // body here always has at least three pairs.
                signature = signature + "\n" + crc.getValue();
                signature = signature + "\n" + session_id;
                String encryptedSignature = Setup.encode("HMAC_KEY_PLACEHOLDER", signature).replace("\n", "");

                xchange.setEntity(new UrlEncodedFormEntity(postReq));
                xchange.setHeader("Accept", "application/json");
                xchange.addHeader("X-AUTH-Date", timeStamp);
                xchange.addHeader("Authorization", "HMAC-SHA256 token=" + encryptedSignature);

		        HttpResponse response = client.execute(xchange, localContext);
                String responseBody = EntityUtils.toString(response.getEntity());

                // result[0] holds the status code that Gson maps from the body, and result[1]
                // holds the raw body for logging.
                String[] result = new String[2];
                Gson gson = new GsonBuilder().create();
                ResponseInit responseInit = gson.fromJson(responseBody, ResponseInit.class);
                result[0] = responseInit.getStatus().getCode();
                result[1] = responseBody;
                return result;


		    } catch (UnknownHostException e) {
				Log.e("SaveWired_HTTP_tag", "error in UnkownHostException... " + e.toString());
				return null;
			} catch (IOException e) {
				Log.e("SaveWired_HTTP_tag", "error in IO... " + e.toString());
				return null;
			} catch(Exception e){
		        Log.e("SaveWired_HTTP_tag", "error in http connection "+e.toString());
		        return null;
		    }
	         
	    }
	}

    /**
     * Posts edit with force=true. An OK code hides the progress bar and reveals the form.
     */
    private class WriteLockTask extends AsyncTask<String, Void, String[]> {
		 
	    @Override
	    protected void onPreExecute() {
	    }
	 
	    @Override
	    protected String[] doInBackground(String... params) {
	 
	        try {
	            return sendData(params[0]);
	        } catch (IOException ex) {
	            return null;
	        }
	    }
	 
	    @Override
	    protected void onPostExecute(String[] results) {
	 
	    	if(results != null){
				if(results[0] != null && !results[0].equals("")){
	    			if(results[0].equals("CODE_OK") || results[0].equals("OK")){
                        progressBarSearching.setVisibility(View.GONE);
                        passwordLayout.setVisibility(View.VISIBLE);
	    			}
	    			else{
	    				// Only session-invalid codes restart login here; the NOT_LOCKED codes
	    				// handled by the other tasks are not checked.
	    				if(results[0].equals("CODE_SESSION_INVALID") || results[0].equals("SESSION_INVALID")){
	    					logInTask = new LogInTask();
		    				logInTask.execute(profusionIP);
	    				}
	    			
					}
				}
			}
			else{
	    		// A null result restarts the task at once, with no delay and no retry limit.
	    		writeLockTask = new WriteLockTask();
				writeLockTask.execute(profusionIP);
	    	}
	    }
	 
	    private String[] sendData(String ip) throws IOException {


	        try{
	         
		        String url="https://" + ip + "/api/v1/config/network/edit";
		        HttpClient client = CustomHttpClient.getNewHttpClient();
		        HttpPost xchange = new HttpPost(url);

                String session_id = sharedPref.getString("session_id", "");
                CookieStore cookieStore = new BasicCookieStore();
                BasicClientCookie cookie = new BasicClientCookie("sessionId", session_id);
                cookie.setDomain(ip);
                cookie.setPath("/");
                cookieStore.addCookie(cookie);
                HttpContext localContext = new BasicHttpContext();
                localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);


                List<NameValuePair> postReq = new ArrayList<NameValuePair>();
                postReq.add(new BasicNameValuePair("force","true"));

                String timeStamp = new SimpleDateFormat("yyyyMMdd'T'HHmmssZ").format(new Date());
                // The signature uses the CRC of "force=true" and the stored session id, the same
                // as the edit request in GetStatusTask.
                String signature = "POST" + "\n" + ip + "\n" + "/api/v1/config/network/edit" + "\n" + timeStamp;

                int i=0;
                String allParams = "";
                for (NameValuePair nm : postReq) {
                    i++;
                    allParams = allParams + nm;
                    if(i < postReq.size()) allParams = allParams + "&";
                }

                CRC32 crc = new CRC32();
                crc.update(allParams.getBytes());
                signature = signature + "\n" + crc.getValue();
                signature = signature + "\n" + session_id;
                String encryptedSignature = Setup.encode("HMAC_KEY_PLACEHOLDER", signature).replace("\n", "");

                xchange.setEntity(new UrlEncodedFormEntity(postReq));
                xchange.setHeader("Accept", "application/json");
                xchange.addHeader("X-AUTH-Date", timeStamp);
                xchange.addHeader("Authorization", "HMAC-SHA256 token=" + encryptedSignature);

		        HttpResponse response = client.execute(xchange, localContext);
                String responseBody = EntityUtils.toString(response.getEntity());

                String[] result = new String[2];
                Gson gson = new GsonBuilder().create();
                ResponseInit responseInit = gson.fromJson(responseBody, ResponseInit.class);
                result[0] = responseInit.getStatus().getCode();
                result[1] = responseBody;
                return result;

				
		    } catch (UnknownHostException e) {
				Log.e("WriteLock_HTTP_tag", "error in UnkownHostException... " + e.toString());
				return null;
			} catch (IOException e) {
				Log.e("WriteLock_HTTP_tag", "error in IO... " + e.toString());
				return null;
			} catch(Exception e){
		        Log.e("WriteLock_HTTP_tag", "error in http connection "+e.toString());
		        return null;
		    }
	         
	    }
	}

	/**
	 * Obtains a new session id from the device and, on an OK code, hands over to WriteLockTask.
	 */
	private class LogInTask extends AsyncTask<String, Void, String[]> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String[] doInBackground(String... params) {

            try {
                return sendData(params[0]);
            } catch (IOException ex) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String[] results) {

            if (results != null) {
                if (results[0] != null && !results[0].equals("")) {

                    Log.e(TAG, "Sign In Status Code --> " + results[0]);
                    Log.e(TAG, "Sign In  --> " + results[1]);

                    if (results[0].equals("CODE_OK") || results[0].equals("OK")) {


                        writeLockTask = new WriteLockTask();
                        writeLockTask.execute(profusionIP);
                    } else {
                        // Any other non-empty code retries login at once. An empty code does
                        // nothing, and there is no retry limit.
                        logInTask = new LogInTask();
                        logInTask.execute(profusionIP);
                    }

                }
            }
            else{
                // A failed request also retries login at once.
                logInTask = new LogInTask();
                logInTask.execute(profusionIP);
            }
        }

        private String[] sendData(String ip) throws IOException {

            try{
                String url="https://" + ip + "/login";
                HttpClient client = CustomHttpClient.getNewHttpClient();
                HttpPost xchange = new HttpPost(url);

                CookieStore cookieStore = new BasicCookieStore();
                HttpContext localContext = new BasicHttpContext();
                localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

                String timeStamp = new SimpleDateFormat("yyyyMMdd'T'HHmmssZ").format(new Date());
                // The login signature has neither a CRC nor a session line: "POST", host, "/login"
                // and timestamp, one per line.
                String signature = "POST" + "\n" + ip + "\n" + "/login" + "\n" + timeStamp;
                String encryptedSignature = Setup.encode("HMAC_KEY_PLACEHOLDER", signature).replace("\n", "");
                // The form body is empty and is still sent as a URL-encoded entity.
                List<NameValuePair> postReq = new ArrayList<NameValuePair>();

                xchange.setEntity(new UrlEncodedFormEntity(postReq));
                xchange.setHeader("Accept", "application/json");
                xchange.addHeader("X-AUTH-Date", timeStamp);
                xchange.addHeader("Authorization", "HMAC-SHA256 token=" + encryptedSignature);

                HttpResponse response = client.execute(xchange, localContext);
                // The session id is taken from the first cookie the response set. If there is no
                // cookie, get(0) throws, the general catch returns null, and onPostExecute tries
                // again.
                List<Cookie> cookies = cookieStore.getCookies();
                Cookie sessionInfo = cookies.get(0);
                String session_id = sessionInfo.getValue();

                // commit writes synchronously, so session_id is stored before onPostExecute starts
                // WriteLockTask, which reads it.
                Editor editorInit = sharedPref.edit();
                editorInit.putString("session_id", session_id);
                editorInit.commit();

                String loginStatus = EntityUtils.toString(response.getEntity());
                String[] result = new String[2];
                Gson gson = new GsonBuilder().create();
                ResponseInit responseInit = gson.fromJson(loginStatus, ResponseInit.class);
                result[0] = responseInit.getStatus().getCode();
                result[1] = loginStatus;
                return result;


            } catch (UnknownHostException e) {
                Log.e("LogIn_HTTP_tag", "error in UnkownHostException... " + e.toString());
                return null;
            } catch (IOException e) {
                Log.e("LogIn_HTTP_tag", "error in IO... " + e.toString());
                return null;
            } catch(Exception e){
                Log.e("LogIn_HTTP_tag", "error in http connection "+e.toString());
                return null;
            }

        }

    }
}
