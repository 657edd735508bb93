/*
 * Drives the technician reports and the replaced-parts screens through the UI under Robolectric.
 * Each test logs in with the reporter account, taps menu entries and dialog buttons, then checks
 * the messages shown and the records left in the back office store. confirm accepts the latest
 * alert dialog, and cell reads one table cell. Failures are injected through the store's settings
 * under the key "fault", which names the operation that should fail. Each test that sets it
 * removes it in a finally block, so a failed wait cannot leave it set.
 */
package com.telraren.apprentice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telraren.apprentice.dialogs.AppealReturnItem;
import com.telraren.apprentice.dialogs.BonusInfo;
import com.telraren.apprentice.dialogs.CreateReturnOrder;
import com.telraren.apprentice.dialogs.ZReport;
import com.telraren.core.DateControl;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backoffice.Record;

/** A8 reports (Z report, bonus, last return report) and A9 replaced parts / return orders, as technician T11. */
public class ReportsTest extends AppTest
{
    /**
     * Waits until the latest alert dialog is showing, so the positive button is pressed only on a
     * dialog that is on screen.
     */
    static void confirm()
    {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Each row must be a TableRow and each cell a TextView, or the casts throw ClassCastException.
     * An index past the end gives a null child and a NullPointerException.
     */
    static String cell(TableLayout table, int row, int column)
    {
        return ((TextView) ((TableRow) table.getChildAt(row)).getChildAt(column)).getText().toString();
    }

    /** A8.1/A8.2: Z report (options menu and main menu button) → QueryZReport of today → issue → GetZReport, once a day. */
    @Test
    public void queriesAndIssuesTheZReport()
    {
        ShowAppMenuActivity menu = menu("reporter", "kdt1111");
        PrintTest.pick(menu, R.id.mac_z_report);
        AlertDialog z = dialog(menu, ZReport.class.getName());
        // Querying shows today's receipt count and total before anything is issued.
        z.findViewById(R.id.action_query).performClick();
        shown("1 receipt(s), total 480.00 TL.");
        z.dismiss();
        clickButton(menu, R.string.act_z_report);
        // The dialog is reopened from the main menu button after z was dismissed. Waiting until
        // the dialog found differs from z means the issue button below belongs to the new dialog.
        waitFor(() -> dialog(menu, ZReport.class.getName()) != z);
        View issue = dialog(menu, ZReport.class.getName()).findViewById(R.id.action_zreport);
        issue.performClick();
        confirm();
        shown(menu.getString(R.string.operation_completed));
        assertEquals("1", backOffice.store().find("ZReports", "Technician", "T11").get("Receipts"));
        // A second issue on the same day is refused with "already issued", which is how the
        // once-a-day rule shows.
        issue.performClick();
        confirm();
        shown("already issued");

        backOffice.store().settings.put("fault", "GetZReport");   // a SOAP fault: its message shows
        try
        {
            // With the fault set, the server's message and the fault text appear together in one
            // toast.
            issue.performClick();
            confirm();
            waitFor(() -> ShadowToast.showedToast("Server was unable to process request. ---> GetZReport failed."));
        }
        finally
        {
            backOffice.store().settings.remove("fault");
        }
    }

    /** A8.3: Bonus → GetBonusData → the target table; a technician without data: "no bonus info". */
    @Test
    public void showsTheBonusTable()
    {
        ShowAppMenuActivity menu = menu("reporter", "kdt1111");
        clickButton(menu, R.string.act_bonus);
        TableLayout table = dialog(menu, BonusInfo.class.getName()).findViewById(R.id.bonus_table);
        // The table fills in only after GetBonusData answers, so the test waits for all five rows.
        waitFor(() -> table.getChildCount() == 5);
        // In row 1, 132 against 120 gives 132 / 120 = 1.10, shown as 110%.
        assertEquals("Sorties 120 132 110% 44", cell(table, 1, 0) + " " + cell(table, 1, 1) + " " + cell(table, 1, 2)
                + " " + cell(table, 1, 3) + " " + cell(table, 1, 4));
        assertEquals("96 points", cell(table, 4, 4));

        // A menu opened without the reporter credentials belongs to a technician without bonus
        // data.
        ShowAppMenuActivity other = menu();
        clickButton(other, R.string.act_bonus);
        shown(other.getString(R.string.no_bonus_info));

        backOffice.store().settings.put("fault", "GetBonusData");   // a SOAP fault: its message shows
        try
        {
            clickButton(other, R.string.act_bonus);
            waitFor(() -> ShadowToast.showedToast("Server was unable to process request. ---> GetBonusData failed."));
        }
        finally
        {
            backOffice.store().settings.remove("fault");
        }
    }

    /** A8.4: last return report → GetReturnOrderOutput → PrintAny → printer; none yet: "no data to print". */
    @Test
    public void printsTheLastReturnReport() throws Exception
    {
        // The printer is paired before the menu pick. printOnPairedPrinter returns the printed
        // text checked below.
        PrintTest.pairPrinter();
        ShowAppMenuActivity menu = menu("reporter", "kdt1111");
        PrintTest.pick(menu, R.id.mac_last_return_report);
        String report = PrintTest.printOnPairedPrinter(menu);
        assertTrue(report, report.startsWith("RETURN ORDER RO") && report.contains("Technician: Eda Tunç"));

        ShowAppMenuActivity other = menu();
        PrintTest.pick(other, R.id.mac_last_return_report);
        shown(other.getString(R.string.no_data_to_print));
    }

    /** A9: replaced parts (pending, by dates, checked) → return order (cargo number required unless "no cargo") → CreateReturnOrder. */
    @Test
    public void returnsTheReplacedParts()
    {
        ShowAppMenuActivity menu = menu("reporter", "kdt1111");
        clickButton(menu, R.string.act_replaced_parts);
        ReplacedPartsActivity parts = next(menu, ReplacedPartsActivity.class);
        View tab = parts.getSupportFragmentManager().findFragmentByTag("orderTab").getView();
        ListView list = tab.findViewById(R.id.replaced_part_list);
        // The pending parts load when the tab opens, and two are listed before any date query.
        waitFor(() -> list.getAdapter().getCount() == 2);
        // The window runs from 21 to 14 days ago. With today on the 30th, from is the 9th and to
        // is the 16th.
        Calendar from = Calendar.getInstance(), to = Calendar.getInstance();
        from.add(Calendar.DAY_OF_MONTH, -21);
        to.add(Calendar.DAY_OF_MONTH, -14);
        ((DateControl) tab.findViewById(R.id.start_date)).setTime(from);
        ((DateControl) tab.findViewById(R.id.end_date)).setTime(to);
        tab.findViewById(R.id.action_query).performClick();
        waitFor(() -> list.getAdapter().getCount() == 2);
        list.performItemClick(null, 0, 0);
        assertTrue(((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.part_checked)).isChecked());

        tab.findViewById(R.id.action_create_return_order).performClick();
        AlertDialog order = dialog(parts, CreateReturnOrder.class.getName());
        // OK with no cargo number is refused with a prompt, and the same dialog takes a second OK.
        order.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shown("Enter the cargo number");
        ((EditText) order.findViewById(R.id.cargo_number)).setText("YK-4711");
        order.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shown("was created with 2 part(s)");
        waitFor(() -> list.getAdapter().getCount() == 0);
        // RP111 points at the new return order through ReturnOrderID, and that order carries the
        // typed cargo number.
        Record rp = backOffice.store().byId("ReplacedParts", "RP111");
        assertEquals("YK-4711", backOffice.store().byId("ReturnOrders", rp.get("ReturnOrderID")).get("CargoNumber"));
    }

    /** A9: declined parts → appeal (objection required; back office files) → ObjectToDeclinedPart; review photos camera. */
    @Test
    public void appealsADeclinedPart()
    {
        ShowAppMenuActivity menu = menu("reporter", "kdt1111");
        clickButton(menu, R.string.act_replaced_parts);
        ReplacedPartsActivity parts = next(menu, ReplacedPartsActivity.class);
        Fragment orders = parts.getSupportFragmentManager().findFragmentByTag("orderTab");
        orders.getView().findViewById(R.id.action_declined_parts).performClick();
        ListView list = orders.getView().findViewById(R.id.declined_part_list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("M1004 Circulation pump", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.sender)).getText());

        // Tapping a declined part opens a choice list: item 1 opens the camera screen, item 0 the
        // appeal dialog.
        list.performItemClick(null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        CameraActivity camera = next(parts, CameraActivity.class);
        View files = camera.findViewById(R.id.showUploadedFiles);
        assertEquals(View.VISIBLE, files.getVisibility());
        files.performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView().getCount() == 1);
        camera.finish();

        list.performItemClick(null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog appeal = dialog(parts, AppealReturnItem.class.getName());
        // An empty objection is refused. The appeal is then reopened from the row, and the test
        // waits for a new dialog instance so the text goes into it.
        appeal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shown("Objection is mandatory");
        list.performItemClick(null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> dialog(parts, AppealReturnItem.class.getName()) != appeal);
        AlertDialog again = dialog(parts, AppealReturnItem.class.getName());
        ((EditText) again.findViewById(R.id.objection)).setText("The pump was noisy and leaking on site.");
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shown("Your objection was recorded.");
        assertEquals("Objected", backOffice.store().byId("DeclinedParts", "DP111").get("Status"));
    }
}
