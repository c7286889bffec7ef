// Stand-in for the app's web backend (the *.svc services, the REST api2 paths, remote config, places sync, geocoding): one HTTPS server doing the work over state seeded from seed.json.
package backend;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

/**
 * Services post JSON to ".../Service.svc/Method" and are keyed "Service/Method"; REST calls are
 * matched by "METHOD path" patterns. Host names are not looked at. Keys of seed objects that start
 * with "_" are the stand-in's own and never leave it. Distances and place radii are in miles.
 */
public final class Backend {
    interface Handler { Object handle(Req q) throws Exception; }

    /** body: a JsonElement, or a String sent as text (HTML when it starts with "<"). */
    record Out(int code, Object body) {}

    record Req(Matcher path, JsonElement body, Map<String, String> query, Headers headers) {
        JsonObject b() { return body != null && body.isJsonObject() ? body.getAsJsonObject() : new JsonObject(); }
        /** From the body, else from the query string. */
        String s(String... keys) {
            String v = str(b(), keys);
            for (String k : keys) if (v == null && query.get(k) != null && !query.get(k).isBlank()) v = query.get(k);
            return v;
        }
    }

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final Pattern SVC = Pattern.compile("/(\\w+)\\.svc/(\\w+)$");
    static final String[][] PROFILE = {{"Email", "EmailId"}, {"First Name", "FirstName"}, {"Last Name", "LastName"},
            {"Mobile #", "CellNumber"}, {"Birthday", "BirthDate"}, {"Gender", "Sex"}, {"Street", "AddressLine1"},
            {"Zip Code", "PostalCode"}, {"Country", "Country"}};
    static final List<String> EDITABLE = List.of("FirstName", "LastName", "EmailId", "BirthDate", "CellNumber", "Phone",
            "Sex", "AddressLine1", "AddressLine2", "City", "State", "PostalCode", "Country", "AlertType", "AlertTypeList",
            "LoyaltyRFId", "RestrictedContents", "URL");
    static final String CATALOG = "BTE Catalog Reward";
    static boolean log;

    private final JsonObject db;
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, Handler> svc = new HashMap<>();
    private final Map<Pattern, Handler> rest = new LinkedHashMap<>();

    public static Backend start(int port) {
        try {
            return new Backend(port);
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in did not start: " + e, e);
        }
    }

    public static void main(String[] args) {
        log = true;
        Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 443);
        System.out.println("backend stand-in on https://127.0.0.1:" + b.port());
    }

    private Backend(int port) throws Exception {
        db = JsonParser.parseString(Files.readString(Path.of(System.getProperty("backend.seed", "stubs/backend/seed.json")))).getAsJsonObject();
        char[] pw = "changeit".toCharArray();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(new File(System.getProperty("backend.keystore", "target/backend.jks")), pw), pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        routes();
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::exchange);
        server.setExecutor(executor);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void routes() {
        svc.put("ConsumerService/CheckLogin", this::checkLogin);
        svc.put("ConsumerService/CreateConsumer", this::createConsumer);
        svc.put("ConsumerService/ConsumerUpdate", this::consumerUpdate);
        svc.put("ConsumerService/ForgotPassword", this::forgotPassword);
        svc.put("ConsumerService/GetProfileDetails", this::profileDetails);
        svc.put("ConsumerService/ConsumerDetails", q -> acct(q) == null ? err("ERR-401", "Sign in first.") : put(pub(acct(q)), "AlertTypeList", alertTypes(acct(q))));
        svc.put("ComponentsService/AppLaunch", this::appLaunch);
        svc.put("ComponentsService/GetDashBoardInformation", this::appLaunch);
        svc.put("ComponentsService/GetDashBoardNotifications", q -> obj("InAppNotification", notes(user(q))));
        svc.put("ComponentsService/DeleteNotification", this::deleteNotification);
        svc.put("ComponentsService/SendNotificationToken", this::sendToken);
        svc.put("ComponentsService/SendNotification", this::sendNotification);
        svc.put("ComponentsService/SendConsumerFeedback", this::feedback);
        svc.put("ComponentsService/IsDeviceWithinStoreRadius", this::withinRadius);
        svc.put("ComponentsService/SetSMOAcknowledgement", q -> record("shares", q, "Thanks for sharing."));
        svc.put("ComponentsService/AppLogOut", q -> {
            tokens().remove(String.valueOf(q.s("DeviceId")));
            return obj("Success", "true", "Message", "Signed out.");
        });
        svc.put("ComponentsService/SetMemberPlaceAttributes", q -> favorite("places", "PlaceId", "favoritePlaces", q));
        svc.put("DealsService/GetDealsByCategory", q -> obj("Deals", deals(d -> q.s("CategoryId") == null || same(str(d, "CategoryId"), q.s("CategoryId")), q)));
        svc.put("DealsService/GetMasterCategories", q -> categories("deals", false));
        svc.put("DealsService/GetDealsByPlaceID", q -> obj("Deals", deals(d -> has(d.getAsJsonArray("_places"), q.s("PlaceId")), q)));
        svc.put("DealsService/GetFavoriteDeals", q -> obj("Deals", deals(d -> has(set("favoriteDeals", user(q)), str(d, "DealId")), q)));
        svc.put("DealsService/GetFeaturedDeals", q -> obj("Deals", deals(d -> d.has("_featured"), q)));
        svc.put("DealsService/SetDealFavorite", q -> favorite("deals", "DealId", "favoriteDeals", q));
        svc.put("DealsService/GetDealsDetails", q -> {
            JsonObject d = find("deals", "DealId", q.s("DealId"));
            return d == null ? err("ERR-404", "This deal is no longer available.") : deal(d, q);
        });
        svc.put("DealsService/GetChildDealDetails", q -> {
            JsonObject d = find("deals", "DealId", q.s("DealId")), c = d == null || !d.has("_children") ? null : prize(d, user(q));
            return d == null || !d.has("_children") ? err("ERR-404", "This game is no longer available.") : c == null ? err("ERR-409", "You already won every prize of this game.") : deal(c, q);
        });
        svc.put("PlacesService/GetMasterCategories", q -> categories("places", true));
        svc.put("PlacesService/GetPlaceDetails", q -> {
            JsonObject p = find("places", "PlaceId", q.s("PlaceId"));
            return p == null ? err("ERR-404", "This place is not known.") : place(p, q);
        });
        svc.put("PlacesService/GetPlacesByDealId", q -> placesOf(find("deals", "DealId", q.s("DealId")), q));
        svc.put("PlacesService/GetPlacesByRewardId", q -> placesOf(find("rewards", "RewardId", q.s("RewardId")), q));
        svc.put("PlacesService/CheckInPlace", this::checkIn);
        svc.put("PlacesService/PlacesNearBy", this::nearBy);
        svc.put("PlacesService/SearchPlaces", this::search);
        svc.put("PlacesService/GetFeaturedPlaces", q -> places(p -> p.has("_featured"), q));
        svc.put("RewardsService/GetRewardListByPlaceId", q -> rewardTypes(r -> has(r.getAsJsonArray("_places"), q.s("PlaceId")), q));
        svc.put("RewardsService/GetTypeWiseRewardList", q -> rewardTypes(r -> q.s("AppRetailerId") == null || same(str(r, "ProgramRetailerId"), q.s("AppRetailerId")), q));
        svc.put("RewardsService/GetRewards", this::myRewards);
        svc.put("RewardsService/GetRewardDetails", this::rewardDetails);
        svc.put("RewardsService/GetRewardSummary", this::rewardSummary);
        svc.put("RewardsService/ClaimReward", this::claimReward);
        rest.put(Pattern.compile("^POST .*/deals/([^/]+)/claims$"), this::dealClaim);
        rest.put(Pattern.compile("^POST .*/rewards/([^/]+)/items/([^/]+)/claims$"), this::catalogClaim);
        rest.put(Pattern.compile("^POST .*/events/dynamic$"), q -> {
            record("events", q, null);
            return new Out(204, null);
        });
        rest.put(Pattern.compile("^GET .*/rewards/([^/]+)/details$"), q -> {
            JsonObject r = find("rewards", "RewardId", q.path().group(1));
            return r == null ? new Out(404, msg("No such reward.")) : obj("id", Long.parseLong(str(r, "RewardId")), "moreInfo", r.get("MoreInfo"), "finePrint", r.get("FinePrint"));
        });
        rest.put(Pattern.compile("^(GET|PUT) .*/consumers/([^/]+)/notificationsettings$"), this::alertSettings);
        rest.put(Pattern.compile("^GET .*/places/nearby$"), this::placesSync);
        rest.put(Pattern.compile("^GET .*/v2/configs$"), q -> db.get("config"));
        rest.put(Pattern.compile("^GET .*/maps/api/geocode/json$"), this::geocode);
        rest.put(Pattern.compile("^GET .*/maps/api/place/autocomplete/json$"), this::autocomplete);
        rest.put(Pattern.compile("^GET .*?(?:/retailers/([^/]+))?/places/([^/]+)/deals$"), this::placeDeals);
        rest.put(Pattern.compile("^GET .*/rewards/([^/]+)$"), this::catalogReward);
        rest.put(Pattern.compile("^GET .*/consumers/([^/]+)/cards$"), this::cards);
        rest.put(Pattern.compile("^POST .*/consumers/([^/]+)/cards$"), this::linkCard);
        rest.put(Pattern.compile("^DELETE .*/consumers/([^/]+)/cards/([^/]+)$"), this::unlinkCard);
        rest.put(Pattern.compile("^POST .*/cards/signup$"), this::cardSignup);
        rest.put(Pattern.compile("^PUT .*/consumers/([^/]+)/password$"), this::changePassword);
        rest.put(Pattern.compile("^GET /([\\w-]+)$"), this::page);
        rest.put(Pattern.compile("^GET .*/(?:images|vi)/([^/]+?)(?:\\.png|/0\\.jpg)$"), q -> new Out(200, png(q.path().group(1))));
        rest.put(Pattern.compile("^GET .*/sweeps/([^/]+)$"), this::sweeps);
        svc.put("ZiplineService/FindStores", this::findStores);
        svc.put("ZiplineService/GetAuthToken", this::authToken);
        svc.put("ZiplineService/ActivateStorePump", this::activatePump);
        svc.put("ZiplineService/CancelCardTransaction", this::cancelPump);
        svc.put("ZiplineService/GetTransactionResults", this::transactionResults);
    }

    // ---- HTTP

    private void exchange(HttpExchange x) throws IOException {
        Out out;
        try {
            String raw = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean form = String.valueOf(x.getRequestHeaders().getFirst("Content-Type")).contains("x-www-form-urlencoded");
            out = dispatch(x.getRequestMethod(), x.getRequestURI().getPath(), raw.isBlank() ? null : form ? GSON.toJsonTree(query(raw)) : JsonParser.parseString(raw),
                    query(x.getRequestURI().getRawQuery()), x.getRequestHeaders());
        } catch (JsonParseException e) {
            out = new Out(400, msg("Malformed JSON: " + e.getMessage()));
        } catch (Exception e) {
            out = new Out(500, msg(String.valueOf(e)));
        }
        if (log) System.out.println(x.getRequestMethod() + " " + x.getRequestURI() + " -> " + out.code());
        String text = out.body() instanceof String t ? t : null;
        byte[] bytes = out.body() == null ? null : out.body() instanceof byte[] b ? b : (text != null ? text : GSON.toJson(out.body())).getBytes(StandardCharsets.UTF_8);
        String reason = out.code() >= 400 && out.body() instanceof JsonObject o ? str(o, "message") : null;
        if (reason != null) { // the JDK server writes only the standard reason phrase: an error with a message goes out raw, the message as its reason
            ((OutputStream) internal(internal(x, "impl"), "ros")).write(("HTTP/1.1 " + out.code() + " " + reason + "\r\nContent-Type: application/json; charset=utf-8"
                    + "\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n" + new String(bytes, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
            x.close(); // the server sent no response of its own, so this closes the connection
            return;
        }
        if (bytes != null) x.getResponseHeaders().set("Content-Type", out.body() instanceof byte[] ? "image/png" : (text == null ? "application/json" : text.startsWith("<") ? "text/html" : "text/plain") + "; charset=utf-8");
        x.sendResponseHeaders(out.code(), bytes == null ? -1 : bytes.length);
        if (bytes != null) try (OutputStream o = x.getResponseBody()) { o.write(bytes); }
        x.close();
    }

    /** A field of the JDK server's own objects: their package is not open to reflection, so Unsafe reads it. */
    static Object internal(Object o, String field) throws IOException {
        try {
            java.lang.reflect.Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            sun.misc.Unsafe u = (sun.misc.Unsafe) f.get(null);
            return u.getObject(o, u.objectFieldOffset(o.getClass().getDeclaredField(field)));
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    private synchronized Out dispatch(String method, String path, JsonElement body, Map<String, String> query, Headers h) throws Exception {
        Matcher m = SVC.matcher(path);
        Handler s = m.find() && method.equals("POST") ? svc.get(m.group(1) + "/" + m.group(2)) : null;
        if (s != null) return out(s.handle(new Req(m, body, query, h)));
        for (Map.Entry<Pattern, Handler> e : rest.entrySet()) {
            Matcher r = e.getKey().matcher(method + " " + path);
            if (r.find()) return out(e.getValue().handle(new Req(r, body, query, h)));
        }
        return new Out(404, msg("No such endpoint: " + method + " " + path));
    }

    private static Out out(Object o) { return o instanceof Out r ? r : new Out(200, o); }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    // ---- JSON and state helpers

    static String str(JsonObject o, String... keys) {
        for (String k : keys) {
            JsonElement e = o == null ? null : o.get(k);
            if (e == null || e.isJsonNull()) continue;
            String v = e.isJsonPrimitive() ? e.getAsString() : e.toString();
            if (!v.isBlank()) return v;
        }
        return null;
    }

    static double num(String s) {
        try { return s == null ? Double.NaN : Double.parseDouble(s); } catch (NumberFormatException e) { return Double.NaN; }
    }

    /** Equal ignoring case, or as numbers ("5001" and "5001.0"). */
    static boolean same(String a, String b) {
        return a != null && b != null && (a.equalsIgnoreCase(b) || num(a) == num(b));
    }

    static boolean has(JsonArray a, String v) {
        if (a != null) for (JsonElement e : a) if (same(e.getAsString(), v)) return true;
        return false;
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], kv[i + 1] instanceof JsonElement e ? e : GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    static JsonObject msg(String m) { return obj("message", m); }

    static JsonObject err(String code, String m) { return obj("ErrorCode", code, "ErrorMessage", m); }

    static JsonObject fail(String m) { return obj("Success", "false", "Message", m); }

    /** A copy without the stand-in's own "_" keys. */
    static JsonObject pub(JsonObject o) {
        JsonObject c = new JsonObject();
        o.entrySet().forEach(e -> { if (!e.getKey().startsWith("_")) c.add(e.getKey(), e.getValue().deepCopy()); });
        return c;
    }

    static void def(JsonObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) if (!o.has((String) kv[i])) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
    }

    /** Sets (or replaces) the keys on o. */
    static JsonObject put(JsonObject o, Object... kv) {
        obj(kv).entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
        return o;
    }

    /** The detail rows of a deal, place or reward: name/information pairs; SubmitFeedback goes to group 99999901, the rest to 99999900. */
    static JsonArray rows(String... nameInfo) {
        JsonArray a = new JsonArray();
        for (int i = 0; i < nameInfo.length; i += 2)
            if (nameInfo[i] != null) a.add(obj("Name", nameInfo[i], "Information", nameInfo[i + 1], "GroupId", nameInfo[i + 1].equals("SubmitFeedback") ? "99999901" : "99999900"));
        return a;
    }

    /** A plain 48x48 picture for an image name, coloured after the name. */
    static byte[] png(String name) throws IOException {
        java.awt.image.BufferedImage i = new java.awt.image.BufferedImage(48, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) for (int x = 0; x < 48; x++) i.setRGB(x, y, name.hashCode() & 0xffffff);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(i, "png", o);
        return o.toByteArray();
    }

    static String utc(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    private JsonArray list(String key) {
        if (!db.has(key)) db.add(key, new JsonArray());
        return db.getAsJsonArray(key);
    }

    private List<JsonObject> all(String key) {
        List<JsonObject> l = new ArrayList<>();
        list(key).forEach(e -> l.add(e.getAsJsonObject()));
        return l;
    }

    private JsonObject find(String key, String field, String value) {
        for (JsonObject o : all(key)) if (same(str(o, field), value)) return o;
        return null;
    }

    /** The per-user id list under db[key][user], made on first use. */
    private JsonArray set(String key, String user) {
        if (!db.has(key)) db.add(key, new JsonObject());
        JsonObject m = db.getAsJsonObject(key);
        if (!m.has(user)) m.add(user, new JsonArray());
        return m.getAsJsonArray(user);
    }

    private JsonObject tokens() {
        if (!db.has("tokens")) db.add("tokens", new JsonObject());
        return db.getAsJsonObject("tokens");
    }

    private long nextId(String key, String field) {
        long max = 0;
        for (JsonObject o : all(key)) max = Math.max(max, (long) Math.max(0, num(str(o, field))));
        return max + 1;
    }

    /** The signed-in user's LoginId, else the device id: the key of favourites and notifications. */
    private static String user(Req q) {
        String u = q.s("LoginId", "UserKey", "Login_Id");
        if (u == null) u = q.headers().getFirst("X-LoginId");
        if (u == null || u.isBlank()) u = q.s("DeviceId");
        return u == null ? "" : u.replaceAll("\\.0+$", "");
    }

    private JsonObject acct(Req q) {
        JsonObject a = find("accounts", "LoginId", user(q));
        return a != null ? a : find("accounts", "ConsumerId", q.s("ConsumerId"));
    }

    private int points(JsonObject a) { return a == null ? 0 : a.get("_points").getAsInt(); }

    private Object record(String key, Req q, String thanks) {
        JsonObject r = q.b().deepCopy();
        r.addProperty("_user", user(q));
        r.addProperty("_at", System.currentTimeMillis());
        list(key).add(r);
        return obj("Success", "true", "Message", thanks);
    }

    // ---- geography

    private static double[] loc(Req q) {
        double la = num(q.s("DeviceLatitude", "CurrentLatitude", "Latitude", "latitude")), lo = num(q.s("DeviceLongitude", "CurrentLongitude", "Longitude", "longitude"));
        return Double.isNaN(la) || Double.isNaN(lo) ? null : new double[]{la, lo};
    }

    /** Accuracy in feet; "Accuracy"/"accuracy" come in metres. */
    private static double accFeet(Req q) {
        double f = num(q.s("GPSAccuracyInFeet")), m = num(q.s("Accuracy", "accuracy"));
        return !Double.isNaN(f) ? f : Double.isNaN(m) ? 0 : m * 3.28084;
    }

    static double miles(JsonObject p, double[] l) {
        double la = p.get("Latitude").getAsDouble(), lo = p.get("Longitude").getAsDouble();
        double a = Math.pow(Math.sin(Math.toRadians(la - l[0]) / 2), 2)
                + Math.cos(Math.toRadians(l[0])) * Math.cos(Math.toRadians(la)) * Math.pow(Math.sin(Math.toRadians(lo - l[1]) / 2), 2);
        return 7917.6 * Math.asin(Math.sqrt(a));
    }

    static double round(double d) { return Math.round(d * 10) / 10.0; }

    /** Miles to one decimal, or -1 (written "-1", as the list screens test it) without a location. */
    static Number distance(JsonObject p, double[] l) {
        if (p == null || l == null) return -1;
        return round(miles(p, l));
    }

    /** The closest of the given places, or the first one when the location is not known. */
    private JsonObject nearest(JsonArray ids, double[] l) {
        JsonObject best = null;
        if (ids != null) for (JsonElement id : ids) {
            JsonObject p = find("places", "PlaceId", id.getAsString());
            if (p != null && (best == null || l != null && miles(p, l) < miles(best, l))) best = p;
        }
        return best;
    }

    /** Inside the place's radius, widened by the fix's accuracy up to the radius again. */
    private static boolean within(JsonObject p, double[] l, double accFeet) {
        double r = p.get("_radius").getAsDouble();
        return l != null && miles(p, l) <= r + Math.min(accFeet / 5280, r);
    }

    private static String tooFar(JsonObject p, double[] l) {
        if (p == null) return "There is no participating location for this offer.";
        if (l == null) return "Your location is not known. Turn on location and try again.";
        return String.format(Locale.US, "You are %.1f mi from %s. Move within %d ft of it to continue.",
                miles(p, l), str(p, "PlaceName"), Math.round(p.get("_radius").getAsDouble() * 5280));
    }

    private JsonArray sortByDistance(List<JsonObject> views) {
        views.sort(Comparator.comparingDouble(v -> v.get("Distance").getAsDouble() < 0 ? Double.MAX_VALUE : v.get("Distance").getAsDouble()));
        JsonArray a = new JsonArray();
        views.forEach(a::add);
        return a;
    }

    // ---- views

    private JsonObject place(JsonObject p, Req q) {
        JsonObject v = pub(p);
        double[] l = loc(q);
        v.addProperty("Distance", distance(p, l));
        v.addProperty("IsFavorite", has(set("favoritePlaces", user(q)), str(p, "PlaceId")));
        v.add("Address", p.get("Address1"));
        JsonObject c = find("categories", "CategoryId", str(p, "CategoryId"));
        def(v, "CategoryName", c == null ? null : str(c, "CategoryName"), "IsOtherVendor", false, "CheckinEnabled", false, "PlaceDetailCategories",
                rows(at("deals", v) ? "Deals" : null, "GetDealsByPlaceID", at("rewards", v) ? "Rewards" : null, "GetRewardListByPlaceId", "Feedback", "SubmitFeedback"));
        return v;
    }

    /** Whether any listed deal or reward is offered at the place. */
    private boolean at(String key, JsonObject place) {
        for (JsonObject o : all(key)) if (!o.has("_parent") && has(o.getAsJsonArray("_places"), str(place, "PlaceId"))) return true;
        return false;
    }

    private JsonObject places(java.util.function.Predicate<JsonObject> f, Req q) {
        List<JsonObject> v = new ArrayList<>();
        for (JsonObject p : all("places")) if (f.test(p)) v.add(place(p, q));
        double[] l = loc(q);
        double la = 0, lo = 0;
        for (JsonObject p : v) { la += p.get("Latitude").getAsDouble() / v.size(); lo += p.get("Longitude").getAsDouble() / v.size(); }
        return obj("Places", sortByDistance(v), "CityCenter", l != null ? obj("Latitude", l[0], "Longitude", l[1]) : v.isEmpty() ? null : obj("Latitude", la, "Longitude", lo));
    }

    private Object placesOf(JsonObject owner, Req q) {
        return owner == null ? err("ERR-404", "Not known.") : places(p -> has(owner.getAsJsonArray("_places"), str(p, "PlaceId")), q);
    }

    private boolean claimed(String user, String kind, String id) {
        for (JsonObject c : all("claims")) if (same(str(c, "_user"), user) && kind.equals(str(c, "Kind")) && same(str(c, "Id"), id)) return true;
        return false;
    }

    private JsonObject deal(JsonObject d, Req q) {
        JsonObject v = pub(d);
        double[] l = loc(q);
        JsonObject p = nearest(d.getAsJsonArray("_places"), l);
        String id = str(d, "DealId"), u = user(q), type = String.valueOf(str(d, "DealType"));
        int left = d.has("_limit") ? d.get("_limit").getAsInt() : -1;
        for (JsonObject c : all("claims")) if (left > 0 && "deal".equals(str(c, "Kind")) && same(str(c, "Id"), id)) left--;
        boolean done = claimed(u, "deal", id), claimable = type.equalsIgnoreCase("Claimable"), in = has(d.getAsJsonArray("_entrants"), u);
        if (p != null) {
            v.add("Latitude", p.get("Latitude"));
            v.add("Longitude", p.get("Longitude"));
            v.add("PartnerRetailerName", p.get("PlaceName"));
        }
        v.addProperty("Distance", distance(p, l));
        v.addProperty("IsFavorite", has(set("favoriteDeals", u), id));
        v.addProperty("IsClaimable", d.has("_children") ? prize(d, u) != null : claimable && !done && left != 0);
        v.addProperty("Available", String.valueOf(left));
        if (claimable) v.addProperty("VariableButtonText", done ? "Claimed" : left == 0 ? "All claimed" : "Claim It");
        if (type.equalsIgnoreCase("Sweeps")) put(v, "IsOptedForSweeps", in, "VariableButtonText", in ? "You are entered. Good luck!" : "Enter now");
        JsonObject c = find("categories", "CategoryId", str(d, "CategoryId"));
        def(v, "CategoryName", c == null ? null : str(c, "CategoryName"), "CanFavorite", true, "CanShare", true, "IsParent", false,
                "LoginRequired", claimable, "DisplayName", str(d, "DealName"), "HasClaimButton", claimable,
                "DealDetailCategories", rows(d.getAsJsonArray("_places").size() + " participating locations", "GetPlacesByDealId", "Send feedback", "SubmitFeedback"),
                "DealContents", d.has("ImageUrl") ? List.of(obj("ContentType", "DealImages", "Url", d.get("ImageUrl"))) : List.of());
        return v;
    }

    /** The game deal's first prize (child deal) the user has not claimed yet. */
    private JsonObject prize(JsonObject parent, String user) {
        for (JsonElement id : parent.getAsJsonArray("_children")) if (!claimed(user, "deal", id.getAsString())) return find("deals", "DealId", id.getAsString());
        return null;
    }

    private JsonArray deals(java.util.function.Predicate<JsonObject> f, Req q) {
        List<JsonObject> v = new ArrayList<>();
        for (JsonObject d : all("deals")) if (!d.has("_parent") && f.test(d)) v.add(deal(d, q));
        return sortByDistance(v);
    }

    private JsonObject categories(String of, boolean nearby) {
        JsonArray a = new JsonArray();
        if (nearby) a.add(obj("CategoryId", "0", "CategoryName", "Places Nearby", "Count", list("places").size(), "SubCategory", false));
        for (JsonObject c : all("categories")) {
            int n = 0;
            for (JsonObject o : all(of)) if (!o.has("_parent") && same(str(o, "CategoryId"), str(c, "CategoryId"))) n++;
            a.add(put(pub(c), "Count", n, "SubCategory", false));
        }
        return obj("MasterCategory", a);
    }

    /** The user's earned, not yet claimed rewards, optionally of one program. */
    private List<JsonObject> earned(String user, String program) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject e : all("earned")) {
            JsonObject r = find("rewards", "RewardId", str(e, "RewardId"));
            if (same(str(e, "_user"), user) && !e.has("_claimed") && r != null && (program == null || same(str(r, "ProgramRetailerId"), program))) l.add(e);
        }
        return l;
    }

    private JsonObject reward(JsonObject r, JsonObject e, Req q) {
        JsonObject v = pub(r), a = acct(q);
        double[] l = loc(q);
        JsonObject p = nearest(r.getAsJsonArray("_places"), l);
        if (p != null) {
            v.add("Latitude", p.get("Latitude"));
            v.add("Longitude", p.get("Longitude"));
            v.addProperty("Distance", distance(p, l));
        }
        v.add("PlaceList", r.get("_places").deepCopy());
        v.add("LoyaltyConsumerId", a == null ? null : a.get("ConsumerId"));
        int cost = r.has("_points") ? r.get("_points").getAsInt() : 0;
        if (e != null) {
            v.add("RewardEarnedId", e.get("RewardEarnedId"));
            v.add("RewardExpiryDate", e.get("Expires"));
            def(v, "InfoId", "1", "IsClaimable", true, "RewardStausMessage", "Earned", "VariableButtonText", "Claim");
        } else if (cost > 0) {
            def(v, "InfoId", "3", "IsClaimable", false, "RewardStausMessage", "Earn it with " + cost + " points",
                    "OutOfMessage", Math.min(points(a), cost) + " of " + cost + " points");
        }
        def(v, "IsClaimable", false, "IsLoyaltyReward", false, "PushToPrint", false, "IsDiscountable", false, "RewardContents", List.of(),
                "RewardDetailCategories", rows(r.getAsJsonArray("_places").size() + " participating locations", "GetPlacesByRewardId", "Send feedback", "SubmitFeedback"));
        return v;
    }

    private JsonObject rewardTypes(java.util.function.Predicate<JsonObject> f, Req q) {
        JsonArray types = new JsonArray(), mine = new JsonArray();
        for (JsonObject e : earned(user(q), null)) {
            JsonObject r = find("rewards", "RewardId", str(e, "RewardId"));
            if (f.test(r)) mine.add(reward(r, e, q));
        }
        if (mine.size() > 0) types.add(obj("TypeName", "My Rewards", "RewardList", obj("Reward", mine)));
        Map<String, JsonArray> byType = new LinkedHashMap<>();
        for (JsonObject r : all("rewards")) if (f.test(r)) byType.computeIfAbsent(str(r, "RewardTypeName"), k -> new JsonArray()).add(reward(r, null, q));
        byType.forEach((k, v) -> types.add(obj("TypeName", k, "RewardList", obj("Reward", v))));
        return obj("RewardType", types);
    }

    private static boolean visible(JsonObject n, String user) {
        return (!n.has("_user") || same(str(n, "_user"), user)) && !has(n.getAsJsonArray("_deletedBy"), user);
    }

    private JsonArray notes(String user) {
        JsonArray a = new JsonArray();
        for (JsonObject n : all("notifications")) if (visible(n, user)) a.add(pub(n));
        return a;
    }

    private void notify(String user, Object... kv) {
        JsonObject n = obj(kv);
        n.addProperty("InAppNotificationId", String.valueOf(nextId("notifications", "InAppNotificationId")));
        n.addProperty("_user", user);
        list("notifications").add(n);
    }

    // ---- ConsumerService

    private Object checkLogin(Req q) {
        JsonObject a = find("accounts", "EmailId", q.s("EmailId"));
        if (a == null || !Objects.equals(str(a, "_password"), q.s("Password")))
            return obj("LoginStatus", "false", "ErrorCode", "ERR-401", "ErrorMessage", "The e-mail or password is not correct.");
        return obj("LoginStatus", "true", "LoginID", a.get("LoginId"), "ConsumerId", a.get("ConsumerId"), "Email", a.get("EmailId"),
                "Guid", a.get("Guid"), "FirstName", a.get("FirstName"));
    }

    private void copyProfile(JsonObject from, JsonObject to) {
        for (String k : EDITABLE) if (from.has(k) && !from.get(k).isJsonNull()) to.add(k, from.get(k).deepCopy());
    }

    private Object createConsumer(Req q) {
        String email = q.s("EmailId"), pw = q.s("Password");
        if (email == null || pw == null) return fail("An e-mail and a password are needed.");
        if (find("accounts", "EmailId", email) != null) return fail("An account with this e-mail already exists.");
        JsonObject a = obj("LoginId", nextId("accounts", "LoginId"), "ConsumerId", nextId("accounts", "ConsumerId"),
                "Guid", UUID.randomUUID().toString(), "_password", pw, "_points", 0);
        boolean ids = db.get("programGivesRewardIds").getAsBoolean();
        // A program that gives reward IDs issues the new account its mobile ID; a tag or card (LoyaltyRFId) it has not yet.
        if (ids) a.addProperty("_mobileId", String.format("8007%08d", a.get("ConsumerId").getAsLong()));
        copyProfile(q.b(), a);
        list("accounts").add(a);
        return obj("Success", "true", "Message", "Your account was created.", "ConsumerId", a.get("ConsumerId"), "EmailId", email,
                "FirstName", a.get("FirstName"), "LastName", a.get("LastName"), "LoginId", a.get("LoginId"), "StatusTypeId", "1",
                "Role", "Consumer", "Guid", a.get("Guid"), "DateOfBirth", a.get("BirthDate"), "ShowRewardIdScreen", ids && str(a, "LoyaltyRFId") == null);
    }

    private Object consumerUpdate(Req q) {
        JsonObject a = acct(q), other = find("accounts", "EmailId", q.s("EmailId"));
        if (a == null) return fail("Sign in to change your account.");
        if (other != null && other != a) return fail("Another account uses this e-mail.");
        if (q.s("NewPassword") != null) {
            if (!Objects.equals(q.s("OldPassword"), str(a, "_password"))) return fail("The current password is not correct.");
            a.addProperty("_password", q.s("NewPassword"));
        }
        copyProfile(q.b(), a);
        return obj("Success", "true", "Message", "Your account was updated.");
    }

    private Object forgotPassword(Req q) {
        JsonObject a = find("accounts", "EmailId", q.s("EmailId"));
        if (a == null) return fail("No account uses this e-mail.");
        String token = UUID.randomUUID().toString().substring(0, 8);
        a.addProperty("_resetToken", token);
        list("outbox").add(obj("to", a.get("EmailId"), "subject", "Reset your password", "token", token));
        return obj("Success", "true", "Message", "We sent instructions to reset your password to " + str(a, "EmailId") + ".");
    }

    /** Serves ProfileData and ProfileDetailResponse alike, so ids and ErrorCode are numbers. */
    private Object profileDetails(Req q) {
        JsonObject a = acct(q);
        if (a == null) return obj("ErrorCode", 1, "ErrorMessage", "Sign in to see your profile.");
        JsonArray l = new JsonArray();
        for (int i = 0; i < PROFILE.length; i++) {
            String v = str(a, PROFILE[i][1]);
            if (v != null && PROFILE[i][1].equals("BirthDate") && v.matches("\\d{4}/\\d\\d/\\d\\d")) v = v.substring(5) + "/" + v.substring(0, 4);
            l.add(obj("GroupId", 1, "HeaderTitle", "Profile", "SortOrder", i + 1, "FieldLabel", PROFILE[i][0], "FieldValue", v));
        }
        return obj("LoginId", a.get("LoginId"), "ConsumerId", a.get("ConsumerId"), "Guid", a.get("Guid"), "AlertType", a.get("AlertType"),
                "LoyaltyRFId", a.get("LoyaltyRFId"), "IsLoyaltyProgramPresent", list("programs").size() > 0,
                "TermsAndConditionText", db.get("terms"), "RestrictedContents", a.get("RestrictedContents"), "ProfileDetailList", l);
    }

    // ---- ComponentsService

    private static int compareVersions(String a, String b) {
        String[] x = String.valueOf(a).split("\\."), y = String.valueOf(b).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Double.compare(i < x.length ? num(x[i]) : 0, i < y.length ? num(y[i]) : 0);
            if (c != 0) return c;
        }
        return 0;
    }

    private static JsonObject count(String key, String text, Integer n) {
        return obj("Key", key, "Text", text, "Count", n == null ? null : String.valueOf(n), "DisplayType", "Count");
    }

    /** AppLaunch and GetDashBoardInformation: forced-update check plus the dashboard tiles. */
    private Object appLaunch(Req q) {
        JsonObject a = acct(q);
        String u = user(q);
        JsonArray counts = new JsonArray();
        if (a != null) counts.add(count("DS_User", str(a, "FirstName"), null));
        JsonObject goal = all("rewards").stream().filter(r -> r.has("_points")).min(Comparator.comparingInt(r -> r.get("_points").getAsInt())).orElse(null);
        counts.add(put(count("DS_RewardPoints", "Reward Points", points(a)), "NavigationId", str(goal, "RewardId")));
        counts.add(count("DS_EarnedRewardCount", "Earned Rewards", earned(u, null).size()));
        counts.add(count("DS_FavoriteDeal", "Favorite Deals", set("favoriteDeals", u).size()));
        counts.add(count("DS_FavoritePlace", "Favorite Places", set("favoritePlaces", u).size()));
        boolean old = compareVersions(q.s("AppVersion"), str(db, "minVersion")) < 0;
        JsonObject t = tokens().getAsJsonObject(String.valueOf(q.s("DeviceId")));
        return obj("QuitApp", old, "ShowMessage", old, "MessageToUser", old ? "This version is no longer supported. Please update the app." : null,
                "MarketVersion", db.get("marketVersion"), "Environment", db.get("environment"), "IsPushNotificationOn", t != null,
                "ActiveProgramCount", list("programs").size(), "IsMailingAddressRequired", false,
                "CountInfo", counts, "DashBoardCounts", counts, "InAppNotification", notes(u));
    }

    private Object deleteNotification(Req q) {
        String u = user(q);
        for (JsonObject n : all("notifications"))
            if (same(str(n, "InAppNotificationId"), q.s("InAppNotificationId")) && visible(n, u)) {
                if (!n.has("_deletedBy")) n.add("_deletedBy", new JsonArray());
                n.getAsJsonArray("_deletedBy").add(u);
                return obj("Success", "true", "Message", "The notification was deleted.");
            }
        return obj("Success", "false", "ErrorCode", "ERR-404", "ErrorMessage", "This notification no longer exists.");
    }

    private Object sendToken(Req q) {
        String device = q.s("DeviceId"), token = q.s("DeviceToken");
        if (device == null || token == null) return obj("Success", false, "Message", "A device id and a token are needed.");
        JsonObject old = tokens().getAsJsonObject(device);
        if (old != null && same(str(old, "token"), token) && Objects.equals(str(old, "LoginId"), q.s("LoginId")))
            return obj("Success", false, "Message", "Token already exists!");
        tokens().add(device, obj("token", token, "LoginId", q.s("LoginId")));
        return obj("Success", true, "Message", "The token was saved.");
    }

    /** A geofence entry: the place's first deal becomes an in-app notification, once. */
    private Object sendNotification(Req q) {
        JsonObject p = find("places", "PlaceId", q.s("PlaceId"));
        String u = user(q);
        if (p != null) for (JsonObject d : all("deals"))
            if (has(d.getAsJsonArray("_places"), str(p, "PlaceId"))) {
                boolean sent = false;
                for (JsonObject n : all("notifications")) sent |= same(str(n, "_user"), u) && same(str(n, "_place"), str(p, "PlaceId"));
                if (!sent) notify(u, "NotificationType", "LocationBased", "HeaderText", "You are near " + str(p, "PlaceName"),
                        "InfoText", str(d, "DealName"), "Action", "DealDetails", "EntityId", str(d, "DealId"), "_place", str(p, "PlaceId"));
                break;
            }
        return obj("DebounceSeconds", db.get("debounceSeconds"));
    }

    private Object feedback(Req q) {
        JsonElement answers = q.b().get("FeedbackQuestionAnswers");
        if (answers == null || !answers.isJsonArray() || answers.getAsJsonArray().size() == 0)
            return obj("Success", false, "Message", "Please answer at least one question.", "ErrorMessage", "Please answer at least one question.");
        record("feedback", q, null);
        return obj("Success", true, "Message", "Thank you for your feedback.");
    }

    /** EntityType DEAL/REWARD (IsDeviceWithinStoreRadius from DealHelper) or PlaceType PLACE (check-in). */
    private Object withinRadius(Req q) {
        String type = String.valueOf(q.s("EntityType", "PlaceType")).toUpperCase(Locale.US), id = q.s("EntityID", "EntityId", "PlaceId");
        JsonObject owner = type.equals("DEAL") ? find("deals", "DealId", id) : type.equals("REWARD") ? find("rewards", "RewardId", id) : null;
        JsonArray ids = owner != null ? owner.getAsJsonArray("_places") : new JsonArray();
        if (owner == null && find("places", "PlaceId", id) != null) ids.add(id);
        if (ids.isEmpty()) return obj("IsDeviceWithinStoreRadius", false, "ErrorCode", "ERR-404", "ErrorMessage", "This " + type.toLowerCase(Locale.US) + " is not known.");
        double[] l = loc(q);
        JsonObject p = nearest(ids, l);
        return within(p, l, accFeet(q)) ? obj("IsDeviceWithinStoreRadius", true) : obj("IsDeviceWithinStoreRadius", false, "ErrorMessage", tooFar(p, l));
    }

    /** SetDealFavorite and SetMemberPlaceAttributes: IsFavorite "true"/"false" adds or removes the id. */
    private Object favorite(String what, String idKey, String setKey, Req q) {
        String id = q.s(idKey);
        if (find(what, idKey, id) == null) return obj("Success", false, "ErrorMessage", "This item is not known.");
        JsonArray s = set(setKey, user(q));
        boolean on = Boolean.parseBoolean(q.s("IsFavorite"));
        for (int i = s.size() - 1; i >= 0; i--) if (same(s.get(i).getAsString(), id)) s.remove(i);
        if (on) s.add(id);
        return obj("Success", true, "Message", on ? "Added to your favorites." : "Removed from your favorites.");
    }

    // ---- PlacesService

    private Object checkIn(Req q) {
        JsonObject a = acct(q), p = find("places", "PlaceId", q.s("PlaceId"));
        double[] l = loc(q);
        if (a == null) return err("ERR-401", "Sign in to check in.");
        if (p == null) return err("ERR-404", "This place is not known.");
        if (!within(p, l, accFeet(q))) return err("ERR-003", tooFar(p, l));
        String u = str(a, "LoginId"), id = str(p, "PlaceId");
        long now = System.currentTimeMillis(), wait = db.get("checkInCooldownSeconds").getAsLong();
        for (JsonObject c : all("checkins")) {
            long left = wait - (now - c.get("at").getAsLong()) / 1000;
            if (same(str(c, "_user"), u) && same(str(c, "PlaceId"), id) && left > 0)
                return obj("ErrorCode", "ERR-002", "ErrorMessage", "You already checked in here. Check in again in " + (left + 59) / 60 + " min.", "SecondsToNextCheckIn", left);
        }
        list("checkins").add(obj("_user", u, "PlaceId", id, "at", now));
        int pts = db.get("checkInPoints").getAsInt();
        a.addProperty("_points", points(a) + pts);
        JsonObject res = obj("ErrorCode", "False", "PlaceId", id, "PlaceName", str(p, "PlaceName"), "RewardPoints", pts,
                "SecondsToNextCheckIn", wait, "MessageHeader", "Checked in", "RedirectionScreen", 3, "RightButtonText", "OK");
        String won = "";
        for (JsonObject r : all("rewards")) {
            int cost = r.has("_points") ? r.get("_points").getAsInt() : 0;
            if (cost == 0 || points(a) < cost || !has(r.getAsJsonArray("_places"), id)) continue;
            boolean open = false;
            for (JsonObject e : earned(u, null)) open |= same(str(e, "RewardId"), str(r, "RewardId"));
            if (open) continue;
            a.addProperty("_points", points(a) - cost);
            String eid = earn(u, r);
            JsonObject program = find("programs", "RetailerId", str(r, "ProgramRetailerId"));
            res.add("RewardInfo", obj("ProgramRetailerId", r.get("ProgramRetailerId"), "ProgramRetailerName", program.get("RetailerName"),
                    "RewardId", r.get("RewardId"), "EarnedRewardId", eid));
            res.add("EarnedRewards", GSON.toJsonTree(List.of(obj("RewardId", r.get("RewardId"), "RewardEarnedId", eid,
                    "RewardExpiryDate", today(30), "RewardName", r.get("RewardTitle"), "RetailerId", r.get("ProgramRetailerId")))));
            res.add("ProgramRetailerName", program.get("RetailerName"));
            res.addProperty("InfoId", "1");
            res.addProperty("RedirectionScreen", 2);
            res.addProperty("RightButtonText", "See reward");
            res.addProperty("LeftButtonText", "Later");
            won = " You earned: " + str(r, "RewardTitle") + "!";
            break;
        }
        res.addProperty("CheckInMessage", "You got " + pts + " points at " + str(p, "PlaceName") + ". You have " + points(a) + " points." + won);
        return res;
    }

    /** Gives the user reward r (into My Rewards, with a notification); returns the RewardEarnedId. */
    private String earn(String u, JsonObject r) {
        String eid = String.valueOf(nextId("earned", "RewardEarnedId"));
        list("earned").add(obj("RewardEarnedId", eid, "RewardId", r.get("RewardId"), "_user", u, "Issued", today(0), "Expires", today(30)));
        notify(u, "NotificationType", "RewardEarned", "HeaderText", "You earned: " + str(r, "RewardTitle"), "InfoText", str(r, "RewardOffer"),
                "Action", "RewardHome");
        return eid;
    }

    private Object nearBy(Req q) {
        double[] l = loc(q);
        if (l == null) return err("ERR-400", "Your location is not known.");
        JsonObject r = places(p -> p.has("CheckinEnabled") && p.get("CheckinEnabled").getAsBoolean() && miles(p, l) <= db.get("nearbyMiles").getAsDouble(), q);
        if (r.getAsJsonArray("Places").isEmpty()) return err("ERR-001", "There are no places to check in near you.");
        r.remove("CityCenter");
        for (JsonElement e : r.getAsJsonArray("Places")) if (e.getAsJsonObject().has("FuelPrice")) e.getAsJsonObject().addProperty("FuelPrice", str(e.getAsJsonObject(), "FuelPrice").replace("$", ""));
        return r;
    }

    /**
     * SearchKeyWord "MyFavoritePlaces" lists the user's favourites, "Places Nearby" everything; other words match name, city or category.
     * CategoryId "0" (Places Nearby) lists every place within searchMiles of the device, or every place when its location is not known.
     * GooglePlaceReferenceId (an autocomplete reference "loc:POSTALCODE") lists the places within searchMiles of that location.
     */
    private Object search(Req q) {
        String k = q.s("SearchKeyWord"), cat = q.s("CategoryId", "SubCategory"), ref = q.s("GooglePlaceReferenceId");
        if ("MyFavoritePlaces".equals(k)) return places(p -> has(set("favoritePlaces", user(q)), str(p, "PlaceId")), q);
        double[] l = loc(q);
        if (same(cat, "0")) return places(p -> l == null || miles(p, l) <= db.get("searchMiles").getAsDouble(), q);
        if (ref != null) {
            JsonObject z = find("postalCodes", "postalCode", ref.replaceFirst("^loc:", ""));
            if (z == null) return err("ERR-404", "This location is not known.");
            double[] c = {z.get("lat").getAsDouble(), z.get("lng").getAsDouble()};
            return put(places(p -> miles(p, c) <= db.get("searchMiles").getAsDouble() && (cat == null || same(cat, str(p, "CategoryId"))), q),
                    "CityCenter", obj("Latitude", c[0], "Longitude", c[1]));
        }
        return places(p -> {
            JsonObject c = find("categories", "CategoryId", str(p, "CategoryId"));
            String text = (str(p, "PlaceName") + " " + str(p, "City") + " " + (c == null ? "" : str(c, "CategoryName"))).toLowerCase(Locale.US);
            return (cat == null || same(cat, str(p, "CategoryId"))) && (k == null || "Places Nearby".equalsIgnoreCase(k) || text.contains(k.toLowerCase(Locale.US)));
        }, q);
    }

    // ---- RewardsService

    private Object myRewards(Req q) {
        JsonArray items = new JsonArray();
        JsonObject a = acct(q);
        for (JsonObject e : earned(user(q), q.s("ProgramRetailerId"))) {
            JsonObject r = find("rewards", "RewardId", str(e, "RewardId"));
            items.add(obj("EarnedRewardId", e.get("RewardEarnedId"), "RewardId", r.get("RewardId"), "RewardOffer", r.get("RewardOffer"),
                    "RewardTitle", r.get("RewardTitle"), "RewardTypeId", r.get("RewardTypeId"), "RewardTypeName", r.get("RewardTypeName"),
                    "RewardImage", r.get("RewardImageURL"), "EarnStatus", "1", "EarnStatusMessage", "Expires " + str(e, "Expires"),
                    "LoyaltyConsumerId", a == null ? null : a.get("ConsumerId")));
        }
        return obj("RewardItems", items);
    }

    private Object rewardDetails(Req q) {
        JsonObject r = find("rewards", "RewardId", q.s("RewardId")), e = null;
        if (r == null) return err("ERR-404", "This reward is not known.");
        for (JsonObject x : earned(user(q), null)) if (same(str(x, "RewardEarnedId"), q.s("RewardEarnedId"))) e = x;
        return reward(r, e, q);
    }

    private Object rewardSummary(Req q) {
        JsonObject a = acct(q);
        String u = user(q);
        JsonArray s = new JsonArray();
        for (JsonObject p : all("programs")) {
            JsonObject v = pub(p);
            v.add("LoyaltyRFID", a == null ? null : a.get("LoyaltyRFId"));
            v.addProperty("EarnedRewardCount", earned(u, str(p, "RetailerId")).size());
            def(v, "Parsed", false, "Info", List.of());
            s.add(v);
        }
        JsonObject tags = db.getAsJsonObject("defaultTags").deepCopy();
        tags.addProperty("TotalRewardCount", earned(u, null).size());
        return obj("RewardSummary", s, "DefaultTags", tags, "IsLoyaltyProgramPresent", s.size() > 0,
                "IsLoyaltyIDAdded", a != null && str(a, "LoyaltyRFId") != null);
    }

    private static String today(int plusDays) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() + plusDays * 86_400_000L));
    }

    private void addClaim(String user, String kind, String id, JsonObject place) {
        list("claims").add(obj("ClaimedId", String.valueOf(list("claims").size() + 1), "_user", user, "Kind", kind, "Id", id,
                "PlaceId", place.get("PlaceId"), "at", System.currentTimeMillis()));
    }

    private Object claimReward(Req q) {
        String u = user(q);
        JsonObject e = null, r = null;
        for (JsonObject x : earned(u, null)) if (same(str(x, "RewardEarnedId"), q.s("RewardEarnedId"))) e = x;
        if (e != null) r = find("rewards", "RewardId", str(e, "RewardId"));
        if (r == null) return obj("ReturnCode", 2, "Message", "This reward is not yours to claim, or it was claimed already.");
        double[] l = loc(q);
        JsonObject p = nearest(r.getAsJsonArray("_places"), l);
        if (p == null || !within(p, l, accFeet(q))) return obj("ReturnCode", 1, "Message", tooFar(p, l));
        e.addProperty("_claimed", System.currentTimeMillis());
        addClaim(u, "reward", str(r, "RewardId"), p);
        return obj("ReturnCode", 0, "Message", "Claimed.", "ClaimedId", String.valueOf(list("claims").size()), "Name", r.get("RewardTitle"),
                "Description", r.get("RewardOffer"), "Issued", e.get("Issued"), "PLUText", r.get("_plu"), "CountdownInSeconds", db.get("claimMinutes").getAsInt() * 60,
                "ClaimedInstructionText", r.get("_instructions"), "BarcodeDetailText", r.get("RewardOffer"),
                "PlaceId", Integer.parseInt(str(p, "PlaceId")), "PlaceName", p.get("PlaceName"));
    }

    // ---- REST claims (ClaimData is camelCase, like the other api2 shapes)

    private JsonObject claimData(String title, String text, JsonElement image, JsonObject p, JsonElement barcodes, JsonElement moreInfo,
                                 JsonElement finePrint, JsonElement instructions, JsonElement minutes) {
        return obj("title", title, "description", text, "image", image == null ? null : obj("url", image, "type", "image"),
                "placeId", p.get("PlaceId"), "placeName", p.get("PlaceName"), "barcodeItems", barcodes, "claimTimeMinutes", minutes,
                "cashierInstructions", instructions, "details", obj("moreInfo", moreInfo, "finePrint", finePrint),
                "serverTime", utc(System.currentTimeMillis()), "showCustomDialog", false);
    }

    private Object dealClaim(Req q) {
        JsonObject d = find("deals", "DealId", q.path().group(1));
        String u = q.headers().getFirst("X-LoginId");
        if (d == null) return new Out(404, msg("This deal is no longer available."));
        if (u == null || find("accounts", "LoginId", u) == null) return new Out(401, msg("Sign in to claim this deal."));
        if (!deal(d, q).get("IsClaimable").getAsBoolean()) return new Out(409, msg("You cannot claim this deal, or you claimed it already."));
        double[] l = loc(q);
        JsonObject p = nearest(d.getAsJsonArray("_places"), l);
        if (p == null || !within(p, l, accFeet(q))) return new Out(403, msg(tooFar(p, l)));
        addClaim(u, "deal", str(d, "DealId"), p);
        return claimData(str(d, "DealName"), str(d, "FeatureBox"), d.get("ImageUrl"), p, d.get("_barcodes"), d.get("MoreInfo"),
                d.get("FinePrint"), d.get("_instructions"), db.get("claimMinutes"));
    }

    /**
     * A catalog item is paid for with the user's points. InStoreBarcode is claimed at a place of the reward; ExtFulfillment is shipped
     * to the profile's address; LoyaltyReward puts the reward named by "_grants" into My Rewards. "_stock" counts down when present.
     */
    private Object catalogClaim(Req q) {
        JsonObject r = find("rewards", "RewardId", q.path().group(1)), c = find("catalog", "id", q.path().group(2));
        JsonObject a = find("accounts", "LoginId", q.headers().getFirst("X-LoginId"));
        if (r == null || c == null || !same(str(c, "rewardId"), str(r, "RewardId"))) return new Out(404, msg("This item is not known."));
        if (a == null) return new Out(401, msg("Sign in to claim this item."));
        int cost = c.get("pointsRequired").getAsInt(), left = c.has("_stock") ? c.get("_stock").getAsInt() : -1;
        String kind = str(c, "fulfillmentConfigType");
        if (left == 0) return new Out(409, msg("This item is out of stock."));
        if (points(a) < cost) return new Out(409, msg("You need " + (cost - points(a)) + " more points for this item."));
        double[] l = loc(q);
        JsonObject p = nearest(r.getAsJsonArray("_places"), l);
        if ("InStoreBarcode".equals(kind) && (p == null || !within(p, l, accFeet(q)))) return new Out(403, msg(tooFar(p, l)));
        if ("ExtFulfillment".equals(kind) && (str(a, "AddressLine1") == null || str(a, "PostalCode") == null))
            return new Out(400, msg("Add your street and zip code to your profile so we can ship the item."));
        a.addProperty("_points", points(a) - cost);
        if (left > 0) c.addProperty("_stock", left - 1);
        if ("LoyaltyReward".equals(kind)) earn(str(a, "LoginId"), find("rewards", "RewardId", str(c, "_grants")));
        addClaim(str(a, "LoginId"), "catalog", str(c, "id"), p);
        JsonObject d = claimData(str(c, "title"), str(c, "description"), c.has("media") ? c.getAsJsonArray("media").get(0).getAsJsonObject().get("url") : null,
                p, c.get("_barcodes"), r.get("MoreInfo"), r.get("FinePrint"), r.get("_instructions"), c.get("claimTimeMinutes"));
        return !"ExtFulfillment".equals(kind) ? d : put(d, "showCustomDialog", true, "confirmationDialog", obj("title", "Your order is on its way",
                "message", "We will ship " + str(c, "title") + " to " + str(a, "AddressLine1") + ", " + str(a, "PostalCode") + " and e-mail " + str(a, "EmailId") + "."));
    }

    /** CatalogRewardsService: the catalog reward with its items as seen from the query point, priced against the user's points. */
    private Object catalogReward(Req q) {
        JsonObject r = find("rewards", "RewardId", q.path().group(1)), a = find("accounts", "LoginId", q.headers().getFirst("X-LoginId"));
        if (r == null || !CATALOG.equals(str(r, "RewardSubType"))) return new Out(404, msg("This catalog reward is not known."));
        double[] l = loc(q);
        JsonObject p = nearest(r.getAsJsonArray("_places"), l), code = r.has("_barcode") ? r.getAsJsonObject("_barcode").deepCopy() : null;
        boolean near = p != null && within(p, l, accFeet(q));
        int pts = points(a);
        JsonArray media = new JsonArray(), items = new JsonArray();
        for (JsonElement e : r.getAsJsonArray("RewardContents")) {
            JsonObject m = e.getAsJsonObject();
            media.add("RewardVideos".equals(str(m, "ContentType")) ? obj("type", "video", "remoteKey", m.get("VideoUniqueId")) : obj("type", "image", "url", m.get("Url")));
        }
        for (JsonObject c : all("catalog")) if (same(str(c, "rewardId"), str(r, "RewardId"))) {
            int need = Math.max(0, c.get("pointsRequired").getAsInt() - pts), left = c.has("_stock") ? c.get("_stock").getAsInt() : -1;
            items.add(put(pub(c), "pointsRequiredMessage", c.get("pointsRequired").getAsInt() + " points", "pointsNeeded", (double) need,
                    "pointsNeededMessage", need > 0 ? "You need " + need + " more points" : "", "isAvailable", left != 0,
                    "availabilityMessage", left > 0 && left <= 5 ? "Only " + left + " left" : "", "unavailableMessage", "This item is out of stock."));
        }
        if (code != null) put(code, "display", near && a != null, "value", near && a != null ? code.get("value") : null,
                "availabilityMessage", a == null ? "Sign in to see the code." : near ? "" : tooFar(p, l));
        return obj("id", r.get("RewardId"), "title", r.get("RewardTitle"), "description", r.get("RewardOffer"),
                "status", str(r, "_expiration").compareTo(utc(System.currentTimeMillis())) < 0 ? "EXPIRED" : "ACTIVE", "expiration", r.get("_expiration"),
                "pointsAccrued", pts, "pointsAccruedMessage", "You have " + pts + " points", "closestPlaceDistanceInMiles", l == null || p == null ? null : round(miles(p, l)),
                "withinClaimRadius", near, "media", media, "links", r.get("_links"), "rewardItems", items, "barcodeItem", code);
    }

    // ---- other REST

    /** The account of the guid when Basic auth carries its e-mail and password (and X-LoginId, when sent, is its own). */
    private JsonObject authed(Req q, String guid) {
        JsonObject a = find("accounts", "Guid", guid);
        String auth = String.valueOf(q.headers().getFirst("Authorization")), pair = null, id = q.headers().getFirst("X-LoginId");
        try { pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8); } catch (RuntimeException ignored) { }
        boolean ok = a != null && pair != null && auth.startsWith("Basic ") && pair.equals(str(a, "EmailId") + ":" + str(a, "_password"));
        return ok && (id == null || same(id, str(a, "LoginId"))) ? a : null;
    }

    /** Basic auth with the account's e-mail and password; GET lists, PUT replaces the list. */
    private Object alertSettings(Req q) {
        JsonObject a = authed(q, q.path().group(2));
        if (a == null) return new Out(401, msg("Not authorised."));
        if (q.path().group(1).equals("GET")) return alerts(a);
        if (q.body() == null || !q.body().isJsonArray()) return new Out(400, msg("A list of settings is needed."));
        a.add("_alerts", q.body());
        return new Out(204, null);
    }

    /** The account's alert settings: its own list, else the seed's default one. */
    private JsonArray alerts(JsonObject a) {
        return a.has("_alerts") ? a.getAsJsonArray("_alerts") : db.getAsJsonArray("alertSettings");
    }

    /** The alert settings as ConsumerDetails' AlertTypeList: AlertName is the title, AlertValue the status. */
    private JsonArray alertTypes(JsonObject a) {
        JsonArray l = new JsonArray();
        for (JsonElement e : alerts(a))
            l.add(obj("AlertName", str(e.getAsJsonObject(), "title"), "AlertTypeId", String.valueOf(l.size() + 1), "AlertValue", str(e.getAsJsonObject(), "status")));
        return l;
    }

    /**
     * The geofence sync (latitude=, longitude=, radius in miles) and V2Service (location=lat,lng, radius in metres):
     * places around the point, nearest first, as [{id, name, latitude, longitude, radius, distance}].
     */
    private Object placesSync(Req q) {
        String[] at = q.query().getOrDefault("location", "").split(",");
        double[] l = at.length == 2 ? new double[]{num(at[0]), num(at[1])} : new double[]{num(q.query().get("latitude")), num(q.query().get("longitude"))};
        double radius = num(q.query().get("radius")) / (at.length == 2 ? 1609.344 : 1);
        int limit = (int) Math.max(0, num(q.query().getOrDefault("limit", "100")));
        if (Double.isNaN(l[0]) || Double.isNaN(l[1]) || Double.isNaN(radius)) return new Out(400, msg("A location and a radius are needed."));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject p : all("places")) if (miles(p, l) <= radius) found.add(p);
        found.sort(Comparator.comparingDouble(p -> miles(p, l)));
        JsonArray a = new JsonArray();
        for (JsonObject p : found.subList(0, Math.min(limit, found.size())))
            a.add(obj("id", Long.parseLong(str(p, "PlaceId")), "name", p.get("PlaceName"), "latitude", p.get("Latitude"),
                    "longitude", p.get("Longitude"), "radius", p.get("_radius"), "distance", round(miles(p, l))));
        return a;
    }

    /** Geocoding by postal code ("address=60601" or "components=postal_code:60601|country:US") from the shipped table. */
    private Object geocode(Req q) {
        // Only postal codes listed in the seed's postalCodes table resolve here, and no API key is
        // asked for. The Google Geocoding API instead geocodes any address and answers
        // REQUEST_DENIED without a key. Components other than postal_code and country are ignored,
        // whereas Google filters on them too.
        String code = q.query().get("address"), country = null;
        for (String part : q.query().getOrDefault("components", "").split("\\|")) {
            if (part.startsWith("postal_code:")) code = part.substring(12);
            if (part.startsWith("country:")) country = part.substring(8);
        }
        JsonArray results = new JsonArray();
        for (JsonObject z : all("postalCodes"))
            if (code != null && same(str(z, "postalCode"), code.trim()) && (country == null || country.isBlank() || same(str(z, "country"), country))) {
                JsonArray c = new JsonArray();
                c.add(obj("long_name", z.get("postalCode"), "short_name", z.get("postalCode"), "types", List.of("postal_code")));
                c.add(obj("long_name", z.get("city"), "short_name", z.get("city"), "types", List.of("locality", "political")));
                c.add(obj("long_name", z.get("stateName"), "short_name", z.get("state"), "types", List.of("administrative_area_level_1", "political")));
                c.add(obj("long_name", z.get("countryName"), "short_name", z.get("country"), "types", List.of("country", "political")));
                results.add(obj("address_components", c, "formatted_address", str(z, "city") + ", " + str(z, "state") + " " + str(z, "postalCode") + ", " + str(z, "country"),
                        "geometry", obj("location", obj("lat", z.get("lat"), "lng", z.get("lng")))));
            }
        return obj("results", results, "status", results.isEmpty() ? "ZERO_RESULTS" : "OK");
    }

    /** Places autocomplete: the cities of the postal-code table whose "City, ST, Country" text or code contains the input. */
    private Object autocomplete(Req q) {
        // Predictions come only from the seed's postal-code table, while Google Places
        // Autocomplete matches any place. Any non-blank key is accepted; Google answers
        // REQUEST_DENIED for an invalid key as well.
        String in = String.valueOf(q.s("input")).toLowerCase(Locale.US);
        if (q.s("key") == null) return obj("status", "REQUEST_DENIED", "error_message", "An API key is needed.", "predictions", List.of());
        JsonArray a = new JsonArray();
        for (JsonObject z : all("postalCodes")) {
            String d = str(z, "city") + ", " + str(z, "state") + ", " + str(z, "country");
            if (d.toLowerCase(Locale.US).contains(in) || str(z, "postalCode").startsWith(in))
                a.add(obj("description", d, "id", "loc" + str(z, "postalCode"), "reference", "loc:" + str(z, "postalCode"), "types", List.of("locality", "political")));
        }
        return obj("status", a.isEmpty() ? "ZERO_RESULTS" : "OK", "predictions", a);
    }

    /** Web pages (help, about) from seed "pages" {title, text[]}, each "{key}" filled in with the state's value of that key. */
    private Object page(Req q) {
        JsonObject pg = db.getAsJsonObject("pages").getAsJsonObject(q.path().group(1));
        if (pg == null) return new Out(404, "<html><body><h1>Page not found</h1></body></html>");
        StringBuilder h = new StringBuilder("<html><head><title>" + str(pg, "title") + "</title></head><body><h1>" + str(pg, "title") + "</h1>");
        for (JsonElement t : pg.getAsJsonArray("text"))
            h.append("<p>").append(Pattern.compile("\\{(\\w+)}").matcher(t.getAsString()).replaceAll(m -> Matcher.quoteReplacement(String.valueOf(str(db, m.group(1)))))).append("</p>");
        return h.append("</body></html>").toString();
    }

    /** A sweepstakes deal's RedirectionUrl page: enters the user of "consumerid" (the web view fills in the guid). */
    private Object sweeps(Req q) {
        JsonObject d = find("deals", "DealId", q.path().group(1)), a = find("accounts", "Guid", q.s("consumerid"));
        if (d == null || !"Sweeps".equalsIgnoreCase(str(d, "DealType"))) return new Out(404, "<html><body><h1>This sweepstakes has ended.</h1></body></html>");
        if (a == null) return new Out(401, "<html><body><h1>Sign in to enter " + str(d, "DealName") + ".</h1></body></html>");
        if (!d.has("_entrants")) d.add("_entrants", new JsonArray());
        if (!has(d.getAsJsonArray("_entrants"), str(a, "LoginId"))) d.getAsJsonArray("_entrants").add(str(a, "LoginId"));
        return "<html><body><h1>You are entered, " + str(a, "FirstName") + "!</h1><p>" + str(d, "DealName") + ": the winner is drawn after " + str(d, "EndDate") + ".</p></body></html>";
    }

    /** V2Service: the place's deals of a category ("dealStatus=ACTIVE": not ended), as [{id, images}]. */
    private Object placeDeals(Req q) {
        JsonObject p = find("places", "PlaceId", q.path().group(2));
        if (q.s("retailerId") == null && q.path().group(1) == null) return new Out(400, msg("retailerId is needed."));
        if (p == null) return new Out(404, msg("No such place."));
        JsonArray a = new JsonArray();
        for (JsonObject d : all("deals"))
            if (has(d.getAsJsonArray("_places"), str(p, "PlaceId")) && d.has("ImageUrl") && (q.s("categoryId") == null || same(q.s("categoryId"), str(d, "CategoryId")))
                    && (!"ACTIVE".equalsIgnoreCase(q.s("dealStatus")) || String.valueOf(str(d, "EndDate")).compareTo(today(0)) >= 0))
                a.add(obj("id", Long.parseLong(str(d, "DealId")), "images", List.of(str(d, "ImageUrl"))));
        return a;
    }

    // ---- cards and password (REST, camelCase; Basic auth with e-mail and password)

    private JsonArray cardsOf(JsonObject a) {
        if (!a.has("_cards")) a.add("_cards", new JsonArray());
        return a.getAsJsonArray("_cards");
    }

    /** The card types the retailer offers (cardTypes[retailer]), or null for an unknown retailer. */
    private List<JsonObject> cardTypes(String retailer) {
        JsonElement t = retailer == null ? null : db.getAsJsonObject("cardTypes").get(retailer);
        if (t == null) return null;
        List<JsonObject> l = new ArrayList<>();
        t.getAsJsonArray().forEach(e -> l.add(e.getAsJsonObject()));
        return l;
    }

    /** CardData of type t with the user's linked card l (rawNumber, status, text), or unlinked (status NONE) when l is null. */
    private static JsonObject card(JsonObject t, JsonObject l) {
        String raw = str(l, "rawNumber"), st = l == null ? "NONE" : str(l, "status");
        return put(pub(t), "number", raw == null ? null : "**** " + raw.substring(Math.max(0, raw.length() - 4)), "rawNumber", raw,
                "status", obj("type", st, "text", str(l, "text"), "url", null),
                "barcode", "ACTIVE".equals(st) && t.has("_barcode") ? obj("type", t.get("_barcode"), "value", raw, "humanReadableValue", raw) : null);
    }

    private Object cards(Req q) {
        JsonObject a = authed(q, q.path().group(1));
        List<JsonObject> types = cardTypes(q.s("retailer"));
        if (a == null) return new Out(401, msg("Not authorised."));
        if (types == null) return new Out(400, msg("Unknown retailer."));
        List<JsonObject> all = new ArrayList<>();
        if (a.has("_mobileId")) all.add(card(obj("cardType", "MOBILE_ID", "description", "Mobile ID", "_barcode", "CODE-128"), obj("rawNumber", a.get("_mobileId"), "status", "ACTIVE")));
        for (JsonObject t : types) {
            JsonObject l = null;
            for (JsonElement c : cardsOf(a)) if (same(str(c.getAsJsonObject(), "cardType"), str(t, "cardType"))) l = c.getAsJsonObject();
            all.add(card(t, l));
        }
        JsonArray out = new JsonArray();
        for (JsonObject c : all) if (q.s("cardType") == null || same(q.s("cardType"), str(c, "cardType"))) out.add(c);
        return out;
    }

    /**
     * Links a card: a number linked to another account FAILS; a type with a sign-up form ("_signup") stays PENDING, answering the form's
     * signupUrl, until the form was posted for this number and e-mail. A linked LOYALTY card is the account's LoyaltyRFId.
     */
    private Object linkCard(Req q) {
        JsonObject a = authed(q, q.path().group(1)), t = null;
        List<JsonObject> types = cardTypes(q.s("retailer"));
        String n = String.valueOf(q.s("cardNumber")).replaceAll("[\\s-]", ""), type = q.s("cardType");
        if (a == null) return new Out(401, msg("Not authorised."));
        if (types != null) for (JsonObject x : types) if (same(str(x, "cardType"), type)) t = x;
        if (t == null) return new Out(400, msg("This card type is not offered."));
        if (!n.matches(str(t, "_pattern"))) return new Out(400, msg("This is not a valid " + str(t, "description") + " number."));
        JsonObject l = obj("cardType", t.get("cardType"), "rawNumber", n, "status", "ACTIVE");
        boolean form = false;
        for (JsonObject o : all("accounts")) for (JsonElement c : cardsOf(o))
            if (o != a && n.equals(str(c.getAsJsonObject(), "rawNumber"))) put(l, "status", "FAILED", "text", "This card is linked to another account.");
        for (JsonObject f : all("signups")) form |= n.equals(str(f, "CardNumber")) && same(str(f, "Email"), str(a, "EmailId"));
        boolean signup = t.has("_signup") && !form && "ACTIVE".equals(str(l, "status"));
        if (signup) put(l, "status", "PENDING", "text", "Finish the sign-up form to link this card.");
        JsonArray mine = cardsOf(a);
        for (int i = mine.size() - 1; i >= 0; i--) if (same(str(mine.get(i).getAsJsonObject(), "cardType"), type)) mine.remove(i);
        mine.add(l);
        if ("LOYALTY".equals(str(t, "cardType")) && "ACTIVE".equals(str(l, "status"))) a.addProperty("LoyaltyRFId", n);
        return signup ? put(card(t, l), "signupUrl", str(t, "_signup")) : card(t, l);
    }

    private Object unlinkCard(Req q) {
        JsonObject a = authed(q, q.path().group(1));
        if (a == null) return new Out(401, msg("Not authorised."));
        JsonArray mine = cardsOf(a);
        for (int i = 0; i < mine.size(); i++) {
            JsonObject c = mine.get(i).getAsJsonObject();
            if (!q.path().group(2).equals(str(c, "rawNumber")) || q.s("cardType") != null && !same(q.s("cardType"), str(c, "cardType"))) continue;
            mine.remove(i);
            if ("LOYALTY".equals(str(c, "cardType"))) a.remove("LoyaltyRFId");
            return "The card was removed.";
        }
        return new Out(404, msg("No such card."));
    }

    /** The sign-up form of a card type with "_signup" (form POST from the app): records it and answers an HTML page. */
    private Object cardSignup(Req q) {
        List<String> missing = new ArrayList<>();
        for (String k : List.of("CardNumber", "FirstName", "LastName", "Email")) if (q.s(k) == null) missing.add(k);
        if (!missing.isEmpty()) return new Out(400, "<html><body><h1>Sign-up incomplete</h1><p>Missing: " + String.join(", ", missing) + "</p></body></html>");
        record("signups", q, null);
        String n = q.s("CardNumber");
        return "<html><body><h1>Thank you, " + q.s("FirstName") + "!</h1><p>Card ending " + n.substring(Math.max(0, n.length() - 4))
                + " is registered to " + q.s("Email") + ". Close this page to finish linking it.</p></body></html>";
    }

    private Object changePassword(Req q) {
        JsonObject a = authed(q, q.path().group(1));
        String pw = q.s("newPassword");
        if (a == null) return new Out(401, msg("Not authorised."));
        if (!Objects.equals(q.s("currentPassword"), str(a, "_password"))) return new Out(400, msg("The current password is not correct."));
        if (pw == null || !pw.equals(q.s("confirmPassword"))) return new Out(400, msg("The new password and its confirmation differ."));
        a.addProperty("_password", pw);
        return "Your password was changed.";
    }

    // ---- ZiplineService (mobile pay): "Error" {ID, Message} in every answer, ID 0 on success

    static JsonObject zl(int id, String m) { return obj("Error", obj("ID", id, "Message", m)); }

    private boolean merchant(String id) {
        for (JsonObject s : all("stores")) if (same(str(s, "MerchantID"), id)) return true;
        return false;
    }

    private JsonObject session(String id, String token) {
        for (JsonObject s : all("zlSessions")) if ((id == null || same(str(s, "SessionID"), id)) && same(str(s, "Token"), token)) return s;
        return null;
    }

    /** A pump session's fueling ends pumpSeconds after the pump was activated. */
    private boolean pumped(JsonObject s) {
        return s.has("activated") && System.currentTimeMillis() >= s.get("activated").getAsLong() + db.get("pumpSeconds").getAsLong() * 1000;
    }

    /** The merchant's stores within RangeMiles of the source, nearest first. */
    private Object findStores(Req q) {
        double[] l = {num(q.s("SourceLatitude")), num(q.s("SourceLongitude"))};
        double range = num(q.s("RangeMiles"));
        if (Double.isNaN(l[0]) || Double.isNaN(l[1]) || Double.isNaN(range)) return zl(1, "A location and a range are needed.");
        if (!merchant(q.s("MerchantID"))) return zl(3, "Unknown merchant.");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject s : all("stores")) if (same(str(s, "MerchantID"), q.s("MerchantID")) && miles(s, l) <= range) found.add(put(pub(s), "DistanceMiles", Math.round(miles(s, l) * 100) / 100.0));
        found.sort(Comparator.comparingDouble(s -> miles(s, l)));
        return put(zl(0, ""), "Stores", found);
    }

    /** Checks the account's PIN (and its active payment card) and opens a session. */
    private Object authToken(Req q) {
        JsonObject a = find("accounts", "EmailId", q.s("Email"));
        boolean card = false;
        if (!merchant(q.s("MerchantID"))) return zl(3, "Unknown merchant.");
        if (a == null) return zl(1, "No mobile pay account uses this e-mail.");
        if (!Objects.equals(q.s("PIN"), str(a, "_pin"))) return zl(2, "Incorrect PIN");
        for (JsonElement c : cardsOf(a)) card |= "ZIPLINE_PAYMENT_CARD".equals(str(c.getAsJsonObject(), "cardType")) && "ACTIVE".equals(str(c.getAsJsonObject(), "status"));
        if (!card) return zl(4, "Link a payment card to pay with your phone.");
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        JsonObject s = obj("SessionID", UUID.randomUUID().toString(), "Token", String.valueOf(rnd.nextInt(100_000, 100_000_000)), "MerchantID", q.s("MerchantID"),
                "_user", a.get("LoginId"), "_card", String.format("7%015d", rnd.nextLong(1_000_000_000_000_000L)), "at", System.currentTimeMillis());
        list("zlSessions").add(s);
        return put(zl(0, ""), "MerchantID", s.get("MerchantID"), "SessionID", s.get("SessionID"), "Token", s.get("Token"),
                "PseudoCardNumber", Boolean.parseBoolean(q.s("ReturnPseudoCardNumber")) ? obj("BarCodeFormat", 0, "CardNumber", s.get("_card")) : null);
    }

    /** Authorises a pump of a pay-at-pump store for the session; a pump that is fueling for another session is refused. */
    private Object activatePump(Req q) {
        JsonObject s = session(null, q.s("Token")), in = q.b().has("Store") ? q.b().getAsJsonObject("Store") : null, st = find("stores", "StoreID", str(in, "StoreID"));
        int pump = (int) num(str(in, "PumpID"));
        if (s == null) return zl(5, "This payment session is not known.");
        if (st == null || !same(str(st, "StoreCode"), str(in, "StoreCode")) || !has(st.getAsJsonArray("SupportedTransactionTypes"), "PUMP"))
            return zl(6, "Pay at the pump is not available at this store.");
        if (pump < 1 || pump > st.get("_pumps").getAsInt()) return zl(7, "Pump " + pump + " does not exist at this store.");
        if (s.has("activated")) return zl(8, "This payment was already used at a pump.");
        for (JsonObject o : all("zlSessions"))
            if (same(str(o, "StoreID"), str(st, "StoreID")) && same(str(o, "PumpID"), String.valueOf(pump)) && !o.has("cancelled") && !pumped(o))
                return zl(9, "Pump " + pump + " is in use. Pick another pump.");
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        put(s, "StoreID", st.get("StoreID"), "PumpID", pump, "activated", System.currentTimeMillis(), "_gallons", Math.round(rnd.nextDouble(6, 18) * 1000) / 1000.0,
                "_approval", String.valueOf(rnd.nextInt(100_000, 1_000_000)), "_txn", "T" + (list("zlSessions").size() * 1000 + rnd.nextInt(1000)));
        return zl(0, "");
    }

    private Object cancelPump(Req q) {
        JsonObject s = session(q.s("SessionID"), q.s("Token")), in = q.b().has("Store") ? q.b().getAsJsonObject("Store") : null;
        if (s == null || !s.has("activated") || !same(str(s, "StoreID"), str(in, "StoreID")) || !same(str(s, "PumpID"), str(in, "PumpID")))
            return zl(5, "This pump transaction is not known.");
        if (s.has("cancelled")) return zl(10, "This transaction was already cancelled.");
        if (pumped(s)) return zl(11, "Fueling is complete; the transaction can no longer be cancelled.");
        s.addProperty("cancelled", System.currentTimeMillis());
        return zl(0, "");
    }

    /** One result per transaction asked for: the fuel sale of an activated, not cancelled session whose fueling is complete, else null. */
    private Object transactionResults(Req q) {
        JsonElement ts = q.b().get("Transactions");
        if (ts == null || !ts.isJsonArray()) return zl(1, "Transactions are needed.");
        JsonArray res = new JsonArray();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        for (JsonElement e : ts.getAsJsonArray()) {
            JsonObject s = session(str(e.getAsJsonObject(), "SessionID"), str(e.getAsJsonObject(), "Token")), st = s == null ? null : find("stores", "StoreID", str(s, "StoreID"));
            if (st == null || s.has("cancelled") || !pumped(s)) { res.add(obj("FuelTransactionResult", null)); continue; }
            double g = s.get("_gallons").getAsDouble(), price = st.get("_fuelPrice").getAsDouble();
            res.add(obj("FuelTransactionResult", obj("SalesItems", List.of(obj("Amount", Math.round(g * price * 100) / 100.0, "Description", st.get("_grade"),
                    "Price", price, "Quantity", g)), "CurrencyType", "USD", "StoreID", st.get("StoreID"),
                    "TransactionDate", f.format(new Date(s.get("activated").getAsLong() + db.get("pumpSeconds").getAsLong() * 1000)),
                    "NPCApprovalCode", s.get("_approval"), "TransactionID", s.get("_txn"), "PumpID", s.get("PumpID"))));
        }
        return put(zl(0, ""), "Results", res);
    }
}
