/*
 * Lets the user name the device at profusionIP during setup and records that name against the
 * device's id. Pressing Set Name stores the draft name, then GetInfoTask posts a signed request
 * carrying the saved session cookie to the device's getInfo endpoint. On success the name is
 * stored under the returned device id and the network settings screen replaces this one. An error
 * code sends LogInTask for a new session cookie, and a login success runs saveDeviceName again,
 * which restarts GetInfoTask. Other failures go through retry, whose failedTries counter is shared
 * by both tasks and is reset only by a getInfo success or by retry giving up.
 */
package com.jalrevex.profusionio;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import custom.mamager.Utils;

import java.io.IOException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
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
 * The host activity must be Setup, because onCreateView, onResume, the support link and
 * GetInfoTask all cast getActivity() to it. The fragment must also be created with a "profusionIP"
 * argument.
 */
public class FragmentSetName extends Fragment implements TextWatcher {

    private static final String TAG = "SetName_Fragment";

    /**
     * These hold the latest instance of each task. A new instance is made before every retry
     * because an AsyncTask can execute only once.
     */
    GetInfoTask getInfoTask;
    LogInTask logInTask;
    private SharedPreferences sharedPref;

    Button btnSetName;
    EditText editTextName;
    TextView textView1;

    TextView textViewBackArrow;
    TextView textProfusionInfo;
    TextView textProfusionInfo2;

    TextView textViewCallSupport;

    /**
     * The device host read from the fragment arguments. It builds every request URL and is part of
     * every signed message.
     */
    String profusionIP = "";
    /**
     * Refreshed from editTextName by saveDeviceName before each request, and stored by GetInfoTask
     * on success.
     */
    String deviceName = "";

    /**
     * Static, so once this screen has been created it stays true for the process; this file never
     * sets it back to false.
     */
    public static boolean isNameSet;

    private ProgressBar mProgressBar;

    // Failed requests in a row; see retry.
    int failedTries = 0;
    /**
     * Because retry pre-increments the counter, the 10th failure in a row stops instead of
     * scheduling another try. One press therefore makes at most ten failed requests, counting
     * login and getInfo requests together.
     */
    private static final int MAX_TRIES = 10;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(
                R.layout.fragment_set_name, container, false);

        Log.d(TAG, "onCreateView()");

        isNameSet = true;

        // getArguments() must be non-null here, and the caller supplies the device host under
        // "profusionIP".
        profusionIP = getArguments().getString("profusionIP");

        // The same preference file holds the draft name, the session id and the saved names used
        // by both tasks.
        sharedPref = getActivity().getSharedPreferences(getString(R.string.prefLibrary), Context.MODE_PRIVATE);
        ((Setup) getActivity()).startSetName();

        Typeface fontKorolevLight = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Korolev-Light.otf");
        Typeface fontKorolevLightItalic = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Korolev-LightItalic.otf");
        Typeface fontKorolevMedium = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Korolev-Medium.otf");
        Typeface fontAwesome = Typeface.createFromAsset(getActivity().getAssets(), "fonts/FontAwesome.otf");

        mProgressBar = (ProgressBar) v.findViewById(R.id.progressBarSetName);

        btnSetName = (Button) v.findViewById(R.id.btnSetName);
        // The span ranges split the 10-character label: 0 to 8 is "Set Name" in the light face and
        // 8 to 10 is " >" in FontAwesome. Changing the text means changing these indexes too.
        SpannableStringBuilder builder = new SpannableStringBuilder("Set Name >");
        builder.setSpan(new CustomTypefaceSpan("", fontKorolevLight), 0, 8, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        builder.setSpan(new CustomTypefaceSpan("", fontAwesome), 8, 10, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        btnSetName.setText(builder);
        btnSetName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDeviceName();
                // The analytics event fires after saveDeviceName returns, even when an empty name
                // only produced the warning.
                Utils.setNameEvent(AppManager.getMixPanelInstance(), "SaveDeviceName");
            }
        });

        editTextName = (EditText) v.findViewById(R.id.editTextName);

        // Registered before setText below, so the restored draft name also passes through
        // afterTextChanged and fills deviceName.
        editTextName.addTextChangedListener(this);

        // Restores the draft stored by saveDeviceName, so returning to this screen shows the name
        // last submitted, or an empty field if there is none.
        editTextName.setText(sharedPref.getString("setup_temp_devie_name", ""));
        editTextName.setTypeface(fontKorolevLightItalic);

        textView1 = (TextView) v.findViewById(R.id.textView1);
        textViewBackArrow = (TextView) v.findViewById(R.id.textViewBackArrow);
        textProfusionInfo = (TextView) v.findViewById(R.id.textProfusionInfo);
        textProfusionInfo2 = (TextView) v.findViewById(R.id.textProfusionInfo2);

        textViewCallSupport = (TextView) v.findViewById(R.id.textViewCallSupport);

        textView1.setTypeface(fontKorolevLight);
        textViewBackArrow.setTypeface(fontAwesome);
        textProfusionInfo.setTypeface(fontKorolevLight);
        textProfusionInfo2.setTypeface(fontKorolevLight);

        textViewCallSupport.setTypeface(fontKorolevMedium);

        textViewCallSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((Setup) getActivity()).callSupport();
            }
        });

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

        deviceName = editTextName.getText().toString().replace("/[^a-zA-Z ]/g", "");
    }

    /**
     * Reads the field directly instead of relying on afterTextChanged. LogInTask also calls this
     * after a fresh login, so a name edited while retries are running is the one that gets saved.
     */
    private void saveDeviceName() {
        deviceName = editTextName.getText().toString();

        // An empty name only shows a warning; no request starts and the spinner is left as it is.
        if (deviceName.equals("")) {
            Toast.makeText(getActivity(), "Please enter a name for the device", Toast.LENGTH_LONG).show();
        } else {
            mProgressBar.setVisibility(View.VISIBLE);

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("setup_temp_devie_name", deviceName);
            // commit() writes synchronously, so the draft is on disk before the request starts.
            editor.commit();

            // A new task is created on each press, since an AsyncTask instance cannot run twice.
            getInfoTask = new GetInfoTask();
            getInfoTask.execute(new String[]{profusionIP});
        }
    }

    /**
     * Reports this screen's step, 2, to Setup every time the fragment resumes.
     */
    @Override
    public void onResume() {

        ((Setup) getActivity()).setFragmentPosition(2);
        super.onResume();
    }

    /**
     * Runs a failed request's next try a second later. After MAX_TRIES failures in a row it stops,
     * hides the spinner and tells the user, who can press Set Name again.
     */
    private void retry(final AsyncTask<String, Void, String[]> task) {
        // A detached fragment ends the chain without counting the failure, since getActivity() and
        // the views are no longer usable.
        if (getActivity() == null)
            return;
        // Example: after nine failures the counter is 9. The next failure makes it 10, which
        // resets it to 0, hides the spinner and shows the message, so a later press gets a full
        // set of tries.
        if (++failedTries >= MAX_TRIES) {
            failedTries = 0;
            mProgressBar.setVisibility(View.GONE);
            Toast.makeText(getActivity(), "The ProFusion does not answer, please try again", Toast.LENGTH_LONG).show();
            return;
        }
        // new Handler() binds to the calling thread's looper. retry is called from onPostExecute
        // on the UI thread, so the delayed execute also runs there, as AsyncTask requires.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Both task kinds take the host as params[0], so one call serves either kind.
                task.execute(new String[]{profusionIP});
            }
        }, 1000);
    }

    /**
     * Gets a fresh session cookie from /login. On an OK code it reruns saveDeviceName, so the
     * getInfo request is tried again with the new session.
     */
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

            // null means sendData hit an exception, such as an unknown host, an IO error, no
            // cookie in the reply, or a body it could not parse, and it leads to another login
            // try.
            if (result != null) {

                if (result[0] != null && !result[0].equals("")) {

                    if (result[0].equals("CODE_OK") || result[0].equals("OK")) {

                        // A login success does not reset failedTries, so the login and getInfo
                        // attempts made for one press count against the same limit.
                        saveDeviceName();

                    } else {
                        logInTask = new LogInTask();
                        retry(logInTask);
                    }
                } else {

                    // result[1] holds the raw response body, so a reply that parsed without a
                    // status code but had content is retried as a login.
                    if (result[1] != null && !result[1].equals("")) {
                        logInTask = new LogInTask();
                        retry(logInTask);
                    }
                }

            } else {
                logInTask = new LogInTask();
                retry(logInTask);
            }
        }

        /**
         * Posts an empty form to /login, signed with an HMAC over the method, host, path and
         * X-AUTH-Date, and stores the first cookie the device sets as session_id for GetInfoTask.
         * Returns {status code, raw body}, or null on any exception.
         */
        private String[] sendData(String profusionIP) throws IOException {

            String res = "";
            String[] status = new String[2];

            try {
                String URL = "https://" + profusionIP + "/login";

                HttpClient httpclient = CustomHttpClient.getNewHttpClient();
                HttpPost httppost = new HttpPost(URL);

                // A fresh store for each request, so only cookies from this response are in it
                // when it is read below.
                CookieStore cookieStore = new BasicCookieStore();

                // Création du contexte HTTP
                HttpContext httpContext = new BasicHttpContext();

                // Affectation du cookie au contexte
                httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

                // Ajout des en-têtes HTTP

                String xauthdate = new SimpleDateFormat("yyyyMMdd'T'HHmmssZ").format(new Date());
                // The signed text has four lines: POST, the host, /login and the date. GetInfoTask
                // signs the same layout with the session id added as a fifth line.
                String message2encode = "POST" + "\n" + profusionIP + "\n" + "/login" + "\n" + xauthdate;
                // Line breaks are removed so the token stays a single header value.
                String encoded = Setup.encode("HMAC_KEY_PLACEHOLDER", message2encode).replace("\n", "");

                List<NameValuePair> pairs = new ArrayList<NameValuePair>();
                // The form has no pairs, so the body is empty even though a form Content-Type is
                // declared.
                httppost.setEntity(new UrlEncodedFormEntity(pairs));

                httppost.setHeader("Accept", "application/json");
                httppost.addHeader("Content-Type", "application/x-www-form-urlencoded");
                httppost.addHeader("X-AUTH-Date", xauthdate);
                httppost.addHeader("Authorization", "HMAC-SHA256 token=" + encoded);

                HttpResponse response = httpclient.execute(httppost, httpContext);

                // Mémorisation des cookies reçus dans le cookie store
                List<Cookie> cookies = cookieStore.getCookies();

                // Takes the first cookie, whatever its name. If there is no cookie this throws
                // IndexOutOfBoundsException, which the last catch turns into a null result.
                String sessionId = cookies.get(0).getValue();

                // Committed before the body is parsed, so the new session id is stored even when
                // the status turns out to be an error.
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("session_id", sessionId);
                editor.commit();

                HttpEntity r_entity = response.getEntity();
                res = EntityUtils.toString(r_entity);

                Gson gson = new GsonBuilder().create();
                ResponseInit responseInit = gson.fromJson(res, ResponseInit.class);

                // An empty body or a reply without a status makes this throw, and the last catch
                // returns null.
                status[0] = responseInit.getStatus().getCode();
                status[1] = res;

                return status;

            } catch (UnknownHostException e) {
                Log.e("LogIn_HTTP_tag", "error in UnkownHostException... " + e.toString());
                return null;
            } catch (IOException e) {
                Log.e("LogIn_HTTP_tag", "error in IO... " + e.toString());
                return null;
            } catch (Exception e) {
                Log.e("LogIn_HTTP_tag", "error in http connection " + e.toString());
                return null;
            }
        }
    }

    /**
     * Asks the device for its info using the stored session cookie. The device id in the reply is
     * the key under which the typed name is kept.
     */
    private class GetInfoTask extends AsyncTask<String, Void, String[]> {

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

            if (result != null) {

                if (result[0] != null && !result[0].equals("")) {

                    // On success, result[1] is parsed a second time to read data.deviceId, because
                    // sendData returns only the code and the raw text.
                    if (result[0].equals("CODE_OK") || result[0].equals("OK")) {
                        Gson gson = new GsonBuilder().create();

                        if (result[1] != null) {
                            ResponseInit responseInit = gson.fromJson(result[1], ResponseInit.class);
                            String deviceId = responseInit.getData().getDeviceId();

                            // An empty device id skips storing the name, but the flow below still
                            // moves on to network settings.
                            if (!deviceId.equals("")) {
                                SharedPreferences.Editor editor = sharedPref.edit();
                                // Keyed by the device id itself, so each device keeps its own
                                // name, while last_device_name is overwritten on every success.
                                editor.putString(deviceId, deviceName);

                                /* Saving the last set name */
                                editor.putString("last_device_name", deviceName);
                                editor.commit();

                                Log.e(TAG, "GetInfo Save  --> " + deviceId + " -> " + deviceName);
                            }

                            // Reset before the activity check, so a success always clears the
                            // shared failure count.
                            failedTries = 0;
                            // The name is kept, but the screen was left while the request ran.
                            if (getActivity() == null)
                                return;

                            ((Setup) getActivity()).startWifi();

                            Bundle bundle = new Bundle();
                            bundle.putString("profusionIP", profusionIP);

                            // Hides the keyboard for whichever view has focus before this screen
                            // is replaced.
                            View view = getActivity().getCurrentFocus();
                            if (view != null) {
                                view.clearFocus();
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                            }

                            // The new screen receives the same host argument, and replace removes
                            // this fragment from R.id.container under the tag
                            // setup_network_settings.
                            FragmentNetworkSettings fragmentNetworkSettings = (FragmentNetworkSettings) Fragment.instantiate(getActivity(), FragmentNetworkSettings.class.getName());
                            fragmentNetworkSettings.setArguments(bundle);
                            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, fragmentNetworkSettings, "setup_network_settings").commit();

                            // The spinner is hidden only here or when retry gives up, so it stays
                            // visible while retries run.
                            mProgressBar.setVisibility(View.GONE);
                        }

                    } else {
                        // A non-OK code is answered with a fresh login rather than another
                        // getInfo, and the login's success comes back here through saveDeviceName.
                        logInTask = new LogInTask();
                        retry(logInTask);
                    }
                } else {
                    // A reply without a status code, or any exception, repeats getInfo with the
                    // same stored session.
                    getInfoTask = new GetInfoTask();
                    retry(getInfoTask);
                }

            } else {
                getInfoTask = new GetInfoTask();
                retry(getInfoTask);
            }
        }

        /**
         * Sends the saved session_id as a sessionId cookie scoped to this host and path "/". Signs
         * the method, host, path, date and session id, and returns {status code, raw body} or null
         * on any exception.
         */
        private String[] sendData(String profusionIP) throws IOException {

            String res = "";
            String[] status = new String[2];

            try {
                String URL = "https://" + profusionIP + "/api/v1/config/getInfo";

                HttpClient httpclient = CustomHttpClient.getNewHttpClient();
                HttpPost httppost = new HttpPost(URL);

                // Empty when LogInTask has never stored a session; the request is still sent, and
                // the signed text then ends with an empty fifth line.
                String sessionId = sharedPref.getString("session_id", "");

                CookieStore cookieStore = new BasicCookieStore();

                // The cookie is always sent under the name sessionId, although its value came from
                // whichever cookie /login set first.
                BasicClientCookie bcc = new BasicClientCookie("sessionId", sessionId);

                bcc.setDomain(profusionIP);
                bcc.setPath("/");
                cookieStore.addCookie(bcc);

                // Création du contexte HTTP
                HttpContext httpContext = new BasicHttpContext();

                // Affectation du cookie au contexte
                httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

                // Ajout des en-têtes HTTP

                String xauthdate = new SimpleDateFormat("yyyyMMdd'T'HHmmssZ").format(new Date());
                String message2encode = "POST" + "\n" + profusionIP + "\n" + "/api/v1/config/getInfo" + "\n" + xauthdate + "\n" + sessionId;
                String encoded = Setup.encode("HMAC_KEY_PLACEHOLDER", message2encode).replace("\n", "");

                httppost.setHeader("Accept", "application/json");
                httppost.addHeader("Content-Type", "application/x-www-form-urlencoded");
                httppost.addHeader("X-AUTH-Date", xauthdate);
                httppost.addHeader("Authorization", "HMAC-SHA256 token=" + encoded);

                HttpResponse response = httpclient.execute(httppost, httpContext);

                // Mémorisation des cookies reçus dans le cookie store

                HttpEntity r_entity = response.getEntity();
                res = EntityUtils.toString(r_entity);

                Gson gson = new GsonBuilder().create();
                ResponseInit responseInit = gson.fromJson(res, ResponseInit.class);

                status[0] = responseInit.getStatus().getCode();
                status[1] = res;

                return status;

            } catch (UnknownHostException e) {
                Log.e("GetInfo_HTTP_tag", "error in UnkownHostException... " + e.toString());
                return null;
            } catch (IOException e) {
                Log.e("GetInfo_HTTP_tag", "error in IO... " + e.toString());
                return null;
            } catch (Exception e) {
                Log.e("GetInfo_HTTP_tag", "error in http connection " + e.toString());
                return null;
            }
        }
    }
}
