/*
 * stubs/server: the company's reports of the DAR screen (CRtoPDF.php action=DAR, PlannedTask,
 * DailySalesClosure, OrangeSheet). Each renders, from the activities and tasks the app saved for the user
 * and commodity sent (user, Comm), a PDF into report/PDF/ and answers {"PDF": its name}:
 * DAR the activities from fdate to tdate (dd/MM/yyyy); PlannedTask the tasks of the week starting fdate;
 * DailySalesClosure the order bookings (01960) and stock sales (01963) of fdate, with quantities, rates and
 * totals; OrangeSheet the order bookings whose expected delivery (booking date + edd days) is not past.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Reports {

    static final DateTimeFormatter SENT = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    static final DateTimeFormatter KEPT = DateTimeFormatter.ofPattern("dd-MM-yyyy");

    static void register() {
        Server.pdfActions.put("DAR", Reports::activities);
        Server.pdfActions.put("PlannedTask", Reports::tasks);
        Server.pdfActions.put("DailySalesClosure", Reports::salesClosure);
        Server.pdfActions.put("OrangeSheet", Reports::orangeSheet);
    }

    /** The user's activities from fdate to tdate: date, party, purpose, agenda, then the products. */
    static Object activities(Server.Request r) throws Exception {
        LocalDate from = date(r.get("fdate"), SENT), to = date(r.get("tdate"), SENT);
        List<String> lines = heading(r, from == null || to == null ? null : r.get("fdate") + " to " + r.get("tdate"));
        if (from != null && to != null) {
            JsonObject master = Server.store.defaults(r.get("Comm"));
            for (JsonObject a : held("activities", r, from, to)) {
                String purpose = Activities.name(master, Activities.purposes(Store.str(a, "event")), Store.str(a, "pur"));
                lines.add(Store.str(a, "mdate") + "   " + Store.str(a, "party") + "   " + Activities.or(purpose, Store.str(a, "pur")));
                lines.add("      Agenda: " + Store.str(a, "agenda"));
                for (JsonElement row : a.getAsJsonArray("D")) {
                    String product = Activities.product(master, row.getAsJsonObject());
                    if (!product.isEmpty()) {
                        lines.add("      " + product + details(row.getAsJsonObject()));
                    }
                }
            }
            empty(lines, "No activities in this period.");
        }
        return pdf(r, "Daily Activity Report", lines);
    }

    /** The user's tasks planned for the week (Monday to Sunday) starting fdate. */
    static Object tasks(Server.Request r) throws Exception {
        LocalDate monday = date(r.get("fdate"), SENT);
        List<String> lines = heading(r, monday == null ? null : "week " + r.get("fdate") + " to " + monday.plusDays(6).format(SENT));
        if (monday != null) {
            for (JsonObject t : held("tasks", r, monday, monday.plusDays(6))) {
                lines.add(Store.str(t, "mdate") + "   " + Store.str(t, "party") + "   "
                        + Activities.or(Activities.name(Server.store.defaults(r.get("Comm")), "tPurpose", Store.str(t, "pur")), Store.str(t, "pur"))
                        + "   " + Store.str(t, "mode"));
                lines.add("      Agenda: " + Store.str(t, "agenda"));
            }
            empty(lines, "No tasks planned for this week.");
        }
        return pdf(r, "Planned Tasks", lines);
    }

    /** The day's order bookings and stock sales: each product with quantity x rate = amount, totals by purpose. */
    static Object salesClosure(Server.Request r) throws Exception {
        LocalDate day = date(r.get("fdate"), SENT);
        List<String> lines = heading(r, day == null ? null : r.get("fdate"));
        if (day != null) {
            JsonObject master = Server.store.defaults(r.get("Comm"));
            double total = 0;
            for (String pur : new String[]{"01960", "01963"}) {
                double qty = 0, amount = 0;
                List<String> section = new ArrayList<>();
                for (JsonObject a : held("activities", r, day, day)) {
                    if (!Store.str(a, "pur").equals(pur)) continue;
                    for (JsonElement e : a.getAsJsonArray("D")) {
                        JsonObject row = e.getAsJsonObject();
                        double q = number(Store.str(row, "mtrs")), rate = number(Store.str(row, "rate"));
                        section.add("      " + Store.str(a, "party") + "   " + Activities.product(master, row) + "   "
                                + Store.str(row, "mtrs") + " x " + money(rate) + " = " + money(q * rate));
                        qty += q;
                        amount += q * rate;
                    }
                }
                if (!section.isEmpty()) {
                    String name = Activities.or(Activities.name(master, "Purpose", pur), pur);
                    lines.add(name);
                    lines.addAll(section);
                    lines.add("      Total " + name + ": quantity " + money(qty) + ", amount " + money(amount));
                    total += amount;
                }
            }
            if (!empty(lines, "No order bookings or stock sales on this day.")) {
                lines.add("Day's total: " + money(total));
            }
        }
        return pdf(r, "Daily Sales Closure", lines);
    }

    /** The order bookings still expected: expected delivery (booking date + edd days) today or later. */
    static Object orangeSheet(Server.Request r) throws Exception {
        LocalDate today = LocalDate.now();
        List<String> lines = heading(r, "open on " + today.format(SENT));
        JsonObject master = Server.store.defaults(r.get("Comm"));
        for (JsonObject a : held("activities", r, LocalDate.MIN, LocalDate.MAX)) {
            if (!Store.str(a, "pur").equals("01960")) continue;
            for (JsonElement e : a.getAsJsonArray("D")) {
                JsonObject row = e.getAsJsonObject();
                LocalDate expected = date(Store.str(a, "mdate"), KEPT).plusDays((long) number(Store.str(row, "edd")));
                if (!expected.isBefore(today)) {
                    lines.add(Store.str(a, "party") + "   " + Activities.product(master, row) + "   " + Store.str(row, "mtrs")
                            + " @ " + Store.str(row, "rate") + "   booked " + Store.str(a, "mdate")
                            + "   expected " + expected.format(KEPT));
                }
            }
        }
        empty(lines, "No open expected orders.");
        return pdf(r, "Orange Sheet: Expected Orders", lines);
    }

    /** The report's first line: who, which commodity, which period (null: the dates sent are not dates). */
    static List<String> heading(Server.Request r, String period) {
        List<String> lines = new ArrayList<>();
        lines.add(r.get("user") + ", " + r.get("Comm") + ", " + (period == null
                ? "no valid date sent (" + r.get("fdate") + ", " + r.get("tdate") + ")" : period));
        lines.add("");
        return lines;
    }

    /** The user's rows of the table (activities, tasks) for the commodity dated from..to, by date. */
    static List<JsonObject> held(String table, Server.Request r, LocalDate from, LocalDate to) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : Server.store.table(table)) {
            JsonObject o = e.getAsJsonObject();
            LocalDate d = date(Store.str(o, "mdate"), KEPT);
            if (Store.str(o, "user").equals(r.get("user")) && Store.str(o, "comm").equals(r.get("Comm"))
                    && d != null && !d.isBefore(from) && !d.isAfter(to)) {
                rows.add(o);
            }
        }
        rows.sort(Comparator.comparing(o -> date(Store.str(o, "mdate"), KEPT)));
        return rows;
    }

    /** Adds the message when nothing but the heading was written; says whether it did. */
    static boolean empty(List<String> lines, String message) {
        if (lines.size() > 2) return false;
        lines.add(message);
        return true;
    }

    /** A product row's filled-in figures. */
    static String details(JsonObject row) {
        StringBuilder s = new StringBuilder();
        String[][] fields = {{"stype", "type"}, {"mtrs", "qty"}, {"rate", "rate"}, {"edd", "delivery days"}, {"rem", "remarks"}};
        for (String[] f : fields) {
            String value = Store.str(row, f[0]);
            if (!value.isEmpty() && !value.equals("0")) {
                s.append("   ").append(f[1]).append(" ").append(value);
            }
        }
        return s.toString();
    }

    static Object pdf(Server.Request r, String title, List<String> lines) throws Exception {
        JsonObject data = Server.store.data;
        int no = data.has("reportno") ? data.get("reportno").getAsInt() + 1 : 1;
        data.addProperty("reportno", no);
        String name = r.get("action") + "_" + no + ".pdf";
        Pdf.write(Server.www("report/PDF/" + name), title, lines);
        return Collections.singletonMap("PDF", name);
    }

    static LocalDate date(String s, DateTimeFormatter format) {
        try {
            return LocalDate.parse(s, format);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    static double number(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String money(double d) {
        return String.format("%.2f", d);
    }
}
