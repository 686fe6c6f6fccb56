/*
 * stubs/server: the company's planned tasks (AM6.2.php flag=CreateTask, getTasks, getTaskforIsoDocNo,
 * deleteTask). A task is kept in the table "tasks" as the app sends it: isodocno (TP/<running number>),
 * user, deviceid, comm, mdate (dd-MM-yyyy), new ("0"/"1"), cha (channel code or ""), party, city, cp, cn,
 * mode, pur (tPurpose code), agenda (the app's ~ turned back into &), and linked: the task a follow-up
 * (edit 2) was made from. Codes are read back as the names of the commodity's master data, new as a
 * boolean; a task is also read into an activity's keys, for the activity recorded for it.
 */
package stubserver;

import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Tasks {

    static void register() {
        Server.flags.put("CreateTask", Tasks::create);
        Server.flags.put("getTasks", Tasks::list);
        Server.flags.put("getTaskforIsoDocNo", Tasks::load);
        Server.flags.put("deleteTask", Tasks::delete);
    }

    /** edit=1 updates the device's task isodocno, anything else plans a new one. {"MM":[{msg, err}]} */
    static Object create(Server.Request r) {
        JsonObject device = Server.store.find("devices", "deviceid", r.get("deviceid"));
        if (device == null || !Store.str(device, "status").equals("active")) {
            return Activities.answer("This device is not registered.", "1");
        }
        if (r.text("party").trim().isEmpty()
                || Activities.name(Server.store.defaults(r.get("comm")), "tPurpose", r.get("pur")) == null) {
            return Activities.answer("Party and task purpose are required.", "1");
        }
        JsonObject task;
        if (r.get("edit").equals("1")) {
            task = Server.store.find("tasks", "isodocno", r.get("isodocno"));
            if (task == null || !Store.str(task, "deviceid").equals(r.get("deviceid"))) {
                return Activities.answer("Task " + r.get("isodocno") + " not found on this device.", "1");
            }
        } else {
            JsonObject data = Server.store.data;
            int no = data.has("taskno") ? data.get("taskno").getAsInt() + 1 : 1;
            data.addProperty("taskno", no);
            task = new JsonObject();
            task.addProperty("isodocno", "TP/" + no);
            // A follow-up (edit 2) is sent with the IsoDocNo of the task it follows
            task.addProperty("linked", r.get("isodocno"));
            Server.store.table("tasks").add(task);
        }
        task.addProperty("user", r.get("user"));
        task.addProperty("deviceid", r.get("deviceid"));
        task.addProperty("comm", r.get("comm"));
        for (String field : new String[]{"mdate", "new", "cha", "city", "cn", "mode", "pur"}) {
            task.addProperty(field, r.get(field));
        }
        for (String field : new String[]{"party", "cp", "agenda"}) {
            task.addProperty(field, r.text(field));
        }
        return Activities.answer("Task " + Store.str(task, "isodocno") + (r.get("edit").equals("1") ? " updated" : " planned"), "0");
    }

    /** This device's tasks for the commodity, by date. {"Msg":[{mdate, party, agenda, pur, mode, isodocno, edit}]} */
    static Object list(Server.Request r) {
        List<JsonObject> tasks = Server.store.ofDevice("tasks", r.get("deviceid"), r.get("comm"));
        tasks.sort(Comparator.comparing(Tasks::date));
        List<Object> rows = new ArrayList<>();
        for (JsonObject task : tasks) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (String field : new String[]{"mdate", "party", "agenda"}) {
                row.put(field, Store.str(task, field));
            }
            row.put("pur", Activities.name(Server.store.defaults(Store.str(task, "comm")), "tPurpose",
                    Store.str(task, "pur")));
            row.put("mode", Store.str(task, "mode"));
            row.put("isodocno", Store.str(task, "isodocno"));
            row.put("edit", "1");
            rows.add(row);
        }
        return Collections.singletonMap("Msg", rows);
    }

    /** {"MM":{"H":[{mdate, agenda, party, city, cp, cn, new, pur, mode, cha}]}}, H empty for an unknown task. */
    static Object load(Server.Request r) {
        List<Object> h = new ArrayList<>();
        JsonObject task = Server.store.find("tasks", "isodocno", r.get("isodocno"));
        if (task != null) {
            h.add(head(task, "tPurpose"));
        }
        return Collections.singletonMap("MM", Collections.singletonMap("H", h));
    }

    /**
     * The task in the keys of an activity's load (getActivityforIsoDocNo task=1, RecordActivity's edit 3):
     * its purpose by the activity purposes' name, what a task does not have blank, no product rows.
     */
    static Object asActivity(String isodocno) {
        List<Object> h = new ArrayList<>();
        JsonObject task = Server.store.find("tasks", "isodocno", isodocno);
        if (task != null) {
            Map<String, Object> row = head(task, "Purpose");
            for (String field : new String[]{"ftime", "duration", "da", "email", "en"}) {
                row.put(field, "");
            }
            row.put("tl", "0");
            row.put("nfd", "0");
            h.add(row);
        }
        Map<String, Object> mm = new LinkedHashMap<>();
        mm.put("H", h);
        mm.put("D", Collections.emptyList());
        mm.put("I", Collections.emptyList());
        return Collections.singletonMap("MM", mm);
    }

    /** {mdate, agenda, party, city, cp, cn, new, pur, mode, cha}, pur named from the purposes list given. */
    static Map<String, Object> head(JsonObject task, String purposes) {
        JsonObject master = Server.store.defaults(Store.str(task, "comm"));
        Map<String, Object> row = new LinkedHashMap<>();
        for (String field : new String[]{"mdate", "agenda", "party", "city", "cp", "cn"}) {
            row.put(field, Store.str(task, field));
        }
        row.put("new", Store.str(task, "new").equals("1"));
        row.put("pur", Activities.name(master, purposes, Store.str(task, "pur")));
        row.put("mode", Store.str(task, "mode"));
        String cha = Activities.name(master, "Channel", Store.str(task, "cha"));
        row.put("cha", cha == null ? "" : cha);
        return row;
    }

    /** Removes the device's own task. {"MM":[{err, msg}]} */
    static Object delete(Server.Request r) {
        JsonObject task = Server.store.find("tasks", "isodocno", r.get("isodocno"));
        if (task == null) {
            return Activities.answer("Task " + r.get("isodocno") + " not found.", "1");
        }
        if (!Store.str(task, "deviceid").equals(r.get("deviceid"))) {
            return Activities.answer("Task " + r.get("isodocno") + " was planned on another device.", "1");
        }
        Server.store.table("tasks").remove(task);
        return Activities.answer("Task " + r.get("isodocno") + " deleted", "0");
    }

    /** The task's date as yyyyMMdd, to sort by. */
    static String date(JsonObject task) {
        try {
            return new SimpleDateFormat("yyyyMMdd").format(new SimpleDateFormat("dd-MM-yyyy").parse(Store.str(task, "mdate")));
        } catch (ParseException e) {
            return Store.str(task, "mdate");
        }
    }
}
