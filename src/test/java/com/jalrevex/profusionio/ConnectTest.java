/*
 * Robolectric tests of connecting to the device: signing in at a typed address, the scan that
 * finds devices already on the network, and refusing a device with another certificate. Each test
 * puts the phone on one Wi-Fi network, may start a local device server with a chosen keystore,
 * drives the screens by text and clicks, and uses waitUntil for results that one idle of the main
 * looper does not bring.
 */
package com.jalrevex.profusionio;

import static com.jalrevex.profusionio.Phone.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import device.DeviceStandIn;

/**
 * Signing in at a typed address, finding the devices already on the network, and the device's
 * TLS, against the device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    private DeviceStandIn device;
    private ActivityController<ConnectExisting> connectExisting;

    /**
     * Grants the storage write permission to the application and puts the phone on the Wi-Fi
     * network "ProFusion-1A2B" with capabilities "[ESS]".
     */
    @Before
    public void phoneOnWifi() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Phone.onWifi(Phone.network("ProFusion-1A2B", "[ESS]"));
    }

    @After
    public void stopDevice() {
        // Pausing stops the scan, which would otherwise go on into the next test.
        if (connectExisting != null) {
            connectExisting.pause().stop().destroy();
        }
        // Either field stays null in a test that never started it, which is why both are checked.
        if (device != null) {
            device.stop();
        }
    }

    /**
     * A wrong password brings the refusal toast and starts no activity. The right one opens
     * LoggedInActivity with the typed address and stores signed_in, and after that a new Intro
     * goes straight to ConnectExisting.
     */
    @Test
    public void aTypedAddressSignsInWithTheRightPasswordOnlyAndTheNextStartGoesToConnect() throws Exception {
        startDevice(DeviceStandIn.KEYSTORE);
        Setup setup = openSignIn();
        ((EditText) setup.findViewById(R.id.editTextUser)).setText("admin");
        ((EditText) setup.findViewById(R.id.editTextPassword)).setText("wrong");
        setup.findViewById(R.id.btnLogin).performClick();
        waitUntil("the refusal", () -> "Please enter valid user and password".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(setup).getNextStartedActivity());

        ((EditText) setup.findViewById(R.id.editTextPassword)).setText("admin");
        setup.findViewById(R.id.btnLogin).performClick();
        // peek leaves the intent queued, so the getNextStartedActivity call below still returns
        // it.
        waitUntil("the signed-in screen", () -> shadowOf(setup).peekNextStartedActivity() != null);
        Intent loggedIn = shadowOf(setup).getNextStartedActivity();
        assertEquals(LoggedInActivity.class.getName(), loggedIn.getComponent().getClassName());
        assertEquals("127.0.0.193", loggedIn.getStringExtra("profusionIP"));
        assertTrue(prefs().getBoolean("signed_in", false));

        Intro intro = Robolectric.setupActivity(Intro.class);
        idle();
        assertEquals(ConnectExisting.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * With credentials already stored, opening sign-in tries them before any click, so the old
     * password's refusal appears first. Signing in with the new password must then replace the
     * stored one.
     */
    @Test
    public void signingInKeepsTheNewestPasswordShowsAFailedRequestAndMayBeLeft() throws Exception {
        startDevice(DeviceStandIn.KEYSTORE);
        prefs().edit().putBoolean("signed_in", true).putString("user", "admin").putString("password", "old").commit();
        Setup setup = openSignIn();
        waitUntil("the old password refused", () -> "Please enter valid user and password".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) setup.findViewById(R.id.editTextUser)).setText("admin");
        ((EditText) setup.findViewById(R.id.editTextPassword)).setText("admin");
        setup.findViewById(R.id.btnLogin).performClick();
        // Here the intent is taken rather than peeked; only the stored password is checked after
        // it.
        waitUntil("the signed-in screen", () -> shadowOf(setup).getNextStartedActivity() != null);
        assertEquals("admin", prefs().getString("password", ""));

        device.stop();
        setup.findViewById(R.id.btnLogin).performClick();
        TextView output = setup.findViewById(R.id.textLoginInfo);
        waitUntil("the failure", () -> output.getText().toString().startsWith("Sign In Output: No JSON"));

        // Back, while the request is on its way.
        setup.findViewById(R.id.btnLogin).performClick();
        setup.onBackPressed();
        // Half a second gives the pending request time to end. After that, the screen tagged
        // mainsetup must still be FragmentMainSetup.
        Phone.runFor(500);
        assertTrue(setup.getSupportFragmentManager().findFragmentByTag("mainsetup") instanceof FragmentMainSetup);
    }

    @Test
    public void connectExistingListsTheDeviceByItsNameAndATapOpensItsPage() throws Exception {
        startDevice(DeviceStandIn.KEYSTORE);
        // The list must show the name stored under "A1B2C3", so the device must report that key.
        prefs().edit().putString("A1B2C3", "Lobby").commit();
        ConnectExisting activity = startConnectExisting();
        ListView list = activity.findViewById(R.id.listView);
        waitUntil("the device in the list", () -> list.getCount() == 1);

        assertEquals("Lobby", list.getItemAtPosition(0));
        // While the device is away, a tap says it failed and may be repeated.
        device.stop();
        // getView with a null convertView makes a new row, which is passed as the clicked view.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        waitUntil("the failure", () -> "Unable to connect to the ProFusion, please try again".equals(ShadowToast.getTextOfLatestToast()));
        // Once the server runs again, the same row works: the device page opens with the address,
        // and ConnectExisting finishes.
        startDevice(DeviceStandIn.KEYSTORE);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        waitUntil("the device's page", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(PandoraWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("127.0.0.193", page.getStringExtra("profusionIP"));
        assertTrue(activity.isFinishing());
    }

    /**
     * No server is started, so the scan finds nothing. The retry tap brings the progress bar back
     * at once, without an idle.
     */
    @Test
    public void withNoDeviceTheNotFoundMessageAndItsRetryShow() throws Exception {
        ConnectExisting activity = startConnectExisting();
        View retry = activity.findViewById(R.id.btnConnect);
        waitUntil("the scan to give up", () -> retry.getVisibility() == View.VISIBLE);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.deviceNotFoundText).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBarSearching).getVisibility());
        retry.performClick();
        assertEquals(View.GONE, retry.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBarSearching).getVisibility());
    }

    @Test
    public void aDeviceWithAnotherCertificateIsRefusedAndNoSessionIsKept() throws Exception {
        // This keystore's certificate is not the one the app ships with, so the handshake fails
        // and the failure is logged under LogIn_HTTP_tag.
        startDevice("src/test/resources/other_device.p12");
        Setup setup = wirelessConnect();
        ListView list = setup.findViewById(R.id.listView);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        waitUntil("the refused handshake", () -> ShadowLog.getLogsForTag("LogIn_HTTP_tag").stream()
                .anyMatch(log -> log.msg.contains("SSLHandshakeException")));

        // A failed handshake must store no session_id and must not open the setup_set_name screen.
        assertEquals("", prefs().getString("session_id", ""));
        assertNull(setup.getSupportFragmentManager().findFragmentByTag("setup_set_name"));
    }

    private void startDevice(String keystore) throws Exception {
        device = new DeviceStandIn(Map.of("keystore", keystore));
        device.start();
    }

    private ConnectExisting startConnectExisting() {
        connectExisting = Robolectric.buildActivity(ConnectExisting.class).setup();
        return connectExisting.get();
    }

    private Setup openSignIn() {
        Setup setup = wirelessConnect();
        ((EditText) setup.findViewById(R.id.editTextManualIP)).setText("127.0.0.193");
        setup.findViewById(R.id.btnManualConnect).performClick();
        idle();
        return setup;
    }

    /**
     * Setup is created and idled, then the connect button is tapped and idled, and only then does
     * Phone.scanDone end the Wi-Fi scan.
     */
    private Setup wirelessConnect() {
        Setup setup = Robolectric.buildActivity(Setup.class).setup().get();
        idle();
        setup.findViewById(R.id.btnProfusionConnect).performClick();
        idle();
        Phone.scanDone();
        return setup;
    }

    /**
     * Opens the same preferences file the app uses, named by R.string.prefLibrary, so tests can
     * seed its values and read them.
     */
    private static SharedPreferences prefs() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getString(R.string.prefLibrary), Context.MODE_PRIVATE);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
