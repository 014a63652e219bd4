/*
 * Stand-in for the app's own server, which can't be had here: a small HTTP server on 127.0.0.1 that
 * answers the endpoints the app calls, at the paths of AppConfig's settings, from accounts, jobs,
 * notifications, products and points kept in memory (loaded at start from stubs/server/data.json).
 * Each area of the app has its own class of endpoints (AccountApi, JobApi, ...).
 * Run: mvn -B -q test-compile exec:java -Dexec.mainClass=stub.server.StubServer -Dexec.classpathScope=test
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class StubServer {

    /** Answers one request. */
    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    /** The whole store: the data file's sections, changed in memory by the requests. */
    public final JsonObject data;
    public final Tokens tokens = new Tokens();
    /** Uploaded pictures by path below img/club/upload/ (for example "book_bank/book_bank_1_1.png"). */
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final Map<String, Handler> routes = new TreeMap<>();
    private HttpServer server;

    public StubServer() throws IOException {
        this(new File(System.getProperty("stub.data", "stubs/server/data.json")));
    }

    public StubServer(File dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        // The store's own pictures (the bill's slip): the files of the upload folder beside the data file.
        File[] stored = new File(dataFile.getAbsoluteFile().getParentFile(), "upload").listFiles();
        for (File picture : stored == null ? new File[0] : stored) {
            uploads.put(picture.getName(), Files.readAllBytes(picture.toPath()));
        }
        route("img/club/upload/", request -> uploads.containsKey(request.tail)
                ? Reply.image(uploads.get(request.tail)) : Reply.status(404, "no picture " + request.tail));
        AccountApi.register(this);
        JobApi.register(this);
        NotiApi.register(this);
        ProductApi.register(this);
        ProfileApi.register(this);
        ClubApi.register(this);
        ScheduleApi.register(this);
        AirApi.register(this);
    }

    /** A section of the store (a JSON array), made empty when the data file has none. */
    public synchronized JsonArray section(String name) {
        if (!data.has(name)) {
            data.add(name, new JsonArray());
        }
        return data.getAsJsonArray(name);
    }

    /** The first object of a section whose field has the value, else null. */
    public synchronized JsonObject find(String section, String field, String value) {
        for (JsonElement item : section(section)) {
            JsonObject object = item.getAsJsonObject();
            if (object.has(field) && object.get(field).getAsString().equals(value)) {
                return object;
            }
        }
        return null;
    }

    /**
     * The account of the request: by the REST API's Authorization token, or by the cus_token field
     * of the older form API; null when neither is a valid token of this server.
     */
    public JsonObject account(Request request) {
        String id = tokens.accountOf(request.authToken());
        if (id == null) {
            id = tokens.accountOf(request.param("cus_token"));
        }
        return id == null ? null : find("accounts", "id", id);
    }

    /** A field of a stored object as text, "" when the object or the field is missing. */
    public static String text(JsonObject object, String field) {
        return object != null && object.has(field) && !object.get(field).isJsonNull() ? object.get(field).getAsString() : "";
    }

    /** Answers for the account of the request's token (see account), under the store's lock. */
    public interface AccountHandler {
        Reply handle(JsonObject account) throws Exception;
    }

    /** Runs the handler for the request's account; a request without a valid token is refused (401). */
    public Reply withAccount(Request request, AccountHandler handler) throws Exception {
        JsonObject account = account(request);
        if (account == null) {
            return AccountApi.refuse("401", "Token Time Expire.");
        }
        synchronized (this) {
            return handler.handle(account);
        }
    }

    /** A path ending in "/" also answers every path below it (Request.tail holds the rest). */
    public void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    /** The handler of exactly this path, else null (for an area that answers one method of a shared path). */
    public Handler handler(String path) {
        return routes.get(path);
    }

    /** Starts on 127.0.0.1; port 0 takes a free one. Returns the port. */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.start();
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Stops outside the store's lock: a request still running may need the lock to end. */
    public void stop() {
        HttpServer running;
        synchronized (this) {
            running = server;
            server = null;
        }
        if (running != null) {
            running.stop(0);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            Handler handler = routes.get(path);
            String tail = "";
            String prefix = "";
            if (handler == null) {
                for (Map.Entry<String, Handler> route : routes.entrySet()) {
                    String key = route.getKey();
                    if (key.endsWith("/") && path.startsWith(key) && key.length() > prefix.length()) {
                        prefix = key;
                        handler = route.getValue();
                        tail = path.substring(key.length());
                    }
                }
            }
            reply = handler == null ? Reply.status(404, "not found: " + path)
                    : handler.handle(new Request(exchange, tail));
        } catch (Exception e) {
            reply = Reply.status(500, String.valueOf(e));
        }
        byte[] body = reply.body;
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = new StubServer();
        int port = stub.start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Stand-in server on http://127.0.0.1:" + port + "/");
    }
}
