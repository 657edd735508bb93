/*
 * Two-tab invoice screen (header and lines) for the sortie whose code arrives in the "sortieCode"
 * intent extra. When a fragment signals confirmation, the header's updated invoice is sent for
 * approval. On success the sortie is made immutable, the pending invoice is cleared and the
 * current activity finishes.
 */
package com.telraren.apprentice;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.telraren.apprentice.fragments.InventoryQuery;
import com.telraren.apprentice.fragments.InvoiceDetail;
import com.telraren.apprentice.fragments.InvoiceHeader;
import com.telraren.apprentice.interfaces.OnInvoiceConfirmListener;
import com.telraren.apprentice.util.MessageFactory;
import com.telraren.apprentice.util.TabbedFragmentsActivity;
import com.telraren.core.ActivityBroker;
import com.telraren.core.XSoap;
import com.telraren.data.AppData;
import com.telraren.data.SortieManager;
import com.telraren.remote.stubs.Invoice;
import com.telraren.remote.stubs.WebMethodResult;

public class InvoiceActivity extends TabbedFragmentsActivity implements OnInvoiceConfirmListener {

    String sortieCode = null;
    @Override
    protected void onInit(Bundle savedInstanceState) {
        addTab("headerTab", getResources().getString(R.string.invoice_header), InvoiceHeader.class, savedInstanceState);
        addTab("detailTab", getResources().getString(R.string.invoice_lines), InvoiceDetail.class, savedInstanceState);
        stylize();
        setOnTabChangeListener(new TabChangeListener() {
            @Override
            public void onTabCreated(Fragment fragment) {
                boolean isQueryTab = fragment instanceof InventoryQuery;
            }
        });
        onTabChanged("headerTab");
        Intent intent = getIntent();
        // The launching intent must carry extras, since getExtras() is dereferenced directly.
        sortieCode = intent.getExtras().getString("sortieCode");
        MessageFactory.hideProgress();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onConfirming() {
        // The invoice is read from the header tab's fragment by tag, so that tab must have been
        // created.
        InvoiceHeader fragment = (InvoiceHeader) getSupportFragmentManager().findFragmentByTag("headerTab");
        Invoice invoice = fragment.getUpdatedInvoice();
        XSoap webservice = new XSoap();
        MessageFactory.showProgress(R.string.progress_processing);
        webservice.approveInvoice(invoice, new XSoap.XSoapFeed() {
            @Override
            public void Succeeded(WebMethodResult result) {
                // On errors only the result is shown. On success the steps run in order: make the
                // sortie immutable, hide progress, show the delayed result, clear the pending
                // invoice, then finish.
                if (result.HasErrors) {
                    MessageFactory.show(result);
                } else {
                    SortieManager.makeImmutable(sortieCode);
                    MessageFactory.hideProgress();
                    MessageFactory.delay(result);
                    AppData.clearPendingInvoice();
                    // Finishes the activity ActivityBroker reports as current.
                    ActivityBroker.getInstance().current().finish();

                }
            }
        });
    }
}
