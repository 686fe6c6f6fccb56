/*
 * stubs/server: the devices the company knows, their users and rights (flag=checkuser, unauthenticate,
 * UpdateToken), and the master data each commodity's forms offer (flag=getDefaults).
 */
package stubserver;

import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Devices {

    static void register() {
        Server.flags.put("checkuser", Devices::checkUser);
        Server.flags.put("unauthenticate", Devices::signUp);
        Server.flags.put("UpdateToken", Devices::updateToken);
        Server.flags.put("getDefaults", Devices::defaults);
    }

    /** {"Array":{"Check":[{access, msg, user, uid, comm, rights, newprod}]}}: 1 registered, 2 pending or blocked, 0 unknown. */
    static Object checkUser(Server.Request r) {
        JsonObject device = Server.store.find("devices", "deviceid", r.get("deviceid"));
        Map<String, Object> check = new LinkedHashMap<>();
        String status = device == null ? "unknown" : Store.str(device, "status");
        String user = device == null ? "" : Store.str(device, "user");
        switch (status) {
            case "active":
                check.put("access", "1");
                check.put("msg", "Welcome " + user);
                break;
            case "pending":
                check.put("access", "2");
                check.put("msg", "Dear " + user + ", your request to use Activity Manager on this device is pending approval.");
                break;
            case "blocked":
                check.put("access", "2");
                check.put("msg", "Activity Manager is blocked on this device. Please contact the administrator.");
                break;
            default:
                check.put("access", "0");
                check.put("msg", "This device is not registered.");
        }
        boolean active = status.equals("active");
        check.put("user", user);
        check.put("uid", active ? Store.str(device, "uid") : "");
        check.put("comm", active ? Store.str(device, "comm") : "");
        check.put("rights", active ? Store.str(device, "rights") : ",");
        check.put("newprod", active ? Store.str(device, "newprod") : "0");
        return wrap("Check", check);
    }

    /** An unknown device asks for access: it is recorded as pending. {"Check":[{msg}]} */
    static Object signUp(Server.Request r) {
        String deviceid = r.get("deviceid");
        String name = r.get("name").trim();
        String msg;
        JsonObject device = Server.store.find("devices", "deviceid", deviceid);
        if (deviceid.isEmpty() || name.isEmpty()) {
            msg = "Name and device are required.";
        } else if (device != null) {
            msg = Store.str(device, "status").equals("pending")
                    ? "Your request is already pending approval."
                    : "This device is already registered.";
        } else {
            device = new JsonObject();
            device.addProperty("deviceid", deviceid);
            device.addProperty("user", name);
            device.addProperty("phone", r.get("phone"));
            device.addProperty("email", r.get("email"));
            device.addProperty("deviceType", r.get("deviceType"));
            device.addProperty("status", "pending");
            Server.store.table("devices").add(device);
            msg = "Thank you " + name + ". Your request has been sent for approval.";
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("Check", Collections.singletonList(Collections.singletonMap("msg", msg)));
        return answer;
    }

    /** The device's push token is kept against it. {"Array":{"Check":[{msg}]}} */
    static Object updateToken(Server.Request r) {
        JsonObject device = Server.store.find("devices", "deviceid", r.get("deviceid"));
        String msg;
        if (device == null || r.get("token").isEmpty()) {
            msg = "Token not updated: unknown device";
        } else {
            device.addProperty("token", r.get("token"));
            msg = "Token updated";
        }
        return wrap("Check", Collections.singletonMap("msg", msg));
    }

    /** {"Array":{Mode, Event, Channel, Status, Purpose, ePurpose, tPurpose, Sample, Style, Party, Block, D, OS, PO, MaxStyleEntry}} */
    static Object defaults(Server.Request r) {
        JsonObject defaults = Server.store.defaults(r.get("comm"));
        if (defaults == null) {
            // A commodity the company doesn't trade: the same lists, all empty
            defaults = Server.store.defaults("Fabric").deepCopy();
            for (String key : defaults.keySet()) {
                if (defaults.get(key).isJsonArray()) {
                    defaults.add(key, new com.google.gson.JsonArray());
                } else {
                    defaults.addProperty(key, key.equals("MaxStyleEntry") ? "0" : "");
                }
            }
        }
        return Collections.singletonMap("Array", defaults);
    }

    static Object wrap(String key, Object row) {
        List<Object> rows = Collections.singletonList(row);
        return Collections.singletonMap("Array", Collections.singletonMap(key, rows));
    }
}
