/*
 * Robolectric tests for the activity list screen and the actions on its rows. recordThree enters
 * three activities through the app's own record form, and followUp adds two more straight to the
 * server, so five are stored but the list shows only the three recorded through the form. Each
 * test opens the list from the drawer and checks each row's text, mode icon and button visibility,
 * then uses the toolbar search, delete with its confirmation, edit, mail, the document PDFs and
 * the digital-sample dialog. Stored activities, the outbox and the list's rows carry over from one
 * step to the next within a test, so each step's expected counts depend on the steps before it,
 * and stopServer is left to the end.
 */
package com.obrora.sudarshana.activitymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 6: the activity list (drawer item nav_view, ViewActivity) and its rows' actions (ViewAdapter). */
@RunWith(RobolectricTestRunner.class)
public class ViewActivityTest extends AppHarness {
    /**
     * date(0) gives the date with no day offset, in the form that rows show in txtMDate and that
     * requests send as mdate.
     */
    static final String TODAY = date(0);
    /** The row's buttons, in the order of the visibility strings below. */
    static final int[] BUTTONS = {R.id.btnEdit, R.id.btnDelete, R.id.btnView, R.id.btnConstruction, R.id.btnStock,
            R.id.btnMail, R.id.btnDigital};

    /** An order booking (AM/F/0001), a hanger request with an e-mail (AM/F/0002), a follow-up (AM/F/0003). */
    static MainActivity recordThree() {
        // Every record made through the form below carries this DEVICE id, so all three belong to
        // the device whose list is opened.
        MainActivity main = launch(DEVICE);
        // The one product row gives style, mtrs 120, rate 55 and edd 7, and there is no e-mail;
        // its row later shows edit, delete, view and digital ("1110001").
        record(main, "Kapoor Textiles", "DIRECT", "Order Booking", "Winter order & prices", null,
                "SH-1001 Oxford Blue", "120", "55", "7");
        // The e-mail and a style-only row make this row show every button except view ("1101111");
        // record() also ticks chkHanger for it because of its purpose.
        record(main, "Arvind Stores", "EMAIL", "Hanger Request", "Hangers for the shop", "buyer@arvind.example",
                "SH-1002 Chambray White");
        // With no product row, record() types txtNFD instead, and the row shows only edit and
        // delete ("1100000").
        record(main, "Lakshmi Garments", "PHONE", "Follow Up", "Call about payment", null);
        return main;
    }

    @Test
    public void listShowsThisDevicesActivitiesWithTheButtonsTheirRecordsAllowAndSearchFiltersThem() throws Exception {
        MainActivity main = recordThree();
        // the same device under Yarn, and another device: sent as RecordActivity sends them
        assertEquals("0", followUp("Yarn", DEVICE, "Shree%20Weaving%20Mills"));
        assertEquals("0", followUp("Fabric", "c0ffee0000000003", "Raymond%20~%20Sons"));
        assertEquals(5, storedActivities().length());

        open(main, R.id.nav_view);
        assertTrue(shown(main) instanceof ViewActivity);
        // The title carries two leading spaces, as the screen sets it.
        assertEquals("  Activity View", main.getSupportActionBar().getTitle().toString());
        RecyclerView list = shownList(main);
        assertEquals(3, list.getAdapter().getItemCount());
        // Columns: party, agenda, purpose, ISO doc number, mode icon resource, button string. The
        // icon follows the recorded mode (DIRECT, EMAIL, PHONE in turn), and the button string is
        // decoded by buttons() in BUTTONS order.
        Object[][] rows = {
                {"Kapoor Textiles", "Winter order & prices", "Order Booking", "AM/F/0001", R.drawable.ic_account_circle, "1110001"},
                {"Arvind Stores", "Hangers for the shop", "Hanger Request", "AM/F/0002", R.drawable.ic_mail_black, "1101111"},
                {"Lakshmi Garments", "Call about payment", "Follow Up", "AM/F/0003", R.drawable.ic_phone_black, "1100000"}};
        // Rows are expected in recording order, AM/F/0001 first, and child i is read as position
        // i.
        for (int i = 0; i < rows.length; i++) {
            View row = list.getChildAt(i);
            assertEquals(TODAY, textOf(row, R.id.txtMDate));
            assertEquals(rows[i][0], textOf(row, R.id.txtParty));
            assertEquals(rows[i][1], textOf(row, R.id.txtAgenda));
            assertEquals(rows[i][2], textOf(row, R.id.txtPurpose));
            assertEquals(rows[i][3], textOf(row, R.id.txtIsoDocNo));
            ImageView mode = row.findViewById(R.id.imgMode);
            assertEquals(rows[i][4], shadowOf(mode.getDrawable()).getCreatedFromResId());
            assertEquals(rows[i][5], buttons(row));
        }

        // the toolbar's search: the rows whose date, time, purpose, mode, party or agenda hold the text
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        MenuItem search = toolbar.getMenu().findItem(R.id.action_search);
        // The item must be expanded before getActionView gives a SearchView ready to take a query.
        search.expandActionView();
        SearchView query = (SearchView) search.getActionView();
        // The query is typed but not submitted (false), so filtering runs on the text as it
        // changes; upper-case "HANGER" still finds the "Hanger Request" purpose, so case is
        // ignored.
        query.setQuery("HANGER", false);
        // The filter result reaches the adapter only after settle() runs the queued work.
        settle();
        assertEquals(1, shownList(main).getAdapter().getItemCount());
        assertEquals("AM/F/0002", textOf(shownList(main).getChildAt(0), R.id.txtIsoDocNo));
        // Lower-case "phone" matches the third row's PHONE mode.
        query.setQuery("phone", false);
        settle();
        assertEquals("Lakshmi Garments", textOf(shownList(main).getChildAt(0), R.id.txtParty));
        // "aboutpayment" matches "Call about payment" only because spaces are left out of the
        // comparison; exactly one row is expected.
        query.setQuery("aboutpayment", false);
        settle();
        assertEquals(1, shownList(main).getAdapter().getItemCount());
        // Another device's party matches nothing, so the records left off the list are not in the
        // data being searched either.
        query.setQuery("Raymond", false);
        settle();
        assertEquals(0, shownList(main).getAdapter().getItemCount());
        // An empty query restores all three rows.
        query.setQuery("", false);
        settle();
        assertEquals(3, shownList(main).getAdapter().getItemCount());

        // a row deleted from the search's rows stays gone once the search is cleared
        query.setQuery("HANGER", false);
        settle();
        // While filtered, the only row shown (child 0) is AM/F/0002, so this deletes that record.
        shownList(main).getChildAt(0).findViewById(R.id.btnDelete).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        query.setQuery("", false);
        settle();
        // Two rows after clearing the search, with AM/F/0003 at position 1: the delete removed the
        // row from the full list, not only from the filtered one.
        assertEquals(2, shownList(main).getAdapter().getItemCount());
        assertEquals("AM/F/0003", textOf(shownList(main).getChildAt(1), R.id.txtIsoDocNo));
    }

    @Test
    public void listChangesOnlyWhenItsLoadEndsShowsTheRowLeftAfterDeletesAndSaysWhyALoadFailed() throws Exception {
        MainActivity main = recordThree();
        // The list's load has ended, but ActivityList is checked before settle() to show that its
        // result has not yet been applied.
        openWithLoadEnded(main, R.id.nav_view);
        // Right after the load ends, the static ActivityList is still empty; the three rows appear
        // only after settle(), so the result is applied in a later main-thread step.
        assertEquals(0, ViewActivity.ActivityList.size()); // the list the screen shows is not changed under it
        settle();
        assertEquals(3, shownList(main).getAdapter().getItemCount());

        // the last row deleted, then the first: the one left is shown in the first's place, not blank
        for (int i : new int[]{2, 0}) {
            shownList(main).getChildAt(i).findViewById(R.id.btnDelete).performClick();
            answer(DialogInterface.BUTTON_POSITIVE);
        }
        View row = shownList(main).getChildAt(0);
        assertEquals("Arvind Stores", textOf(row, R.id.txtParty));
        assertEquals(View.VISIBLE, row.getVisibility());

        // With the server stopped, opening the list again fails with a toast and shows zero rows,
        // not the one left before.
        stopServer();
        open(main, R.id.nav_view);
        assertEquals("Check Internet Connection", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shownList(main).getAdapter().getItemCount());
    }

    @Test
    public void editOpensTheRecordFormLoadedOrExhibitionForAnExhibitionEntry() throws Exception {
        MainActivity main = launch(DEVICE);
        record(main, "Kapoor Textiles", "DIRECT", "Order Booking", "Winter order & prices", null,
                "SH-1001 Oxford Blue", "120", "55", "7");
        // a visitor at a fair, sent as Exhibition sends it
        assertEquals("0", errorFlag("activitymanager.example", "CreateMM&user=Ravi%20Kumar&comm=Fabric&edit=0&pstyle=&deviceid="
                + DEVICE + "&isodocno=&mdate=" + TODAY + "&ftime=&duration=0&event=India%20ITME%202026&cha="
                + "&new=0&party=Raymond%20~%20Sons&city=Mumbai&cp=Mr.%20Shah&cn=9820012345&da=&mode=DIRECT&pur=02101"
                + "&nfd=0&grade=&agenda=Visited%20the%20stall&style=,&pid=,&stype=,&mtrs=,&rate=,&edd=,&rem=,&image="));

        open(main, R.id.nav_view);
        // Child 1 is the exhibition entry; like the follow-up, it shows only edit and delete.
        assertEquals("1100000", buttons(shownList(main).getChildAt(1)));
        click(shownList(main).getChildAt(0).findViewById(R.id.btnEdit));
        // Editing the order booking opens RecordActivity with EditActivity "1" and the row's doc
        // number as arguments, and the form is filled from the stored record, including its first
        // product row.
        RecordActivity form = (RecordActivity) shown(main);
        assertEquals("1", form.getArguments().getString("EditActivity"));
        assertEquals("AM/F/0001", form.getArguments().getString("IsoDocNo"));
        assertEquals("Kapoor Textiles", textOf(form, R.id.txtParty));
        assertEquals("Order Booking", textOf(form, R.id.sprPurpose));
        assertEquals("Winter order & prices", textOf(form, R.id.txtAgenda));
        View product = ((LinearLayout) find(form, R.id.product_layout)).getChildAt(0);
        assertEquals("SH-1001 Oxford Blue", textOf(product, R.id.txtStyle));
        assertEquals("55", textOf(product, R.id.txtRate));

        // The edit replaced the list on screen, so the list is opened again before the second row
        // is used.
        open(main, R.id.nav_view);
        click(shownList(main).getChildAt(1).findViewById(R.id.btnEdit));
        // The entry sent with an event opens the Exhibition form instead, with the same two
        // arguments.
        Exhibition fair = (Exhibition) shown(main);
        assertEquals("1", fair.getArguments().getString("EditActivity"));
        assertEquals("AM/F/0002", fair.getArguments().getString("IsoDocNo"));
    }

    @Test
    public void deleteRemovesTheRecordAfterConfirmationAndARefusedDeleteKeepsTheRow() throws Exception {
        MainActivity main = recordThree();
        open(main, R.id.nav_view);
        shownList(main).getChildAt(1).findViewById(R.id.btnDelete).performClick();
        assertEquals("Sure to Delete?", dialogMessage());
        // Answering No leaves all three records stored.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, storedActivities().length());

        shownList(main).getChildAt(1).findViewById(R.id.btnDelete).performClick();
        // Yes deletes AM/F/0002 on the server; the toast names the doc number, and AM/F/0003 moves
        // up to index 1 both in the store and in the list.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Activity AM/F/0002 deleted", ShadowToast.getTextOfLatestToast());
        JSONArray left = storedActivities();
        assertEquals(2, left.length());
        assertEquals("AM/F/0003", left.getJSONObject(1).getString("isodocno"));
        RecyclerView list = shownList(main);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Kapoor Textiles", textOf(list.getChildAt(0), R.id.txtParty));
        assertEquals("Lakshmi Garments", textOf(list.getChildAt(1), R.id.txtParty));
        assertEquals(View.VISIBLE, list.getChildAt(1).getVisibility());

        // another device can't delete this one's record; once the record is gone, the app's delete is refused
        assertEquals("1", errorFlag("activity-host.example", "deleteActivity&deviceid=c0ffee0000000003&isodocno=AM/F/0003"));
        assertEquals("0", errorFlag("activity-host.example", "deleteActivity&deviceid=" + DEVICE + "&isodocno=AM/F/0003"));
        // The app's delete of that stale row is answered "not found", and the row stays in the
        // list because the server did not delete anything.
        list.getChildAt(1).findViewById(R.id.btnDelete).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Activity AM/F/0003 not found", ShadowToast.getTextOfLatestToast());
        assertEquals(2, shownList(main).getAdapter().getItemCount());
        assertEquals("Lakshmi Garments", textOf(shownList(main).getChildAt(1), R.id.txtParty));
    }

    @Test
    public void mailDocumentsAndDigitalSamplesOfARow() throws Exception {
        MainActivity main = recordThree();
        open(main, R.id.nav_view);
        // The same RecyclerView reference is used for every click below, since none of these
        // actions reloads the list.
        RecyclerView list = shownList(main);

        // Mail: the hanger request's styles to its e-mail address, after confirmation
        list.getChildAt(1).findViewById(R.id.btnMail).performClick();
        assertEquals("Sure to Send Mail?", dialogMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Mail sent to buyer@arvind.example", ShadowToast.getTextOfLatestToast());
        // Called with 1 here and with 2 after the second mail below, matching the outbox file
        // count checked at the next step.
        String mail = outboxLastMail(1);
        assertTrue(mail, mail.startsWith("To: buyer@arvind.example\nSubject: Activity AM/F/0002: Arvind Stores\n")
                && mail.contains("SH-1002 Chambray White") && mail.contains("Hanger Request")
                && mail.contains("Ravi Kumar on device " + DEVICE));
        // another device's mail is refused
        assertEquals("1", errorFlag("activity-host.example", "ConsMail&deviceid=c0ffee0000000003&isodocno=AM/F/0002"));
        assertEquals(1, serverFile("outbox").list().length);

        // Proforma of the order booking, opened from the server
        click(list.getChildAt(0).findViewById(R.id.btnView));
        String url = openedPdf(main);
        assertEquals("https://activity-host.example/ActivityManager/report/Proforma-AM-F-0001.pdf", url);
        String text = pdfText(url);
        assertTrue(text, text.startsWith("Proforma") && text.contains("Party: Kapoor Textiles, Delhi")
                && text.contains("SH-1001 Oxford Blue, qty 120, rate 55, delivery days 7"));

        // Construction and Stock sheets of the hanger request
        click(list.getChildAt(1).findViewById(R.id.btnConstruction));
        text = pdfText(openedPdf(main));
        assertTrue(text, text.startsWith("Construction") && text.contains("Arvind Stores") && text.contains("SH-1002"));
        click(list.getChildAt(1).findViewById(R.id.btnStock));
        assertTrue(pdfText(openedPdf(main)).startsWith("Stock"));

        // Digital samples: the sheet's link is opened, then mailed to the address the user confirms
        click(list.getChildAt(0).findViewById(R.id.btnDigital));
        tapInDialog(R.id.pdf);
        url = openedPdf(main);
        assertTrue(url, url.startsWith("https://activity-host.example/ActivityManager/report/DigitalSamples/"));
        text = pdfText(url);
        assertTrue(text, text.contains("Kapoor Textiles") && text.contains("SH-1001 Oxford Blue"));

        click(list.getChildAt(1).findViewById(R.id.btnDigital));
        // The e-mail choice prefills txtEmail with the address stored on the record; the test
        // replaces it, and mailsend sends to the edited address, making the second mail in the
        // outbox.
        tapInDialog(R.id.email);
        EditText email = ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.txtEmail);
        assertEquals("buyer@arvind.example", email.getText().toString());
        email.setText("owner+samples@arvind.example");
        tapInDialog(R.id.mailsend);
        assertEquals("Digital samples of AM/F/0002 sent to owner+samples@arvind.example.", ShadowToast.getTextOfLatestToast());
        mail = outboxLastMail(2);
        assertTrue(mail, mail.startsWith("To: owner+samples@arvind.example\n") && mail.contains("SH-1002 Chambray White"));

        // With the server down, the documents and the sample sheet say so and open nothing
        shadowOf(main).clearNextStartedActivities();
        stopServer();
        click(list.getChildAt(0).findViewById(R.id.btnView));
        assertEquals("Check Internet Connection", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        // With the server down, the digital sheet's PDF choice starts no activity.
        click(list.getChildAt(0).findViewById(R.id.btnDigital));
        tapInDialog(R.id.pdf);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    // ---- the user's steps ----

    /** Records an activity through the drawer's Record Activity form; a row (style, mtrs, rate, edd) if given. */
    static void record(MainActivity main, String party, String mode, String purpose, String agenda, String email,
                       String... row) {
        // The drawer's nav_minutes item opens the record form, which is returned already shown.
        RecordActivity form = (RecordActivity) open(main, R.id.nav_minutes);
        // The party's first four characters are typed and the full name is then chosen, so party
        // (and row[0] below) must have at least four characters, or substring throws.
        fillActivityHeader(form, party.substring(0, 4), party, mode, purpose, agenda);
        if (email != null) typeText(form, R.id.txtEmail, email);
        // A record with no product row gets txtNFD set to 3 instead of any product fields.
        if (row.length == 0) typeText(form, R.id.txtNFD, "3");
        else {
            View product = ((LinearLayout) find(form, R.id.product_layout)).getChildAt(0);
            pick(product.findViewById(R.id.txtStyle), row[0].substring(0, 4), row[0]);
            // row[1..3] map to mtrs, rate and edd in that order; a style-only row leaves them
            // empty, and more than four entries would run past fields.
            int[] fields = {R.id.txtMtrs, R.id.txtRate, R.id.txtEDD};
            for (int i = 1; i < row.length; i++) typeText(product, fields[i - 1], row[i]);
            if (purpose.equals("Hanger Request")) product.findViewById(R.id.chkHanger).performClick();
        }
        // create presses btnCreate, the last step after every field is filled.
        create(form, R.id.btnCreate);
    }

    /** The row's buttons shown (1) or not (0): edit, delete, view, construction, stock, mail, digital. */
    static String buttons(View row) {
        String shown = "";
        // Each button adds "1" if VISIBLE, otherwise "0", so GONE and INVISIBLE read the same; a
        // row with only edit and delete gives "1100000".
        for (int id : BUTTONS) shown += row.findViewById(id).getVisibility() == View.VISIBLE ? "1" : "0";
        return shown;
    }

    // ---- the server's side ----

    /** A follow-up call saved as RecordActivity sends it; the answer's err. */
    static String followUp(String comm, String device, String party) throws Exception {
        // Returns the answer's err field, where "0" means saved; party must already be
        // percent-encoded (spaces as %20), because it is added to the query as given.
        return errorFlag("activity-server.example", "CreateMM&user=Ravi%20Kumar&comm=" + comm + "&edit=0&task=0&pstyle="
                + "&deviceid=" + device + "&isodocno=&mdate=" + TODAY + "&ftime=11:0AM&duration=30&event=&new=0&cha="
                + "&party=" + party + "&city=&cp=&cn=&da=&email=&tl=0&mode=PHONE&pur=01959&nfd=3&grade="
                + "&agenda=Call&style=,&pid=,&stype=,&mtrs=,&rate=,&edd=,&rem=,&garm=0,&hang=0,&image=");
    }
}
