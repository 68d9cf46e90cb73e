/*
 * Wraps NsdManager for the app's own service. initializeNsd builds the registration and discovery
 * listeners, and registerService, discoverServices, stopDiscovery and tearDown then hand those
 * listeners to NsdManager. The listeners only log, except that the registration callback stores
 * the name the system gave. The order is: initializeNsd first, registration before tearDown, and
 * discovery before stopDiscovery.
 */
package com.jalrevex.profusionio;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

/**
 * Announces the app on the local network with Android's network service discovery and looks for
 * the services announced there.
 */
public class NsdHelper {

    /**
     * The same DNS-SD type is used both to register and to discover, so discovery reports any HTTP
     * service announced on the network.
     */
    public static final String SERVICE_TYPE = "_http._tcp.";

    private static final String TAG = "NsdHelper";

    private final NsdManager nsdManager;

    private NsdManager.RegistrationListener registrationListener;
    private NsdManager.DiscoveryListener discoveryListener;

    /**
     * Public and mutable: it starts as "ProFusion", and after onServiceRegistered it holds the
     * name actually registered, which can differ when the name was taken.
     */
    public String serviceName = "ProFusion";

    public NsdHelper(Context context) {
        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
    }

    /**
     * Must run before the other methods, because until then both listeners are null. Calling it
     * again replaces the listeners, so stopDiscovery and tearDown would then pass NsdManager
     * listeners it never received.
     */
    public void initializeNsd() {
        registrationListener = new NsdManager.RegistrationListener() {
            @Override
            public void onServiceRegistered(NsdServiceInfo serviceInfo) {
                // The system may rename the service to keep names unique on the network.
                serviceName = serviceInfo.getServiceName();
                Log.d(TAG, "Service registered: " + serviceName);
            }

            @Override
            public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.e(TAG, "Registration failed: " + errorCode);
            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
                Log.d(TAG, "Service unregistered: " + serviceInfo.getServiceName());
            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.e(TAG, "Unregistration failed: " + errorCode);
            }
        };

        discoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onDiscoveryStarted(String serviceType) {
                Log.d(TAG, "Discovery started");
            }

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                Log.d(TAG, "Service found: " + serviceInfo.getServiceName());
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
                Log.d(TAG, "Service lost: " + serviceInfo.getServiceName());
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                Log.d(TAG, "Discovery stopped");
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(TAG, "Discovery failed: " + errorCode);
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(TAG, "Stopping discovery failed: " + errorCode);
            }
        };
    }

    /**
     * Registration is asynchronous. Its outcome arrives only in the registrationListener
     * callbacks, which log it.
     */
    public void registerService(int port) {
        NsdServiceInfo serviceInfo = new NsdServiceInfo();
        serviceInfo.setPort(port);
        serviceInfo.setServiceName(serviceName);
        serviceInfo.setServiceType(SERVICE_TYPE);
        nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, registrationListener);
    }

    /**
     * Found and lost services are only logged; nothing here keeps or resolves them.
     */
    public void discoverServices() {
        nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
    }

    public void stopDiscovery() {
        nsdManager.stopServiceDiscovery(discoveryListener);
    }

    /**
     * Unregisters the service only. A running discovery goes on until stopDiscovery is called.
     */
    public void tearDown() {
        nsdManager.unregisterService(registrationListener);
    }
}
