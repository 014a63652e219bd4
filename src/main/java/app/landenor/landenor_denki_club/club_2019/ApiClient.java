/*
 * Runs authenticated HTTP requests for jobs, invoices, job summaries, error codes, warranty
 * lookups and picture uploads, and returns parsed results through one callback interface per
 * request kind. Each public load method stores its callback in the matching handler field and
 * starts a new thread. That thread calls a fetch or request method, which builds a URL from
 * AppConfig, sends it with AppConfig.session.token through HttpClient, and answers in onBody,
 * onError, onEmpty or onSuccess. A parse helper unwraps the server's status/code/message/data
 * envelope, and the fetch method turns the data into UserSession records or other model objects
 * before calling the stored handler. This class never moves a callback onto another thread itself.
 */
package app.landenor.landenor_denki_club.club_2019;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no connection or session of its own. Every request reads the URL bases from AppConfig and
 * the token from AppConfig.session at the moment the request is built, so a token changed in
 * between takes effect on the next call.
 */
public class ApiClient {
    /**
     * The tag used by every Log call in this class, for both raw reply dumps and parsed results.
     */
    private String logTag = "API_Jobs";

    // ========== Callback interfaces ==========
    public interface VoidCallback {
        /**
         * Reports the DELETE sent by requestVoidAction. onSuccess fires only when the reply's code
         * is exactly "200". onFailure receives the server message, the parser's exception text, or
         * null when HttpClient reports an error or an empty reply.
         */
        void onSuccess();
        void onFailure(String error);
    }
    /**
     * Reports the PUT sent by requestResultAction. It uses the same rule as VoidCallback: success
     * only on code "200", otherwise the message, exception text or null.
     */
    public interface ResultCallback2 {
        void onSuccess();
        void onFailure(String error);
    }
    /**
     * Reports the PUT sent by requestConfirmAction, with the same success and failure rule as the
     * other no-data action callbacks.
     */
    public interface ConfirmCallback {
        void onSuccess();
        void onFailure(String error);
    }
    /**
     * Reports the PUT sent by requestStatusAction. Success needs code "200"; anything else reaches
     * onFailure.
     */
    public interface StatusCallback {
        void onSuccess();
        void onFailure(String error);
    }
    /**
     * Reports the PUT sent by requestSubmitAction, again with success only when the reply code is
     * "200".
     */
    public interface SubmitCallback {
        void onSuccess();
        void onFailure(String error);
    }
    /**
     * Reports the POST sent by postBody. Unlike most callbacks here, a transport error reaches
     * onFailure with the Throwable's text rather than null.
     */
    public interface PostResultCallback {
        void onSuccess();
        void onFailure(String error);
    }
    /**
     * Reports the POST sent by postData to summaryUrl. Transport errors carry the Throwable's
     * text, and an empty reply carries null.
     */
    public interface PostDataCallback {
        void onSuccess();
        void onFailure(String error);
    }
    /**
     * Reports the multipart upload sent by uploadPicture. Transport errors and empty replies both
     * give onFailure(null).
     */
    public interface UploadCallback {
        void onSuccess();
        void onFailure(String error);
    }
    public interface SerialCheckCallback {
        /**
         * On success the three strings are the reply's code, every data object's JSON text joined
         * without separators, and the reply message, in that order (see parseSerialResult).
         */
        void onSuccess(String status, String suggest, String frame);
        /**
         * Receives the server message when the reply code is "400", or null on a transport error
         * or empty reply.
         */
        void onFailure(String error);
    }
    public interface WarrantyCallback {
        /**
         * Receives a WarrantyResponse holding at most one indoor and one outdoor product, each
         * with its parsed warranty list.
         */
        void onSuccess(app.landenor.libs.UserSession.WarrantyResponse data);
        void onFailure(String error);
    }
    public interface ProductCallback {
        /**
         * Receives ErrorCodeGroups whose indoor, outdoor and system lists are filled from the
         * sections headed "Indoor Unit", "Outdoor Unit" and "System".
         */
        void onSuccess(app.landenor.libs.model.ErrorCodeGroups data);
        void onFailure(String error);
    }
    public interface NewsArticleCallback {
        /**
         * Receives one ErrorCodeInfo holding the article's title, detail and video fields.
         */
        void onSuccess(app.landenor.libs.ErrorCodeInfo data);
        void onFailure(String error);
    }
    public interface NewsListCallback {
        /**
         * The only success path that hands back JobStatus entries, read from the name and
         * update-datetime keys.
         */
        void onSuccess(List<app.landenor.libs.UserSession.JobStatus> data);
        /**
         * The only failure with two strings: the reply code (or "400" for a body that isn't JSON,
         * or null on error or empty reply), then the server message, exception text or null.
         */
        void onFailure(String code, String message);
    }
    public interface SummaryTreeCallback {
        /**
         * Receives JobGroup2 headers, each holding the JobItem entries parsed from its body.
         */
        void onSuccess(List<app.landenor.libs.UserSession.JobGroup2> data);
        void onFailure(String error);
    }
    public interface SummaryListCallback {
        /**
         * Receives JobSection headers, each holding ReviewItem entries.
         */
        void onSuccess(List<app.landenor.libs.UserSession.JobSection> data);
        void onFailure(String error);
    }
    public interface SummaryDetailCallback {
        /**
         * Receives a three-level tree: JobSummary headers, their JobGroup groups, and each group's
         * JobRow rows.
         */
        void onSuccess(List<app.landenor.libs.UserSession.JobSummary> data);
        void onFailure(String error);
    }
    public interface CurrentJobsCallback {
        /**
         * Receives JobInfo entries from the current-jobs endpoint with every job whose status code
         * is "1" removed.
         */
        void onSuccess(List<app.landenor.libs.UserSession.JobInfo> data);
        void onFailure(String error);
    }
    public interface TechnicianListCallback {
        /**
         * Receives one JobSummaryRecord per element of the technician reply.
         */
        void onSuccess(List<app.landenor.libs.UserSession.JobSummaryRecord> data);
        void onFailure(String error);
    }
    public interface TaskListCallback {
        /**
         * Receives one JobDetailRecord per element of the task reply, with quantities and fees
         * kept as text.
         */
        void onSuccess(List<app.landenor.libs.UserSession.JobDetailRecord> data);
        void onFailure(String error);
    }
    public interface ScheduledJobsCallback {
        /**
         * Receives JobInfo entries from the scheduled-jobs endpoint, unfiltered and in server
         * order.
         */
        void onSuccess(List<app.landenor.libs.UserSession.JobInfo> data);
        void onFailure(String error);
    }
    public interface JobHistoryCallback {
        /**
         * Receives NotiItem entries built from the job-history reply.
         */
        void onSuccess(List<app.landenor.libs.NotiItem> data);
        void onFailure(String error);
    }
    public interface JobDetailCallback {
        /**
         * Receives a single JobRecord. If the reply's data array holds several elements, the
         * fields come from the last one.
         */
        void onSuccess(app.landenor.libs.UserSession.JobRecord data);
        void onFailure(String error);
    }
    public interface PendingJobsCallback {
        /**
         * Receives JobInfo entries from the pending-jobs endpoint, unfiltered and in server order.
         */
        void onSuccess(List<app.landenor.libs.UserSession.JobInfo> data);
        void onFailure(String error);
    }
    public interface InvoiceListCallback {
        /**
         * Receives invoices keyed by their jobNo. A repeated jobNo keeps only the later record.
         */
        void onSuccess(Hashtable<String, app.landenor.libs.UserSession.CustomerRecord> eacRecord);
        void onFailure(String error);
    }
    public interface InvoiceInfoCallback {
        /**
         * Receives the one CustomerRecord read from the invoice-info reply, including the slip
         * fields the list endpoint does not fill.
         */
        void onSuccess(app.landenor.libs.UserSession.CustomerRecord eacRecord);
        void onFailure(String error);
    }

    // ========== Callback fields ==========
    private VoidCallback voidHandler;
    /**
     * Each handler field holds the callback of the most recent call of its kind. The reply
     * handlers read the field when the reply arrives, not when the request started, so if a second
     * call of the same kind starts before the first finishes, both replies go to the second
     * callback.
     */
    private ResultCallback2 resultHandler;
    /**
     * Set by loadConfirmAction and read only by the ResponseCallback inside requestConfirmAction.
     */
    private ConfirmCallback confirmHandler;
    /**
     * Set by loadStatusAction and read only inside requestStatusAction.
     */
    private StatusCallback statusHandler;
    /**
     * Set by loadSubmitAction and read only inside requestSubmitAction.
     */
    private SubmitCallback submitHandler;
    /**
     * Set by loadPostBody and read by the handlers inside postBody.
     */
    private PostResultCallback postHandler;
    /**
     * Set by loadPostData and read by the handlers inside postData.
     */
    private PostDataCallback postDataHandler;
    /**
     * Set by loadUpload and read by the handlers inside uploadPicture.
     */
    private UploadCallback uploadHandler;
    /**
     * Set by loadSerialCheck and read by checkSerial's handlers, which are the only callers of the
     * three-argument onSuccess.
     */
    private SerialCheckCallback serialHandler;
    private WarrantyCallback warrantyHandler;
    private ProductCallback productHandler;
    private NewsArticleCallback articleHandler;
    /**
     * Set by loadNewsList and read by the handlers in fetchNewsList, which RequestTask runs.
     */
    private NewsListCallback newsHandler;
    private SummaryTreeCallback summaryTreeHandler;
    private SummaryListCallback summaryListHandler;
    private SummaryDetailCallback summaryDetailHandler;
    private CurrentJobsCallback currentJobsHandler;
    private TechnicianListCallback technicianHandler;
    private TaskListCallback taskHandler;
    private ScheduledJobsCallback scheduledJobsHandler;
    private JobHistoryCallback jobHistoryHandler;
    /**
     * Set by loadJobDetail; fetchJobDetail's handlers hand it either one record or a failure.
     */
    private JobDetailCallback jobDetailHandler;
    private PendingJobsCallback pendingJobsHandler;
    /**
     * Set by loadInvoiceList; fetchInvoiceList's handlers hand it the Hashtable built from the
     * reply.
     */
    private InvoiceListCallback invoiceListHandler;
    private InvoiceInfoCallback invoiceInfoHandler;

    // ========== Public load methods ==========

    public void loadProducts(ProductCallback callback) {
        // The handler is stored before the thread starts, so it is already in place when
        // fetchProducts' reply handlers read it.
        productHandler = callback;
        startProducts();
    }

    public void loadNewsArticle(String articleId, NewsArticleCallback callback) {
        // articleId is not checked here and ends up appended to newsArticleUrl as-is; a null id
        // becomes the text "null" in the URL.
        articleHandler = callback;
        startNewsArticle(articleId);
    }

    public void loadInvoiceList(InvoiceListCallback callback) {
        // Takes no argument. The request goes to AppConfig.invoiceListUrl, and the result arrives
        // as a jobNo-keyed table.
        invoiceListHandler = callback;
        startInvoiceList();
    }

    public void loadInvoiceInfo(String invoiceId, InvoiceInfoCallback callback) {
        // invoiceId is appended directly to invoiceInfoUrl on the worker thread.
        invoiceInfoHandler = callback;
        startInvoiceInfo(invoiceId);
    }

    public void loadPendingJobs(PendingJobsCallback callback) {
        // Stores the handler, then starts fetchPendingJobs on a new thread. The method returns
        // before any reply.
        pendingJobsHandler = callback;
        startPendingJobs();
    }

    public void loadJobDetail(String systemId, JobDetailCallback callback) {
        // systemId becomes the tail of jobDetailUrl; no other parameter is sent.
        jobDetailHandler = callback;
        startJobDetail(systemId);
    }

    public void loadJobHistory(JobHistoryCallback callback) {
        // Stores the handler, then queries jobHistoryUrl on a new thread.
        jobHistoryHandler = callback;
        startJobHistory();
    }

    public void loadScheduledJobs(ScheduledJobsCallback callback) {
        // Stores the handler, then queries scheduledJobsUrl on a new thread.
        scheduledJobsHandler = callback;
        startScheduledJobs();
    }

    public void loadTasks(TaskListCallback callback) {
        // Stores the handler, then queries taskUrl on a new thread.
        taskHandler = callback;
        startTasks();
    }

    public void loadTechnicians(TechnicianListCallback callback) {
        // Stores the handler, then queries technicianUrl on a new thread.
        technicianHandler = callback;
        startTechnicians();
    }

    public void loadCurrentJobs(CurrentJobsCallback callback) {
        // Stores the handler, then queries currentJobsUrl on a new thread. Jobs with status "1"
        // are filtered out later.
        currentJobsHandler = callback;
        startCurrentJobs();
    }

    public void loadSummaryDetail(String jobId, SummaryDetailCallback callback) {
        // jobId is appended to summaryDetailUrl, and the reply is built into the three-level
        // JobSummary tree.
        summaryDetailHandler = callback;
        startSummaryDetail(jobId);
    }

    public void loadNewsList(String query, NewsListCallback callback) {
        // query is passed through RequestTask to fetchNewsList, which appends it to newsListUrl as
        // the page part.
        newsHandler = callback;
        startNewsList(query);
    }

    public void loadSummaryTree(String jobId, SummaryTreeCallback callback) {
        // jobId is appended to summaryTreeUrl.
        summaryTreeHandler = callback;
        startSummaryTree(jobId);
    }

    public void loadSummaryList(String jobId, SummaryListCallback callback) {
        // jobId is appended to summaryUrl. postData sends its POST to the same base.
        summaryListHandler = callback;
        startSummaryList(jobId);
    }

    // ========== Internal concurrent helpers ==========

    private void startProducts() {
        // Each call creates a fresh, unpooled thread, so the caller returns at once and the HTTP
        // work never runs on the calling thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchProducts();
            }
        }).start();
    }

    private void startNewsArticle(final String articleId) {
        // articleId is captured as a final local so the anonymous Runnable can read it on the new
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchNewsArticle(articleId);
            }
        }).start();
    }

    private void startInvoiceList() {
        // Starts a new thread for every invoice-list call. Nothing stops two of them running at
        // once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchInvoiceList();
            }
        }).start();
    }

    private void startInvoiceInfo(final String invoiceId) {
        // invoiceId is captured for the worker thread, as in the other id-taking starters.
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchInvoiceInfo(invoiceId);
            }
        }).start();
    }

    private void startPendingJobs() {
        // Runs fetchPendingJobs off the calling thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchPendingJobs();
            }
        }).start();
    }

    private void startJobDetail(final String systemId) {
        // systemId is captured and handed to fetchJobDetail on the new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchJobDetail(systemId);
            }
        }).start();
    }

    private void startJobHistory() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchJobHistory();
            }
        }).start();
    }

    private void startScheduledJobs() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchScheduledJobs();
            }
        }).start();
    }

    private void startTasks() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchTasks();
            }
        }).start();
    }

    private void startTechnicians() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchTechnicians();
            }
        }).start();
    }

    private void startCurrentJobs() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchCurrentJobs();
            }
        }).start();
    }

    private void startSummaryDetail(final String jobId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchSummaryDetail(jobId);
            }
        }).start();
    }

    private void startNewsList(final String query) {
        // Uses the named RequestTask instead of an anonymous Runnable. The effect is the same:
        // fetchNewsList(query) runs on a new thread.
        RequestTask task = new RequestTask(query);
        new Thread(task).start();
    }

    private void startSummaryTree(final String jobId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchSummaryTree(jobId);
            }
        }).start();
    }

    private void startSummaryList(final String jobId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchSummaryList(jobId);
            }
        }).start();
    }

    private void startVoidAction(final String params) {
        // Runs requestVoidAction on a new thread with the caller's params string unchanged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                requestVoidAction(params);
            }
        }).start();
    }

    private void startResultAction(final String params) {
        // Runs requestResultAction on a new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                requestResultAction(params);
            }
        }).start();
    }

    private void startConfirmAction(final String params) {
        // Runs requestConfirmAction on a new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                requestConfirmAction(params);
            }
        }).start();
    }

    private void startStatusAction(final String params) {
        // Runs requestStatusAction on a new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                requestStatusAction(params);
            }
        }).start();
    }

    private void startSubmitAction(final String params) {
        // Runs requestSubmitAction on a new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                requestSubmitAction(params);
            }
        }).start();
    }

    private void startPostBody(final com.google.gson.JsonArray body, final String params) {
        // The same JsonArray instance the caller passed is handed to the worker thread. This code
        // makes no copy of it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                postBody(body, params);
            }
        }).start();
    }

    private void startPostData(final com.google.gson.JsonArray body, final String params) {
        // Also passes the caller's JsonArray by reference, to postData on the new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                postData(body, params);
            }
        }).start();
    }

    private void startUpload(final String type, final File file, final String filter, final String section) {
        // All four upload arguments, including a possibly null file, are captured for
        // uploadPicture.
        new Thread(new Runnable() {
            @Override
            public void run() {
                uploadPicture(type, file, filter, section);
            }
        }).start();
    }

    private void startSerialCheck(final String serialNumber) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                checkSerial(serialNumber);
            }
        }).start();
    }

    private void startWarranty(final Map<String, String> data) {
        // The caller's map is passed by reference and sent later as form fields by fetchWarranty.
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchWarranty(data);
            }
        }).start();
    }

    // ========== Public action methods ==========

    public void loadVoidAction(String params, VoidCallback callback) {
        // Stores the handler, then starts a DELETE to voidUrl plus params.
        voidHandler = callback;
        startVoidAction(params);
    }

    public void loadResultAction(String params, ResultCallback2 callback) {
        // Stores the handler, then starts a PUT to resultUrl plus params.
        resultHandler = callback;
        startResultAction(params);
    }

    public void loadConfirmAction(String params, ConfirmCallback callback) {
        // Stores the handler, then starts a PUT to confirmUrl plus params.
        confirmHandler = callback;
        startConfirmAction(params);
    }

    public void loadStatusAction(String params, StatusCallback callback) {
        // Stores the handler, then starts a PUT to statusUrl plus params.
        statusHandler = callback;
        startStatusAction(params);
    }

    public void loadSubmitAction(String params, SubmitCallback callback) {
        // Stores the handler, then starts a PUT to submitUrl plus params.
        submitHandler = callback;
        startSubmitAction(params);
    }

    public void loadPostBody(com.google.gson.JsonArray body, String params, PostResultCallback callback) {
        // Stores the handler, then POSTs body to postBodyUrl plus params.
        postHandler = callback;
        startPostBody(body, params);
    }

    public void loadUpload(String type, File file, String filter, String section, UploadCallback callback) {
        // type chooses the upload URL and filter names the file entry. See uploadPicture for how
        // each type value maps to a URL.
        uploadHandler = callback;
        startUpload(type, file, filter, section);
    }

    public void loadPostData(com.google.gson.JsonArray body, String params, PostDataCallback callback) {
        // Stores the handler, then POSTs body to summaryUrl plus params.
        postDataHandler = callback;
        startPostData(body, params);
    }

    public void loadSerialCheck(String serialNumber, SerialCheckCallback callback) {
        // The serial number is sent as a single form field. The handler later gets code, data text
        // and message.
        serialHandler = callback;
        startSerialCheck(serialNumber);
    }

    public void loadWarranty(Map<String, String> data, WarrantyCallback callback) {
        // The map becomes the form fields of the warranty POST.
        warrantyHandler = callback;
        startWarranty(data);
    }

    // ========== Fetch methods ==========

    private void fetchProducts() {
        // productUrl takes no per-call argument. The request is a GET with the session token, and
        // the four handlers below are the only paths back to productHandler.
        String url = app.landenor.landenor_denki_club.AppConfig.productUrl;
        new app.landenor.libs.HttpClient().get(url, app.landenor.landenor_denki_club.AppConfig.session.token, new app.landenor.libs.HttpClient.ResponseCallback() {
            // Whatever the parser returns for a body delivered through onBody (the data text, the
            // message or exception text) is passed straight to onFailure. The body is never built
            // into groups on this path.
            @Override
            public void onBody(String responseBody) {
                String parsed = parseProductData(responseBody);
                if (parsed != null) {
                    productHandler.onFailure(parsed);
                }
            }

            // The Throwable is dropped, so the caller sees onFailure(null), which it cannot tell
            // apart from an empty reply.
            @Override
            public void onError(Throwable error) {
                productHandler.onFailure(null);
            }

            // An empty reply also ends in onFailure(null).
            @Override
            public void onEmpty() {
                productHandler.onFailure(null);
            }

            @Override
            public void onSuccess(String responseBody) {
                // UserSession's record types are inner classes, so every record here is created
                // through the shared AppConfig.session instance.
                app.landenor.libs.model.ErrorCodeGroups group = new app.landenor.libs.model.ErrorCodeGroups();
                // On code "200" the data field comes back as text and is parsed again here as an
                // array of sections.
                String parsed = parseProductData(responseBody);
                try {
                    JSONArray arr = new JSONArray(parsed);
                    // An empty data array skips the loop and still succeeds, with three empty
                    // lists in the group.
                    if (arr.length() > 0) {
                        for (int i = 0; i < arr.length(); ++i) {
                            JSONObject item = arr.getJSONObject(i);
                            List<app.landenor.libs.ErrorCodeInfo> items = new ArrayList<>();
                            String header = getString(item, "header");
                            String body = getString(item, "body");
                            // Each section's body is read as text and parsed again as an array of
                            // codes. A malformed body throws and fails the whole load, including
                            // sections already read.
                            JSONArray bodyArr = new JSONArray(body);
                            for (int j = 0; j < bodyArr.length(); ++j) {
                                JSONObject bItem = bodyArr.getJSONObject(j);
                                app.landenor.libs.ErrorCodeInfo errInfo = new app.landenor.libs.ErrorCodeInfo();
                                errInfo.codeId = getString(bItem, "code_id");
                                errInfo.titleEn = getString(bItem, "title_en");
                                errInfo.titleTh = getString(bItem, "title_th");
                                items.add(errInfo);
                            }
                            // Only these three exact, case-sensitive headers are kept. A section
                            // headed "Other" is fully parsed, then dropped. Example: sections
                            // "Indoor Unit" with 2 codes and "System" with 1 code give an indoor
                            // list of 2, an empty outdoor list and a system list of 1.
                            if (header != null && header.equals("Indoor Unit")) {
                                group.indoorCodes.addAll(items);
                            } else if (header != null && header.equals("Outdoor Unit")) {
                                group.outdoorCodes.addAll(items);
                            } else if (header != null && header.equals("System")) {
                                group.systemCodes.addAll(items);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Clearing parsed is the only signal the branch below uses to pick onFailure.
                    // The exception itself is only printed.
                    parsed = null;
                }
                // A refusal (the message in place of the data) or data that doesn't parse leaves
                // parsed null, so it goes to onFailure here and in every fetch below.
                if (parsed != null) {
                    productHandler.onSuccess(group);
                } else {
                    productHandler.onFailure(parsed);
                }
            }
        });
    }

    private void fetchNewsArticle(final String articleId) {
        // articleId is appended directly. The GET carries the session token like every request
        // here.
        String url = app.landenor.landenor_denki_club.AppConfig.newsArticleUrl + articleId;
        new app.landenor.libs.HttpClient().get(url, app.landenor.landenor_denki_club.AppConfig.session.token, new app.landenor.libs.HttpClient.ResponseCallback() {
            // A body delivered through onBody goes to onFailure with the parser's text, whatever
            // its code.
            @Override
            public void onBody(String responseBody) {
                // parseInvoiceListData unwraps the envelope the same way as the other data
                // parsers: data text on code "200", message otherwise.
                String parsed = parseInvoiceListData(responseBody);
                if (parsed != null) {
                    articleHandler.onFailure(parsed);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Transport errors reach the caller as onFailure(null).
                articleHandler.onFailure(null);
            }

            @Override
            public void onEmpty() {
                // An empty reply also reaches the caller as onFailure(null).
                articleHandler.onFailure(null);
            }

            @Override
            public void onSuccess(String responseBody) {
                app.landenor.libs.ErrorCodeInfo article = new app.landenor.libs.ErrorCodeInfo();
                String parsed = parseInvoiceListData(responseBody);
                try {
                    JSONArray arr = new JSONArray(parsed);
                    // Every element writes into the same ErrorCodeInfo, so with several elements
                    // the last one's fields win. An empty array still succeeds, with the article
                    // left as constructed.
                    if (arr.length() > 0) {
                        for (int i = 0; i < arr.length(); ++i) {
                            JSONObject item = arr.getJSONObject(i);
                            article.titleEn = getString(item, "title_en");
                            article.titleTh = getString(item, "title_th");
                            article.detailEn = getString(item, "detail_en");
                            article.detailTh = getString(item, "detail_th");
                            article.urlVideo = getString(item, "url_video");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    parsed = null;
                }
                if (parsed != null) {
                    articleHandler.onSuccess(article);
                } else {
                    articleHandler.onFailure(parsed);
                }
            }
        });
    }

    private void fetchInvoiceList() {
        String url = app.landenor.landenor_denki_club.AppConfig.invoiceListUrl;
        new app.landenor.libs.HttpClient().get(url, app.landenor.landenor_denki_club.AppConfig.session.token, new app.landenor.libs.HttpClient.ResponseCallback() {
            // Bodies delivered through onBody are reported as failures carrying the parser's
            // output.
            @Override
            public void onBody(String responseBody) {
                String parsed = parseFormResult(responseBody);
                if (parsed != null) {
                    invoiceListHandler.onFailure(parsed);
                }
            }

            @Override
            public void onError(Throwable error) {
                // A transport error is reported as onFailure(null).
                invoiceListHandler.onFailure(null);
            }

            @Override
            public void onEmpty() {
                // An empty reply is reported as onFailure(null).
                invoiceListHandler.onFailure(null);
            }

            @Override
            public void onSuccess(String responseBody) {
                // The whole raw reply is logged at error level on every successful response,
                // before parsing.
                Log.e(logTag, "privInvoiceList " + responseBody);
                Hashtable<String, app.landenor.libs.UserSession.CustomerRecord> table = new Hashtable<>();
                // parseFormResult returns the data text on code "200"; it is expected to be an
                // array of invoice objects.
                String parsed = parseFormResult(responseBody);
                try {
                    JSONArray arr = new JSONArray(parsed);
                    if (arr.length() > 0) {
                        for (int i = 0; i < arr.length(); ++i) {
                            JSONObject item = arr.getJSONObject(i);
                            app.landenor.libs.UserSession.CustomerRecord record = app.landenor.landenor_denki_club.AppConfig.session.new CustomerRecord();
                            record.jobNo = getString(item, "jobNo");
                            record.invNo = getString(item, "invNo");
                            record.total = getString(item, "total");
                            record.paymentDate = getString(item, "payment_date");
                            record.paymentStatusCode = getString(item, "payment_status_code");
                            record.paymentChannel = getString(item, "paymentChannel");
                            record.paymentTitle = getString(item, "paymentTitle");
                            // The table is keyed by jobNo, so rows with a repeated job number
                            // overwrite each other. Example: rows for jobs A, B, A give two
                            // entries, and A holds the third row.
                            table.put(record.jobNo, record);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    parsed = null;
                }
                if (parsed != null) {
                    invoiceListHandler.onSuccess(table);
                } else {
                    invoiceListHandler.onFailure(parsed);
                }
            }
        });
    }

    private void fetchInvoiceInfo(final String invoiceId) {
        String url = app.landenor.landenor_denki_club.AppConfig.invoiceInfoUrl + invoiceId;
        new app.landenor.libs.HttpClient().get(url, app.landenor.landenor_denki_club.AppConfig.session.token, new app.landenor.libs.HttpClient.ResponseCallback() {
            // An onBody reply is always turned into onFailure with the parsed text.
            @Override
            public void onBody(String responseBody) {
                String parsed = parseInvoiceData(responseBody);
                if (parsed != null) {
                    invoiceInfoHandler.onFailure(parsed);
                }
            }

            @Override
            public void onError(Throwable error) {
                // The error is dropped, and the caller gets onFailure(null).
                invoiceInfoHandler.onFailure(null);
            }

            @Override
            public void onEmpty() {
                // An empty reply gives onFailure(null).
                invoiceInfoHandler.onFailure(null);
            }

            @Override
            public void onSuccess(String responseBody) {
                // Logs the raw reply at error level before it is parsed.
                Log.e(logTag, "privInvoiceInfo " + responseBody);
                String parsed = parseInvoiceData(responseBody);
                // The record is created before parsing, so on success it holds whatever fields
                // were read.
                app.landenor.libs.UserSession.CustomerRecord record = app.landenor.landenor_denki_club.AppConfig.session.new CustomerRecord();
                try {
                    // This endpoint's data is a single object, not an array, so no loop is needed.
                    JSONObject obj = new JSONObject(parsed);
                    record.jobNo = getString(obj, "jobNo");
                    record.invNo = getString(obj, "invNo");
                    // slip and slip_thumbnail are read only here; fetchInvoiceList leaves those
                    // fields unset.
                    record.slip = getString(obj, "slip");
                    record.slipThumbnail = getString(obj, "slip_thumbnail");
                    record.total = getString(obj, "total");
                    record.paymentDate = getString(obj, "payment_date");
                    record.paymentStatusCode = getString(obj, "payment_status_code");
                    record.paymentChannel = getString(obj, "paymentChannel");
                    record.paymentTitle = getString(obj, "paymentTitle");
                } catch (JSONException e) {
                    e.printStackTrace();
                    parsed = null;
                }
                if (parsed != null) {
                    invoiceInfoHandler.onSuccess(record);
                } else {
                    invoiceInfoHandler.onFailure(parsed);
                }
            }
        });
    }

    private void fetchPendingJobs() {
        // The GET to pendingJobsUrl uses parseHistoryData for envelope unwrapping.
        String url = app.landenor.landenor_denki_club.AppConfig.pendingJobsUrl;
        new app.landenor.libs.HttpClient().get(url, app.landenor.landenor_denki_club.AppConfig.session.token, new app.landenor.libs.HttpClient.ResponseCallback() {
            // A body delivered through onBody becomes onFailure with the parsed text.
            @Override
            public void onBody(String responseBody) {
                String parsed = parseHistoryData(responseBody);
                if (parsed != null) {
                    pendingJobsHandler.onFailure(parsed);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Transport failures give onFailure(null).
                pendingJobsHandler.onFailure(null);
            }

            @Override
            public void onEmpty() {
                // An empty reply gives onFailure(null).
                pendingJobsHandler.onFailure(null);
            }

            @Override
            public void onSuccess(String responseBody) {
                // One JobInfo per element, in server order, with no filtering; fetchCurrentJobs
                // maps the same keys and then drops status "1".
                List<app.landenor.libs.UserSession.JobInfo> jobs = new ArrayList<>();
                String parsed = parseHistoryData(responseBody);
                try {
                    JSONArray arr = new JSONArray(parsed);
                    if (arr.length() > 0) {
                        for (int i = 0; i < arr.length(); ++i) {
                            JSONObject item = arr.getJSONObject(i);
                            app.landenor.libs.UserSession.JobInfo job = app.landenor.landenor_denki_club.AppConfig.session.new JobInfo();
                            job.jobId = getString(item, "job_id");
                            job.appointmentDate = getString(item, "appointment_date");
                            job.appointmentTime = getString(item, "appointment_time");
                            job.statusCode = getString(item, "status_code");
                            job.jobTypeEn = getString(item, "job_type_en");
                            job.jobTypeTh = getString(item, "job_type_th");
                            job.jobTypeCode = getString(item, "job_type_code");
                            job.jobStatusEn = getString(item, "job_status_en");
                            job.jobStatusTh = getString(item, "job_status_th");
                            job.name = getString(item, "name");
                            job.lastName = getString(item, "lastname");
                            job.radius = getString(item, "radius");
                            job.latitude = getString(item, "latitude");
                            // latitude and longitude are stored as the server's text; no numeric
                            // parsing happens here.
                            job.longitude = getString(item, "longitude");
                            jobs.add(job);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    parsed = null;
                }
                if (parsed != null) {
                    pendingJobsHandler.onSuccess(jobs);
                } else {
                    pendingJobsHandler.onFailure(parsed);
                }
            }
        });
    }

    private void fetchJobDetail(final String systemId) {
        // systemId is appended directly to jobDetailUrl.
        String url = app.landenor.landenor_denki_club.AppConfig.jobDetailUrl + systemId;
        new app.landenor.libs.HttpClient().get(url, app.landenor.landenor_denki_club.AppConfig.session.token, new app.landenor.libs.HttpClient.ResponseCallback() {
            // onBody replies are routed to onFailure with the parsed text.
            @Override
            public void onBody(String responseBody) {
                String parsed = parseJobDetailData(responseBody);
                if (parsed != null) {
                    jobDetailHandler.onFailure(parsed);
                }
            }

            @Override
            public void onError(Throwable error) {
                // A transport error ends as onFailure(null).
                jobDetailHandler.onFailure(null);
            }

            @Override
            public void onEmpty() {
                // An empty reply ends as onFailure(null).
                jobDetailHandler.onFailure(null);
            }

            @Override
            public void onSuccess(String responseBody) {
                // A single record is reused for every element, so with two elements every field
                // ends up with the second element's value.
                app.landenor.libs.UserSession.JobRecord record = app.landenor.landenor_denki_club.AppConfig.session.new JobRecord();
                String parsed = parseJobDetailData(responseBody);
                try {
                    JSONArray arr = new JSONArray(parsed);
                    if (arr.length() > 0) {
                        for (int i = 0; i < arr.length(); ++i) {
                            JSONObject item = arr.getJSONObject(i);
                            record.jobId = getString(item, "job_id");
                            record.customerId = getString(item, "cus_id");
                            record.techId = getString(item, "tech_id");
                            record.name = getString(item, "name");
                            record.lastName = getString(item, "lastname");
                            record.statusCode = getString(item, "status_code");
                            record.jobTypeEn = getString(item, "job_type_en");
                            record.jobTypeTh = getString(item, "job_type_th");
                            record.jobTypeCode = getString(item, "job_type_code");
                            record.jobStatusEn = getString(item, "job_status_en");
                            record.jobStatusTh = getString(item, "job_status_th");
                            record.appointmentDate = getString(item, "appointment_date");
                            record.appointmentDateEn = getString(item, "appointment_date_en");
                            record.appointmentDateTh = getString(item, "appointment_date_th");
                            record.appointmentTime = getString(item, "appointment_time");
                            record.serial = getString(item, "serial");
                            record.symptom = getString(item, "symptom");
                            record.address = getString(item, "address");
                            record.subDistrict = getString(item, "sub_district");
                            record.district = getString(item, "district");
                            record.province = getString(item, "province");
                            record.postalCode = getString(item, "postal_code");
                            record.latitude = getString(item, "latitude");
                            record.longitude = getString(item, "longitude");
                            record.telephone = getString(item, "telephone");
                            record.profilePicture = getString(item, "profile_picture");
                            record.radius = getString(item, "radius");
                            // problem_img, install_list and review are kept as raw text; no nested
                            // parsing is done for them here.
                            record.problemImg = getString(item, "problem_img");
                            record.serviceCost = getString(item, "service_cost");
                            record.serviceUnit = getString(item, "service_unit");
                            record.comment = getString(item, "comment");
                            record.installList = getString(item, "install_list");
                            record.paymentStatus = getString(item, "payment_status");
                            record.installTotal = getString(item, "install_total");
                            record.currency = getString(item, "currency");
                            record.review = getString(item, "review");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    parsed = null;
                }
                if (parsed != null) {
                    jobDetailHandler.onSuccess(record);
                } else {
                    jobDetailHandler.onFailure(parsed);
                }
            }
        });
    }

    private void fetchJobHistory() {
        // A GET to jobHistoryUrl, unwrapped by parseNewsData.
        String url = app.landenor.landenor_denki_club.AppConfig.jobHistoryUrl;
        new app.landenor.libs.HttpClient().get(url, app.landenor.landenor_denki_club.AppConfig.session.token, new app.landenor.libs.HttpClient.ResponseCallback() {
            // An onBody reply is reported as a failure with the parsed text.
            @Override
            public void onBody(String responseBody) {
                String parsed = parseNewsData(responseBody);
                if (parsed != null) {
                    jobHistoryHandler.onFailure(parsed);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Errors reach the caller as onFailure(null).
                jobHistoryHandler.onFailure(null);
            }

            @Override
            public void onEmpty() {
                // An empty reply reaches the caller as onFailure(null).
                jobHistoryHandler.onFailure(null);
            }

            @Override
            public void onSuccess(String responseBody) {
                // NotiItem is created with a plain new, not through the session instance like the
                // UserSession records.
                List<app.landenor.libs.NotiItem> notiList = new ArrayList<>();
                String parsed = parseNewsData(responseBody);
                try {
                    JSONArray arr = new JSONArray(parsed);
                    if (arr.length() > 0) {
                        for (int i = 0; i < arr.length(); ++i) {
                            JSONObject item = arr.getJSONObject(i);
                            app.landenor.libs.NotiItem noti = new app.landenor.libs.NotiItem();
                            noti.jobId = getString(item, "job_id");
                            noti.jobType = getString(item, "job_type");
                            noti.status = getString(item, "status");
                            noti.name = getString(item, "name");
                            noti.lastName = getString(item, "lastname");
                            noti.message = getString(item, "message");
                            // appointment_datetime arrives as one combined string, unlike the
                            // separate date and time of JobInfo.
                            noti.appointmentDatetime = getString(item, "appointment_datetime");
                            noti.address = getString(item, "address");
                            noti.subDistrict = getString(item, "sub_district");
                            noti.district = getString(item, "district");
                            noti.province = getString(item, "province");
                            noti.postalCode = getString(item, "postal_code");
                            noti.radius = getString(item, "radius");
                            notiList.add(noti);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    parsed = null;
                }
                if (parsed != null) {
                    jobHistoryHandler.onSuccess(notiList);
                } else {
                    jobHistoryHandler.onFailure(parsed);
                }
            }
        });
    }

    private void fetchScheduledJobs() {
        // A GET to scheduledJobsUrl, unwrapped by parseScheduleData.
        String url = app.landenor.landenor_denki_club.AppConfig.scheduledJobsUrl;
        new app.landenor.libs.HttpClient().get(url, app.landenor.landenor_denki_club.AppConfig.session.token, new app.landenor.libs.HttpClient.ResponseCallback() {
            // onBody replies become onFailure with the parser's text.
            @Override
            public void onBody(String responseBody) {
                String parsed = parseScheduleData(responseBody);
                if (parsed != null) {
                    scheduledJobsHandler.onFailure(parsed);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Errors give onFailure(null).
                scheduledJobsHandler.onFailure(null);
            }

            @Override
            public void onEmpty() {
                // An empty reply gives onFailure(null).
                scheduledJobsHandler.onFailure(null);
            }

            @Override
            public void onSuccess(String responseBody) {
                // Uses the same JobInfo mapping as fetchPendingJobs and fetchCurrentJobs; only the
                // URL, the parser and the callback differ.
                List<app.landenor.libs.UserSession.JobInfo> jobs = new ArrayList<>();
                String parsed = parseScheduleData(responseBody);
                try {
                    JSONArray arr = new JSONArray(parsed);
                    if (arr.length() > 0) {
                        for (int i = 0; i < arr.length(); ++i) {
                            JSONObject item = arr.getJSONObject(i);
                            app.landenor.libs.UserSession.JobInfo job = app.landenor.landenor_denki_club.AppConfig.session.new JobInfo();
                            job.jobId = getString(item, "job_id");
                            job.appointmentDate = getString(item, "appointment_date");
                            job.appointmentTime = getString(item, "appointment_time");
                            job.statusCode = getString(item, "status_code");
                            job.jobTypeEn = getString(item, "job_type_en");
                            job.jobTypeTh = getString(item, "job_type_th");
                            job.jobTypeCode = getString(item, "job_type_code");
                            job.jobStatusEn = getString(item, "job_status_en");
                            job.jobStatusTh = getString(item, "job_status_th");
                            job.name = getString(item, "name");
                            job.lastName = getString(item, "lastname");
                            job.radius = getString(item, "radius");
                            job.latitude = getString(item, "latitude");
                            job.longitude = getString(item, "longitude");
                            jobs.add(job);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    parsed = null;
                }
                if (parsed != null) {
                    scheduledJobsHandler.onSuccess(jobs);
                } else {
                    scheduledJobsHandler.onFailure(parsed);
                }
            }
        });
    }

    private void fetchTechnicians() {
        // A GET to technicianUrl, unwrapped by parseTechnicianData.
        String url = app.landenor.landenor_denki_club.AppConfig.technicianUrl;
        new app.landenor.libs.HttpClient().get(url, app.landenor.landenor_denki_club.AppConfig.session.token, new app.landenor.libs.HttpClient.ResponseCallback() {
            // onBody replies become onFailure with the parsed text.
            @Override
            public void onBody(String responseBody) {
                String parsed = parseTechnicianData(responseBody);
                if (parsed != null) {
                    technicianHandler.onFailure(parsed);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Errors give onFailure(null).
                technicianHandler.onFailure(null);
            }

            @Override
            public void onEmpty() {
                // An empty reply gives onFailure(null).
                technicianHandler.onFailure(null);
            }

            @Override
            public void onSuccess(String responseBody) {
                // Each element gives one JobSummaryRecord with a technician id, status code, the
                // name_en/name_th pair and a total, all kept as text.
                List<app.landenor.libs.UserSession.JobSummaryRecord> records = new ArrayList<>();
                String parsed = parseTechnicianData(responseBody);
                try {
                    JSONArray arr = new JSONArray(parsed);
                    if (arr.length() > 0) {
                        for (int i = 0; i < arr.length(); ++i) {
                            JSONObject item = arr.getJSONObject(i);
                            app.landenor.libs.UserSession.JobSummaryRecord record = app.landenor.landenor_denki_club.AppConfig.session.new JobSummaryRecord();
                            record.techId = getString(item, "tech_id");
                            record.statusCode = getString(item, "status_code");
                            record.nameEn = getString(item, "name_en");
                            record.nameTh = getString(item, "name_th");
                            record.total = getString(item, "total");
                            records.add(record);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    parsed = null;
                }
                if (parsed != null) {
                    technicianHandler.onSuccess(records);
                } else {
                    technicianHandler.onFailure(parsed);
                }
            }
        });
    }

    private void fetchTasks() {
        // A GET to taskUrl, unwrapped by parseTaskData.
        String url = app.landenor.landenor_denki_club.AppConfig.taskUrl;
        new app.landenor.libs.HttpClient().get(url, app.landenor.landenor_denki_club.AppConfig.session.token, new app.landenor.libs.HttpClient.ResponseCallback() {
            // onBody replies become onFailure with the parsed text.
            @Override
            public void onBody(String responseBody) {
                String parsed = parseTaskData(responseBody);
                if (parsed != null) {
                    taskHandler.onFailure(parsed);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Errors give onFailure(null).
                taskHandler.onFailure(null);
            }

            @Override
            public void onEmpty() {
                // An empty reply gives onFailure(null).
                taskHandler.onFailure(null);
            }

            @Override
            public void onSuccess(String responseBody) {
                List<app.landenor.libs.UserSession.JobDetailRecord> records = new ArrayList<>();
                String parsed = parseTaskData(responseBody);
                try {
                    JSONArray arr = new JSONArray(parsed);
                    if (arr.length() > 0) {
                        for (int i = 0; i < arr.length(); ++i) {
                            JSONObject item = arr.getJSONObject(i);
                            app.landenor.libs.UserSession.JobDetailRecord record = app.landenor.landenor_denki_club.AppConfig.session.new JobDetailRecord();
                            record.jobNo = getString(item, "jobNo");
                            record.techId = getString(item, "tech_id");
                            record.statusCode = getString(item, "status_code");
                            record.nameEn = getString(item, "name_en");
                            record.nameTh = getString(item, "name_th");
                            record.appointmentDatetime = getString(item, "appointment_datetime");
                            // Only the keys qty_st3, qty_st4, qty_st5, qty_st8 and qty_st9 are
                            // read, each copied as a string. No sums or conversions are made here,
                            // and the fee fields below are handled the same way.
                            record.qtySt3 = getString(item, "qty_st3");
                            record.qtySt4 = getString(item, "qty_st4");
                            record.qtySt5 = getString(item, "qty_st5");
                            record.qtySt8 = getString(item, "qty_st8");
                            record.qtySt9 = getString(item, "qty_st9");
                            record.servCost = getString(item, "serv_cost");
                            record.totalFee = getString(item, "total_fee");
                            record.waitFee = getString(item, "wait_fee");
                            records.add(record);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    parsed = null;
                }
                if (parsed != null) {
                    taskHandler.onSuccess(records);
                } else {
                    taskHandler.onFailure(parsed);
                }
            }
        });
    }

    private void fetchCurrentJobs() {
        // A GET to currentJobsUrl, unwrapped by parseCurrentJobsData.
        String url = app.landenor.landenor_denki_club.AppConfig.currentJobsUrl;
        new app.landenor.libs.HttpClient().get(url, app.landenor.landenor_denki_club.AppConfig.session.token, new app.landenor.libs.HttpClient.ResponseCallback() {
            // onBody replies become onFailure with the parsed text.
            @Override
            public void onBody(String responseBody) {
                String parsed = parseCurrentJobsData(responseBody);
                if (parsed != null) {
                    currentJobsHandler.onFailure(parsed);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Errors give onFailure(null).
                currentJobsHandler.onFailure(null);
            }

            @Override
            public void onEmpty() {
                // An empty reply gives onFailure(null).
                currentJobsHandler.onFailure(null);
            }

            @Override
            public void onSuccess(String responseBody) {
                List<app.landenor.libs.UserSession.JobInfo> jobs = new ArrayList<>();
                String parsed = parseCurrentJobsData(responseBody);
                try {
                    JSONArray arr = new JSONArray(parsed);
                    if (arr.length() > 0) {
                        for (int i = 0; i < arr.length(); ++i) {
                            JSONObject item = arr.getJSONObject(i);
                            app.landenor.libs.UserSession.JobInfo job = app.landenor.landenor_denki_club.AppConfig.session.new JobInfo();
                            job.jobId = getString(item, "job_id");
                            job.appointmentDate = getString(item, "appointment_date");
                            job.appointmentTime = getString(item, "appointment_time");
                            job.statusCode = getString(item, "status_code");
                            job.jobTypeEn = getString(item, "job_type_en");
                            job.jobTypeTh = getString(item, "job_type_th");
                            job.jobTypeCode = getString(item, "job_type_code");
                            job.jobStatusEn = getString(item, "job_status_en");
                            job.jobStatusTh = getString(item, "job_status_th");
                            job.name = getString(item, "name");
                            job.lastName = getString(item, "lastname");
                            job.radius = getString(item, "radius");
                            job.latitude = getString(item, "latitude");
                            job.longitude = getString(item, "longitude");
                            // Only jobs whose status code is exactly "1" are left out. Example:
                            // codes "1", "2", "3" give a list of two. A missing status_code reads
                            // as "" through getString, so such a job is kept and equals is never
                            // called on null.
                            if (!job.statusCode.equals("1")) {
                                jobs.add(job);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    parsed = null;
                }
                if (parsed != null) {
                    currentJobsHandler.onSuccess(jobs);
                } else {
                    currentJobsHandler.onFailure(parsed);
                }
            }
        });
    }

    private void fetchSummaryDetail(final String jobId) {
        // jobId is appended directly to summaryDetailUrl.
        String url = app.landenor.landenor_denki_club.AppConfig.summaryDetailUrl + jobId;
        new app.landenor.libs.HttpClient().get(url, app.landenor.landenor_denki_club.AppConfig.session.token, new app.landenor.libs.HttpClient.ResponseCallback() {
            // onBody replies become onFailure with the parsed text.
            @Override
            public void onBody(String responseBody) {
                String parsed = parseDetailData(responseBody);
                if (parsed != null) {
                    summaryDetailHandler.onFailure(parsed);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Errors give onFailure(null).
                summaryDetailHandler.onFailure(null);
            }

            @Override
            public void onEmpty() {
                // An empty reply gives onFailure(null).
                summaryDetailHandler.onFailure(null);
            }

            @Override
            public void onSuccess(String responseBody) {
                // Logs the raw reply at error level, with the same prefix used by fetchSummaryTree
                // and fetchSummaryList.
                Log.e(logTag, "privSummaryJob " + responseBody);
                List<app.landenor.libs.UserSession.JobSummary> jobSummaries = new ArrayList<>();
                String parsed = parseDetailData(responseBody);
                try {
                    JSONArray arr = new JSONArray(parsed);
                    if (arr.length() > 0) {
                        for (int i = 0; i < arr.length(); ++i) {
                            JSONObject item = arr.getJSONObject(i);
                            app.landenor.libs.UserSession.JobSummary summary = app.landenor.landenor_denki_club.AppConfig.session.new JobSummary();
                            summary.headerTh = getString(item, "header_th");
                            summary.headerEn = getString(item, "header_en");
                            summary.groups = new ArrayList<>();
                            // The summary's body is text holding an array of groups. Each group's
                            // value is in turn text holding an array of rows, so there are three
                            // rounds of parsing in all.
                            JSONArray groupsArr = new JSONArray(getString(item, "body"));
                            if (groupsArr.length() > 0) {
                                for (int j = 0; j < groupsArr.length(); ++j) {
                                    JSONObject groupItem = groupsArr.getJSONObject(j);
                                    app.landenor.libs.UserSession.JobGroup group = app.landenor.landenor_denki_club.AppConfig.session.new JobGroup();
                                    group.titleTh = getString(groupItem, "title_th");
                                    group.titleEn = getString(groupItem, "title_en");
                                    group.rows = new ArrayList<>();
                                    JSONArray rowsArr = new JSONArray(getString(groupItem, "value"));
                                    if (rowsArr.length() > 0) {
                                        for (int k = 0; k < rowsArr.length(); ++k) {
                                            JSONObject rowItem = rowsArr.getJSONObject(k);
                                            app.landenor.libs.UserSession.JobRow row = app.landenor.landenor_denki_club.AppConfig.session.new JobRow();
                                            row.titleTh = getString(rowItem, "title_th");
                                            row.titleEn = getString(rowItem, "title_en");
                                            row.sn = getString(rowItem, "sn");
                                            row.value = getString(rowItem, "value");
                                            row.inputType = getString(rowItem, "input_type");
                                            row.unit = getString(rowItem, "unit");
                                            // order is the only number read here, through optInt,
                                            // so a missing or non-numeric order becomes 0. Every
                                            // other row field is copied as text.
                                            row.order = optInt(rowItem, "order");
                                            row.staffChecked = getString(rowItem, "staff_checked");
                                            row.staffComment = getString(rowItem, "staff_comment");
                                            group.rows.add(row);
                                        }
                                    }
                                    // A group is added only after all of its rows have parsed, and
                                    // a summary only after all of its groups. A JSONException
                                    // midway makes the whole load a failure.
                                    summary.groups.add(group);
                                }
                            }
                            jobSummaries.add(summary);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    parsed = null;
                }
                if (parsed != null) {
                    summaryDetailHandler.onSuccess(jobSummaries);
                } else {
                    summaryDetailHandler.onFailure(parsed);
                }
            }
        });
    }

    /**
     * The annotation only affects lint checks; it has no effect at runtime.
     */
    @SuppressLint("LongLogTag")
    private void fetchNewsList(final String page) {
        // page is the query string from loadNewsList, appended directly to newsListUrl.
        String url = app.landenor.landenor_denki_club.AppConfig.newsListUrl + page;
        new app.landenor.libs.HttpClient().get(url, app.landenor.landenor_denki_club.AppConfig.session.token, new app.landenor.libs.HttpClient.ResponseCallback() {
            @Override
            public void onBody(String responseBody) {
                // For an onBody reply the message is gathered into detailBuilder and sent with the
                // code. Data is not collected on this path.
                StringBuilder detailBuilder = new StringBuilder();
                String parsed = parseNewsListResult(responseBody, null, detailBuilder);
                if (parsed != null) {
                    newsHandler.onFailure(parsed, detailBuilder.toString());
                }
            }

            @Override
            public void onError(Throwable error) {
                // Unlike the other fetches, the Throwable's text is passed as the second argument,
                // with a null code.
                newsHandler.onFailure(null, error.toString());
            }

            @Override
            public void onEmpty() {
                // An empty reply gives null for both code and message.
                newsHandler.onFailure(null, null);
            }

            @Override
            public void onSuccess(String responseBody) {
                List<app.landenor.libs.UserSession.JobStatus> statusList = new ArrayList<>();
                StringBuilder dataBuilder = new StringBuilder();
                StringBuilder detailBuilder = new StringBuilder();
                // parseNewsListResult returns the code, puts the data array's text into
                // dataBuilder and puts the message into detailBuilder. A body that isn't JSON
                // returns "400".
                String code = parseNewsListResult(responseBody, dataBuilder, detailBuilder);
                if (code != null && code.equals("200")) {
                    try {
                        // If data was missing or not an array, dataBuilder stays empty, parsing ""
                        // throws, and statusList stays empty.
                        JSONArray arr = new JSONArray(dataBuilder.toString());
                        if (arr.length() > 0) {
                            for (int i = 0; i < arr.length(); ++i) {
                                JSONObject item = arr.getJSONObject(i);
                                app.landenor.libs.UserSession.JobStatus status = app.landenor.landenor_denki_club.AppConfig.session.new JobStatus();
                                status.nameEn = getString(item, "name_en");
                                status.nameTh = getString(item, "name_th");
                                status.updateDatetimeEn = getString(item, "update_datetime_en");
                                status.updateDatetimeTh = getString(item, "update_datetime_th");
                                statusList.add(status);
                            }
                        }
                    } catch (JSONException e) {
                        // The parse error is only printed. onSuccess below still runs with
                        // whatever statuses were read before the failure.
                        e.printStackTrace();
                    }
                    newsHandler.onSuccess(statusList);
                } else {
                    // Any other code, for example "500", reaches onFailure with that code and the
                    // server message.
                    newsHandler.onFailure(code, detailBuilder.toString());
                }
            }
        });
    }

    private void fetchSummaryTree(final String jobId) {
        // jobId is appended directly to summaryTreeUrl.
        String url = app.landenor.landenor_denki_club.AppConfig.summaryTreeUrl + jobId;
        new app.landenor.libs.HttpClient().get(url, app.landenor.landenor_denki_club.AppConfig.session.token, new app.landenor.libs.HttpClient.ResponseCallback() {
            // onBody replies become onFailure with the parsed text.
            @Override
            public void onBody(String responseBody) {
                String parsed = parseSummaryData(responseBody);
                if (parsed != null) {
                    summaryTreeHandler.onFailure(parsed);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Errors give onFailure(null).
                summaryTreeHandler.onFailure(null);
            }

            @Override
            public void onEmpty() {
                // An empty reply gives onFailure(null).
                summaryTreeHandler.onFailure(null);
            }

            @Override
            public void onSuccess(String responseBody) {
                Log.e(logTag, "privSummaryJob " + responseBody);
                List<app.landenor.libs.UserSession.JobGroup2> groups = new ArrayList<>();
                String parsed = parseSummaryData(responseBody);
                try {
                    JSONArray arr = new JSONArray(parsed);
                    if (arr.length() > 0) {
                        for (int i = 0; i < arr.length(); ++i) {
                            JSONObject item = arr.getJSONObject(i);
                            app.landenor.libs.UserSession.JobGroup2 group = app.landenor.landenor_denki_club.AppConfig.session.new JobGroup2();
                            group.headerTh = getString(item, "header_th");
                            group.headerEn = getString(item, "header_en");
                            group.items = new ArrayList<>();
                            // The group's body is text that is parsed again as an array of items.
                            // A group whose body array is empty is still added, with no items.
                            JSONArray itemsArr = new JSONArray(getString(item, "body"));
                            if (itemsArr.length() > 0) {
                                for (int j = 0; j < itemsArr.length(); ++j) {
                                    JSONObject bItem = itemsArr.getJSONObject(j);
                                    app.landenor.libs.UserSession.JobItem jItem = app.landenor.landenor_denki_club.AppConfig.session.new JobItem();
                                    jItem.titleTh = getString(bItem, "title_th");
                                    jItem.titleEn = getString(bItem, "title_en");
                                    // value, input_type and unit are copied as text; their meaning
                                    // is left to whoever shows or edits the items.
                                    jItem.value = getString(bItem, "value");
                                    jItem.inputType = getString(bItem, "input_type");
                                    jItem.unit = getString(bItem, "unit");
                                    group.items.add(jItem);
                                }
                            }
                            // A group is added only once all of its items have parsed. A failure
                            // makes the whole load a failure.
                            groups.add(group);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    parsed = null;
                }
                if (parsed != null) {
                    summaryTreeHandler.onSuccess(groups);
                } else {
                    summaryTreeHandler.onFailure(parsed);
                }
            }
        });
    }

    private void fetchSummaryList(final String jobId) {
        // jobId is appended directly to summaryUrl, the same base that postData writes to.
        String url = app.landenor.landenor_denki_club.AppConfig.summaryUrl + jobId;
        new app.landenor.libs.HttpClient().get(url, app.landenor.landenor_denki_club.AppConfig.session.token, new app.landenor.libs.HttpClient.ResponseCallback() {
            // onBody replies become onFailure with the parsed text.
            @Override
            public void onBody(String responseBody) {
                String parsed = parseSectionData(responseBody);
                if (parsed != null) {
                    summaryListHandler.onFailure(parsed);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Errors give onFailure(null).
                summaryListHandler.onFailure(null);
            }

            @Override
            public void onEmpty() {
                // An empty reply gives onFailure(null).
                summaryListHandler.onFailure(null);
            }

            @Override
            public void onSuccess(String responseBody) {
                Log.e(logTag, "privSummaryJob " + responseBody);
                List<app.landenor.libs.UserSession.JobSection> sections = new ArrayList<>();
                String parsed = parseSectionData(responseBody);
                try {
                    JSONArray arr = new JSONArray(parsed);
                    if (arr.length() > 0) {
                        for (int i = 0; i < arr.length(); ++i) {
                            JSONObject item = arr.getJSONObject(i);
                            app.landenor.libs.UserSession.JobSection section = app.landenor.landenor_denki_club.AppConfig.session.new JobSection();
                            section.headerTh = getString(item, "header_th");
                            section.headerEn = getString(item, "header_en");
                            section.items = new ArrayList<>();
                            // Each section's body is re-parsed as an array of review items, each
                            // carrying a title_id, the title_th/title_en pair, a value and a type.
                            JSONArray itemsArr = new JSONArray(getString(item, "body"));
                            if (itemsArr.length() > 0) {
                                for (int j = 0; j < itemsArr.length(); ++j) {
                                    JSONObject bItem = itemsArr.getJSONObject(j);
                                    app.landenor.libs.UserSession.ReviewItem review = app.landenor.landenor_denki_club.AppConfig.session.new ReviewItem();
                                    review.titleId = getString(bItem, "title_id");
                                    review.titleTh = getString(bItem, "title_th");
                                    review.titleEn = getString(bItem, "title_en");
                                    review.value = getString(bItem, "value");
                                    review.type = getString(bItem, "type");
                                    section.items.add(review);
                                }
                            }
                            // A section is added only after all of its items have parsed. A
                            // failure makes the whole load a failure.
                            sections.add(section);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    parsed = null;
                }
                if (parsed != null) {
                    summaryListHandler.onSuccess(sections);
                } else {
                    summaryListHandler.onFailure(parsed);
                }
            }
        });
    }

    // ========== Fetch action methods ==========

    private void requestVoidAction(final String params) {
        // A DELETE to voidUrl plus params with the session token. params carries whatever path or
        // query the caller built.
        String url = app.landenor.landenor_denki_club.AppConfig.voidUrl + params;
        new app.landenor.libs.HttpClient().delete(url, app.landenor.landenor_denki_club.AppConfig.session.token, new app.landenor.libs.HttpClient.ResponseCallback() {
            // Every body delivered through onBody ends in onFailure, whatever its code, because
            // this check excludes only null.
            @Override
            public void onBody(String responseBody) {
                String parsed = parseVoidResult(responseBody);
                if (parsed != null) {
                    voidHandler.onFailure(parsed);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Errors give onFailure(null).
                voidHandler.onFailure(null);
            }

            @Override
            public void onEmpty() {
                // An empty reply gives onFailure(null).
                voidHandler.onFailure(null);
            }

            @Override
            public void onSuccess(String responseBody) {
                String parsed = parseVoidResult(responseBody);
                // parseVoidResult returns "200" only for a reply whose code is "200"; the message
                // or exception text fails this test and is passed on.
                if (parsed != null && parsed.equals("200")) {
                    voidHandler.onSuccess();
                } else {
                    voidHandler.onFailure(parsed);
                }
            }
        });
    }

    private void requestResultAction(final String params) {
        String url = app.landenor.landenor_denki_club.AppConfig.resultUrl + params;
        // A PUT with a null body, so everything the server needs has to be in resultUrl plus
        // params.
        new app.landenor.libs.HttpClient().put(url, app.landenor.landenor_denki_club.AppConfig.session.token, null, new app.landenor.libs.HttpClient.ResponseCallback() {
            @Override
            public void onBody(String responseBody) {
                String parsed = parseResultActionResult(responseBody);
                if (parsed != null) {
                    resultHandler.onFailure(parsed);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Errors give onFailure(null).
                resultHandler.onFailure(null);
            }

            @Override
            public void onEmpty() {
                // An empty reply gives onFailure(null).
                resultHandler.onFailure(null);
            }

            @Override
            public void onSuccess(String responseBody) {
                String parsed = parseResultActionResult(responseBody);
                // Only a reply code of exactly "200" counts as success.
                if (parsed != null && parsed.equals("200")) {
                    resultHandler.onSuccess();
                } else {
                    resultHandler.onFailure(parsed);
                }
            }
        });
    }

    private void requestConfirmAction(final String params) {
        String url = app.landenor.landenor_denki_club.AppConfig.confirmUrl + params;
        // A PUT with a null body to confirmUrl plus params.
        new app.landenor.libs.HttpClient().put(url, app.landenor.landenor_denki_club.AppConfig.session.token, null, new app.landenor.libs.HttpClient.ResponseCallback() {
            @Override
            public void onBody(String responseBody) {
                String parsed = parseConfirmResult(responseBody);
                if (parsed != null) {
                    confirmHandler.onFailure(parsed);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Errors give onFailure(null).
                confirmHandler.onFailure(null);
            }

            @Override
            public void onEmpty() {
                // An empty reply gives onFailure(null).
                confirmHandler.onFailure(null);
            }

            @Override
            public void onSuccess(String responseBody) {
                String parsed = parseConfirmResult(responseBody);
                // Success needs code "200"; anything else forwards the message or exception text.
                if (parsed != null && parsed.equals("200")) {
                    confirmHandler.onSuccess();
                } else {
                    confirmHandler.onFailure(parsed);
                }
            }
        });
    }

    private void requestStatusAction(final String params) {
        String url = app.landenor.landenor_denki_club.AppConfig.statusUrl + params;
        // A PUT with a null body to statusUrl plus params.
        new app.landenor.libs.HttpClient().put(url, app.landenor.landenor_denki_club.AppConfig.session.token, null, new app.landenor.libs.HttpClient.ResponseCallback() {
            @Override
            public void onBody(String responseBody) {
                String parsed = parseStatusResult(responseBody);
                if (parsed != null) {
                    statusHandler.onFailure(parsed);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Errors give onFailure(null).
                statusHandler.onFailure(null);
            }

            @Override
            public void onEmpty() {
                // An empty reply gives onFailure(null).
                statusHandler.onFailure(null);
            }

            @Override
            public void onSuccess(String responseBody) {
                String parsed = parseStatusResult(responseBody);
                // Success needs code "200".
                if (parsed != null && parsed.equals("200")) {
                    statusHandler.onSuccess();
                } else {
                    statusHandler.onFailure(parsed);
                }
            }
        });
    }

    private void requestSubmitAction(final String params) {
        String url = app.landenor.landenor_denki_club.AppConfig.submitUrl + params;
        // A PUT with a null body to submitUrl plus params.
        new app.landenor.libs.HttpClient().put(url, app.landenor.landenor_denki_club.AppConfig.session.token, null, new app.landenor.libs.HttpClient.ResponseCallback() {
            @Override
            public void onBody(String responseBody) {
                String parsed = parseSubmitResult(responseBody);
                if (parsed != null) {
                    submitHandler.onFailure(parsed);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Errors give onFailure(null).
                submitHandler.onFailure(null);
            }

            @Override
            public void onEmpty() {
                // An empty reply gives onFailure(null).
                submitHandler.onFailure(null);
            }

            @Override
            public void onSuccess(String responseBody) {
                String parsed = parseSubmitResult(responseBody);
                // Success needs code "200".
                if (parsed != null && parsed.equals("200")) {
                    submitHandler.onSuccess();
                } else {
                    submitHandler.onFailure(parsed);
                }
            }
        });
    }

    private void postBody(com.google.gson.JsonArray body, String params) {
        String url = app.landenor.landenor_denki_club.AppConfig.postBodyUrl + params;
        // The JsonArray goes to HttpClient.post as the request body, with the URL built from
        // postBodyUrl plus params.
        new app.landenor.libs.HttpClient().post(url, app.landenor.landenor_denki_club.AppConfig.session.token, body, new app.landenor.libs.HttpClient.ResponseCallback() {
            @Override
            public void onBody(String responseBody) {
                // Both the raw body and its parsed form are logged at info level before the
                // decision.
                Log.i(logTag, "onBodyError  = " + responseBody);
                String parsed = parseActionResult(responseBody);
                Log.i(logTag, "onBodyError  = " + parsed);
                // A body delivered through onBody whose code is "200" triggers no callback here.
                // Only a non-"200" result reaches onFailure.
                if (parsed != null && !parsed.equals("200")) {
                    postHandler.onFailure(parsed);
                }
            }

            @Override
            public void onError(Throwable error) {
                // The Throwable's text is passed on, unlike the GET fetches, which pass null.
                postHandler.onFailure(error.toString());
            }

            @Override
            public void onEmpty() {
                // An empty reply gives onFailure(null).
                postHandler.onFailure(null);
            }

            @Override
            public void onSuccess(String responseBody) {
                String parsed = parseActionResult(responseBody);
                Log.i(logTag, "onResponse  = " + parsed);
                // parseActionResult returns "200" only when the reply code is "200".
                if (parsed != null && parsed.equals("200")) {
                    postHandler.onSuccess();
                } else {
                    postHandler.onFailure(parsed);
                }
            }
        });
    }

    private void postData(com.google.gson.JsonArray body, String params) {
        // Posts to summaryUrl plus params, the same base that fetchSummaryList reads with a GET.
        String url = app.landenor.landenor_denki_club.AppConfig.summaryUrl + params;
        new app.landenor.libs.HttpClient().post(url, app.landenor.landenor_denki_club.AppConfig.session.token, body, new app.landenor.libs.HttpClient.ResponseCallback() {
            @Override
            public void onBody(String responseBody) {
                Log.i(logTag, "onBodyError  = " + responseBody);
                String parsed = parseBodyResult(responseBody);
                Log.i(logTag, "onBodyError  = " + parsed);
                // As in postBody, an onBody reply with code "200" is ignored, and any other result
                // becomes onFailure.
                if (parsed != null && !parsed.equals("200")) {
                    postDataHandler.onFailure(parsed);
                }
            }

            @Override
            public void onError(Throwable error) {
                // The error's text reaches the caller.
                postDataHandler.onFailure(error.toString());
            }

            @Override
            public void onEmpty() {
                // An empty reply gives onFailure(null).
                postDataHandler.onFailure(null);
            }

            @Override
            public void onSuccess(String responseBody) {
                String parsed = parseBodyResult(responseBody);
                Log.i(logTag, "onResponse  = " + parsed);
                // Only code "200" counts as success.
                if (parsed != null && parsed.equals("200")) {
                    postDataHandler.onSuccess();
                } else {
                    postDataHandler.onFailure(parsed);
                }
            }
        });
    }

    private void uploadPicture(String type, File file, String filter, String section) {
        // The picture type selects the upload endpoint
        String url;
        // Examples of the URL chosen: "1.Installation" or "order" gives installPictureUrl +
        // section; "assessment" gives assessmentPictureUrl + section; any other type, such as
        // "before", gives pictureBaseUrl + section + "/before"; null or "" gives defaultPictureUrl
        // + section.
        if (type != null && !type.equals("")) {
            if (type.equals("1.Installation")) {
                url = app.landenor.landenor_denki_club.AppConfig.installPictureUrl + section;
            } else if (!type.equals("order")) {
                if (type.equals("assessment")) {
                    url = app.landenor.landenor_denki_club.AppConfig.assessmentPictureUrl + section;
                } else {
                    url = app.landenor.landenor_denki_club.AppConfig.pictureBaseUrl + section + "/" + type;
                }
            } else {
                url = app.landenor.landenor_denki_club.AppConfig.installPictureUrl + section;
            }
        } else {
            url = app.landenor.landenor_denki_club.AppConfig.defaultPictureUrl + section;
        }
        Log.i(logTag, "SetSummaryPict  = " + url);
        Log.i(logTag, "type  = " + filter);
        Map<String, File> files = new HashMap<>();
        if (file != null) {
            // The file goes into the map under the filter value, so the filter names the file's
            // entry in the form handed to postFormWithFiles.
            files.put(filter, file);
        } else {
            // With no file, null is passed instead of an empty map.
            files = null;
        }
        // The fourth argument, the field map, is null, so only the file map is handed to
        // postFormWithFiles.
        new app.landenor.libs.HttpClient().postFormWithFiles(url, app.landenor.landenor_denki_club.AppConfig.session.token, files, null, new app.landenor.libs.HttpClient.ResponseCallback() {
            @Override
            public void onBody(String responseBody) {
                Log.i(logTag, "onBodyError  = " + responseBody);
                String parsed = parseUploadResult(responseBody);
                Log.i(logTag, "onBodyError  = " + parsed);
                // As in postBody, an onBody reply with code "200" triggers nothing here.
                if (parsed != null && !parsed.equals("200")) {
                    uploadHandler.onFailure(parsed);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Errors give onFailure(null).
                uploadHandler.onFailure(null);
            }

            @Override
            public void onEmpty() {
                // An empty reply gives onFailure(null).
                uploadHandler.onFailure(null);
            }

            @Override
            public void onSuccess(String responseBody) {
                String parsed = parseUploadResult(responseBody);
                Log.i(logTag, "onResponse  = " + parsed);
                // Success needs parseUploadResult to return "200".
                if (parsed != null && parsed.equals("200")) {
                    uploadHandler.onSuccess();
                } else {
                    uploadHandler.onFailure(parsed);
                }
            }
        });
    }

    private void checkSerial(final String serialNumber) {
        String url = app.landenor.landenor_denki_club.AppConfig.serialUrl;
        Map<String, String> data = new HashMap<>();
        // The serial number is the only form field, under the key "serial", and no files are sent.
        data.put("serial", serialNumber);
        new app.landenor.libs.HttpClient().postFormWithFiles(url, app.landenor.landenor_denki_club.AppConfig.session.token, null, data, new app.landenor.libs.HttpClient.ResponseCallback() {
            @Override
            public void onBody(String responseBody) {
                Log.i(logTag, "onBodyError  = " + responseBody);
                // Passing null builders makes the parser skip copying the data and message, so
                // only the code or the "400" message comes back.
                String parsed = parseSerialResult(responseBody, null, null);
                Log.i(logTag, "onBodyError  = " + parsed);
                if (parsed != null && !parsed.equals("200")) {
                    serialHandler.onFailure(parsed);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Errors give onFailure(null).
                serialHandler.onFailure(null);
            }

            @Override
            public void onEmpty() {
                // An empty reply gives onFailure(null).
                serialHandler.onFailure(null);
            }

            @Override
            public void onSuccess(String responseBody) {
                StringBuilder statusBuilder = new StringBuilder();
                StringBuilder frameBuilder = new StringBuilder();
                // The builders receive each data object's JSON text joined together, and the
                // message.
                String parsed = parseSerialResult(responseBody, statusBuilder, frameBuilder);
                Log.i(logTag, "onResponse  = " + statusBuilder.toString());
                Log.i(logTag, "onResponse  = " + parsed);
                // isSerialRejected reads the code a second time. A "400" reply goes to onFailure
                // with its message; any other parsed reply succeeds with code, data text and
                // message.
                if (parsed != null && !isSerialRejected(responseBody)) {
                    serialHandler.onSuccess(parsed, statusBuilder.toString(), frameBuilder.toString());
                } else {
                    serialHandler.onFailure(parsed);
                }
            }
        });
    }

    private void fetchWarranty(Map<String, String> data) {
        String url = app.landenor.landenor_denki_club.AppConfig.warrantyUrl;
        // The caller's map is sent as form fields, and the file map is null.
        new app.landenor.libs.HttpClient().postFormWithFiles(url, app.landenor.landenor_denki_club.AppConfig.session.token, null, data, new app.landenor.libs.HttpClient.ResponseCallback() {
            @Override
            public void onBody(String responseBody) {
                // Null for the builder means the message is not copied. The parsed text, data or
                // message, goes to onFailure.
                String parsed = parseWarrantyData(responseBody, null);
                if (parsed != null) {
                    warrantyHandler.onFailure(parsed);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Errors give onFailure(null).
                warrantyHandler.onFailure(null);
            }

            @Override
            public void onEmpty() {
                // An empty reply gives onFailure(null).
                warrantyHandler.onFailure(null);
            }

            @Override
            public void onSuccess(String responseBody) {
                // The raw reply is logged at error level.
                Log.e(logTag, "privSetWarranty " + responseBody);
                app.landenor.libs.UserSession.WarrantyResponse response = app.landenor.landenor_denki_club.AppConfig.session.new WarrantyResponse();
                StringBuilder detailBuilder = new StringBuilder();
                // On code "200" detailBuilder receives the message, and parsed holds the data
                // array's text.
                String parsed = parseWarrantyData(responseBody, detailBuilder);
                try {
                    JSONArray arr = new JSONArray(parsed);
                    if (arr.length() > 0) {
                        for (int i = 0; i < arr.length(); ++i) {
                            JSONObject item = arr.getJSONObject(i);
                            app.landenor.libs.UserSession.ProductInfo product = app.landenor.landenor_denki_club.AppConfig.session.new ProductInfo();
                            product.serial = getString(item, "serial");
                            product.unit = getString(item, "unit");
                            product.type = getString(item, "type");
                            product.productionDay = getString(item, "production_day");
                            product.productModel = getString(item, "product_model");
                            product.productName = getString(item, "product_name");
                            product.activeStatus = getString(item, "active_status");
                            product.activeDate = getString(item, "active_date");
                            product.warranties = new ArrayList<>();
                            // warranty_info is fetched as text and parsed again. A malformed value
                            // makes the whole lookup a failure.
                            JSONArray warrantiesArr = new JSONArray(getString(item, "warranty_info"));
                            if (warrantiesArr.length() > 0) {
                                for (int j = 0; j < warrantiesArr.length(); ++j) {
                                    JSONObject wItem = warrantiesArr.getJSONObject(j);
                                    app.landenor.libs.UserSession.WarrantyItem warranty = app.landenor.landenor_denki_club.AppConfig.session.new WarrantyItem();
                                    warranty.warrantyId = getString(wItem, "warranty_id");
                                    warranty.warrantyTitle = getString(wItem, "warranty_title");
                                    warranty.warrantyDays = getString(wItem, "warranty_days");
                                    warranty.eWarrantyDays = getString(wItem, "e_warranty_days");
                                    warranty.defaultWarranty = getString(wItem, "default_warranty");
                                    warranty.eWarranty = getString(wItem, "e_warranty");
                                    warranty.allWarrantyDays = getString(wItem, "all_warranty_days");
                                    warranty.warrantyCategory = getString(wItem, "warranty_category");
                                    product.warranties.add(warranty);
                                }
                            }
                            // "Indoor" and "Air Purifier" both fill indoorProduct, and "Outdoor"
                            // fills outdoorProduct. Other units are parsed, then dropped. Two
                            // indoor elements leave only the second. Example: units Indoor and
                            // Outdoor set both products; a lone Outdoor leaves indoorProduct as it
                            // was constructed.
                            if (product.unit != null && (product.unit.equals("Indoor") || product.unit.equals("Air Purifier"))) {
                                response.indoorProduct = product;
                            } else if (product.unit.equals("Outdoor")) {
                                response.outdoorProduct = product;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    parsed = null;
                }
                if (parsed != null) {
                    warrantyHandler.onSuccess(response);
                } else {
                    warrantyHandler.onFailure(parsed);
                }
            }
        });
    }

    // ========== Private callback result parsers ==========

    private String parseProductData(String body) {
        // The data parsers share one rule: code "200" returns the data field as text, any other
        // code returns the message, and a body that isn't a JSON object returns the exception's
        // text.
        String json = body;
        try {
            JSONObject obj = new JSONObject(body);
            // The status value is read and ignored. getString prints a stack trace if the key is
            // absent, but parsing carries on.
            getString(obj, "status");
            String code = getString(obj, "code");
            String message = getString(obj, "message");
            // A missing code reads as "" through getString, so it takes the refusal branch and
            // returns the message.
            if (code.equals("200")) {
                json = getString(obj, "data");
            } else {
                json = message;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // The exception's text is returned in place of a message. Callers then treat it like a
            // refusal, because it is not valid data or "200".
            json = e.toString();
        }
        return json;
    }

    private String parseUploadResult(String body) {
        // This is the action form of the parser: on code "200" it returns the code itself rather
        // than data, so uploadPicture compares against "200".
        String json = body;
        try {
            JSONObject obj = new JSONObject(body);
            getString(obj, "status");
            String code = getString(obj, "code");
            String message = getString(obj, "message");
            if (code.equals("200")) {
                json = code;
            } else {
                json = message;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            json = e.toString();
        }
        return json;
    }

    /**
     * Used by fetchInvoiceList. It follows the data-parser rule; the data is expected to be an
     * array.
     */
    private String parseFormResult(String body) {
        String json = body;
        try {
            JSONObject obj = new JSONObject(body);
            getString(obj, "status");
            String code = getString(obj, "code");
            String message = getString(obj, "message");
            if (code.equals("200")) {
                json = getString(obj, "data");
            } else {
                json = message;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            json = e.toString();
        }
        return json;
    }

    /**
     * Used by fetchInvoiceInfo, whose data is parsed as a single object rather than an array.
     */
    private String parseInvoiceData(String body) {
        String json = body;
        try {
            JSONObject obj = new JSONObject(body);
            getString(obj, "status");
            String code = getString(obj, "code");
            String message = getString(obj, "message");
            if (code.equals("200")) {
                json = getString(obj, "data");
            } else {
                json = message;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            json = e.toString();
        }
        return json;
    }

    /**
     * Used by fetchNewsArticle. It applies the same data-or-message rule.
     */
    private String parseInvoiceListData(String body) {
        String json = body;
        try {
            JSONObject obj = new JSONObject(body);
            getString(obj, "status");
            String code = getString(obj, "code");
            String message = getString(obj, "message");
            if (code.equals("200")) {
                json = getString(obj, "data");
            } else {
                json = message;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            json = e.toString();
        }
        return json;
    }

    /**
     * Used by fetchScheduledJobs.
     */
    private String parseScheduleData(String body) {
        String json = body;
        try {
            JSONObject obj = new JSONObject(body);
            getString(obj, "status");
            String code = getString(obj, "code");
            String message = getString(obj, "message");
            if (code.equals("200")) {
                json = getString(obj, "data");
            } else {
                json = message;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            json = e.toString();
        }
        return json;
    }

    /**
     * Used by fetchPendingJobs.
     */
    private String parseHistoryData(String body) {
        String json = body;
        try {
            JSONObject obj = new JSONObject(body);
            getString(obj, "status");
            String code = getString(obj, "code");
            String message = getString(obj, "message");
            if (code.equals("200")) {
                json = getString(obj, "data");
            } else {
                json = message;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            json = e.toString();
        }
        return json;
    }

    /**
     * Used by fetchJobDetail.
     */
    private String parseJobDetailData(String body) {
        String json = body;
        try {
            JSONObject obj = new JSONObject(body);
            getString(obj, "status");
            String code = getString(obj, "code");
            String message = getString(obj, "message");
            if (code.equals("200")) {
                json = getString(obj, "data");
            } else {
                json = message;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            json = e.toString();
        }
        return json;
    }

    /**
     * Used by fetchTechnicians.
     */
    private String parseTechnicianData(String body) {
        String json = body;
        try {
            JSONObject obj = new JSONObject(body);
            getString(obj, "status");
            String code = getString(obj, "code");
            String message = getString(obj, "message");
            if (code.equals("200")) {
                json = getString(obj, "data");
            } else {
                json = message;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            json = e.toString();
        }
        return json;
    }

    /**
     * Used by fetchTasks.
     */
    private String parseTaskData(String body) {
        String json = body;
        try {
            JSONObject obj = new JSONObject(body);
            getString(obj, "status");
            String code = getString(obj, "code");
            String message = getString(obj, "message");
            if (code.equals("200")) {
                json = getString(obj, "data");
            } else {
                json = message;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            json = e.toString();
        }
        return json;
    }

    /**
     * Used by fetchCurrentJobs.
     */
    private String parseCurrentJobsData(String body) {
        String json = body;
        try {
            JSONObject obj = new JSONObject(body);
            getString(obj, "status");
            String code = getString(obj, "code");
            String message = getString(obj, "message");
            if (code.equals("200")) {
                json = getString(obj, "data");
            } else {
                json = message;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            json = e.toString();
        }
        return json;
    }

    /**
     * Used by fetchSummaryDetail. The data returned here is the outer array of the three-level
     * tree.
     */
    private String parseDetailData(String body) {
        String json = body;
        try {
            JSONObject obj = new JSONObject(body);
            getString(obj, "status");
            String code = getString(obj, "code");
            String message = getString(obj, "message");
            if (code.equals("200")) {
                json = getString(obj, "data");
            } else {
                json = message;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            json = e.toString();
        }
        return json;
    }

    /**
     * Used by fetchJobHistory.
     */
    private String parseNewsData(String body) {
        String json = body;
        try {
            JSONObject obj = new JSONObject(body);
            getString(obj, "status");
            String code = getString(obj, "code");
            String message = getString(obj, "message");
            if (code.equals("200")) {
                json = getString(obj, "data");
            } else {
                json = message;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            json = e.toString();
        }
        return json;
    }

    private String parseVoidResult(String body) {
        // Action parser for requestVoidAction. It returns "200", the message, or exception text.
        String json = body;
        try {
            JSONObject obj = new JSONObject(body);
            getString(obj, "status");
            String code = getString(obj, "code");
            String message = getString(obj, "message");
            if (code.equals("200")) {
                json = code;
            } else {
                json = message;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            json = e.toString();
        }
        return json;
    }

    private String parseResultActionResult(String body) {
        // Action parser for requestResultAction, with the same returns as parseVoidResult.
        String json = body;
        try {
            JSONObject obj = new JSONObject(body);
            getString(obj, "status");
            String code = getString(obj, "code");
            String message = getString(obj, "message");
            if (code.equals("200")) {
                json = code;
            } else {
                json = message;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            json = e.toString();
        }
        return json;
    }

    private String parseStatusResult(String body) {
        // Action parser for requestStatusAction.
        String json = body;
        try {
            JSONObject obj = new JSONObject(body);
            getString(obj, "status");
            String code = getString(obj, "code");
            String message = getString(obj, "message");
            if (code.equals("200")) {
                json = code;
            } else {
                json = message;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            json = e.toString();
        }
        return json;
    }

    private String parseConfirmResult(String body) {
        // Action parser for requestConfirmAction.
        String json = body;
        try {
            JSONObject obj = new JSONObject(body);
            getString(obj, "status");
            String code = getString(obj, "code");
            String message = getString(obj, "message");
            if (code.equals("200")) {
                json = code;
            } else {
                json = message;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            json = e.toString();
        }
        return json;
    }

    private String parseSubmitResult(String body) {
        // Action parser for requestSubmitAction.
        String json = body;
        try {
            JSONObject obj = new JSONObject(body);
            getString(obj, "status");
            String code = getString(obj, "code");
            String message = getString(obj, "message");
            if (code.equals("200")) {
                json = code;
            } else {
                json = message;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            json = e.toString();
        }
        return json;
    }

    private String parseActionResult(String body) {
        // Action parser for postBody.
        String json = body;
        try {
            JSONObject obj = new JSONObject(body);
            getString(obj, "status");
            String code = getString(obj, "code");
            String message = getString(obj, "message");
            if (code.equals("200")) {
                json = code;
            } else {
                json = message;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            json = e.toString();
        }
        return json;
    }

    private String parseBodyResult(String body) {
        // Action parser for postData.
        String json = body;
        try {
            JSONObject obj = new JSONObject(body);
            getString(obj, "status");
            String code = getString(obj, "code");
            String message = getString(obj, "message");
            if (code.equals("200")) {
                json = code;
            } else {
                json = message;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            json = e.toString();
        }
        return json;
    }

    /**
     * Used by fetchSummaryTree.
     */
    private String parseSummaryData(String body) {
        String json = body;
        try {
            JSONObject obj = new JSONObject(body);
            getString(obj, "status");
            String code = getString(obj, "code");
            String message = getString(obj, "message");
            if (code.equals("200")) {
                json = getString(obj, "data");
            } else {
                json = message;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            json = e.toString();
        }
        return json;
    }

    /**
     * Used by fetchSummaryList.
     */
    private String parseSectionData(String body) {
        String json = body;
        try {
            JSONObject obj = new JSONObject(body);
            getString(obj, "status");
            String code = getString(obj, "code");
            String message = getString(obj, "message");
            if (code.equals("200")) {
                json = getString(obj, "data");
            } else {
                json = message;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            json = e.toString();
        }
        return json;
    }

    /**
     * Used by fetchWarranty. When a builder is given, it receives the message, but only on code
     * "200".
     */
    private String parseWarrantyData(String body, StringBuilder detailBuilder) {
        String json = body;
        try {
            JSONObject obj = new JSONObject(body);
            getString(obj, "status");
            String code = getString(obj, "code");
            String message = getString(obj, "message");
            if (code.equals("200")) {
                json = getString(obj, "data");
                if (detailBuilder != null) {
                    detailBuilder.append(message);
                }
            } else {
                json = message;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            json = e.toString();
        }
        return json;
    }

    private String parseSerialResult(String body, StringBuilder statusBuilder, StringBuilder frameBuilder) {
        // The test here is reversed: only code "400" is a refusal and returns the message. Any
        // other code, including "" from a missing key, is treated as accepted and returned as the
        // code.
        String json = body;
        try {
            JSONObject obj = new JSONObject(body);
            getString(obj, "status");
            String code = getString(obj, "code");
            String message = getString(obj, "message");
            if (code.equals("400")) {
                json = message;
            } else {
                json = code;
                // optJSONArray gives null when data is missing or not an array, and then the
                // status builder stays empty.
                JSONArray arr = obj.optJSONArray("data");
                if (arr != null && arr.length() > 0) {
                    for (int i = 0; i < arr.length(); ++i) {
                        JSONObject item = arr.getJSONObject(i);
                        if (statusBuilder != null) {
                            // Each object's JSON text is appended with no separator. Example: a
                            // data array of two objects gives their two texts back to back in one
                            // string.
                            statusBuilder.append(item.toString());
                        }
                    }
                }
                if (frameBuilder != null) {
                    // The message is passed to the caller as the third success argument.
                    frameBuilder.append(message);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            json = e.toString();
        }
        return json;
    }

    /**
     * Unlike the other parsers, this always returns a code: the reply's code, or "400" when the
     * body is not JSON. The message or exception text goes to detailBuilder.
     */
    private String parseNewsListResult(String body, StringBuilder dataBuilder, StringBuilder detailBuilder) {
        String json = body;
        try {
            JSONObject obj = new JSONObject(body);
            getString(obj, "status");
            String code = getString(obj, "code");
            String message = getString(obj, "message");
            if (code.equals("200")) {
                json = code;
                JSONArray arr = obj.optJSONArray("data");
                // The data array's text is copied only on code "200", and only when data really is
                // an array.
                if (dataBuilder != null && arr != null) {
                    dataBuilder.append(arr.toString());
                }
                if (detailBuilder != null) {
                    detailBuilder.append(message);
                }
            } else {
                // A non-"200" reply still returns its code, so fetchNewsList can pass both code
                // and message to onFailure.
                if (detailBuilder != null) {
                    detailBuilder.append(message);
                }
                json = code;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (detailBuilder != null) {
                detailBuilder.append(e.toString());
            }
            // A body that isn't JSON is reported as code "400", with the exception text as its
            // detail.
            json = "400";
        }
        return json;
    }

    private boolean isSerialRejected(String body) {
        try {
            // Returns true only when the body parses and its code is exactly "400". A body that
            // doesn't parse gives false.
            return getString(new JSONObject(body), "code").equals("400");
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Reads key as text, falling back to "" when json is null or the key is missing. The
     * JSONException's stack trace is printed each time. Callers rely on the "" fallback, for
     * example when calling equals on the code.
     */
    private String getString(JSONObject json, String key) {
        String result = "";
        if (json != null) {
            try {
                result = json.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Reads key with getInt, falling back to 0 when json is null or the value is missing or not a
     * number. For example, a row without "order" gets 0.
     */
    private int optInt(JSONObject json, String key) {
        int result = 0;
        if (json != null) {
            try {
                result = json.getInt(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * A Runnable that carries one page string to fetchNewsList on the thread started by
     * startNewsList.
     */
    private class RequestTask implements Runnable {
        String path;

        /**
         * Stores the page string that fetchNewsList appends to newsListUrl.
         */
        public RequestTask(String path) {
            this.path = path;
        }

        @Override
        public void run() {
            // Runs on the new thread. The reply is delivered through newsHandler, which is read
            // when the reply arrives.
            fetchNewsList(path);
        }
    }
}
