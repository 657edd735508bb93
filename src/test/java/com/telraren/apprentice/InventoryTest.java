/*
 * Exercises the inventory screen's four tabs (stock query, shipment, receiving, material order)
 * and the van moves screen, starting from the main menu, and checks both the shown messages and
 * the back office store tables. The inventory helper clicks the menu button, selects each given
 * tab in turn and returns the current tab fragment's view. The reply helper runs an action and
 * returns the message of the first new alert that is not a progress dialog, dismissing it so the
 * next call waits for a fresh one. Stock is read from the Stock table before and after each
 * action, so tests assert deltas rather than fixed quantities.
 */
package com.telraren.apprentice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.telraren.data.DataChangeNotifier;
import com.telraren.remote.stubs.StockTransfer;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import backoffice.Record;

/** A6 inventory (query, shipment, receiving, material order) and A7.1 van moves, against the stand-in. */
public class InventoryTest extends AppTest
{
    @Test
    public void queriesTheStockOfTheVan()
    {
        // Tab 0 is the stock query; the expected quantity comes from the Stock table, so the
        // assertion holds whatever quantity the store holds.
        View tab = inventory(menu(), 0);
        ((EditText) tab.findViewById(R.id.barcode)).setText("8690001010035");
        String text = reply(() -> tab.findViewById(R.id.action_query).performClick());
        assertTrue(text, text.contains("M1003 Expansion vessel 8 l: " + stock("W1", "M1003") + " in Van 34 KDT 01"));
    }

    @Test
    public void shipsItemsToTheCentralWarehouse()
    {
        View tab = inventory(menu(), 1);
        // The add helper raises the item's quantity to 2, which is why stock falls by 2 and the
        // transfer item records "2".
        int before = stock("W1", "M1005");
        add(tab, R.id.barcode2add, "8690001010059", R.id.transfer_item_list);
        ((EditText) tab.findViewById(R.id.waybillCode)).setText("WB-T-SHIP");
        String text = reply(() -> tab.findViewById(R.id.action_shipment).performClick());
        assertTrue(text, text.contains("to Central warehouse has been created"));
        assertEquals(before - 2, stock("W1", "M1005"));
        Record tr = backOffice.store().find("Transfers", "WayBillNumber", "WB-T-SHIP");
        assertEquals("W0", tr.get("DestinationID"));
        assertEquals("PendingApproval", tr.get("Status"));
        assertEquals("2", tr.kid("Items").kids.get(0).get("Quantity"));
    }

    @Test
    public void refusesUnknownBarcodesAndShipmentsWithoutItemsOrWaybill()
    {
        // Three refusals in order: an unknown barcode, a shipment with no items, and one with an
        // item but no waybill; the stock must be unchanged after the last.
        View tab = inventory(menu(), 1);
        ((EditText) tab.findViewById(R.id.barcode2add)).setText("0000000000000");
        String text = reply(() -> tab.findViewById(R.id.action_add).performClick());
        assertTrue(text, text.contains("Barcode 0000000000000 is not in your stock"));
        text = reply(() -> tab.findViewById(R.id.action_shipment).performClick());
        assertTrue(text, text.contains("The shipment has no items"));
        int before = stock("W1", "M1005");
        add(tab, R.id.barcode2add, "8690001010059", R.id.transfer_item_list);
        text = reply(() -> tab.findViewById(R.id.action_shipment).performClick());
        assertTrue(text, text.contains("The waybill number is missing"));
        assertEquals(before, stock("W1", "M1005"));
    }

    @Test
    public void receivesAPendingTransfer()
    {
        ShowAppMenuActivity menu = menu();
        View tab = inventory(menu, 2);
        // The waits below poll this list, so they rely on the notifier updating it in place.
        List<StockTransfer> pending = DataChangeNotifier.receivingNotifier().getAll();
        tab.findViewById(R.id.action_query).performClick();
        waitFor(() -> indexOf(pending, "TR601") >= 0);
        // The menu badge shows the number of pending transfers.
        assertEquals(Integer.toString(pending.size()), badge(menu));
        int at = indexOf(pending, "TR601");
        ListView list = tab.findViewById(R.id.receiving_list);
        // Selecting TR601 loads its lines into the item list, one line here.
        list.performItemClick(list.getAdapter().getView(at, null, list), at, at);
        assertEquals(1, ((ListView) tab.findViewById(R.id.receiving_item_list)).getAdapter().getCount());
        int before = stock("W1", "M1006");
        String text = reply(() -> tab.findViewById(R.id.action_confirm).performClick());
        assertTrue(text, text.contains("Transfer TR601 (waybill WB-77120) has been received"));
        waitFor(() -> indexOf(pending, "TR601") < 0);
        // Receiving TR601 adds its 3 units of M1006 to the van's stock.
        assertEquals(before + 3, stock("W1", "M1006"));
        // When no transfer remains pending, the badge is hidden and reads null.
        assertEquals(pending.isEmpty() ? null : Integer.toString(pending.size()), badge(menu));
    }

    @Test
    public void ordersMaterialAfterVisitingTheShipmentTab()
    {
        // the shipment tab's (hidden) Add button stays on the screen: the order tab must use its own
        View tab = inventory(menu(), 1, 3);
        // the pump added by its barcode and removed again can then be added by its code
        ((EditText) tab.findViewById(R.id.code2add)).setText("8690001010042");
        // The pump's barcode is typed into the code field; it is added, then removed through the
        // long-press confirmation before M1004 is added by code.
        tab.findViewById(R.id.action_add).performClick();
        ListView list = tab.findViewById(R.id.order_item_list);
        waitFor(() -> list.getChildCount() == 1);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getChildCount() == 0);
        add(tab, R.id.code2add, "M1004", R.id.order_item_list);
        String text = reply(() -> tab.findViewById(R.id.action_order).performClick());
        assertTrue(text, text.contains("for 1 material(s) has been created"));
        List<Record> orders = backOffice.store().table("InventoryOrders");
        // The order just created is the last row of InventoryOrders; its first item should be
        // M1004 with quantity 2.
        Record item = orders.get(orders.size() - 1).kid("Items").kids.get(0);
        assertEquals("M1004 2", item.get("Code") + " " + item.get("Quantity"));
    }

    @Test
    public void recordsAVanMoveAndKeepsTheForm()
    {
        ShowAppMenuActivity menu = menu();
        ActivityController<VanMovesActivity> c = vanMoves(menu);
        // Start 12000 and end 12045 give the 45 km in the message.
        String text = move(c.get(), "12000", "12045");
        assertTrue(text, text.contains("The van move (Warehouse visit, 45 km) has been recorded"));
        List<Record> moves = backOffice.store().table("VehicleActivities");
        Record move = moves.get(moves.size() - 1);
        assertEquals("T1 VA3 12000 12045", move.get("Technician") + " " + move.get("Reason") + " "
                + move.get("StartGauge") + " " + move.get("EndGauge"));
        // Destroying and reopening the screen shows that the last end odometer, 12045, is kept in
        // the form.
        c.pause().stop().destroy();
        VanMovesActivity again = vanMoves(menu).get();
        assertEquals("12045", ((EditText) again.findViewById(R.id.gauge_end_value)).getText().toString());
    }

    @Test
    public void refusesAnEndOdometerBelowTheStart()
    {
        List<Record> moves = backOffice.store().table("VehicleActivities");
        int before = moves.size();
        // An end of 400 below a start of 500 is refused, and no row is added to VehicleActivities.
        String text = move(vanMoves(menu()).get(), "500", "400");
        assertTrue(text, text.contains("The end odometer (400) is below the start odometer (500)"));
        assertEquals(before, moves.size());
    }

    /** Opens the inventory from the main menu, selects the tabs in turn and returns the last one's view. */
    private static View inventory(ShowAppMenuActivity menu, int... tabs)
    {
        menu.findViewById(R.id.act_inventory).performClick();
        InventoryActivity inventory = next(menu, InventoryActivity.class);
        TabHost host = inventory.findViewById(android.R.id.tabhost);
        for (int tab : tabs)
            host.setCurrentTab(tab);
        waitFor(() -> true);
        // The fragment is found by the current tab's tag, so the view returned is that of the last
        // tab in the list.
        return inventory.getSupportFragmentManager().findFragmentByTag(host.getCurrentTabTag()).getView();
    }

    /** Adds an item by its code and raises its quantity to 2 with the row's picker. */
    private static void add(View tab, int field, String code, int listId)
    {
        ((EditText) tab.findViewById(field)).setText(code);
        tab.findViewById(R.id.action_add).performClick();
        ListView list = tab.findViewById(listId);
        // The helper expects the list to be empty before the add, so exactly one row appears; its
        // plus button takes the quantity from 1 to 2.
        waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.btn_plus).performClick();
    }

    private static ActivityController<VanMovesActivity> vanMoves(ShowAppMenuActivity menu)
    {
        menu.findViewById(R.id.act_vehicle_activities).performClick();
        // The activity is built from the intent the menu click started; setup takes it through
        // create, start and resume.
        return Robolectric.buildActivity(VanMovesActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
    }

    /** Picks the reason "Warehouse visit", types the odometers and saves. */
    private static String move(VanMovesActivity van, String start, String end)
    {
        // Reason index 2 is the warehouse visit, recorded as VA3 in the store.
        choose(van.findViewById(R.id.move_reason), 2);
        ((EditText) van.findViewById(R.id.gauge_start_value)).setText(start);
        ((EditText) van.findViewById(R.id.gauge_end_value)).setText(end);
        ((EditText) van.findViewById(R.id.description)).setText("Parts pick-up");
        return reply(() -> clickButton(van, R.string.action_save));
    }

    /** Runs the action and returns the text of the message dialog it leads to. */
    private static String reply(Runnable action)
    {
        // The dialog already showing is remembered, so only a dialog opened by the action counts.
        Dialog before = ShadowDialog.getLatestDialog();
        action.run();
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // ProgressDialog extends AlertDialog, so it is excluded to avoid returning the busy
            // indicator shown while the request runs.
            return d != before && d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing();
        });
        Dialog d = ShadowDialog.getLatestDialog();
        // Dismissing the reply keeps it from being mistaken for the next call's result.
        d.dismiss();
        return shadowOf((AlertDialog) d).getMessage().toString();
    }

    /** The badge on the menu's inventory button once the menu shows again; null when hidden. */
    private static String badge(ShowAppMenuActivity menu)
    {
        // The menu computes its badge on resume, so it is resumed by hand before the badge is
        // read.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(menu);
        return badge(menu, R.id.act_inventory);
    }

    private static int indexOf(List<StockTransfer> list, String id)
    {
        // A linear search by transfer ID; -1 when absent, which the waits above use to tell a
        // pending transfer from a received one.
        for (int i = 0; i < list.size(); i++)
            if (id.equals(list.get(i).ID))
                return i;
        return -1;
    }

    private static int stock(String warehouse, String code)
    {
        // Returns 0 when the warehouse has no Stock row for the code.
        for (Record r : backOffice.store().where("Stock", "WarehouseID", warehouse))
            if (code.equals(r.get("Code")))
                return r.getInt("Quantity");
        return 0;
    }
}
