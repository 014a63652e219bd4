/*
 * Sends the app's server requests and stores the answers in the shared AppConfig.appState object.
 * Each public entry method saves the caller's listener in a field and then calls a start method,
 * which runs a new thread. On that thread a request method builds a form or multipart post from
 * the arguments and the session values fbId and token, and sends it through HttpsUtility. A parse
 * method then reads the reply's "code", copies the nested "data" values into appState only when
 * the code is "SUCCESS", and calls the stored listener. redeemAc is the one path that goes through
 * UartUtility instead, and its length-check failure is the only callback made on the caller's
 * thread. The AsyncTask base does no work here, because doInBackground returns null.
 */
package app.landenor.landenor_denki_club;

import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.landenor.libs.AppState;
import app.landenor.libs.HttpsUtility;
import app.landenor.libs.UartUtility;

// API

public class LandenorApiTask extends AsyncTask {

    /**
     * Each listener field is written by its public entry method just before the worker thread
     * starts, and is read later by the matching parse method. A field is never cleared, so it
     * keeps the last listener passed in. If the same operation is started twice before the first
     * reply arrives, both replies report to the second listener.
     */
    private AcRewardListener acRewardListener;
    private ValidationListener validationListener;
    private RewardHistoryListener rewardHistoryListener;
    private DealRewardListener dealRewardListener;
    private DealerTargetListener dealerTargetListener;
    private ErrorCodeListener errorCodeListener;
    private AppVersionListener appVersionListener;
    private RewardScoreListener rewardScoreListener;
    private PictureUploadListener pictureListener;
    private ProfileListener profileListener;

    /**
     * Used only by the location logging in requestUpdateProfile and requestUserValidation. Each
     * request method logs its reply under its own fixed tag instead.
     */
    private String logTag = "Connect";   // ログにつけるタグ
    private final int reservedValue;

    /**
     * コンストラクタ
     */
    public LandenorApiTask() {
        reservedValue = 254;
    }

    /**
     * マルチパート リクエスト送信：画像アップロード
     */
    private String requestUploadPicture(File file, String picIndex) {

        // Runs on the thread from startUploadPicture. It sends the session id, the token and the
        // slot index as text parts, and the file under the part name "pic_upload".
        // parsePictureUpload then stores the returned URL and notifies pictureListener. The
        // returned server message is dropped by the thread, so the listener is the only way the
        // outcome reaches the caller.
        String resultString = "";

        String url = AppConfig.uploadUrl;

        Map<String, String> data = new HashMap<String, String>();
        Map<String, File> imageFile = new HashMap<String, File>();

        // データを格納
        data.put("cus_fb_id",        AppConfig.appState.fbId);
        data.put("cus_token",        AppConfig.appState.token);
        // The index is sent exactly as given. Only "0" to "5" later map to a stored picture slot
        // in parsePictureUpload.
        data.put("pic_index",        picIndex);

        // 画像ファイルを格納
        imageFile.put("pic_upload", file);

        // Http リクエスト送信
        String response = HttpsUtility.postMultipart(url, data, imageFile);
        // The whole reply is written to the log, including any URL the server returns.
        Log.i("UploadPictures", "response=" + response);

        // JSONを解析
        resultString = parsePictureUpload(response, picIndex);

        return resultString;
    }

    /**
     * フォーム リクエスト送信：プロフィール更新
     */
    private String requestUpdateProfile(String cusName, String cusLastname, String cusTel,
                                        String cusIdcard, String cusAddr1, String cusAddr2, String licensePlate) {

        // Builds the profile form and posts it to AppConfig.profileUrl. The position sent is the
        // saved one when one exists; otherwise it is the device's last known location, or "0.0"
        // for each coordinate.
        String resultString = "";

        String url = AppConfig.profileUrl;
        // 位置情報
        String latitude = "0.0";
        // These defaults are sent only when the saved position is empty and fetchLastLocation
        // returns null.
        String longitude = "0.0";

        Location location =  AccessLoginFirstState.fetchLastLocation();
        if (location != null) {
            // String concatenation turns the double into Java's decimal text, so a latitude of
            // 13.75 is sent as "13.75".
            latitude = ""+ location.getLatitude();
            Log.i(logTag, "Latitude = "+ location.getLatitude());
            longitude = ""+ location.getLongitude();
            Log.i(logTag, "Longitude = "+ location.getLongitude());
        } else {
            Log.i(logTag, "Location = "+ location);
        }

        // Key-Value形式のデータ
        Map<String, String> data = new HashMap<String, String>();
        // Key-Value形式のデータ・パラメータを設定
        data.put("email",             AppConfig.appState.email);
        data.put("cus_fb_id",         AppConfig.appState.fbId);
        data.put("cus_token",         AppConfig.appState.token);

        // いずれかの値が指定された場合、null または空文字列の項目は保存済みの値で補って送信
        if (cusName != null || cusLastname != null || cusTel != null || cusIdcard != null ||
                cusAddr1 != null || cusAddr2 != null || licensePlate != null) {
            // The guard above lets the block run if any argument is non-null, even an empty
            // string. Inside, each field falls back to its saved appState value when it is null or
            // "". For example, with ("", null, null, null, null, null, null) every field is sent
            // from the saved profile. With all seven null, only email, cus_fb_id and cus_token are
            // posted.
            if (cusName != null && !cusName.equals("")) {
                data.put("cus_name",          cusName);
            } else {
                data.put("cus_name",          AppConfig.appState.firstName);
            }
            if (cusLastname != null && !cusLastname.equals("")) {
                data.put("cus_lastname",      cusLastname);
            } else {
                data.put("cus_lastname",      AppConfig.appState.lastName);
            }
            if (cusTel != null && !cusTel.equals("")) {
                data.put("cus_tel",           cusTel);
            } else {
                data.put("cus_tel",           AppConfig.appState.tel);
            }
            if (AppConfig.appState.latitude != null && !AppConfig.appState.latitude.equals("")) {
                data.put("latitude",          AppConfig.appState.latitude);
            } else {
                data.put("latitude",          latitude);
            }
            if (AppConfig.appState.longitude != null && !AppConfig.appState.longitude.equals("")) {
                data.put("longitude",         AppConfig.appState.longitude);
            } else {
                data.put("longitude",         longitude);
            }
            if (cusIdcard != null && !cusIdcard.equals("")) {
                data.put("cus_idcard",        cusIdcard);
            } else {
                data.put("cus_idcard",        AppConfig.appState.idCard);
            }
            if (cusAddr1 != null && !cusAddr1.equals("")) {
                data.put("cus_addr1",         cusAddr1);
            } else {
                data.put("cus_addr1",         AppConfig.appState.address1);
            }
            if (cusAddr2 != null && !cusAddr2.equals("")) {
                data.put("cus_addr2",         cusAddr2);
            } else {
                data.put("cus_addr2",         AppConfig.appState.address2);
            }
            if (licensePlate != null && !licensePlate.equals("")) {
                data.put("license_plate",     licensePlate);
            } else {
                data.put("license_plate",     AppConfig.appState.licensePlate);
            }
        }

        // Http リクエスト送信
        String response = HttpsUtility.postForm(url, data);
        // parseProfile overwrites the saved profile with the server's copy. That includes latitude
        // and longitude, so later updates keep sending those values rather than the device's
        // position.
        Log.i("UserProfiles", "response=" + response);

        // JSONを解析
        resultString = parseProfile(response);

        return resultString;

    }

    /**
     * フォーム リクエスト送信：購入者情報の検証と A/C ポイント登録
     */
    private String requestUserValidation(String cusName, String cusLastname, String cusIdcard,
                                        String email, String cusTel) {

        // Posts the purchaser's details to AppConfig.validationUrl for checking. Unlike
        // requestUpdateProfile, the arguments are sent as given, with no fallback to saved values.
        // The position always comes from the device, or is "0.0" when no location is available.
        String resultString = "";

        String url = AppConfig.validationUrl;
        // 位置情報
        String latitude = "0.0";
        String longitude = "0.0";

        Location location =  AccessLoginFirstState.fetchLastLocation();
        if (location != null) {
            latitude = ""+ location.getLatitude();
            Log.i(logTag, "Latitude = "+ location.getLatitude());
            longitude = ""+ location.getLongitude();
            Log.i(logTag, "Longitude = "+ location.getLongitude());
        } else {
            Log.i(logTag, "Location = "+ location);
        }

        // Key-Value形式のデータ
        Map<String, String> data = new HashMap<String, String>();
        // Key-Value形式のデータ・パラメータを設定
        data.put("cus_fb_id",       AppConfig.appState.fbId);
        data.put("cus_token",       AppConfig.appState.token);
        // A null argument is put into the map as null. How it is then sent depends on
        // HttpsUtility.postForm.
        data.put("cus_name",        cusName);
        data.put("cus_lastname",    cusLastname);
        data.put("cus_idcard",      cusIdcard);
        data.put("latitude",        latitude);
        data.put("longitude",       longitude);
        data.put("email",           email);
        data.put("cus_tel",         cusTel);


        // Http リクエスト送信
        String response = HttpsUtility.postForm(url, data);
        // 応答にはトークンが含まれるため本文は出力しない
        Log.i("UserValidation", "response length=" + (response != null ? response.length() : 0));

        // JSONを解析
        resultString = parseUserValidation(response);

        return resultString;

    }

    /**
     * A/C コードの送信
     */
    private void startAcReward(final String data) {
        // The code must be non-null, because length() is called on it. A code of 15 characters or
        // fewer goes to UartUtility.uploadAirDataSafe on a new thread, while a 16-character code
        // fails at once. Success is decided only by an exact match with the reply text "A/C reward
        // successful".
        if (data.length() <= 15) {
            // 新たにスレッドを作成
            Thread thread = new Thread() {
                @Override
                public void run() {
                    String resultString = UartUtility.uploadAirDataSafe(data);

                    // 成功
                    if (resultString != null && resultString.equals("A/C reward successful")) {
                        // acCode and acMessage are read from appState, and this class never writes
                        // them. The listener therefore receives whatever other code stored there.
                        acRewardListener.onSuccess(AppConfig.appState.acCode, AppConfig.appState.acMessage);
                    } else {
                        // Any other reply, including null, is passed on unchanged as the error
                        // message.
                        acRewardListener.onFailure(resultString);
                    }
                }
            };
            thread.start();
        } else {
            // This failure is reported on the calling thread before redeemAc returns. Every other
            // callback in this class arrives on a worker thread.
            acRewardListener.onFailure("Incorrect data.");
        }
    }

    /**
     * フォーム リクエスト送信：アプリ バージョンの照会
     */
    private void startAppVersion(final String os, final String version) {
        // 新たにスレッドを作成
        Thread thread = new Thread() {
            @Override
            public void run() {
                // The result string is discarded; the outcome reaches the caller only through
                // appVersionListener, from inside parseAppVersion.
                requestAppVersion(os, version);
            }
        };
        thread.start();
    }

    /**
     * アプリ バージョンの照会
     */
    private String requestAppVersion(String os, String version) {

        // The only request that sends no session credentials: just the platform name and the
        // version string are posted.
        String resultString = "";

        String url = AppConfig.appVersionUrl;

        // Key-Value形式のデータ
        Map<String, String> data = new HashMap<String, String>();

        // Key-Value形式のデータ・パラメータを設定
        data.put("os",              os);
        data.put("version",         version);

        // Http リクエスト送信
        String response = HttpsUtility.postForm(url, data);
        Log.i("GetAppVersion", "response=" + response);

        // JSONを解析
        resultString = parseAppVersion(response);

        return resultString;

    }

    /**
     * フォーム リクエスト送信：購入履歴の照会
     */
    private void startDealRewardHistory(final String page) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                // The page string is passed through unchanged. The reply's "pages" and
                // "list_count" tell the caller how many pages exist.
                requestDealRewardHistory(page);
            }
        };
        thread.start();
    }

    /**
     * 購入履歴の照会
     */
    private String requestDealRewardHistory(String page) {

        // Posts the session id, the token and the page to AppConfig.dealRewardUrl.
        // parseDealRewardHistory then rebuilds appState.dealAirRecords from the reply.
        String resultString = "";

        String url = AppConfig.dealRewardUrl;

        // Key-Value形式のデータ
        Map<String, String> data = new HashMap<String, String>();

        // Key-Value形式のデータ・パラメータを設定
        data.put("cus_fb_id",   AppConfig.appState.fbId);
        data.put("cus_token",   AppConfig.appState.token);
        data.put("page",        page);

        // Http リクエスト送信
        String response = HttpsUtility.postForm(url, data);
        Log.i("DealRewardHistory", "response=" + response);

        // JSONを解析
        resultString = parseDealRewardHistory(response);

        return resultString;

    }

    /**
     * フォーム リクエスト送信：ポイント対象機器の照会
     */
    private void startDealerTargetHistory(final String page) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                // Same threading pattern as the other start methods. The request's return value is
                // unused.
                requestDealerTargetHistory(page);
            }
        };
        thread.start();
    }

    /**
     * ポイント対象機器の照会
     */
    private String requestDealerTargetHistory(String page) {

        // Posts the session id, the token and the page to AppConfig.dealerTargetUrl. The reply
        // fills dealerAirRecords, the quarter values and the travel fields in appState.
        String resultString = "";

        String url = AppConfig.dealerTargetUrl;

        // Key-Value形式のデータ
        Map<String, String> data = new HashMap<String, String>();

        // Key-Value形式のデータ・パラメータを設定
        data.put("cus_fb_id",   AppConfig.appState.fbId);
        data.put("cus_token",   AppConfig.appState.token);
        data.put("page",        page);

        // Http リクエスト送信
        String response = HttpsUtility.postForm(url, data);
        Log.i("DealerTargetHistory", "response=" + response);

        // JSONを解析
        resultString = parseDealerTargetHistory(response);

        return resultString;

    }


    /**
     * フォーム リクエスト送信：スキャンしてエアコンの状態取得
     */
    private void startErrorCode() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                // Runs the request off the calling thread. The listener stored by fetchErrorCode
                // gets the outcome.
                requestErrorCode();
            }
        };
        thread.start();
    }

    /**
     * スキャンしてエアコンの状態取得
     */
    private String requestErrorCode() {

        // Sends only the session id and token, with no paging. The reply's "error" array replaces
        // appState.errorItems.
        String resultString = "";

        String url = AppConfig.errorCodeUrl;

        // Key-Value形式のデータ
        Map<String, String> data = new HashMap<String, String>();

        // Key-Value形式のデータ・パラメータを設定
        data.put("cus_fb_id",   AppConfig.appState.fbId);
        data.put("cus_token",   AppConfig.appState.token);

        // Http リクエスト送信
        String response = HttpsUtility.postForm(url, data);
        Log.i("ErrorCode", "response=" + response);

        // JSONを解析
        resultString = parseErrorCode(response);

        return resultString;

    }

    /**
     * フォーム リクエスト送信：A/C ポイント照会
     */
    private void startRewardScore() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                // The listener stored by fetchRewardScore is notified from this worker thread.
                requestRewardScore();
            }
        };
        thread.start();
    }

    /**
     * A/C ポイント照会
     */
    private String requestRewardScore() {

        // Sends only the session id and token. The reply's "reward" array replaces
        // appState.rewardRecords.
        String resultString = "";

        String url = AppConfig.rewardScoreUrl;

        // Key-Value形式のデータ
        Map<String, String> data = new HashMap<String, String>();

        // Key-Value形式のデータ・パラメータを設定
        data.put("cus_fb_id",   AppConfig.appState.fbId);
        data.put("cus_token",   AppConfig.appState.token);

        // Http リクエスト送信
        String response = HttpsUtility.postForm(url, data);
        Log.i("RewardScore", "response=" + response);

        // JSONを解析
        resultString = parseRewardScore(response);

        return resultString;

    }

    /**
     * フォーム リクエスト送信：アプリへの A/C コード送信時
     */
    private void startRewardHistory(final String page) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                // Runs the paged history request in the background.
                requestRewardHistory(page);
            }
        };
        thread.start();
    }

    /**
     * アプリへの A/C コード送信時
     */
    private String requestRewardHistory(String page) {

        // Posts the session id, the token and the page to AppConfig.rewardHistoryUrl. The reply
        // replaces appState.airHistoryRecords and updates cusScore, pages and listCount.
        String resultString = "";

        String url = AppConfig.rewardHistoryUrl;

        // Key-Value形式のデータ
        Map<String, String> data = new HashMap<String, String>();

        // Key-Value形式のデータ・パラメータを設定
        data.put("cus_fb_id",   AppConfig.appState.fbId);
        data.put("cus_token",   AppConfig.appState.token);
        data.put("page",        page);

        // Http リクエスト送信
        String response = HttpsUtility.postForm(url, data);
        Log.i("RewardHistory", "response=" + response);

        // JSONを解析
        resultString = parseRewardHistory(response);

        return resultString;

    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Calling execute() on this task does nothing. Every operation runs on the plain threads
        // started by the start methods.
        return null;
    }

    /**
     *
     * 画像アップロード
     */
    public void uploadPicture(final File file, final String picIndex, PictureUploadListener listener) {
        // The listener must be stored before the thread starts, because parsePictureUpload reads
        // the field, not a parameter.
        pictureListener = listener;
        startUploadPicture(file, picIndex);
    }
    /**
     * Both callbacks arrive on the upload's worker thread, so the UI must be updated from there by
     * posting to the main thread.
     */
    public interface PictureUploadListener {
        void onSuccess();
        void onFailure(String errorMessage);
    }
    private void startUploadPicture(final File file, final String picIndex) {
        // Uses a Runnable where the other start methods subclass Thread. The effect is the same:
        // one new thread per call.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                requestUploadPicture(file, picIndex);
            }
        });
        thread.start();
    }
    /**
     * "status" is read but plays no part. Only a "code" equal to "SUCCESS" counts as success, and
     * a missing code reads as "", which leads to onFailure. The "data" value is fetched as JSON
     * text and parsed again. If it is missing, the empty string makes new JSONObject throw, and
     * the catch reports failure with the message already read.
     */
    private String parsePictureUpload(String jsonString, String picIndex) {

        // 文字列として取得
        String errorCode = "";
        String errorMessage = "";

        try {
            // インスタンス作成
            JSONObject json = new JSONObject(jsonString);

            // Key status を参照
            getJsonString(json, "status");

            // Key codeのvalueを取得
            errorCode = getJsonString(json, "code");
            // Key messageのvalueを取得
            errorMessage = getJsonString(json, "message");

            // Key codeのvalueを確認
            if (errorCode.equals("SUCCESS")) {

                // dataDataにKey: data
                // ValueはJSONObjectのデータ
                String sDataData = getJsonString(json, "data");
                JSONObject dataDataJson = new JSONObject(sDataData);

                // Key urlの値を取得
                String urlValue = getJsonString(dataDataJson, "url");

                // Key urlのValueを保存
                if (picIndex.equals("0")) {    AppConfig.appState.picture0 = new String(urlValue);  }
                else if (picIndex.equals("1")) {    AppConfig.appState.picture1 = new String(urlValue);  }
                else if (picIndex.equals("2")) {    AppConfig.appState.picture2 = new String(urlValue);  }
                else if (picIndex.equals("3")) {    AppConfig.appState.picture3 = new String(urlValue);  }
                else if (picIndex.equals("4")) {    AppConfig.appState.picture4 = new String(urlValue);  }
                else if (picIndex.equals("5")) {    AppConfig.appState.picture5 = new String(urlValue);  }

                // リスナーに成功を通知
                pictureListener.onSuccess();
            } else {
                // The server's "message" value, or "" if the reply has none, is what the listener
                // sees.
                pictureListener.onFailure(errorMessage);
            }

        }catch(JSONException e){
            e.printStackTrace();
            // If the reply itself is not JSON, the exception comes before "message" is read, so
            // the listener receives an empty string.
            pictureListener.onFailure(errorMessage);
        }
        return errorMessage;
    }

    /**
     * Jsonのデータの値を取り出しStringに変換する
     */
    private String getJsonString(JSONObject json, String key) {
        // Every JSONException, such as a missing key, is printed and turned into "". Callers
        // therefore cannot tell an absent key from an empty value, and no lookup through this
        // method ever aborts a parse.
        String value = "";
        try{
            value = json.getString(key);
        }catch(JSONException e){
            e.printStackTrace();
        }
        return value;
    }

    /**
     *
     * プロフィール更新
     */
    public void updateProfile(String cusName, String cusLastname, String cusTel, String cusIdcard,
                              String cusAddr1, String cusAddr2, String licensePlate, ProfileListener listener) {
        // Stores the listener, then starts the update thread. parseProfile reports through this
        // field.
        profileListener = listener;
        startUpdateProfile(cusName, cusLastname, cusTel, cusIdcard, cusAddr1, cusAddr2, licensePlate);
    }
    public interface ProfileListener {
        void onSuccess();
        void onFailure(String errorMessage);
    }
    private void startUpdateProfile(final String cusName, final String cusLastname, final String cusTel,
                                    final String cusIdcard, final String cusAddr1, final String cusAddr2,
                                    final String licensePlate) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                requestUpdateProfile(cusName, cusLastname, cusTel, cusIdcard, cusAddr1, cusAddr2, licensePlate);
            }
        };
        thread.start();
    }
    /**
     * On success it copies fifteen fields from "data" into appState. The "email" value is read but
     * not stored.
     */
    private String parseProfile(String jsonString) {

        // 文字列として取得
        String errorCode = "";
        String errorMessage = "";
        String cusName, cusLastname, cusTel, cusIdcard, latitude, longitude,
                cusAddr1, cusAddr2, licensePlate,
                picture0, picture1, picture2, picture3, picture4, picture5;

        try {
            // インスタンス作成
            JSONObject json = new JSONObject(jsonString);

            // Key status を参照
            getJsonString(json, "status");

            // Key codeのvalueを取得
            errorCode = getJsonString(json, "code");
            // Key messageのvalueを取得
            errorMessage = getJsonString(json, "message");

            // Key codeのvalueを確認
            if (errorCode.equals("SUCCESS")) {

                // dataDataにKey: data
                // ValueはJSONObjectのデータ
                String sDataData = getJsonString(json, "data");
                // After this reparse succeeds, no later line in the block can throw, because
                // getJsonString swallows errors. So either all fifteen fields are written or none
                // are. A key missing from the reply overwrites the saved value with "".
                JSONObject dataDataJson = new JSONObject(sDataData);

                // Key email を参照
                getJsonString(dataDataJson, "email");

                // Key cus_nameの値を保存
                cusName = getJsonString(dataDataJson, "cus_name");

                // Key cus_lastname の値を保存
                cusLastname = getJsonString(dataDataJson, "cus_lastname");

                // Key cus_tel の値を保存
                cusTel = getJsonString(dataDataJson, "cus_tel");

                // Key cus_idcard の値を保存
                cusIdcard = getJsonString(dataDataJson, "cus_idcard");

                // Key latitude の値を保存
                latitude = getJsonString(dataDataJson, "latitude");

                // Key longitude の値を保存
                longitude = getJsonString(dataDataJson, "longitude");

                // Key cus_addr1 の値を保存
                cusAddr1 = getJsonString(dataDataJson, "cus_addr1");

                // Key cus_addr2 の値を保存
                cusAddr2 = getJsonString(dataDataJson, "cus_addr2");

                // Key license_plate の値を保存
                licensePlate = getJsonString(dataDataJson, "license_plate");

                // Key pic0 の値を保存
                picture0 = getJsonString(dataDataJson, "pic0");

                // Key pic1 の値を保存
                picture1 = getJsonString(dataDataJson, "pic1");

                // Key pic2 の値を保存
                picture2 = getJsonString(dataDataJson, "pic2");

                // Key pic3 の値を保存
                picture3 = getJsonString(dataDataJson, "pic3");

                // Key pic4 の値を保存
                picture4 = getJsonString(dataDataJson, "pic4");

                // Key pic5 の値を保存
                picture5 = getJsonString(dataDataJson, "pic5");

                // データを保存
                AppConfig.appState.firstName = new String(cusName);
                AppConfig.appState.lastName = new String(cusLastname);
                AppConfig.appState.tel = new String(cusTel);
                AppConfig.appState.idCard = new String(cusIdcard);
                // requestUpdateProfile prefers these saved coordinates over the device location.
                // Whatever the server returns here is what later updates send.
                AppConfig.appState.latitude = new String(latitude);
                AppConfig.appState.longitude = new String(longitude);
                AppConfig.appState.address1 = new String(cusAddr1);
                AppConfig.appState.address2 = new String(cusAddr2);
                AppConfig.appState.licensePlate = new String(licensePlate);
                AppConfig.appState.picture0 = new String(picture0);
                AppConfig.appState.picture1 = new String(picture1);
                AppConfig.appState.picture2 = new String(picture2);
                AppConfig.appState.picture3 = new String(picture3);
                AppConfig.appState.picture4 = new String(picture4);
                AppConfig.appState.picture5 = new String(picture5);

                // リスナーに成功を通知
                profileListener.onSuccess();
            } else {
                profileListener.onFailure(errorMessage);
            }

        }catch(JSONException e){
            e.printStackTrace();
            profileListener.onFailure(errorMessage);
        }
        return errorMessage;
    }

    /**
     *
     * 購入者情報の検証と A/C ポイント登録
     */
    public void validateUser(String cusName, String cusLastname, String cusIdcard,
                             String email, String cusTel, ValidationListener listener) {
        // Stores the listener, then posts the details on a new thread. The result reaches the
        // caller only through the listener.
        validationListener = listener;
        startUserValidation(cusName, cusLastname, cusIdcard, email, cusTel);
    }
    /**
     * onSuccess receives the server's "message" text, not any of the stored customer fields.
     */
    public interface ValidationListener {
        void onSuccess(String message);
        void onFailure(String errorMessage);
    }
    private void startUserValidation(final String cusName, final String cusLastname,
                                     final String cusIdcard, final String email, final String cusTel) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                requestUserValidation(cusName, cusLastname, cusIdcard, email, cusTel);
            }
        };
        thread.start();
    }
    /**
     * On success, the name, last name, validity flag, score and telephone number from "data" are
     * written to appState. A key missing from "data" stores "".
     */
    private String parseUserValidation(String jsonString) {

        // 文字列として取得
        String errorMessage = "";

        try {
            // インスタンス作成
            JSONObject json = new JSONObject(jsonString);

            // Key status を参照
            getJsonString(json, "status");

            // Key code, messageのvalueを取得
            final String errorCode = getJsonString(json, "code");
            errorMessage = getJsonString(json, "message");

            // Key codeのvalueを確認
            if (errorCode.equals("SUCCESS")) {

                // dataDataにKey: data
                // ValueはJSONObjectのデータ
                String sDataData = getJsonString(json, "data");
                JSONObject dataDataJson = new JSONObject(sDataData);

                // 顧客情報を取得
                String name = getJsonString(dataDataJson, "cus_name");
                String lastName = getJsonString(dataDataJson, "cus_lastname");
                String cusValid = getJsonString(dataDataJson, "cus_valid");
                String cusScore = getJsonString(dataDataJson, "cus_score");
                String tel = getJsonString(dataDataJson, "cus_tel");
                // Both token values are read and dropped, so appState.fbId and appState.token stay
                // as they were.
                getJsonString(dataDataJson, "cus_token");
                getJsonString(dataDataJson, "cus_fb_token");

                // データを保存
                AppConfig.appState.firstName = name;
                AppConfig.appState.lastName = lastName;
                AppConfig.appState.cusValid = cusValid;
                AppConfig.appState.cusScore = cusScore;
                AppConfig.appState.tel = tel;

                // リスナーに成功を通知
                validationListener.onSuccess(errorMessage);
            } else {
                // The same message is passed on whether the code was wrong or the reply was
                // unusable.
                validationListener.onFailure(errorMessage);
            }

        }catch(JSONException e){
            e.printStackTrace();
            validationListener.onFailure(errorMessage);
        }
        return errorMessage;
    }

    /**
     *
     * アプリ バージョンの照会
     */
    public void fetchAppVersion(String os, String version, AppVersionListener listener) {
        // Stores the listener and starts the version check. Every reply, good or bad, arrives
        // through the one callback.
        appVersionListener = listener;
        startAppVersion(os, version);
    }
    /**
     * Despite its name, onFailure is the only callback and is called for every parsed reply,
     * including a "SUCCESS" code. The caller has to inspect the code.
     */
    public interface AppVersionListener {
        // 応答のコードとメッセージを通知
        void onFailure(String code, String errorMessage);
    }
    /**
     * Nothing is written to appState. The parsed code and message go straight to the listener.
     */
    private String parseAppVersion(String jsonString) {

        // 文字列として取得
        String errorCode = "";
        String errorMessage = "";

        try {
            // インスタンス作成
            JSONObject json = new JSONObject(jsonString);

            // Key status を参照
            getJsonString(json, "status");

            // Key code, message のvalueを取得
            errorCode = getJsonString(json, "code");
            errorMessage = getJsonString(json, "message");

            // 結果に関わらずコードとメッセージを通知
            appVersionListener.onFailure(errorCode, errorMessage);

        }catch(JSONException e){
            e.printStackTrace();
            // Here the message is the exception's text rather than the server's. The code is ""
            // when the reply could not be parsed at all.
            appVersionListener.onFailure(errorCode, e.toString());
        }
        return errorMessage;
    }

    /**
     *
     * A/C ユーザー登録時
     * A/C ポイントを設定
     */
    public void redeemAc(String acCode, AcRewardListener listener) {
        // The listener is set before startAcReward runs, because its length check may call
        // onFailure immediately.
        acRewardListener = listener;
        startAcReward(acCode);
    }

    public interface AcRewardListener {
        void onSuccess(String acCode, String acMessage);
        void onFailure(String errorMessage);
    }

    /**
     *
     * 購入履歴の照会
     */
    public void fetchDealRewardHistory(String page, DealRewardListener listener) {
        // Stores the listener, then fetches the requested page on a new thread.
        dealRewardListener = listener;
        startDealRewardHistory(page);
    }

    public interface DealRewardListener {
        void onSuccess();
        void onFailure(String errorMessage);
    }

    /**
     * Replaces the purchase history in appState. Reading the "list" array comes before the clear,
     * so a reply without that array leaves the old records in place and reports failure.
     */
    private String parseDealRewardHistory(String jsonString) {

        // 文字列として取得
        String errorCode = "";
        String errorMessage = "";

        String dealScore;
        String pages, listCount;
        List<String> list = new ArrayList<String>();

        int ii;

        try {
            // インスタンス作成
            JSONObject json = new JSONObject(jsonString);

            // Key status を参照
            getJsonString(json, "status");

            // Key code, messageのvalueを取得
            errorCode = getJsonString(json, "code");
            errorMessage = getJsonString(json, "message");

            // Key codeのvalueを確認
            if (errorCode.equals("SUCCESS")) {
                // dataDataにKey: data
                // ValueはJSONObjectのデータ
                String sDataData = getJsonString(json, "data");
                JSONObject dataDataJson = new JSONObject(sDataData);

                // Key deal_score, pages, list_count の値を取得
                dealScore = getJsonString(dataDataJson, "deal_score");
                pages = getJsonString(dataDataJson, "pages");
                listCount = getJsonString(dataDataJson, "list_count");

                // 配列として取得
                JSONArray detailArr = dataDataJson.getJSONArray("list");

                // Clearing, then adding one record per element, means appState holds only the
                // current page. If an element is not an object, the loop stops in the catch with
                // the records partly rebuilt, and dealScore, pages and listCount are not updated.
                AppConfig.appState.dealAirRecords.clear();

                // 配列の各要素をレコードとして保存
                for (ii = 0; ii < detailArr.length(); ++ii) {

                    // 1件分のレコードを作成
                    AppState appState = AppConfig.appState;
                    // AirRecord is an inner class of AppState, so each record must be created
                    // through an existing AppState instance.
                    AppState.AirRecord record = appState.new AirRecord();

                    // 一行ずつの情報を保存
                    JSONObject dateData1 = detailArr.getJSONObject(ii);

                    // Key air_serialの値を保存
                    record.serial = getJsonString(dateData1, "air_serial");

                    // Key latitudeの値を保存
                    record.latitude = getJsonString(dateData1, "latitude");

                    // Key longitudeの値を保存
                    record.longitude = getJsonString(dateData1, "longitude");

                    // Key datetime の値を保存
                    record.datetime = getJsonString(dateData1, "datetime");

                    // Key model_name の値を保存
                    record.modelName = getJsonString(dateData1, "model_name");

                    // Key air_score の値を保存
                    record.airScore = getJsonString(dateData1, "air_score");

                    // Key name の値を保存
                    record.name = getJsonString(dateData1, "name");

                    // リストに追加
                    AppConfig.appState.dealAirRecords.add(record);
                }
                // Recordの情報を保存
                AppConfig.appState.dealScore = dealScore;
                // parseDealerTargetHistory and parseRewardHistory write pages and listCount too,
                // so these fields reflect whichever history reply was parsed last.
                AppConfig.appState.pages = pages;
                AppConfig.appState.listCount = listCount;

                // リスナーに成功を通知
                dealRewardListener.onSuccess();
            } else {
                dealRewardListener.onFailure(errorMessage);
            }

        }catch(JSONException e){
            e.printStackTrace();
            dealRewardListener.onFailure(errorMessage);
        }
        return errorMessage;
    }

    /**
     *
     * ポイント対象機器の照会
     */
    public void fetchDealerTargetHistory(String page, DealerTargetListener listener) {
        // Stores the listener, then fetches the requested page on a new thread.
        dealerTargetListener = listener;
        startDealerTargetHistory(page);
    }

    public interface DealerTargetListener {
        void onSuccess();
        void onFailure(String errorMessage);
    }

    /**
     * Unlike the other parses, Q1 to Q4, "AC" and the travel fields are read from the top-level
     * object, not from "data". Each record fills serial, datetime, model, score and invoice, while
     * the other AirRecord fields are not set here.
     */
    private String parseDealerTargetHistory(String jsonString) {

        // 文字列として取得
        String errorCode = "";
        String errorMessage = "";

        String q1, q2, q3, q4, acCode, dealScore;
        String travelMessage, travelUrl;
        String pages, listCount;

        int ii;

        try {
            // インスタンス作成
            JSONObject json = new JSONObject(jsonString);

            // Key status を参照
            getJsonString(json, "status");

            // Key code, messageのvalueを取得
            errorCode = getJsonString(json, "code");
            errorMessage = getJsonString(json, "message");

            // Key codeのvalueを確認
            if (errorCode.equals("SUCCESS")) {
                // Key: Q1, Q2, Q3, Q4, AC, travel_mesg, travel_url の値を取得
                q1 = getJsonString(json, "Q1");
                q2 = getJsonString(json, "Q2");
                q3 = getJsonString(json, "Q3");
                q4 = getJsonString(json, "Q4");
                acCode = getJsonString(json, "AC");
                travelMessage = getJsonString(json, "travel_mesg");
                travelUrl = getJsonString(json, "travel_url");
                // dataDataにKey: data
                // ValueはJSONObjectのデータ
                String sDataData = getJsonString(json, "data");
                JSONObject dataDataJson = new JSONObject(sDataData);
                // Key deal_score, pages, list_count の値を取得
                dealScore = getJsonString(dataDataJson, "deal_score");
                pages = getJsonString(dataDataJson, "pages");
                listCount = getJsonString(dataDataJson, "list_count");

                // 配列として取得
                JSONArray detailArr = dataDataJson.getJSONArray("list");

                // Same ordering as the purchase history: a missing "list" array throws before the
                // clear, and a bad element throws part-way through the rebuild.
                AppConfig.appState.dealerAirRecords.clear();

                // 配列の各要素をレコードとして保存
                for (ii = 0; ii < detailArr.length(); ++ii) {

                    // 1件分のレコードを作成
                    AppState appState = AppConfig.appState;
                    AppState.AirRecord record = appState.new AirRecord();

                    // 一行ずつの情報を保存
                    JSONObject dateData1 = detailArr.getJSONObject(ii);

                    // Key air_serialの値を保存
                    record.serial = getJsonString(dateData1, "air_serial");

                    // Key datetime の値を保存
                    record.datetime = getJsonString(dateData1, "datetime");

                    // Key model_name の値を保存
                    record.modelName = getJsonString(dateData1, "model_name");

                    // Key air_score の値を保存
                    record.airScore = getJsonString(dateData1, "air_score");

                    // Key invoice の値を保存
                    record.invoice = getJsonString(dateData1, "invoice");

                    // リストに追加
                    AppConfig.appState.dealerAirRecords.add(record);
                }
                // Recordの情報を保存
                AppConfig.appState.quarterPoint1 = q1;
                // The four quarter values and the travel fields are written together with
                // dealScore only after every list element has been added.
                AppConfig.appState.quarterPoint2 = q2;
                AppConfig.appState.quarterPoint3 = q3;
                AppConfig.appState.quarterPoint4 = q4;
                // The value read from key "AC" is stored in travelPoint, not in acCode.
                AppConfig.appState.travelPoint = acCode;
                AppConfig.appState.travelMessage = travelMessage;
                AppConfig.appState.travelUrl = travelUrl;
                AppConfig.appState.dealScore = dealScore;
                AppConfig.appState.pages = pages;
                AppConfig.appState.listCount = listCount;

                // リスナーに成功を通知
                dealerTargetListener.onSuccess();
            } else {
                dealerTargetListener.onFailure(errorMessage);
            }

        }catch(JSONException e){
            e.printStackTrace();
            dealerTargetListener.onFailure(errorMessage);
        }
        return errorMessage;
    }

    /**
     *
     * スキャンしてエアコンの状態取得
     */
    public void fetchErrorCode(ErrorCodeListener listener) {
        // Stores the listener, then requests the scanned status on a new thread.
        errorCodeListener = listener;
        startErrorCode();
    }

    public interface ErrorCodeListener {
        void onSuccess();
        void onFailure(String errorMessage);
    }

    /**
     * The array key here is "error", not "list". Each element becomes an ErrorItem with an id,
     * unit, title, detail and link, and getCode and airFill are saved after the loop.
     */
    private String parseErrorCode(String jsonString) {

        // 文字列として取得
        String errorCode = "";
        String errorMessage = "";
        String getCode, airFill;

        int ii;

        try {
            // インスタンス作成
            JSONObject json = new JSONObject(jsonString);

            // Key status を参照
            getJsonString(json, "status");

            // Key code, messageのvalueを取得
            errorCode = getJsonString(json, "code");
            errorMessage = getJsonString(json, "message");

            // Key codeのvalueを確認
            if (errorCode.equals("SUCCESS")) {
                // dataDataにKey: data
                // ValueはJSONObjectのデータ
                String sDataData = getJsonString(json, "data");
                JSONObject dataDataJson = new JSONObject(sDataData);

                // Key get_code, air_fill の値を取得
                getCode = getJsonString(dataDataJson, "get_code");
                airFill = getJsonString(dataDataJson, "air_fill");

                // 配列として取得
                JSONArray detailArr = dataDataJson.getJSONArray("error");

                // The previous scan's items are dropped only once the new array has been found.
                AppConfig.appState.errorItems.clear();

                // 配列の各要素をレコードとして保存
                for (ii = 0; ii < detailArr.length(); ++ii) {

                    // 1件分のレコードを作成
                    AppState appState = AppConfig.appState;
                    AppState.ErrorItem errorItem = appState.new ErrorItem();

                    // 一行ずつの情報を保存
                    JSONObject dateData1 = detailArr.getJSONObject(ii);

                    // Key code_id の値を保存
                    errorItem.codeId = getJsonString(dateData1, "code_id");

                    // Key unit の値を保存
                    errorItem.unit = getJsonString(dateData1, "unit");

                    // Key title の値を保存
                    errorItem.title = getJsonString(dateData1, "title");

                    // Key detail の値を保存
                    errorItem.detail = getJsonString(dateData1, "detail");

                    // Key url の値を保存
                    errorItem.url = getJsonString(dateData1, "url");

                    // リストに追加
                    AppConfig.appState.errorItems.add(errorItem);
                }
                // Recordの情報を保存
                AppConfig.appState.getCode = getCode;
                AppConfig.appState.airFill = airFill;

                // リスナーに成功を通知
                errorCodeListener.onSuccess();
            } else {
                errorCodeListener.onFailure(errorMessage);
            }

        }catch(JSONException e){
            e.printStackTrace();
            errorCodeListener.onFailure(errorMessage);
        }
        return errorMessage;
    }

    /**
     *
     * A/C ポイント照会
     */
    public void fetchRewardScore(RewardScoreListener listener) {
        // Stores the listener, then requests the reward list on a new thread.
        rewardScoreListener = listener;
        startRewardScore();
    }

    public interface RewardScoreListener {
        void onSuccess();
        void onFailure(String errorMessage);
    }

    /**
     * Only rewardRecords is rebuilt. No score or paging value is stored from this reply.
     */
    private String parseRewardScore(String jsonString) {

        // 文字列として取得
        String errorCode = "";
        String errorMessage = "";
        String point, detail, rewardUrl;

        int ii;

        try {
            // インスタンス作成
            JSONObject json = new JSONObject(jsonString);

            // Key status を参照
            getJsonString(json, "status");

            // Key code, messageのvalueを取得
            errorCode = getJsonString(json, "code");
            errorMessage = getJsonString(json, "message");

            // Key codeのvalueを確認
            if (errorCode.equals("SUCCESS")) {
                // dataDataにKey: data
                // ValueはJSONObjectのデータ
                String sDataData = getJsonString(json, "data");
                JSONObject dataDataJson = new JSONObject(sDataData);

                // 配列として取得
                JSONArray detailArr = dataDataJson.getJSONArray("reward");

                AppConfig.appState.rewardRecords.clear();

                // 配列の各要素をレコードとして保存
                for (ii = 0; ii < detailArr.length(); ++ii) {

                    // 1件分のレコードを作成
                    AppState appState = AppConfig.appState;
                    // point, detail and rewardUrl are reused on each pass, but each record
                    // receives its own values before being added.
                    AppState.RewardRecord record = appState.new RewardRecord();

                    // 一行ずつの情報を保存
                    JSONObject dateData1 = detailArr.getJSONObject(ii);

                    // Key point の値を保存
                    point = getJsonString(dateData1, "point");

                    // Key detail の値を保存
                    detail = getJsonString(dateData1, "detail");

                    // Key url の値を保存
                    rewardUrl = getJsonString(dateData1, "url");

                    // リストに追加
                    record.point = point;
                    record.detail = detail;
                    record.url = rewardUrl;

                    AppConfig.appState.rewardRecords.add(record);
                }

                // リスナーに成功を通知
                rewardScoreListener.onSuccess();
            } else {
                rewardScoreListener.onFailure(errorMessage);
            }

        }catch(JSONException e){
            e.printStackTrace();
            rewardScoreListener.onFailure(errorMessage);
        }
        return errorMessage;
    }

    /**
     *
     * アプリへの A/C コード送信時
     */
    public void fetchRewardHistory(String page, RewardHistoryListener listener) {
        // Stores the listener, then fetches the requested history page on a new thread.
        rewardHistoryListener = listener;
        startRewardHistory(page);
    }

    public interface RewardHistoryListener {
        void onSuccess();
        void onFailure(String errorMessage);
    }

    /**
     * Rebuilds airHistoryRecords and saves cusScore, pages and listCount. parseUserValidation
     * writes cusScore too, so the last of the two replies decides it.
     */
    private String parseRewardHistory(String jsonString) {

        // 文字列として取得
        String errorCode = "";
        String errorMessage = "";

        String cusScore, pages, listCount;
        List<String> list = new ArrayList<String>();

        int ii;

        try {
            // インスタンス作成
            JSONObject json = new JSONObject(jsonString);

            // Key status を参照
            getJsonString(json, "status");

            // Key code, messageのvalueを取得
            errorCode = getJsonString(json, "code");
            errorMessage = getJsonString(json, "message");

            // Key codeのvalueを確認
            if (errorCode.equals("SUCCESS")) {
                // dataDataにKey: data
                // ValueはJSONObjectのデータ
                String sDataData = getJsonString(json, "data");
                JSONObject dataDataJson = new JSONObject(sDataData);

                // Key cus_score, pages, list_count の値を取得
                cusScore = getJsonString(dataDataJson, "cus_score");
                pages = getJsonString(dataDataJson, "pages");
                listCount = getJsonString(dataDataJson, "list_count");

                // 配列として取得
                JSONArray detailArr = dataDataJson.getJSONArray("list");

                // As in the other history parses, a missing "list" array fails before this clear,
                // so the previous records survive.
                AppConfig.appState.airHistoryRecords.clear();

                // 配列の各要素をレコードとして保存
                for (ii = 0; ii < detailArr.length(); ++ii) {

                    // 1件分のレコードを作成
                    AppState appState = AppConfig.appState;
                    AppState.AirHistoryRecord record = appState.new AirHistoryRecord();

                    // 一行ずつの情報を保存
                    JSONObject dateData1 = detailArr.getJSONObject(ii);

                    // Key air_serialの値を保存
                    record.serial = getJsonString(dateData1, "air_serial");

                    // Key latitudeの値を保存
                    record.latitude = getJsonString(dateData1, "latitude");

                    // Key longitudeの値を保存
                    record.longitude = getJsonString(dateData1, "longitude");

                    // Key datetime の値を保存
                    record.datetime = getJsonString(dateData1, "datetime");

                    // Key model_name の値を保存
                    record.modelName = getJsonString(dateData1, "model_name");

                    // Key air_score の値を保存
                    record.airScore = getJsonString(dateData1, "air_score");

                    // リストに追加
                    AppConfig.appState.airHistoryRecords.add(record);
                }
                // Recordの情報を保存
                AppConfig.appState.cusScore = cusScore;
                // Written only after the loop finishes, so a malformed element leaves the previous
                // score and paging values unchanged.
                AppConfig.appState.pages = pages;
                AppConfig.appState.listCount = listCount;

                // リスナーに成功を通知
                rewardHistoryListener.onSuccess();
            } else {
                rewardHistoryListener.onFailure(errorMessage);
            }

        }catch(JSONException e){
            e.printStackTrace();
            rewardHistoryListener.onFailure(errorMessage);
        }
        return errorMessage;
    }
}
