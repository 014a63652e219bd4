package app.landenor.landenor_denki_club;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Opened from the job reminder notification. It hands over to the login screen, which goes on to
 * MainTab when a token is stored. Its static helper prepares HTTPS image downloads.
 */
public class MainActivity extends Activity {

    /**
     * Called before each image download over URL.openStream. It installs, as the default for
     * HttpsURLConnection, a socket factory that checks servers against the CAs installed on the
     * device. A failure is only logged and the previous default stays.
     */
    public static void installCertificateTrust() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // null selects the system key store.
            tmf.init((KeyStore) null);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (GeneralSecurityException e) {
            Log.e("MainActivity", "installCertificateTrust: " + e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(getApplicationContext(), AccessLoginFirstState.class);
        startActivity(intent);
        finish();
    }
}
