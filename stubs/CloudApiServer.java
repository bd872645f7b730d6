/*
 * Stand-in for the beacon Cloud API server (the AppSDK API that AppSDKApi calls), for the example and the tests.
 * A small HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver, a free port) that serves the eight calls
 * under <getUrl()>/1/AppSDK/ from a JSON data file (stubs/cloudapi.json) and the image files beside it.
 * It accepts only the developer and app ids of its data, issues random tokens that expire after the data's lifetime,
 * answers "401" to an unknown or expired token, and keeps every call and log body it receives for its caller to read.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CloudApiServer {
    private static final String BASE_PATH = "/CloudApi";

    private final Path mDataDir;
    private final JsonObject mData;
    private final HttpServer mServer;
    private final Map<String, Long> mTokenExpirations = Collections.synchronizedMap(new HashMap<String, Long>());
    private final List<String> mCalls = Collections.synchronizedList(new ArrayList<String>());
    private final List<JsonObject> mLogs = Collections.synchronizedList(new ArrayList<JsonObject>());

    public CloudApiServer(String dataFile) throws IOException {
        Path path = Path.of(dataFile);
        mDataDir = path.getParent();
        mData = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext(BASE_PATH + "/1/AppSDK/", this::handle);
        mServer.start();
    }

    /** The server URL to set as the "tangerine.serverUrl" system property. */
    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + BASE_PATH;
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The names of the calls received so far, in order (e.g. "AuthApp"). */
    public List<String> getCalls() {
        synchronized (mCalls) {
            return new ArrayList<String>(mCalls);
        }
    }

    /** The bodies of the SetLogApp and SetLogBeacon calls received so far, in order. */
    public List<JsonObject> getLogs() {
        synchronized (mLogs) {
            return new ArrayList<JsonObject>(mLogs);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String call = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> params = new HashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        JsonObject body = null;
        if ("POST".equals(exchange.getRequestMethod())) {
            body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            params.put("accessToken", body.get("accessToken").getAsString());
        }
        mCalls.add(call);

        JsonObject result;
        if (call.equals("AuthApp")) {
            result = authApp(params);
        } else if (!isValidToken(params.get("accessToken"))) {
            result = error("401", "Invalid access token.");
        } else if (call.equals("GetActionListApp")) {
            result = isAppId(params.get("appID")) ? ok(mData.getAsJsonObject("actionList")) : error("404", "Unknown application.");
        } else if (call.equals("GetActionDetailsApp")) {
            JsonObject detail = find(mData.getAsJsonArray("actionDetails"), "actionID", params.get("actionID"));
            result = detail != null ? ok(detail) : error("404", "Unknown action.");
        } else if (call.equals("GetAppImage")) {
            JsonObject image = find(mData.getAsJsonArray("images"), "imageID", params.get("imageID"));
            if (image != null && isAppId(params.get("appID"))) {
                byte[] bytes = Files.readAllBytes(mDataDir.resolve(image.get("file").getAsString()));
                send(exchange, 200, image.get("contentType").getAsString(), bytes);
                return;
            }
            result = error("404", "Unknown image.");
        } else if (call.equals("SetLogApp") || call.equals("SetLogBeacon")) {
            mLogs.add(body);
            result = ok(new JsonObject());
        } else if (call.equals("GetActionListRefreshIntervalApp")) {
            result = ok(new JsonObject());
            result.add("intervalTime", mData.get("refreshIntervalSeconds"));
        } else if (call.equals("GetUuidListApp")) {
            result = ok(new JsonObject());
            result.add("uuids", mData.get("uuids"));
        } else {
            result = error("404", "Unknown API.");
        }
        int httpStatus = Integer.parseInt(result.get("status").getAsString());
        send(exchange, httpStatus, "application/json", result.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject authApp(Map<String, String> params) {
        if (!mData.get("developerID").getAsString().equals(params.get("developerID")) || !isAppId(params.get("appID"))) {
            return error("403", "Unknown developer or application.");
        }
        String token = UUID.randomUUID().toString();
        long expiration = System.currentTimeMillis() + mData.get("tokenLifetimeSeconds").getAsLong() * 1000;
        mTokenExpirations.put(token, expiration);
        JsonObject result = ok(new JsonObject());
        result.addProperty("accessToken", token);
        result.addProperty("expirationDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(expiration)));
        return result;
    }

    private boolean isValidToken(String token) {
        Long expiration = token == null ? null : mTokenExpirations.get(token);
        return expiration != null && System.currentTimeMillis() < expiration;
    }

    private boolean isAppId(String appId) {
        return mData.get("appID").getAsString().equals(appId);
    }

    private static JsonObject find(JsonArray array, String key, String value) {
        for (JsonElement element : array) {
            if (element.getAsJsonObject().get(key).getAsString().equals(value)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject ok(JsonObject content) {
        JsonObject result = content.deepCopy();
        result.addProperty("status", "200");
        result.addProperty("statusMessage", "OK");
        return result;
    }

    private static JsonObject error(String status, String message) {
        JsonObject result = new JsonObject();
        result.addProperty("status", status);
        result.addProperty("statusMessage", message);
        return result;
    }

    private static void send(HttpExchange exchange, int httpStatus, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(httpStatus, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
