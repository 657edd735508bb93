/*
 * Shows and drives the charging tab of the sortie supplied by the host activity. populate builds
 * one table row per operation (item code, quantity, material charge), binds the labour-charge
 * field and renders VAT, total, discount and discounted price. Save adds up the charges, asks for
 * confirmation at 20000 or more, then hands the sortie to the host's charging listener. onCharged
 * then offers collection or contract sales, and collection runs through billing, payment-method
 * and confirm dialogs before the payment goes to the server and the sortie is locked. Follow-ups
 * fetch free slots from the server and open a slot allocation dialog, and a nested key listener
 * caps the digits typed after the decimal separator.
 */
package com.telraren.apprentice.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.telraren.apprentice.ContractSalesActivity;
import com.telraren.apprentice.R;
import com.telraren.apprentice.dialogs.AllocateSlot;
import com.telraren.apprentice.dialogs.AuthorizeSortie;
import com.telraren.apprentice.dialogs.ConfirmPayment;
import com.telraren.apprentice.dialogs.FollowUpSortie;
import com.telraren.apprentice.dialogs.GetPayment;
import com.telraren.apprentice.dialogs.UpdateBillingInfo;
import com.telraren.apprentice.interfaces.DialogListener;
import com.telraren.apprentice.interfaces.OnFollowUpSortieListener;
import com.telraren.apprentice.interfaces.OnMoneyCollectedListener;
import com.telraren.apprentice.interfaces.OnSortieChargingListener;
import com.telraren.apprentice.interfaces.SortieContainer;
import com.telraren.apprentice.util.MessageFactory;
import com.telraren.core.ActivityBroker;
import com.telraren.core.Utility;
import com.telraren.core.XSoap;
import com.telraren.data.ParameterManager;
import com.telraren.data.SharedData;
import com.telraren.data.SortieManager;
import com.telraren.remote.stubs.Operation;
import com.telraren.remote.stubs.Operation.ClosingCode;
import com.telraren.remote.stubs.PayBox;
import com.telraren.remote.stubs.PaymentMethod;
import com.telraren.remote.stubs.SlotInfo;
import com.telraren.remote.stubs.Sortie;
import com.telraren.remote.stubs.WebMethodResult;

import java.text.DecimalFormat;
import java.util.Date;

public class Tab5Fragment extends Fragment implements DialogInterface.OnDismissListener, OnFollowUpSortieListener {
    private EditText labourCharge;
    /**
     * The watcher now attached to labourCharge, kept so the next populate can remove it before
     * adding a new one; otherwise each resume would stack another watcher on the field.
     */
    private TextWatcher labourChargeWatcher;
    private TextView vatCharge;
    private TextView totalCharge;
    private OnSortieChargingListener onSortieChargingListener;
    private OnMoneyCollectedListener onMoneyCollectedListener;
    private TextView discountText;
    private TextView discountedPriceText;

    /**
     * Set from the host activity in onAttach; most methods read the current sortie through it.
     */
    private SortieContainer sortieContainer;

    /**
     * Root view from onCreateView; populate, onCharged and the button helpers look up their
     * widgets in it.
     */
    private View view;

    /**
     * Two fixed decimals with no forced integer digit, so 12 formats as 12.00 and 0.5 as .50.
     */
    DecimalFormat df = new DecimalFormat("#.00");
    /**
     * Set by makeReadonly; populate then disables the inputs and save even for a mutable sortie.
     */
    private boolean readOnly = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        if (container == null) {
            return null;
        }

        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container itself.
        view = (LinearLayout) inflater.inflate(R.layout.tab_frag5_layout, container, false);


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilt on every resume so the rows and totals follow any change made to the sortie
        // while the fragment was hidden.
        populate(view);
    }

    @Override
    public void onAttach(Activity activity) {
        // Fails at once with a descriptive ClassCastException if the host lacks any of the three
        // interfaces the fragment calls back into.
        super.onAttach(activity);

        // bind current activity to listener
        try {
            onSortieChargingListener = (OnSortieChargingListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnSortieChargingListener");
        }

        try {
            onMoneyCollectedListener = (OnMoneyCollectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnMoneyCollectedListener");
        }

        try {
            sortieContainer = (SortieContainer) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement SortieContainer");
        }

    }


    /**
     * Rebuilds the whole tab from the current sortie: the operation rows, waybill visibility, the
     * labour field and its watcher, the totals, the save and follow-up buttons, and last the
     * read-only state. It can run again on each resume because the old rows and the old labour
     * watcher are removed first.
     */
    public void populate(View v) {
        // populate service charges dynamicaly
        TableLayout chargesTable = (TableLayout)v.findViewById(R.id.charges_table);
        int N = chargesTable.getChildCount();
        // Keeps the first child row and removes the rows added by an earlier run, so operations
        // are not listed twice.
        if (N > 1) {
            chargesTable.removeViews(1, N-1);
        }

        // populate costs
        totalCharge = (TextView)v.findViewById(R.id.total_charge);
        discountText = (TextView)v.findViewById(R.id.discount_amount);
        discountedPriceText = (TextView)v.findViewById(R.id.discounted_price_text);

        // Read once per populate; the watcher and click listeners below capture this instance
        // until the next populate.
        final Sortie activeSortie =sortieContainer.getSortie();

        Context ctx = v.getContext();

        TableRow trWaybill = (TableRow)v.findViewById(R.id.waybill_row);
        // Becomes true when some operation uses a positive quantity of a non-empty item code and
        // its closing code is neither thermostat assembly code.
        boolean requireWaybill = false;
        Operation[] ops = activeSortie.Operations;
        for (Operation op : ops){
            TableRow tr = new TableRow(ctx);

            TextView tvItem = new TextView(ctx);
            tvItem.setText(op.InventoryItemCode);

            TextView tvQty = new TextView(ctx);
            if (op.InventoryItemQuantity > 0) {
                tvQty.setText(Integer.toString(op.InventoryItemQuantity));
                if (op.InventoryItemCode != null &&
                    !op.InventoryItemCode.equals("") &&
                    !op.ClosingCode.equals(ClosingCode.ThermostatAssembly) &&
                    !op.ClosingCode.equals(ClosingCode.ThermostatAssemblyOnActivation)){


                    // exception: in Thermostat assembly features, waybill is not needed
                    requireWaybill = true;
                }
            }

            EditText etCharge = new EditText(ctx);
            etCharge.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);

            // e.g. a charge of 35 is shown as 35.00.
            etCharge.setText(df.format(op.MaterialCharge));

            // Each cell gets equal width through stylizeInRow.
            tr.addView(stylizeInRow(tvItem));
            tr.addView(stylizeInRow(tvQty));
            tr.addView(stylizeInRow(etCharge));

            etCharge.setEnabled(op.InventoryItemQuantity > 0);

            tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
            tr.setPadding(10, 5, 10, 5);

            // Appended after the existing rows, so rows keep the order of the Operations array.
            chargesTable.addView(tr, chargesTable.getChildCount());

            etCharge.setEnabled(false);
        }

        // Determine if a waybill is required.
        String requireCode = ParameterManager.getAppSetting("RequireWaybill");
        // The app setting must be exactly the string true, and some operation must also need a
        // waybill; either alone leaves the row as the layout defines it.
        boolean isWaybillReq = requireCode != null && requireCode.equals("true") ? true : false;
        final boolean waybillRequired = isWaybillReq && requireWaybill;
        // Visibility is only ever set to visible here, never back to hidden.
        if (waybillRequired) {
            trWaybill.setVisibility(View.VISIBLE);
        }

        // Each edit parses the text as money into PaidForLabour, recalculates VAT and redraws the
        // totals; text that fails to parse is ignored and the previous values stay.
        final TextWatcher labourChargeWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    double lc = Utility.getMoneyValue(s);
                    activeSortie.PaidForLabour = lc;

                    activeSortie.calculateVAT();
                    renderTotal(activeSortie);
                } catch (Exception e) {
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        };

        labourCharge = (EditText)v.findViewById(R.id.labour_charge);
        // The old watcher is removed before setText so filling in the saved value cannot fire a
        // watcher tied to an earlier sortie, and the new one is added only afterwards for the same
        // reason.
        labourCharge.removeTextChangedListener(this.labourChargeWatcher);
        labourCharge.setText(df.format(activeSortie.PaidForLabour));
        Utility.acceptMoney(labourCharge);
        labourCharge.addTextChangedListener(labourChargeWatcher);
        this.labourChargeWatcher = labourChargeWatcher;


        vatCharge = (TextView)v.findViewById(R.id.vat_charge);


        // First render of the totals; later edits re-render through the labour watcher.
        renderTotal(activeSortie);

        final EditText waybill = (EditText)v.findViewById(R.id.waybillCode);

        // Only a non-empty stored waybill number overwrites the field.
        if(activeSortie.WayBillNumber != null && activeSortie.WayBillNumber.length() > 0){
            waybill.setText(activeSortie.WayBillNumber);
        }

        // save button
        Button saveButton = (Button)v.findViewById(R.id.action_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An immutable sortie is never charged again.
                if (activeSortie.Immutable) return;

                // update prices
                try{ activeSortie.PaidForLabour = Double.parseDouble(labourCharge.getText().toString()); }catch (Exception e){}
                try{ activeSortie.PaidForVat = Double.parseDouble(vatCharge.getText().toString()); }catch (Exception e){}

                String waybillCode = null;
                if(waybillRequired){

                    // When required, an empty waybill stops the save with a mandatory-field
                    // message before anything is charged.
                    waybillCode= waybill.getText().toString();

                    if(waybillCode.length() == 0){
                        MessageFactory.showMandatory(R.string.waybillNumber);
                        return;
                    }

                }
                // Grand total is labour plus VAT plus each operation's material and labour charge;
                // e.g. labour 100, VAT 18 and one operation with material 50 and labour 0 give
                // 168.
                double total = activeSortie.PaidForLabour + activeSortie.PaidForVat;
                for (Operation op : activeSortie.Operations) {
                    total += op.MaterialCharge + op.LabourCharge;
                }

                // Written before the confirmation, so it stays even if the user then declines;
                // when no waybill is required it is set to null.
                activeSortie.WayBillNumber = waybillCode;

                // At 20000 or more the total is shown for confirmation and onCharging runs only on
                // confirm; declining keeps the prices and waybill already written to the sortie.
                if( total >= 20000) {

                    MessageFactory.confirm(R.string.message_warning, String.format(getResources().getString(R.string.confirm_high_amount), getResources().getString(R.string.total_charge), total), new MessageFactory.OnConfirmListener() {
                        @Override
                        public void onConfirm() {
                            if(onSortieChargingListener != null){
                                onSortieChargingListener.onCharging(activeSortie);
                            }

                        }
                    });
                }else {
                    if(onSortieChargingListener != null){
                        onSortieChargingListener.onCharging(activeSortie);
                    }

                }
            }
        });


        View btnFollowUp = view.findViewById(R.id.action_followup_sortie);
        btnFollowUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createFollowUpSortie(view);
            }
        });


        // Shows the collect button when cost is saved and money is still owed; otherwise it may
        // delete the draft and show the follow-up button.
        checkAvailabilityForCollectMoney();

        // Read-only mode or an immutable sortie disables the inputs and save.
        if(readOnly || activeSortie.Immutable){
            labourCharge.setEnabled(false);
            vatCharge.setEnabled(false);
            saveButton.setEnabled(false);
            waybill.setEnabled(false);
        }

    }

    /**
     * Shows the total to collect, VAT, discount and total minus discount; e.g. total 168 with
     * discount 20 shows 168.00, 20 and 148 in local currency. Package-visible so
     * MaterialChargeWatcher can call it.
     */
    final void renderTotal(Sortie s) {

        double realTotal = s.getTotalToCollect();

        totalCharge.setText(df.format(realTotal));
        vatCharge.setText(df.format(s.PaidForVat));
        discountText.setText(Utility.toMoneyString(s.Discount));
        discountedPriceText.setText(Utility.toLocalCurrencyString(realTotal - s.Discount));

    }

    private TextView stylizeInRow(TextView tv){
        // Zero width with weight 1 makes the three cells share the row width equally.
        TableRow.LayoutParams lp = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
        lp.setMargins(4, 4, 4, 4);
        tv.setLayoutParams(lp);

        return tv;
    }

    /**
     * Hides save, re-renders only when the charged sortie carries a discount, offers collection
     * or, failing that, contract sales, then opens the authorization dialog, whose positive button
     * just closes it.
     */
    public void onCharged(Sortie sortie) {
        Button saveButton = (Button) view.findViewById(R.id.action_save);
        saveButton.setVisibility(View.GONE);
        if (sortie.Discount > 0) {
            renderTotal(sortie);
        }

        // Contract sales is checked only when collection is not offered.
        if (!checkAvailabilityForCollectMoney()) {
            checkAvailabilityForContractSales();
        }

        AuthorizeSortie as = new AuthorizeSortie();
        as.setData(sortie);

        Utility.showDialog(as, new DialogListener() {
            @Override
            public void onPositive(Object obj) {
                as.dismiss();
            }

            @Override
            public void onNegative() {

            }
        });

    }

    /**
     * Besides serving as the dismiss callback, it is called directly by getPayment. It opens
     * payment confirmation and, on approval, sends the payment transaction and active sortie taken
     * from SharedData rather than from sortieContainer to the server.
     */
    @Override
    public void onDismiss(final DialogInterface dialogInterface) {
        final ConfirmPayment cp = new ConfirmPayment();
        cp.setCoverage("Service");
        cp.setPreventDoubleDiscounting();

        Utility.showDialog(cp, new DialogListener() {
            @Override
            public void onPositive(Object obj) {
                final PayBox paymentTransaction = SharedData.getCurrent().getPaymentTransaction();
                final Sortie sortie = SharedData.getCurrent().getActiveSortie();

                new XSoap().collectSortiePayment(sortie, paymentTransaction, new XSoap.XSoapFeedHandlingException() {
                    @Override
                    public void Succeeded(WebMethodResult result) {
                        MessageFactory.show(result);
                        // On a server error the message is shown and the sortie stays unpaid and
                        // editable.
                        if (result.HasErrors) return;
                        sortie.IsPaymentSaved = true;
                        // The server's return value decides the lock: only the text true, in any
                        // case, makes the sortie immutable.
                        sortie.Immutable = Boolean.parseBoolean(result.ReturnValue.toString());

                        onMoneyCollected();
                        // The confirm dialog closes only after success, so after a failure it
                        // stays open for another try.
                        cp.dismiss();

                    }

                    @Override
                    public void Failed(Exception e) {
                        MessageFactory.showException(e);
                    }
                });

            }

            @Override
            public void onNegative() {

            }
        });



    }

    /**
     * Deprecated variant that first asks the server for the sortie price, passing the card plan
     * and an installment flag when paying by card, shows that price for confirmation and then
     * collects; a failed collection shows a save-as-draft warning.
     */
    @Deprecated
    public void onDismissOLD(final DialogInterface dialogInterface) {

        //fetch sortie price from server to initiate payment
        final XSoap xSoap = new XSoap();
        final Sortie sortie = sortieContainer.getSortie();
        final PayBox paybox = SharedData.getCurrent().getPaymentTransaction();
        String planId = null;
        boolean installment = false;
        if (paybox.Method == PaymentMethod.CC) {
            planId = paybox.Pan.PlanID;
            // Installment is set when the bank card id is the literal other.
            installment = paybox.Pan.BankCardID.equals("other");
        }

        xSoap.checkSortiePrice(sortie, planId, installment, new XSoap.XSoapFeedHandlingException() {
            @Override
            public void Succeeded(WebMethodResult result) {
                MessageFactory.confirm(R.string.action_collect, result.ReturnValue.toString(), new MessageFactory.OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        xSoap.collectSortiePayment(sortie, paybox, new XSoap.XSoapFeedHandlingException() {
                            @Override
                            public void Succeeded(WebMethodResult result) {
                                MessageFactory.show(result);
                                if (result.HasErrors) return;
                                sortie.IsPaymentSaved = true;
                                sortie.Immutable = Boolean.parseBoolean(result.ReturnValue.toString());

                                onMoneyCollected();

                            }

                            @Override
                            public void Failed(Exception e) {
                                MessageFactory.showWarning(R.string.save_as_draft);
                            }
                        });
                    }
                });
            }

            @Override
            public void Failed(Exception e) {
                MessageFactory.showException(e);
            }
        });

    }

    /**
     * Notifies the host first, then posts the view changes through ActivityBroker.runOnUiThread
     * because it is reached from server callbacks.
     */
    private void onMoneyCollected() {
        if (onMoneyCollectedListener != null) {
            onMoneyCollectedListener.onCollected();
        }

        ActivityBroker.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // make sortie un-editable
                SortieManager.makeImmutable(sortieContainer.getSortie().Code);

                //hide save button
                view.findViewById(R.id.action_save).setVisibility(View.GONE);
                // Both save and collect are hidden so the paid sortie cannot be charged or
                // collected again from this tab.
                view.findViewById(R.id.action_collect).setVisibility(View.GONE);

                //make sure follow up sortie button is visible
                assureFollowUpSortie();

                checkAvailabilityForContractSales();
            }
        });

    }

    /**
     * Shows and wires the contract button when the sortie qualifies and returns whether it did;
     * nothing here hides it again.
     */
    private boolean checkAvailabilityForContractSales() {

        if (isAvailableForContractSales()) {
            Button btnContract = (Button) view.findViewById(R.id.action_contract);
            btnContract.setVisibility(View.VISIBLE);

            //open contract sales
            btnContract.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), ContractSalesActivity.class);
                    startActivity(i);
                }
            });

            return true;
        }
        
        return false; 
    }

    /**
     * Returns true, after showing the collect button, only when cost is saved, payment is not and
     * something is left to collect. With cost saved but nothing owed or payment already saved, it
     * deletes the sortie's draft and shows follow-up; with cost unsaved it returns false and
     * changes nothing.
     */
    private boolean checkAvailabilityForCollectMoney() {
        Sortie sortie = sortieContainer.getSortie();
        if (!sortie.IsCostSaved) {
            return false;
        }

        if (!sortie.IsPaymentSaved && sortie.getTotalToCollect() > 0) {
            //prompt user to select payment option
            Button btnCollect = (Button) view.findViewById(R.id.action_collect);
            btnCollect.setVisibility(View.VISIBLE);

            //user wants to make payment
            btnCollect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final UpdateBillingInfo ubi = new UpdateBillingInfo();

                    Utility.showDialog(ubi, new DialogListener() {
                        @Override
                        public void onPositive(Object obj) {
                            // Billing info comes first; only on its approval does the
                            // payment-method dialog open.
                            getPayment();
                            ubi.dismiss();
                        }

                        @Override
                        public void onNegative() {

                        }
                    });
                }
            });

            return true;
        }

        SortieManager.deleteDraft(sortie);

        assureFollowUpSortie();

        return false;
    }

    void assureFollowUpSortie(){
        View btnFollowUp = view.findViewById(R.id.action_followup_sortie);
        btnFollowUp.setVisibility(View.VISIBLE);
    }

    void getPayment() {
        // The methods are offered in this order.
        String[] paymentMethods = {
                PaymentMethod.PaidCash.name(), // CASH
                PaymentMethod.CC.name(),// CARD
                PaymentMethod.Remittance.name(),// BANK TRANSFER
                PaymentMethod.LinkAgent.name()// via external link
        };

        String defaultPaymentMethod = PaymentMethod.PaidCash.name();

        GetPayment gp = new GetPayment(paymentMethods);
        gp.sendPaymentLinkOnBankTransfer();
        Utility.showDialog(gp, new DialogListener() {
            @Override
            public void onPositive(Object obj) {
                // The dialog result is handed to onDismiss, which opens payment confirmation; the
                // method dialog is closed after that.
                onDismiss((DialogInterface) obj);
                gp.dismiss();
            }

            @Override
            public void onNegative() {

            }
        });
    }

    /**
     * True only when some operation is closed with the maintenance agreement code and either the
     * subtotal is 0 and the sortie is completed, or the subtotal is positive and payment is saved.
     * E.g. subtotal 150 before payment gives false, and subtotal 0 on an incomplete sortie gives
     * false.
     */
    private boolean isAvailableForContractSales() {
        Sortie sortie = sortieContainer.getSortie();

        // A sortie without operations can have no agreement.
        if (sortie.Operations == null) {
            return false;
        }
        boolean signed = false;

        for (Operation op : sortie.Operations) {
            if (op.ClosingCode.equals(ClosingCode.MaintenanceAggreement)) {
                signed = true;
            }
        }

        if (!signed) return false;

        double total = sortie.getSubTotal();

        //at this point, a maintenance agreement was signed
        if ((total == 0 && sortie.IsCompleted) || (total > 0 && sortie.IsPaymentSaved)) {
            return true;
        }

        return false;
    }

    /**
     * Takes effect at the next populate, which runs on resume; widgets already shown stay enabled
     * until then.
     */
    public void makeReadonly() {
        readOnly = true;
    }

    public void createFollowUpSortie(View v) {
        FragmentManager manager = getActivity().getSupportFragmentManager();
        FollowUpSortie fragment = new FollowUpSortie();
        fragment.setSortie(sortieContainer.getSortie());

        // This fragment receives the chosen device, date, type and remarks in onFollowUpSortie.
        fragment.setOnFollowUpSortieListener(this);

        fragment.show(manager, "FollowUpSortie");
    }

    @Override
    public void onFollowUpSortie(final String deviceID, final Date date, final String type, final String remarks) {
        XSoap xSoap = new XSoap();
        xSoap.followUpSortie(sortieContainer.getSortie().Code, deviceID, date, type, remarks, null, new XSoap.XSoapFeed() {
            @Override
            public void Succeeded(WebMethodResult result) {
                if (result.HasErrors || result.ReturnValue == null) {
                    MessageFactory.show(result);
                } else {
                    final SlotInfo[] slots = (SlotInfo[]) result.ReturnValue;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            openAllocateSlotForm(deviceID, slots, date, type, remarks);
                        }
                    });
                }
            }
        });


    }

    public void openAllocateSlotForm(String deviceID, SlotInfo[] slots, Date sortieDate, String type, String remarks) {
        FragmentManager manager = getActivity().getSupportFragmentManager();
        AllocateSlot fragment = new AllocateSlot();
        fragment.setSlots(deviceID, slots, sortieDate, type, remarks);
        fragment.show(manager, "AllocateSlot");

        // Clears the progress indicator once the form is showing.
        MessageFactory.hideProgress();
    }

    /**
     * digit filter which limits the number of decimal places
     */

    public static class MoneyValueFilter extends DigitsKeyListener {
        /**
         * Most digits allowed after the decimal separator; 2 unless changed through setDigits.
         */
        private int digits = 2;

        public MoneyValueFilter() {
            // DigitsKeyListener with sign off and decimal on: digits and a separator, no minus.
            super(false, true);
        }

        public void setDigits(int d) {
            digits = d;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            // replace the special separator characters with "."
            source = source.toString().replace(Utility.getDecimalSeparator(), '.');


            // DigitsKeyListener drops characters it does not accept; null means the input passed
            // unchanged, otherwise the filtered text becomes the whole range checked below.
            CharSequence out = super.filter(source, start, end, dest, dstart, dend);

            // if changed, replace the source
            if (out != null) {
                source = out;
                start = 0;
                end = out.length();
            }

            int len = end - start;

            // if deleting, source is empty
            // and deleting can't break anything
            if (len == 0) {
                return source;
            }

            // Length of the text before the edit, used to count the digits that would end up after
            // the separator.
            int dlen = dest.length();

            // Find a ',' or '.' before the cursor
            for (int i = 0; i < dstart; i++) {
                char c = dest.charAt(i);
                if (c == ',' || c == '.') {
                    // Digits after the separator once inserted are those already after it plus the
                    // inserted length; e.g. in 12.3 the separator is at 2, so one more digit gives
                    // 4 - 3 + 1 = 2 and is kept, while in 12.34 another gives 3 and is refused by
                    // returning empty text.
                    return (dlen - (i + 1) + len > digits) ? "" : new SpannableStringBuilder(source, start, end);

                }
            }

            // If the source contains a separator
            for (int i = start; i < end; i++) {
                if (source.charAt(i) == '.') {

                    // When the inserted text holds the separator, the characters after the cursor
                    // plus those inserted after the dot must fit; e.g. typing .5 at position 2 of
                    // 1234 gives 2 + 1 = 3 and is refused.
                    if (dlen - dend + (end - (i + 1)) > digits)
                        return "";
                    else
                        break;

                }
            }

            // No separator involved, or the limit holds: the accepted range is returned as a copy.
            return new SpannableStringBuilder(source, start, end);
        }
    }

}
