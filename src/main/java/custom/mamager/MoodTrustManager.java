package custom.mamager;

import android.util.Log;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * A server chain is accepted if the platform's default trust manager accepts it. Otherwise it must
 * pass PKIX validation against the supplied store.
 */
public class MoodTrustManager implements X509TrustManager {

    private static final String DBG_TAG = MoodTrustManager.class.toString();
    private final KeyStore trustStore;
    private final X509TrustManager standardTrustManager;

    public MoodTrustManager(KeyStore trustStore)
            throws NoSuchAlgorithmException, KeyStoreException {

        // Initialize the TrustManagerFactory with the default
        // X509 trust manager
        TrustManagerFactory trustFactory
                = TrustManagerFactory
                .getInstance("X509");

        // A null KeyStore makes the factory use the system's default trusted certificates.
        trustFactory.init((KeyStore) null);

        this.trustStore = trustStore;

        TrustManager[] tms = trustFactory.getTrustManagers();

        // The first manager is cast directly, so a factory returning another type fails here with
        // ClassCastException.
        this.standardTrustManager = (X509TrustManager) tms[0];
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {

        Log.d( DBG_TAG, "checkServerTrusted(): len: " +chain.length + " authType: " + authType );

        // Any failure in the fallback rethrows the default manager's exception, so callers see the
        // system validation error.
        try {
            // try the default trust manager
            standardTrustManager.checkServerTrusted(chain, authType);
        } catch ( CertificateException e ) {
            // try validating it with the private self-signed cert
            try {
                // Re-order certificate chain and get the server's certificate

                X509Certificate[] orderedChain = reorderCertificateChain(chain);

                // create a validator for PKIX certificates
                CertPathValidator validator = CertPathValidator.getInstance("PKIX");

                // create a factory for X.509 types
                CertificateFactory factory = CertificateFactory.getInstance("X509");

                // create the parameters, using our trustStore for trusted certs
                PKIXParameters params = new PKIXParameters(trustStore);
                params.setRevocationEnabled(false);

                // create a CertPath from the chain
                CertPath path = factory.generateCertPath(Arrays.asList(orderedChain));

                // validate the path; throws CertPathValidatorException if it couldn't be validated
                validator.validate(path, params);

                Log.d( DBG_TAG, "self-signed certificate was successfully verified!" );
            } catch ( Exception ii ) {
                // cert validation failed, throw the original ex
                throw e;
            }
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    /**
     * Take an array of X509Certificates and order them into a chain so they may be used
     * by the cert validation algorithm.
     */
    private X509Certificate[] reorderCertificateChain( final X509Certificate[] chain ) {

        // The root goes in the last slot and each cert it issued fills the slot before it. For
        // example, leaf, root, intermediate becomes leaf, intermediate, root. Slots not reached
        // stay null.
        X509Certificate[] orderedChain = new X509Certificate[chain.length];
        List<X509Certificate> certificates = Arrays.asList(chain);
        int index = chain.length - 1;

        // the root goes last in the chain
        X509Certificate cert = findRootCert(certificates);
        orderedChain[index] = cert;

        // find all signed certs and set them in the correct position
        while( (cert = findSignedCert(cert, certificates)) != null && index > 0 ) {
            orderedChain[--index] = cert;
        }

        return orderedChain;
    }

    /**
     * A cert counts as root when no listed cert's subject matches its issuer, or when that match
     * is itself. The first such cert wins.
     */
    private X509Certificate findRootCert(final List<X509Certificate> certificates) {
        X509Certificate rootCert = null;
        for (X509Certificate cert : certificates) {
            X509Certificate signer = findSigner(cert, certificates);
            if (signer == null || signer.equals(cert)) {
                rootCert = cert;
                break;
            }
        }
        return rootCert;
    }

    /**
     * Returns the first other cert whose issuer equals this cert's subject, one step further from
     * the root.
     */
    private X509Certificate findSignedCert(final X509Certificate certificate, final List<X509Certificate> certificates) {
        X509Certificate signed = null;
        for (X509Certificate cert : certificates) {
            Principal subjectDN = certificate.getSubjectDN();
            if (cert.getIssuerDN().equals(subjectDN) && !cert.equals(certificate)) {
                signed = cert;
                break;
            }
        }
        return signed;
    }

    /**
     * This matches by name only, with no signature check. A self-signed cert finds itself.
     */
    private X509Certificate findSigner(final X509Certificate certificate, final List<X509Certificate> certificates) {
        X509Certificate signer = null;
        for (X509Certificate cert : certificates) {
            Principal issuerDN = certificate.getIssuerDN();
            Principal subjectDN = cert.getSubjectDN();
            if (subjectDN.equals(issuerDN)) {
                signer = cert;
                break;
            }
        }
        return signer;
    }
}
