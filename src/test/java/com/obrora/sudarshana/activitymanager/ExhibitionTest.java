package com.obrora.sudarshana.activitymanager;

import static com.obrora.sudarshana.activitymanager.RecordActivityTest.activities;
import static com.obrora.sudarshana.activitymanager.RecordActivityTest.error;
import static com.obrora.sudarshana.activitymanager.RecordActivityTest.message;
import static com.obrora.sudarshana.activitymanager.RecordActivityTest.pick;
import static com.obrora.sudarshana.activitymanager.RecordActivityTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/** Issue 5: Exhibition (drawer item "Exhibition") against stubs/server's CreateMM and getActivityforIsoDocNo. */
@RunWith(RobolectricTestRunner.class)
public class ExhibitionTest {

    @Before
    public void server() throws Exception {
        AppHarness.startServer();
    }

    @After
    public void stop() throws Exception {
        AppHarness.stopServer();
    }

    @Test
    public void entryWithTwoProductsAndTwoPhotosIsSavedServedBackAndUpdatedOnEdit() throws Exception {
        MainActivity main = AppHarness.launch(AppHarness.DEVICE);
        Exhibition form = (Exhibition) AppHarness.open(main, R.id.nav_exhibition);
        header(form, "Kapoor Textiles", "Sampling Request", "Swatches for the spring range");
        assertEquals("Delhi", text(form, R.id.txteCity));
        set(form, R.id.txteCP, "Anita Desai");
        set(form, R.id.txteCN, "9876543210");
        set(form, R.id.txteDeliveryAt, "Delhi office");
        row(form, 0, "SH-1001 Oxford Blue", "Swatch", "5", "Navy only");
        form.getView().findViewById(R.id.imgeAddStyle).performClick();
        AppHarness.settle();
        row(form, 1, "DN-3001 Indigo Denim", "Hanger", "2", "");
        // a gallery photo (800x600), one taken by the camera (160x90) and one taken off again
        cameraAndGallery();
        photo(main, form, new Intent().setData(Uri.fromFile(jpeg(800, 600))));
        photo(main, form, new Intent().putExtra("data", bitmap(160, 90)));
        photo(main, form, new Intent().putExtra("data", bitmap(90, 160)));
        LinearLayout strip = form.getView().findViewById(R.id.img_layout);
        assertEquals(6, strip.getChildCount());
        strip.getChildAt(5).performClick();
        assertEquals(4, strip.getChildCount());
        assertEquals(500, thumbnail(strip, 0).getWidth());
        assertEquals(281, thumbnail(strip, 1).getHeight());
        create(form);

        JSONObject saved = activities().getJSONObject(0);
        assertEquals("AM/F/0001", saved.getString("isodocno"));
        assertEquals("Texworld Paris 2027", saved.getString("event"));
        assertEquals("DIRECT", saved.getString("mode"));
        assertEquals("01958", saved.getString("pur"));
        assertEquals("Kapoor Textiles", saved.getString("party"));
        assertEquals("7", saved.getString("nfd"));
        JSONArray rows = saved.getJSONArray("D");
        assertEquals(2, rows.length());
        assertEquals("Swatch", rows.getJSONObject(0).getString("stype"));
        assertEquals("Navy only", rows.getJSONObject(0).getString("rem"));
        assertEquals("DN-3001 Indigo Denim", rows.getJSONObject(1).getString("style"));
        assertEquals("2", rows.getJSONObject(1).getString("mtrs"));
        assertEquals(2, saved.getJSONArray("image").length());
        assertEquals(0, strip.getChildCount());
        assertEquals("", text(form, R.id.txtEvent));

        // the server serves the photos it stored, on the host the app asked
        JSONArray images = load("AM/F/0001").getJSONArray("I");
        assertEquals(2, images.length());
        assertEquals("https://activitymanager.example/ActivityManager/images/AM_F_0001_1.jpg",
                images.getJSONObject(0).getString("img"));
        assertEquals(375, served(images.getJSONObject(0).getString("img")).getHeight());
        assertEquals(281, served(images.getJSONObject(1).getString("img")).getHeight());

        // ViewAdapter's Edit button on the entry (an evt row)
        form = edit(main, "AM/F/0001");
        assertEquals("Texworld Paris 2027", text(form, R.id.txtEvent));
        assertEquals("Kapoor Textiles", text(form, R.id.txteParty));
        assertEquals("Sampling Request", text(form, R.id.sprePurpose));
        assertEquals("Delhi office", text(form, R.id.txteDeliveryAt));
        assertEquals("9876543210", text(form, R.id.txteCN));
        LinearLayout products = form.getView().findViewById(R.id.eproduct_layout);
        assertEquals(2, products.getChildCount());
        assertEquals("Hanger", ((TextView) products.getChildAt(1).findViewById(R.id.sprSType)).getText().toString());
        assertEquals("Navy only", ((TextView) products.getChildAt(0).findViewById(R.id.txtRemarks)).getText().toString());
        strip = form.getView().findViewById(R.id.img_layout);
        assertEquals(4, strip.getChildCount());
        assertEquals(375, thumbnail(strip, 0).getHeight());
        assertEquals(281, thumbnail(strip, 1).getHeight());

        // the first photo taken off, a quantity changed: the same record, its photos replaced
        strip.getChildAt(1).performClick();
        ((TextView) products.getChildAt(1).findViewById(R.id.txtMtrs)).setText("3");
        create(form);
        JSONArray all = activities();
        assertEquals(1, all.length());
        assertEquals("3", all.getJSONObject(0).getJSONArray("D").getJSONObject(1).getString("mtrs"));
        images = load("AM/F/0001").getJSONArray("I");
        assertEquals(1, images.length());
        assertEquals(281, served(images.getJSONObject(0).getString("img")).getHeight());
        assertTrue(!AppHarness.serverFile("www/ActivityManager/images/AM_F_0001_2.jpg").exists());
        assertTrue(AppHarness.shown(main) instanceof ViewActivity);
    }

    @Test
    public void newPartyYardageEntryKeepsItsChannelThroughAnEdit() throws Exception {
        MainActivity main = AppHarness.launch(AppHarness.DEVICE);
        Exhibition form = (Exhibition) AppHarness.open(main, R.id.nav_exhibition);
        form.getView().findViewById(R.id.lseNew).performClick();
        assertEquals(View.VISIBLE, form.getView().findViewById(R.id.input_layout_eNewParty).getVisibility());
        set(form, R.id.txteNewParty, "Mehta & Co");
        set(form, R.id.spreChannel, "Garment Manufacturer");
        set(form, R.id.txteCity, "Surat");
        header(form, null, "Yardage Request", "Denim yardage");
        set(form, R.id.txteCP, "R Mehta");
        set(form, R.id.txteCN, "9123456780");
        set(form, R.id.txteDeliveryAt, "Surat mill");
        LinearLayout products = form.getView().findViewById(R.id.eproduct_layout);
        View row = products.getChildAt(0);
        assertEquals(View.GONE, row.findViewById(R.id.sprSType).getVisibility());
        pick(row.findViewById(R.id.txtStyle), "DN-3", "DN-3001 Indigo Denim");
        ((TextView) row.findViewById(R.id.txtMtrs)).setText("60");
        ((TextView) row.findViewById(R.id.txtRate)).setText("95");
        tapCreate(form);
        assertEquals("Invalid Meters", error(row.findViewById(R.id.input_layout_mtrs)));
        ((TextView) row.findViewById(R.id.txtMtrs)).setText("25.5");
        create(form);

        form = edit(main, "AM/F/0001");
        assertEquals("Mehta & Co", text(form, R.id.txteNewParty));
        assertEquals("Garment Manufacturer", text(form, R.id.spreChannel));
        assertEquals(0, ((LinearLayout) form.getView().findViewById(R.id.img_layout)).getChildCount());
        create(form);
        JSONArray all = activities();
        assertEquals(1, all.length());
        JSONObject saved = all.getJSONObject(0);
        assertEquals("1", saved.getString("new"));
        assertEquals("CH03", saved.getString("cha"));
        assertEquals("Mehta & Co", saved.getString("party"));
        assertEquals("01976", saved.getString("pur"));
        JSONObject line = saved.getJSONArray("D").getJSONObject(0);
        assertEquals("Y", line.getString("stype"));
        assertEquals("25.5", line.getString("mtrs"));
        assertEquals("95", line.getString("rate"));
    }

    @Test
    public void formRefusesAMissingOrUnknownEventOrPartyAndSendsNothing() throws Exception {
        MainActivity main = AppHarness.launch(AppHarness.DEVICE);
        Exhibition form = (Exhibition) AppHarness.open(main, R.id.nav_exhibition);
        set(form, R.id.sprePurpose, "Visitor Enquiry");
        set(form, R.id.txteAgenda, "Visit");
        byte[] store = Files.readAllBytes(AppHarness.serverFile("store.json").toPath());
        android.app.Dialog shown = ShadowDialog.getLatestDialog();

        tapCreate(form);
        assertEquals("Enter Event Name", error(form.getView().findViewById(R.id.input_layout_event)));
        set(form, R.id.txtEvent, "Texworld Milan 2027");
        tapCreate(form);
        assertEquals("Event does not exist", error(form.getView().findViewById(R.id.input_layout_event)));
        pick(form.getView().findViewById(R.id.txtEvent), "Tex", "Texworld Paris 2027");
        tapCreate(form);
        assertEquals("Enter Party", error(form.getView().findViewById(R.id.input_layout_eParty)));

        assertTrue(shown == ShadowDialog.getLatestDialog());
        assertTrue(java.util.Arrays.equals(store, Files.readAllBytes(AppHarness.serverFile("store.json").toPath())));
    }

    @Test
    public void serverRefusesAnImageThatIsNotAJpegAndKeepsNothing() throws Exception {
        String png = android.util.Base64.encodeToString(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10}, 0);
        String today = new java.text.SimpleDateFormat("dd-MM-yyyy").format(new java.util.Date());
        assertEquals("Image 2 is not a JPEG", RecordActivityTest.refusal("https://activitymanager.example/ActivityManager/"
                + "AM6.2.php?flag=CreateMM&user=Ravi%20Kumar&comm=Fabric&edit=0&deviceid=" + AppHarness.DEVICE
                + "&mdate=" + today + "&event=India%20ITME%202026&new=0&party=Arvind%20Stores&mode=DIRECT&pur=02101"
                + "&style=,&image=%2F9j%2F4AAQ~" + java.net.URLEncoder.encode(png, "UTF-8") + "~"));
        assertEquals(0, activities().length());
        assertTrue(!AppHarness.serverFile("www/ActivityManager/images").exists());
    }

    // ---- the user's steps ----

    /** Fills the header: the event by its autocomplete, the party (when given), purpose, agenda and NFD. */
    static void header(Exhibition form, String party, String purpose, String agenda) {
        pick(form.getView().findViewById(R.id.txtEvent), "Tex", "Texworld Paris 2027");
        if (party != null) {
            pick(form.getView().findViewById(R.id.txteParty), party.substring(0, 3), party);
        }
        set(form, R.id.sprePurpose, purpose);
        set(form, R.id.txteAgenda, agenda);
        set(form, R.id.txteNFD, "7");
    }

    /** Fills product row i for a Sampling Request: style, sample type, quantity, remarks. */
    static void row(Exhibition form, int i, String style, String sample, String qty, String remarks) {
        View row = ((LinearLayout) form.getView().findViewById(R.id.eproduct_layout)).getChildAt(i);
        pick(row.findViewById(R.id.txtStyle), style.substring(0, 4), style);
        ((TextView) row.findViewById(R.id.sprSType)).setText(sample);
        ((TextView) row.findViewById(R.id.txtMtrs)).setText(qty);
        ((TextView) row.findViewById(R.id.txtRemarks)).setText(remarks);
    }

    /** The device's camera and gallery, which the photo chooser lists. */
    static void cameraAndGallery() throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName camera = new ComponentName("com.android.camera", "com.android.camera.Camera");
        pm.addActivityIfNotPresent(camera);
        pm.addIntentFilterForActivity(camera, new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        ComponentName gallery = new ComponentName("com.android.gallery3d", "com.android.gallery3d.app.Gallery");
        pm.addActivityIfNotPresent(gallery);
        IntentFilter pick = new IntentFilter(Intent.ACTION_GET_CONTENT);
        pick.addDataType("image/*");
        pm.addIntentFilterForActivity(gallery, pick);
    }

    /** Taps the photo button: the chooser offers the gallery and the camera; the one picked gives back result. */
    static void photo(MainActivity main, Exhibition form, Intent result) {
        form.getView().findViewById(R.id.fabPhotos).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent gallery = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", gallery.getType());
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE,
                ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getAction());
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, result);
        AppHarness.settle();
    }

    /** A grainy picture (as photos are) with a left and a right half in two colours. */
    static Bitmap bitmap(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        java.util.Random grain = new java.util.Random(width);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int g = grain.nextInt(90);
                bitmap.setPixel(x, y, x < width / 2 ? Color.rgb(g, 40 + g, 160) : Color.rgb(160 + g, 140 + g, g));
            }
        }
        return bitmap;
    }

    /** A JPEG file such as the gallery hands on. */
    static File jpeg(int width, int height) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "IMG_" + width + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap(width, height).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    static Bitmap thumbnail(LinearLayout strip, int i) {
        return ((BitmapDrawable) ((ImageView) strip.getChildAt(2 * i)).getDrawable()).getBitmap();
    }

    /** Opens the saved entry for editing as ViewAdapter's Edit button does for an exhibition row. */
    static Exhibition edit(MainActivity main, String isodocno) {
        android.os.Bundle bundle = new android.os.Bundle();
        bundle.putString("EditActivity", "1");
        bundle.putString("IsoDocNo", isodocno);
        Exhibition form = new Exhibition();
        form.setArguments(bundle);
        main.getSupportFragmentManager().beginTransaction().replace(R.id.flContent, form).commit();
        AppHarness.settle();
        return form;
    }

    /** Taps Create and answers "Sure to Create?" with Yes. */
    static void create(Exhibition form) {
        tapCreate(form);
        assertEquals("Sure to Create?", message());
        AppHarness.answer(DialogInterface.BUTTON_POSITIVE);
    }

    static void tapCreate(Exhibition form) {
        View button = form.getView().findViewById(R.id.btneCreate);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        touch(button);
    }

    static void set(Fragment form, int id, String text) {
        ((TextView) form.getView().findViewById(id)).setText(text);
        AppHarness.settle();
    }

    static String text(Fragment form, int id) {
        return ((TextView) form.getView().findViewById(id)).getText().toString();
    }

    /** The entry as the server gives it for editing (the app's own call). */
    static JSONObject load(String isodocno) throws Exception {
        return new JSONObject(new ServiceHandler().makeServiceCall("https://activitymanager.example/ActivityManager/"
                + "AM6.2.php?flag=getActivityforIsoDocNo&deviceid=" + AppHarness.DEVICE + "&isodocno="
                + java.net.URLEncoder.encode(isodocno, "UTF-8") + "&style=", ServiceHandler.GET)).getJSONObject("MM");
    }

    /** The picture at that URL, as the app fetches it. */
    static Bitmap served(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
