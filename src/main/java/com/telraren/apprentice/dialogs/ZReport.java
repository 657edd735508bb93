/*
 * Dialog with a Cancel button and two in-layout actions for Z reports: querying the report for a
 * chosen date, and issuing a new report after the user confirms a warning. populate wires both
 * buttons and sets the date control to now. Each action starts a progress indicator, calls the
 * matching XSoap method and reports the outcome through MessageFactory.
 */
package com.telraren.apprentice.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.telraren.apprentice.R;
import com.telraren.apprentice.util.MessageFactory;
import com.telraren.core.ActivityBroker;
import com.telraren.core.DateControl;
import com.telraren.core.DialogFragmentBase;
import com.telraren.core.Utility;
import com.telraren.core.XSoap;
import com.telraren.remote.stubs.WebMethodResult;

import java.util.Calendar;

public class ZReport  extends DialogFragmentBase
{
	View view;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	
		LayoutInflater inflater = getActivity().getLayoutInflater();
		
		view = inflater.inflate(R.layout.dialog_zreport, null);
		
		// Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout	
		
		builder.setView(view)
			.setMessage(R.string.zreport_caption)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{
				@Override
	            public void onClick(DialogInterface dialog, int id) 
	            {
					ZReport.this.onNegative();
				}
	        });
		
		// populate needs the view inflated above, so it runs after inflation and before the dialog
		// is built.
		populate();
		
		final AlertDialog dialog = builder.create();
		
		dialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
		    @Override
		    public void onShow(DialogInterface dialogInterface) 
		    {
		        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		        button.setOnClickListener(new View.OnClickListener()
		        {
		            @Override
		            public void onClick(View view)
		            {
		            }
		        });
		    }
		 });
		
	    return dialog;
    }

	@Override
	public void onResume() 
	{
	    super.onResume();
	}
	
	void populate()
	{
		Button actionZReport = (Button)view.findViewById(R.id.action_zreport);
		
		actionZReport.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				issueZReport();
			}	
		});
		
		final DateControl dateOfQuery = (DateControl)view.findViewById(R.id.date_of_query);
		// The query date defaults to the current moment.
		dateOfQuery.setTime(Calendar.getInstance());
		
		Button actionQuery = (Button)view.findViewById(R.id.action_query);
		
		actionQuery.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				MessageFactory.showProgress(R.string.loading_text);
		    	
				XSoap soap = new XSoap();
				// The picked time is passed through Utility.toGMTDate before being sent.
				soap.queryZReport(Utility.toGMTDate(dateOfQuery.getTime()), new XSoap.XSoapFeed()
				{
					@Override
					public void Succeeded(final WebMethodResult result) 
					{
						// A null result shows nothing; on success the ReturnValue is cast to
						// String and shown as an info message.
						if (result != null)
						{
						    if (result.HasErrors)
						    {
						    	MessageFactory.show(result);
						    }
						    else
						    {
						        MessageFactory.showInfo((String)result.ReturnValue);
						    }
						}
					}
				});				
			}
		});
	}
	
	/**
	 * Nothing is sent unless the user accepts the confirmation that shows the Z report warning.
	 */
	void issueZReport()
	{
		MessageFactory.confirm(R.string.zreport_caption, R.string.zreport_warning, new MessageFactory.OnConfirmListener()
		{
			@Override
			public void onConfirm() 
			{
				MessageFactory.showProgress(R.string.loading_text);
		    	
				XSoap soap = new XSoap();
				soap.getZReport(new XSoap.XSoapFeedHandlingException()
				{
					@Override
					public void Succeeded(final WebMethodResult result) 
					{
						// Result handling is posted to the UI thread: a null result is reported as
						// nothing to print, errors are shown as returned, and anything else gives
						// a completion notice.
						ActivityBroker.runOnUiThread(new Runnable()
						{
							@Override
							public void run() 
							{
								MessageFactory.hideProgress();
								
								if (result != null)
								{
								    if (result.HasErrors)
								    {
								    	MessageFactory.show(result);
								    }
								    else
								    {
								    	MessageFactory.showInfo(R.string.operation_completed);
								    }
								}
								else
								{
									MessageFactory.showError(R.string.no_data_to_print);
								}
							}
						});
					}
					
					@Override
					public void Failed(Exception ex) 
					{
						// Exceptions from the call are shown through MessageFactory.
						MessageFactory.showException(ex);
					}
				});
			}
		});
	}
}
