/*
 * Builds up saved activities and planned tasks through the app's own forms, then opens each of the
 * four reports and checks the PDF text the server produced. The helpers at the bottom replay the
 * user's steps: saving an activity, planning a task, and driving the date picker by month arrows
 * and cell taps. They also press View and fetch the opened PDF. Records are placed just inside and
 * just outside each report's range, and the tests assert which ones appear, their order, and
 * totals where the report computes them.
 */
package com.obrora.sudarshana.activitymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.date.DayPickerView;
import com.wdullaer.materialdatetimepicker.date.MonthView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;

/** Issue 8: DAR's four reports (nav_report, nav_taskreport, nav_dailysalesclosurereport, nav_orangereport) against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest extends AppHarness {

    /**
     * Activities sit at -4, -3, -1 and 0 days; a range from -3 to -1 must include both ends and
     * exclude the other two.
     */
    @Test
    public void activityReportListsTheActivitiesFromToDate() throws Exception {
        MainActivity main = launch(DEVICE);
        activity(main, -4, "Arvind Stores", "Order Booking", "Too early", new String[]{"SH-1001 Oxford Blue", "10", "50", "5"});
        activity(main, -3, "Kapoor Textiles", "Order Booking", "Winter order & swatches",
                new String[]{"SH-1001 Oxford Blue", "120", "55", "7"}, new String[]{"DN-3001 Indigo Denim", "80", "60", "10"});
        activity(main, -1, "Lakshmi Garments", "Stock Sales", "Stock lot", new String[]{"SU-2001 Worsted Grey", "300", "90"});
        activity(main, 0, "Raymond & Sons", "Order Booking", "Too late", new String[]{"SH-1002 Chambray White", "20", "40", "3"});

        open(main, R.id.nav_report);
        // Unlike the task report, the activity report opens with today already in the from-date.
        assertEquals(date(0, "dd/MM/yyyy"), textOf(main, R.id.dtpFromDate));
        pick(main, R.id.dtpFromDate, dayFromToday(-3));
        pick(main, R.id.dtpToDate, dayFromToday(-1));
        assertEquals(date(-3, "dd/MM/yyyy"), textOf(main, R.id.dtpFromDate));
        String pdf = view(main);
        assertTrue(pdf, pdf.contains("Daily Activity Report"));
        assertTrue(pdf, pdf.contains("Ravi Kumar, Fabric, " + date(-3, "dd/MM/yyyy") + " to " + date(-1, "dd/MM/yyyy")));
        assertTrue(pdf, pdf.contains(date(-3, "dd-MM-yyyy") + " Kapoor Textiles Order Booking"));
        assertTrue(pdf, pdf.contains("Agenda: Winter order & swatches"));
        assertTrue(pdf, pdf.contains("SH-1001 Oxford Blue qty 120 rate 55 delivery days 7"));
        assertTrue(pdf, pdf.contains("DN-3001 Indigo Denim qty 80 rate 60 delivery days 10"));
        assertTrue(pdf, pdf.contains(date(-1, "dd-MM-yyyy") + " Lakshmi Garments Stock Sales"));
        assertTrue(pdf, pdf.contains("SU-2001 Worsted Grey qty 300 rate 90"));
        // Activities are listed in date order, so the -3 day's party precedes the -1 day's.
        assertTrue(pdf, pdf.indexOf("Kapoor Textiles") < pdf.indexOf("Lakshmi Garments"));
        // "No activities" must be absent, because the period has entries.
        for (String outside : new String[]{"Arvind Stores", "Too early", "Raymond", "Too late", "Chambray", "No activities"}) {
            assertFalse(outside, pdf.contains(outside));
        }
    }

    @Test
    public void plannedTaskReportListsTheWeekOfTheMondayPicked() throws Exception {
        // The first Monday two or more days ahead: tasks can be planned from tomorrow, so the day before it too
        int monday = 2;
        while (dayFromToday(monday).get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) monday++;
        MainActivity main = launch(DEVICE);
        task(main, monday - 1, "Arvind Stores", "Follow Up", "Sunday before");
        task(main, monday, "Kapoor Textiles", "Order Booking", "Monday booking & samples");
        task(main, monday + 6, "Lakshmi Garments", "Stock Sales", "Sunday stock");
        task(main, monday + 7, "Raymond & Sons", "Order Booking", "Next week");

        open(main, R.id.nav_taskreport);
        // The task report takes one date, so the to-date field is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.dtpToDate).getVisibility());
        touch(main.findViewById(R.id.dtpFromDate));
        // Only Mondays can be picked: a tap on the Tuesday leaves the day picked as it was
        tap(main, dayFromToday(monday + 1));
        // The picked day's day-of-month must differ from the Tuesday's, which shows the tap was
        // refused.
        assertTrue(picker(main).getSelectedDay().getDay() != dayFromToday(monday + 1).get(Calendar.DAY_OF_MONTH));
        tap(main, dayFromToday(monday));
        ok(main);
        assertEquals(date(monday, "dd/MM/yyyy"), textOf(main, R.id.dtpFromDate));

        String pdf = view(main);
        assertTrue(pdf, pdf.contains("Planned Tasks"));
        // The week runs from the Monday through monday+6, so tasks on the day before and on
        // monday+7 are excluded.
        assertTrue(pdf, pdf.contains("week " + date(monday, "dd/MM/yyyy") + " to " + date(monday + 6, "dd/MM/yyyy")));
        assertTrue(pdf, pdf.contains(date(monday, "dd-MM-yyyy") + " Kapoor Textiles Order Booking DIRECT"));
        assertTrue(pdf, pdf.contains("Agenda: Monday booking & samples"));
        assertTrue(pdf, pdf.contains(date(monday + 6, "dd-MM-yyyy") + " Lakshmi Garments Stock Sales DIRECT"));
        for (String outside : new String[]{"Arvind Stores", "Sunday before", "Raymond", "Next week"}) {
            assertFalse(outside, pdf.contains(outside));
        }
    }

    /**
     * Worked totals: 120 x 55 = 6600 and 80 x 60 = 4800 give bookings of quantity 200 and amount
     * 11400. The stock sale is 300 x 90 = 27000, and 11400 + 27000 = 38400.
     */
    @Test
    public void dailySalesClosureTotalsTheDaysOrderBookingsAndStockSales() throws Exception {
        MainActivity main = launch(DEVICE);
        activity(main, -1, "Kapoor Textiles", "Order Booking", "Booking",
                new String[]{"SH-1001 Oxford Blue", "120", "55", "7"}, new String[]{"DN-3001 Indigo Denim", "80", "60", "10"});
        activity(main, -1, "Lakshmi Garments", "Stock Sales", "Stock lot", new String[]{"SU-2001 Worsted Grey", "300", "90"});
        // A Sample Request on the same day must not count toward any total.
        activity(main, -1, "Arvind Stores", "Sample Request", "Samples only", new String[]{"SH-1002 Chambray White", "5", "45", "4"});
        // A booking made today falls outside the report for yesterday.
        activity(main, 0, "Raymond & Sons", "Order Booking", "Today's booking", new String[]{"SH-1002 Chambray White", "20", "40", "3"});

        open(main, R.id.nav_dailysalesclosurereport);
        assertEquals(View.GONE, main.findViewById(R.id.dtpToDate).getVisibility());
        pick(main, R.id.dtpFromDate, dayFromToday(-1));
        String pdf = view(main);
        assertTrue(pdf, pdf.contains("Daily Sales Closure"));
        assertTrue(pdf, pdf.contains("Ravi Kumar, Fabric, " + date(-1, "dd/MM/yyyy")));
        // Quantities print as entered, while rates and amounts print with two decimals.
        assertTrue(pdf, pdf.contains("Kapoor Textiles SH-1001 Oxford Blue 120 x 55.00 = 6600.00"));
        assertTrue(pdf, pdf.contains("Kapoor Textiles DN-3001 Indigo Denim 80 x 60.00 = 4800.00"));
        assertTrue(pdf, pdf.contains("Total Order Booking: quantity 200.00, amount 11400.00"));
        assertTrue(pdf, pdf.contains("Lakshmi Garments SU-2001 Worsted Grey 300 x 90.00 = 27000.00"));
        assertTrue(pdf, pdf.contains("Total Stock Sales: quantity 300.00, amount 27000.00"));
        assertTrue(pdf, pdf.contains("Day's total: 38400.00"));
        for (String outside : new String[]{"Arvind Stores", "Raymond", "Chambray"}) {
            assertFalse(outside, pdf.contains(outside));
        }
    }

    /**
     * The sheet lists booking rows whose expected date, the booking date plus delivery days, is
     * today or later. Today + 7 and -6 + 6 = 0 stay; -6 + 2 and -6 + 3 drop, and stock sales never
     * appear.
     */
    @Test
    public void orangeSheetListsTheOrderBookingsStillExpected() throws Exception {
        MainActivity main = launch(DEVICE);
        activity(main, 0, "Kapoor Textiles", "Order Booking", "Booking", new String[]{"SH-1001 Oxford Blue", "120", "55", "7"});
        activity(main, -6, "Lakshmi Garments", "Order Booking", "Due today", new String[]{"DN-3001 Indigo Denim", "80", "60", "6"},
                new String[]{"SU-2001 Worsted Grey", "40", "95", "2"});
        activity(main, -6, "Arvind Stores", "Order Booking", "Delivered", new String[]{"SH-1002 Chambray White", "10", "50", "3"});
        activity(main, 0, "Raymond & Sons", "Stock Sales", "Stock lot", new String[]{"SH-1002 Chambray White", "300", "90"});

        open(main, R.id.nav_orangereport);
        // This report takes no date; only an explanatory comment is shown.
        assertFalse(main.findViewById(R.id.dtpFromDate).isShown());
        assertEquals("PDF will be generated for Expected Order Details", textOf(main, R.id.txtComment));
        String pdf = view(main);
        assertTrue(pdf, pdf.contains("Orange Sheet: Expected Orders"));
        assertTrue(pdf, pdf.contains("Kapoor Textiles SH-1001 Oxford Blue 120 @ 55 booked " + date(0, "dd-MM-yyyy")
                + " expected " + date(7, "dd-MM-yyyy")));
        assertTrue(pdf, pdf.contains("Lakshmi Garments DN-3001 Indigo Denim 80 @ 60 booked " + date(-6, "dd-MM-yyyy")
                + " expected " + date(0, "dd-MM-yyyy")));
        for (String outside : new String[]{"Worsted", "Arvind Stores", "Raymond", "Chambray"}) {
            assertFalse(outside, pdf.contains(outside));
        }
    }

    @Test
    public void reportWithoutItsDateIsRefusedEmptyPeriodsSaySoAndNoServerOpensNothing() throws Exception {
        MainActivity main = launch(DEVICE);
        open(main, R.id.nav_taskreport);
        // The task report starts with an empty date, so View must refuse it.
        assertEquals("", textOf(main, R.id.dtpFromDate));
        click(main.findViewById(R.id.btnView));
        assertEquals("Select Date", errorOf(main, R.id.input_layout_Date));
        assertNull(shadowOf(main).getNextStartedActivity());
        // The refused View neither starts an activity nor makes the server write a PDF folder.
        assertFalse(serverFile("www/ActivityManager/report/PDF").exists());

        // Here the Monday may be tomorrow, since no task is planned before it.
        int monday = 1;
        while (dayFromToday(monday).get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) monday++;
        pick(main, R.id.dtpFromDate, dayFromToday(monday));
        assertTrue(view(main).contains("No tasks planned for this week."));

        open(main, R.id.nav_report);
        String pdf = view(main);
        // With dates left at their defaults, the activity report covers today to today.
        assertTrue(pdf, pdf.contains("Ravi Kumar, Fabric, " + date(0, "dd/MM/yyyy") + " to " + date(0, "dd/MM/yyyy")));
        assertTrue(pdf, pdf.contains("No activities in this period."));
        open(main, R.id.nav_dailysalesclosurereport);
        assertTrue(view(main).contains("No order bookings or stock sales on this day."));
        open(main, R.id.nav_orangereport);
        assertTrue(view(main).contains("No open expected orders."));

        // The server can't be reached: the user is told, and the last report is not opened again
        stopServer();
        click(main.findViewById(R.id.btnView));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("Check Internet Connection", ShadowToast.getTextOfLatestToast());
    }

    // ---- the user's steps ----

    /** Saves a Fabric activity through Record Activity, dated days from today, one product row per {style, qty, rate[, edd]}. */
    static void activity(MainActivity main, int days, String party, String purpose, String agenda, String[]... rows) {
        // The first three letters of the party are passed as the search prefix, so party must have
        // at least three characters.
        RecordActivity form = (RecordActivity) open(main, R.id.nav_minutes);
        fillActivityHeader(form, party.substring(0, 3), party, "DIRECT", purpose, agenda);
        pickDate(find(form, R.id.dtpDate), dayFromToday(days));
        // Stock Sales needs a grade, which the other purposes in these tests do not set.
        if (purpose.equals("Stock Sales")) {
            typeText(form, R.id.sprGrade, "FIRST");
        }
        for (int i = 0; i < rows.length; i++) {
            // Rows after the first exist only once the add button is pressed.
            if (i > 0) {
                click(find(form, R.id.imgAddStyle));
            }
            // A three-element row has no delivery days, and null is passed for it.
            fillFabricRow(form, i, rows[i][0], rows[i][1], rows[i][2], rows[i].length > 3 ? rows[i][3] : null);
        }
        create(form, R.id.btnCreate);
        // A cleared party shows the save went through before the next record is made.
        assertEquals("", textOf(form, R.id.txtParty));
    }

    /** Plans a task through Task Planning for the day that many days ahead. */
    static void task(MainActivity main, int days, String party, String purpose, String agenda) {
        // The party is chosen by a three-letter prefix; fillTask then gets empty first two
        // arguments, with the party already set.
        open(main, R.id.nav_task);
        pick(main.findViewById(R.id.txttParty), party.substring(0, 3), party);
        fillTask(main, "", "", "DIRECT", purpose, agenda);
        pickDate(main.findViewById(R.id.dtptDate), dayFromToday(days));
        create(main, R.id.btntCreate);
        assertEquals("", textOf(main, R.id.txttParty));
    }

    /** Taps the date field, the day in the app's (wdullaer) date picker, then OK. */
    static void pick(MainActivity main, int field, Calendar day) {
        touch(main.findViewById(field));
        tap(main, day);
        ok(main);
    }

    static void ok(MainActivity main) {
        // Confirms the open picker with its OK button, so the picked day is written to the field.
        click(picker(main).getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok));
    }

    /** Turns the open picker to the day's month with its arrows and taps the day's cell. */
    static void tap(MainActivity main, Calendar day) {
        // Months are compared as year*12 + month, for example March 2026 (month 2) becomes 24314.
        // Up to three arrow clicks move toward the wanted month, so a day further than three
        // months off ends in the AssertionError.
        View root = picker(main).getDialog().getWindow().getDecorView();
        DayPickerView months = find(root, DayPickerView.class);
        int wanted = day.get(Calendar.YEAR) * 12 + day.get(Calendar.MONTH);
        for (int i = 0; i < 3; i++) {
            MonthView shown = months.getMostVisibleMonth();
            int at = shown.getYear() * 12 + shown.getMonth();
            if (at == wanted) break;
            root.findViewById(at < wanted ? com.wdullaer.materialdatetimepicker.R.id.mdtp_next_month_arrow
                    : com.wdullaer.materialdatetimepicker.R.id.mdtp_previous_month_arrow).performClick();
            // Time is advanced so the page scroll finishes before the most visible month is read
            // again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            settle();
        }
        MonthView month = months.getMostVisibleMonth();
        // Scans the month view every 5 pixels for the first point that maps to the wanted day,
        // then sends a down and an up there as a tap.
        for (int y = 0; y < month.getHeight(); y += 5) {
            for (int x = 0; x < month.getWidth(); x += 5) {
                if (month.getDayFromLocation(x, y) == day.get(Calendar.DAY_OF_MONTH)) {
                    month.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
                    month.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
                    settle();
                    return;
                }
            }
        }
        throw new AssertionError("no cell for " + day.getTime());
    }

    /**
     * The picker is the fragment tagged "Date"; the cast yields null when none is showing.
     */
    static DatePickerDialog picker(MainActivity main) {
        return (DatePickerDialog) main.getSupportFragmentManager().findFragmentByTag("Date");
    }

    /**
     * Depth-first search that returns view itself when it matches, otherwise the first match among
     * its descendants, or null.
     */
    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps View; the app opens the PDF's URL, which is fetched from the server: its text. */
    static String view(MainActivity main) throws Exception {
        click(main.findViewById(R.id.btnView));
        String url = openedPdf(main);
        assertTrue(url, url.startsWith("https://reports.example/ActivityManager/report/PDF/"));
        return pdfText(url).replaceAll("[ \\t]+", " ");
    }
}
