/*
 * Four-tab inventory screen with query, shipment, receiving and order fragments. It opens on the
 * query tab and keeps no state of its own.
 */
package com.telraren.apprentice;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.telraren.apprentice.fragments.InventoryOrder;
import com.telraren.apprentice.fragments.InventoryQuery;
import com.telraren.apprentice.fragments.InventoryReceiving;
import com.telraren.apprentice.fragments.InventoryTransfer;
import com.telraren.apprentice.util.TabbedFragmentsActivity;

public class InventoryActivity extends TabbedFragmentsActivity {
    @Override
    protected void onInit(Bundle savedInstanceState) {
        addTab("queryTab", getResources().getString(R.string.action_query), InventoryQuery.class, savedInstanceState);
        addTab("shipmentTab", getResources().getString(R.string.action_shipment), InventoryTransfer.class, savedInstanceState);
        addTab("receivingTab", getResources().getString(R.string.action_receiving), InventoryReceiving.class, savedInstanceState);
        addTab("orderTab", getResources().getString(R.string.action_order), InventoryOrder.class, savedInstanceState);
        stylize();
        setOnTabChangeListener(new TabChangeListener() {
            @Override
            public void onTabCreated(Fragment fragment) {
                boolean isQueryTab = fragment instanceof InventoryQuery;
            }
        });
        // Selects the query tab as the first visible tab.
        onTabChanged("queryTab");
    }
}
