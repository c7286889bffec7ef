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

    record Out(int code, JsonElement body) {}

    record Req(Matcher path, JsonElement body, Map<String, String> query, Headers headers) {
        JsonObject b() { return body != null && body.isJsonObject() ? body.getAsJsonObject() : new JsonObject(); }
        String s(String... keys) { return str(b(), keys); }
    }

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final Pattern SVC = Pattern.compile("/(\\w+)\\.svc/(\\w+)$");
    static final String[][] PROFILE = {{"Email", "EmailId"}, {"First Name", "FirstName"}, {"Last Name", "LastName"},
            {"Mobile #", "CellNumber"}, {"Birthday", "BirthDate"}, {"Gender", "Sex"}, {"Street", "AddressLine1"},
            {"Zip Code", "PostalCode"}, {"Country", "Country"}};
    static final List<String> EDITABLE = List.of("FirstName", "LastName", "EmailId", "BirthDate", "CellNumber", "Phone",
            "Sex", "AddressLine1", "AddressLine2", "City", "State", "PostalCode", "Country", "AlertType", "AlertTypeList",
            "LoyaltyRFId", "RestrictedContents", "URL");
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
        svc.put("ConsumerService/ConsumerDetails", q -> acct(q) == null ? err("ERR-401", "Sign in first.") : pub(acct(q)));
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
    }

    // ---- HTTP

    private void exchange(HttpExchange x) throws IOException {
        Out out;
        try {
            String raw = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            out = dispatch(x.getRequestMethod(), x.getRequestURI().getPath(), raw.isBlank() ? null : JsonParser.parseString(raw),
                    query(x.getRequestURI().getRawQuery()), x.getRequestHeaders());
        } catch (JsonParseException e) {
            out = new Out(400, msg("Malformed JSON: " + e.getMessage()));
        } catch (Exception e) {
            out = new Out(500, msg(String.valueOf(e)));
        }
        if (log) System.out.println(x.getRequestMethod() + " " + x.getRequestURI() + " -> " + out.code());
        byte[] bytes = out.body() == null ? null : GSON.toJson(out.body()).getBytes(StandardCharsets.UTF_8);
        if (bytes != null) x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(out.code(), bytes == null ? -1 : bytes.length);
        if (bytes != null) try (OutputStream o = x.getResponseBody()) { o.write(bytes); }
        x.close();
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

    private static Out out(Object o) { return o instanceof Out r ? r : new Out(200, (JsonElement) o); }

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
        def(v, "CategoryName", c == null ? null : str(c, "CategoryName"), "IsOtherVendor", false, "CheckinEnabled", false, "PlaceDetailCategories", List.of());
        return v;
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
        String id = str(d, "DealId"), u = user(q);
        boolean done = claimed(u, "deal", id), claimable = "Claimable".equalsIgnoreCase(str(d, "DealType"));
        if (p != null) {
            v.add("Latitude", p.get("Latitude"));
            v.add("Longitude", p.get("Longitude"));
            v.add("PartnerRetailerName", p.get("PlaceName"));
        }
        v.addProperty("Distance", distance(p, l));
        v.addProperty("IsFavorite", has(set("favoriteDeals", u), id));
        v.addProperty("IsClaimable", claimable && !done);
        if (claimable) v.addProperty("VariableButtonText", done ? "Claimed" : "Claim It");
        JsonObject c = find("categories", "CategoryId", str(d, "CategoryId"));
        def(v, "CategoryName", c == null ? null : str(c, "CategoryName"), "CanFavorite", true, "CanShare", true, "IsParent", false,
                "LoginRequired", claimable, "DealDetailCategories", List.of(), "DealContents", List.of());
        return v;
    }

    private JsonArray deals(java.util.function.Predicate<JsonObject> f, Req q) {
        List<JsonObject> v = new ArrayList<>();
        for (JsonObject d : all("deals")) if (f.test(d)) v.add(deal(d, q));
        return sortByDistance(v);
    }

    private JsonObject categories(String of, boolean nearby) {
        JsonArray a = new JsonArray();
        if (nearby) a.add(obj("CategoryId", "0", "CategoryName", "Places Nearby", "Count", list("places").size()));
        for (JsonObject c : all("categories")) {
            int n = 0;
            for (JsonObject o : all(of)) if (same(str(o, "CategoryId"), str(c, "CategoryId"))) n++;
            JsonObject v = pub(c);
            v.addProperty("Count", n);
            a.add(v);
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
        def(v, "IsClaimable", false, "IsLoyaltyReward", false, "PushToPrint", false, "IsDiscountable", false,
                "RewardDetailCategories", List.of(), "RewardContents", List.of());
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
        copyProfile(q.b(), a);
        list("accounts").add(a);
        return obj("Success", "true", "Message", "Your account was created.", "ConsumerId", a.get("ConsumerId"), "EmailId", email,
                "FirstName", a.get("FirstName"), "LastName", a.get("LastName"), "LoginId", a.get("LoginId"), "StatusTypeId", "1",
                "Role", "Consumer", "Guid", a.get("Guid"), "DateOfBirth", a.get("BirthDate"), "ShowRewardIdScreen", false);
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
        counts.add(count("DS_RewardPoints", "Reward Points", points(a)));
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
            return obj("Success", false, "ErrorMessage", "Please answer at least one question.");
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
            String eid = String.valueOf(nextId("earned", "RewardEarnedId"));
            list("earned").add(obj("RewardEarnedId", eid, "RewardId", r.get("RewardId"), "_user", u, "Issued", today(0), "Expires", today(30)));
            JsonObject program = find("programs", "RetailerId", str(r, "ProgramRetailerId"));
            notify(u, "NotificationType", "RewardEarned", "HeaderText", "You earned: " + str(r, "RewardTitle"), "InfoText", str(r, "RewardOffer"),
                    "Action", "RewardHome");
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

    private Object nearBy(Req q) {
        double[] l = loc(q);
        if (l == null) return err("ERR-400", "Your location is not known.");
        JsonObject r = places(p -> p.has("CheckinEnabled") && p.get("CheckinEnabled").getAsBoolean() && miles(p, l) <= db.get("nearbyMiles").getAsDouble(), q);
        if (r.getAsJsonArray("Places").isEmpty()) return err("ERR-001", "There are no places to check in near you.");
        r.remove("CityCenter");
        return r;
    }

    /** SearchKeyWord "MyFavoritePlaces" lists the user's favourites, "Places Nearby" everything; other words match name, city or category. */
    private Object search(Req q) {
        String k = q.s("SearchKeyWord"), cat = q.s("CategoryId", "SubCategory");
        if ("MyFavoritePlaces".equals(k)) return places(p -> has(set("favoritePlaces", user(q)), str(p, "PlaceId")), q);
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
                    "RewardImage", r.get("RewardImageURL"), "EarnStatus", "Earned", "EarnStatusMessage", "Expires " + str(e, "Expires"),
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
                "Description", r.get("RewardOffer"), "Issued", e.get("Issued"), "PLUText", r.get("_plu"), "CountdownInSeconds", 600,
                "ClaimedInstructionText", r.get("_instructions"), "BarcodeDetailText", r.get("RewardOffer"),
                "PlaceId", Integer.parseInt(str(p, "PlaceId")), "PlaceName", p.get("PlaceName"));
    }

    // ---- REST claims (ClaimData is camelCase, like the other api2 shapes)

    private JsonObject claimData(String title, String text, JsonElement image, JsonObject p, JsonElement barcodes, JsonElement moreInfo,
                                 JsonElement finePrint, JsonElement instructions, JsonElement minutes) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return obj("title", title, "description", text, "image", image == null ? null : obj("url", image, "type", "image"),
                "placeId", p.get("PlaceId"), "placeName", p.get("PlaceName"), "barcodeItems", barcodes, "claimTimeMinutes", minutes,
                "cashierInstructions", instructions, "details", obj("moreInfo", moreInfo, "finePrint", finePrint),
                "serverTime", f.format(new Date()), "showCustomDialog", false);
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

    /** A catalog item is paid for with the user's points. */
    private Object catalogClaim(Req q) {
        JsonObject r = find("rewards", "RewardId", q.path().group(1)), c = find("catalog", "id", q.path().group(2));
        JsonObject a = find("accounts", "LoginId", q.headers().getFirst("X-LoginId"));
        if (r == null || c == null || !same(str(c, "rewardId"), str(r, "RewardId"))) return new Out(404, msg("This item is not known."));
        if (a == null) return new Out(401, msg("Sign in to claim this item."));
        int cost = c.get("pointsRequired").getAsInt();
        if (points(a) < cost) return new Out(409, msg("You need " + (cost - points(a)) + " more points for this item."));
        double[] l = loc(q);
        JsonObject p = nearest(r.getAsJsonArray("_places"), l);
        if (p == null || !within(p, l, accFeet(q))) return new Out(403, msg(tooFar(p, l)));
        a.addProperty("_points", points(a) - cost);
        addClaim(str(a, "LoginId"), "catalog", str(c, "id"), p);
        return claimData(str(c, "title"), str(c, "description"), null, p, c.get("_barcodes"), r.get("MoreInfo"), r.get("FinePrint"),
                r.get("_instructions"), c.get("claimTimeMinutes"));
    }

    // ---- other REST

    /** Basic auth with the account's e-mail and password; GET lists, PUT replaces the list. */
    private Object alertSettings(Req q) {
        JsonObject a = find("accounts", "Guid", q.path().group(2));
        String auth = q.headers().getFirst("Authorization"), pair = null;
        try { pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8); } catch (RuntimeException ignored) { }
        if (a == null || pair == null || !auth.startsWith("Basic ") || !pair.equals(str(a, "EmailId") + ":" + str(a, "_password")))
            return new Out(401, msg("Not authorised."));
        if (q.path().group(1).equals("GET")) return a.has("_alerts") ? a.get("_alerts") : db.get("alertSettings");
        if (q.body() == null || !q.body().isJsonArray()) return new Out(400, msg("A list of settings is needed."));
        a.add("_alerts", q.body());
        return new Out(204, null);
    }

    /** The geofence sync: places around the point, nearest first, as [{id, name, latitude, longitude, radius, distance}]. */
    private Object placesSync(Req q) {
        double[] l = {num(q.query().get("latitude")), num(q.query().get("longitude"))};
        double radius = num(q.query().get("radius"));
        int limit = (int) Math.max(0, num(q.query().getOrDefault("limit", "100")));
        if (Double.isNaN(l[0]) || Double.isNaN(l[1]) || Double.isNaN(radius)) return new Out(400, msg("latitude, longitude and radius are needed."));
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
}
