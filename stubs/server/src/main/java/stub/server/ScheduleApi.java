/*
 * Part of the stand-in server (see StubServer): schedule and job-offer endpoints of the older form
 * API (jobs S1-S6). The jobs live in the "tech_jobs" section: a job is open (status_code "1", no
 * tech_id) until a technician accepts it ("3"), and accepted until its report is sent ("4"); "5" is
 * a job the customer cancelled. Each job keeps its air-conditioner units, whose warranty data the
 * schedule's info dialog reads by serial.
 */
package stub.server;

import static stub.server.StubServer.text;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

class ScheduleApi {

    /** The fields of a job as the app reads them (TechJobService); absent ones are answered as "". */
    private static final String[] JOB_FIELDS = {"id", "tech_id", "cus_id", "appointment_datetime", "telephone",
            "symptom", "latitude", "longitude", "radius", "status_code", "type_code", "check_sheet", "rating",
            "customer_message", "pic_in", "pic_out", "create_datetime", "update_datetime", "cus_email", "cus_name",
            "cus_lastname", "fb_id", "cus_telephone", "cus_latitude", "cus_longitude", "cus_device_token"};

    /** The warranty fields of a unit as the app reads them (WarrantyFetcher). */
    private static final String[] UNIT_FIELDS = {"unit", "type", "model_name", "model_no", "image",
            "default_warranty", "e_warranty", "active_date", "parts_warranty", "comp_warranty", "latitude",
            "longitude", "iot"};

    static void register(StubServer server) {
        server.route("tech/accepted_jobs.php", request -> jobs(server, request, true));
        server.route("tech/unaccepted_jobs.php", request -> jobs(server, request, false));
        server.route("tech/accept_job.php", request -> accept(server, request));
        server.route("tech/complete_job.php", request -> complete(server, request));
        server.route("club/warranty.php", request -> warranty(server, request));
        // The job-detail address is shared with the REST API (GET + id): the form API POSTs tech_token.
        StubServer.Handler rest = server.handler("api/technician/job_detail/");
        server.route("api/technician/job_detail/", request -> request.method.equals("POST")
                && request.tail.isEmpty() ? detail(server, request)
                : rest != null ? rest.handle(request) : Reply.status(404, "not found"));
    }

    /** The form API's answer: {"status", "code", "message", "data"}; status "200" or "400". */
    static Reply answer(boolean success, String message, JsonElement data) {
        JsonObject body = new JsonObject();
        body.addProperty("status", success ? "200" : "400");
        body.addProperty("code", success ? "SUCCESS" : "FAILED");
        body.addProperty("message", message);
        if (data != null) {
            body.add("data", data);
        }
        return Reply.json(body);
    }

    /** The technician of the request's tech_token, else null. */
    private static JsonObject technician(StubServer server, Request request) {
        String id = server.tokens.accountOf(request.param("tech_token"));
        return id == null ? null : server.find("accounts", "id", id);
    }

    private interface JobHandler {
        Reply handle(JsonObject tech, JsonObject job) throws Exception;
    }

    /**
     * Runs the handler for the technician of the request's tech_token and the job of its job_id,
     * under the store's lock; a request without a valid token or with an unknown job is refused.
     */
    private static Reply withJob(StubServer server, Request request, JobHandler handler) throws Exception {
        JsonObject tech = technician(server, request);
        if (tech == null) {
            return answer(false, "Token invalid", null);
        }
        synchronized (server) {
            JsonObject job = server.find("tech_jobs", "id", request.param("job_id"));
            if (job == null) {
                return answer(false, "Job not found", null);
            }
            return handler.handle(tech, job);
        }
    }

    /** A job as the app reads it: its fields, and its units' serials as a JSON array. */
    private static JsonObject view(JsonObject job) {
        JsonObject out = new JsonObject();
        for (String name : JOB_FIELDS) {
            out.addProperty(name, text(job, name));
        }
        JsonArray serials = new JsonArray();
        if (job.has("units")) {
            for (JsonElement unit : job.getAsJsonArray("units")) {
                serials.add(text(unit.getAsJsonObject(), "serial"));
            }
        }
        out.add("serials", serials);
        return out;
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date());
    }

    /** accepted = the technician's own jobs (accepted, done or cancelled); else the open jobs. */
    static Reply jobs(StubServer server, Request request, boolean accepted) {
        JsonObject tech = technician(server, request);
        if (tech == null) {
            return answer(false, "Token invalid", null);
        }
        JsonArray data = new JsonArray();
        synchronized (server) {
            for (JsonElement item : server.section("tech_jobs")) {
                JsonObject job = item.getAsJsonObject();
                boolean open = text(job, "status_code").equals("1") && text(job, "tech_id").isEmpty();
                if (accepted ? text(job, "tech_id").equals(text(tech, "id")) : open) {
                    data.add(view(job));
                }
            }
        }
        return answer(true, "", data);
    }

    /** One job: an open one (an offer) or one of the technician's own. */
    static Reply detail(StubServer server, Request request) throws Exception {
        return withJob(server, request, (tech, job) -> {
            String owner = text(job, "tech_id");
            if (!owner.isEmpty() && !owner.equals(text(tech, "id"))) {
                return answer(false, "Job already taken", null);
            }
            return answer(true, "", view(job));
        });
    }

    /** Takes an open job for the technician; a job someone has taken (or cancelled) is refused. */
    static Reply accept(StubServer server, Request request) throws Exception {
        return withJob(server, request, (tech, job) -> {
            if (!text(job, "status_code").equals("1") || !text(job, "tech_id").isEmpty()) {
                return answer(false, "Job already taken", null);
            }
            job.addProperty("tech_id", text(tech, "id"));
            job.addProperty("status_code", "3");
            job.addProperty("update_datetime", now());
            return answer(true, "Accepted", null);
        });
    }

    /** The service report of an accepted job: its check sheet and both photos; the job is then done. */
    static Reply complete(StubServer server, Request request) throws Exception {
        return withJob(server, request, (tech, job) -> {
            if (!text(job, "tech_id").equals(text(tech, "id"))) {
                return answer(false, "Job not found", null);
            }
            if (!text(job, "status_code").equals("3")) {
                return answer(false, "Job is not open for a report", null);
            }
            byte[] in = request.files.get("pic_in");
            byte[] out = request.files.get("pic_out");
            if (in == null || in.length == 0 || out == null || out.length == 0) {
                return answer(false, "Picture required", null);
            }
            JsonElement sheet;
            try {
                sheet = JsonParser.parseString(request.param("check_sheet"));
            } catch (RuntimeException e) {
                sheet = null;
            }
            if (sheet == null || !sheet.isJsonArray()) {
                return answer(false, "Check sheet invalid", null);
            }
            job.addProperty("check_sheet", sheet.toString());
            job.addProperty("pic_in", "job_" + text(job, "id") + "_in_" + in.length + ".jpg");
            job.addProperty("pic_out", "job_" + text(job, "id") + "_out_" + out.length + ".jpg");
            job.addProperty("status_code", "4");
            job.addProperty("update_datetime", now());
            return answer(true, "Completed", null);
        });
    }

    /** The warranty of a unit by serial, with the other units of its installation, keyed by serial. */
    static Reply warranty(StubServer server, Request request) {
        if (server.account(request) == null) {
            return answer(false, "Token invalid", null);
        }
        String serial = request.param("serial");
        synchronized (server) {
            for (JsonElement item : server.section("tech_jobs")) {
                JsonArray units = item.getAsJsonObject().has("units")
                        ? item.getAsJsonObject().getAsJsonArray("units") : new JsonArray();
                for (JsonElement unit : units) {
                    if (text(unit.getAsJsonObject(), "serial").equals(serial)) {
                        JsonObject data = new JsonObject();
                        for (JsonElement each : units) {
                            JsonObject entry = new JsonObject();
                            for (String name : UNIT_FIELDS) {
                                entry.addProperty(name, text(each.getAsJsonObject(), name));
                            }
                            data.add(text(each.getAsJsonObject(), "serial"), entry);
                        }
                        return answer(true, "", data);
                    }
                }
            }
        }
        return answer(false, "Serial not found", null);
    }
}
