/*
 * Start activity. On first creation it places FragmentMain in the container. Its options menu
 * either swaps in FragmentSettings or starts the SettingsLog activity.
 */
package com.jalrevex.profusionio;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * The start screen: FragmentMain, with the settings and the log sending in its options menu.
 */
public class Intro extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        // A recreated activity gets its fragments back from the saved state, so adding
        // FragmentMain again here would put a second copy in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, Fragment.instantiate(this, FragmentMain.class.getName()), "main")
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_intro, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            // Going on the back stack lets Back pop the settings screen and show FragmentMain
            // again, instead of leaving the activity.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, Fragment.instantiate(this, FragmentSettings.class.getName()), "settings")
                    .addToBackStack(null)
                    .commit();
            return true;
        } else if (item.getItemId() == R.id.action_logs) {
            startActivity(new Intent(this, SettingsLog.class));
            return true;
        }
        // Any other item, such as the home button, is handled by the base class.
        return super.onOptionsItemSelected(item);
    }
}
