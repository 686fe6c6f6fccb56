/*
 * Robolectric tests for the toolbar menu and the costing sheet in the drawer: switching commodity
 * in settings, cancelling or leaving that screen, the about and exit dialogs, and downloading the
 * costing sheet under each storage-permission answer. Each test launches MainActivity through the
 * harness, acts on real views or menu items, and then checks the shown fragment, the latest toast,
 * the Globals application object and the files or store behind the stub server. Failure cases call
 * stopServer() just before the action whose request should fail. The two static helpers at the end
 * take the activity as an argument and hold no state.
 */
package com.obrora.sudarshana.activitymanager;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Every test here runs with the harness's DeviceEnvironment shadow installed, on top of the
 * runner's own shadows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.DeviceEnvironment.class)
public class SettingsTest extends AppHarness {
    /**
     * A device id that launches on the Yarn commodity, whose drawer offers the costing sheet;
     * StartTest launches the same literal and expects Yarn.
     */
    static final String YARN_DEVICE = "b0b0000000000002";

    @Test
    public void settingsSwitchFabricToYarn() throws Exception {
        // DEVICE starts on Fabric, so Fabric is the radio expected to be checked.
        MainActivity main = launch(DEVICE);
        menu(main, R.id.action_settings);
        assertTrue(shown(main) instanceof SettingFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.optFabric).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.optYarn).getVisibility());
        // Only the Fabric and Yarn choices are offered; the glove option is laid out but hidden.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.optGlove).getVisibility());
        assertTrue(((RadioButton) main.findViewById(R.id.optFabric)).isChecked());

        // The radio is clicked directly because only its checked state matters; the submit goes
        // through the harness's click.
        main.findViewById(R.id.optYarn).performClick();
        click(main.findViewById(R.id.btnSSubmit));
        assertEquals("Settings Updated", ShadowToast.getTextOfLatestToast());
        Globals g = (Globals) RuntimeEnvironment.getApplication();
        assertEquals("Yarn", g.getCommodity());
        // The defaults loaded for the new commodity must replace the Fabric ones held in Globals.
        assertDefaults("Yarn", g);
        // A successful switch returns to RecordActivity, and the drawer is rebuilt to hold only
        // Yarn's two items.
        assertTrue(shown(main) instanceof RecordActivity);
        assertEquals(Arrays.asList("Grey Fabric Costing", "Orange Sheet"), rightsItems(main));
    }

    @Test
    public void settingsThatCannotBeFetchedSaySoAndKeepTheCommodity() throws Exception {
        MainActivity main = launch(DEVICE);
        menu(main, R.id.action_settings);
        main.findViewById(R.id.optYarn).performClick();
        // The server is stopped after the choice but before the submit, so only the defaults
        // request fails.
        stopServer();
        click(main.findViewById(R.id.btnSSubmit));
        assertEquals("Check Internet Connection", ShadowToast.getTextOfLatestToast());
        Globals g = (Globals) RuntimeEnvironment.getApplication();
        // The failed fetch leaves both the commodity and its defaults at Fabric, and the settings
        // form stays open to be sent again.
        assertEquals("Fabric", g.getCommodity());
        assertDefaults("Fabric", g);
        assertTrue(shown(main) instanceof SettingFragment);
    }

    @Test
    public void settingsLeftOrPutAwayWhileLoading() {
        MainActivity main = launch(DEVICE);
        // Another page is opened before the defaults arrive: it stays
        menu(main, R.id.action_settings);
        // performClick, unlike the harness's click, leaves the defaults request outstanding while
        // help is opened on top of it.
        main.findViewById(R.id.btnSSubmit).performClick();
        open(main, R.id.nav_help);
        assertTrue(shown(main) instanceof WebViewFragment);
        // The app is put away before they arrive: Record Activity is there when it comes back
        menu(main, R.id.action_settings);
        main.findViewById(R.id.btnSSubmit).performClick();
        Instrumentation app = ShadowInstrumentation.getInstrumentation();
        // The app is paused and stopped, and settle() lets the response arrive while it is
        // stopped; it is then restarted and settled again, and RecordActivity must be the screen
        // that shows.
        app.callActivityOnPause(main);
        app.callActivityOnStop(main);
        settle();
        app.callActivityOnRestart(main);
        app.callActivityOnStart(main);
        app.callActivityOnResume(main);
        settle();
        assertTrue(shown(main) instanceof RecordActivity);
    }

    @Test
    public void settingsCancelKeepsTheCommodity() throws Exception {
        MainActivity main = launch(DEVICE);
        menu(main, R.id.action_settings);
        main.findViewById(R.id.optYarn).performClick();
        // Cancel drops the Yarn choice, so the Fabric drawer keeps Exhibition and still lacks
        // Yarn's costing sheet.
        click(main.findViewById(R.id.btnSCancel));
        Globals g = (Globals) RuntimeEnvironment.getApplication();
        assertEquals("Fabric", g.getCommodity());
        assertDefaults("Fabric", g);
        assertTrue(shown(main) instanceof RecordActivity);
        assertTrue(rightsItems(main).contains("Exhibition"));
        assertFalse(rightsItems(main).contains("Grey Fabric Costing"));
    }

    @Test
    public void aboutShowsTheVersionAndExitAsksFirst() {
        MainActivity main = launch(DEVICE);
        menu(main, R.id.action_about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Activity Manager", shadowOf(about).getTitle().toString());
        // Only the start of the message is checked, so any text after the version number does not
        // matter.
        assertTrue(shadowOf(about).getMessage().toString().startsWith("Version 6.2"));
        // answer() presses the given button on the dialog that is showing, here closing the about
        // box.
        answer(DialogInterface.BUTTON_POSITIVE);

        menu(main, R.id.action_exitapp);
        assertEquals("Are you sure want to exit?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Saying no to the exit question must leave the activity running.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());

        // Back is sent as a down and up pair and then settled; it must raise the same exit
        // question as the menu item rather than close the activity.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
        assertEquals("Are you sure want to exit?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(main.isFinishing());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void costingSheetAsksForWhatIsMissingThenDownloadsAndOpensIt() throws Exception {
        MainActivity main = launch(YARN_DEVICE);
        // Reading was allowed before: only writing is asked for, and its one answer is enough
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
        open(main, R.id.nav_cost);
        answerPermissions(main, true, WRITE_EXTERNAL_STORAGE);
        assertOpened(main);

        // Allowed now: the next tap downloads it again straight away
        File sheet = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "ActivityManager/Grey_Fabric_Costing.xls");
        // Deleting the downloaded copy makes the second tap download it again; the delete
        // returning true also proves the first download wrote to this path.
        assertTrue(sheet.delete());
        open(main, R.id.nav_cost);
        // No permission dialog comes this time, so the test polls until the viewer intent has been
        // started instead of answering anything.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertOpened(main);
    }

    @Test
    public void costingSheetDeniedSaysSo() {
        MainActivity main = launch(YARN_DEVICE);
        open(main, R.id.nav_cost);
        // With neither permission held, both are requested; denying them gives the toast and
        // starts no viewer.
        answerPermissions(main, false, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        assertEquals("Some Permission is Denied.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void costingSheetThatCannotBeDownloadedSaysSo() throws Exception {
        MainActivity main = launch(YARN_DEVICE);
        // Both permissions are granted up front so no dialog interrupts, and the toast carries the
        // connection error's own message.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        stopServer();
        open(main, R.id.nav_cost);
        assertEquals("Connection refused", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** The sheet landed in DCIM/ActivityManager as the server has it, and was opened through the provider. */
    static void assertOpened(MainActivity main) throws Exception {
        // getNextStartedActivity removes the intent it returns, so when this helper is called
        // twice in one test, the second call sees only the intent from the second download.
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/vnd.ms-excel", view.getType());
        Uri uri = view.getData();
        assertEquals("content://com.obrora.sudarshana.activitymanager.provider/activitymanager/Grey_Fabric_Costing.xls",
                uri.toString());
        // Without the read-URI grant the viewing app could not read the content URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The expected bytes are read from the stub server's copy, relative to the working
        // directory, so the download must match it byte for byte.
        byte[] served = Files.readAllBytes(
                new File("stubs/server/www/activitymanager/Certificates/Grey_Fabric_Costing.xls").toPath());
        File sheet = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "ActivityManager/Grey_Fabric_Costing.xls");
        assertArrayEquals(served, Files.readAllBytes(sheet.toPath()));
        // The provider hands that file out
        try (Cursor c = main.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Grey_Fabric_Costing.xls", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(served.length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    /** Picks an item of the toolbar's options menu, as the user does. */
    static void menu(MainActivity main, int id) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The item must be enabled first, so a disabled item is never invoked;
        // performIdentifierAction then runs the activity's menu handler as a tap would, and
        // settle() lets posted work finish.
        assertTrue(toolbar.getMenu().findItem(id).isEnabled());
        toolbar.getMenu().performIdentifierAction(id, 0);
        settle();
    }
}
