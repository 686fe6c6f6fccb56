package com.obrora.sudarshana.activitymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
        ((TextView) row.findViewById(R.id.txtEDD)).setText(edd);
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
        View button = form.getView().findViewById(R.id.btnCreate);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        touch(button);
        AppHarness.answer(DialogInterface.BUTTON_POSITIVE);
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
