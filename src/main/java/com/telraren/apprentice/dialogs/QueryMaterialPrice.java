/*
 * Dialog that looks up a material's price. The query button sends the typed code to
 * XSoap.queryMaterialPrice, and a successful reply's ReturnValue is written to the price field on
 * the UI thread. A reply with errors goes to MessageFactory.show instead, and the field keeps its
 * previous text.
 */
package com.telraren.apprentice.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.telraren.apprentice.R;
import com.telraren.apprentice.util.MessageFactory;
import com.telraren.core.ActivityBroker;
import com.telraren.core.XSoap;
import com.telraren.remote.stubs.WebMethodResult;

/**
 * asks the back office for the price of a material code (main menu)
 */
public class QueryMaterialPrice extends DialogFragment
{
    private EditText materialCode;
    private TextView materialPrice;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Inflated with a null root because the AlertDialog becomes the view's parent through
        // setView.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_query_material_price, null);

        materialCode = (EditText) view.findViewById(R.id.material_code);
        materialPrice = (TextView) view.findViewById(R.id.material_price);

        ((Button) view.findViewById(R.id.action_query)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                query();
            }
        });

        // Only cancel is a dialog button; querying goes through the layout's own button, so a
        // query does not close the dialog and can be repeated with other codes.
        return new AlertDialog.Builder(getActivity()).setView(view).setMessage(R.string.query_material_price)
                .setNegativeButton(R.string.cancel, null).create();
    }

    private void query()
    {
        MessageFactory.showProgress(R.string.progress_query);
        new XSoap().queryMaterialPrice(materialCode.getText().toString(), new XSoap.XSoapFeed()
        {
            @Override
            public void Succeeded(final WebMethodResult result)
            {
                // Error replies are shown through MessageFactory.show and skip the price update
                // entirely.
                if (result.HasErrors)
                {
                    MessageFactory.show(result);
                    return;
                }

                ActivityBroker.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        MessageFactory.hideProgress();
                        // result is final so this Runnable can still read it after Succeeded has
                        // returned.
                        materialPrice.setText(result.ReturnValue.toString());
                    }
                });
            }
        });
    }
}
