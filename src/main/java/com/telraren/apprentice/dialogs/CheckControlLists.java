/*
 * Presents a list of control lists, each with a header, text, a document link and an approval
 * checkbox, and hands the IDs of approved lists to onPositive. setList must be called before the
 * dialog is built, since onCreateDialog runs populate over the list at once. Each checkbox holds
 * its list's ID as tag. For lists that require reading, the checkbox stays disabled until their
 * document has been opened. The positive button is rewired in onShow so that onProcess can refuse
 * to close the dialog while any box is unchecked.
 */
package com.telraren.apprentice.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.telraren.apprentice.R;
import com.telraren.apprentice.util.MessageFactory;
import com.telraren.core.DialogFragmentBase;
import com.telraren.core.Spinner;
import com.telraren.remote.stubs.ApplianceAddress;
import com.telraren.remote.stubs.ControlList;
import com.telraren.remote.stubs.PlumbingSystem;

import java.util.ArrayList;
import java.util.List;

public class CheckControlLists extends DialogFragmentBase
{
	private View view = null;
	private List<ControlList> list = null;

	private Spinner plumbingSystemSpinner = null;
	private TableLayout dynTable = null;
	/**
	 * One entry per control list, in list order; onProcess reads these boxes and their ID tags.
	 */
	private List<CheckBox> checkBoxes = new ArrayList<CheckBox>();
	
	
	AlertDialog dialog;
	
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
   // Use the Builder class for convenient dialog construction
   AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	// Get the layout inflater
    LayoutInflater inflater = getActivity().getLayoutInflater();
    this.view = inflater.inflate(R.layout.dialog_check_control_lists, null);
    // Inflate and set the layout for the dialog
    // Pass null as the parent view because its going in the dialog layout
	
    builder
    	.setView(view)
    	.setPositiveButton(R.string.action_OK, null)
    	.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
            	CheckControlLists.this.onNegative();
            }
        });
    
    dialog = builder.create();
    populate(this.view);
    
    // Wiring the button after the dialog shows replaces the default handler, so a click no longer
    // closes the dialog and onProcess decides instead.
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
		        	CheckControlLists.this.onProcess(dialog);
		        }
		    });
		}
    });
   
   return dialog;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
	  super.onCreate(savedInstanceState);
	  // re-created by the system (rotation, process restore): the lists and the listener are gone, so it closes
	  closeIfRecreated(this, list);
  }

  public void setList(List<ControlList> list)
  {
	  this.list = list;
  }
  
	/**
	 * Needs the list from setList; each entry appends its views to the root view in order.
	 */
	private void populate(final View view)
	{
		dynTable = (TableLayout) view.findViewById(R.id.dyn_table);
		
		for (int i = 0; i < list.size(); i++)
			addParam(list.get(i));
	}
    
    private void populateSpinner(Context context, Spinner spinner, final List<PlumbingSystem> items)
    {
        ArrayAdapter<PlumbingSystem> adapter = new ArrayAdapter<PlumbingSystem>(context, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        spinner.setList(items);
    }

    /**
     * Appends to the root LinearLayout the header in red, the text in blue, and a row with the
     * document icon, a "PDF" label, a spacer and the checkbox. A red bar follows as a separator.
     */
    private void addParam(final ControlList controlList)
    {
    	TextView nameView = new TextView(getActivity());
    	nameView.setText(controlList.Header);
    	nameView.setTextColor(Color.RED);
    	nameView.setTextSize(18);
    	nameView.setSingleLine(false);// Set text is single line or double lines
    	LinearLayout.LayoutParams nameLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    	nameView.setLayoutParams(nameLayoutParams);

    	TextView valueView = new TextView(getActivity());
    	valueView.setText(controlList.Text);
    	valueView.setTextColor(Color.BLUE);
    	valueView.setSingleLine(false);// Set text is single line or double lines
    	LinearLayout.LayoutParams valueLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    	valueView.setLayoutParams(valueLayoutParams);

		LinearLayout llPanel = new LinearLayout(getActivity());
		llPanel.setOrientation(LinearLayout.HORIZONTAL);
		llPanel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		llPanel.setGravity(Gravity.CENTER_VERTICAL);
		llPanel.setPadding(20, 20, 20, 20);
		
		ImageView iv = new ImageView(getActivity());
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(80, 80);
		layoutParams.setMargins(0, 0, 20, 0);
		iv.setLayoutParams(layoutParams);
		
		iv.setImageResource(R.drawable.pdf);
		
		CheckBox cb = new CheckBox(getActivity());
		cb.setText("Onaylıyorum");
		LinearLayout.LayoutParams layoutCb = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutCb.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
		cb.setLayoutParams(layoutCb);
		cb.setChecked(false);
		// Lists that require reading start disabled and are enabled by the icon's click handler
		// below; other lists can be checked right away.
		cb.setEnabled(!controlList.RequireRead);
		cb.setTag(controlList.ID);
		
		llPanel.addView(iv);

		TextView docWord = new TextView(getActivity());
		docWord.setText("PDF");
		// Tapping the label does the same as tapping the icon.
		docWord.setOnClickListener(v -> iv.performClick());
		llPanel.addView(docWord);

		final CheckBox checkBox = cb;
		iv.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// Nothing is enabled when no viewer could open the document.
				if (!showDocument(controlList.DocUrl, controlList.DocType))
					return;

				// The checkbox is enabled 5000 ms after the viewer is launched; each tap posts
				// another delayed enable.
				int millis = 5000;

				// the document must have been opened before it can be approved
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						checkBox.setEnabled(true);
					}
				}, millis);
			}
		});
		
		View emptyView = new View(getActivity());
		// Width 0 with weight 1 takes up the free space, pushing the checkbox to the end of the
		// row.
		LinearLayout.LayoutParams layoutParamsForEmptyView = new LinearLayout.LayoutParams(0, 0, 1.0f);
		emptyView.setLayoutParams(layoutParamsForEmptyView);
		llPanel.addView(emptyView); // empty view here
		llPanel.addView(cb);
		
		((LinearLayout)this.view).addView(nameView);
		((LinearLayout)this.view).addView(valueView);
		
		((LinearLayout)this.view).addView(llPanel);
		
		View bottomBar = new View(getActivity());
		bottomBar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 4));
		bottomBar.setBackgroundColor(Color.RED);
		((LinearLayout)this.view).addView(bottomBar);
		
		checkBoxes.add(cb);
    }
	
	/**
	 * Opens fileUri with any app that handles fileType; NO_HISTORY keeps the viewer out of the
	 * back stack once the user leaves it. Returns false, after an error message, when no app can
	 * handle the intent.
	 */
	boolean showDocument(String fileUri, String fileType)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);

		intent.setDataAndType(Uri.parse(fileUri), fileType);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		try {

			startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			MessageFactory.showError("PDF görüntüleyici bulunamadı!");
			return false;
		}
		return true;

	}
    
    InputMethodManager getIMM() {
        return (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }
	
    public ApplianceAddress getAddress()
    {
    	ApplianceAddress appAddr = new ApplianceAddress();
    	return appAddr;
    }
	
	/**
	 * Stops at the first unchecked box with a mandatory message, leaving the dialog open.
	 * Otherwise it passes all IDs in list order; an empty list passes an empty array.
	 */
	void onProcess(DialogInterface dialog)
	{
		List<String> ids = new ArrayList<String>();
		
		for (CheckBox cb : checkBoxes)
    	{
			if (!cb.isChecked())
			{
				MessageFactory.showMandatory(R.string.control_lists_must_be_approved);
				return;
			}
			
			ids.add((String)cb.getTag());
    	}
		
		onPositive(ids.toArray(new String[ids.size()]));
	}
}
