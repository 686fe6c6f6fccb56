/*
 * stubs/server: the activities (minutes of meeting) the sales team records (flag=CreateMM) and their
 * loading for editing (flag=getActivityforIsoDocNo). Each activity is kept as sent, codes and all, under
 * an IsoDocNo "AM/<commodity initial>/<running number>", with the user, device, commodity, the time it
 * was saved ("saved") and "linked", the IsoDocNo it was made from (sent with edit 2 and 3), if any.
 * A load translates it into what the app reads back (purpose and channel names, new as a boolean, en,
 * st, grade per row, Yarn names from product ids). An Exhibition entry's photos (image: Base64 JPEGs joined by ~)
 * are each written to a file under www/ActivityManager/images/ that the server serves; the record keeps their
 * names, a load lists their URLs (I[].img) on the host the request came to, and an edit replaces them all.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Activities {

    /** The header fields as sent (control ones aside), those of them that are free text (& sent as ~). */
    static final List<String> HEADER = Arrays.asList("task", "pstyle", "mdate", "ftime", "duration", "event", "new",
            "cha", "party", "city", "cp", "cn", "da", "email", "tl", "mode", "pur", "nfd", "grade", "agenda");
    static final List<String> TEXT = Arrays.asList("event", "party", "cp", "da", "agenda", "rem");
    /** The per-row lists, each a comma list with one item (and a comma) per product row. */
    static final List<String> ROW = Arrays.asList("style", "pid", "stype", "mtrs", "rate", "edd", "rem", "garm", "hang");

    static void register() {
        Server.flags.put("CreateMM", Activities::create);
        Server.flags.put("getActivityforIsoDocNo", Activities::load);
    }

    /** Saves a new activity (edit 0) or the one sent (edit 1). {"MM":[{msg, err}]} */
    static Object create(Server.Request r) throws Exception {
        JsonObject device = Server.store.find("devices", "deviceid", r.get("deviceid"));
        String comm = r.get("comm");
        JsonObject master = Server.store.defaults(comm);
        String refused = null;
        List<byte[]> photos = new ArrayList<>();
        for (String image : r.get("image").split("~")) {
            if (!image.isEmpty()) {
                photos.add(jpeg(image));
            }
        }
        if (device == null || !Store.str(device, "status").equals("active")) {
            refused = "Unknown device";
        } else if (master == null || !("," + Store.str(device, "comm") + ",").contains("," + comm + ",")) {
            refused = "Commodity " + comm + " is not allowed on this device";
        } else if (!isDate(r.get("mdate"))) {
            refused = "Invalid date: " + r.get("mdate");
        } else if (r.text("party").trim().isEmpty()) {
            refused = "Party is required";
        } else if (name(master, purposes(r.get("event")), r.get("pur")) == null) {
            refused = "Unknown purpose: " + r.get("pur");
        } else if (r.get("new").equals("1") && name(master, "Channel", r.get("cha")) == null) {
            refused = "Unknown channel: " + r.get("cha");
        } else if (photos.contains(null)) {
            refused = "Image " + (photos.indexOf(null) + 1) + " is not a JPEG";
        }
        JsonObject activity = null;
        if (refused == null && r.get("edit").equals("1")) {
            activity = Server.store.find("activities", "isodocno", r.get("isodocno"));
            if (activity == null) {
                refused = "Activity " + r.get("isodocno") + " not found";
            }
        }
        if (refused != null) {
            return answer(refused, "1");
        }
        boolean update = activity != null;
        if (!update) {
            activity = new JsonObject();
            activity.addProperty("isodocno", nextIsoDocNo(comm));
            // A new activity made from another (edit 2, 3) is sent with that one's IsoDocNo
            activity.addProperty("linked", r.get("isodocno"));
            Server.store.table("activities").add(activity);
        }
        activity.addProperty("user", r.get("user"));
        activity.addProperty("deviceid", r.get("deviceid"));
        activity.addProperty("comm", comm);
        activity.addProperty("saved", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date()));
        for (String field : HEADER) {
            activity.addProperty(field, TEXT.contains(field) ? r.text(field) : r.get(field));
        }
        activity.add("D", rows(r));
        String isodocno = Store.str(activity, "isodocno");
        if (update) {
            for (JsonElement e : activity.getAsJsonArray("image")) {
                Server.www("images/" + e.getAsString()).delete();
            }
        }
        JsonArray images = new JsonArray();
        for (int i = 0; i < photos.size(); i++) {
            String name = isodocno.replace('/', '_') + "_" + (i + 1) + ".jpg";
            File file = Server.www("images/" + name);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), photos.get(i));
            images.add(name);
        }
        activity.add("image", images);
        return answer(update ? "Activity " + isodocno + " updated" : "Activity saved as " + isodocno, "0");
    }

    /** {"MM":{"H":[..], "D":[..], "I":[{"img": url}..]}} under the keys both forms read (protocol.md 2.11). */
    static Object load(Server.Request r) {
        if (r.get("task").equals("1")) {
            return Tasks.asActivity(r.get("isodocno")); // an activity recorded for a task (edit 3)
        }
        JsonObject activity = Server.store.find("activities", "isodocno", r.get("isodocno"));
        List<Object> h = new ArrayList<>();
        List<Object> d = new ArrayList<>();
        List<Object> images = new ArrayList<>();
        if (activity != null) {
            JsonObject master = Server.store.defaults(Store.str(activity, "comm"));
            Map<String, Object> head = new LinkedHashMap<>();
            for (String key : Arrays.asList("mdate", "ftime", "duration", "agenda", "party", "city", "cp", "cn",
                    "da", "email")) {
                head.put(key, Store.str(activity, key));
            }
            head.put("tl", or(Store.str(activity, "tl"), "0"));
            head.put("new", Store.str(activity, "new").equals("1"));
            String purpose = name(master, purposes(Store.str(activity, "event")), Store.str(activity, "pur"));
            head.put("pur", purpose == null ? "" : purpose);
            head.put("mode", Store.str(activity, "mode"));
            head.put("nfd", or(Store.str(activity, "nfd"), "0"));
            String channel = name(master, "Channel", Store.str(activity, "cha"));
            head.put("cha", channel == null ? "" : channel);
            head.put("en", Store.str(activity, "event"));
            h.add(head);
            for (JsonElement e : activity.getAsJsonArray("D")) {
                JsonObject row = e.getAsJsonObject();
                Map<String, Object> line = new LinkedHashMap<>();
                String style = Store.str(row, "style");
                if (style.isEmpty() && !Store.str(row, "pid").isEmpty()) {
                    // Yarn and the other commodities send the product id only
                    style = or(name(master, "Style", Store.str(row, "pid")), "");
                }
                if (!r.get("style").isEmpty() && !r.get("style").equals(style)) {
                    continue; // a follow-up (edit 2) takes up the one style
                }
                line.put("style", style);
                line.put("pid", Store.str(row, "pid"));
                line.put("st", Store.str(row, "stype"));
                for (String key : Arrays.asList("mtrs", "rate", "edd", "rem")) {
                    line.put(key, Store.str(row, key));
                }
                line.put("hang", or(Store.str(row, "hang"), "0"));
                line.put("garm", or(Store.str(row, "garm"), "0"));
                line.put("grade", Store.str(activity, "grade"));
                d.add(line);
            }
            for (JsonElement e : activity.getAsJsonArray("image")) {
                images.add(Collections.singletonMap("img", "https://" + r.host + "/ActivityManager/images/" + e.getAsString()));
            }
        }
        Map<String, Object> mm = new LinkedHashMap<>();
        mm.put("H", h);
        mm.put("D", d);
        mm.put("I", images);
        return Collections.singletonMap("MM", mm);
    }

    /** The product rows: item i of each list; a list the form did not send gives "" ("0" for garm, hang). */
    static JsonArray rows(Server.Request r) {
        Map<String, List<String>> lists = new LinkedHashMap<>();
        for (String key : ROW) {
            String value = TEXT.contains(key) ? r.text(key) : r.get(key);
            if (value.endsWith(",")) {
                value = value.substring(0, value.length() - 1);
            }
            lists.put(key, r.get(key).isEmpty() ? Collections.<String>emptyList() : Arrays.asList(value.split(",", -1)));
        }
        JsonArray rows = new JsonArray();
        for (int i = 0; i < lists.get("style").size(); i++) {
            JsonObject row = new JsonObject();
            for (String key : ROW) {
                List<String> list = lists.get(key);
                String blank = key.equals("garm") || key.equals("hang") ? "0" : "";
                row.addProperty(key, i < list.size() ? list.get(i).trim() : blank);
            }
            rows.add(row);
        }
        return rows;
    }

    /** The bytes of a photo as sent (Base64 with line breaks), or null when they are not a JPEG. */
    static byte[] jpeg(String base64) {
        try {
            byte[] bytes = Base64.getMimeDecoder().decode(base64);
            return bytes.length > 2 && bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xD8 ? bytes : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The next number of the commodity's series: AM/F/0001, AM/F/0002, ... */
    static String nextIsoDocNo(String comm) {
        String prefix = "AM/" + comm.substring(0, 1).toUpperCase() + "/";
        int last = 0;
        for (JsonElement e : Server.store.table("activities")) {
            String no = Store.str(e.getAsJsonObject(), "isodocno");
            if (no.startsWith(prefix)) {
                last = Math.max(last, Integer.parseInt(no.substring(prefix.length())));
            }
        }
        return prefix + String.format("%04d", last + 1);
    }

    /** The Exhibition form (it names an event) takes its purposes from ePurpose, the others from Purpose. */
    static String purposes(String event) {
        return event.isEmpty() ? "Purpose" : "ePurpose";
    }

    /**
     * The name the master data list gives a code (Purpose pid->p, ePurpose epid->ep, tPurpose tid->t,
     * Channel cid->c, Style p->s), or null.
     */
    static String name(JsonObject master, String list, String code) {
        String[] keys = list.equals("Purpose") ? new String[]{"pid", "p"} : list.equals("ePurpose")
                ? new String[]{"epid", "ep"} : list.equals("tPurpose") ? new String[]{"tid", "t"}
                : list.equals("Channel") ? new String[]{"cid", "c"} : new String[]{"p", "s"};
        if (master == null || code.isEmpty()) {
            return null;
        }
        for (JsonElement e : master.getAsJsonArray(list)) {
            JsonObject o = e.getAsJsonObject();
            if (Store.str(o, keys[0]).equals(code)) {
                return Store.str(o, keys[1]);
            }
        }
        return null;
    }

    /** A product row's product: its style, or (Yarn and the others send the id only) the name of its id. */
    static String product(JsonObject master, JsonObject row) {
        String style = Store.str(row, "style");
        return style.isEmpty() && !Store.str(row, "pid").isEmpty()
                ? or(name(master, "Style", Store.str(row, "pid")), Store.str(row, "pid")) : style;
    }

    static boolean isDate(String s) {
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
        format.setLenient(false);
        try {
            return s.length() == 10 && format.parse(s) != null;
        } catch (ParseException e) {
            return false;
        }
    }

    static String or(String value, String blank) {
        return value == null || value.isEmpty() ? blank : value;
    }

    static Object answer(String msg, String err) {
        return Collections.singletonMap("MM", Collections.singletonList(Server.message(msg, err)));
    }
}
