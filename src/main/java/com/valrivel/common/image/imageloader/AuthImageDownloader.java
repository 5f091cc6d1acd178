/*
 * Downloads images for the image loader over HTTP or HTTPS, applying the configured timeouts and,
 * for HTTPS, its own socket factory and hostname verifier. Each constructor builds the socket
 * factory once: from the bundled raw certificate when mSelfSignedCertificate is set, otherwise
 * from an SSL context whose trust manager (miTM) hands every check to the platform's default X509
 * trust manager. getStreamFromNetwork then installs that factory on each HTTPS connection and
 * returns a buffered stream of the response body.
 */
package com.valrivel.common.image.imageloader;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.valrivel.common.R;
import com.valrivel.common.https.HttpsUtils;
import com.obteria.macyandlarry.util.LogUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Description:图片下载类,除了和普通的下载时间不同外，是否有证书信赖的情况，只有https才有用
 *
 */
public class AuthImageDownloader extends BaseImageDownloader {
    /**
     * Read only by the constructors, so changing it through the setter afterwards does not rebuild
     * mSSLSocketFactory.
     */
    private boolean mSelfSignedCertificate = false;
    /**
     * Set once during construction and shared by every HTTPS connection opened in
     * getStreamFromNetwork.
     */
    private SSLSocketFactory mSSLSocketFactory;


    public AuthImageDownloader(Context context) {
        super(context);
        SSLContext sslContext = sslContextForTrustedCertificates();
        if (mSelfSignedCertificate) {
            try {
                // Builds a factory from the raw certificate resource through HttpsUtils, passing
                // the two null arguments as they stand; any exception is printed and falls through
                // to the platform-trust context.
                mSSLSocketFactory = HttpsUtils.getSslSocketFactory(new InputStream[]{context.getResources()
                                .openRawResource(R.raw.server)},
                        null, null);
                // Returning here keeps the certificate-based factory from being overwritten by the
                // fallback below.
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Falls back to the platform-trust context when no self-signed certificate is used or loading it failed
        mSSLSocketFactory = sslContext.getSocketFactory();
    }

    /**
     * Same steps as the one-argument constructor; the timeouts go to the base class, whose
     * connectTimeout and readTimeout fields getStreamFromNetwork reads.
     */
    public AuthImageDownloader(Context context, int connectTimeout, int readTimeout) {
        super(context, connectTimeout, readTimeout);
        SSLContext sslContext = sslContextForTrustedCertificates();
        if (mSelfSignedCertificate) {
            try {
                mSSLSocketFactory = HttpsUtils.getSslSocketFactory(new InputStream[]{context.getResources()
                                .openRawResource(R.raw.server)},
                        null, null);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mSSLSocketFactory = sslContext.getSocketFactory();

    }

    /**
     * Despite its name, this hands each hostname check to the platform default verifier as it
     * stands at call time, so the result is whatever that verifier decides.
     */
    final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    /**
     * Overrides the base download path; the factory and verifier are set before getInputStream
     * because that call opens the connection and performs the handshake.
     */
    @Override
    protected InputStream getStreamFromNetwork(String imageUrl, Object extra) throws IOException {

        HttpURLConnection conn;
        LogUtil.v("imageUrl: " + imageUrl);
        URL url = null;
        try {
            url = new URL(imageUrl);
        } catch (MalformedURLException e1) {
        }

        conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(connectTimeout);

        conn.setReadTimeout(readTimeout);
        // Plain HTTP connections skip this and keep the platform defaults.
        if (conn instanceof HttpsURLConnection) {
            HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
            httpsConn.setSSLSocketFactory(mSSLSocketFactory);
            httpsConn.setHostnameVerifier(DO_NOT_VERIFY);
        }

        // Wraps the response body in a 32 * 1024 = 32768-byte buffer; the caller owns and must
        // close the returned stream.
        BufferedInputStream bis = new BufferedInputStream(conn.getInputStream(), 32 * 1024);
        return bis;

    }


    public void setmSelfSignedCertificate(boolean mSelfSignedCertificate) {
        this.mSelfSignedCertificate = mSelfSignedCertificate;
    }

    /**
     * No key managers are passed, so no client certificate is offered, and a null random source
     * leaves the provider's default in place.
     */
    public SSLContext sslContextForTrustedCertificates() {
        TrustManager[] trustAllCerts = new TrustManager[]{new miTM()};
        SSLContext sc = null;
        try {
            sc = SSLContext.getInstance("SSL");
            sc.init(null, trustAllCerts, null);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } finally {
            // Any failure yields whatever context was obtained so far (possibly null)
            return sc;
        }
    }

    /**
     * X509 trust manager that performs no checks itself and defers every decision to the
     * platform's default trust manager.
     */
    class miTM implements TrustManager, X509TrustManager {
        private X509TrustManager platformTrustManager;

        /**
         * Loads the delegate lazily and only once; synchronization keeps concurrent first calls
         * from racing, and init with a null KeyStore selects the system trust store. Failures are
         * wrapped as CertificateException so callers see a single exception type.
         */
        private synchronized X509TrustManager delegate() throws CertificateException {
            if (platformTrustManager == null) {
                try {
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                            TrustManagerFactory.getDefaultAlgorithm());
                    tmf.init((KeyStore) null);
                    for (TrustManager tm : tmf.getTrustManagers()) {
                        if (tm instanceof X509TrustManager) {
                            platformTrustManager = (X509TrustManager) tm;
                            break;
                        }
                    }
                } catch (Exception e) {
                    throw new CertificateException(e);
                }
                if (platformTrustManager == null) {
                    throw new CertificateException("No X509TrustManager available");
                }
            }
            return platformTrustManager;
        }

        /**
         * Uses the first certificate's key algorithm as the auth type, for example an RSA key
         * gives "RSA"; any exception, including a null or empty array, yields false.
         */
        public boolean isServerTrusted(
                X509Certificate[] certs) {
            try {
                delegate().checkServerTrusted(certs, certs[0].getPublicKey().getAlgorithm());
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Same as isServerTrusted but runs the client-side check.
         */
        public boolean isClientTrusted(X509Certificate[] certs) {
            try {
                delegate().checkClientTrusted(certs, certs[0].getPublicKey().getAlgorithm());
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Exceptions from the delegate propagate, so an untrusted chain fails the handshake.
         */
        @Override
        public void checkServerTrusted(X509Certificate[] certs, String authType)
                throws java.security.cert.CertificateException {
            delegate().checkServerTrusted(certs, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] certs, String authType)
                throws java.security.cert.CertificateException {
            delegate().checkClientTrusted(certs, authType);

        }

        /**
         * Returns an empty array when the delegate cannot be loaded, because this method cannot
         * throw a checked exception.
         */
        @Override
        public X509Certificate[] getAcceptedIssuers() {
            try {
                return delegate().getAcceptedIssuers();
            } catch (CertificateException e) {
                return new X509Certificate[0];
            }
        }
    }

}
