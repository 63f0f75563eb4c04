/*
 * Requests are handled one at a time, since handle is synchronized, so the catalogue lists and the
 * per-user maps need no other locking. A GET goes to serveFile. Any other method is split by
 * multipart into raw parts. The part named key must decrypt to a local yyyyMMdd no more than a day
 * from today, or the reply is 403. The uploadedfile part stays raw bytes. Every other part is
 * decrypted, and post_data is expanded by payload into name/value pairs. endpoint then dispatches
 * on the path's last segment and returns a JSONArray: null gives 404, any thrown exception gives
 * 500, and otherwise the array is sent as encrypted hex. nextUserId starts at the highest user_id
 * in the data file, so each registration takes the next number. Subscription, favourite, listen
 * and download counts are written into the catalogue objects themselves, so later listings show
 * them.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A small stand-in for the login host and the podcast host. Both are answered on one port: a POST
 * to any path is routed by its last segment (register.php, podcasts.php, ...), GET /files/NAME
 * serves the files beside the data file and GET /pictures/USER_ID.png an uploaded profile picture.
 * The catalogue comes from data.json; users, subscriptions, favourites, counts, listen progress and
 * installations live in memory while the server runs. Requests and replies use the app's cipher.
 */
public class StubServer implements HttpHandler {

    private static final String KEY = "REPLACE_WITH_32_CHAR_SECRET_KEY!";
    private static final String IV = "fedcba9876543210";

    private final HttpServer server;
    private final String baseUrl;
    private final File filesDir;
    private final List<JSONObject> categories;
    private final List<JSONObject> podcasts;
    private final List<JSONObject> episodes;
    private final List<JSONObject> users;
    private final Map<String, Set<String>> subscriptions = new HashMap<>();
    private final Map<String, Set<String>> favourites = new HashMap<>();
    private final Map<String, JSONObject> progress = new HashMap<>();
    private final Map<String, byte[]> pictures = new HashMap<>();
    private final Map<String, String> notifications = new HashMap<>();
    private final List<Map<String, String>> installations = new ArrayList<>();
    private final Random random = new Random();
    private int nextUserId;

    private StubServer(int port) throws IOException {
        File data = new File(System.getProperty("stubserver.data", "stubs/stubserver/data.json"));
        filesDir = new File(data.getAbsoluteFile().getParentFile(), "files");
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
            categories = list(json.getJSONArray("categories"));
            podcasts = list(json.getJSONArray("podcasts"));
            episodes = list(json.getJSONArray("episodes"));
            users = list(json.optJSONArray("users"));
        } catch (JSONException e) {
            throw new IOException("Bad data file " + data + ": " + e.getMessage());
        }
        for (JSONObject user : users) {
            nextUserId = Math.max(nextUserId, Integer.parseInt(user.optString("user_id", "0")));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Loads the data file (system property stubserver.data, else stubs/stubserver/data.json) and starts serving. */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StubServer stubServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("StubServer listening on " + stubServer.baseUrl());
    }

    // ---- HTTP ----

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            if ("GET".equals(exchange.getRequestMethod())) {
                serveFile(exchange, path, name);
                return;
            }
            byte[] body = readAll(exchange.getRequestBody());
            Map<String, byte[]> parts = multipart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            if (!keyIsValid(parts.get("key"))) {
                send(exchange, 403, "text/plain", new byte[0]);
                return;
            }
            Map<String, String> params = new HashMap<>();
            for (Map.Entry<String, byte[]> part : parts.entrySet()) {
                if (!part.getKey().equals("key") && !part.getKey().equals("uploadedfile")) {
                    String value = decrypt(new String(part.getValue(), StandardCharsets.ISO_8859_1));
                    if (part.getKey().equals("post_data")) {
                        params.putAll(payload(value));
                    } else {
                        params.put(part.getKey(), value);
                    }
                }
            }
            JSONArray reply = endpoint(name, params, parts.get("uploadedfile"));
            if (reply == null) {
                send(exchange, 404, "text/plain", new byte[0]);
            } else {
                send(exchange, 200, "text/plain; charset=utf-8", encrypt(reply.toString()).getBytes(StandardCharsets.US_ASCII));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", new byte[0]);
        }
    }

    private void serveFile(HttpExchange exchange, String path, String name) throws IOException {
        byte[] content = null;
        if (path.equals("/pictures/" + name) && name.endsWith(".png")) {
            content = pictures.get(name.substring(0, name.length() - 4));
        } else if (path.equals("/files/" + name) && !name.startsWith(".")) {
            File file = new File(filesDir, name);
            content = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        }
        if (content == null) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else {
            String type = name.endsWith(".png") ? "image/png" : name.endsWith(".mp3") ? "audio/mpeg"
                    : name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
            send(exchange, 200, type, content);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Splits a multipart/form-data body into part name → raw bytes. */
    static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!b.find()) {
            return parts;
        }
        // ISO-8859-1 maps bytes to chars one to one, so indexes found in the text are byte offsets.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + b.group(1);
        int start = text.indexOf(delimiter);
        while (start >= 0) {
            int headersStart = start + delimiter.length();
            int next = text.indexOf("\r\n" + delimiter, headersStart);
            int headersEnd = text.indexOf("\r\n\r\n", headersStart);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(text.substring(headersStart, headersEnd));
            if (name.find()) {
                parts.put(name.group(1), Arrays.copyOfRange(body, headersEnd + 4, next));
            }
            start = next + 2;
        }
        return parts;
    }

    /** The key must decrypt to yesterday's, today's or tomorrow's local yyyyMMdd. */
    private static boolean keyIsValid(byte[] key) {
        if (key == null) {
            return false;
        }
        String day = decrypt(new String(key, StandardCharsets.ISO_8859_1));
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        for (int offset = -1; offset <= 1; offset++) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_MONTH, offset);
            if (format.format(calendar.getTime()).equals(day)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the app's pseudo-JSON {'key':"value",...}. The podcast host splices values in without
     * escaping, so a value runs up to the next ",'name':" rather than to the first quote.
     */
    static Map<String, String> payload(String text) {
        Map<String, String> values = new HashMap<>();
        if (text == null) {
            return values;
        }
        Matcher m = Pattern.compile("(?<=[{,])'(\\w+)':\"").matcher(text);
        String key = null;
        int valueStart = 0;
        while (m.find()) {
            if (key != null) {
                values.put(key, unescape(text.substring(valueStart, Math.max(valueStart, m.start() - 2))));
            }
            key = m.group(1);
            valueStart = m.end();
        }
        if (key != null) {
            values.put(key, unescape(text.substring(valueStart, Math.max(valueStart, text.lastIndexOf('"')))));
        }
        return values;
    }

    private static String unescape(String value) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                char e = value.charAt(++i);
                if (e == 'u' && i + 4 < value.length()) {
                    out.append((char) Integer.parseInt(value.substring(i + 1, i + 5), 16));
                    i += 4;
                } else {
                    out.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
                }
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    // ---- Crypto (as the app's SecurityUtils: spaces to a multiple of 16, then PKCS5, hex) ----

    static String encrypt(String text) {
        try {
            StringBuilder padded = new StringBuilder(text);
            do {
                padded.append(' ');
            } while (padded.length() % 16 != 0);
            byte[] bytes = cipher(Cipher.ENCRYPT_MODE).doFinal(padded.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** @return the plaintext without its space padding, or null when the text isn't our cipher. */
    static String decrypt(String hex) {
        try {
            hex = hex.trim();
            byte[] bytes = new byte[hex.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            String text = new String(cipher(Cipher.DECRYPT_MODE).doFinal(bytes), StandardCharsets.UTF_8);
            int end = text.length();
            while (end > 0 && text.charAt(end - 1) == ' ') {
                end--;
            }
            return text.substring(0, end);
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY.getBytes(StandardCharsets.US_ASCII), "AES"),
                new IvParameterSpec(IV.getBytes(StandardCharsets.US_ASCII)));
        return cipher;
    }

    // ---- Endpoints ----

    private JSONArray endpoint(String name, Map<String, String> p, byte[] picture) throws JSONException {
        String userId = str(p, "user_id");
        String itemId = str(p, "item_id");
        switch (name) {
            // Login host
            case "register.php":
                return register(p, picture);
            case "update-profile.php":
                return updateProfile(p, picture);
            case "login.php":
                return login(p);
            case "forget.php":
                return forget(p);
            case "mobile-activation.php":
                return str(p, "mobile_no").isEmpty() ? status("0")
                        : new JSONArray().put(status("1").getJSONObject(0).put("code", String.valueOf(1000 + random.nextInt(900000))));
            // Podcast host
            case "installation.php":
                installations.add(p);
                return status("1");
            case "categories.php": {
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject category : categories) {
                    list.add(category(category));
                }
                return page(list, p, "guid", "ASC");
            }
            case "podcasts.php":
            case "podcast_search.php":
            case "get-user-subscription.php": {
                String categoryId = str(p, "category_id");
                String keyword = str(p, "keyword").toLowerCase(Locale.ROOT);
                boolean mine = name.equals("get-user-subscription.php");
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject podcast : podcasts) {
                    if ((categoryId.isEmpty() || categoryId.equals(podcast.getString("category_id")))
                            && (!mine || set(subscriptions, userId).contains(podcast.getString("guid")))
                            && (keyword.isEmpty() || (podcast.getString("podcast_name") + " " + podcast.optString("podcast_descriptions"))
                            .toLowerCase(Locale.ROOT).contains(keyword))) {
                        list.add(podcast(podcast, userId, false));
                    }
                }
                return page(list, p, "guid", "ASC");
            }
            case "podcast.php": {
                JSONObject podcast = find(podcasts, str(p, "podcast_id"));
                return podcast == null ? new JSONArray() : new JSONArray().put(podcast(podcast, userId, true));
            }
            case "podcast-episodes.php":
            case "episode_search.php":
            case "last-episodes.php":
            case "get-user-favorite.php": {
                String podcastId = str(p, "podcast_id");
                String keyword = str(p, "keyword").toLowerCase(Locale.ROOT);
                boolean myNews = name.equals("last-episodes.php") && str(p, "type").equals("my");
                boolean favourites = name.equals("get-user-favorite.php");
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject episode : episodes) {
                    if ((podcastId.isEmpty() || podcastId.equals(episode.getString("podcast_id")))
                            && (!myNews || set(subscriptions, userId).contains(episode.getString("podcast_id")))
                            && (!favourites || set(this.favourites, userId).contains(episode.getString("guid")))
                            && (keyword.isEmpty() || (episode.getString("title") + " " + episode.optString("description"))
                            .toLowerCase(Locale.ROOT).contains(keyword))) {
                        list.add(episode(episode, userId));
                    }
                }
                return page(list, p, "pubDate", "DESC");
            }
            case "subscribed-podcast.php":
            case "unsubscribed-podcast.php":
                return toggle(subscriptions, podcasts, "subscribed", userId, itemId, name.startsWith("subscribed"));
            case "favoring-item.php":
            case "unfavoring-item.php":
                return toggle(favourites, episodes, "favorites", userId, itemId, name.startsWith("favoring"));
            case "listen-item.php":
                return count(itemId, "listeners");
            case "download-item.php":
                return count(itemId, "downloads");
            case "save-listen-duration.php": {
                if (!userId.isEmpty() && !userId.equals("-1") && !userId.equals("0")) {
                    progress.put(userId + "/" + itemId, new JSONObject().put("playProgress", num(p, "playProgress"))
                            .put("duration", num(p, "duration")).put("max", num(p, "max")));
                }
                return status("1");
            }
            case "share-item.php": {
                JSONObject episode = find(episodes, itemId);
                return new JSONArray().put(new JSONObject().put("url", baseUrl + "/share.php?podcastid="
                        + (episode != null ? episode.getString("podcast_id") : "") + "&episodeid=" + itemId));
            }
            case "check_item_dawnloadable.php": {
                JSONObject episode = find(episodes, itemId);
                return new JSONArray().put(new JSONObject().put("downloadable", episode != null && downloadable(episode) == 1 ? "1" : "0"));
            }
            case "logout.php":
                return status("1");
            case "change-notification-status.php":
                notifications.put(userId, str(p, "notifications_status"));
                return status("1");
            default:
                return null;
        }
    }

    private JSONArray register(Map<String, String> p, byte[] picture) throws JSONException {
        boolean social = !str(p, "social_media_id").isEmpty();
        for (JSONObject user : users) {
            if (!str(p, "email").isEmpty() && str(p, "email").equalsIgnoreCase(user.optString("email"))) {
                return status("2");
            }
            if (!social && str(p, "username").equalsIgnoreCase(user.optString("username"))) {
                return status("3");
            }
        }
        JSONObject user = new JSONObject().put("user_id", String.valueOf(++nextUserId));
        for (String key : new String[]{"username", "pwd", "email", "gender", "mobile_no", "birthDate", "user_type", "social_media_id"}) {
            user.put(key, str(p, key));
        }
        users.add(user);
        if (picture != null && picture.length > 0) {
            pictures.put(user.getString("user_id"), picture);
        }
        return new JSONArray().put(new JSONObject().put("status", "1").put("user_id", user.getString("user_id")));
    }

    private JSONArray updateProfile(Map<String, String> p, byte[] picture) throws JSONException {
        JSONObject user = null;
        for (JSONObject other : users) {
            if (other.getString("user_id").equals(str(p, "user_id"))) {
                user = other;
            }
        }
        if (user == null) {
            return status("0");
        }
        for (JSONObject other : users) {
            if (other != user && !str(p, "email").isEmpty() && str(p, "email").equalsIgnoreCase(other.optString("email"))) {
                return status("2");
            }
            if (other != user && str(p, "username").equalsIgnoreCase(other.optString("username"))) {
                return status("3");
            }
        }
        for (String key : new String[]{"username", "pwd", "email", "gender", "mobile_no", "birthDate"}) {
            if (!key.equals("pwd") || !str(p, key).isEmpty()) {
                user.put(key, str(p, key));
            }
        }
        if (picture != null && picture.length > 0) {
            pictures.put(user.getString("user_id"), picture);
        }
        return new JSONArray().put(new JSONObject().put("status", "1").put("user_id", user.getString("user_id")));
    }

    /** App users match by username (or email) and password; social users by social_media_id and user_type. */
    private JSONArray login(Map<String, String> p) throws JSONException {
        String socialId = str(p, "social_media_id");
        for (JSONObject user : users) {
            boolean match = socialId.isEmpty()
                    ? user.optString("social_media_id").isEmpty() && !str(p, "user").isEmpty()
                    && (str(p, "user").equalsIgnoreCase(user.optString("username")) || str(p, "user").equalsIgnoreCase(user.optString("email")))
                    && str(p, "pwd").equals(user.optString("pwd"))
                    : socialId.equals(user.optString("social_media_id")) && str(p, "user_type").equals(user.optString("user_type"));
            if (match) {
                String id = user.getString("user_id");
                JSONObject reply = new JSONObject().put("status", "1").put("user_id", id)
                        .put("username", user.optString("username"));
                // Social users are returned without an email (the app clears it after their sign-up too).
                if (user.optString("social_media_id").isEmpty()) {
                    reply.put("email", user.optString("email"));
                }
                reply.put("gender", user.optString("gender")).put("mobile_no", user.optString("mobile_no"))
                        .put("birthDate", user.optString("birthDate")).put("user_type", user.optString("user_type"))
                        .put("social_media_id", user.optString("social_media_id"))
                        .put("profile_picture", pictures.containsKey(id) ? baseUrl + "/pictures/" + id + ".png" : "");
                return new JSONArray().put(reply);
            }
        }
        return status("0");
    }

    private JSONArray forget(Map<String, String> p) throws JSONException {
        String key = str(p, "type").equals("1") ? "email" : str(p, "type").equals("2") ? "username" : str(p, "type").equals("3") ? "mobile_no" : null;
        for (JSONObject user : users) {
            if (key != null && !str(p, "value").isEmpty() && str(p, "value").equalsIgnoreCase(user.optString(key))) {
                return status("1");
            }
        }
        return status("0");
    }

    private JSONArray toggle(Map<String, Set<String>> sets, List<JSONObject> items, String countKey,
                             String userId, String itemId, boolean on) throws JSONException {
        JSONObject item = find(items, itemId);
        if (item == null || userId.isEmpty() || userId.equals("-1") || userId.equals("0")) {
            return status("0");
        }
        Set<String> set = set(sets, userId);
        if (on ? set.add(itemId) : set.remove(itemId)) {
            item.put(countKey, Math.max(0, item.optInt(countKey) + (on ? 1 : -1)));
        }
        return status("1");
    }

    private JSONArray count(String itemId, String countKey) throws JSONException {
        JSONObject episode = find(episodes, itemId);
        if (episode == null) {
            return status("0");
        }
        episode.put(countKey, episode.optInt(countKey) + 1);
        return status("1");
    }

    // ---- Reply objects ----

    private JSONObject category(JSONObject category) throws JSONException {
        int podcastCount = 0, episodeCount = 0, subscribers = 0;
        for (JSONObject podcast : podcasts) {
            if (podcast.getString("category_id").equals(category.getString("guid"))) {
                podcastCount++;
                episodeCount += episodesOf(podcast).size();
                subscribers += podcast.optInt("subscribed");
            }
        }
        return new JSONObject().put("guid", category.getString("guid")).put("category_name", category.getString("category_name"))
                .put("episodes", String.valueOf(episodeCount)).put("podcasts", String.valueOf(podcastCount))
                .put("subscriber", String.valueOf(subscribers)).put("description", category.optString("description"))
                .put("icon", absolute(category.optString("icon")));
    }

    private JSONObject podcast(JSONObject podcast, String userId, boolean detail) throws JSONException {
        List<JSONObject> own = episodesOf(podcast);
        int listened = 0, favourites = 0, downloads = 0;
        String lastUpdate = "";
        for (JSONObject episode : own) {
            listened += episode.optInt("listeners");
            favourites += episode.optInt("favorites");
            downloads += episode.optInt("downloads");
            lastUpdate = episode.optString("pubDate").compareTo(lastUpdate) > 0 ? episode.optString("pubDate") : lastUpdate;
        }
        String guid = podcast.getString("guid");
        JSONObject reply = new JSONObject().put("guid", guid).put("podcast_name", podcast.getString("podcast_name"))
                .put("podcast_image", absolute(podcast.optString("podcast_image")))
                .put("subscribed", String.valueOf(podcast.optInt("subscribed"))).put("listened", String.valueOf(listened))
                .put("total_item", String.valueOf(own.size())).put("downloadable", podcast.optString("downloadable", "0"))
                .put("podcast_descriptions", podcast.optString("podcast_descriptions")).put("last_update", lastUpdate)
                .put("podcast_url", podcast.optString("podcast_url")).put("have_music", podcast.optInt("have_music"))
                .put("isSubscribed", set(subscriptions, userId).contains(guid) ? 1 : 0);
        if (detail) {
            JSONObject category = find(categories, podcast.getString("category_id"));
            for (String key : new String[]{"podcast_author", "podcast_email", "podcast_website", "podcast_twitter", "podcast_facebook", "podcast_soundcloud"}) {
                reply.put(key, podcast.optString(key));
            }
            reply.put("podcast_category", category != null ? category.getString("category_name") : "")
                    .put("subscriber", String.valueOf(podcast.optInt("subscribed")))
                    .put("favorite", String.valueOf(favourites)).put("downloads", String.valueOf(downloads));
        }
        return reply;
    }

    private JSONObject episode(JSONObject episode, String userId) throws JSONException {
        JSONObject podcast = find(podcasts, episode.getString("podcast_id"));
        String guid = episode.getString("guid");
        JSONObject saved = progress.get(userId + "/" + guid);
        JSONObject reply = new JSONObject().put("guid", guid).put("podcast_id", episode.getString("podcast_id"))
                .put("title", episode.getString("title")).put("podcast_name", podcast != null ? podcast.getString("podcast_name") : "")
                .put("description", episode.optString("description"))
                .put("podcast_image", podcast != null ? absolute(podcast.optString("podcast_image")) : "")
                .put("pubDate", episode.optString("pubDate")).put("url", absolute(episode.optString("url")))
                .put("downloads", String.valueOf(episode.optInt("downloads"))).put("favorites", String.valueOf(episode.optInt("favorites")))
                .put("listeners", String.valueOf(episode.optInt("listeners")))
                .put("playProgress", saved != null ? saved.optInt("playProgress") : 0)
                .put("duration", saved != null ? saved.optInt("duration") : 0).put("max", saved != null ? saved.optInt("max") : 0)
                .put("downloadable", downloadable(episode)).put("isFavorited", set(favourites, userId).contains(guid) ? 1 : 0);
        JSONObject ads = episode.optJSONObject("advertisements");
        if (ads != null) {
            JSONObject absoluteAds = new JSONObject();
            for (java.util.Iterator<String> keys = ads.keys(); keys.hasNext(); ) {
                String key = keys.next();
                absoluteAds.put(key, new JSONObject().put("file", absolute(ads.getJSONObject(key).optString("file"))));
            }
            reply.put("advertisements", absoluteAds);
        }
        return reply;
    }

    /** An episode's own "downloadable" if it has one, else its podcast's. */
    private int downloadable(JSONObject episode) throws JSONException {
        JSONObject podcast = find(podcasts, episode.getString("podcast_id"));
        return episode.has("downloadable") ? episode.optInt("downloadable")
                : podcast != null ? podcast.optInt("downloadable") : 0;
    }

    /** Sorts by order_by/order_type (numbers as numbers, ties by guid) and cuts offset/limit. */
    private static JSONArray page(List<JSONObject> list, Map<String, String> p, String defaultOrderBy, String defaultOrderType) {
        final String orderBy = str(p, "order_by").isEmpty() ? defaultOrderBy : str(p, "order_by");
        final boolean descending = (str(p, "order_by").isEmpty() ? defaultOrderType : str(p, "order_type")).equalsIgnoreCase("DESC");
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                int result = compareValues(a.optString(orderBy), b.optString(orderBy));
                return result != 0 ? (descending ? -result : result) : compareValues(a.optString("guid"), b.optString("guid"));
            }
        });
        int offset = Math.max(0, num(p, "offset"));
        int limit = num(p, "limit") > 0 ? num(p, "limit") : list.size();
        JSONArray array = new JSONArray();
        for (int i = offset; i < list.size() && i < offset + limit; i++) {
            array.put(list.get(i));
        }
        return array;
    }

    private static int compareValues(String a, String b) {
        try {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException e) {
            return a.compareToIgnoreCase(b);
        }
    }

    // ---- Helpers ----

    private List<JSONObject> episodesOf(JSONObject podcast) throws JSONException {
        List<JSONObject> own = new ArrayList<>();
        for (JSONObject episode : episodes) {
            if (episode.getString("podcast_id").equals(podcast.getString("guid"))) {
                own.add(episode);
            }
        }
        return own;
    }

    private static JSONObject find(List<JSONObject> items, String guid) {
        for (JSONObject item : items) {
            if (item.optString("guid").equals(guid)) {
                return item;
            }
        }
        return null;
    }

    private static Set<String> set(Map<String, Set<String>> sets, String userId) {
        Set<String> set = sets.get(userId);
        if (set == null) {
            set = new HashSet<>();
            sets.put(userId, set);
        }
        return set;
    }

    /** A request value, "" when missing or the text "null" (what the app sends for a null field). */
    private static String str(Map<String, String> p, String key) {
        String value = p.get(key);
        return value == null || value.equals("null") ? "" : value.trim();
    }

    private static int num(Map<String, String> p, String key) {
        try {
            return (int) Double.parseDouble(str(p, key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String absolute(String url) {
        return url.isEmpty() || url.startsWith("http") ? url : baseUrl + "/" + url;
    }

    private static JSONArray status(String status) throws JSONException {
        return new JSONArray().put(new JSONObject().put("status", status));
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }
}
