/*
 * Builds one shared OkHttpClient whose TLS layer installs a trust manager that performs no checks
 * and a host-name verifier that returns true for any host. The client is created lazily on the
 * first call and reused afterwards.
 */
package com.dorreno.pos.common.net;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * An OkHttpClient that accepts every certificate and host name, for image loading while
 * Constant.USE_SSL is false.
 */
public class NoSSL {

    /**
     * Cached instance; null until getNoSSLClient first succeeds.
     */
    private static OkHttpClient noSSLClient;

    /**
     * synchronized makes concurrent first calls build only one client; later calls just return the
     * cached one.
     */
    public static synchronized OkHttpClient getNoSSLClient() {
        if (noSSLClient == null) {
            X509TrustManager trustAll = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    // An empty array of accepted issuers.
                    return new X509Certificate[0];
                }
            };
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // Null key managers mean no client certificate is offered; the SecureRandom seeds
                // the TLS handshake.
                sslContext.init(null, new TrustManager[]{trustAll}, new SecureRandom());
                noSSLClient = new OkHttpClient.Builder()
                        .sslSocketFactory(sslContext.getSocketFactory(), trustAll)
                        .hostnameVerifier((hostname, session) -> true)
                        .connectTimeout(15, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();
            } catch (Exception e) {
                // The checked exceptions from getInstance and init are rethrown unchecked, and the
                // field stays null, so the next call tries to build the client again.
                throw new IllegalStateException(e);
            }
        }
        return noSSLClient;
    }
}
