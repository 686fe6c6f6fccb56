package com.obrora.sudarshana.activitymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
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
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** Issue 7: TaskPlanning (nav_task) and ViewTask (nav_viewtask) against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class TasksTest {

    @Before
    public void server() throws Exception {
        AppHarness.startServer();
    }

    @After
    public void stop() throws Exception {
        AppHarness.stopServer();
    }

    @Test
    public void plannedTaskIsSavedAsSentAndTheFormClears() throws Exception {
        MainActivity main = AppHarness.launch(AppHarness.DEVICE);
        AppHarness.open(main, R.id.nav_task);
        assertTrue(AppHarness.shown(main) instanceof TaskPlanning);
        pickParty(main, "Kapoor Textiles");
        assertEquals("Delhi", text(main, R.id.txttCity));
        fill(main, "Mr. Kapoor & Son", "9876543210", "PHONE", "Order Booking", "Winter order & swatches");
        save(main);

        JSONObject task = tasks().getJSONObject(0);
        assertEquals(1, tasks().length());
        String[][] stored = {{"isodocno", "TP/1"}, {"user", "Ravi Kumar"}, {"deviceid", AppHarness.DEVICE},
                {"comm", "Fabric"}, {"mdate", day(1)}, {"new", "0"}, {"cha", ""}, {"party", "Kapoor Textiles"},
                {"city", "Delhi"}, {"cp", "Mr. Kapoor & Son"}, {"cn", "9876543210"}, {"mode", "PHONE"},
                {"pur", "01960"}, {"agenda", "Winter order & swatches"}};
        for (String[] field : stored) {
            assertEquals(field[0], field[1], task.getString(field[0]));
        }
        assertEquals("", text(main, R.id.txttParty));
        assertEquals("", text(main, R.id.txttAgenda));
        assertEquals(day(1), text(main, R.id.dtptDate));
    }

    @Test
    public void newPartyTaskIsListedAndEditedInPlace() throws Exception {
        MainActivity main = AppHarness.launch(AppHarness.DEVICE);
        AppHarness.open(main, R.id.nav_task);
        main.findViewById(R.id.lstNew).performClick();
        type(main, R.id.txttNewParty, "Sharma Fabrics & Co");
        type(main, R.id.sprtChannel, "Wholesaler");
        type(main, R.id.txttCity, "Jaipur");
        fill(main, "Anil Sharma", "9123456789", "DIRECT", "Sampling Request", "Show the summer range");
        save(main);
        JSONObject task = tasks().getJSONObject(0);
        assertEquals("1", task.getString("new"));
        assertEquals("CH02", task.getString("cha"));
        assertEquals("01958", task.getString("pur"));

        // The list: names read back, edit and delete offered for the device's own task
        AppHarness.open(main, R.id.nav_viewtask);
        RecyclerView list = list(main);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertEquals(day(1), text(row, R.id.txttMDate));
        assertEquals("Sharma Fabrics & Co", text(row, R.id.txttParty));
        assertEquals("Show the summer range", text(row, R.id.txttAgenda));
        assertEquals("Sampling Request", text(row, R.id.txttPurpose));
        assertEquals("TP/1", text(row, R.id.txttIsoDocNo));
        assertEquals(View.VISIBLE, row.findViewById(R.id.btntDelete).getVisibility());

        // Edit: the form comes back as saved
        row.findViewById(R.id.btntEdit).performClick();
        AppHarness.settle();
        assertTrue(AppHarness.shown(main) instanceof TaskPlanning);
        assertEquals("1", AppHarness.shown(main).getArguments().getString("EditTask"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.input_layout_tNewParty).getVisibility());
        String[][] form = {{"Sharma Fabrics & Co", "" + R.id.txttNewParty}, {"Wholesaler", "" + R.id.sprtChannel},
                {"Jaipur", "" + R.id.txttCity}, {"Anil Sharma", "" + R.id.txttCP}, {"9123456789", "" + R.id.txttCN},
                {"DIRECT", "" + R.id.sprtMode}, {"Sampling Request", "" + R.id.sprtPurpose},
                {"Show the summer range", "" + R.id.txttAgenda}, {day(1), "" + R.id.dtptDate}};
        for (String[] field : form) {
            assertEquals(field[0], text(main, Integer.parseInt(field[1])));
        }

        // Another date through the app's own picker, another purpose and agenda: the same task changes
        main.findViewById(R.id.dtptDate).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 10);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));
        AppHarness.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(day(10), text(main, R.id.dtptDate));
        type(main, R.id.sprtPurpose, "Follow Up");
        type(main, R.id.txttAgenda, "Collect the sample feedback");
        save(main);
        assertEquals(1, tasks().length());
        task = tasks().getJSONObject(0);
        assertEquals("TP/1", task.getString("isodocno"));
        assertEquals("01959", task.getString("pur"));
        assertEquals(day(10), task.getString("mdate"));
        assertEquals("Collect the sample feedback", task.getString("agenda"));
        assertEquals("CH02", task.getString("cha"));

        // Back on the list, showing the change
        assertTrue(AppHarness.shown(main) instanceof ViewTask);
        row = list(main).getChildAt(0);
        assertEquals("Follow Up", text(row, R.id.txttPurpose));
        assertEquals(day(10), text(row, R.id.txttMDate));
    }

    @Test
    public void taskIsDeletedOnlyAfterConfirmation() throws Exception {
        MainActivity main = AppHarness.launch(AppHarness.DEVICE);
        AppHarness.open(main, R.id.nav_task);
        pickParty(main, "Arvind Stores");
        fill(main, "", "", "EMAIL", "Stock Sales", "Clear old stock");
        save(main);
        AppHarness.open(main, R.id.nav_viewtask);

        list(main).getChildAt(0).findViewById(R.id.btntDelete).performClick();
        AppHarness.answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, list(main).getAdapter().getItemCount());
        assertEquals(1, tasks().length());

        list(main).getChildAt(0).findViewById(R.id.btntDelete).performClick();
        AppHarness.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list(main).getAdapter().getItemCount());
        assertEquals(0, tasks().length());
    }

    @Test
    public void formRefusesMissingPartyModeAndPurposeWithoutSending() throws Exception {
        MainActivity main = AppHarness.launch(AppHarness.DEVICE);
        AppHarness.open(main, R.id.nav_task);
        type(main, R.id.txttCity, "Delhi");
        fill(main, "", "", "", "", "Visit");
        create(main);
        assertEquals("Enter Party", error(main, R.id.input_layout_tParty));

        type(main, R.id.txttParty, "Unknown Traders");
        create(main);
        assertEquals("Party does not exist", error(main, R.id.input_layout_tParty));

        pickParty(main, "Kapoor Textiles");
        create(main);
        assertEquals("Select Mode of Contact", ((TextView) main.findViewById(R.id.sprtMode)).getError().toString());

        type(main, R.id.sprtMode, "DIRECT");
        create(main);
        assertEquals("Select Purpose", ((TextView) main.findViewById(R.id.sprtPurpose)).getError().toString());

        // A sampling request needs a contact person
        type(main, R.id.sprtPurpose, "Sampling Request");
        create(main);
        assertEquals("Enter Contact Person", error(main, R.id.input_layout_tCP));

        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof androidx.appcompat.app.AlertDialog));
        assertEquals(0, tasks().length());
    }

    @Test
    public void pickedContactFillsContactPersonAndNumber() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        MainActivity main = AppHarness.launch(AppHarness.DEVICE);
        AppHarness.open(main, R.id.nav_task);
        main.findViewById(R.id.imgtPhoneBook).performClick();
        ShadowActivity shadow = shadowOf(main);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        shadow.receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7)));
        AppHarness.settle();
        assertEquals("Priya Menon", text(main, R.id.txttCP));
        assertEquals("9840012345", text(main, R.id.txttCN));
    }

    @Test
    public void listHoldsOnlyThisDevicesTasksOfItsCommodityAndOthersCannotBeTouched() throws Exception {
        MainActivity main = AppHarness.launch(AppHarness.DEVICE);
        AppHarness.open(main, R.id.nav_task);
        pickParty(main, "Lakshmi Garments");
        fill(main, "", "", "DIRECT", "Order Booking", "Book the autumn order");
        save(main);
        // The same device under Yarn, and another device: sent as the app sends them
        assertEquals("0", call("activity-server.example", "CreateTask&user=Ravi%20Kumar&comm=Yarn&edit=0&deviceid="
                + AppHarness.DEVICE + "&isodocno=&mdate=" + day(2) + "&new=0&cha=&party=Knit%20~%20Knot&city=Ludhiana"
                + "&cp=&cn=&mode=PHONE&pur=01963&agenda=Yarn%20stock"));
        assertEquals("0", call("activity-server.example", "CreateTask&user=Arjun%20Rao&comm=Fabric&edit=0"
                + "&deviceid=c0ffee0000000003&isodocno=&mdate=" + day(3) + "&new=0&cha=&party=Arvind%20Stores"
                + "&city=Ahmedabad&cp=&cn=&mode=DIRECT&pur=01960&agenda=Arjun's%20visit"));
        assertEquals("Knit & Knot", tasks().getJSONObject(1).getString("party"));

        AppHarness.open(main, R.id.nav_viewtask);
        assertEquals(1, list(main).getAdapter().getItemCount());
        assertEquals("Lakshmi Garments", text(list(main).getChildAt(0), R.id.txttParty));

        // Another device's task is neither changed nor deleted by this one
        assertEquals("1", call("activity-server.example", "CreateTask&user=Ravi%20Kumar&comm=Fabric&edit=1&deviceid="
                + AppHarness.DEVICE + "&isodocno=TP/3&mdate=" + day(3) + "&new=0&cha=&party=Arvind%20Stores"
                + "&city=Ahmedabad&cp=&cn=&mode=DIRECT&pur=01960&agenda=Taken"));
        assertEquals("1", call("tasks.example", "deleteTask&deviceid=" + AppHarness.DEVICE + "&isodocno=TP/3"));
        assertEquals(3, tasks().length());
        assertEquals("Arjun's visit", tasks().getJSONObject(2).getString("agenda"));
    }

    /** A contacts provider holding one contact with one number. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
                MatrixCursor phones = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
                if (selection.equals(ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = 7")) {
                    phones.addRow(new Object[]{"9840012345"});
                }
                return phones;
            }
            MatrixCursor contact = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            contact.addRow(new Object[]{ContentUris.parseId(uri), "Priya Menon", "1"});
            return contact;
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

    /** Types a party's first letters and picks it from the suggestions, as the user does. */
    static void pickParty(MainActivity main, String party) {
        AutoCompleteTextView view = main.findViewById(R.id.txttParty);
        view.setText(party.substring(0, 3));
        AppHarness.settle();
        view.showDropDown();
        AppHarness.settle();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            if (view.getAdapter().getItem(i).equals(party)) view.setListSelection(i);
        }
        view.performCompletion();
        AppHarness.settle();
    }

    static void fill(MainActivity main, String cp, String cn, String mode, String purpose, String agenda) {
        type(main, R.id.txttCP, cp);
        type(main, R.id.txttCN, cn);
        type(main, R.id.sprtMode, mode);
        type(main, R.id.sprtPurpose, purpose);
        type(main, R.id.txttAgenda, agenda);
    }

    /** Taps Create (a touch, as the button listens for). */
    static void create(MainActivity main) {
        View button = main.findViewById(R.id.btntCreate);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        AppHarness.settle();
    }

    /** Create, then Yes to "Sure to Create?". */
    static void save(MainActivity main) {
        create(main);
        AppHarness.answer(DialogInterface.BUTTON_POSITIVE);
    }

    static void type(MainActivity main, int id, String text) {
        ((TextView) main.findViewById(id)).setText(text);
    }

    static String text(Object in, int id) {
        View view = in instanceof View ? ((View) in).findViewById(id) : ((Activity) in).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    static String error(MainActivity main, int layout) {
        return String.valueOf(((TextInputLayout) main.findViewById(layout)).getError());
    }

    static RecyclerView list(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** The date the given days from today, as the app writes it. */
    static String day(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        return new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(c.getTime());
    }

    /** Sends one AM6.2.php request as the app does; returns the answer's err. */
    static String call(String host, String flagAndParams) throws Exception {
        String answer = new ServiceHandler().makeServiceCall("https://" + host + "/ActivityManager/AM6.2.php?flag="
                + flagAndParams, 1);
        return new JSONObject(answer).getJSONArray("MM").getJSONObject(0).getString("err");
    }

    /** The tasks stubs/server holds. */
    static JSONArray tasks() throws Exception {
        JSONObject store = new JSONObject(new String(Files.readAllBytes(AppHarness.serverFile("store.json").toPath()), "UTF-8"));
        return store.has("tasks") ? store.getJSONArray("tasks") : new JSONArray();
    }
}
