package com.jalrevex.profusionio;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import javax.net.ssl.SSLContext;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

import custom.mamager.MoodSslContextFactory;

/**
 * HTTP client for the device's HTTPS API. The device serves its own certificate, which ships
 * with the app as assets/device_certificate.pem and is trusted through MoodTrustManager. The
 * device is reached by IP address, so the host name is not checked.
 */
public class CustomHttpClient {

    public static HttpClient getNewHttpClient() throws Exception {
        SSLContext sslContext = MoodSslContextFactory.getInstance().makeContext(getDeviceCertificate());

        SSLSocketFactory socketFactory = new SSLSocketFactory(sslContext.getSocketFactory());
        socketFactory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("https", socketFactory, 443));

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
}
