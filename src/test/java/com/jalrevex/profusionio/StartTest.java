/*
 * Starts the intro screen under Robolectric and checks its two buttons. It then clicks Set Up,
 * follows the intent that click started into the setup screen, and checks that the intro closes
 * and the first setup step appears.
 */
package com.jalrevex.profusionio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void introOffersConnectAndSetUpWhichOpensTheFirstSetupStep() {
        Intro intro = Robolectric.setupActivity(Intro.class);
        // Runs work queued on the main looper, so the views are settled before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        Button connect = intro.findViewById(R.id.btnConnect);
        Button setUp = intro.findViewById(R.id.btnSetUp);
        assertEquals("Connect", connect.getText().toString());
        assertEquals("Set Up", setUp.getText().toString());

        setUp.performClick();
        // Robolectric records the started intent rather than launching it.
        Intent started = shadowOf(intro).getNextStartedActivity();
        assertEquals(Setup.class.getName(), started.getComponent().getClassName());
        assertTrue(intro.isFinishing());

        // Builds Setup with that same intent, as the click would have started it.
        Setup setup = Robolectric.buildActivity(Setup.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(setup.getSupportFragmentManager().findFragmentByTag("mainsetup") instanceof FragmentMainSetup);
        assertEquals("Continue Setup >", ((Button) setup.findViewById(R.id.btnProfusionConnect)).getText().toString());
    }
}
