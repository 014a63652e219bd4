/* Part of the stand-in server (see StubServer): notification endpoints (jobs N1-N4). */
package stub.server;

import static stub.server.StubServer.text;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;

/**
 * Notifications are kept in the "notifications" section, one per account and job: account_id,
 * job_id (a job of the "jobs" section), job_type (1 cleaning, 2 repair, 3/5/6 install and job
 * notices), status ("1" unread, "0" read) and message. The list adds the job's customer, address,
 * appointment and distance as the job detail computes them. Reading one, reading all of a tab's
 * category and deleting one change the store.
 */
class NotiApi {

    static void register(StubServer server) {
        server.route("api/technician/job_history", request -> server.withAccount(request,
                account -> Reply.api("200", "success", list(server, account))));
        server.route("api/technician/notification_read/", request -> withNotification(server, request,
                notification -> {
                    notification.addProperty("status", "0");
                    return Reply.api("200", "success", null);
                }));
        server.route("api/technician/notification/", request -> withNotification(server, request,
                notification -> {
                    server.section("notifications").remove(notification);
                    return Reply.api("200", "success", null);
                }));
        server.route("api/technician/notification_read_all/", request -> server.withAccount(request,
                account -> readAll(server, account, request.tail)));
    }

    private interface NotificationHandler {
        Reply handle(JsonObject notification) throws Exception;
    }

    /** The account's notification of the job named by the path below the route. */
    private static Reply withNotification(StubServer server, Request request, NotificationHandler handler) throws Exception {
        return server.withAccount(request, account -> {
            JsonObject notification = find(server, account, request.tail);
            if (notification == null) {
                return AccountApi.refuse("404", "Notification not found.");
            }
            return handler.handle(notification);
        });
    }

    private static JsonObject find(StubServer server, JsonObject account, String jobId) {
        for (JsonElement item : server.section("notifications")) {
            JsonObject notification = item.getAsJsonObject();
            if (text(notification, "account_id").equals(text(account, "id")) && text(notification, "job_id").equals(jobId)) {
                return notification;
            }
        }
        return null;
    }

    private static JsonArray list(StubServer server, JsonObject account) {
        JsonArray rows = new JsonArray();
        for (JsonElement item : server.section("notifications")) {
            JsonObject notification = item.getAsJsonObject();
            JsonObject job = server.find("jobs", "job_id", text(notification, "job_id"));
            if (!text(notification, "account_id").equals(text(account, "id")) || job == null) {
                continue;
            }
            JsonObject full = JobApi.detail(server, account, job);
            JsonObject row = new JsonObject();
            for (String field : new String[]{"job_id", "job_type", "status", "message"}) {
                row.addProperty(field, text(notification, field));
            }
            for (String field : new String[]{"name", "lastname", "address", "sub_district", "district", "province", "postal_code", "radius"}) {
                row.addProperty(field, text(full, field));
            }
            row.addProperty("appointment_datetime", text(job, "appointment_date") + " " + text(job, "appointment_time"));
            rows.add(row);
        }
        return rows;
    }

    /** Marks read every notification of the account in the tab's category: 1, 2, or 3 (types 3, 5 and 6). */
    private static Reply readAll(StubServer server, JsonObject account, String category) {
        List<String> types = category.equals("1") ? Arrays.asList("1") : category.equals("2") ? Arrays.asList("2")
                : category.equals("3") ? Arrays.asList("3", "5", "6") : null;
        if (types == null) {
            return AccountApi.refuse("404", "Category not found.");
        }
        for (JsonElement item : server.section("notifications")) {
            JsonObject notification = item.getAsJsonObject();
            if (text(notification, "account_id").equals(text(account, "id")) && types.contains(text(notification, "job_type"))) {
                notification.addProperty("status", "0");
            }
        }
        return Reply.api("200", "success", null);
    }
}
