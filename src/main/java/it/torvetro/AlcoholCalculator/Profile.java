/*
 * Derives body figures for the alcohol calculation from the shared preferences and reads them
 * again on every call rather than caching them. When metric is off, weight and height are
 * converted to kilograms and centimetres. getMetabolism builds a rate from sex and the chosen
 * level. getLiquid estimates body water, counting weight above a BMI of 25 at a lower water ratio.
 * isValid checks that a usable non-zero weight is stored.
 */
package it.torvetro.AlcoholCalculator;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

public class Profile {
	private final float manLiquid = 0.7F; // ratio of water to weight for men
	private final float womanLiquid = 0.6F;
	private final float maxBMI = 25.0F;
	private final float fat_rate = 0.15F;
	
	private SharedPreferences preferences;
	
	public Profile(SharedPreferences p) {
		preferences = p;
	}
	
	public Boolean hasEaten() {
		return preferences.getBoolean("has_eaten", false);
	}

	public float getWeight() {
		if (preferences.getBoolean("metric", false)) {
			// An unparseable weight throws NumberFormatException to the caller, and isValid
			// depends on this to detect a bad entry.
			return Float.parseFloat(preferences.getString("weight", "0"));
		} else {
			return Units.lbToKg(Float.parseFloat(preferences.getString("weight", "0")));
		}
	}
	
	private float getHeight() {
		float f = 0f;
		// A bad or missing height gives 0, which makes getLiquid skip the BMI adjustment.
		try {
			if (preferences.getBoolean("metric", false)) {
				f = Float.parseFloat(preferences.getString("height", "0"));
			} else {
				f = Units.inToCm(Float.parseFloat(preferences.getString("height", "0")));
			}
		} catch (NumberFormatException e) {
			
		}
		return f;
	}
	
	public Boolean getMetric() {
		return preferences.getBoolean("metric", false);
	}
	
	public Boolean isMan() {
		return !preferences.getBoolean("is_female", false);
	}
	
	public float getMetabolism() {
		float base; 
		// The base is 6 for women and 8 for men. The stored level adds 1 for "1", which is also
		// the default, adds 2 for "2", and adds nothing for other values. For example, a man with
		// the default level gets 9.
		if (preferences.getBoolean("is_female", false)) {
			base = 6f;
		} else {
			base = 8f;
		}
		String m = preferences.getString("metabolism", "1");
		if (m.equals("1")) {
			base = base + 1;
		} else if (m.equals("2")) {
			base = base + 2;
		} 
		return base;
	}
	
	public float getLiquid() {
		float fat_weight = 0f;
		float weight = getWeight();
		float rate = womanLiquid;
		if (isMan()) {
			rate = manLiquid;
		}
		float height = getHeight();
		if (height > 0) {
			// Height in cm is squared and divided by 10,000 to give square metres. For example, a
			// person 180 cm tall gives 3.24, and at 100 kg the BMI is about 30.9.
			float height_sq = (height * height) / (100f * 100f);
			float bmi = getWeight() / height_sq;
			if (bmi > maxBMI) {
				// The weight above a BMI of 25 counts as fat. For 100 kg and 3.24 m², fat is 100 −
				// 81 = 19 kg, lean weight is 81 kg, and the result is 81 × 0.7 + 19 × 0.15 = 59.55
				// for a man.
				fat_weight =  (bmi - maxBMI) * height_sq;
				weight = getWeight() - fat_weight;
			}
		}
		return weight * rate + (fat_rate * fat_weight);
	}

	public Boolean isValid(Context context) {
		float weight;
		try {
			weight = getWeight();
		} catch (NumberFormatException e) {
			Toast.makeText(context, R.string.incorrect_weight_format, Toast.LENGTH_SHORT).show();
			return false;
		}
		// A zero weight, including the "0" default, makes the profile invalid without showing a
		// toast.
		if (weight == 0f) { 
			return false;
		}
		return true;
	}
	
}
