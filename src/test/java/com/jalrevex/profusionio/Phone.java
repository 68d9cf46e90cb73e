package com.jalrevex.profusionio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * The phone's side of the tests: its Wi-Fi, set through Robolectric's WifiManager shadow, and a
 * wait that runs the main looper while the app's requests go to the device stand-in.
 */
class Phone {

    static final String ADDRESS = "127.0.0.5";
    static final String GATEWAY = "127.0.0.1";

    /**
     * Puts the phone on a network at ADDRESS, with the given networks in range.
     */
    static void onWifi(ScanResult... inRange) throws Exception {
        WifiManager wifi = wifi();
        WifiInfo info = org.robolectric.shadows.ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(ADDRESS));
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = littleEndian(ADDRESS);
        dhcp.gateway = littleEndian(GATEWAY);
        shadowOf(wifi).setDhcpInfo(dhcp);
        shadowOf(wifi).setScanResults(Arrays.asList(inRange));
    }

    /**
     * What the system broadcasts when a Wi-Fi scan is done.
     */
    static void scanDone() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ScanResult network(String ssid, String capabilities) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.capabilities = capabilities;
        return result;
    }

    static WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Runs the main looper, 100 ms of its clock at a time, until the condition holds.
     */
    static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /**
     * Runs the main looper as waitUntil does, for the given real time, so that requests under way
     * can end.
     */
    static void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        waitUntil(millis + " ms", () -> System.currentTimeMillis() > end);
    }

    private static int littleEndian(String address) throws Exception {
        return ByteBuffer.wrap(InetAddress.getByName(address).getAddress()).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }
}
