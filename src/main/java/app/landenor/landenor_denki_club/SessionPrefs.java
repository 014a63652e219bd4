/*
 * Logs a customer into the club backend with either email and password or a Facebook account, and
 * keeps the resulting session in the private "APP_LOGIN" shared preferences. The Facebook path
 * uses two background threads. A Graph request fills fbParams through FbProfileTask, while
 * FbLoginTask spins until paramsReady turns true, then posts the login, falls back to sign-up on
 * status 500 and logs in again after a 300. On success, both parse methods copy the returned
 * customer record into AppConfig.appState and write the stored session; on an error code they
 * clear it. Results reach the caller through FbLoginListener or LoginCallback, invoked on the
 * worker thread.
 */
package app.landenor.landenor_denki_club;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.landenor.libs.HttpsUtility;

public class SessionPrefs {
    Context context;
    private FbLoginListener listener;
    private LoginCallback loginCallback;
    private ResponseCallback responseCallback;
    private DeviceCallback deviceCallback;
    private CheckInCallback checkInCallback;
    private ProfileCallback profileCallback;

    /**
     * Plain constructor for reading or writing the stored session; it starts no network work.
     */
    public SessionPrefs(Context cnt) {
        context = cnt;
        listener = null;
        loginCallback = null;
        responseCallback = null;
        checkInCallback = null;
        deviceCallback = null;
        profileCallback = null;
    }

    /**
     * Starts the Facebook flow at once; the listener is called later from the login thread, not
     * the caller's thread.
     */
    public SessionPrefs(Context cnt, FbLoginListener l) {
        context = cnt;
        listener = l;
        startFbLogin();
    }

    /**
     * Starts the email flow on a new thread right away; loginCallback receives onSuccess or
     * onFailure from that thread.
     */
    public SessionPrefs(Context cnt, String email, String password, LoginCallback l) {
        context = cnt;
        loginCallback = l;
        startEmailLogin(email, password);
    }

    /**
     * Facebook identity that FbProfileTask fills and FbLoginTask reads once paramsReady is true.
     */
    public class FbParams {
        public String id;
        public String name;
        public String email;
        public String token;
    }
    FbParams fbParams = new FbParams();

    public final int modeOne = 1;
    public final int modeTwo = 2;
    public final int modeThree = 3;

    /**
     * Returns "" instead of throwing when the key is missing, so callers compare codes without
     * null checks; an absent "code" falls through to the later branches.
     */
    private String getJsonString(JSONObject object, String key) {
        try {
            return object.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Posts the Facebook id and token held in fbParams to the login endpoint and maps the reply
     * through parseLoginResponse to 200, 500, 400 or 0.
     */
    private int requestFbLogin() {
        String url = AppConfig.loginUrl;
        Map<String, String> postParam = new HashMap<String, String>();

        Log.d("Facebook Login : ", "fbParameter.strFbId =" + fbParams.id);
        Log.d("Facebook Login : ", "fbParameter.strFbToken =<hidden>");

        postParam.put("cus_fb_id", fbParams.id);
        postParam.put("cus_fb_token", fbParams.token);
        String response = HttpsUtility.postForm(url, postParam);
        Log.i("Facebook Login : ", "response=" + response);
        return parseLoginResponse(response);
    }

    private void emailLogin(String email, String password) {
        String url = AppConfig.loginUrl;
        // Stored before the request because parseLoginResponse saves appState.password as SP_ARG0
        // on success.
        AppConfig.appState.password = password;
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("email", email);
        postParam.put("password", password);

        String response = HttpsUtility.postForm(url, postParam);
        Log.i("LoginActivity", "response=" + response);
        // Any result other than 200, including 0 for an unrecognised code, counts as failure and
        // passes errorMessage, which keeps its earlier value if the reply was not JSON.
        if (parseLoginResponse(response) == 200) {
            // Overwrites the fbId that parseLoginResponse copied from cus_fb_id with the email
            // used to log in.
            AppConfig.appState.fbId = email;
            loginCallback.onSuccess();
        } else
            loginCallback.onFailure(errorMessage);
    }

    /**
     * Registers the Facebook account; parseSignUpResponse returns 300 when the new account still
     * has to be logged in by a second request.
     */
    private int signUpWithFb(FbParams fbParams) {
        String url = AppConfig.signUpUrl;
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("cus_fb_id", fbParams.id);
        postParam.put("cus_fb_token", fbParams.token);

        Log.i("SignUpFb", "fb_email=" + fbParams.email);
        Log.i("SignUpFb", "fb_id=" + fbParams.id);
        Log.i("SignUpFb", "fb_token=<hidden>");

        String response = HttpsUtility.postForm(url, postParam);
        Log.i("SignUpWithFb", "response=" + response);
        return parseSignUpResponse(response);
    }

    /**
     * Holds the server message from the last parsed login reply and stays unchanged when a reply
     * fails to parse.
     */
    private String errorMessage = "";
    /**
     * Set by notifyResult, which stops the FbLoginTask loop after its first pass.
     */
    private boolean done = false;
    /**
     * Starts true so the email path has nothing to wait for; startFbLogin lowers it and
     * FbProfileTask raises it. It is volatile so that the spinning login thread sees the change.
     */
    private volatile boolean paramsReady = true;

    /**
     * Runs on its own thread, started from the Graph callback, and copies the profile into both
     * fbParams and appState.
     */
    private class FbProfileTask implements Runnable {
        JSONObject profile;

        public FbProfileTask(JSONObject data) {
            profile = data;
        }

        @Override
        public void run() {
            try {
                fbParams.id = getJsonString(profile, "id");
                fbParams.name = getJsonString(profile, "name");
                fbParams.email = getJsonString(profile, "email");
                // The token comes from the current Facebook session rather than from the Graph
                // reply; if there is no session, the resulting exception goes to the catch below.
                fbParams.token = com.facebook.AccessToken.getCurrentAccessToken().getToken();

                AppConfig.appState.fbId = fbParams.id;
                AppConfig.appState.name = fbParams.name;
                AppConfig.appState.email = fbParams.email;

                Log.i("LoginActivity", "fb_email=" + fbParams.email);
                Log.i("LoginActivity", "fb_id=" + fbParams.id);
                Log.i("LoginActivity", "fb_name=" + fbParams.name);
                Log.i("LoginActivity", "fb_token=<hidden>");

                markParamsReady();
            } catch (Exception e) {
                e.printStackTrace();
                // Released on failure too, so a failed profile read still lets FbLoginTask go
                // ahead with whatever fbParams holds.
                markParamsReady();
            }
        }
    }

    private void markParamsReady() {
        paramsReady = true;
        Log.d("GetFbParams", "GetFbParams : Success");
    }

    private class FbLoginTask implements Runnable {
        @Override
        public void run() {
            Log.e("mThreadProcess : ", "Run");
            boolean success;

            // done is false on entry and notifyResult sets it, so the body runs once per
            // startFbLogin.
            while (!done) {
                // wait until the Facebook profile has been fetched
                while (!paramsReady) {
                }

                // Example: login returns code FAILED while the Facebook token is live, giving 500;
                // sign-up returns SUCCESS with the token still live, giving 300; the second login
                // returns SUCCESS, giving 200, so success is true.
                int state = requestFbLogin();
                if (state == 200) {
                    Log.e("LoginWithFb", "State = 200");
                    // LOGIN success
                    success = true;
                } else if (state != 500) {
                    // Any code other than 200 and 500, including 0 for an unrecognised reply, ends
                    // as failure without trying sign-up.
                    Log.e("LoginWithFb", "State = 400");
                    success = false;
                } else {
                    Log.e("LoginWithFb", "State = 500");
                    // SIGN UP
                    if ((state = signUpWithFb(fbParams)) != 300) {
                        // Any sign-up result other than 300, such as 400 or 0, ends the attempt
                        // here without a second login.
                        Log.e("LoginWithFb", "State = " + state);
                        success = false;
                    } else {
                        Log.e("SignUpWithFb", "State = 300");
                        // LOGIN AFTER SUCCEED SIGN UP
                        if (requestFbLogin() != 200) {
                            success = false;
                        } else {
                            Log.e("LoginWithFb", "State_2 = 200");
                            success = true;
                        }
                    }
                }
                if (success) {
                    // Set before notifyResult so the listener sees the logged-in state in both
                    // appState and the preferences.
                    AppConfig.appState.isLoggedIn = true;
                    setLoggedIn(true);
                }
                notifyResult(success);
            }
        }
    }

    private class EmailLoginTask implements Runnable {

        String email;
        String password;

        public EmailLoginTask(String email, String password) {
            this.email = email;
            this.password = password;
        }

        @Override
        public void run() {
            emailLogin(email, password);
        }
    }

    /**
     * Runs on the login thread; with a null listener, as after the plain constructor, it only ends
     * the loop.
     */
    private void notifyResult(boolean success) {
        done = true;
        if (null != listener) {
            if (success)
                listener.onSuccess();
            else
                listener.onFailure();
        }
    }

    /**
     * Maps a login reply to 200 when "code" is SUCCESS, 500 when it is FAILED while a Facebook
     * token is live (the account must be created), 400 for the listed codes, a "status" of "400"
     * or non-JSON text, and 0 otherwise. A FAILED code with no live token skips the 500 branch, so
     * it gives 400 only when "status" is "400", else 0.
     */
    public int parseLoginResponse(String response) {
        int nStatus;
        try {
            JSONObject jsonObject = new JSONObject(response);
            // strResponse reads the "status" key and status reads the "code" key; the branches
            // test the code first and fall back to a status of "400".
            String strResponse = getJsonString(jsonObject, "status");
            String status = getJsonString(jsonObject, "code");
            String message = getJsonString(jsonObject, "message");
            if (status.equals("SUCCESS")) {
                // data is read as a string and parsed again; getString renders a nested object as
                // its JSON text, so a nested object and an encoded string both parse here.
                String data = getJsonString(jsonObject, "data");
                JSONObject json = new JSONObject(data);

                String strEmail = getJsonString(json, "email");
                String strFbId = getJsonString(json, "cus_fb_id");
                String strName = getJsonString(json, "cus_name");
                String strLastName = getJsonString(json, "cus_lastname");
                String strPhone = getJsonString(json, "cus_tel");
                String strIdCard = getJsonString(json, "cus_idcard");
                String strToken = getJsonString(json, "cus_token");
                String strFbToken = getJsonString(json, "cus_fb_token");
                String strScore = getJsonString(json, "cus_score");
                String strValid = getJsonString(json, "cus_valid");
                String strDealAcc = getJsonString(json, "deal_acc");
                String strDealScore = getJsonString(json, "deal_score");

                AppConfig.appState.email = strEmail;
                AppConfig.appState.fbId = strFbId;
                AppConfig.appState.firstName = strName;
                AppConfig.appState.lastName = strLastName;
                AppConfig.appState.tel = strPhone;
                AppConfig.appState.idCard = strIdCard;
                AppConfig.appState.cusValid = strValid;
                AppConfig.appState.firstConfirmFlag = getJsonString(json, "first_confirm");
                AppConfig.appState.cusScore = strScore;
                AppConfig.appState.token = strToken;
                AppConfig.appState.fbToken = strFbToken;
                AppConfig.appState.dealerFlag = strDealAcc;
                AppConfig.appState.dealScore = strDealScore;

                // Saves email, server token and appState.password under SP_USER, SP_TOKEN and
                // SP_ARG0.
                saveSession(strEmail, strToken, AppConfig.appState.password);
                setLoggedIn(true);
                AppConfig.appState.isLoggedIn = true;
                nStatus = 200; // succeed
            } else if (status.equals("FAILED") && !isFacebookTokenExpired()) {
                // Clears the stored session before the caller goes on to sign-up.
                saveSession(null, null, null);
                nStatus = 500; // please sign up
            } else if (status.equals("USER_NOT_EXISTS") ||
                    status.equals("MISSING_EMAIL") ||
                    status.equals("MISSING_PASSWORD") ||
                    status.equals("LOGIN_FAILED") ||
                    strResponse.equals("400")) {
                Log.d("Login failed", message);
                nStatus = 400; // failed
                // Resets the customer record, with the flag and score fields set to "0" rather
                // than left empty.
                AppConfig.appState.email = "";
                AppConfig.appState.fbId = "";
                AppConfig.appState.firstName = "";
                AppConfig.appState.lastName = "";
                AppConfig.appState.tel = "";
                AppConfig.appState.idCard = "";
                AppConfig.appState.cusValid = "0";
                AppConfig.appState.cusScore = "0";
                AppConfig.appState.token = "";
                AppConfig.appState.fbToken = "";
                AppConfig.appState.dealerFlag = "0";
                AppConfig.appState.dealScore = "0";

                saveSession(null, null, null);
            } else {
                nStatus = 0;
            }

            // Set for every reply that parses, including those that map to 0; a JSON failure skips
            // it.
            errorMessage = message;

        } catch (JSONException e) {
            // Also reached when data is missing, because "" is not valid JSON.
            e.printStackTrace();
            saveSession(null, null, null);
            nStatus = 400; // failed
        }

        return nStatus;
    }

    /**
     * Returns 200 when sign-up succeeds and the Facebook token is expired or absent (the session
     * is saved here), 300 when it succeeds with a live token (the session is cleared and the
     * caller must log in again), 400 for the listed codes or a status of "400", and 0 for anything
     * else or non-JSON text.
     */
    public int parseSignUpResponse(String response) {
        int nStatus = 0;
        try {
            JSONObject object = new JSONObject(response);

            String strResponse = getJsonString(object, "status");
            String status = getJsonString(object, "code");
            getJsonString(object, "message");

            if (status.equals("SUCCESS")) {
                String data = getJsonString(object, "data");
                JSONObject json = new JSONObject(data);

                String strEmail = getJsonString(json, "email");
                String strFbId = getJsonString(json, "cus_fb_id");
                String strName = getJsonString(json, "cus_name");
                String strLastName = getJsonString(json, "cus_lastname");
                String strPhone = getJsonString(json, "cus_tel");
                String strIdCard = getJsonString(json, "cus_idcard");
                String strToken = getJsonString(json, "cus_token");
                String strFbToken = getJsonString(json, "cus_fb_token");
                String strScore = getJsonString(json, "cus_score");
                String strValid = getJsonString(json, "cus_valid");
                String strDealAcc = getJsonString(json, "deal_acc");
                String strDealScore = getJsonString(json, "deal_score");

                AppConfig.appState.email = strEmail;
                AppConfig.appState.fbId = strFbId;
                AppConfig.appState.firstName = strName;
                AppConfig.appState.lastName = strLastName;
                AppConfig.appState.tel = strPhone;
                AppConfig.appState.idCard = strIdCard;
                AppConfig.appState.cusValid = strValid;
                AppConfig.appState.firstConfirmFlag = getJsonString(json, "first_confirm");
                AppConfig.appState.cusScore = strScore;
                AppConfig.appState.token = strToken;
                AppConfig.appState.fbToken = strFbToken;
                AppConfig.appState.dealerFlag = strDealAcc;
                AppConfig.appState.dealScore = strDealScore;

                // With a live token the caller runs requestFbLogin again, and that reply supplies
                // the stored session.
                if (isFacebookTokenExpired()) {
                    nStatus = 200;
                    saveSession(AppConfig.appState.email, AppConfig.appState.token, AppConfig.appState.password);
                    setLoggedIn(true);
                    AppConfig.appState.isLoggedIn = true; // succeed
                } else {
                    nStatus = 300;
                    saveSession(null, null, null);

                }
            } else if (status.equals("USER_NOT_EXISTS") ||
                    status.equals("MISSING_EMAIL") ||
                    status.equals("INVALID_EMAIL") ||
                    status.equals("MISSING_PASSWORD") ||
                    status.equals("INVALID_PASSWORD") ||
                    status.equals("REGISTRATION_FAILED") ||
                    strResponse.equals("400")) {

                AppConfig.appState.email = "";
                AppConfig.appState.fbId = "";
                AppConfig.appState.firstName = "";
                AppConfig.appState.lastName = "";
                AppConfig.appState.tel = "";
                AppConfig.appState.idCard = "";
                AppConfig.appState.cusValid = "0";
                AppConfig.appState.cusScore = "0";
                AppConfig.appState.token = "";
                AppConfig.appState.fbToken = "";
                AppConfig.appState.dealerFlag = "0";
                AppConfig.appState.dealScore = "0";

                nStatus = 400; // failed
                saveSession(null, null, null);
                Log.d("Code", status);
            }

            // Recorded only for a reply that parses; a JSON failure leaves the previous value.
            lastResponse = response;
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("Error Code", e.toString());
        }
        return nStatus;
    }

    /**
     * paramsReady must drop to false before the thread starts, or FbLoginTask could post before
     * fbParams is filled. The Graph request can go out afterwards because the task waits for it.
     */
    private void startFbLogin() {
        com.facebook.AccessToken accessToken = com.facebook.AccessToken.getCurrentAccessToken();
        done = false;
        paramsReady = false;
        new Thread(new FbLoginTask()).start();
        requestFbProfile(accessToken);
    }

    private void startEmailLogin(String email, String password) {
        new Thread(new EmailLoginTask(email, password)).start();
    }

    /**
     * Asks Graph for id, name and email only. The callback hands the result to a new FbProfileTask
     * thread rather than reading it on the callback thread.
     */
    public void requestFbProfile(com.facebook.AccessToken accessToken) {
        com.facebook.GraphRequest request = com.facebook.GraphRequest.newMeRequest(
                accessToken,
                new com.facebook.GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, com.facebook.GraphResponse response) {
                        Log.i("GetFbParams : ", response.toString());
                        // If object is null, the getString call fails inside FbProfileTask and its
                        // catch still releases paramsReady.
                        new Thread(new FbProfileTask(object)).start();
                    }
                });

        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Writes the three values with a synchronous commit. Passing null removes a key, which is how
     * callers clear the session with saveSession(null, null, null).
     */
    public void saveSession(String userName, String token, String arg0) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("APP_LOGIN", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("SP_USER", userName);
        editor.putString("SP_TOKEN", token);
        editor.putString("SP_ARG0", arg0);

        editor.commit();
    }

    /**
     * SP_LOGIN and SP_LOGOUT are separate flags; setting one leaves the other as it was.
     */
    public void setLoggedIn(boolean isLoggedIn) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("APP_LOGIN", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("SP_LOGIN", isLoggedIn);

        editor.commit();
    }

    public void setLoggedOut(boolean isLoggedOut) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("APP_LOGIN", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("SP_LOGOUT", isLoggedOut);
        editor.commit();
    }

    /**
     * Returns null when no session is stored, for example after saveSession(null, null, null).
     */
    public String getStoredArg() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("APP_LOGIN", context.MODE_PRIVATE);
        String arg0 = sharedPreferences.getString("SP_ARG0", null);
        return arg0;
    }

    public String getUserName() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("APP_LOGIN", context.MODE_PRIVATE);
        String userName = sharedPreferences.getString("SP_USER", null);
        return userName;
    }

    public boolean isLoggedIn() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("APP_LOGIN", context.MODE_PRIVATE);
        boolean isLoggedIn = sharedPreferences.getBoolean("SP_LOGIN", false);
        return isLoggedIn;
    }

    public boolean isLoggedOut() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("APP_LOGIN", context.MODE_PRIVATE);
        boolean isLoggedOut = sharedPreferences.getBoolean("SP_LOGOUT", false);
        return isLoggedOut;
    }

    /**
     * Reads false when SP_GEOFENCE has never been written.
     */
    public boolean isGeofenceEnabled() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("APP_LOGIN", context.MODE_PRIVATE);
        boolean enabled = sharedPreferences.getBoolean("SP_GEOFENCE", false);
        return enabled;
    }

    /**
     * A missing Facebook session counts as expired. For email logins this makes a FAILED code skip
     * the sign-up branch and makes a sign-up success return 200 directly.
     */
    public boolean isFacebookTokenExpired() {
        com.facebook.AccessToken accesToken = com.facebook.AccessToken.getCurrentAccessToken();
        return null != accesToken ? accesToken.isExpired() : true;
    }

    /**
     * Called once from the Facebook login thread, after appState is updated.
     */
    public interface FbLoginListener {
        void onSuccess();

        void onFailure();
    }

    public interface ResponseCallback {
    }

    public interface ProfileCallback {
    }

    public interface DeviceCallback {

    }

    public interface CheckInCallback {

    }

    /**
     * Called from the EmailLoginTask thread; onFailure receives the server's message from the
     * reply.
     */
    public interface LoginCallback {
        void onSuccess();

        void onFailure(String message);
    }

    private String lastResponse = "";
}
