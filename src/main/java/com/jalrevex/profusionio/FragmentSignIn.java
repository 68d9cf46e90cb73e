/*
 * Signs a user in to the device at profusionIP and opens LoggedInActivity on success. The button,
 * or an earlier success recorded as signed_in, starts LogInTask, which posts the user and password
 * as a form to /login on a background thread and parses the JSON status. On CODE_OK the
 * credentials and the signed_in flag are saved and the next activity starts. Other codes and
 * failures only show messages and the raw reply.
 */
package com.jalrevex.profusionio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class FragmentSignIn extends Fragment {

    EditText editTextUser;
    EditText editTextPassword;
    Button btnLogin;

    TextView textDeviceInfo;
    TextView textLoginInfo;

    /**
     * Written by LogInTask.sendData on the background thread with the last raw reply. In
     * onPostExecute, the parameter of the same name hides this field.
     */
    String result;

    boolean isProfusion = false;

    private static final String TAG = "SignIn_Fragment";

    private SharedPreferences sharedPref;

    String profusionIP = "";
    String profusionMac = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(
                R.layout.fragment_sign_in, container, false);

        // Arguments must carry the device host under profusionIP; it is displayed and used for
        // every request.
        profusionIP = getArguments().getString("profusionIP");

        sharedPref = getActivity().getSharedPreferences(getString(R.string.prefLibrary), Context.MODE_PRIVATE);

        editTextUser = (EditText) v.findViewById(R.id.editTextUser);
        editTextPassword = (EditText) v.findViewById(R.id.editTextPassword);

        textDeviceInfo = (TextView) v.findViewById(R.id.textDeviceInfo);

        textDeviceInfo.setText("Profusion: " + profusionIP);

        textLoginInfo = (TextView) v.findViewById(R.id.textLoginInfo);

        btnLogin = (Button) v.findViewById(R.id.btnLogin);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each press starts a new task, since an AsyncTask runs only once, so presses made
                // during a request send additional sign-ins.
                new LogInTask().execute(new String[]{profusionIP, editTextUser.getText().toString(),
                        editTextPassword.getText().toString()});
            }
        });

        // After an earlier success, the stored credentials are sent every time the view is
        // created, with "" for any value that is missing.
        if(sharedPref.getBoolean("signed_in", false)) {
            new LogInTask().execute(new String[]{profusionIP, sharedPref.getString("user", ""),
                    sharedPref.getString("password", "")});
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

    }

    private class LogInTask extends AsyncTask<String, Void, String[]> {

        // The user and password this task sends, kept on success.
        String user, password;

        @Override
        protected String[] doInBackground(String... params) {

            // Kept here and written to preferences in onPostExecute only when the code is CODE_OK.
            user = params[1];
            password = params[2];
            try {
                return sendData(params[0], params[1], params[2]);

            } catch (IOException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String[] result) {

            // The screen was left while signing in.
            if (getActivity() == null)
                return;

            // null comes from any exception in sendData: an unknown host, an IO error, or a reply
            // that is not JSON with a status.
            if(result != null) {

                // The raw body is shown whether the sign-in passed or failed.
                if(result[1] != null && !result[1].equals("")) {
                    Toast.makeText(getActivity(), result[1], Toast.LENGTH_LONG).show();
                    textLoginInfo.setText("Sign In Output: " + result[1]);
                }

                if(result[0] != null && !result[0].equals("")) {
                    Log.i(TAG, "Sign In Status Code --> " + result[0]);

                    // Only CODE_OK counts as success here, while FragmentSetName also accepts OK.
                    if (result[0].equals("CODE_OK")) {

                        // The credentials that signed in are kept, so a later automatic sign in
                        // uses the newest ones.
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString("user", user);
                        editor.putString("password", password);
                        editor.putBoolean("signed_in", true);
                        editor.commit();

                        // The device host is passed on as an extra. This activity is not finished,
                        // so it stays beneath the new one.
                        Intent intent = new Intent(getActivity(), LoggedInActivity.class);
                        intent.putExtra("profusionIP", profusionIP);
                        getActivity().startActivity(intent);

                    } else {
                        Toast.makeText(getActivity(), "Please enter valid user and password", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                Toast.makeText(getActivity(), "No JSON..." + result, Toast.LENGTH_LONG).show();
                textLoginInfo.setText("Sign In Output: No JSON..." + result);
            }
        }

        @Override
        protected void onPreExecute() {

        }

        /**
         * Returns {status code, raw body}. Unlike the setup requests, this request sends no
         * signature headers and keeps no cookie from the reply.
         */
        private String[] sendData(String profusionIP, String user, String password) throws IOException {

            String[] status = new String[2];

            try {
                String URL = "https://" + profusionIP + "/login";

                HttpClient httpclient = CustomHttpClient.getNewHttpClient();
                HttpPost httppost = new HttpPost(URL);

                CookieStore cookieStore = new BasicCookieStore();

                // Création du contexte HTTP
                HttpContext httpContext = new BasicHttpContext();

                // Affectation du cookie au contexte
                httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

                // The user and password form fields are URL-encoded into the request body.
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("user", user));
                nameValuePairs.add(new BasicNameValuePair("password", password));

                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                httppost.setHeader("Accept", "application/json");

                HttpResponse response = httpclient.execute(httppost, httpContext);

                // Mémorisation des cookies reçus dans le cookie store

                HttpEntity r_entity = response.getEntity();

                // Assigns the fragment's result field, not a local variable.
                result = EntityUtils.toString(r_entity);

                Gson gson = new GsonBuilder().create();
                ResponseInit responseInit = gson.fromJson(result, ResponseInit.class);

                // An empty body or a reply without a status throws here and becomes null through
                // the last catch.
                status[0] = responseInit.getStatus().getCode();
                status[1] = result;

            } catch (UnknownHostException e) {
                Log.e("HTTP_tag", "error in UnkownHostException... " + e.toString());
                return null;
            } catch (IOException e) {
                Log.e("HTTP_tag", "error in IO... " + e.toString());
                return null;
            } catch (Exception e) {
                Log.e("HTTP_tag", "error in http connection " + e.toString());
                return null;
            }

            return status;
        }
    }
}
