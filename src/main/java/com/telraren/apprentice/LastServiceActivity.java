/*
 * Shows the most recently completed sortie across four tabs and drives its completion, receipt
 * printing, charging and money collection. onInit builds the tabs, publishes the sortie as the
 * active one in SharedData, and makes each tab read-only as it is created when the sortie is
 * Immutable. Every method reaches the sortie through getSortie, which seeds the paid amounts from
 * Cost once. onCompleting collects the tab2 data, validates the defect note, saves a draft and
 * calls the remote completeSortie. It then merges the returned operations, cost and status back
 * into the shared sortie and switches tabs. onCollected marks the sortie invoicable and drops its
 * draft.
 */
package com.telraren.apprentice;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;

import androidx.fragment.app.Fragment;

import com.telraren.adapters.ServicesAdapter;
import com.telraren.apprentice.fragments.Tab1Fragment;
import com.telraren.apprentice.fragments.Tab2Fragment;
import com.telraren.apprentice.fragments.Tab4Fragment;
import com.telraren.apprentice.fragments.Tab5Fragment;
import com.telraren.apprentice.interfaces.OnMoneyCollectedListener;
import com.telraren.apprentice.interfaces.OnSortieChargingListener;
import com.telraren.apprentice.interfaces.OnSortieCompletingListener;
import com.telraren.apprentice.interfaces.SortieContainer;
import com.telraren.apprentice.util.MessageFactory;
import com.telraren.apprentice.util.TabbedFragmentsActivity;
import com.telraren.core.Utility;
import com.telraren.core.XSoap;
import com.telraren.data.AppData;
import com.telraren.data.FileManager;
import com.telraren.data.SharedData;
import com.telraren.data.SortieManager;
import com.telraren.remote.stubs.Operation;
import com.telraren.remote.stubs.Sortie;
import com.telraren.remote.stubs.WebMethodResult;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

public class LastServiceActivity extends TabbedFragmentsActivity implements SortieContainer,
    OnSortieCompletingListener, OnSortieChargingListener, OnMoneyCollectedListener {

    /**
     * Stays true until getSortie has copied Cost into the paid fields once. Later calls then
     * return the sortie untouched, so paid amounts changed afterwards are not overwritten on every
     * access.
     */
    private boolean notifyCostChange = true;
    
    @Override
    protected void onInit(Bundle bundle) {
        
        // The keys "tab1", "tab2", "tab4" and "tab5" are reused as fragment tags for
        // findFragmentByTag. There is no tab3, so by position these four tabs are indices 0 to 3.
        addTab("tab1", getResources().getString(R.string.sortie_tab1), Tab1Fragment.class, bundle);
        addTab("tab2", getResources().getString(R.string.sortie_tab2), Tab2Fragment.class, bundle);
        addTab("tab4", getResources().getString(R.string.sortie_tab4), Tab4Fragment.class, bundle);
        addTab("tab5", getResources().getString(R.string.sortie_tab5), Tab5Fragment.class, bundle);

        stylize();
        
        // Captured as final so the listener below checks Immutable on this same sortie each time a
        // tab fragment is created later.
        final Sortie sortie = getSortie();
        SharedData.getCurrent().setActiveSortie(sortie);

        setOnTabChangeListener(new TabChangeListener() {

            public void onTabCreated(final Fragment tab) {
                // Read-only mode is applied per fragment type. A mutable sortie leaves every tab
                // editable.
                if (sortie.Immutable) {
                    if (tab instanceof Tab1Fragment) {
                        ((Tab1Fragment) tab).makeReadonly();
                    }
                    else if (tab instanceof Tab2Fragment) {
                        ((Tab2Fragment) tab).makeReadonly();
                    }
                    else if (tab instanceof Tab4Fragment) {
                        ((Tab4Fragment) tab).makeReadonly();
                    }
                    else if (tab instanceof Tab5Fragment) {
                        ((Tab5Fragment) tab).makeReadonly();
                    }
                }
            }
        });

        // Selects the first tab at start.
        onTabChanged("tab1");
    }

    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // The last-sorties entry is hidden for activation sorties, and call-me is always hidden
        // here.
        setMenuItemVisibility(menu, R.id.mac_last_sorties, !getSortie().IsActivation);
        setMenuItemVisibility(menu, R.id.mac_product_docs, true);
        setMenuItemVisibility(menu, R.id.mac_contract_control, true);
        setMenuItemState(menu, R.id.mac_contract_control, true);
        setMenuItemVisibility(menu, R.id.mac_call_me, false);
        setMenuItemVisibility(menu, R.id.mac_z_report, true);
        setMenuItemVisibility(menu, R.id.mac_last_return_report, true);
        
        return true;
    }

    /* (non-Javadoc)
     * @see com.telraren.apprentice.interfaces.SortieContainer#getSortie()
     */
    public Sortie getSortie() {
        // Read from SharedData on each call, so a sortie stored later by setLastCompletedSortie is
        // what callers see.
        final Sortie sortie = SharedData.getCurrent().getLastCompletedSortie();

        // Example: Trip 50, Labour 120, Vat 34 gives PaidForLabour 170 and PaidForVat 34. If Cost
        // is still null the flag stays true, so a later call seeds the amounts once Cost is
        // present.
        if (notifyCostChange && !sortie.Immutable && !sortie.IsCostSaved && sortie.Cost != null) {
            // make it available for payment
            sortie.PaidForLabour = sortie.Cost.Trip + sortie.Cost.Labour;
            sortie.PaidForVat = sortie.Cost.Vat;
            notifyCostChange = false;
        }
        
        return sortie;
    }
    

    /* (non-Javadoc)
     * @see com.telraren.apprentice.interfaces.SortieContainer#printSortie()
     */
    public void printSortie() {

        // Fetches the receipt text by sortie code, then opens the print dialog titled "customer
        // name / code" with that text.
        final Sortie sortie = getSortie();
        XSoap client = new XSoap();

        MessageFactory.showProgress(R.string.progress_processing);
        client.getSortieReceipt(sortie.Code, 1, new XSoap.XSoapFeedPrimitive() {

            public void Succeeded(final Object result) {
                // The service callback may arrive off the UI thread, so the dialog work is posted
                // to it.
                runOnUiThread(new Runnable() {
                    
                    public void run() {
                        MessageFactory.hideProgress();

                        openPrintDialog(sortie.Customer.FullName + " / " + sortie.Code, result.toString());
                    }
                });
            }
            
            public void Failed(Exception ex) {
                // The failure is reported through MessageFactory.
                MessageFactory.showException(ex);
            }
        });
    }
    
    
    public void assureProduct() {

        // Refreshes the appliance shown in tab1. Nothing happens if that fragment has not been
        // created yet.
        Tab1Fragment tab1 = (Tab1Fragment) this.getSupportFragmentManager().findFragmentByTag("tab1");

        if (tab1 != null)
            tab1.populateAppliance(getSortie().Instance);
    }
    
    
    public void onCompleting() {
        
        final Sortie sortie = getSortie();
        MessageFactory.showProgress(R.string.progress_processing);
        
        // A product code is required before any tab data is gathered or sent.
        if (sortie.Instance.Product.Code == null) {
            MessageFactory.showWarning(R.string.product_not_specified);
            return;
        }
        
        // When tab2 has not been created, the note, note header and email keep whatever values the
        // sortie already holds.
        final Tab2Fragment tab2 = (Tab2Fragment) getSupportFragmentManager().findFragmentByTag("tab2");
        if (tab2 != null) {
            // fill in dependencies data
            sortie.NoteHeaderID = tab2.getNoteHeaderId();
            sortie.DefectNote = tab2.getDefectNote();
            String email = tab2.getEmail();
            sortie.Customer.Address.Email = email;
        }
        
        // The trimmed note needs at least 20 characters, so 19 visible characters plus spaces
        // still fails. The user is then sent to index 1, the tab2 page where the note is entered.
        if (sortie.DefectNote == null || sortie.DefectNote.trim().length() < 20) {
            MessageFactory.showError(R.string.defect_note_required);
            showTab(1);

            return;
        }

        XSoap client = new XSoap();
        final Tab4Fragment tab4 = (Tab4Fragment) getSupportFragmentManager().findFragmentByTag("tab4");
        // The local draft is written before the remote call, so the entered data survives if
        // completion fails.
        SortieManager.saveAsDraft(sortie);
        
        final LastServiceActivity self = this;
        client.completeSortie(sortie, new XSoap.XSoapFeedHandlingException() {

            public void Succeeded(WebMethodResult result) {
                // The result is shown whether or not it has errors. Only an error-free result is
                // merged below.
                MessageFactory.show(result);

                if (!result.HasErrors) {
                    Sortie completed = (Sortie) result.ReturnValue;
                    // Merges into the shared last-completed sortie rather than the object that was
                    // sent, then stores it back.
                    Sortie active = getSortie();
                    active.Operations = completed.Operations;
                    active.IsCompleted = true;
                    if (completed.Cost != null) {
                        // make it available for payment
                        active.PaidForLabour = completed.Cost.Trip + completed.Cost.Labour;
                        active.PaidForVat = completed.Cost.Vat;
                        active.Cost = completed.Cost;
                    }
                    active.Status = completed.Status;
                        
                    // The draft is re-saved with the server state, and the sortie is stored as
                    // last completed so that every later getSortie returns it.
                    SortieManager.saveAsDraft(active);
                    SharedData.getCurrent().setLastCompletedSortie(active);

                    runOnUiThread(new Runnable() {
                        
                        public void run() {
                            // Index 3 is the fourth tab added, tab5.
                            self.showTab(3);
                            self.selectTab(3);
                        }
                    });
               }
            }

            public void Failed(Exception ex) { MessageFactory.showException(ex); }
        });
    }    


    /* (non-Javadoc)
     * @see com.telraren.apprentice.interfaces.OnSortieChargingListener#onCharging(com.telraren.remote.stubs.Sortie)
     */
    public void onCharging(final Sortie sortie) {
        // Charging is handed to CompleteServiceActivity's static routine together with the tab5
        // fragment, which is null if that tab was never created.
        CompleteServiceActivity.onChargingStatic(sortie, 
            (Tab5Fragment) getSupportFragmentManager().findFragmentByTag("tab5"));
    }
    
    
    /* (non-Javadoc)
     * @see com.telraren.apprentice.interfaces.OnMoneyCollectedListener#onCollected()
     */
    public void onCollected() {
        final Sortie sortie = getSortie();
        // When the sortie is Immutable, the details tab is locked once money is collected.
        if (sortie.Immutable) {
            // time to seal the last sortie in details form
            Tab4Fragment tab4 = (Tab4Fragment) getSupportFragmentManager().findFragmentByTag("tab4");
            tab4.makeReadonly();
        }
        // After collection the sortie is recorded as invoicable and its draft is deleted, so it is
        // no longer among the drafts revived at logon.
        AppData.setInvoicableSortie(sortie);
        SortieManager.deleteDraft(sortie);
    }

    
    @Override
    public void onContractControl() {
        Intent activity = new Intent(this, ContractSalesActivity.class);
        // Opens contract sales in simulation mode.
        activity.putExtra(ContractSalesActivity.IS_SIMULATION, true);
        startActivity(activity);
    }

    @Override
    public void onShowDeviceHistory() {
    
        XSoap client = new XSoap();
        Utility.showActivityIndicator(this);
        
        // Each child property of the response becomes one Sortie. A null response yields an empty
        // list, and the dialog is still shown on the UI thread.
        client.getApplianceHistory(getSortie().Instance.ID, new XSoap.XSoapFeedRaw() {

            public void Succeeded(SoapObject object) {

                final ArrayList<Sortie> sorties = new ArrayList<Sortie>();

                if (object != null) {
                    for (int i = 0; i < object.getPropertyCount(); ++i) {
                        sorties.add(new Sortie((SoapObject) object.getProperty(i)));
                    }
                }
                Utility.hideActivityIndicator();
                
                runOnUiThread(new Runnable() {
                   public void run() { showHistory(sorties); } 
                });
                
                Log.d("Device Fistory", String.valueOf(object));
            }
        });
    }
    
    
    /**
     * Each sortie becomes a SparseArray keyed by the view ids that ServicesAdapter fills. The
     * detail text has one "reclamation | closing text | inventory code" line per operation, then
     * the note, all joined with CRLF.
     */
    void showHistory(ArrayList<Sortie> sorties) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.menu_device_history);
        
        ArrayList<SparseArray<String>> data = new ArrayList<SparseArray<String>>();
        
        for (Sortie one : sorties) {
            SparseArray<String> item = new SparseArray<String>();
            item.put(R.id.title, one.Code);
            
            ArrayList<String> items = new ArrayList<String>();
            for (Operation op : one.Operations) {
                 items.add(Utility.join(" | ", new String[] { op.ReclamationCode, 
                            op.ClosingCodeText, op.InventoryItemCode }));
            }
            items.add(one.Note);
            
            item.put(R.id.detail, Utility.join("\r\n", items.toArray()));
            item.put(R.id.time, Utility.toDateTimeString(one.ActualStartDateTime));
            item.put(R.id.technician, one.Technician);
            data.add(item);
        }

        ServicesAdapter adapter = new ServicesAdapter(this, data);

        // The click handler takes no action of its own.
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
            }
        });

        builder.show();
    }
    

    @Override
    public void onShowProductDocs() {
        final Sortie sortie = getSortie();
        // Product documents are looked up by the appliance's product code.
        FileManager.getProductDocuments(sortie.Instance.Product.Code);
    }

}
