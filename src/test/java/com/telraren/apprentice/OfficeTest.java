/*
 * Tests the office functions reached from the main menu: supervisor dispatch, creating and
 * approving invoices, clearing a pending invoice, material price lookup, the spares catalogue and
 * Call Me. Each test clicks through real screens and dialogs, then checks the back office's rows
 * through store(). Invoice tests first place an invoicable sortie in AppData with makeInvoicable,
 * as the money collection does once payment is collected. The pending invoice, also held in
 * AppData, is expected to be null after approval or after the back office's reset message.
 */
package com.telraren.apprentice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.util.Pair;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telraren.core.Spinner;
import com.telraren.core.Utility;
import com.telraren.data.AppData;
import com.telraren.data.MessageListener;
import com.telraren.remote.stubs.Customer;
import com.telraren.remote.stubs.Sortie;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import backoffice.Record;
import backoffice.Store;

/** A10 supervisor dispatch, A11 invoicing, A12 material price, spares catalogue and call me. */
public class OfficeTest extends AppTest
{
    @Test
    public void aSupervisorDispatchesAnUnassignedSortie()
    {
        ShowAppMenuActivity menu = menu("dispatcher", "disp1234");
        // Only this dispatcher logon is checked to show the dispatch button.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.dispatch_services_button).getVisibility());
        ShowServicesActivity services = ServicesTest.services(menu, R.string.act_dispatch_services);
        ListView list = (ListView) services.findViewById(R.id.list);
        assertEquals("S27001", column(list, 0, R.id.title));

        // "T5" is typed without choosing a suggestion, so no technician is matched, and the
        // sortie's Technician stays null.
        dispatch(services, list, "T5", false);
        shown("Technician T5 was not found");
        assertNull(store().find("Sorties", "Code", "S27001").get("Technician"));

        // A partial name is typed and its single suggestion is chosen. The store then records
        // technician T2, and the list's first row shows T2 as well.
        dispatch(services, list, "Ece", true);
        shown("S27001 has been dispatched to Ece Kaya");
        assertEquals("T2", store().find("Sorties", "Code", "S27001").get("Technician"));
        assertEquals("T2", column(list, 0, R.id.technician));
    }

    @Test
    public void aPaidSortieIsInvoicedAndApproved()
    {
        ShowAppMenuActivity menu = menu("dispatcher", "disp1234");
        makeInvoicable("S27002", "Deniz Ticaret Ltd. Şti.");
        AlertDialog create = openCreateInvoice(menu);
        assertEquals("Deniz Ticaret Ltd. Şti.", text(create.getWindow().getDecorView(), R.id.customer_name));
        // "12345" is refused with invalid_invoice_number: no Invoices row is created and the
        // create dialog stays open for another try.
        issue(create, "12345");
        shown(menu.getString(R.string.invalid_invoice_number));
        assertNull(store().find("Invoices", "SortieCode", "S27002"));
        assertTrue(create.isShowing());

        issue(create, "A270021");
        InvoiceActivity invoice = next(menu, InvoiceActivity.class);
        assertEquals("A270021", ((EditText) invoice.findViewById(R.id.invoice_code)).getText().toString());
        // The invoice screen opens prefilled with the issued number and the customer's tax number.
        assertEquals("2940123456", ((EditText) invoice.findViewById(R.id.tax_number)).getText().toString());
        ((EditText) invoice.findViewById(R.id.address_line2)).setText("Moda");
        invoice.findViewById(R.id.date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 0 is January; the field then shows the
        // day.month.year form.
        picker.updateDate(2025, 0, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(invoice.getWindow().getDecorView(), R.id.date).equals("15.01.2025"));
        invoice.selectTab(1);
        // the saved charges (labour 760, material 250, discount 60, VAT 202), not the completion's cost
        assertEquals(3, ((ListView) invoice.findViewById(R.id.invoice_lines_list)).getAdapter().getCount());
        View lines = invoice.getWindow().getDecorView();
        // The subtotal 950 is 760 labour plus 250 material minus 60 discount. Adding 202 VAT gives
        // the grand total 1152, and all three are formatted with toLocalCurrencyString.
        assertEquals(Utility.toLocalCurrencyString(950) + " " + Utility.toLocalCurrencyString(202) + " " + Utility.toLocalCurrencyString(1152),
                text(lines, R.id.sub_total) + " " + text(lines, R.id.vat) + " " + text(lines, R.id.grand_total));
        confirm(invoice);
        Record approved = store().find("Invoices", "Code", "A270021");
        assertEquals("Approved", approved.get("Status"));
        assertEquals("Moda", approved.get("AddressLine2"));
        assertTrue(approved.get("Date"), approved.get("Date").startsWith("2025-01-15"));
        // The total is stored as the string form of a double, so 1152 reads back as "1152.0".
        assertEquals("1152.0", approved.get("Total"));
        assertNull(AppData.getPendingInvoice());

        // a customer without billing info: the address's city and county
        makeInvoicable("S27003", "Ayşe Yılmaz");
        issue(openCreateInvoice(menu), "A270031");
        InvoiceActivity noBillingInfo = next(menu, InvoiceActivity.class);
        View header = noBillingInfo.getWindow().getDecorView();
        // With no billing info, city and county come from the customer's address and are joined
        // with " / " for one comparison.
        assertEquals("İstanbul / Kadıköy", text(header, R.id.city_spinner) + " / " + text(header, R.id.county_spinner));
        noBillingInfo.selectTab(1);
        confirm(noBillingInfo);
        approved = store().find("Invoices", "Code", "A270031");
        // Status, CityID and CountyId are joined into one string so a single assertion checks all
        // three.
        assertEquals("Approved 34 3401", approved.get("Status") + " " + approved.get("CityID") + " " + approved.get("CountyId"));
    }

    @Test
    public void theBackOfficeClearsThePendingInvoice()
    {
        ShowAppMenuActivity menu = menu("dispatcher", "disp1234");
        makeInvoicable("S27999", "Deniz Ticaret Ltd. Şti.");
        issue(openCreateInvoice(menu), "B270001");
        // For a sortie that has nothing left to invoice, issuing shows that message and clears the
        // pending invoice.
        shown("S27999 has nothing left to invoice");
        assertNull(AppData.getPendingInvoice());

        makeInvoicable("S27002", "Deniz Ticaret Ltd. Şti.");
        // A message from Accounting is added straight into the Messages table, with a body of the
        // form the test expects the listener to act on.
        store().table("Messages").add(new Record("Message").set("ID", store().nextId("MSG")).set("Technician", "T7")
                .set("Sender", "Accounting").set("Date", Store.now()).set("Body", ">sys::resetInvoiceInfo"));
        // run() is called directly so the message is handled now, not when the listener is next
        // scheduled; the wait covers any handling that follows.
        MessageListener.instance().run();
        waitFor(() -> AppData.getPendingInvoice() == null);
        clickButton(menu, R.string.create_invoice);
        // With the pending invoice gone, Create Invoice shows no_pending_invoice instead of the
        // create dialog.
        waitFor(() -> ShadowToast.showedToast(menu.getString(R.string.no_pending_invoice)));
    }

    @Test
    public void theMaterialPriceIsShown()
    {
        ShowAppMenuActivity menu = menu();
        clickButton(menu, R.string.query_material_price);
        AlertDialog dialog = dialog(menu, "QUERY_MATERIAL_PRICE");
        TextView price = (TextView) dialog.findViewById(R.id.material_price);
        ((EditText) dialog.findViewById(R.id.material_code)).setText("m1002");
        dialog.findViewById(R.id.action_query).performClick();
        // The query answers asynchronously, so the test waits until the price text is non-empty.
        waitFor(() -> price.getText().length() > 0);
        assertEquals("345.00 TL  Pressure sensor", price.getText().toString());

        ((EditText) dialog.findViewById(R.id.material_code)).setText("M9999");
        dialog.findViewById(R.id.action_query).performClick();
        shown("Material M9999 was not found");
    }

    @Test
    public void theSparesCatalogueListsTheMaterialsOfAProduct()
    {
        ShowAppMenuActivity menu = menu();
        clickButton(menu, R.string.act_spares_catalogue);
        SparesCatalogueActivity catalogue = next(menu, SparesCatalogueActivity.class);
        Spinner products = (Spinner) catalogue.findViewById(R.id.product_spinner);
        int p200 = 0;
        // Product spinner items are Pairs whose second element is the product code, so the loop
        // walks positions until it reaches P200.
        while (!"P200".equals(((Pair<?, ?>) products.getItemAtPosition(p200)).second))
            p200++;
        choose(products, p200);
        ListView materials = (ListView) catalogue.findViewById(R.id.material_list);
        waitFor(() -> materials.getAdapter() != null);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < materials.getAdapter().getCount(); i++)
            names.append(((Pair<?, ?>) materials.getAdapter().getItem(i)).first).append(';');
        assertTrue(names.toString(), names.toString().contains("Circulation pump;"));
        // The pressure sensor must be missing from P200's list, so the list is filtered by
        // product.
        assertTrue(names.toString(), !names.toString().contains("Pressure sensor;"));
    }

    @Test
    public void callMeTellsTheBackOfficeTheTechnicianIsIdle()
    {
        ShowAppMenuActivity menu = menu();
        clickButton(menu, R.string.act_call_me);
        shown("The back office will call you shortly.");
        // Call Me sets IdleSince on technician T1's row, the technician of this test's default
        // logon.
        assertTrue(store().byId("Technicians", "T1").get("IdleSince") != null);
    }

    // ---- helpers

    private static Store store()
    {
        return backOffice.store();
    }

    private static String column(ListView list, int row, int id)
    {
        // Builds the row view afresh with getView and a null convertView, then reads one of its
        // text views.
        return text(list.getAdapter().getView(row, null, list), id);
    }

    /** Types into the dispatch dialog's technician field, picks the only suggestion if asked, then OK. */
    private static void dispatch(ShowServicesActivity services, ListView list, String typed, boolean pickSuggestion)
    {
        // The click passes no view; position and id 0 open the dispatch dialog for the first row.
        list.performItemClick(null, 0, 0);
        AlertDialog dialog = dialog(services, "DISPATCH_SERVICE");
        AutoCompleteTextView technician = dialog.findViewById(R.id.technician);
        technician.setText(typed);
        if (pickSuggestion)
        {
            // Suggestions are filtered asynchronously, so the test waits until exactly one remains
            // before showing the drop-down.
            waitFor(() -> technician.getAdapter().getCount() == 1);
            technician.showDropDown(); // what typing does in a focused window
            ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** What the money collection does when it has collected the sortie's payment. */
    private static void makeInvoicable(String code, String customer)
    {
        Sortie sortie = new Sortie();
        sortie.Code = code;
        sortie.Customer = new Customer();
        sortie.Customer.FullName = customer;
        // Only the code and customer name are filled in, which is what the create dialog and the
        // issue step read in these tests.
        AppData.setInvoicableSortie(sortie);
    }

    private static AlertDialog openCreateInvoice(ShowAppMenuActivity menu)
    {
        clickButton(menu, R.string.create_invoice);
        // The dialog tag is used exactly as the screen registers it.
        AlertDialog dialog = dialog(menu, "CREATE_INVOCE");
        waitFor(() -> dialog.isShowing());
        return dialog;
    }

    /** Confirms the invoice on its lines tab; the screen closes once the back office approved it. */
    private static void confirm(InvoiceActivity invoice)
    {
        clickButton(invoice, R.string.action_confirm);
        // Approval is asynchronous; the test waits until the activity finishes, which happens once
        // approval succeeds.
        waitFor(invoice::isFinishing);
    }

    private static void issue(AlertDialog create, String number)
    {
        ((EditText) create.findViewById(R.id.invoice_code)).setText(number);
        // The positive button submits the number; on a refused number the dialog stays open.
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
