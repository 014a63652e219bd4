/*
 * Client for a technician job backend. Each public method stores its listener in a field, then
 * calls a private request method that posts the technician token from AppConfig.appState.token
 * through HttpsUtility and parses the JSON reply. A reply counts as successful only when its
 * "code" is "SUCCESS". Anything else goes to onError, in most methods with the server's "message",
 * or with the exception text when the JSON cannot be read. The list calls turn each job into an
 * AppState.ScheduleItem and replace the shared acceptedJobs or unacceptedJobs list, while the
 * detail call hands its single item to the listener.
 */
package app.landenor.landenor_denki_club;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.landenor.libs.AppState;
import app.landenor.libs.HttpsUtility;

public class TechJobService {
    /**
     * Each listener field is set by its public entry point just before the request runs, and is
     * read when the reply is handled. A second call of the same kind replaces it, so a reply still
     * pending from the first call reports to the newer listener.
     */
    private OnlineStatusListener onlineStatusListener;
    private DeviceTokenListener deviceTokenListener;
    private JobDetailListener jobDetailListener;
    private AcceptJobListener acceptJobListener;
    private CompleteListener completeListener;
    private JobListListener jobListListener;
    private AcceptedJobsListener acceptedJobsListener;
    private String serviceTag = "Services";

    /**
     * Each interface pairs one success callback with onError(String). The string is the server's
     * "message", the JSON parse error text, or, for the online status call, the fixed text "Failed
     * !!".
     */
    public interface AcceptJobListener {
        void onSuccess();
        void onError(String message);
    }

    public interface JobDetailListener {
        /**
         * Receives the newly built item, which is not added to either shared job list.
         */
        void onSuccess(AppState.ScheduleItem scheduleItem);
        void onError(String message);
    }

    public interface JobListListener {
        void onSuccess();
        void onError(String message);
    }

    public interface AcceptedJobsListener {
        void onSuccess();
        void onError(String message);
    }

    public interface OnlineStatusListener {
        void onSuccess();
        void onError(String message);
    }

    public interface DeviceTokenListener {
        void onSuccess();
        void onError(String message);
    }

    public interface CompleteListener {
        void onComplete();
        void onError(String message);
    }

    /**
     * Replaces the shared AppConfig.appState.acceptedJobs with the jobs in the reply's "data"
     * array. It calls acceptedJobsListener.onSuccess only when "code" is "SUCCESS". Otherwise it
     * passes the server's "message" to onError. If the reply is not valid JSON, onError gets the
     * parse error's message. The return value is always "".
     */
    private String parseAcceptedJobs(String jsonResponse) {
        String status = "";
        String code = "";
        String message = "";
        String data = "";
        ArrayList<AppState.ScheduleItem> scheduleItems = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(jsonResponse);
            status = getJsonString(jsonObject, "status");
            code = getJsonString(jsonObject, "code");
            message = getJsonString(jsonObject, "message");

            // Only the exact, case-sensitive code "SUCCESS" leads to parsing the job data. A reply
            // without "code" yields "" here and takes the error branch.
            if (code.equals("SUCCESS")) {
                // getJsonString returns the "data" array as its JSON text, so it is parsed a
                // second time below. A missing "data" gives "", and new JSONArray then throws,
                // which ends in onError.
                data = getJsonString(jsonObject, "data"); //Jsonarray

                JSONArray jsonArray = new JSONArray(data);
                // The list is cleared before the loop. A JSONException partway through leaves it
                // holding only the jobs parsed so far, and onError fires.
                AppConfig.appState.acceptedJobs.clear();

                Log.i("FIRE_BASE", "jsonArray response = "+jsonArray);

                // Items are added in reply order. Every field is read through getJsonString, so a
                // missing key leaves that field as "" instead of failing the item.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                    Log.i("AcceptedJobs", "jsonArray = "+jsonArray.length());
                    Log.i("AcceptedJobs", "JsonObj id = "+getJsonString(jsonObj, "id"));

                    // ScheduleItem is an inner class of AppState, so each item has to be created
                    // through the shared appState instance.
                    AppState.ScheduleItem scheduleItem = AppConfig.appState.new ScheduleItem();
                    scheduleItem.id = getJsonString(jsonObj, "id");
                    Log.i("FIRE_BASE", "jsonObject scheduleId = "+scheduleItem.id);
                    scheduleItem.techId = getJsonString(jsonObj, "tech_id");
                    scheduleItem.customerId = getJsonString(jsonObj, "cus_id");
                    scheduleItem.appointmentDateTime = getJsonString(jsonObj, "appointment_datetime");
                    scheduleItem.telephone = getJsonString(jsonObj, "telephone");
                    scheduleItem.symptom = getJsonString(jsonObj, "symptom");
                    scheduleItem.latitude = getJsonString(jsonObj, "latitude");
                    scheduleItem.longitude = getJsonString(jsonObj, "longitude");
                    scheduleItem.radius = getJsonString(jsonObj, "radius");
                    scheduleItem.statusCode = getJsonString(jsonObj, "status_code");
                    scheduleItem.typeCode = getJsonString(jsonObj, "type_code");
                    scheduleItem.checkSheet = getJsonString(jsonObj, "check_sheet");
                    scheduleItem.rating = getJsonString(jsonObj, "rating");
                    scheduleItem.customerMessage = getJsonString(jsonObj, "customer_message");
                    scheduleItem.picIn = getJsonString(jsonObj, "pic_in");
                    scheduleItem.picOut = getJsonString(jsonObj, "pic_out");
                    scheduleItem.createDateTime = getJsonString(jsonObj, "create_datetime");
                    scheduleItem.updateDateTime = getJsonString(jsonObj, "update_datetime");
                    scheduleItem.customerEmail = getJsonString(jsonObj, "cus_email");
                    scheduleItem.customerName = getJsonString(jsonObj, "cus_name");
                    scheduleItem.customerLastName = getJsonString(jsonObj, "cus_lastname");
                    scheduleItem.facebookId = getJsonString(jsonObj, "fb_id");
                    scheduleItem.customerTelephone = getJsonString(jsonObj, "cus_telephone");
                    scheduleItem.customerLatitude = getJsonString(jsonObj, "cus_latitude");
                    scheduleItem.customerLongitude = getJsonString(jsonObj, "cus_longitude");
                    scheduleItem.customerDeviceToken = getJsonString(jsonObj, "cus_device_token");
                    scheduleItem.serials = getJsonString(jsonObj, "serials");
                    Log.i("DIALOG", "Serial Serial = "+scheduleItem.serials);
                    AppConfig.appState.acceptedJobs.add(scheduleItem);
                    Log.i("DIALOG", "List = "+AppConfig.appState.acceptedJobs.size());
                }
                // Called only after the loop has finished, so the listener sees the complete new
                // list. An empty array leaves an empty list and still reports success.
                acceptedJobsListener.onSuccess();
            } else  {
                // The server's message is passed on as is and is "" when the reply has no
                // "message" key. The shared list keeps its previous contents.
                acceptedJobsListener.onError(message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            acceptedJobsListener.onError(e.getMessage());
        }
        return "";
    }

    /**
     * Same rules as parseAcceptedJobs, but it fills AppConfig.appState.unacceptedJobs and reports
     * to jobListListener.
     */
    private String parseUnacceptedJobs(String jsonResponse) {
        String status = "";
        String code = "";
        String message = "";
        String data = "";
        ArrayList<AppState.ScheduleItem> scheduleItems = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(jsonResponse);
            status = getJsonString(jsonObject, "status");
            code = getJsonString(jsonObject, "code");
            message = getJsonString(jsonObject, "message");

            if (code.equals("SUCCESS")) {
                data = getJsonString(jsonObject, "data"); //Jsonarray

                JSONArray jsonArray = new JSONArray(data);
                // Cleared only once the array text has parsed, so a failing code or unreadable
                // "data" leaves the previous unaccepted list as it was.
                AppConfig.appState.unacceptedJobs.clear();

                Log.i("FIRE_BASE", "jsonArray response = "+jsonArray);

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                    Log.i("AcceptedJobs", "jsonArray = "+jsonArray.length());
                    Log.i("AcceptedJobs", "JsonObj id = "+getJsonString(jsonObj, "id"));

                    AppState.ScheduleItem scheduleItem = AppConfig.appState.new ScheduleItem();
                    scheduleItem.id = getJsonString(jsonObj, "id");
                    Log.i("FIRE_BASE", "jsonObject scheduleId = "+scheduleItem.id);
                    scheduleItem.techId = getJsonString(jsonObj, "tech_id");
                    scheduleItem.customerId = getJsonString(jsonObj, "cus_id");
                    scheduleItem.appointmentDateTime = getJsonString(jsonObj, "appointment_datetime");
                    scheduleItem.telephone = getJsonString(jsonObj, "telephone");
                    scheduleItem.symptom = getJsonString(jsonObj, "symptom");
                    scheduleItem.latitude = getJsonString(jsonObj, "latitude");
                    scheduleItem.longitude = getJsonString(jsonObj, "longitude");
                    scheduleItem.radius = getJsonString(jsonObj, "radius");
                    scheduleItem.statusCode = getJsonString(jsonObj, "status_code");
                    scheduleItem.typeCode = getJsonString(jsonObj, "type_code");
                    scheduleItem.checkSheet = getJsonString(jsonObj, "check_sheet");
                    scheduleItem.rating = getJsonString(jsonObj, "rating");
                    scheduleItem.customerMessage = getJsonString(jsonObj, "customer_message");
                    scheduleItem.picIn = getJsonString(jsonObj, "pic_in");
                    scheduleItem.picOut = getJsonString(jsonObj, "pic_out");
                    scheduleItem.createDateTime = getJsonString(jsonObj, "create_datetime");
                    scheduleItem.updateDateTime = getJsonString(jsonObj, "update_datetime");
                    scheduleItem.customerEmail = getJsonString(jsonObj, "cus_email");
                    scheduleItem.customerName = getJsonString(jsonObj, "cus_name");
                    scheduleItem.customerLastName = getJsonString(jsonObj, "cus_lastname");
                    scheduleItem.facebookId = getJsonString(jsonObj, "fb_id");
                    scheduleItem.customerTelephone = getJsonString(jsonObj, "cus_telephone");
                    scheduleItem.customerLatitude = getJsonString(jsonObj, "cus_latitude");
                    scheduleItem.customerLongitude = getJsonString(jsonObj, "cus_longitude");
                    scheduleItem.customerDeviceToken = getJsonString(jsonObj, "cus_device_token");
                    scheduleItem.serials = getJsonString(jsonObj, "serials");
                    Log.i("DIALOG", "Serial Serial = "+scheduleItem.serials);
                    AppConfig.appState.unacceptedJobs.add(scheduleItem);
                    Log.i("DIALOG", "List = "+AppConfig.appState.unacceptedJobs.size());
                }
                jobListListener.onSuccess();
            } else  {
                jobListListener.onError(message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            jobListListener.onError(e.getMessage());
        }
        return "";
    }

    /**
     * Builds one ScheduleItem from the reply's "data" object, using the same field mapping as the
     * list parsers, and hands it to jobDetailListener. Failing codes and bad JSON go to onError
     * instead. It returns the server's "message", which stays "" when the reply itself is not
     * valid JSON.
     */
    private String parseJobDetail(String jsonResponse) {
        String status = "";
        String code = "";
        String message = "";
        Log.i("FIRE_BASE", "jsonObject1 response = "+jsonResponse);

        try {
            JSONObject jsonObject = new JSONObject(jsonResponse);
            status = getJsonString(jsonObject, "status");
            code = getJsonString(jsonObject, "code");
            message = getJsonString(jsonObject, "message");

            if (code.equals("SUCCESS")) {
                String data = getJsonString(jsonObject, "data"); //Will be a Jsonobject

                // "data" arrives as JSON text through getJsonString and is parsed again here. An
                // absent "data" becomes "", fails to parse and reaches onError.
                JSONObject jsonObj = new JSONObject(data);

                Log.i("FIRE_BASE", "jsonObject response = "+jsonObj);

                AppState.ScheduleItem scheduleItem = AppConfig.appState.new ScheduleItem();
                scheduleItem.id = getJsonString(jsonObj, "id");
                Log.i("FIRE_BASE", "jsonObject scheduleId = "+scheduleItem.id);
                scheduleItem.techId = getJsonString(jsonObj, "tech_id");
                scheduleItem.customerId = getJsonString(jsonObj, "cus_id");
                scheduleItem.appointmentDateTime = getJsonString(jsonObj, "appointment_datetime");
                scheduleItem.telephone = getJsonString(jsonObj, "telephone");
                scheduleItem.symptom = getJsonString(jsonObj, "symptom");
                scheduleItem.latitude = getJsonString(jsonObj, "latitude");
                scheduleItem.longitude = getJsonString(jsonObj, "longitude");
                scheduleItem.radius = getJsonString(jsonObj, "radius");
                scheduleItem.statusCode = getJsonString(jsonObj, "status_code");
                scheduleItem.typeCode = getJsonString(jsonObj, "type_code");
                scheduleItem.checkSheet = getJsonString(jsonObj, "check_sheet");
                scheduleItem.rating = getJsonString(jsonObj, "rating");
                scheduleItem.customerMessage = getJsonString(jsonObj, "customer_message");
                scheduleItem.picIn = getJsonString(jsonObj, "pic_in");
                scheduleItem.picOut = getJsonString(jsonObj, "pic_out");
                scheduleItem.createDateTime = getJsonString(jsonObj, "create_datetime");
                scheduleItem.updateDateTime = getJsonString(jsonObj, "update_datetime");
                scheduleItem.customerEmail = getJsonString(jsonObj, "cus_email");
                scheduleItem.customerName = getJsonString(jsonObj, "cus_name");
                scheduleItem.customerLastName = getJsonString(jsonObj, "cus_lastname");
                scheduleItem.facebookId = getJsonString(jsonObj, "fb_id");
                scheduleItem.customerTelephone = getJsonString(jsonObj, "cus_telephone");
                scheduleItem.customerLatitude = getJsonString(jsonObj, "cus_latitude");
                scheduleItem.customerLongitude = getJsonString(jsonObj, "cus_longitude");
                scheduleItem.customerDeviceToken = getJsonString(jsonObj, "cus_device_token");
                scheduleItem.serials = getJsonString(jsonObj, "serials");

                Log.i("FIRE_BASE", "jsonObject tech_id = "+scheduleItem.techId);
                Log.i("FIRE_BASE", "jsonObject appointment_datetime = "+scheduleItem.appointmentDateTime);
                Log.i("FIRE_BASE", "jsonObject telephone = "+scheduleItem.telephone);

                jobDetailListener.onSuccess(scheduleItem);
            } else {
                jobDetailListener.onError(message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            jobDetailListener.onError(e.getMessage());
        }
        return message;
    }

    /**
     * Reads a key as text without throwing. A missing key is logged and gives "", and a nested
     * object or array comes back as its JSON text through org.json's coercion. Every success check
     * relies on this: a reply without "code" compares "" with "SUCCESS" and takes the error path.
     */
    private String getJsonString(JSONObject jsonObject, String tag) {
        String string = "";
        try {
            string = jsonObject.getString(tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return string;
    }

    /**
     * Posts the technician token from the shared state and the status number as decimal text, so
     * onlineStatus 1 is sent as "1". Any outcome other than code "SUCCESS", including unreadable
     * JSON, reports the fixed text "Failed !!" instead of the server's message.
     */
    private String sendOnlineStatus(String token, int onlineStatus) {
        String url = AppConfig.onlineStatusUrl;
        Map<String, String> params = new HashMap<>();
        params.put("tech_token", AppConfig.appState.token);
        params.put("online_status", String.valueOf(onlineStatus));
        String response = HttpsUtility.postForm(url, params);
        Log.i("OnlineStatus", "response = "+response);
        try {
            JSONObject jsonObject = new JSONObject(response);
            String code = getJsonString(jsonObject, "code");
            if (code.equals("SUCCESS")) {
                onlineStatusListener.onSuccess();
            } else {
                onlineStatusListener.onError("Failed !!");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            onlineStatusListener.onError("Failed !!");
        }
        return response;
    }

    /**
     * Posts the given device token together with the stored technician token and reports to
     * deviceTokenListener. The raw reply is returned, but sendDeviceTokenAsync ignores it.
     */
    private String sendDeviceToken(String token) {
        String url = AppConfig.deviceTokenUrl;
        Map<String, String> params = new HashMap<>();
        params.put("tech_token", AppConfig.appState.token);
        params.put("device_token", token);

        String response = HttpsUtility.postForm(url, params);
        try {
            JSONObject jsonObject = new JSONObject(response);
            String status = getJsonString(jsonObject, "status");
            String code = getJsonString(jsonObject, "code");
            String message = getJsonString(jsonObject, "message");

            if (code.equals("SUCCESS")) {
                deviceTokenListener.onSuccess();
            } else {
                deviceTokenListener.onError(message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            deviceTokenListener.onError(e.getMessage());
        }

        return response;
    }

    /**
     * Checks "code" once here, and again inside parseJobDetail, which re-parses the whole reply. A
     * failing code fires only this method's onError and parseJobDetail is skipped, so the listener
     * gets exactly one callback per request.
     */
    private String fetchJobDetail(String jobId) {
        String url = AppConfig.jobDetailUrl;
        Map<String, String> params = new HashMap<>();
        params.put("tech_token", AppConfig.appState.token);
        params.put("job_id", jobId);

        String response = HttpsUtility.postForm(url, params);

        try {
            JSONObject jsonObject = new JSONObject(response);
            String status = getJsonString(jsonObject, "status");
            String code = getJsonString(jsonObject, "code");
            String message = getJsonString(jsonObject, "message");

            if (code.equals("SUCCESS")) {
                parseJobDetail(response);
            } else {
                jobDetailListener.onError(message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            jobDetailListener.onError(e.getMessage());
        }

        return response;
    }

    /**
     * Sends the check sheet text and two files as one multipart request, picIn under "pic_in" and
     * picOut under "pic_out". Only the id is taken from scheduleItem. The outcome goes to
     * completeListener.onComplete, or to onError with the server's message or the parse error
     * text.
     */
    private void sendCompleteJob(AppState.ScheduleItem scheduleItem, String checkSheet, File picIn, File picOut) {
        String url = AppConfig.completeJobUrl;
        Map<String, String> params = new HashMap<>();
        Map<String, File> files = new HashMap<>();
        params.put("tech_token", AppConfig.appState.token);
        params.put("job_id", scheduleItem.id);
        params.put("check_sheet", checkSheet);
        files.put("pic_in", picIn);
        files.put("pic_out", picOut);

        String response = HttpsUtility.postMultipart(url, params, files);

        Log.i("DIALOG", "CompleteJob = "+response);

        try {
            JSONObject jsonObject = new JSONObject(response);
            String status = getJsonString(jsonObject, "status");
            String code = getJsonString(jsonObject, "code");
            String message = getJsonString(jsonObject, "message");

            if (code.equals("SUCCESS")) {
                completeListener.onComplete();
            } else {
                completeListener.onError(message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            completeListener.onError(e.getMessage());
        }
    }

    /**
     * Sends the job id with the customer's device token held by the item. The parsers fill that
     * token from "cus_device_token", or leave "" when the key was absent.
     */
    private String sendAcceptJob(AppState.ScheduleItem scheduleItem) {
        String url = AppConfig.acceptJobUrl;
        Map<String, String> params = new HashMap<>();
        params.put("tech_token", AppConfig.appState.token);
        params.put("cus_device_token", scheduleItem.customerDeviceToken);
        params.put("job_id", scheduleItem.id);

        String response = HttpsUtility.postForm(url, params);

        Log.i("DIALOG", "Accept = "+response);

        try {
            JSONObject jsonObject = new JSONObject(response);
            String status = getJsonString(jsonObject, "status");
            String code = getJsonString(jsonObject, "code");
            String message = getJsonString(jsonObject, "message");

            if (code.equals("SUCCESS")) {
                acceptJobListener.onSuccess();
            } else {
                acceptJobListener.onError(message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            acceptJobListener.onError(e.getMessage());
        }

        return response;
    }

    /**
     * Posts only the technician token. All reporting is left to parseAcceptedJobs, which reads the
     * reply again and calls acceptedJobsListener.
     */
    private String fetchAcceptedJobs() {
        String url = AppConfig.acceptedJobsUrl;
        Map<String, String> params = new HashMap<>();
        params.put("tech_token", AppConfig.appState.token);

        String response = HttpsUtility.postForm(url, params);

        Log.i("DIALOG", "Accepted = "+response);

        try {
            JSONObject jsonObject = new JSONObject(response);
            String code = getJsonString(jsonObject, "code");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        parseAcceptedJobs(response);

        return response;
    }

    /**
     * Same flow as fetchAcceptedJobs, but the reply fills the unaccepted list and is reported to
     * jobListListener.
     */
    private String fetchUnacceptedJobs() {
        String url = AppConfig.unacceptedJobsUrl;
        Map<String, String> params = new HashMap<>();
        params.put("tech_token", AppConfig.appState.token);

        String response = HttpsUtility.postForm(url, params);

        Log.i("DIALOG", "UN_Accepted = "+response);

        try {
            JSONObject jsonObject = new JSONObject(response);
            String code = getJsonString(jsonObject, "code");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        parseUnacceptedJobs(response);

        return response;
    }

    /**
     * Starts a new thread for the request, so this method returns at once and deviceTokenListener
     * is later called on that background thread, not the main thread.
     */
    private void sendDeviceTokenAsync(final String token) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                sendDeviceToken(token);
            }
        };
        thread.start();
    }

    /**
     * Started on a new thread like the device token call, so onlineStatusListener is also called
     * from that background thread.
     */
    private void sendOnlineStatusAsync(final String token, final int status) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                sendOnlineStatus(token, status);
            }
        };
        thread.start();
    }

    private void acceptJobAsync(AppState.ScheduleItem scheduleItem) {
        // Copied into a final local so that the anonymous Thread subclass can capture it.
        final AppState.ScheduleItem techJob = scheduleItem;
        Log.i("DIALOG", "JOB ID"+techJob.id);
        Thread thread = new Thread() {
            @Override
            public void run() {
                sendAcceptJob(techJob);
            }
        };
        thread.run();
    }

    private void fetchAcceptedJobsAsync() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                fetchAcceptedJobs();
            }
        };
        thread.run();
    }

    private void fetchUnacceptedJobsAsync() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                fetchUnacceptedJobs();
            }
        };
        thread.run();
    }

    /**
     * Runs on a new thread, so jobDetailListener receives its item on that thread and must hand
     * any view updates back to the main thread.
     */
    private void fetchJobDetailAsync(final String jobId) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                fetchJobDetail(jobId);
            }
        };
        thread.start();
    }

    private void completeJobAsync(final AppState.ScheduleItem scheduleItem, final String checkSheet, final File picIn, final File picOut) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                sendCompleteJob(scheduleItem, checkSheet, picIn, picOut);
            }
        };
        thread.run();
    }

    /**
     * Stores the listener before the worker thread starts, because that thread reads the field
     * when the reply arrives.
     */
    public void registerDevice(String token, DeviceTokenListener deviceTokenListener) {
        this.deviceTokenListener = deviceTokenListener;
        sendDeviceTokenAsync(token);
    }

    /**
     * On success AppConfig.appState.acceptedJobs holds the new jobs, so read the shared list from
     * the listener's onSuccess.
     */
    public void loadAcceptedJobs(AcceptedJobsListener acceptedJobsListener) {
        this.acceptedJobsListener = acceptedJobsListener;
        fetchAcceptedJobsAsync();
    }

    /**
     * On success AppConfig.appState.unacceptedJobs holds the new jobs, and jobListListener is the
     * listener that is told.
     */
    public void loadUnacceptedJobs(JobListListener jobListListener) {
        this.jobListListener = jobListListener;
        fetchUnacceptedJobsAsync();
    }

    /**
     * jobId is posted as "job_id". The listener gets the parsed item or one error message.
     */
    public void loadJobDetail(String jobId, JobDetailListener jobDetailListener) {
        this.jobDetailListener = jobDetailListener;
        fetchJobDetailAsync(jobId);
    }

    /**
     * Stores the listener, then sends the completion. See sendCompleteJob for the form fields and
     * files.
     */
    public void completeJob(AppState.ScheduleItem scheduleItem, String checkSheet, File picIn, File picOut, CompleteListener completeListener) {
        this.completeListener = completeListener;
        completeJobAsync(scheduleItem, checkSheet, picIn, picOut);
    }

    /**
     * Accepting uses the item's id and customer device token. The list of accepted jobs is not
     * reloaded here.
     */
    public void acceptJob(AppState.ScheduleItem scheduleItem, AcceptJobListener acceptJobListener) {
        this.acceptJobListener = acceptJobListener;
        acceptJobAsync(scheduleItem);
    }

    /**
     * The token argument is passed along, while the request itself posts AppConfig.appState.token.
     * Errors reach the listener only as "Failed !!".
     */
    public void updateOnlineStatus(String token, int onlineStatus, OnlineStatusListener onlineStatusListener) {
        this.onlineStatusListener = onlineStatusListener;
        sendOnlineStatusAsync(token, onlineStatus);
    }
}
