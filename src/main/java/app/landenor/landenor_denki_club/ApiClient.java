/*
 * Sends account, device, upload, check-in, status and data requests to configured endpoints and
 * turns each JSON reply into calls on a caller-supplied callback. Each public method first saves
 * its callback in a field, then starts a new Thread whose Runnable calls a private request method.
 * That method builds an HttpClient, passes AppConfig.session.token with the request, and maps the
 * four HttpClient outcomes onto the saved callback. The parse helpers read the reply's code,
 * message and sometimes data fields, giving "200" for success or a message otherwise. Replies to
 * login, registration and Facebook requests also write a new token into AppConfig.session, which
 * requests started later then send.
 */
package app.landenor.landenor_denki_club;

import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.landenor.libs.HttpClient;

/**
 * Calls the end points of the api service on background threads
 * and reports the results through the callback interfaces below.
 */

public class ApiClient {

    /**
     * Receives the login outcome; onError gets the server message, exception text for a reply that
     * is not JSON, or null when the request failed or came back empty.
     */
    public interface LoginCallback {
        void onSuccess();
        void onError(String err);
    }
    public interface RegisterCallback {
        void onSuccess();
        void onError(String err);
    }
    public interface FacebookCallback {
        void onSuccess();
        void onError(String err);
    }
    public interface EmailCallback {
        void onSuccess();
        void onError(String err);
    }
    public interface ResponseCallback {
        void onSuccess();
        void onError(String err);
    }
    public interface UploadCallback {
        void onSuccess();
        void onError(String err);
    }
    /**
     * onSuccess gets the last object of the reply's data array, already parsed; onError gets a
     * message, exception text or null.
     */
    public interface DataCallback {
        void onSuccess(JSONObject dataObj);
        void onError(String err);
    }
    public interface DeviceCallback {
        void onSuccess();
        void onError(String err);
    }
    /**
     * code is the reply's code, "400" for a reply that is not JSON, or null when the request
     * failed or was empty; title is filled only when code is "202".
     */
    public interface StatusCallback {
        void onSuccess();
        void onError(String code, String title, String msg);
    }
    /**
     * The string given to onError is the server message or exception text, or null on a failed or
     * empty request.
     */
    public interface CheckInCallback {
        void onSuccess();
        void onError(String code);
    }

    /**
     * With no current Facebook access token this returns true, the same as for an expired one.
     */
    public boolean isFacebookTokenExpired() {
        boolean isExpired = true;
        com.facebook.AccessToken accessToken = com.facebook.AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            isExpired = accessToken.isExpired();
        }
        return isExpired;
    }

    /**
     * Returns "" rather than null when json is null or the key is missing or unreadable, so
     * callers can call equals on the result without a null check; the JSONException is only
     * printed.
     */
    private String getJsonString(JSONObject json, String key) {
        String jsonString = "";
        if (json != null) {
            try {
                jsonString = json.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonString;
    }

    /**
     * The task classes here only carry the call's arguments onto the new thread started by the
     * matching async method and invoke the private request method there.
     */
    private class UploadTask implements Runnable {
        Map<String, File> files;
        Map<String, String> params;
        public UploadTask(Map<String, File> files, Map<String, String> params) {
            this.files = files;
            this.params = params;
        }

        public void run() {
            postUpload(files, params);
        }
    }
    /**
     * Sends the files and form fields to the base endpoint with the session token; only a reply
     * whose code is exactly "200" reaches uploadCallback.onSuccess.
     */
    private void postUpload(Map<String, File> files, Map<String, String> params) {
        String urlString = AppConfig.baseEndpoint;
        HttpClient httpApiClient = new HttpClient();
        // HttpClient reports one of four outcomes: a result, an error body, a thrown error or an
        // empty reply; the last two both become onError(null).
        httpApiClient.postFormWithFiles(urlString, AppConfig.session.token, files, params, new HttpClient.ResponseCallback() {
            @Override
            public void onSuccess(String result) {
                String respError = parseUploadResponse(result);
                Log.i(logTag,"onResponse  = " + respError);
                if (respError != null && respError.equals("200")) {
                    uploadCallback.onSuccess();
                } else {
                    uploadCallback.onError(respError);
                }
            }
            @Override
            public void onBody(String bodyError) {
                Log.i(logTag,"onBodyError  = " + bodyError);
                String respError = parseUploadResponse(bodyError);
                Log.i(logTag,"onBodyError  = " + respError);
                // parseUploadResponse always returns text, so a body with code 200 is the only
                // case here that ends without any callback.
                if (respError != null && !respError.equals("200")) {
                    uploadCallback.onError(respError);
                }
            }
            @Override
            public void onError(Throwable throwable) {
                uploadCallback.onError(null);
            }
            @Override
            public void onEmpty() {
                uploadCallback.onError(null);
            }
        });
    }

    private class CheckInTask implements Runnable {
        Map<String, String> params;
        public CheckInTask(Map<String, String> params) {
            this.params = params;
        }

        public void run() {
            postCheckIn(params);
        }
    }
    /**
     * Posts the caller's params as form fields to the check-in endpoint; the reply is read with
     * the same code/message rule as uploads.
     */
    private void postCheckIn(Map<String, String> params) {
        String urlString = AppConfig.checkInEndpoint;
        HttpClient httpApiClient = new HttpClient();

        httpApiClient.postForm(urlString, AppConfig.session.token, params, new HttpClient.ResponseCallback() {
            @Override
            public void onSuccess(String result) {
                String respError = parseCheckInResponse(result);
                Log.i(logTag,"onResponse check in = " + respError + params);
                if (respError != null && respError.equals("200")) {
                    checkInCallback.onSuccess();
                } else {
                    checkInCallback.onError(respError);
                }
            }
            @Override
            public void onBody(String bodyError) {
                Log.i(logTag,"onBodyError  = " + bodyError);
                String respError = parseCheckInResponse(bodyError);
                Log.i(logTag,"onBodyError  = " + respError);
                if (respError != null && !respError.equals("200")) {
                    checkInCallback.onError(respError);
                }
            }
            @Override
            public void onError(Throwable throwable) {
                checkInCallback.onError(null);
            }
            @Override
            public void onEmpty() {
                checkInCallback.onError(null);
            }
        });
    }

    private class FetchStatusTask implements Runnable {
        Map<String, String> params;
        public FetchStatusTask(Map<String, String> params) {
            this.params = params;
        }

        public void run() {
            postStatus(params);
        }
    }
    /**
     * Unlike the other requests, the status reply keeps its code apart from the message, so the
     * callback can tell a 202 reply, which also carries a title, from other codes.
     */
    private void postStatus(Map<String, String> params) {
        String urlString = AppConfig.statusEndpoint;
        HttpClient httpApiClient = new HttpClient();

        httpApiClient.postForm(urlString, AppConfig.session.token, params, new HttpClient.ResponseCallback() {
            @Override
            public void onSuccess(String result) {
                StringBuilder code = new StringBuilder();
                StringBuilder title = new StringBuilder();
                StringBuilder msg = new StringBuilder();
                // parseStatusDetails returns the code and writes into the builders; only title and
                // msg are read afterward.
                String respError = parseStatusDetails(result, code, title, msg);
                Log.i(logTag,"onResponse  = " + respError);
                if (respError != null && respError.equals("200")) {
                    statusCallback.onSuccess();
                } else {
                    // For {"code":"202","title":"T","message":"M"} this gives onError("202", "T",
                    // "M"); for code "500" it gives onError("500", null, message); for a reply
                    // that is not JSON, onError("400", null, exception text).
                    String respTitle = null;
                    if (respError != null && respError.equals("202")) {
                        respTitle = title.toString();
                    }
                    statusCallback.onError(respError, respTitle, msg.toString());
                }
            }
            @Override
            public void onBody(String bodyError) {
                StringBuilder msg = new StringBuilder();
                Log.i(logTag,"onBodyError  = " + bodyError);
                // Only msg is wanted here, so null builders are passed for code and title; no
                // title is sent from this path even for code 202.
                String respError = parseStatusDetails(bodyError, null, null, msg);
                Log.i(logTag,"onBodyError  = " + respError);
                if (respError != null && !respError.equals("200")) {
                    statusCallback.onError(respError, null, msg.toString());
                }
            }
            @Override
            public void onError(Throwable throwable) {
                // Unlike the other requests, the throwable's text is passed on as the message.
                statusCallback.onError(null, null, throwable.toString());
            }
            @Override
            public void onEmpty() {
                statusCallback.onError(null, null, null);
            }
        });
    }

    private class FetchDataTask implements Runnable {
        public FetchDataTask() { }

        public void run() {
            fetchData();
        }
    }
    /**
     * Sends a GET to the base endpoint with the session token and hands the last data object to
     * dataCallback.
     */
    private void fetchData() {
        String urlString = AppConfig.baseEndpoint;
        HttpClient httpApiClient = new HttpClient();

        httpApiClient.get(urlString, AppConfig.session.token, new HttpClient.ResponseCallback() {
            @Override
            public void onSuccess(String result) {
                // respError holds the last data object's text, null for an empty data array, or a
                // message; only text that parses as a JSON object counts as success.
                String respError = parseDataResponse(result);
                JSONObject respData = null;
                if (respError != null) {
                    try {
                        // Text that is not a JSON object, such as a message or exception text,
                        // leaves respData null. onError then receives that text.
                        respData = new JSONObject(respError);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (respData != null) {
                    dataCallback.onSuccess(respData);
                } else {
                    // Reached when respData is null: an empty data array gives null, and any
                    // other text is passed on as the error.
                    dataCallback.onError(respError);
                }
            }
            @Override
            public void onBody(String bodyError) {
                // Any non-null result goes to onError, including the object text from a 200 body
                // that has data; a 200 body with an empty data array gives no callback.
                String respError = parseDataResponse(bodyError);
                if (respError != null) {
                    dataCallback.onError(respError);
                }
            }
            @Override
            public void onError(Throwable throwable) {
                dataCallback.onError(null);
            }
            @Override
            public void onEmpty() {
                dataCallback.onError(null);
            }
        });
    }

    private class PostJsonTask implements Runnable {
        com.google.gson.JsonObject payload;
        public PostJsonTask(com.google.gson.JsonObject payload) {
            this.payload = payload;
        }

        public void run() {
            postJson(payload);
        }
    }
    /**
     * Sends the Gson payload with a PUT to the JSON endpoint; the reply is read with the usual
     * code/message rule.
     */
    private void postJson(com.google.gson.JsonObject payload) {
        String urlString = AppConfig.jsonEndpoint;
        HttpClient httpApiClient = new HttpClient();

        httpApiClient.put(urlString, AppConfig.session.token, payload, new HttpClient.ResponseCallback() {
            @Override
            public void onSuccess(String result) {
                // parseStatusCode returns "200" only for code 200; otherwise the message, or
                // exception text for a reply that is not JSON.
                String respError = parseStatusCode(result);
                Log.i(logTag,"onResponse  = " + respError);
                if (respError != null && respError.equals("200")) {
                    responseCallback.onSuccess();
                } else {
                    responseCallback.onError(respError);
                }
            }
            @Override
            public void onBody(String bodyError) {
                Log.i(logTag,"onBodyError  = " + bodyError);
                String respError = parseStatusCode(bodyError);
                Log.i(logTag,"onBodyError  = " + respError);
                if (respError != null && !respError.equals("200")) {
                    responseCallback.onError(respError);
                }
            }
            @Override
            public void onError(Throwable throwable) {
                responseCallback.onError(null);
            }
            @Override
            public void onEmpty() {
                responseCallback.onError(null);
            }
        });
    }

    private class PostEmailTask implements Runnable {
        String email;
        public PostEmailTask(String email) { this.email = email; }

        public void run() {
            postEmail(email);
        }
    }
    /**
     * Sends a single form field, email, with the session token.
     */
    private void postEmail(String email) {
        String urlString = AppConfig.emailEndpoint;
        HttpClient httpApiClient = new HttpClient();

        Map<String, String> params = new HashMap<>();
        params.put("email", email);

        httpApiClient.postForm(urlString, AppConfig.session.token, params, new HttpClient.ResponseCallback() {
            @Override
            public void onSuccess(String result) {
                String respError = parseEmailResponse(result);
                Log.i(logTag,"onResponse  = " + respError);
                if (respError != null && respError.equals("200")) {
                    emailCallback.onSuccess();
                } else {
                    emailCallback.onError(respError);
                }
            }
            @Override
            public void onBody(String bodyError) {
                Log.i(logTag,"onBodyError  = " + bodyError);
                String respError = parseEmailResponse(bodyError);
                Log.i(logTag,"onBodyError  = " + respError);
                if (respError != null && !respError.equals("200")) {
                    emailCallback.onError(respError);
                }
            }
            @Override
            public void onError(Throwable throwable) {
                emailCallback.onError(null);
            }
            @Override
            public void onEmpty() {
                emailCallback.onError(null);
            }
        });
    }

    private class PostRegisterTask implements Runnable {
        String deviceId;
        String email;
        String password;
        String name;
        String lastName;
        String telephone;
        public PostRegisterTask(String id, String mail, String pwd, String nm, String last, String tel) {
            deviceId = id;
            email = mail;
            password = pwd;
            name = nm;
            lastName = last;
            telephone = tel;
        }

        public void run() {
            postRegister(deviceId, email, password, name, lastName, telephone);
        }
    }
    /**
     * The reply is read with parseLoginResponse, so a successful registration also stores the
     * returned auth token in the session.
     */
    private void postRegister(String deviceId, String email, String password,
                                        String name, String lastName, String telephone) {
        String urlString = AppConfig.registerEndpoint;
        HttpClient httpApiClient = new HttpClient();

        // Values are sent under these exact keys; lastName goes out as "lastname".
        Map<String, String> params = new HashMap<>();
        params.put("device_id", deviceId);
        params.put("email", email);
        params.put("password", password);
        params.put("name", name);
        params.put("lastname", lastName);
        params.put("telephone", telephone);

        httpApiClient.postForm(urlString, AppConfig.session.token, params, new HttpClient.ResponseCallback() {
            @Override
            public void onSuccess(String result) {
                String respError = parseLoginResponse(result);
                Log.i(logTag,"onResponse  = " + respError);
                if (respError != null && respError.equals("200")) {
                    registerCallback.onSuccess();
                } else {
                    registerCallback.onError(respError);
                }
            }
            @Override
            public void onBody(String bodyError) {
                String respError = parseLoginResponse(bodyError);
                Log.i(logTag,"onBodyError  = " + respError);
                if (respError != null && !respError.equals("200")) {
                    registerCallback.onError(respError);
                }
            }
            @Override
            public void onError(Throwable throwable) {
                registerCallback.onError(null);
            }
            @Override
            public void onEmpty() {
                registerCallback.onError(null);
            }
        });
    }

    private class PostDeviceTask implements Runnable {
        String deviceId;
        public PostDeviceTask(String id) {
            deviceId = id;
        }

        public void run() {
            postDevice(deviceId);
        }
    }
    /**
     * Sends only device_id with the session token; code "200" means onSuccess, anything else
     * passes the message on.
     */
    private void postDevice(String deviceId) {
        String urlString = AppConfig.deviceEndpoint;
        HttpClient httpApiClient = new HttpClient();

        Map<String, String> params = new HashMap<>();
        params.put("device_id", deviceId);

        httpApiClient.postForm(urlString, AppConfig.session.token, params, new HttpClient.ResponseCallback() {
            @Override
            public void onSuccess(String result) {
                String respError = parseDeviceResponse(result);
                if (respError != null && respError.equals("200")) {
                    deviceCallback.onSuccess();
                } else {
                    deviceCallback.onError(respError);
                }
            }
            @Override
            public void onBody(String bodyError) {
                String respError = parseDeviceResponse(bodyError);
                if (respError != null && !respError.equals("200")) {
                    deviceCallback.onError(respError);
                }
            }
            @Override
            public void onError(Throwable throwable) {
                deviceCallback.onError(null);
            }
            @Override
            public void onEmpty() {
                deviceCallback.onError(null);
            }
        });
    }

    private class PostLoginTask implements Runnable {
        String deviceId;
        String email;
        String password;
        public PostLoginTask(String id, String mail, String pw) {
            deviceId = id;
            email = mail;
            password = pw;
        }

        public void run() {
            postLogin(deviceId, email, password);
        }
    }
    /**
     * A successful reply replaces AppConfig.session.token, so requests started after this one
     * completes send the new token; requests already started keep the token read when they called
     * HttpClient.
     */
    private void postLogin(String deviceId, String email, String password) {
        String urlString = AppConfig.loginEndpoint;
        HttpClient httpApiClient = new HttpClient();

        Map<String, String> params = new HashMap<>();
        params.put("device_id", deviceId);
        params.put("email", email);
        params.put("password", password);

        httpApiClient.postForm(urlString, AppConfig.session.token, params, new HttpClient.ResponseCallback() {
            @Override
            public void onSuccess(String result) {
                String respError = parseLoginResponse(result);
                if (respError != null && respError.equals("200")) {
                    loginCallback.onSuccess();
                } else {
                    loginCallback.onError(respError);
                }
            }
            @Override
            public void onBody(String bodyError) {
                String respError = parseLoginResponse(bodyError);
                if (respError != null && !respError.equals("200")) {
                    loginCallback.onError(respError);
                }
            }
            @Override
            public void onError(Throwable throwable) {
                loginCallback.onError(null);
            }
            @Override
            public void onEmpty() {
                loginCallback.onError(null);
            }
        });
    }

    private class PostFacebookTokenTask implements Runnable {
        String deviceId;
        String fbToken;
        public PostFacebookTokenTask(String id, String token) {
            deviceId = id;
            fbToken = token;
        }

        public void run() {
            postFacebookToken(deviceId, fbToken);
        }
    }
    /**
     * Posts the device id and Facebook token; the reply is read with parseLoginResponse, so
     * success also stores the returned auth token in the session.
     */
    private void postFacebookToken(String deviceId, String fbToken) {
        String urlString = AppConfig.facebookEndpoint;
        HttpClient httpApiClient = new HttpClient();

        Map<String, String> params = new HashMap<>();
        params.put("device_id", deviceId);
        params.put("fb_token", fbToken);

        httpApiClient.postForm(urlString, AppConfig.session.token, params, new HttpClient.ResponseCallback() {
            @Override
            public void onSuccess(String result) {
                String respError = parseLoginResponse(result);
                if (respError != null && respError.equals("200")) {
                    facebookCallback.onSuccess();
                } else {
                    facebookCallback.onError(respError);
                }
            }
            @Override
            public void onBody(String bodyError) {
                String respError = parseLoginResponse(bodyError);
                if (respError != null && !respError.equals("200")) {
                    facebookCallback.onError(respError);
                }
            }
            @Override
            public void onError(Throwable throwable) {
                facebookCallback.onError(null);
            }
            @Override
            public void onEmpty() {
                facebookCallback.onError(null);
            }
        });
    }

    // Returns "200" on success, otherwise the server's message
    private String parseUploadResponse(String respError) {
        String msg;
        try {
            JSONObject json = new JSONObject(respError);
            String status = getJsonString(json, "status");
            String code = getJsonString(json, "code");
            String message = getJsonString(json, "message");
            // getJsonString gives "" for a missing code, so a reply without one counts as failure
            // and returns its message, which may itself be ""; for example
            // {"code":"404","message":"Not found"} returns "Not found".
            if (code.equals("200")) {
                msg = code;
            } else {
                msg = message;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // The exception text takes the place of a message, so callers see a reply that is not
            // JSON through onError.
            msg = e.toString();
        }
        return msg;
    }

    /**
     * Returns "200" for code 200, otherwise the message, or exception text when the reply is not
     * JSON.
     */
    private String parseCheckInResponse(String respError) {
        String msg;
        try {
            JSONObject json = new JSONObject(respError);
            String status = getJsonString(json, "status");
            String code = getJsonString(json, "code");
            String message = getJsonString(json, "message");
            if (code.equals("200")) {
                msg = code;
            } else {
                msg = message;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            msg = e.toString();
        }
        return msg;
    }

    // Returns the response code ("400" if the body is not JSON); fills the title (code 202) and message
    private String parseStatusDetails(String respError, StringBuilder respCode,
                                      StringBuilder respTitle, StringBuilder respMsg) {
        String code = null;
        try {
            JSONObject json = new JSONObject(respError);
            String status = getJsonString(json, "status");
            code = getJsonString(json, "code");
            String message = getJsonString(json, "message");
            if (code.equals("200")) {
                // respCode only ever receives empty text; the code itself is returned.
                if (respCode != null) { respCode.append(""); }
                if (respTitle != null) { respTitle.append(""); }
                if (respMsg != null) { respMsg.append(message); }
            } else if (code.equals("202")) {
                String title = getJsonString(json, "title");
                if (respCode != null) { respCode.append(""); }
                if (respTitle != null) { respTitle.append(title); }
                if (respMsg != null) { respMsg.append(message); }
            } else {
                if (respMsg != null) { respMsg.append(message); }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A reply that is not JSON is reported as "400" with the exception text as the
            // message, so the caller still gets a code.
            code = "400";
            if (respMsg != null) { respMsg.append(e.toString()); }
        }
        return code;
    }

    /**
     * Returns "200" for code 200, otherwise the message, or exception text when the reply is not
     * JSON.
     */
    private String parseEmailResponse(String respError) {
        String msg;
        try {
            JSONObject json = new JSONObject(respError);
            String status = getJsonString(json, "status");
            String code = getJsonString(json, "code");
            String message = getJsonString(json, "message");
            if (code.equals("200")) {
                msg = code;
            } else {
                msg = message;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            msg = e.toString();
        }
        return msg;
    }

    // On success the returned auth token is stored in the session
    private String parseLoginResponse(String respError) {
        String msg;
        try {
            JSONObject json = new JSONObject(respError);
            String status = getJsonString(json, "status");
            String code = getJsonString(json, "code");
            String message = getJsonString(json, "message");
            if (code.equals("200")) {
                msg = code;
                // Each entry of data is read in turn, so with several entries the session ends up
                // holding the last one's token.
                JSONArray jsonArr = json.optJSONArray("data");
                for (int i = 0; i < jsonArr.length(); i++) {
                    JSONObject data = jsonArr.getJSONObject(i);
                    String token = getJsonString(data, "auth_token");
                    // The JWT object decodes the token so its issuer claim can be read.
                    com.auth0.android.jwt.JWT authToken = new com.auth0.android.jwt.JWT(token);
                    AppConfig.session.token = token;
                    // accessToken is set from an object built on the same token, keeping token and
                    // accessToken in step for each entry.
                    AppConfig.session.accessToken = authToken.getIssuer();
                }
            } else {
                msg = message;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            msg = e.toString();
        }
        return msg;
    }

    /**
     * Returns "200" for code 200, otherwise the message, or exception text when the reply is not
     * JSON.
     */
    private String parseDeviceResponse(String respError) {
        String msg;
        try {
            JSONObject json = new JSONObject(respError);
            String status = getJsonString(json, "status");
            String code = getJsonString(json, "code");
            String message = getJsonString(json, "message");
            if (code.equals("200")) {
                msg = code;
            } else {
                msg = message;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            msg = e.toString();
        }
        return msg;
    }

    /**
     * Returns "200" for code 200, otherwise the message, or exception text when the reply is not
     * JSON.
     */
    private String parseStatusCode(String respError) {
        String msg;
        try {
            JSONObject json = new JSONObject(respError);
            String status = getJsonString(json, "status");
            String code = getJsonString(json, "code");
            String message = getJsonString(json, "message");
            if (code.equals("200")) {
                msg = code;
            } else {
                msg = message;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            msg = e.toString();
        }
        return msg;
    }

    // Returns the last data object as a string on success (null if there is none), otherwise the server's message
    private String parseDataResponse(String respError) {
        String msg;
        try {
            JSONObject json = new JSONObject(respError);
            String status = getJsonString(json, "status");
            String code = getJsonString(json, "code");
            msg = getJsonString(json, "message");
            if (code.equals("200")) {
                JSONArray jsonArr = json.optJSONArray("data");
                int length = jsonArr.length();
                // msg is cleared so that an empty data array returns null rather than the message.
                msg = null;
                // Each pass overwrites msg, so for data [{"a":1},{"b":2}] the result is {"b":2}.
                for (int i = 0; i < length; i++) {
                    JSONObject data = jsonArr.getJSONObject(i);
                    msg = data.toString();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            msg = e.toString();
        }
        return msg;
    }

    /**
     * Saves the callback before starting the thread, so the field is set before any reply arrives;
     * a second call before the reply replaces the field, and the first call's result then goes to
     * the newer callback.
     */
    public void requestData(DataCallback callback) {
        dataCallback = callback;
        fetchDataAsync();
    }
    /**
     * Each call starts a new plain Thread; this class does not switch threads before calling back.
     */
    private void fetchDataAsync() {
        FetchDataTask fetchDataTask = new FetchDataTask();
        Thread fetchThread = new Thread(fetchDataTask);
        fetchThread.start();
    }

    /**
     * Saves the callback and starts the PUT of the payload on a new thread.
     */
    public void submitJson(com.google.gson.JsonObject jsonPayload, ResponseCallback callback) {
        responseCallback = callback;
        postJsonAsync(jsonPayload);
    }
    private void postJsonAsync(com.google.gson.JsonObject jsonPayload) {
        PostJsonTask postJsonTask = new PostJsonTask(jsonPayload);
        Thread postJsonThread = new Thread(postJsonTask);
        postJsonThread.start();
    }

    /**
     * Saves the callback and starts the login request; on success the session token is replaced
     * before onSuccess runs.
     */
    public void login(String deviceId, String email, String pwd, LoginCallback callback) {
        loginCallback = callback;
        postLoginAsync(deviceId, email, pwd);
    }
    private void postLoginAsync(String deviceId, String email, String pwd) {
        PostLoginTask postLoginTask = new PostLoginTask(deviceId, email, pwd);
        Thread postLoginThread = new Thread(postLoginTask);
        postLoginThread.start();
    }

    /**
     * Saves the callback and posts the Facebook token; a successful reply also replaces the
     * session token.
     */
    public void registerFacebookToken(String deviceId, String fbToken, FacebookCallback callback) {
        facebookCallback = callback;
        postFacebookTokenAsync(deviceId, fbToken);
    }
    private void postFacebookTokenAsync(String deviceId, String fbToken) {
        PostFacebookTokenTask postRequestTokenTask = new PostFacebookTokenTask(deviceId, fbToken);
        Thread postTokenThread = new Thread(postRequestTokenTask);
        postTokenThread.start();
    }

    /**
     * Saves the callback and starts the email request on a new thread.
     */
    public void sendEmail(String email, EmailCallback callback) {
        emailCallback = callback;
        postEmailAsync(email);
    }
    private void postEmailAsync(String email) {
        PostEmailTask postEmailTask = new PostEmailTask(email);
        Thread postEmailThread = new Thread(postEmailTask);
        postEmailThread.start();
    }

    /**
     * Saves the callback and posts the device id on a new thread.
     */
    public void checkDevice(String deviceId, DeviceCallback callback) {
        deviceCallback = callback;
        postDeviceAsync(deviceId);
    }
    private void postDeviceAsync(String deviceId) {
        PostDeviceTask postTokenTask = new PostDeviceTask(deviceId);
        Thread postTokenThread = new Thread(postTokenTask);
        postTokenThread.start();
    }

    /**
     * Saves the callback and starts registration; a successful reply also replaces the session
     * token.
     */
    public void register(String deviceId, String email, String pwd,
                         String name, String lastName, String telephone, RegisterCallback callback) {
        registerCallback = callback;
        postRegisterAsync(deviceId, email, pwd, name, lastName, telephone);
    }
    private void postRegisterAsync(String deviceId, String email,  String pwd,
                                   String name, String lastName, String telephone) {
        PostRegisterTask postRegisterTask = new PostRegisterTask(deviceId, email, pwd,
                name, lastName, telephone);
        Thread postRegisterThread = new Thread(postRegisterTask);
        postRegisterThread.start();
    }

    /**
     * Saves the callback and starts the file upload on a new thread.
     */
    public void uploadFiles(Map<String, File> files, Map<String, String> params, UploadCallback callback) {
        uploadCallback = callback;
        postUploadAsync(files, params);
    }
    private void postUploadAsync(Map<String, File> files, Map<String, String> params) {
        UploadTask uploadTask = new UploadTask(files, params);
        Thread postUploadThread = new Thread(uploadTask);
        postUploadThread.start();
    }

    /**
     * Saves the callback and posts the check-in params on a new thread.
     */
    public void checkIn(Map<String, String> params, CheckInCallback callback) {
        checkInCallback = callback;
        postCheckInAsync(params);
    }
    private void postCheckInAsync(Map<String, String> params) {
        CheckInTask checkInTask = new CheckInTask(params);
        Thread postCheckInThread = new Thread(checkInTask);
        postCheckInThread.start();
    }

    /**
     * Saves the callback and starts the status request; errors arrive as code, title and message.
     */
    public void fetchStatus(Map<String, String> params, StatusCallback callback) {
        statusCallback = callback;
        postStatusAsync(params);
    }
    private void postStatusAsync(Map<String, String> params) {
        FetchStatusTask fetchStatusTask = new FetchStatusTask(params);
        Thread postBiometricThread = new Thread(fetchStatusTask);
        postBiometricThread.start();
    }

    /**
     * One callback slot per request kind; each is written by its public method and read on the
     * request thread when the reply comes back, with no synchronization.
     */
    private ResponseCallback responseCallback;
    private LoginCallback loginCallback;
    private RegisterCallback registerCallback;
    private FacebookCallback facebookCallback;
    private EmailCallback emailCallback;
    private DeviceCallback deviceCallback;
    private UploadCallback uploadCallback;
    private DataCallback dataCallback;
    private CheckInCallback checkInCallback;
    private StatusCallback statusCallback;
    /**
     * Tag used for every Log.i line in this class.
     */
    private String logTag = "API_Auth";
    private String token = "";
}
