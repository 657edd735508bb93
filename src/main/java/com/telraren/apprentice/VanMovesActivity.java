/*
 * Records a van movement: the user picks a reason from a parameter list, enters start and end date
 * and time plus two gauge readings, and save sends them to the server through XSoap. Each end of
 * the drive is built by merging a date control with a time control into one moment. onPause stores
 * the gauge texts and both moments in this activity's private preferences and onResume puts them
 * back, so the form survives leaving and returning; the reason and description are not kept.
 */
package com.telraren.apprentice;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;

import com.telraren.apprentice.util.MessageFactory;
import com.telraren.core.DateControl;
import com.telraren.core.FragmentActivityBase;
import com.telraren.core.Spinner;
import com.telraren.core.TimeControl;
import com.telraren.core.Utility;
import com.telraren.core.XMLHelper;
import com.telraren.core.XSoap;
import com.telraren.data.ParameterManager;
import com.telraren.remote.stubs.WebMethodResult;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class VanMovesActivity extends FragmentActivityBase
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_van_moves);
		
		Spinner reason = (Spinner)findViewById(R.id.move_reason);
		List<Pair<String, String>> data = XMLHelper.readXML(ParameterManager.getFileName(ParameterManager.PVehicleActivityReasons), "Name", "Code");
		// The spinner shows each entry's first value, and save sends its second value as the
		// reason code.
		reason.setOnRenderListener(new Spinner.OnRenderListener()
		{			
			@Override
			public String onRender(Object item)
			{
				@SuppressWarnings("unchecked")
				Pair<String, String> entry = (Pair<String, String>)item;
				return entry.first;
			}
		});
		reason.setList(data);
		reason.setPrompt(getResources().getString(R.string.move_reason));
		reason.setSelection(-1);
	}
	
	public void save(View view)
	{
		Spinner reason = (Spinner)findViewById(R.id.move_reason);
		@SuppressWarnings("unchecked")
		Pair<String, String> rp = (Pair<String, String>)reason.getSelected();
		// With no reason chosen nothing is sent and no message appears; the reason is the only
		// field checked before sending.
		if(rp == null) return;		
		
		DateControl driveStartDate = (DateControl)findViewById(R.id.drive_start_date);
		TimeControl driveStartTime = (TimeControl)findViewById(R.id.drive_start_time);
		DateControl driveEndDate = (DateControl)findViewById(R.id.drive_end_date);
		TimeControl driveEndTime = (TimeControl)findViewById(R.id.drive_end_time);		
		EditText gaugeStart = (EditText)findViewById(R.id.gauge_start_value);
		EditText gaugeEnd = (EditText)findViewById(R.id.gauge_end_value);
		EditText desc = (EditText)findViewById(R.id.description);	
		
		int gs = 0;
		int ge = 0;
		
		// Both readings share one try. If the start text is not a whole number, neither is set and
		// both stay 0. If only the end fails, gs keeps its value and ge is 0; for example "120"
		// and "abc" send 120 and 0.
		try
		{
			gs = Integer.parseInt(gaugeStart.getText().toString());
			ge = Integer.parseInt(gaugeEnd.getText().toString());
		}
		catch(Exception ex)
		{
			ge = 0;
		}
		
		// Utility.mergeDates joins each date control with its time control into one Calendar.
		Calendar s = Utility.mergeDates(driveStartDate.getTime(), driveStartTime.getTime());
		Calendar e = Utility.mergeDates(driveEndDate.getTime(), driveEndTime.getTime());
		
		// Only the success path is overridden, and it hands the server's result to
		// MessageFactory.show.
		XSoap.XSoapFeed rm = new XSoap.XSoapFeed()
		{			
			@Override
			public void Succeeded(WebMethodResult retval)
			{
				MessageFactory.show(retval);
			}
		};
		XSoap soap = new XSoap();
		// The progress indicator appears before the request starts; the request carries the reason
		// code, both moments as Date, the two readings and the raw description text.
		MessageFactory.showProgress(R.string.progress_processing);
		soap.createVanActivity(rp.second, s.getTime(), e.getTime(), gs, ge, desc.getText().toString(), rm);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saving on every pause pairs with loadState in onResume, so the values outlast rotation
		// or switching apps.
		saveState();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		loadState();
	}
	
	public void saveState()
	{
		DateControl driveStartDate = (DateControl)findViewById(R.id.drive_start_date);
		TimeControl driveStartTime = (TimeControl)findViewById(R.id.drive_start_time);
		DateControl driveEndDate = (DateControl)findViewById(R.id.drive_end_date);
		TimeControl driveEndTime = (TimeControl)findViewById(R.id.drive_end_time);		
		EditText gaugeStart = (EditText)findViewById(R.id.gauge_start_value);
		EditText gaugeEnd = (EditText)findViewById(R.id.gauge_end_value);
		
		Calendar s = Utility.mergeDates(driveStartDate.getTime(), driveStartTime.getTime());
		Calendar e = Utility.mergeDates(driveEndDate.getTime(), driveEndTime.getTime());
		
		// getPreferences is scoped to this activity, so these four keys belong to this screen. The
		// moments are stored as UTC ticks from Utility.getUTCTicks and are turned back into dates
		// by Utility.getDate in loadState.
		SharedPreferences sp =  getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor pe = sp.edit();
		pe.putString("gaugeStart", gaugeStart.getText().toString());
		pe.putString("gaugeEnd", gaugeEnd.getText().toString());
		pe.putLong("driveStarts", Utility.getUTCTicks(s.getTime()));
		pe.putLong("driveEnds", Utility.getUTCTicks(e.getTime()));
		// commit writes before it returns, so the values are stored by the time onPause finishes.
		pe.commit();	
	}
	
	private void loadState()
	{
		DateControl driveStartDate = (DateControl)findViewById(R.id.drive_start_date);
		TimeControl driveStartTime = (TimeControl)findViewById(R.id.drive_start_time);
		DateControl driveEndDate = (DateControl)findViewById(R.id.drive_end_date);
		TimeControl driveEndTime = (TimeControl)findViewById(R.id.drive_end_time);		
		EditText gaugeStart = (EditText)findViewById(R.id.gauge_start_value);
		EditText gaugeEnd = (EditText)findViewById(R.id.gauge_end_value);
		
		SharedPreferences sp =  getPreferences(MODE_PRIVATE);
		// Missing keys leave the gauge fields empty rather than showing 0.
		gaugeStart.setText(sp.getString("gaugeStart", ""));
		gaugeEnd.setText(sp.getString("gaugeEnd", ""));
		
		// Dates are restored only when a stored start is above 0. On first use the key is absent
		// and reads 0, so the controls keep their initial values. The end is restored together
		// with the start and reads 0 ticks if only its key is missing.
		if(sp.getLong("driveStarts", 0) > 0)
		{
		
			Date s = Utility.getDate(sp.getLong("driveStarts", 0));
			Date e = Utility.getDate(sp.getLong("driveEnds", 0));
			
			driveStartDate.setTime(s);
			driveStartTime.setTime(s);
			driveEndDate.setTime(e);
			driveEndTime.setTime(e);
		}
	}

}
