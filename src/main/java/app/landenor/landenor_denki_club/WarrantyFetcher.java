/*
 * Looks up warranty details for a serial by posting a form to the server on a new thread and
 * turning the JSON reply into an AppState.AppStateResult. requestWarranty stores a
 * WarrantyCallback and runs fetchWarrantyByLocation, which also sends the last known latitude and
 * longitude. requestWarrantyWithListener stores a WarrantyListener and runs fetchWarrantyBySerial.
 * Results are delivered on the worker thread, not the UI thread. Callback and listener are
 * instance fields, so each path reports to whichever was stored most recently on this object.
 */
package app.landenor.landenor_denki_club;

import android.annotation.SuppressLint;
import android.location.Location;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import app.landenor.libs.AppState;
import app.landenor.libs.HttpsUtility;

public class WarrantyFetcher {

    /**
     * Used by the serial lookup. onError receives either the server's message or the exception
     * text.
     */
    public interface WarrantyListener {
        void onError(String message);

        void onWarrantyLoaded(AppState.AppStateResult item);
    }

    /**
     * Used by the location lookup. Failure is reported without any message.
     */
    public interface WarrantyCallback {
        void onWarrantyLoaded(AppState.AppStateResult item);

        void onWarrantyFailed();
    }

    String logTag = "Warranty";
    public final int codeOne = 1;
    public final int codeTwo = 2;
    public final int codeThree = 3;

    private WarrantyListener listener;
    private WarrantyCallback callback;

    public WarrantyFetcher() {

    }

    /**
     * Returns the value under inKey as a string, or "" when getString throws (for example, when
     * the key is absent). It logs a warning instead of propagating, so callers see "" for missing
     * fields.
     */
    private String getJsonString(JSONObject inObj, String inKey) {
        String tempString = "";
        try {
            tempString = new String(inObj.getString(inKey));
        } catch (Exception e) {
            Log.w(logTag, e.getMessage());
        }
        return tempString;
    }

    @SuppressLint("LongLogTag")
    private void fetchWarrantyByLocation(String serial) {
        String getUrl = AppConfig.serverUrl + AppConfig.warrantyLocationPath;
        AppState.AppStateResult item = AppConfig.appState.new AppStateResult();
        // These defaults are sent when no last location is available.
        String latString = "0.0";
        String lontString = "0.0";
        Location location = AccessLoginFirstState.fetchLastLocation();
        if (location != null) {

            latString = location.getLatitude() + "";
            Log.i(logTag, "Latitude = " + location.getLatitude());
            lontString = location.getLongitude() + "";
            Log.i(logTag, "Longitude = " + location.getLongitude());
        } else {
            Log.i(logTag, "Location = " +location);
        }

        Map<String, String> tempData = new HashMap<>();

        tempData.put("cus_id", AppConfig.appState.fbId);
        tempData.put("cus_token", AppConfig.appState.token);
        tempData.put("serial", serial);
        tempData.put("latitude", latString);
        tempData.put("longitude", lontString);

        // This is a blocking network call. It only runs on the thread started by
        // startLocationTask.
        String strResponse = HttpsUtility.postForm(getUrl, tempData);
        Log.i(logTag, "response=" + strResponse);
        try {
            JSONObject objRoot = new JSONObject(strResponse);

            String status = getJsonString(objRoot, "status");
            String code = getJsonString(objRoot, "code");
            getJsonString(objRoot, "message");
            // A reply whose code is not SUCCESS and whose status is not "400" produces no
            // callback.
            if (code.equals("SUCCESS")) {
                // data node is JSON Object
                String data = getJsonString(objRoot, "data");
                JSONObject objData = new JSONObject(data);
                // entry keyed by the part of the serial after position 14
                String acData = getJsonString(objData, serial.substring(14));
                JSONObject cusAC = new JSONObject(acData);
                item.unit = getJsonString(cusAC, "unit");
                item.indoorSerial = new String(serial.substring(14));
                item.outdoorSerial = new String(serial.substring(0, 13));
                item.type = getJsonString(cusAC, "type");
                item.modelName = getJsonString(cusAC, "model_name");
                item.modelNo = getJsonString(cusAC, "model_no");
                item.image = getJsonString(cusAC, "image");
                item.defaultWarranty = getJsonString(cusAC, "default_warranty");
                item.eWarranty = getJsonString(cusAC, "e_warranty");
                item.activeDate = getJsonString(cusAC, "active_date");
                item.partsWarranty = getJsonString(cusAC, "parts_warranty");
                item.compWarranty = getJsonString(cusAC, "comp_warranty");
                item.latitude = getJsonString(cusAC, "latitude");
                item.longitude = getJsonString(cusAC, "longitude");
                item.iot = getJsonString(cusAC, "iot");
                callback.onWarrantyLoaded(item);
            } else if (status.equals("400")) {
                callback.onWarrantyFailed();
            }
        } catch (final Exception e) {
            Log.w(logTag, e.getMessage());
            callback.onWarrantyFailed();
        }
    }

    /**
     * Each request gets its own new thread, which nothing cancels or joins.
     */
    private void startLocationTask(String inSerial) {

        LocationWarrantyTask thread = new LocationWarrantyTask(inSerial);
        new Thread(thread).start();
    }


    /**
     * Carries the serial into the worker thread, which calls the enclosing fetcher's location
     * lookup.
     */
    private class LocationWarrantyTask implements Runnable {
        String serial;
        public LocationWarrantyTask(String inSerial) {
            serial = inSerial;
        }

        @Override
        public void run() {
            fetchWarrantyByLocation(serial);
        }
    }

    private void startSerialTask(String inSerial) {

        SerialWarrantyTask thread = new SerialWarrantyTask(inSerial);
        new Thread(thread).start();
    }


    /**
     * Same as LocationWarrantyTask, but runs the serial-only lookup.
     */
    private class SerialWarrantyTask implements Runnable {
        String serial;
        public SerialWarrantyTask(String inSerial) {
            serial = inSerial;
        }

        @Override
        public void run() {
            fetchWarrantyBySerial(serial);
        }
    }


    @SuppressLint("LongLogTag")
    private void fetchWarrantyBySerial(String serial) {
        String getUrl = AppConfig.serverUrl + AppConfig.warrantyPath;
        AppState.AppStateResult item = AppConfig.appState.new AppStateResult();

        Map<String, String> tempData = new HashMap<>();

        tempData.put("cus_id", AppConfig.appState.fbId);
        tempData.put("cus_token", AppConfig.appState.token);
        tempData.put("serial", serial);

        Log.i(logTag, "cus_id = " + AppConfig.appState.fbId);
        Log.i(logTag, "serial=" + serial);

        String strResponse = HttpsUtility.postForm(getUrl, tempData);
        Log.i(logTag, "response=" + strResponse);
        try {
            JSONObject objRoot = new JSONObject(strResponse);

            String status = getJsonString(objRoot, "status");
            String code = getJsonString(objRoot, "code");
            String message = getJsonString(objRoot, "message");


            if (code.equals("SUCCESS")) {
                // data node is JSON Object
                String data = getJsonString(objRoot, "data");
                JSONObject objData = new JSONObject(data);
                // Here the full serial is the key of the entry whose fields fill the result.
                String acData = getJsonString(objData, serial);
                JSONObject cusAC = new JSONObject(acData);

                // Scans every entry under data and uses its unit field to decide whether the key
                // becomes the indoor or the outdoor serial. For example, keys X (unit "indoor")
                // and Y (unit "outdoor") yield indoorSerial X and outdoorSerial Y, whichever one
                // was requested. With several entries of one unit, the last one iterated wins.
                Iterator<String> what = objData.keys();
                while (what.hasNext()) {
                    String key = what.next();
                    Log.w(logTag, "data key = " + key);
                    String myData1 = getJsonString(objData, key);
                    JSONObject myObj1 = new JSONObject(myData1);
                    String outUnit = getJsonString(myObj1, "unit");
                    if (outUnit.equals("indoor")){
                        item.indoorSerial = new String(key);
                    } else if (outUnit.equals("outdoor")) {
                        item.outdoorSerial = new String(key);
                    }
                }

                item.unit = getJsonString(cusAC, "unit");

                item.type = getJsonString(cusAC, "type");
                item.modelName = getJsonString(cusAC, "model_name");
                item.modelNo = getJsonString(cusAC, "model_no");
                item.image = getJsonString(cusAC, "image");
                item.defaultWarranty = getJsonString(cusAC, "default_warranty");
                item.eWarranty = getJsonString(cusAC, "e_warranty");
                item.activeDate = getJsonString(cusAC, "active_date");
                item.partsWarranty = getJsonString(cusAC, "parts_warranty");
                item.compWarranty = getJsonString(cusAC, "comp_warranty");
                item.latitude = getJsonString(cusAC, "latitude");
                item.longitude = getJsonString(cusAC, "longitude");
                item.iot = getJsonString(cusAC, "iot");
                listener.onWarrantyLoaded(item);
            } else if (status.equals("400")) {
                listener.onError(message);
            }
        } catch (final Exception e) {
            Log.w("JSONException" ,e.getMessage());
            listener.onError(e.getMessage());
        }
    }

    /**
     * The callback is stored before the thread starts, so the worker finds it when the reply
     * arrives.
     */
    public void requestWarranty(String serial, WarrantyCallback callback) {
        this.callback = callback;
        startLocationTask(serial);
    }

    /**
     * The listener is stored before the thread starts, so fetchWarrantyBySerial can report through
     * it.
     */
    public void requestWarrantyWithListener(String serial, WarrantyListener listener) {
        this.listener = listener;
        startSerialTask(serial);
    }
}
