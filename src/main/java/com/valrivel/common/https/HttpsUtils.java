/*
 * Builds a TLS socket factory whose trust rests only on the certificates passed in, optionally
 * presenting a client certificate from a BKS key store. The certificates go into an empty
 * in-memory key store of the default type, and a TrustManagerFactory wraps that store. SSLContext
 * then combines those trust managers with any key managers.
 */
package com.valrivel.common.https;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class HttpsUtils {

    /**
     * 信任给定证书（X.509）的 SSLSocketFactory；bksFile 与 password 给出时另作客户端证书
     */
    public static SSLSocketFactory getSslSocketFactory(InputStream[] certificates, InputStream bksFile, String password) throws Exception {
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null) initialises an empty store; without it setCertificateEntry throws
        // KeyStoreException.
        trustStore.load(null);
        for (int i = 0; i < certificates.length; i++) {
            // Aliases are the array indices "0", "1" and so on, so each certificate gets its own
            // entry. Each stream is closed right after parsing, so callers must not reuse them.
            trustStore.setCertificateEntry(Integer.toString(i), certificateFactory.generateCertificate(certificates[i]));
            certificates[i].close();
        }
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(trustStore);

        KeyManager[] keyManagers = null;
        // Both values must be present; if either is null, keyManagers stays null and
        // SSLContext.init falls back to the provider's default key managers.
        if (bksFile != null && password != null) {
            KeyStore clientStore = KeyStore.getInstance("BKS");
            clientStore.load(bksFile, password.toCharArray());
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The same password unlocks both the store and the private keys inside it.
            keyManagerFactory.init(clientStore, password.toCharArray());
            keyManagers = keyManagerFactory.getKeyManagers();
        }
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // A null SecureRandom lets the provider choose its default source of randomness.
        sslContext.init(keyManagers, trustManagerFactory.getTrustManagers(), null);
        return sslContext.getSocketFactory();
    }
}
