/*
 * Shows a separate settings screen built from preferences_taxi. It has the same taxi-search item
 * as the main settings screen, which opens a market search for "taxi". It enables the action-bar
 * home/up button on API levels that support it, and closes the screen when that button is pressed.
 */
package it.torvetro.AlcoholCalculator;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import it.torvetro.AlcoholCalculator.support.Support11;
import it.torvetro.AlcoholCalculator.support.Support14;

public class PreferencesTaxi extends PreferenceActivity {
	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        addPreferencesFromResource(R.xml.preferences_taxi);
	        
			// The preferences_taxi XML must contain a preference with this key, or the listener
			// cannot be attached to it.
			Preference p = findPreference("taxi_search_app");
	        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent();
			        intent.setAction(Intent.ACTION_VIEW);
			        intent.setData(Uri.parse("market://search?q=taxi"));
			        startActivity(intent);
			        return true;
				}
	        });        
	        
	        // Each helper is called only at or above its API level, so older devices skip these
	        // calls.
	        int currentapiVersion = AlcoholCalculatorActivity.getSdkInt();
			if (currentapiVersion >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	            Support14.setHomeButtonEnabled(this, true);
	        }
	        if (currentapiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB) {
	            Support11.setDisplayHomeAsUpEnabled(this, true);
	        }
	        
	    }
	    
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			switch (item.getItemId()) {
	        case android.R.id.home:
	    		finish();
	        	return true;
			default:
	            return super.onOptionsItemSelected(item);
			}
		}

}
