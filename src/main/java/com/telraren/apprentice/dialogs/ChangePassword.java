/*
 * Dialog that asks for a new password twice, sends it to the remote service only when both entries
 * match, and closes only once the change succeeds.
 */
package com.telraren.apprentice.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.telraren.apprentice.R;
import com.telraren.apprentice.util.MessageFactory;
import com.telraren.core.XSoap;
import com.telraren.remote.stubs.WebMethodResult;

public class ChangePassword extends DialogFragment {
    
    private View view = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	// The positive button gets a null listener here and is wired in onShow. A click then no
    	// longer closes the dialog automatically, so a failed check can keep it open.
    	final AlertDialog dialog = new AlertDialog.Builder(getActivity())
    			.setView(view = getActivity().getLayoutInflater().inflate(R.layout.dialog_change_pwd, null))
    			.setMessage(R.string.change_password)
    			.setPositiveButton(R.string.action_OK, null)
    			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		        {
		            public void onClick(DialogInterface dialog, int id)
		            {
		            	
		            }
		        }).create();
    	
    	dialog.setOnShowListener(new DialogInterface.OnShowListener()
    	{
            @Override
            public void onShow(DialogInterface dialogInterface)
            {
                Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                btn.setOnClickListener(new View.OnClickListener()
            	{
                    @Override
                    public void onClick(View view)
                    {
                    	String newPwd = ((EditText)ChangePassword.this.view.findViewById(R.id.new_password)).getText().toString();
                		String newPwdRepeat = ((EditText)ChangePassword.this.view.findViewById(R.id.new_password_repeat)).getText().toString();

                    	// Only equality is checked: e.g. "abc" and "abd" show an error and keep
                    	// the dialog open, while two empty fields pass.
                    	if (!newPwd.equals(newPwdRepeat))
                    	{
                    		MessageFactory.showError(R.string.passwords_donot_match);
                    		return;
                    	}
                    	
                		MessageFactory.showProgress(R.string.progress_processing);
                    	
                		new XSoap().changePwd(newPwd, new XSoap.XSoapFeed(){
							@Override
							public void Succeeded(WebMethodResult result) {
								MessageFactory.show(result);
								if (!result.HasErrors)
									dialog.dismiss();
							}
						});
                    }
                });
            }
        });

        return dialog;
    }
}
