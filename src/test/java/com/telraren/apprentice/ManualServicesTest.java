/*
 * Tests the last-service screen and the manual sorties of unlocated appliances by clicking through
 * real activities, then checking both the screens and the rows in backOffice.store(). The helpers
 * chain together: manualSorties logs on and opens the day's manual-sortie list, open taps a row
 * and returns the started UnlocatedApplianceActivity, and query and setTime act on that screen.
 * Cross-screen state is read from SharedData.getCurrent(), such as the located customer and
 * appliance and the active sortie. menuAs clears the last completed sortie before each logon, so a
 * sortie completed earlier in the same process cannot decide what Last Service finds.
 */
package com.telraren.apprentice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.telraren.data.SharedData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import backoffice.Record;

/** A2 last service, A3 manual sorties (unlocated appliances) and the located customer, as technician fieldtech (T8). */
public class ManualServicesTest extends AppTest
{
    private static ShowAppMenuActivity menuAs(String user, String password)
    {
        // Cleared before logging on, so Last Service depends only on what this logon loads, not on
        // a sortie completed by another test.
        SharedData.getCurrent().setLastCompletedSortie(null);
        return menu(user, password);
    }

    private static Record record(String table, String id)
    {
        // Reads the stored row directly, so a test can check that an action was written to the
        // back office and not only shown on screen.
        return backOffice.store().byId(table, id);
    }

    private static View tab(FragmentActivity activity, String tag)
    {
        // findFragmentByTag returns null for a tab that is not yet created, and getView would then
        // throw NullPointerException. That is why tests select a tab before reading any tab other
        // than the first.
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /** Main menu → unknown services → today's query; the list of manual sorties. */
    private static ListView manualSorties()
    {
        // Logs on afresh each time it is called, then opens the unknown-services query and returns
        // its list; row 0 is MS801 and row 2 is MS804.
        return ServicesTest.services(menuAs("fieldtech", "kdt8008"), R.string.act_unknown_services).findViewById(R.id.list);
    }

    private static UnlocatedApplianceActivity open(ListView list, int row)
    {
        // performItemClick needs a row view, so getView with a null convertView builds one; the
        // row index is passed as both position and id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        // The list's context is the services activity hosting it, so next looks there for the
        // UnlocatedApplianceActivity it started.
        return next((android.app.Activity) list.getContext(), UnlocatedApplianceActivity.class);
    }

    private static void query(UnlocatedApplianceActivity unlocated, String serial)
    {
        ((EditText) unlocated.findViewById(R.id.serial_num)).setText(serial);
        // Only the serial field is set; the Query button sends it, and the test then checks for
        // either a message or a started activity.
        clickButton(unlocated, R.string.action_query);
    }

    private static void setTime(UnlocatedApplianceActivity unlocated, int hour, int minute)
    {
        // Tapping the time field opens the dialog tagged "TimeControl".
        unlocated.findViewById(R.id.sortie_planned_time).performClick();
        TimePickerDialog d = (TimePickerDialog) dialog(unlocated, "TimeControl");
        d.updateTime(hour, minute);
        // The change is applied only when the positive button is pressed, not by updateTime alone.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void a2_1_lastServiceOpensWithItsTabsAndIsCompletedThere()
    {
        ShowAppMenuActivity menu = menuAs("fieldtech", "kdt8008");
        menu.findViewById(R.id.act_last_service).performClick();
        LastServiceActivity last = next(menu, LastServiceActivity.class);
        // The last completed sortie for fieldtech is S28001, with 550 paid for labour (checked
        // within 0.001 because it is a double).
        assertEquals("S28001", last.getSortie().Code);
        assertEquals(550, last.getSortie().PaidForLabour, 0.001);
        assertTrue(text(tab(last, "tab1"), R.id.sortie_code).contains("S28001"));

        last.selectTab(2);
        // Completing before any defect note is entered must be refused with defect_note_required.
        tab(last, "tab4").findViewById(R.id.action_complete).performClick();
        shown(last.getString(R.string.defect_note_required));

        last.selectTab(1);
        ((EditText) tab(last, "tab2").findViewById(R.id.sortie_defect_note)).setText("Pressure sensor cleaned, boiler runs steadily.");
        last.selectTab(2);
        tab(last, "tab4").findViewById(R.id.action_complete).performClick();
        // Completion is asynchronous, so the test waits until the fragment tagged tab5 exists. The
        // lost-connection test treats the absence of tab5 as a failed completion.
        waitFor(() -> last.getSupportFragmentManager().findFragmentByTag("tab5") != null);
        assertTrue(last.getSortie().IsCompleted);
        assertEquals("Pressure sensor cleaned, boiler runs steadily.", record("Sorties", "S28001").get("DefectNote"));
    }

    @Test
    public void a2_1_noCompletedSortie()
    {
        ShowAppMenuActivity menu = menuAs("newtech", "kdt9009");
        menu.findViewById(R.id.act_last_service).performClick();
        // A technician with no completed sortie gets a message, and getNextStartedActivity
        // confirms no screen was started.
        shown("No completed sortie");
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void a3_1_listsTheManualSortiesOfTheDay()
    {
        ListView list = manualSorties();
        // Three manual sorties are listed for the day; row 0 shows its code as the title and the
        // address as the detail.
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("MS801", text(row, R.id.title));
        assertEquals("Kızılay Mah. Ziya Gökalp Cad. No:21 D:6 Çankaya/Ankara", text(row, R.id.detail));
    }

    @Test
    public void a3_2_opensAManualSortieAndChangesItsTime()
    {
        ListView list = manualSorties();
        UnlocatedApplianceActivity unlocated = open(list, 0);
        assertEquals("Selin Doğan", text(unlocated.getWindow().getDecorView(), R.id.customer_name));
        assertEquals("Serial plate unreadable, no hot water.", text(unlocated.getWindow().getDecorView(), R.id.sortie_defect_note));
        setTime(unlocated, 11, 15);
        shown("is now planned at 11:15");
        // Picking 11:15 is both announced and stored: PlannedStartDateTime ends with T11:15:00.
        assertTrue(record("ManualSorties", "MS801").get("PlannedStartDateTime").endsWith("T11:15:00"));

        // an assigned manual sortie keeps its time
        UnlocatedApplianceActivity assigned = open(list, 2);
        // Row 2 is MS804, which is already assigned to a sortie, so a new time must be refused.
        setTime(assigned, 9, 45);
        shown("its time can't be changed");
        assertTrue(record("ManualSorties", "MS804").get("PlannedStartDateTime").endsWith("T16:00:00"));
        // Besides the stored 16:00, the in-memory active manual sortie still has hour 16, so the
        // refused change did not touch either copy.
        assertEquals(16, SharedData.getCurrent().getActiveManualSortie().PlannedStartDateTime.getHours());
    }

    @Test
    public void a3_3_locatesTheApplianceBySerialNumber()
    {
        ListView list = manualSorties();
        UnlocatedApplianceActivity unlocated = open(list, 0);
        query(unlocated, "XX0000000");
        // An unknown serial number produces a message naming it, and the test stays on the same
        // screen for the next query.
        shown("No appliance has the serial number 'XX0000000'");

        query(unlocated, "VC2021K80081");
        next(unlocated, CustomerUsageActivity.class);
        // A known serial number opens CustomerUsageActivity and leaves the located customer C81
        // and appliance A81 in SharedData.
        assertEquals("C81", SharedData.getCurrent().getLocatedCustomer().ID);
        assertEquals("A81", SharedData.getCurrent().getLocatedAppliance().ID);

        // MS804 was already assigned to sortie S28004 of that appliance: the sortie opens
        UnlocatedApplianceActivity assigned = open(list, 2);
        query(assigned, "VC2022K80082");
        // For an already assigned manual sortie, the same query opens that appliance's sortie in
        // CompleteServiceActivity instead of the customer screen.
        next(assigned, CompleteServiceActivity.class);
        assertEquals("S28004", SharedData.getCurrent().getActiveSortie().Code);
    }

    @Test
    public void a3_4_updatesTheLocatedCustomer()
    {
        UnlocatedApplianceActivity unlocated = open(manualSorties(), 0);
        query(unlocated, "VC2021K80081");
        CustomerUsageActivity usage = next(unlocated, CustomerUsageActivity.class);
        View info = tab(usage, "tab1");
        assertEquals("310 20 30", text(info, R.id.mobile_phone));
        ((EditText) info.findViewById(R.id.mobile_phone_area)).setText("54");
        clickButton(usage, R.string.action_update);
        shown(usage.getString(R.string.invalid_phone));
        // The two-digit area code 54 is refused with invalid_phone, and the stored number keeps
        // its old value. This shows the stored form is "(area) number", e.g. area 542 with 310 20
        // 30.
        assertEquals("(542) 310 20 30", record("Customers", "C81").kid("Address").get("MobilePhone"));

        ((EditText) info.findViewById(R.id.mobile_phone_area)).setText("544");
        ((EditText) info.findViewById(R.id.mobile_phone)).setText("555 66 77");
        usage.selectTab(1);
        View address = tab(usage, "tab2");
        // The county at spinner position 1 is what the store later holds as County.
        choose(address.findViewById(R.id.county_spinner), 1);
        ((EditText) address.findViewById(R.id.address_line2)).setText("Kat 2");
        usage.selectTab(0);
        clickButton(usage, R.string.action_update);
        shown("has been saved");

        Record saved = record("Customers", "C81").kid("Address");
        // After a valid area code 544 and the number 555 66 77, the store holds "(544) 555 66 77",
        // combining both fields.
        assertEquals("(544) 555 66 77", saved.get("MobilePhone"));
        assertEquals("Keçiören", saved.get("County"));
        assertEquals("Kat 2", saved.get("AddressLine2"));
    }

    @Test
    public void a3_5_loadsTheManualSortiesDataIntoTheForm()
    {
        UnlocatedApplianceActivity unlocated = open(manualSorties(), 0);
        query(unlocated, "VC2021K80081");
        // The test waits until the intent is started, because getNextStartedActivity would
        // otherwise return null. It then builds the activity itself, so it keeps the controller
        // and can read the live activity after the sync.
        waitFor(() -> shadowOf(unlocated).peekNextStartedActivity() != null);
        ActivityController<CustomerUsageActivity> controller = Robolectric.buildActivity(CustomerUsageActivity.class,
                shadowOf(unlocated).getNextStartedActivity()).setup();
        clickButton(controller.get(), R.string.action_sync);
        // Sync first asks for confirmation with a dialog naming the customer; its positive button
        // accepts.
        shown("Selin Doğan").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The form is filled asynchronously, so the wait checks that tab1 exists, that it has a
        // view, and that it shows the synced name, before reading the phone.
        waitFor(() -> controller.get().getSupportFragmentManager().findFragmentByTag("tab1") != null
                && tab(controller.get(), "tab1") != null && text(tab(controller.get(), "tab1"), R.id.customer_name).equals("Selin Doğan"));
        // The loaded phone 210 20 30 differs from the 310 20 30 the customer form showed in a3_4,
        // so it comes from the manual sortie's data.
        assertEquals("210 20 30", text(tab(controller.get(), "tab1"), R.id.mobile_phone));
    }

    @Test
    public void a3_6_assignsTheManualSortieToTheAppliance()
    {
        // Row 1 is MS803, which has not yet been assigned to a sortie.
        UnlocatedApplianceActivity unlocated = open(manualSorties(), 1);
        query(unlocated, "VC2021K80081");
        CustomerUsageActivity usage = next(unlocated, CustomerUsageActivity.class);
        clickButton(usage, R.string.action_assign);
        next(usage, CompleteServiceActivity.class);
        // The new sortie's code is read back from the manual sortie row. It must match the active
        // sortie, and WasDeviceUnknown marks it as coming from an unlocated appliance.
        String code = record("ManualSorties", "MS803").get("SortieCode");
        assertEquals(code, SharedData.getCurrent().getActiveSortie().Code);
        assertTrue(SharedData.getCurrent().getActiveSortie().WasDeviceUnknown);
        assertEquals("A81", record("Sorties", code).get("ApplianceID"));

        // Assigning again from the same customer screen is refused, and the message names the
        // sortie code created above.
        clickButton(usage, R.string.action_assign);
        shown("is already assigned to sortie " + code);
    }

    @Test
    public void a2_1_aLostConnectionWhileCompletingIsShown()
    {
        ShowAppMenuActivity menu = menuAs("fieldtech", "kdt8008");
        menu.findViewById(R.id.act_last_service).performClick();
        LastServiceActivity last = next(menu, LastServiceActivity.class);
        last.selectTab(1);
        ((EditText) tab(last, "tab2").findViewById(R.id.sortie_defect_note)).setText("Pressure sensor cleaned, boiler runs steadily.");
        last.selectTab(2);
        // The count is taken before the click, so the wait below is satisfied by the error toast
        // and not by an earlier one.
        int toasts = ShadowToast.shownToastCount();
        // The test relies on this setting to make the back office drop the CompleteSortie call. It
        // is removed in finally, so later tests are unaffected even if the wait fails.
        backOffice.store().settings.put("dropped", "CompleteSortie");
        try
        {
            tab(last, "tab4").findViewById(R.id.action_complete).performClick();
            waitFor(() -> ShadowToast.shownToastCount() > toasts);
        }
        finally
        {
            backOffice.store().settings.remove("dropped");
        }
        // With the call dropped, the fragment tagged tab5 never appears, meaning the completion
        // did not go through.
        assertNull(last.getSupportFragmentManager().findFragmentByTag("tab5"));
    }
}
