/*
 * Robolectric tests of task planning and the task list, run against the stub server. A task is
 * made by opening nav_task, picking a party from its suggestions, filling the form with fillTask
 * and pressing create; storedTasks then reads what the server saved. The list on nav_viewtask
 * shows the device's tasks and offers edit, which reopens the form with an EditTask argument, and
 * delete, which asks first. Some tests call the server's CreateTask and deleteTask endpoints
 * directly through errorFlag, where "0" means accepted and "1" refused, to set up tasks that the
 * form cannot make, such as another device's or another commodity's.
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

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Issue 7: TaskPlanning (nav_task) and ViewTask (nav_viewtask) against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class TasksTest extends AppHarness {

    @Test
    public void plannedTaskIsSavedAsSentAndTheFormClears() throws Exception {
        MainActivity main = launch(DEVICE);
        open(main, R.id.nav_task);
        assertTrue(shown(main) instanceof TaskPlanning);
        // Typing a prefix and choosing a suggestion fills the party, and the party's city comes
        // with it.
        pick(main.findViewById(R.id.txttParty), "Kap", "Kapoor Textiles");
        assertEquals("Delhi", textOf(main, R.id.txttCity));
        fillTask(main, "Mr. Kapoor & Son", "9876543210", "PHONE", "Order Booking", "Winter order & swatches");
        create(main, R.id.btntCreate);

        JSONObject task = storedTasks().getJSONObject(0);
        assertEquals(1, storedTasks().length());
        // The form's labels reach the server as codes: Order Booking is stored as purpose "01960",
        // and an existing party stores new "0" with an empty channel. Values containing "&" arrive
        // intact, so the form encodes them, and the first document number is TP/1.
        String[][] stored = {{"isodocno", "TP/1"}, {"user", "Ravi Kumar"}, {"deviceid", DEVICE},
                {"comm", "Fabric"}, {"mdate", date(1)}, {"new", "0"}, {"cha", ""}, {"party", "Kapoor Textiles"},
                {"city", "Delhi"}, {"cp", "Mr. Kapoor & Son"}, {"cn", "9876543210"}, {"mode", "PHONE"},
                {"pur", "01960"}, {"agenda", "Winter order & swatches"}};
        assertStored(task, stored);
        // After a save the party and agenda are cleared, but the date goes back to date(1) instead
        // of being blanked.
        assertEquals("", textOf(main, R.id.txttParty));
        assertEquals("", textOf(main, R.id.txttAgenda));
        assertEquals(date(1), textOf(main, R.id.dtptDate));
    }

    @Test
    public void aPlanThatFailsAfterOneThatWorkedKeepsTheForm() throws Exception {
        MainActivity main = launch(DEVICE);
        open(main, R.id.nav_task);
        pick(main.findViewById(R.id.txttParty), "Kap", "Kapoor Textiles");
        // The first task is saved before the server is stopped, so the second create is the one
        // that fails.
        fillTask(main, "", "", "PHONE", "Order Booking", "Winter order");
        create(main, R.id.btntCreate);
        stopServer();
        pick(main.findViewById(R.id.txttParty), "Arv", "Arvind Stores");
        fillTask(main, "", "", "EMAIL", "Stock Sales", "Clear old stock");
        create(main, R.id.btntCreate);
        // The failed create leaves the second party and agenda in place to be sent again.
        assertEquals("Arvind Stores", textOf(main, R.id.txttParty));
        assertEquals("Clear old stock", textOf(main, R.id.txttAgenda));
    }

    @Test
    public void newPartyTaskIsListedAndEditedInPlace() throws Exception {
        MainActivity main = launch(DEVICE);
        open(main, R.id.nav_task);
        // lstNew switches the form to a new party, typed by hand.
        main.findViewById(R.id.lstNew).performClick();
        typeText(main, R.id.txttNewParty, "Sharma Fabrics & Co");
        typeText(main, R.id.sprtChannel, "Wholesaler");
        typeText(main, R.id.txttCity, "Jaipur");
        fillTask(main, "Anil Sharma", "9123456789", "DIRECT", "Sampling Request", "Show the summer range");
        create(main, R.id.btntCreate);
        JSONObject task = storedTasks().getJSONObject(0);
        // A new party is stored with new "1", the Wholesaler channel as "CH02", and Sampling
        // Request as purpose "01958".
        assertEquals("1", task.getString("new"));
        assertEquals("CH02", task.getString("cha"));
        assertEquals("01958", task.getString("pur"));

        // The list: names read back, edit and delete offered for the device's own task
        open(main, R.id.nav_viewtask);
        RecyclerView list = shownList(main);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertEquals(date(1), textOf(row, R.id.txttMDate));
        assertEquals("Sharma Fabrics & Co", textOf(row, R.id.txttParty));
        assertEquals("Show the summer range", textOf(row, R.id.txttAgenda));
        assertEquals("Sampling Request", textOf(row, R.id.txttPurpose));
        assertEquals("TP/1", textOf(row, R.id.txttIsoDocNo));
        // The device created this task, so its delete button is visible.
        assertEquals(View.VISIBLE, row.findViewById(R.id.btntDelete).getVisibility());

        // Edit: the form comes back as saved
        click(row.findViewById(R.id.btntEdit));
        assertTrue(shown(main) instanceof TaskPlanning);
        // Edit reopens TaskPlanning with the EditTask argument set to "1" and the new-party field
        // shown.
        assertEquals("1", shown(main).getArguments().getString("EditTask"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.input_layout_tNewParty).getVisibility());
        // Each pair gives the expected text and the id of the view that must show it.
        assertShown(main, new Object[][]{{"Sharma Fabrics & Co", R.id.txttNewParty}, {"Wholesaler", R.id.sprtChannel},
                {"Jaipur", R.id.txttCity}, {"Anil Sharma", R.id.txttCP}, {"9123456789", R.id.txttCN},
                {"DIRECT", R.id.sprtMode}, {"Sampling Request", R.id.sprtPurpose},
                {"Show the summer range", R.id.txttAgenda}, {date(1), R.id.dtptDate}});

        // Another date through the app's own picker, another purpose and agenda: the same task changes
        pickDate(main.findViewById(R.id.dtptDate), dayFromToday(10));
        assertEquals(date(10), textOf(main, R.id.dtptDate));
        typeText(main, R.id.sprtPurpose, "Follow Up");
        typeText(main, R.id.txttAgenda, "Collect the sample feedback");
        create(main, R.id.btntCreate);
        // Still one task with the same TP/1 number: the edit replaced the stored task instead of
        // adding one. Follow Up is stored as "01959", and the channel is kept.
        assertEquals(1, storedTasks().length());
        task = storedTasks().getJSONObject(0);
        assertEquals("TP/1", task.getString("isodocno"));
        assertEquals("01959", task.getString("pur"));
        assertEquals(date(10), task.getString("mdate"));
        assertEquals("Collect the sample feedback", task.getString("agenda"));
        assertEquals("CH02", task.getString("cha"));

        // Back on the list, showing the change
        assertTrue(shown(main) instanceof ViewTask);
        row = shownList(main).getChildAt(0);
        assertEquals("Follow Up", textOf(row, R.id.txttPurpose));
        assertEquals(date(10), textOf(row, R.id.txttMDate));
    }

    @Test
    public void taskIsDeletedOnlyAfterConfirmation() throws Exception {
        MainActivity main = launch(DEVICE);
        open(main, R.id.nav_task);
        pick(main.findViewById(R.id.txttParty), "Arv", "Arvind Stores");
        fillTask(main, "", "", "EMAIL", "Stock Sales", "Clear old stock");
        create(main, R.id.btntCreate);
        open(main, R.id.nav_viewtask);

        shownList(main).getChildAt(0).findViewById(R.id.btntDelete).performClick();
        // Saying no to the confirmation leaves both the row and the stored task.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, shownList(main).getAdapter().getItemCount());
        assertEquals(1, storedTasks().length());

        shownList(main).getChildAt(0).findViewById(R.id.btntDelete).performClick();
        // Confirming removes the task from both the list and the server.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, shownList(main).getAdapter().getItemCount());
        assertEquals(0, storedTasks().length());
    }

    @Test
    public void listChangesOnlyWhenItsLoadEndsAndTheRowLeftAfterDeletesIsShown() throws Exception {
        MainActivity main = launch(DEVICE);
        for (String party : new String[]{"Kapoor%20Textiles", "Arvind%20Stores", "Lakshmi%20Garments"}) {
            // Three tasks are made straight through the server with URL-encoded parameters exactly
            // as the app sends them, and each must be accepted.
            assertEquals("0", errorFlag("activity-server.example", "CreateTask&user=Ravi%20Kumar&comm=Fabric&edit=0"
                    + "&deviceid=" + DEVICE + "&isodocno=&mdate=" + date(1) + "&new=0&cha=&party=" + party
                    + "&city=&cp=&cn=&mode=DIRECT&pur=01960&agenda=Visit"));
        }
        // ViewTask.TaskList is still empty after the load has ended, so the shown list is not
        // changed under the screen; the three rows appear only after settle().
        openWithLoadEnded(main, R.id.nav_viewtask);
        assertEquals(0, ViewTask.TaskList.size()); // the list the screen shows is not changed under it
        settle();
        assertEquals(3, shownList(main).getAdapter().getItemCount());

        // the last row deleted, then the first: the one left is shown in the first's place, not blank
        for (int i : new int[]{2, 0}) {
            shownList(main).getChildAt(i).findViewById(R.id.btntDelete).performClick();
            answer(DialogInterface.BUTTON_POSITIVE);
        }
        View row = shownList(main).getChildAt(0);
        assertEquals("Arvind Stores", textOf(row, R.id.txttParty));
        assertEquals(View.VISIBLE, row.getVisibility());
    }

    @Test
    public void formRefusesMissingPartyModeAndPurposeWithoutSending() throws Exception {
        MainActivity main = launch(DEVICE);
        open(main, R.id.nav_task);
        typeText(main, R.id.txttCity, "Delhi");
        fillTask(main, "", "", "", "", "Visit");
        // The checks fire in order: missing party, a party that is not in the list, then mode,
        // then purpose.
        tapCreate(main, R.id.btntCreate);
        assertEquals("Enter Party", errorOf(main, R.id.input_layout_tParty));

        typeText(main, R.id.txttParty, "Unknown Traders");
        tapCreate(main, R.id.btntCreate);
        assertEquals("Party does not exist", errorOf(main, R.id.input_layout_tParty));

        pick(main.findViewById(R.id.txttParty), "Kap", "Kapoor Textiles");
        tapCreate(main, R.id.btntCreate);
        assertEquals("Select Mode of Contact", errorOf(main, R.id.sprtMode));

        typeText(main, R.id.sprtMode, "DIRECT");
        tapCreate(main, R.id.btntCreate);
        assertEquals("Select Purpose", errorOf(main, R.id.sprtPurpose));

        // A sampling request needs a contact person
        typeText(main, R.id.sprtPurpose, "Sampling Request");
        // Choosing Sampling Request makes a contact person required.
        tapCreate(main, R.id.btntCreate);
        assertEquals("Enter Contact Person", errorOf(main, R.id.input_layout_tCP));

        // No appcompat AlertDialog was shown at any point and the store is still empty, so none of
        // the refused forms went further.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof androidx.appcompat.app.AlertDialog));
        assertEquals(0, storedTasks().length());
    }

    @Test
    public void pickedContactFillsContactPersonAndNumber() {
        // READ_CONTACTS is granted and PhoneContacts is registered under the contacts authority,
        // so the picked contact is read from that provider.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        MainActivity main = launch(DEVICE);
        open(main, R.id.nav_task);
        main.findViewById(R.id.imgtPhoneBook).performClick();
        ShadowActivity shadow = shadowOf(main);
        // The phone-book button starts an ACTION_PICK, and the result handed back names contact 7.
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        shadow.receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7)));
        settle();
        assertEquals("Priya Menon", textOf(main, R.id.txttCP));
        assertEquals("9840012345", textOf(main, R.id.txttCN));
    }

    @Test
    public void listHoldsOnlyThisDevicesTasksOfItsCommodityAndOthersCannotBeTouched() throws Exception {
        MainActivity main = launch(DEVICE);
        open(main, R.id.nav_task);
        pick(main.findViewById(R.id.txttParty), "Lak", "Lakshmi Garments");
        fillTask(main, "", "", "DIRECT", "Order Booking", "Book the autumn order");
        create(main, R.id.btntCreate);
        // The same device under Yarn, and another device: sent as the app sends them
        assertEquals("0", errorFlag("activity-server.example", "CreateTask&user=Ravi%20Kumar&comm=Yarn&edit=0&deviceid="
                + DEVICE + "&isodocno=&mdate=" + date(2) + "&new=0&cha=&party=Knit%20~%20Knot&city=Ludhiana"
                + "&cp=&cn=&mode=PHONE&pur=01963&agenda=Yarn%20stock"));
        assertEquals("0", errorFlag("activity-server.example", "CreateTask&user=Arjun%20Rao&comm=Fabric&edit=0"
                + "&deviceid=c0ffee0000000003&isodocno=&mdate=" + date(3) + "&new=0&cha=&party=Arvind%20Stores"
                + "&city=Ahmedabad&cp=&cn=&mode=DIRECT&pur=01960&agenda=Arjun's%20visit"));
        assertEquals("Knit & Knot", storedTasks().getJSONObject(1).getString("party"));

        open(main, R.id.nav_viewtask);
        // Of the three stored tasks, only this device's Fabric task is listed.
        assertEquals(1, shownList(main).getAdapter().getItemCount());
        assertEquals("Lakshmi Garments", textOf(shownList(main).getChildAt(0), R.id.txttParty));

        // Another device's task is neither changed nor deleted by this one
        assertEquals("1", errorFlag("activity-server.example", "CreateTask&user=Ravi%20Kumar&comm=Fabric&edit=1&deviceid="
                + DEVICE + "&isodocno=TP/3&mdate=" + date(3) + "&new=0&cha=&party=Arvind%20Stores"
                + "&city=Ahmedabad&cp=&cn=&mode=DIRECT&pur=01960&agenda=Taken"));
        assertEquals("1", errorFlag("tasks.example", "deleteTask&deviceid=" + DEVICE + "&isodocno=TP/3"));
        assertEquals(3, storedTasks().length());
        assertEquals("Arjun's visit", storedTasks().getJSONObject(2).getString("agenda"));
    }
}
