/* Part of the stand-in server (see StubServer): one answer. */
package stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

public class Reply {

    public final int status;
    public final String contentType;
    public final byte[] body;

    private Reply(int status, String contentType, String body) {
        this(status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    private Reply(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    public static Reply image(byte[] body) {
        return new Reply(200, "image/png", body);
    }

    public static Reply json(JsonElement body) {
        return new Reply(200, "application/json; charset=utf-8", body.toString());
    }

    public static Reply status(int status, String text) {
        return new Reply(status, "text/plain; charset=utf-8", text);
    }

    /** The REST API's envelope: {"status": .., "code": .., "message": .., "data": ..}. */
    public static Reply api(String code, String message, JsonElement data) {
        JsonObject body = new JsonObject();
        body.addProperty("status", code.equals("200") ? "success" : "error");
        body.addProperty("code", code);
        body.addProperty("message", message);
        if (data != null) {
            body.add("data", data);
        }
        return json(body);
    }

    /** The same answer under another HTTP status (the app reads a refusal from the error body). */
    public Reply withStatus(int status) {
        return new Reply(status, contentType, body);
    }
}
