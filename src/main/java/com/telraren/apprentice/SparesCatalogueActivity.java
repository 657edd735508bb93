/*
 * Shows the materials relevant to a product. The product spinner is filled from
 * ParameterManager.PProducts, and each change of selection sends the product's code to
 * XSoap.queryRelevantMaterials. The reply's NVP records are turned into text/value pairs inside
 * the callback. They are then handed to a new FilterableAdapter on the UI thread through
 * ActivityBroker, which also hides the progress shown before the query.
 */
package com.telraren.apprentice;

import android.os.Bundle;
import android.util.Pair;
import android.widget.ListView;

import com.telraren.adapters.FilterableAdapter;
import com.telraren.apprentice.util.MessageFactory;
import com.telraren.core.ActivityBroker;
import com.telraren.core.FragmentActivityBase;
import com.telraren.core.Spinner;
import com.telraren.core.Utility;
import com.telraren.core.XSoap;
import com.telraren.data.ParameterManager;
import com.telraren.remote.stubs.NVP;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

/**
 * spare parts catalogue: the materials relevant to a product picked from Products.xml
 */
public class SparesCatalogueActivity extends FragmentActivityBase
{
    private ListView materialList;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spares_catalogue);

        materialList = (ListView) findViewById(R.id.material_list);

        // Fills the spinner with each product's Name as its text and Code as its value; the
        // listener below reads that value back as the product code.
        Utility.populateSpinner(findViewById(android.R.id.content), R.id.product_spinner, R.string.product,
                ParameterManager.PProducts, "Name", "Code");

        ((Spinner) findViewById(R.id.product_spinner)).setOnChangedListener(new Spinner.OnChangedListener()
        {
            @Override
            public void onChange(Object item)
            {
                // The selected item is cast to a Pair, and its second element is used as the
                // product code; an item of any other type makes the cast throw.
                queryMaterials(((Pair<?, String>) item).second);
            }
        });
    }

    private void queryMaterials(String productCode)
    {
        MessageFactory.showProgress(R.string.progress_query);
        new XSoap().queryRelevantMaterials(productCode, new XSoap.XSoapFeedRaw()
        {
            @Override
            public void Succeeded(SoapObject result)
            {
                // The list is final so the Runnable below can capture it; each NVP becomes one
                // pair of Text and Value, the two lines a simple_list_item_2 row shows.
                final ArrayList<Pair<String, String>> materials = new ArrayList<Pair<String, String>>();
                for (NVP nvp : Utility.getAll(result, NVP.class))
                    materials.add(new Pair<String, String>(nvp.Text, nvp.Value));

                ActivityBroker.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The adapter is replaced on every reply, so the list shows only the last
                        // queried product's materials.
                        MessageFactory.hideProgress();
                        materialList.setAdapter(new FilterableAdapter(SparesCatalogueActivity.this,
                                android.R.layout.simple_list_item_2, materials));
                    }
                });
            }
        });
    }
}
