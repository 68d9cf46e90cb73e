/*
 * Lets the user pick a nearby Wi‑Fi network whose name contains "profusion", joins it as an open
 * network, then logs in to the device over HTTPS and, on success, moves setup on to
 * FragmentSetName. onViewCreated starts a broadcast receiver and a 5 s scan loop that refill the
 * SSID list; a row click connects, polls until an IP is assigned and derives the device address as
 * host 193 of that subnet. loginToProfusion and LogInTask form a retry loop that repeats every
 * second until the response code is "CODE_OK" or "OK", or the task gets any other code. A manual
 * IP entry bypasses discovery and goes to FragmentSignIn. The host activity must be Setup, since
 * several steps cast to it.
 */
package com.jalrevex.profusionio;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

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

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class FragmentWirelessConnect extends Fragment {

	private static final String TAG = "WirelessConn_Fragment";

	private SharedPreferences sharedPref;

	TextView textConnecting;
	TextView textViewDevicesFound;
	EditText editTextManulIP;
	
	private TextView textIP;
	private TextView textWebResult;

	RelativeLayout layoutManual;
	
	/**
	 * Every path that turns a scan result or manual entry into a login goes through profusionIP
	 * rather than this flag.
	 */
	boolean isProfusion = false;
	
	private static final int NB_THREADS = 255;
	
	LinearLayout wifiCredentialsLayout;
	
	EditText
	usernameEditText,
	passwordEditText;
	
	Button
	loginButton,
	btnWifiSettings;

	/**
	 * Assigned in getWifiNetworksList before the scan receiver is registered, so onReceive can
	 * read it safely once broadcasts arrive.
	 */
	WifiManager wifiManager;

	BroadcastReceiver wirelessScanResultsReceiver;
	// Set while onPause has the scan receiver unregistered, so onResume registers it again.
	boolean isScanReceiverUnregistered;

	private ListView list;
    /**
     * Backing list of ssidListAdapter: the receiver edits this list in place and then notifies the
     * adapter, so the list object itself must never be replaced.
     */
    ArrayList<String> ssidArray;
    ArrayAdapter<String> ssidListAdapter;
    ArrayList<String> IPList;
    
    ArrayList<String> profusionSSIDList;
    
    boolean isWifiInitialConnectionSuccess;
    
    private Button 
    btnConnect,
    btnManualConnect;
    
    private TextView
    deviceNotFoundText,
    deviceNotFound2Text,
    deviceNotFound3Text,
    deviceNotFound4Text,
    deviceNotFound5Text;
    
    private View
    viewDivider1,
    viewDivider2,
    viewDivider3;
    
    private ImageView
    circle1Image,
    circle2Image,
    circle3Image;
    
    ProgressBar progressBarSearching;
    
    TextView 
    textSearch,
    textScanResult,
    textSelectProfusion;
    
    /**
     * Kept so onPause can cancel an in-flight login; each new attempt overwrites it.
     */
    LogInTask logInTask;
    
    /**
     * Device address used by LogInTask; set from the manual field or derived from the Wi‑Fi IP,
     * and empty until one of those happens.
     */
    String profusionIP = "";

    
    int counterDeviceNotFound = 0;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager attaches the returned view itself.
		View rootView = inflater.inflate(R.layout.fragment_wireless_connect,
				container, false);

		sharedPref = getActivity().getSharedPreferences(getString(R.string.prefLibrary),Context.MODE_PRIVATE);
	
		
        textConnecting = (TextView) rootView.findViewById(R.id.textConnecting);
        textConnecting.setVisibility(View.GONE);
                        
        textViewDevicesFound = (TextView) rootView.findViewById(R.id.textViewDevicesFound);
        
		layoutManual = (RelativeLayout) rootView.findViewById(R.id.layoutManual);
		
		wifiCredentialsLayout = (LinearLayout) rootView.findViewById(R.id.wifiCredentialsLayout);
			
		usernameEditText = (EditText) rootView.findViewById(R.id.usernameEditText);
		passwordEditText= (EditText) rootView.findViewById(R.id.passwordEditText);
		
		loginButton = (Button) rootView.findViewById(R.id.loginButton);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logInTask = new LogInTask();
				// Uses whatever profusionIP holds at click time, which is still empty if neither
				// discovery nor manual entry has set it.
				logInTask.execute(profusionIP);
			}
		});
		
		btnWifiSettings = (Button) rootView.findViewById(R.id.btnWifiSettings);
		btnWifiSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Settings.ACTION_WIFI_IP_SETTINGS));
			}
		});

		progressBarSearching = (ProgressBar) rootView.findViewById(R.id.progressBarSearching);
		
        textSearch = (TextView) rootView.findViewById(R.id.textSearch);
        textSelectProfusion = (TextView) rootView.findViewById(R.id.textSelectProfusion);
        deviceNotFoundText = (TextView) rootView.findViewById(R.id.deviceNotFoundText);
        deviceNotFound2Text = (TextView) rootView.findViewById(R.id.deviceNotFound2Text);
        deviceNotFound3Text = (TextView) rootView.findViewById(R.id.deviceNotFound3Text);
        deviceNotFound4Text = (TextView) rootView.findViewById(R.id.deviceNotFound4Text);
        deviceNotFound5Text = (TextView) rootView.findViewById(R.id.deviceNotFound5Text);
        
        viewDivider1 = rootView.findViewById(R.id.viewDivider1);
        viewDivider2 = rootView.findViewById(R.id.viewDivider2);
        viewDivider3 = rootView.findViewById(R.id.viewDivider3);
        
        circle1Image = (ImageView) rootView.findViewById(R.id.circle1Image);
        circle2Image = (ImageView) rootView.findViewById(R.id.circle2Image);
        circle3Image = (ImageView) rootView.findViewById(R.id.circle3Image);
        
        btnConnect = (Button) rootView.findViewById(R.id.btnConnect);
		
		deviceNotFoundHideMessage();		
        
		editTextManulIP = (EditText) rootView.findViewById(R.id.editTextManualIP);

		btnManualConnect = (Button) rootView.findViewById(R.id.btnManualConnect);
		btnManualConnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The text is taken as is; no format check happens before it is saved and passed
				// on.
				profusionIP = editTextManulIP.getText().toString();
				
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putString("profusionIP", profusionIP);
				// commit() writes synchronously, so the address is stored before the next fragment
				// is shown.
				editor.commit();

				FragmentSignIn fragmentSignIn = (FragmentSignIn) Fragment.instantiate(getActivity(),FragmentSignIn.class.getName());
				Bundle args = new Bundle();
				args.putString("profusionIP", profusionIP);

				fragmentSignIn.setArguments(args);
				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				FragmentTransaction ft = fragmentManager.beginTransaction();
				ft.replace(R.id.container, fragmentSignIn, "sign_in");
				ft.commit();

				// Track event
				AppManager.getContext().trackEvent("click",
						"wirelessMannualConnect", "FragmmentWirelessConnect");
			}
		});
		
		list = (ListView) rootView.findViewById(R.id.listView);

		ssidArray = new ArrayList<String>();
		
		ssidListAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_expandable_list_item_1, ssidArray);
		list.setAdapter(ssidListAdapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long index) {

				textConnecting.setVisibility(View.VISIBLE);
				
				// The position indexes profusionSSIDList, which is the list the adapter displays.
				String accessPointSSID = profusionSSIDList.get(position);
				
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putString("last_wifi_access_point", accessPointSSID);
				editor.commit();
				
				WifiConfiguration conf = new WifiConfiguration();
				conf.SSID = "\"" + accessPointSSID + "\"";   // Please note the quotes. String should contain ssid in quotes
				// No key management means the network is joined as an open network with no
				// passphrase.
				conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE); 
				
				WifiManager wifiManager = (WifiManager)getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
				
				// INVALID_NETWORK_ID means no saved configuration matched, so a new one is added.
				int netId = WifiConfiguration.INVALID_NETWORK_ID;

				if (list != null) {
					for( WifiConfiguration i : list ) {
						// Saved configurations hold SSIDs in quotes, so the quotes are stripped
						// before comparing with the bare name from the list.
						if(i.SSID.replace("\"", "").equals(accessPointSSID)) {
							netId = i.networkId;
							break;
						}
					}
				}
				
				if (netId == WifiConfiguration.INVALID_NETWORK_ID) {
					netId = wifiManager.addNetwork(conf);
				}
				
				// getSSID() reports a known SSID wrapped in quotes, which is why it is compared
				// with the quoted conf.SSID; reconnecting is skipped when already on the chosen
				// network.
				if (!wifiManager.getConnectionInfo().getSSID().equals(conf.SSID)) {
					wifiManager.disconnect();
					// Passing true for the second argument asks the system to disable other
					// networks while connecting to this one.
					wifiManager.enableNetwork(netId, true);
				}
				
				progressBarSearching.setVisibility(View.VISIBLE);
				
				
				// Created on the UI thread inside the click callback, so the polling runnable runs
				// there and may touch views.
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						
						if (getActivity() != null) {
							WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				        	WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				        	String ip = intToIP(wifiInfo.getIpAddress());

				        	if (!ip.equals("0.0.0.0")) {
				        		isWifiInitialConnectionSuccess = true;
				        		
				        		// The device is reached at host 193 of the current subnet
				        		String[] parts = ip.split("\\.");
				        		String tmp = "";
				        		for (int i = 0; i < 3; i++) {  							
				        			tmp += parts[i] + "."; 		        			
				        		}
    							profusionIP = tmp + "193";

    							loginToProfusion();
    							    							
				        	} else {				        		
				        		handler.postDelayed(this, 200);
				        	}
			        	}
					}
				}, 500);
				
				
			}
		});
		

		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		getWifiNetworksList();
		
	}

	@Override
	public void onResume() {
		Log.e(TAG, "OnResume");
		
		// Set fragment position
		((Setup) getActivity()).setFragmentPosition(1);
		
		super.onResume();

		// The first registration happens in getWifiNetworksList, so resume only re-registers after
		// a pause that actually unregistered the receiver.
		if (isScanReceiverUnregistered) {
			getActivity().registerReceiver(wirelessScanResultsReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
			isScanReceiverUnregistered = false;
		}
	}
	
	@Override
	public void onPause() {
		Log.e(TAG, "OnPause");
		
		if (logInTask != null) {
			// cancel(true) also interrupts the background request; a cancelled AsyncTask does not
			// run onPostExecute, so no navigation or retry follows.
			logInTask.cancel(true);
		}
		
		try {
			// Throws IllegalArgumentException if the receiver is not registered; the flag then
			// stays false and resume will not register it.
			getActivity().unregisterReceiver(wirelessScanResultsReceiver);
			isScanReceiverUnregistered = true;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		
		super.onPause();
	}
	
	private void loginToProfusion() {
		
		// Every login attempt, including each retry from onPostExecute, waits 1 s. One that falls
		// while the screen is paused waits until it resumes.
		final int DELAY = 1000;

		new Handler().postDelayed(new Runnable() {
			public void run() {
				// Once the fragment is detached no further retry is posted, which ends the loop.
				if (!isResumed()) {
					if (getActivity() != null)
						new Handler().postDelayed(this, DELAY);
					return;
				}
				
    			progressBarSearching.setVisibility(View.GONE);

				logInTask = new LogInTask();
				logInTask.execute(profusionIP);
			}
		}, DELAY);

	}
	
	private void deviceNotFoundHideMessage() {

		btnConnect.setVisibility(View.GONE);
		deviceNotFoundText.setVisibility(View.GONE);
		deviceNotFound2Text.setVisibility(View.GONE);
		deviceNotFound3Text.setVisibility(View.GONE);
		deviceNotFound4Text.setVisibility(View.GONE);
		deviceNotFound5Text.setVisibility(View.GONE);
		
		viewDivider1.setVisibility(View.GONE);
		viewDivider2.setVisibility(View.GONE);
		viewDivider3.setVisibility(View.GONE);
		
		circle1Image.setVisibility(View.GONE);
		circle2Image.setVisibility(View.GONE);
		circle3Image.setVisibility(View.GONE);
		
	}
    
	private void getWifiNetworksList() {

		// Each SCAN_RESULTS_AVAILABLE broadcast rebuilds the SSID list from scratch.
		wirelessScanResultsReceiver = new BroadcastReceiver() {
			@SuppressLint("UseValueOf")
			@Override
			public void onReceive(Context context, Intent intent) {

				List<ScanResult> results = wifiManager.getScanResults();					

				ssidArray.clear();

				
				textViewDevicesFound.setVisibility(View.VISIBLE);

				for (int i = 0; i < results.size(); i++) {
					// Any capabilities string containing "WPA2" also contains "WPA", so this drops
					// exactly the networks advertising WPA2 and keeps WPA‑only and open ones.
					if ((results.get(i).capabilities.contains("WPA2") && results.get(i).capabilities.contains("WPA")) != true) {
						// Skips SSIDs already added, so an access point seen on several BSSIDs or
						// bands appears once.
						if (ssidArray.contains(results.get(i).SSID)) {
						} else {
							ssidArray.add(results.get(i).SSID);
						}						
					}
				}
				
				
				ArrayList<String> tempProfusionList = new ArrayList<String>();
				ArrayList<String> tempHostNamelist = new ArrayList<String>();

				String entry = "";
				
				for (int i = 0; i < ssidArray.size(); i++) {
					entry = ssidArray.get(i);

					// Case-insensitive match, so "ProFusion_1A" and "PROFUSION" both qualify; for
					// scan names "Home" and "ProFusion_1A" the list ends as just "ProFusion_1A".
					if (entry.toLowerCase().contains("profusion")) {
						tempProfusionList.add(entry);
					} else {
						tempHostNamelist.add(entry);
					}
				}
				
				ssidArray.clear();
				
				// Only the profusion entries are put back; the other names are not shown.
				ssidArray.addAll(tempProfusionList);			
				
				ssidListAdapter.notifyDataSetChanged();
				
				// profusionSSIDList now refers to the same list object the adapter shows, so a row
				// position picks the SSID shown in that row.
				profusionSSIDList = ssidArray;
				
			}
		};
		

		wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        
		if (wifiManager.isWifiEnabled() == false) {
			
			progressBarSearching.setVisibility(View.GONE);
			// Turning Wi‑Fi on here lets the scan loop below produce results without the user
			// enabling it first.
			wifiManager.setWifiEnabled(true);
			
		}

		progressBarSearching.setVisibility(View.VISIBLE);
		
		// Get existing configured networks
		List<WifiConfiguration> currentWifiConfigurations = wifiManager.getConfiguredNetworks();
		
		// Save them
		if (currentWifiConfigurations != null) {
			((Setup) getActivity()).saveWifiConfigurations(currentWifiConfigurations);
		}
	
		// Register receiver for broadcast
		IntentFilter filters = new IntentFilter();
		filters.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		// Registered before the first scan is triggered, so results from that scan are not missed.
		getActivity().registerReceiver(wirelessScanResultsReceiver, filters);
		
		final Handler handlerScanWifi = new Handler();
		// Triggers a scan immediately and then every 5 s while the fragment is attached; results
		// arrive asynchronously through the receiver above.
		handlerScanWifi.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (getActivity() != null) {					
					wifiManager.startScan();
					handlerScanWifi.postDelayed(this, 5000);
				}
			}
		}, 0);

	}
	
    public String intToIP(int i) {

    	if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
        	i = Integer.reverseBytes(i);
        }

    	BigInteger bi = BigInteger.valueOf(i);

        InetAddress addr = null;
        try {
			addr = InetAddress.getByAddress(bi.toByteArray());
		} catch (UnknownHostException e) {
		}

		String address;
        if (addr == null) {
			address = "0.0.0.0";
		} else {
			address = addr.getHostAddress();
		}
        
        return address;
    }
    

	// Sign In
	private class LogInTask extends AsyncTask<String, Void, String[]> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String[] doInBackground(String... profusionIP) {
			try {
				return sendData(profusionIP[0]);
			} catch (IOException e) {
				return null;
			}			
		}

		@Override
		protected void onPostExecute(String[] result) {
			
			// Builds on sendData's two-slot result: slot 0 is the status code or a retry marker,
			// slot 1 the raw response body.
			if (result == null) {
				Toast.makeText(getActivity(), "No JSON..." + result, Toast.LENGTH_LONG).show();
			} else {
				// Slot 0 stays empty when the request failed with an IO or unknown-host error; the
				// body is shown if present and login is retried after the one-second delay.
				if ( result[0] == null || result[0].equals("")) {
					if (result[1] != null && !result[1].equals(""))
						Toast.makeText(getActivity(), result[1], Toast.LENGTH_LONG).show();
					
					textConnecting.setVisibility(View.VISIBLE);
					loginToProfusion();
					
				} else {

					Log.e(TAG, "Sign In Status Code --> " + result[0]);
					Log.e(TAG, "Sign In  --> " + result[1]);					
						
					// Either spelling of success moves setup on: the address goes to Setup and the
					// container is replaced with FragmentSetName.
					if (result[0].equals("CODE_OK") || result[0].equals("OK")
							) {
						
						Bundle args = new Bundle();
						// This is the outer field, not the task's varargs parameter, so it is the
						// address the login was attempted with unless it changed meanwhile.
						args.putString("profusionIP", profusionIP);
						((Setup) getActivity()).setProfusionIP(profusionIP);
						
						FragmentSetName fragmentSetName = (FragmentSetName) Fragment.instantiate(getActivity(),FragmentSetName.class.getName());
						fragmentSetName.setArguments(args);
						
						((Setup) getActivity()).startSetName();
						
						FragmentManager fragmentManager = getActivity()
								.getSupportFragmentManager();
						FragmentTransaction ft = fragmentManager
								.beginTransaction();
						ft.replace(R.id.container, fragmentSetName, "setup_set_name");
						ft.commit();
						
						textConnecting.setVisibility(View.GONE);
						
					} else if (result[0].equals("loginToProfusion")) {
						textConnecting.setVisibility(View.VISIBLE);
						loginToProfusion();
						
					}
				}
			}
		}

		// Sends the login request to the device
		private String[] sendData(String profusionIP) throws IOException {

			// Both slots start null and are only filled on the paths that reach them.
			String[] result = new String[2];
			
			try {
				String URL = "https://"+profusionIP+"/login";
				
				HttpClient client = CustomHttpClient.getNewHttpClient();

				HttpPost post = new HttpPost(URL);

				// A fresh cookie store per request means the session id read below comes only from
				// this response.
				CookieStore cookieStore = new BasicCookieStore();
				HttpContext httpContext = new BasicHttpContext();
				httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

				//Gets the date
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmssZ");
		        String date = dateFormat.format(new Date());
				
		        // The token input joins method, host, path and the timestamp with newlines; the
		        // same date string is sent in X-AUTH-Date, so header and token share one
		        // timestamp.
		        String content = "POST\n"+profusionIP+"\n/login\n"+date;
		        String token = Setup.encode("YOUR_AUTH_TOKEN", content);
		        // Line breaks are removed from the encoded token so it fits in a single header
		        // value.
		        token = token.replace("\n", "");

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

				// The form list is empty, so the request body is an empty url-encoded form.
				post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				post.setHeader("Accept", "application/json");
				post.addHeader("Content-Type", "application/x-www-form-urlencoded");
				post.addHeader("X-AUTH-Date", date);
				post.addHeader("Authorization",
						"HMAC-SHA256 token="
								+ token);

				// Execute HTTP Post Request
				HttpResponse response = client.execute(post, httpContext);
				// save session id from response
				String sessionId = cookieStore.getCookies().get(0).getValue();
				// Stored before the body is parsed, so the session id is kept even if parsing then
				// fails.
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putString("session_id", sessionId);
				editor.commit();
				
				String responseBody = EntityUtils.toString(response.getEntity());
				// The status code inside the JSON body decides the outcome in onPostExecute, not
				// the HTTP status line.
				result[0] = new GsonBuilder().create().fromJson(
						responseBody, ResponseInit.class).getStatus()
						.getCode();
				result[1] = responseBody;

			} catch (UnknownHostException e) {
				Log.e("LogIn_HTTP_tag", "error in UnkownHostException... "  + e.toString() );
			} catch (IOException e) {
				Log.e("LogIn_HTTP_tag", "error in IO... " + e.toString());
			}catch (Exception e) {
				Log.e("LogIn_HTTP_tag", "error in http connection " + e.toString());
				// Any failure other than IO or unknown host, including parse errors and a missing
				// cookie, becomes the retry marker.
				result[0] = "loginToProfusion";
			}
					
			return result;
		}


	}



}
