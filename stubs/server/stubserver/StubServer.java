/*
 * Stand-in for the vendor's HTTP tracking server (services User, Tracker, Command, History, Alarm,
 * GeoAddress, Log, Update), for tests and local runs only. It keeps accounts, trackers, positions,
 * alarms and commands in memory (seeded from stubs/server/seed.json, or the file named by the
 * system property "stubserver.seed") and computes every answer from that store and the request.
 *
 * It also answers the cell-position lookup, POST /glm/mmap (CellLookup).
 *
 * URLs are http://host:port/<Service>/<route>[/<args>], matched case-insensitively, "/X/" = "/X".
 * Map parameters are read from a JSON object body or a form-encoded body; the session id
 * ("sid" query parameter or cookie) is optional and never required. Failures of the application
 * are answered with HTTP 200 and "state":false; dates go out as "\/Date(ms+zzzz)\/".
 *
 * Start: java -cp <test classes + gson> stubserver.StubServer <port> [seed file]
 *        (port 0 = a free port; the bound port is printed), or StubServer.start(port) in-process.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    public static final String SEED_PROPERTY = "stubserver.seed";
    public static final String DEFAULT_SEED = "stubs/server/seed.json";

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern WCF_DATE = Pattern.compile("\\\\?/Date\\((-?\\d+)([+-]\\d{4})?\\)\\\\?/");

    private static HttpServer server;
    private static ExecutorService executor;
    private static Store store;

    public static void main(String[] args) throws Exception {
        if (args.length > 1) {
            System.setProperty(SEED_PROPERTY, args[1]);
        }
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stand-in tracking server listening on http://127.0.0.1:" + port + "/");
    }

    /** Loads the seed afresh and listens on 127.0.0.1:port (0 = a free port); returns the bound port. */
    public static synchronized int start(int port) throws IOException {
        stop();
        store = Store.load(System.getProperty(SEED_PROPERTY, DEFAULT_SEED));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", StubServer::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    /** The tracker reports a new position now, as a moving device would. */
    public static synchronized void addFix(String imei, double lat, double lng) {
        Store.Fix f = new Store.Fix();
        f.time = System.currentTimeMillis() / 1000 * 1000;
        f.lat = lat;
        f.lng = lng;
        store.findTracker(imei).fixes.add(f);
    }

    // ------------------------------------------------------------------------------ transport

    private static class Req {
        String method;
        List<String> segs = new ArrayList<String>();
        Map<String, String> query = new HashMap<String, String>();
        String contentType = "";
        byte[] bytes;
        String body;
        String sid;

        /** Lower-case segment i, or "" when the path is shorter. */
        String seg(int i) {
            return i < segs.size() ? segs.get(i).toLowerCase(Locale.ROOT) : "";
        }

        boolean is(String verb, String path) {
            return method.equals(verb) && String.join("/", segs).equalsIgnoreCase(path);
        }
    }

    private static class Reply {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;

        Reply(String text) {
            body = text.getBytes(StandardCharsets.UTF_8);
        }

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req r = read(ex);
            synchronized (StubServer.class) {
                reply = route(r);
            }
            if (reply == null) {
                reply = new Reply(404, "text/plain; charset=utf-8",
                        ("No route " + r.method + " /" + String.join("/", r.segs)).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            reply = new Reply(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        for (String s : ex.getRequestURI().getRawPath().split("/")) {
            if (!s.isEmpty()) {
                r.segs.add(URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8));
            }
        }
        String rawQuery = ex.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            r.query.putAll(form(rawQuery));
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        r.contentType = type == null ? "" : type;
        try (InputStream in = ex.getRequestBody()) {
            r.bytes = in.readAllBytes();
        }
        r.body = new String(r.bytes, StandardCharsets.UTF_8);
        for (Map.Entry<String, String> q : r.query.entrySet()) {
            if (q.getKey().equalsIgnoreCase("sid")) {
                r.sid = q.getValue();
            }
        }
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        if (r.sid == null && cookies != null) {
            for (String c : cookies.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && (kv[0].equalsIgnoreCase("sid") || kv[0].equalsIgnoreCase("ASP.NET_SessionId"))) {
                    r.sid = kv[1];
                }
            }
        }
        return r;
    }

    private static Map<String, String> form(String text) {
        Map<String, String> m = new HashMap<String, String>();
        for (String pair : text.split("&")) {
            if (!pair.isEmpty()) {
                String[] kv = pair.split("=", 2);
                m.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return m;
    }

    /** Map parameters: a JSON object (values as text, JSON null kept as null) or a form body. */
    private static Map<String, String> params(Req r) {
        String t = r.body.trim();
        if (!t.startsWith("{")) {
            return form(t);
        }
        Map<String, String> m = new HashMap<String, String>();
        for (Map.Entry<String, JsonElement> e : JsonParser.parseString(t).getAsJsonObject().entrySet()) {
            JsonElement v = e.getValue();
            m.put(e.getKey(), v.isJsonNull() ? null : v.isJsonPrimitive() ? v.getAsString() : v.toString());
        }
        return m;
    }

    private static JsonObject object(Req r) {
        return JsonParser.parseString(r.body).getAsJsonObject();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static int num(JsonObject o, String key, int def) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? def : e.getAsInt();
    }

    // ------------------------------------------------------------------------------ reply forms

    /** JSON text with every date string written the WCF way, "\/Date(ms+zzzz)\/". */
    private static String text(JsonElement e) {
        return GSON.toJson(e).replaceAll("\"/Date\\((-?\\d+[+-]\\d{4})\\)/\"", "\"\\\\/Date($1)\\\\/\"");
    }

    /** Conventions A and B: {"state":..,"message":..,"value":"<text>"}. */
    private static Reply result(boolean state, String message, String value) {
        JsonObject o = new JsonObject();
        o.addProperty("state", state);
        o.addProperty("message", message);
        o.addProperty("value", value);
        return new Reply(GSON.toJson(o));
    }

    private static Reply ok() {
        return result(true, "", "");
    }

    private static Reply fail(String message) {
        return result(false, message, "");
    }

    static String wcfDate(long ms) {
        int off = TimeZone.getDefault().getOffset(ms) / 60000;
        return String.format("/Date(%d%s%02d%02d)/", ms, off < 0 ? "-" : "+", Math.abs(off) / 60, Math.abs(off) % 60);
    }

    /** Request dates: /Date(ms[+zzzz])/ with or without backslashes, epoch ms, or local date text. */
    static Long parseDate(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return null;
        }
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) {
            return e.getAsLong();
        }
        String s = e.getAsString().trim();
        Matcher m = WCF_DATE.matcher(s);
        if (m.find()) {
            return Long.parseLong(m.group(1));
        }
        if (s.matches("-?\\d+")) {
            return Long.parseLong(s);
        }
        DateFormat[] formats = { new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"), new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"),
                DateFormat.getDateTimeInstance(DateFormat.DEFAULT, DateFormat.DEFAULT, Locale.US) };
        for (DateFormat f : formats) {
            try {
                return f.parse(s.replace('\u202f', ' ')).getTime();
            } catch (ParseException ignored) {
                // try the next form
            }
        }
        return null;
    }

    private static void put(JsonObject o, String key, String value) {
        if (value != null) {
            o.addProperty(key, value);
        }
    }

    // ------------------------------------------------------------------------------ wire objects

    private static JsonObject userInfo(Store.User u) {
        JsonObject o = new JsonObject();
        put(o, "Account", u.Account);
        put(o, "Name", u.Name);
        put(o, "Password", u.Password);
        o.addProperty("UserID", u.UserID);
        o.addProperty("PermissionID", u.PermissionID);
        o.addProperty("AdminID", 0);
        o.addProperty("LanguageID", 0);
        put(o, "Email", u.Email);
        put(o, "Address", u.Address);
        put(o, "Telephone", u.Telephone);
        o.addProperty("User_Second_Account", u.User_Second_Account == null ? "" : u.User_Second_Account);
        o.addProperty("Create_Group_Id", 0);
        o.addProperty("User_Show_Guide", false);
        JsonArray list = new JsonArray();
        for (Store.Tracker t : store.trackersOf(u)) {
            list.add(deviceInfo(t));
        }
        o.add("Trackers", list);
        return o;
    }

    private static JsonObject deviceInfo(Store.Tracker t) {
        JsonObject o = new JsonObject();
        o.addProperty("DeviceID", t.deviceId);
        o.addProperty("SN_IMEI_ID", t.imei);
        o.addProperty("DeviceName", t.name);
        o.addProperty("DevicePassword", t.password);
        o.addProperty("FirmWareVersion", t.firmware);
        o.addProperty("UserAccount", t.account);
        o.addProperty("Remark", t.remark);
        o.addProperty("DeviceSIMNO", t.sim);
        o.addProperty("DeviceType", t.deviceType);
        o.addProperty("DeviceIconName", t.iconName);
        JsonArray eeps = new JsonArray();
        for (Store.Eep e : t.eep) {
            JsonObject j = new JsonObject();
            j.addProperty("EEPAddress", e.a);
            j.addProperty("EEPWriteReadStatus", "");
            j.addProperty("EEPLength", e.v.length() / 2);
            j.addProperty("EEPDefinedLength", e.len);
            j.addProperty("EEPParamValue", e.v);
            eeps.add(j);
        }
        o.add("EEPParams", eeps);
        o.add("LastInfo", locationInfo(t));
        return o;
    }

    /** LastInfo / LastLocation item: the newest fix, device state, newest alarm and cell position. */
    private static JsonObject locationInfo(Store.Tracker t) {
        long now = System.currentTimeMillis();
        JsonObject o = new JsonObject();
        o.addProperty("SN_IMEI_ID", t.imei);
        o.addProperty("Imei", t.imei);
        o.addProperty("TrackerID", t.deviceId);
        Store.Fix f = t.lastFix();
        if (f != null) {
            JsonObject g = new JsonObject();
            g.addProperty("GPSTime", wcfDate(f.time));
            g.addProperty("ReceivedTime", wcfDate(f.time + 2000));
            g.addProperty("GPSValid", t.gpsValid);
            g.addProperty("Latitude", f.lat);
            g.addProperty("Longitude", f.lng);
            g.addProperty("Speed", f.speed);
            g.addProperty("Direction", f.dir);
            g.addProperty("SatelliteNumber", t.gpsValid ? 8 : 0);
            g.addProperty("Altitude", 0);
            g.addProperty("HDOP", 1.0);
            g.addProperty("Type", 0);
            o.add("GpsInfo", g);
        }
        Store.Alarm a = store.newestAlarm(t.imei);
        boolean alarmNow = a != null && now - a.time < 3600000L;
        JsonObject d = new JsonObject();
        d.addProperty("Alarm", alarmNow ? a.code : 0);
        d.addProperty("AlarmGeofenceIndex", alarmNow ? a.geoIndex : 0);
        d.addProperty("TrackerName", t.name);
        d.addProperty("CheckOnline", t.online);
        d.addProperty("OnlineStatus", t.online ? 100 : 0);
        d.addProperty("Voltage4", t.voltage);
        d.addProperty("GeoFenceAlarmID", -1);
        d.addProperty("TrackerState", "0000");
        o.add("DeviceState", d);
        o.addProperty("ProtocalData", "00");
        put(o, "BaseID", t.baseId);
        o.addProperty("GSMSignal", t.online ? t.gsmSignal : 0);
        o.addProperty("Journey", 0);
        o.addProperty("Runtime", 0);
        o.addProperty("SatelliteNumber", t.gpsValid && f != null ? 8 : 0);
        if (a != null) {
            o.addProperty("LastAlarmTime", wcfDate(a.time));
            o.addProperty("LastAlarmLatitude", a.lat);
            o.addProperty("LastAlarmLongitude", a.lng);
        }
        if (t.gsm != null) {
            JsonObject g = new JsonObject();
            put(g, "BaseID", t.gsm.baseId);
            g.addProperty("Imei", t.imei);
            g.addProperty("Latitude", t.gsm.lat);
            g.addProperty("Longitude", t.gsm.lng);
            g.addProperty("Altitude", 0);
            g.addProperty("Accuracy", t.gsm.accuracy);
            g.addProperty("Altitude_Accuracy", 0);
            g.addProperty("Uploaded", true);
            o.add("GSMBaseInfo", g);
        }
        return o;
    }

    private static JsonObject alarmInfo(Store.Alarm a) {
        Store.Tracker t = store.findTracker(a.imei);
        JsonObject o = new JsonObject();
        o.addProperty("AlarmId", a.id);
        o.addProperty("Imei", a.imei);
        o.addProperty("DeviceName", t == null ? "" : t.name);
        o.addProperty("Code", a.code);
        o.addProperty("GpsTime", wcfDate(a.time));
        o.addProperty("ReceivedTime", wcfDate(a.time + 2000));
        o.addProperty("Latitude", a.lat);
        o.addProperty("Longitude", a.lng);
        o.addProperty("GpsValid", a.valid);
        o.addProperty("Accuracy", a.accuracy);
        o.addProperty("Speed", a.speed);
        o.addProperty("GeoIndex", a.geoIndex);
        o.addProperty("Read", false);
        put(o, "BaseID", a.baseId != null ? a.baseId : t == null ? null : t.baseId);
        return o;
    }

    // ------------------------------------------------------------------------------ routes

    private static Reply route(Req r) throws Exception {
        switch (r.seg(0)) {
            case "user":
                return user(r);
            case "tracker":
                return tracker(r);
            case "command":
                return command(r);
            case "history":
                return r.is("POST", "History/SimpleTracking") ? simpleTracking(r) : null;
            case "alarm":
                return alarm(r);
            case "geoaddress":
                return r.is("POST", "GeoAddress/DetailAddress") ? detailAddress(r) : null;
            case "log":
                return r.is("POST", "Log/SendMessage") ? sendMessage(r) : null;
            case "glm":
                return r.is("POST", "glm/mmap") ? new Reply(200, "application/binary", CellLookup.answer(store, r.bytes)) : null;
            case "update":
                if (r.is("GET", "Update/update.xml")) {
                    return updateXml();
                }
                return download(r);
            default:
                return download(r);
        }
    }

    // ---- User

    private static Reply user(Req r) {
        if (r.is("PUT", "User")) {
            JsonObject o = object(r);
            Store.User u = o.has("UserID") && num(o, "UserID", 0) != 0 ? store.findUser(num(o, "UserID", 0)) : store.findUser(str(o, "Account"));
            if (u == null) {
                return fail("unknown user");
            }
            String v;
            if ((v = str(o, "Name")) != null) {
                u.Name = v;
            }
            if ((v = str(o, "Email")) != null) {
                u.Email = v;
            }
            if ((v = str(o, "Address")) != null) {
                u.Address = v;
            }
            if ((v = str(o, "Telephone")) != null) {
                u.Telephone = v;
            }
            return ok();
        }
        if (!r.method.equals("POST")) {
            return null;
        }
        Map<String, String> p = params(r);
        Store.User u = store.findUser(p.get("userAccount"));
        switch (r.segs.size() == 2 ? r.seg(1) : "") {
            case "logincommon":
                if (u == null || !u.Password.equals(p.get("password"))) {
                    return fail("account or password wrong");
                }
                if (r.sid != null) {
                    store.sessions.put(r.sid, u.UserID);
                }
                return result(true, "", text(userInfo(u)));
            case "bindsimpleaccouunt": {
                String simple = p.get("simpleAccount");
                if (u == null || !u.Password.equals(p.get("password")) || simple == null || simple.trim().isEmpty()) {
                    return result(false, "bad account or password", "0");
                }
                for (Store.User other : store.users) {
                    if (simple.equalsIgnoreCase(other.Account) || simple.equalsIgnoreCase(other.User_Second_Account)) {
                        return result(false, "exists", "-1");
                    }
                }
                u.User_Second_Account = simple;
                return result(true, "", "1");
            }
            case "findpasswordtoemail":
                if (u == null || u.Email == null || u.Email.isEmpty()) {
                    return fail("no such account or no e-mail address");
                }
                Map<String, String> mail = new HashMap<String, String>();
                mail.put("to", u.Email);
                mail.put("account", u.Account);
                mail.put("password", u.Password);
                store.outbox.add(mail);
                return ok();
            case "changepassword":
                if (u == null || !u.Password.equals(p.get("oldPassword")) || p.get("newPassword") == null || p.get("newPassword").isEmpty()) {
                    return fail("account or old password wrong");
                }
                u.Password = p.get("newPassword");
                return ok();
            default:
                return null;
        }
    }

    // ---- Tracker

    private static Reply tracker(Req r) {
        if (r.is("POST", "Tracker/LastLocation")) {
            JsonArray out = new JsonArray();
            for (JsonElement e : JsonParser.parseString(r.body).getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                Store.Tracker t = store.findTracker(str(o, "Imei"));
                Long since = parseDate(o.get("LastGpsGMT"));
                Store.Fix f = t == null ? null : t.lastFix();
                if (f != null && f.time > (since == null ? Long.MIN_VALUE : since)) {
                    out.add(locationInfo(t));
                }
            }
            return new Reply(text(out));
        }
        if (r.method.equals("GET") && r.segs.size() == 4 && r.seg(1).equals("onlinestate") && r.seg(2).equals("all")) {
            JsonArray out = new JsonArray();
            for (Store.Tracker t : store.trackersOf(store.findUser(r.segs.get(3)))) {
                JsonObject o = new JsonObject();
                o.addProperty("ImeiNo", t.imei);
                o.addProperty("OnlineState", t.online);
                o.addProperty("OnlineStateSign", t.online ? 100 : 0);
                out.add(o);
            }
            return new Reply(text(out));
        }
        if (r.is("POST", "Tracker/AddOldDevice")) {
            Map<String, String> p = params(r);
            Store.User u = store.findUser(p.get("userAccount"));
            Store.Tracker t = store.findTracker(p.get("imei"));
            if (u == null || t == null) {
                return fail("unknown account or device");
            }
            if (!t.account.isEmpty()) {
                return fail("device already bound");
            }
            if (!t.password.equals(p.get("password"))) {
                return fail("wrong device password");
            }
            t.account = u.Account;
            return result(true, "", text(deviceInfo(t)));
        }
        if (r.is("POST", "Tracker/RemoveDevice")) {
            JsonObject o = object(r);
            Store.User u = store.findUser(str(o, "UserAccount"));
            Store.Tracker t = store.findTracker(str(o, "SN_IMEI_ID"));
            if (u == null || t == null || !u.Account.equalsIgnoreCase(t.account) || !t.password.equals(str(o, "DevicePassword"))) {
                return fail("device not bound to this account or wrong password");
            }
            t.account = "";
            return ok();
        }
        if (r.method.equals("PUT") && r.segs.size() == 2 && r.seg(1).startsWith("updatedevice")) {
            JsonObject o = object(r);
            Store.Tracker t = store.findTracker(str(o, "ImeiNo"));
            String field = r.seg(1).substring("updatedevice".length());
            String key = field.equals("name") ? "Name" : field.equals("simno") ? "PhoneNo"
                    : field.equals("remark") ? "Remark" : field.equals("password") ? "Password" : null;
            if (key == null) {
                return null;
            }
            String v = str(o, key);
            if (t == null || v == null) {
                return fail("unknown device or no value");
            }
            if (key.equals("Name")) {
                t.name = v;
            } else if (key.equals("PhoneNo")) {
                t.sim = v;
            } else if (key.equals("Remark")) {
                t.remark = v;
            } else {
                t.password = v;
                setEep(t, "3017", hex(v.getBytes(StandardCharsets.UTF_8)));
            }
            return ok();
        }
        if (r.is("POST", "Tracker/UploadIconPlus")) {
            Map<String, String> fields = new HashMap<String, String>();
            Map<String, byte[]> files = multipart(r, fields);
            Store.Tracker t = store.findTracker(fields.get("imei"));
            if (t == null || files.get("uploadfile") == null) {
                return fail("unknown device or no image");
            }
            t.icon = files.get("uploadfile");
            t.iconCompass = files.get("compassfile");
            t.iconName = fields.get("filename") != null ? fields.get("filename") : t.imei + ".jpg";
            return ok();
        }
        if (r.method.equals("GET") && r.segs.size() == 3 && r.seg(1).equals("geticontoimage")) {
            Store.Tracker t = store.findTracker(r.segs.get(2));
            if (t == null || t.icon == null) {
                return new Reply(404, "text/plain; charset=utf-8", "no icon".getBytes(StandardCharsets.UTF_8));
            }
            boolean png = t.icon.length > 1 && (t.icon[0] & 0xff) == 0x89 && t.icon[1] == 'P';
            return new Reply(200, png ? "image/png" : "image/jpeg", t.icon);
        }
        return null;
    }

    /** multipart/form-data: text parts go to fields, parts with a filename are returned by name. */
    private static Map<String, byte[]> multipart(Req r, Map<String, String> fields) {
        Map<String, byte[]> files = new HashMap<String, byte[]>();
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(r.contentType);
        if (!bm.find()) {
            return files;
        }
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] b = r.bytes;
        int pos = indexOf(b, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            int next = indexOf(b, delim, start);
            if (next < 0) {
                break;
            }
            int headEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd > 0 && headEnd < next) {
                String head = new String(b, start, headEnd - start, StandardCharsets.UTF_8);
                int end = next - 2 >= headEnd + 4 ? next - 2 : next;
                byte[] content = java.util.Arrays.copyOfRange(b, headEnd + 4, end);
                Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(head);
                Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                if (name.find()) {
                    if (file.find()) {
                        files.put(name.group(1), content);
                    } else {
                        fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                    }
                }
            }
            pos = next;
        }
        return files;
    }

    private static int indexOf(byte[] b, byte[] pat, int from) {
        outer:
        for (int i = from; i <= b.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) {
                if (b[i + j] != pat[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- Command

    private static Reply command(Req r) {
        if (r.is("POST", "Command/SendCommandsToP66")) {
            long now = System.currentTimeMillis();
            Integer sessionUser = r.sid == null ? null : store.sessions.get(r.sid);
            JsonArray offline = new JsonArray();
            for (JsonElement e : JsonParser.parseString(r.body).getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                Store.Command c = new Store.Command();
                c.imei = str(o, "ImeiNO");
                c.code = str(o, "CommandCode");
                c.param = str(o, "CommandParameter") == null ? "" : str(o, "CommandParameter");
                c.respCode = c.code;
                c.time = now;
                Store.Tracker t = store.findTracker(c.imei);
                Store.User u = sessionUser != null ? store.findUser(sessionUser) : t == null ? null : store.findUser(t.account);
                if (u == null || u.PermissionID < 2) {
                    c.status = -989;
                } else if (t == null || !t.online) {
                    c.status = -1000;
                    offline.add(c.imei);
                }
                store.commands.add(c);
            }
            return new Reply(text(offline));
        }
        if (r.method.equals("POST") && r.segs.size() == 3 && r.seg(1).equals("responseresult")) {
            JsonArray out = new JsonArray();
            for (String imei : r.segs.get(2).split(",")) {
                Store.Tracker t = store.findTracker(imei);
                Store.Command c = store.lastCommand(imei);
                JsonObject o = new JsonObject();
                o.addProperty("Name", t == null ? "" : t.name);
                o.addProperty("Imei", imei);
                if (c == null) {
                    o.addProperty("Status", 2);
                    o.addProperty("ResponseText", "");
                    o.addProperty("ResponseCommand", "");
                } else {
                    if (c.status == 0) {
                        c.polls++;
                        execute(t, c);
                    }
                    o.addProperty("Status", c.status);
                    o.addProperty("ResponseText", c.text);
                    o.addProperty("ResponseCommand", c.respCode == null ? "" : c.respCode);
                }
                out.add(o);
            }
            return new Reply(text(out));
        }
        if (r.is("POST", "Command/OTA/NewOTAFileName")) {
            JsonArray out = new JsonArray();
            String imeis = params(r).get("imeis");
            for (String imei : imeis == null ? new String[0] : imeis.split(",")) {
                Store.Tracker t = store.findTracker(imei.trim());
                if (t != null) {
                    JsonObject o = new JsonObject();
                    o.addProperty("Key", t.imei);
                    o.addProperty("Value", store.firmware.getOrDefault(String.valueOf(t.deviceType), t.firmware));
                    out.add(o);
                }
            }
            return new Reply(text(out));
        }
        return null;
    }

    /** The online tracker carries out a pending command: its reply and its effect on the store. */
    private static void execute(Store.Tracker t, Store.Command c) {
        String code = c.code == null ? "" : c.code.toUpperCase(Locale.ROOT);
        try {
            switch (code) {
                case "A10": {
                    Store.Fix last = t.lastFix();
                    Store.Fix f = new Store.Fix();
                    f.time = System.currentTimeMillis() / 1000 * 1000;
                    f.lat = last != null ? last.lat : t.gsm != null ? t.gsm.lat : 0;
                    f.lng = last != null ? last.lng : t.gsm != null ? t.gsm.lng : 0;
                    f.dir = last != null ? last.dir : 0;
                    t.fixes.add(f);
                    double lat = !t.gpsValid && t.gsm != null ? t.gsm.lat : f.lat;
                    double lng = !t.gpsValid && t.gsm != null ? t.gsm.lng : f.lng;
                    c.text = t.imei + "," + lat + "," + lng;
                    break;
                }
                case "A12": {
                    int n = Integer.parseInt(c.param.split(",")[0].trim());
                    Store.Eep e = t.eep("2804");
                    int len = e != null && e.len > 0 ? e.len : 2;
                    setEep(t, "2804", littleEndian(padLeft(Integer.toHexString(n), len * 2)));
                    break;
                }
                case "A71": {
                    String[] numbers = c.param.split(",", -1);
                    for (int i = 0; i < 3; i++) {
                        String number = i < numbers.length ? numbers[i].trim() : "";
                        setEep(t, "700" + (i + 1), hex(number.getBytes(StandardCharsets.US_ASCII)));
                    }
                    break;
                }
                case "A19":
                    setEep(t, "3016", c.param.trim().equals("1") ? "01" : "00");
                    break;
                case "E01": {
                    String address = c.param.substring(2, 6);
                    String data = c.param.substring(10);
                    setEep(t, address, data.matches("0*") ? "" : data);
                    c.text = c.param.substring(0, 10) + "0000";
                    break;
                }
                case "F20":
                    setEep(t, "3017", hex(c.param.getBytes(StandardCharsets.UTF_8)));
                    break;
                case "FC5":
                    if (c.polls == 1) {
                        c.respCode = "FC7";
                        return;
                    }
                    t.firmware = c.param.split(",")[0];
                    c.respCode = "FC3";
                    c.text = "OTASUCCESS|" + t.firmware + "|0";
                    break;
                default:
                    break;
            }
            c.status = 1;
        } catch (RuntimeException e) {
            c.status = -100;
            c.text = "Digit format error!";
        }
    }

    private static void setEep(Store.Tracker t, String address, String value) {
        Store.Eep e = t.eep(address);
        if (e == null) {
            e = new Store.Eep();
            e.a = address;
            e.len = value.length() / 2;
            t.eep.add(e);
        }
        e.v = value;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    private static String padLeft(String s, int len) {
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < len) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }

    /** Swaps the two bytes of each 16-bit word, as the app's EEP2Helper.toLittleEndianHex does. */
    private static String littleEndian(String hex) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 4 <= hex.length(); i += 4) {
            sb.append(hex, i + 2, i + 4).append(hex, i, i + 2);
        }
        return sb.toString();
    }

    // ---- History

    private static Reply simpleTracking(Req r) {
        JsonObject c = object(r);
        Store.Tracker t = store.findTracker(str(c, "Imei"));
        Long from = parseDate(c.get("FromTime"));
        Long to = parseDate(c.get("ToTime"));
        List<Store.Fix> fixes = new ArrayList<Store.Fix>();
        if (t != null) {
            for (Store.Fix f : t.fixes) {
                if ((from == null || f.time >= from) && (to == null || f.time <= to)) {
                    fixes.add(f);
                }
            }
        }
        fixes.sort(Comparator.comparingLong(f -> f.time));
        JsonArray out = new JsonArray();
        for (Store.Fix f : page(fixes, num(c, "StartIndex", 0), num(c, "PageSize", 0))) {
            JsonObject o = new JsonObject();
            o.addProperty("GpsTime", wcfDate(f.time));
            o.addProperty("GTime", "");
            o.addProperty("StopTime", 0);
            o.addProperty("Latitude", f.lat);
            o.addProperty("Longitude", f.lng);
            o.addProperty("Speed", f.speed);
            o.addProperty("Direction", f.dir);
            o.addProperty("Raduis", 0.0);
            o.addProperty("Address", "");
            o.addProperty("Stop", f.speed == 0);
            out.add(o);
        }
        return new Reply(text(out));
    }

    private static <T> List<T> page(List<T> list, int start, int size) {
        int from = Math.min(Math.max(start, 0), list.size());
        int to = size > 0 ? (int) Math.min((long) from + size, list.size()) : list.size();
        return list.subList(from, to);
    }

    // ---- Alarm

    private static Set<Integer> codes(String list) {
        Set<Integer> set = new HashSet<Integer>();
        if (list != null) {
            for (String s : list.split(",")) {
                if (s.trim().matches("\\d+")) {
                    set.add(Integer.parseInt(s.trim()));
                }
            }
        }
        return set;
    }

    private static Reply alarm(Req r) {
        if (r.is("POST", "Alarm")) {
            JsonObject c = object(r);
            String imei = str(c, "Imei");
            Long from = parseDate(c.get("FromTime"));
            Long to = parseDate(c.get("ToTime"));
            Set<Integer> types = codes(str(c, "AlarmEvent"));
            List<Store.Alarm> found = new ArrayList<Store.Alarm>();
            for (Store.Alarm a : store.alarms) {
                if ((imei == null || imei.isEmpty() || a.imei.equals(imei)) && (from == null || a.time >= from)
                        && (to == null || a.time <= to) && (types.isEmpty() || types.contains(a.code))) {
                    found.add(a);
                }
            }
            found.sort(Comparator.comparingLong((Store.Alarm a) -> a.time).reversed());
            int start = num(c, "StartIndex", 0);
            int size = num(c, "PageSize", 0);
            JsonArray list = new JsonArray();
            for (Store.Alarm a : page(found, start, size)) {
                list.add(alarmInfo(a));
            }
            JsonObject o = new JsonObject();
            o.addProperty("currentpage", size > 0 ? start / size : 0);
            o.addProperty("totalcount", found.size());
            o.add("result", list);
            return new Reply(text(o));
        }
        if (r.is("POST", "Alarm/UserAlarm")) {
            Map<String, String> p = params(r);
            Store.User u = p.get("userId") != null && p.get("userId").matches("\\d+") ? store.findUser(Integer.parseInt(p.get("userId"))) : null;
            Set<Integer> types = codes(p.get("alarmType"));
            Set<Integer> shown = codes(p.get("showedIds"));
            Set<String> imeis = new HashSet<String>();
            for (Store.Tracker t : store.trackersOf(u)) {
                imeis.add(t.imei);
            }
            long since = System.currentTimeMillis() - 86400000L;
            JsonArray out = new JsonArray();
            for (Store.Alarm a : store.alarms) {
                if (imeis.contains(a.imei) && (types.isEmpty() || types.contains(a.code)) && !shown.contains(a.id) && a.time >= since) {
                    out.add(alarmInfo(a));
                }
            }
            return new Reply(text(out));
        }
        if (r.is("POST", "Alarm/Single")) {
            Map<String, String> p = params(r);
            String imei = p.get("imei");
            long time = Long.parseLong(p.get("alarmTimeLong"));
            int code = Integer.parseInt(p.get("alarmCode"));
            Store.Alarm best = null;
            for (Store.Alarm a : store.alarms) {
                if (a.code == code && (imei == null || imei.isEmpty() || a.imei.equals(imei))
                        && (best == null || Math.abs(a.time - time) < Math.abs(best.time - time))) {
                    best = a;
                }
            }
            if (best == null) {
                return fail("not found");
            }
            return result(true, "", text(alarmInfo(best)));
        }
        return null;
    }

    // ---- GeoAddress, Log

    private static Reply detailAddress(Req r) {
        Map<String, String> p = params(r);
        try {
            return result(true, "", store.addressOf(Double.parseDouble(p.get("latitude")), Double.parseDouble(p.get("longitude"))));
        } catch (RuntimeException e) {
            return fail("bad coordinates");
        }
    }

    private static Reply sendMessage(Req r) {
        Map<String, String> p = params(r);
        if (p.get("message") == null) {
            return fail("no message");
        }
        store.messages.add(p);
        return ok();
    }

    // ---- Update

    private static Reply updateXml() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update>\n");
        for (Map.Entry<String, String> e : store.update.entrySet()) {
            String v = e.getValue().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            sb.append("  <").append(e.getKey()).append('>').append(v).append("</").append(e.getKey()).append(">\n");
        }
        sb.append("</update>\n");
        return new Reply(200, "text/xml; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The packages update.xml names (url, slimurl, map, service, store), served by their path. */
    private static Reply download(Req r) {
        if (!r.method.equals("GET")) {
            return null;
        }
        String path = String.join("/", r.segs);
        for (String key : new String[] { "url", "slimurl", "map", "service", "store" }) {
            String named = store.update.get(key);
            if (named != null && named.replaceAll("^/+", "").equalsIgnoreCase(path)) {
                String content = "Stand-in package " + path + ", version " + store.update.get("version")
                        + " (" + store.update.get("versionCode") + ")\n";
                return new Reply(200, "application/vnd.android.package-archive", content.getBytes(StandardCharsets.UTF_8));
            }
        }
        return null;
    }
}
