/* Part of the stand-in server (see StubServer): main tab, job lists, job detail and work endpoints (jobs M1-M7, J1-J6). */
package stub.server;

import static stub.server.StubServer.text;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Jobs are kept in the "jobs" section in the fields the app reads (job_id, tech_id, cus_id,
 * status_code, job_type_code/_en/_th, appointment_date "dd-MM-yyyy", appointment_time, ...), with
 * their status history ("history"), uploaded pictures ("pictures"), the posted work summary
 * ("summary") and review answers ("answers"). A job's customer is in "customers" (by cus_id), its
 * invoice in "invoices" (by jobNo), the status names in "statuses" (by code), the summary and
 * review forms per job type in "summaries", the newest app version in "app_versions".
 * Status codes: 1 open, 3 accepted, 4 completed (review, then submit), 6 open again, 7/8 at work
 * (after check-in), 9 awaiting payment, 10 paid, 13 summary sent for checking.
 */
class JobApi {

    /** Statuses of a technician's running jobs (upcoming list) and of his finished ones (history). */
    private static final List<String> CURRENT = Arrays.asList("3", "4", "7", "8");
    private static final List<String> OPEN = Arrays.asList("1", "6");
    private static final List<String> AT_WORK = Arrays.asList("3", "7", "8");
    /** Check-in is taken within this distance of the customer, as the app offers it. */
    private static final double CHECK_IN_METERS = 160;

    static void register(StubServer server) {
        server.route("api/app/status", request -> appStatus(server, request));
        server.route("api/technician/job_recommend", request -> server.withAccount(request,
                account -> Reply.api("200", "success", jobList(server, account, null))));
        server.route("api/technician/job_current", request -> server.withAccount(request,
                account -> Reply.api("200", "success", jobList(server, account, CURRENT))));
        server.route("api/technician/job_pending", request -> server.withAccount(request,
                account -> Reply.api("200", "success", jobList(server, account, Arrays.asList("5", "9", "10", "11", "12", "13", "14", "15")))));
        server.route("api/technician/job_detail/", request -> withJob(server, request,
                (account, job) -> Reply.api("200", "success", one(detail(server, account, job)))));
        server.route("api/technician/job_status/", request -> withJob(server, request,
                (account, job) -> Reply.api("200", "success", history(server, job))));
        server.route("api/technician/job_summary", request -> server.withAccount(request,
                account -> Reply.api("200", "success", statusTotals(server, account))));
        server.route("api/technician/task_list", request -> server.withAccount(request,
                account -> Reply.api("200", "success", tasks(server, account))));
        server.route("api/technician/invoice_list", request -> server.withAccount(request,
                account -> Reply.api("200", "success", invoices(server, account))));
        server.route("api/technician/invoice/", request -> server.withAccount(request,
                account -> invoice(server, account, request)));
        server.route("api/technician/job_result/", request -> withJob(server, request,
                (account, job) -> accept(server, account, job)));
        server.route("api/technician/job_submit/", request -> withJob(server, request,
                (account, job) -> submit(server, account, job)));
        server.route("api/technician/check_in", request -> server.withAccount(request,
                account -> checkIn(server, account, request)));
        server.route("api/technician/summary_detail/", request -> withJob(server, request,
                (account, job) -> Reply.api("200", "success", workSummary(server, job))));
        server.route("api/technician/summary_post/", request -> withJob(server, request,
                (account, job) -> postWorkSummary(server, account, job, request)));
        server.route("api/technician/summary/", request -> withJob(server, request,
                (account, job) -> "POST".equals(request.method) ? postReview(server, account, job, request)
                        : Reply.api("200", "success", review(server, job))));
        server.route("api/upload/", request -> server.withAccount(request,
                account -> upload(server, account, request)));
    }

    private interface JobHandler {
        Reply handle(JsonObject account, JsonObject job) throws Exception;
    }

    /** The job named by the path below the route; only an open job or the technician's own. */
    private static Reply withJob(StubServer server, Request request, JobHandler handler) throws Exception {
        return server.withAccount(request, account -> {
            JsonObject job = server.find("jobs", "job_id", request.tail);
            if (job == null || !(OPEN.contains(text(job, "status_code")) || isOwn(account, job))) {
                return AccountApi.refuse("404", "Job not found.");
            }
            return handler.handle(account, job);
        });
    }

    private static boolean isOwn(JsonObject account, JsonObject job) {
        return text(job, "tech_id").equals(text(account, "id"));
    }

    private static JsonArray one(JsonObject item) {
        JsonArray array = new JsonArray();
        array.add(item);
        return array;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private static void setStatus(JsonObject job, String code) {
        job.addProperty("status_code", code);
        JsonObject entry = new JsonObject();
        entry.addProperty("status_code", code);
        entry.addProperty("datetime", now());
        if (!job.has("history")) {
            job.add("history", new JsonArray());
        }
        job.getAsJsonArray("history").add(entry);
    }

    // ---------- App version ----------

    /** 200 when the sent version is the newest for its app and device, else 202 with the prompt. */
    private static Reply appStatus(StubServer server, Request request) {
        JsonObject latest = null;
        for (JsonElement item : server.section("app_versions")) {
            JsonObject version = item.getAsJsonObject();
            if (text(version, "app").equals(request.param("app")) && text(version, "device").equals(request.param("device"))) {
                latest = version;
            }
        }
        if (latest == null) {
            return AccountApi.refuse("400", "Unknown app.");
        }
        if (compareVersions(request.param("version"), text(latest, "version")) < 0) {
            JsonObject body = new JsonObject();
            body.addProperty("status", "success");
            body.addProperty("code", "202");
            body.addProperty("title", text(latest, "title"));
            body.addProperty("message", text(latest, "message"));
            return Reply.json(body);
        }
        return Reply.api("200", "Up to date.", null);
    }

    private static int compareVersions(String a, String b) {
        String[] left = a.split("\\.");
        String[] right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int l = i < left.length ? parse(left[i]) : 0;
            int r = i < right.length ? parse(right[i]) : 0;
            if (l != r) {
                return Integer.compare(l, r);
            }
        }
        return 0;
    }

    private static int parse(String number) {
        try {
            return Integer.parseInt(number.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---------- Lists ----------

    /** Open jobs (statuses null) or the technician's jobs in the given statuses, as list rows. */
    private static JsonArray jobList(StubServer server, JsonObject account, List<String> statuses) {
        JsonArray rows = new JsonArray();
        for (JsonElement item : server.section("jobs")) {
            JsonObject job = item.getAsJsonObject();
            boolean wanted = statuses == null ? OPEN.contains(text(job, "status_code"))
                    : isOwn(account, job) && statuses.contains(text(job, "status_code"));
            if (wanted) {
                JsonObject full = detail(server, account, job);
                JsonObject row = new JsonObject();
                for (String field : new String[]{"job_id", "appointment_date", "appointment_time", "status_code",
                        "job_type_en", "job_type_th", "job_type_code", "job_status_en", "job_status_th", "name",
                        "lastname", "radius", "latitude", "longitude"}) {
                    row.addProperty(field, text(full, field));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** The job with its customer, status names, dates in both languages and distance. */
    static JsonObject detail(StubServer server, JsonObject account, JsonObject job) {
        JsonObject full = new JsonObject();
        for (String field : job.keySet()) {
            if (job.get(field).isJsonPrimitive()) {
                full.add(field, job.get(field));
            }
        }
        JsonObject customer = server.find("customers", "cus_id", text(job, "cus_id"));
        for (String field : new String[]{"name", "lastname", "telephone", "address", "sub_district", "district", "province",
                "postal_code", "latitude", "longitude", "profile_picture"}) {
            full.addProperty(field, text(customer, field));
        }
        JsonObject status = server.find("statuses", "code", text(job, "status_code"));
        full.addProperty("job_status_en", text(status, "name_en"));
        full.addProperty("job_status_th", text(status, "name_th"));
        try {
            Date date = new SimpleDateFormat("dd-MM-yyyy", Locale.US).parse(text(job, "appointment_date"));
            full.addProperty("appointment_date_en", new SimpleDateFormat("dd MMM yyyy", Locale.US).format(date));
            String thai = new SimpleDateFormat("dd MMM yyyy", new Locale("th", "TH")).format(date);
            String year = new SimpleDateFormat("yyyy", Locale.US).format(date);
            full.addProperty("appointment_date_th", thai.replace(year, String.valueOf(Integer.parseInt(year) + 543)));
        } catch (java.text.ParseException e) {
            full.addProperty("appointment_date_en", text(job, "appointment_date"));
            full.addProperty("appointment_date_th", text(job, "appointment_date"));
        }
        full.addProperty("radius", "");
        if (!text(account, "latitude").isEmpty() && !text(customer, "latitude").isEmpty()) {
            double meters = distance(Double.parseDouble(text(account, "latitude")), Double.parseDouble(text(account, "longitude")),
                    Double.parseDouble(text(customer, "latitude")), Double.parseDouble(text(customer, "longitude")));
            full.addProperty("radius", String.format(Locale.US, "%.1f km", meters / 1000));
        }
        return full;
    }

    /** Great-circle distance in metres. */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371009 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static JsonArray history(StubServer server, JsonObject job) throws java.text.ParseException {
        JsonArray rows = new JsonArray();
        if (job.has("history")) {
            for (JsonElement item : job.getAsJsonArray("history")) {
                JsonObject entry = item.getAsJsonObject();
                JsonObject status = server.find("statuses", "code", text(entry, "status_code"));
                Date at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(text(entry, "datetime"));
                JsonObject row = new JsonObject();
                row.addProperty("name_en", text(status, "name_en"));
                row.addProperty("name_th", text(status, "name_th"));
                row.addProperty("update_datetime_en", new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.US).format(at));
                row.addProperty("update_datetime_th", new SimpleDateFormat("dd MMM yyyy HH:mm", new Locale("th", "TH")).format(at));
                rows.add(row);
            }
        }
        return rows;
    }

    // ---------- Summary (pie chart) ----------

    private static JsonArray statusTotals(StubServer server, JsonObject account) {
        JsonArray rows = new JsonArray();
        for (JsonElement item : server.section("statuses")) {
            JsonObject status = item.getAsJsonObject();
            int total = 0;
            for (JsonElement jobItem : server.section("jobs")) {
                JsonObject job = jobItem.getAsJsonObject();
                if (isOwn(account, job) && text(job, "status_code").equals(text(status, "code"))) {
                    total++;
                }
            }
            if (total > 0) {
                JsonObject row = new JsonObject();
                row.addProperty("tech_id", text(account, "id"));
                row.addProperty("status_code", text(status, "code"));
                row.addProperty("name_en", text(status, "name_en"));
                row.addProperty("name_th", text(status, "name_th"));
                row.addProperty("total", String.valueOf(total));
                rows.add(row);
            }
        }
        return rows;
    }

    /** One row per job of the technician, with its fee (service cost, or the install total). */
    private static JsonArray tasks(StubServer server, JsonObject account) {
        JsonArray rows = new JsonArray();
        for (JsonElement item : server.section("jobs")) {
            JsonObject job = item.getAsJsonObject();
            if (isOwn(account, job)) {
                JsonObject status = server.find("statuses", "code", text(job, "status_code"));
                String fee = Arrays.asList("4", "5", "6").contains(text(job, "job_type_code"))
                        ? text(job, "install_total") : text(job, "service_cost");
                JsonObject row = new JsonObject();
                row.addProperty("jobNo", text(job, "job_id"));
                row.addProperty("tech_id", text(account, "id"));
                row.addProperty("status_code", text(job, "status_code"));
                row.addProperty("name_en", text(status, "name_en"));
                row.addProperty("name_th", text(status, "name_th"));
                row.addProperty("appointment_datetime", text(job, "appointment_date") + " " + text(job, "appointment_time"));
                for (String code : new String[]{"3", "4", "5", "8", "9"}) {
                    row.addProperty("qty_st" + code, text(job, "status_code").equals(code) ? "1" : "0");
                }
                row.addProperty("serv_cost", text(job, "service_cost"));
                row.addProperty("total_fee", fee);
                row.addProperty("wait_fee", "9".equals(text(job, "status_code")) ? fee : "0");
                rows.add(row);
            }
        }
        return rows;
    }

    private static JsonArray invoices(StubServer server, JsonObject account) {
        JsonArray rows = new JsonArray();
        for (JsonElement item : server.section("invoices")) {
            JsonObject invoice = item.getAsJsonObject();
            if (isOwn(account, server.find("jobs", "job_id", text(invoice, "jobNo")))) {
                JsonObject row = invoice.deepCopy();
                row.remove("slip");
                row.remove("slip_thumbnail");
                rows.add(row);
            }
        }
        return rows;
    }

    private static Reply invoice(StubServer server, JsonObject account, Request request) {
        String jobNo = request.tail;
        JsonObject invoice = server.find("invoices", "jobNo", jobNo);
        if (invoice == null || !isOwn(account, server.find("jobs", "job_id", jobNo))) {
            return AccountApi.refuse("404", "Invoice not found.");
        }
        JsonObject reply = invoice.deepCopy();
        reply.addProperty("slip", ClubApi.pageUrl(request, "img/club/upload/" + text(invoice, "slip")));
        reply.addProperty("slip_thumbnail", ClubApi.pageUrl(request, "img/club/upload/" + text(invoice, "slip_thumbnail")));
        return Reply.api("200", "success", reply);
    }

    // ---------- Actions ----------

    /** Takes an open job for the technician. */
    private static Reply accept(StubServer server, JsonObject account, JsonObject job) {
        if (!OPEN.contains(text(job, "status_code"))) {
            return AccountApi.refuse("400", "This job has already been taken.");
        }
        job.addProperty("tech_id", text(account, "id"));
        setStatus(job, "3");
        return Reply.api("200", "Job accepted.", null);
    }

    /** Hands over a completed job whose review is in: it then waits for payment. */
    private static Reply submit(StubServer server, JsonObject account, JsonObject job) {
        if (!isOwn(account, job) || !"4".equals(text(job, "status_code"))) {
            return AccountApi.refuse("400", "The job can't be handed over now.");
        }
        if (!"1".equals(text(job, "review"))) {
            return AccountApi.refuse("400", "The customer review is missing.");
        }
        setStatus(job, "9");
        return Reply.api("200", "Job handed over.", null);
    }

    /** Check-in at the customer, within CHECK_IN_METERS of the customer's place. */
    private static Reply checkIn(StubServer server, JsonObject account, Request request) {
        JsonObject job = server.find("jobs", "job_id", request.param("job_id"));
        if (job == null || !isOwn(account, job)) {
            return AccountApi.refuse("404", "Job not found.");
        }
        if (!AT_WORK.contains(text(job, "status_code"))) {
            return AccountApi.refuse("400", "Check-in is not open for this job.");
        }
        JsonObject customer = server.find("customers", "cus_id", text(job, "cus_id"));
        double meters;
        try {
            meters = distance(Double.parseDouble(request.param("latitude")), Double.parseDouble(request.param("longitude")),
                    Double.parseDouble(text(customer, "latitude")), Double.parseDouble(text(customer, "longitude")));
        } catch (NumberFormatException e) {
            return AccountApi.refuse("400", "No position.");
        }
        if (meters > CHECK_IN_METERS) {
            return AccountApi.refuse("400", "Too far from the customer.");
        }
        JsonObject entry = new JsonObject();
        entry.addProperty("latitude", request.param("latitude"));
        entry.addProperty("longitude", request.param("longitude"));
        entry.addProperty("datetime", now());
        if (!job.has("check_ins")) {
            job.add("check_ins", new JsonArray());
        }
        job.getAsJsonArray("check_ins").add(entry);
        if ("3".equals(text(job, "status_code"))) {
            setStatus(job, "8");
        }
        return Reply.api("200", "Checked in.", null);
    }

    // ---------- Work summary and review ----------

    private static JsonObject form(StubServer server, JsonObject job) {
        JsonObject form = server.find("summaries", "job_type_code", text(job, "job_type_code"));
        return form != null ? form : server.find("summaries", "job_type_code", "");
    }

    /** The posted summary of the job, else the empty form of its job type. */
    private static JsonArray workSummary(StubServer server, JsonObject job) {
        if (job.has("summary")) {
            return job.getAsJsonArray("summary").deepCopy();
        }
        JsonObject form = form(server, job);
        return form == null ? new JsonArray() : form.getAsJsonArray("detail").deepCopy();
    }

    /**
     * Takes the filled summary (the app's records: headerTh, headerEn, groups[titleTh, titleEn,
     * rows[...]]) after the customer's signature is uploaded, and sends the job for checking.
     */
    private static Reply postWorkSummary(StubServer server, JsonObject account, JsonObject job, Request request) {
        if (!isOwn(account, job) || !Arrays.asList("7", "8").contains(text(job, "status_code"))) {
            return AccountApi.refuse("400", "The summary can't be sent now.");
        }
        if (request.json == null || !request.json.isJsonArray() || request.json.getAsJsonArray().size() == 0) {
            return AccountApi.refuse("400", "The summary is empty.");
        }
        if (!hasPicture(job, job.get("job_id").getAsString() + "/signature")) {
            return AccountApi.refuse("400", "The customer's signature is missing.");
        }
        JsonArray summary = new JsonArray();
        for (JsonElement item : request.json.getAsJsonArray()) {
            JsonObject part = item.getAsJsonObject();
            JsonObject section = new JsonObject();
            section.addProperty("header_th", text(part, "headerTh"));
            section.addProperty("header_en", text(part, "headerEn"));
            JsonArray body = new JsonArray();
            for (JsonElement groupItem : part.has("groups") ? part.getAsJsonArray("groups") : new JsonArray()) {
                JsonObject group = groupItem.getAsJsonObject();
                JsonObject outGroup = new JsonObject();
                outGroup.addProperty("title_th", text(group, "titleTh"));
                outGroup.addProperty("title_en", text(group, "titleEn"));
                JsonArray rows = new JsonArray();
                for (JsonElement rowItem : group.has("rows") ? group.getAsJsonArray("rows") : new JsonArray()) {
                    JsonObject row = rowItem.getAsJsonObject();
                    JsonObject outRow = new JsonObject();
                    outRow.addProperty("title_th", text(row, "titleTh"));
                    outRow.addProperty("title_en", text(row, "titleEn"));
                    outRow.addProperty("sn", text(row, "sn"));
                    outRow.addProperty("value", text(row, "value"));
                    outRow.addProperty("input_type", text(row, "inputType"));
                    outRow.addProperty("unit", text(row, "unit"));
                    outRow.addProperty("order", parse(text(row, "order")));
                    outRow.addProperty("staff_checked", text(row, "staffChecked"));
                    outRow.addProperty("staff_comment", text(row, "staffComment"));
                    rows.add(outRow);
                }
                outGroup.add("value", rows);
                body.add(outGroup);
            }
            section.add("body", body);
            summary.add(section);
        }
        job.add("summary", summary);
        setStatus(job, "13");
        return Reply.api("200", "Summary sent.", null);
    }

    private static boolean hasPicture(JsonObject job, String path) {
        for (JsonElement item : job.has("pictures") ? job.getAsJsonArray("pictures") : new JsonArray()) {
            if (text(item.getAsJsonObject(), "path").equals(path)) {
                return true;
            }
        }
        return false;
    }

    /** The review form of the job's type, with the answers given so far. */
    private static JsonArray review(StubServer server, JsonObject job) {
        JsonObject form = form(server, job);
        JsonArray sections = form == null ? new JsonArray() : form.getAsJsonArray("review").deepCopy();
        JsonObject answers = job.has("answers") ? job.getAsJsonObject("answers") : new JsonObject();
        for (JsonElement section : sections) {
            for (JsonElement question : section.getAsJsonObject().getAsJsonArray("body")) {
                String id = text(question.getAsJsonObject(), "title_id");
                if (answers.has(id)) {
                    question.getAsJsonObject().addProperty("value", answers.get(id).getAsString());
                }
            }
        }
        return sections;
    }

    /** Takes the customer's answers (the app's records: titleId, value); every question needs one. */
    private static Reply postReview(StubServer server, JsonObject account, JsonObject job, Request request) {
        if (!isOwn(account, job) || !"4".equals(text(job, "status_code"))) {
            return AccountApi.refuse("400", "The review can't be sent now.");
        }
        if (request.json == null || !request.json.isJsonArray()) {
            return AccountApi.refuse("400", "No answers.");
        }
        JsonObject given = new JsonObject();
        for (JsonElement item : request.json.getAsJsonArray()) {
            JsonObject answer = item.getAsJsonObject();
            if (!text(answer, "titleId").isEmpty()) {
                given.addProperty(text(answer, "titleId"), text(answer, "value"));
            }
        }
        for (JsonElement section : review(server, job)) {
            for (JsonElement question : section.getAsJsonObject().getAsJsonArray("body")) {
                String id = text(question.getAsJsonObject(), "title_id");
                if (text(given, id).isEmpty()) {
                    return AccountApi.refuse("400", "Question " + id + " has no answer.");
                }
            }
        }
        job.add("answers", given);
        job.addProperty("review", "1");
        return Reply.api("200", "Review sent.", null);
    }

    // ---------- Pictures ----------

    /**
     * Pictures of a job: install/JOB/..., assessment/JOB/..., default/JOB/... or JOB/TYPE (for
     * example JOB/signature). Each keeps its path, part name and size in the job's "pictures", and
     * is shown under img/club/upload/PART/NAME.png (NAME: JOB_ORDER of install/JOB/ORDER, or JOB).
     */
    private static Reply upload(StubServer server, JsonObject account, Request request) {
        String[] parts = request.tail.split("/");
        boolean kind = Arrays.asList("install", "assessment", "default").contains(parts[0]);
        String jobId = kind ? (parts.length > 1 ? parts[1] : "") : parts[0];
        JsonObject job = server.find("jobs", "job_id", jobId);
        if (job == null || !isOwn(account, job)) {
            return AccountApi.refuse("404", "Job not found.");
        }
        if (request.files.isEmpty()) {
            return AccountApi.refuse("400", "No picture.");
        }
        if (!job.has("pictures")) {
            job.add("pictures", new JsonArray());
        }
        String shown = kind ? request.tail.substring(parts[0].length() + 1).replace('/', '_') : jobId;
        for (String name : request.files.keySet()) {
            server.uploads.put(name + "/" + shown + ".png", request.files.get(name));
            JsonObject picture = new JsonObject();
            picture.addProperty("path", request.tail);
            picture.addProperty("part", name);
            picture.addProperty("size", request.files.get(name).length);
            job.getAsJsonArray("pictures").add(picture);
        }
        return Reply.api("200", "Uploaded.", null);
    }
}
