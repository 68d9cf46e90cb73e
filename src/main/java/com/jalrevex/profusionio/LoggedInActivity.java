/*
 * Signed-in activity. Every screen goes into one container through show(), which replaces whatever
 * fragment is there. FragmentLoggedIn is placed on first creation, and the three menu screens
 * replace it or each other.
 */
package com.jalrevex.profusionio;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

/**
 * Shown after signing in: FragmentLoggedIn, with the messages, the track history and the schedule
 * in its options menu.
 */
public class LoggedInActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logged_in);
        // This runs only on first creation, because after recreation the fragment manager restores
        // the fragment that was shown.
        if (savedInstanceState == null) {
            show(FragmentLoggedIn.class, false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_logged_in, menu);
        return true;
    }

    /**
     * Each handled item returns true after show(). Any other item goes to the base class, and its
     * result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_messages) {
            show(FragmentMessages.class, true);
        } else if (item.getItemId() == R.id.action_track_history) {
            show(FragmentTrackHistory.class, true);
        } else if (item.getItemId() == R.id.action_schedule_control) {
            show(FragmentScheduleControl.class, true);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The fragment is built from its class name. Menu screens go on the back stack, so Back undoes
     * the last replacement. The first FragmentLoggedIn is never on the stack, so Back from it
     * leaves the activity.
     */
    private void show(Class<? extends Fragment> fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, Fragment.instantiate(this, fragment.getName()));
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }
}
