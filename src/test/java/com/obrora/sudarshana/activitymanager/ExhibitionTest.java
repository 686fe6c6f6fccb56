/*
 * Drives the Exhibition form of MainActivity the way a user would, saves through the harness's
 * local server, then checks what that server stored and serves back. The tests call the helpers
 * below for each user step. header and row fill the form. cameraAndGallery registers the two apps
 * that photo's chooser expects, so it runs before any photo call. bitmap and jpeg make the
 * pictures handed back. Stored entries are read through storedActivities and storeBytes, while
 * load and served ask the server as the app would, so assertions look at the server's state and
 * not only at the form.
 */
package com.obrora.sudarshana.activitymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/** Issue 5: Exhibition (drawer item "Exhibition") against stubs/server's CreateMM and getActivityforIsoDocNo. */
@RunWith(RobolectricTestRunner.class)
public class ExhibitionTest extends AppHarness {

    @Test
    public void entryWithTwoProductsAndTwoPhotosIsSavedServedBackAndUpdatedOnEdit() throws Exception {
        // Every test below expects its first entry to be AM/F/0001 and counts stored activities
        // from zero, so the server's store starts empty for each test.
        MainActivity main = launch(DEVICE);
        Exhibition form = (Exhibition) open(main, R.id.nav_exhibition);
        header(form, "Kapoor Textiles", "Sampling Request", "Swatches for the spring range");
        // The city is not typed here: it is already shown once header has picked the party.
        assertEquals("Delhi", textOf(form, R.id.txteCity));
        typeText(form, R.id.txteCP, "Anita Desai");
        typeText(form, R.id.txteCN, "9876543210");
        typeText(form, R.id.txteDeliveryAt, "Delhi office");
        row(form, 0, "SH-1001 Oxford Blue", "Swatch", "5", "Navy only");
        // The second product row exists only after this tap, so row(form, 1, ...) must come after
        // it.
        click(find(form, R.id.imgeAddStyle));
        row(form, 1, "DN-3001 Indigo Denim", "Hanger", "2", "");
        // a gallery photo (800x600), one taken by the camera (160x90) and one taken off again
        cameraAndGallery();
        // Each photo adds two views to the strip, a thumbnail and the control that removes it, so
        // three photos give six children.
        photo(main, form, new Intent().setData(Uri.fromFile(jpeg(800, 600))));
        photo(main, form, new Intent().putExtra("data", bitmap(160, 90)));
        photo(main, form, new Intent().putExtra("data", bitmap(90, 160)));
        LinearLayout strip = find(form, R.id.img_layout);
        assertEquals(6, strip.getChildCount());
        // Thumbnails are scaled so the longer side is 500: the 90x160 photo becomes 90*500/160 =
        // 281.25 wide, so 281 wide by 500 high.
        assertEquals(281, thumbnail(strip, 2).getWidth());
        assertEquals(500, thumbnail(strip, 2).getHeight());
        // Child 5 is the remove control of the third photo, whose thumbnail is child 4; two photos
        // remain, four views.
        strip.getChildAt(5).performClick();
        assertEquals(4, strip.getChildCount());
        // The 800x600 gallery photo is 500 wide (375 high), and the 160x90 camera photo is 281
        // high.
        assertEquals(500, thumbnail(strip, 0).getWidth());
        assertEquals(281, thumbnail(strip, 1).getHeight());
        create(form, R.id.btneCreate);

        // Fields come back under the server's short keys: the purpose as its code, the product
        // rows under "D", the photos under "image".
        JSONObject saved = storedActivities().getJSONObject(0);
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
        // Two images, not three: the removed photo is not sent.
        assertEquals(2, saved.getJSONArray("image").length());
        // A successful save clears the form, so the photo strip empties and the event field is
        // blank again.
        assertEquals(0, strip.getChildCount());
        assertEquals("", textOf(form, R.id.txtEvent));

        // the server serves the photos it stored, on the host the app asked
        JSONArray images = load("AM/F/0001").getJSONArray("I");
        assertEquals(2, images.length());
        // Each stored photo is named from the entry number, with slashes turned into underscores,
        // plus its position counted from 1: AM/F/0001 gives AM_F_0001_1.jpg.
        assertEquals("https://activitymanager.example/ActivityManager/images/AM_F_0001_1.jpg",
                images.getJSONObject(0).getString("img"));
        // Heights 375 and 281 match the thumbnails, so the server holds the scaled pictures, not
        // the 800x600 original.
        assertEquals(375, served(images.getJSONObject(0).getString("img")).getHeight());
        assertEquals(281, served(images.getJSONObject(1).getString("img")).getHeight());

        // ViewAdapter's Edit button on the entry (an evt row)
        form = openForEditing(main, new Exhibition(), "AM/F/0001");
        // Edit mode fills the header fields, each product row and the photo strip from what the
        // server returns for the entry.
        assertEquals("Texworld Paris 2027", textOf(form, R.id.txtEvent));
        assertEquals("Kapoor Textiles", textOf(form, R.id.txteParty));
        assertEquals("Sampling Request", textOf(form, R.id.sprePurpose));
        assertEquals("Delhi office", textOf(form, R.id.txteDeliveryAt));
        assertEquals("9876543210", textOf(form, R.id.txteCN));
        LinearLayout products = find(form, R.id.eproduct_layout);
        // Both product rows are rebuilt, each with its own sample type and remarks.
        assertEquals(2, products.getChildCount());
        assertEquals("Hanger", textOf(products.getChildAt(1), R.id.sprSType));
        assertEquals("Navy only", textOf(products.getChildAt(0), R.id.txtRemarks));
        strip = find(form, R.id.img_layout);
        assertEquals(4, strip.getChildCount());
        assertEquals(375, thumbnail(strip, 0).getHeight());
        assertEquals(281, thumbnail(strip, 1).getHeight());

        // the first photo taken off, a quantity changed: the same record, its photos replaced
        strip.getChildAt(1).performClick();
        // Row 1 is the second product; its quantity goes from 2 to 3.
        typeText(products.getChildAt(1), R.id.txtMtrs, "3");
        create(form, R.id.btneCreate);
        JSONArray all = storedActivities();
        // The edit updates the existing record, and no second entry is added.
        assertEquals(1, all.length());
        assertEquals("3", all.getJSONObject(0).getJSONArray("D").getJSONObject(1).getString("mtrs"));
        images = load("AM/F/0001").getJSONArray("I");
        // Only the 160x90 photo is left (height 281). It is now stored as number 1, so the old
        // second file no longer exists.
        assertEquals(1, images.length());
        assertEquals(281, served(images.getJSONObject(0).getString("img")).getHeight());
        assertTrue(!serverFile("www/ActivityManager/images/AM_F_0001_2.jpg").exists());
        // After saving an edit, the app moves to ViewActivity instead of staying on the form.
        assertTrue(shown(main) instanceof ViewActivity);
    }

    @Test
    public void newPartyYardageEntryKeepsItsChannelThroughAnEdit() throws Exception {
        MainActivity main = launch(DEVICE);
        Exhibition form = (Exhibition) open(main, R.id.nav_exhibition);
        // Choosing a new party shows the free-text party field and lets the channel and city be
        // typed.
        find(form, R.id.lseNew).performClick();
        assertEquals(View.VISIBLE, find(form, R.id.input_layout_eNewParty).getVisibility());
        typeText(form, R.id.txteNewParty, "Mehta & Co");
        typeText(form, R.id.spreChannel, "Garment Manufacturer");
        typeText(form, R.id.txteCity, "Surat");
        // With a null party, header skips the party autocomplete, since the new party was typed
        // above.
        header(form, null, "Yardage Request", "Denim yardage");
        typeText(form, R.id.txteCP, "R Mehta");
        typeText(form, R.id.txteCN, "9123456780");
        typeText(form, R.id.txteDeliveryAt, "Surat mill");
        LinearLayout products = find(form, R.id.eproduct_layout);
        View row = products.getChildAt(0);
        // For a Yardage Request the product row hides its sample type field.
        assertEquals(View.GONE, row.findViewById(R.id.sprSType).getVisibility());
        pick(row.findViewById(R.id.txtStyle), "DN-3", "DN-3001 Indigo Denim");
        typeText(row, R.id.txtMtrs, "60");
        typeText(row, R.id.txtRate, "95");
        tapCreate(form, R.id.btneCreate);
        // The first tap is refused with this error on the row; 25.5 then passes, so a decimal
        // quantity is accepted.
        assertEquals("Invalid Meters", errorOf(row, R.id.input_layout_mtrs));
        typeText(row, R.id.txtMtrs, "25.5");
        create(form, R.id.btneCreate);

        // Editing a new-party entry must bring back the typed party and its channel; this entry
        // has no photos.
        form = openForEditing(main, new Exhibition(), "AM/F/0001");
        assertEquals("Mehta & Co", textOf(form, R.id.txteNewParty));
        assertEquals("Garment Manufacturer", textOf(form, R.id.spreChannel));
        assertEquals(0, ((LinearLayout) find(form, R.id.img_layout)).getChildCount());
        create(form, R.id.btneCreate);
        JSONArray all = storedActivities();
        assertEquals(1, all.length());
        JSONObject saved = all.getJSONObject(0);
        // After the edit, the entry is still a new-party one, with channel code CH03 and purpose
        // code 01976.
        assertEquals("1", saved.getString("new"));
        assertEquals("CH03", saved.getString("cha"));
        assertEquals("Mehta & Co", saved.getString("party"));
        assertEquals("01976", saved.getString("pur"));
        JSONObject line = saved.getJSONArray("D").getJSONObject(0);
        // A yardage row is stored with sample type "Y", though none was chosen on screen.
        assertEquals("Y", line.getString("stype"));
        assertEquals("25.5", line.getString("mtrs"));
        assertEquals("95", line.getString("rate"));
    }

    @Test
    public void aPhotoTheServerNoLongerServesIsLeftOutOfTheEditWithANote() throws Exception {
        MainActivity main = launch(DEVICE);
        Exhibition form = (Exhibition) open(main, R.id.nav_exhibition);
        header(form, "Kapoor Textiles", "Visitor Enquiry", "Visited the stall");
        cameraAndGallery();
        photo(main, form, new Intent().putExtra("data", bitmap(160, 90)));
        create(form, R.id.btneCreate);
        // Deleting the stored file stops the server serving it; delete returning true confirms the
        // save had written it.
        assertTrue(serverFile("www/ActivityManager/images/AM_F_0001_1.jpg").delete());

        // The edit still opens with its header, leaves the missing photo out of the strip and says
        // so in a toast.
        form = openForEditing(main, new Exhibition(), "AM/F/0001");
        assertEquals("Kapoor Textiles", textOf(form, R.id.txteParty));
        assertEquals(0, ((LinearLayout) find(form, R.id.img_layout)).getChildCount());
        assertEquals("Image could not be loaded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLoadOrASaveThatFailsKeepsWhatIsShownAndSaysWhy() throws Exception {
        MainActivity main = launch(DEVICE);
        // With the server stopped, opening for editing shows the connection message in a snackbar.
        stopServer();
        openForEditing(main, new Exhibition(), "AM/F/0001");
        assertEquals("Check Internet Connection", textOf(main, R.id.snackbar_text));

        // a save after one that worked
        startServer();
        Exhibition form = (Exhibition) open(main, R.id.nav_exhibition);
        header(form, "Kapoor Textiles", "Visitor Enquiry", "Visited the stall");
        // This first save goes through and clears the form, so the fields checked below are those
        // of the second, failed save.
        create(form, R.id.btneCreate);
        stopServer();
        header(form, "Arvind Stores", "Visitor Enquiry", "Asked for a catalogue");
        create(form, R.id.btneCreate);
        // A failed save leaves the typed values on screen.
        assertEquals("Arvind Stores", textOf(form, R.id.txteParty));
        assertEquals("Asked for a catalogue", textOf(form, R.id.txteAgenda));
    }

    @Test
    public void formRefusesAMissingOrUnknownEventOrPartyAndSendsNothing() throws Exception {
        MainActivity main = launch(DEVICE);
        Exhibition form = (Exhibition) open(main, R.id.nav_exhibition);
        typeText(form, R.id.sprePurpose, "Visitor Enquiry");
        typeText(form, R.id.txteAgenda, "Visit");
        // The store's bytes and the latest dialog are captured before any tap, to show afterwards
        // that no save ran and no dialog opened.
        byte[] store = storeBytes();
        android.app.Dialog shown = ShadowDialog.getLatestDialog();

        // The checks run in order: empty event, event not among the known ones (typed rather than
        // picked), then missing party; each tap stops at the first failing check.
        tapCreate(form, R.id.btneCreate);
        assertEquals("Enter Event Name", errorOf(form, R.id.input_layout_event));
        typeText(form, R.id.txtEvent, "Texworld Milan 2027");
        tapCreate(form, R.id.btneCreate);
        assertEquals("Event does not exist", errorOf(form, R.id.input_layout_event));
        // Picking from the autocomplete gives an event the app knows.
        pick(find(form, R.id.txtEvent), "Tex", "Texworld Paris 2027");
        tapCreate(form, R.id.btneCreate);
        assertEquals("Enter Party", errorOf(form, R.id.input_layout_eParty));

        assertTrue(shown == ShadowDialog.getLatestDialog());
        assertTrue(java.util.Arrays.equals(store, storeBytes()));
    }

    @Test
    public void serverRefusesAnImageThatIsNotAJpegAndKeepsNothing() throws Exception {
        // Six bytes that are not JPEG data, base64-encoded with default flags.
        String png = android.util.Base64.encodeToString(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10}, 0);
        // The request goes to the server directly as CreateMM. The image parameter holds
        // "~"-separated base64 items, and the refusal counts them from 1, naming the second.
        assertEquals("Image 2 is not a JPEG", refusal("activitymanager.example",
                "CreateMM&user=Ravi%20Kumar&comm=Fabric&edit=0&deviceid=" + DEVICE
                + "&mdate=" + date(0) + "&event=India%20ITME%202026&new=0&party=Arvind%20Stores&mode=DIRECT&pur=02101"
                + "&style=,&image=%2F9j%2F4AAQ~" + java.net.URLEncoder.encode(png, "UTF-8") + "~"));
        // A refused request stores no activity and does not even create the images folder.
        assertEquals(0, storedActivities().length());
        assertTrue(!serverFile("www/ActivityManager/images").exists());
    }

    // ---- the user's steps ----

    /** Fills the header: the event by its autocomplete, the party (when given), purpose, agenda and NFD. */
    static void header(Exhibition form, String party, String purpose, String agenda) {
        // Typing the first letters opens the autocomplete, and the full value is then picked from
        // it.
        pick(find(form, R.id.txtEvent), "Tex", "Texworld Paris 2027");
        if (party != null) {
            // The first three characters of the party serve as the search prefix.
            pick(find(form, R.id.txteParty), party.substring(0, 3), party);
        }
        typeText(form, R.id.sprePurpose, purpose);
        typeText(form, R.id.txteAgenda, agenda);
        // NFD is always 7 here; the saved entry carries it as "nfd".
        typeText(form, R.id.txteNFD, "7");
    }

    /** Fills product row i for a Sampling Request: style, sample type, quantity, remarks. */
    static void row(Exhibition form, int i, String style, String sample, String qty, String remarks) {
        View row = ((LinearLayout) find(form, R.id.eproduct_layout)).getChildAt(i);
        // The first four characters of the style serve as the search prefix.
        pick(row.findViewById(R.id.txtStyle), style.substring(0, 4), style);
        typeText(row, R.id.sprSType, sample);
        typeText(row, R.id.txtMtrs, qty);
        typeText(row, R.id.txtRemarks, remarks);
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
        find(form, R.id.fabPhotos).performClick();
        // The chooser is started from MainActivity for a result. Its main intent is the gallery
        // pick, and the camera intent is its first initial intent.
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent gallery = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", gallery.getType());
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE,
                ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getAction());
        // The result goes back to MainActivity, which started the chooser; settle lets the form
        // handle it before the test goes on.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, result);
        settle();
    }

    /** A grainy picture (as photos are) with a left and a right half in two colours. */
    static Bitmap bitmap(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Seeded with the width, so the same width always gives the same pixels, while 160x90 and
        // 90x160 get different grain.
        java.util.Random grain = new java.util.Random(width);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int g = grain.nextInt(90);
                // The left half is bluish and the right half yellowish, with g adding a different
                // offset to each pixel.
                bitmap.setPixel(x, y, x < width / 2 ? Color.rgb(g, 40 + g, 160) : Color.rgb(160 + g, 140 + g, g));
            }
        }
        return bitmap;
    }

    /** A JPEG file such as the gallery hands on. */
    static File jpeg(int width, int height) throws Exception {
        // Named by width, so two calls with the same width write the same cache file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "IMG_" + width + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Compressed at quality 90 into the app's cache folder, which a Uri.fromFile result
            // then points to.
            bitmap(width, height).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    static Bitmap thumbnail(LinearLayout strip, int i) {
        // Strip children alternate thumbnail and remove control, so thumbnail i sits at child 2*i.
        return ((BitmapDrawable) ((ImageView) strip.getChildAt(2 * i)).getDrawable()).getBitmap();
    }

    /** The entry as the server gives it for editing (the app's own call). */
    static JSONObject load(String isodocno) throws Exception {
        // The same call the app makes to open an entry for editing, with an empty style; the entry
        // comes under "MM" and its photos under "I".
        return askServer("activitymanager.example", "getActivityforIsoDocNo&deviceid=" + DEVICE + "&isodocno="
                + java.net.URLEncoder.encode(isodocno, "UTF-8") + "&style=").getJSONObject("MM");
    }

    /** The picture at that URL, as the app fetches it. */
    static Bitmap served(String url) throws Exception {
        // Opens the URL itself, so the test server has to answer on the host named in the URL.
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
