/*
 * Holds the app's shared state as public mutable fields that callers read and write directly, with
 * no methods and no checks. Strings start as "" or "0" and lists start empty, so readers see a
 * starting value instead of null. Bitmaps and booleans start at Java's defaults of null and false.
 */
package app.landenor.libs;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * State of the form API: the customer's login and profile, rewards, error codes and the
 * technician's schedule. Its record types are inner classes, created through the state
 * (AppConfig.appState.new AirRecord()). Empty values are "" and "0", as after a logout.
 */
public class AppState {

    // Login and profile
    public String email = "";
    public String password = "";
    public String fbId = "";
    public String fbToken = "";
    public String name = "";
    public String firstName = "";
    public String lastName = "";
    public String tel = "";
    public String idCard = "";
    /**
     * Scores, flags and counts are held as text, so "0" is the starting value and callers must
     * parse them before doing any arithmetic.
     */
    public String cusValid = "0";
    public String cusScore = "0";
    public String token = "";
    public String dealerFlag = "0";
    public String dealScore = "0";
    public String deviceToken = "";
    public String firstConfirmFlag = "";
    public String latitude = "";
    public String longitude = "";
    public String address1 = "";
    public String address2 = "";
    public String licensePlate = "";
    public String picture0 = "";
    public String picture1 = "";
    public String picture2 = "";
    public String picture3 = "";
    public String picture4 = "";
    public String picture5 = "";
    /**
     * Two separate flags, both false at first, so neither can be assumed to be the negation of the
     * other.
     */
    public boolean isLoggedIn;
    public boolean isLoggedOut;

    // Pictures shown by the profile rows, kept once downloaded
    public Bitmap profilePicture;
    public Bitmap detailBitmap;
    public Bitmap addImageBitmap;
    public Bitmap locationBitmap;
    public Bitmap addressBitmap;

    // A/C code reward
    public String acCode = "";
    public String acMessage = "";

    // Reward histories and points
    public String pages = "0";
    public String listCount = "0";
    /**
     * Four separate quarter values, each starting at "0".
     */
    public String quarterPoint1 = "0";
    public String quarterPoint2 = "0";
    public String quarterPoint3 = "0";
    public String quarterPoint4 = "0";
    public String travelMessage = "";
    public String travelPoint = "0";
    public String travelUrl = "";
    /**
     * Created with the state, so these lists start empty rather than null unless a caller assigns
     * a new list.
     */
    public ArrayList<AirHistoryRecord> airHistoryRecords = new ArrayList<>();
    public ArrayList<AirRecord> dealAirRecords = new ArrayList<>();
    public ArrayList<AirRecord> dealerAirRecords = new ArrayList<>();
    public ArrayList<RewardRecord> rewardRecords = new ArrayList<>();

    // Error codes
    public String getCode = "";
    public String airFill = "";
    public ArrayList<ErrorItem> errorItems = new ArrayList<>();

    // Technician's jobs
    public ArrayList<ScheduleItem> acceptedJobs = new ArrayList<>();
    public ArrayList<ScheduleItem> unacceptedJobs = new ArrayList<>();

    /**
     * Inner records are non-static, so each one needs an AppState instance to be created. Their
     * fields start null, unlike the outer fields' "" defaults.
     */
    public class AirRecord {
        public String serial;
        public String latitude;
        public String longitude;
        public String datetime;
        public String modelName;
        public String airScore;
        public String name;
        public String invoice;
    }

    public class AirHistoryRecord {
        public String serial;
        public String latitude;
        public String longitude;
        public String datetime;
        public String modelName;
        public String airScore;
    }

    public class RewardRecord {
        public String point;
        public String detail;
        public String url;
    }

    public class ErrorItem {
        public String codeId;
        public String unit;
        public String title;
        public String detail;
        public String url;
    }

    /**
     * Every value, including coordinates, radius, rating and timestamps, is a String, so callers
     * must parse any number or date they need.
     */
    public class ScheduleItem {
        public String id;
        public String techId;
        public String customerId;
        public String appointmentDateTime;
        public String telephone;
        public String symptom;
        public String latitude;
        public String longitude;
        public String radius;
        public String statusCode;
        public String typeCode;
        public String checkSheet;
        public String rating;
        public String customerMessage;
        public String picIn;
        public String picOut;
        public String createDateTime;
        public String updateDateTime;
        public String customerEmail;
        public String customerName;
        public String customerLastName;
        public String facebookId;
        public String customerTelephone;
        public String customerLatitude;
        public String customerLongitude;
        public String customerDeviceToken;
        public String serials;
    }

    /**
     * Like the other records, every field is a String that starts null until a caller sets it.
     */
    public class AppStateResult {
        public String unit;
        public String indoorSerial;
        public String outdoorSerial;
        public String type;
        public String modelName;
        public String modelNo;
        public String image;
        public String defaultWarranty;
        public String eWarranty;
        public String activeDate;
        public String partsWarranty;
        public String compWarranty;
        public String latitude;
        public String longitude;
        public String iot;
    }
}
