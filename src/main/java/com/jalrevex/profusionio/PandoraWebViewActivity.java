package com.jalrevex.profusionio;

import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import java.security.cert.X509Certificate;

import custom.mamager.MoodSslContextFactory;
import custom.mamager.MoodTrustManager;

/**
 * Shows the device's own pages, https://<profusionIP>/, in a WebView.
 */
public class PandoraWebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pandora_web_view);

        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The device's certificate is not signed by a public authority; it is let through
                // only when it is the one that ships with the app.
                try {
                    new MoodTrustManager(MoodSslContextFactory.getInstance().getKeystore(CustomHttpClient.getDeviceCertificate()))
                            .checkServerTrusted(new X509Certificate[]{error.getCertificate().getX509Certificate()}, "RSA");
                    handler.proceed();
                } catch (Exception e) {
                    handler.cancel();
                }
            }
        });
        webView.loadUrl("https://" + getIntent().getStringExtra("profusionIP") + "/");
    }
}
