/*
 * Drives the Record Activity form through its user steps and checks what reaches the activity
 * store and the form afterwards. The cases are Fabric and Yarn saves, a failed save after a good
 * one, new-party entry and later editing, contact and barcode capture, form-side validation, and
 * server-side refusal. Each test launches the main screen for the same device and opens the form
 * from the drawer. It then fills header and rows through shared helpers and reads saved records
 * back as JSON. Most tests treat the first stored record at index 0 as the one just saved.
 */
package com.obrora.sudarshana.activitymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.vision.barcode.Barcode;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Issue 4: RecordActivity (drawer item "Record Activity") against stubs/server's CreateMM and getActivityforIsoDocNo. */
@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest extends AppHarness {

    /**
     * A Fabric save with two product rows: both rows land in one record's "D" array, and the form
     * is emptied for the next entry.
     */
    @Test
    public void fabricActivityWithTwoRowsIsSavedAsSent() throws Exception {
        MainActivity main = launch(DEVICE);
        RecordActivity form = (RecordActivity) open(main, R.id.nav_minutes);
        fillActivityHeader(form, "Kapoor", "Kapoor Textiles", "DIRECT", "Order Booking", "Samples & prices");
        // City is not typed here; the form is expected to fill it once the party is chosen.
        assertEquals("Delhi", textOf(form, R.id.txtCity));
        fillFabricRow(form, 0, "SH-1001 Oxford Blue", "120", "55", "7");
        // A second row exists only after the add button is pressed, so row 1 can be filled only
        // after this click.
        click(find(form, R.id.imgAddStyle));
        fillFabricRow(form, 1, "DN-3001 Indigo Denim", "80", "60", "10");
        create(form, R.id.btnCreate);

        JSONObject saved = storedActivities().getJSONObject(0);
        // The first Fabric record in an empty store gets the number ending 0001; the Yarn test
        // expects AM/Y/0001 for its own first record.
        assertEquals("AM/F/0001", saved.getString("isodocno"));
        assertEquals("Ravi Kumar", saved.getString("user"));
        assertEquals(DEVICE, saved.getString("deviceid"));
        assertEquals(date(0), saved.getString("mdate"));
        // The stored time keeps the minute unpadded, so a 5 appears as "5", not "05".
        assertEquals("10:5AM", saved.getString("ftime"));
        assertEquals("Fabric", saved.getString("comm"));
        // The purpose is stored as 01960, not as the label that was picked.
        assertEquals("01960", saved.getString("pur"));
        assertEquals("Samples & prices", saved.getString("agenda"));
        JSONArray rows = saved.getJSONArray("D");
        assertEquals(2, rows.length());
        assertEquals("DN-3001 Indigo Denim", rows.getJSONObject(1).getString("style"));
        assertEquals("10", rows.getJSONObject(1).getString("edd"));
        // After a successful save, the party field is cleared and every product row is removed.
        assertEquals("", textOf(form, R.id.txtParty));
        assertEquals(0, ((LinearLayout) find(form, R.id.product_layout)).getChildCount());
    }

    /**
     * Once the server is stopped, the second save fails, and the form must keep everything typed
     * so the user can try again.
     */
    @Test
    public void aSaveThatFailsAfterOneThatWorkedKeepsTheEntry() throws Exception {
        MainActivity main = launch(DEVICE);
        RecordActivity form = (RecordActivity) open(main, R.id.nav_minutes);
        fillActivityHeader(form, "Kapoor", "Kapoor Textiles", "DIRECT", "Order Booking", "Winter order");
        fillFabricRow(form, 0, "SH-1001 Oxford Blue", "120", "55", "7");
        create(form, R.id.btnCreate);
        stopServer();
        fillActivityHeader(form, "Arv", "Arvind Stores", "PHONE", "Order Booking", "Repeat order");
        fillFabricRow(form, 0, "SH-1002 Chambray White", "50", "48", "10");
        create(form, R.id.btnCreate);
        // Both the header and the row still hold the second entry's values, not blanks and not the
        // first entry's.
        assertEquals("Arvind Stores", textOf(form, R.id.txtParty));
        View row = ((LinearLayout) find(form, R.id.product_layout)).getChildAt(0);
        assertEquals("SH-1002 Chambray White", textOf(row, R.id.txtStyle));
    }

    /**
     * Covers the new-party path end to end: entry, date choice, save, then reopening the saved
     * record for editing and saving it again.
     */
    @Test
    public void newPartyActivityOpensForEditingAsSavedAndUpdatesTheSameRecord() throws Exception {
        MainActivity main = launch(DEVICE);
        RecordActivity form = (RecordActivity) open(main, R.id.nav_minutes);
        // Switching to a new party shows the free-text party field and the channel field, which
        // stay hidden for a listed party.
        find(form, R.id.lseNew).performClick();
        assertEquals(View.VISIBLE, find(form, R.id.input_layout_NewParty).getVisibility());
        assertEquals(View.VISIBLE, find(form, R.id.spreChannel).getVisibility());
        typeText(form, R.id.txtNewParty, "Mehta & Co");
        typeText(form, R.id.spreChannel, "Wholesaler");
        typeText(form, R.id.txtCity, "Jaipur");
        fillActivityHeader(form, null, null, "PHONE", "Stock Sales", "Stock lot offer");
        // the date picker offers today back to six days
        touch(find(form, R.id.dtpDate));
        android.app.DatePickerDialog dates = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's earliest day must be six days back; the one-minute tolerance allows for the
        // picker and the test computing "now" at slightly different moments.
        assertTrue(Math.abs(dates.getDatePicker().getMinDate() - dayFromToday(-6).getTimeInMillis()) < 60000);
        java.util.Calendar day = dayFromToday(-2);
        dates.updateDate(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DATE));
        // The positive button confirms the day two days back, and the date field must then show
        // that day.
        answer(DialogInterface.BUTTON_POSITIVE);
        String date = date(-2);
        assertEquals(date, textOf(form, R.id.dtpDate));
        typeText(form, R.id.sprGrade, "DOWN");
        // A null delivery-days value leaves that field untouched for this row.
        fillFabricRow(form, 0, "SU-2001 Worsted Grey", "300", "90", null);
        create(form, R.id.btnCreate);
        JSONObject saved = storedActivities().getJSONObject(0);
        // A new party is flagged with "1", and the typed channel is stored as CH02 rather than its
        // label.
        assertEquals("1", saved.getString("new"));
        assertEquals("CH02", saved.getString("cha"));
        assertEquals("Mehta & Co", saved.getString("party"));
        assertEquals("DOWN", saved.getString("grade"));
        assertEquals(date, saved.getString("mdate"));

        // ViewAdapter's Edit button
        form = openForEditing(main, new RecordActivity(), "AM/F/0001");
        assertEquals(View.VISIBLE, find(form, R.id.input_layout_NewParty).getVisibility());
        assertEquals("Mehta & Co", textOf(form, R.id.txtNewParty));
        assertEquals("Wholesaler", textOf(form, R.id.spreChannel));
        assertEquals("Jaipur", textOf(form, R.id.txtCity));
        assertEquals("Stock Sales", textOf(form, R.id.sprPurpose));
        assertEquals("DOWN", textOf(form, R.id.sprGrade));
        assertEquals("PHONE", textOf(form, R.id.sprMode));
        assertEquals(date, textOf(form, R.id.dtpDate));
        assertEquals("10:5AM", textOf(form, R.id.dtpFTime));
        assertEquals("45", textOf(form, R.id.txtDuration));
        // Every header field and the single row must come back exactly as saved, so editing starts
        // from the stored record.
        LinearLayout rows = find(form, R.id.product_layout);
        assertEquals(1, rows.getChildCount());
        assertEquals("SU-2001 Worsted Grey", textOf(rows.getChildAt(0), R.id.txtStyle));
        assertEquals("300", textOf(rows.getChildAt(0), R.id.txtMtrs));

        typeText(rows.getChildAt(0), R.id.txtMtrs, "350");
        typeText(form, R.id.txtAgenda, "Stock lot offer, revised");
        // The edited save must update the same record: the store still holds one entry with the
        // same number, the new quantity and the new agenda, and the channel stays unchanged.
        create(form, R.id.btnCreate);
        JSONArray all = storedActivities();
        assertEquals(1, all.length());
        assertEquals("AM/F/0001", all.getJSONObject(0).getString("isodocno"));
        assertEquals("350", all.getJSONObject(0).getJSONArray("D").getJSONObject(0).getString("mtrs"));
        assertEquals("Stock lot offer, revised", all.getJSONObject(0).getString("agenda"));
        assertEquals("CH02", all.getJSONObject(0).getString("cha"));
        // After an edited save, the app moves to ViewActivity instead of staying on the form.
        assertTrue(shown(main) instanceof ViewActivity);
    }

    /**
     * Yarn rows identify products by pid and leave style empty. Two rows reach the Yarn row limit,
     * which triggers the offer to keep the header.
     */
    @Test
    public void yarnRowsAreSavedByProductIdAndProceedWithSameTermsKeepsTheHeader() throws Exception {
        MainActivity main = launch(DEVICE);
        RecordActivity form = yarnForm(main);
        fillActivityHeader(form, "Shree", "Shree Weaving Mills", "DIRECT", "Order Booking", "Winter programme");
        yarnRow(form, 0, "Cotton 30s Combed", "500", "210", "15");
        click(find(form, R.id.imgAddStyle));
        yarnRow(form, 1, "Polyester 2/60s", "250", "180", "20");
        create(form, R.id.btnCreate);
        // Yarn's MaxStyleEntry is 2: the next entry keeps the header
        assertEquals("Proceed with Same Terms?", dialogMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        // Answering yes keeps the party, so the next entry needs only its row.
        assertEquals("Shree Weaving Mills", textOf(form, R.id.txtParty));
        yarnRow(form, 0, "Cotton 40s Carded", "100", "230", "15");
        create(form, R.id.btnCreate);

        JSONArray all = storedActivities();
        assertEquals(2, all.length());
        JSONObject first = all.getJSONObject(0);
        assertEquals("AM/Y/0001", first.getString("isodocno"));
        assertEquals("Yarn", first.getString("comm"));
        // A Yarn row stores an empty style; the product is carried by pid, for example Y6002 for
        // the second row.
        assertEquals("", first.getJSONArray("D").getJSONObject(0).getString("style"));
        assertEquals("Y6002", first.getJSONArray("D").getJSONObject(1).getString("pid"));
        // The second record inherits the first record's agenda through the kept header.
        assertEquals("Winter programme", all.getJSONObject(1).getString("agenda"));
        assertEquals("Y4001", all.getJSONObject(1).getJSONArray("D").getJSONObject(0).getString("pid"));
        // After the second save, the party is cleared, so the kept header lasts one entry.
        assertEquals("", textOf(form, R.id.txtParty));

        form = openForEditing(main, new RecordActivity(), "AM/Y/0001");
        LinearLayout rows = find(form, R.id.product_layout);
        // Reopening a Yarn record rebuilds one row per saved product and shows product names and
        // rates, not pids.
        assertEquals(2, rows.getChildCount());
        assertEquals("Cotton 30s Combed", textOf(rows.getChildAt(0), R.id.txtyProduct));
        assertEquals("Polyester 2/60s", textOf(rows.getChildAt(1), R.id.txtyProduct));
        assertEquals("180", textOf(rows.getChildAt(1), R.id.txtyRate));
    }

    /**
     * The Sampling Request purpose uses the contact, delivery and email fields, and its one
     * product row still saves a pid.
     */
    @Test
    public void yarnSamplingRequestIsSavedWithItsProduct() throws Exception {
        MainActivity main = launch(DEVICE);
        RecordActivity form = yarnForm(main);
        fillActivityHeader(form, "Shree", "Shree Weaving Mills", "DIRECT", "Sampling Request", "Cone samples");
        typeText(form, R.id.txtCP, "R Shah");
        typeText(form, R.id.txtCN, "9876543210");
        typeText(form, R.id.txtDeliveryAt, "Mill gate");
        typeText(form, R.id.txtEmail, "buyer@shree.example");
        typeText(form, R.id.txtNFD, "5");
        View row = ((LinearLayout) find(form, R.id.product_layout)).getChildAt(0);
        // "Cott" is typed as a prefix, and the full product name is then chosen from the
        // suggestions.
        pick(row.findViewById(R.id.txtyProduct), "Cott", "Cotton 30s Combed");
        typeText(row, R.id.txtyQty, "5");
        create(form, R.id.btnCreate);
        assertEquals("Y3001", storedActivities().getJSONObject(0).getJSONArray("D").getJSONObject(0).getString("pid"));
    }

    @Test
    public void pickedContactAndScannedStyleLandInTheForm() throws Exception {
        // Permissions are granted up front so the phone-book and scan buttons start their pickers
        // without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.CAMERA);
        // Contact lookups go to PhoneContacts, registered under the contacts authority; the test
        // returns the contact with id 8.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        MainActivity main = launch(DEVICE);
        RecordActivity form = (RecordActivity) open(main, R.id.nav_minutes);

        find(form, R.id.imgPhoneBook).performClick();
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, picker.getData());
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 8)));
        // settle lets the form handle the delivered result before the fields are read.
        settle();
        assertEquals("Anita Desai", textOf(form, R.id.txtCP));
        assertEquals("9876543210", textOf(form, R.id.txtCN));

        typeText(form, R.id.sprPurpose, "Order Booking");
        View row = ((LinearLayout) find(form, R.id.product_layout)).getChildAt(0);
        row.findViewById(R.id.imgscan).performClick();
        Intent scanner = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(BarcodeReaderActivity.class.getName(), scanner.getComponent().getClassName());
        // The scanner result is a Barcode extra whose rawValue becomes the row's style text.
        Barcode barcode = new Barcode();
        barcode.rawValue = "SH-1002 Chambray White";
        shadowOf(main).receiveResult(scanner, Activity.RESULT_OK,
                new Intent().putExtra(BarcodeReaderActivity.KEY_CAPTURED_BARCODE, barcode));
        settle();
        assertEquals("SH-1002 Chambray White", textOf(row, R.id.txtStyle));
    }

    /**
     * Three refusals in sequence: no party, a duration over 120, and an empty style. Each error is
     * checked only after the earlier field is fixed.
     */
    @Test
    public void formRefusesMissingOrOutOfRangeFieldsAndSendsNothing() throws Exception {
        MainActivity main = launch(DEVICE);
        RecordActivity form = (RecordActivity) open(main, R.id.nav_minutes);
        fillActivityHeader(form, null, null, "DIRECT", "Order Booking", "Visit");
        fillFabricRow(form, 0, "SH-1001 Oxford Blue", "120", "55", "7");
        // The store bytes and the latest dialog are captured before any attempt, so the final
        // checks can show that the refusals changed neither.
        byte[] store = storeBytes();
        android.app.Dialog shown = ShadowDialog.getLatestDialog();

        tapCreate(form, R.id.btnCreate);
        assertEquals("Enter Party", errorOf(form, R.id.input_layout_Party));
        pick(find(form, R.id.txtParty), "Arv", "Arvind Stores");
        typeText(form, R.id.txtDuration, "150");
        tapCreate(form, R.id.btnCreate);
        assertEquals("Max Duration 120 mins", errorOf(form, R.id.input_layout_duration));
        typeText(form, R.id.txtDuration, "45");
        View row = ((LinearLayout) find(form, R.id.product_layout)).getChildAt(0);
        typeText(row, R.id.txtStyle, "");
        tapCreate(form, R.id.btnCreate);
        // The style error is set on the row's own input layout, not on the form.
        assertEquals("Enter Style", errorOf(row, R.id.input_layout_style));

        // Identity comparison: no refused attempt may open a new dialog.
        assertTrue(shown == ShadowDialog.getLatestDialog());
        // The store must stay byte-for-byte as it was, so nothing was sent or saved.
        assertTrue(java.util.Arrays.equals(store, storeBytes()));
    }

    /**
     * Sends CreateMM requests directly. Each request differs from a valid Fabric save in one
     * parameter, and each must come back with its own refusal text.
     */
    @Test
    public void serverRefusesWhatItCannotFileAndKeepsNothing() throws Exception {
        String today = date(0);
        String host = "activity-server.example";
        // Common leading parameters. The date is appended next, so the date case can substitute
        // its own value.
        String url = "CreateMM&user=Ravi%20Kumar&task=0&pstyle=&mode=DIRECT&style=SH-1001%20Oxford%20Blue,&mtrs=10,"
                + "&rate=5,&edd=7,&mdate=";
        assertEquals("Unknown device", refusal(host, url + today + "&comm=Fabric&edit=0&deviceid=ffff000000000009"
                + "&party=Arvind%20Stores&pur=01960"));
        assertEquals("Commodity Glove is not allowed on this device", refusal(host, url + today
                + "&comm=Glove&edit=0&deviceid=" + DEVICE + "&party=Arvind%20Stores&pur=01960"));
        // 31-02-2026 is not a real calendar day, so the date check refuses it even though the
        // format is right.
        assertEquals("Invalid date: 31-02-2026", refusal(host, url + "31-02-2026&comm=Fabric&edit=0&deviceid="
                + DEVICE + "&party=Arvind%20Stores&pur=01960"));
        assertEquals("Unknown purpose: 02101", refusal(host, url + today + "&comm=Fabric&edit=0&deviceid="
                + DEVICE + "&party=Arvind%20Stores&pur=02101"));
        assertEquals("Unknown channel: CH11", refusal(host, url + today + "&comm=Fabric&edit=0&deviceid="
                + DEVICE + "&party=Mehta&new=1&cha=CH11&pur=01960"));
        // An edit (edit=1) that names a document number absent from the store; the slashes are
        // sent as %2F.
        assertEquals("Activity AM/F/0042 not found", refusal(host, url + today + "&comm=Fabric&edit=1&isodocno=AM%2FF%2F0042"
                + "&deviceid=" + DEVICE + "&party=Arvind%20Stores&pur=01960"));
        // No refused request may leave a record behind.
        assertEquals(0, storedActivities().length());
    }

    /** Switches Settings to Yarn, as the user does; the form it returns to. */
    static RecordActivity yarnForm(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        settle();
        find(shown(main), R.id.optYarn).performClick();
        click(find(shown(main), R.id.btnSSubmit));
        return (RecordActivity) shown(main);
    }

    /** Fills product row i of a Yarn (or other commodity's) form. */
    static void yarnRow(RecordActivity form, int i, String product, String qty, String rate, String edd) {
        View row = ((LinearLayout) find(form, R.id.product_layout)).getChildAt(i);
        pick(row.findViewById(R.id.txtyProduct), product.substring(0, 4), product);
        typeText(row, R.id.txtyQty, qty);
        typeText(row, R.id.txtyRate, rate);
        typeText(row, R.id.txtyEDD, edd);
    }
}
