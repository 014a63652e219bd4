/* Part of the stand-in server (see StubServer): older form API of the club home, rewards and profile (jobs C1-C9). */
package stub.server;

import static stub.server.StubServer.text;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Answers in the form API's envelope {status, code, message, data}: code "SUCCESS" (status "200"),
 * else code "FAILED" (status "400") with the message the app matches ("Token invalid",
 * "A/C already used." ...). Rows of a history page: 20, pages counted from 0.
 * Store: accounts (score, deal_score, dealer, cus_valid, first_confirm and the profile), ac_codes
 * (serial, unit "single"/"indoor"/"card", model, point, indoor of a card, used_by/used_at,
 * activated_at), point_records, dealer_records, club_error_codes, rewards, club_settings.
 */
class ClubApi {

    static final int PAGE_ROWS = 20;

    static void register(StubServer server) {
        server.route("club/ac_reward.php", request -> redeem(server, request));
        server.route("club/reward_history.php", request -> rewardHistory(server, request));
        server.route("club/reward_score.php", request -> rewardScore(server, request));
        server.route("club/deal_reward_history.php", request -> dealRewardHistory(server, request));
        server.route("club/dealer_target.php", request -> dealerTarget(server, request));
        server.route("club/error_code.php", request -> errorCodes(server, request));
        server.route("club/app_version.php", request -> appVersion(server, request));
        server.route("club/profile.php", request -> profile(server, request));
        server.route("club/validation.php", request -> validation(server, request));
        server.route("club/upload_picture.php", request -> uploadPicture(server, request));
        server.route("club/warranty_location.php", request -> activateWarranty(server, request));
        server.route("club/page/", request -> Reply.status(200, "<html><body>" + request.tail + "</body></html>"));
        server.route("tech/online_status.php", request -> techField(server, request, "online_status"));
        server.route("tech/device_token.php", request -> techField(server, request, "device_token"));
    }

    /** The older API's envelope: code "SUCCESS" or a reason, status "200" or "400". */
    static Reply form(String code, String message, JsonElement data) {
        JsonObject body = new JsonObject();
        body.addProperty("status", code.equals("SUCCESS") ? "200" : "400");
        body.addProperty("code", code);
        body.addProperty("message", message);
        if (data != null) {
            body.add("data", data);
        }
        return Reply.json(body);
    }

    static Reply refuse(String message) {
        return form("FAILED", message, null);
    }

    static int number(JsonObject object, String field) {
        String value = text(object, field);
        return value.isEmpty() ? 0 : Integer.parseInt(value);
    }

    /** A coordinate as the app sends it ("0.0" when it has no location). */
    static double coordinate(String value) {
        return value.isEmpty() ? 0 : Double.parseDouble(value);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** A page address of this server, as the app's web views open it. */
    static String pageUrl(Request request, String path) {
        return "http://" + request.header("Host") + "/" + path;
    }

    static JsonObject settings(StubServer server) {
        JsonArray section = server.section("club_settings");
        return section.size() > 0 ? section.get(0).getAsJsonObject() : new JsonObject();
    }

    /** The records of one account, newest first. */
    static List<JsonObject> recordsOf(StubServer server, String section, String field, String accountId) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement item : server.section(section)) {
            JsonObject row = item.getAsJsonObject();
            if (text(row, field).equals(accountId)) {
                rows.add(row);
            }
        }
        rows.sort((a, b) -> text(b, "datetime").compareTo(text(a, "datetime")));
        return rows;
    }

    /** One page (counted from 0) of the rows as data {pages, list_count, list}; keys: the fields copied. */
    static JsonObject page(List<JsonObject> rows, String page, String... keys) {
        int number = page.isEmpty() ? 0 : Math.max(0, Integer.parseInt(page));
        JsonArray list = new JsonArray();
        for (int i = number * PAGE_ROWS; i < Math.min(rows.size(), (number + 1) * PAGE_ROWS); i++) {
            JsonObject row = new JsonObject();
            for (String key : keys) {
                row.addProperty(key, text(rows.get(i), key));
            }
            list.add(row);
        }
        JsonObject data = new JsonObject();
        data.addProperty("pages", String.valueOf((rows.size() + PAGE_ROWS - 1) / PAGE_ROWS));
        data.addProperty("list_count", String.valueOf(rows.size()));
        data.add("list", list);
        return data;
    }

    /** A single A/C code: adds its points to the account once; a second redeem is refused. */
    static synchronized Reply redeem(StubServer server, Request request) {
        JsonObject account = server.account(request);
        if (account == null) {
            return refuse("Token invalid");
        }
        JsonObject code = server.find("ac_codes", "serial", request.param("serial"));
        if (code == null || !text(code, "unit").equals("single")) {
            return refuse("A/C not found.");
        }
        if (!text(code, "used_by").isEmpty()) {
            return refuse("A/C already used.");
        }
        code.addProperty("used_by", text(account, "id"));
        code.addProperty("used_at", now());
        account.addProperty("score", String.valueOf(number(account, "score") + number(code, "point")));
        JsonObject record = new JsonObject();
        record.addProperty("account", text(account, "id"));
        record.addProperty("air_serial", text(code, "serial"));
        record.addProperty("latitude", text(account, "latitude"));
        record.addProperty("longitude", text(account, "longitude"));
        record.addProperty("datetime", text(code, "used_at"));
        record.addProperty("model_name", text(code, "model"));
        record.addProperty("air_score", text(code, "point"));
        server.section("point_records").add(record);
        JsonObject data = new JsonObject();
        data.addProperty("point", text(code, "point"));
        data.addProperty("model", text(code, "model"));
        return form("SUCCESS", "A/C reward successful", data);
    }

    static Reply rewardHistory(StubServer server, Request request) {
        JsonObject account = server.account(request);
        if (account == null) {
            return refuse("Token invalid");
        }
        JsonObject data = page(recordsOf(server, "point_records", "account", text(account, "id")), request.param("page"),
                "air_serial", "latitude", "longitude", "datetime", "model_name", "air_score");
        data.addProperty("cus_score", text(account, "score"));
        return form("SUCCESS", "", data);
    }

    static Reply rewardScore(StubServer server, Request request) {
        if (server.account(request) == null) {
            return refuse("Token invalid");
        }
        JsonArray rewards = new JsonArray();
        for (JsonElement item : server.section("rewards")) {
            JsonObject reward = item.getAsJsonObject();
            JsonObject row = new JsonObject();
            row.addProperty("point", text(reward, "point"));
            row.addProperty("detail", text(reward, "detail"));
            row.addProperty("url", pageUrl(request, text(reward, "path")));
            rewards.add(row);
        }
        JsonObject data = new JsonObject();
        data.add("reward", rewards);
        return form("SUCCESS", "", data);
    }

    /** The dealer of the request, or a refusal (bad token, or an account that is no dealer). */
    static Object dealer(StubServer server, Request request) {
        JsonObject account = server.account(request);
        if (account == null) {
            return refuse("Token invalid");
        }
        return text(account, "dealer").equals("1") ? account : refuse("Not dealer account");
    }

    static Reply dealRewardHistory(StubServer server, Request request) {
        Object dealer = dealer(server, request);
        if (dealer instanceof Reply) {
            return (Reply) dealer;
        }
        JsonObject account = (JsonObject) dealer;
        JsonObject data = page(recordsOf(server, "dealer_records", "dealer", text(account, "id")), request.param("page"),
                "air_serial", "latitude", "longitude", "datetime", "model_name", "air_score", "name");
        data.addProperty("deal_score", text(account, "deal_score"));
        return form("SUCCESS", "", data);
    }

    /** Q1..Q4: the dealer's points of each quarter of this year; AC: the year's points toward the travel target. */
    static Reply dealerTarget(StubServer server, Request request) {
        Object dealer = dealer(server, request);
        if (dealer instanceof Reply) {
            return (Reply) dealer;
        }
        JsonObject account = (JsonObject) dealer;
        List<JsonObject> rows = recordsOf(server, "dealer_records", "dealer", text(account, "id"));
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        int[] quarters = new int[4];
        for (JsonObject row : rows) {
            String datetime = text(row, "datetime");
            if (datetime.startsWith(year)) {
                quarters[(Integer.parseInt(datetime.substring(5, 7)) - 1) / 3] += number(row, "air_score");
            }
        }
        JsonObject settings = settings(server);
        JsonObject data = page(rows, request.param("page"), "air_serial", "datetime", "model_name", "air_score", "invoice");
        data.addProperty("deal_score", text(account, "deal_score"));
        JsonObject body = new JsonObject();
        body.addProperty("status", "200");
        body.addProperty("code", "SUCCESS");
        body.addProperty("message", "");
        for (int q = 0; q < 4; q++) {
            body.addProperty("Q" + (q + 1), String.valueOf(quarters[q]));
        }
        body.addProperty("AC", String.valueOf(quarters[0] + quarters[1] + quarters[2] + quarters[3]));
        body.addProperty("travel_mesg", text(settings, "travel_mesg"));
        body.addProperty("travel_url", pageUrl(request, text(settings, "travel_path")));
        body.add("data", data);
        return Reply.json(body);
    }

    static Reply errorCodes(StubServer server, Request request) {
        if (server.account(request) == null) {
            return refuse("Token invalid");
        }
        JsonArray codes = new JsonArray();
        for (JsonElement item : server.section("club_error_codes")) {
            JsonObject code = item.getAsJsonObject().deepCopy();
            code.addProperty("url", pageUrl(request, text(code, "path")));
            code.remove("path");
            codes.add(code);
        }
        JsonObject settings = settings(server);
        JsonObject data = new JsonObject();
        data.addProperty("get_code", pageUrl(request, text(settings, "get_code_path")));
        data.addProperty("air_fill", pageUrl(request, text(settings, "air_fill_path")));
        data.add("error", codes);
        return form("SUCCESS", "", data);
    }

    /** Version gate: "CLOSED" (with the update notice) while the app's version is below the lowest one served. */
    static Reply appVersion(StubServer server, Request request) {
        JsonObject settings = settings(server);
        String[] lowest = text(settings, "min_version").split("\\.");
        String[] version = request.param("version").split("\\.");
        for (int i = 0; i < lowest.length; i++) {
            int have = i < version.length && version[i].matches("\\d+") ? Integer.parseInt(version[i]) : 0;
            int need = Integer.parseInt(lowest[i]);
            if (have != need) {
                return have < need ? form("CLOSED", text(settings, "update_message"), null)
                        : form("SUCCESS", "", null);
            }
        }
        return form("SUCCESS", "", null);
    }

    /** The profile as the app reads it. */
    static JsonObject profileData(JsonObject account) {
        JsonObject data = new JsonObject();
        data.addProperty("email", text(account, "email"));
        data.addProperty("cus_name", text(account, "name"));
        data.addProperty("cus_lastname", text(account, "lastname"));
        data.addProperty("cus_tel", text(account, "telephone"));
        data.addProperty("cus_idcard", text(account, "id_card"));
        data.addProperty("latitude", text(account, "latitude"));
        data.addProperty("longitude", text(account, "longitude"));
        data.addProperty("cus_addr1", text(account, "address"));
        data.addProperty("cus_addr2", text(account, "address2"));
        data.addProperty("license_plate", text(account, "license_plate"));
        for (int i = 0; i < 6; i++) {
            data.addProperty("pic" + i, text(account, "pic" + i));
        }
        return data;
    }

    /** Reads the profile; with profile fields in the form it first stores them. */
    static synchronized Reply profile(StubServer server, Request request) {
        JsonObject account = server.account(request);
        if (account == null) {
            return refuse("Token invalid");
        }
        String[][] fields = {{"cus_name", "name"}, {"cus_lastname", "lastname"}, {"cus_tel", "telephone"},
                {"cus_idcard", "id_card"}, {"latitude", "latitude"}, {"longitude", "longitude"},
                {"cus_addr1", "address"}, {"cus_addr2", "address2"}, {"license_plate", "license_plate"}};
        for (String[] field : fields) {
            if (request.form.containsKey(field[0])) {
                account.addProperty(field[1], request.form.get(field[0]));
            }
        }
        return form("SUCCESS", "", profileData(account));
    }

    /** Confirms the buyer's profile: refused without a location; a confirmed profile ends the first-time confirmation. */
    static synchronized Reply validation(StubServer server, Request request) {
        JsonObject account = server.account(request);
        if (account == null) {
            return refuse("Token invalid");
        }
        String idCard = request.param("cus_idcard");
        if (!idCard.isEmpty() && !idCard.matches("\\d{13}")) {
            return refuse("ID invalid.");
        }
        if (coordinate(request.param("latitude")) == 0 && coordinate(request.param("longitude")) == 0) {
            return refuse("Location invalid");
        }
        account.addProperty("name", request.param("cus_name"));
        account.addProperty("lastname", request.param("cus_lastname"));
        account.addProperty("telephone", request.param("cus_tel"));
        if (!request.param("email").isEmpty()) {
            account.addProperty("email", request.param("email"));
        }
        if (!idCard.isEmpty()) {
            account.addProperty("id_card", idCard);
        }
        account.addProperty("latitude", request.param("latitude"));
        account.addProperty("longitude", request.param("longitude"));
        account.addProperty("cus_valid", "1");
        account.addProperty("first_confirm", "0");
        JsonObject data = new JsonObject();
        data.addProperty("cus_name", text(account, "name"));
        data.addProperty("cus_lastname", text(account, "lastname"));
        data.addProperty("cus_valid", text(account, "cus_valid"));
        data.addProperty("cus_score", text(account, "score"));
        data.addProperty("cus_tel", text(account, "telephone"));
        data.addProperty("cus_token", request.param("cus_token"));
        data.addProperty("cus_fb_token", text(account, "fb_token"));
        return form("SUCCESS", "Validation successful", data);
    }

    /** A document picture (slot pic_index 0-5) is kept with the account; its address goes into pic<index>. */
    static synchronized Reply uploadPicture(StubServer server, Request request) {
        JsonObject account = server.account(request);
        if (account == null) {
            return refuse("Token invalid");
        }
        String index = request.param("pic_index");
        byte[] picture = request.files.get("pic_upload");
        if (!index.matches("[0-5]") || picture == null || picture.length == 0) {
            return refuse("Upload failed");
        }
        String name = "club/" + text(account, "id") + "_" + index + "_" + picture.length + ".jpg";
        server.uploads.put(name, picture);
        String url = pageUrl(request, "img/club/upload/" + name);
        account.addProperty("pic" + index, url);
        JsonObject data = new JsonObject();
        data.addProperty("url", url);
        return form("SUCCESS", "", data);
    }

    /**
     * E-warranty of a pair "card|indoor" (the 13-character bases of the two scanned codes): the card
     * must belong to the indoor unit, and a unit is activated once. The answer is keyed by the indoor base.
     */
    static synchronized Reply activateWarranty(StubServer server, Request request) {
        JsonObject account = server.account(request);
        if (account == null) {
            return refuse("Token invalid");
        }
        String[] pair = request.param("serial").split("\\|");
        JsonObject card = pair.length == 2 ? byBase(server, pair[0], "card") : null;
        JsonObject indoor = pair.length == 2 ? byBase(server, pair[1], "indoor") : null;
        if (card == null || indoor == null || !text(card, "indoor").equals(text(indoor, "serial"))) {
            return refuse("Serial not match");
        }
        if (!text(indoor, "activated_at").isEmpty()) {
            return refuse("E-warranty already activated");
        }
        indoor.addProperty("activated_by", text(account, "id"));
        indoor.addProperty("activated_at", now());
        JsonObject unit = new JsonObject();
        unit.addProperty("unit", "indoor");
        unit.addProperty("type", text(indoor, "type"));
        unit.addProperty("model_name", text(indoor, "model"));
        unit.addProperty("model_no", text(indoor, "model_no"));
        unit.addProperty("image", "");
        unit.addProperty("default_warranty", text(indoor, "default_warranty"));
        unit.addProperty("e_warranty", text(indoor, "e_warranty"));
        unit.addProperty("active_date", text(indoor, "activated_at"));
        unit.addProperty("parts_warranty", text(indoor, "parts_warranty"));
        unit.addProperty("comp_warranty", text(indoor, "comp_warranty"));
        unit.addProperty("latitude", request.param("latitude"));
        unit.addProperty("longitude", request.param("longitude"));
        unit.addProperty("iot", text(indoor, "iot"));
        JsonObject data = new JsonObject();
        data.add(pair[1], unit);
        return form("SUCCESS", "E-warranty activated", data);
    }

    static JsonObject byBase(StubServer server, String base, String unit) {
        for (JsonElement item : server.section("ac_codes")) {
            JsonObject code = item.getAsJsonObject();
            if (text(code, "unit").equals(unit) && text(code, "serial").length() == base.length() + 2
                    && text(code, "serial").startsWith(base)) {
                return code;
            }
        }
        return null;
    }

    /** tech/*.php: stores one field of the technician of tech_token. */
    static synchronized Reply techField(StubServer server, Request request, String field) {
        String id = server.tokens.accountOf(request.param("tech_token"));
        JsonObject account = id == null ? null : server.find("accounts", "id", id);
        if (account == null) {
            return refuse("Token invalid");
        }
        if (request.param(field).isEmpty()) {
            return refuse("Incorrect data.");
        }
        account.addProperty(field, request.param(field));
        return form("SUCCESS", "", null);
    }
}
