/*
 * Runs the screen for entering or editing one drink: its name, volume, alcohol strength, date and
 * time, and drinking length. onCreate fills the fields from a drink handed over through the static
 * AlcoholCalculatorActivity.sharedDrink, or from the current time when there is none. It then
 * builds spinners of preset values, each paired with an image button that swaps the spinner for a
 * free-text field. save reads whichever control is on screen, validates it, converts the volume to
 * ml and the strength to a fraction, and hands the drink back through sharedDrink or stores it as
 * a favorite. onResume re-reads the metric and proof settings so changes made in Preferences show
 * up when the user returns.
 */
package it.torvetro.AlcoholCalculator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import it.torvetro.AlcoholCalculator.support.Support11;
import it.torvetro.AlcoholCalculator.support.Support14;

import java.util.Calendar;

public class EditDrink extends Activity {
	// Variables
	private final int TIME_DIALOG_ID=0;
	
	private final int DATE_DIALOG_ID=1;
	
	/**
	 * Date and time of the drink. The picker listeners change this object in place, and save hands
	 * the same object to the new Drink.
	 */
	private Calendar calendar;
	/**
	 * Copied from AlcoholCalculatorActivity; when no drink is handed over, a non-null value makes
	 * the length default to the minutes elapsed since it.
	 */
	private Calendar drinkStartCal = null;
	/**
	 * Set from the intent extra. It hides the checkbox and three table rows, and makes save store
	 * the drink as a favorite instead of handing it back.
	 */
	private Boolean add_favorite_only = false;
	private SharedPreferences preferences;
	/**
	 * Unit setting as of onCreate or the last onResume; onResume compares it with the stored
	 * preference to detect a change made elsewhere.
	 */
	private Boolean metric;
	private boolean imperial = false;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {	
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.edit_dialog);
        
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        imperial = preferences.getBoolean("imperial", false);
        
        Button b = (Button)findViewById(R.id.buttonTime);
		Button acceptButton = (Button)findViewById(R.id.acceptButton);
		// Read into the local copy here, before the else branch below clears the static field, so
		// the elapsed length can still be computed further down.
		drinkStartCal = AlcoholCalculatorActivity.drinkStartCal;
				
		Drink d = AlcoholCalculatorActivity.sharedDrink;
		if(d!=null) {
			// The handed-over drink is consumed once; the next time this screen opens without a
			// new one, it starts fresh.
			AlcoholCalculatorActivity.sharedDrink = null;
			//set stuff up
			EditText vol = (EditText)findViewById(R.id.volumeEdit);
			// Drinks are stored in ml. The volume is shown in fl oz while the metric setting is
			// off, the unit that the label shows and save reads.
			if (preferences.getBoolean("metric", false)) {
				vol.setText(Float.toString(d.getVolume()));
			}
			else {
				vol.setText(Float.toString(Units.mlToOz(d.getVolume(), imperial)));
			}
			EditText name = (EditText)findViewById(R.id.nameEdit);
			name.setText(d.getDrinkName());
			EditText alc = (EditText)findViewById(R.id.percentEdit);
			// Alcohol is stored as a fraction and proof is twice the percent. For example, 0.05 is
			// shown as 5.0, or as 10.0 with proof on.
			if (preferences.getBoolean("proof", false)) {
				alc.setText(Float.toString(d.getAlcohol()*200));
			} else {
				alc.setText(Float.toString(d.getAlcohol()*100));
			}
			calendar = d.getCalendar();
			EditText etl = (EditText)findViewById(R.id.editLength);
			etl.setText(Integer.toString(d.getDrinkingLength()));
		} else {
			// Get current time
			calendar = Calendar.getInstance();
			//truncate milliseconds and seconds
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0); 
			AlcoholCalculatorActivity.drinkStartCal = null;
		}
		
		// The extras bundle may be null when the intent carries none, so it is checked before the
		// key lookup.
		Bundle extras = getIntent().getExtras(); 
		if(extras !=null) {
			if (extras.containsKey("add_favorite_only") && extras.getBoolean("add_favorite_only")) {
				add_favorite_only = true;
			}
		}
		
		if(add_favorite_only) {
			//change the title and hide not needed buttons
			this.setTitle(getString(R.string.favorites_title));
			TableRow tr = (TableRow)findViewById(R.id.tableRow4);
			if(add_favorite_only) {
				tr.setVisibility(View.GONE);
			}
			else {
				tr.setVisibility(View.VISIBLE);
			}
			
			tr = (TableRow)findViewById(R.id.TableRow5);
			if(add_favorite_only) {
				tr.setVisibility(View.GONE);
			}
			else {
				tr.setVisibility(View.VISIBLE);
			}
			
			tr = (TableRow)findViewById(R.id.TableRow6);
			if(add_favorite_only) {
				tr.setVisibility(View.GONE);
			}
			else {
				tr.setVisibility(View.VISIBLE);
			}

		}
		
		//hide the add_to_favs checkbox if we're trying to add to favs
		CheckBox fav_check = (CheckBox)findViewById(R.id.add_to_fav);
		if(add_favorite_only) {
			fav_check.setVisibility(View.GONE);
		}
		else {
			fav_check.setVisibility(View.VISIBLE);
		}


		
		// Display the current date
		updateDisplay();
		metric = preferences.getBoolean("metric", false);
		TextView t = (TextView)findViewById(R.id.volumeText);
		if (metric) {
			t.setText(getApplicationContext().getString(R.string.editVolume) + " (ml)");
		} else {
			t.setText(getApplicationContext().getString(R.string.editVolume) + " (fl oz)");
		}
    
		// Listen on Time Changed
		mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		    public void onTimeSet(TimePicker view, int h, int m) {
		        calendar.set(Calendar.HOUR_OF_DAY, h);
		        calendar.set(Calendar.MINUTE, m);
		        // Only shows a toast; the chosen time is kept.
		        warnIfFuture(calendar);
		        updateDisplay();
		        }
		    };

		// On time click
		b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showDialog(TIME_DIALOG_ID);
				}
			});
		
		// Listen on Date Changed
		mDateSetListener = new DatePickerDialog.OnDateSetListener() {
			    public void onDateSet(DatePicker view, int year, int monthOfYear,
			            int dayOfMonth) {
			    	calendar.set(Calendar.YEAR, year);
			    	calendar.set(Calendar.MONTH, monthOfYear);
			    	calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			    	warnIfFuture(calendar);
			        updateDisplay();
		    }
		};	

		// On date click
		Button b1 = (Button)findViewById(R.id.buttonDate);
		b1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showDialog(DATE_DIALOG_ID);
			}
		});
		
		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				save();
			}
			});

		// By default, hide save button on Honeycomb because the home button
		// is there, otherwise show
		if (AlcoholCalculatorActivity.getSdkInt() >= Build.VERSION_CODES.HONEYCOMB){
			if(!preferences.contains("hide_save_button")) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("hide_save_button", true);
				editor.commit();
			}
		}

		boolean hideSaveButton = preferences.getBoolean("hide_save_button", getResources().getBoolean(R.bool.hide_save_button));
		
		
		//Start text editors
		ImageButton button1 = (ImageButton)findViewById(R.id.button);
		ImageButton button2 = (ImageButton)findViewById(R.id.button2);
		ImageButton button3 = (ImageButton)findViewById(R.id.button3);
		ImageButton button4 = (ImageButton)findViewById(R.id.button4);
		
		Spinner s1 = (Spinner)findViewById(R.id.spinner1);
		// With a handed-over drink, each spinner is hidden and its free-text field shown with the
		// values set above, so values that are not in the preset lists survive.
		if (d != null) { // if we're sharing a drink we should allow any input
						// to avoid data loss
			EditText name = (EditText)findViewById(R.id.nameEdit);
			s1.setVisibility(View.GONE);
			button1.setVisibility(View.GONE);
			name.setVisibility(View.VISIBLE);
		} else {

			// Positions in this list index the alcohol_def_vol, alcohol_def_vol_metric and
			// default-strength arrays read by the spinner listener below.
			ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(
					this, R.array.alcohol_names, android.R.layout.simple_spinner_item);
			adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			s1.setAdapter(adapter1);
		}
		
		Spinner s2 = (Spinner)findViewById(R.id.spinner2);
		if (d != null) { // if we're sharing a drink we should allow any input
						// to avoid data loss
			EditText vol = (EditText)findViewById(R.id.volumeEdit);
			s2.setVisibility(View.GONE);
			button2.setVisibility(View.GONE);
			vol.setVisibility(View.VISIBLE);
		} else {
			
			ArrayAdapter<CharSequence> adapter2;
			// The volume presets match the unit that the label and save use.
			if (preferences.getBoolean("metric", false)) {
				adapter2 = ArrayAdapter.createFromResource(
						this, R.array.volume_vals_metric, android.R.layout.simple_spinner_item);
			} else {
				adapter2 = ArrayAdapter.createFromResource(
						this, R.array.volume_vals, android.R.layout.simple_spinner_item);
			}
			adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			s2.setAdapter(adapter2);
		}
		
		Spinner s3 = (Spinner)findViewById(R.id.spinner3);
		if (d != null) { // if we're sharing a drink we should allow any input
						// to avoid data loss
			EditText p = (EditText)findViewById(R.id.percentEdit);
			s3.setVisibility(View.GONE);
			button3.setVisibility(View.GONE);
			p.setVisibility(View.VISIBLE);
		} else {
			int list_resource = R.array.percent_vals;
			if(preferences.getBoolean("proof", false)) {
				list_resource = R.array.proof_vals;
			}
			ArrayAdapter<CharSequence> adapter3 = ArrayAdapter.createFromResource(
					this, list_resource, android.R.layout.simple_spinner_item);
			adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			s3.setAdapter(adapter3);
		}
		
		Spinner sLength = (Spinner)findViewById(R.id.spinnerLength);
		// Looks for the drink's length among the presets. Found at index i, the spinner stays and
		// selects it; not found, the free-text field is used. For example, 45 with no 45 preset
		// shows "45" in the text field.
		if (d != null) {
			EditText p = (EditText)findViewById(R.id.editLength);
		
			int i;
			int[] lengths = getResources().getIntArray(R.array.drinking_lengths_vals);
			for(i=0; i < lengths.length; i++) {
				// The text was written from an int by setText above, so it parses here.
				if(lengths[i] == Integer.parseInt(p.getText().toString())) {
					break;
				}
			}

			if (i >= lengths.length) {
				sLength.setVisibility(View.GONE);
				button4.setVisibility(View.GONE);
				p.setVisibility(View.VISIBLE);
			}
			else {
				int list_resource = R.array.drinking_lengths_vals;
				ArrayAdapter<CharSequence> adapterLength = ArrayAdapter.createFromResource(
						this, list_resource, android.R.layout.simple_spinner_item);
				adapterLength.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				sLength.setAdapter(adapterLength);

				sLength.setSelection(i);
			}
		}
		else if (drinkStartCal != null){
			EditText p = (EditText)findViewById(R.id.editLength);
			// Minutes from the session start to now; for example, a start 20 minutes ago gives
			// "20". The spinner is kept only when the value equals a preset exactly.
			Calendar cur_cal = Calendar.getInstance();
			long diff = Units.minutesDiff(cur_cal, drinkStartCal);
			p.setText(String.format("%d", diff));

			int i;
			int[] lengths = getResources().getIntArray(R.array.drinking_lengths_vals);
			for(i=0; i < lengths.length; i++) {
				if(lengths[i] == diff) {
					break;
				}
			}

			if (i >= lengths.length) {
				sLength.setVisibility(View.GONE);
				button4.setVisibility(View.GONE);
				p.setVisibility(View.VISIBLE);
			}
			else {
				int list_resource = R.array.drinking_lengths_vals;
				ArrayAdapter<CharSequence> adapterLength = ArrayAdapter.createFromResource(
						this, list_resource, android.R.layout.simple_spinner_item);
				adapterLength.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				sLength.setAdapter(adapterLength);

				sLength.setSelection(i);
			}
		} else {
			// Without a drink or a start time, the spinner keeps its first entry.
			int list_resource = R.array.drinking_lengths_vals;
			ArrayAdapter<CharSequence> adapterLength = ArrayAdapter.createFromResource(
					this, list_resource, android.R.layout.simple_spinner_item);
			adapterLength.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sLength.setAdapter(adapterLength);
		}
		
		// Each of the four image buttons copies the spinner's selected text into its edit field,
		// so the current choice carries over, then hides the spinner and itself. The switch is
		// one-way.
		button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switch from the spinner to free text input
				EditDrink ed = EditDrink.this;
				
				Spinner s1 = (Spinner)ed.findViewById(R.id.spinner1);
				s1.setVisibility(View.GONE);
				EditText e = (EditText)ed.findViewById(R.id.nameEdit);
				e.setText((String)s1.getSelectedItem());
				e.setVisibility(View.VISIBLE);
				v.setVisibility(View.GONE);	

			}
		});
		
		button2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switch from the spinner to free text input
				EditDrink ed = EditDrink.this;
				
				Spinner s2 = (Spinner)ed.findViewById(R.id.spinner2);
				s2.setVisibility(View.GONE);
				EditText e = (EditText)ed.findViewById(R.id.volumeEdit);
				e.setText((String)s2.getSelectedItem());
				e.setVisibility(View.VISIBLE);
				v.setVisibility(View.GONE);	
			}
		});
		
		button3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switch from the spinner to free text input
				EditDrink ed = EditDrink.this;
				
				Spinner s3 = (Spinner)ed.findViewById(R.id.spinner3);
				s3.setVisibility(View.GONE);
				EditText e = (EditText)ed.findViewById(R.id.percentEdit);
				e.setText((String)s3.getSelectedItem());
				e.setVisibility(View.VISIBLE);
				v.setVisibility(View.GONE);	
			}
		});

		button4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switch from the spinner to free text input
				EditDrink ed = EditDrink.this;
				
				Spinner sLength = (Spinner)ed.findViewById(R.id.spinnerLength);
				sLength.setVisibility(View.GONE);
				EditText e = (EditText)ed.findViewById(R.id.editLength);
				e.setText((String)sLength.getSelectedItem());
				e.setVisibility(View.VISIBLE);
				v.setVisibility(View.GONE);	
			}
		});
		
		// Picking a drink type selects the default volume and strength stored at the same index.
		// The default strings must appear verbatim in the volume and strength lists for
		// getPosition to find them.
		s1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
		        
		    	EditDrink ed = EditDrink.this;
		        Resources r = getApplicationContext().getResources();
		    	String[] def_vols = r.getStringArray(R.array.alcohol_def_vol);
		    	String[] def_vols_metric = r.getStringArray(R.array.alcohol_def_vol_metric);
		    	int percents_res = R.array.alcohol_def_p;
		   		if(preferences.getBoolean("proof", false)) {
					percents_res = R.array.alcohol_def_pp;			
				}
		    	String[] def_percents = r.getStringArray(percents_res);
		    	
		    	Spinner s1 = (Spinner)ed.findViewById(R.id.spinner1);
		    	Spinner s2 = (Spinner)ed.findViewById(R.id.spinner2);
		    	Spinner s3 = (Spinner)ed.findViewById(R.id.spinner3);
		    	
		    	String drink_vol;
		    	String drink_p;
		    	// Uses the field rather than the preference, which matches the volume list built
		    	// together with it in onCreate or onResume.
		    	if(metric) {
		    		drink_vol = def_vols_metric[s1.getSelectedItemPosition()];
		    	}
		    	else {
		    		drink_vol = def_vols[s1.getSelectedItemPosition()];
		    	}
		    	drink_p = def_percents[s1.getSelectedItemPosition()];
		    	
		    	s2.setSelection(((ArrayAdapter)s2.getAdapter()).getPosition(drink_vol));
		    	s3.setSelection(((ArrayAdapter)s3.getAdapter()).getPosition(drink_p));
		    }

		    @Override
		    public void onNothingSelected(AdapterView<?> parentView) {
		    }   
		});
		
		//prepare home buttons
		int currentapiVersion = AlcoholCalculatorActivity.getSdkInt();
		if (currentapiVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			Support14.setHomeButtonEnabled(this, true);
		}

		//prepare the actionbar
		if (currentapiVersion >= Build.VERSION_CODES.HONEYCOMB){
			Support11.setDisplayHomeAsUpEnabled(this, true);
		}
    }
    
    // return true if ran normally
    boolean save() {
    	Drink d = new Drink();
    	warnIfFuture(calendar);
    	d.setCalendar(calendar);
		Context context = getApplicationContext();		
		String errortext;
		int duration = Toast.LENGTH_SHORT;
		
		EditText nameView = (EditText)findViewById(R.id.nameEdit);
		Spinner s1 = (Spinner)findViewById(R.id.spinner1);
		// isShown tells whether the spinner or the free-text field is currently in use, and so
		// picks which source is read.
		if(s1.isShown()) {
			d.setDrinkName(s1.getSelectedItem().toString());
		}
		else {
			d.setDrinkName(nameView.getText().toString());
		}
		
		EditText volView = (EditText)findViewById(R.id.volumeEdit);
		String volText = volView.getText().toString();
		
		// An empty field is refused only while it is visible; when the spinner is used, the
		// field's text is ignored.
		if (volText.equals("") && volView.isShown()) {
			errortext = context.getString(R.string.wrongVolume);
            Toast toast = Toast.makeText(context, errortext, duration);
            toast.show();
			return false;
		}
		
		EditText pView = (EditText)findViewById(R.id.percentEdit);	
		String pText = pView.getText().toString(); 
		// Only the literal "0" is caught here; text such as "0.0" parses to 0 and is refused by
		// the range check below.
		if ((pText.equals("") || pText.equals("0")) && pView.isShown()) {
			errortext = context.getString(R.string.wrongPercent);
            Toast toast = Toast.makeText(context, errortext, duration);
            toast.show();
			return false;
		}
		
		Spinner s2 = (Spinner)findViewById(R.id.spinner2);
		float vol = 0;
		if(s2.isShown()){
			vol = Float.parseFloat(s2.getSelectedItem().toString());
		}
		else {
			// Text that is not a number counts as 0 and is refused below.
			try {
				vol =Float.parseFloat(volText);
			} catch(NumberFormatException e) {
				vol = 0;
			}
		}
		
		if(vol == 0) {
			errortext = context.getString(R.string.wrongVolume);
            Toast toast = Toast.makeText(context, errortext, duration);
            toast.show();
			return false;
		}

		Spinner s3 = (Spinner)findViewById(R.id.spinner3);
		float p = 0;
		if(s3.isShown()){
			if(preferences.getBoolean("proof", false)) {
				// Proof is halved to get percent, for example 80 proof gives 40.
				p = Float.parseFloat(s3.getSelectedItem().toString())/2;
			}
			else {
				p = Float.parseFloat(s3.getSelectedItem().toString());
			}
		}
		else {
			try {
				if(preferences.getBoolean("proof", false)) {
					p =Float.parseFloat(pText)/2;
				}
				else {
					p =Float.parseFloat(pText);
				}
			} catch(NumberFormatException e) {
				p = 0;
			}
		}
		// A strength of 0 or above 100 percent is refused; for example, 250 proof halves to 125
		// and fails.
		if(p == 0 || p > 100) {
			errortext = context.getString(R.string.wrongPercentRange);
            Toast toast = Toast.makeText(context, errortext, duration);
            toast.show();
			return false;
		}
		
		d.setMetric(preferences.getBoolean("metric", false));
		// The volume is stored in ml; a non-metric entry is converted from fl oz using the
		// imperial flag.
		if(metric) {
			d.setVolume(vol);
		}
		else {
			d.setVolume(Units.ozToMl(vol, imperial));
		}
		// Stored as a fraction, for example 40 percent becomes 0.4.
		d.setAlcohol(p/100);
		Integer l;

		EditText lView = (EditText)findViewById(R.id.editLength);
		Spinner sLength = (Spinner)findViewById(R.id.spinnerLength);
		if (sLength.isShown()) {
			l = Integer.parseInt(sLength.getSelectedItem().toString());
		}
		else {
			try{
				// Empty or non-numeric text gives a length of 0.
				l = Integer.parseInt(lView.getText().toString());
			}
			catch(NumberFormatException e) {
				l = 0;
			}
		}
		
		// 24*60 = 1440 minutes, so the limit is one day.
		if(l > 24*60){
			errortext = context.getString(R.string.drinking_length_too_long);
            Toast toast = Toast.makeText(context, errortext, duration);
            toast.show();
			return false;
		}
		
		d.setDrinkingLength(l);
		
		d.setMetric(preferences.getBoolean("metric", false));
		if(metric) {
			d.setVolume(vol);
		}
		else {
			d.setVolume(Units.ozToMl(vol, imperial));
		}
		d.setAlcohol(p/100);
		
		// Out-of-range drinks get a toast and are neither handed back nor stored, and finish is
		// not called.
		if (d.isTooOld(this)) {
			Toast.makeText(context, R.string.drink_too_old, Toast.LENGTH_SHORT).show();
			return true;
		}

		if (d.isTooNew(this)) {
			Toast.makeText(context, R.string.drink_too_new, Toast.LENGTH_SHORT).show();
			return true;
		}
		
		// In favorite-only mode nothing is handed back; the drink only goes to storage.
		if(!add_favorite_only) {
			AlcoholCalculatorActivity.sharedDrink = d;
		}
		CheckBox c = (CheckBox)findViewById(R.id.add_to_fav);
		if(c.isChecked() || add_favorite_only) {
			DrinksStorage storage = new DrinksStorage(this);
			storage.addUniqSavedDrink(d);
		}
		this.finish();
		
		return true;
    }
    
    private TimePickerDialog.OnTimeSetListener mTimeSetListener;
    private DatePickerDialog.OnDateSetListener mDateSetListener;
    
    // Open clocks and calendar
    protected Dialog onCreateDialog(int id) {

    	// Both pickers open on the current value of calendar. The platform builds each managed
    	// dialog once per id and then reuses it.
    	Calendar c = calendar;
        switch (id) {
        case TIME_DIALOG_ID:
            return new TimePickerDialog(this, mTimeSetListener, c.get(Calendar.HOUR_OF_DAY),
                    c.get(Calendar.MINUTE),
                    DateFormat.is24HourFormat(getApplicationContext()));
        case DATE_DIALOG_ID:
        	return new DatePickerDialog(this, mDateSetListener, c.get(Calendar.YEAR),
        			c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        }
        // Unknown ids get no dialog.
        return null;
    }
    
    
	// Update time with formated string
	private void updateDisplay() {
		
		// Called after every change to calendar so the two buttons show its time and date.
		Button b = (Button)findViewById(R.id.buttonTime);
		b.setText(Units.calToTime(calendar, getApplicationContext()));
		
		Button b1 = (Button)findViewById(R.id.buttonDate);
		b1.setText(Units.calToDate(calendar, getApplicationContext()));
		
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.edit_menu, menu);
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Handled items return true, except save, whose false result is passed on when input is
    	// refused.
    	boolean ret = true;
    	switch(item.getItemId()) {
    	case R.id.save:
    		ret = save();
    		break;
    	case R.id.clear:
    		// Clear resets name, volume, strength and the time to now, truncated to the minute;
    		// the length and the spinner selections are left unchanged.
    		AlcoholCalculatorActivity.sharedDrink = null;
    		EditText vol = (EditText)findViewById(R.id.volumeEdit);
			vol.setText("");
			EditText name = (EditText)findViewById(R.id.nameEdit);
			name.setText("");
			EditText alc = (EditText)findViewById(R.id.percentEdit);
			alc.setText("");
			calendar = Calendar.getInstance();
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			updateDisplay();
    		break;		
    	case R.id.settings:
    		Intent i = new Intent(this, Preferences.class);
            startActivity(i);
            break;
    	case R.id.about:
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setMessage(getApplicationContext().getString(R.string.aboutText))
        	       .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
        	           public void onClick(DialogInterface dialog, int id) {
        	                dialog.cancel();
        	           }
        	       });
        	AlertDialog alert = builder.create();
        	alert.show();
        	break;
        // The home or up button leaves without saving.
        case android.R.id.home:
        	this.finish();
        	break;
        default:
        		ret = super.onOptionsItemSelected(item);
    	};
    	return ret;
    
    }
    
	/**
	 * Runs on return from Preferences as well as after onCreate, so labels, the volume list and
	 * the accept button follow the current settings.
	 */
	protected void onResume() {
		super.onResume();
		
		// When the unit changed while away, a typed volume is converted into the new unit and
		// rounded. For example, metric on before and 330 ml becomes about 11 fl oz. Text that does
		// not parse is left as it is.
		if (preferences.getBoolean("metric", false) != metric) {
			EditText vol = (EditText)findViewById(R.id.volumeEdit);
			if(!"".equals(vol.getText().toString())) {
				try {
					if(metric) {
						vol.setText(Integer.toString(Math.round(Units.mlToOz(Float.parseFloat(vol.getText().toString()), imperial))));
					} else {
						vol.setText(Integer.toString(Math.round(Units.ozToMl(Float.parseFloat(vol.getText().toString()), imperial))));
					}
				} catch(NumberFormatException nfe) {
				   // Unable. 
				}
			}
			metric = preferences.getBoolean("metric", false);
			TextView t = (TextView)findViewById(R.id.volumeText);
			if (metric) {
				t.setText(getApplicationContext().getString(R.string.editVolume) + " (ml)");
			} else {
				t.setText(getApplicationContext().getString(R.string.editVolume) + " (fl oz)");	
			}
			
	    	// The volume list is rebuilt for the new unit, so the spinner goes back to its first
	    	// entry.
	    	Spinner s2 = (Spinner)findViewById(R.id.spinner2);
			ArrayAdapter<CharSequence> adapter2;
			if (preferences.getBoolean("metric", false)) {
				adapter2 = ArrayAdapter.createFromResource(
						this, R.array.volume_vals_metric, android.R.layout.simple_spinner_item);
			} else {
				adapter2 = ArrayAdapter.createFromResource(
						this, R.array.volume_vals, android.R.layout.simple_spinner_item);
			}
			adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			s2.setAdapter(adapter2);
		}
		
		TextView percent = (TextView)findViewById(R.id.percentText);
		if (preferences.getBoolean("proof", false)) {
			percent.setText(getResources().getString(R.string.edit_proof));
		} else {
			percent.setText(getResources().getString(R.string.edit_percent));
		}
		updateDisplay();
    	
		Button acceptButton = (Button)findViewById(R.id.acceptButton);
		if(preferences.getBoolean("hide_save_button", getResources().getBoolean(R.bool.hide_save_button))) {
			acceptButton.setVisibility(View.GONE);
		} else {
			acceptButton.setVisibility(View.VISIBLE);
		}
		
	}
	
	/**
	 * Now is truncated to the minute like calendar, so a time in the current minute raises no
	 * warning. It only warns, and callers carry on.
	 */
	public void warnIfFuture(Calendar cal) {
		Calendar now = Calendar.getInstance();
		now.set(Calendar.MILLISECOND, 0);
		now.set(Calendar.SECOND, 0);
		if (cal.compareTo(now) > 0) {
			Toast.makeText(getApplicationContext(), R.string.future_date, Toast.LENGTH_SHORT).show();
		}
	}
	

}
