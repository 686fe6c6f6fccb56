/*
 * stubs/server: the company's certificates and presentations (AM6.2.php flag=getCertificates,
 * getPresentations), the documents the sales team shares from the Home page. Each is held in seed.json
 * ("certificates", "presentations") per commodity: its name, valid-upto text, PDF file name ("" while the
 * document is pending) and the PDF's text. The PDFs are rendered on first ask under
 * /ActivityManager/Certificates/ and /ActivityManager/Presentations/ of the host that was asked.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Certificates {

    static void register() {
        Server.flags.put("getCertificates", r -> list(r, "certificates", "Certificates/"));
        Server.flags.put("getPresentations", r -> list(r, "presentations", "Presentations/"));
    }

    /** The commodity's documents. {"Msg":[{cert, vupto, path, PDF}]}, path + PDF being the file's URL. */
    static Object list(Server.Request r, String table, String folder) throws IOException {
        String path = "https://" + r.host + "/ActivityManager/" + folder;
        List<Object> rows = new ArrayList<>();
        for (JsonElement e : Server.store.table(table)) {
            JsonObject doc = e.getAsJsonObject();
            if (!Store.str(doc, "comm").equals(r.get("comm"))) {
                continue;
            }
            String pdf = Store.str(doc, "pdf");
            File file = Server.www(folder + pdf);
            if (!pdf.isEmpty() && !file.isFile()) {
                List<String> lines = new ArrayList<>();
                lines.add("Valid upto: " + Store.str(doc, "vupto"));
                doc.getAsJsonArray("text").forEach(line -> lines.add(line.getAsString()));
                Pdf.write(file, Store.str(doc, "cert"), lines);
            }
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("cert", Store.str(doc, "cert"));
            row.put("vupto", Store.str(doc, "vupto"));
            row.put("path", path);
            row.put("PDF", pdf);
            rows.add(row);
        }
        return Collections.singletonMap("Msg", rows);
    }
}
