/*
 * Finds devices on the phone's Wi-Fi subnet, lists them, and logs in to the one the user taps.
 * WebsiteTask pings every address from .0 to .254 in parallel and sends an HTTPS POST to /config
 * on each reachable host other than the gateway. It returns the hosts that answer with an OK
 * status as a comma-separated string, then starts itself again. Each newly seen address goes to
 * GetInfoTask, which logs in with an HMAC-signed request, reads the device ID from getInfo and
 * adds a list row. Tapping a row runs LogInTask, which stores the session and opens
 * PandoraWebViewActivity. onPause cancels the tasks and onResume restarts the scan; an NSD service
 * is also registered and its discovery is started and stopped with those lifecycle calls.
 */
package com.jalrevex.profusionio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import custom.mamager.Utils;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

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
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Holds the list state shared by the three AsyncTasks; all of it is touched only in onPostExecute
 * on the main thread, except IPList, which the ping threads fill.
 */
public class FragmentConnectExistingNew extends Fragment {

    WebsiteTask websiteTask;
    GetInfoTask getInfoTask;
    LogInTask logInTask;

    /**
     * Equal to the number of probed addresses (.0 to .254), so the pool gives every ping its own
     * thread and all of them wait on their timeouts at the same time.
     */
    private static final int NB_THREADS = 255;
    //This holds the list of IP which are reachable.

    ArrayList<String> IPList;
    /**
     * Address of the row the user tapped; LogInTask reads it back in onPostExecute to pass to the
     * web view.
     */
    String profusionIP = "";
    /**
     * A free local port picked in onViewCreated and registered with NsdHelper.
     */
    private int PORT;

    TextView textSearch, textScanResult;

    ProgressBar progressBarSearching;

    /**
     * ipArray, displayNameArray and deviceIDArray are appended together in GetInfoTask, so a list
     * position picks the matching IP; ipArrayTemp holds every address already handed to
     * GetInfoTask, and profusionIPList collects hosts seen during scans.
     */
    ArrayList<String> ipArray, ipArrayTemp, displayNameArray, deviceIDArray, profusionIPList;

    ArrayAdapter<String> ipListAdapter;

    private static final String TAG = "ConnectExist_Fragment";


    private SharedPreferences sharedPref;

    private NsdHelper mNsdHelper;

    private ListView list;

    private ImageView circle1Image, circle2Image, circle3Image;

    private TextView deviceNotFoundText, deviceNotFound2Text, deviceNotFound3Text, deviceNotFound4Text, deviceNotFound5Text;

    private Button btnConnect;

    private View viewDivider1, viewDivider2, viewDivider3;

    public static boolean connectTOExisting;
    private TextView textWebResult, textIP;

    EditText editTextManulIP;
    private Button btnManualConnect;
    RelativeLayout layoutManual;

    boolean isProfusion =  false;

    /**
     * Counts consecutive scans that found nothing; on the third empty scan WebsiteTask shows the
     * not-found message and resets it.
     */
    int counterDeviceNotFound = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_connect_existing,
                container, false);

        // Static, so it is readable from outside without a reference to this fragment.
        connectTOExisting = true;
        sharedPref = getActivity().getSharedPreferences(
                getString(R.string.prefLibrary), Context.MODE_PRIVATE);

        final Typeface tfKoroLight = Typeface.createFromAsset(getActivity()
                .getAssets(), "fonts/Korolev-Light.otf");

        layoutManual = (RelativeLayout) view.findViewById(R.id.layoutManual);
        progressBarSearching = (ProgressBar) view.findViewById(R.id.progressBarSearching);

        textSearch = (TextView) view.findViewById(R.id.textSearch);
        textSearch.setTypeface(tfKoroLight);

        deviceNotFoundText = (TextView) view.findViewById(R.id.deviceNotFoundText);
        deviceNotFound2Text = (TextView) view.findViewById(R.id.deviceNotFound2Text);
        deviceNotFound3Text = (TextView) view.findViewById(R.id.deviceNotFound3Text);
        deviceNotFound4Text = (TextView) view.findViewById(R.id.deviceNotFound4Text);
        deviceNotFound5Text = (TextView) view.findViewById(R.id.deviceNotFound5Text);

        viewDivider1 = view.findViewById(R.id.viewDivider1);
        viewDivider2 = view.findViewById(R.id.viewDivider2);
        viewDivider3 = view.findViewById(R.id.viewDivider3);

        circle1Image = (ImageView) view.findViewById(R.id.circle1Image);
        circle2Image = (ImageView) view.findViewById(R.id.circle2Image);
        circle3Image = (ImageView) view.findViewById(R.id.circle3Image);

        btnConnect = (Button) view.findViewById(R.id.btnConnect);

        // The not-found group starts hidden; WebsiteTask shows it only after three empty scans.
        deviceNotFoundMessage(View.GONE);
        // Retry button: starts a fresh scan and forgets which addresses were already queried, so
        // the next scan sends every found host to GetInfoTask again.
        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                deviceNotFoundMessage(View.GONE);

                websiteTask = new WebsiteTask();
                websiteTask.execute();

                ipArray.clear();
                ipArrayTemp.clear();

                ipListAdapter.notifyDataSetChanged();

                progressBarSearching.setVisibility(View.VISIBLE);
                textSearch.setVisibility(View.VISIBLE);

                AppManager.getContext().trackEvent("Click", "ConnectToExistingButton", "ConnectToExistingFragment");

            }
        });


        // LIST
        list = (ListView) view.findViewById(R.id.listView);
        ipArray = new ArrayList<>();
        ipArrayTemp = new ArrayList<>();
        displayNameArray = new ArrayList<>();
        deviceIDArray = new ArrayList<>();
        profusionIPList = new ArrayList<>();

        IPList = new ArrayList<>();
        IPList.clear();

        // The adapter shows displayNameArray, so notifyDataSetChanged must follow each change to
        // that list.
        ipListAdapter = new CustomListAdapter(getActivity(),
                R.layout.list_black_text, displayNameArray);
        list.setAdapter(ipListAdapter);

        // One-element array so the anonymous listener can replace the remembered row while the
        // captured local stays final.
        final View[] selectedRow = new View[1];
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long id) {

                // Works only because GetInfoTask adds to ipArray in the same step as
                // displayNameArray, which keeps the row position and the IP index equal.
                profusionIP = ipArray.get(position);

                // Stored before the login starts, so the address is saved even if the login then
                // fails.
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("profusionIP", profusionIP);
                editor.commit();

                progressBarSearching.setVisibility(View.VISIBLE);

                // Returns the previously highlighted row to white before the tapped row is
                // highlighted below.
                if (selectedRow[0] != null) {
                    selectedRow[0].setBackgroundResource(R.color.white);
                    view.setEnabled(false);
                    selectedRow[0].setClickable(false);
                }

                selectedRow[0] = view;

                view.setBackgroundResource(R.color.divider_color);

                view.setEnabled(true);
                view.setClickable(true);

                // The spinner shown above stays up until LogInTask's onPostExecute hides it on
                // success or failure.
                logInTask = new LogInTask();
                logInTask.execute(profusionIP);

                AppManager.getContext().trackEvent("Click", "Profusion Device", "ConnectToExistingFragment");

            }
        });

        return view;
    }

    /**
     * Starts the first scan once the view exists, because WebsiteTask and the helpers it calls use
     * the views and sharedPref set in onCreateView.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        // start profusion service
        mNsdHelper = new NsdHelper(getActivity());
        mNsdHelper.initializeNsd();

        try {
            // Binding to port 0 lets the system choose a free port; the socket is closed at once
            // and only the number is kept for NSD registration. If anything here fails, the error
            // is ignored and no service is registered.
            ServerSocket s = new ServerSocket(0);
            int localPort = s.getLocalPort();
            s.close();
            PORT = localPort;
            mNsdHelper.registerService(PORT);
        } catch (Exception e) {
        }

        // First scan; each WebsiteTask starts the next one from its onPostExecute, so scanning
        // keeps going while the fragment is shown.
        websiteTask = new WebsiteTask();
        websiteTask.execute();

        progressBarSearching.setVisibility(View.VISIBLE);
    }

    /**
     * Shows or hides the retry button, the five not-found texts, the three dividers and the three
     * circles together, so they never appear partly.
     */
    private void deviceNotFoundMessage(int visibility) {

        btnConnect.setVisibility(visibility);

        deviceNotFoundText.setVisibility(visibility);
        deviceNotFound2Text.setVisibility(visibility);
        deviceNotFound3Text.setVisibility(visibility);
        deviceNotFound4Text.setVisibility(visibility);
        deviceNotFound5Text.setVisibility(visibility);

        viewDivider1.setVisibility(visibility);
        viewDivider2.setVisibility(visibility);
        viewDivider3.setVisibility(visibility);

        circle1Image.setVisibility(visibility);
        circle2Image.setVisibility(visibility);
        circle3Image.setVisibility(visibility);
    }

    /**
     * cancel(true) interrupts the background threads, so a scan waiting in awaitTermination
     * returns early; a cancelled AsyncTask does not run onPostExecute, which stops the scan from
     * restarting itself.
     */
    @Override
    public void onPause() {

        if(mNsdHelper != null)
            mNsdHelper.stopDiscovery();

        if(websiteTask != null)
            websiteTask.cancel(true);
        if(getInfoTask != null)
            getInfoTask.cancel(true);
        if(logInTask != null)
            logInTask.cancel(true);

        super.onPause();
    }

    /**
     * Tears down the NsdHelper created in onViewCreated.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mNsdHelper.tearDown();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Discovery restarts on every resume, paired with stopDiscovery in onPause.
        if (mNsdHelper != null) {
            mNsdHelper.discoverServices();
        }

        // The scan that onPause cancelled starts again.
        if (websiteTask != null && websiteTask.isCancelled()) {
            websiteTask = new WebsiteTask();
            websiteTask.execute();
        }
    }

    /**
     * Builds the job run once per address by the scan's thread pool; a host that answers within
     * the timeout is added to IPList, and every other result is only logged.
     */
    private Runnable pingRunnable(final String ip) {
        return new Runnable() {
            public void run() {
                InetAddress ping = null;

                try {
                    String KEY = "ping_time_position";
                    // The timeout comes from the saved settings position, default index 0, looked
                    // up in Constants.Settings.spinnerList; isReachable reads it as milliseconds.
                    int ping_time_position = sharedPref.getInt(KEY, 0);
                    int PING_TIMEOUT = Constants.Settings.spinnerList[ping_time_position];

                    ping = InetAddress.getByName(ip);
                    if (ping.isReachable(PING_TIMEOUT)) {
                        try {

                            // Up to 255 pings run at once, so the adds take turns.
                            synchronized (IPList) {
                                IPList.add(ip);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.d(TAG, ip + " => Result:reachable ");
                    } else {
                        Log.d(TAG, ip + " => Result:not reachable ");
                    }
                } catch (UnknownHostException ex) {
                    Log.e(TAG, "Not found", ex);
                } catch (IOException e) {
                    Log.e(TAG, "IO Error", e);
                }
            };
        };
    }

    // Logs in to the selected device and opens the web view on success.
    private class LogInTask extends AsyncTask<String, Void, String[]> {
        /**
         * Runs the login off the main thread; sendData catches its own errors and always returns
         * an array, so a failure shows up as a null code rather than a null result.
         */
        @Override
        protected String[] doInBackground(String... ips) {

            String[] statusAndResponse = null;

            try {
                statusAndResponse = this.sendData(ips[0]);
            } catch (IOException e) {

            }

            return statusAndResponse;
        }// end doInBackground

        @Override
        protected void onPreExecute() {

        }

        /**
         * Runs on the main thread after the login request.
         */
        protected void onPostExecute(String[] result) {

            // The login failed or was refused: stop the spinner and say so, so another tap can
            // try again.
            if (result == null || !("CODE_OK".equals(result[0]) || "OK".equals(result[0]))) {
                progressBarSearching.setVisibility(View.INVISIBLE);
                Toast.makeText(getActivity(), "Unable to connect to the ProFusion, please try again", Toast.LENGTH_LONG).show();
                return;
            }

            // Only a result whose code is CODE_OK or OK gets past the check above, so this branch
            // always logs and opens the web view.
            if (result != null && result[0] != null) {
                if (!result[0].equals("")) {

                    Log.e(TAG, "Sign In Status Code --> " + result[0]);
                    Log.e(TAG, "Sign In  --> " + result[1]);

                    if (result[0].equals("CODE_OK") || result[0].equals("OK")) {

                        progressBarSearching.setVisibility(View.INVISIBLE);

                        // The fragment may have been detached while the request ran, in which case
                        // there is no activity to start from.
                        if(getActivity() == null)
                            Log.d(TAG, "Activity context is null");
                        else {

                            Intent intent = new Intent(getActivity(),
                                    PandoraWebViewActivity.class);

                            Bundle bundle = new Bundle();
                            bundle.putString("profusionIP", profusionIP);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            // Finishing the host activity removes this screen, so the back button
                            // does not return to the device list.
                            getActivity().finish();
                        }
                    }
                }

            }

        }

        /**
         * Signs and sends a POST to /login, stores the returned session cookie in preferences as
         * session_id, and returns [status code, response body]. Any exception is logged and leaves
         * null entries in the array.
         */
        private String[] sendData(String ipAddress) throws IOException {

            String[] statusAndResponse = new String[2];
            try {
                // HTTPS on the default port of the given address, through the client built by
                // CustomHttpClient.
                String url = "https://" + ipAddress + "/login";
                HttpClient httpClient = CustomHttpClient.getNewHttpClient();
                HttpPost httpPost = new HttpPost(url);
                CookieStore cookieStore = new BasicCookieStore();
                HttpContext localContext = new BasicHttpContext();
                localContext.setAttribute(ClientContext.COOKIE_STORE,
                        cookieStore);

                // Compact local time with a numeric zone offset; the same value is sent as
                // X-AUTH-Date, so the signed text and the header match.
                String ts = new SimpleDateFormat("yyyyMMdd'T'HHmmssZ").format(new Date());
                // Signed text is the method, host, path and timestamp, each on its own line.
                String strcanonicalString = "POST" + "\n" + ipAddress + "\n"
                        + "/login" + "\n" + ts;

                // Signed with a fixed key by Setup.encode; line breaks are removed because an HTTP
                // header value must fit on one line.
                String token = Setup
                        .encode("HMAC_KEY_PLACEHOLDER", strcanonicalString)
                        .replace("\n", "");

                List<NameValuePair> nameValuePairs = new ArrayList<>();
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                httpPost.setHeader("Accept", "application/json"); //HTTP/1.1
                httpPost.addHeader("Content-Type",
                        "application/x-www-form-urlencoded");
                httpPost.addHeader("X-AUTH-Date", ts);
                httpPost.addHeader("Authorization", "HMAC-SHA256 token="
                        + token);

                // Send post request
                HttpResponse response = httpClient.execute(httpPost,
                        localContext);

                // Get session ID
                List<Cookie> cookies = cookieStore.getCookies();
                // Save
                String sessionID = cookies.get(0).getValue();
                // Taken from the first cookie the server set; if it set none, cookies.get(0)
                // throws and the last catch logs it, so nothing is saved.
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("session_id", sessionID);
                editor.commit();

                String jsonResponse = EntityUtils.toString(response
                        .getEntity());
                Gson gson = new GsonBuilder().create();
                ResponseInit getstatus = gson.fromJson(jsonResponse,
                        ResponseInit.class);

                // A body without a status object makes this line throw, which the catch below
                // turns into a null code.
                statusAndResponse[0] = getstatus.getStatus().getCode();
                statusAndResponse[1] = jsonResponse;

            } catch (UnknownHostException e) {
                Log.e("LogIn_HTTP_tag", "error in UnkownHostException... "
                        + e.toString());

            } catch (IOException e) {
                Log.e("LogIn_HTTP_tag",
                        "error in IO... " + e.toString());
            } catch (Exception e) {
                Log.e("LogIn_HTTP_tag", "error in http connection "
                        + e.toString());

            }

            return statusAndResponse;
        }

    }

    // Logs in to a found device and reads its info to add it to the list.
    private class GetInfoTask extends AsyncTask<String, Void, String[]> {
        /**
         * Runs the two-step login and getInfo for one address found by a scan.
         */
        @Override
        protected String[] doInBackground(String... ips) {

            String[] statusAndResponse = null;

            try {
                statusAndResponse = this.sendData(ips[0]);
            } catch (IOException e) {

            }

            return statusAndResponse;
        }// end doInBackground

        @Override
        protected void onPreExecute() {

        }

        protected void onPostExecute(String[] results) {

            // results[1] holds the getInfo body when the second request completed, and results[2]
            // the address that was queried.
            if (results != null && results[0] != null) {
                if (!results[0].equals("")) {

                    Log.e(TAG, "GetInfo Status Code --> " + results[0]);
                    Log.e(TAG, "GetInfo  --> " + results[1]);

                    if (results[0].equals("CODE_OK") || results[0].equals("OK")) {

                        String jsonResponse = results[1];
                        Gson gson = new GsonBuilder().create();
                        ResponseInit responseInit = gson.fromJson(jsonResponse, ResponseInit.class);

                        String deviceID = responseInit.getData().getDeviceId();

                        // An empty ID means the device gave nothing to tell it apart by, so no row
                        // is added.
                        if(deviceID.equals("")) return;

                        // The same device can be reached at a new address in a later scan; keying
                        // on its ID keeps it to one row.
                        if(deviceIDArray.contains(deviceID))
                            return;

                        // A name the user saved under this device ID is shown as it is; otherwise
                        // the row reads, for example, Profusion-ABC123 for device ID ABC123.
                        String name = sharedPref.getString(deviceID, "Profusion");
                        Log.e(TAG, "GetInfo Save  --> " + deviceID + " -> " + name);

                        ipArray.add(results[2]);
                        deviceIDArray.add(deviceID);

                        if(name.equals("Profusion") || name.equals("profusion"))
                            displayNameArray.add(name + "-" + deviceID);
                        else
                            displayNameArray.add(name);

                        // The first device found turns the search text into a selection prompt and
                        // hides the spinner.
                        ipListAdapter.notifyDataSetChanged();
                        textSearch.setText("Select the ProFusion device");
                        progressBarSearching.setVisibility(View.GONE);
                    }
                }

            }

        }

        /**
         * Returns [code, body, address]: it first logs in as LogInTask does, but keeps the session
         * ID only in memory, then calls getInfo with it. The address slot is filled only when the
         * login succeeded.
         */
        private String[] sendData(String ipAddress) throws IOException {

            String[] statusAndResponse = new String[3];
            try {
                String url = "https://" + ipAddress + "/login";
                HttpClient httpClient = CustomHttpClient.getNewHttpClient();
                HttpPost httpPost = new HttpPost(url);
                CookieStore cookieStore = new BasicCookieStore();
                HttpContext localContext = new BasicHttpContext();
                localContext.setAttribute(ClientContext.COOKIE_STORE,
                        cookieStore);

                String ts = new SimpleDateFormat("yyyyMMdd'T'HHmmssZ").format(new Date());
                String strcanonicalString = "POST" + "\n" + ipAddress + "\n"
                        + "/login" + "\n" + ts;

                String token = Setup
                        .encode("HMAC_KEY_PLACEHOLDER", strcanonicalString)
                        .replace("\n", "");

                List<NameValuePair> nameValuePairs = new ArrayList<>();
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                httpPost.setHeader("Accept", "application/json"); //HTTP/1.1
                httpPost.addHeader("Content-Type",
                        "application/x-www-form-urlencoded");
                httpPost.addHeader("X-AUTH-Date", ts);
                httpPost.addHeader("Authorization", "HMAC-SHA256 token="
                        + token);

                // Send post request
                HttpResponse response = httpClient.execute(httpPost,
                        localContext);

                // Get session ID
                List<Cookie> cookies = cookieStore.getCookies();
                // Kept local instead of saved in preferences, so it does not replace the
                // session_id a user login stored.
                String sessionID = cookies.get(0).getValue();

                String jsonResponse = EntityUtils.toString(response
                        .getEntity());

                Gson gson = new GsonBuilder().create();
                ResponseInit getstatus = gson.fromJson(jsonResponse,
                        ResponseInit.class);

                statusAndResponse[0] = getstatus.getStatus().getCode();
                statusAndResponse[1] = jsonResponse;

                // getInfo is asked for only after a successful login, since it needs the session
                // cookie.
                if (statusAndResponse[0].equals("CODE_OK") || statusAndResponse[0].equals("OK")) {
                    //get info
                    String infoUrl = "https://" + ipAddress + "/api/v1/config/getInfo";
                    HttpClient infoClient = CustomHttpClient.getNewHttpClient();
                    HttpPost post = new HttpPost(infoUrl);

                    BasicCookieStore infoCookieStore = new BasicCookieStore();
                    // The session is sent as a cookie named sessionId that is valid for the device
                    // address at every path.
                    BasicClientCookie sessionCookie = new BasicClientCookie(
                            "sessionId", sessionID);
                    sessionCookie.setDomain(ipAddress);
                    sessionCookie.setPath("/");
                    infoCookieStore.addCookie(sessionCookie);
                    HttpContext infoContext = new BasicHttpContext();
                    infoContext.setAttribute(ClientContext.COOKIE_STORE,
                            infoCookieStore);

                    // format: yyyyMMdd'T'HHmmssZ
                   String infoTs = new SimpleDateFormat("yyyyMMdd'T'HHmmssZ").format(new Date());

                    // Same layout as the login signature plus the session ID as a fifth line, so
                    // the token is tied to this session.
                    String infoCanonicalString = "POST" + "\n" + ipAddress + "\n"
                            + "/api/v1/config/getInfo" + "\n"
                            + infoTs + "\n" + sessionID;

                    String infoToken = Setup
                            .encode("HMAC_KEY_PLACEHOLDER", infoCanonicalString)
                            .replace("\n", "");

                    post.setHeader("Accept", "application/json"); //HTTP/1.1
                    post.addHeader("Content-Type",
                            "application/x-www-form-urlencoded");
                    post.addHeader("X-AUTH-Date", infoTs);
                    post.addHeader("Authorization",
                            "HMAC-SHA256 token=" + infoToken);

                    HttpResponse infoResponse = infoClient.execute(post,
                            infoContext);

                    String infoJsonResponse = EntityUtils.toString(infoResponse
                            .getEntity());

                    gson = new GsonBuilder().create();
                    getstatus = gson.fromJson(infoJsonResponse,
                            ResponseInit.class);

                    // Overwrites the login status with the getInfo status, so onPostExecute judges
                    // the second request.
                    statusAndResponse[0] = getstatus.getStatus().getCode();
                    statusAndResponse[1] = infoJsonResponse;
                    statusAndResponse[2] = ipAddress;
                }

            } catch (UnknownHostException e) {
                Log.e("GetInfo_HTTP_tag", "error in UnkownHostException... "
                        + e.toString());

            } catch (IOException e) {
                Log.e("GetInfo_HTTP_tag",
                        "error in IO... " + e.toString());
            } catch (Exception e) {
                Log.e("GetInfo_HTTP_tag", "error in http connection "
                        + e.toString());

            }

            return statusAndResponse;
        }

    }

    /**
     * One full subnet scan per instance; its onPostExecute queues info lookups and starts the next
     * scan.
     */
    private class WebsiteTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... addr) {
            try {
                // An IOException, for example from looking up the network interface, counts as an
                // empty scan, which goes through the same retry path as finding no device.
                return sendData();
            } catch (IOException e) {
                // Nothing found: onPostExecute retries and then shows the not-found message.
                return "";
            }
        }


        protected void onPreExecute() {
        }

        /**
         * Runs on the main thread when the scan completes, whether or not it found a device.
         */
        protected void onPostExecute(String results) {

            if (!results.equals("")) {

                // sendData ends each entry with a comma; split drops the trailing empty string, so
                // only addresses remain.
                String[] ipStrings = results.split(",");
                // Stuff that updates the UI
                for (String ip : ipStrings) {
                    // Each address is queried once; ipArrayTemp is cleared only by the retry
                    // button.
                    if (!ipArrayTemp.contains(ip)) {

                        ipArrayTemp.add(ip);

                        // execute() uses AsyncTask's default serial executor, so these lookups run
                        // one after another and before the scan started below.
                        getInfoTask = new GetInfoTask();
                        getInfoTask.execute(ip);
                    }
                }
                // A scan that found devices resets the empty-scan count and starts the next scan
                // right away.
                counterDeviceNotFound = 0;
                websiteTask = new WebsiteTask();
                websiteTask.execute();
            } else {
                // Retries twice: counts 0→1 and 1→2 each start another scan, and the third empty
                // result in a row (count 2) shows the not-found message.
                if (counterDeviceNotFound < 2) {
                    counterDeviceNotFound++;

                    Log.e("RETRYING_HTTP_CONNECT", "Retry #" + counterDeviceNotFound);

                    deviceNotFoundMessage(View.GONE);

                    websiteTask = new WebsiteTask();
                    websiteTask.execute();

                    ipListAdapter.notifyDataSetChanged();
                    progressBarSearching.setVisibility(View.VISIBLE);
                }else {
                    counterDeviceNotFound = 0;

                    // The scan gave up: tell the user, and offer the retry button.
                    progressBarSearching.setVisibility(View.GONE);
                    textSearch.setVisibility(View.GONE);
                    deviceNotFoundMessage(View.VISIBLE);
                }
            }

        }

        /**
         * Pings the /24 of the phone's Wi-Fi address, then POSTs to /config on each reachable host
         * except the gateway. Returns the hosts whose reply code is CODE_OK or OK, each followed
         * by a comma, or an empty string when none answer.
         */
        private String sendData() throws IOException {

            isProfusion = false;

            // *************************
            // HTTP REQUEST
            //*************************

            //Variables
            String local_gateway= "";
            //Find and store local device address to work out what the gateway & subnet is.

            WifiManager wm = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wm.getConnectionInfo();

            // WifiInfo gives the address as an int with the first octet in its low byte; intToIP
            // puts the octets back in dotted order.
            String ip = intToIP(wifiInfo.getIpAddress());
            int mask_int = wifiInfo.getIpAddress();

            Log.e("IP in Mask Integer", "" +mask_int);

            Log.e("IP Address", "" + intToIP(wifiInfo.getIpAddress()));

            NetworkInterface networkInterface = NetworkInterface.getByInetAddress(InetAddress.getByName(ip));

            // find the gateway address
            WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dhcp = wifiManager.getDhcpInfo();

            // toByteArray gives big-endian bytes; reversing them puts the DHCP gateway int in
            // dotted order, the same way intToIP reads the Wi-Fi address.
            BigInteger biginteger = BigInteger.valueOf(dhcp.gateway);

            byte[] gateway_bytes = biginteger.toByteArray();

            reverseByte(gateway_bytes);

            String RouterAddress = InetAddress.getByAddress(gateway_bytes).getHostAddress();
            Log.i(TAG, "RouterAddress" + RouterAddress);

            String KEY = "ping_time_position";
            int ping_time_position = sharedPref.getInt(KEY, 0);
            int PING_TIMEOUT = Constants.Settings.spinnerList[ping_time_position];

            local_gateway = RouterAddress;

            String foundIP = "";

            ArrayList<String> refusedHosts = new ArrayList<>();

            ip = ip.substring(0, ip.lastIndexOf('.') + 1);
            // Each scan probes only the hosts that answer its own pings.
            IPList.clear();
            ExecutorService executor = Executors.newFixedThreadPool(NB_THREADS);
            // Host numbers 0 to 254; .255 is not probed.
            for (int i = 0; i < 255; i++) {
                String ipString = ip + i;

                if (ipString != null) {
                    Runnable worker = pingRunnable(ipString);
                    executor.execute(worker);
                }
            }

            // shutdown lets the queued pings finish but accepts no more; awaitTermination then
            // waits up to 60 seconds for them.
            executor.shutdown();
            Log.i(TAG, "Waiting for executor to terminate...");
            try {
                executor.awaitTermination(60 * 1000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // Cancelled on pause: stop the pings and probe no host.
                executor.shutdownNow();
                return "";
            }
            Log.i(TAG, "Scan finished");

            // Read only after the wait above, so the list holds the pings that answered by then.
            for (String i : IPList) {
                Log.i(TAG, "Scan " + i);
                Log.i(TAG, "Scan " + local_gateway);
                // The router answers pings too, so it is skipped rather than probed as a device.
                if (!local_gateway.equals(i)) {

                    try {


                        Log.i(TAG, "TESTING IP ---> " + i);
                        if (i == null)
                            continue;

                        // A POST with an empty body; the code of the JSON reply decides whether
                        // the host is a device.
                        String server = "https://" + i + "/config";
                        String responsebody;

                        HttpClient httpclient = CustomHttpClient
                                .getNewHttpClient();
                        HttpPost p = new HttpPost(server);

                        p.setHeader("Accept", "application/json"); //HTTP/1.1

                        // Get the reponse and Headers
                        HttpResponse httpResponse = httpclient.execute(p);
                        responsebody = EntityUtils.toString(httpResponse.getEntity());

                        Gson gson = new GsonBuilder().create();
                        ResponseInit getstatus = gson.fromJson(responsebody, ResponseInit.class);

                        Log.i(TAG, "TYPE --> " + getstatus.getData().getType());

                        String code = getstatus.getStatus().getCode();
                        Log.i(TAG, "CODE --> " + code);

                        // Any other code, or a reply Gson cannot read, leaves the host out of the
                        // result.
                        if (code.equals("CODE_OK") || code.equals("OK")) {

                            isProfusion = true;

                            //check if previously found
                            if (!("," + foundIP).contains("," + i + ",")) {
                                foundIP += i + ",";
                                profusionIPList.add(i);
                            }

                        }
                    } catch (UnknownHostException e) {
                        Log.e("HTTP_tag", "error in UnkownHostException... " + e.toString());
                    } catch (IOException e) {
                        // A refused connection records the network prefix in refusedHosts; any
                        // other I/O failure stores a username through Utils and adds the host to
                        // profusionIPList without adding it to the result.
                        if (String.valueOf(e.getMessage()).contains("Connection to refused")) {
                            refusedHosts.add(ip);
                        } else {

                            Utils.setUsername(AppManager.getContext(), "mood");

                            profusionIPList.add(i);
                        }
                    } catch (Exception e) {
                        Log.e("HTTP_tag", "error in http connection " + e.toString());
                    }
                }
            }

            // Callers split this on commas; an empty string means no device answered.
            return foundIP;
        }


    }





    /**
     * Reads the low byte as the first octet: 0x0101A8C0 gives 192.168.1.1. The masks keep each
     * shifted byte in 0–255, even for negative ints.
     */
    public String intToIP(int i) {

        return ( i & 0xFF) + "." +
                ((i >> 8 ) & 0xFF) + "." +
                ((i >> 16 ) & 0xFF) + "." +
                (i >> 24 & 0xFF);
    }

    /**
     * Reverses the array in place by swapping from both ends; a null array is left alone, and an
     * odd middle element stays put, so [1,2,3] becomes [3,2,1].
     */
    public static void reverseByte(byte[] data) {

        if (data == null) return;

        // Stops when the indices meet, so each pair is swapped only once.
        for (int i = 0, j = data.length - 1; i < j; i++, j--) {
            byte temp = data[j];
            data[j] = data[i];
            data[i] = temp;
        }
    }

}
