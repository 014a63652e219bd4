/*
 * Supplies HttpClient with TLS sockets from its own context rather than the parent's. That context
 * has one trust manager, which accepts only four key exchange types, checks the leaf certificate's
 * validity period and passes chain verification to the platform's default trust manager. Sockets
 * layered over an existing connection also go through the parent's hostname verifier before being
 * returned.
 */
package app.landenor.libs;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class CustomSSLSocketFactory extends SSLSocketFactory {

    /**
     * Initialized before the constructor body runs; getInstance can throw
     * NoSuchAlgorithmException, which the constructor declares.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");
    public CustomSSLSocketFactory(KeyStore truststore) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        super(truststore);

        // 端末の信頼済みCAによる検証用
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trusted CAs; the first
        // manager is cast to X509TrustManager.
        tmf.init((KeyStore) null);
        final X509TrustManager systemTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];

        TrustManager tm = new X509TrustManager() {

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {

            }
            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // Null or empty input throws IllegalArgumentException rather than
                // CertificateException.
                if (chain == null || chain.length == 0)
                    throw new IllegalArgumentException("Certificate is null or empty");
                if (authType == null || authType.length() == 0)
                    throw new IllegalArgumentException("Authtype is null or empty");
                // 対応交換方式検証
                if (!(authType.equalsIgnoreCase("ECDHE_RSA") ||
                        authType.equalsIgnoreCase("ECDHE_ECDSA") ||
                        authType.equalsIgnoreCase("RSA") ||
                        authType.equalsIgnoreCase("ECDSA"))) {
                    // Names are compared ignoring case, so "ecdhe_rsa" passes, while a type such
                    // as "DHE_RSA" is refused here.
                    throw new CertificateException("Certificate is not trust");
                }
                // Any failure, including an expired or not-yet-valid leaf, is rethrown as one
                // CertificateException without the original cause.
                try {
                    // 有効期限検証
                    chain[0].checkValidity();
                    // 信頼済みCAへの証明書チェーン検証
                    systemTrustManager.checkServerTrusted(chain, authType);
                } catch (Exception e) {
                    throw new CertificateException("Certificate is not valid or trusted");
                }
            }
            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };

        // Only the custom trust manager is installed; null key managers and a null random source
        // select the defaults.
        sslContext.init(null, new TrustManager[] { tm }, null);

    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        // A host mismatch makes verify throw, so the socket is never returned.
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }

}
