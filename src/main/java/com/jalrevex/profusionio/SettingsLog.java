/*
 * Shows a support screen that can dial a support number or email two log files. onCreate binds the
 * views and applies a font loaded from assets. On API 23 and later it asks for external-storage
 * write access if that is not yet granted. It then wires both click listeners. The email listener
 * turns two files under PROFUSION_LOG on external storage into FileProvider content URIs. That is
 * the folder Setup.saveLog appends to, and the listener passes both URIs to a chooser as a
 * multi-attachment send intent.
 */
package com.jalrevex.profusionio;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.jalrevex.profusionio.common.PrefernsUtil;

import java.io.File;
import java.util.ArrayList;

public class SettingsLog extends Activity {

    private static final String TAG = "Settings_Log_Activity";

    /**
     * Same value as Setup's request code, so a result for either screen's write request carries
     * 101.
     */
    private static final int PERMISSIONS_REQUEST_CODE_ACCESS_WRITE_EXTERNAL_STORAGE = 101;

    TextView textTitle1;
    TextView textViewMessage;
    TextView textViewCallSupport;
    Button btnLogEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_log);


        // One Typeface instance is shared by the message text, the support link and the email
        // button.
        Typeface fontKorolevLight = Typeface.createFromAsset(getAssets(), "fonts/Korolev-Light.otf");

        textViewMessage = findViewById(R.id.textViewMessage);
        textViewCallSupport = findViewById(R.id.textViewCallSupport);

        textViewMessage.setTypeface(fontKorolevLight);
        textViewCallSupport.setTypeface(fontKorolevLight);

        // For Android 6 Compatibility
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Skips the prompt when write access is already granted; the system dialog result
            // arrives in onRequestPermissionsResult.
            if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED){
                this.requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSIONS_REQUEST_CODE_ACCESS_WRITE_EXTERNAL_STORAGE);
            }
        }

        textViewCallSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // ACTION_DIAL only opens the dialer with the number filled in, so no call
                    // permission is needed; the catch covers devices with no app that handles it.
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    callIntent.setData(Uri.parse("tel:5550100123"));
                    startActivity(callIntent);
                } catch (ActivityNotFoundException activityException) {
                    activityException.printStackTrace();
                }
            }
        });

        btnLogEmail = findViewById(R.id.btnLogEmail);
        btnLogEmail.setTypeface(fontKorolevLight);
        btnLogEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mPath = Environment.getExternalStorageDirectory().toString();
                // Both the File objects and the string paths resolve to the same two files in
                // PROFUSION_LOG; only the File objects feed the attachment URIs.
                File sdCard = Environment.getExternalStorageDirectory();
                File file1 = new File(sdCard,"PROFUSION_LOG/connect_existing_profusion.txt");
                File file2 = new File(sdCard,"PROFUSION_LOG/setup_new_profusion.txt");
                String path1 = mPath + "/PROFUSION_LOG/connect_existing_profusion.txt";
                String path2 = mPath + "/PROFUSION_LOG/setup_new_profusion.txt";

                // SEND_MULTIPLE with a list in EXTRA_STREAM attaches both files at once; the
                // wildcard type lets any sharing app that accepts attachments appear.
                Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"applogs@support.example"});
                ArrayList<Uri> uris = new ArrayList<Uri>();
                // The authority string must match a FileProvider declared for this app, and each
                // file must sit under a path that provider exposes, or getUriForFile throws
                // IllegalArgumentException.
                Uri uriFile1 = FileProvider.getUriForFile(SettingsLog.this, "com.jalrevex.profusionio.fileprovider", file1);
                Uri uriFile2 = FileProvider.getUriForFile(SettingsLog.this, "com.jalrevex.profusionio.fileprovider", file2);
                uris.add(uriFile1); // The log file for existing board connection
                uris.add(uriFile2);// The log file for New board connection
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM , uris);
                intent.putExtra(Intent.EXTRA_SUBJECT, "Profusion Logs");
                // Adds the mobile number stored in preferences to the message body so the logs can
                // be tied to a user.
                intent.putExtra(Intent.EXTRA_TEXT, "Mobile Number:  "+ PrefernsUtil.getUserMobileNumber(SettingsLog.this));

                // The chooser lets the user pick the mail or sharing app instead of relying on a
                // default handler.
                startActivity(Intent.createChooser(intent, "Send email..."));
            }
        });

    }



    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {

            // Handles only the request code this screen sends; any other code leaves the switch
            // with no effect.
            case PERMISSIONS_REQUEST_CODE_ACCESS_WRITE_EXTERNAL_STORAGE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {



                }
                return;
            }
        }


}
