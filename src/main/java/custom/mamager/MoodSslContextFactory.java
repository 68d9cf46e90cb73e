/*
 * Builds a TLS SSLContext whose single trust manager is a MoodTrustManager seeded with one
 * certificate given as PEM text. The PEM string has its marker lines stripped and is
 * Base64-decoded and parsed as X.509. The certificate is then stored in a fresh in-memory key
 * store under its subject name. getKeystore returns that same kind of store without building an
 * SSL context. Callers reach the class through a lazily created singleton that holds no other
 * state.
 */
package custom.mamager;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.security.auth.x500.X500Principal;

public class MoodSslContextFactory {

    private static MoodSslContextFactory theInstance = null;

    private MoodSslContextFactory() {
    }

    public static MoodSslContextFactory getInstance() {
        if (theInstance == null) {
            // The second null check inside the lock stops two threads that both saw null from each
            // creating an instance.
            synchronized( MoodSslContextFactory.class) {
                if (theInstance == null) {
                    theInstance = new MoodSslContextFactory();
                }
            }
        }
        return theInstance;
    }

    public SSLContext makeContext( String cert )
            throws Exception {

        KeyStore trustStore = loadPEMTrustStore(cert);

        TrustManager[] wrappedTrustManagers = new TrustManager[] {
                new MoodTrustManager(trustStore)
        };

        SSLContext ctx = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered, and a null SecureRandom lets
        // the provider use its default source.
        ctx.init(null, wrappedTrustManagers, null);

        return ctx;
    }

    private KeyStore loadPEMTrustStore( String cert )
            throws Exception {

        // construct the keystore
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

        InputStream is = new ByteArrayInputStream( cert.getBytes() );
        InputStream certificateIs = new ByteArrayInputStream( loadPemCertificate(is) );

        // A key store must be loaded before entries can be added; loading with null creates an
        // empty one.
        keyStore.load(null);
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        X509Certificate certificate = (X509Certificate)certificateFactory.generateCertificate(certificateIs);
        X500Principal subject = certificate.getSubjectX500Principal();
        // The subject's distinguished name serves as the alias, so the store ends up holding just
        // this one certificate entry.
        keyStore.setCertificateEntry(subject.getName(), certificate);

        return keyStore;
    }

    /**
     * Lines starting with "--" (the BEGIN/END markers) are dropped and the rest are joined without
     * line breaks before decoding.
     */
    byte[] loadPemCertificate(InputStream stream) throws IOException {
        BufferedReader reader = null;
        try {
            StringBuilder certificateBuilder = new StringBuilder();

            reader = new BufferedReader(new InputStreamReader(stream));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (!line.startsWith("--")) {
                    certificateBuilder.append(line);
                }
            }

            return Base64.decode(certificateBuilder.toString(),Base64.DEFAULT);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    public KeyStore getKeystore( String cert )
            throws Exception {
        return loadPEMTrustStore( cert );
    }
}
