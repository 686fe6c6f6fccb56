/*
 * stubs/server: what the company's database would hold. It starts from the seed data file and keeps,
 * for the run, everything the app saves.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class Store {
    final JsonObject data;

    Store(File seed) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    /** The table of that name; an empty one is made the first time it is asked for. */
    JsonArray table(String name) {
        if (!data.has(name)) {
            data.add(name, new JsonArray());
        }
        return data.getAsJsonArray(name);
    }

    /** The row of the table whose field has that value, or null. */
    JsonObject find(String table, String field, String value) {
        for (JsonElement row : table(table)) {
            JsonObject o = row.getAsJsonObject();
            if (o.has(field) && o.get(field).getAsString().equals(value)) {
                return o;
            }
        }
        return null;
    }

    /** The master data of a commodity (getDefaults), or null for one the company doesn't trade. */
    JsonObject defaults(String commodity) {
        JsonObject all = data.getAsJsonObject("defaults");
        return all.has(commodity) ? all.getAsJsonObject(commodity) : null;
    }

    /** Writes what it holds to the data dir's store.json, where one can look at it. */
    void save() throws IOException {
        Files.write(new File(Server.dataDir, "store.json").toPath(),
                Server.gson.toJson(data).getBytes(StandardCharsets.UTF_8));
    }

    /** The rows of the table saved from that device for that commodity. */
    List<JsonObject> ofDevice(String table, String deviceid, String comm) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement row : table(table)) {
            JsonObject o = row.getAsJsonObject();
            if (str(o, "deviceid").equals(deviceid) && str(o, "comm").equals(comm)) {
                rows.add(o);
            }
        }
        return rows;
    }

    static String str(JsonObject o, String field) {
        return o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : "";
    }
}
