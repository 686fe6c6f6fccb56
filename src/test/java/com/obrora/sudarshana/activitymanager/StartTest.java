package com.obrora.sudarshana.activitymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void server() throws Exception {
        AppHarness.startServer();
    }

    @After
    public void stop() throws Exception {
        AppHarness.stopServer();
    }

    @Test
    public void launcherShowsTheVersionAndHandsOnToMainActivity() {
        SplashVideo splash = Robolectric.buildActivity(SplashVideo.class).setup().get();
        assertEquals("Version : 6.2", ((TextView) splash.findViewById(R.id.txtVersion)).getText().toString());
        org.robolectric.shadows.ShadowLooper.idleMainLooper(8, java.util.concurrent.TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void registeredDeviceGetsHomeWithItsCommoditysDefaults() throws Exception {
        MainActivity main = AppHarness.launch(AppHarness.DEVICE);
        assertEquals("Welcome Ravi Kumar", ((TextView) main.findViewById(R.id.user)).getText().toString());
        assertTrue(AppHarness.shown(main) instanceof Home);
        assertEquals("  Home", main.getSupportActionBar().getTitle());
        // Fabric with every right: every Fabric item, not Yarn's costing sheet; the badge shows the count
        assertEquals(Arrays.asList("Exhibition", "Status View", "Pending Orders", "My Despatches", "Outstandings",
                "Proforma Approval", "PO Approval", "Despatch Approval", "Packing List Approval", "Products",
                "Style Finder", "Style Category", "Trunk List", "Activity Analysis", "Customer Analysis",
                "Style Analysis", "Marketing Assets", "Collection List", "Daily Collections", "Daily Sales Closure",
                "Orange Sheet", "Order Amendment Approval"), rightsItems(main));
        assertEquals("5", badge(main));
        // Home's getDefaults filled the lists from the server's Fabric master data
        Globals g = (Globals) RuntimeEnvironment.getApplication();
        assertDefaults("Fabric", g);
        assertEquals(Arrays.asList("CH01", "CH02", "CH03", "CH04"), g.getarrChannelCode());
    }

    @Test
    public void drawerFollowsRightsAndFirstCommodityAndBadgeCapsAt99() throws Exception {
        MainActivity yarn = AppHarness.launch("b0b0000000000002");
        assertEquals(Arrays.asList("Grey Fabric Costing", "Orange Sheet"), rightsItems(yarn));
        Globals g = (Globals) RuntimeEnvironment.getApplication();
        assertEquals("Yarn", g.getCommodity());
        assertDefaults("Yarn", g);

        MainActivity fabric = AppHarness.launch("c0ffee0000000003");
        assertEquals(Arrays.asList("Products"), rightsItems(fabric));
        assertEquals("99+", badge(fabric));
    }

    @Test
    public void pushTokenIsStoredAgainstTheDevice() throws Exception {
        AppHarness.launch(AppHarness.DEVICE);
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        assertEquals(token, storedDevice(AppHarness.DEVICE).getString("token"));
    }

    @Test
    public void unknownDeviceSignsUpAndIsThenPending() throws Exception {
        String device = "5ea7000000000006";
        MainActivity main = AppHarness.launch(device);
        SignUp signUp = (SignUp) AppHarness.shown(main);

        // An empty name is refused on the device: nothing is sent
        ((EditText) main.findViewById(R.id.txtPhone)).setText("9876543210");
        ((EditText) main.findViewById(R.id.txtemail)).setText("nina@example.com");
        main.findViewById(R.id.btnSubmit).performClick();
        AppHarness.settle();
        assertEquals("Enter Name", ((TextInputLayout) main.findViewById(R.id.input_layout_Name)).getError());
        assertTrue(AppHarness.shown(main) == signUp);
        assertNull(storedDevice(device));

        ((EditText) main.findViewById(R.id.txtname)).setText("Nina Das");
        main.findViewById(R.id.btnSubmit).performClick();
        AppHarness.settle();
        assertTrue(AppHarness.shown(main) instanceof DisplayMessage);
        assertEquals("Thank you Nina Das. Your request has been sent for approval.", message(main));
        JSONObject stored = storedDevice(device);
        assertEquals("pending", stored.getString("status"));
        assertEquals("Nina Das", stored.getString("user"));
        assertEquals("9876543210", stored.getString("phone"));
        assertEquals("nina@example.com", stored.getString("email"));

        MainActivity next = AppHarness.launch(device);
        assertTrue(AppHarness.shown(next) instanceof DisplayMessage);
        assertEquals("Dear Nina Das, your request to use Activity Manager on this device is pending approval.",
                message(next));
    }

    @Test
    public void pendingAndBlockedDevicesGetTheServersMessage() {
        MainActivity pending = AppHarness.launch("d00d000000000004");
        assertTrue(AppHarness.shown(pending) instanceof DisplayMessage);
        assertEquals("Dear Kiran Patel, your request to use Activity Manager on this device is pending approval.",
                message(pending));
        MainActivity blocked = AppHarness.launch("e0e0000000000005");
        assertTrue(AppHarness.shown(blocked) instanceof DisplayMessage);
        assertEquals("Activity Manager is blocked on this device. Please contact the administrator.", message(blocked));
        assertNull(blocked.navigationView);
    }

    static String message(MainActivity main) {
        return ((TextView) main.findViewById(R.id.txtErr)).getText().toString();
    }

    static String badge(MainActivity main) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        return ((TextView) nav.getMenu().findItem(R.id.nav_newproducts).getActionView()
                .findViewById(R.id.badgecnt)).getText().toString();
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

    /** What stubs/server holds for the device (its store.json), or null. */
    static JSONObject storedDevice(String deviceid) throws Exception {
        File store = AppHarness.serverFile("store.json");
        JSONArray devices = new JSONObject(new String(Files.readAllBytes(store.toPath()), "UTF-8"))
                .getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            if (devices.getJSONObject(i).getString("deviceid").equals(deviceid)) {
                return devices.getJSONObject(i);
            }
        }
        return null;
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
}
