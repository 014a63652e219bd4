/* Part of the stand-in server (see StubServer): one request, its query, form fields, files and JSON body. */
package stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class Request {

    public final String method;
    /** The part of the path below a route that ends in "/" (for example a job id). */
    public final String tail;
    public final Map<String, String> query = new HashMap<>();
    /** Form fields, from an url-encoded body or the text parts of a multipart body. */
    public final Map<String, String> form = new HashMap<>();
    /** Files of a multipart body, by field name. */
    public final Map<String, byte[]> files = new HashMap<>();
    /** The body when it is JSON, else null. */
    public final JsonElement json;
    private final HttpExchange exchange;

    Request(HttpExchange exchange, String tail) throws IOException {
        this.exchange = exchange;
        this.method = exchange.getRequestMethod();
        this.tail = tail;
        parsePairs(exchange.getRequestURI().getRawQuery(), query);
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        String type = header("Content-Type");
        JsonElement parsed = null;
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parsePairs(new String(body, StandardCharsets.UTF_8), form);
        } else if (type.startsWith("multipart/")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
        } else if (body.length > 0) {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{") || text.startsWith("[")) {
                parsed = JsonParser.parseString(text);
            }
        }
        json = parsed;
    }

    public String header(String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? "" : value;
    }

    /** The token of the REST API: the Authorization header as the app sends it (no scheme). */
    public String authToken() {
        String value = header("Authorization");
        return value.startsWith("Bearer ") ? value.substring(7) : value;
    }

    /** A field from the form, the query or a JSON object body, "" when absent. */
    public String param(String name) {
        if (form.containsKey(name)) {
            return form.get(name);
        }
        if (query.containsKey(name)) {
            return query.get(name);
        }
        if (json != null && json.isJsonObject() && json.getAsJsonObject().has(name)
                && !json.getAsJsonObject().get(name).isJsonNull()) {
            JsonElement value = json.getAsJsonObject().get(name);
            return value.isJsonPrimitive() ? value.getAsString() : value.toString();
        }
        return "";
    }

    private static void parsePairs(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private void parseMultipart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, partStart);
            if (next < 0 || partStart >= body.length) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            String headers = new String(body, partStart, headerEnd - partStart, StandardCharsets.UTF_8);
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            content.write(body, headerEnd + 4, Math.max(0, next - 2 - (headerEnd + 4)));
            String name = attribute(headers, "name");
            if (attribute(headers, "filename") != null) {
                files.put(name, content.toByteArray());
            } else if (name != null) {
                form.put(name, new String(content.toByteArray(), StandardCharsets.UTF_8));
            }
            start = next;
        }
    }

    private static String attribute(String headers, String name) {
        int at = headers.indexOf(" " + name + "=\"");
        if (at < 0) {
            at = headers.indexOf(";" + name + "=\"");
        }
        if (at < 0) {
            return null;
        }
        int from = at + name.length() + 3;
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
