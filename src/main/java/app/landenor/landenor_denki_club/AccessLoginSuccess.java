package app.landenor.landenor_denki_club;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import app.landenor.AirSystem.UnitAirClient;
import app.landenor.AirSystem.UnitAirServer;
import app.landenor.libs.AirConditionerController;

/**
 * Binds UnitAirClient and UnitAirServer. Once the client is connected, this screen gives it an air
 * controller and opens ClubPager. Coming back to this screen finishes it.
 */
@SuppressLint("NewApi")
public class AccessLoginSuccess extends Activity {

    private String tag = "AccessLoginSuccess";

    private WifiManager wifiManager;

    /**
     * Static, so the services stay reachable after this activity goes away. Each stays null until
     * its connection callback sets it.
     */
    public static UnitAirClient airClient;

    public static UnitAirServer airServer;

    /**
     * Set and cleared by both connections. onDestroy only unbinds clientConnection while this is
     * true.
     */
    boolean bound = false;

    private ServiceConnection clientConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            UnitAirClient.LocalBinder binder = (UnitAirClient.LocalBinder) iBinder;

            airClient = binder.getService();
            // Sync starts before startClient and openHome, so the client is already syncing when
            // ClubPager opens.
            airClient.startSync();

            bound = true;
            Log.d("mService : ", "UnitAirClient ServiceConnected");
            startClient();
            openHome();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bound = false;
        }
    };

    private ServiceConnection serverConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            UnitAirServer.LocalBinder binder = (UnitAirServer.LocalBinder) iBinder;

            airServer = binder.getService();
            airServer.startServer();

            bound = true;
            Log.d("mService : ", "UnitAirServer ServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bound = false;
        }
    };


    /*
     * Method :
     *  Open Home Activity Management
     */
    private void openHome(){
        Intent intentHome = new Intent(getApplicationContext(), ClubPager.class);
        startActivity(intentHome);
    }

    /*
     * Method :
     *  create the air controller and give it to the client
     */
    private void startClient() {
        UnitAirClient.setAir(new AirConditionerController());
    }

    /**
     * Method :
     *  bind service client
     */
    private void bindClientService() {

        Intent airClientIntent = new Intent(AccessLoginSuccess.this, UnitAirClient.class);
        Intent airServerIntent = new Intent(AccessLoginSuccess.this, UnitAirServer.class);
        // BIND_AUTO_CREATE creates the service if it is not running. ClubPager is opened from
        // the connection callback, not from here.
        bindService(airClientIntent, clientConnection,this.BIND_AUTO_CREATE);
        bindService(airServerIntent, serverConnection,this.BIND_AUTO_CREATE);
    }

    @SuppressLint("WifiManagerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.access_login_success);

        wifiManager = (WifiManager) this.getSystemService(this.WIFI_SERVICE);

        AppConfig.initialize(getApplicationContext());

        bindClientService();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unbindService throws IllegalArgumentException for a connection that is not bound, hence
        // the guard.
        if (bound) {
            // Unbind from the service
            unbindService(clientConnection);
            bound = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Any restart finishes this screen, so returning from ClubPager does not show it again.
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
