/*
 * Stand-in for the vendor's tracking server (data side): the accounts, trackers, positions,
 * alarms, commands, places, cells and update data the stand-in server keeps, loaded from seed.json.
 * Seed times are offsets in seconds before "now" (fixes may add whole days back with "days");
 * offsets of the current day are squeezed into today when the day has not yet lasted that long,
 * so a day's route and alarms always fall inside today's 00:00-23:59 span.
 */
package stubserver;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Store {

    static class User {
        int UserID;
        String Account = "";
        String Password = "";
        String Name = "";
        int PermissionID;
        String Email = "";
        String Address = "";
        String Telephone = "";
        String User_Second_Account = "";
    }

    static class Fix {
        long ago;
        int days;
        long time;
        double lat;
        double lng;
        double speed;
        int dir;
    }

    static class Eep {
        String a;
        int len;
        String v = "";
    }

    static class Gsm {
        String baseId;
        double lat;
        double lng;
        double accuracy;
    }

    static class Tracker {
        String imei;
        String deviceId = "";
        String name = "";
        String password = "";
        String sim = "";
        String remark = "";
        String firmware = "";
        int deviceType = 68;
        String account = "";
        boolean online;
        boolean gpsValid = true;
        int voltage;
        int gsmSignal;
        String baseId;
        Gsm gsm;
        List<Eep> eep = new ArrayList<Eep>();
        List<Fix> fixes = new ArrayList<Fix>();
        String iconName = "";
        transient byte[] icon;
        transient byte[] iconCompass;

        Fix lastFix() {
            Fix last = null;
            for (Fix f : fixes) {
                if (last == null || f.time >= last.time) {
                    last = f;
                }
            }
            return last;
        }

        Eep eep(String address) {
            for (Eep e : eep) {
                if (e.a.equalsIgnoreCase(address)) {
                    return e;
                }
            }
            return null;
        }
    }

    static class Alarm {
        int id;
        String imei;
        int code;
        long ago;
        long time;
        double lat;
        double lng;
        boolean valid = true;
        int speed;
        int accuracy;
        int geoIndex;
        String baseId;
    }

    static class Place {
        String name;
        double lat;
        double lng;
    }

    static class Command {
        String imei;
        String code;
        String param;
        long time;
        int status;
        int polls;
        String text = "";
        String respCode;
    }

    List<User> users = new ArrayList<User>();
    List<Tracker> trackers = new ArrayList<Tracker>();
    List<Alarm> alarms = new ArrayList<Alarm>();
    List<Place> places = new ArrayList<Place>();
    /** Cell positions for the cell-position lookup (CellLookup), by "MCC|MNC|LAC|CID" (LAC and CID in hex). */
    List<Gsm> cells = new ArrayList<Gsm>();
    /** update.xml elements, in order. */
    Map<String, String> update = new LinkedHashMap<String, String>();
    /** Newest firmware per DeviceType (the OTA catalogue). */
    Map<String, String> firmware = new LinkedHashMap<String, String>();
    transient List<Command> commands = new ArrayList<Command>();
    transient List<Map<String, String>> outbox = new ArrayList<Map<String, String>>();
    transient List<Map<String, String>> messages = new ArrayList<Map<String, String>>();
    transient Map<String, Integer> sessions = new LinkedHashMap<String, Integer>();

    static Store load(String path) throws IOException {
        Store s;
        try (Reader r = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            s = new Gson().fromJson(r, Store.class);
        }
        s.placeTimes(System.currentTimeMillis() / 1000 * 1000);
        return s;
    }

    /** Turns the seed's offsets into whole-second times relative to now. */
    private void placeTimes(long now) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long sinceMidnight = (now - c.getTimeInMillis()) / 1000;
        long maxAgo = 0;
        for (Tracker t : trackers) {
            for (Fix f : t.fixes) {
                if (f.days == 0) {
                    maxAgo = Math.max(maxAgo, f.ago);
                }
            }
        }
        for (Alarm a : alarms) {
            maxAgo = Math.max(maxAgo, a.ago);
        }
        double scale = maxAgo >= sinceMidnight && maxAgo > 0 ? (sinceMidnight - 1) / (double) maxAgo : 1.0;
        if (scale < 0) {
            scale = 0;
        }
        for (Tracker t : trackers) {
            for (Fix f : t.fixes) {
                f.time = now - f.days * 86400000L - Math.round(f.ago * scale) * 1000;
            }
        }
        for (Alarm a : alarms) {
            a.time = now - Math.round(a.ago * scale) * 1000;
        }
    }

    /** By account name, bound second account or the IMEI of one of the user's trackers. */
    User findUser(String account) {
        if (account == null || account.equals("")) {
            return null;
        }
        for (User u : users) {
            if (account.equalsIgnoreCase(u.Account) || account.equalsIgnoreCase(u.User_Second_Account)) {
                return u;
            }
        }
        Tracker t = findTracker(account);
        return t == null ? null : findUser(t.account);
    }

    User findUser(int userId) {
        for (User u : users) {
            if (u.UserID == userId) {
                return u;
            }
        }
        return null;
    }

    Tracker findTracker(String imei) {
        for (Tracker t : trackers) {
            if (t.imei.equals(imei)) {
                return t;
            }
        }
        return null;
    }

    List<Tracker> trackersOf(User u) {
        List<Tracker> list = new ArrayList<Tracker>();
        for (Tracker t : trackers) {
            if (u != null && u.Account.equalsIgnoreCase(t.account)) {
                list.add(t);
            }
        }
        return list;
    }

    Alarm newestAlarm(String imei) {
        Alarm last = null;
        for (Alarm a : alarms) {
            if (a.imei.equals(imei) && (last == null || a.time >= last.time)) {
                last = a;
            }
        }
        return last;
    }

    Command lastCommand(String imei) {
        for (int i = commands.size() - 1; i >= 0; i--) {
            if (commands.get(i).imei.equals(imei)) {
                return commands.get(i);
            }
        }
        return null;
    }

    /** The name of the nearest place plus its distance, or the coordinates when there is none. */
    String addressOf(double lat, double lng) {
        Place best = null;
        double bestDist = Double.MAX_VALUE;
        for (Place p : places) {
            double d = distance(lat, lng, p.lat, p.lng);
            if (d < bestDist) {
                best = p;
                bestDist = d;
            }
        }
        if (best == null) {
            return String.format("%.6f,%.6f", lat, lng);
        }
        if (bestDist < 100) {
            return best.name;
        }
        if (bestDist < 1000) {
            return String.format("%s (%d m)", best.name, Math.round(bestDist));
        }
        return String.format("%s (%.1f km)", best.name, bestDist / 1000);
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dp = p2 - p1;
        double dl = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }
}
