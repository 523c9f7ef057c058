// Stand-in for the app's backend API (GPRestAPI's server), for runs and tests on this machine.
package com.solsanor.gopro.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend (the API GPRestAPI talks to), written from the app's callers.
 * Serves the API paths under {@link #baseUrl()} from the data in stubs/server/data.json (path from
 * the system property stubserver.data), and the thumbnails and clip beside it under files/ and media/.
 * State (counts, likes, tokens, abuse reports) lives in memory until {@link #reset()} or stop.
 */
public class StubServer {
    private static final String BASE_PATH = "/api/v2";

    private final HttpServer server;
    private final File dataFile;
    private long tokenLifetimeSeconds = 3600;

    private JSONObject data;
    private final Map<String, JSONObject> videos = new LinkedHashMap<>();
    private final Map<String, JSONObject> categories = new LinkedHashMap<>();
    private final Map<String, Set<String>> likes = new HashMap<>();
    /** access token → [user id, expiry in ms]; refresh token → user id. */
    private final Map<String, Object[]> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final List<JSONObject> reports = new ArrayList<>();

    private StubServer(int port) throws IOException {
        dataFile = new File(System.getProperty("stubserver.data", "stubs/server/data.json"));
        reset();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    public static void main(String[] args) throws IOException {
        StubServer stubServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(stubServer.baseUrl());
    }

    /** The URL the app's relative endpoints live under, e.g. http://127.0.0.1:PORT/api/v2. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE_PATH;
    }

    public void stop() {
        server.stop(0);
    }

    /** Reloads data.json and forgets every like, token and report. */
    public synchronized void reset() throws IOException {
        try {
            load();
        } catch (JSONException e) {
            throw new IOException(dataFile + ": " + e.getMessage(), e);
        }
    }

    private void load() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        videos.clear();
        categories.clear();
        likes.clear();
        accessTokens.clear();
        refreshTokens.clear();
        reports.clear();
        JSONArray array = data.getJSONArray("videos");
        for (int i = 0; i < array.length(); i++) {
            videos.put(array.getJSONObject(i).getString("key"), array.getJSONObject(i));
            likes.put(array.getJSONObject(i).getString("key"), new HashSet<String>());
        }
        array = data.getJSONArray("categories");
        for (int i = 0; i < array.length(); i++) {
            categories.put(array.getJSONObject(i).getString("id"), array.getJSONObject(i));
        }
    }

    /** Lifetime of tokens issued from now on; 0 issues tokens that are already expired. */
    public synchronized void setTokenLifetimeSeconds(long seconds) {
        tokenLifetimeSeconds = seconds;
    }

    /** The abuse reports received so far, each {key, email, desc}. */
    public synchronized List<JSONObject> reports() {
        return new ArrayList<>(reports);
    }

    /** A copy of the stored video (counts as they are now), or null. */
    public synchronized JSONObject video(String key) throws JSONException {
        return videos.containsKey(key) ? new JSONObject(videos.get(key).toString()) : null;
    }

    /** Drops a field from a stored video, as data without it would have it, until reset. */
    public synchronized void removeField(String key, String field) {
        videos.get(key).remove(field);
    }

    /** Stores a video under its key, as data with it would have it, until reset. */
    public synchronized void putVideo(JSONObject video) throws JSONException {
        videos.put(video.getString("key"), video);
        likes.put(video.getString("key"), new HashSet<String>());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            if (!path.startsWith(BASE_PATH + "/")) {
                send(exchange, 404, "{\"error\":\"not found\"}");
                return;
            }
            String[] parts = path.substring(BASE_PATH.length() + 1).split("/");
            for (int i = 0; i < parts.length; i++) {
                parts[i] = URLDecoder.decode(parts[i], "UTF-8");
            }
            String method = exchange.getRequestMethod();
            if (method.equals("GET")) {
                serveFile(exchange, parts);
                return;
            }
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            String route = parts[0] + "/" + (parts.length > 1 ? parts[1] : "");
            if (method.equals("PUT") && parts.length == 4 && parts[0].equals("stats") && parts[2].equals("video")) {
                stat(exchange, parts[1], parts[3], body);
            } else if (!method.equals("POST")) {
                send(exchange, 405, "{\"error\":\"method not allowed\"}");
            } else if (route.equals("pick/videos") && parts.length == 2) {
                picks(exchange, data.getJSONArray("featured"));
            } else if (route.equals("pick/categories") && parts.length == 2) {
                picks(exchange, data.getJSONArray("category_picks"));
            } else if (route.equals("public/categories") && parts.length == 2) {
                publicCategories(exchange);
            } else if (route.equals("public/videos") && parts.length == 2) {
                send(exchange, 200, list(new ArrayList<>(videos.values()), body.optJSONObject("filter")).toString());
            } else if (route.equals("public/video") && parts.length == 3) {
                JSONObject video = videos.get(parts[2]);
                send(exchange, video != null ? 200 : 404, video != null ? absolute(video).toString() : "{\"error\":\"unknown video\"}");
            } else if (route.equals("private/videos") && parts.length == 4 && parts[2].equals("user")) {
                privateVideos(exchange, parts[3], body);
            } else if (route.equals("token/authorize") && parts.length == 4) {
                authorize(exchange, parts[2], parts[3]);
            } else if (route.equals("token/refresh") && parts.length == 2) {
                String uid = refreshTokens.remove(body.optString("refresh_token"));
                send(exchange, uid != null ? 200 : 401, uid != null ? issueToken(uid).toString() : "{\"error\":\"unknown refresh token\"}");
            } else if (route.equals("token/revoke") && parts.length == 2) {
                boolean known = accessTokens.remove(body.optString("access_token")) != null;
                send(exchange, known ? 200 : 401, known ? "{}" : "{\"error\":\"unknown token\"}");
            } else if (route.equals("stats/isliked") && parts.length == 4 && parts[2].equals("video")) {
                Set<String> users = likes.get(parts[3]);
                send(exchange, users != null ? 200 : 404, users != null ? String.valueOf(users.contains(body.optString("uid"))) : "{\"error\":\"unknown video\"}");
            } else if (route.equals("public/abuse") && parts.length == 3) {
                abuse(exchange, parts[2], body);
            } else {
                send(exchange, 404, "{\"error\":\"not found\"}");
            }
        } catch (JSONException e) {
            send(exchange, 400, "{\"error\":" + JSONObject.quote(e.getMessage()) + "}");
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}");
        }
    }

    /** files/... from beside data.json; media/{key}/{name} is the clip, for a preset of that video. */
    private void serveFile(HttpExchange exchange, String[] parts) throws IOException, JSONException {
        File file = null;
        String relative = String.join("/", parts);
        if (parts[0].equals("files") && !relative.contains("..")) {
            file = new File(dataFile.getParentFile(), relative);
        } else if (parts[0].equals("media") && parts.length == 3 && videos.containsKey(parts[1])) {
            JSONArray presets = videos.get(parts[1]).getJSONArray("presets");
            for (int i = 0; i < presets.length(); i++) {
                if (presets.getJSONObject(i).getString("url").equals(relative)) {
                    file = new File(dataFile.getParentFile(), data.getString("clip"));
                }
            }
        }
        if (file == null || !file.isFile()) {
            send(exchange, 404, "{\"error\":\"not found\"}");
            return;
        }
        String name = file.getName();
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png" : name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream");
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** [{"video": key, "category": title of the video's category, left out if it has none}] in the data's order. */
    private void picks(HttpExchange exchange, JSONArray keys) throws IOException, JSONException {
        JSONArray result = new JSONArray();
        for (int i = 0; i < keys.length(); i++) {
            JSONObject pick = new JSONObject();
            JSONObject video = videos.get(keys.getString(i));
            pick.put("video", keys.getString(i));
            if (video.has("category")) {
                pick.put("category", categories.get(video.getString("category")).getString("title"));
            }
            result.put(pick);
        }
        send(exchange, 200, result.toString());
    }

    /** {id: {title, thumb_link}} written by hand so the ids keep the data's order. The lang filter is accepted; titles are English only. */
    private void publicCategories(HttpExchange exchange) throws IOException, JSONException {
        StringBuilder result = new StringBuilder("{");
        for (Map.Entry<String, JSONObject> entry : categories.entrySet()) {
            result.append(result.length() > 1 ? "," : "").append(JSONObject.quote(entry.getKey())).append(":").append(absolute(entry.getValue()));
        }
        send(exchange, 200, result.append("}").toString());
    }

    /**
     * Filters on query_string ("text" or "text&category": every word of text in the title,
     * description or tags, and the category's title or id), orders on filter.order
     * ({views|likes|date: DESC|ASC}), then slices from filter.start for filter.limit.
     */
    private JSONArray list(List<JSONObject> source, JSONObject filter) throws JSONException {
        if (filter == null) {
            filter = new JSONObject();
        }
        String query = filter.optString("query_string", "");
        String category = query.contains("&") ? query.substring(query.lastIndexOf('&') + 1).trim().toLowerCase(Locale.ROOT) : "";
        String[] words = (query.contains("&") ? query.substring(0, query.lastIndexOf('&')) : query).trim().toLowerCase(Locale.ROOT).split("\\s+");
        List<JSONObject> matches = new ArrayList<>();
        for (JSONObject video : source) {
            String text = (video.optString("title") + " " + video.optString("description") + " " + video.optJSONArray("tags")).toLowerCase(Locale.ROOT);
            boolean match = category.isEmpty() || category.equals(video.optString("category").toLowerCase(Locale.ROOT))
                    || category.equals(categories.get(video.optString("category")).optString("title").toLowerCase(Locale.ROOT));
            for (String word : words) {
                match &= text.contains(word);
            }
            if (match) {
                matches.add(video);
            }
        }
        JSONObject order = filter.optJSONObject("order");
        if (order != null && order.length() > 0) {
            final String field = order.keys().next();
            Comparator<JSONObject> comparator = Comparator.comparingLong(video -> field.equals("date") ? date(video) : video.optLong(field));
            matches.sort("ASC".equalsIgnoreCase(order.optString(field)) ? comparator : comparator.reversed());
        }
        int start = Math.max(0, filter.optInt("start", 0));
        int end = (int) Math.min(matches.size(), (long) start + filter.optInt("limit", matches.size()));
        JSONArray result = new JSONArray();
        for (int i = start; i < end; i++) {
            result.put(absolute(matches.get(i)));
        }
        return result;
    }

    private long date(JSONObject video) {
        try {
            return new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.ROOT).parse(video.optString("creation_date")).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    private void privateVideos(HttpExchange exchange, String uid, JSONObject body) throws IOException, JSONException {
        Object[] token = accessTokens.get(body.optString("access_token"));
        if (token == null || !token[0].equals(uid) || (Long) token[1] <= System.currentTimeMillis()) {
            send(exchange, 401, "{\"error\":\"invalid or expired token\"}");
            return;
        }
        List<JSONObject> own = new ArrayList<>();
        for (JSONObject video : videos.values()) {
            if (video.optString("owner").equals(uid)) {
                own.add(video);
            }
        }
        send(exchange, 200, list(own, body.optJSONObject("filter")).toString());
    }

    private void authorize(HttpExchange exchange, String email, String password) throws IOException, JSONException {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("email").equalsIgnoreCase(email) && user.getString("password").equals(password)) {
                send(exchange, 200, issueToken(user.getString("id")).toString());
                return;
            }
        }
        send(exchange, 401, "{\"error\":\"wrong email or password\"}");
    }

    private JSONObject issueToken(String uid) throws JSONException {
        String accessToken = UUID.randomUUID().toString();
        String refreshToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, new Object[]{uid, System.currentTimeMillis() + tokenLifetimeSeconds * 1000});
        refreshTokens.put(refreshToken, uid);
        JSONObject token = new JSONObject();
        token.put("access_token", accessToken);
        token.put("expires_in", tokenLifetimeSeconds);
        token.put("refresh_token", refreshToken);
        token.put("resource_owner_id", uid);
        return token;
    }

    /** PUT stats/{like|dislike|share|view}/video/{key}: a like counts once per uid, a dislike takes it back. */
    private void stat(HttpExchange exchange, String kind, String key, JSONObject body) throws IOException, JSONException {
        JSONObject video = videos.get(key);
        String uid = body.optString("uid");
        if (video == null) {
            send(exchange, 404, "{\"error\":\"unknown video\"}");
        } else if ((kind.equals("like") || kind.equals("dislike")) && uid.isEmpty()) {
            send(exchange, 400, "{\"error\":\"uid missing\"}");
        } else if (kind.equals("like") || kind.equals("dislike")) {
            if (kind.equals("like") ? likes.get(key).add(uid) : likes.get(key).remove(uid)) {
                video.put("likes", video.optInt("likes") + (kind.equals("like") ? 1 : -1));
            }
            send(exchange, 200, "{\"likes\":" + video.optInt("likes") + "}");
        } else if (kind.equals("share") || kind.equals("view")) {
            String field = kind.equals("share") ? "shares" : "views";
            video.put(field, video.optInt(field) + 1);
            send(exchange, 200, "{\"" + field + "\":" + video.optInt(field) + "}");
        } else {
            send(exchange, 404, "{\"error\":\"unknown stat\"}");
        }
    }

    private void abuse(HttpExchange exchange, String key, JSONObject body) throws IOException, JSONException {
        if (!videos.containsKey(key)) {
            send(exchange, 404, "{\"error\":\"unknown video\"}");
        } else if (body.optString("email").trim().isEmpty() || body.optString("desc").trim().isEmpty()) {
            send(exchange, 400, "{\"error\":\"email and desc are required\"}");
        } else {
            JSONObject report = new JSONObject();
            report.put("key", key);
            report.put("email", body.optString("email"));
            report.put("desc", body.optString("desc"));
            reports.add(report);
            System.out.println("StubServer abuse report: " + report);
            send(exchange, 200, "{}");
        }
    }

    /** A copy of the object with thumb_link and preset urls made absolute under baseUrl(). */
    private JSONObject absolute(JSONObject object) throws JSONException {
        JSONObject copy = new JSONObject(object.toString());
        if (copy.has("thumb_link")) {
            copy.put("thumb_link", baseUrl() + "/" + copy.getString("thumb_link"));
        }
        JSONArray presets = copy.optJSONArray("presets");
        for (int i = 0; presets != null && i < presets.length(); i++) {
            presets.getJSONObject(i).put("url", baseUrl() + "/" + presets.getJSONObject(i).getString("url"));
        }
        return copy;
    }

    private void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") || body.startsWith("[") ? "application/json; charset=UTF-8" : "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
