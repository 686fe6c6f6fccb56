/*
 * Calls the Home page's JavaScript bridge straight from Java, the way the page's script would, and
 * follows each call to the screen or service it opens. The bridge is taken from the WebView on the
 * shown Home fragment, and after each call settle runs the queued work before the screen is
 * checked. Shares go through FileProvider, so freshStorageRoots clears its cached roots before
 * every test. Printing is caught by PrintFramework, a shadow of PrintManager that only records
 * jobs. Activities and tasks are first created through their own forms, so the follow-up calls
 * have a saved record to load.
 */
package com.obrora.sudarshana.activitymanager;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Issue 10: the Home page's bridge (HomeInterface, "HomeHandler") and the parts only it opens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHarness.DeviceEnvironment.class, HomeTest.PrintFramework.class})
public class HomeTest extends AppHarness {

    @Before
    public void freshStorageRoots() throws Exception {
        // Each test has its own storage root, as a fresh start of the app would: FileProvider's roots, cached
        // for the process, are read again
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The cache is a private static field, hence setAccessible and get(null).
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @Test
    public void certificatesAreSelectedByTapAndTwoAreSharedThroughTheProvider() throws Exception {
        // Both storage permissions are granted before launch; the presentations test grants only
        // one, to see what is then asked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        MainActivity main = launch(DEVICE);
        // Called on the bridge directly; settle lets the fragment change happen before shown is
        // checked.
        bridge(main).ShowCertificates();
        settle();
        assertTrue(shown(main) instanceof Certificates);
        assertEquals(" Certificates", main.getSupportActionBar().getTitle());
        // The Fabric documents the server holds, the pending one without a PDF among them
        ListView list = laidOut(main.findViewById(R.id.lstcertificates));
        // Four documents; row 1 shows a status text in place of an expiry date.
        assertEquals(4, list.getCount());
        assertEquals("ISO 9001:2015 Quality Management", textOf(list.getChildAt(0), R.id.txtCertName));
        assertEquals("31-12-2027", textOf(list.getChildAt(0), R.id.txtVUpto));
        assertEquals("Renewal pending", textOf(list.getChildAt(1), R.id.txtVUpto));

        // A pending document can't be selected; a share with nothing selected does nothing
        tap(list, 1);
        // The pending row stays unchecked after a tap.
        assertFalse(checked(list, 1));
        click(main.findViewById(R.id.fabCshare));
        // With nothing selected, the share button starts no activity.
        assertNull(shadowOf(main).getNextStartedActivity());

        // Three selected, one of them unselected again: the other two are downloaded and shared
        tap(list, 0);
        tap(list, 2);
        tap(list, 3);
        // Row 3, tapped twice, is checked and then unchecked again.
        tap(list, 3);
        assertTrue(checked(list, 0) && checked(list, 2) && !checked(list, 3));
        click(main.findViewById(R.id.fabCshare));
        // The files are shared in list order: rows 0 and 2.
        assertShared(main, "Certificates/", "ISO-9001-2015.pdf", "GOTS-2027.pdf");

        // A long press offers to view one: the document's URL is opened as a PDF
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(2), 2, 2);
        assertEquals("Wish to View Document?", dialogMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        // openedPdf gives the URL the app opened, and pdfText reads that document, so the link
        // must serve the real file.
        String url = openedPdf(main);
        assertEquals("https://certs-host.example/ActivityManager/Certificates/GOTS-2027.pdf", url);
        assertTrue(pdfText(url).contains("Licence no. CU 822310"));
    }

    @Test
    public void presentationsAskOnlyForWhatIsMissingThenShare() throws Exception {
        // Reading was allowed before
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
        MainActivity main = launch(DEVICE);
        bridge(main).ShowPresentations();
        settle();
        assertTrue(shown(main) instanceof Presentation);
        // Opening asks for what is missing, writing alone; its one answer is enough
        answerPermissions(main, true, WRITE_EXTERNAL_STORAGE);
        // Granting write starts nothing on its own.
        assertNull(shadowOf(main).getNextStartedActivity());

        ListView list = laidOut(main.findViewById(R.id.lstcertificates));
        // Two presentations, listed in the same list view as the certificates.
        assertEquals(2, list.getCount());
        assertEquals("Summer Shirting Range", textOf(list.getChildAt(1), R.id.txtCertName));
        tap(list, 0);
        tap(list, 1);
        click(main.findViewById(R.id.fabCshare));
        assertShared(main, "Presentations/", "Company-Profile-2026.pdf", "Summer-Shirting.pdf");
    }

    @Test
    public void followUpActivityOfOneStyleIsSavedLinkedAndReturnsHome() throws Exception {
        MainActivity main = launch(DEVICE);
        // A two-row activity is saved first, so the follow-up has a style to pick out of it.
        RecordActivity form = (RecordActivity) open(main, R.id.nav_minutes);
        fillActivityHeader(form, "Kapoor", "Kapoor Textiles", "DIRECT", "Order Booking", "Winter order");
        fillFabricRow(form, 0, "SH-1001 Oxford Blue", "120", "55", "7");
        click(find(form, R.id.imgAddStyle));
        fillFabricRow(form, 1, "DN-3001 Indigo Denim", "80", "60", "10");
        create(form, R.id.btnCreate);
        open(main, R.id.nav_home);

        // Follows up only the denim style of AM/F/0001.
        bridge(main).FollowUpActivity("AM/F/0001", "DN-3001 Indigo Denim");
        settle();
        form = (RecordActivity) shown(main);
        // A follow-up of an activity opens the form with EditActivity "2"; starting from a task
        // gives "3", as the next test shows.
        assertEquals("2", form.getArguments().getString("EditActivity"));
        // The original's party, locked; only the style followed up; date today, the rest to fill in
        assertEquals("Kapoor Textiles", textOf(form, R.id.txtParty));
        assertFalse(find(form, R.id.txtParty).isEnabled());
        LinearLayout rows = find(form, R.id.product_layout);
        assertEquals(1, rows.getChildCount());
        assertEquals("DN-3001 Indigo Denim", textOf(rows.getChildAt(0), R.id.txtStyle));
        // The row keeps the original quantity of 80 until it is changed.
        assertEquals("80", textOf(rows.getChildAt(0), R.id.txtMtrs));
        // The add-style button is hidden, so no other style can join the follow-up.
        assertEquals(View.GONE, find(form, R.id.imgAddStyle).getVisibility());
        assertEquals(date(0), textOf(form, R.id.dtpDate));
        assertEquals("", textOf(form, R.id.dtpFTime));
        assertEquals("", textOf(form, R.id.txtAgenda));
        // Only Order Booking, Stock Sales and Follow Up may follow a style up
        assertEquals(Arrays.asList("Follow Up", "Order Booking", "Stock Sales"),
                purposes(find(form, R.id.sprPurpose)));

        // Sample Request is not one of the allowed purposes, so this save is refused on the
        // purpose field.
        fillActivityHeader(form, null, null, "PHONE", "Sample Request", "Denim repeat");
        tapCreate(form, R.id.btnCreate);
        assertEquals("Invalid Purpose", errorOf(form, R.id.sprPurpose));
        typeText(form, R.id.sprPurpose, "Order Booking");
        // 200 replaces the carried quantity and is what the follow-up stores.
        typeText(rows.getChildAt(0), R.id.txtMtrs, "200");
        create(form, R.id.btnCreate);

        JSONArray all = storedActivities();
        assertEquals(2, all.length());
        JSONObject followUp = all.getJSONObject(1);
        // The follow-up takes the next number and is linked to the original and its style, not to
        // a task (task 0). The mode comes from this form and the party from the original.
        String[][] stored = {{"isodocno", "AM/F/0002"}, {"linked", "AM/F/0001"}, {"pstyle", "DN-3001 Indigo Denim"},
                {"task", "0"}, {"party", "Kapoor Textiles"}, {"mode", "PHONE"}, {"pur", "01960"},
                {"agenda", "Denim repeat"}, {"mdate", date(0)}};
        assertStored(followUp, stored);
        assertEquals(1, followUp.getJSONArray("D").length());
        assertEquals("200", followUp.getJSONArray("D").getJSONObject(0).getString("mtrs"));
        // The original entry keeps both of its rows.
        assertEquals(2, all.getJSONObject(0).getJSONArray("D").length());
        // After a follow-up save the app returns to Home.
        assertTrue(shown(main) instanceof Home);
    }

    @Test
    public void activityFromATaskLoadsTheTaskIntoTheFormAndIsSavedForIt() throws Exception {
        MainActivity main = launch(DEVICE);
        open(main, R.id.nav_task);
        // The task is made for a new party typed on the task form.
        main.findViewById(R.id.lstNew).performClick();
        typeText(main, R.id.txttNewParty, "Mehta & Co");
        typeText(main, R.id.sprtChannel, "Wholesaler");
        typeText(main, R.id.txttCity, "Jaipur");
        fillTask(main, "Anil Mehta", "9123456789", "PHONE", "Order Booking", "Book the winter order");
        create(main, R.id.btntCreate);
        open(main, R.id.nav_home);

        // Starts an activity from task TP/1.
        bridge(main).ActivityFromTask("TP/1");
        settle();
        RecordActivity form = (RecordActivity) shown(main);
        assertEquals("3", form.getArguments().getString("EditActivity"));
        // Each task field is copied into the activity form; the date is today, and the follow-up
        // time and email start empty.
        assertShown(form, new Object[][]{{"Mehta & Co", R.id.txtNewParty}, {"Wholesaler", R.id.spreChannel},
                {"Jaipur", R.id.txtCity}, {"Anil Mehta", R.id.txtCP}, {"9123456789", R.id.txtCN},
                {"PHONE", R.id.sprMode}, {"Order Booking", R.id.sprPurpose},
                {date(0), R.id.dtpDate}, {"", R.id.dtpFTime}, {"", R.id.txtEmail}});
        // The new party name comes from the task and is locked.
        assertFalse(find(form, R.id.txtNewParty).isEnabled());

        fillActivityHeader(form, null, null, "DIRECT", "Order Booking", "Winter order booked");
        // A task has no products: one blank row to fill in
        LinearLayout rows = find(form, R.id.product_layout);
        assertEquals(1, rows.getChildCount());
        assertEquals("", textOf(rows.getChildAt(0), R.id.txtStyle));
        fillFabricRow(form, 0, "SH-1002 Chambray White", "500", "48", "15");
        create(form, R.id.btnCreate);

        JSONObject saved = storedActivities().getJSONObject(0);
        // Stored as linked to TP/1 with task 1, keeping the new party, its channel code CH02 and
        // its city.
        String[][] stored = {{"isodocno", "AM/F/0001"}, {"linked", "TP/1"}, {"task", "1"}, {"party", "Mehta & Co"},
                {"new", "1"}, {"cha", "CH02"}, {"city", "Jaipur"}, {"cp", "Anil Mehta"}, {"pur", "01960"},
                {"agenda", "Winter order booked"}};
        assertStored(saved, stored);
        assertEquals("SH-1002 Chambray White", saved.getJSONArray("D").getJSONObject(0).getString("style"));
        assertTrue(shown(main) instanceof Home);
    }

    @Test
    public void followUpTaskIsSavedLinkedAndReturnsHome() throws Exception {
        MainActivity main = launch(DEVICE);
        open(main, R.id.nav_task);
        // This task's party is picked from the existing ones.
        pick(main.findViewById(R.id.txttParty), "Arv", "Arvind Stores");
        fillTask(main, "Mr. Shah", "9876543210", "DIRECT", "Sampling Request", "Show the summer range");
        create(main, R.id.btntCreate);
        open(main, R.id.nav_home);

        bridge(main).FollowUpTask("TP/1");
        settle();
        TaskPlanning form = (TaskPlanning) shown(main);
        // A follow-up task opens TaskPlanning with EditTask "2".
        assertEquals("2", form.getArguments().getString("EditTask"));
        assertEquals("Arvind Stores", textOf(main, R.id.txttParty));
        assertFalse(main.findViewById(R.id.txttParty).isEnabled());
        // The follow-up date defaults to tomorrow and the agenda starts blank.
        assertEquals(date(1), textOf(main, R.id.dtptDate));
        assertEquals("", textOf(main, R.id.txttAgenda));
        // Only these two purposes may follow a task up.
        assertEquals(Arrays.asList("Order Booking", "Stock Sales"), purposes(main.findViewById(R.id.sprtPurpose)));

        tapCreate(main, R.id.btntCreate); // still "Sampling Request"
        assertEquals("Invalid Purpose", errorOf(main, R.id.sprtPurpose));
        typeText(main, R.id.sprtPurpose, "Order Booking");
        typeText(main, R.id.txttAgenda, "Book from the samples");
        create(main, R.id.btntCreate);

        JSONArray tasks = storedTasks();
        assertEquals(2, tasks.length());
        // Stored as TP/2, linked to TP/1, dated tomorrow and keeping the original contact person.
        String[][] stored = {{"isodocno", "TP/2"}, {"linked", "TP/1"}, {"party", "Arvind Stores"}, {"pur", "01960"},
                {"mdate", date(1)}, {"agenda", "Book from the samples"}, {"cp", "Mr. Shah"}};
        assertStored(tasks.getJSONObject(1), stored);
        // The original task is linked to nothing.
        assertEquals("", tasks.getJSONObject(0).getString("linked"));
        assertTrue(shown(main) instanceof Home);
    }

    @Test
    public void followUpsOpenedWhileTheServerIsDownSayWhyAndStillTakeADate() throws Exception {
        MainActivity main = launch(DEVICE);
        HomeInterface home = bridge(main);
        // Both follow-ups below are opened with the server down.
        stopServer();
        home.FollowUpActivity("AM/F/0001", "DN-3001 Indigo Denim");
        settle();
        // The form is shown anyway, with the connection message in the snackbar.
        assertEquals("Check Internet Connection", textOf(main, R.id.snackbar_text));
        // The date picker still works: yesterday is accepted for the activity.
        pickDate(find(shown(main), R.id.dtpDate), dayFromToday(-1));
        assertEquals(date(-1), textOf(shown(main), R.id.dtpDate));

        home.FollowUpTask("TP/1");
        settle();
        // Two days ahead is accepted for the follow-up task.
        pickDate(main.findViewById(R.id.dtptDate), dayFromToday(2));
        assertEquals(date(2), textOf(main, R.id.dtptDate));
    }

    @Test
    public void printHomeHandsTheHomePageToThePrintFramework() {
        MainActivity main = launch(DEVICE);
        bridge(main).PrintHome();
        settle();
        // PrintManager is shadowed by PrintFramework, so extract returns the recorder.
        PrintFramework printing = Shadow.extract(main.getSystemService(PrintManager.class));
        assertEquals(1, printing.jobs.size());
        assertEquals("Home", printing.names.get(0));
        // The adapter handed over is a ViewPrintAdapter.
        assertTrue(printing.jobs.get(0) instanceof ViewPrintAdapter);

        // The framework asks for the layout: one page
        PrintDocumentInfo[] laidOut = new PrintDocumentInfo[1];
        // A one-element array carries the result out of the anonymous callback, because a local it
        // captures must be effectively final. The layout is A4 at 300 dpi with no margins.
        printing.jobs.get(0).onLayout(null, new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                        .setResolution(new PrintAttributes.Resolution("r", "r", 300, 300))
                        .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build(), new CancellationSignal(),
                new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override
                    public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                        // The assertion reads this right after onLayout, so the adapter must
                        // report its layout before onLayout returns.
                        laidOut[0] = info;
                    }
                }, null);
        assertEquals(1, laidOut[0].getPageCount());
    }

    /** The print framework: records what the app hands it to print. */
    @Implements(PrintManager.class)
    public static class PrintFramework {
        /**
         * names and jobs grow together, so index i of each list belongs to the same print call.
         */
        final List<String> names = new ArrayList<>();
        final List<PrintDocumentAdapter> jobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            names.add(name);
            jobs.add(adapter);
            return null;
        }
    }

    /** The bridge the Home page on screen was given, as its script sees it. */
    static HomeInterface bridge(MainActivity main) {
        // The Home fragment's WebView has id wv, and the bridge is the object registered on it
        // under "HomeHandler".
        WebView home = find(shown(main), R.id.wv);
        return (HomeInterface) shadowOf(home).getJavascriptInterface("HomeHandler");
    }

    /** Taps row i of the list. */
    static void tap(ListView list, int i) {
        // performItemClick runs the list's item listener as a tap would, with the row view,
        // position and id; settle lets its work finish.
        list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
        settle();
    }

    static boolean checked(ListView list, int i) {
        // A row's selection is read from its checkbox.
        return ((CheckBox) list.getChildAt(i).findViewById(R.id.chkCert)).isChecked();
    }

    /** The purposes the drop-down lets the user pick: all of them are listed once the spinner has focus. */
    static List<String> purposes(AutoCompleteTextView spinner) {
        // Focus makes the drop-down list every purpose. waitFor holds until the adapter has more
        // than one item, and disabled items are left out.
        spinner.requestFocus();
        waitFor(() -> spinner.getAdapter().getCount() > 1);
        List<String> enabled = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (spinner.getAdapter().isEnabled(i)) enabled.add((String) spinner.getAdapter().getItem(i));
        }
        return enabled;
    }

    /**
     * The app shared the server's files of that folder, downloaded into DCIM/ActivityManager, by the provider's
     * content URIs in one ACTION_SEND_MULTIPLE.
     */
    static void assertShared(MainActivity main, String folder, String... names) throws Exception {
        // The share is a chooser wrapping one ACTION_SEND_MULTIPLE of PDFs, with read permission
        // granted on the URIs.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("application/pdf", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(names.length, uris.size());
        for (int i = 0; i < names.length; i++) {
            // Each file is shared by its provider content URI in the given order, and the
            // downloaded copy must match the server's file byte for byte.
            assertEquals("content://com.obrora.sudarshana.activitymanager.provider/activitymanager/" + names[i],
                    uris.get(i).toString());
            byte[] served = Files.readAllBytes(serverFile("www/ActivityManager/" + folder + names[i]).toPath());
            File local = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                    "ActivityManager/" + names[i]);
            assertArrayEquals(served, Files.readAllBytes(local.toPath()));
        }
    }
}
