/*
 * Shows a single tab hosting the ReturnOrder fragment under the tag "orderTab", applies the shared
 * styling and selects that tab at start. Its tab-creation listener does nothing.
 */
package com.telraren.apprentice;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.telraren.apprentice.fragments.ReturnOrder;
import com.telraren.apprentice.util.TabbedFragmentsActivity;

public class ReplacedPartsActivity extends TabbedFragmentsActivity {


    @Override
    protected void onInit(final Bundle bundle) {
        
        addTab("orderTab", getResources().getString(R.string.op_replaced_parts), ReturnOrder.class, bundle);

        stylize();
        
        setOnTabChangeListener(new TabChangeListener() {

            public void onTabCreated(final Fragment tab) {
            }
        });

        onTabChanged("orderTab");
    }


}
