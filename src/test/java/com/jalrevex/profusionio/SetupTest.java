/*
 * Walks the Setup activity's steps against a DeviceStandIn HTTP server: finding the device's
 * network, logging in, naming it, then saving wireless or wired settings. Each test starts the
 * device and fills the phone's scan through startDevice. It then climbs the steps with
 * continueSetup, reachSetName, reachNetworkSettings, openWifiSetUp or openWiredSetUp, each of
 * which calls the one before it. Steps are recognised by fragment tag. Because requests run as
 * AsyncTasks, Phone.waitUntil keeps the main looper moving until a step appears or a toast shows.
 * The device is stopped after each test.
 */
package com.jalrevex.profusionio;

import static com.jalrevex.profusionio.Phone.network;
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
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.sun.net.httpserver.HttpExchange;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import device.DeviceStandIn;

/**
 * The set-up jobs, from Setup's first step, against the device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    /**
     * These are the exact toast texts shown when the app gives up, and the tests wait for them.
     */
    private static final String GAVE_UP_NAMING = "The ProFusion does not answer, please try again";
    private static final String GAVE_UP_WIRED = "Unable to save wired settings";

    /**
     * These are the networks the device reports in its own scan, as name and security pairs. Wi-Fi
     * set-up lists them as Office then Cafe.
     */
    private static final String NETWORKS = "Office:WPA/WPA2,Cafe:NONE";

    /**
     * The device is set by startDevice, and the controller and activity are set by continueSetup.
     * The controller is kept so that tests can pause, stop and resume Setup.
     */
    private DeviceStandIn device;
    private ActivityController<Setup> controller;
    private Setup setup;

    @After
    public void stopDevice() {
        // A test can fail before it starts a device, so the null check keeps teardown from
        // throwing a second error.
        if (device != null) {
            device.stop();
        }
    }

    @Test
    public void continueSetupListsOpenProfusionNetworksAndJoiningOneSignsInAtHost193() throws Exception {
        // The device checks the login token against the key that this step signs with.
        startDevice(new DeviceStandIn(Map.of("networks", NETWORKS, "authKey", "YOUR_AUTH_TOKEN")));
        continueSetup();

        // Two of the four networks in range are listed; Office and ProFusion-Secure are left out.
        assertEquals("[ProFusion-1A2B, my profusion]", listed(R.id.listView));
        click(R.id.listView, 0);
        waitUntil("the name step", () -> fragment("setup_set_name") != null);

        assertEquals("127.0.0.193", setup.getProfusionIP());
        // The phone's last enabled network must be the one that was joined, with its SSID quoted
        // as WifiConfiguration stores it.
        lastEnabledNetwork("\"ProFusion-1A2B\"");
    }

    @Test
    public void theFirstStepKeepsItsScanAndAPendingLoginAcrossAPause() throws Exception {
        Phone.onWifi(network("ProFusion-1A2B", "[ESS]"));
        continueSetup();
        controller.pause().resume();
        // The scan is redone after the pause with one more network in range. Both must be listed,
        // so the scan handling still works after resume.
        Phone.onWifi(network("ProFusion-1A2B", "[ESS]"), network("ProFusion-9Z", "[ESS]"));
        Phone.scanDone();
        assertEquals("[ProFusion-1A2B, ProFusion-9Z]", listed(R.id.listView));

        // No device answers yet, so the login is tried again each second; the screen is left
        // between two tries, and the device comes up meanwhile.
        click(R.id.listView, 0);
        FragmentWirelessConnect step = (FragmentWirelessConnect) fragment("profusionconnect");
        // Waits until one login attempt has finished, so that the pause falls between two tries.
        waitUntil("a failed login", () -> {
            AsyncTask<?, ?, ?> login = step.logInTask;
            return login != null && login.getStatus() == AsyncTask.Status.FINISHED;
        });
        // The device is up for two seconds, longer than the one-second retry gap, yet the name
        // step must not appear while Setup is stopped.
        controller.pause().stop();
        startDevice("TYPE_STANDARD");
        Phone.runFor(2000);
        assertNull(fragment("setup_set_name"));

        // Once Setup is back in front, the pending login has to go through.
        controller.start().resume();
        waitUntil("the name step", () -> fragment("setup_set_name") != null);
    }

    @Test
    public void anEmptyNameIsRefusedAndANameIsKeptUnderTheDeviceId() throws Exception {
        startDevice("TYPE_STANDARD");
        reachSetName();

        // With the name field empty, the click shows the toast and stays on this step.
        setup.findViewById(R.id.btnSetName).performClick();
        assertEquals("Please enter a name for the device", ShadowToast.getTextOfLatestToast());
        assertTrue(fragment("setup_network_settings") == null);

        ((EditText) setup.findViewById(R.id.editTextName)).setText("Lobby");
        setup.findViewById(R.id.btnSetName).performClick();
        waitUntil("the network step", () -> fragment("setup_network_settings") != null);

        // The name is stored twice: under the device id A1B2C3, and as the last device name.
        assertEquals("Lobby", prefs().getString("A1B2C3", ""));
        assertEquals("Lobby", prefs().getString("last_device_name", ""));
    }

    @Test
    public void namingGivesUpAndSaysSoWhenTheDeviceStopsAnsweringOrRefusesItsLogin() throws Exception {
        startDevice("TYPE_STANDARD");
        reachSetName();
        ((EditText) setup.findViewById(R.id.editTextName)).setText("Lobby");

        // Stopping the device before the click makes the naming requests fail. When the app gives
        // up, its progress bar must be hidden.
        device.stop();
        setup.findViewById(R.id.btnSetName).performClick();
        waitUntil("naming to give up", () -> GAVE_UP_NAMING.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, setup.findViewById(R.id.progressBarSetName).getVisibility());

        // It comes back restarted, without the session and with a login key the app doesn't have.
        device = new DeviceStandIn(Map.of("authKey", "another device's key"));
        device.start();
        // The toast is cleared so that the wait below can only be met by the second give-up.
        ShadowToast.reset();
        setup.findViewById(R.id.btnSetName).performClick();
        waitUntil("naming to give up again", () -> GAVE_UP_NAMING.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(fragment("setup_network_settings"));
    }

    @Test
    public void goingBackWhileTheNameIsSavedKeepsTheName() throws Exception {
        startDevice("TYPE_STANDARD");
        reachSetName();
        ((EditText) setup.findViewById(R.id.editTextName)).setText("Lobby");
        setup.findViewById(R.id.btnSetName).performClick();
        // Back is pressed while the naming request is under way, and the name must still be saved.
        setup.onBackPressed();
        waitUntil("the name to be kept", () -> "Lobby".equals(prefs().getString("last_device_name", "")));
        // Lets the back navigation's fragment change finish before the tags are checked.
        idle();

        assertTrue(fragment("profusionconnect") instanceof FragmentWirelessConnect);
        assertNull(fragment("setup_network_settings"));
    }

    @Test
    public void wifiSetUpSavesTheChosenNetworkOnTheDeviceAndOpensItsPageAtItsNewAddress() throws Exception {
        startDevice("TYPE_STANDARD");
        openWifiSetUp();

        // The list shows the device's own scan from NETWORKS, not the phone's.
        assertEquals("[Office, Cafe]", listed(R.id.listView));
        click(R.id.listView, 0);
        // Office is protected, so the password field is shown.
        assertEquals(View.VISIBLE, setup.findViewById(R.id.passwordLayout).getVisibility());
        Spinner security = setup.findViewById(R.id.securitySpinner);
        // Two security choices are offered, and position 1 is saved on the device as WPA2.
        assertEquals(2, security.getCount());
        security.setSelection(1);
        ((EditText) setup.findViewById(R.id.editTextPassword)).setText("se cret&1");
        setup.findViewById(R.id.btnPasswordEnter).performClick();

        Intent page = waitForStartedActivity();
        assertEquals(PandoraWebViewActivity.class.getName(), page.getComponent().getClassName());
        // The device page opens at the device's new address, and Setup finishes.
        assertEquals("127.0.0.100", page.getStringExtra("profusionIP"));
        assertTrue(setup.isFinishing());

        Map<String, String> saved = device.savedSettings();
        assertEquals("Office", saved.get("ra0WirelessEssid"));
        assertEquals("WPA2", saved.get("ra0WirelessSecurity"));
        assertEquals("se cret&1", saved.get("ra0WirelessPassword"));
        assertEquals("DHCP", saved.get("ra0IpType"));
        // The phone also joins Office with the same password, quoted as WifiConfiguration holds
        // it.
        assertEquals("\"se cret&1\"", lastEnabledNetwork("\"Office\"").preSharedKey);
        waitUntil("the device's access point to stop", () -> !device.isAccessPointOn());
    }

    @Test
    public void whenTheDeviceFindsNoNetworksAFailedDisableSaveIsSentAgain() throws Exception {
        // The flag limits the reboot to the first disable save, so the save sent again can
        // succeed.
        AtomicBoolean restarted = new AtomicBoolean();
        startDevice(new DeviceStandIn(Map.of()) {
            @Override
            protected String answer(HttpExchange exchange, Map<String, String> form) {
                // It restarts just as the disable save comes in, so that save finds no session.
                if ("false".equals(form.get("ra0Enabled")) && restarted.compareAndSet(false, true)) {
                    reboot();
                }
                return super.answer(exchange, form);
            }
        });
        // This device was started with no networks, and choosing wireless with it is what sends
        // the save with ra0Enabled false.
        reachNetworkSettings();
        setup.findViewById(R.id.btnWirelessConnect).performClick();

        // The first save met no session. Seeing the setting saved therefore shows that the save
        // was sent again.
        waitUntil("the disable save", () -> "false".equals(device.savedSettings().get("ra0Enabled")));
        assertTrue(restarted.get());
    }

    @Test
    public void aPandoraDeviceWithAStaticAddressGoesToThePandoraStep() throws Exception {
        startDevice("TYPE_PANDORA");
        openWifiSetUp();
        // Position 1 is Cafe, whose security is NONE, so no password is entered.
        click(R.id.listView, 1);
        // Switches the form to static addressing before its three fields are filled.
        setup.findViewById(R.id.btnStaticDynamicWifiSettings).performClick();
        ((EditText) setup.findViewById(R.id.staticIpAddressEditText)).setText("127.0.0.50");
        ((EditText) setup.findViewById(R.id.staticNetworkMaskEditText)).setText("255.255.255.0");
        ((EditText) setup.findViewById(R.id.staticGatewayEditText)).setText("127.0.0.1");
        setup.findViewById(R.id.btnPasswordEnter).performClick();
        waitUntil("the Pandora step", () -> fragment("setup_pandora") != null);

        // A Pandora device keeps its access point on and moves to its own step, whose text
        // includes the static address.
        assertEquals("STATIC", device.savedSettings().get("ra0IpType"));
        assertTrue(((TextView) setup.findViewById(R.id.textPandoraInfo)).getText().toString().contains("127.0.0.50"));
        assertTrue(device.isAccessPointOn());

        // Activating opens the device page at the static address and records in preferences that a
        // Pandora activation is under way.
        setup.findViewById(R.id.btnPandoraActivate).performClick();
        Intent page = shadowOf(setup).getNextStartedActivity();
        assertEquals(PandoraWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("127.0.0.50", page.getStringExtra("profusionIP"));
        assertTrue(prefs().getBoolean("isPandoraActivationProcess", false));
    }

    @Test
    public void wiredSetUpSavesEthernetAndOpensTheDevicePageAtItsWiredAddress() throws Exception {
        startDevice("TYPE_STANDARD");
        openWiredSetUp();   // before any network is in range
        setup.findViewById(R.id.btnPasswordEnter).performClick();
        // With no network in range, saving is refused until the networks are listed.
        assertEquals("Please wait for the Wi-Fi networks to be listed", ShadowToast.getTextOfLatestToast());

        // A network the phone has saved comes first and needs no password; another one does.
        WifiConfiguration home = new WifiConfiguration();
        // The SSID is quoted, as WifiConfiguration stores it, so that it matches the scanned Home.
        home.SSID = "\"Home\"";
        Phone.wifi().addNetwork(home);
        shadowOf(Phone.wifi()).setScanResults(Arrays.asList(network("Home", "[WPA2-PSK-CCMP][ESS]"),
                network("Office", "[WPA2-PSK-CCMP][ESS]")));
        Phone.scanDone();
        Spinner networks = setup.findViewById(R.id.spinnerWifiSelection);
        assertEquals("Home", networks.getItemAtPosition(0));
        View password = setup.findViewById(R.id.editTextPassword);
        networks.setSelection(1);
        // The password field changes only after the main looper runs, hence the waits. The
        // selection ends on Office, so the save needs the password.
        waitUntil("the password for Office", () -> password.getVisibility() == View.VISIBLE);
        networks.setSelection(0);
        waitUntil("no password for Home", () -> password.getVisibility() == View.GONE);
        networks.setSelection(1);
        ((EditText) password).setText("secret");
        setup.findViewById(R.id.btnPasswordEnter).performClick();

        Intent page = waitForStartedActivity();
        // The wired save uses DHCP on eth0, shows the success layout, joins Office, and leaves the
        // device's access point off.
        assertEquals("127.0.0.100", page.getStringExtra("profusionIP"));
        assertEquals("DHCP", device.savedSettings().get("eth0IpType"));
        assertEquals(View.VISIBLE, setup.findViewById(R.id.linearLayoutSuccess).getVisibility());
        assertEquals("\"secret\"", lastEnabledNetwork("\"Office\"").preSharedKey);
        assertFalse(device.isAccessPointOn());
    }

    @Test
    public void wiredSetUpGivesUpWhenTheDeviceStopsAnsweringItsStatusOrItsSave() throws Exception {
        startDevice("TYPE_STANDARD");
        FragmentWiredSettings wired = openWiredSetUp(network("Office", "[WPA2-PSK-CCMP][ESS]"));
        ((EditText) setup.findViewById(R.id.editTextPassword)).setText("secret");
        setup.findViewById(R.id.btnPasswordEnter).performClick();
        // The save task is read once the click has made it. The wait ends when the first save
        // finishes, before the device goes away.
        waitUntil("the save", () -> {
            AsyncTask<?, ?, ?> save = wired.saveWiredTask;
            return save.getStatus() == AsyncTask.Status.FINISHED;
        });

        // After the save, the app polls the device's status. With the device stopped, that poll
        // gives up with the wired toast.
        device.stop();
        waitUntil("the status poll to give up", () -> GAVE_UP_WIRED.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
        // A second save with the device gone also gives up, and the searching progress bar must be
        // hidden.
        setup.findViewById(R.id.btnPasswordEnter).performClick();
        waitUntil("the save to give up", () -> GAVE_UP_WIRED.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, setup.findViewById(R.id.progressBarSearching).getVisibility());
    }

    @Test
    public void backGoesToThePreviousSetupStep() throws Exception {
        startDevice("TYPE_STANDARD");
        reachNetworkSettings();

        // Each back press returns one step. The name step keeps the address it was given in its
        // profusionIP argument.
        setup.onBackPressed();
        idle();
        assertTrue(fragment("setup_set_name") != null);
        assertEquals("127.0.0.193", fragment("setup_set_name").getArguments().getString("profusionIP"));

        setup.onBackPressed();
        idle();
        assertTrue(fragment("profusionconnect") instanceof FragmentWirelessConnect);

        setup.onBackPressed();
        idle();
        assertTrue(fragment("mainsetup") instanceof FragmentMainSetup);

        // From the first step, back leaves Setup and starts Intro.
        setup.onBackPressed();
        assertEquals(Intro.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        assertTrue(setup.isFinishing());
    }

    private void startDevice(String type) throws Exception {
        // A device of the given type that reports NETWORKS in its scan.
        startDevice(new DeviceStandIn(Map.of("type", type, "networks", NETWORKS)));
    }

    private void startDevice(DeviceStandIn standIn) throws Exception {
        // The write permission is granted before Setup runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        device = standIn;
        device.start();
        // The same four networks are in range for each test that starts a device, and the first
        // step lists two of them.
        Phone.onWifi(network("ProFusion-1A2B", "[ESS]"), network("Office", "[WPA2-PSK-CCMP][ESS]"),
                network("ProFusion-Secure", "[WPA2-PSK-CCMP][ESS]"), network("my profusion", "[WPA-PSK-TKIP][ESS]"));
    }

    private void continueSetup() {
        // Builds Setup and presses the connect button on the main step. The scan-done broadcast
        // then fills the list from the phone's scan results.
        controller = Robolectric.buildActivity(Setup.class).setup();
        setup = controller.get();
        idle();
        setup.findViewById(R.id.btnProfusionConnect).performClick();
        idle();
        Phone.scanDone();
    }

    private void reachSetName() throws Exception {
        continueSetup();
        // Row 0 is ProFusion-1A2B, the first network listed.
        click(R.id.listView, 0);
        waitUntil("the name step", () -> fragment("setup_set_name") != null);
    }

    private void reachNetworkSettings() throws Exception {
        reachSetName();
        ((EditText) setup.findViewById(R.id.editTextName)).setText("Lobby");
        setup.findViewById(R.id.btnSetName).performClick();
        waitUntil("the network step", () -> fragment("setup_network_settings") != null);
    }

    private void openWifiSetUp() throws Exception {
        reachNetworkSettings();
        setup.findViewById(R.id.btnWirelessConnect).performClick();
        idle();
        // The device's scan arrives later; two rows means NETWORKS has been listed.
        waitUntil("the device's scan", () -> ((ListView) setup.findViewById(R.id.listView)).getCount() == 2);
    }

    private FragmentWiredSettings openWiredSetUp(ScanResult... inRange) throws Exception {
        reachNetworkSettings();
        // The phone's scan is replaced before the wired step opens, so that step sees only the
        // given networks, or none.
        shadowOf(Phone.wifi()).setScanResults(Arrays.asList(inRange));
        setup.findViewById(R.id.btnWiredConnect).performClick();
        // The password layout may not exist yet, so the null check covers the time before the
        // step's view is inflated.
        waitUntil("the edit lock", () -> setup.findViewById(R.id.passwordLayout) != null
                && setup.findViewById(R.id.passwordLayout).getVisibility() == View.VISIBLE);
        return (FragmentWiredSettings) fragment("setup_wired_settings");
    }

    private Intent waitForStartedActivity() throws InterruptedException {
        // peekNextStartedActivity leaves the intent in place, so the intent returned next is the
        // one that was waited for.
        waitUntil("an activity to start", () -> shadowOf(setup).peekNextStartedActivity() != null);
        return shadowOf(setup).getNextStartedActivity();
    }

    private WifiConfiguration lastEnabledNetwork(String ssid) {
        // getLastEnabledNetwork gives a pair whose first value is the network id.
        int id = shadowOf(Phone.wifi()).getLastEnabledNetwork().first;
        WifiConfiguration config = shadowOf(Phone.wifi()).getWifiConfiguration(id);
        assertEquals(ssid, config.SSID);
        return config;
    }

    /**
     * Formats the items like List.toString, for example [Office, Cafe], so that assertions compare
     * one string.
     */
    private String listed(int id) {
        AdapterView<?> list = setup.findViewById(id);
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            items.append(i == 0 ? "" : ", ").append(list.getItemAtPosition(i));
        }
        return "[" + items + "]";
    }

    private void click(int id, int position) {
        ListView list = setup.findViewById(id);
        // The row view is built from the adapter, and the position also serves as the row id.
        // idle() then runs what the click posted.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private Fragment fragment(String tag) {
        // Gives null when no fragment with that tag is attached.
        return setup.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private SharedPreferences prefs() {
        // The same preferences file the app uses, named by the prefLibrary string.
        return setup.getSharedPreferences(setup.getString(R.string.prefLibrary), Context.MODE_PRIVATE);
    }

    private static void idle() {
        // Runs only the tasks due now; waitUntil is what moves the main looper's clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
