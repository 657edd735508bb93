/*
 * Exercises the charge side of a sortie in CompleteServiceActivity: operations, completion
 * (including the commissioning and new-appliance dialogs), saving charges with a discount and the
 * customer's approval, card collection, follow-up sorties and the contract button. operations() or
 * charges() open a sortie on the right tab. in() reaches views inside a tab's fragment by its tag,
 * and the dialog helpers find DialogFragments by their tags. Results are checked both on the
 * activity's sortie and in the back office's store, which the static backOffice field shares
 * across every test. Several tests turn the screen and assert that an open dialog is not
 * recreated.
 */
package com.telraren.apprentice;

import static com.telraren.apprentice.ServicesTest.openSortie;
import static com.telraren.apprentice.ServicesTest.sortieRecord;
import static com.telraren.apprentice.ServicesTest.startOff;
import static com.telraren.apprentice.ServicesTest.tab;
import static com.telraren.apprentice.ServicesTest.tabShown;
import static com.telraren.apprentice.ServicesTest.turn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backoffice.Record;

/** A1.14-A1.20, A1.26: operations, completing the service, charges, authorisation, collecting money, follow-up. */
public class ChargesTest extends AppTest
{
    /**
     * Tag prefix: DIALOGS + "ConfirmPayment" gives the full name of a class in the dialogs
     * package, and that name is the tag these dialog fragments are looked up by.
     */
    static final String DIALOGS = "com.telraren.apprentice.dialogs.";

    /** Opens the sortie, starts off and shows the operations tab. */
    static CompleteServiceActivity operations(String code)
    {
        CompleteServiceActivity sortie = openSortie(code);
        // Starting off with odometer 61000 is what lets tab 2 appear, so the helper waits for it
        // before switching. complete() later types the same start value.
        startOff(sortie, "61000");
        waitFor(() -> tabShown(sortie, 2));
        tab(sortie, 2);
        return sortie;
    }

    /** Opens a completed sortie on its charges tab. */
    static CompleteServiceActivity charges(String code)
    {
        CompleteServiceActivity sortie = openSortie(code);
        // Tab indexes 1, 2 and 3 map to the fragment tags tab2, tab4 and tab5 used with in(), as
        // complete() shows.
        tab(sortie, 3);
        return sortie;
    }

    /** A view of the fragment of the tab (tab2, tab4, tab5). */
    static <T extends View> T in(CompleteServiceActivity sortie, String tab, int id)
    {
        // The fragment of a tab that has not been shown yet may not exist, giving a
        // NullPointerException, so callers switch to the tab first.
        return sortie.getSupportFragmentManager().findFragmentByTag(tab).getView().findViewById(id);
    }

    /** Adds an operation with the closing code at index and the reclamation. */
    static void addOperation(CompleteServiceActivity sortie, int closingCode, String reclamation)
    {
        sortie.findViewById(R.id.add_operation).performClick();
        AlertDialog d = dialog(sortie, "ADD_OPERATION_FRAG");
        // closingCode is an item index in the spinner's choice dialog, not a code value.
        choose(d.findViewById(R.id.closing_code), closingCode);
        ((EditText) d.findViewById(R.id.reclamation)).setText(reclamation);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog closes only when the operation is accepted. A rejected entry leaves it open,
        // and waitFor then fails after 20 s.
        waitFor(() -> !d.isShowing());
    }

    /** Types the defect note (customer tab) and the odometer (operations tab), then completes. */
    static void complete(CompleteServiceActivity sortie, String defectNote, String errorCodes)
    {
        // The defect note lives on the customer tab, index 1, fragment tab2. Switching first makes
        // sure that fragment's view exists.
        tab(sortie, 1);
        ((EditText) in(sortie, "tab2", R.id.sortie_defect_note)).setText(defectNote);
        tab(sortie, 2);
        ((EditText) in(sortie, "tab4", R.id.gauge_start_value)).setText("61000");
        ((EditText) in(sortie, "tab4", R.id.gauge_end_value)).setText("61012");
        ((EditText) in(sortie, "tab4", R.id.sortie_error_codes)).setText(errorCodes);
        // The start reading equals the one given to startOff in operations(), and the end reading
        // is 12 above it.
        in(sortie, "tab4", R.id.action_complete).performClick();
    }

    /** Save (waybill, labour) → price confirmation with the discount at index (0: none) → OK: the authorisation dialog. */
    static AlertDialog saveCharges(CompleteServiceActivity sortie, int discount)
    {
        ((EditText) in(sortie, "tab5", R.id.waybillCode)).setText("WB-61");
        in(sortie, "tab5", R.id.action_save).performClick();
        AlertDialog confirm = dialog(sortie, DIALOGS + "ConfirmPayment");
        // The price text is filled after the dialog appears, so the helper waits for content
        // before choosing a discount or confirming.
        waitFor(() -> ((TextView) confirm.findViewById(R.id.price_text)).length() > 0);
        // Index 0 stands for no discount, so the spinner is left as it is.
        if (discount > 0)
            choose(confirm.findViewById(R.id.discount), discount);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog(sortie, DIALOGS + "AuthorizeSortie");
    }

    /** Collect → billing info OK → card payment (bank card 0, plan 1) with the expiry → OK. */
    static AlertDialog payByCard(CompleteServiceActivity sortie, String expiry)
    {
        in(sortie, "tab5", R.id.action_collect).performClick();
        AlertDialog billing = dialog(sortie, DIALOGS + "UpdateBillingInfo");
        // The county arrives after the dialog shows. Waiting for the seed's value makes sure the
        // billing data has loaded before OK is pressed.
        waitFor(() -> ((TextView) billing.findViewById(R.id.county_spinner)).getText().toString().equals("Kadıköy"));
        assertEquals("16161616161", text(billing.getWindow().getDecorView(), R.id.tax_number));
        billing.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog pay = dialog(sortie, DIALOGS + "GetPayment");
        choose(pay.findViewById(R.id.payment_method), 1);
        choose(pay.findViewById(R.id.bank_card), 0);
        com.telraren.core.Spinner plans = pay.findViewById(R.id.pay_plan);
        // The plan spinner is filled after the bank card is picked, so the wait makes sure both
        // plans exist before index 1 is chosen.
        waitFor(() -> plans.getCount() == 2);
        choose(plans, 1);
        ((EditText) pay.findViewById(R.id.cc_owner)).setText("Burcu Kaya");
        ((EditText) pay.findViewById(R.id.cc_number)).setText("4111111111111111");
        ((EditText) pay.findViewById(R.id.cc_cvv)).setText("123");
        ((EditText) pay.findViewById(R.id.cc_expiry)).setText(expiry);
        // The expiry may be empty; a test passes "" to reach the mandatory-field message. The
        // dialog is returned without waiting so callers can check whether it closed.
        pay.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return pay;
    }

    /** Completes the commissioning: device details, plumbing values, then the control lists dialog. */
    static AlertDialog controlLists(CompleteServiceActivity sortie)
    {
        // The commissioning reports no error codes, so an empty string is typed.
        complete(sortie, "First start, gas tightness and flue checked.", "");
        AlertDialog detail = dialog(sortie, DIALOGS + "PickSortieDeviceDetail");
        choose(detail.findViewById(R.id.activation_reason_spinner), 0);
        choose(detail.findViewById(R.id.heating_type_spinner), 1);
        detail.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog plumbing = dialog(sortie, DIALOGS + "PickPlumbingSystemInfo");
        choose(plumbing.findViewById(R.id.plumbing_system_spinner), 0);
        // Each row of dyn_table holds its label at child 0 and its input at child 1. The first two
        // rows get 7.5 and 80, and 7.5 is later read back as pHRawWater.
        TableLayout values = plumbing.findViewById(R.id.dyn_table);
        ((EditText) ((TableRow) values.getChildAt(0)).getChildAt(1)).setText("7.5");
        ((EditText) ((TableRow) values.getChildAt(1)).getChildAt(1)).setText("80");
        plumbing.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog(sortie, DIALOGS + "CheckControlLists");
    }

    /**
     * Depth-first search: returns the view itself if it has the type, otherwise the first match
     * among its descendants in child order, or null if there is none.
     */
    static <T extends View> T find(View root, Class<T> type)
    {
        if (type.isInstance(root))
            return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
        {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    static List<Record> sms(String code)
    {
        // The SMS records the back office stored for the sortie. After a resend, the tests read
        // index 1 as the newer message.
        return backOffice.store().where("SMS", "Sortie", code);
    }

    @Test
    public void addsAnOperationWithARelevantMaterialAndRemovesIt()
    {
        CompleteServiceActivity turned = operations("S-CHG-1");
        turned.findViewById(R.id.add_operation).performClick();
        dialog(turned, "ADD_OPERATION_FRAG");
        // turning the screen closes the dialog, whose sortie and listener are gone
        CompleteServiceActivity sortie = turn(turned);
        // After the turn the dialog fragment is gone, so the test opens the dialog again on the
        // new activity.
        assertNull(sortie.getSupportFragmentManager().findFragmentByTag("ADD_OPERATION_FRAG"));
        sortie.findViewById(R.id.add_operation).performClick();
        AlertDialog d = dialog(sortie, "ADD_OPERATION_FRAG");
        choose(d.findViewById(R.id.closing_code), 0);
        AutoCompleteTextView material = d.findViewById(R.id.inventory_item);
        // The material suggestions load only after a closing code is chosen.
        waitFor(() -> material.getAdapter() != null && material.getAdapter().getCount() > 0);
        EditText reclamation = d.findViewById(R.id.reclamation);
        // a material replaced for several reclamations: one of them must be chosen
        material.requestFocus();
        // Typing a code and then moving focus to the serial number triggers the lookup that fills
        // the reclamation. M2002 fits several reclamations, so the field is left as a single space
        // and OK is refused as mandatory.
        material.setText("M2002");
        d.findViewById(R.id.serial_num).requestFocus();
        waitFor(() -> reclamation.getText().toString().equals(" "));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shown(sortie.getString(R.string.reclamation) + " " + sortie.getString(R.string.mandatory));
        material.requestFocus();
        // M2001 fits just one reclamation, R02, and also shows the fault code row. That row must
        // be filled before OK succeeds.
        material.setText("M2001");
        d.findViewById(R.id.serial_num).requestFocus();
        waitFor(() -> reclamation.getText().toString().equals("R02"));
        waitFor(() -> d.findViewById(R.id.fault_code_row).getVisibility() == View.VISIBLE);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shown(sortie.getString(R.string.fault_code) + " " + sortie.getString(R.string.mandatory));
        // Fault code index 1 is stored on the operation as FC2.
        choose(d.findViewById(R.id.fault_code), 1);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ListView ops = sortie.findViewById(R.id.operations_list);
        waitFor(() -> ops.getAdapter().getCount() == 1);
        assertEquals("FC2", sortie.getSortie().Operations[0].FaultCode);
        assertEquals("M2001", sortie.getSortie().Operations[0].InventoryItemCode);
        // The long-click listener is called directly, with a null view and position 0. The
        // confirmation that follows removes the operation once OK is pressed.
        ops.getOnItemLongClickListener().onItemLongClick(ops, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ops.getAdapter().getCount() == 0);
        assertEquals(0, sortie.getSortie().Operations.length);
    }

    @Test
    public void completionNeedsAnOperationAValidErrorCodeAndADefectNote()
    {
        CompleteServiceActivity sortie = operations("S-CHG-1");
        in(sortie, "tab4", R.id.action_complete).performClick();
        // Idles the main looper once, so any asynchronous effect of the click has run before the
        // charges tab is checked.
        waitFor(() -> true);
        assertFalse(tabShown(sortie, 3));
        addOperation(sortie, 1, "R01");
        // X99 in the list is rejected as an error code. The next attempt passes F28 alone.
        complete(sortie, "Pressure was low, refilled and checked.", "F28, X99");
        shown(sortie.getString(R.string.invalid_error_code));
        // With a valid code, this short note is still rejected with the defect note message.
        complete(sortie, "Refilled.", "F28");
        shown(sortie.getString(R.string.defect_note_required));
        assertFalse(tabShown(sortie, 3));
        // The back office never recorded completion, so the attribute is absent.
        assertEquals(null, sortieRecord("S-CHG-1").get("IsCompleted"));
    }

    @Test
    public void completesACommissioningWithTheDeviceDetailsPlumbingAndControlLists()
    {
        CompleteServiceActivity turned = operations("S-CHG-2");
        addOperation(turned, 0, "R01");
        controlLists(turned);
        // turning the screen closes the control lists, whose listener is gone; completing shows them again
        CompleteServiceActivity sortie = turn(turned);
        // The control lists dialog is gone after the turn. Calling controlLists again repeats the
        // whole completion on the new activity.
        assertNull(sortie.getSupportFragmentManager().findFragmentByTag(DIALOGS + "CheckControlLists"));
        AlertDialog lists = controlLists(sortie);
        View root = (View) lists.findViewById(R.id.dyn_table).getParent();
        CheckBox approve = find(root, CheckBox.class);
        // The approval checkbox starts disabled. The test opens the list's document, which starts
        // an ACTION_VIEW intent, and advances the looper clock by 5 s before approving.
        assertFalse(approve.isEnabled());
        find(root, ImageView.class).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(sortie).getNextStartedActivity().getAction());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        approve.performClick();
        lists.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shown("Sortie S-CHG-2 is completed.");
        waitFor(() -> tabShown(sortie, 3));
        Record so = sortieRecord("S-CHG-2");
        assertEquals("true", so.get("IsCompleted"));
        assertEquals("7.5", so.kid("PlumbingSystemInfo").get("pHRawWater"));
        // Activation reason index 0 and heating type index 1 are stored as NewBuilding and Floor.
        assertEquals("NewBuilding Floor", so.kid("DeviceDetail").get("ActivationReason") + " " + so.kid("DeviceDetail").get("HeatingType"));
        assertTrue(sortie.getSortie().IsCompleted);
    }

    @Test
    public void completesWorkOnANewApplianceAfterCompletingItsDeviceInfo()
    {
        CompleteServiceActivity turned = operations("S-CHG-10");
        addOperation(turned, 0, "R03");
        complete(turned, "Leaking valve replaced on the new heater.", "");
        // For this new appliance, completing opens CompleteDeviceInfo instead of the commissioning
        // dialogs.
        dialog(turned, DIALOGS + "CompleteDeviceInfo");
        // turning the screen closes the device info, whose sortie and listener are gone
        CompleteServiceActivity sortie = turn(turned);
        assertNull(sortie.getSupportFragmentManager().findFragmentByTag(DIALOGS + "CompleteDeviceInfo"));
        complete(sortie, "Leaking valve replaced on the new heater.", "");
        dialog(sortie, DIALOGS + "CompleteDeviceInfo").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shown("Sortie S-CHG-10 is completed. Charges: ");
        waitFor(() -> tabShown(sortie, 3));
    }

    @Test
    public void savesTheChargesWithADiscountAndAsksForTheCustomersApproval()
    {
        CompleteServiceActivity sortie = charges("S-CHG-3");
        // The comma is replaced so the total compares equal under a locale that uses a decimal
        // comma.
        assertEquals("1524.00", ((TextView) in(sortie, "tab5", R.id.total_charge)).getText().toString().replace(',', '.'));
        saveCharges(sortie, 1);
        Record so = sortieRecord("S-CHG-3");
        // With discount index 1, the stored discount 152.40 is a tenth of the 1524.00 total.
        assertEquals("152.40", so.get("Discount"));
        assertEquals("true", so.get("IsCostSaved"));
        // Saving the charges sends one SMS to the customer for approval.
        assertEquals(1, sms("S-CHG-3").size());
        waitFor(() -> in(sortie, "tab5", R.id.action_collect).getVisibility() == View.VISIBLE);
        assertEquals(152.40, sortie.getSortie().Discount, 0.001);
        // turning the screen closes the approval dialog, whose sortie and listener are gone
        assertNull(turn(sortie).getSupportFragmentManager().findFragmentByTag(DIALOGS + "AuthorizeSortie"));
    }

    @Test
    public void theCustomerApprovesWithTheSmsCodeAfterAResend()
    {
        CompleteServiceActivity sortie = charges("S-CHG-4");
        AlertDialog auth = saveCharges(sortie, 0);
        EditText code = auth.findViewById(R.id.sms_code);
        // Types whichever of 000000 and 000001 differs from the code that was sent, so the first
        // attempt fails in every case.
        code.setText(sms("S-CHG-4").get(0).get("Code").equals("000000") ? "000001" : "000000");
        auth.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shown(sortie.getString(R.string.invalid_sms_code));
        auth.findViewById(R.id.action_resend_sms_code).performClick();
        // Waits for a list dialog other than the approval dialog, the phone choice that the resend
        // opens.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != auth
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> sms("S-CHG-4").size() == 2);
        assertEquals("(532) 610 61 61", sms("S-CHG-4").get(1).get("Phone"));
        // The typed code must match the one the activity now holds, so the test waits until it
        // equals the resent code.
        waitFor(() -> sms("S-CHG-4").get(1).get("Code").equals(sortie.getSortie().SMSCode));
        code.setText(sms("S-CHG-4").get(1).get("Code"));
        auth.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shown("The customer approved the charges of sortie S-CHG-4.");
        waitFor(() -> !auth.isShowing());
        assertEquals("SMS", sortieRecord("S-CHG-4").get("AuthorizedWith"));
    }

    @Test
    public void withoutAMobileTheCustomerApprovesWithAnUploadedPrintedReceipt() throws Exception
    {
        cameraApp();
        CompleteServiceActivity sortie = charges("S-CHG-5");
        AlertDialog auth = saveCharges(sortie, 0);
        auth.findViewById(R.id.upload_printed_receipt).performClick();
        // peek leaves the intent queued, so next() can still find and create the CameraActivity.
        Intent request = shadowOf(sortie).peekNextStartedActivityForResult().intent;
        CameraActivity camera = next(sortie, CameraActivity.class);
        photo(camera, 816, 612);
        waitFor(camera::isFinishing);
        // The camera's result code is handed back to the sortie by hand, using the request
        // captured before the camera started.
        shadowOf(sortie).receiveResult(request, shadowOf(camera).getResultCode(), new Intent());
        shown("The customer approved the charges of sortie S-CHG-5.");
    }

    @Test
    public void collectsByCardInInstalmentsAndOffersTheFollowUp()
    {
        CompleteServiceActivity sortie = charges("S-CHG-6");
        AlertDialog pay = payByCard(sortie, "12/2031");
        AlertDialog confirm = dialog(sortie, DIALOGS + "ConfirmPayment");
        assertFalse(pay.isShowing());
        waitFor(() -> ((TextView) confirm.findViewById(R.id.price_text)).length() > 0);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shown("1592.58 TL received for sortie S-CHG-6");
        Record payment = backOffice.store().find("Payments", "Sortie", "S-CHG-6");
        assertEquals("CC", payment.get("Method"));
        // Plan index 1 is stored as three instalments, and the card as its last four digits only.
        assertEquals("3", payment.get("Instalments"));
        assertEquals("**** 1111", payment.get("Card"));
        assertEquals("true", sortieRecord("S-CHG-6").get("IsPaymentSaved"));
        // The billing title becomes the cardholder name typed in payByCard.
        assertEquals("Burcu Kaya", backOffice.store().byId("Customers", "C61").kid("BillingInfo").get("Title"));
        waitFor(() -> in(sortie, "tab5", R.id.action_followup_sortie).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, in(sortie, "tab5", R.id.action_collect).getVisibility());
        assertTrue(sortie.getSortie().IsPaymentSaved);
    }

    @Test
    public void createsAFollowUpSortieInAnAllocatedSlot()
    {
        CompleteServiceActivity sortie = charges("S-CHG-8");
        in(sortie, "tab5", R.id.action_followup_sortie).performClick();
        AlertDialog d = dialog(sortie, "FollowUpSortie");
        com.telraren.core.Spinner devices = d.findViewById(R.id.device_spinner);
        // The seed's customer has three devices to choose from.
        waitFor(() -> devices.getCount() == 3);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shown(sortie.getString(R.string.appliance_type) + " " + sortie.getString(R.string.mandatory));
        // Without an appliance, OK shows the mandatory message and the dialog stays open.
        assertTrue(d.isShowing());
        choose(devices, 0);
        choose(d.findViewById(R.id.sortie_type_spinner), 1);
        ((EditText) d.findViewById(R.id.sortie_note)).setText("Check the flow sensor again.");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog slots = dialog(sortie, "AllocateSlot");
        ListView list = slots.findViewById(R.id.list);
        // One slot is offered at first, and show_other_slots adds a second. The row view for
        // position 1 is built through getView, and that slot is stored as 13:00-17:00.
        assertEquals(1, list.getAdapter().getCount());
        slots.findViewById(R.id.show_other_slots).performClick();
        waitFor(() -> list.getAdapter().getCount() == 2);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        slots.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shown("is planned for");
        Record follow = backOffice.store().find("Sorties", "FollowUpOf", "S-CHG-8");
        assertEquals("13:00-17:00", follow.get("TimeSlot"));
        assertEquals("A61", follow.get("ApplianceID"));
        // Sortie type index 1 is stored as Repair.
        assertEquals("Repair", follow.get("RequestType"));
    }

    @Test
    public void theContractButtonOfAFreeServiceOpensContractSales()
    {
        CompleteServiceActivity sortie = charges("S-CHG-9");
        saveCharges(sortie, 0);
        View contract = in(sortie, "tab5", R.id.action_contract);
        // For this free service, the contract button appears only after the charges are saved.
        waitFor(() -> contract.getVisibility() == View.VISIBLE);
        contract.performClick();
        assertEquals(ContractSalesActivity.class.getName(), shadowOf(sortie).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backIsBlockedWhileThePaymentIsDue()
    {
        CompleteServiceActivity sortie = charges("S-CHG-7");
        // S-CHG-7 still has its payment due, so back does not finish the activity.
        sortie.onBackPressed();
        assertFalse(sortie.isFinishing());
    }

    @Test
    public void aHighTotalAsksForConfirmationAndACardNeedsItsExpiry()
    {
        CompleteServiceActivity sortie = charges("S-CHG-7");
        ((EditText) in(sortie, "tab5", R.id.labour_charge)).setText("20000");
        ((EditText) in(sortie, "tab5", R.id.waybillCode)).setText("WB-61");
        in(sortie, "tab5", R.id.action_save).performClick();
        // A labour charge of 20000 asks for confirmation of the total. Choosing negative cancels,
        // so the stored total stays 1524.00.
        shown(sortie.getString(R.string.total_charge) + " is ").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> true);
        assertEquals("1524.00", sortieRecord("S-CHG-7").get("Total"));
        payByCard(sortie, "");
        shown(sortie.getString(R.string.cc_expiry) + " " + sortie.getString(R.string.mandatory));
        // The missing expiry keeps any payment from being stored.
        assertEquals(null, backOffice.store().find("Payments", "Sortie", "S-CHG-7"));
        // turning the screen closes the payment dialog, whose listener is gone; collecting opens the billing info again
        CompleteServiceActivity turned = turn(sortie);
        // After the turn, collecting starts again from the billing info dialog.
        assertNull(turned.getSupportFragmentManager().findFragmentByTag(DIALOGS + "GetPayment"));
        in(turned, "tab5", R.id.action_collect).performClick();
        dialog(turned, DIALOGS + "UpdateBillingInfo");
    }

    @Test
    public void turningTheScreenClosesTheFollowUpAndItsSlots()
    {
        CompleteServiceActivity sortie = charges("S-CHG-8");
        in(sortie, "tab5", R.id.action_followup_sortie).performClick();
        dialog(sortie, "FollowUpSortie");
        CompleteServiceActivity turned = turn(sortie);
        assertNull(turned.getSupportFragmentManager().findFragmentByTag("FollowUpSortie"));
        in(turned, "tab5", R.id.action_followup_sortie).performClick();
        AlertDialog d = dialog(turned, "FollowUpSortie");
        com.telraren.core.Spinner devices = d.findViewById(R.id.device_spinner);
        waitFor(() -> devices.getCount() == 3);
        choose(devices, 0);
        choose(d.findViewById(R.id.sortie_type_spinner), 1);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialog(turned, "AllocateSlot");
        // Turning the screen again also drops the slot dialog.
        assertNull(turn(turned).getSupportFragmentManager().findFragmentByTag("AllocateSlot"));
    }

    @Test
    public void aLostConnectionWhileCompletingOrSavingTheChargesIsShown()
    {
        CompleteServiceActivity sortie = operations("S-CHG-1");
        addOperation(sortie, 1, "R01");
        int toasts = ShadowToast.shownToastCount();
        // The store's "dropped" setting names the request expected to fail with a toast. It is set
        // inside try and removed in finally, so other tests sharing the static backOffice never
        // see it.
        backOffice.store().settings.put("dropped", "CompleteSortie");
        try
        {
            complete(sortie, "Pressure was low, refilled and checked.", "F28");
            // Toasts shown earlier also count, so the count is compared with the one taken just
            // before.
            waitFor(() -> ShadowToast.shownToastCount() > toasts);
            CompleteServiceActivity charged = charges("S-CHG-11");
            ((EditText) in(charged, "tab5", R.id.waybillCode)).setText("WB-61");
            in(charged, "tab5", R.id.action_save).performClick();
            AlertDialog confirm = dialog(charged, DIALOGS + "ConfirmPayment");
            waitFor(() -> ((TextView) confirm.findViewById(R.id.price_text)).length() > 0);
            int saved = ShadowToast.shownToastCount();
            // The charges' save request is dropped only here, after the confirm dialog has loaded
            // its price.
            backOffice.store().settings.put("dropped", "SaveSortieCharges");
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(() -> ShadowToast.shownToastCount() > saved);
        }
        finally
        {
            backOffice.store().settings.remove("dropped");
        }
        // Neither action took effect: the first sortie has no charges tab, and the second has no
        // saved charges in the back office.
        assertFalse(tabShown(sortie, 3));
        assertEquals("false", sortieRecord("S-CHG-11").get("IsCostSaved"));
    }
}
