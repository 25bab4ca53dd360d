/*
 * Runs the main settings screen and reacts to setting changes while the screen is in the
 * foreground. onCreate loads the XML screen and caches the current unit flag. It also puts into
 * the unlock-code summary the value Ad.getDeviceCode returns for the device's ANDROID_ID, and
 * wires the taxi-search item. onResume and onPause register and unregister this class as the
 * change listener. The listener converts the stored weight and height when the unit setting flips,
 * resets the intoxication limit from the country unless advanced mode is on, and applies or
 * handles the language choice. The static helpers read stored values without needing an instance
 * of this screen.
 */
package it.torvetro.AlcoholCalculator;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import it.torvetro.AlcoholCalculator.support.Support11;
import it.torvetro.AlcoholCalculator.support.Support14;

import java.util.Locale;

public class Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private SharedPreferences preferences;
	/**
	 * This is the unit mode as last handled by this screen. It is compared with the stored value
	 * to detect a real switch, and it is flipped after each conversion.
	 */
	private Boolean metric;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        metric = preferences.getBoolean("metric", false);
        
        EditTextPreference pref = (EditTextPreference) getPreferenceScreen().findPreference("unlock_code");
        String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        String device_code = Ad.getDeviceCode(android_id);
        // The device code is placed into the format string of the unlock-code summary resource.
        pref.setSummary(getApplicationContext().getResources().getString(R.string.unlock_code_summary, device_code));        
        
        Preference p = findPreference("taxi_search_app");
        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent();
		        intent.setAction(Intent.ACTION_VIEW);
		        // Tapping the taxi item opens a search for "taxi" through the market: URI scheme.
		        intent.setData(Uri.parse("market://search?q=taxi"));
		        startActivity(intent);
		        return true;
			}
        });
        
        int currentapiVersion = AlcoholCalculatorActivity.getSdkInt();
        if (currentapiVersion >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Support14.setHomeButtonEnabled(this, true);
        }
        if (currentapiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            Support11.setDisplayHomeAsUpEnabled(this, true);
        }
	}

    /* (non-Javadoc)
     * @see android.content.SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged(android.content.SharedPreferences, java.lang.String)
     */
    public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    	Context context = getApplicationContext();
    	// The conversion runs only when the stored flag differs from the cached one. The cached
    	// value still shows the old unit, so true here means the values on file are kilograms and
    	// centimetres.
    	if (key.equals("metric") && (metric.booleanValue() != preferences.getBoolean("metric", false))) {
    		String toast_text;
    		float val;
    		try {
    			// An unreadable weight or height counts as 0, so the conversion still goes ahead
    			// and stores "0.0".
    			val = Float.parseFloat(preferences.getString("weight", "0"));
    		} catch (NumberFormatException e) {
    			val = 0f;
    		}
    		float hval;
    		try {
    			hval = Float.parseFloat(preferences.getString("height", "0"));
    		} catch (NumberFormatException e) {
    			hval = 0f;
    		}
    		SharedPreferences.Editor editor = preferences.edit();

        	if (metric) {
        	    // Converted values are rounded to whole numbers. For example, a Units result of
        	    // 154.3 becomes 154, is shown as "154" in the toast and is stored as "154.0".
        	    val = Math.round(Units.kgToLb(val));
        	    hval = Math.round(Units.cmToIn(hval));
        	    toast_text = String.format(context.getString(R.string.changedWeightLb), String.valueOf(Math.round(val)));
        	} else {
        	    val = Math.round(Units.lbToKg(val));
        	    hval = Math.round(Units.inToCm(hval));
        	    toast_text = String.format(context.getString(R.string.changedWeightKg), String.valueOf(Math.round(val)));
        	}
        	Toast.makeText(context, toast_text, Toast.LENGTH_SHORT).show();

        	// The weight and height writes call this listener again with keys that match no
        	// branch, so they cause no further work.
        	editor.putString("weight", Float.toString(val));
        	editor.putString("height", Float.toString(hval));
        	// The cached flag is flipped to match the new stored unit, so a later change to the
        	// metric setting is again detected as a switch.
        	metric = !metric;
        	editor.commit();
    	} else if (key.equals("country")) {
    	    // In advanced mode the user's own limit is kept, and only simple mode takes the
    	    // country's limit.
    	    if (!preferences.getBoolean("advanced", false)) {
    	    	setIntoxBasedOnCountry();
    	    }
    	} else if (key.equals("advanced")) {
    	    Boolean advanced = pref.getBoolean("advanced", false);
    	    // Turning advanced mode off brings back the limit for the selected country.
    	    if (!advanced) {
    	    	setIntoxBasedOnCountry();
    	    }
    	} else if (key.equals("language")) {
    		String lang = preferences.getString("language", "default");
    		// "update" is a special list entry. Instead of switching language it offers to send a
    		// translations email. Any other value is applied at once, but it needs a restart to
    		// take full effect.
    		if (!"update".equals(lang)) {
	    		updateLanguage(getBaseContext(), lang);
	        	Toast.makeText(this, context.getResources().getString(R.string.restart_needed), Toast.LENGTH_LONG).show();
    		} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.update_translations))
						.setCancelable(false)
						.setNegativeButton(getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						})
						.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								String[] emailAddresses = { "translations@app.example" };
								Intent intent = new Intent(Intent.ACTION_SEND);
								intent.setType("plain/text");
								intent.putExtra(Intent.EXTRA_EMAIL, emailAddresses);
								intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.translation_email_subject));
								intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.translation_email_body));
								// A chooser is used, so the user picks which app sends the
								// prepared subject and body.
								Preferences.this.startActivity(Intent.createChooser(intent, getString(R.string.send_email_choice)));
							}
						}).setCancelable(true);
				AlertDialog confirmDialog = builder.create();
				confirmDialog.show();
    		}
    	}
    }
    
	/**
	 * Applies a stored language code to the given context's resources. Codes not in
	 * R.array.language_vals, and "update", cause the stored setting to be reset to "default" and
	 * leave the configuration unchanged. For "default", the code is replaced by the default
	 * locale's country. A code found in the array, such as one picked from the list, is applied
	 * with updateConfiguration.
	 */
	public static void updateLanguage(Context c, String lang) {
			boolean unrecognized = true;
			for (String s: c.getResources().getStringArray(R.array.language_vals)) {
				if (s.equals(lang)) {
					unrecognized = false;
					break;
				}
			}
			// "update" is an action, not a language. It is forced to count as unrecognized even if
			// it is listed in the array, so it is never kept as the stored choice.
			if ("update".equals(lang)) {
				lang = "default";
				unrecognized = true;
			}
			if (unrecognized) {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
	    		SharedPreferences.Editor e = preferences.edit();
				e.putString("language", "default");
	    		e.commit();
	    	}
			Log.d("LANG1",lang);
			if (lang.equals("default")) {
				Log.d("LANG2",lang);
				lang = Locale.getDefault().getCountry();
				Log.d("LANG3",lang);
				Log.d("LANG3",Locale.getDefault().toString());
			}
			// Only a recognized value reaches the resources. For example, "default" found in the
			// array becomes the default locale's country string, and that string is passed to new
			// Locale.
			if (!unrecognized) {
				Locale locale = new Locale(lang); 
				Configuration config = new Configuration(); 
				config.locale = locale; 
				c.getResources().updateConfiguration(config, null);
			}
    }
    
    /**
     * Sets the stored intox limit to the limit Country gives for the selected country. If the
     * stored value already equals that limit, nothing is written and no toast appears, so picking
     * the same country again is silent.
     */
    public void setIntoxBasedOnCountry() {
    	SharedPreferences.Editor e = preferences.edit();
		Country c = new Country();
		Float intox = c.getLimit(preferences.getString("country", ""));
		Float oldIntox;
		try {
			oldIntox = Float.parseFloat(preferences.getString("intox", "0"));
		} catch (NumberFormatException nfe) {
			// An empty or unreadable limit is always replaced by the country's.
			oldIntox = null;
		}
		// A null oldIntox never equals the country limit, so an empty or garbled stored value is
		// always replaced.
		if (!intox.equals(oldIntox)) {
			e.putString("intox", intox.toString());
			e.commit();
			// The new limit is shown in a toast with a per-mille sign appended.
			Toast.makeText(this, String.format(getApplicationContext().getString(R.string.changedIntox) + ": %s\u2030", intox), Toast.LENGTH_LONG).show();
			EditTextPreference p = (EditTextPreference) findPreference("intox");
			// The EditTextPreference shown on screen is updated too, so it displays the new limit
			// straight away.
			p.setText(Float.toString(intox));
		}    	
    }
    
    /**
     * Returns the stored intox limit, filling it in first if it is missing or empty. For example,
     * with an empty value and a country limit of 0.5, "0.5" is saved and 0.5 is returned. Later
     * calls then read the saved value.
     */
    public static float getIntox(SharedPreferences preferences) {
    	String intox = preferences.getString("intox", "");
		if (intox == null || intox.equals("")) {
	    	Country c = new Country();
			intox = c.getLimit(preferences.getString("country", "")).toString();
	    	SharedPreferences.Editor e = preferences.edit();
			e.putString("intox", intox);
			e.commit();
		}
		return Float.parseFloat(intox);
    }

    public static int getRetention(SharedPreferences preferences) {
    	int lengthEliminate;
    	try {
			// When the value is missing, the default "1" is used. An unparseable value is logged
			// and also gives 1.
			lengthEliminate = Integer.parseInt(preferences.getString("retention_length", "1"));
		} catch (NumberFormatException e) {
			Log.e("AlcoholCalculator","Failed to get retention.",e);
			lengthEliminate = 1;
 		}
    	return lengthEliminate;
    }

	@Override
	public void onResume() {
	    // Set up a listener whenever a key changes             
		super.onResume();
		// The preferences field is set in onCreate, which runs before onResume. The listener is
		// active only while this screen is in the foreground.
		preferences.registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onPause() {
	    // Unregister the listener whenever a key changes             
		super.onPause();
		// This matches the registration in onResume, so no callbacks reach the screen after it
		// leaves the foreground.
		preferences.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        // The action-bar home/up button enabled in onCreate closes this screen.
        case android.R.id.home:
    		finish();
        	return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
}
