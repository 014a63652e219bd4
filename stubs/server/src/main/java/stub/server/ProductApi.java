/* Part of the stand-in server (see StubServer): serial, warranty, error-code and article endpoints (jobs W1-W4). */
package stub.server;

import static stub.server.StubServer.text;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Product units are kept in the "products" section by their 13-character serial: unit ("Indoor",
 * "Outdoor", "Air Purifier"), type ("Split Type" indoor units need their outdoor unit), model and
 * name, production_day, active_status ("1" = e-warranty registered, with active_date and the serial
 * of the other unit of its pair) and the categories of its warranties. The warranties ("warranties")
 * give the days of the standard warranty (from production) and of the e-warranty (from
 * registration). The error codes ("error_codes") carry their group header, titles, details and
 * video link.
 */
class ProductApi {

    private static final String[] HEADERS = {"Indoor Unit", "Outdoor Unit", "System"};

    static void register(StubServer server) {
        server.route("api/product/serial_check", request -> server.withAccount(request,
                account -> serialCheck(server, request.param("serial"))));
        server.route("api/product/warranty", request -> server.withAccount(request,
                account -> warranty(server, request.param("indoor_serial"), request.param("outdoor_serial"))));
        server.route("api/product/error_code", request -> server.withAccount(request,
                account -> Reply.api("200", "success", errorCodes(server))));
        server.route("api/product/error_code/", request -> server.withAccount(request,
                account -> article(server, request.tail)));
    }

    /**
     * 200 with the unit's serial and unit kind; 202 with the registered pair when the unit is
     * already registered; 400 for a serial of the wrong length or an unknown one.
     */
    private static Reply serialCheck(StubServer server, String serial) {
        if (serial.length() != 13) {
            return AccountApi.refuse("400", "Invalid serial number.");
        }
        JsonObject product = server.find("products", "serial", serial);
        if (product == null) {
            return AccountApi.refuse("400", "Serial number not found.");
        }
        JsonArray data = new JsonArray();
        JsonObject row = new JsonObject();
        if (text(product, "active_status").equals("1")) {
            boolean outdoor = text(product, "unit").equals("Outdoor");
            row.addProperty("indoor_serial", outdoor ? text(product, "pair") : serial);
            row.addProperty("outdoor_serial", outdoor ? serial : text(product, "pair"));
            data.add(row);
            return Reply.api("202", "This unit is already registered.", data);
        }
        row.addProperty("serial", serial);
        row.addProperty("type", text(product, "unit"));
        data.add(row);
        return Reply.api("200", "success", data);
    }

    /**
     * The indoor unit (or air purifier) and, for a split type, its outdoor unit, each with its
     * warranties; refused when a serial is unknown or of the wrong kind, when a split-type indoor
     * unit comes without its outdoor unit, or when the pair differs from the registered one.
     */
    private static Reply warranty(StubServer server, String indoorSerial, String outdoorSerial) throws ParseException {
        JsonObject indoor = server.find("products", "serial", indoorSerial);
        if (indoor == null || text(indoor, "unit").equals("Outdoor")) {
            return AccountApi.refuse("400", "Indoor serial not found.");
        }
        if (outdoorSerial.isEmpty() && text(indoor, "type").equals("Split Type")) {
            return AccountApi.refuse("400", "Outdoor serial is required.");
        }
        JsonArray data = new JsonArray();
        data.add(unit(server, indoor));
        if (!outdoorSerial.isEmpty()) {
            JsonObject outdoor = server.find("products", "serial", outdoorSerial);
            if (outdoor == null || !text(outdoor, "unit").equals("Outdoor")) {
                return AccountApi.refuse("400", "Outdoor serial not found.");
            }
            if (!text(indoor, "pair").isEmpty() && !text(indoor, "pair").equals(outdoorSerial)) {
                return AccountApi.refuse("400", "The outdoor unit is not the pair of this indoor unit.");
            }
            data.add(unit(server, outdoor));
        }
        return Reply.api("200", "success", data);
    }

    /** A unit as the app reads it, with its warranty end dates computed from the production and registration days. */
    private static JsonObject unit(StubServer server, JsonObject product) throws ParseException {
        JsonObject row = new JsonObject();
        for (String field : new String[]{"serial", "unit", "type", "production_day", "product_model", "product_name",
                "active_status", "active_date"}) {
            row.addProperty(field, text(product, field));
        }
        boolean active = text(product, "active_status").equals("1");
        JsonArray warranties = new JsonArray();
        for (JsonElement category : product.getAsJsonArray("warranties")) {
            JsonObject warranty = server.find("warranties", "warranty_category", category.getAsString());
            JsonObject item = new JsonObject();
            for (String field : new String[]{"warranty_id", "warranty_title", "warranty_days", "e_warranty_days", "warranty_category"}) {
                item.addProperty(field, text(warranty, field));
            }
            item.addProperty("default_warranty", plusDays(text(product, "production_day"), text(warranty, "warranty_days")));
            item.addProperty("e_warranty", active ? plusDays(text(product, "active_date"), text(warranty, "e_warranty_days")) : "");
            item.addProperty("all_warranty_days", active ? text(warranty, "e_warranty_days") : text(warranty, "warranty_days"));
            warranties.add(item);
        }
        row.add("warranty_info", warranties);
        return row;
    }

    private static String plusDays(String day, String days) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(format.parse(day));
        calendar.add(Calendar.DAY_OF_MONTH, Integer.parseInt(days));
        return format.format(calendar.getTime());
    }

    /** The codes grouped under their headers, in the order indoor, outdoor, system. */
    private static JsonArray errorCodes(StubServer server) {
        JsonArray groups = new JsonArray();
        for (String header : HEADERS) {
            JsonArray body = new JsonArray();
            for (JsonElement item : server.section("error_codes")) {
                JsonObject code = item.getAsJsonObject();
                if (text(code, "header").equals(header)) {
                    JsonObject row = new JsonObject();
                    for (String field : new String[]{"code_id", "title_en", "title_th"}) {
                        row.addProperty(field, text(code, field));
                    }
                    body.add(row);
                }
            }
            JsonObject group = new JsonObject();
            group.addProperty("header", header);
            group.add("body", body);
            groups.add(group);
        }
        return groups;
    }

    private static Reply article(StubServer server, String codeId) {
        JsonObject code = server.find("error_codes", "code_id", codeId);
        if (code == null) {
            return AccountApi.refuse("404", "Error code not found.");
        }
        JsonObject row = new JsonObject();
        for (String field : new String[]{"title_en", "title_th", "detail_en", "detail_th", "url_video"}) {
            row.addProperty(field, text(code, field));
        }
        JsonArray data = new JsonArray();
        data.add(row);
        return Reply.api("200", "success", data);
    }
}
