/*
 * Holds one API session's state in public fields: the tokens, the profile JSON and picture, the
 * lists the screens cache, and untyped per-tab objects. The only logic is getValue, which reads
 * the profile JSON and never throws when it is absent. The inner record classes are not static, so
 * each one can only be created through a UserSession instance and keeps a reference to that
 * session for as long as it lives.
 */
package app.landenor.libs;

import android.graphics.Bitmap;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Session of the REST API: login token, the technician's profile and the lists the screens
 * cache. Its record types are inner classes, created through the session
 * (AppConfig.session.new JobInfo()).
 */
public class UserSession {

    /**
     * Every field starts as null, and the class itself never assigns any of them, so each reader
     * must be ready for null.
     */
    public String token;
    public String accessToken;
    public String firebaseToken;

    // Profile from ApiClient.requestData
    public JSONObject userInfo;
    public Bitmap profileBitmap;

    public ArrayList<NotiItem> notiItems;
    public ArrayList<JobInfo> recommendJobs;
    public ArrayList<JobInfo> upcomingJobs;
    public ArrayList<JobInfo> historyJobs;
    public ArrayList<JobGroup> jobItems;
    public ArrayList<JobItem> summaryItems;
    public ArrayList<ReviewItem> reviewItems;
    public ArrayList<JobSummary> jobSummaries;
    public ArrayList<JobSection> jobSections;
    public ArrayList<JobSummaryRecord> jobSummaryRecords;
    public ArrayList<JobDetailRecord> jobDetails;
    /**
     * Hashtable rejects null keys and null values with a NullPointerException, unlike the
     * ArrayList fields above.
     */
    public Hashtable<String, CustomerRecord> customers;
    public WarrantyResponse warranty;

    // Per-tab data, only reset by the main tab
    public Object homeTabData;
    /**
     * These are typed as Object, so each reader must cast to whatever type its tab stored. A
     * mismatch shows up only at run time, as a ClassCastException.
     */
    public Object notiTabData;
    public Object warrantyTabData;
    public Object errorCodeTabData;
    public Object moreTabData;
    public Object cachedResult;
    public Object extraCache;
    public Object detailCache;

    /**
     * A profile value as text, "" when there is no profile or no such key.
     */
    public String getValue(String key) {
        // Without this guard, the optString call below would throw a NullPointerException before
        // any profile has been stored.
        if (userInfo == null) {
            return "";
        }
        // A missing key gives the "" fallback, and a non-string value comes back as text: for a
        // profile of {"age":30}, getValue("age") returns "30".
        return userInfo.optString(key, "");
    }

    /**
     * The latitude, longitude and radius fields are kept as text, so any map or distance code has
     * to parse them first.
     */
    public class JobInfo {
        public String jobId;
        public String appointmentDate;
        public String appointmentTime;
        public String statusCode;
        public String jobTypeEn;
        public String jobTypeTh;
        public String jobTypeCode;
        public String jobStatusEn;
        public String jobStatusTh;
        public String name;
        public String lastName;
        public String radius;
        public String latitude;
        public String longitude;
        public String snippet;
    }

    public class JobStatus {
        public String nameEn;
        public String nameTh;
        public String updateDatetimeEn;
        public String updateDatetimeTh;
    }

    public class JobSummaryRecord {
        public String techId;
        public String statusCode;
        public String nameEn;
        public String nameTh;
        public String total;
    }

    /**
     * The quantities, costs and fees are all strings, so totals need parsing. A blank or
     * non-numeric value fails at that parse, not here.
     */
    public class JobDetailRecord {
        public String jobNo;
        public String techId;
        public String statusCode;
        public String nameEn;
        public String nameTh;
        public String appointmentDatetime;
        public String qtySt3;
        public String qtySt4;
        public String qtySt5;
        public String qtySt8;
        public String qtySt9;
        public String servCost;
        public String totalFee;
        public String waitFee;
    }

    public class CustomerRecord {
        public String jobNo;
        public String invNo;
        public String total;
        public String paymentDate;
        public String paymentStatusCode;
        public String paymentChannel;
        public String paymentTitle;
        public String slip;
        public String slipThumbnail;
    }

    /**
     * Forms a three-level tree: JobSummary holds JobGroup entries, and each JobGroup holds JobRow
     * entries. The lists start as null, not empty.
     */
    public class JobSummary {
        public String headerTh;
        public String headerEn;
        public List<JobGroup> groups;
    }

    public class JobGroup {
        public String titleTh;
        public String titleEn;
        public List<JobRow> rows;
    }

    /**
     * order is the only numeric field here. value, like every other field, is text whatever
     * inputType says.
     */
    public class JobRow {
        public String titleTh;
        public String titleEn;
        public String sn;
        public String value;
        public String inputType;
        public String unit;
        public int order;
        public String staffChecked;
        public String staffComment;
    }

    /**
     * Same header shape as JobSummary, but it holds JobItem entries rather than JobGroup entries.
     */
    public class JobGroup2 {
        public String headerTh;
        public String headerEn;
        public List<JobItem> items;
    }

    public class JobItem {
        public String titleTh;
        public String titleEn;
        public String value;
        public String inputType;
        public String unit;
    }

    /**
     * Groups ReviewItem entries under a bilingual header. The reviewItems field above holds the
     * same type as a flat list.
     */
    public class JobSection {
        public String headerTh;
        public String headerEn;
        public List<ReviewItem> items;
    }

    public class ReviewItem {
        public String titleId;
        public String titleTh;
        public String titleEn;
        public String value;
        public String type;
    }

    public class JobRecord {
        public String jobId;
        public String customerId;
        public String techId;
        public String name;
        public String lastName;
        public String statusCode;
        public String jobTypeEn;
        public String jobTypeTh;
        public String jobTypeCode;
        public String jobStatusEn;
        public String jobStatusTh;
        public String appointmentDate;
        public String appointmentDateEn;
        public String appointmentDateTh;
        public String appointmentTime;
        public String serial;
        public String symptom;
        public String address;
        public String subDistrict;
        public String district;
        public String province;
        public String postalCode;
        public String latitude;
        public String longitude;
        public String telephone;
        public String profilePicture;
        public String radius;
        public String problemImg;
        public String serviceCost;
        public String serviceUnit;
        public String comment;
        public String installList;
        public String paymentStatus;
        public String installTotal;
        public String currency;
        public String review;
    }

    /**
     * Each product starts as null and stays null unless it is assigned. Read the indoor and
     * outdoor products separately, checking each for null.
     */
    public class WarrantyResponse {
        public ProductInfo indoorProduct;
        public ProductInfo outdoorProduct;
    }

    /**
     * The warranty day counts in WarrantyItem and the production and activation dates here are
     * strings, so they need parsing before any date arithmetic.
     */
    public class ProductInfo {
        public String serial;
        public String unit;
        public String type;
        public String productionDay;
        public String productModel;
        public String productName;
        public String activeStatus;
        public String activeDate;
        public List<WarrantyItem> warranties;
    }

    public class WarrantyItem {
        public String warrantyId;
        public String warrantyTitle;
        public String warrantyDays;
        public String eWarrantyDays;
        public String defaultWarranty;
        public String eWarranty;
        public String allWarrantyDays;
        public String warrantyCategory;
    }
}
