/*
 * Builds an OkHttpClient for HTTPS that takes its trust decisions from a certificate bundled as a
 * raw resource. The certificate stream is read into an in-memory key store, which feeds a
 * TrustManagerFactory and a TLS SSLContext. The resulting socket factory is set on the client
 * together with 20-second connect, write and read timeouts. Host names are checked by the
 * platform's default HttpsURLConnection verifier.
 */
package com.valrivel.common.https;

import android.content.Context;

import com.valrivel.common.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.OkHttpClient;

public class OkHttpsUtil {


    /**
     * 获取证书资源id
     */
    public static int getSSLCardId() {
        return R.raw.server;
    }


    /**
     * 加载for HTTPS的证书
     * @param certificates
     */
    private static SSLSocketFactory getSSLSocketFactory(InputStream... certificates) {
        CertificateFactory certificateFactory;
        try {
            certificateFactory = CertificateFactory.getInstance("X.509");

            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null) creates an empty key store, so only the given certificates end up in it.
            keyStore.load(null);

            int index = 0;
            for (InputStream certificate :certificates ) {
                // Aliases are the stream positions 0, 1, 2 and so on, which keeps them unique.
                String certificateAlias = Integer.toString(index++);
                keyStore.setCertificateEntry(certificateAlias, certificateFactory.generateCertificate(certificate));

                try {
                    // Each stream is closed once its certificate is parsed, so callers cannot
                    // reuse it.
                    if (certificate != null)
                        certificate.close();
                } catch (IOException e) {
                }
            }
                // 创建TLS，安全套接字层，用于https
            SSLContext sslContext = SSLContext.getInstance("TLS");

            //信任提供者
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // feed the keystore
            trustManagerFactory.init(keyStore);

            // No key managers are passed, so this context presents no client certificate. Servers
            // are trusted only when their chain leads to the loaded certificates.
            sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure, such as an unreadable certificate, yields null after the stack trace is
        // printed.
        return null;
    }


    /**
     * 根据自签名证书
     */
    public static OkHttpClient getSignedOkHttpClient(Context context) {
        // This stream is consumed and closed inside getSSLSocketFactory.
        InputStream inputStream = context.getResources().openRawResource(getSSLCardId());
        return new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20,TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        // Delegates to the platform default verifier, so the host name must still
                        // match the server certificate.
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    }
                })
                .sslSocketFactory(getSSLSocketFactory(inputStream))
                .build();
    }
}
