/*
 * Shows a dialog that loads bonus data from the remote service and renders it as a five-column
 * table. onCreateDialog inflates the layout and keeps the table reference. onStart runs after the
 * dialog is created in the fragment lifecycle; it requests the data with a progress message, and
 * the success callback hands the JSON string to renderBonus on the UI thread. renderBonus rebuilds
 * the table from scratch: a header row, one row per key of the "Hedef" object, and a closing
 * "Result" row.
 */
package com.telraren.apprentice.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.telraren.apprentice.R;
import com.telraren.apprentice.util.MessageFactory;
import com.telraren.core.ActivityBroker;
import com.telraren.core.DialogFragmentBase;
import com.telraren.core.XSoap;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BonusInfo extends DialogFragmentBase  {

	/**
	 * Captures the first integer or decimal in a string, e.g. "Total 12.5 pts" yields "12.5";
	 * parseValue uses it.
	 */
	Pattern regex = Pattern.compile("(\\d+(?:\\.\\d+)?)");
	TableLayout bonusTable;

	
	View view;
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	// Get the layout inflater
    	LayoutInflater inflater = getActivity().getLayoutInflater();
    	this.view = inflater.inflate(R.layout.dialog_bonus_info, null);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
	    builder
	    	.setView(this.view)
	    	.setMessage(R.string.bonus_caption)
    		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
            	BonusInfo.this.onNegative();
            }
        });
        
    	// Kept for renderBonus, which fills it after the asynchronous load started in onStart.
    	bonusTable = (TableLayout) this.view.findViewById(R.id.bonus_table);
    	
    	return builder.create();
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }

	@Override
	public void onStart() {
		super.onStart();
		
    	MessageFactory.showProgress(R.string.loading_text);
		// The fetch runs each time the fragment starts, so returning to the dialog reloads and
		// re-renders the table.
		new XSoap().getBonusData(new XSoap.XSoapFeedPrimitive() {
			@Override
			public void Succeeded(Object result) {
				// A null result means there is no data: an error is shown and the dialog closes
				// instead of rendering an empty table.
				if (result != null)
				{
					final String json = result.toString();
					
					// Views must be touched on the UI thread, so rendering is posted there.
					ActivityBroker.runOnUiThread(new Runnable() {
						@Override
						public void run()
						{
							renderBonus(json);
						}
					});
				}
				else
				{
					MessageFactory.showError(R.string.no_bonus_info);
					BonusInfo.this.dismiss();
				}
			}
			@Override
			public void Failed(Exception e) {
		    	MessageFactory.showException(e);
			}
		});
	}
    
	void renderBonus(String json)
	{
		try
		{
			// Clears earlier rows so a repeated render does not append a second table.
			bonusTable.removeAllViews();
			
			LayoutParams rowLayout = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

			TableRow row = new TableRow(getActivity());
			row.setLayoutParams(rowLayout);
			row.setPadding(0, 0, 0, 0);

			row.addView(getLabel("", 8, 0));
			row.addView(getLabel("H", 8, 0));
			row.addView(getLabel("G", 8, 0));
			row.addView(getLabel("H/G", 8, 0));
			row.addView(getLabel("Score", 8, 0));
			
			bonusTable.addView(row);
			
			JSONObject jobj = new JSONObject(json);
			jobj = jobj.getJSONObject("Results");
			
			JSONObject hObj = jobj.getJSONObject("Hedef");
			JSONObject gObj = jobj.getJSONObject("Gerceklesen");
			JSONObject hgObj = jobj.getJSONObject("H/G");
			JSONObject scoreObj = jobj.getJSONObject("Score");
			
			// Row keys come from "Hedef" only. A key missing from the other three objects leaves
			// that cell empty, and keys found only in those objects are not shown.
			JSONArray fields = hObj.names();
			String fieldLbl, fieldH, fieldG, fieldHG, fieldScore;
			
			for (int i=0; i<fields.length(); i++)
			{
				fieldLbl = fields.getString(i);
				fieldH = hObj.has(fieldLbl) ? hObj.getString(fieldLbl) : "";
				fieldG = gObj.has(fieldLbl) ? gObj.getString(fieldLbl) : "";
				fieldHG = hgObj.has(fieldLbl) ? hgObj.getString(fieldLbl) : "";
				fieldScore = scoreObj.has(fieldLbl) ? scoreObj.getString(fieldLbl) : "";
				
				row = new TableRow(getActivity());
				row.setLayoutParams(rowLayout);
				row.setPadding(0, 0, 0, 0);
				// Even rows (0, 2, 4...) get cyan. A value of 0 makes getLabel set no background,
				// so odd rows keep the default.
				int backColor = (i%2 == 0) ? Color.CYAN : 0;
				
				row.addView(getLabel(fieldLbl, 6, backColor));
				row.addView(getLabel(fieldH, 6, backColor));
				row.addView(getLabel(fieldG, 6, backColor));
				row.addView(getLabel(fieldHG, 6, backColor));
				row.addView(getLabel(fieldScore, 6, backColor));
				
				bonusTable.addView(row);
			}
			
			row = new TableRow(getActivity());
			row.setLayoutParams(rowLayout);
			row.setPadding(0, 0, 0, 0);
			
			     row.addView(getLabel("Result", 6, Color.YELLOW));
			     row.addView(getLabel("", 6, Color.YELLOW));
			     row.addView(getLabel("", 6, Color.YELLOW));
			     row.addView(getLabel("", 6, Color.YELLOW));
			     row.addView(getLabel(jobj.getString("Result"), 6, Color.YELLOW));
			
			bonusTable.addView(row);
			
			// The progress message is hidden only after a complete render; a JSONException shows
			// the exception instead.
			MessageFactory.hideProgress();
		}
		catch (JSONException je)
		{
	    	MessageFactory.showException(je);
		}
	}
	
	/**
	 * Returns the first number in val as a double. When val has no digits or is null, find() fails
	 * or the matcher throws, and the catch returns 0, e.g. "abc" gives 0.
	 */
	double parseValue(String val)
	{
		try {
			Matcher matcher = regex.matcher(val);
			matcher.find();
			return Double.parseDouble(matcher.group(1));
		} catch (Exception e) {
			return 0;
		}
	}
	
	TextView getLabel(String val, int sp, int backColor)
	{
		TextView label = new TextView(getActivity());
		label.setTextSize(coverPixelToDP(sp));
		label.setPadding(4, 8, 4, 8);
		if (backColor != 0)
			label.setBackgroundColor(backColor);
		// Width 0 with weight 1 makes every cell share the row width equally, so the five columns
		// line up across rows.
		LayoutParams lp = new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
		label.setLayoutParams(lp);
		label.setText(val);
		
		return label;
	}
	
    /**
     * Multiplies by the display density and truncates, e.g. 6 at density 2.75 gives 16.
     */
    private int coverPixelToDP(int dp)
    {
        Resources r = getResources();

        return (int) (dp * r.getDisplayMetrics().density);
    }
}
