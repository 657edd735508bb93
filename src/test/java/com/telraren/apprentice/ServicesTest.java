/*
 * Exercises the sortie list and the sortie screen through the UI under Robolectric. services opens
 * the list from the main menu and runs the query, openSortie taps one row into its
 * CompleteServiceActivity, and tab, startOff and deviceInfo step through that screen's tabs and
 * dialogs. Checks read shown texts, view state and the back office store's records. Several tests
 * recreate the activity with turn and carry on with the new instance, because dialogs opened
 * before the turn are gone afterwards. Tests that change shared store data restore it in a finally
 * block.
 */
package com.telraren.apprentice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;


import com.telraren.core.Spinner;
import com.telraren.data.SortieManager;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import backoffice.Record;

/** A1.1-A1.13: the day's sorties, the sortie screen's info and customer tabs, start off, the device of a virtual appliance. */
public class ServicesTest extends AppTest
{
    /** Main menu → Services → query (today): the list of the day's sorties. */
    static ShowServicesActivity services()
    {
        return services(menu(), R.string.act_services);
    }

    /** Main menu → the button with that text → ShowServicesActivity → query (today). */
    static ShowServicesActivity services(ShowAppMenuActivity menu, int button)
    {
        clickButton(menu, button);
        ShowServicesActivity services = next(menu, ShowServicesActivity.class);
        ListView rows = services.findViewById(R.id.list);
        // The adapter is captured before the query so the wait below can tell when the query's
        // result has replaced it.
        ListAdapter before = rows.getAdapter();
        clickButton(services, R.string.action_query);
        waitFor(() -> rows.getAdapter() != before);
        return services;
    }

    /** Main menu → Services → query → tap the row of the sortie: its CompleteServiceActivity (tab1 shown). */
    static CompleteServiceActivity openSortie(String code)
    {
        ShowServicesActivity services = services();
        tap(services, code);
        return next(services, CompleteServiceActivity.class);
    }

    static void tap(ShowServicesActivity services, String code)
    {
        ListView rows = services.findViewById(R.id.list);
        int i = 0;
        // The index comes from SortieManager.sorties, so this relies on the list rows being in
        // that order. A code that is not present runs past the end and throws
        // IndexOutOfBoundsException.
        while (!SortieManager.sorties.get(i).Code.equals(code))
            i++;
        rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
    }

    /** Taps the tab (0 info, 1 customer, 2 operations, 3 charges). */
    static View tab(CompleteServiceActivity sortie, int index)
    {
        View tab = ((TabHost) sortie.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(index);
        tab.performClick();
        waitFor(() -> true);
        return tab;
    }

    static boolean tabShown(CompleteServiceActivity sortie, int index)
    {
        // A tab counts as shown only when its view is VISIBLE. Hidden tabs are GONE.
        return ((TabHost) sortie.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(index).getVisibility() == View.VISIBLE;
    }

    static Record sortieRecord(String code)
    {
        return backOffice.store().byId("Sorties", code);
    }

    /** Tab2's start off: odometer and the first next customer, then OK. */
    static void startOff(CompleteServiceActivity sortie, String gauge)
    {
        tab(sortie, 1);
        sortie.findViewById(R.id.start_off).performClick();
        // The dialog is found by its fragment tag. The odometer and the first next customer are
        // filled in before OK.
        AlertDialog d = dialog(sortie, "START_OFF_FRAG");
        ((EditText) d.findViewById(R.id.gauge_start_value)).setText(gauge);
        choose(d.findViewById(R.id.next_customer), 0);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Starts off with the odometer, then the virtual appliance's determine device button: the device info dialog. */
    static AlertDialog deviceInfo(CompleteServiceActivity sortie, String odometer)
    {
        startOff(sortie, odometer);
        View determine = sortie.findViewById(R.id.determine_device);
        // The determine button becomes visible only after start off is accepted, so the test waits
        // for it.
        waitFor(() -> determine.getVisibility() == View.VISIBLE);
        determine.performClick();
        return dialog(sortie, "com.telraren.apprentice.dialogs.GetDeviceInfo");
    }

    /** Turns the screen (the activity is created anew) and waits for the new one. */
    static CompleteServiceActivity turn(CompleteServiceActivity sortie)
    {
        // recreate builds a new activity, so the old reference is stale. Callers must use the one
        // returned from ActivityBroker's current activity.
        sortie.recreate();
        waitFor(() -> true);
        return (CompleteServiceActivity) com.telraren.core.ActivityBroker.getInstance().current();
    }

    private static int titleColour(ListView rows, String code)
    {
        // Builds each row's view and returns the text colour of the first title equal to the code.
        // A code that is not listed fails with an AssertionError.
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
        {
            TextView title = rows.getAdapter().getView(i, null, rows).findViewById(R.id.title);
            if (title.getText().toString().equals(code))
                return title.getCurrentTextColor();
        }
        throw new AssertionError(code + " not listed");
    }

    @Test
    public void listsTheDaysSortiesColouredByState()
    {
        ListView rows = services().findViewById(R.id.list);
        assertEquals(Color.BLACK, titleColour(rows, "S25001"));
        assertEquals(Color.MAGENTA, titleColour(rows, "S25004"));
        assertEquals(Color.RED, titleColour(rows, "S25005"));
        // The row is located by its index in SortieManager.sorties, the same ordering assumption
        // tap makes.
        View row = rows.getAdapter().getView(SortieManager.sorties.indexOf(SortieManager.sorties.stream()
                .filter(x -> x.Code.equals("S25001")).findFirst().get()), null, rows);
        assertTrue(text(row, R.id.detail).contains("Valor Combi 24 kW"));
        assertTrue(text(row, R.id.time).endsWith("10:00-12:00"));
        assertEquals("Hakan Öztürk", text(row, R.id.technician));
    }

    @Test
    public void aMandatoryUpgradeClosesTheList() throws Exception
    {
        // upgradeRequired is static, since it is set below on a null target. Once the mandatory
        // upgrade sets it, only this reflection clears it.
        java.lang.reflect.Field required = com.telraren.core.Settings.class.getDeclaredField("upgradeRequired");
        required.setAccessible(true);
        // A minimum version code of 999 ends the query in the mandatory upgrade dialog, and
        // accepting it finishes the list.
        backOffice.store().settings.put("minVersionCode", "999");
        try
        {
            ShowServicesActivity services = services();
            shown(services.getString(R.string.mandatory_upgrade)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(services::isFinishing);
        }
        finally
        {
            // Restores the minimum version to 170 and clears the flag even when the dialog or the
            // finish never appears.
            backOffice.store().settings.put("minVersionCode", "170");
            required.set(null, false);
        }
    }

    @Test
    public void opensASortieWithoutTheOperationsAndChargesTabs()
    {
        // S25005 shows the limited sales notice with only the info and customer tabs; operations
        // and charges stay GONE.
        CompleteServiceActivity sortie = openSortie("S25005");
        shown(sortie.getString(R.string.limited_sales_opportunity));
        TabHost tabs = sortie.findViewById(android.R.id.tabhost);
        assertEquals(View.VISIBLE, tabs.getTabWidget().getChildTabViewAt(1).getVisibility());
        assertEquals(View.GONE, tabs.getTabWidget().getChildTabViewAt(2).getVisibility());
        assertEquals(View.GONE, tabs.getTabWidget().getChildTabViewAt(3).getVisibility());
        assertEquals("S25005", text(sortie.getSupportFragmentManager().findFragmentByTag("tab1").getView(), R.id.sortie_code));
    }

    @Test
    public void infoTabShowsTheApplianceAndTheContractTerms()
    {
        CompleteServiceActivity sortie = openSortie("S25001");
        TextView name = sortie.findViewById(R.id.customer_name);
        assertEquals("Hakan Öztürk", name.getText().toString());
        name.performClick();
        shown("Key account: service within 4 hours");
        assertEquals("Basic maintenance", text(sortie.getWindow().getDecorView(), R.id.appliance_current_contract));
        assertEquals("Valor Combi 24 kW", text(sortie.getWindow().getDecorView(), R.id.appliance_type));
        sortie.findViewById(R.id.contract_terms).performClick();
        // The expected message is R.string.contract_terms formatted with 100 and 20.
        shown(sortie.getString(R.string.contract_terms, 100, 20));
    }

    @Test
    public void serialNumberShowsTheApplianceTypeTheBackOfficeKnows()
    {
        CompleteServiceActivity sortie = openSortie("S25002");
        EditText serial = sortie.findViewById(R.id.serial_num);
        assertTrue(serial.isEnabled());
        // A serial the back office does not know leaves the type empty. With no change to wait
        // for, the test waits a fixed 1.5 seconds of wall-clock time.
        serial.setText("KD2406X999<<<<<<00099");
        long end = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > end);
        assertEquals("", text(sortie.getWindow().getDecorView(), R.id.appliance_type));
        // A known serial fills in the type after the lookup, and the sortie's instance keeps the
        // serial as typed.
        serial.setText("KD2406P200<<<<<<00099");
        waitFor(() -> text(sortie.getWindow().getDecorView(), R.id.appliance_type).equals("Valor Condens 28 kW"));
        assertEquals("KD2406P200<<<<<<00099", sortie.getSortie().Instance.SerialNumber);
    }

    @Test
    public void changesTheStructuredAddress() throws Exception
    {
        CompleteServiceActivity turned = openSortie("S25001");
        turned.findViewById(R.id.appliance_address).performClick();
        dialog(turned, "CAD");
        // turning the screen closes the dialog, whose address is gone
        CompleteServiceActivity sortie = turn(turned);
        assertNull(sortie.getSupportFragmentManager().findFragmentByTag("CAD"));
        TextView address = sortie.findViewById(R.id.appliance_address);
        address.performClick();
        AlertDialog d = dialog(sortie, "CAD");
        assertEquals("İstanbul", text(d.getWindow().getDecorView(), R.id.city));
        TableLayout levels = d.findViewById(R.id.dyn_table);
        // The address dialog has two level rows. Row 1 holds the road label in column 0 and the
        // road spinner in column 1, which fills in later.
        assertEquals(2, levels.getChildCount());
        Spinner road = (Spinner) ((TableRow) levels.getChildAt(1)).getChildAt(1);
        waitFor(() -> road.getText().toString().equals("Moda Cad."));
        assertEquals(sortie.getString(R.string.addr_unit_road), ((TextView) ((TableRow) levels.getChildAt(1)).getChildAt(0)).getText().toString());
        // tapping the district while the back office is busy does not hold up the screen
        CountDownLatch held = new CountDownLatch(1);
        Thread busy = new Thread(() -> {
            synchronized (backOffice.store())
            {
                held.countDown();
                java.util.concurrent.locks.LockSupport.parkNanos(3_000_000_000L);
            }
        });
        busy.start();
        held.await();
        View district = d.findViewById(R.id.district_spinner);
        district.performClick();
        // busy is still alive after performClick returns, so the district tap did not block on the
        // store lock.
        assertTrue(busy.isAlive());
        waitFor(() -> !district.hasOnClickListeners());
        // Choosing road 1 and apartment 7 and pressing OK writes the composed address to the
        // screen and to appliance A51.
        choose(road, 1);
        ((EditText) d.findViewById(R.id.aptnum_text)).setText("7");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String expected = "Mühürdar Cad. No:7 D:5 Caferağa Mah. Kadıköy/İstanbul";
        waitFor(() -> address.getText().toString().equals(expected));
        assertEquals(expected, backOffice.store().byId("Appliances", "A51").get("Address"));
    }

    @Test
    public void requestsAnUpgrade()
    {
        CompleteServiceActivity sortie = openSortie("S25001");
        sortie.findViewById(R.id.request_upgrade).performClick();
        AlertDialog d = dialog(sortie, "RequestUpgrade");
        assertEquals("5334102030", text(d.getWindow().getDecorView(), R.id.customer_phone));
        // Spinner item 1 is the P200 offer, stored as OfferedProductID with the contact person.
        choose(d.findViewById(R.id.offered_device_spinner), 1);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shown("has been recorded");
        Record request = backOffice.store().find("UpgradeRequests", "ApplianceID", "A51");
        assertEquals("P200", request.get("OfferedProductID"));
        assertEquals("Hakan Öztürk", request.get("ContactPerson"));
    }

    @Test
    public void commissioningDocumentOpensInAViewer() throws Exception
    {
        CompleteServiceActivity sortie = openSortie("S25002");
        sortie.findViewById(R.id.gas_opening_document).performClick();
        // A one-element array lets the lambda keep the started intent, since a lambda cannot
        // assign a local variable.
        Intent[] view = new Intent[1];
        waitFor(() -> (view[0] = shadowOf(sortie).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        assertEquals("application/pdf", view[0].getType());
        // The document is written to the files directory as GasC, then the sortie code, then .pdf,
        // and its content begins with the PDF header.
        File file = new File(sortie.getFilesDir(), "GasCCS25002.pdf");
        assertTrue(new String(Files.readAllBytes(file.toPath())).startsWith("%PDF"));
    }

    @Test
    public void customerTabShowsTheContactsAndTheNotes()
    {
        CompleteServiceActivity sortie = openSortie("S25001");
        tab(sortie, 1);
        assertEquals("hakan.ozturk@example.com", text(sortie.getWindow().getDecorView(), R.id.customer_email));
        // The notes are joined by a line of equals signs, and each line ends in CRLF.
        waitFor(() -> text(sortie.getWindow().getDecorView(), R.id.sortie_note)
                .equals("Call 30 minutes before arriving.\r\n=============\r\nParking in the back yard.\r\n"));
    }

    @Test
    public void callsTheCustomerThroughTheBackOfficeAndCancels()
    {
        CompleteServiceActivity sortie = openSortie("S25001");
        tab(sortie, 1);
        // Phone spinner item 2 is the number the dial request stores in the sortie's Calls record.
        choose(sortie.findViewById(R.id.phone), 2);
        sortie.findViewById(R.id.call_customer).performClick();
        waitFor(() -> ShadowToast.showedToast(sortie.getString(R.string.dial_succeeded)));
        Record call = backOffice.store().find("Calls", "Sortie", "S25001");
        assertEquals("(212) 410 20 32", call.get("Phone"));
        sortie.findViewById(R.id.cancel_call_customer).performClick();
        shown("The call has been cancelled.");
        // call is read again after cancelling and shows Cancelled, so the record returned by find
        // is the one the cancel updates.
        assertEquals("Cancelled", call.get("Status"));
    }

    @Test
    public void startsOffAndTheOperationsTabShowsTheSpecialWarnings()
    {
        CompleteServiceActivity sortie = openSortie("S25001");
        // Starting off stores the odometer as DriveStartGaugeValue and sets the status to On the
        // way. The operations tab then appears and shows the special warning.
        startOff(sortie, "48210");
        waitFor(() -> "On the way".equals(sortieRecord("S25001").get("Status")));
        assertEquals("48210", sortieRecord("S25001").get("DriveStartGaugeValue"));
        shown("You have started off for sortie S25001.");
        waitFor(() -> tabShown(sortie, 2));
        tab(sortie, 2);
        shown("Flue gas leak reported in 2023: check the flue.");
    }

    @Test
    public void startOffIsRefusedForACancelledSortieOrWithoutTheNextCustomerOrTheOdometer()
    {
        // A cancelled sortie refuses start off with a message only, and no dialog fragment is
        // added.
        CompleteServiceActivity cancelled = openSortie("S25005");
        tab(cancelled, 1);
        cancelled.findViewById(R.id.start_off).performClick();
        shown("was cancelled");
        assertNull(cancelled.getSupportFragmentManager().findFragmentByTag("START_OFF_FRAG"));

        CompleteServiceActivity sortie = openSortie("S25002");
        tab(sortie, 1);
        sortie.findViewById(R.id.start_off).performClick();
        AlertDialog d = dialog(sortie, "START_OFF_FRAG");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shown(sortie.getString(R.string.next_customer) + " " + sortie.getString(R.string.mandatory));
        // turning the screen closes start off, whose sortie and listener are gone
        CompleteServiceActivity turned = turn(sortie);
        assertNull(turned.getSupportFragmentManager().findFragmentByTag("START_OFF_FRAG"));
        tab(turned, 1);
        turned.findViewById(R.id.start_off).performClick();
        d = dialog(turned, "START_OFF_FRAG");
        // With a next customer but no odometer, OK is refused and the stored status stays Planned.
        choose(d.findViewById(R.id.next_customer), 0);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shown("odometer");
        assertEquals("Planned", sortieRecord("S25002").get("Status"));
        assertFalse(tabShown(sortie, 2));
    }

    @Test
    public void aFoundDeviceOfAnotherCustomerMovesToTheSortiesCustomer()
    {
        CompleteServiceActivity turned = openSortie("S25003");
        // A serial that belongs to another customer's appliance leads to the device usage dialog,
        // which the turn below closes.
        AlertDialog found = deviceInfo(turned, "48300");
        ((EditText) found.findViewById(R.id.serial_num)).setText("KD2203P200<<<<<<00054");
        found.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialog(turned, "com.telraren.apprentice.dialogs.UpdateDeviceUsage");
        // turning the screen closes the device usage, whose customers and listener are gone
        CompleteServiceActivity sortie = turn(turned);
        assertNull(sortie.getSupportFragmentManager().findFragmentByTag("com.telraren.apprentice.dialogs.UpdateDeviceUsage"));
        AlertDialog d = deviceInfo(sortie, "48300");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An empty serial is refused. Once a serial is typed, the type spinner shows the type the
        // back office knows for it.
        shown(sortie.getString(R.string.serial_number) + " " + sortie.getString(R.string.mandatory));
        ((EditText) d.findViewById(R.id.serial_num)).setText("KD2203P200<<<<<<00054");
        assertEquals("Valor Condens 28 kW", text(d.getWindow().getDecorView(), R.id.appliance_type_spinner));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog usage = dialog(sortie, "com.telraren.apprentice.dialogs.UpdateDeviceUsage");
        // OK needs the actual customer chosen first. After that, appliance A54 moves to customer
        // C53 and is linked to the sortie.
        usage.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shown(sortie.getString(R.string.customer_info) + " " + sortie.getString(R.string.mandatory));
        usage.findViewById(R.id.actual_customer).performClick();
        usage.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shown("now belongs to Murat Koç");
        assertEquals("A54", sortieRecord("S25003").get("ApplianceID"));
        assertEquals("C53", backOffice.store().byId("Appliances", "A54").get("CustomerID"));
        waitFor(() -> tabShown(sortie, 2));
    }

    @Test
    public void anUnknownDeviceBecomesTheSortiesAppliance()
    {
        CompleteServiceActivity sortie = openSortie("S25004");
        AlertDialog d = deviceInfo(sortie, "48400");
        ((EditText) d.findViewById(R.id.serial_num)).setText("KD2406P300<<<<<<00123");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog info = dialog(sortie, "com.telraren.apprentice.dialogs.CompleteDeviceInfo");
        info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shown("Aqua Water Heater 11 l KD2406P300<<<<<<00123");
        assertEquals("KD2406P300<<<<<<00123", backOffice.store().byId("Appliances", "A55").get("SerialNumber"));
        assertNotNull(sortie.getSortie().Instance.Product.Name);
    }

    @Test
    public void aCustomerWithoutAnAddressIsOfferedAnUpgradeAndIsANextCustomer()
    {
        // The customer's Address child is removed from the store record and put back in finally.
        Record customer = backOffice.store().byId("Customers", "C51");
        Record address = customer.kid("Address");
        customer.kids.remove(address);
        try
        {
            CompleteServiceActivity sortie = openSortie("S25001");
            sortie.findViewById(R.id.request_upgrade).performClick();
            AlertDialog d = dialog(sortie, "RequestUpgrade");
            assertEquals("Hakan Öztürk", text(d.getWindow().getDecorView(), R.id.customer_name));
            // Without the address child the dialog still shows the name, but the phone comes out
            // empty.
            assertEquals("", text(d.getWindow().getDecorView(), R.id.customer_phone));
            CompleteServiceActivity other = openSortie("S25003");
            tab(other, 1);
            other.findViewById(R.id.start_off).performClick();
            Spinner next = dialog(other, "START_OFF_FRAG").findViewById(R.id.next_customer);
            // The next-customer items are Pairs whose first element is the name, and the customer
            // without an address is still among them.
            assertTrue(java.util.stream.IntStream.range(0, next.getCount())
                    .anyMatch(i -> "Hakan Öztürk".equals(((android.util.Pair<?, ?>) next.getItemAtPosition(i)).first)));
        }
        finally
        {
            customer.kids.add(address);
        }
    }
}
