package com.obrora.sudarshana.activitymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.vision.barcode.Barcode;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Issue 4: RecordActivity (drawer item "Record Activity") against stubs/server's CreateMM and getActivityforIsoDocNo. */
@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {

    @Before
    public void server() throws Exception {
        AppHarness.startServer();
    }

    @After
    public void stop() throws Exception {
        AppHarness.stopServer();
    }

    @Test
    public void fabricActivityWithTwoRowsIsSavedAsSent() throws Exception {
        MainActivity main = AppHarness.launch(AppHarness.DEVICE);
        RecordActivity form = (RecordActivity) AppHarness.open(main, R.id.nav_minutes);
        header(form, "Kapoor", "Kapoor Textiles", "DIRECT", "Order Booking", "Samples & prices");
        assertEquals("Delhi", text(form, R.id.txtCity));
        fabricRow(form, 0, "SH-1001 Oxford Blue", "120", "55", "7");
        form.getView().findViewById(R.id.imgAddStyle).performClick();
        AppHarness.settle();
        fabricRow(form, 1, "DN-3001 Indigo Denim", "80", "60", "10");
        create(form);

        JSONObject saved = activities().getJSONObject(0);
        assertEquals("AM/F/0001", saved.getString("isodocno"));
        assertEquals("Ravi Kumar", saved.getString("user"));
        assertEquals(AppHarness.DEVICE, saved.getString("deviceid"));
        assertEquals(new java.text.SimpleDateFormat("dd-MM-yyyy").format(new java.util.Date()), saved.getString("mdate"));
        assertEquals("10:5AM", saved.getString("ftime"));
        assertEquals("Fabric", saved.getString("comm"));
        assertEquals("01960", saved.getString("pur"));
        assertEquals("Samples & prices", saved.getString("agenda"));
        JSONArray rows = saved.getJSONArray("D");
        assertEquals(2, rows.length());
        assertEquals("DN-3001 Indigo Denim", rows.getJSONObject(1).getString("style"));
        assertEquals("10", rows.getJSONObject(1).getString("edd"));
        assertEquals("", text(form, R.id.txtParty));
        assertEquals(0, ((LinearLayout) form.getView().findViewById(R.id.product_layout)).getChildCount());
    }

    @Test
    public void newPartyActivityOpensForEditingAsSavedAndUpdatesTheSameRecord() throws Exception {
        MainActivity main = AppHarness.launch(AppHarness.DEVICE);
        RecordActivity form = (RecordActivity) AppHarness.open(main, R.id.nav_minutes);
        form.getView().findViewById(R.id.lseNew).performClick();
        assertEquals(View.VISIBLE, form.getView().findViewById(R.id.input_layout_NewParty).getVisibility());
        assertEquals(View.VISIBLE, form.getView().findViewById(R.id.spreChannel).getVisibility());
        set(form, R.id.txtNewParty, "Mehta & Co");
        set(form, R.id.spreChannel, "Wholesaler");
        set(form, R.id.txtCity, "Jaipur");
        header(form, null, null, "PHONE", "Stock Sales", "Stock lot offer");
        // the date picker offers today back to six days
        touch(form.getView().findViewById(R.id.dtpDate));
        android.app.DatePickerDialog dates = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.add(java.util.Calendar.DATE, -6);
        assertTrue(Math.abs(dates.getDatePicker().getMinDate() - day.getTimeInMillis()) < 60000);
        day.add(java.util.Calendar.DATE, 4);
        dates.updateDate(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DATE));
        AppHarness.answer(DialogInterface.BUTTON_POSITIVE);
        String date = new java.text.SimpleDateFormat("dd-MM-yyyy").format(day.getTime());
        assertEquals(date, text(form, R.id.dtpDate));
        set(form, R.id.sprGrade, "DOWN");
        fabricRow(form, 0, "SU-2001 Worsted Grey", "300", "90", null);
        create(form);
        JSONObject saved = activities().getJSONObject(0);
        assertEquals("1", saved.getString("new"));
        assertEquals("CH02", saved.getString("cha"));
        assertEquals("Mehta & Co", saved.getString("party"));
        assertEquals("DOWN", saved.getString("grade"));
        assertEquals(date, saved.getString("mdate"));

        // ViewAdapter's Edit button
        form = edit(main, "AM/F/0001");
        assertEquals(View.VISIBLE, form.getView().findViewById(R.id.input_layout_NewParty).getVisibility());
        assertEquals("Mehta & Co", text(form, R.id.txtNewParty));
        assertEquals("Wholesaler", text(form, R.id.spreChannel));
        assertEquals("Jaipur", text(form, R.id.txtCity));
        assertEquals("Stock Sales", text(form, R.id.sprPurpose));
        assertEquals("DOWN", text(form, R.id.sprGrade));
        assertEquals("PHONE", text(form, R.id.sprMode));
        assertEquals(date, text(form, R.id.dtpDate));
        assertEquals("10:5AM", text(form, R.id.dtpFTime));
        assertEquals("45", text(form, R.id.txtDuration));
        LinearLayout rows = form.getView().findViewById(R.id.product_layout);
        assertEquals(1, rows.getChildCount());
        assertEquals("SU-2001 Worsted Grey", ((TextView) rows.getChildAt(0).findViewById(R.id.txtStyle)).getText().toString());
        assertEquals("300", ((TextView) rows.getChildAt(0).findViewById(R.id.txtMtrs)).getText().toString());

        ((TextView) rows.getChildAt(0).findViewById(R.id.txtMtrs)).setText("350");
        set(form, R.id.txtAgenda, "Stock lot offer, revised");
        create(form);
        JSONArray all = activities();
        assertEquals(1, all.length());
        assertEquals("AM/F/0001", all.getJSONObject(0).getString("isodocno"));
        assertEquals("350", all.getJSONObject(0).getJSONArray("D").getJSONObject(0).getString("mtrs"));
        assertEquals("Stock lot offer, revised", all.getJSONObject(0).getString("agenda"));
        assertEquals("CH02", all.getJSONObject(0).getString("cha"));
        assertTrue(AppHarness.shown(main) instanceof ViewActivity);
    }

    @Test
    public void yarnRowsAreSavedByProductIdAndProceedWithSameTermsKeepsTheHeader() throws Exception {
        MainActivity main = AppHarness.launch(AppHarness.DEVICE);
        shadowOf(main).clickMenuItem(R.id.action_settings);
        AppHarness.settle();
        AppHarness.shown(main).getView().findViewById(R.id.optYarn).performClick();
        AppHarness.shown(main).getView().findViewById(R.id.btnSSubmit).performClick();
        AppHarness.settle();
        RecordActivity form = (RecordActivity) AppHarness.shown(main);
        header(form, "Shree", "Shree Weaving Mills", "DIRECT", "Order Booking", "Winter programme");
        yarnRow(form, 0, "Cotton 30s Combed", "500", "210", "15");
        form.getView().findViewById(R.id.imgAddStyle).performClick();
        AppHarness.settle();
        yarnRow(form, 1, "Polyester 2/60s", "250", "180", "20");
        create(form);
        // Yarn's MaxStyleEntry is 2: the next entry keeps the header
        assertEquals("Proceed with Same Terms?", message());
        AppHarness.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Shree Weaving Mills", text(form, R.id.txtParty));
        yarnRow(form, 0, "Cotton 40s Carded", "100", "230", "15");
        create(form);

        JSONArray all = activities();
        assertEquals(2, all.length());
        JSONObject first = all.getJSONObject(0);
        assertEquals("AM/Y/0001", first.getString("isodocno"));
        assertEquals("Yarn", first.getString("comm"));
        assertEquals("", first.getJSONArray("D").getJSONObject(0).getString("style"));
        assertEquals("Y6002", first.getJSONArray("D").getJSONObject(1).getString("pid"));
        assertEquals("Winter programme", all.getJSONObject(1).getString("agenda"));
        assertEquals("Y4001", all.getJSONObject(1).getJSONArray("D").getJSONObject(0).getString("pid"));
        assertEquals("", text(form, R.id.txtParty));

        form = edit(main, "AM/Y/0001");
        LinearLayout rows = form.getView().findViewById(R.id.product_layout);
        assertEquals(2, rows.getChildCount());
        assertEquals("Cotton 30s Combed", ((TextView) rows.getChildAt(0).findViewById(R.id.txtyProduct)).getText().toString());
        assertEquals("Polyester 2/60s", ((TextView) rows.getChildAt(1).findViewById(R.id.txtyProduct)).getText().toString());
        assertEquals("180", ((TextView) rows.getChildAt(1).findViewById(R.id.txtyRate)).getText().toString());
    }

    @Test
    public void pickedContactAndScannedStyleLandInTheForm() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.CAMERA);
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        MainActivity main = AppHarness.launch(AppHarness.DEVICE);
        RecordActivity form = (RecordActivity) AppHarness.open(main, R.id.nav_minutes);

        form.getView().findViewById(R.id.imgPhoneBook).performClick();
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, picker.getData());
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 8)));
        AppHarness.settle();
        assertEquals("Anita Desai", text(form, R.id.txtCP));
        assertEquals("9876543210", text(form, R.id.txtCN));

        set(form, R.id.sprPurpose, "Order Booking");
        View row = ((LinearLayout) form.getView().findViewById(R.id.product_layout)).getChildAt(0);
        row.findViewById(R.id.imgscan).performClick();
        Intent scanner = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(BarcodeReaderActivity.class.getName(), scanner.getComponent().getClassName());
        Barcode barcode = new Barcode();
        barcode.rawValue = "SH-1002 Chambray White";
        shadowOf(main).receiveResult(scanner, Activity.RESULT_OK,
                new Intent().putExtra(BarcodeReaderActivity.KEY_CAPTURED_BARCODE, barcode));
        AppHarness.settle();
        assertEquals("SH-1002 Chambray White", ((TextView) row.findViewById(R.id.txtStyle)).getText().toString());
    }

    /** The device's contacts: two people, the one with id 8 having a phone number. */
    public static class PhoneContacts extends ContentProvider {
        static final Object[][] PEOPLE = {{7L, "Rahul Nair", "0", null}, {8L, "Anita Desai", "1", "9876543210"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            boolean phones = uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString());
            MatrixCursor cursor = new MatrixCursor(phones
                    ? new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER}
                    : new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts.HAS_PHONE_NUMBER});
            for (Object[] person : PEOPLE) {
                if (phones && person[3] != null
                        && selection.equals(ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + person[0])) {
                    cursor.addRow(new Object[]{person[0], person[3]});
                } else if (!phones && person[0].equals(ContentUris.parseId(uri))) {
                    cursor.addRow(new Object[]{person[0], person[1], person[2]});
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void formRefusesMissingOrOutOfRangeFieldsAndSendsNothing() throws Exception {
        MainActivity main = AppHarness.launch(AppHarness.DEVICE);
        RecordActivity form = (RecordActivity) AppHarness.open(main, R.id.nav_minutes);
        header(form, null, null, "DIRECT", "Order Booking", "Visit");
        fabricRow(form, 0, "SH-1001 Oxford Blue", "120", "55", "7");
        byte[] store = Files.readAllBytes(AppHarness.serverFile("store.json").toPath());
        android.app.Dialog shown = ShadowDialog.getLatestDialog();

        tapCreate(form);
        assertEquals("Enter Party", error(form.getView().findViewById(R.id.input_layout_Party)));
        pick(form.getView().findViewById(R.id.txtParty), "Arv", "Arvind Stores");
        set(form, R.id.txtDuration, "150");
        tapCreate(form);
        assertEquals("Max Duration 120 mins", error(form.getView().findViewById(R.id.input_layout_duration)));
        set(form, R.id.txtDuration, "45");
        View row = ((LinearLayout) form.getView().findViewById(R.id.product_layout)).getChildAt(0);
        ((TextView) row.findViewById(R.id.txtStyle)).setText("");
        tapCreate(form);
        assertEquals("Enter Style", error(row.findViewById(R.id.input_layout_style)));

        assertTrue(shown == ShadowDialog.getLatestDialog());
        assertTrue(java.util.Arrays.equals(store, Files.readAllBytes(AppHarness.serverFile("store.json").toPath())));
    }

    @Test
    public void serverRefusesWhatItCannotFileAndKeepsNothing() throws Exception {
        String today = new java.text.SimpleDateFormat("dd-MM-yyyy").format(new java.util.Date());
        String url = "https://activity-server.example/ActivityManager/AM6.2.php?flag=CreateMM&user=Ravi%20Kumar"
                + "&task=0&pstyle=&mode=DIRECT&style=SH-1001%20Oxford%20Blue,&mtrs=10,&rate=5,&edd=7,&mdate=";
        assertEquals("Unknown device", refusal(url + today + "&comm=Fabric&edit=0&deviceid=ffff000000000009"
                + "&party=Arvind%20Stores&pur=01960"));
        assertEquals("Commodity Glove is not allowed on this device", refusal(url + today
                + "&comm=Glove&edit=0&deviceid=" + AppHarness.DEVICE + "&party=Arvind%20Stores&pur=01960"));
        assertEquals("Invalid date: 31-02-2026", refusal(url + "31-02-2026&comm=Fabric&edit=0&deviceid="
                + AppHarness.DEVICE + "&party=Arvind%20Stores&pur=01960"));
        assertEquals("Unknown purpose: 02101", refusal(url + today + "&comm=Fabric&edit=0&deviceid="
                + AppHarness.DEVICE + "&party=Arvind%20Stores&pur=02101"));
        assertEquals("Unknown channel: CH11", refusal(url + today + "&comm=Fabric&edit=0&deviceid="
                + AppHarness.DEVICE + "&party=Mehta&new=1&cha=CH11&pur=01960"));
        assertEquals("Activity AM/F/0042 not found", refusal(url + today + "&comm=Fabric&edit=1&isodocno=AM%2FF%2F0042"
                + "&deviceid=" + AppHarness.DEVICE + "&party=Arvind%20Stores&pur=01960"));
        assertEquals(0, activities().length());
    }

    // ---- the user's steps ----

    /** Fills the header: time by the time picker, duration, party by its autocomplete, mode, purpose, agenda. */
    static void header(RecordActivity form, String typed, String party, String mode, String purpose, String agenda) {
        touch(form.getView().findViewById(R.id.dtpFTime));
        android.app.TimePickerDialog picker = (android.app.TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(10, 5);
        AppHarness.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("10:5AM", text(form, R.id.dtpFTime));
        set(form, R.id.txtDuration, "45");
        if (party != null) {
            pick(form.getView().findViewById(R.id.txtParty), typed, party);
        }
        set(form, R.id.sprMode, mode);
        set(form, R.id.sprPurpose, purpose);
        set(form, R.id.txtAgenda, agenda);
    }

    /** Fills product row i of a Fabric form. */
    static void fabricRow(RecordActivity form, int i, String style, String mtrs, String rate, String edd) {
        View row = ((LinearLayout) form.getView().findViewById(R.id.product_layout)).getChildAt(i);
        pick(row.findViewById(R.id.txtStyle), style.substring(0, 4), style);
        ((TextView) row.findViewById(R.id.txtMtrs)).setText(mtrs);
        ((TextView) row.findViewById(R.id.txtRate)).setText(rate);
        if (edd != null) {
            ((TextView) row.findViewById(R.id.txtEDD)).setText(edd);
        }
    }

    /** Fills product row i of a Yarn (or other commodity's) form. */
    static void yarnRow(RecordActivity form, int i, String product, String qty, String rate, String edd) {
        View row = ((LinearLayout) form.getView().findViewById(R.id.product_layout)).getChildAt(i);
        pick(row.findViewById(R.id.txtyProduct), product.substring(0, 4), product);
        ((TextView) row.findViewById(R.id.txtyQty)).setText(qty);
        ((TextView) row.findViewById(R.id.txtyRate)).setText(rate);
        ((TextView) row.findViewById(R.id.txtyEDD)).setText(edd);
    }

    /** Opens the saved activity for editing as ViewAdapter's Edit button does. */
    static RecordActivity edit(MainActivity main, String isodocno) {
        android.os.Bundle bundle = new android.os.Bundle();
        bundle.putString("EditActivity", "1");
        bundle.putString("IsoDocNo", isodocno);
        RecordActivity form = new RecordActivity();
        form.setArguments(bundle);
        main.getSupportFragmentManager().beginTransaction().replace(R.id.flContent, form).commit();
        AppHarness.settle();
        return form;
    }

    /** Types the start of an item into an autocomplete field and picks the item from its drop-down. */
    static void pick(AutoCompleteTextView field, String typed, String item) {
        field.requestFocus();
        field.setText(typed);
        AppHarness.settle();
        field.showDropDown();
        AppHarness.settle();
        for (int i = 0; i < field.getAdapter().getCount(); i++) {
            if (field.getAdapter().getItem(i).equals(item)) {
                field.setListSelection(i);
            }
        }
        field.performCompletion();
        AppHarness.settle();
        assertEquals(item, field.getText().toString());
    }

    /** Taps Create and answers "Sure to Create?" with Yes. */
    static void create(RecordActivity form) {
        tapCreate(form);
        assertEquals("Sure to Create?", message());
        AppHarness.answer(DialogInterface.BUTTON_POSITIVE);
    }

    static void tapCreate(RecordActivity form) {
        View button = form.getView().findViewById(R.id.btnCreate);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        touch(button);
    }

    static String error(View layout) {
        return String.valueOf(((com.google.android.material.textfield.TextInputLayout) layout).getError());
    }

    /** Sends a CreateMM as the app does; returns the server's message, which must be a refusal. */
    static String refusal(String url) throws Exception {
        JSONObject answer = new JSONObject(new ServiceHandler().makeServiceCall(url, ServiceHandler.GET))
                .getJSONArray("MM").getJSONObject(0);
        assertEquals("1", answer.getString("err"));
        return answer.getString("msg");
    }

    /** The message of the dialog on screen. */
    static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    static void touch(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        AppHarness.settle();
    }

    static void set(RecordActivity form, int id, String text) {
        ((TextView) form.getView().findViewById(id)).setText(text);
        AppHarness.settle();
    }

    static String text(RecordActivity form, int id) {
        return ((TextView) form.getView().findViewById(id)).getText().toString();
    }

    /** What the server holds: its activities table in store.json. */
    static JSONArray activities() throws Exception {
        JSONObject store = new JSONObject(new String(Files.readAllBytes(AppHarness.serverFile("store.json").toPath()),
                StandardCharsets.UTF_8));
        return store.has("activities") ? store.getJSONArray("activities") : new JSONArray();
    }
}
