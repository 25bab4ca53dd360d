/*
 * Writes default settings into SharedPreferences: the country from the SIM or the locale, the
 * intoxication limit for that country, the metric flag, the weight and the BAC units. setDefaults
 * runs them in a fixed order that matters, since the intox, metric and BAC-unit steps read the
 * country written first. resetToDefaultIfNeeded forces every default on the first run and then
 * clears the flag. Later runs only fill in a missing country, intox or bac_units, and metric and
 * weight are written only when forced.
 */
package it.torvetro.AlcoholCalculator;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class DefaultPreferences {
    private SharedPreferences preferences;
    private Context context;
    private TelephonyManager tm;
	
	public DefaultPreferences(Context contextIn, SharedPreferences preferencesIn, TelephonyManager tmin){
    	preferences = preferencesIn;
    	context = contextIn;
    	tm = tmin;
	}
	
    public void setDefaultCountry(Boolean force) {
    	String country = "";
    	// When forced, the stored value is ignored and the country is derived again.
    	if(force == false) {
    		country = preferences.getString("country","");
    	}
        if(country == null || country.equals("")) {
        	if(tm != null) {
        		// Whatever the SIM reports is stored, even empty text, and an empty value counts
        		// as unset on the next call.
        		country = tm.getSimCountryIso();
        	} else {
        		// Lowercased with Locale.ROOT so that the result matches the lowercase codes used
        		// by Country.
        		country = context.getResources().getConfiguration().locale.getCountry().toLowerCase(Locale.ROOT);
        	}
            
        	SharedPreferences.Editor e = preferences.edit();
            
            e.putString("country", country);
            e.commit();
        }
    }
    
    public void setDefaultIntox(Boolean force) {
    	String intox = "";
    	if(force == false) {
    		intox = preferences.getString("intox","");
    	}
        // getLimit falls back to 0.20 for an unknown or empty country. "it" stores "0.5", and an
        // unlisted code stores "0.2".
        if(intox != null && intox.equals("")) {
        	Country countries = new Country();
        	SharedPreferences.Editor e = preferences.edit();
        	e.putString("intox", countries.getLimit(preferences.getString("country", "")).toString());
        	e.commit();
        }
    }
    
    public void setDefaultMetric(Boolean force) {
    	if(force == true) {
    		// Only "us" turns metric off.
    		boolean metric = ("us".equals(preferences.getString("country", ""))) ? false : true;
    		SharedPreferences.Editor e = preferences.edit();
			e.putBoolean("metric", metric);
			e.commit();
    	}
    }
    
    public void setDefaultWeight(Boolean force) {
    	if(force == true) {
			SharedPreferences.Editor e = preferences.edit();
			e.putString("weight", "0");
			e.commit();
    	}
    }
    
    public void setDefaultBACUnit(Boolean force) {
    	String bac_units = preferences.getString("bac_units", null);
    	if((force == true) || (bac_units == null)) {
    		String country = preferences.getString("country", "");
    		bac_units = "2";
    		// "us" gives "1" and "it" gives "2". A value already stored, even an empty one, blocks
    		// this unless forced.
    		if(country.equals("us") || country.equals("au") || country.equals("ca")) {
    			bac_units = "1";
    		}
    		SharedPreferences.Editor e = preferences.edit();
			e.putString("bac_units", bac_units);
			e.commit();
    	}
    }
   
    public void setDefaults(Boolean force) {
    	setDefaultCountry(force);
    	setDefaultIntox(force);
    	setDefaultMetric(force);
    	setDefaultWeight(force);
    	setDefaultBACUnit(force);
    }
    
    public void resetToDefaultIfNeeded() {
        // A missing firstrun key reads as true, so a fresh install takes the forced branch.
        if (preferences.getBoolean("firstrun", true)){
            /* 
             * First run: force the default values, overwriting any previous entries.
             */
        	setDefaults(true);
            
    		SharedPreferences.Editor e = preferences.edit();
    		e.putBoolean("firstrun", false);
    		e.commit();
    	} else {
    		/*
        	 * Only fill in settings that have become unset.
        	 */
        	setDefaults(false);
    	}
    }
}
