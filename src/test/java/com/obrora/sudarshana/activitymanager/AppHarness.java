package com.obrora.sudarshana.activitymanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;

/**
 * Runs the app as a user would under Robolectric, against stubs/server started fresh for each run.
 * The test classes extend it: each of their tests starts with a fresh server and stops it after.
 */
public class AppHarness {
    /** Registered in stubs/server/seed.json: Fabric and Yarn, every right. */
    public static final String DEVICE = "a11ce0000000f001";

    static Process server;
    static final File DATA = new File(System.getProperty("server.dir", "target/server"), "data");

    @Before
    public void startServerBeforeEachTest() throws Exception {
        startServer();
    }

    @After
    public void stopServerAfterEachTest() throws Exception {
        stopServer();
    }

    /** Starts stubs/server with its seed data only; it keeps what the app saves until the next start. */
    public static void startServer() throws Exception {
        stopServer();
        if (DATA.exists()) {
            try (Stream<java.nio.file.Path> files = Files.walk(DATA.toPath())) {
                files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
        String ip = System.getProperty("server.ip", "127.0.0.1");
        String java = System.getProperty("java.home") + "/bin/java";
        server = new ProcessBuilder(java, "-cp",
                System.getProperty("server.classpath"), "stubserver.Server", ip, "443",
                new File(DATA.getParentFile(), "keystore.p12").getPath(), "activitymanager",
                "stubs/server/seed.json", DATA.getPath()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(DATA.getParentFile(), "server.log"))).start();
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(ip, 443), 500);
                return;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end || !server.isAlive()) {
                    throw new IllegalStateException("stubs/server did not start", e);
                }
                Thread.sleep(100);
            }
        }
    }

    public static void stopServer() throws InterruptedException {
        if (server != null) {
            server.destroy();
            server.waitFor();
            server = null;
        }
    }

    /** The file stubs/server keeps under its data folder (outbox, www/...). */
    public static File serverFile(String path) {
        return new File(DATA, path);
    }

    /** Starts the launcher on a device with that ANDROID_ID, follows it to MainActivity and lets the device check finish. */
    public static MainActivity launch(String androidId) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, androidId);
        SplashVideo splash = Robolectric.buildActivity(SplashVideo.class).setup().get();
        splash.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        settle();
        return main;
    }

    /** Waits until no AsyncTask is running and the main looper has nothing left to do. */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 60000;
        int quiet = 0;
        while (quiet < 3) {
            shadowOf(Looper.getMainLooper()).idle();
            if (pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && !handingOver()
                    && shadowOf(Looper.getMainLooper()).isIdle()) {
                quiet++;
            } else {
                quiet = 0;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not settle");
            }
            sleep(20);
        }
    }

    /**
     * Whether an AsyncTask thread is running outside a task: one handed a task through the pool's
     * SynchronousQueue (or just started for it) before it counts as active, or one handing the next task
     * of the serial executor on. An idle one waits.
     */
    static boolean handingOver() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("AsyncTask #")
                && t.getState() != Thread.State.WAITING && t.getState() != Thread.State.TIMED_WAITING);
    }

    /** Keeps the app running until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(20);
        }
        settle();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Taps a drawer item, as the user does. */
    public static Fragment open(MainActivity main, int navItem) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(navItem, 0);
        settle();
        return shown(main);
    }

    /** The fragment on screen. */
    public static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.flContent);
    }

    /** Taps a button of the dialog on screen (DialogInterface.BUTTON_POSITIVE, ...). */
    public static void answer(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View button = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        click(button);
    }

    // ---- the user's steps ----

    /** The view with that id in an activity, a fragment's view or a view. */
    static <T extends View> T find(Object in, int id) {
        if (in instanceof Activity) {
            return ((Activity) in).findViewById(id);
        }
        return (in instanceof Fragment ? ((Fragment) in).getView() : (View) in).findViewById(id);
    }

    /** Types the text into the field with that id (in an activity, a fragment or a view) and lets the app react. */
    static void typeText(Object in, int id, String text) {
        ((TextView) find(in, id)).setText(text);
        settle();
    }

    /** The text of the field with that id (in an activity, a fragment or a view). */
    static String textOf(Object in, int id) {
        return ((TextView) find(in, id)).getText().toString();
    }

    /** The error the field (or its TextInputLayout) with that id shows. */
    static String errorOf(Object in, int id) {
        View field = find(in, id);
        return String.valueOf(field instanceof TextInputLayout ? ((TextInputLayout) field).getError()
                : ((TextView) field).getError());
    }

    /** Clicks the view, as a tap does, and lets the app react. */
    static void click(View view) {
        view.performClick();
        settle();
    }

    /** Touches the view (a touch that ends), as the app's fields and buttons listen for. */
    static void touch(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        settle();
    }

    /** Types the start of an item into an autocomplete field (or a MaterialBetterSpinner) and picks the item. */
    static void pick(AutoCompleteTextView field, String typed, String item) {
        field.requestFocus();
        field.setText(typed);
        settle();
        field.showDropDown();
        settle();
        for (int i = 0; i < field.getAdapter().getCount(); i++) {
            if (field.getAdapter().getItem(i).equals(item)) {
                field.setListSelection(i);
            }
        }
        field.performCompletion();
        settle();
        assertEquals(item, field.getText().toString());
    }

    /** Touches the date field, sets the day in the app's date picker and answers OK. */
    static void pickDate(View field, Calendar day) {
        touch(field);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH),
                day.get(Calendar.DAY_OF_MONTH));
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    /** Taps a form's Create button (a touch down and up, as the button listens for). */
    static void tapCreate(Object in, int button) {
        View view = find(in, button);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        touch(view);
    }

    /** Taps a form's Create button and answers "Sure to Create?" with Yes. */
    static void create(Object in, int button) {
        tapCreate(in, button);
        assertEquals("Sure to Create?", dialogMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    /** The message of the dialog on screen. */
    static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps a view of the layout the dialog on screen shows. */
    static void tapInDialog(int id) {
        click(ShadowDialog.getLatestDialog().getWindow().findViewById(id));
    }

    /** The app asked for exactly these permissions through the system's screen; the user allows or denies them all. */
    static void answerPermissions(MainActivity main, boolean allowed, String... expected) {
        shadowOf(main).getNextStartedActivity(); // the system's permission screen
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(expected, asked.requestedPermissions);
        int[] results = new int[expected.length];
        if (allowed) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(expected);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        settle();
    }

    /** The view laid out on a phone's screen, so that a list has its rows. */
    static <T extends View> T laidOut(T view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        return view;
    }

    /** The list (R.id.list) of the fragment on screen, laid out. */
    static RecyclerView shownList(MainActivity main) {
        return laidOut(main.findViewById(R.id.list));
    }

    /** The drawer items shown that depend on rights and commodity (the others are always there). */
    static List<String> rightsItems(MainActivity main) {
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                shown.add(item.getTitle().toString());
            }
        }
        shown.removeAll(Arrays.asList("Home", "Record Activity", "Activity View", "Task Planning", "Task View",
                "Activity Report", "Planned Task", "Notification Hub", "Help"));
        return shown;
    }

    /** The day that many days from today. */
    static Calendar dayFromToday(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        return day;
    }

    /** The date that many days from today, as the app writes it. */
    static String date(int days) {
        return date(days, "dd-MM-yyyy");
    }

    static String date(int days, String format) {
        return new SimpleDateFormat(format, Locale.US).format(dayFromToday(days).getTime());
    }

    // ---- Record Activity and Task Planning, as the user fills them ----

    /** Fills RecordActivity's header: time by the time picker, duration, party by its autocomplete, mode, purpose, agenda. */
    static void fillActivityHeader(RecordActivity form, String typed, String party, String mode, String purpose,
                                   String agenda) {
        touch(find(form, R.id.dtpFTime));
        ((android.app.TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(10, 5);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("10:5AM", textOf(form, R.id.dtpFTime));
        typeText(form, R.id.txtDuration, "45");
        if (party != null) {
            pick(find(form, R.id.txtParty), typed, party);
        }
        typeText(form, R.id.sprMode, mode);
        typeText(form, R.id.sprPurpose, purpose);
        typeText(form, R.id.txtAgenda, agenda);
    }

    /** Fills product row i of RecordActivity's Fabric form. */
    static void fillFabricRow(RecordActivity form, int i, String style, String mtrs, String rate, String edd) {
        View row = ((LinearLayout) find(form, R.id.product_layout)).getChildAt(i);
        pick(row.findViewById(R.id.txtStyle), style.substring(0, 4), style);
        typeText(row, R.id.txtMtrs, mtrs);
        typeText(row, R.id.txtRate, rate);
        if (edd != null) {
            typeText(row, R.id.txtEDD, edd);
        }
    }

    /** Fills Task Planning's contact, mode, purpose and agenda. */
    static void fillTask(MainActivity main, String cp, String cn, String mode, String purpose, String agenda) {
        typeText(main, R.id.txttCP, cp);
        typeText(main, R.id.txttCN, cn);
        typeText(main, R.id.sprtMode, mode);
        typeText(main, R.id.sprtPurpose, purpose);
        typeText(main, R.id.txttAgenda, agenda);
    }

    /** Opens the saved activity in the form (RecordActivity or Exhibition) for editing, as ViewAdapter's Edit does. */
    static <T extends Fragment> T openForEditing(MainActivity main, T form, String isodocno) {
        Bundle bundle = new Bundle();
        bundle.putString("EditActivity", "1");
        bundle.putString("IsoDocNo", isodocno);
        form.setArguments(bundle);
        main.getSupportFragmentManager().beginTransaction().replace(R.id.flContent, form).commit();
        settle();
        return form;
    }

    // ---- the server's side ----

    /** Sends one AM6.2.php request to that host as the app does (its ServiceHandler); the answer. */
    static JSONObject askServer(String host, String flagAndParameters) throws Exception {
        return new JSONObject(new ServiceHandler().makeServiceCall("https://" + host
                + "/ActivityManager/AM6.2.php?flag=" + flagAndParameters, ServiceHandler.GET));
    }

    /** Sends one AM6.2.php request as the app does; the answer's err. */
    static String errorFlag(String host, String flagAndParameters) throws Exception {
        return askServer(host, flagAndParameters).getJSONArray("MM").getJSONObject(0).getString("err");
    }

    /** Sends one AM6.2.php request as the app does; the server's message, which must be a refusal. */
    static String refusal(String host, String flagAndParameters) throws Exception {
        JSONObject answer = askServer(host, flagAndParameters).getJSONArray("MM").getJSONObject(0);
        assertEquals("1", answer.getString("err"));
        return answer.getString("msg");
    }

    /** What stubs/server holds (its store.json), as it is on disk. */
    static byte[] storeBytes() throws Exception {
        return Files.readAllBytes(serverFile("store.json").toPath());
    }

    /** A table of what stubs/server holds (its store.json); empty when it has none. */
    static JSONArray storedTable(String table) throws Exception {
        JSONObject store = new JSONObject(new String(storeBytes(), StandardCharsets.UTF_8));
        return store.has(table) ? store.getJSONArray(table) : new JSONArray();
    }

    /** The stored record holds each {key, value} of fields. */
    static void assertStored(JSONObject record, String[][] fields) throws Exception {
        for (String[] field : fields) {
            assertEquals(field[0], field[1], record.getString(field[0]));
        }
    }

    /** The form shows each {text, view id} of fields. */
    static void assertShown(Object form, Object[][] fields) {
        for (Object[] field : fields) {
            assertEquals(field[0], textOf(form, (Integer) field[1]));
        }
    }

    static JSONArray storedActivities() throws Exception {
        return storedTable("activities");
    }

    static JSONArray storedTasks() throws Exception {
        return storedTable("tasks");
    }

    /** The outbox holds that many mails; the last one. */
    static String outboxLastMail(int count) throws Exception {
        File[] mails = serverFile("outbox").listFiles();
        assertEquals(count, mails.length);
        Arrays.sort(mails);
        return new String(Files.readAllBytes(mails[count - 1].toPath()), StandardCharsets.UTF_8);
    }

    /** The URL of the PDF the app opened: an Intent with the URL as data, of type application/pdf. */
    static String openedPdf(MainActivity main) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("application/pdf", intent.getType());
        return intent.getDataString();
    }

    /** The text of the PDF the server serves at that URL. */
    static String pdfText(String url) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream(); PDDocument pdf = Loader.loadPDF(in.readAllBytes())) {
            return new PDFTextStripper().getText(pdf);
        }
    }

    /** The lists Globals holds are the seed's master data for that commodity. */
    static void assertDefaults(String commodity, Globals g) throws Exception {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/seed.json").toPath()),
                "UTF-8")).getJSONObject("defaults").getJSONObject(commodity);
        assertEquals(column(seed, "Purpose", "p"), g.getarrPurpose());
        assertEquals(column(seed, "Purpose", "pid"), g.getarrPurposeCode());
        assertEquals(column(seed, "Style", "s"), g.getarrStyle());
        assertEquals(column(seed, "Style", "p"), g.getarrPID());
        assertEquals(column(seed, "Party", "c"), g.getarrCity());
        assertEquals(column(seed, "Event", "e"), g.getarrEvent());
        assertEquals(column(seed, "tPurpose", "tid"), g.getarrtPurposeCode());
        assertEquals(seed.getInt("MaxStyleEntry"), g.getMaxStyleEntries());
    }

    static List<String> column(JSONObject seed, String list, String key) throws Exception {
        List<String> values = new ArrayList<>();
        JSONArray rows = seed.getJSONArray(list);
        for (int i = 0; i < rows.length(); i++) {
            values.add(rows.getJSONObject(i).getString(key));
        }
        return values;
    }

    // ---- the device ----

    /** The device's contacts: two people, each with a phone number. */
    public static class PhoneContacts extends ContentProvider {
        static final Object[][] PEOPLE = {{7L, "Priya Menon", "1", "9840012345"}, {8L, "Anita Desai", "1", "9876543210"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            boolean phones = uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString());
            MatrixCursor cursor = new MatrixCursor(phones
                    ? new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER}
                    : new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts.HAS_PHONE_NUMBER});
            for (Object[] person : PEOPLE) {
                if (phones && selection.equals(ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + person[0])) {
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

    /**
     * Robolectric's public directories are folders it makes, apart from the external storage root; on a device
     * getExternalStoragePublicDirectory(type) is only the path under that root, made by no one.
     */
    @Implements(Environment.class)
    public static class DeviceEnvironment extends ShadowEnvironment {
        @Implementation
        protected static File getExternalStoragePublicDirectory(String type) {
            return new File(Environment.getExternalStorageDirectory(), type);
        }
    }

    /**
     * Taps a drawer item as open does, but runs the screen's load (its AsyncTasks) to its end on a thread of its
     * own and returns before the main thread takes the result.
     */
    static void openWithLoadEnded(MainActivity main, int navItem) throws InterruptedException {
        List<Runnable> loads = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(navItem, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowPausedAsyncTask.overrideExecutor(null);
        Thread load = new Thread(() -> loads.forEach(Runnable::run));
        load.start();
        load.join();
    }
}
