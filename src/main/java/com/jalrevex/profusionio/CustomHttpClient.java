package com.jalrevex.profusionio;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Scanner;

import javax.net.ssl.SSLContext;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

import custom.mamager.MoodSslContextFactory;

/**
 * HTTP client for the device's HTTPS API. The device serves its own certificate, which ships
 * with the app as assets/device_certificate.pem and is trusted through MoodTrustManager. The
 * device is reached by IP address, so the host name is neither looked up nor checked.
 */
public class CustomHttpClient {

    private static SSLContext sslContext;

    public static HttpClient getNewHttpClient() throws Exception {
        synchronized (CustomHttpClient.class) {
            // Made once: the scan of the network asks for a client for every address it tries.
            if (sslContext == null) {
                sslContext = MoodSslContextFactory.getInstance().makeContext(getDeviceCertificate());
            }
        }

        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("https", 443, new DeviceSocketFactory()));

        HttpParams params = new BasicHttpParams();
        return new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
    }

    /**
     * The PEM text of the certificate that the device serves.
     */
    public static String getDeviceCertificate() throws IOException {
        try (InputStream in = AppManager.getContext().getAssets().open("device_certificate.pem")) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /**
     * Hands out TLS sockets from the device's SSLContext and connects them to the address as it
     * is given.
     */
    private static class DeviceSocketFactory implements SchemeLayeredSocketFactory {

        @Override
        public Socket createSocket(HttpParams params) throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }

        @Override
        public Socket connectSocket(Socket socket, InetSocketAddress remoteAddress,
                                    InetSocketAddress localAddress, HttpParams params) throws IOException {
            socket.connect(remoteAddress);
            return socket;
        }

        @Override
        public boolean isSecure(Socket socket) {
            return true;
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpParams params) throws IOException {
            return sslContext.getSocketFactory().createSocket(socket, target, port, true);
        }
    }
}
