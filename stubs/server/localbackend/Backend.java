package localbackend;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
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
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Replacement of the app's backend on this machine: a small HTTP server with its state in memory,
 * seeded from seed.json beside it. Every path the app calls is answered from the state and the
 * request: JSON objects with a boolean "success" (news posts are WordPress-shaped), plus the
 * placeholder images and stream playlists its data names. Requests are form posts or query
 * strings. Text messages it sends (verification codes) wait in an outbox for the phone network.
 */
public final class Backend implements HttpHandler {
    /**
     * Folder holding seed.json and img/. The backend.home system property overrides it; the
     * default is relative to the working directory.
     */
    private static final File HOME = new File(System.getProperty("backend.home", "stubs/server"));
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * The one instance the static hooks act on, null while stopped. Its monitor is also the lock
     * handle() takes.
     */
    private static Backend running = null;

    private final HttpServer server;
    /**
     * Text messages as {to, from, text}. verifyMobile appends them and takeOutgoingSms drains
     * them.
     */
    private final List<String[]> outbox = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    /**
     * The whole state. Handlers hand out and change its row objects directly, so an edit to a
     * found row is an edit to the state.
     */
    private JSONObject db;

    private Backend(int port) throws IOException {
        // Bound to loopback only. A backlog of 0 lets the system pick its default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        // Seeded before start, so no request sees an empty state. A missing or malformed seed.json
        // throws here and the server never starts.
        reseed();
        server.start();
    }

    /**
     * Runs the backend on its own: java localbackend.Backend [port].
     */
    public static void main(String[] args) throws IOException {
        // Port 18716 when no argument is given. A non-numeric argument throws
        // NumberFormatException.
        ensureRunning(args.length > 0 ? Integer.parseInt(args[0]) : 18716);
        System.out.println("Backend listening on http://127.0.0.1:" + running.server.getAddress().getPort());
    }

    public static synchronized void ensureRunning(int port) throws IOException {
        // A later call, even with another port, keeps the server that is already running.
        if (running == null) {
            running = new Backend(port);
        }
    }

    /**
     * Takes the backend off the network, as when the server is down; ensureRunning brings it back.
     */
    public static synchronized void stop() {
        if (running != null) {
            // Stops at once (delay 0). The next ensureRunning builds a new instance from
            // seed.json, so changes made before the stop are gone.
            running.server.stop(0);
            running = null;
        }
    }

    /**
     * Back to the seed data, with an empty outbox.
     */
    public static void reset() throws IOException {
        // Needs a running backend (ensureRunning first). Holding the instance lock keeps a request
        // from seeing a half-reset state.
        synchronized (running) {
            running.reseed();
            running.outbox.clear();
        }
    }

    /**
     * A table of the state, as JSON text.
     */
    public static String dump(String table) {
        synchronized (running) {
            // The named table must exist in the state. Arrays and objects both come back as their
            // JSON text.
            return running.db.opt(table).toString();
        }
    }

    /**
     * Replaces a table of the state with the given JSON text.
     */
    public static void load(String table, String json) throws JSONException {
        synchronized (running) {
            // Text starting with '[' after trimming becomes an array table, anything else an
            // object. Parsing happens before put, so invalid JSON throws and leaves the old table
            // in place.
            running.db.put(table, json.trim().startsWith("[") ? new JSONArray(json) : new JSONObject(json));
        }
    }

    /**
     * The text messages sent since the last call, each {to, from, text}.
     */
    public static List<String[]> takeOutgoingSms() {
        synchronized (running) {
            // Copies and then clears under the lock, so each message is handed out once.
            List<String[]> messages = new ArrayList<>(running.outbox);
            running.outbox.clear();
            return messages;
        }
    }

    private void reseed() throws IOException {
        try {
            // Replaces the whole state. Rows handed out earlier no longer belong to it.
            db = new JSONObject(new String(Files.readAllBytes(new File(HOME, "seed.json").toPath()), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            // Wrapped so a malformed seed reaches callers as the same checked IOException as a
            // missing one.
            throw new IOException(e);
        }
    }

    // ------------------------------------------------------------------------------ HTTP

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        // handle is synchronized on the instance, so requests run one at a time and never
        // interleave with the static hooks.
        String path = exchange.getRequestURI().getPath();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        try {
            // Parameters are read for every route, which also drains the request body before any
            // response is sent.
            Map<String, String> p = params(exchange);
            if (path.startsWith("/img/")) {
                // Only the last segment of the path names the file: /img/a/b.png serves img/b.png.
                File file = new File(new File(HOME, "img"), new File(path).getName());
                if (!file.isFile()) {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    // Always typed image/png, whatever the file holds.
                    send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
                }
            } else if (path.startsWith("/stream/")) {
                // Channels keep src_url as the relative path (sendJson makes it absolute in
                // answers), so the request path matches it as is.
                JSONObject channel = find(db.getJSONArray("channels"), "src_url", path);
                // A channel whose live flag is false gets the same 404 as an unknown one.
                if (channel == null || !channel.getBoolean("live")) {
                    send(exchange, 404, "text/plain", "Stream offline".getBytes(StandardCharsets.UTF_8));
                } else {
                    // A fixed HLS playlist with one 10-second segment named relative to the
                    // playlist URL.
                    String playlist = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\nsegment0.ts\n";
                    send(exchange, 200, "application/vnd.apple.mpegurl", playlist.getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.startsWith("/wp-json/wp/v2/posts")) {
                // An array for the list path, or one post (null when unknown) for /posts/{id}.
                Object posts = posts(path, p);
                if (posts == null) {
                    // Shaped like WordPress's own error for a missing post, with no success flag.
                    sendJson(exchange, 404, new JSONObject().put("code", "rest_post_invalid_id"), base);
                } else {
                    sendJson(exchange, 200, posts, base);
                }
            } else {
                // null means answer() has no case for this path.
                JSONObject answer = answer(path, p);
                if (answer == null) {
                    sendJson(exchange, 404, fail("Path not found: " + path), base);
                } else {
                    sendJson(exchange, 200, answer, base);
                }
            }
        } catch (Exception e) {
            // Any exception, such as a JSONException from a row that lacks a key, becomes a 500
            // carrying the exception text. Changes a handler made before it threw stay in the
            // state.
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        // The query is decoded first and the body second. A key present in both keeps the body's
        // value, because decode overwrites.
        decode(exchange.getRequestURI().getRawQuery(), params);
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // Reads until read() stops returning a positive count, which at end of stream is -1.
        while ((n = in.read(buffer)) > 0) {
            body.write(buffer, 0, n);
        }
        decode(new String(body.toByteArray(), StandardCharsets.UTF_8), params);
        return params;
    }

    private static void decode(String form, Map<String, String> into) throws IOException {
        // A null query or an empty body adds nothing.
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            // A pair without '=' maps its key to "". A repeated key keeps its last value, and '+'
            // decodes to a space. Example: "a=1&b&a=2" gives {a=2, b=""}.
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /**
     * The data keeps image, stream and post paths relative; answers carry them absolute.
     */
    private static void sendJson(HttpExchange exchange, int code, Object json, String base) throws IOException {
        String text = json.toString().replace("\\/", "/").replace("\"/img/", "\"" + base + "/img/")
                .replace("\"/stream/", "\"" + base + "/stream/");
        send(exchange, code, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A positive length is sent as Content-Length. A zero-length body (an empty image file)
        // switches the exchange to chunked encoding, and closing the stream ends the response
        // either way.
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * Matches the exact path, without the query. Failures a handler decides on are still HTTP 200
     * with success false; only a path with no case here gets a 404.
     */
    private JSONObject answer(String path, Map<String, String> p) throws Exception {
        switch (path) {
            case "/General/getMinimumVersion.json":
                // minVer is read through config() as text and parsed, so a non-numeric value gives
                // a 500.
                return ok().put("minVer", Integer.parseInt(config("minVer")));
            case "/General/getConfig.json":
                // An unknown or missing key (read as "") fails here instead of making config()
                // throw.
                return db.getJSONObject("config").has(str(p, "key")) ? ok().put("value", config(str(p, "key"))) : fail("Konfigurasi tidak ditemukan");
            case "/General/findCity.json":
                // search() matches a case-insensitive substring, returns at most 10 rows, and
                // returns none for empty text.
                return ok().put("rows", search(db.getJSONArray("cities"), "city", str(p, "findText")));
            case "/General/findLocation.json":
                return ok().put("rows", search(db.getJSONArray("villages"), "village", str(p, "findText")));
            case "/General/getStreamChannelList.json":
                return ok().put("rows", db.getJSONArray("channels"));
            case "/General/addWatchStreamLog.json":
                return addWatchStreamLog(p);
            case "/Banner/getBanner.json":
                return getBanner(p);
            case "/Disclaimer/startApp.json":
            case "/Disclaimer/memberOrder.json":
            case "/Disclaimer/installerRegistration.json":
                // substring(12, length - 5) strips "/Disclaimer/" and ".json", so
                // /Disclaimer/startApp.json reads the disclaimer key startApp.
                return ok().put("text", db.getJSONObject("disclaimers").getString(path.substring(12, path.length() - 5)));
            case "/Account/signUp.json":
                return signUp(p);
            case "/Account/getProfileByEmail.json":
                // An empty defaultEmail finds nobody (see memberBy) and fails.
                return profileAnswer(memberBy("email", str(p, "defaultEmail")));
            case "/Account/updateFcmToken.json":
                return updateFcmToken(p);
            case "/Account/updateMobile.json":
                return updateMobile(p);
            case "/Account/verifyMobile.json":
                return verifyMobile(p);
            case "/Account/updateProfile.json":
                return updateProfile(p);
            case "/Account/stopAsInstaller.json":
                return stopAsInstaller(p);
            case "/Referral/addReferral.json":
                return addReferral(p);
            case "/Member/getActiveOrderCount.json":
                // Active means neither cancelled nor finished (see active()). The two count paths
                // differ only in which side of the order the member is on.
                return ok().put("count", ordersOf(num(p, "memberId"), "customer_id", true).size());
            case "/Installer/getActiveOrderCount.json":
                return ok().put("count", ordersOf(num(p, "memberId"), "installer_id", true).size());
            case "/Member/findNearestInstaller.json":
                return findNearestInstaller(p);
            case "/Member/getMemberDetail.json":
                return getMemberDetail(p);
            case "/Member/getMemberProfile.json":
                return getMemberProfile(p);
            case "/Member/getPointLog.json":
                return getPointLog(p);
            case "/Member/becomeInstaller.json":
                return becomeInstaller(p);
            case "/Installer/getInstallerDetail.json":
                return getInstallerDetail(p);
            case "/Installer/update.json":
                return updateInstaller(p);
            case "/Installer/getServices.json":
                return getServices(p);
            case "/Installer/updateService.json":
                return updateService(p);
            case "/Installer/deleteService.json":
                return deleteService(p);
            case "/Installer/getInstallationLog.json":
                return ok().put("log", installationLog(num(p, "memberId")));
            case "/Order/submitNewOrder.json":
                return submitNewOrder(p);
            case "/Order/getOrderList.json":
                return getOrderList(p);
            case "/Order/getOrderDetail.json":
                return getOrderDetail(p);
            case "/Order/updateOrder.json":
                return updateOrder(p);
            case "/Order/updateRating.json":
                return updateRating(p);
            case "/Point/getProducts.json":
                // type_id is compared as text, so a missing typeId (read as 0) matches only rows
                // whose type_id is 0.
                return ok().put("rows", filter(db.getJSONArray("products"), "type_id", num(p, "typeId")));
            case "/Point/exchangePoint.json":
                return exchangePoint(p);
            case "/PromoQr/submitQr.json":
                return submitQr(p);
            default:
                return null;
        }
    }

    // ------------------------------------------------------------------------------ helpers

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("success", true);
    }

    private static JSONObject fail(String msg) throws JSONException {
        // A failure answer carries success false and the message for the user under msg.
        return new JSONObject().put("success", false).put("msg", msg);
    }

    private static String str(Map<String, String> p, String key) {
        // A missing parameter reads as "" and values are trimmed, so "  " also counts as empty.
        String value = p.get(key);
        return value == null ? "" : value.trim();
    }

    /**
     * A whole number parameter; 0 when it is missing or not a number.
     */
    private static long num(Map<String, String> p, String key) {
        try {
            // Parsed as a double and truncated toward zero: "12.9" gives 12, "-3.5" gives -3,
            // "1e3" gives 1000. An empty value throws inside and gives 0.
            return (long) Double.parseDouble(str(p, key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Like num() without truncation. A missing value is also 0, so handlers that test coordinates
     * against 0 treat a 0.0 value as missing.
     */
    private static double dbl(Map<String, String> p, String key) {
        try {
            return Double.parseDouble(str(p, key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String config(String key) throws JSONException {
        // A missing key throws JSONException, which handle() turns into a 500.
        return db.getJSONObject("config").getString(key);
    }

    private static String now() {
        // Server local time to the second. A new formatter is made per call because
        // SimpleDateFormat instances must not be shared between threads.
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date());
    }

    private static JSONObject find(JSONArray rows, String key, Object value) throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            // Compares values as text, so the long 5 and the string "5" both match while the
            // double 5.0 ("5.0") does not. The first matching row is returned, and it is the live
            // row.
            if (row.has(key) && String.valueOf(row.get(key)).equals(String.valueOf(value))) {
                return row;
            }
        }
        return null;
    }

    private static JSONArray filter(JSONArray rows, String key, Object value) throws JSONException {
        JSONArray found = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            // A missing key gives null, which String.valueOf turns into "null". The new array
            // holds the same row objects, so edits through it reach the state.
            if (String.valueOf(rows.getJSONObject(i).opt(key)).equals(String.valueOf(value))) {
                found.put(rows.getJSONObject(i));
            }
        }
        return found;
    }

    private static JSONArray search(JSONArray rows, String key, String text) throws JSONException {
        JSONArray found = new JSONArray();
        // Both sides are upper-cased with Locale.US, so the match ignores case the same way on any
        // system locale.
        String wanted = text.toUpperCase(Locale.US);
        // Stops at 10 matches and returns nothing for empty text rather than every row. Example:
        // "ja" matches both "JAKARTA" and "BANJAR".
        for (int i = 0; i < rows.length() && found.length() < 10 && !wanted.isEmpty(); i++) {
            if (rows.getJSONObject(i).getString(key).toUpperCase(Locale.US).contains(wanted)) {
                found.put(rows.getJSONObject(i));
            }
        }
        return found;
    }

    /**
     * One more than the largest id, or 1 for an empty table. Example: ids 1 and 4 give 5. A row
     * without the key throws.
     */
    private static int nextId(JSONArray rows, String key) throws JSONException {
        int max = 0;
        for (int i = 0; i < rows.length(); i++) {
            max = Math.max(max, rows.getJSONObject(i).getInt(key));
        }
        return max + 1;
    }

    private JSONObject memberBy(String key, Object value) throws JSONException {
        // A null or empty value finds nobody instead of being compared as the text "null" or "".
        // An id of 0 is still searched.
        return value == null || String.valueOf(value).isEmpty() ? null : find(db.getJSONArray("members"), key, value);
    }

    private JSONObject installerOf(long memberId) throws JSONException {
        // The first installer row for the member, or null. stopAsInstaller keeps this row and only
        // clears active.
        return find(db.getJSONArray("installers"), "member_id", memberId);
    }

    /**
     * An Indonesian number in E.164, the form the app compares; null when it is not a number.
     */
    private static String e164(String number) {
        // Parsing with region ID lets national forms with a leading 0 come out with the +62
        // prefix. Any parse failure, including an empty string, gives null.
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            return util.format(util.parse(number, "ID"), PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Whether another member than memberId has this mobile.
     */
    private boolean mobileTaken(String mobile, long memberId) throws JSONException {
        // Compares against stored mobiles as text, so the number must already be in E.164 form. A
        // number the member already holds does not count as taken.
        JSONObject owner = memberBy("mobile", mobile);
        return owner != null && owner.getLong("member_id") != memberId;
    }

    /**
     * Everything MemberProfile reads, with JSON nulls for what is unset.
     */
    private static JSONObject detail(JSONObject member) throws JSONException {
        JSONObject detail = new JSONObject();
        // Every listed key is sent. A key the row lacks goes out as JSON null, so the client
        // always sees the full set.
        String[] keys = {"member_id", "name", "email", "mobile", "fcm_token", "device_id", "type_id", "address", "photo_url",
                "point", "village_id", "address_administrative", "gender", "birth_place", "birth_date", "rating",
                "address_lat", "address_lng"};
        for (String key : keys) {
            detail.put(key, member.has(key) ? member.get(key) : JSONObject.NULL);
        }
        // rating is then replaced by an int, 0 when absent, instead of the null put above.
        detail.put("rating", member.optInt("rating", 0));
        return detail;
    }

    private static JSONObject profileAnswer(JSONObject member) throws JSONException {
        // The common answer of every call that returns the caller's own profile.
        return member == null ? fail("Member tidak ditemukan") : ok().put("detail", detail(member));
    }

    private void addPoints(JSONObject member, long points, String name, String description) throws JSONException {
        // The signed amount is added to the balance and logged as is. Example: point 100 and
        // points -30 leave 70 and log trx_point -30.
        member.put("point", member.optLong("point", 0) + points);
        db.getJSONArray("point_logs").put(new JSONObject().put("member_id", member.getLong("member_id"))
                .put("ins_on", now()).put("trx_name", name).put("description", description).put("trx_point", points));
    }

    // ------------------------------------------------------------------------------ general

    private JSONObject addWatchStreamLog(Map<String, String> p) throws JSONException {
        // Only the member is checked. Channel and times are stored as sent, with a missing number
        // as 0 and a missing text as "".
        if (memberBy("member_id", num(p, "memberId")) == null) {
            return fail("Member tidak ditemukan");
        }
        db.getJSONArray("watch_logs").put(new JSONObject().put("member_id", num(p, "memberId"))
                .put("channel_id", num(p, "channelId")).put("time_start", str(p, "timeStart"))
                .put("time_end", str(p, "timeEnd")).put("duration", num(p, "duration")));
        return ok();
    }

    private JSONObject getBanner(Map<String, String> p) throws JSONException {
        JSONArray placed = filter(db.getJSONArray("banners"), "placement", str(p, "placement"));
        // A size of 0 or less, or a missing size, returns every banner for the placement. Example:
        // 5 placed with size=3 gives the first 3 in table order.
        long size = num(p, "size") > 0 ? num(p, "size") : placed.length();
        JSONArray banners = new JSONArray();
        for (int i = 0; i < placed.length() && i < size; i++) {
            banners.put(placed.get(i));
        }
        return ok().put("banner", banners);
    }

    private Object posts(String path, Map<String, String> p) throws JSONException {
        JSONArray posts = db.getJSONArray("posts");
        // The text after the prefix: "/5" asks for post id 5, compared as text, while "" or "/"
        // asks for the list.
        String rest = path.substring("/wp-json/wp/v2/posts".length());
        if (rest.length() > 1) {
            // null for an unknown id, which handle() answers with WordPress's rest_post_invalid_id
            // 404.
            return find(posts, "id", rest.substring(1));
        }
        List<String> categories = new ArrayList<>();
        // "3, 7" gives ["3", "7"]. An empty parameter gives [""], which the isEmpty test below
        // overrides.
        for (String category : str(p, "categories").split(",")) {
            categories.add(category.trim());
        }
        JSONArray found = new JSONArray();
        // Walks the table backwards, so rows appended later come first.
        for (int i = posts.length() - 1; i >= 0; i--) {
            JSONArray postCategories = posts.getJSONObject(i).getJSONArray("categories");
            for (int c = 0; c < postCategories.length(); c++) {
                // Without a filter, every post that has at least one category is listed, and a
                // post with an empty categories array never is. The break adds a post once even
                // when several of its categories match.
                if (str(p, "categories").isEmpty() || categories.contains(postCategories.get(c).toString())) {
                    found.put(posts.getJSONObject(i));
                    break;
                }
            }
        }
        return found;
    }

    // ------------------------------------------------------------------------------ accounts

    private JSONObject signUp(Map<String, String> p) throws JSONException {
        String email = str(p, "email");
        // Any non-empty text is taken as an email, with no check of its form.
        if (email.isEmpty()) {
            return fail("Email tidak valid");
        }
        // A known email updates that member, so a repeat sign-up acts as a login. A new email gets
        // the next id, type 1 (plain member), 0 points and no mobile.
        JSONObject member = memberBy("email", email);
        if (member == null) {
            JSONArray members = db.getJSONArray("members");
            member = new JSONObject().put("member_id", nextId(members, "member_id")).put("email", email)
                    .put("type_id", 1).put("point", 0).put("rating", 0).put("mobile", JSONObject.NULL);
            members.put(member);
        }
        // name is always overwritten, with "" when none is sent. Photo and token change only when
        // they are sent.
        member.put("name", str(p, "name"));
        if (!str(p, "photoUrl").isEmpty()) {
            member.put("photo_url", str(p, "photoUrl"));
        }
        if (!str(p, "fcmToken").isEmpty()) {
            member.put("fcm_token", str(p, "fcmToken"));
        }
        return profileAnswer(member);
    }

    private JSONObject updateFcmToken(Map<String, String> p) throws JSONException {
        JSONObject member = memberBy("member_id", num(p, "memberId"));
        // An empty token fails rather than clearing the stored one.
        if (member == null || str(p, "fcmToken").isEmpty()) {
            return fail("Token tidak valid");
        }
        member.put("fcm_token", str(p, "fcmToken"));
        return ok();
    }

    private JSONObject updateMobile(Map<String, String> p) throws JSONException {
        // Looked up by email, unlike most calls, which take memberId.
        JSONObject member = memberBy("email", str(p, "email"));
        String mobile = e164(str(p, "mobile"));
        if (member == null || mobile == null) {
            return fail("Nomor HP tidak valid");
        }
        // Saving the member's own current number again is allowed.
        if (mobileTaken(mobile, member.getLong("member_id"))) {
            return fail("Nomor HP sudah digunakan member lain");
        }
        member.put("mobile", mobile);
        // Runs after every successful update. The credited flag keeps a referral from paying
        // twice.
        creditReferrals(member);
        return profileAnswer(member);
    }

    /**
     * The members who shared the app with this new mobile get their referral points, once.
     */
    private void creditReferrals(JSONObject member) throws JSONException {
        JSONArray referrals = db.getJSONArray("referrals");
        for (int i = 0; i < referrals.length(); i++) {
            JSONObject referral = referrals.getJSONObject(i);
            // The referrer must still exist and must not be the member, so sharing with one's own
            // number earns nothing.
            JSONObject referrer = memberBy("member_id", referral.getLong("member_id"));
            if (referral.getString("mobile").equals(member.getString("mobile")) && !referral.getBoolean("credited")
                    && referrer != null && referrer.getLong("member_id") != member.getLong("member_id")) {
                referral.put("credited", true);
                // The reward comes from config referral_point, parsed on each credit. The log text
                // uses the new member's name.
                addPoints(referrer, Long.parseLong(config("referral_point")), "Referral", "Teman bergabung: " + member.getString("name"));
            }
        }
    }

    private JSONObject verifyMobile(Map<String, String> p) throws JSONException {
        JSONObject member = memberBy("member_id", num(p, "memberId"));
        String msisdn = e164(str(p, "msisdn"));
        if (member == null || msisdn == null) {
            return fail("Nomor HP tidak valid");
        }
        if (mobileTaken(msisdn, member.getLong("member_id"))) {
            return fail("Nomor HP sudah digunakan member lain");
        }
        // Six digits with leading zeros: a draw of 4217 gives "004217".
        String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        // The code goes into the outbox (to the number, from config sms_sender) and also back in
        // the answer. The number is not stored here; updateMobile stores it.
        outbox.add(new String[]{msisdn, config("sms_sender"), "Kode verifikasi Beldavik: " + code});
        return ok().put("code", code);
    }

    private JSONObject updateProfile(Map<String, String> p) throws JSONException {
        // memberId wins whenever the parameter is present, even empty. An empty memberId reads as
        // 0, finds nobody and fails. Without memberId the email is used.
        JSONObject member = p.containsKey("memberId") ? memberBy("member_id", num(p, "memberId")) : memberBy("email", str(p, "email"));
        if (member == null || str(p, "name").isEmpty()) {
            return fail("Data profil tidak valid");
        }
        String mobile = e164(str(p, "mobile"));
        // An empty mobile keeps the stored one. A non-empty one must parse and must not belong to
        // another member.
        if (!str(p, "mobile").isEmpty() && (mobile == null || mobileTaken(mobile, member.getLong("member_id")))) {
            return fail("Nomor HP tidak valid atau sudah digunakan member lain");
        }
        member.put("name", str(p, "name"));
        if (mobile != null) {
            member.put("mobile", mobile);
        }
        // Pairs of {parameter, column}. Empty values leave the column as it was, so this call
        // cannot clear a field.
        String[][] fields = {{"address", "address"}, {"gender", "gender"}, {"birthPlace", "birth_place"},
                {"birthDate", "birth_date"}, {"addressAdministrative", "address_administrative"}};
        for (String[] field : fields) {
            if (!str(p, field[0]).isEmpty()) {
                member.put(field[1], str(p, field[0]));
            }
        }
        // A missing or 0 villageId keeps the old village.
        if (num(p, "villageId") != 0) {
            member.put("village_id", num(p, "villageId"));
        }
        // Both keys must be present. A present but non-numeric value is stored as 0.
        if (p.containsKey("addressLat") && p.containsKey("addressLng")) {
            member.put("address_lat", dbl(p, "addressLat")).put("address_lng", dbl(p, "addressLng"));
        }
        return profileAnswer(member);
    }

    private JSONObject stopAsInstaller(Map<String, String> p) throws JSONException {
        JSONObject member = memberBy("email", str(p, "email"));
        // type_id 2 is an installer and 1 a plain member (see becomeInstaller and signUp).
        if (member == null || member.getInt("type_id") != 2) {
            return fail("Member bukan teknisi");
        }
        member.put("type_id", 1);
        // The installer row stays with active false. findNearestInstaller and submitNewOrder skip
        // it, and a later becomeInstaller reuses it.
        installerOf(member.getLong("member_id")).put("active", false);
        return profileAnswer(member);
    }

    private JSONObject addReferral(Map<String, String> p) throws JSONException {
        JSONObject member = memberBy("member_id", num(p, "memberId"));
        String mobile = e164(str(p, "mobile"));
        if (member == null || mobile == null) {
            return fail("Nomor HP tidak valid");
        }
        JSONArray referrals = db.getJSONArray("referrals");
        // Sharing the same number again answers success with a message and adds nothing.
        for (int i = 0; i < referrals.length(); i++) {
            if (referrals.getJSONObject(i).getLong("member_id") == member.getLong("member_id")
                    && referrals.getJSONObject(i).getString("mobile").equals(mobile)) {
                return ok().put("msg", "Nomor sudah pernah dibagikan");
            }
        }
        // Stored uncredited. creditReferrals pays it once a member sets this number through
        // updateMobile.
        referrals.put(new JSONObject().put("member_id", member.getLong("member_id")).put("mobile", mobile)
                .put("ins_on", now()).put("credited", false));
        return ok();
    }

    // ------------------------------------------------------------------------------ members

    private JSONObject findNearestInstaller(Map<String, String> p) throws JSONException {
        double lat = dbl(p, "srcLat");
        double lon = dbl(p, "srcLon");
        // Radius in km, from config installer_radius_km.
        double radius = Double.parseDouble(config("installer_radius_km"));
        JSONArray installers = db.getJSONArray("installers");
        List<JSONObject> near = new ArrayList<>();
        for (int i = 0; i < installers.length(); i++) {
            JSONObject installer = installers.getJSONObject(i);
            JSONObject member = memberBy("member_id", installer.getLong("member_id"));
            double distance = distanceKm(lat, lon, installer.getDouble("loc_lat"), installer.getDouble("loc_lng"));
            // Skips inactive stores, the asking member's own store and any store beyond the
            // radius. Every installer row needs a member row.
            if (!installer.getBoolean("active") || member.getLong("member_id") == num(p, "memberId") || distance > radius) {
                continue;
            }
            long minCost = 0;
            JSONArray services = filter(db.getJSONArray("services"), "member_id", member.getLong("member_id"));
            for (int s = 0; s < services.length(); s++) {
                long cost = services.getJSONObject(s).getLong("cost");
                // The cheapest service, or 0 when there are none. Example: costs 150000 and 90000
                // give 90000.
                minCost = s == 0 ? cost : Math.min(minCost, cost);
            }
            // The distance is rounded to one decimal: 3.46 km gives round(34.6) = 35, so 3.5.
            near.add(new JSONObject().put("member_id", member.getLong("member_id")).put("name", member.getString("name"))
                    .put("store_name", installer.getString("store_name")).put("email", member.getString("email"))
                    .put("mobile", member.opt("mobile")).put("photo_url", member.optString("photo_url"))
                    .put("rating", member.optInt("rating", 0)).put("address", installer.getString("address"))
                    .put("distance", Math.round(distance * 10) / 10.0).put("min_cost", minCost)
                    .put("lat2", installer.getDouble("loc_lat")).put("lon2", installer.getDouble("loc_lng")));
        }
        JSONArray rows = new JSONArray();
        // Selection sort, nearest first, by the rounded distance. Only a strictly smaller distance
        // replaces the pick, so ties keep table order.
        while (!near.isEmpty()) {
            JSONObject nearest = near.get(0);
            for (JSONObject row : near) {
                if (row.getDouble("distance") < nearest.getDouble("distance")) {
                    nearest = row;
                }
            }
            near.remove(nearest);
            rows.put(nearest);
        }
        return ok().put("rows", rows);
    }

    /**
     * Haversine great-circle distance on a sphere of radius 6371 km. Example: one degree of
     * latitude apart gives about 111.2 km.
     */
    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private JSONObject getMemberDetail(Map<String, String> p) throws JSONException {
        JSONObject member = memberBy("member_id", num(p, "memberId"));
        if (member == null) {
            return fail("Member tidak ditemukan");
        }
        // A short public card with no email, mobile or address.
        return ok().put("detail", new JSONObject().put("member_id", member.getLong("member_id"))
                .put("name", member.getString("name")).put("type_id", member.getInt("type_id"))
                .put("photo_url", member.optString("photo_url")).put("rating", member.optInt("rating", 0)));
    }

    private JSONObject getMemberProfile(Map<String, String> p) throws JSONException {
        JSONObject member = memberBy("member_id", num(p, "memberId"));
        if (member == null) {
            return fail("Member tidak ditemukan");
        }
        JSONObject answer = ok().put("detail", detail(member));
        // A type 2 member is counted by the orders received as installer, anyone else by the
        // orders placed.
        boolean installer = member.getInt("type_id") == 2;
        if (installer) {
            // An installer-type member must have an installer row.
            JSONObject store = installerOf(member.getLong("member_id"));
            answer.put("installer", new JSONObject().put("store_name", store.getString("store_name"))
                    .put("phone_other", store.getString("phone_other")).put("address", store.getString("address")));
        }
        // orders per status: received as installer, or placed as customer
        List<JSONObject> orders = ordersOf(member.getLong("member_id"), installer ? "installer_id" : "customer_id", false);
        JSONArray stats = new JSONArray();
        // statuses maps status ids (as keys) to names. Only statuses with at least one order
        // appear. Example: two orders in status 1 and one in 99 give ct 2 and ct 1.
        JSONArray statuses = db.getJSONObject("statuses").names();
        for (int i = 0; i < statuses.length(); i++) {
            int count = 0;
            for (JSONObject order : orders) {
                count += order.getString("status_id").equals(statuses.getString(i)) ? 1 : 0;
            }
            if (count > 0) {
                stats.put(new JSONObject().put("status_name", db.getJSONObject("statuses").getString(statuses.getString(i))).put("ct", count));
            }
        }
        return answer.put("stats", stats);
    }

    private JSONObject getPointLog(Map<String, String> p) throws JSONException {
        JSONObject member = memberBy("member_id", num(p, "memberId"));
        if (member == null) {
            return fail("Member tidak ditemukan");
        }
        JSONArray logs = filter(db.getJSONArray("point_logs"), "member_id", member.getLong("member_id"));
        JSONArray newestFirst = new JSONArray();
        // Reversed, so the most recently appended log comes first.
        for (int i = logs.length() - 1; i >= 0; i--) {
            newestFirst.put(logs.get(i));
        }
        // point is the stored balance, not a sum over the logs.
        return ok().put("point", member.optLong("point", 0)).put("log", newestFirst);
    }

    // ------------------------------------------------------------------------------ installers

    private JSONObject becomeInstaller(Map<String, String> p) throws JSONException {
        JSONObject member = memberBy("member_id", num(p, "memberId"));
        String mobile = e164(str(p, "mobile"));
        // Every field is required: a latitude or longitude of 0 counts as missing, as does an
        // empty ID-card image. phoneOther and name are optional.
        if (member == null || mobile == null || str(p, "storeName").isEmpty() || str(p, "address").isEmpty()
                || dbl(p, "locLat") == 0 || dbl(p, "locLng") == 0 || str(p, "idCardBitmap").isEmpty()) {
            return fail("Data teknisi belum lengkap");
        }
        if (mobileTaken(mobile, member.getLong("member_id"))) {
            return fail("Nomor HP sudah digunakan member lain");
        }
        JSONObject installer = installerOf(member.getLong("member_id"));
        // A former installer's row (active false) is reused and overwritten. Otherwise a new row
        // is added.
        if (installer == null) {
            installer = new JSONObject().put("member_id", member.getLong("member_id"));
            db.getJSONArray("installers").put(installer);
        }
        installer.put("store_name", str(p, "storeName")).put("phone_other", str(p, "phoneOther"))
                .put("address", str(p, "address")).put("loc_lat", dbl(p, "locLat")).put("loc_lng", dbl(p, "locLng"))
                .put("id_card_bitmap", str(p, "idCardBitmap")).put("active", true);
        // Also stores the checked E.164 mobile on the member.
        member.put("type_id", 2).put("mobile", mobile);
        if (!str(p, "name").isEmpty()) {
            member.put("name", str(p, "name"));
        }
        return profileAnswer(member);
    }

    private JSONObject getInstallerDetail(Map<String, String> p) throws JSONException {
        JSONObject installer = installerOf(num(p, "memberId"));
        if (installer == null) {
            return fail("Data teknisi tidak ditemukan");
        }
        // The stored row goes out as is, including id_card_bitmap and the active flag.
        return ok().put("detail", installer);
    }

    private JSONObject updateInstaller(Map<String, String> p) throws JSONException {
        JSONObject installer = installerOf(num(p, "memberId"));
        // The fields arrive as one JSON text in data, with camelCase keys. A missing data reads as
        // {} and fails the checks below, while malformed JSON throws and gives a 500.
        JSONObject data = new JSONObject(p.containsKey("data") ? p.get("data") : "{}");
        if (installer == null || data.optString("storeName").trim().isEmpty() || data.optString("address").trim().isEmpty()
                || data.optDouble("locLat", 0) == 0 || data.optDouble("locLng", 0) == 0 || data.optString("idCardBitmap").isEmpty()) {
            return fail("Data teknisi belum lengkap");
        }
        // Unlike becomeInstaller, this changes neither the member row nor the active flag.
        installer.put("store_name", data.getString("storeName").trim()).put("phone_other", data.optString("phoneOther").trim())
                .put("address", data.getString("address").trim()).put("loc_lat", data.getDouble("locLat"))
                .put("loc_lng", data.getDouble("locLng")).put("id_card_bitmap", data.getString("idCardBitmap"));
        return ok();
    }

    private JSONArray servicesOf(long memberId) throws JSONException {
        JSONArray rows = new JSONArray();
        JSONArray services = filter(db.getJSONArray("services"), "member_id", memberId);
        for (int i = 0; i < services.length(); i++) {
            JSONObject service = services.getJSONObject(i);
            // Only the public columns are sent; member_id is left out.
            rows.put(new JSONObject().put("service_id", service.getInt("service_id")).put("title", service.getString("title"))
                    .put("description", service.getString("description")).put("cost", service.getLong("cost")));
        }
        return rows;
    }

    private JSONObject getServices(Map<String, String> p) throws JSONException {
        JSONObject member = memberBy("member_id", num(p, "memberId"));
        JSONObject installer = installerOf(num(p, "memberId"));
        if (member == null || installer == null) {
            return fail("Data teknisi tidak ditemukan");
        }
        JSONObject detail = new JSONObject().put("member_id", member.getLong("member_id")).put("name", member.getString("name"))
                .put("store_name", installer.getString("store_name")).put("photo_url", member.optString("photo_url"))
                .put("email", member.getString("email")).put("mobile", member.opt("mobile")).put("rating", member.optInt("rating", 0));
        // Also carries the log of finished orders with their ratings.
        return ok().put("detail", detail).put("rows", servicesOf(member.getLong("member_id")))
                .put("log", installationLog(member.getLong("member_id")));
    }

    private JSONObject updateService(Map<String, String> p) throws JSONException {
        long memberId = num(p, "memberId");
        if (installerOf(memberId) == null || str(p, "title").isEmpty() || str(p, "description").isEmpty()
                || !str(p, "cost").matches("[0-9]+")) {
            return fail("Data layanan tidak valid");
        }
        JSONArray services = db.getJSONArray("services");
        // A missing or 0 serviceId creates a service. Otherwise the id must exist and belong to
        // this installer.
        JSONObject service = num(p, "serviceId") == 0 ? null : find(services, "service_id", num(p, "serviceId"));
        if (num(p, "serviceId") != 0 && (service == null || service.getLong("member_id") != memberId)) {
            return fail("Layanan tidak ditemukan");
        }
        if (service == null) {
            // Ids are drawn from all services, shared by every installer.
            service = new JSONObject().put("service_id", nextId(services, "service_id")).put("member_id", memberId);
            services.put(service);
        }
        service.put("title", str(p, "title")).put("description", str(p, "description")).put("cost", Long.parseLong(str(p, "cost")));
        return ok().put("rows", servicesOf(memberId));
    }

    private JSONObject deleteService(Map<String, String> p) throws JSONException {
        JSONArray services = db.getJSONArray("services");
        for (int i = 0; i < services.length(); i++) {
            JSONObject service = services.getJSONObject(i);
            // Both ids must match, so only the owner's service is removed. The loop returns at
            // once after remove(), which shifts the later rows.
            if (service.getLong("service_id") == num(p, "serviceId") && service.getLong("member_id") == num(p, "memberId")) {
                services.remove(i);
                return ok().put("rows", servicesOf(num(p, "memberId")));
            }
        }
        return fail("Layanan tidak ditemukan");
    }

    /**
     * The installer's finished orders, with the customer and the rating and remark given.
     */
    private JSONArray installationLog(long installerId) throws JSONException {
        JSONArray log = new JSONArray();
        for (JSONObject order : ordersOf(installerId, "installer_id", false)) {
            // 99 is the confirmed finish (see actions()).
            if (order.getInt("status_id") == 99) {
                JSONObject customer = memberBy("member_id", order.getLong("customer_id"));
                // A rating of 0 (not rated yet) goes out as JSON null. The customer row must
                // exist.
                log.put(new JSONObject().put("status_id", 99).put("ins_on", order.getString("ins_on"))
                        .put("name", customer.getString("name")).put("status_name", statusName(99))
                        .put("photo_url", customer.optString("photo_url"))
                        .put("remark", order.isNull("remark") ? JSONObject.NULL : order.get("remark"))
                        .put("rating", order.getInt("rating") > 0 ? order.getInt("rating") : JSONObject.NULL));
            }
        }
        return log;
    }

    // ------------------------------------------------------------------------------ orders

    private String statusName(int statusId) throws JSONException {
        // A status missing from statuses throws, giving a 500.
        return db.getJSONObject("statuses").getString(String.valueOf(statusId));
    }

    private static boolean active(JSONObject order) throws JSONException {
        int status = order.getInt("status_id");
        // 41 and 42 are the cancellations by customer and installer, and 99 the confirmed finish.
        // Every other status is active, including 98 (installer finished, awaiting confirmation).
        return status != 41 && status != 42 && status != 99;
    }

    private List<JSONObject> ordersOf(long memberId, String side, boolean activeOnly) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        JSONArray orders = db.getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            // side is the column matched, installer_id or customer_id. Results keep table order
            // and are the live rows.
            if (order.getLong(side) == memberId && (!activeOnly || active(order))) {
                found.add(order);
            }
        }
        return found;
    }

    private JSONObject submitNewOrder(Map<String, String> p) throws JSONException {
        JSONObject customer = memberBy("member_id", num(p, "memberId"));
        JSONObject installer = installerOf(num(p, "installerId"));
        JSONObject service = find(db.getJSONArray("services"), "service_id", num(p, "serviceId"));
        // The installer must be active and must own the chosen service.
        if (customer == null || installer == null || !installer.getBoolean("active") || service == null
                || service.getLong("member_id") != num(p, "installerId")) {
            return fail("Teknisi atau layanan tidak tersedia");
        }
        // Reached only when the installer and service are valid.
        if (num(p, "installerId") == num(p, "memberId")) {
            return fail("Anda tidak dapat memesan layanan Anda sendiri");
        }
        // A coordinate of 0 counts as missing.
        if (dbl(p, "desLat") == 0 || dbl(p, "desLon") == 0 || str(p, "desAddress").isEmpty()) {
            return fail("Lokasi pemasangan tidak valid");
        }
        JSONArray orders = db.getJSONArray("orders");
        Date insOn = new Date();
        // Example: order_expiry_hours 24 puts expiry_time 86,400,000 ms after ins_on.
        Date expiry = new Date(insOn.getTime() + Long.parseLong(config("order_expiry_hours")) * 3600 * 1000);
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        // The service title, description and cost are copied, so later edits or deletion of the
        // service do not change the order. src is the store location at order time, and the first
        // log entry is status 1 by role 1, the customer.
        JSONObject order = new JSONObject().put("order_id", nextId(orders, "order_id"))
                .put("customer_id", customer.getLong("member_id")).put("installer_id", num(p, "installerId"))
                .put("service_id", service.getLong("service_id")).put("service_title", service.getString("title"))
                .put("service_description", service.getString("description")).put("service_cost", service.getLong("cost"))
                .put("des_lat", dbl(p, "desLat")).put("des_lon", dbl(p, "desLon")).put("des_address", str(p, "desAddress"))
                .put("src_lat", installer.getDouble("loc_lat")).put("src_lon", installer.getDouble("loc_lng"))
                .put("status_id", 1).put("ins_on", format.format(insOn)).put("expiry_time", format.format(expiry))
                .put("rating", 0).put("remark", JSONObject.NULL)
                .put("logs", new JSONArray().put(log(1, 1, customer.getLong("member_id"), null)));
        orders.put(order);
        return ok().put("orderId", order.getInt("order_id"));
    }

    private static JSONObject log(int statusId, int roleId, long memberId, String description) throws JSONException {
        // A null description becomes JSON null, so the key is always present.
        return new JSONObject().put("status_id", statusId).put("role_id", roleId).put("member_id", memberId)
                .put("ins_on", now()).put("description", description == null ? JSONObject.NULL : description);
    }

    /**
     * orderType 2: the member is the order's customer; 1: its installer.
     */
    private JSONObject orderFor(Map<String, String> p) throws JSONException {
        JSONObject order = find(db.getJSONArray("orders"), "order_id", num(p, "orderId"));
        // Any orderType but 2, a missing one included, means the installer's side.
        String side = num(p, "orderType") == 2 ? "customer_id" : "installer_id";
        // An order the member is not on, on that side, is treated as not found.
        return order != null && order.getLong(side) == num(p, "memberId") ? order : null;
    }

    /**
     * The other side of the order, as the member sees it.
     */
    private JSONObject orderView(JSONObject order, long orderType) throws JSONException {
        // With orderType 2 the other side is the installer, otherwise the customer. store_name is
        // always the installer's store, and both member rows and the installer row must exist.
        JSONObject other = memberBy("member_id", order.getLong(orderType == 2 ? "installer_id" : "customer_id"));
        JSONObject installer = installerOf(order.getLong("installer_id"));
        // expiry_time is sent only while the order is new (status 1), JSON null after that.
        return new JSONObject().put("order_id", order.getInt("order_id")).put("ins_on", order.getString("ins_on"))
                .put("status_id", order.getInt("status_id")).put("status_name", statusName(order.getInt("status_id")))
                .put("status_active", active(order)).put("expiry_time", order.getInt("status_id") == 1 ? order.get("expiry_time") : JSONObject.NULL)
                .put("name", other.getString("name")).put("store_name", installer.getString("store_name"))
                .put("email", other.getString("email")).put("mobile", other.opt("mobile"))
                .put("photo_url", other.optString("photo_url")).put("rating", other.optInt("rating", 0))
                .put("installer_id", order.getLong("installer_id")).put("member_id", order.getLong("customer_id"))
                .put("service_title", order.getString("service_title")).put("service_description", order.getString("service_description"))
                .put("service_cost", order.getLong("service_cost")).put("des_address", order.getString("des_address"))
                .put("src_lat", order.getDouble("src_lat")).put("src_lon", order.getDouble("src_lon"))
                .put("des_lat", order.getDouble("des_lat")).put("des_lon", order.getDouble("des_lon"));
    }

    private JSONObject getOrderList(Map<String, String> p) throws JSONException {
        long orderType = num(p, "orderType");
        // active_id 1 lists active orders; any other value lists the closed ones (cancelled or
        // finished).
        boolean wantActive = num(p, "active_id") == 1;
        JSONArray rows = new JSONArray();
        List<JSONObject> orders = ordersOf(num(p, "memberId"), orderType == 2 ? "customer_id" : "installer_id", false);
        // Backwards, so the latest order comes first.
        for (int i = orders.size() - 1; i >= 0; i--) {
            if (active(orders.get(i)) == wantActive) {
                rows.put(orderView(orders.get(i), orderType));
            }
        }
        return ok().put("rows", rows);
    }

    /**
     * The status changes a role may make now: the customer (1) cancels a new or processed order
     * and confirms one the installer finished; the installer (2) processes or cancels a new
     * order, installs a processed one, finishes one being installed.
     */
    private static List<Integer> actions(int status, int roleId) {
        // roleId 1 is the customer and any other value the installer. Example: status 2 for the
        // installer gives [42, 3], and status 98 for the installer gives none.
        List<Integer> actions = new ArrayList<>();
        if (roleId == 1) {
            if (status == 1 || status == 2) actions.add(41);
            if (status == 98) actions.add(99);
        } else {
            if (status == 1) actions.add(2);
            if (status == 1 || status == 2) actions.add(42);
            if (status == 2) actions.add(3);
            if (status == 3) actions.add(98);
        }
        return actions;
    }

    private JSONObject getOrderDetail(Map<String, String> p) throws JSONException {
        JSONObject order = orderFor(p);
        if (order == null) {
            return fail("Order tidak ditemukan");
        }
        JSONArray actions = new JSONArray();
        // The role follows from orderType: 2 (customer) is role 1, anything else role 2.
        for (int action : actions(order.getInt("status_id"), num(p, "orderType") == 2 ? 1 : 2)) {
            actions.put(new JSONObject().put("status_id", action));
        }
        JSONArray logs = new JSONArray();
        JSONArray orderLogs = order.getJSONArray("logs");
        for (int i = 0; i < orderLogs.length(); i++) {
            JSONObject entry = orderLogs.getJSONObject(i);
            JSONObject author = memberBy("member_id", entry.getLong("member_id"));
            // Each entry is copied through its text, so the added name, photo and status name do
            // not change the stored log. Every entry carries the order's current rating.
            logs.put(new JSONObject(entry.toString()).put("name", author.getString("name"))
                    .put("photo_url", author.optString("photo_url")).put("status_name", statusName(entry.getInt("status_id")))
                    .put("rating", order.getInt("rating")));
        }
        return ok().put("data", orderView(order, num(p, "orderType"))).put("actions", actions).put("logs", logs);
    }

    private JSONObject updateOrder(Map<String, String> p) throws JSONException {
        JSONObject order = orderFor(p);
        int roleId = (int) num(p, "roleId");
        int statusId = (int) num(p, "statusId");
        // roleId must match orderType (2 with role 1, otherwise role 2), and the new status must
        // be one actions() allows from the current one. This is the only place status_id changes
        // after an order is made.
        if (order == null || roleId != (num(p, "orderType") == 2 ? 1 : 2)
                || !actions(order.getInt("status_id"), roleId).contains(statusId)) {
            return fail("Perubahan status tidak diizinkan");
        }
        order.put("status_id", statusId);
        // The log records the new status, the role and the member who made the change.
        order.getJSONArray("logs").put(log(statusId, roleId, num(p, "memberId"), null));
        return ok();
    }

    private JSONObject updateRating(Map<String, String> p) throws JSONException {
        JSONObject order = orderFor(p);
        // Rounded to the nearest whole number: "4.5" gives 5, "4.4" gives 4.
        int rating = (int) Math.round(dbl(p, "rating"));
        // Only the customer (orderType 2) may rate, only a confirmed order (99), only once, with a
        // rating of 1 to 5 and a remark.
        if (order == null || num(p, "orderType") != 2 || order.getInt("status_id") != 99 || order.getInt("rating") > 0
                || rating < 1 || rating > 5 || str(p, "remark").isEmpty()) {
            return fail("Ulasan tidak dapat disimpan");
        }
        order.put("rating", rating).put("remark", str(p, "remark"));
        JSONArray logs = order.getJSONArray("logs");
        // 99 has no further actions, so the newest log entry is the confirmation, and it gets the
        // remark.
        logs.getJSONObject(logs.length() - 1).put("description", str(p, "remark"));
        // the installer's rating: the average of the ratings of their orders
        long installerId = order.getLong("installer_id");
        int sum = 0;
        int count = 0;
        for (JSONObject rated : ordersOf(installerId, "installer_id", false)) {
            if (rated.getInt("rating") > 0) {
                sum += rated.getInt("rating");
                count++;
            }
        }
        // Rounded mean over all rated orders of this installer. count is at least 1 because this
        // order was just rated. Example: 5, 4 and 4 give 13/3 = 4.33, stored as 4.
        memberBy("member_id", installerId).put("rating", Math.round((float) sum / count));
        return ok();
    }

    // ------------------------------------------------------------------------------ points

    private JSONObject exchangePoint(Map<String, String> p) throws JSONException {
        JSONObject member = memberBy("member_id", num(p, "memberId"));
        JSONObject product = find(db.getJSONArray("products"), "product_id", num(p, "productId"));
        if (member == null || product == null) {
            return fail("Produk tidak ditemukan");
        }
        // status_id 1 marks a product as available.
        if (product.getInt("status_id") != 1) {
            return fail("Produk " + product.getString("product_name") + " tidak tersedia");
        }
        // The balance must cover the price; an equal balance is enough and leaves 0.
        if (member.optLong("point", 0) < product.getLong("point_price")) {
            return fail("Poin Anda tidak cukup untuk menukar " + product.getString("product_name"));
        }
        // required_field names the member column the prize is sent to. A JSON null or empty value
        // asks the member to fill it in first.
        String required = product.getString("required_field");
        if (member.isNull(required) || member.optString(required).isEmpty()) {
            return fail("Lengkapi " + (required.equals("address") ? "alamat" : "nomor HP") + " Anda terlebih dahulu");
        }
        // Deducted as a negative change, which also writes the point log.
        addPoints(member, -product.getLong("point_price"), "Penukaran poin", product.getString("product_name"));
        // Records the member's value at this moment as the destination.
        db.getJSONArray("redemptions").put(new JSONObject().put("member_id", member.getLong("member_id"))
                .put("product_id", product.getInt("product_id")).put("send_to", member.getString(required)).put("ins_on", now()));
        return ok().put("msg", "Penukaran " + product.getString("product_name") + " berhasil, akan dikirim ke "
                + member.getString(required) + ". Sisa poin Anda " + member.getLong("point") + ".");
    }

    private JSONObject submitQr(Map<String, String> p) throws JSONException {
        JSONObject member = memberBy("member_id", num(p, "memberId"));
        JSONObject code = find(db.getJSONArray("promo_codes"), "code", str(p, "qrCode"));
        if (member == null || code == null) {
            return fail("Kode promo tidak valid");
        }
        // used_by 0 marks an unused code, so each code pays out once, to the first member who
        // submits it.
        if (code.getLong("used_by") != 0) {
            return fail("Kode promo sudah digunakan");
        }
        // handle() serves one request at a time, so this check and mark cannot interleave with
        // another submission.
        code.put("used_by", member.getLong("member_id"));
        addPoints(member, code.getLong("points"), "Promo QR", "Kode promo " + code.getString("code"));
        return ok().put("module", "point").put("msg", "Selamat, Anda mendapatkan " + code.getLong("points") + " poin!");
    }
}
