/*
 * stubs/server: the company's documents behind the web pages' bridge (ActivityHandler): approvals of
 * despatches, production orders, packing lists, proformas and order amendments (flag=ApproveDI,
 * ApprovePO, ApprovePL, ApprovePro, ApproveOrder), the documents' PDFs (CRtoPDF.php action=DI, Invoice,
 * StockSales, OrderBooking) and the digital-sample sheets of trunks and collections
 * (GenerateDigitalSamplesForTrunk.php, GenerateDigitalSamplesForCollection.php).
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;


import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Documents {

    static void register() {
        Server.flags.put("ApproveDI", r -> approve(r, "despatches", "Despatch"));
        Server.flags.put("ApprovePO", r -> approve(r, "productionorders", "Production order", "style", "style"));
        Server.flags.put("ApprovePL", r -> approve(r, "packinglists", "Packing list", "prod", "prod"));
        Server.flags.put("ApprovePro", r -> approve(r, "proformas", "Proforma", "prod", "prod", "sno", "grade"));
        Server.flags.put("ApproveOrder", r -> approve(r, "orderamendments", "Order amendment"));
        Server.pdfActions.put("DI", r -> pdf(Server.store.find("despatches",
                r.get("salestype").equals("RSO") ? "soisodocno" : "isodocno", r.get("isodocno")),
                "Despatch Instruction", "report/DIForApproval/", "isodocno"));
        Server.pdfActions.put("Invoice", Documents::invoice);
        Server.pdfActions.put("StockSales", r -> pdf(Server.store.find("stocksales", "isodocno", r.get("isodocno")),
                "Stock Sales", "report/", "isodocno"));
        Server.pdfActions.put("OrderBooking", r -> pdf(Server.store.find("orderbookings", "isodocno", r.get("isodocno")),
                "Order Booking", "report/", "isodocno"));
        Server.scripts.put("GenerateDigitalSamplesForTrunk.php", r -> digital(r, "trunks", "Trunk"));
        Server.scripts.put("GenerateDigitalSamplesForCollection.php", r -> digital(r, "collections", "Collection"));
    }

    /**
     * Marks the pending document isodocno (or its lines whose fields have the values sent under the
     * given parameters: param, field, ...) approved by the user. {"AMsg":[{msg, err}]}
     */
    static Object approve(Server.Request r, String table, String label, String... lineKeys) {
        String what = label + " " + r.get("isodocno");
        for (int i = 0; i < lineKeys.length; i += 2) {
            what += " " + r.get(lineKeys[i]);
        }
        JsonObject doc = Server.store.find(table, "isodocno", r.get("isodocno"));
        List<JsonObject> targets = new ArrayList<>();
        if (doc != null && lineKeys.length == 0) {
            targets.add(doc);
        } else if (doc != null) {
            for (JsonElement line : doc.getAsJsonArray("items")) {
                boolean match = true;
                for (int i = 0; i < lineKeys.length; i += 2) {
                    match &= Store.str(line.getAsJsonObject(), lineKeys[i + 1]).equals(r.get(lineKeys[i]));
                }
                if (match) targets.add(line.getAsJsonObject());
            }
        }
        Map<String, Object> answer;
        if (targets.isEmpty()) {
            answer = Server.message(what + " is not pending approval.", "1");
        } else if (targets.stream().allMatch(t -> !Store.str(t, "approvedby").isEmpty())) {
            answer = Server.message(what + " is already approved by " + Store.str(targets.get(0), "approvedby") + ".", "2");
        } else {
            for (JsonObject t : targets) {
                if (Store.str(t, "approvedby").isEmpty()) t.addProperty("approvedby", r.get("user"));
            }
            answer = Server.message(what + " approved.", "0");
        }
        return Collections.singletonMap("AMsg", Collections.singletonList(answer));
    }

    /** The invoice with that company, year, type, date and number. */
    static Object invoice(Server.Request r) throws IOException {
        String[] keys = {"CID", "FYR", "TID", "DT", "NO"};
        for (JsonElement row : Server.store.table("invoices")) {
            JsonObject o = row.getAsJsonObject();
            boolean match = true;
            for (String key : keys) {
                match &= Store.str(o, key).equals(r.get(key));
            }
            if (match) return pdf(o, "Invoice", "report/", keys);
        }
        return pdf(null, "Invoice", "report/");
    }

    /**
     * Renders the document (its fields, then a line per item) into folder, named by its fields idKeys,
     * and answers {"PDF": the file's name}; "" for a document it doesn't hold.
     */
    static Object pdf(JsonObject doc, String title, String folder, String... idKeys) throws IOException {
        if (doc == null) return Collections.singletonMap("PDF", "");
        List<String> lines = new ArrayList<>();
        List<String> items = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : doc.entrySet()) {
            if (e.getValue().isJsonArray()) {
                e.getValue().getAsJsonArray().forEach(item -> items.add(row(item.getAsJsonObject())));
            } else {
                lines.add(e.getKey() + ": " + e.getValue().getAsString());
            }
        }
        lines.addAll(items);
        String id = "";
        for (String key : idKeys) {
            id += "-" + Store.str(doc, key);
        }
        String name = title.replace(" ", "") + id.replaceAll("[^A-Za-z0-9]+", "-") + ".pdf";
        Pdf.write(Server.www(folder + name), title, lines);
        return Collections.singletonMap("PDF", name);
    }

    /** A sheet of the trunk's or collection's styles: Action=PDF answers its link, Action=Mail mails it. */
    static Object digital(Server.Request r, String table, String kind) throws IOException {
        JsonObject set = Server.store.find(table, "id", r.get("TrunkID"));
        if (set == null) {
            return digitalAnswer(kind + " " + r.get("TrunkID") + " not found.", "1");
        }
        List<String> lines = new ArrayList<>();
        for (JsonElement style : set.getAsJsonArray("styles")) {
            lines.add(row(style.getAsJsonObject()));
        }
        String path = "report/DigitalSamples/" + kind + "-" + Store.str(set, "id") + ".pdf";
        return sheet(r, path, Store.str(set, "name"), "Digital samples: " + Store.str(set, "name"),
                Store.str(set, "name"), lines);
    }

    /**
     * Writes a digital-sample sheet of styles to path (titled title): Action=PDF answers its link on the host
     * asked, Action=Mail mails it (subject, the styles and the link) to the e-mail sent. {"Msg":[{msg, err}]}
     */
    static Object sheet(Server.Request r, String path, String title, String subject, String what, List<String> styles)
            throws IOException {
        Pdf.write(Server.www(path), title, styles);
        String link = "https://" + r.host + "/ActivityManager/" + path;
        if (r.get("Action").equals("PDF")) {
            return digitalAnswer(link, "0");
        } else if (!r.get("Action").equals("Mail")) {
            return digitalAnswer("Unknown action " + r.get("Action") + ".", "1");
        } else if (!r.get("email").contains("@")) {
            return digitalAnswer("Please enter a valid e-mail address.", "1");
        }
        Mail.send(r.get("email"), subject, String.join("\n", styles) + "\n\nThe sheet: " + link);
        return digitalAnswer("Digital samples of " + what + " sent to " + r.get("email") + ".", "0");
    }

    static Object digitalAnswer(String msg, String err) {
        return Collections.singletonMap("Msg", Collections.singletonList(Server.message(msg, err)));
    }

    static String row(JsonObject item) {
        List<String> cells = new ArrayList<>();
        item.entrySet().forEach(e -> cells.add(e.getKey() + " " + e.getValue().getAsString()));
        return String.join(", ", cells);
    }
}
