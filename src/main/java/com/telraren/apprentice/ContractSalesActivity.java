/*
 * Lists the contracts held by the ContractSalesHelper singleton. A long press on a row can remove
 * it or change its type, and a payment flow sells the contracts. bindData rebuilds the row list
 * and the collection totals from the helper. It runs on resume, when an AddContract dialog is
 * dismissed, when the helper reports an evaluation, and after a sale returns contracts. Collecting
 * runs three dialogs in a row (billing info, payment confirmation, payment) before calling the
 * contract sales web method. Each returned contract is then recorded as sold against the active
 * sortie. The simulation intent extra hides the collect button.
 */
package com.telraren.apprentice;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telraren.adapters.ContractAdapter;
import com.telraren.adapters.CustomArrayAdapter;
import com.telraren.adapters.OnAdapterCreatingListener;
import com.telraren.adapters.OnRowInitializedListener;
import com.telraren.apprentice.dialogs.AddContract;
import com.telraren.apprentice.dialogs.ConfirmPayment;
import com.telraren.apprentice.dialogs.GetPayment;
import com.telraren.apprentice.dialogs.UpdateBillingInfo;
import com.telraren.apprentice.interfaces.DialogListener;
import com.telraren.apprentice.interfaces.OnContractSalesListener;
import com.telraren.apprentice.interfaces.OnEligibleContractsQueryListener;
import com.telraren.apprentice.util.MessageFactory;
import com.telraren.core.ActivityBroker;
import com.telraren.core.FragmentActivityBase;
import com.telraren.core.Utility;
import com.telraren.core.ViewPopulator;
import com.telraren.core.XSoap;
import com.telraren.data.AppData;
import com.telraren.data.ContractSalesHelper;
import com.telraren.data.PendingInvoice;
import com.telraren.data.SharedData;
import com.telraren.remote.stubs.Contract;
import com.telraren.remote.stubs.ContractStatus;
import com.telraren.remote.stubs.PayBox;
import com.telraren.remote.stubs.PaymentMethod;
import com.telraren.remote.stubs.SLA;
import com.telraren.remote.stubs.Sortie;
import com.telraren.remote.stubs.WebMethodResult;

import java.util.ArrayList;
import java.util.List;

public class ContractSalesActivity extends FragmentActivityBase
        implements DialogInterface.OnDismissListener {
    /**
     * Intent extra key read in onCreate; when true the collect action is made invisible.
     */
    public static String IS_SIMULATION = "IS_SIMULATION";

    private ContractAdapter adapter;
    private TextView collectionTotal;
    private ListView contractList;
    /**
     * Rows backing the ContractAdapter; each SparseArray maps a row view id (name, code, price) to
     * its text. The same list instance is given to every adapter built in onResume, so it is
     * cleared and refilled in place and never replaced.
     */
    private ArrayList<SparseArray<String>> data;
    View selectedItem;
    boolean isSimulation = false;
    int selectedItemIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contract_sales);
        isSimulation = getIntent().getBooleanExtra(IS_SIMULATION, false);

        contractList = (ListView) findViewById(R.id.contract_list);
        collectionTotal = (TextView) findViewById(R.id.collection_total);
        data = new ArrayList<>();

       // Replaces the helper's listener with one bound to this activity. The rebind is posted with
       // runOnUiThread because bindData touches views.
       ContractSalesHelper.getInstance().setListener(new OnContractSalesListener() {
            @Override
            public void onEvaluateContract(List<Contract> contracts) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bindData();
                    }
                });
                Log.d("onEvaluateContract","onEvaluateContract");
            }

            @Override
            public void onContractsFetch(List<SLA> contractTypes) {

            }
        });
        // Kept so the nested anonymous listeners can reach the activity, since inside them this
        // refers to the listener.
        final ContractSalesActivity self = this;
        contractList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent,
                                           final View view, final int pos, long id) {
                // The helper decides the outcome for row pos. A removable row asks for
                // confirmation and then removes it. A row that is not immutable opens a chooser of
                // eligible contract types. An immutable row does nothing. The press is always
                // consumed by returning true.
                ContractSalesHelper helper = ContractSalesHelper.getInstance();
                if(helper.isRemovable(pos)){
                    final Context ctx = view.getContext();
                    final Resources res = ctx.getResources();
                    new AlertDialog.Builder(ctx)
                            .setTitle(res.getText(R.string.action_remove))
                            .setMessage(res.getText(R.string.confirm_remove))
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ContractSalesHelper.getInstance().remove(pos);
                                    Toast.makeText(ctx, res.getText(R.string.info_removed), Toast.LENGTH_SHORT).show();
                                }

                            })
                            .setNegativeButton(android.R.string.no, null)
                            .show();
                }else if(!helper.isImmutable(pos)) {
                    // The builder is created here but shown only inside the callback, once the
                    // eligible types are known.
                    AlertDialog.Builder builder = new AlertDialog.Builder(self);
                    builder.setTitle(R.string.add_contract);
                    ContractSalesHelper.getInstance().getEligibleContractTypes(new OnEligibleContractsQueryListener() {
                        @Override
                        public void onContractsFetch(final List<SLA> contractTypes) {
                            CustomArrayAdapter<SLA> a = new CustomArrayAdapter<SLA>(self,
                                    android.R.layout.simple_spinner_item, android.R.layout.simple_spinner_dropdown_item,
                                    new ViewPopulator<SLA>() {
                                        @Override
                                        public void populateView(int position, View v, ViewGroup parent, SLA item) {
                                            TextView txt = (TextView) v.findViewById(android.R.id.text1);
                                            txt.setText(item.Name);
                                            // Only row layouts that contain a print link are
                                            // affected; the simple spinner rows have no
                                            // R.id.print, so the null check skips them.
                                            View d = v.findViewById(R.id.print);
                                            if(d!=null)
                                                d.setVisibility(View.GONE);
                                        }
                                    }, contractTypes);
                            builder.setAdapter(a, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // which indexes contractTypes, the same list given to the
                                    // adapter, so the tapped position maps directly to the SLA
                                    // written into row pos.
                                    SLA contract = contractTypes.get(which);
                                    ContractSalesHelper.getInstance().update(pos, contract);
                                }
                            });
                            builder.show();
                        }
                    });
                }
                return true;
            }
        });
        // INVISIBLE rather than GONE keeps the button's layout space in simulation mode.
        findViewById(R.id.action_collect).setVisibility(this.isSimulation ? View.INVISIBLE : View.VISIBLE);
        ContractSalesHelper.getInstance().tryShowMaxWarrantyWarning();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter and its listeners are rebuilt on every resume over the same data list, and
        // bindData then fills it.
        data.clear();

        adapter = new ContractAdapter(this, data);

        adapter.setOnRowInitializedListener(new OnRowInitializedListener() {
            @Override
            public void OnInitialized(View v, int position) {
                View printContractLink = v.findViewById(R.id.print);
                // Hides the print link on every contract row.
                printContractLink.setVisibility(View.GONE);
            }
        });
        adapter.setOnAdapterCreatingListener(new OnAdapterCreatingListener() {
            @Override
            public void OnCreating(View v, int position) {
                // Called for each child view of a row; only the name view is recoloured. It is red
                // when the helper's contract at that position has status Valid, and black
                // otherwise, including when the helper returns null.
                int id = v.getId();
                if(id == R.id.name){
                    Contract contract = ContractSalesHelper.getInstance().get(position);
                    boolean valid = contract!=null && contract.Status== ContractStatus.Valid;
                    ((TextView)v).setTextColor(valid ? Color.RED : Color.BLACK);
                }

            }
        });
        contractList.setAdapter(adapter);

        bindData();
        Sortie sortie = SharedData.getCurrent().getActiveSortie();
        // A non-empty latest paraph on the active sortie is shown as a warning on each resume.
        if(sortie.Instance.LatestParaph!=null && sortie.Instance.LatestParaph.length()>0){
            MessageFactory.showWarning(sortie.Instance.LatestParaph);
        }
    }

    /**
     * Registers this activity as the dismiss listener, so the list and totals are rebuilt when
     * AddContract closes.
     */
    public void openAddContractDialog(View view) {
        AddContract dialog = new AddContract();
        dialog.setOnDismissListener(this);
        dialog.show(getSupportFragmentManager(), "ADD_CONTRACT");
    }

    private void bindData() {
        // Each contract becomes one row. For PricingAge 3 the code reads "3*", and the price reads
        // "cash / card(cc)" with the localized cc label. A null array from getAll leaves the list
        // empty, but the totals are still refreshed.
        data.clear();
        Contract[] contracts = ContractSalesHelper.getInstance().getAll();
        String cc = "(" + getResources().getString(R.string.cc) + ")";
        if (contracts != null) {
            for (Contract contract : contracts) {
                SparseArray<String> item = new SparseArray<>();
                item.put(R.id.name, contract.SLA.Name);
                item.put(R.id.code, Integer.toString(contract.PricingAge) + '*');
                item.put(R.id.price, Utility.toLocalCurrencyString(contract.Price) + " / " + Utility.toLocalCurrencyString(contract.CCPrice) + cc);
                data.add(item);
            }
        }
        // Required because data was changed in place, and the adapter is not told otherwise.
        adapter.notifyDataSetChanged();

        // Two lines: the PaidCash total, then the CC total followed by the cc label.
        String total = Utility.toLocalCurrencyString(ContractSalesHelper.getInstance().getTotalToCollect("PaidCash")) + "\r\n"
                + Utility.toLocalCurrencyString(ContractSalesHelper.getInstance().getTotalToCollect("CC")) + cc;
        collectionTotal.setText(total);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        bindData();
    }

    public void collect(View view) {
        // A total of exactly zero stops with an error before any dialog opens.
        double total = ContractSalesHelper.getInstance().getTotalToCollect();
        if(total==0){
            MessageFactory.showError(R.string.no_amount_to_collect);
            return;
        }
        // The billing dialog is not linked to the sortie and offers user type selection. Its
        // positive answer opens ConfirmPayment with coverage "Contract", and only then is the
        // billing dialog dismissed. A negative answer at either step ends the flow without action.
        final UpdateBillingInfo ubi = new UpdateBillingInfo();
        ubi.doNotLinkWithSortie();
        ubi.showUserTypeSelection();
        Utility.showDialog(ubi, new DialogListener() {
            @Override
            public void onPositive(Object retval) {
                final ConfirmPayment cp = new ConfirmPayment();
                cp.setCoverage("Contract");
                Utility.showDialog(cp, new DialogListener() {
                    @Override
                    public void onPositive(Object retval) {
                        // collectMoney is called directly here, not registered as a dismiss
                        // listener, and its body never reads the dialog argument.
                        collectMoney.onDismiss(cp.getDialog());
                        cp.dismiss();
                    }

                    @Override
                    public void onNegative() {
                    }
                });
                ubi.dismiss();
            }

            @Override
            public void onNegative() {
            }
        });

    }

    /**
     * Offers four payment methods by enum name: cash, card and two link types. Auto renewal is
     * allowed only if the helper reports it available. A positive answer sends the active sortie
     * and the SharedData payment transaction to the contract sales web method.
     */
    private DialogInterface.OnDismissListener collectMoney = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            ContractSalesHelper helper = ContractSalesHelper.getInstance();
            String[] allowedPaymentMethods = {PaymentMethod.PaidCash.name(), PaymentMethod.CC.name(),
                    PaymentMethod.LinkCustomer.name(), PaymentMethod.LinkAgent.name()};

            final GetPayment gp = new GetPayment(allowedPaymentMethods);
            gp.sendPaymentLinkOnBankTransfer();
            gp.setAutoRenewalAvailability(helper.isAutoRenewalAvailable());
            gp.useExistingPaymentTxn();
            Utility.showDialog(gp, new DialogListener() {
                @Override
                public void onPositive(Object retval) {
                    PayBox payBox = SharedData.getCurrent().getPaymentTransaction();
                    Sortie sortie = SharedData.getCurrent().getActiveSortie();
                    new XSoap().doContractSales(sortie,
                            payBox, new XSoap.XSoapFeed() {
                        @Override
                        public void Succeeded(final WebMethodResult result) {
                            // Every returned contract is recorded through onCollected before the
                            // UI is rebuilt. The rebind and the result message are posted to the
                            // UI thread because they touch views. With no contracts, only the
                            // result message is shown, and the payment dialog is dismissed in both
                            // cases.
                            final Contract[] contracts = (Contract[]) result.ReturnValue;
                            if (contracts != null && contracts.length > 0) {
                                for(int i=0;i<contracts.length;i++){
                                   Contract contract = contracts[i];
                                    onCollected(contract);
                                }

                                ActivityBroker.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        bindData();
                                        MessageFactory.show(result);
                                    }
                                });
                            } else {
                                MessageFactory.show(result);
                            }
                            gp.dismiss();
                        }
                    });
                }

                @Override
                public void onNegative() {

                }
            });
        }
    };
    /**
     * Marks the contract sold in the helper. With no pending invoice, the active sortie becomes
     * the invoiceable one. A pending invoice for another sortie code shows an error, though the
     * sale is already recorded. A pending invoice for the same sortie needs no action.
     */
    public void onCollected(Contract contract){
        ContractSalesHelper.getInstance().onContractSold(contract);
        PendingInvoice pendingInvoice = AppData.getPendingInvoice();
        Sortie sortie = SharedData.getCurrent().getActiveSortie();
        if (pendingInvoice == null) {
            AppData.setInvoicableSortie(sortie);
        } else if (!pendingInvoice.SortieCode.equals(sortie.Code)) {
            MessageFactory.showError("Bu mesajı görüyorsanız lütfen sistem yöneticisine başvurun!");
        }
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hides the call-me item and shows the Z report and last return report items.
        setMenuItemVisibility(menu, R.id.mac_call_me, false);
        setMenuItemVisibility(menu, R.id.mac_z_report, true);
        setMenuItemVisibility(menu, R.id.mac_last_return_report, true);
        return true;
    }
}
