/*
 * Robolectric tests of the start path: the splash screen hands on to MainActivity, and the
 * device's record on the stub server then decides whether Home, SignUp or a DisplayMessage is
 * shown. They also check that the drawer items follow the user's rights and first commodity, that
 * the new-products badge caps its count, and that the push token is stored against the device. The
 * helpers badge and storedDevice read the badge view and the server's devices table, and
 * storedDevice returns null when the device is not in that table.
 */
package com.obrora.sudarshana.activitymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppHarness {

    @Test
    public void launcherShowsTheVersionAndHandsOnToMainActivity() {
        // setup() runs the splash through create, start and resume, so the version text is already
        // set.
        SplashVideo splash = Robolectric.buildActivity(SplashVideo.class).setup().get();
        assertEquals("Version : 6.2", textOf(splash, R.id.txtVersion));
        // Idling the main looper for eight seconds runs any work the splash posted with a delay in
        // that span, including its hand-off to MainActivity and its own finish.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(8, java.util.concurrent.TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void registeredDeviceGetsHomeWithItsCommoditysDefaults() throws Exception {
        MainActivity main = launch(DEVICE);
        assertEquals("Welcome Ravi Kumar", textOf(main, R.id.user));
        assertTrue(shown(main) instanceof Home);
        // The title is checked exactly, including its two leading spaces.
        assertEquals("  Home", main.getSupportActionBar().getTitle());
        // Fabric with every right: every Fabric item, not Yarn's costing sheet; the badge shows the count
        assertEquals(Arrays.asList("Exhibition", "Status View", "Pending Orders", "My Despatches", "Outstandings",
                "Proforma Approval", "PO Approval", "Despatch Approval", "Packing List Approval", "Products",
                "Style Finder", "Style Category", "Trunk List", "Activity Analysis", "Customer Analysis",
                "Style Analysis", "Marketing Assets", "Collection List", "Daily Collections", "Daily Sales Closure",
                "Orange Sheet", "Order Amendment Approval"), rightsItems(main));
        // The badge shows a count of "5" for this device.
        assertEquals("5", badge(main));
        // Home's getDefaults filled the lists from the server's Fabric master data
        Globals g = (Globals) RuntimeEnvironment.getApplication();
        assertDefaults("Fabric", g);
        // Channel codes are part of the Fabric master data loaded into Globals.
        assertEquals(Arrays.asList("CH01", "CH02", "CH03", "CH04"), g.getarrChannelCode());
    }

    @Test
    public void drawerFollowsRightsAndFirstCommodityAndBadgeCapsAt99() throws Exception {
        // This is the same literal as SettingsTest's YARN_DEVICE: its first commodity is Yarn, so
        // the drawer offers only the costing sheet and Orange Sheet.
        MainActivity yarn = launch("b0b0000000000002");
        assertEquals(Arrays.asList("Grey Fabric Costing", "Orange Sheet"), rightsItems(yarn));
        Globals g = (Globals) RuntimeEnvironment.getApplication();
        assertEquals("Yarn", g.getCommodity());
        assertDefaults("Yarn", g);

        MainActivity fabric = launch("c0ffee0000000003");
        assertEquals(Arrays.asList("Products"), rightsItems(fabric));
        // A count too large for the badge is shown as "99+" instead of the number.
        assertEquals("99+", badge(fabric));
    }

    @Test
    public void pushTokenIsStoredAgainstTheDevice() throws Exception {
        launch(DEVICE);
        // The token is read back from the FirebaseInstanceId available in the test and must equal
        // the one the server stored for the device.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        assertEquals(token, storedDevice(DEVICE).getString("token"));
    }

    @Test
    public void unknownDeviceSignsUpAndIsThenPending() throws Exception {
        // This id has no record on the server, so the launch lands on SignUp.
        String device = "5ea7000000000006";
        MainActivity main = launch(device);
        SignUp signUp = (SignUp) shown(main);

        // An empty name is refused on the device: nothing is sent
        typeText(main, R.id.txtPhone, "9876543210");
        typeText(main, R.id.txtemail, "nina@example.com");
        click(main.findViewById(R.id.btnSubmit));
        // A missing name sets an error on the form, the same SignUp fragment stays, and
        // storedDevice returning null shows that no request reached the server.
        assertEquals("Enter Name", errorOf(main, R.id.input_layout_Name));
        assertTrue(shown(main) == signUp);
        assertNull(storedDevice(device));

        typeText(main, R.id.txtname, "Nina Das");
        // The server can't be reached: said so, and the form stays to be sent again
        stopServer();
        click(main.findViewById(R.id.btnSubmit));
        assertEquals("Check Internet Connection", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(main) == signUp);
        startServer();

        click(main.findViewById(R.id.btnSubmit));
        assertTrue(shown(main) instanceof DisplayMessage);
        assertEquals("Thank you Nina Das. Your request has been sent for approval.", textOf(main, R.id.txtErr));
        // The store now holds a pending record built from the form's three fields.
        JSONObject stored = storedDevice(device);
        assertEquals("pending", stored.getString("status"));
        assertEquals("Nina Das", stored.getString("user"));
        assertEquals("9876543210", stored.getString("phone"));
        assertEquals("nina@example.com", stored.getString("email"));

        // A new launch of the same device reads the pending record and shows the pending message
        // with the stored name.
        MainActivity next = launch(device);
        assertTrue(shown(next) instanceof DisplayMessage);
        assertEquals("Dear Nina Das, your request to use Activity Manager on this device is pending approval.",
                textOf(next, R.id.txtErr));
    }

    @Test
    public void pendingAndBlockedDevicesGetTheServersMessage() {
        MainActivity pending = launch("d00d000000000004");
        assertTrue(shown(pending) instanceof DisplayMessage);
        assertEquals("Dear Kiran Patel, your request to use Activity Manager on this device is pending approval.",
                textOf(pending, R.id.txtErr));
        MainActivity blocked = launch("e0e0000000000005");
        assertTrue(shown(blocked) instanceof DisplayMessage);
        assertEquals("Activity Manager is blocked on this device. Please contact the administrator.", textOf(blocked, R.id.txtErr));
        // A blocked device gets the message screen and no navigation view at all.
        assertNull(blocked.navigationView);
    }

    static String badge(MainActivity main) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        // The badge is the badgecnt text inside the action view of the new-products menu item.
        return textOf(nav.getMenu().findItem(R.id.nav_newproducts).getActionView(), R.id.badgecnt);
    }

    /** What stubs/server holds for the device (its store.json), or null. */
    static JSONObject storedDevice(String deviceid) throws Exception {
        // A linear scan of the server's devices table returns the first record whose deviceid
        // matches.
        JSONArray devices = storedTable("devices");
        for (int i = 0; i < devices.length(); i++) {
            if (devices.getJSONObject(i).getString("deviceid").equals(deviceid)) {
                return devices.getJSONObject(i);
            }
        }
        return null;
    }
}
