package com.jalrevex.profusionio;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * Hosts FragmentConnectExistingNew, which finds the devices already on the network. Its log is
 * saved on pause the way Setup saves its own.
 */
public class ConnectExisting extends AppCompatActivity {

    private boolean isVersionFlag = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_existing);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, Fragment.instantiate(this, FragmentConnectExistingNew.class.getName()), "connect_existing")
                    .commit();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isVersionFlag = Setup.saveLog(this, "connect_existing_profusion.txt", isVersionFlag);
    }
}
