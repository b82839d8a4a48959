/*
 * A stand-in for the SDK's cloud back end, which cannot be had here: a small HTTP server on
 * 127.0.0.1 that does that server's work for the SDK's calls. It keeps collections in memory,
 * seeded from a JSON file ({"collection":[objects]}), and checks X-LAS-AppId and X-LAS-APIKey
 * against the pair it was started with. POST /2.0/<collection> stores an object (or each object of
 * an array), PUT /2.0/<collection>/<objectId> merges keys into one, GET /2.0/<collection>?where={..}
 * finds those whose top-level keys match; /files/<name> serves the files of a folder.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendStub {

    private final HttpServer server;
    private final String appId;
    private final String clientKey;
    private final File filesDir;
    private final Map<String, List<JSONObject>> collections = new HashMap<String, List<JSONObject>>();
    private int lastId;

    public BackendStub(int port, String appId, String clientKey, File filesDir) throws IOException {
        this.appId = appId;
        this.clientKey = clientKey;
        this.filesDir = filesDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/2.0/", this::handleRest);
        server.createContext("/files/", this::handleFile);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Stores each object of each collection of the seed. */
    public synchronized void seed(JSONObject seed) throws JSONException {
        for (Iterator<String> names = seed.keys(); names.hasNext(); ) {
            String name = names.next();
            store(name, seed.get(name));
        }
    }

    /** The objects the collection holds now. */
    public synchronized List<JSONObject> find(String collection) {
        List<JSONObject> objects = collections.get(collection);
        return objects == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(objects);
    }

    private Object store(String collection, Object value) throws JSONException {
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            JSONArray ids = new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                ids.put(store(collection, array.get(i)));
            }
            return ids;
        }
        JSONObject object = (JSONObject) value;
        if (!object.has("objectId")) {
            object.put("objectId", "obj" + (++lastId));
        }
        collections.computeIfAbsent(collection, k -> new ArrayList<JSONObject>()).add(object);
        return object.getString("objectId");
    }

    private synchronized void handleRest(HttpExchange exchange) throws IOException {
        try {
            if (!appId.equals(exchange.getRequestHeaders().getFirst("X-LAS-AppId"))
                    || !clientKey.equals(exchange.getRequestHeaders().getFirst("X-LAS-APIKey"))) {
                respond(exchange, 401, error(401, "unauthorized"));
                return;
            }
            String path = exchange.getRequestURI().getPath().substring("/2.0/".length());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            switch (exchange.getRequestMethod()) {
                case "POST":
                    Object ids = store(path, body.startsWith("[") ? new JSONArray(body) : new JSONObject(body));
                    respond(exchange, 201, new JSONObject().put(ids instanceof JSONArray ? "objectIds" : "objectId", ids));
                    break;
                case "PUT":
                    JSONObject object = byId(path.substring(0, path.lastIndexOf('/')), path.substring(path.lastIndexOf('/') + 1));
                    if (object == null) {
                        respond(exchange, 404, error(101, "object not found"));
                        break;
                    }
                    JSONObject changes = new JSONObject(body);
                    for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        object.put(key, changes.get(key));
                    }
                    respond(exchange, 200, new JSONObject().put("objectId", object.getString("objectId")));
                    break;
                case "GET":
                    respond(exchange, 200, new JSONObject().put("results", matching(path, exchange.getRequestURI().getRawQuery())));
                    break;
                default:
                    respond(exchange, 405, error(405, "method not allowed"));
            }
        } catch (JSONException | RuntimeException e) {
            respond(exchange, 400, error(107, String.valueOf(e.getMessage())));
        }
    }

    private JSONObject byId(String collection, String objectId) {
        for (JSONObject object : find(collection)) {
            if (objectId.equals(object.optString("objectId"))) {
                return object;
            }
        }
        return null;
    }

    private JSONArray matching(String collection, String query) throws JSONException {
        JSONObject where = new JSONObject();
        if (query != null && query.startsWith("where=")) {
            where = new JSONObject(URLDecoder.decode(query.substring("where=".length()), StandardCharsets.UTF_8));
        }
        JSONArray results = new JSONArray();
        for (JSONObject object : find(collection)) {
            boolean matches = true;
            for (Iterator<String> keys = where.keys(); keys.hasNext(); ) {
                String key = keys.next();
                matches &= String.valueOf(where.get(key)).equals(String.valueOf(object.opt(key)));
            }
            if (matches) {
                results.put(object);
            }
        }
        return results;
    }

    private void handleFile(HttpExchange exchange) throws IOException {
        File file = new File(filesDir, exchange.getRequestURI().getPath().substring("/files/".length()));
        if (!file.isFile() || !file.getCanonicalPath().startsWith(filesDir.getCanonicalPath() + File.separator)) {
            respond(exchange, 404, error(404, "no such file"));
            return;
        }
        send(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    private static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("errorCode", code).put("errorMessage", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void respond(HttpExchange exchange, int status, JSONObject body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, status, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    /** Arguments: port appId clientKey seedFile filesDir. */
    public static void main(String[] args) throws Exception {
        BackendStub stub = new BackendStub(Integer.parseInt(args[0]), args[1], args[2], new File(args[4]));
        stub.seed(new JSONObject(new String(Files.readAllBytes(new File(args[3]).toPath()), StandardCharsets.UTF_8)));
        System.out.println("back end stand-in on " + stub.getUrl() + "/2.0");
    }
}
