/*
 * stubs/server: the activity list and what each of its rows offers (ViewActivity, ViewAdapter): the device's
 * recorded activities for a commodity (AM6.2.php flag=getActivities) with the buttons each allows, their
 * deletion (flag=deleteActivity) and mail (flag=ConsMail), their documents (CRtoPDF.php action=Proforma,
 * Construction, Stock) and their digital-sample sheet (GenerateDigitalSamples5.3.php). It reads the
 * activities Activities.java keeps.
 * A row's flags: edit "1" (only the device's own are listed); evt "1" for an exhibition entry (it names an
 * event); viewdoc "1" (Proforma) for an order booking or stock sale with a priced product, "2" (Construction
 * and Stock sheets) for any other activity with products, "0" without products; dsamp "1" with products;
 * sendmail "1" with products and an e-mail address to mail them to.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ActivityList {

    static void register() {
        Server.flags.put("getActivities", ActivityList::list);
        Server.flags.put("deleteActivity", ActivityList::delete);
        Server.flags.put("ConsMail", ActivityList::mail);
        Server.pdfActions.put("Proforma", r -> pdf(r, "Proforma"));
        Server.pdfActions.put("Construction", r -> pdf(r, "Construction"));
        Server.pdfActions.put("Stock", r -> pdf(r, "Stock"));
        Server.scripts.put("GenerateDigitalSamples5.3.php", ActivityList::digital);
    }

    /** This device's activities for the commodity, newest first. {"Msg":[{mdate, party, ..., email}]} */
    static Object list(Server.Request r) {
        List<JsonObject> activities = Server.store.ofDevice("activities", r.get("deviceid"), r.get("comm"));
        activities.sort(Comparator.comparing(Tasks::date).reversed());
        List<Object> rows = new ArrayList<>();
        for (JsonObject a : activities) {
            boolean products = !products(a).isEmpty();
            String pur = Store.str(a, "pur");
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("mdate", Store.str(a, "mdate"));
            row.put("party", Store.str(a, "party"));
            row.put("agenda", Store.str(a, "agenda"));
            row.put("pur", purpose(a));
            row.put("mode", Store.str(a, "mode"));
            row.put("mtime", Store.str(a, "ftime"));
            row.put("isodocno", Store.str(a, "isodocno"));
            row.put("edit", "1");
            row.put("viewdoc", !products ? "0" : (pur.equals("01960") || pur.equals("01963")) && priced(a) ? "1" : "2");
            row.put("evt", Store.str(a, "event").isEmpty() ? "0" : "1");
            row.put("sendmail", products && !Store.str(a, "email").isEmpty() ? "1" : "0");
            row.put("dsamp", products ? "1" : "0");
            row.put("email", Store.str(a, "email"));
            rows.add(row);
        }
        return Collections.singletonMap("Msg", rows);
    }

    /** Removes the device's own activity. {"MM":[{msg, err}]} */
    static Object delete(Server.Request r) {
        JsonObject a = own(r);
        if (a == null) {
            return Activities.answer(refusal(r), "1");
        }
        Server.store.table("activities").remove(a);
        return Activities.answer("Activity " + r.get("isodocno") + " deleted", "0");
    }

    /** Mails the device's own activity, its products, to the activity's e-mail address. {"MM":[{msg, err}]} */
    static Object mail(Server.Request r) throws IOException {
        JsonObject a = own(r);
        if (a == null) {
            return Activities.answer(refusal(r), "1");
        }
        String to = Store.str(a, "email");
        if (products(a).isEmpty() || to.isEmpty()) {
            return Activities.answer("Activity " + r.get("isodocno") + " has no products or no e-mail address to mail", "1");
        }
        List<String> body = lines(a);
        body.add("Recorded by " + Store.str(a, "user") + " on device " + Store.str(a, "deviceid"));
        Mail.send(to, "Activity " + Store.str(a, "isodocno") + ": " + Store.str(a, "party"), String.join("\n", body));
        return Activities.answer("Mail sent to " + to, "0");
    }

    /** The activity's document (Proforma, Construction or Stock) in report/. {"PDF": name}, "" for an unknown one */
    static Object pdf(Server.Request r, String title) throws IOException {
        JsonObject a = Server.store.find("activities", "isodocno", r.get("isodocno"));
        if (a == null) {
            return Collections.singletonMap("PDF", "");
        }
        String name = title + "-" + Store.str(a, "isodocno").replace('/', '-') + ".pdf";
        Pdf.write(Server.www("report/" + name), title, lines(a));
        return Collections.singletonMap("PDF", name);
    }

    /** A sheet of the activity's styles: Action=PDF answers its link, Action=Mail mails it. {"Msg":[{err, msg}]} */
    static Object digital(Server.Request r) throws IOException {
        JsonObject a = Server.store.find("activities", "isodocno", r.get("ActivityNo"));
        if (a == null || products(a).isEmpty()) {
            return Documents.digitalAnswer("Activity " + r.get("ActivityNo") + " has no styles.", "1");
        }
        List<String> styles = new ArrayList<>();
        for (JsonObject row : products(a)) {
            styles.add(Activities.product(Server.store.defaults(Store.str(a, "comm")), row));
        }
        String path = "report/DigitalSamples/Activity-" + Store.str(a, "isodocno").replace('/', '-') + ".pdf";
        String title = "Digital samples for " + Store.str(a, "party");
        return Documents.sheet(r, path, title, title, Store.str(a, "isodocno"), styles);
    }

    /** The activity isodocno if it was recorded on the device sent, else null. */
    static JsonObject own(Server.Request r) {
        JsonObject a = Server.store.find("activities", "isodocno", r.get("isodocno"));
        return a != null && Store.str(a, "deviceid").equals(r.get("deviceid")) ? a : null;
    }

    static String refusal(Server.Request r) {
        return Server.store.find("activities", "isodocno", r.get("isodocno")) == null
                ? "Activity " + r.get("isodocno") + " not found"
                : "Activity " + r.get("isodocno") + " was recorded on another device";
    }

    /** The activity's header, then a line per product: style, meters or quantity, rate, delivery days, remarks. */
    static List<String> lines(JsonObject a) {
        List<String> lines = new ArrayList<>();
        lines.add("IsoDocNo: " + Store.str(a, "isodocno") + "    Date: " + Store.str(a, "mdate"));
        lines.add("Party: " + Store.str(a, "party") + ", " + Store.str(a, "city"));
        lines.add("Contact: " + Store.str(a, "cp") + " " + Store.str(a, "cn"));
        lines.add("Purpose: " + purpose(a) + "    Agenda: " + Store.str(a, "agenda"));
        for (JsonObject row : products(a)) {
            String line = Activities.product(Server.store.defaults(Store.str(a, "comm")), row);
            String[][] cells = {{"stype", "type "}, {"mtrs", "qty "}, {"rate", "rate "}, {"edd", "delivery days "}, {"rem", ""}};
            for (String[] cell : cells) {
                if (!Store.str(row, cell[0]).isEmpty()) {
                    line += ", " + cell[1] + Store.str(row, cell[0]);
                }
            }
            lines.add(line);
        }
        return lines;
    }

    /** The rows that name a product (purposes without products send one blank row). */
    static List<JsonObject> products(JsonObject a) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : a.getAsJsonArray("D")) {
            JsonObject row = e.getAsJsonObject();
            if (!Store.str(row, "style").isEmpty() || !Store.str(row, "pid").isEmpty()) {
                rows.add(row);
            }
        }
        return rows;
    }

    static boolean priced(JsonObject a) {
        return products(a).stream().anyMatch(row -> !Store.str(row, "rate").isEmpty());
    }

    static String purpose(JsonObject a) {
        return Activities.or(Activities.name(Server.store.defaults(Store.str(a, "comm")),
                Activities.purposes(Store.str(a, "event")), Store.str(a, "pur")), Store.str(a, "pur"));
    }
}
