package app.landenor.landenor_denki_club;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import app.landenor.AirSystem.AirStatusFrame;
import app.landenor.libs.AirConditionerController;
import app.landenor.libs.AppState;
import app.landenor.libs.UserSession;

/**
 * Shared settings and state of the app: the session of the REST API, the state of the form API,
 * the server addresses and the stored login.
 * Every server address is derived from baseUrl; setServer changes all of them at once.
 */
public class AppConfig {

    private static final String PREFS_NAME = "app_config";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_CHECK_IN = "check_in_";

    // Session of the REST API (login token, profile, cached lists)
    public static UserSession session = new UserSession();
    // State of the form API (customer login, rewards, schedule)
    public static AppState appState = new AppState();
    // Last status frame received from the air unit
    public static AirStatusFrame statusFrame = new AirStatusFrame();

    // Font in assets
    public static String fontPath = "sukhumvitsettext.ttf";

    // Server (must end with "/")
    public static String baseUrl;

    // REST API
    public static String baseEndpoint;
    public static String checkInEndpoint;
    public static String statusEndpoint;
    public static String jsonEndpoint;
    public static String emailEndpoint;
    public static String registerEndpoint;
    public static String deviceEndpoint;
    public static String loginEndpoint;
    public static String facebookEndpoint;
    public static String productUrl;
    public static String newsArticleUrl;
    public static String invoiceListUrl;
    public static String invoiceInfoUrl;
    public static String pendingJobsUrl;
    public static String jobDetailUrl;
    public static String jobHistoryUrl;
    public static String scheduledJobsUrl;
    public static String technicianUrl;
    public static String taskUrl;
    public static String currentJobsUrl;
    public static String summaryDetailUrl;
    public static String newsListUrl;
    public static String summaryTreeUrl;
    public static String summaryUrl;
    public static String voidUrl;
    public static String resultUrl;
    public static String confirmUrl;
    public static String statusUrl;
    public static String submitUrl;
    public static String postBodyUrl;
    public static String installPictureUrl;
    public static String assessmentPictureUrl;
    public static String pictureBaseUrl;
    public static String defaultPictureUrl;
    public static String imageUrl;
    public static String serialUrl;
    public static String warrantyUrl;

    // Form API
    public static String uploadUrl;
    public static String profileUrl;
    public static String validationUrl;
    public static String appVersionUrl;
    public static String dealRewardUrl;
    public static String dealerTargetUrl;
    public static String errorCodeUrl;
    public static String rewardScoreUrl;
    public static String rewardHistoryUrl;
    public static String acRewardUrl;
    public static String loginUrl;
    public static String signUpUrl;
    public static String serverUrl;
    public static String warrantyLocationPath;
    public static String warrantyPath;
    public static String onlineStatusUrl;
    public static String deviceTokenUrl;
    public static String completeJobUrl;
    public static String acceptJobUrl;
    public static String acceptedJobsUrl;
    public static String unacceptedJobsUrl;
    public static String airCommandUrl;

    // Air unit reached over its socket (UartUtility); the port is the one UnitAirServer serves
    public static String airUnitHost = "127.0.0.1";
    public static int airUnitPort = 5689;

    static {
        setServer("http://127.0.0.1:8089/");
    }

    /**
     * Sets the server and recomputes every address from it.
     */
    public static void setServer(String url) {
        baseUrl = url;

        baseEndpoint = baseUrl + "api/technician/profile";
        checkInEndpoint = baseUrl + "api/technician/check_in";
        statusEndpoint = baseUrl + "api/app/status";
        jsonEndpoint = baseUrl + "api/technician/password";
        emailEndpoint = baseUrl + "api/technician/forgot_password";
        registerEndpoint = baseUrl + "api/technician/register";
        deviceEndpoint = baseUrl + "api/technician/check_device";
        loginEndpoint = baseUrl + "api/technician/login";
        facebookEndpoint = baseUrl + "api/technician/login_facebook";
        productUrl = baseUrl + "api/product/error_code";
        newsArticleUrl = baseUrl + "api/product/error_code/";
        invoiceListUrl = baseUrl + "api/technician/invoice_list";
        invoiceInfoUrl = baseUrl + "api/technician/invoice/";
        pendingJobsUrl = baseUrl + "api/technician/job_pending";
        jobDetailUrl = baseUrl + "api/technician/job_detail/";
        jobHistoryUrl = baseUrl + "api/technician/job_history";
        scheduledJobsUrl = baseUrl + "api/technician/job_recommend";
        technicianUrl = baseUrl + "api/technician/job_summary";
        taskUrl = baseUrl + "api/technician/task_list";
        currentJobsUrl = baseUrl + "api/technician/job_current";
        summaryDetailUrl = baseUrl + "api/technician/summary_detail/";
        newsListUrl = baseUrl + "api/technician/job_status/";
        summaryTreeUrl = baseUrl + "api/technician/summary_tree/";
        summaryUrl = baseUrl + "api/technician/summary/";
        voidUrl = baseUrl + "api/technician/notification/";
        resultUrl = baseUrl + "api/technician/job_result/";
        confirmUrl = baseUrl + "api/technician/notification_read_all/";
        statusUrl = baseUrl + "api/technician/notification_read/";
        submitUrl = baseUrl + "api/technician/job_submit/";
        postBodyUrl = baseUrl + "api/technician/summary_post/";
        installPictureUrl = baseUrl + "api/upload/install/";
        assessmentPictureUrl = baseUrl + "api/upload/assessment/";
        pictureBaseUrl = baseUrl + "api/upload/";
        defaultPictureUrl = baseUrl + "api/upload/default/";
        imageUrl = baseUrl + "img/club/upload/";
        serialUrl = baseUrl + "api/product/serial_check";
        warrantyUrl = baseUrl + "api/product/warranty";

        uploadUrl = baseUrl + "club/upload_picture.php";
        profileUrl = baseUrl + "club/profile.php";
        validationUrl = baseUrl + "club/validation.php";
        appVersionUrl = baseUrl + "club/app_version.php";
        dealRewardUrl = baseUrl + "club/deal_reward_history.php";
        dealerTargetUrl = baseUrl + "club/dealer_target.php";
        errorCodeUrl = baseUrl + "club/error_code.php";
        rewardScoreUrl = baseUrl + "club/reward_score.php";
        rewardHistoryUrl = baseUrl + "club/reward_history.php";
        acRewardUrl = baseUrl + "club/ac_reward.php";
        loginUrl = baseUrl + "club/login.php";
        signUpUrl = baseUrl + "club/sign_up.php";
        serverUrl = baseUrl + "club/";
        warrantyLocationPath = "warranty_location.php";
        warrantyPath = "warranty.php";
        onlineStatusUrl = baseUrl + "tech/online_status.php";
        deviceTokenUrl = baseUrl + "tech/device_token.php";
        completeJobUrl = baseUrl + "tech/complete_job.php";
        acceptJobUrl = baseUrl + "tech/accept_job.php";
        acceptedJobsUrl = baseUrl + "tech/accepted_jobs.php";
        unacceptedJobsUrl = baseUrl + "tech/unaccepted_jobs.php";
        airCommandUrl = baseUrl + "air/command.php";
    }

    /**
     * Called by the first screens. A session without a token takes the stored one, or "" when
     * none is stored (every request sends the token as its Authorization header, even a login).
     */
    public static void initialize(Context context) {
        if (session.token == null) {
            session.token = getStoredToken(context) == null ? "" : getStoredToken(context);
        }
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores the login token. null removes it.
     */
    public static void saveToken(Context context, String token) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        if (token == null) {
            editor.remove(KEY_TOKEN);
        } else {
            editor.putString(KEY_TOKEN, token);
        }
        editor.apply();
    }

    /**
     * The stored login token, or null when nobody is logged in.
     */
    public static String getStoredToken(Context context) {
        return getPrefs(context).getString(KEY_TOKEN, null);
    }

    /**
     * Ends the login: the given token (null when signing out) replaces the stored one and the
     * session's.
     */
    public static void clearLogin(Context context, String token) {
        saveToken(context, token);
        session.token = token;
    }

    /**
     * Day ("yyyyMMdd") of the last check-in of a job, "" when there is none.
     */
    public static String getLastCheckInDay(Activity activity, String jobId) {
        return getPrefs(activity).getString(KEY_CHECK_IN + jobId, "");
    }

    public static void saveCheckInDay(Activity activity, String jobId, String day) {
        getPrefs(activity).edit().putString(KEY_CHECK_IN + jobId, day).apply();
    }

    /**
     * Publishes the frames the controller last received (from the unit's socket or the cloud) and
     * keeps the unit's status frame.
     */
    public static void updateAir(AirConditionerController controller) {
        controller.syncFromDevice();
        statusFrame.copyFrom(controller.statusFrame);
    }
}
