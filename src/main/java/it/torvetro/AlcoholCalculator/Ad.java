/*
 * Shows a banner ad at the top of a layout and lets it appear only after a countdown of user
 * actions, unless the stored unlock code matches a code derived from this device. The constructor
 * builds the AdView hidden, inserts it first in the given layout, reads ANDROID_ID into a field
 * and requests an ad only when isValidLicense fails. Callers call tryDisplayAd once per user
 * action, and the banner becomes visible when the countdown reaches zero. onAdOpened hides it
 * again and restarts a longer countdown. isValidLicense depends on the android_id field, which
 * only the constructor sets.
 */
package it.torvetro.AlcoholCalculator;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class Ad extends AdListener {
	private static String code1 = "LICENSE_SALT_1";
	private static String code2 = "LICENSE_SALT_2";
	/**
	 * Countdown of remaining actions. onAdOpened first grows max by inc and then copies max back
	 * here, so with the defaults 2, 2 and 1 the gaps between showings are 2, then 3, then 4
	 * actions.
	 */
	private int actions_before_shown = 2;
	private int max_actions_before_shown = 2;
	private int inc_actions_before_shown = 1;
	private AdView adView;
	private String android_id;
	
	public Ad(LinearLayout rl, Activity act) {		
		adView = new AdView(act);
	    adView.setAdUnitId("YOUR_AD_UNIT_ID");
	    adView.setAdSize(AdSize.SMART_BANNER);
	    Context context = act.getApplicationContext();
	    AdRequest adRequest = new AdRequest.Builder()
	    	.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
	    	.addTestDevice("383EA41244AD9421504EB943F3C1B71F")
	    	.addTestDevice("BDE3875C055260A7EDE45BF41D750DDF")
	    	.addTestDevice("CA8E1CE5A2D29D084EBAC796E69757F5")
	    	.addTestDevice("3168A7A21D99AE5052CA11C3861E7DF6")
	    	.build();
	    
		// Starts hidden, so a loaded ad stays out of view until tryDisplayAd reaches zero.
		adView.setVisibility(AdView.GONE);
	    adView.setAdListener(this);
	    // Index 0 puts the banner above every existing child of the layout.
	    rl.addView(adView, 0);
	    
	    android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	    Log.i("AlcCalc", "ANDROID_ID is " + android_id);
	    
	    // Only load an ad when the app is not unlocked
	    if(isValidLicense(context) == false) {
	    	adView.loadAd(adRequest);
	    }
	}
	
	public void setActionsBeforeShown(int actions_before_shown) {
		this.actions_before_shown = actions_before_shown;
	}
	
	public void setMaxActionsBeforeShown(int max_actions_before_shown) {
		this.max_actions_before_shown = max_actions_before_shown;
	}
	
	public void setIncActionsBeforeShown(int inc_actions_before_shown) {
		this.inc_actions_before_shown = inc_actions_before_shown;
	}
	
	public AdView getAdView() {
		return adView;
	}
	
	public void tryDisplayAd(Context context) {
		if(isValidLicense(context)) {
			adView.setVisibility(AdView.GONE);
			return;
		}
		
		// The guard stops the count at zero, so every later call keeps the banner visible until
		// onAdOpened resets the countdown.
		if(actions_before_shown > 0) {
			actions_before_shown--;
		}
		if(actions_before_shown == 0) {
			adView.setVisibility(AdView.VISIBLE);
		}
	}
	
	@Override
	public void onAdOpened() {
		adView.setVisibility(AdView.GONE);
		max_actions_before_shown += inc_actions_before_shown;
		actions_before_shown = max_actions_before_shown;
	}
	
	public boolean isValidLicense(Context context) {
		boolean validCode = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		/* Format of unlock_code is email/activation_code, where:
		 * activation_code = code generated from the ANDROID_ID and the email
		 * */
		
	    String email = "";
	    // Stays empty when the stored text has no '/', which leaves email empty and
	    // activation_code 0.
	    String[] unlockDetails = new String[0];
	    String packedString = prefs.getString("unlock_code", "");
	    if(packedString.indexOf('/') != -1) {
	    	unlockDetails = packedString.split("/");
	    }
	    if(unlockDetails.length > 0 && unlockDetails[0].indexOf('@') != -1) {
	    	email = unlockDetails[0];
	    }

	    int activation_code = 0;
	    
		try {
			if(unlockDetails.length > 1) {
				activation_code = Integer.parseInt(unlockDetails[1]);
			}
		} catch(NumberFormatException e) {
			Log.d("AlcoholCalculator","failed to parse unlock code");
		}
	
		long checkSum = 0;
		// The expected code mixes the device code, the email and the code2 salt, so an unlock
		// string made for one device and email does not match on another.
		String codeString = getDeviceCode(android_id) + email + code2;
	    checkSum = codeString.hashCode();
	    int code;
	    
	    // Roughly the absolute value of the hash
	    if(checkSum >= 0) {
	    	code = (int)(checkSum+1);
			code = Math.abs(code) - 1;
	    } else {
	    	code = (int)(checkSum+1);
			code = Math.abs(code) + 1;
	    }
	    
	    if(code == activation_code) {
	    	Log.i("AlcCalc", "Valid license");
	    	validCode = true;
	    } else {
	    	Log.i("AlcCalc", "Invalid license");
	    	validCode = false;
	    }
	    
	    return(validCode);
	}
	
	/**
	 * Returns the decimal hashCode of the id joined with code1. A null id enters the concatenation
	 * as the text "null".
	 */
	public static String getDeviceCode(String android_id) {
		return(Integer.toString((android_id + code1).hashCode()));
	}
}
