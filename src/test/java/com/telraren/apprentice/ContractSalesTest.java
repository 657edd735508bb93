/*
 * Drives the contract sales screen under Robolectric and checks its basket rows, totals, payment
 * dialogs and the records left in the back office store. The screen is reached in one of two ways.
 * From the sortie menu's contract control it only simulates, and collecting is hidden. From the
 * charges tab, after the charges are saved, it actually sells. The helpers open the screen, add an
 * SLA through the add dialog, long-press rows and read cell text from freshly built row views.
 * Every click is followed by waitFor, because lists and dialogs fill asynchronously. The helper's
 * static basket map is reset before each test, so no test inherits another's basket.
 */
package com.telraren.apprentice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.telraren.core.Spinner;
import com.telraren.core.Utility;
import com.telraren.data.ContractSalesHelper;
import com.telraren.remote.stubs.ContractStatus;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import backoffice.Record;

/** A4: contract sales on the sortie's appliance (the sortie screen's contract control menu item). */
public class ContractSalesTest extends AppTest
{
    /** Each test starts from the back office's basket (the app keeps baskets per sortie code in a static map). */
    @Before
    public void forgetBaskets() throws Exception
    {
        // The baskets live in a private static map keyed by sortie code, so reflection is the only
        // way to reach it; without this reset a basket edited in one test would show up in the
        // next.
        Field baskets = ContractSalesHelper.class.getDeclaredField("helpersByCode");
        baskets.setAccessible(true);
        // The field is static, so the target instance passed to set is null.
        baskets.set(null, null);
    }

    /** Sortie screen → menu contract control → ContractSalesActivity. */
    static ContractSalesActivity contracts(String code)
    {
        CompleteServiceActivity sortie = ServicesTest.openSortie(code);
        PrintTest.pick(sortie, R.id.mac_contract_control);
        return next(sortie, ContractSalesActivity.class);
    }

    /** A free service's charges saved → the charges tab's contract button → ContractSalesActivity, where contracts are sold. */
    static ContractSalesActivity sale(String code)
    {
        CompleteServiceActivity sortie = ChargesTest.charges(code);
        ChargesTest.saveCharges(sortie, 0);
        View contract = ChargesTest.in(sortie, "tab5", R.id.action_contract);
        // The contract button appears only after the save completes; waiting keeps the click from
        // landing on a hidden view.
        waitFor(() -> contract.getVisibility() == View.VISIBLE);
        contract.performClick();
        return next(sortie, ContractSalesActivity.class);
    }

    /** The add contract button → AddContract → the SLA at that index → add; waits for the priced basket. */
    static void add(ContractSalesActivity cs, int sla)
    {
        ListView rows = cs.findViewById(R.id.contract_list);
        // The row count is taken before the add, so the wait below succeeds on exactly one new row
        // rather than on any non-empty list.
        int before = rows.getAdapter().getCount();
        clickButton(cs, R.string.add_contract);
        AlertDialog add = dialog(cs, "ADD_CONTRACT");
        // The SLA spinner is filled asynchronously; choosing before it holds its two entries would
        // pick from an empty list.
        waitFor(() -> ((Spinner) add.findViewById(R.id.sla)).getCount() == 2);
        choose(add.findViewById(R.id.sla), sla);
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows.getAdapter().getCount() == before + 1);
    }

    static TextView cell(ContractSalesActivity cs, int row, int id)
    {
        ListView rows = cs.findViewById(R.id.contract_list);
        // Builds a fresh row view from the adapter instead of reading a laid-out child, so any row
        // can be read even if the list was never drawn.
        return rows.getAdapter().getView(row, null, rows).findViewById(id);
    }

    /** Long-presses the first basket row and picks the second SLA offered. */
    static void change(ContractSalesActivity cs)
    {
        longPress(cs, 0);
        // The change offer is a list dialog; waiting for two items makes sure the SLAs are loaded
        // before item 1, the second SLA, is clicked.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView().getCount() == 2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    }

    /** Long-presses a basket row. */
    static void longPress(ContractSalesActivity cs, int row)
    {
        ListView rows = cs.findViewById(R.id.contract_list);
        // Calls the listener directly with the row as both position and id, since a Robolectric
        // ListView has no touch handling to trigger a long press.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getAdapter().getView(row, null, rows), row, row);
    }

    static String money(double v)
    {
        // Expected prices go through the app's own currency formatter, so the assertions hold in
        // any test locale.
        return Utility.toLocalCurrencyString(v);
    }

    @Test
    public void warnsPricesAddsRemovesAndChangesTheBasket()
    {
        // Sortie S29001 is already under contract K1, so the basket opens with that one row and a
        // warning naming it.
        ContractSalesActivity cs = contracts("S29001");
        shown("under contract K1 (Basic maintenance)");
        ListView rows = cs.findViewById(R.id.contract_list);
        assertEquals(1, rows.getAdapter().getCount());
        // contract control only simulates: nothing is collected there
        assertEquals(View.INVISIBLE, cs.findViewById(R.id.action_collect).getVisibility());

        // SLA index 1 is "Full care", priced at 1320 for both cash and card, which is why the
        // price cell repeats the same amount.
        add(cs, 1);
        assertEquals("Full care", cell(cs, 1, R.id.name).getText().toString());
        assertEquals("1*", cell(cs, 1, R.id.code).getText().toString());
        assertEquals(money(1320) + " / " + money(1320) + "(Credit card)", cell(cs, 1, R.id.price).getText().toString());
        // The totals add the new SLA to the existing row: 1250 + 1320 = 2570 for the first line
        // and 1340 + 1320 = 2660 for the card line.
        assertEquals(money(1250 + 1320) + "\r\n" + money(1340 + 1320) + "(Credit card)",
                ((TextView) cs.findViewById(R.id.collection_total)).getText().toString());
        // The helper's first entry is the open contract K2 that the added SLA is sold under.
        assertEquals("K2", ContractSalesHelper.getInstance().get(0).ID);

        // A long press on the added row asks for confirmation; the positive button removes it, so
        // one row remains.
        longPress(cs, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows.getAdapter().getCount() == 1);

        // Changing row 0 to the second SLA replaces Basic maintenance with Full care, and the
        // totals drop to that single 1320.
        change(cs);
        waitFor(() -> "Full care".equals(cell(cs, 0, R.id.name).getText().toString()));
        assertEquals("K2", ContractSalesHelper.getInstance().get(0).ID);
        assertEquals(money(1320) + "\r\n" + money(1320) + "(Credit card)",
                ((TextView) cs.findViewById(R.id.collection_total)).getText().toString());
    }

    @Test
    public void sellsWithCardAndAutoRenewal()
    {
        // The full sale path runs in order: billing info, price confirmation, payment, then
        // authorization for auto-renewal.
        ContractSalesActivity cs = sale("S29002");
        add(cs, 1);
        clickButton(cs, R.string.action_collect);

        AlertDialog billing = dialog(cs, "com.telraren.apprentice.dialogs.UpdateBillingInfo");
        waitFor(() -> billing.findViewById(R.id.user_type_table_row).getVisibility() == View.VISIBLE);
        billing.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming without a user type is refused first; only then is the owner option ticked
        // and the dialog confirmed again.
        shown("User type is mandatory");
        ((RadioButton) billing.findViewById(R.id.user_type_owner)).setChecked(true);
        billing.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        AlertDialog confirm = dialog(cs, "com.telraren.apprentice.dialogs.ConfirmPayment");
        // The confirmation shows the basket total, 1320 for the one Full care contract.
        waitFor(() -> ((TextView) confirm.findViewById(R.id.price_text)).getText().toString().equals(money(1320)));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        AlertDialog pay = dialog(cs, "com.telraren.apprentice.dialogs.GetPayment");
        ((CheckBox) pay.findViewById(R.id.auto_renewal_checkbox)).performClick();
        // Ticking auto-renewal disables the pay button until an authorization is obtained through
        // the dialog that opens.
        waitFor(() -> !pay.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        AlertDialog auth = dialog(cs, "com.telraren.apprentice.dialogs.RequestAuthorization");
        choose(auth.findViewById(R.id.phone_number), 0);
        auth.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shown("The approval SMS has been sent to (532) 292 00 02");
        pay.findViewById(R.id.query_authorization).performClick();
        // Querying the authorization is what re-enables the pay button.
        waitFor(() -> pay.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());

        choose(pay.findViewById(R.id.payment_method), 1);
        choose(pay.findViewById(R.id.bank_card), 0);
        ((EditText) pay.findViewById(R.id.cc_owner)).setText("MELIS ERGIN");
        ((EditText) pay.findViewById(R.id.cc_number)).setText("4508034508034509");
        ((EditText) pay.findViewById(R.id.cc_cvv)).setText("000");
        ((EditText) pay.findViewById(R.id.cc_expiry)).setText("12/2030");
        pay.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The sale is complete once the basket's contract turns Valid; the back office record then
        // carries the appliance, a card payment of 1320 and the auto-renewal flag.
        waitFor(() -> ContractSalesHelper.getInstance().get(0).Status == ContractStatus.Valid);
        shown("(Full care): paid.");
        Record sold = backOffice.store().byId("Contracts", ContractSalesHelper.getInstance().get(0).ID);
        assertEquals("A292", sold.get("ApplianceID"));
        assertEquals("CC", sold.get("PaymentMethod"));
        assertEquals(1320.0, Double.parseDouble(sold.get("PaidAmount")), 0.001);
        assertTrue(sold.is("AutoRenewal"));
        // A paid row's name is drawn in red.
        assertEquals(Color.RED, cell(cs, 0, R.id.name).getCurrentTextColor());
    }

    @Test
    public void refusesAnEmptyBasketAndAnOpenContractPaidMeanwhile()
    {
        ContractSalesActivity cs = sale("S29002");
        clickButton(cs, R.string.action_collect);
        // Collecting with nothing in the basket only shows the no-amount message.
        shown(cs.getString(R.string.no_amount_to_collect));

        Record k2 = backOffice.store().byId("Contracts", "K2");
        // Marking K2 Valid directly in the store simulates a contract paid elsewhere while the
        // screen still treats it as open.
        k2.set("Status", "Valid");
        try
        {
            cs = contracts("S29001");
            change(cs);
            // The change is refused and the row keeps its old SLA.
            shown("Contract K2 is not an open contract of this appliance.");
            assertEquals("Basic maintenance", cell(cs, 0, R.id.name).getText().toString());
        }
        finally
        {
            // The store is shared between tests, so K2 is set back to Open even when an assertion
            // fails.
            k2.set("Status", "Open");
        }
    }
}
