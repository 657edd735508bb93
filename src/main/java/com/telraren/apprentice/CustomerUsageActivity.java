/*
 * Two-tab screen (customer info and address info) for the customer and appliance located in
 * SharedData. It handles fragment callbacks to save the customer, copy the active manual sortie's
 * customer data into the located customer, and assign the manual sortie to the appliance. After
 * that copy, recreate() rebuilds the activity. The ACTUAL_DATA_LOADED flag saved in the bundle
 * then makes onCreate pass null to super, so the tab fragments are created anew rather than
 * restored from saved state.
 */
package com.telraren.apprentice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import androidx.fragment.app.Fragment;

import com.telraren.apprentice.fragments.AddressInfo;
import com.telraren.apprentice.fragments.CustomerInfo;
import com.telraren.apprentice.interfaces.OnAssignSortieListener;
import com.telraren.apprentice.interfaces.OnCustomerUpdateListener;
import com.telraren.apprentice.util.MessageFactory;
import com.telraren.apprentice.util.TabbedFragmentsActivity;
import com.telraren.core.XSoap;
import com.telraren.data.SharedData;
import com.telraren.remote.stubs.Appliance;
import com.telraren.remote.stubs.Customer;
import com.telraren.remote.stubs.ManualSortie;
import com.telraren.remote.stubs.Sortie;
import com.telraren.remote.stubs.WebMethodResult;

public class CustomerUsageActivity extends TabbedFragmentsActivity implements OnCustomerUpdateListener, OnAssignSortieListener {

    public static final String XT_SERIAL_NUMBER = "SERIAL_NUMBER";
    String ACTUAL_DATA_LOADED_KEY = "ACTUAL_DATA_LOADED";
    /**
     * Set only after the user confirms loading the manual sortie data, and written to the bundle
     * only when true.
     */
    boolean actualDataLoaded = false;

    @Override
    protected void onInit(Bundle savedInstanceState) {

        addTab("tab1", getResources().getString(R.string.customer_info), CustomerInfo.class, savedInstanceState);
        addTab("tab2", getResources().getString(R.string.address_info), AddressInfo.class, savedInstanceState);
        stylize();
        setOnTabChangeListener(new TabChangeListener() {
            @Override
            public void onTabCreated(Fragment fragment) {
            }
        });
        // Opens on the customer info tab.
        onTabChanged("tab1");

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Dropping the saved state after a data reload keeps the restored fragments from carrying
        // the pre-reload form values.
        if (savedInstanceState != null && savedInstanceState.getBoolean(ACTUAL_DATA_LOADED_KEY)) {
            super.onCreate(null);
        } else {
            super.onCreate(savedInstanceState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (actualDataLoaded) {
            outState.putBoolean(ACTUAL_DATA_LOADED_KEY, actualDataLoaded);
        }
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onCustomerUpdate() {
        // Without a located appliance nothing is saved, because the appliance ID is required by
        // saveCustomer.
        Customer customer = SharedData.getCurrent().getLocatedCustomer();
        Appliance appliance = SharedData.getCurrent().getLocatedAppliance();
        if (appliance == null) {
            MessageFactory.showError("Opps...No located appliance");
            return;
        }
        CustomerInfo customerInfo = (CustomerInfo) getSupportFragmentManager().findFragmentByTag("tab1");
        AddressInfo addressInfo = (AddressInfo) getSupportFragmentManager().findFragmentByTag("tab2");
        // The customer info form is copied into the shared Customer object before the phone check.
        // An invalid phone stops before the address tab is read and before the web call.
        customerInfo.populateCustomer(customer);

        boolean hasInvalidPhone = customerInfo.hasInvalidPhone();
        if (hasInvalidPhone) {
            MessageFactory.showError(R.string.invalid_phone);
        } else {
            // The address fragment may not exist yet if its tab was never created; address fields
            // then stay as they were.
            if (addressInfo != null) addressInfo.populateCustomer(customer);
            MessageFactory.showProgress(R.string.progress_processing);
            XSoap xSoap = new XSoap();
            // customer.ID == null tells the service the customer is new; the result message is
            // shown whatever the outcome.
            xSoap.saveCustomer(customer,
                    appliance.ID, customer.ID == null,
                    new XSoap.XSoapFeed() {
                        @Override
                        public void Succeeded(WebMethodResult result) {
                            MessageFactory.show(result);
                            // customer might be new.
                        }
                    });
        }
    }

    @Override
    public void onLoadActualData() {
        ManualSortie ms = SharedData.getCurrent().getActiveManualSortie();
        Customer c = SharedData.getCurrent().getLocatedCustomer();

        String msg = getString(R.string.confirm_continue);
        // A different full name adds a formatted notice above the confirm text.
        if (!c.FullName.equals(ms.CustomerFullName)) {
            msg = String.format(getString(R.string.customer_name_different), ms.CustomerFullName) + "\n" + msg;
        }
        MessageFactory.confirm(R.string.message_warning, msg, new MessageFactory.OnConfirmListener() {
            @Override
            public void onConfirm() {
                // Overwrites the shared located Customer in place: full name, first address line
                // and both phones.
                c.FullName = ms.CustomerFullName;
                c.Address.AddressLine1 = ms.CustomerAddress;
                c.Address.HomePhone = ms.CustomerHomePhone;
                c.Address.MobilePhone = ms.CustomerMobilePhone;
                actualDataLoaded = true;
                recreate();
            }
        });

    }

    @Override
    public void onAssignSortie() {
        // Assignment is refused while invoicing is required.
        if (SharedData.getCurrent().isInvoicingRequired(null)) {
            MessageFactory.showError(R.string.invoicing_required);
            return;
        }
        Appliance appliance = SharedData.getCurrent().getLocatedAppliance();
        ManualSortie sortie = SharedData.getCurrent().getActiveManualSortie();
        MessageFactory.showProgress(R.string.progress_processing);
        final Activity self = this;
        XSoap xSoap = new XSoap();
        xSoap.assignSortie(sortie.Code,
                appliance.ID, new XSoap.XSoapFeed() {
                    @Override
                    public void Succeeded(WebMethodResult result) {
                        // On errors only the result message is shown. On success the returned
                        // Sortie becomes the active sortie, the progress indicator is hidden and
                        // CompleteServiceActivity starts.
                        if (result.HasErrors) {
                            MessageFactory.show(result);
                        } else {
                            Sortie sortie = (Sortie) result.ReturnValue;
                            SharedData.getCurrent().setActiveSortie(sortie);
                            Intent intent = new Intent(self, CompleteServiceActivity.class);
                            MessageFactory.hideProgress();
                            startActivity(intent);
                        }
                    }
                });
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
