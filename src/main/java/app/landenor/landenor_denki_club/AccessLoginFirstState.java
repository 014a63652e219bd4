/*
 * Runs the first login screen: it signs a user in by mail and password or through the Facebook
 * button via ApiClient, hands off to LineLoginActivity, and skips itself when a stored JWT token
 * exists. onCreate wires the views and callbacks, binds the UnitAirClient service, builds the
 * Google API client and location request, then calls autoLoginWithToken. When the service
 * connects, a second auto-login path through SessionPrefs may start. Each login path shows the one
 * progressDialog field while it works and dismisses it when done. The mail and Facebook button
 * logins save AppConfig.session.token, which autoLoginWithToken and onRestart read back. onStart
 * connects the Google API client, whose onConnected reads the last known location into latitude
 * and longitude.
 */
package app.landenor.landenor_denki_club;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.StrictMode;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.landenor.AirSystem.UnitAirClient;
import app.landenor.libs.UserSession;
import app.landenor.line.LineLoginActivity;
import app.landenor.landenor_denki_club.club_2019.AccessForgotPass;
import app.landenor.landenor_denki_club.club_2019.MainTab;
import com.auth0.android.jwt.JWT;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Implements the Google API client connection callbacks, the location listener and
 * ResultCallback<Status> itself, so this activity receives the location client's events directly;
 * the Status callback does nothing.
 */
@SuppressLint("NewApi")
public class AccessLoginFirstState extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,LocationListener, ResultCallback<Status> {

      private Button mailLoginButton;
      private Button newAccountButton;
      private Button forgetPassButton;
      private EditText mailEditText;
      private EditText passwordEditText;
    /**
     * Created in onCreate; the mail button and the Facebook button callback send their requests
     * through it.
     */
    private  ApiClient loginApi;

    private TextView versionText;
    private Button lineLoginButton;

      /**
       * Shared by every login path: each new show replaces the reference, so a callback that
       * checks isShowing acts on whichever dialog was shown last. onStop dismisses it if it is
       * still up.
       */
      private ProgressDialog progressDialog;


      /**
       * Set in each onCreate; being static, it holds the fragment manager of the most recently
       * created instance.
       */
      public static FragmentManager supportFragmentManager;
      /**
       * Built in onCreate and connected in onStart; onCreate always runs first, so onStart never
       * sees it unset on the first start.
       */
      protected static GoogleApiClient googleApiClient;

      private Context appContext;
      /**
       * Set in onCreate and onRestart; fetchLastLocation and loginWithFacebook's failure callback
       * read it, so they act on the latest instance rather than on the one that started them.
       */
      private static Activity activity;
      private String logTag = "AccessLoginFirstState";
      /**
       * Read in the service connection, where the value "Active" is one of the three reasons to
       * auto-login.
       */
      private String loginStatus = "";
      /**
       * Obtained in onCreate and passed to both ApiClient login calls; it stays null when no token
       * is available yet.
       */
      private String firebaseToken = null;
      /**
       * Written asynchronously by fetchLastLocation's success listener and returned by later
       * calls.
       */
      static Location lastLocation; // lat longitude


      protected LocationSettingsRequest locationSettingsRequest;
      protected LocationRequest locationRequest;
      /**
       * Both stay 0 until onConnected or onLocationChanged receives a fix.
       */
      double latitude = 0, longitude = 0; // lat/long

      private LoginButton facebookLoginButton;
      /**
       * Receives every activity result forwarded from onActivityResult, which is how the Facebook
       * button's callback gets its result.
       */
      private CallbackManager callbackManager;

      public class SessionHolder {

      }
      /**
       * Assigned when the bound service connects; stays null until then.
       */
      public static UnitAirClient airClient;
      /**
       * True only between onServiceConnected and unbinding; onDestroy unbinds only while it is
       * true.
       */
      boolean serviceBound = false;
      SessionHolder session = new SessionHolder();
      boolean pendingLogin = false;

      /**
       * Bound in onCreate with BIND_AUTO_CREATE; its callback may start an automatic login once
       * the service is up.
       */
      private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast succeeds only when the binder handed back is a UnitAirClient.LocalBinder;
            // sync starts before any login decision is made.
            airClient = ((UnitAirClient.LocalBinder) service).getService();
            airClient.startSync();
            serviceBound = true;

            Log.d("mService : ","ServiceConnected");
            SessionPrefs sessionPrefs = new SessionPrefs(getApplicationContext());
            // Auto-login starts when any of three holds: a stored login flag, a Facebook token
            // that has not expired, or loginStatus "Active". For example, a stored login with an
            // expired Facebook token and saved credentials goes to loginWithEmail; a valid
            // Facebook token goes to loginWithFacebook whatever the other flags say.
            if (sessionPrefs.isLoggedIn() ||
                    !sessionPrefs.isFacebookTokenExpired() ||
                    (loginStatus != null && loginStatus.equals("Active"))) {
                Log.e(logTag, "AutoLogin");

                if (sessionPrefs.isFacebookTokenExpired()) {
                    // With an expired Facebook token and a missing user name or stored argument,
                    // neither login runs and control falls through to the manual path.
                    if (sessionPrefs.getUserName() != null && sessionPrefs.getStoredArg() != null) {
                      loginWithEmail(sessionPrefs.getUserName(), sessionPrefs.getStoredArg());
                      // Returning here skips the manual-login log, so that log appears only when
                      // no automatic login was started.
                      return;
                    }
                } else {
                    loginWithFacebook();
                    return;
                }
            }
            Log.e(logTag, "Manual Login");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Android calls this when the connection is lost, not on unbindService, which is why
            // onDestroy also clears the flag itself.
            serviceBound = false;
        }
    };

    @SuppressLint("MissingPermission")
    public static Location fetchLastLocation(){

        int permissionState = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        int permissionStateCoarse = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Either permission is enough: the method gives up only when both fine and coarse access
        // are denied.
        if(permissionState != PackageManager.PERMISSION_GRANTED) {
            if(permissionStateCoarse != PackageManager.PERMISSION_GRANTED){
                return null;
            }
        }
        FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(activity);

        if(client != null ){
            client.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>(){

                @Override
                public void onSuccess(Location location) {
                    // A null result, meaning no known location, leaves the previously stored value
                    // in place.
                    if(location != null){
                        lastLocation = location;

                    }
                }
            });
        }

        return lastLocation;
    }

    /**
     * Tries Wi-Fi, then mobile, then the active network, and returns true on the first one found
     * connected; false only when all three are missing or disconnected.
     */
    private boolean hasNetworkConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        android.net.NetworkInfo wifiNetwork = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetwork != null && wifiNetwork.isConnected()) {
            return true;
        }

        android.net.NetworkInfo mobileNetwork = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileNetwork != null && mobileNetwork.isConnected()) {
            return true;
        }

        // The active network also covers transports other than Wi-Fi and mobile.
        android.net.NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isConnected());
    }

    /**
     * Posted through runOnUiThread so callbacks on other threads can call it; the dialog's only
     * button just closes it.
     */
    private void showConnectError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog.Builder alertbox = new AlertDialog.Builder(AccessLoginFirstState.this);

                // Set the dialog box title
                TextView title = new TextView(AccessLoginFirstState.this);
                title.setText(getString(R.string.login_connect_error));
                title.setTypeface(null, Typeface.BOLD);
                title.setGravity(Gravity.CENTER);
                title.setTextSize(18);
                title.setPadding(20, 20, 20, 20);
                alertbox.setCustomTitle(title);

                // Set the dialog box message
                TextView showMsg = new TextView(AccessLoginFirstState.this);
                showMsg.setText(getString(R.string.login_not_login));
                showMsg.setGravity(Gravity.CENTER);
                showMsg.setTextSize(14);
                showMsg.setPadding(20, 20, 20, 20);
                alertbox.setView(showMsg);

                // Set the negative button
                alertbox.setNegativeButton(getString(R.string.text_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {

                            }
                        });

                // Back presses and outside touches cannot close it, so the user must press Cancel.
                alertbox.setCancelable(false);
                alertbox.create();
                alertbox.show();
            }
        });
    }

    /**
     * Maps server error texts to localized messages by exact string match, and shows the dialog on
     * the UI thread.
     */
    private void showLoginError(String errorMsg) {
        final String msg = errorMsg;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog.Builder alertbox = new AlertDialog.Builder(AccessLoginFirstState.this);

                TextView title = new TextView(AccessLoginFirstState.this);
                String btnText = "";

                TextView showMsg = new TextView(AccessLoginFirstState.this);
                // Checks read the current fields trimmed, so whitespace-only input counts as
                // empty. Example: "Email/Password invalid" with an empty mail field shows the
                // enter-valid-email message; with mail present but an empty password, the
                // enter-password message; with both filled, the server text itself.
                if (msg != null && msg.equals("Email/Password invalid")) {
                    if (mailEditText.getText().toString().trim().equals("")) {
                        title.setText(getString(R.string.login_sign_in_faield));
                        showMsg.setText(getString(R.string.login_enter_valid_email));
                        btnText = getString(R.string.text_ok);
                    } else if (passwordEditText.getText().toString().trim().equals("")) {
                        title.setText(getString(R.string.login_sign_in_faield));
                        showMsg.setText(getString(R.string.login_enter_password));
                        btnText = getString(R.string.text_ok);
                    } else {
                        title.setText(getString(R.string.login_sign_in_faield));
                        showMsg.setText(msg);
                        btnText = getString(R.string.text_ok);
                    }
                } else if (msg != null && msg.equals("Password Invalid.")) {
                    title.setText(getString(R.string.login_sign_in_faield));
                    showMsg.setText(getString(R.string.login_enter_password_again));
                    btnText = getString(R.string.text_ok);
                } else if (msg != null && msg.equals("Please register account.")) {
                    title.setText(getString(R.string.login_not_registered));
                    showMsg.setText(getString(R.string.login_create_registered));
                    btnText = getString(R.string.text_ok);
                } else {
                    title.setText(getString(R.string.login_sign_in_faield));
                    showMsg.setText(msg);
                    btnText = getString(R.string.text_cancel);
                }

                // Set the dialog box title
                title.setTypeface(null, Typeface.BOLD);
                title.setGravity(Gravity.CENTER);
                title.setTextSize(18);
                title.setPadding(20, 20, 20, 20);
                alertbox.setCustomTitle(title);

                // Set the dialog box message
                showMsg.setGravity(Gravity.CENTER);
                showMsg.setTextSize(14);
                showMsg.setPadding(20, 20, 20, 20);
                alertbox.setView(showMsg);

                // Set the negative button
                final String btnText1 = btnText;
                alertbox.setNegativeButton(btnText1,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {

                            }
                        });

                alertbox.setCancelable(false);
                alertbox.create();
                alertbox.show();
            }
        });
    }

    /**
     * Used by the service connection's auto-login with stored credentials. The SessionPrefs
     * constructor receives the credentials and a callback; both outcomes are moved to the UI
     * thread, success leading to goToNextScreen and failure to showLoginError.
     */
    private void loginWithEmail(String email, String password) {
      if (hasNetworkConnection()) {
        progressDialog = ProgressDialog.show(this, null, "Please wait...", true);

        final String userEmail = email;
        final String userPassword = password;
        new SessionPrefs(getApplicationContext(),
        userEmail,  userPassword, new SessionPrefs.LoginCallback() {
          @Override
          public void onSuccess() {
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                // Dismisses whichever dialog progressDialog points to now, which may belong to a
                // later login path.
                if (progressDialog.isShowing())
                  progressDialog.dismiss();

                Log.d("Login with E-mail", "Login Success");

                goToNextScreen();

              }
            });
          }

          @Override
          public void onFailure(String str) {
            final String errorMsg = str;
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                if (progressDialog.isShowing())
                  progressDialog.dismiss();

                Log.d("Login with E-mail", "Login Failed");
                showLoginError(errorMsg);

              }
            });
          }
        });
      }
      else {
        // The Retry handler is empty: pressing it only closes the dialog, and the user starts the
        // login again by hand.
        final AlertDialog.Builder alertbox = new AlertDialog.Builder(AccessLoginFirstState.this);
        alertbox.setMessage(R.string.text_first_login_no_internet);

        // Set Retry button
        alertbox.setNeutralButton(getString(R.string.text_retry),
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {

            }
          });

        alertbox.create();
        alertbox.show();
      }
    }

    /**
     * Auto-login through a stored Facebook session via SessionPrefs; success leads to
     * goToNextScreen like the mail path.
     */
    private void loginWithFacebook(){
      if (hasNetworkConnection()) {
        progressDialog = ProgressDialog.show(this, null, "Please wait...", true);
        new SessionPrefs(getApplicationContext(), new SessionPrefs.FbLoginListener() {
          @Override
          public void onSuccess() {
            if (progressDialog.isShowing())
              progressDialog.dismiss();

            Log.d("Login with Fb", "Login Success");

            goToNextScreen();
          }

          @Override
          public void onFailure() {
            if (progressDialog.isShowing())
              progressDialog.dismiss();

            // The error dialog is skipped when the current activity is finishing, since a dialog
            // cannot be shown for it.
            if (!activity.isFinishing())
              showConnectError();

            // Clears the Facebook SDK's current login so a later attempt begins from a fresh
            // sign-in.
            LoginManager.getInstance().logOut();
            Log.d("Login with Fb", "Login Failed");
          }
        });
      }
      else {
        final AlertDialog.Builder alertbox = new AlertDialog.Builder(AccessLoginFirstState.this);
        alertbox.setMessage(R.string.text_first_login_no_internet);

        // Set Retry button
        alertbox.setNeutralButton(getString(R.string.text_retry),
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {

            }
          });

        alertbox.create();
        alertbox.show();
      }
    }

    /**
     * Reads the stored token and, if it is non-empty, copies it into AppConfig.session and opens
     * MainTab. The progress dialog is shown and dismissed within this same call. A null or empty
     * token does nothing beyond that brief dialog.
     */
    private void autoLoginWithToken() {
      if (hasNetworkConnection()) {
            progressDialog = ProgressDialog.show(this, null, "Please wait...", true);

            String authToken = AppConfig.getStoredToken(appContext);
            if (authToken != null && !authToken.equals("")) {
                JWT token = new JWT(authToken);
                UserSession userSession = AppConfig.session;

                userSession.token = authToken;
                // token.getIssuer() supplies accessToken, while token keeps the raw stored string.
                userSession.accessToken = token.getIssuer();

                Log.d(logTag, "auth_token loaded");

                // This screen is not finished here, so it stays on the back stack; when the user
                // returns, onRestart finds the stored token and closes it.
                openMainTab();
            }

            if (progressDialog.isShowing())
                progressDialog.dismiss();
        }
        else {
            final AlertDialog.Builder alertbox = new AlertDialog.Builder(AccessLoginFirstState.this);
            alertbox.setMessage(R.string.text_first_login_no_internet);

            // Set Retry button
            alertbox.setNeutralButton(getString(R.string.text_retry),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {

                        }
                    });

            alertbox.create();
            alertbox.show();
        }
    }

    /**
     * Shows the package versionName, falling back to "Version 1.0.0" when it is null; a lookup
     * failure is only logged and the label keeps its layout text.
     */
    private void showVersion() {
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            if (version != null)
                versionText.setText("Version " + version);
            else
                versionText.setText("Version 1.0.0");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void openForgotPassword () {
        Intent intentLogin = new Intent(getApplicationContext(), AccessForgotPass.class);
        startActivity(intentLogin);
    }

    /**
     * Target of the two SessionPrefs auto-login paths: a firstConfirmFlag of "1" sends the user to
     * the first-confirmation screen, any other value to ClubPager.
     */
    private void goToNextScreen() {

        Intent intentLogin;
        if (AppConfig.appState.firstConfirmFlag.equals("1")) {
          intentLogin = new Intent(getApplicationContext(), Club_UserFirstConfirm.class);
        } else {
          intentLogin = new Intent(getApplicationContext(), ClubPager.class);
        }

        startActivity(intentLogin);
    }

    /**
     * Target of the stored-token, mail button and Facebook button logins.
     */
    private void openMainTab() {
        Intent intentLogin = new Intent(getApplicationContext(), MainTab.class);
        startActivity(intentLogin);
    }

    private void openNewAccount() {
        Intent intentLogin = new Intent(getApplicationContext(), Club_UserNewAccount.class);
        startActivity(intentLogin);
    }

    /**
     * Builds a GoogleApiClient. Uses the {@code #addApi} method to request the
     * LocationServices API.
     */
    protected synchronized void buildGoogleApiClient() {
        // Uses appContext, so it must run after onCreate has assigned that field, as it does.
        googleApiClient = new GoogleApiClient.Builder(appContext)
          .addConnectionCallbacks(this)
          .addOnConnectionFailedListener(this)
          .addApi(LocationServices.API)
          .build();
    }


    /**
     * Wraps locationRequest, so createLocationRequest must run first, as onCreate orders it.
     * setAlwaysShow(true) asks for the settings dialog to be shown without a never option.
     */
    protected void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        locationSettingsRequest = builder.setAlwaysShow(true).build();
    }

    /**
     * Called only from onConnected's fallback branch, after googleApiClient is connected.
     */
    protected void checkLocationSettings() {

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(
                        googleApiClient,
                        locationSettingsRequest
                );

        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        Log.i(logTag, "All location settings are satisfied.");
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        Log.i(logTag, "Location settings are not satisfied. Show the user a dialog to" +
                                "upgrade location settings ");

                        try {
                            // The result with request code 1 arrives in onActivityResult, which
                            // forwards it to callbackManager; nothing here acts on that code.
                            status.startResolutionForResult(AccessLoginFirstState.this, 1);

                        } catch (IntentSender.SendIntentException e) {
                            Log.i(logTag, "PendingIntent unable to execute request.");
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        Log.i(logTag, "Location settings are inadequate, and cannot be fixed here. Dialog " +
                                "not created.");
                        break;
                }
            }
        });
    }

    /**
     * used for the client to request location.
     */
    @SuppressLint("RestrictedApi")
    protected void createLocationRequest() {
        // Called in onCreate and again in onConnected's fallback branch; each call replaces the
        // request object. With 30000 and 10000 ms, updates are asked for about every 30 s and
        // never more often than every 10 s.
        locationRequest = new LocationRequest();

        // Sets the desired interval for active location updates. This interval is
        // inexact. You may not receive updates at all if no location sources are available, or
        // you may receive them slower than requested. You may also receive updates faster than
        // requested if other applications are requesting location at a faster interval.
        locationRequest.setInterval(30000);

        // Sets the fastest rate for active location updates. This interval is exact, and your
        // application will never receive updates faster than this value.
        locationRequest.setFastestInterval(10000);

        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Required by ResultCallback<Status>; no result is handled.
     */
    @Override
    public void onResult(@NonNull Status status) {

    }

    /**
     * Every result goes to the Facebook callbackManager, which is how the Facebook button's login
     * returns; super is not called.
     */
    @Override
    @SuppressLint("MissingSuperCall")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Uses the same permission gate as fetchLastLocation and returns silently when both
     * permissions are denied. The normal path reads the last location asynchronously into latitude
     * and longitude.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.i(logTag, "Connected to GoogleApiClient");

        int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int permissionStateCoarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        if(permissionState != PackageManager.PERMISSION_GRANTED) {
            if(permissionStateCoarse != PackageManager.PERMISSION_GRANTED){
                return;
            }
        }

        FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(activity);
        if (client != null) {
            client.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    if(location != null ){
                        latitude = location.getLatitude();
                        longitude = location.getLongitude();

                        Log.i(logTag, "Mylatitude = " + latitude);
                        Log.i(logTag, "Mylongitude = " + longitude);
                    }
                }
            });
        } else {

            // Runs only when no fused client is returned: updates are subscribed with this
            // activity as listener, feeding onLocationChanged, and the settings check follows in
            // either case.
            if (LocationServices.FusedLocationApi.getLocationAvailability(googleApiClient).
                    isLocationAvailable()) {
                createLocationRequest();
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
            }

            checkLocationSettings();
        }
    }

    /**
     * Logs the error code and shows a dialog asking to update Google Play services; pressing OK
     * only closes it.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i(logTag, "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog.Builder alertbox = new AlertDialog.Builder(AccessLoginFirstState.this);
                alertbox.setMessage(getString(R.string.login_up_google_play));

                // Set OK button
                alertbox.setNeutralButton(getString(R.string.text_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {

                            }
                        });

                alertbox.create();
                alertbox.show();
            }
        });
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i(logTag, "Connection suspended");

    }

    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);

        appContext = getApplicationContext();
        // Set before any location or login code runs, since static helpers and callbacks read it.
        activity = this;
        supportFragmentManager = getSupportFragmentManager();
        // A null token leaves session.firebaseToken unchanged. The login calls below still pass
        // the null field through.
        FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
        firebaseToken = instanceId.getToken();
        if(firebaseToken != null){
           AppConfig.session.firebaseToken = new String(firebaseToken);

        }

        AppConfig.initialize(activity);

        loginApi = new ApiClient();

        requestWindowFeature(1);
        getWindow().setFlags(1024, 1024);

        // Runs before setContentView because the layout inflates the Facebook LoginButton.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        setContentView(R.layout.access_login_first_state);

        facebookLoginButton = findViewById(R.id.btnLoginWithFacebook);

        versionText = findViewById(R.id.txtVersion);
        mailLoginButton = findViewById(R.id.btnMailLogin);
        newAccountButton = findViewById(R.id.btnNewAccount);
        forgetPassButton = findViewById(R.id.btnForgetPass);
        mailEditText = findViewById(R.id.editTxtMail);
        passwordEditText = findViewById(R.id.editTxtPass);

        // Lifts StrictMode's thread checks for the main thread, so disk or network access there is
        // not flagged.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        Typeface font = Typeface.createFromAsset(getAssets(), AppConfig.fontPath);

        mailLoginButton.setTypeface(font);
        newAccountButton.setTypeface(font);
        forgetPassButton.setTypeface(font);

        lineLoginButton = findViewById(R.id.lineLoginButton);
        lineLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentLogin = new Intent(getApplicationContext(), LineLoginActivity.class);
                startActivity(intentLogin);
            }
        });

        // Callback registration
        facebookLoginButton.setReadPermissions("email", "public_profile");
        // Facebook results reach this callback only because onActivityResult forwards them to
        // callbackManager.
        facebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                Log.e("LoginActivity", "token received");
                if (hasNetworkConnection()) {
                    progressDialog = ProgressDialog.show(AccessLoginFirstState.this, null, "Please wait...", true);

                    // Sends the Facebook access token together with firebaseToken; the error
                    // callback below receives the server text for showLoginError.
                    loginApi.registerFacebookToken(firebaseToken, result.getAccessToken().getToken(), new ApiClient.FacebookCallback() {
                        @Override
                        public void onSuccess() {
                            // Same persistence as the mail login: the token in session is saved
                            // before MainTab opens, so later launches skip this screen.
                            AppConfig.saveToken(appContext, AppConfig.session.token);
                            Log.e("LoginActivity", "onLoginSuccess");
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();

                            openMainTab();
                        }

                        @Override
                        public void onError(String str) {

                            if (progressDialog.isShowing())
                                progressDialog.dismiss();

                            showLoginError(str);
                            Log.e("LoginActivity", "onLoginFailed " + str);
                            // Logs out of Facebook after a server rejection, so the button starts
                            // a fresh sign-in next time.
                            LoginManager.getInstance().logOut();
                        }
                    });
                }
                else {
                    final AlertDialog.Builder alertbox = new AlertDialog.Builder(AccessLoginFirstState.this);
                    alertbox.setMessage(R.string.text_first_login_no_internet);

                    // Set Retry button
                    alertbox.setNeutralButton(getString(R.string.text_retry),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {

                                }
                            });

                    alertbox.create();
                    alertbox.show();

                }
            }

            @Override
            public void onCancel() {
                Log.e("LoginActivity", "onCancel");
            }

            @Override
            public void onError(FacebookException exception) {
                Log.e("LoginActivity", "onError " + exception.toString());
            }
        });

        mailLoginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {

                if (hasNetworkConnection()) {
                    progressDialog = ProgressDialog.show(AccessLoginFirstState.this, null, "Please wait...", true);
                    // Field contents are sent untrimmed, exactly as typed.
                    loginApi.login(firebaseToken, mailEditText.getText().toString(), passwordEditText.getText().toString(), new ApiClient.LoginCallback() {
                        @Override
                        public void onSuccess() {
                            // Persists the token placed in AppConfig.session by the login call.
                            // autoLoginWithToken and onRestart read it back on later launches.
                            AppConfig.saveToken(appContext, AppConfig.session.token);

                            if (progressDialog.isShowing())
                                progressDialog.dismiss();

                            // Clears the fields so the credentials are not visible when the user
                            // comes back to this screen.
                            mailEditText.setText("");
                            passwordEditText.setText("");
                            openMainTab();
                        }

                        @Override
                        public void onError(String str) {
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();

                            showLoginError(str);
                            Log.i("LoginActivity", "onLoginFailed " + str);
                        }
                    });
                } else {
                    final AlertDialog.Builder alertbox = new AlertDialog.Builder(AccessLoginFirstState.this);
                    alertbox.setMessage(R.string.text_first_login_no_internet);

                    // Set Retry button
                    alertbox.setNeutralButton(getString(R.string.text_retry),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {

                                }
                            });

                    alertbox.create();
                    alertbox.show();
                }
            }
        });
        newAccountButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                openNewAccount();
            }
        });
        forgetPassButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                openForgotPassword();
            }
        });

        // Only warns at startup; each login button checks the connection again when pressed.
        if (!hasNetworkConnection()) {
            final AlertDialog.Builder alertbox = new AlertDialog.Builder(AccessLoginFirstState.this);
            alertbox.setMessage(R.string.text_first_login_no_internet);

            // Set Retry button
            alertbox.setNeutralButton(getString(R.string.text_retry),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {

                        }
                    });

            alertbox.create();
            alertbox.show();
        }

        showVersion();
        // The connection callback arrives later and may start a SessionPrefs login alongside
        // autoLoginWithToken; both use the shared progressDialog field.
        bindService(new Intent(this, UnitAirClient.class), serviceConnection, BIND_AUTO_CREATE);

        // Order matters: the client first, then the request, then the settings request that wraps
        // it.
        buildGoogleApiClient();
        createLocationRequest();
        buildLocationSettingsRequest();

        // Runs last, after the views, callbacks and service binding are in place.
        autoLoginWithToken();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unbinds only a bound service, so unbinding twice cannot occur.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * Called for updates subscribed in onConnected's fallback branch; each fix overwrites both
     * coordinates.
     */
    @Override
    public void onLocationChanged(Location location) {
        Log.i(logTag, "onLocationChanged = " + location.toString());
        latitude = location.getLatitude();
        longitude = location.getLongitude();

        Log.i(logTag, "Mylatitude = " + latitude);
        Log.i(logTag, "Mylongitude = " + longitude);
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        appContext = getApplicationContext();
        activity = this;

        // The stored token is read before the LINE login token below is saved. A token saved here
        // therefore only takes effect on the next restart. With a token, this screen closes;
        // without one, it is rebuilt and onCreate runs again, including autoLoginWithToken.
        String authToken = AppConfig.getStoredToken(appContext);
        if (authToken != null && !authToken.equals("")) {
            finish();
        }
        else {
            recreate();
        }

        // A different LoginManager from the imported Facebook one, hence the full name. Only the
        // empty string is skipped; a null token fails the equals check and is passed to saveToken.
        String token = app.login.LoginManager.getToken();
        if (!"".equals(token)) {
            AppConfig.saveToken(appContext, token);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connects on every start when not already connected; nothing in this screen disconnects
        // the client.
        if (!googleApiClient.isConnected()) {
            googleApiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // After this dismissal, a login callback that finishes later finds the dialog not showing
        // and skips its own dismiss.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }
}
